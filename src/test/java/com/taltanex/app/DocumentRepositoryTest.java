/*
 * Exercises DocumentRepository directly: list filtering and order, soft delete, thumbnail bounds
 * and restoring from gallery copies. Records are made with saveScan and then rewritten by SQL on
 * the documents table, so each test sets titles and creation times itself.
 */
package com.taltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The store's rules that the list, the scanner and the restore rest on. */
public class DocumentRepositoryTest extends AppTestCase {
    /**
     * JUnit makes a new instance for each test, so each test gets its own repository.
     */
    private final DocumentRepository repository = new DocumentRepository(app());

    /**
     * Overwrites the title and created_at of the saved row. The record returned is still the
     * object saveScan made, so only its id and file are relied on.
     */
    private DocumentRecord stored(String title, long createdAt) throws Exception {
        DocumentRecord record = repository.saveScan(page(60, 80, 0, 0, 10, 10));
        repository.getWritableDatabase().execSQL("UPDATE documents SET title=?, created_at=? WHERE id=?",
                new Object[] {title, createdAt, record.id});
        return record;
    }

    private static List<String> ids(List<DocumentRecord> records) {
        List<String> ids = new ArrayList<>();
        for (DocumentRecord record : records) ids.add(record.id);
        return ids;
    }

    @Test
    public void listTrimsTheQueryIgnoresCaseGoesNewestFirstAndLeavesOutTheRecycleBin() throws Exception {
        DocumentRecord march = stored("Invoice March", 1_000L);
        DocumentRecord april = stored("invoice April", 3_000L);
        DocumentRecord contract = stored("合同", 2_000L);
        // A blank query lists everything, ordered by created_at descending: 3000, 2000, 1000.
        assertEquals(Arrays.asList(april.id, contract.id, march.id), ids(repository.list("  ")));
        // The query is trimmed and matched without case, so INVOICE finds both Invoice and invoice
        // but not the Chinese title.
        assertEquals(Arrays.asList(april.id, march.id), ids(repository.list(" INVOICE ")));
        repository.softDelete(april);
        assertEquals(Arrays.asList(march.id), ids(repository.list("invoice")));
        // A soft-deleted record is hidden from find as well as from list, and its image file stays
        // on disk.
        assertNull(repository.find(april.id));
        assertTrue(april.imageFile.isFile());
    }

    @Test
    public void thumbnailsAreBoundedAndAnUnreadableImageGivesNull() throws Exception {
        DocumentRecord record = repository.saveScan(page(1000, 600, 0, 0, 10, 10));
        Bitmap thumbnail = repository.loadThumbnail(record, 420);
        int longer = Math.max(thumbnail.getWidth(), thumbnail.getHeight());
        // The check accepts any longer side above 210 and up to 420, so it does not pin the exact
        // scaling.
        assertTrue("longer side " + longer, longer <= 420 && longer > 210);
        record.imageFile.delete();
        // A missing image file gives null rather than an exception.
        assertNull(repository.loadThumbnail(record, 420));
    }

    @Test
    public void restoreSkipsIdsTheStoreHoldsEvenInTheRecycleBin() throws Exception {
        DocumentRecord trashed = repository.saveScan(page(60, 80, 0, 0, 10, 10));
        repository.saveScan(page(60, 80, 0, 0, 10, 10));
        DocumentRecord lost = repository.saveScan(page(60, 80, 0, 0, 10, 10));
        repository.softDelete(trashed);
        // The row is deleted directly, so only the store loses this record.
        repository.getWritableDatabase().delete("documents", "id=?", new String[] {lost.id});
        // Only the lost record comes back: the trashed one is skipped because its id is still in
        // the store, and so is the untouched one.
        assertEquals(1, repository.restoreFromGallery());
        assertNotNull(repository.find(lost.id));
        assertNull(repository.find(trashed.id));
        // A second run finds nothing to restore, so repeated restores add no duplicates.
        assertEquals(0, repository.restoreFromGallery());
    }
}
