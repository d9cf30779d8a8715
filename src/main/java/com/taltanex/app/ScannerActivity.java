package com.taltanex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Crops the image behind the source_uri extra in ScanEditorView and saves the upright page as a
 * new document, backed up to the cloud folder when backup is on.
 */
public final class ScannerActivity extends Activity {
    private static final int MAX_SOURCE_PX = 2048;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ScanEditorView editor;
    private Bitmap source;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        String sourceUri = getIntent().getStringExtra("source_uri");
        // Downsampled to a sane size for the editor.
        source = sourceUri == null ? null
                : DocumentRepository.decodeSampled(this, Uri.parse(sourceUri), MAX_SOURCE_PX);
        if (source == null) {
            Toast.makeText(this, "无法读取图片", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.rgb(24, 27, 32));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(AppUi.dp(this, 8), 0, AppUi.dp(this, 8), 0);
        ImageButton cancel = AppUi.iconButton(this, R.drawable.ic_close, "取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        bar.addView(cancel, new LinearLayout.LayoutParams(AppUi.dp(this, 44), AppUi.dp(this, 44)));
        TextView title = AppUi.text(this, "拖动四角调整裁剪区域", 16, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, AppUi.dp(this, 56), 1));
        ImageButton save = AppUi.iconButton(this, R.drawable.ic_check, "保存");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCrop();
            }
        });
        bar.addView(save, new LinearLayout.LayoutParams(AppUi.dp(this, 44), AppUi.dp(this, 44)));
        content.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 56)));

        editor = new ScanEditorView(this);
        editor.setContentDescription("裁剪区域");
        editor.setBitmap(source);
        content.addView(editor, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
    }

    @Override
    protected void onDestroy() {
        // Lets a save already under way finish, including its backup.
        executor.shutdown();
        super.onDestroy();
    }

    private void saveCrop() {
        if (saving) return;
        saving = true;
        final Bitmap page = crop(source, editor.getBitmapCorners());
        final PlatformTelemetryManager telemetry = PlatformTelemetryManager.get(this);
        telemetry.recordFeatureUsed("scan.edit", "success");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final DocumentRecord record;
                try (DocumentRepository repository = new DocumentRepository(ScannerActivity.this)) {
                    record = repository.saveScan(page);
                } catch (IOException | RuntimeException error) {
                    showToast("保存失败：" + error.getMessage());
                    saving = false;
                    return;
                }
                telemetry.recordFeatureUsed("scan.save", "success");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                try {
                    CloudBackupManager.get(ScannerActivity.this).backup(record);
                } catch (IOException | RuntimeException error) {
                    showToast("网盘备份失败：" + error.getMessage());
                }
            }
        });
    }

    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Maps the quadrilateral (x0,y0..x3,y3: top-left, top-right, bottom-right, bottom-left) onto
     * an upright rectangle whose sides are the longer of each pair of opposite edges.
     */
    static Bitmap crop(Bitmap source, float[] corners) {
        int width = Math.max(1, Math.round(Math.max(distance(corners, 0, 1), distance(corners, 3, 2))));
        int height = Math.max(1, Math.round(Math.max(distance(corners, 0, 3), distance(corners, 1, 2))));
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(corners, 0, new float[] {0, 0, width, 0, width, height, 0, height}, 0, 4);
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return page;
    }

    private static float distance(float[] corners, int from, int to) {
        return (float) Math.hypot(corners[to * 2] - corners[from * 2],
                corners[to * 2 + 1] - corners[from * 2 + 1]);
    }
}
