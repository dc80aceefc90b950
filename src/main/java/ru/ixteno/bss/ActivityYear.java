/*
 * Lists sermons from one database query in a two-line list of date and name, and a tap opens the
 * tapped sermon. Subclasses replace sql and args in their instance initializers, which run before
 * onCreate, so each screen's query is the one onCreate passes to DB.search. The database is opened
 * in onCreate and closed in onDestroy.
 */
package ru.ixteno.bss;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Sermons in date order; ActivityName and Audio list them with their own query. A tap opens the
 * sermon from its start.
 */
public class ActivityYear extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * SimpleCursorAdapter needs a column named _id, hence rowid as _id.
     */
    String sql = "select rowid as _id, date, name from quotes order by date";
    /**
     * Null here, since this query has no placeholders; Audio sets one value for its ?.
     */
    String[] args;

    DB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        db = new DB(this);
        db.open();

        ListView lvList = (ListView) findViewById(R.id.lvList);
        // Flags 0 leave the cursor without a content observer or requery; it is read once as the
        // list is built.
        lvList.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, db.search(sql, args),
                new String[]{"date", "name"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
        lvList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item is its cursor, already moved to the tapped row.
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, SermonsActivity.class);
        intent.putExtra("Date", c.getString(c.getColumnIndex("date")));
        intent.putExtra("Name", c.getString(c.getColumnIndex("name")));
        // An empty Ide opens the sermon from its start.
        intent.putExtra("Ide", "");
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }
}
