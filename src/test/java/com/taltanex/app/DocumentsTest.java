/*
 * Tests the main list as the user sees it: the empty state, grid and list layouts, search,
 * deletion, swipe rows and recovery from gallery copies after the app data is cleared. Scans are
 * stored with storeScan and retitled by SQL, then MainActivity is started. The test polls
 * screenText until the count line shows the expected number, since the list fills after start.
 * Views are found by their text or description with find, and dialogs are answered with
 * clickDialogButton. The layout choice and the gallery restore both outlast a second startMain.
 */
package com.taltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** The main list's jobs, through MainActivity as the app joins it. */
public class DocumentsTest extends AppTestCase {
    /** A stored scan under a title of its own. */
    static DocumentRecord scan(String title) throws Exception {
        DocumentRecord record = storeScan(page(300, 400, 40, 40, 260, 360));
        // try-with-resources closes this repository. A new record is returned because the one
        // storeScan gave still carries its original title.
        try (DocumentRepository repository = new DocumentRepository(app())) {
            repository.getWritableDatabase().execSQL(
                    "UPDATE documents SET title=? WHERE id=?", new Object[] {title, record.id});
        }
        return new DocumentRecord(record.id, title, record.createdAt, record.imageFile);
    }

    @Test
    public void freshStartShowsTheEmptyState() throws Exception {
        MainActivity activity = startMain();
        waitUntil(() -> screenText(activity).contains("还没有扫描件"));
        assertTrue(screenText(activity).contains("0 份扫描文档"));
    }

    @Test
    public void scansShowAsGridCardsThenAsListRowsAndTheChoiceSurvivesARestart() throws Exception {
        DocumentRecord first = scan("发票");
        DocumentRecord second = scan("合同");
        MainActivity activity = startMain();
        waitUntil(() -> screenText(activity).contains("2 份扫描文档"));
        View root = activity.getWindow().getDecorView();
        // Each thumbnail is found by its description, 预览 plus the title.
        ImageView thumbnail = (ImageView) find(root, "预览 发票");
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        // Grid: both cards stand in one row.
        assertSame(row(thumbnail), row(find(root, "预览 合同")));
        // In grid mode the detail line shows the page count and the creation date as MM-dd in the
        // China locale.
        assertTrue(screenText(activity).contains("1 页 · "
                + new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date(first.createdAt))));

        // After switching to list mode, the detail line shows PDF in place of the date, and a
        // fresh MainActivity keeps that mode.
        click(activity, "列表预览");
        assertTrue(screenText(activity).contains("1 页 · PDF"));
        MainActivity restarted = startMain();
        waitUntil(() -> screenText(restarted).contains(second.title));
        assertTrue(screenText(restarted).contains("1 页 · PDF"));
    }

    private static View row(View thumbnail) {
        // Climbs four parents from a thumbnail to the view both grid cards share, so this depends
        // on how deeply the card layout is nested.
        return (View) thumbnail.getParent().getParent().getParent().getParent();
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        scan("发票 Invoice");
        scan("合同");
        MainActivity activity = startMain();
        waitUntil(() -> screenText(activity).contains("2 份扫描文档"));
        // The search box is the view whose text matches the empty string.
        EditText search = (EditText) find(activity.getWindow().getDecorView(), "");
        // The leading and trailing spaces and the lowercase query still match the title with
        // Invoice.
        search.setText("  invoice ");
        waitUntil(() -> screenText(activity).contains("1 个搜索结果"));
        assertTrue(screenText(activity).contains("发票 Invoice"));
        assertFalse(screenText(activity).contains("合同"));
        search.setText("收据");
        waitUntil(() -> screenText(activity).contains("没有匹配的文档"));
        assertTrue(screenText(activity).contains("0 个搜索结果"));
    }

    @Test
    public void deleteMovesToTheRecycleBinOrRemovesTheOriginal() throws Exception {
        DocumentRecord kept = scan("发票");
        DocumentRecord removed = scan("合同");
        MainActivity activity = startMain();
        waitUntil(() -> screenText(activity).contains("2 份扫描文档"));

        // The first delete leaves the checkbox unticked, so the scan moves to the recycle bin and
        // its image stays.
        click(activity, "删除 发票");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> screenText(activity).contains("1 份扫描文档"));
        assertEquals("已移入回收站", ShadowToast.getTextOfLatestToast());
        assertTrue(kept.imageFile.isFile());

        click(activity, "删除 合同");
        ((CheckBox) find(dialog().getWindow().getDecorView(), "同时删除原件（不可恢复）")).setChecked(true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> screenText(activity).contains("还没有扫描件"));
        assertEquals("已删除文档和原件", ShadowToast.getTextOfLatestToast());
        assertFalse(removed.imageFile.getParentFile().exists());
        assertFalse(ImageExporter.galleryCopies(app()).containsKey(removed.id));
        assertTrue(ImageExporter.galleryCopies(app()).containsKey(kept.id));
    }

    @Test
    public void rowsSwipeOpenAndTheActionFollowsTheFinger() throws Exception {
        scan("发票");
        MainActivity activity = startMain();
        waitUntil(() -> screenText(activity).contains("1 份扫描文档"));
        View action = find(activity.getWindow().getDecorView(), "删除 发票");
        // The delete action sits directly inside its SwipeRevealLayout row.
        SwipeRevealLayout row = (SwipeRevealLayout) action.getParent();
        float width = row.getWidth();
        // Moving from 90% to 20% of the width drags 70% to the left, and the row is open once the
        // finger lifts.
        drag(row, width * 0.9F, width * 0.2F);
        lift(row, width * 0.2F);
        assertTrue(row.isOpen());
        // Dragging from the content of the open row moves the action with the finger.
        drag(row, width * 0.1F, width * 0.8F);
        // The finger moves 70% of the width to the right, so for a 1000-pixel row the action must
        // sit at 700 pixels, within 2.
        assertEquals(width * 0.7F, action.getTranslationX(), 2F);
        lift(row, width * 0.8F);
        assertFalse(row.isOpen());
        // Given its views again, the row starts closed.
        drag(row, width * 0.9F, width * 0.2F);
        lift(row, width * 0.2F);
        // The row was opened just before, so the assertion shows this call closing it and not a
        // row that was never open.
        row.setViewsByFraction(row.getChildAt(0), action, 1F);
        assertFalse(row.isOpen());
    }

    /** Presses the row near its top and moves the finger along it. */
    private static void drag(View row, float fromX, float toX) {
        // Every event is at y=10 near the row's top; the midway move gives the row two steps of
        // motion before the end point.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 10, 0));
    }

    /** Lifts the finger and lets the row settle. */
    private static void lift(View row, float x) {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        // Advances the main looper by 300 ms so that work the row posts while settling runs before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void galleryCopiesComeBackAfterTheAppDataIsCleared() throws Exception {
        DocumentRecord first = storeScan(page(300, 400, 0, 0, 100, 100));
        storeScan(page(300, 400, 0, 0, 100, 100));
        // Deleting the database and the scans folder leaves only the gallery copies, as after the
        // app data is cleared.
        app().deleteDatabase("documents.db");
        deleteRecursively(new File(app().getFilesDir(), "scans"));

        MainActivity activity = startMain();
        // Starting the app restores both scans, including the image file, and says so in a toast.
        waitUntil(() -> "已从相册恢复 2 份扫描件".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> screenText(activity).contains("2 份扫描文档"));
        assertTrue(screenText(activity).contains(first.title));
        assertTrue(first.imageFile.isFile());

        // Resetting the toasts shows that a start with nothing missing shows no restore toast.
        ShadowToast.reset();
        MainActivity again = startMain();
        waitUntil(() -> screenText(again).contains("2 份扫描文档"));
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Depth-first, so children go before their folder, since File.delete fails on a non-empty
     * directory. A plain file has null from listFiles and is deleted at once; failed deletes are
     * ignored.
     */
    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }
}
