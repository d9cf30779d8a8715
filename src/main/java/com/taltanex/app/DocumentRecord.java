package com.taltanex.app;

import java.io.File;

/**
 * One stored scan: its single page lives at files/scans/<id>/page_001.jpg.
 */
final class DocumentRecord {
    final String id;
    final String title;
    final long createdAt;
    final File imageFile;

    DocumentRecord(String id, String title, long createdAt, File imageFile) {
        this.id = id;
        this.title = title;
        this.createdAt = createdAt;
        this.imageFile = imageFile;
    }
}
