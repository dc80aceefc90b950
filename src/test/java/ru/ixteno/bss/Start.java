package ru.ixteno.bss;

import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by the README's start command and not by the tests: MainActivity under
 * Robolectric, the app's host here, with the stand-in server up and storage mounted. Once its
 * start-up task ends, it prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity main = App.start();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.BtnSet).getParent();
        StringBuilder shown = new StringBuilder("Home screen:");
        for (int i = 0; i < menu.getChildCount(); i++) {
            shown.append(" [").append(((Button) menu.getChildAt(i)).getText()).append("]");
        }
        System.out.println(shown);
        System.out.println("Database: " + Values.basepath + "bss_main_ru.sqlite, update "
                + main.getPreferences(0).getString("update", ""));
    }
}
