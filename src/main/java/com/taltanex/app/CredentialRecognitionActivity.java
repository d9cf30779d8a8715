/*
 * Recognises a credential from a new photo or a picked image and lists the parsed fields, each
 * with a copy button. The user picks a CredentialType from a row of buttons, then captures or
 * picks an image. onActivityResult passes the image to recognize(). That method runs
 * TextRecognizer and CredentialParser.parse on a single background thread, then returns to the UI
 * thread to show the result. The chosen type is fixed when recognition starts.
 */
package com.taltanex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a credential from a photo or an image: recognises its text and shows the parsed fields.
 */
public final class CredentialRecognitionActivity extends Activity {
    /**
     * These codes differ from the camera screen's own. startCapture is called with this activity,
     * so the camera result comes back here.
     */
    private static final int REQUEST_CAPTURE = 4001;
    private static final int REQUEST_PICK = 4002;
    /**
     * A single thread runs recognitions one at a time, in the order they were started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Each button's index matches CredentialType.values(), which updateKindButtons() relies on.
     */
    private final List<Button> kindButtons = new ArrayList<>();
    private CredentialType kind = CredentialType.ID_CARD;
    private Uri captureUri;
    private LinearLayout results;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        LinearLayout content = AppUi.screen(this, "证件识别");

        LinearLayout kinds = new LinearLayout(this);
        kinds.setPadding(AppUi.dp(this, 12), 0, AppUi.dp(this, 12), 0);
        // One button per type in enum order, each 0 width with weight 1, so all five split the row
        // equally.
        for (final CredentialType type : CredentialType.values()) {
            Button button = AppUi.commandButton(this, type.label, false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    kind = type;
                    updateKindButtons();
                }
            });
            kindButtons.add(button);
            LinearLayout.LayoutParams params = AppUi.margins(0, AppUi.dp(this, 44), this, 4, 0, 4, 0);
            params.weight = 1;
            kinds.addView(button, params);
        }
        content.addView(kinds, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 52)));

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(AppUi.dp(this, 16), 0, AppUi.dp(this, 16), 0);
        Button capture = AppUi.iconLabelButton(this, "拍照", R.drawable.ic_camera, true);
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // captureUri becomes null when no camera app exists; a later capture result then
                // finds no image.
                captureUri = CameraScanActivity.startCapture(
                        CredentialRecognitionActivity.this, REQUEST_CAPTURE);
            }
        });
        actions.addView(capture, new LinearLayout.LayoutParams(0, AppUi.dp(this, 52), 1));
        Button pick = AppUi.iconLabelButton(this, "选择图片", R.drawable.ic_gallery, false);
        pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });
        LinearLayout.LayoutParams pickParams = AppUi.margins(0, AppUi.dp(this, 52), this, 8, 0, 0, 0);
        pickParams.weight = 1;
        actions.addView(pick, pickParams);
        content.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 60)));

        // The results column is added after the action row, so it takes the remaining height.
        results = AppUi.scrollingColumn(this, content);
        setContentView(content);
        // Highlights the default ID_CARD button.
        updateKindButtons();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a recognition in progress and drops any queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void updateKindButtons() {
        for (int index = 0; index < kindButtons.size(); index++) {
            // The selected button is found by position, since the list and values() share one
            // order.
            boolean selected = CredentialType.values()[index] == kind;
            Button button = kindButtons.get(index);
            button.setSelected(selected);
            // The selected button gets the primary style, matching commandButton's primary look.
            button.setBackgroundResource(selected ? R.drawable.button_primary : R.drawable.button_secondary);
            button.setTextColor(selected ? Color.WHITE : AppUi.COLOR_INK);
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "没有可用的图片选择器", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker shows nothing new.
        if (resultCode != RESULT_OK) return;
        // A capture uses the saved captureUri, a pick uses the returned data URI, and anything
        // else gives null and is ignored.
        Uri image = requestCode == REQUEST_CAPTURE ? captureUri
                : requestCode == REQUEST_PICK && data != null ? data.getData() : null;
        if (image != null) recognize(image);
    }

    private void recognize(final Uri image) {
        // The type is copied now, so changing the selection during recognition does not change how
        // this image is parsed.
        final CredentialType type = kind;
        // Earlier results are cleared and a progress line is shown until show() replaces it.
        results.removeAllViews();
        addLine("正在识别…", AppUi.COLOR_MUTED);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String text;
                try {
                    text = TextRecognizer.recognize(CredentialRecognitionActivity.this, image);
                } catch (IOException error) {
                    // A read failure becomes empty text. The parser still runs, and the raw-text
                    // line then shows the no-text message.
                    text = "";
                }
                final CredentialRecognitionResult result = CredentialParser.parse(type, text);
                // The views are only touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show(result);
                    }
                });
            }
        });
    }

    /**
     * Redraws the column in this order: type heading, one card per field, warnings, then the raw
     * recognised text.
     */
    private void show(CredentialRecognitionResult result) {
        results.removeAllViews();
        results.addView(AppUi.title(this, result.type.label, 18), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 44)));
        for (final CredentialField field : result.fields) {
            LinearLayout row = new LinearLayout(this);
            row.setBackgroundResource(R.drawable.card_background);
            row.setPadding(AppUi.dp(this, 12), AppUi.dp(this, 6), AppUi.dp(this, 4), AppUi.dp(this, 6));
            // A verified field gets a check mark after its label, and its value goes on the second
            // line.
            TextView text = AppUi.text(this, field.label + (field.verified ? "  ✓ 已校验" : "")
                    + "\n" + field.value, 15, AppUi.COLOR_INK);
            row.addView(text, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton copy = AppUi.iconButton(this, R.drawable.ic_copy, "复制" + field.label);
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // The clip is labelled with the field name and holds only the field's value.
                    clipboard.setPrimaryClip(ClipData.newPlainText(field.label, field.value));
                    Toast.makeText(CredentialRecognitionActivity.this, "已复制" + field.label,
                            Toast.LENGTH_SHORT).show();
                }
            });
            row.addView(copy, new LinearLayout.LayoutParams(AppUi.dp(this, 44), AppUi.dp(this, 44)));
            results.addView(row, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, this, 0, 8, 0, 0));
        }
        for (String warning : result.warnings) addLine("注意：" + warning, 0xFFCF222E);
        // rawText is never null (the result constructor stores null as empty), so isEmpty() is
        // enough here.
        addLine("识别文字：\n" + (result.rawText.isEmpty() ? "（图片中没有可识别的文字）"
                : result.rawText), AppUi.COLOR_MUTED);
    }

    private void addLine(String text, int color) {
        // Each line is 14sp with a 12dp gap above.
        results.addView(AppUi.text(this, text, 14, color), AppUi.margins(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                this, 0, 12, 0, 0));
    }
}
