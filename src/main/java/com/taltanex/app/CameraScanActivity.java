/*
 * Takes a photo with the system camera, hands it to ScannerActivity and passes the scanner's
 * result code back to the caller. Control runs from onCreate through startCapture to the camera,
 * then to the scanner with the photo as the source_uri extra, then setResult and finish.
 * captureUri is saved in the instance state, so a recreated activity still knows the file when the
 * camera returns. startCapture is static and is also used by the credential screen.
 */
package com.taltanex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

/**
 * Takes a photo with the system camera app into cache/captures and hands it to the scanner.
 */
public final class CameraScanActivity extends Activity {
    private static final int REQUEST_CAPTURE = 2001;
    private static final int REQUEST_SCANNER = 2002;
    private static final String STATE_CAPTURE_URI = "capture_uri";
    private Uri captureUri;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // A recreated activity has already launched the camera, so it only restores the URI
        // instead of opening the camera again.
        if (savedState != null) {
            captureUri = savedState.getParcelable(STATE_CAPTURE_URI);
            return;
        }
        captureUri = startCapture(this, REQUEST_CAPTURE);
        // Without a camera app the activity ends at once; the toast has already been shown.
        if (captureUri == null) finish();
    }

    /**
     * Starts the system camera writing into a new capture file; null, after a toast, when no
     * camera app is there.
     */
    static Uri startCapture(Activity activity, int requestCode) {
        File folder = new File(activity.getCacheDir(), "captures");
        folder.mkdirs();
        // The photo file is named by the current time in milliseconds and exposed through a URI
        // from ScannerFileProvider.
        Uri uri = ScannerFileProvider.captureUri(activity,
                new File(folder, "capture_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grants let the camera app write the photo into this app's URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
            // The URI is returned only once the camera has started.
            return uri;
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(activity, "没有可用的相机应用", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAPTURE_URI, captureUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture with a known file goes on to the scanner.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && captureUri != null) {
            Intent scanner = new Intent(this, ScannerActivity.class);
            scanner.putExtra("source_uri", captureUri.toString());
            startActivityForResult(scanner, REQUEST_SCANNER);
            return;
        }
        // A cancelled capture ends here; the scanner's result is passed on to MainActivity.
        setResult(requestCode == REQUEST_SCANNER ? resultCode : RESULT_CANCELED);
        finish();
    }
}
