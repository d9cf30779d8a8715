package com.taltanex.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.taltanex.host.AndroidHttpStandIn;
import com.taltanex.host.AndroidKeyStoreStandIn;
import com.taltanex.host.PlatformServerProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way Android would, on Robolectric with the stand-ins from stubs/, prints what
 * the main screen shows and writes a screenshot to target/screenshots/main.png. Run with
 * mvn test -Dtest=AppLauncher (the plain test run skips it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Held across the class so the process stopped after the test is the one started before it.
     */
    private static PlatformServerProcess server;

    /** Before the process starts, as the server would be up before the app. */
    @BeforeClass
    public static void startHostParts() throws Exception {
        AndroidKeyStoreStandIn.install();
        // install returns at once when already installed, so a JVM that ran another test class
        // still works; the JDK accepts a URL handler factory only once per JVM.
        AndroidHttpStandIn.install();
        server = PlatformServerProcess.start(new File("stubs/platform/release.properties"));
    }

    @AfterClass
    public static void stopHostParts() throws Exception {
        server.close();
    }

    @Test
    public void start() throws Exception {
        {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 40 rounds of 100 ms give background threads about four seconds; each round drains
            // the main looper so that UI updates posted in the meantime run.
            for (int step = 0; step < 40; step++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/main.png");
            // Creates target/screenshots when it is absent; without it, FileOutputStream would
            // fail.
            out.getParentFile().mkdirs();
            try (OutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("== Main screen ==");
            for (String text : Views.texts(activity)) {
                if (!text.isEmpty()) System.out.println(text);
            }
            // The latest dialog may already have been dismissed, so isShowing decides whether it
            // is printed.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== Dialog ==");
                for (String text : Views.texts(dialog.getWindow().getDecorView())) {
                    if (!text.isEmpty()) System.out.println(text);
                }
            }
            System.out.println("== Screenshot: " + out.getPath());
            // Goes over https, so it passes through the handler installed by AndroidHttpStandIn.
            System.out.println("== Platform stand-in holds: " + PlatformServerProcess.state());
        }
    }
}
