/*
 * Checks MainActivity's start-up under Robolectric, through App, which mounts storage, starts the
 * stub server and waits for the wait dialog to close. A first start unpacks the database and sets
 * the "update" preference to "0". A second start pulls the served updates, leaving "3" and two
 * sermons. A download that drops midway keeps nothing of that update and leaves the counter
 * unchanged. The last test checks which screen each menu button starts.
 */
package ru.ixteno.bss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartUnpacksTheDatabaseBehindTheWaitDialog() throws Exception {
        MainActivity main = App.start();
        // The start-up task shows pd as its wait dialog, and App.start has already waited until it
        // closed.
        assertSame(main.pd, ShadowDialog.getLatestDialog());
        assertFalse(main.pd.isShowing());
        assertTrue(new File(Values.basepath + "bss_main_ru.sqlite").isFile());
        assertEquals("0", main.getPreferences(0).getString("update", ""));
    }

    @Test
    public void nextStartPullsEachServedUpdateAndAppliesTheReplacement() throws Exception {
        MainActivity main = App.withSermons();
        assertEquals("3", main.getPreferences(0).getString("update", ""));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Values.basepath + "bss_main_ru.sqlite", null, 0);
        Cursor c = db.rawQuery("select date, name, mp3, uid from quotes order by date", null);
        // After the updates there are two sermons, ordered by date, so 58-0309 comes before
        // 58-0309-B.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("58-0309 The Faith Of Abraham 58-0309.mp3 1003",
                c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3));
        c.moveToNext();
        // The B sermon's mp3 is "-", the value that the Audio list filters out.
        assertEquals("58-0309-B - 1002", c.getString(0) + " " + c.getString(2) + " " + c.getInt(3));
        c = db.rawQuery("select id, text from paragraphs where date = ? order by rowid", new String[]{"58-0309"});
        assertEquals(3, c.getCount());
        c.moveToLast();
        // The third paragraph by rowid has id 3.
        assertEquals("3 Without faith it is impossible to please Him.", c.getString(0) + c.getString(1));

        // The connection drops partway through en_4.txt: none of it is kept, and it is fetched again.
        HttpsServer server = (HttpsServer) System.getProperties().get("stubs.https");
        // The https server is shared through the system properties, so this path overrides the
        // file handler for the one update after 3.
        server.createContext("/search26/en_4.txt", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            // A response length of 0 means a chunked body, so the client gets part of a UTF-16
            // text before the handler throws and the connection drops.
            exchange.getResponseBody().write("60-0101\nCut Off\nStaff\n-\n-\n1:00\nHere\n1 A first paragraph.\n".getBytes(StandardCharsets.UTF_16));
            exchange.getResponseBody().flush();
            throw new IOException("dropped");
        });
        try {
            // The counter stays at 3, so the cut update counts as not applied.
            assertEquals("3", App.start().getPreferences(0).getString("update", ""));
        } finally {
            // Removed in finally so later tests in this JVM get the served file again.
            server.removeContext("/search26/en_4.txt");
        }
        // Neither the sermon row nor the paragraph it had already received is kept.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "quotes", "date = ?", new String[]{"60-0101"}));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "paragraphs", "date = ?", new String[]{"60-0101"}));
        db.close();
    }

    @Test
    public void menuButtonsOpenTheirScreens() throws Exception {
        MainActivity main = App.start();
        // buttons[i] must start screens[i]; the two arrays are parallel.
        int[] buttons = {R.id.BtnSet, R.id.BtnYear, R.id.BtnName, R.id.BtnSearch, R.id.BtnAudio};
        Class<?>[] screens = {Settings.class, ActivityYear.class, ActivityName.class, Search.class, Audio.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes each started intent in turn, so each click is checked
            // against its own screen.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
