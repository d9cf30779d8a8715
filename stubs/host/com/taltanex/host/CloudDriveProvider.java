/*
 * STAND-IN for a cloud drive app's documents provider, reached through the Storage Access
 * Framework. It serves one folder on this machine with what DocumentFile's tree calls need:
 * document and children queries, create (DocumentsContract's call) and open. Document ids are
 * "root" and "root/<name>". It speaks the documents contract as a plain ContentProvider, because
 * Robolectric's ContentResolver calls the query form that DocumentsProvider refuses. The host side
 * registers it and answers ACTION_OPEN_DOCUMENT_TREE with treeUri().
 */
package com.taltanex.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class CloudDriveProvider extends ContentProvider {
    public static final String AUTHORITY = "com.example.clouddrive.documents";
    private static final String ROOT_ID = "root";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
    private static File folder;

    /** Registers the provider over the given folder. */
    public static void register(File driveFolder) {
        folder = driveFolder;
        folder.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(CloudDriveProvider.class).create(info);
    }

    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String documentId = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        try {
            if (uri.getPath().endsWith("/children")) {
                File[] children = fileFor(documentId).listFiles();
                if (children == null) return null;
                for (File child : children) addRow(cursor, documentId + "/" + child.getName());
            } else {
                addRow(cursor, documentId);
            }
        } catch (FileNotFoundException missing) {
            return null;
        }
        return cursor;
    }

    /** DocumentsContract.createDocument: a new empty file in the parent folder. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only document creation is answered here, while DocumentsProvider also serves delete,
        // rename and other DocumentsContract calls, which get null. The requested MIME type is
        // ignored, and a name that already exists gives null.
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) return null;
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        try {
            File file = new File(fileFor(DocumentsContract.getDocumentId(parent)), name);
            if (!file.createNewFile()) return null;
        } catch (IOException error) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(
                parent, DocumentsContract.getDocumentId(parent) + "/" + name));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Always null here, while DocumentsProvider answers a document Uri with that document's MIME
     * type taken from its query.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    private void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException {
        File file = fileFor(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        boolean directory = file.isDirectory();
        int flags = !file.canWrite() ? 0 : directory ? Document.FLAG_DIR_SUPPORTS_CREATE
                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, directory ? Document.MIME_TYPE_DIR : "image/jpeg")
                .add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    private static File fileFor(String documentId) throws FileNotFoundException {
        if (!documentId.equals(ROOT_ID) && !documentId.startsWith(ROOT_ID + "/")
                || documentId.contains("..")) {
            throw new FileNotFoundException(documentId);
        }
        return documentId.equals(ROOT_ID) ? folder
                : new File(folder, documentId.substring(ROOT_ID.length() + 1));
    }
}
