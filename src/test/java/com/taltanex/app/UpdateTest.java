/*
 * Tests the update reminder against the platform server that the tests configure through
 * setting(). Most tests start the main screen, wait for the new-version dialog and press its
 * positive button. One route leads to a package download that DownloadServiceStandIn completes on
 * demand, then hash verification and the install prompt. The other leads to a web channel opened
 * in the browser. Further tests call PlatformTelemetryManager through callback helpers and check
 * the URL rules of PlatformUpdateInstaller and PlatformApiProfile with fixed inputs.
 */
package com.taltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.taltanex.host.DownloadServiceStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The update reminder, its download channel or verified package, against the platform stand-in. */
public class UpdateTest extends PlatformTestCase {
    /**
     * Returns once the latest dialog holds "发现新版本"; the null check covers the time before any
     * dialog exists.
     */
    private static MainActivity startMainAndWaitForReminder() throws Exception {
        MainActivity activity = startMain();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains("发现新版本"));
        return activity;
    }

    private static void waitForToast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A copy of the package that this test may change. */
    private static File servedPackage() throws Exception {
        // Copies the package next to the settings file and points packageFile at the copy, so a
        // test can alter the served bytes without touching stubs/platform; REPLACE_EXISTING lets a
        // later run overwrite an earlier copy.
        File copy = new File(SETTINGS.getParentFile(), "TaltaNex-0.7.0.apk");
        Files.copy(new File("stubs/platform/TaltaNex-0.7.0.apk").toPath(), copy.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        setting("packageFile", copy.getAbsolutePath());
        return copy;
    }

    @Test
    public void newerPackageIsDownloadedVerifiedAndInstalledOnceTheHostAllows() throws Exception {
        // Install permission starts denied, so after the download the app must first open the
        // unknown-sources settings screen.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity activity = startMainAndWaitForReminder();
        assertTrue(dialogText().contains("当前版本：0.6.0-preview.1\n最新版本：0.7.0"));
        assertTrue(dialogText().contains("发布说明"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForToast("正在下载升级包：TaltaNex-0.7.0.apk");

        // The positive button queued exactly one download; completing it runs the app's
        // download-finished path.
        assertEquals(1, DownloadServiceStandIn.completePending(activity));
        settle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Permission is granted before returning, so the resumed main screen goes on to the
        // install intent, whose data Uri must yield the original package bytes.
        returnToMain();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/platform/TaltaNex-0.7.0.apk").toPath()),
                SharingTest.read(install.getData())));
        assertEquals("升级包已下载，正在打开安装确认", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packageThatDiffersFromItsHashIsNotInstalled() throws Exception {
        File served = servedPackage();
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = startMainAndWaitForReminder();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForToast("正在下载升级包：TaltaNex-0.7.0.apk");
        byte[] bytes = Files.readAllBytes(served.toPath());
        // Flips the low bit of the first byte after the download is queued but before it
        // completes, so the delivered file no longer matches the announced hash.
        bytes[0] ^= 1;
        Files.write(served.toPath(), bytes);
        DownloadServiceStandIn.completePending(activity);
        waitForToast("升级包校验失败，未启动安装");
        // No install intent may start after a failed check.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webChannelShowsItsLabelAndAccessCodeAndOpensTheBrowser() throws Exception {
        // With a channel URL set, the positive button opens a second dialog with label and access
        // code instead of downloading; its own positive button opens the URL in a browser.
        setting("channelUrl", "https://platform.example/channels/taltanex-0.7.0");
        setting("channelLabel", "网盘下载");
        setting("accessCode", "7xk2");
        MainActivity activity = startMainAndWaitForReminder();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> dialogText().contains("打开下载渠道"));
        assertTrue(dialogText().contains("网盘下载\n访问码：7xk2"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://platform.example/channels/taltanex-0.7.0", browser.getDataString());
    }

    @Test
    public void noReminderWithoutANewerVersionOrWithTheServerDown() throws Exception {
        // 0.5.0 is older than the running 0.6.0-preview.1, so no reminder may appear; waiting for
        // configRequests to reach 1 makes sure the server was asked before checking.
        setting("latestVersion", "0.5.0");
        startMain();
        waitUntil(() -> state().getInt("configRequests") == 1);
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        // With the server closed the check fails; the half-second sleep gives the failing request
        // time to finish before asserting that no dialog appeared.
        server.close();
        startMain();
        Thread.sleep(500);
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static PlatformTelemetryManager.UpdateResult checkForUpdates() throws Exception {
        // The result arrives through a callback, possibly on another thread, and the
        // AtomicReference publishes it to the polling test thread.
        AtomicReference<PlatformTelemetryManager.UpdateResult> result = new AtomicReference<>();
        PlatformTelemetryManager.get(app()).checkForUpdates(result::set);
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    private static PlatformTelemetryManager.DownloadResult resolve(String version) throws Exception {
        AtomicReference<PlatformTelemetryManager.DownloadResult> result = new AtomicReference<>();
        PlatformTelemetryManager.get(app()).resolveDownload(version, "", result::set);
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void untrustedOrIncompleteAnswersAreRefused() throws Exception {
        // Settings stay for the rest of the test, so each case clears the one before it: an http
        // release-notes URL gives an error message, while a download page on another host gives no
        // update at all.
        assertTrue(checkForUpdates().updateAvailable);
        setting("releaseNotesUrl", "http://platform.example/releases/0.7.0");
        assertEquals("更新服务返回了无效地址", checkForUpdates().message);
        setting("releaseNotesUrl", "");
        setting("downloadPageUrl", "https://elsewhere.example/download");
        assertFalse(checkForUpdates().updateAvailable);

        // The announced 0.7.0 resolves, 0.6.9 gets the pending-channel message, the string
        // "latest" is refused as invalid parameters, and an http channel URL counts as incomplete
        // data.
        assertTrue(resolve("0.7.0").available);
        assertEquals("下载渠道待开放", resolve("0.6.9").message);
        assertEquals("下载参数无效", resolve("latest").message);
        setting("channelUrl", "http://platform.example/channels/taltanex");
        assertEquals("下载服务返回的数据不完整", resolve("0.7.0").message);
    }

    @Test
    public void onlyAnApkOnTrustedHttpsIsADirectDownload() {
        // The activity is only built, never created, since nothing here needs it past
        // construction.
        PlatformUpdateInstaller installer = new PlatformUpdateInstaller(
                org.robolectric.Robolectric.buildActivity(MainActivity.class).get());
        // 64 hex characters, the same in every case, so only the URL and the file name vary.
        String sha = "ab".repeat(32);
        // Accepted only with https, a path ending in .apk with no query, and a file name ending in
        // .apk; each refused case changes one of these, and an unavailable result is refused as
        // well.
        assertTrue(installer.isDirectApkDownload(PlatformTelemetryManager.DownloadResult.available(
                "p", "l", "https://cdn.example/a/TaltaNex.apk", "", sha, "TaltaNex.apk", 1)));
        assertFalse(installer.isDirectApkDownload(PlatformTelemetryManager.DownloadResult.available(
                "p", "l", "https://cdn.example/get?f=TaltaNex.apk", "", sha, "TaltaNex.apk", 1)));
        assertFalse(installer.isDirectApkDownload(PlatformTelemetryManager.DownloadResult.available(
                "p", "l", "http://cdn.example/TaltaNex.apk", "", sha, "TaltaNex.apk", 1)));
        assertFalse(installer.isDirectApkDownload(PlatformTelemetryManager.DownloadResult.available(
                "p", "l", "https://cdn.example/TaltaNex.apk", "", sha, "TaltaNex.zip", 1)));
        assertFalse(installer.isDirectApkDownload(PlatformTelemetryManager.DownloadResult.unavailable("x")));

        // A trailing slash passes, while an explicit port, a query or another API path version is
        // refused; the web check refuses user info and a host that only begins with the trusted
        // name, and the download check refuses a non-default port and any scheme but https.
        assertTrue(PlatformApiProfile.isTrustedHttpsBaseUrl("https://platform.example/api/v1/"));
        assertFalse(PlatformApiProfile.isTrustedHttpsBaseUrl("https://platform.example:8443/api/v1"));
        assertFalse(PlatformApiProfile.isTrustedHttpsBaseUrl("https://platform.example/api/v1?x=1"));
        assertFalse(PlatformApiProfile.isTrustedHttpsBaseUrl("https://platform.example/api/v2"));
        assertTrue(PlatformApiProfile.isTrustedPulseGravWebUrl("https://platform.example/download"));
        assertFalse(PlatformApiProfile.isTrustedPulseGravWebUrl("https://user@platform.example/"));
        assertFalse(PlatformApiProfile.isTrustedPulseGravWebUrl("https://platform.example.evil/"));
        assertTrue(PlatformApiProfile.isTrustedHttpsDownloadUrl("https://cdn.example/a.apk"));
        assertFalse(PlatformApiProfile.isTrustedHttpsDownloadUrl("https://cdn.example:444/a.apk"));
        assertFalse(PlatformApiProfile.isTrustedHttpsDownloadUrl("ftp://cdn.example/a.apk"));
    }
}
