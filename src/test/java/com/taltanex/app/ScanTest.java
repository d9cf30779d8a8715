/*
 * Tests the scan flow from source image to saved document: a photo is inserted into MediaStore or
 * written through the camera's capture URI. The picker or camera result is fed back by hand to
 * MainActivity or CameraScanActivity, and the ScannerActivity they launch is then started. Handles
 * are dragged with synthetic touch events mapped from bitmap to view coordinates, and the saved
 * file is checked for size and for the colours near each corner. The crop math is also checked
 * directly on a known quadrilateral, along with the path for an unreadable source.
 */
package com.taltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.List;

/** Importing or photographing a page, cropping it in the scanner and saving it. */
public class ScanTest extends AppTestCase {
    /** The block of the test page; the moved handles land inside it, the others outside. */
    private static final int BLUE = Color.rgb(20, 40, 160);

    /**
     * Stores the bitmap as a JPEG at quality 95 in the primary external image collection and
     * returns its URI, as a gallery entry for the picker.
     */
    static Uri galleryPhoto(Bitmap bitmap) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = app().getContentResolver().insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        try (OutputStream output = app().getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
        }
        return uri;
    }

    /** The picker answers 相册 with the image; returns the scanner MainActivity starts. */
    static ScannerActivity importThroughPicker(MainActivity activity, Uri image) throws Exception {
        click(activity, "相册");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker must be an ACTION_OPEN_DOCUMENT request; its result is then delivered by
        // hand.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Images from the picker must reach the scanner with auto_process set.
        assertTrue(scanner.getBooleanExtra("auto_process", false));
        return start(ScannerActivity.class, scanner);
    }

    static void saveInScanner(ScannerActivity scanner) throws Exception {
        click(scanner, "保存");
        // Saving finishes the scanner with RESULT_OK, which its caller waits for.
        waitUntil(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    }

    @Test
    public void importedPhotoIsCroppedToTheHandlesAndSaved() throws Exception {
        MainActivity activity = startMain();
        // toView assumes a 600x800 bitmap, so it maps correctly only for this page.
        ScannerActivity scanner = importThroughPicker(activity,
                galleryPhoto(page(600, 800, 100, 150, 500, 650)));
        ScanEditorView editor = (ScanEditorView) find(scanner.getWindow().getDecorView(), "裁剪区域");
        // Moves the top-left handle (corner 0) to (150, 200) and the bottom-right one (corner 2)
        // to (450, 600); corners 1 and 3 stay where auto-processing put them.
        drag(editor, 0, 150, 200);
        drag(editor, 2, 450, 600);
        // A rotation or window resize keeps the handles on the same points of the page.
        editor.layout(0, 0, editor.getWidth() / 2, editor.getHeight());
        float[] corners = editor.getBitmapCorners();
        // corners[0] is the x of corner 0 and corners[5] the y of corner 2; both must stay within
        // 2 px of where they were dragged.
        assertEquals(150, corners[0], 2);
        assertEquals(600, corners[5], 2);
        saveInScanner(scanner);
        returnToMain();

        List<DocumentRecord> records = new DocumentRepository(app()).list("");
        assertEquals(1, records.size());
        assertTrue(screenText(activity).contains("1 份扫描文档"));
        Bitmap saved = BitmapFactory.decodeFile(records.get(0).imageFile.getPath());
        // Width is the longer of the top edge (0 to 1) and the bottom edge (3 to 2); height is the
        // longer of the left edge (0 to 3) and the right edge (1 to 2).
        assertEquals(Math.round(Math.max(side(corners, 0, 1), side(corners, 3, 2))), saved.getWidth());
        assertEquals(Math.round(Math.max(side(corners, 0, 3), side(corners, 1, 2))), saved.getHeight());
        // Near the moved corners the page's block shows; near the untouched ones, white paper.
        assertNear(BLUE, saved.getPixel(6, 6));
        // Samples sit 6 px in from each edge, since width - 7 is 6 px inside the last column.
        assertNear(BLUE, saved.getPixel(saved.getWidth() - 7, saved.getHeight() - 7));
        assertNear(Color.WHITE, saved.getPixel(saved.getWidth() - 7, 6));
        assertNear(Color.WHITE, saved.getPixel(6, saved.getHeight() - 7));
    }

    @Test
    public void cameraPhotoIsCroppedAndSaved() throws Exception {
        MainActivity activity = startMain();
        click(activity, "扫描");
        Intent cameraScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        CameraScanActivity camera = start(CameraScanActivity.class, cameraScreen);
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes its photo through the capture URI.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream stream = app().getContentResolver().openOutputStream(output, "w")) {
            page(480, 640, 60, 60, 420, 580).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        // Null data is enough because the photo is already in the capture URI.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        Intent scannerIntent = shadowOf(camera).getNextStartedActivityForResult().intent;
        saveInScanner(start(ScannerActivity.class, scannerIntent));
        // The scanner's result is handed back to the camera screen, which must then finish with
        // RESULT_OK itself.
        shadowOf(camera).receiveResult(scannerIntent, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        returnToMain();
        waitUntil(() -> screenText(activity).contains("1 份扫描文档"));
    }

    @Test
    public void unreadableSourceShowsAToastAndSavesNothing() throws Exception {
        MainActivity activity = startMain();
        // Points at a file the app's own provider does not have, so opening it fails.
        ScannerActivity scanner = importThroughPicker(activity,
                Uri.parse("content://com.taltanex.app.files/capture/missing.jpg"));
        // The scanner gives up at once: it is finishing, shows a toast and stores no record.
        assertTrue(scanner.isFinishing());
        assertEquals("无法读取图片", ShadowToast.getTextOfLatestToast());
        assertTrue(new DocumentRepository(app()).list("").isEmpty());
    }

    @Test
    public void cropMapsAQuadrilateralOntoAnUprightRectangle() {
        // A 200x100 rectangle turned a quarter: red above y=150, green below.
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(150, 50, 250, 150, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(150, 150, 250, 250, paint);
        // The corners run from (250, 50) down to (250, 250), across to (150, 250) and up to (150,
        // 50), so the first edge is 200 long and the second 100. Output x = 50 maps to source y =
        // 100, in the red, and x = 150 maps to y = 200, in the green.
        Bitmap page = ScannerActivity.crop(source, new float[] {250, 50, 250, 250, 150, 250, 150, 50});
        assertEquals(200, page.getWidth());
        assertEquals(100, page.getHeight());
        assertNear(Color.RED, page.getPixel(50, 50));
        assertNear(Color.GREEN, page.getPixel(150, 50));
    }

    /** Drags the handle of a corner to a point of the bitmap. */
    private static void drag(ScanEditorView editor, int corner, float bitmapX, float bitmapY) {
        // Starts the drag at the handle's current spot so the editor picks that handle.
        float[] corners = editor.getBitmapCorners();
        long now = SystemClock.uptimeMillis();
        float[] from = toView(editor, corners[corner * 2], corners[corner * 2 + 1]);
        float[] to = toView(editor, bitmapX, bitmapY);
        // Down, move and up share one down time and are 50 and 60 ms apart, a single drag gesture.
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    /** Fit-centre mapping of a 600x800 bitmap into the editor. */
    private static float[] toView(View editor, float x, float y) {
        // Scales by the tighter of the two axes and centres the rest. For a 300x800 view the scale
        // is 0.5 and the image is offset 200 px down, so bitmap (0, 0) lands at view (0, 200).
        float scale = Math.min(editor.getWidth() / 600f, editor.getHeight() / 800f);
        return new float[] {(editor.getWidth() - 600 * scale) / 2 + x * scale,
                (editor.getHeight() - 800 * scale) / 2 + y * scale};
    }

    /**
     * Euclidean length of the edge between two corners of the flat x, y array.
     */
    private static float side(float[] corners, int from, int to) {
        return (float) Math.hypot(corners[to * 2] - corners[from * 2], corners[to * 2 + 1] - corners[from * 2 + 1]);
    }

    /**
     * Each of red, green and blue must be within 39 of the expected value; alpha is ignored, and a
     * failure prints both colours as hex.
     */
    static void assertNear(int expected, int actual) {
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
