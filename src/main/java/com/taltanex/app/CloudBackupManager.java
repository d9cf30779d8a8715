/*
 * Keeps an on/off flag and a storage-access folder URI in app-private preferences, and copies a
 * record's image file into that folder as a JPEG. setDestination saves the folder and switches
 * backup on, or off for null. backup then checks the enabled state, opens the folder, finds or
 * creates the file by display name and streams the bytes through copy. Each get call builds a new
 * instance over the same preferences.
 */
package com.taltanex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class CloudBackupManager {
    private static final String PREFERENCES = "cloud_backup";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_TREE_URI = "tree_uri";

    private final Context context;
    private final SharedPreferences preferences;

    private CloudBackupManager(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static CloudBackupManager get(Context context) {
        return new CloudBackupManager(context);
    }

    boolean isEnabled() {
        // Enabled only when the flag is set and a non-empty folder URI is stored, so
        // setEnabled(true) without a destination still reports false.
        return preferences.getBoolean(KEY_ENABLED, false) && treeUri() != null;
    }

    Uri treeUri() {
        String value = preferences.getString(KEY_TREE_URI, null);
        // The empty string that setDestination writes for a null URI maps back to null here.
        return value == null || value.isEmpty() ? null : Uri.parse(value);
    }

    String destinationText() {
        Uri uri = treeUri();
        return uri == null ? "尚未选择网盘文件夹" : uri.toString();
    }

    void setEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /**
     * A null URI stores an empty string and disables backup; any other URI enables it in the same
     * edit.
     */
    void setDestination(Uri treeUri) {
        preferences.edit()
                .putString(KEY_TREE_URI, treeUri == null ? "" : treeUri.toString())
                .putBoolean(KEY_ENABLED, treeUri != null)
                .apply();
    }

    boolean backup(DocumentRecord record) throws IOException {
        // Returns false rather than throwing when backup is off, so callers can tell a skipped
        // backup from a failed one.
        if (!isEnabled()) return false;
        Uri tree = treeUri();
        DocumentFile root = DocumentFile.fromTreeUri(context, tree);
        if (root == null || !root.canWrite()) {
            throw new IOException("网盘文件夹不可写");
        }
        // 同名文件已存在时直接覆盖写入，否则新建。
        String displayName = ImageExporter.displayNameFor(record);
        DocumentFile target = root.findFile(displayName);
        if (target == null) {
            target = root.createFile("image/jpeg", displayName);
        }
        if (target == null) throw new IOException("无法创建网盘图片文件");
        try (InputStream input = new FileInputStream(record.imageFile);
             OutputStream output = context.getContentResolver().openOutputStream(target.getUri(), "wt")) {
            if (output == null) throw new IOException("无法打开网盘输出流");
            copy(input, output);
        }
        return true;
    }

    /**
     * Copies in 16 KiB chunks until read returns -1, then flushes; closing both streams is left to
     * the caller.
     */
    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        output.flush();
    }
}
