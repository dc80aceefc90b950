/*
 * Opens Settings with the stub server up and "dubl" already true in the default preferences. It
 * checks that the box reflects and rewrites the preference, that the served quote image loads into
 * citD and opens its link, and that each of the five link buttons starts a view intent for its
 * host.
 */
package ru.ixteno.bss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SermonsServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsKeepTheDuplicatesBoxShowTheServedQuoteAndOpenTheLinks() throws Exception {
        // Only the server is started, with no App.start, since Settings gets its quote image from
        // it.
        SermonsServer.start();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        sp.edit().putBoolean("dubl", true).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

        CheckBox box = settings.findViewById(R.id.DoubleBox);
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(sp.getBoolean("dubl", true));

        // The image arrives from a background load, so the test polls until citD has a drawable.
        App.waitFor(() -> settings.citD.getDrawable() != null);
        // The bitmap is the served image, 160 pixels wide.
        assertEquals(160, ((BitmapDrawable) settings.citD.getDrawable()).getBitmap().getWidth());
        settings.citD.performClick();
        assertEquals("http://sermons.example/quote/?id=42", shadowOf(settings).getNextStartedActivity().getDataString());

        // links[i] must open a page on hosts[i]; the two arrays are parallel.
        int[] links = {R.id.butFb, R.id.butSait, R.id.butVk, R.id.butInst, R.id.butYou};
        String[] hosts = {"www.facebook.com", "sermons.example", "vk.com", "www.instagram.com", "www.youtube.com"};
        for (int i = 0; i < links.length; i++) {
            settings.findViewById(links[i]).performClick();
            Intent view = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(hosts[i], view.getData().getHost());
        }
    }
}
