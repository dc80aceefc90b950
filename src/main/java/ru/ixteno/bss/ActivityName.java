package ru.ixteno.bss;

/**
 * Sermons in name order.
 */
public class ActivityName extends ActivityYear {
    {
        sql = "select rowid as _id, date, name from quotes order by name";
    }
}
