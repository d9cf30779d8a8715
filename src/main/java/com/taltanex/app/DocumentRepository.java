package com.taltanex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The scanned documents. Rows live in SQLite; each document's page is a JPEG at
 * files/scans/<id>/page_001.jpg. A document in the recycle bin keeps its row and files.
 */
final class DocumentRepository extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "documents.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_DOCUMENTS = "documents";
    private static final String[] COLUMNS = new String[] {"id", "title", "created_at"};
    /**
     * Ids carry their creation time, so a gallery copy restores with its original date and title.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("scan_(\\d{1,18})_[0-9a-f]{8}");

    private final Context context;

    DocumentRepository(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + TABLE_DOCUMENTS + " ("
                + "id TEXT PRIMARY KEY,"
                + "title TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL,"
                + "trashed INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Documents outside the recycle bin whose title contains the trimmed query, ignoring case;
     * newest first. A blank query matches all.
     */
    List<DocumentRecord> list(String query) {
        String needle = query == null ? "" : query.trim();
        List<DocumentRecord> records = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_DOCUMENTS, COLUMNS,
                "trashed=0 AND instr(lower(title), lower(?)) > 0", new String[] {needle},
                null, null, "created_at DESC")) {
            while (cursor.moveToNext()) records.add(fromCursor(cursor));
        }
        return records;
    }

    /**
     * The document with this id outside the recycle bin, or null.
     */
    DocumentRecord find(String id) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_DOCUMENTS, COLUMNS,
                "id=? AND trashed=0", new String[] {id}, null, null, null)) {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    /**
     * Stores a new scan page as a document, with its gallery copy.
     */
    DocumentRecord saveScan(Bitmap page) throws IOException {
        long createdAt = System.currentTimeMillis();
        String id = "scan_" + createdAt + "_" + UUID.randomUUID().toString().substring(0, 8);
        File image = imageFileFor(id);
        if (!image.getParentFile().isDirectory() && !image.getParentFile().mkdirs()) {
            throw new IOException("无法创建扫描目录");
        }
        try (OutputStream output = new FileOutputStream(image)) {
            if (!page.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                throw new IOException("无法写入扫描图片");
            }
        }
        DocumentRecord record = new DocumentRecord(id, titleFor(createdAt), createdAt, image);
        insert(record);
        ImageExporter.saveToGallery(context, record);
        return record;
    }

    /**
     * The page decoded so its longer side is at most maxPx; null when it can't be read.
     */
    Bitmap loadThumbnail(DocumentRecord record, int maxPx) {
        return decodeSampled(context, Uri.fromFile(record.imageFile), maxPx);
    }

    /**
     * The image behind the URI decoded with a power-of-two sample size so its longer side is at
     * most maxPx; null when it can't be read.
     */
    static Bitmap decodeSampled(Context context, Uri uri, int maxPx) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int longer = Math.max(bounds.outWidth, bounds.outHeight);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while ((longer + options.inSampleSize - 1) / options.inSampleSize > maxPx) {
                options.inSampleSize *= 2;
            }
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }

    /**
     * Moves the document to the recycle bin: it leaves the list, its files stay.
     */
    void softDelete(DocumentRecord record) {
        ContentValues values = new ContentValues();
        values.put("trashed", 1);
        getWritableDatabase().update(TABLE_DOCUMENTS, values, "id=?", new String[] {record.id});
    }

    /**
     * Removes the row, files/scans/<id>/ and the gallery copy.
     */
    void deletePermanently(DocumentRecord record) {
        getWritableDatabase().delete(TABLE_DOCUMENTS, "id=?", new String[] {record.id});
        deleteRecursively(record.imageFile.getParentFile());
        ImageExporter.deleteFromGallery(context, record);
    }

    /**
     * Re-imports this app's gallery copies whose document id the store does not hold (one in the
     * recycle bin counts as held).
     *
     * @return how many scans were restored.
     */
    int restoreFromGallery() {
        int restored = 0;
        for (Map.Entry<String, Uri> copy : ImageExporter.galleryCopies(context).entrySet()) {
            String id = copy.getKey();
            Matcher matcher = ID_PATTERN.matcher(id);
            if (!matcher.matches() || DatabaseUtils.queryNumEntries(getReadableDatabase(),
                    TABLE_DOCUMENTS, "id=?", new String[] {id}) > 0) {
                continue;
            }
            File image = imageFileFor(id);
            image.getParentFile().mkdirs();
            try (InputStream input = context.getContentResolver().openInputStream(copy.getValue());
                 OutputStream output = new FileOutputStream(image)) {
                if (input == null) continue;
                CloudBackupManager.copy(input, output);
            } catch (IOException | RuntimeException error) {
                continue;
            }
            long createdAt = Long.parseLong(matcher.group(1));
            insert(new DocumentRecord(id, titleFor(createdAt), createdAt, image));
            restored++;
        }
        return restored;
    }

    private void insert(DocumentRecord record) {
        ContentValues values = new ContentValues();
        values.put("id", record.id);
        values.put("title", record.title);
        values.put("created_at", record.createdAt);
        values.put("trashed", 0);
        getWritableDatabase().insertOrThrow(TABLE_DOCUMENTS, null, values);
    }

    private DocumentRecord fromCursor(Cursor cursor) {
        String id = cursor.getString(0);
        return new DocumentRecord(id, cursor.getString(1), cursor.getLong(2), imageFileFor(id));
    }

    private File imageFileFor(String id) {
        return new File(new File(new File(context.getFilesDir(), "scans"), id), "page_001.jpg");
    }

    private static String titleFor(long createdAt) {
        return "扫描件 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date(createdAt));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }
}
