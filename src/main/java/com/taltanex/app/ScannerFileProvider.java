package com.taltanex.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class ScannerFileProvider extends ContentProvider {
    private static final String CAPTURE_PATH = "capture";
    private static final String EXPORT_PATH = "export";
    private static final String SCAN_PATH = "scan";

    /**
     * Only the file name goes into the URI, so the file must sit directly in cache/captures for
     * resolve to find it.
     */
    static Uri captureUri(Context context, File file) {
        return buildUri(context, CAPTURE_PATH, file);
    }

    static Uri exportUri(Context context, File file) {
        return buildUri(context, EXPORT_PATH, file);
    }

    /**
     * Produces the three-segment form that resolve checks: the document id and the image file name
     * must pass isSafeDocumentId and isScanImageFilename.
     */
    static Uri scanImageUri(Context context, DocumentRecord document) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".files")
                .appendPath(SCAN_PATH)
                .appendPath(document.id)
                .appendPath(document.imageFile.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Matches only the segment count and type, as resolve does. It does not check that the
        // file exists, and any other shape gets the generic binary type.
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && EXPORT_PATH.equals(segments.get(0))) {
            return "application/pdf";
        }
        if (segments.size() == 2 && CAPTURE_PATH.equals(segments.get(0))) {
            return "image/jpeg";
        }
        if (segments.size() == 3 && SCAN_PATH.equals(segments.get(0))) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    /**
     * Returns null for URIs that resolve rejects. Otherwise it returns a single row where
     * requested columns other than name and size are null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = resolve(uri);
        } catch (FileNotFoundException error) {
            return null;
        }

        if (projection == null) {
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                row.add(file.length());
            } else {
                row.add(null);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Resolving first means a malformed URI fails before the mode is checked.
        File file = resolve(uri);
        boolean isCaptureUri = isPath(uri, CAPTURE_PATH);
        boolean readOnly = "r".equals(mode);
        if (!isCaptureUri && !readOnly) {
            throw new FileNotFoundException("导出文件仅允许读取");
        }
        // Mode "r" is read-only. On a capture URI, any mode containing "w" opens read-write,
        // creating and truncating the file. Other capture modes without "w" fall back to
        // read-only.
        int accessMode = readOnly
                ? ParcelFileDescriptor.MODE_READ_ONLY
                : isCaptureUri && mode.contains("w")
                ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file, accessMode);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("不支持通过内容提供器创建文件");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Getting a context can return null before the provider is attached, and that case is reported
     * as a missing file.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("内容提供器尚未初始化");
        }
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new FileNotFoundException("无效文件地址");
        }
        String type = segments.get(0);
        File baseDirectory;
        String filename;
        if (segments.size() == 2 && CAPTURE_PATH.equals(type)) {
            baseDirectory = new File(context.getCacheDir(), "captures");
            filename = segments.get(1);
        } else if (segments.size() == 2 && EXPORT_PATH.equals(type)) {
            baseDirectory = new File(context.getFilesDir(), "exports");
            filename = segments.get(1);
        } else if (segments.size() == 3 && SCAN_PATH.equals(type)) {
            String documentId = segments.get(1);
            filename = segments.get(2);
            // Scan URIs get stricter checks than the others: a limited id and a page_NNN.jpg name.
            if (!isSafeDocumentId(documentId) || !isScanImageFilename(filename)) {
                throw new FileNotFoundException("无效扫描图片地址");
            }
            baseDirectory = new File(new File(context.getFilesDir(), "scans"), documentId);
        } else {
            throw new FileNotFoundException("未知文件类别");
        }
        // Rejects empty names and any name with a slash, a backslash or "..", so a name cannot
        // step out of the base directory.
        if (!isSafeSegment(filename)) {
            throw new FileNotFoundException("无效文件名");
        }

        File target = new File(baseDirectory, filename);
        try {
            // The separator is appended so that a sibling directory sharing the prefix, such as
            // captures2, does not pass the startsWith test.
            String allowedRoot = baseDirectory.getCanonicalPath() + File.separator;
            String targetPath = target.getCanonicalPath();
            if (!targetPath.startsWith(allowedRoot)) {
                throw new FileNotFoundException("文件地址越界");
            }
        } catch (IOException error) {
            throw new FileNotFoundException("无法解析文件地址");
        }
        return target;
    }

    private static Uri buildUri(Context context, String type, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".files")
                .appendPath(type)
                .appendPath(file.getName())
                .build();
    }

    private static boolean isPath(Uri uri, String type) {
        List<String> segments = uri.getPathSegments();
        return segments.size() == 2 && type.equals(segments.get(0));
    }

    private static boolean isSafeSegment(String segment) {
        return segment != null
                && !segment.isEmpty()
                && !segment.contains("/")
                && !segment.contains("\\")
                && !segment.contains("..");
    }

    /**
     * Allows 1 to 80 characters that are letters, digits, '_' or '-'. Character.isLetterOrDigit
     * also accepts non-ASCII letters.
     */
    private static boolean isSafeDocumentId(String id) {
        if (id == null || id.isEmpty() || id.length() > 80) {
            return false;
        }
        for (int index = 0; index < id.length(); index++) {
            char character = id.charAt(index);
            if (!Character.isLetterOrDigit(character) && character != '_' && character != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts "page_" followed by at least three digits and then ".jpg". For example,
     * "page_001.jpg" yields "001" and passes, while "page_12.jpg" yields "12" and fails.
     */
    private static boolean isScanImageFilename(String filename) {
        if (filename == null || !filename.startsWith("page_") || !filename.endsWith(".jpg")) {
            return false;
        }
        String number = filename.substring(5, filename.length() - 4);
        if (number.length() < 3) {
            return false;
        }
        for (int index = 0; index < number.length(); index++) {
            if (!Character.isDigit(number.charAt(index))) {
                return false;
            }
        }
        return true;
    }
}
