package ru.ixteno.bss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.SermonsServer;

/** Starts the app as on a device with its card in and its server up, and waits for its tasks. */
final class App {

    static MainActivity start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SermonsServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !main.pd.isShowing());
        return main;
    }

    /** The first start unpacks the database, the second pulls the served updates into it. */
    static MainActivity withSermons() throws Exception {
        start();
        return start();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
