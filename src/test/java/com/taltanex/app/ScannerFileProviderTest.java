/*
 * Checks what ScannerFileProvider opens and what it refuses. It stores a scan and writes an empty
 * PDF under files/exports, then takes the provider's URIs for both. Both open for reading with the
 * right MIME type, while write modes, malformed names, traversal attempts, wrong file names, odd
 * ids and unknown roots are refused.
 */
package com.taltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;

/** What the file provider serves, and what its rules refuse. */
public class ScannerFileProviderTest extends AppTestCase {
    private static final String BASE = "content://com.taltanex.app.files/";

    /**
     * Only a FileNotFoundException counts as a refusal: a successful open fails the test, and any
     * other exception becomes an AssertionError, so a crash is not mistaken for a refusal.
     */
    private static void assertRefused(Uri uri, String mode) {
        try {
            app().getContentResolver().openFileDescriptor(uri, mode).close();
            fail("opened " + uri + " in mode " + mode);
        } catch (FileNotFoundException expected) {
            // refused
        } catch (Exception other) {
            throw new AssertionError(other);
        }
    }

    @Test
    public void exportAndScanUrisAreReadOnlyAndOddPathsAreRefused() throws Exception {
        DocumentRecord record = storeScan(page(60, 80, 0, 0, 10, 10));
        File exports = new File(app().getFilesDir(), "exports");
        exports.mkdirs();
        File pdf = new File(exports, "a.pdf");
        pdf.createNewFile();
        Uri exportUri = ScannerFileProvider.exportUri(app(), pdf);
        Uri scanUri = ScannerFileProvider.scanImageUri(app(), record);
        ContentResolver resolver = app().getContentResolver();
        resolver.openFileDescriptor(exportUri, "r").close();
        resolver.openFileDescriptor(scanUri, "r").close();
        assertEquals("application/pdf", resolver.getType(exportUri));
        assertEquals("image/jpeg", resolver.getType(scanUri));

        // Both kinds of URI are read-only, so "w" and "rw" are refused.
        assertRefused(exportUri, "w");
        assertRefused(scanUri, "rw");
        // A ".." inside a name and slashes encoded as %2F are refused even though neither leaves
        // the export root as written.
        assertRefused(Uri.parse(BASE + "export/a..b.pdf"), "r");
        assertRefused(Uri.parse(BASE + "export/..%2Ffiles%2Fsecret"), "r");
        // Within a scan folder only the expected page file name is served: a two-digit page number
        // and an unrelated file are both refused.
        assertRefused(Uri.parse(BASE + "scan/" + record.id + "/page_01.jpg"), "r");
        assertRefused(Uri.parse(BASE + "scan/" + record.id + "/notes.txt"), "r");
        // An id with a dot is refused, and so is a root the provider does not serve.
        assertRefused(Uri.parse(BASE + "scan/bad.id/page_001.jpg"), "r");
        assertRefused(Uri.parse(BASE + "other/a.pdf"), "r");
        // A query on a refused path returns null instead of a cursor.
        assertNull(resolver.query(Uri.parse(BASE + "scan/bad.id/page_001.jpg"), null, null, null, null));
    }
}
