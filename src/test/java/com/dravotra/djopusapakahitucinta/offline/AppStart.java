/*
 * Runs one screen as a single test. It builds the chosen activity, starts the services the app
 * queued and pumps the main looper for a while. It then walks the view tree and renders the decor
 * view. The screen name must be a simple class name in this package, and a wrong name fails at
 * Class.forName. The target directory must already exist for the PNG to be written.
 */
package com.dravotra.djopusapakahitucinta.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, as the README says: the launcher screen, or the screen that the
 * system property "screen" names (e.g. -Dscreen=Audioplayer_1598380627_68dd025ff3). It runs the
 * services that the screen starts, prints the texts that the screen shows and writes a PNG
 * screenshot of it to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "LauncherActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass =
                (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        // setup() runs create, start, resume and visible, so any services the screen starts in
        // onCreate are already queued.
        Activity activity = Robolectric.buildActivity(screenClass).setup().get();
        runStartedServices();
        // Lets work on other threads (Glide's image loads) post its results.
        for (int i = 0; i < 40; i++) {
            // About two seconds in total: 40 rounds of a 50 ms sleep, each followed by running
            // whatever has been posted to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen + ": " + activity.getTitle());
        printTexts(root);

        // The decor view's size comes from layout done while the looper ran above, and a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** Plays the system's part: runs each service that the app starts, until none is left. */
    static void runStartedServices() throws Exception {
        Intent intent;
        // Idling first lets work posted during setup make its startService calls.
        shadowOf(Looper.getMainLooper()).idle();
        // A service may start further services, so the loop continues until no started service is
        // left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (android.app.IntentService.class.isAssignableFrom(service)) {
                @SuppressWarnings("unchecked")
                Class<android.app.IntentService> intentService = (Class<android.app.IntentService>) service;
                Robolectric.buildIntentService(intentService, intent).create().handleIntent();
            } else {
                @SuppressWarnings("unchecked")
                Class<android.app.Service> plainService = (Class<android.app.Service>) service;
                // startCommand(0, 1) passes no flags and start id 1.
                Robolectric.buildService(plainService, intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts(View view) {
        // Views that are invisible or gone are skipped along with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
