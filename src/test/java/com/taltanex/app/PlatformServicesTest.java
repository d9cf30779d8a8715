/*
 * Drives the running app against a local platform server and asserts through the state that server
 * records: its config requests, registrations, consent records, diagnostics and event batches.
 * PlatformTestCase restarts the server after each test, so each test starts with a server holding
 * no tokens and default settings. The tests cover the first-start event sequence and the consent
 * switches on the privacy screen. They also cover the support mail, crash reporting across a
 * process restart, a slow registration that must not block, and how 503, 401 and 403 replies are
 * handled. Most steps poll with waitUntil because sending happens off the main thread.
 */
package com.taltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Consent, telemetry and diagnostics against the platform stand-in. */
public class PlatformServicesTest extends PlatformTestCase {
    /**
     * Reaches the privacy screen through menu item 2, dismisses the dialog that follows with its
     * negative button, and starts the activity MainActivity launched; it depends on that menu
     * order.
     */
    static PlatformServicesActivity openPrivacy(MainActivity activity) throws Exception {
        chooseMenuItem(activity, 2);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        return start(PlatformServicesActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    private static PlatformTelemetryManager telemetry() {
        return PlatformTelemetryManager.get(app());
    }

    /**
     * Reads the retry counter straight from the queue table, for the first telemetry row only; -1
     * means nothing is queued. The try-with-resources closes both the cursor and the queue.
     */
    private static int attemptsOfQueuedTelemetry() {
        try (PlatformEventQueue queue = new PlatformEventQueue(app());
             android.database.Cursor cursor = queue.getReadableDatabase().rawQuery(
                     "SELECT attempts FROM platform_queue WHERE kind=?", new String[] {"telemetry"})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    @Test
    public void firstStartRegistersStartsASessionAndSendsFeatureUse() throws Exception {
        MainActivity activity = startMain();
        waitUntil(() -> serverHasEvent("app_started", null));
        JSONObject state = state();
        // A first start makes exactly one config request and one registration.
        assertEquals(1, state.getInt("configRequests"));
        assertEquals(1, state.getJSONArray("registrations").length());
        assertTrue(serverHasEvent("first_launch", null));
        // Clicking the "扫描" control must reach the server as a feature_used event with code
        // scan.capture.
        click(activity, "扫描");
        waitUntil(() -> serverHasEvent("feature_used", "scan.capture"));
        // The last activity gone ends the session.
        main.pause().stop().destroy();
        waitUntil(() -> serverHasEvent("app_stopped", null));
    }

    @Test
    public void consentSwitchesTellTheServerAndStopOrResumeSending() throws Exception {
        MainActivity activity = startMain();
        waitUntil(() -> serverHasEvent("app_started", null));
        PlatformServicesActivity screen = openPrivacy(activity);
        // The status text must report a pending count of any size, since what is still queued at
        // this point varies.
        assertTrue(screenText(screen).matches("(?s).*已启用用户选择的数据服务，待发送 \\d+ 项。.*"));
        assertTrue(screenText(screen).contains("隐私政策版本：2026-08-30"));

        click(screen, "匿名统计：功能使用次数与运行时长");
        click(screen, "诊断：崩溃与错误报告（已去除个人信息）");
        // Turning both switches off sends a consent record; the test waits until the server holds
        // two records and checks the second has both flags off.
        waitUntil(() -> state().getJSONArray("consents").length() == 2);
        JSONArray consents = state().getJSONArray("consents");
        assertFalse(consents.getJSONObject(1).getBoolean("telemetry"));
        assertFalse(consents.getJSONObject(1).getBoolean("diagnostics"));
        assertTrue(screenText(screen).contains("匿名统计和诊断均已关闭。更新检查仍可独立使用。"));
        // With consent off nothing stays queued, and a new event is dropped instead of being
        // queued.
        assertEquals(0, telemetry().pendingItemCount());
        telemetry().recordFeatureUsed("document.preview", "success");
        assertEquals(0, telemetry().pendingItemCount());

        click(screen, "匿名统计：功能使用次数与运行时长");
        // Turning telemetry back on produces a third consent record, and events flow to the server
        // again.
        waitUntil(() -> "设置已保存并同步".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(state().getJSONArray("consents").getJSONObject(2).getBoolean("telemetry"));
        telemetry().recordFeatureUsed("document.preview", "success");
        waitUntil(() -> serverHasEvent("feature_used", "document.preview"));
    }

    @Test
    public void contactSupportDraftsAMailToTheServersAddress() throws Exception {
        MainActivity activity = startMain();
        // The support address comes from the remote config, so the test waits for it before
        // opening the screen.
        waitUntil(() -> telemetry().supportEmail() != null);
        PlatformServicesActivity screen = openPrivacy(activity);
        click(screen, "联系支持");
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail goes to the address the server configured, with the app's version in the
        // subject.
        assertEquals("support@platform.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("0.6.0-preview.1"));

        // Removing the key and restarting makes a second config request that carries no address,
        // after which the manager's address is null.
        setting("supportEmail", "");
        PlatformTelemetryManager restarted = restartProcess();
        waitUntil(() -> state().getInt("configRequests") == 2 && restarted.supportEmail() == null);
        // The screen opened before the restart is reused; its click reads the manager's current,
        // now empty, address and shows a toast instead of a mail.
        click(screen, "联系支持");
        assertEquals("支持邮箱尚未配置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashIsReportedMaskedAndTheNextStartTellsItRecovered() throws Exception {
        startMain();
        waitUntil(() -> serverHasEvent("app_started", null));
        // Calls the installed default handler directly, so the crash path runs without killing the
        // test thread; the message holds an email and a phone number that must not leave the
        // device.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("upload failed for wang@example.com, phone 138 0013 8000"));
        restartProcess();
        // The report reaches the server only after a restart.
        waitUntil(() -> state().getJSONArray("diagnostics").length() == 1);
        JSONObject report = state().getJSONArray("diagnostics").getJSONObject(0);
        assertEquals("unhandled_exception", report.getString("type"));
        assertEquals("critical", report.getString("severity"));
        String sent = report.toString();
        assertTrue(sent, report.getString("message").contains("[email]"));
        // The raw email and phone number must appear nowhere in the sent report, not just outside
        // the message field.
        assertFalse(sent, sent.contains("wang@example.com") || sent.contains("138 0013 8000"));
        // The start after the crash also tells the server it recovered.
        waitUntil(() -> events().toString().contains("\"recoveredAfterCrash\":true"));
    }

    @Test
    public void aSlowRegistrationNeverHoldsUpTheMainThread() throws Exception {
        startMain();
        waitUntil(() -> serverHasEvent("app_started", null));
        // Clearing the registration forces the restarted process to register again, against a
        // server told to delay registration by 2 s.
        new PlatformStateStore(app()).clearRegistration();
        setting("registerDelayMs", "2000");
        PlatformTelemetryManager restarted = restartProcess();
        // Waits long enough that registration is under way but still far from done.
        Thread.sleep(500);
        long before = System.nanoTime();
        restarted.onApplicationBackground();
        // Going to the background must return within 1 s even though registration is still
        // pending.
        assertTrue(System.nanoTime() - before < 1_000_000_000L);
    }

    @Test
    public void serverRefusalsReregisterTurnConsentOffOrReschedule() throws Exception {
        startMain();
        waitUntil(() -> serverHasEvent("app_started", null));
        PlatformStateStore store = new PlatformStateStore(app());

        // 503: the batch stays queued for a later attempt.
        setting("failStatus", "503");
        telemetry().recordFeatureUsed("scan.import", "success");
        // After a 503 the item stays queued with one attempt counted and has not reached the
        // server.
        waitUntil(() -> telemetry().pendingItemCount() == 1 && attemptsOfQueuedTelemetry() == 1);
        assertFalse(serverHasEvent("feature_used", "scan.import"));

        // 401 from a server that forgot the token: the registration is dropped, and the next
        // start registers again.
        String token = store.installationToken();
        // The restarted server knows no tokens and is back on default settings, so the failStatus
        // of 503 no longer applies and the next send gets a 401.
        restartServer();
        telemetry().recordFeatureUsed("scan.edit", "success");
        waitUntil(() -> store.installationToken() == null);
        restartProcess();
        // The fresh server holds one registration, which the next start made, and the token it
        // issued differs from the old one.
        waitUntil(() -> state().getJSONArray("registrations").length() == 1 && store.installationToken() != null);
        assertNotEquals(token, store.installationToken());

        // 403: the server no longer holds consent, so telemetry consent turns off.
        waitUntil(() -> serverHasEvent("app_started", null));
        // Once the server no longer holds consent, a send is refused; the app turns telemetry
        // consent off and empties the telemetry queue.
        setting("revokeConsent", "true");
        telemetry().recordFeatureUsed("scan.save", "success");
        waitUntil(() -> !telemetry().telemetryConsent());
        assertEquals(0, new PlatformEventQueue(app()).count("telemetry"));
    }
}
