/*
 * Checks that the date, name and audio lists show the expected sermons, in the expected order,
 * after App.withSermons. assertLists then taps each list's last row to check the intent it sends.
 */
package ru.ixteno.bss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SermonListsTest {

    @Test
    public void yearNameAndAudioListTheirSermonsAndATapOpensOne() throws Exception {
        App.withSermons();
        String abraham = "58-0309 The Faith Of Abraham", second = "58-0309-B A Second Hearing Of Faith";
        assertLists(ActivityYear.class, abraham, second);
        // By name, "A Second..." sorts before "The Faith...".
        assertLists(ActivityName.class, second, abraham);
        // Only the sermon whose mp3 is not "-" is listed.
        assertLists(Audio.class, abraham);
    }

    /** Each sermon as "date name", in the order listed; the last is tapped. */
    private static void assertLists(Class<? extends ActivityYear> screen, String... sermons) {
        ActivityYear list = Robolectric.buildActivity(screen).setup().get();
        ListView lv = list.findViewById(R.id.lvList);
        assertEquals(sermons.length, lv.getCount());
        for (int i = 0; i < sermons.length; i++) {
            Cursor c = (Cursor) lv.getItemAtPosition(i);
            // Cursor column 0 is _id, so the date and name are at 1 and 2.
            assertEquals(sermons[i], c.getString(1) + " " + c.getString(2));
        }
        shadowOf(lv).performItemClick(sermons.length - 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(SermonsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(sermons[sermons.length - 1], open.getStringExtra("Date") + " " + open.getStringExtra("Name"));
        // A list tap always sends an empty Ide, so the sermon opens from its start.
        assertEquals("", open.getStringExtra("Ide"));
    }
}
