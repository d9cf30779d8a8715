/*
 * Shows one stored document by its document_id extra and shares it as a PDF. The record is loaded
 * from DocumentRepository, together with a page image decoded to at most 1600 pixels on its longer
 * side. The repository is closed as soon as those reads are done. The share button passes the
 * record and this activity's executor to ShareManager. A missing id, or a document in the recycle
 * bin, ends the screen with a toast.
 */
package com.taltanex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows one document (the document_id extra) and shares it as PDF.
 */
public final class DocumentPreviewActivity extends Activity {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        String documentId = getIntent().getStringExtra("document_id");
        DocumentRepository repository = new DocumentRepository(this);
        // find() skips recycle-bin rows, so a trashed document is treated as missing.
        final DocumentRecord record = documentId == null ? null : repository.find(documentId);
        if (record == null) {
            // Closed here because the early return skips the later close.
            repository.close();
            Toast.makeText(this, "文档不存在或已删除", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        LinearLayout content = AppUi.screen(this, record.title);
        // The count is always one page, since each record holds a single page image; the time is
        // formatted in the CHINA locale.
        TextView date = AppUi.text(this, "1 页 · " + new SimpleDateFormat(
                "yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(record.createdAt)),
                13, AppUi.COLOR_MUTED);
        content.addView(date, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUi.dp(this, 28), this, 16, 0, 16, 0));

        ImageView page = new ImageView(this);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.setBackgroundColor(AppUi.COLOR_SURFACE_SUBTLE);
        // Decoded with a longer side of at most 1600px; if the image can't be read, only the
        // background colour shows.
        page.setImageBitmap(repository.loadThumbnail(record, 1600));
        // The record is a plain value, so it remains usable after the repository is closed.
        repository.close();
        page.setContentDescription("页面 " + record.title);
        LinearLayout.LayoutParams pageParams = AppUi.margins(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, this, 16, 8, 16, 8);
        // Zero height with weight 1 lets the page fill the space between the date and the share
        // button.
        pageParams.weight = 1;
        content.addView(page, pageParams);

        Button share = AppUi.iconLabelButton(this, "分享 PDF", R.drawable.ic_share, true);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlatformTelemetryManager.get(DocumentPreviewActivity.this).recordFeatureUsed(
                        "document.share", "success");
                // Sharing work goes to this activity's executor, which onDestroy shuts down.
                ShareManager.sharePdf(DocumentPreviewActivity.this, record, executor);
            }
        });
        content.addView(share, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUi.dp(this, 52), this, 16, 0, 16, 16));
        setContentView(content);
    }

    @Override
    protected void onDestroy() {
        // shutdown(), unlike shutdownNow(), lets an already-queued share task finish.
        executor.shutdown();
        super.onDestroy();
    }
}
