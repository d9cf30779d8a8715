/*
 * Shows the main document screen. It builds its view tree in code, loads scanned documents and
 * their thumbnails from DocumentRepository on one background thread, and draws them as a
 * two-column grid or as a list. The screen offers search, swipe-to-delete, multi-select sharing,
 * and entry points to import, camera scan and credential recognition. Every repository call runs
 * on executor and hands its result back through runOnUiThread, and loadGeneration lets only the
 * newest load reach renderDocuments. renderDocuments is the single redraw path: the selection,
 * view-mode and delete flows change state first and then call it again, and it rebuilds
 * documentList from scratch. On start the screen restores gallery backups, asking for storage
 * permission on older Android; on each resume it reloads the list and, once per instance, checks
 * for an app update that can lead to an in-app download, a download-channel page or a web page.
 */
package com.taltanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MainActivity extends Activity {
    /**
     * Request codes come back through onActivityResult and onRequestPermissionsResult. Only
     * REQUEST_IMPORT results are acted on in onActivityResult; after a REQUEST_SCAN_EDITOR screen
     * returns, the reload in onResume refreshes the list.
     */
    private static final int REQUEST_IMPORT = 1002;
    private static final int REQUEST_SCAN_EDITOR = 1003;
    private static final int REQUEST_GALLERY_RESTORE_PERMISSION = 1004;
    /**
     * The view mode is saved by enum name under this preferences file and key. Renaming a
     * DocumentViewMode constant makes the stored value unknown, and fromName then falls back to
     * GRID.
     */
    private static final String UI_PREFERENCES = "main_ui";
    private static final String VIEW_MODE_PREFERENCE = "document_view_mode";
    /**
     * One worker thread runs the repository calls in this screen (restore, list, thumbnails,
     * delete) and is also handed to ShareManager, so these jobs run strictly in submission order.
     * shutdownNow in onDestroy stops any queued job from starting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Each loadDocuments call increments this counter. A finished load is drawn only if the value
     * it captured still equals the current one.
     */
    private final AtomicInteger loadGeneration = new AtomicInteger();
    /**
     * Holds the items last passed to renderDocuments. Selection changes, select-all and view-mode
     * switches redraw from this list without querying the repository again.
     */
    private final List<DocumentItem> renderedItems = new ArrayList<>();
    /**
     * Stores ids rather than items, so a selection survives a reload that creates new DocumentItem
     * objects. renderDocuments trims it to the ids currently shown.
     */
    private final LinkedHashSet<String> selectedDocumentIds = new LinkedHashSet<>();
    private DocumentRepository repository;
    private PlatformUpdateInstaller updateInstaller;
    private EditText searchInput;
    private LinearLayout documentList;
    private LinearLayout headerView;
    private LinearLayout normalActions;
    private LinearLayout selectionActions;
    private ImageButton gridModeButton;
    private ImageButton listModeButton;
    private ImageButton selectionModeButton;
    private Button selectAllButton;
    private Button shareSelectionButton;
    private TextView documentSummary;
    private TextView selectionSummary;
    /**
     * The one swipe row currently open, if any. configureSwipeItem keeps at most one open, and
     * renderDocuments closes it before discarding the views.
     */
    private SwipeRevealLayout openSwipeLayout;
    private DocumentViewMode viewMode;
    private boolean selectionMode;
    /**
     * True when the shown results came from a non-blank query. Re-renders pass it back so the
     * summary and empty-state text keep their search wording.
     */
    private boolean renderedSearching;
    /**
     * Makes the update check run once per activity instance, although onResume runs many times.
     */
    private boolean updateCheckStarted;
    /**
     * Set while the permission request started by restoreGalleryBackups is outstanding, so that
     * request alone continues the restore.
     */
    private boolean pendingGalleryRestore;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        repository = new DocumentRepository(this);
        updateInstaller = new PlatformUpdateInstaller(this);
        // viewMode must be read before buildContent, because buildContent calls
        // updateViewModeButtons to highlight the stored choice.
        viewMode = DocumentViewMode.fromName(getSharedPreferences(UI_PREFERENCES, MODE_PRIVATE)
                .getString(VIEW_MODE_PREFERENCE, DocumentViewMode.GRID.name()));
        buildContent();
        // When no permission prompt is needed, the restore job is queued before onResume queues
        // its first load. With a single worker thread, that first list query then runs after the
        // restore has finished.
        restoreGalleryBackups();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the activity returns to the foreground, keeping the current search
        // text, so changes made while another screen was in front appear.
        loadDocuments(searchInput == null ? "" : searchInput.getText().toString());
        checkForUpgradeReminder();
    }

    @Override
    protected void onDestroy() {
        // Stops the background jobs before the activity is torn down. updateInstaller is checked
        // for null because it is only set in onCreate.
        executor.shutdownNow();
        if (updateInstaller != null) updateInstaller.close();
        super.onDestroy();
    }

    // 每次回到前台都通知安装器；升级检查在本实例中只发起一次。
    private void checkForUpgradeReminder() {
        if (updateInstaller != null) updateInstaller.onResume();
        if (updateCheckStarted) return;
        updateCheckStarted = true;
        PlatformTelemetryManager.get(this).checkForUpdates(new PlatformTelemetryManager.UpdateCallback() {
            @Override
            public void onComplete(PlatformTelemetryManager.UpdateResult result) {
                // Nothing is shown when no update exists or when the activity is already
                // finishing.
                if (!result.updateAvailable || isFinishing()) return;
                showUpgradeReminder(result);
            }
        });
    }

    private void showUpgradeReminder(PlatformTelemetryManager.UpdateResult result) {
        // The body lists the current and latest versions and notes that an in-place upgrade keeps
        // local scans and settings. A mandatory update adds one extra line.
        String message = "当前版本：" + result.currentVersion
                + "\n最新版本：" + result.latestVersion
                + "\n覆盖升级会保留本机扫描文档和设置，不需要卸载应用。"
                + (result.mandatory ? "\n此版本被标记为必须更新。" : "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage(message)
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载并安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startUpdateDownload(result);
                    }
                });
        // The release-notes button is added only for a non-null, non-empty URL. openTrustedWebPage
        // still checks that URL again before opening anything.
        if (result.releaseNotesUrl != null && !result.releaseNotesUrl.isEmpty()) {
            builder.setNeutralButton("发布说明", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openTrustedWebPage(MainActivity.this, result.releaseNotesUrl);
                }
            });
        }
        builder.show();
    }

    private void startUpdateDownload(final PlatformTelemetryManager.UpdateResult updateResult) {
        // The resolved result takes one of three paths. If nothing is available, an error dialog
        // offers the download page. If it is not a direct APK, the download-channel dialog opens.
        // Only a direct APK is downloaded and installed by updateInstaller, with toasts at start
        // and finish.
        telemetryManagerForUpdates().resolveDownload(updateResult.latestVersion, "", new PlatformTelemetryManager.DownloadCallback() {
            @Override
            public void onComplete(final PlatformTelemetryManager.DownloadResult result) {
                if (!result.available) {
                    showUpdateDownloadError(result.message, updateResult.downloadPageUrl);
                    return;
                }
                if (!updateInstaller.isDirectApkDownload(result)) {
                    showDownloadChannel(result);
                    return;
                }
                // The finish toast shows the installer's message whether or not the download
                // succeeded; the success flag is not used here.
                updateInstaller.downloadAndInstall(result, new PlatformUpdateInstaller.Callback() {
                    @Override
                    public void onDownloadStarted(String fileName) {
                        Toast.makeText(MainActivity.this, "正在下载升级包：" + fileName,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onDownloadFinished(boolean success, String message) {
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private PlatformTelemetryManager telemetryManagerForUpdates() {
        return PlatformTelemetryManager.get(this);
    }

    /**
     * The neutral button passes downloadPageUrl to openTrustedWebPage. If the URL fails that
     * method's check, a toast appears instead of a browser.
     */
    private void showUpdateDownloadError(String message, final String downloadPageUrl) {
        new AlertDialog.Builder(this)
                .setTitle("无法下载升级包")
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setNeutralButton("打开下载页", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openTrustedWebPage(MainActivity.this, downloadPageUrl);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showDownloadChannel(final PlatformTelemetryManager.DownloadResult result) {
        // The dialog text is the channel label. The access code is appended on its own line only
        // when it is non-null and non-empty.
        String message = result.label;
        if (result.accessCode != null && !result.accessCode.isEmpty()) {
            message += "\n访问码：" + result.accessCode;
        }
        new AlertDialog.Builder(this)
                .setTitle("打开下载渠道")
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("打开网页", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openTrustedDownloadUrl(result.url);
                    }
                })
                .show();
    }

    /**
     * Static, so it takes the activity explicitly. A URL that fails
     * PlatformApiProfile.isTrustedPulseGravWebUrl only produces a toast. A device with no browser
     * raises ActivityNotFoundException, which is caught and also turned into a toast.
     */
    static void openTrustedWebPage(Activity activity, String rawUrl) {
        if (!PlatformApiProfile.isTrustedPulseGravWebUrl(rawUrl)) {
            Toast.makeText(activity, "更新地址无效", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(activity, "没有可用的浏览器", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as openTrustedWebPage, but gated by PlatformApiProfile.isTrustedHttpsDownloadUrl,
     * the check applied to download-channel links.
     */
    private void openTrustedDownloadUrl(String rawUrl) {
        if (!PlatformApiProfile.isTrustedHttpsDownloadUrl(rawUrl)) {
            Toast.makeText(this, "下载地址无效", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "没有可用的浏览器", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the screen from top to bottom: the header (logo row, summary row with view-mode and
     * multi-select buttons, search box), the hidden selection bar, the scrolling documentList and
     * the bottom action bar. The view fields read by the render and selection methods are all
     * assigned here, so this must run before any load result is drawn.
     */
    private void buildContent() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(AppUi.COLOR_SURFACE);
        AppUi.applySystemBars(this, content);

        headerView = new LinearLayout(this);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setPadding(AppUi.dp(this, 16), AppUi.dp(this, 4),
                AppUi.dp(this, 16), AppUi.dp(this, 6));

        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_app);
        headerRow.addView(logo, new LinearLayout.LayoutParams(AppUi.dp(this, 34),
                AppUi.dp(this, 34)) {{
                    rightMargin = AppUi.dp(MainActivity.this, 10);
                }});
        TextView title = AppUi.title(this, getString(R.string.app_short_name), 24);
        // Width 0 with weight 1 lets the title take all the space left after the 34dp logo and the
        // 44dp menu button.
        headerRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        ImageButton moreButton = AppUi.iconButton(this, R.drawable.ic_more_vert, "更多");
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMainMenu(view);
            }
        });
        headerRow.addView(moreButton, new LinearLayout.LayoutParams(
                AppUi.dp(this, 44), AppUi.dp(this, 44)));
        headerView.addView(headerRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 48)));

        LinearLayout filterRow = new LinearLayout(this);
        filterRow.setGravity(Gravity.CENTER_VERTICAL);
        documentSummary = AppUi.text(this, "本地文档", 14, AppUi.COLOR_MUTED);
        // Weight 1 lets the summary text fill the row and pushes the three 44dp buttons to the
        // right edge.
        filterRow.addView(documentSummary, new LinearLayout.LayoutParams(
                0, AppUi.dp(this, 36), 1));
        gridModeButton = createViewModeButton(R.drawable.ic_grid_view, "网格预览", DocumentViewMode.GRID);
        filterRow.addView(gridModeButton, new LinearLayout.LayoutParams(
                AppUi.dp(this, 44), AppUi.dp(this, 44)));
        listModeButton = createViewModeButton(R.drawable.ic_list_view, "列表预览", DocumentViewMode.LIST);
        filterRow.addView(listModeButton, new LinearLayout.LayoutParams(
                AppUi.dp(this, 44), AppUi.dp(this, 44)) {{
                    leftMargin = AppUi.dp(MainActivity.this, 8);
                }});

        selectionModeButton = AppUi.iconButton(this, R.drawable.ic_check, "多选文档");
        selectionModeButton.setPadding(AppUi.dp(this, 8), AppUi.dp(this, 8),
                AppUi.dp(this, 8), AppUi.dp(this, 8));
        selectionModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode this button leaves it. Otherwise it enters selection mode with
                // nothing preselected, whereas a long press preselects the pressed card.
                if (selectionMode) {
                    exitSelectionMode();
                } else {
                    enterSelectionMode(null);
                }
            }
        });
        filterRow.addView(selectionModeButton, new LinearLayout.LayoutParams(
                AppUi.dp(this, 44), AppUi.dp(this, 44)) {{
                    leftMargin = AppUi.dp(MainActivity.this, 8);
                }});
        headerView.addView(filterRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 44)));
        // Called after both mode buttons exist, so the highlight reflects the viewMode read in
        // onCreate.
        updateViewModeButtons();

        searchInput = new EditText(this);
        searchInput.setSingleLine(true);
        searchInput.setHint("搜索文档");
        searchInput.setTextSize(15);
        searchInput.setTextColor(AppUi.COLOR_INK);
        searchInput.setHintTextColor(AppUi.COLOR_MUTED);
        searchInput.setBackgroundResource(R.drawable.search_background);
        AppUi.setTextIcon(searchInput, R.drawable.ic_search, AppUi.COLOR_MUTED);
        searchInput.setCompoundDrawablePadding(AppUi.dp(this, 10));
        searchInput.setPadding(AppUi.dp(this, 14), 0, AppUi.dp(this, 14), 0);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each text change starts a new load. For example, typing two characters issues
                // generations n and n+1. The results for n are drawn only if n+1 had not yet been
                // requested by the time those results reach the UI thread.
                loadDocuments(text.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        headerView.addView(searchInput, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUi.dp(this, 48), this, 0, 4, 0, 0));
        content.addView(headerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Created hidden. updateSelectionControls swaps it in for the header and the bottom bar.
        selectionActions = createSelectionActions();
        content.addView(selectionActions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 56)));

        ScrollView scrollView = new ScrollView(this);
        // Fill-viewport stretches documentList to at least the visible height, even when it holds
        // only the empty state.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setPadding(AppUi.dp(this, 16), AppUi.dp(this, 4),
                AppUi.dp(this, 16), AppUi.dp(this, 16));
        documentList = new LinearLayout(this);
        documentList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(documentList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll area all the height left between the header (or
        // the 56dp selection bar) and the 76dp bottom bar.
        content.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        normalActions = new LinearLayout(this);
        normalActions.setGravity(Gravity.CENTER_VERTICAL);
        normalActions.setPadding(AppUi.dp(this, 16), AppUi.dp(this, 8),
                AppUi.dp(this, 16), AppUi.dp(this, 10));
        normalActions.setBackgroundColor(Color.WHITE);

        Button importButton = AppUi.iconLabelButton(this, "相册", R.drawable.ic_gallery, false);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importImage();
            }
        });
        // The weights 0.85, 0.85 and 1.30 sum to 3.0. The scan button therefore gets about 43% of
        // the row width and the other two about 28% each, before their 8dp margins.
        normalActions.addView(importButton, new LinearLayout.LayoutParams(
                0, AppUi.dp(this, 56), 0.85F));

        Button credentialButton = AppUi.iconLabelButton(
                this, "证件", R.drawable.ic_credential, false);
        credentialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCredentialRecognition();
            }
        });
        normalActions.addView(credentialButton, new LinearLayout.LayoutParams(
                0, AppUi.dp(this, 56), 0.85F) {{
                    leftMargin = AppUi.dp(MainActivity.this, 8);
                }});

        Button scanButton = AppUi.iconLabelButton(this, "扫描", R.drawable.ic_camera, true);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureImage();
            }
        });
        normalActions.addView(scanButton, new LinearLayout.LayoutParams(
                0, AppUi.dp(this, 56), 1.30F) {{
                    leftMargin = AppUi.dp(MainActivity.this, 8);
                }});
        content.addView(normalActions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 76)));
        // Sets the initial visibility of the two action bars before the content is attached.
        updateSelectionControls();
        setContentView(content);
    }

    // Android 9 及以下需要先获得存储权限，授权结果在 onRequestPermissionsResult 中继续恢复。
    private void restoreGalleryBackups() {
        if (Build.VERSION.SDK_INT >= 29
                || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
            restoreGalleryBackupsInBackground();
        } else {
            // Remembered so that onRequestPermissionsResult continues the restore for this request
            // only.
            pendingGalleryRestore = true;
            requestPermissions(new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_GALLERY_RESTORE_PERMISSION);
        }
    }

    /**
     * Runs the restore on the worker thread. The list is reloaded with the current search text,
     * and a count toast is shown, only when at least one scan was restored; a zero or negative
     * count changes nothing.
     */
    private void restoreGalleryBackupsInBackground() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final int restored = repository.restoreFromGallery();
                if (restored <= 0) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadDocuments(searchInput == null ? ""
                                : searchInput.getText().toString());
                        Toast.makeText(MainActivity.this,
                                "已从相册恢复 " + restored + " 份扫描件",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the restore request. The flag is cleared first, so a second callback for
        // the same code cannot start another restore.
        if (requestCode == REQUEST_GALLERY_RESTORE_PERMISSION && pendingGalleryRestore) {
            pendingGalleryRestore = false;
            // The last result belongs to WRITE_EXTERNAL_STORAGE, the second permission requested
            // and the one restoreGalleryBackups checks. An empty result array, which Android
            // delivers when the request is interrupted, skips the restore.
            if (grantResults.length > 0
                    && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                restoreGalleryBackupsInBackground();
            }
        }
    }

    /**
     * Builds the bar shown in selection mode: a close button, the running count, a select-all
     * toggle and a share button. It starts as GONE and creates the selectionSummary,
     * selectAllButton and shareSelectionButton fields that updateSelectionControls rewrites after
     * every render.
     */
    private LinearLayout createSelectionActions() {
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(AppUi.dp(this, 8), 0, AppUi.dp(this, 12), 0);
        actions.setBackgroundColor(Color.WHITE);

        ImageButton cancelButton = AppUi.iconButton(this, R.drawable.ic_close, "退出多选");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitSelectionMode();
            }
        });
        actions.addView(cancelButton, new LinearLayout.LayoutParams(
                AppUi.dp(this, 44), AppUi.dp(this, 44)));

        selectionSummary = AppUi.title(this, "已选择 0", 16);
        actions.addView(selectionSummary, new LinearLayout.LayoutParams(
                0, AppUi.dp(this, 56), 1));

        selectAllButton = AppUi.commandButton(this, "全选", false);
        AppUi.setButtonIcon(selectAllButton, R.drawable.ic_check, AppUi.COLOR_BRAND);
        configureCompactSelectionButton(selectAllButton);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelectAll();
            }
        });
        actions.addView(selectAllButton, new LinearLayout.LayoutParams(
                AppUi.dp(this, 76), AppUi.dp(this, 48)) {{
                    leftMargin = AppUi.dp(MainActivity.this, 8);
                }});

        shareSelectionButton = AppUi.commandButton(this, "分享", true);
        AppUi.setButtonIcon(shareSelectionButton, R.drawable.ic_share, Color.WHITE);
        shareSelectionButton.setSingleLine(true);
        shareSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareSelectedDocuments();
            }
        });
        actions.addView(shareSelectionButton, new LinearLayout.LayoutParams(
                AppUi.dp(this, 104), AppUi.dp(this, 48)) {{
                    leftMargin = AppUi.dp(MainActivity.this, 8);
                }});

        actions.setVisibility(View.GONE);
        return actions;
    }

    /**
     * Item ids 1 and 2 belong to this popup only and are matched in the click listener. Any other
     * id returns false, so the event is not consumed.
     */
    private void showMainMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(Menu.NONE, 1, 0, "数据备份");
        menu.getMenu().add(Menu.NONE, 2, 1, "关于");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    startActivity(new Intent(MainActivity.this, BackupSettingsActivity.class));
                    return true;
                }
                if (item.getItemId() == 2) {
                    showAboutDialog();
                    return true;
                }
                return false;
            }
        });
        menu.show();
    }

    /**
     * Uses a single line and tight padding so the label and icon fit the fixed 76dp button width.
     */
    private void configureCompactSelectionButton(Button button) {
        button.setSingleLine(true);
        button.setPadding(AppUi.dp(this, 8), 0, AppUi.dp(this, 8), 0);
        button.setCompoundDrawablePadding(AppUi.dp(this, 6));
    }

    /**
     * Fills the about_message string resource with the app names, the current version and legal
     * details from PlatformLegalInformation, then shows the text under the logo in a dialog. The
     * dialog's buttons open the data/privacy screen and the legal screen. The argument order must
     * match the placeholders in the resource.
     */
    private void showAboutDialog() {
        PlatformLegalInformation legalInfo = PlatformLegalInformation.load(this);
        String message = getString(R.string.about_message,
                getString(R.string.app_name_zh),
                getString(R.string.app_name),
                getString(R.string.app_short_name),
                PlatformApiProfile.current().appVersion,
                8,
                legalInfo.companyNameZh,
                legalInfo.companyNameEn,
                legalInfo.brandName,
                legalInfo.copyrightNoticeZh,
                legalInfo.copyrightNoticeEn);

        LinearLayout aboutContent = new LinearLayout(this);
        aboutContent.setOrientation(LinearLayout.VERTICAL);
        aboutContent.setPadding(AppUi.dp(this, 24), AppUi.dp(this, 8),
                AppUi.dp(this, 24), 0);

        ImageView aboutLogo = new ImageView(this);
        aboutLogo.setImageResource(legalInfo.primaryLogoResource);
        aboutLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        aboutLogo.setContentDescription("Acmeworks 示例科技");
        aboutContent.addView(aboutLogo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 72)));

        TextView aboutText = AppUi.text(this, message, 14, AppUi.COLOR_INK);
        aboutText.setLineSpacing(0, 1.15F);
        aboutContent.addView(aboutText, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, this, 0, 12, 0, 0));

        new AlertDialog.Builder(this)
                .setTitle(R.string.about_title)
                .setView(aboutContent)
                .setNegativeButton("数据与隐私", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(MainActivity.this,
                                PlatformServicesActivity.class));
                    }
                })
                .setNeutralButton("法律信息", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(MainActivity.this, LegalInformationActivity.class));
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Each view-mode button is bound to one fixed mode. Clicking the mode that is already active
     * does nothing, because setViewMode returns early.
     */
    private ImageButton createViewModeButton(int iconResource, String description,
            final DocumentViewMode mode) {
        ImageButton button = AppUi.iconButton(this, iconResource, description);
        button.setPadding(AppUi.dp(this, 8), AppUi.dp(this, 8),
                AppUi.dp(this, 8), AppUi.dp(this, 8));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setViewMode(mode);
            }
        });
        return button;
    }

    /**
     * Returns early for the current mode, so no preference write or redraw happens.
     */
    private void setViewMode(DocumentViewMode mode) {
        if (viewMode == mode) return;
        viewMode = mode;
        getSharedPreferences(UI_PREFERENCES, MODE_PRIVATE).edit()
                .putString(VIEW_MODE_PREFERENCE, viewMode.name()).apply();
        updateViewModeButtons();
        // 网格/列表切换只改变排版，沿用当前结果重新绘制。
        renderDocuments(new ArrayList<DocumentItem>(renderedItems), renderedSearching);
    }

    /**
     * Returns early until buildContent has created both buttons.
     */
    private void updateViewModeButtons() {
        if (gridModeButton == null || listModeButton == null) return;
        updateViewModeButton(gridModeButton, viewMode == DocumentViewMode.GRID);
        updateViewModeButton(listModeButton, viewMode == DocumentViewMode.LIST);
    }

    /**
     * The selected state sets the background drawable and the icon tint together: brand color for
     * the active mode, muted for the other.
     */
    private void updateViewModeButton(ImageButton button, boolean selected) {
        button.setSelected(selected);
        button.setBackgroundResource(selected
                ? R.drawable.filter_selected : R.drawable.filter_normal);
        button.setColorFilter(selected ? AppUi.COLOR_BRAND : AppUi.COLOR_MUTED);
    }

    /**
     * Opens the system document picker for any image type. A persistable read grant is requested
     * so that onActivityResult can try to keep access after the picker closes.
     */
    private void importImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_IMPORT);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "没有可用的图片选择器", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the feature use, then opens the camera screen under REQUEST_SCAN_EDITOR. Its result
     * is not read in onActivityResult; the reload in onResume shows the list again afterwards.
     */
    private void captureImage() {
        PlatformTelemetryManager.get(this).recordFeatureUsed("scan.capture", "success");
        startActivityForResult(new Intent(this, CameraScanActivity.class), REQUEST_SCAN_EDITOR);
    }

    /**
     * Started without a request code, so no result comes back to this activity.
     */
    private void openCredentialRecognition() {
        PlatformTelemetryManager.get(this).recordFeatureUsed("credential.recognize", "success");
        startActivity(new Intent(this, CredentialRecognitionActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result is ignored for every request code.
        if (resultCode != RESULT_OK) return;
        // Only an import that returns a URI continues: it records the feature, tries to persist
        // read access, then hands the image to the scanner.
        if (requestCode == REQUEST_IMPORT && data != null && data.getData() != null) {
            PlatformTelemetryManager.get(this).recordFeatureUsed("scan.import", "success");
            Uri imageUri = data.getData();
            try {
                getContentResolver().takePersistableUriPermission(
                        imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // Scanner keeps temporary access when the provider cannot persist it.
            }
            openScanner(imageUri);
        }
    }

    /**
     * Passes the URI as a string extra and forwards the read grant with
     * FLAG_GRANT_READ_URI_PERMISSION. auto_process is set to true for every import.
     */
    private void openScanner(Uri imageUri) {
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("source_uri", imageUri.toString());
        intent.putExtra("auto_process", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_SCAN_EDITOR);
    }

    // 每次加载递增代号，只渲染最新一次查询的结果，丢弃过期的后台结果。
    private void loadDocuments(String query) {
        // Captured before the job is queued. The UI-thread check compares it with the counter at
        // drawing time, not at the time the job started.
        final int generation = loadGeneration.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread. It lists the matching records, then loads each
                // thumbnail with the size argument 420, so the UI thread only receives finished
                // items.
                List<DocumentRecord> records = repository.list(query);
                final List<DocumentItem> items = new ArrayList<DocumentItem>();
                for (DocumentRecord record : records) {
                    items.add(new DocumentItem(
                            record, repository.loadThumbnail(record, 420)));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == loadGeneration.get()) {
                            // A query made only of spaces counts as not searching, so it gets the
                            // plain document count and the no-scans empty state.
                            renderDocuments(items, !query.trim().isEmpty());
                        }
                    }
                });
            }
        });
    }

    /**
     * Closes any open swipe row, replaces renderedItems, drops selections that are no longer
     * shown, and refreshes both bars and the summary. It then draws either the empty state or the
     * items in the current view mode. Views are rebuilt from scratch on every call, including each
     * selection toggle.
     */
    private void renderDocuments(List<DocumentItem> items, boolean searchingAll) {
        if (openSwipeLayout != null) {
            // Closes the row without animation, since its views are about to be removed, and
            // clears the reference so it no longer points at a discarded layout.
            openSwipeLayout.close(false);
            openSwipeLayout = null;
        }
        documentList.removeAllViews();
        renderedItems.clear();
        renderedItems.addAll(items);
        renderedSearching = searchingAll;
        // Must run before updateSelectionControls and updateDocumentSummary, so the counts and the
        // all-selected state include only shown documents.
        retainVisibleSelections(items);
        updateSelectionControls();
        updateDocumentSummary();

        if (items.isEmpty()) {
            renderEmptyState(searchingAll);
            return;
        }
        if (viewMode == DocumentViewMode.GRID) {
            renderDocumentGrid(items);
        } else {
            renderDocumentList(items);
        }
    }

    /**
     * Places two cards per row, stepping the index by 2. An odd count pads the last row with an
     * empty View so the lone card keeps half the width. For example, 5 items make rows at index 0,
     * 2 and 4, and the last row holds item 4 plus a blank filler.
     */
    private void renderDocumentGrid(List<DocumentItem> items) {
        for (int index = 0; index < items.size(); index += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(false);
            row.addView(createGridItem(items.get(index)), new LinearLayout.LayoutParams(
                    0, AppUi.dp(this, 220), 1));
            LinearLayout.LayoutParams end = new LinearLayout.LayoutParams(
                    0, AppUi.dp(this, 220), 1);
            end.leftMargin = AppUi.dp(this, 10);
            if (index + 1 < items.size()) {
                row.addView(createGridItem(items.get(index + 1)), end);
            } else {
                row.addView(new View(this), end);
            }
            // Each row is 232dp tall while its cells are 220dp, leaving 12dp of space under each
            // pair.
            documentList.addView(row, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                    AppUi.dp(this, 232), this, 0, 0, 0, 0));
        }
    }

    /**
     * One card per row, each 136dp tall with a 10dp gap below.
     */
    private void renderDocumentList(List<DocumentItem> items) {
        for (DocumentItem item : items) {
            documentList.addView(createListItem(item), AppUi.margins(
                    ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 136),
                    this, 0, 0, 0, 10));
        }
    }

    /**
     * In selection mode the card is returned bare: there is no swipe-to-delete, and taps reach the
     * card's selection toggle directly.
     */
    private View createGridItem(DocumentItem item) {
        View card = createGridDocumentCard(item);
        if (selectionMode) return card;
        return createGridSwipeItem(item, card);
    }

    private View createListItem(DocumentItem item) {
        View card = createListDocumentCard(item);
        if (selectionMode) return card;
        return createListSwipeItem(item, card);
    }

    /**
     * The wording depends on searchingAll. A search with no hits gets the no-match title and hint;
     * otherwise the first-use message is shown.
     */
    private void renderEmptyState(boolean searchingAll) {
        LinearLayout empty = new LinearLayout(this);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, AppUi.dp(this, 74), 0, 0);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_app);
        empty.addView(icon, new LinearLayout.LayoutParams(
                AppUi.dp(this, 76), AppUi.dp(this, 76)));

        TextView title = AppUi.title(this,
                searchingAll ? "没有匹配的文档" : "还没有扫描件", 18);
        title.setGravity(Gravity.CENTER);
        empty.addView(title, AppUi.margins(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 32),
                this, 0, 18, 0, 0));

        TextView hint = AppUi.text(
                this, searchingAll ? "换一个关键词试试" : "扫描或导入第一份文档",
                14, AppUi.COLOR_MUTED);
        hint.setGravity(Gravity.CENTER);
        empty.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 28)));
        documentList.addView(empty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A vertical card: the thumbnail area takes weight 1 above a 63dp details strip holding the
     * title and the date line. When the card fills a 220dp grid cell, the 7dp top and 5dp bottom
     * padding leave about 145dp for the thumbnail.
     */
    private View createGridDocumentCard(final DocumentItem item) {
        LinearLayout card = createCardContainer(item);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(AppUi.dp(this, 7), AppUi.dp(this, 7),
                AppUi.dp(this, 7), AppUi.dp(this, 5));

        FrameLayout thumbnailArea = new FrameLayout(this);
        thumbnailArea.setBackgroundColor(AppUi.COLOR_SURFACE_SUBTLE);
        ImageView image = createThumbnail(item);
        image.setPadding(AppUi.dp(this, 4), AppUi.dp(this, 4),
                AppUi.dp(this, 4), AppUi.dp(this, 4));
        thumbnailArea.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addSelectionCheckBox(thumbnailArea, item);
        card.addView(thumbnailArea, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(AppUi.dp(this, 4), AppUi.dp(this, 5), 0, 0);
        TextView title = AppUi.text(this, item.record.title, 14, AppUi.COLOR_INK);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 26)));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView meta = AppUi.text(this,
                "1 页 · " + formatGridDate(item.record.createdAt), 12, AppUi.COLOR_MUTED);
        actions.addView(meta, new LinearLayout.LayoutParams(0, AppUi.dp(this, 32), 1));
        // The per-card share button exists only outside selection mode. In selection mode, sharing
        // goes through the selection bar.
        if (!selectionMode) {
            actions.addView(createShareButton(item, 8), new LinearLayout.LayoutParams(
                    AppUi.dp(this, 44), AppUi.dp(this, 44)));
        }
        details.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 32)));
        card.addView(details, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 63)));
        return card;
    }

    /**
     * A horizontal card: the thumbnail has weight 2 and the details weight 1, so the thumbnail
     * takes two thirds of the width inside the padding. The details column stacks a two-line
     * title, a fixed page/PDF label, a month-day hour-minute timestamp and a right-aligned share
     * button.
     */
    private View createListDocumentCard(final DocumentItem item) {
        LinearLayout card = createCardContainer(item);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(AppUi.dp(this, 8), AppUi.dp(this, 8),
                AppUi.dp(this, 6), AppUi.dp(this, 8));

        FrameLayout thumbnailArea = new FrameLayout(this);
        thumbnailArea.setBackgroundColor(AppUi.COLOR_SURFACE_SUBTLE);
        ImageView image = createThumbnail(item);
        image.setPadding(AppUi.dp(this, 3), AppUi.dp(this, 3),
                AppUi.dp(this, 3), AppUi.dp(this, 3));
        thumbnailArea.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addSelectionCheckBox(thumbnailArea, item);
        card.addView(thumbnailArea, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 2));

        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(AppUi.dp(this, 12), AppUi.dp(this, 8), 0, 0);
        TextView title = AppUi.text(this, item.record.title, 13, AppUi.COLOR_INK);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView pageText = AppUi.text(this, "1 页 · PDF", 11, AppUi.COLOR_MUTED);
        details.addView(pageText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 22)));
        // Formats with a fixed Chinese locale, so the output does not follow the device locale.
        TextView date = AppUi.text(this, new SimpleDateFormat(
                "MM-dd  HH:mm", Locale.CHINA).format(new Date(item.record.createdAt)),
                11, AppUi.COLOR_MUTED);
        details.addView(date, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 22)));
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (!selectionMode) {
            actions.addView(createShareButton(item, 8), new LinearLayout.LayoutParams(
                    AppUi.dp(this, 44), AppUi.dp(this, 44)));
        }
        details.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUi.dp(this, 38)));
        card.addView(details, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return card;
    }

    // 网格卡片的删除入口占满宽度，固定在卡片底部的信息栏高度内。
    private View createGridSwipeItem(final DocumentItem item, View card) {
        final SwipeRevealLayout swipeLayout = new SwipeRevealLayout(this);
        View deleteAction = createDeleteAction(item, swipeLayout);
        // Keep this 63dp in step with the details height set in createGridDocumentCard; the
        // revealed action lines up with that strip.
        swipeLayout.setViewsByFraction(
                card, deleteAction, 1F, AppUi.dp(this, 63), Gravity.END | Gravity.BOTTOM);
        configureSwipeItem(swipeLayout);
        return swipeLayout;
    }

    private View createListSwipeItem(final DocumentItem item, View card) {
        final SwipeRevealLayout swipeLayout = new SwipeRevealLayout(this);
        View deleteAction = createDeleteAction(item, swipeLayout);
        // In list mode the delete action takes a third of the row width, about the same share as
        // the card's details column.
        swipeLayout.setViewsByFraction(
                card, deleteAction, 1F / 3F);
        configureSwipeItem(swipeLayout);
        return swipeLayout;
    }

    /**
     * Keeps at most one row open. Opening a row closes the previously open one with animation. A
     * closing row clears openSwipeLayout only if it is the recorded one, so a late close from an
     * older row cannot clear the newer one.
     */
    private void configureSwipeItem(final SwipeRevealLayout layout) {
        layout.setListener(new SwipeRevealLayout.Listener() {
            @Override
            public void onOpened(SwipeRevealLayout openedLayout) {
                if (openSwipeLayout != null && openSwipeLayout != openedLayout) {
                    openSwipeLayout.close(true);
                }
                openSwipeLayout = openedLayout;
            }

            @Override
            public void onClosed(SwipeRevealLayout closedLayout) {
                if (openSwipeLayout == closedLayout) openSwipeLayout = null;
            }
        });
    }

    /**
     * Builds the delete button revealed behind the card. It is clickable and focusable, and its
     * content description names the document. A click opens the confirmation dialog while the row
     * stays open.
     */
    private View createDeleteAction(final DocumentItem item, final SwipeRevealLayout layout) {
        LinearLayout action = new LinearLayout(this);
        action.setOrientation(LinearLayout.VERTICAL);
        action.setGravity(Gravity.CENTER);
        action.setBackgroundResource(R.drawable.delete_action_background);
        action.setClickable(true);
        action.setFocusable(true);
        action.setContentDescription("删除 " + item.record.title);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_delete);
        action.addView(icon, new LinearLayout.LayoutParams(
                AppUi.dp(this, 24), AppUi.dp(this, 24)));

        TextView label = AppUi.text(this, "删除", 13, Color.WHITE);
        label.setGravity(Gravity.CENTER);
        action.addView(label, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUi.dp(this, 24), this, 0, 4, 0, 0));
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDelete(item, layout);
            }
        });
        return action;
    }

    /**
     * The checkbox starts unchecked, so confirming without ticking it soft-deletes; ticking it
     * chooses permanent deletion. Any other way of leaving the dialog only closes the row, through
     * the dismiss listener.
     */
    private void requestDelete(final DocumentItem item, final SwipeRevealLayout layout) {
        LinearLayout dialogContent = new LinearLayout(this);
        dialogContent.setOrientation(LinearLayout.VERTICAL);
        dialogContent.setPadding(AppUi.dp(this, 24), AppUi.dp(this, 4),
                AppUi.dp(this, 24), 0);
        TextView message = AppUi.text(this,
                "“" + item.record.title + "”将从当前列表移除。默认保留原件，后续可通过回收站恢复。",
                15, AppUi.COLOR_INK);
        dialogContent.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox deleteOriginal = new CheckBox(this);
        deleteOriginal.setText("同时删除原件（不可恢复）");
        deleteOriginal.setTextSize(15);
        deleteOriginal.setTextColor(AppUi.COLOR_INK);
        dialogContent.addView(deleteOriginal, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUi.dp(this, 48), this, 0, 12, 0, 0));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("删除扫描件？")
                .setView(dialogContent)
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDocument(item, layout, deleteOriginal.isChecked());
                    }
                })
                .create();
        // Every dismissal (the cancel button, back press or touching outside the dialog) slides the
        // row closed again. After the positive button, deleteDocument has closed it already.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                layout.close(true);
            }
        });
        dialog.show();
    }

    /**
     * Closes the row at once, then runs the delete on the worker thread. On success it toasts
     * which kind of delete happened and reloads with the current search text. Any exception from
     * the repository ends in a failure toast and no reload.
     */
    private void deleteDocument(final DocumentItem item, final SwipeRevealLayout layout,
            final boolean deleteOriginal) {
        layout.close(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (deleteOriginal) {
                        repository.deletePermanently(item.record);
                    } else {
                        repository.softDelete(item.record);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this,
                                    deleteOriginal ? "已删除文档和原件" : "已移入回收站",
                                    Toast.LENGTH_SHORT).show();
                            loadDocuments(searchInput == null ? ""
                                    : searchInput.getText().toString());
                        }
                    });
                } catch (Exception exception) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this,
                                    "删除失败，请重试", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * The container shared by both card styles. A tap toggles selection in selection mode and
     * opens the preview otherwise. A long press enters selection mode with this card preselected.
     */
    private LinearLayout createCardContainer(final DocumentItem item) {
        LinearLayout card = new LinearLayout(this);
        updateCardSelectionBackground(card, item);
        card.setElevation(0F);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionMode) {
                    toggleDocumentSelection(item);
                } else {
                    openDocument(item.record);
                }
            }
        });
        card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press while already selecting changes nothing. Returning true consumes it
                // in both cases, so no click follows.
                if (!selectionMode) enterSelectionMode(item);
                return true;
            }
        });
        return card;
    }

    /**
     * The checkbox is display-only: it is neither clickable nor focusable, so taps fall through to
     * the card, which toggles the id and redraws with the new checked state.
     */
    private void addSelectionCheckBox(FrameLayout thumbnailArea, DocumentItem item) {
        if (!selectionMode) return;
        CheckBox checkBox = new CheckBox(this);
        checkBox.setChecked(selectedDocumentIds.contains(item.record.id));
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setContentDescription((selectedDocumentIds.contains(item.record.id)
                ? "已选择 " : "未选择 ") + item.record.title);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                AppUi.dp(this, 44), AppUi.dp(this, 44), Gravity.TOP | Gravity.END);
        params.setMargins(0, AppUi.dp(this, 4), AppUi.dp(this, 4), 0);
        thumbnailArea.addView(checkBox, params);
    }

    private void updateCardSelectionBackground(LinearLayout card, DocumentItem item) {
        // The highlight requires both selection mode and membership in selectedDocumentIds.
        boolean selected = selectionMode && selectedDocumentIds.contains(item.record.id);
        card.setBackgroundResource(selected
                ? R.drawable.filter_selected : R.drawable.card_background);
    }

    /**
     * A null initialItem starts with no new id added. The redraw hides the header and bottom bar
     * and rebuilds the cards without swipe rows.
     */
    private void enterSelectionMode(DocumentItem initialItem) {
        selectionMode = true;
        if (initialItem != null) selectedDocumentIds.add(initialItem.record.id);
        // Passes a copy because renderDocuments clears renderedItems before adding the given
        // items. Passing renderedItems itself would empty it and leave the screen blank. The other
        // redraw calls copy for the same reason.
        renderDocuments(new ArrayList<DocumentItem>(renderedItems), renderedSearching);
    }

    /**
     * Clears every selected id so the next selection starts fresh, then redraws to bring back the
     * normal bars, the swipe rows and the share buttons.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        selectedDocumentIds.clear();
        renderDocuments(new ArrayList<DocumentItem>(renderedItems), renderedSearching);
    }

    private void toggleDocumentSelection(DocumentItem item) {
        // add returns false when the id is already present. The same call therefore selects a new
        // id, or falls through to remove and deselects an existing one.
        if (!selectedDocumentIds.add(item.record.id)) {
            selectedDocumentIds.remove(item.record.id);
        }
        renderDocuments(new ArrayList<DocumentItem>(renderedItems), renderedSearching);
    }

    /**
     * renderDocuments trims the selection to shown ids, so with distinct ids a selection size
     * equal to renderedItems means everything is selected, and this clears it; otherwise it
     * selects every shown id. With nothing shown, it takes the select branch and selects nothing.
     */
    private void toggleSelectAll() {
        if (!renderedItems.isEmpty()
                && selectedDocumentIds.size() == renderedItems.size()) {
            selectedDocumentIds.clear();
        } else {
            selectedDocumentIds.clear();
            for (DocumentItem item : renderedItems) {
                selectedDocumentIds.add(item.record.id);
            }
        }
        renderDocuments(new ArrayList<DocumentItem>(renderedItems), renderedSearching);
    }

    /**
     * Drops selected ids that are not in the new result. For example, if two of three selected
     * documents are missing after a reload, only one stays selected.
     */
    private void retainVisibleSelections(List<DocumentItem> visibleItems) {
        LinkedHashSet<String> visibleIds = new LinkedHashSet<String>();
        for (DocumentItem item : visibleItems) visibleIds.add(item.record.id);
        selectedDocumentIds.retainAll(visibleIds);
    }

    /**
     * Swaps the header and bottom bar for the selection bar and back. It then refreshes the
     * multi-select toggle, the share label and its enabled state, and the select-all label. It
     * returns early until buildContent has created the bars.
     */
    private void updateSelectionControls() {
        if (normalActions == null || selectionActions == null) return;
        normalActions.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        selectionActions.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        headerView.setVisibility(selectionMode ? View.GONE : View.VISIBLE);

        selectionModeButton.setSelected(selectionMode);
        selectionModeButton.setBackgroundResource(selectionMode
                ? R.drawable.filter_selected : R.drawable.filter_normal);
        selectionModeButton.setColorFilter(selectionMode
                ? AppUi.COLOR_BRAND : AppUi.COLOR_MUTED);
        selectionModeButton.setContentDescription(selectionMode ? "退出多选" : "多选文档");

        int selectedCount = selectedDocumentIds.size();
        boolean hasSelection = selectedCount > 0;
        // With three selected, the label is the share word followed by " 3". With none, it is the
        // bare word, and the button is disabled and dimmed to 45% opacity.
        shareSelectionButton.setText("分享" + (selectedCount > 0 ? " " + selectedCount : ""));
        shareSelectionButton.setEnabled(hasSelection);
        shareSelectionButton.setAlpha(hasSelection ? 1F : 0.45F);

        // When everything is selected, the select-all button becomes a clear button with a close
        // icon. With no items shown, it is disabled and dimmed.
        boolean allSelected = !renderedItems.isEmpty()
                && selectedCount == renderedItems.size();
        selectAllButton.setText(allSelected ? "清空" : "全选");
        AppUi.setButtonIcon(selectAllButton, allSelected
                ? R.drawable.ic_close : R.drawable.ic_check, AppUi.COLOR_BRAND);
        selectAllButton.setCompoundDrawablePadding(AppUi.dp(this, 6));
        selectAllButton.setEnabled(!renderedItems.isEmpty());
        selectAllButton.setAlpha(renderedItems.isEmpty() ? 0.45F : 1F);

        if (selectionSummary != null) {
            selectionSummary.setText("已选择 " + selectedCount);
        }
    }

    /**
     * In selection mode it shows the selected count over the shown count, for example 2 / 5.
     * Otherwise it shows the shown count, worded as search results or as scanned documents
     * according to renderedSearching.
     */
    private void updateDocumentSummary() {
        if (selectionMode) {
            documentSummary.setText("已选择 " + selectedDocumentIds.size()
                    + " / " + renderedItems.size());
        } else {
            documentSummary.setText(renderedSearching
                    ? renderedItems.size() + " 个搜索结果"
                    : renderedItems.size() + " 份扫描文档");
        }
    }

    /**
     * Collects records in display order from renderedItems rather than in selection order.
     * Telemetry is recorded only when something is selected. The list, possibly empty, goes to
     * ShareManager together with the shared executor.
     */
    private void shareSelectedDocuments() {
        List<DocumentRecord> selectedRecords = new ArrayList<DocumentRecord>();
        for (DocumentItem item : renderedItems) {
            if (selectedDocumentIds.contains(item.record.id)) {
                selectedRecords.add(item.record);
            }
        }
        if (!selectedRecords.isEmpty()) {
            PlatformTelemetryManager.get(this).recordFeatureUsed(
                    "document.batch_share", "success");
        }
        ShareManager.showShareOptions(this, selectedRecords, executor);
    }

    /**
     * Back first leaves selection mode. Only outside selection mode does the activity handle back
     * in the usual way.
     */
    @Override
    public void onBackPressed() {
        if (selectionMode) {
            exitSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The bitmap was loaded on the worker thread in loadDocuments, so building this view does no
     * image loading.
     */
    private ImageView createThumbnail(DocumentItem item) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(AppUi.COLOR_SURFACE_SUBTLE);
        image.setImageBitmap(item.thumbnail);
        image.setContentDescription("预览 " + item.record.title);
        return image;
    }

    /**
     * The padding argument is in dp; both card styles pass 8.
     */
    private ImageButton createShareButton(final DocumentItem item, int padding) {
        ImageButton button = AppUi.iconButton(this, R.drawable.ic_share, "分享文档");
        button.setPadding(AppUi.dp(this, padding), AppUi.dp(this, padding),
                AppUi.dp(this, padding), AppUi.dp(this, padding));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlatformTelemetryManager.get(MainActivity.this).recordFeatureUsed(
                        "document.share", "success");
                ShareManager.showShareOptions(MainActivity.this, item.record, executor);
            }
        });
        return button;
    }

    /**
     * Records the preview use and passes only the record id, as the document_id extra.
     */
    private void openDocument(DocumentRecord record) {
        PlatformTelemetryManager.get(this).recordFeatureUsed("document.preview", "success");
        Intent intent = new Intent(this, DocumentPreviewActivity.class);
        intent.putExtra("document_id", record.id);
        startActivity(intent);
    }

    /**
     * Formats month and day only, in the same fixed Chinese locale the list card uses.
     */
    private static String formatGridDate(long timestamp) {
        return new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date(timestamp));
    }

    /**
     * Stored in preferences by name(). fromName maps null, or any name that is not a constant, to
     * GRID, so a missing or stale preference never throws.
     */
    private enum DocumentViewMode {
        GRID,
        LIST;

        static DocumentViewMode fromName(String name) {
            if (name == null) return GRID;
            try {
                return DocumentViewMode.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                return GRID;
            }
        }
    }

    /**
     * Pairs a record with the thumbnail loaded on the worker thread. Redraws from renderedItems
     * reuse these bitmaps instead of loading them again.
     */
    private static final class DocumentItem {
        final DocumentRecord record;
        final Bitmap thumbnail;

        DocumentItem(DocumentRecord record, Bitmap thumbnail) {
            this.record = record;
            this.thumbnail = thumbnail;
        }
    }
}
