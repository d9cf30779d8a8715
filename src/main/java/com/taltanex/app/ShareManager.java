/*
 * Lets the user share one or more scanned documents, either as PDFs generated in the background or
 * as their existing JPEG scan images, through the system share chooser. showShareOptions asks for
 * the format in a dialog. The PDF path exports on the given executor and returns to the UI thread
 * to launch. The image path checks the files and launches right away. Both end in launchShare,
 * which wraps createShareIntent in a chooser.
 */
package com.taltanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

final class ShareManager {
    private ShareManager() {
    }

    static void showShareOptions(
            final Activity activity,
            final DocumentRecord record,
            final ExecutorService executor
    ) {
        showShareOptions(activity, Collections.singletonList(record), executor);
    }

    static void showShareOptions(
            final Activity activity,
            final List<DocumentRecord> records,
            final ExecutorService executor
    ) {
        // A null or empty list shows a prompt and returns before any dialog, so every later step
        // can rely on at least one record.
        if (records == null || records.isEmpty()) {
            Toast.makeText(activity, "请先选择文档", Toast.LENGTH_SHORT).show();
            return;
        }

        final int count = records.size();
        // Item order is meaningful: onClick sends index 0 to the PDF path and any other index to
        // the image path; with 3 records the labels read "PDF 文件（3 份）" and "JPEG 图片（3 张）".
        String[] options = count == 1
                ? new String[]{"PDF 文档", "JPEG 图片"}
                : new String[]{"PDF 文件（" + count + " 份）", "JPEG 图片（" + count + " 张）"};
        new AlertDialog.Builder(activity)
                .setTitle(count == 1 ? "分享为" : "分享 " + count + " 份文档")
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            sharePdfs(activity, records, executor);
                        } else {
                            shareImages(activity, records);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Skips the format dialog and goes straight to the background PDF export for one record.
     */
    static void sharePdf(
            final Activity activity,
            final DocumentRecord record,
            final ExecutorService executor
    ) {
        sharePdfs(activity, Collections.singletonList(record), executor);
    }

    private static void sharePdfs(
            final Activity activity,
            final List<DocumentRecord> records,
            final ExecutorService executor
    ) {
        // The progress toast is shown on the calling thread before any work is queued, so the
        // caller must be on the UI thread.
        Toast.makeText(activity,
                records.size() == 1 ? "正在生成 PDF…" : "正在生成 " + records.size() + " 份 PDF…",
                Toast.LENGTH_SHORT).show();
        // Export runs on the executor thread, so every UI step below, whether launching the
        // chooser or showing the error toast, is posted back with runOnUiThread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<Uri> uris = new ArrayList<Uri>();
                    // Records are exported in list order; the first exception leaves the loop, so
                    // the remaining records are not exported and nothing is shared, only the error
                    // message is shown.
                    for (DocumentRecord record : records) {
                        final File pdf = PdfExporter.export(activity, record);
                        uris.add(ScannerFileProvider.exportUri(activity, pdf));
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            launchShare(activity, uris, "application/pdf",
                                    shareSubject(records), "分享 PDF");
                        }
                    });
                } catch (final Exception error) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,
                                    "PDF 导出失败：" + error.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Unlike the PDF path this runs entirely on the calling thread; every image file is checked
     * before anything is shared, and one missing file aborts the whole share with a toast naming
     * that record's title.
     */
    private static void shareImages(Activity activity, List<DocumentRecord> records) {
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        for (DocumentRecord record : records) {
            if (!record.imageFile.isFile()) {
                Toast.makeText(activity,
                        "扫描图片不存在：" + record.title, Toast.LENGTH_LONG).show();
                return;
            }
            uris.add(ScannerFileProvider.scanImageUri(activity, record));
        }

        launchShare(activity, uris, "image/jpeg", shareSubject(records), "分享图片");
    }

    /**
     * One record uses its own title; several use a count, e.g. 4 records give "4 份扫描文档".
     */
    private static String shareSubject(List<DocumentRecord> records) {
        return records.size() == 1
                ? records.get(0).title
                : records.size() + " 份扫描文档";
    }

    private static void launchShare(
            Activity activity,
            List<Uri> uris,
            String mimeType,
            String subject,
            String chooserTitle
    ) {
        Intent intent = createShareIntent(uris, mimeType, subject);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * A null or empty list is rejected with IllegalArgumentException, since the ClipData below
     * needs a first URI.
     */
    static Intent createShareIntent(
            List<Uri> uris,
            String mimeType,
            String subject
    ) {
        if (uris == null || uris.isEmpty()) {
            throw new IllegalArgumentException("Share requires at least one URI");
        }

        // One URI is sent with ACTION_SEND and a single EXTRA_STREAM; two or more use
        // ACTION_SEND_MULTIPLE with the URIs copied into an ArrayList, as
        // putParcelableArrayListExtra requires.
        final Intent shareIntent = new Intent(uris.size() == 1
                ? Intent.ACTION_SEND
                : Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType(mimeType);
        if (uris.size() == 1) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            shareIntent.putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM,
                    new ArrayList<Uri>(uris)
            );
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The read grant applies to the URIs in the intent's ClipData, so every URI is also placed
        // there, labelled with the subject and starting from the first; otherwise the receiving
        // app could lack permission to open the files.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ClipData clipData = ClipData.newRawUri(subject, uris.get(0));
        for (int index = 1; index < uris.size(); index += 1) {
            clipData.addItem(new ClipData.Item(uris.get(index)));
        }
        shareIntent.setClipData(clipData);
        return shareIntent;
    }
}
