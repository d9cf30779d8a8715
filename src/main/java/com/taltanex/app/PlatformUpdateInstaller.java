/*
 * Downloads an update APK through the system DownloadManager, checks its size and SHA-256 against
 * the values in the download result, and hands it to the system package installer.
 * downloadAndInstall enqueues the request and saves the download id, expected hash and size in
 * preferences, which the constructor reloads so a new instance can pick up the same download.
 * Completion arrives either through the broadcast receiver or through the status query in
 * onResume, and both lead to handleDownloadCompleted. If the app may not yet install packages, the
 * verified file is held in memory and onResume opens the installer once permission is granted.
 * Results reach the caller through Callback.
 */
package com.taltanex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Downloads and installs only checksum-validated HTTPS APK update packages.
 */
final class PlatformUpdateInstaller {
    /**
     * onDownloadStarted fires once a request is enqueued; onDownloadFinished carries whether the
     * installer was opened plus a message.
     */
    interface Callback {
        void onDownloadStarted(String filename);
        void onDownloadFinished(boolean launchedInstaller, String message);
    }

    private static final String PREFERENCES = "pulsegrav_update_state";
    private static final String KEY_DOWNLOAD_ID = "download_id";
    private static final String KEY_SHA256 = "sha256";
    private static final String KEY_SIZE_BYTES = "size_bytes";

    private final Activity activity;
    private final DownloadManager downloadManager;
    private Callback callback;
    private BroadcastReceiver receiver;
    /**
     * -1 means no download is outstanding; any other value blocks a new download and is the only
     * id the receiver acts on.
     */
    private long downloadId = -1L;
    private String expectedSha256;
    private long expectedSizeBytes;
    /**
     * Held only in memory, so a verified file waiting for install permission is lost if this
     * object is rebuilt.
     */
    private Uri pendingInstallUri;
    private String pendingInstallFilename;

    PlatformUpdateInstaller(Activity activity) {
        this.activity = activity;
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        // Restores what a previous instance saved; without it a download enqueued earlier could
        // never be matched or verified.
        downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L);
        expectedSha256 = preferences.getString(KEY_SHA256, "");
        expectedSizeBytes = preferences.getLong(KEY_SIZE_BYTES, 0L);
    }

    /**
     * Return true when the result is an APK on a trusted HTTPS URL that can use the system installer.
     */
    boolean isDirectApkDownload(PlatformTelemetryManager.DownloadResult result) {
        if (result == null || !result.available || result.filename == null
                || !PlatformApiProfile.isTrustedHttpsDownloadUrl(result.url)
                || !result.filename.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            return false;
        }
        Uri uri = Uri.parse(result.url == null ? "" : result.url);
        String path = uri.getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".apk");
    }

    void downloadAndInstall(PlatformTelemetryManager.DownloadResult result, Callback nextCallback) {
        // Early exits report through nextCallback directly, because the callback field has not
        // been replaced yet.
        if (!isDirectApkDownload(result)) {
            nextCallback.onDownloadFinished(false,
                    "\u5f53\u524d\u4e0b\u8f7d\u6e20\u9053\u9700\u8981\u6253\u5f00\u7f51\u9875\u5b8c\u6210\u4e0b\u8f7d");
            return;
        }
        if (downloadManager == null) {
            nextCallback.onDownloadFinished(false, "\u7cfb\u7edf\u4e0b\u8f7d\u670d\u52a1\u4e0d\u53ef\u7528");
            return;
        }
        // A second request while one is outstanding is refused rather than replacing the tracked
        // id and its expected hash.
        if (downloadId != -1L) {
            nextCallback.onDownloadFinished(false, "\u5df2\u6709\u5347\u7ea7\u6b63\u5728\u4e0b\u8f7d");
            return;
        }
        callback = nextCallback;
        // Lowercased to match the lowercase hex that toHex produces.
        expectedSha256 = result.sha256.toLowerCase(Locale.ROOT);
        expectedSizeBytes = result.sizeBytes;
        // Registering before enqueue means even an immediate completion broadcast finds a
        // receiver.
        registerReceiverIfNeeded();
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(result.url));
            request.setTitle("PulseGravScanner \u5347\u7ea7\u5305");
            request.setDescription(result.filename);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                    result.filename);
            downloadId = downloadManager.enqueue(request);
            // State is saved only once enqueue returns a real id; on failure the catch resets the
            // id and nothing is persisted.
            persistDownloadState();
            nextCallback.onDownloadStarted(result.filename);
        } catch (RuntimeException exception) {
            downloadId = -1L;
            nextCallback.onDownloadFinished(false, "\u65e0\u6cd5\u5f00\u59cb\u4e0b\u8f7d\u5347\u7ea7\u5305");
        }
    }

    void onResume() {
        // Covers the return from the unknown-sources settings screen: once permission is granted
        // the held file is installed without downloading again.
        if (pendingInstallUri != null && canInstallPackages()) {
            launchInstaller(pendingInstallUri, pendingInstallFilename);
            return;
        }
        if (downloadId == -1L || downloadManager == null) {
            return;
        }
        registerReceiverIfNeeded();
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = downloadManager.query(query)) {
            // No row means DownloadManager no longer has this download, so tracking is dropped
            // without notifying the callback.
            if (cursor == null || !cursor.moveToFirst()) {
                downloadId = -1L;
                clearPersistedDownloadState();
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // Running or paused downloads fall through and wait for the broadcast; a success found
            // here covers a broadcast that arrived while no receiver was registered.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                handleDownloadCompleted();
            } else if (status == DownloadManager.STATUS_FAILED) {
                downloadId = -1L;
                clearPersistedDownloadState();
                finish(false, "\u5347\u7ea7\u5305\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
        }
    }

    /**
     * downloadId and the persisted state are left alone, so a later instance can still finish the
     * download.
     */
    void close() {
        if (receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // Receiver was not registered.
            }
            receiver = null;
        }
        callback = null;
    }

    private void registerReceiverIfNeeded() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    return;
                }
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Completions of other downloads are ignored; after handling, downloadId is -1, so
                // a repeated broadcast for the same id is ignored too.
                if (id == downloadId) {
                    handleDownloadCompleted();
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The completion broadcast comes from the download provider, another app, so the receiver
        // is exported; the id check and the hash check below guard what it starts.
        ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    private void handleDownloadCompleted() {
        // The id is cleared before any check, so onResume or a second broadcast cannot process
        // this download again; every outcome below is final for it.
        long completedId = downloadId;
        downloadId = -1L;
        clearPersistedDownloadState();
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(completedId);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                finish(false, "\u65e0\u6cd5\u8bfb\u53d6\u5347\u7ea7\u4e0b\u8f7d\u72b6\u6001");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                finish(false, "\u5347\u7ea7\u5305\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                return;
            }
        }
        Uri uri = downloadManager.getUriForDownloadedFile(completedId);
        if (uri == null) {
            finish(false, "\u5347\u7ea7\u5305\u4e0b\u8f7d\u5b8c\u6210\u4f46\u6587\u4ef6\u4e0d\u53ef\u7528");
            return;
        }
        // A non-null result is the failure message; the file is installed only when both size and
        // hash match.
        String verificationMessage = verifyDownloadedFile(uri);
        if (verificationMessage != null) {
            finish(false, verificationMessage);
            return;
        }
        pendingInstallUri = uri;
        pendingInstallFilename = "\u5347\u7ea7\u5305";
        if (!canInstallPackages()) {
            // Failure is reported first so the callback can tell the user, then the settings
            // screen opens while the held URI waits for onResume.
            finish(false,
                    "\u4e0b\u8f7d\u5b8c\u6210\uff0c\u8bf7\u5141\u8bb8\u672c\u5e94\u7528\u5b89\u88c5\u672a\u77e5\u6765\u6e90\u5e94\u7528\u540e\u8fd4\u56de\u7ee7\u7eed\u5b89\u88c5");
            try {
                Intent permission = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(permission);
            } catch (RuntimeException ignored) {
                // onResume retries the install after the user returns.
            }
            return;
        }
        launchInstaller(uri, pendingInstallFilename);
    }

    private String verifyDownloadedFile(Uri uri) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            return "\u7cfb\u7edf\u4e0d\u652f\u6301 SHA-256 \u6821\u9a8c";
        }
        long total = 0L;
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                return "\u65e0\u6cd5\u8bfb\u53d6\u5df2\u4e0b\u8f7d\u7684\u5347\u7ea7\u5305";
            }
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                // Reading stops once the running total passes the expected size, so an oversized
                // file is not hashed in full. Example: expecting 1000 bytes, a first read of 1200
                // fails here at once.
                if (total > expectedSizeBytes) {
                    return "\u5347\u7ea7\u5305\u5927\u5c0f\u6821\u9a8c\u5931\u8d25";
                }
                digest.update(buffer, 0, count);
            }
        } catch (IOException | SecurityException exception) {
            return "\u65e0\u6cd5\u6821\u9a8c\u5df2\u4e0b\u8f7d\u7684\u5347\u7ea7\u5305";
        }
        String actual = toHex(digest.digest());
        // A short file gets through the loop but fails here: expecting 1000 and reading 900 leaves
        // total at 900, which does not match.
        if (total != expectedSizeBytes || !expectedSha256.equals(actual)) {
            return "\u5347\u7ea7\u5305\u6821\u9a8c\u5931\u8d25\uff0c\u672a\u542f\u52a8\u5b89\u88c5";
        }
        return null;
    }

    private boolean canInstallPackages() {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    private void launchInstaller(Uri uri, String filename) {
        // Pending fields are cleared first so a later onResume does not open the installer again
        // for the same file.
        pendingInstallUri = null;
        pendingInstallFilename = null;
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content URI returned by DownloadManager.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(install);
            finish(true, "\u5347\u7ea7\u5305\u5df2\u4e0b\u8f7d\uff0c\u6b63\u5728\u6253\u5f00\u5b89\u88c5\u786e\u8ba4");
        } catch (RuntimeException exception) {
            finish(false, "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u5b89\u88c5\u5668");
        }
    }

    private void finish(boolean launchedInstaller, String message) {
        if (callback != null) {
            callback.onDownloadFinished(launchedInstaller, message);
        }
        // The callback is kept after failures so the result of a later retry from onResume still
        // reaches it; it is released once the installer opens.
        if (launchedInstaller) {
            callback = null;
        }
    }

    /**
     * apply writes asynchronously; this instance keeps working from its in-memory fields.
     */
    private void persistDownloadState() {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(KEY_DOWNLOAD_ID, downloadId)
                .putString(KEY_SHA256, expectedSha256)
                .putLong(KEY_SIZE_BYTES, expectedSizeBytes)
                .apply();
    }

    private void clearPersistedDownloadState() {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .remove(KEY_DOWNLOAD_ID)
                .remove(KEY_SHA256)
                .remove(KEY_SIZE_BYTES)
                .apply();
    }

    private static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Masking with 0xff stops sign extension, so byte -1 becomes ff; two digits per byte
            // give 64 characters for a SHA-256 digest.
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return builder.toString();
    }
}
