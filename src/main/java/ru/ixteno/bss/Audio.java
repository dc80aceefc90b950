package ru.ixteno.bss;

/**
 * Sermons that have audio, in date order.
 */
public class Audio extends ActivityYear {
    {
        sql = "select rowid as _id, date, name from quotes where mp3 <> ? order by date";
        args = new String[]{"-"};
    }
}
