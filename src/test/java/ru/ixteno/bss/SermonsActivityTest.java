/*
 * Opens SermonsActivity for the sermons loaded by App.withSermons. One sermon has an audio file
 * that the Robolectric media player shadow plays, and the test checks its paragraph list,
 * tap-to-copy and player controls. A sermon without audio must hide the player.
 */
package ru.ixteno.bss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SermonsActivityTest {

    @Test
    public void sermonShowsItsParagraphsAtIdeCopiesATapAndPlaysItsAudio() throws Exception {
        App.withSermons();
        // The shadow player reports this source as 65000 ms long and ready after a 10 ms
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://audio.example/mp3/58-0309.mp3"),
                new ShadowMediaPlayer.MediaInfo(65000, 10));
        SermonsActivity sermon = open("58-0309", "The Faith Of Abraham", "3");
        assertEquals("The Faith Of Abraham", ((TextView) sermon.findViewById(R.id.sermonsName)).getText().toString());
        ListView lv = sermon.findViewById(R.id.lvMain);
        // The list fills after the activity starts, so the test waits until its three rows are
        // laid out.
        App.waitFor(() -> lv.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(String.valueOf(i + 1), ((Cursor) lv.getItemAtPosition(i)).getString(1));
        }
        // Ide "3" selects position 2, the paragraph whose id is 3.
        assertEquals(2, lv.getSelectedItemPosition());
        shadowOf(lv).performItemClick(1);
        ClipboardManager clipboard = (ClipboardManager) sermon.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2  Faith is the substance of things hoped for.(The Faith Of Abraham)",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(View.VISIBLE, sermon.findViewById(R.id.mPlayer).getVisibility());
        // As on a device, a call that the player's state doesn't allow is a fault.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        sermon.findViewById(R.id.btnResume).performClick();
        // 100 ms of main-looper time passes the 10 ms preparation, so playback has begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(sermon.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, sermon.findViewById(R.id.btnPause).getVisibility());
        // 65000 ms is 65 s, shown as 1 minute 5 seconds with no zero before the seconds.
        assertEquals("1:5", ((TextView) sermon.findViewById(R.id.tx2)).getText().toString());

        SeekBar seek = sermon.findViewById(R.id.progressControl);
        seek.setProgress(30000);
        // Moving the bar and touching it seeks to 30000 ms; about one more second of playback then
        // shows 0:31.
        seek.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
        assertEquals("0:31", ((TextView) sermon.findViewById(R.id.tx1)).getText().toString());

        sermon.findViewById(R.id.btnPause).performClick();
        assertFalse(sermon.mediaPlayer.isPlaying());
    }

    @Test
    public void aSermonWithoutAudioHidesThePlayer() throws Exception {
        App.withSermons();
        // This sermon's mp3 is "-", so the player is hidden.
        SermonsActivity sermon = open("58-0309-B", "A Second Hearing Of Faith", "");
        assertEquals(View.INVISIBLE, sermon.findViewById(R.id.mPlayer).getVisibility());
    }

    private static SermonsActivity open(String date, String name, String ide) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SermonsActivity.class)
                .putExtra("Date", date).putExtra("Name", name).putExtra("Ide", ide);
        return Robolectric.buildActivity(SermonsActivity.class, intent).setup().get();
    }
}
