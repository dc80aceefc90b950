package ru.ixteno.bss;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The sermons database that MainActivity unpacks and updates. A search after close() opens it
 * again, since SermonsSearch closes it in onPause and searches again on Next or Prev.
 */
public class DB {

    private SQLiteDatabase mDB;

    public DB(Context ctx) {
    }

    public void open() {
        mDB = SQLiteDatabase.openDatabase(Values.basepath + "bss_main_ru.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void close() {
        if (mDB != null) mDB.close();
    }

    public Cursor search(String sql, String[] args) {
        if (!mDB.isOpen()) open();
        return mDB.rawQuery(sql, args);
    }

    // Paragraphs of one sermon in order, from the rowid of its first paragraph on.
    public Cursor getSermData(String date, int rowidstart) {
        return search("select rowid as _id, id, text from paragraphs where rowid >= ? and date = ? order by rowid",
                new String[]{String.valueOf(rowidstart), date});
    }
}
