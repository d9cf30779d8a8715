package com.taltanex.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.taltanex.host.AndroidHttpStandIn;
import com.taltanex.host.AndroidKeyStoreStandIn;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Runs the app on Robolectric with the host stand-ins, and drives its screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Captured only while still null, so later classes keep the handler the host had before any
     * app code could replace it.
     */
    private static Thread.UncaughtExceptionHandler hostCrashHandler;

    @BeforeClass
    public static void installHostParts() throws IOException {
        AndroidKeyStoreStandIn.install();
        AndroidHttpStandIn.install();
        if (hostCrashHandler == null) hostCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /** The process-wide manager and crash handler would otherwise outlive this test's application. */
    @After
    public void forgetProcessState() throws Exception {
        forgetPlatformManager();
        Thread.setDefaultUncaughtExceptionHandler(hostCrashHandler);
    }

    static void forgetPlatformManager() throws Exception {
        // The singleton's static field is reached by reflection; renaming it makes every test fail
        // here with NoSuchFieldException.
        Field instance = PlatformTelemetryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static; the next initialize then finds no
        // instance left from an earlier test.
        instance.set(null, null);
    }

    /** A new process of the app: its stores stay, its platform manager starts again. */
    static PlatformTelemetryManager restartProcess() throws Exception {
        forgetPlatformManager();
        return PlatformTelemetryManager.initialize(app());
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Set by startMain and used by returnToMain, so a test must call startMain before
     * returnToMain; being static, it keeps the last controller until it is replaced.
     */
    static ActivityController<MainActivity> main;

    static MainActivity startMain() throws Exception {
        // setup() takes the activity through create, start, resume and visible before settle runs.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return main.get();
    }

    /** Back on the main screen after another screen finished. */
    static void returnToMain() throws Exception {
        // Pause then resume runs onPause and onResume, as when a screen on top finishes; the
        // activity is not recreated.
        main.pause().resume();
        settle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets background work finish and its results reach the UI. */
    static void settle() throws Exception {
        // Six rounds of 40 ms, about 240 ms in all, with no condition checked; the looper is
        // drained after each sleep so that callbacks posted during it run.
        for (int step = 0; step < 6; step++) {
            Thread.sleep(40);
            ShadowLooper.idleMainLooper();
        }
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 250 rounds of 40 ms, about ten seconds. The looper is drained and the condition
        // checked before each sleep, so a condition already true returns without waiting.
        for (int step = 0; step < 250; step++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(40);
        }
        fail("condition not reached");
    }

    /** The visible view whose text or content description is exactly label. */
    static View find(View root, String label) {
        // A view that is hidden or gone is skipped along with its whole subtree, so labels on
        // covered layouts never match.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (label.equals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // The search is depth-first in child order, so when several views share a label the first
        // one in that order wins.
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                View found = find(((ViewGroup) root).getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String label) throws Exception {
        click(activity.getWindow().getDecorView(), label);
    }

    static void click(View root, String label) throws Exception {
        View view = find(root, label);
        // Fails with the label in the message instead of a NullPointerException.
        assertNotNull("no view " + label, view);
        view.performClick();
        settle();
    }

    /** 更多, then the menu item with this id (1 数据备份, 2 关于). */
    static void chooseMenuItem(MainActivity activity, int itemId) throws Exception {
        click(activity, "更多");
        // Taken to be the menu that the 更多 click just opened. The listener is called directly with
        // the item found by id, without clicking the popup's views.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        settle();
    }

    static AlertDialog dialog() {
        // This is the latest dialog shown, even one already dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        // Callers must expect an AlertDialog; any other dialog type throws ClassCastException.
        return (AlertDialog) dialog;
    }

    static String dialogText() {
        // Empty texts are kept here as blank lines.
        return String.join("\n", Views.texts(dialog().getWindow().getDecorView()));
    }

    static void clickDialogButton(int which) throws Exception {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE.
        dialog().getButton(which).performClick();
        settle();
    }

    static String screenText(Activity activity) {
        return String.join("\n", Views.texts(activity));
    }

    /** A page: white, with a dark block in the given rectangle. */
    static Bitmap page(int width, int height, int left, int top, int right, int bottom) {
        // For example, page(100, 140, 10, 10, 90, 40) gives a white 100×140 bitmap with a filled
        // blue block covering x 10 to 90 and y 10 to 40.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(20, 40, 160));
        canvas.drawRect(left, top, right, bottom, paint);
        return bitmap;
    }

    static DocumentRecord storeScan(Bitmap page) throws IOException {
        // The repository is closed after saveScan, so each call opens its own.
        try (DocumentRepository repository = new DocumentRepository(app())) {
            return repository.saveScan(page);
        }
    }

    /** A JPEG file of the bitmap that carries text in a comment segment, as a scanner app writes it. */
    static File jpegWithText(Bitmap bitmap, String text) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] bytes = jpeg.toByteArray();
        File file = File.createTempFile("photo", ".jpg", app().getCacheDir());
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes, 0, 2);
            // With null text the encoder's bytes are written unchanged, so recognition yields an
            // empty string.
            if (text != null) {
                byte[] comment = text.getBytes(StandardCharsets.UTF_8);
                // This is the FF FE comment marker followed by a big-endian length that counts its
                // own two bytes; for example, 5 bytes of text give 00 07. Text longer than 65533
                // UTF-8 bytes does not fit in that field.
                output.write(new byte[] {(byte) 0xFF, (byte) 0xFE,
                        (byte) ((comment.length + 2) >> 8), (byte) (comment.length + 2)});
                output.write(comment);
            }
            // The rest of the encoder's output follows unchanged, starting with its own header
            // segments.
            output.write(bytes, 2, bytes.length - 2);
        }
        return file;
    }
}
