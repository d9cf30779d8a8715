/*
 * Turns automatic backup of new scans on or off and picks the destination folder through the
 * system's document-tree picker. Settings are stored through the CloudBackupManager returned by
 * get(this). After every change, refresh() reads that manager back, so the switch and the folder
 * line always show its stored state rather than the last tap. A picked folder first gets a
 * persistable permission, then becomes the destination.
 */
package com.taltanex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Chooses the cloud drive folder that new scans are copied to, and turns the backup on or off.
 */
public final class BackupSettingsActivity extends Activity {
    /**
     * Request code that lets onActivityResult tell the picker's result apart from others.
     */
    private static final int REQUEST_FOLDER = 3001;
    private CloudBackupManager backupManager;
    private Switch enabledSwitch;
    private TextView destination;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        backupManager = CloudBackupManager.get(this);
        LinearLayout content = AppUi.screen(this, "数据备份");

        enabledSwitch = new Switch(this);
        enabledSwitch.setText("保存扫描件后自动备份到网盘文件夹");
        enabledSwitch.setTextSize(15);
        enabledSwitch.setTextColor(AppUi.COLOR_INK);
        // A click listener, not a checked-change listener, so the setChecked calls in refresh() do
        // not run this handler again.
        enabledSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning backup on with no folder chosen opens the folder picker instead.
                if (enabledSwitch.isChecked() && backupManager.treeUri() == null) {
                    chooseFolder();
                } else {
                    backupManager.setEnabled(enabledSwitch.isChecked());
                }
                // Sets the switch back to the manager's state; with no folder chosen yet, it shows
                // isEnabled() rather than the tapped position.
                refresh();
            }
        });
        content.addView(enabledSwitch, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUi.dp(this, 56), this, 16, 8, 16, 0));

        // Starts empty; refresh() fills it with the destination text.
        destination = AppUi.text(this, "", 13, AppUi.COLOR_MUTED);
        content.addView(destination, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, this, 16, 4, 16, 12));

        Button choose = AppUi.iconLabelButton(this, "选择网盘文件夹", R.drawable.ic_folder, false);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseFolder();
            }
        });
        content.addView(choose, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUi.dp(this, 52), this, 16, 0, 16, 0));
        setContentView(content);
        refresh();
    }

    private void chooseFolder() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag is needed for takePersistableUriPermission to succeed on the
        // returned tree.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_FOLDER);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "没有可用的文件夹选择器", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancels, other request codes and results without a URI leave the settings untouched.
        if (requestCode != REQUEST_FOLDER || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        Uri tree = data.getData();
        try {
            // A persisted grant keeps read and write access to the folder after the app restarts.
            getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // The grant of this session still lets the backup write until the app restarts.
        }
        // Stored only after the permission step, whether or not that step succeeded.
        backupManager.setDestination(tree);
        refresh();
    }

    private void refresh() {
        enabledSwitch.setChecked(backupManager.isEnabled());
        destination.setText("网盘文件夹：" + backupManager.destinationText());
    }
}
