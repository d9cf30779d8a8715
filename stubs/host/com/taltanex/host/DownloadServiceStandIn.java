/*
 * STAND-IN for the system download service. Robolectric's DownloadManager only records requests:
 * this does the service's part for them. It fetches each pending request's URL into its
 * destination, marks the download successful, serves the file at the URI DownloadManager hands
 * out (content://downloads/all_downloads/<id>) and sends ACTION_DOWNLOAD_COMPLETE with the id.
 */
package com.taltanex.host;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A fetch that throws stops the whole run with an IOException, and later requests stay pending;
 * the system download service instead marks that one download STATUS_FAILED and goes on.
 */
public final class DownloadServiceStandIn extends ContentProvider {
    private static final Map<Long, File> FILES = new ConcurrentHashMap<>();

    /** Completes every recorded download that is still pending; returns how many. */
    public static int completePending(Context context) throws IOException {
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        ShadowDownloadManager shadow = Shadow.extract(manager);
        ProviderInfo info = new ProviderInfo();
        info.authority = "downloads";
        Robolectric.buildContentProvider(DownloadServiceStandIn.class).create(info);
        int completed = 0;
        for (long id = 0; id < shadow.getRequestCount() + 1; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) continue;
            ShadowDownloadManager.ShadowRequest state = Shadow.extract(request);
            if (state.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            File destination = new File(state.getDestination().getPath());
            destination.getParentFile().mkdirs();
            try (InputStream input = new URL(state.getUri().toString()).openStream()) {
                Files.copy(input, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            state.setTotalSize(destination.length());
            state.setBytesSoFar(destination.length());
            state.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            FILES.put(id, destination);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
                    .setPackage(context.getPackageName()));
            completed++;
        }
        return completed;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = FILES.get(Long.parseLong(uri.getLastPathSegment()));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Always null here, whereas the system downloads provider answers queries with a cursor
        // over its download rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets the package-archive type here, while the system provider reports each
        // download's own MIME type.
        return "application/vnd.android.package-archive";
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
}
