/*
 * Drives the document preview and the share actions through Robolectric and checks what a
 * receiving app would get. Each test makes scans, opens the main screen and taps cards, buttons or
 * dialog items. It then takes the intent wrapped in the chooser the activity started and reads its
 * stream Uris back through the ContentResolver. PDFs are checked against the scan's own JPEG
 * bytes, and JPEG shares byte for byte; UpdateTest reuses read.
 */
package com.taltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Preview and sharing: the receiving app reads the shared streams through the ContentResolver. */
public class SharingTest extends AppTestCase {
    /**
     * Returns the grandparent of the view that find matches for "预览 " plus the title; that
     * ancestor is what the tests click and long-click as the card.
     */
    private static View card(Activity activity, String title) {
        return (View) find(activity.getWindow().getDecorView(), "预览 " + title).getParent().getParent();
    }

    /** The intent inside the chooser the activity started, once the export has run. */
    static Intent shared(Activity activity) throws Exception {
        // peek leaves the intent queued while polling, and the following get removes it, so a
        // later getNextStartedActivity sees only activities started after this one.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static byte[] read(Uri uri) throws Exception {
        try (InputStream input = app().getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    static void assertPdfHolds(byte[] pdf, DocumentRecord record) throws Exception {
        // ISO-8859-1 maps each byte to one char, so substring checks compare raw bytes and string
        // indexes equal byte offsets.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.4"));
        assertTrue(text.contains("/Filter /DCTDecode"));
        assertTrue(text.trim().endsWith("%%EOF"));
        String jpeg = new String(Files.readAllBytes(record.imageFile.toPath()), StandardCharsets.ISO_8859_1);
        // The whole JPEG file must appear unchanged inside the PDF, which fits the DCTDecode
        // filter, whose streams hold JPEG data.
        assertTrue("the scan's JPEG is embedded", text.contains(jpeg));
        // Takes the number between "startxref" and a final "%%EOF" line; if the file does not end
        // in exactly that shape, replaceAll leaves the text whole and parseInt throws. With
        // startxref 1234, the next check needs "xref" to begin at offset 1234.
        int xref = Integer.parseInt(text.replaceAll("(?s).*startxref\n(\\d+)\n%%EOF\n$", "$1"));
        assertTrue(text.startsWith("xref", xref));
    }

    @Test
    public void cardOpensThePreviewWhichSharesOnePdf() throws Exception {
        DocumentRecord record = DocumentsTest.scan("发票");
        MainActivity activity = startMain();
        waitUntil(() -> screenText(activity).contains("1 份扫描文档"));
        card(activity, "发票").performClick();
        // The card click only starts the preview intent; the test launches the activity itself
        // from that intent.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(record.id, preview.getStringExtra("document_id"));
        DocumentPreviewActivity screen = start(DocumentPreviewActivity.class, preview);
        assertTrue(screenText(screen).contains("发票"));
        click(screen, "分享 PDF");
        Intent send = shared(screen);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertPdfHolds(read(send.getParcelableExtra(Intent.EXTRA_STREAM)), record);
    }

    @Test
    public void unknownDocumentIdClosesThePreview() throws Exception {
        // No scan was saved under this id, so the preview must finish during start and show a
        // toast.
        DocumentPreviewActivity screen = start(DocumentPreviewActivity.class,
                new Intent(app(), DocumentPreviewActivity.class).putExtra("document_id", "scan_1_00000000"));
        assertTrue(screen.isFinishing());
        assertEquals("文档不存在或已删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardShareSendsTheScanAsJpeg() throws Exception {
        DocumentRecord record = DocumentsTest.scan("发票");
        MainActivity activity = startMain();
        waitUntil(() -> screenText(activity).contains("1 份扫描文档"));
        click(activity, "分享文档");
        // In this share dialog item 1 is the JPEG choice; the selection test below uses item 0 for
        // PDFs.
        shadowOf(dialog()).clickOnItem(1);
        Intent send = shared(activity);
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("/scan/" + record.id + "/page_001.jpg", stream.getPath());
        assertTrue(Arrays.equals(Files.readAllBytes(record.imageFile.toPath()), read(stream)));
    }

    @Test
    public void selectionSharesPdfsInDisplayOrderAndAMissingImageStopsJpegSharing() throws Exception {
        DocumentRecord older = DocumentsTest.scan("发票");
        // Keeps the two scans apart in time; the assertions below expect the newer scan's PDF
        // first.
        Thread.sleep(5);
        DocumentRecord newer = DocumentsTest.scan("合同");
        MainActivity activity = startMain();
        waitUntil(() -> screenText(activity).contains("2 份扫描文档"));
        // The long click starts selection with this card and the plain click then adds the other
        // card, hence the button label "分享 2".
        card(activity, "发票").performLongClick();
        settle();
        card(activity, "合同").performClick();
        settle();
        click(activity, "分享 2");
        shadowOf(dialog()).clickOnItem(0);
        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertPdfHolds(read(streams.get(0)), newer);
        assertPdfHolds(read(streams.get(1)), older);

        // With one scan's image gone, the JPEG choice must stop with a toast naming that scan;
        // shared already took the earlier chooser, so null means nothing new started.
        older.imageFile.delete();
        click(activity, "分享 2");
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("扫描图片不存在：发票", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
