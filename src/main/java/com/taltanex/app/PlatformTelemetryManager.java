package com.taltanex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlatformTelemetryManager {
    private static final int TRANSIENT_FAILURES_BEFORE_COOLDOWN = 5;
    private static final long NETWORK_COOLDOWN_MS = 5 * 60_000L;
    private static final int PRIORITY_NORMAL = 10;
    private static final int PRIORITY_HIGH = 100;
    private static final long TOKEN_RENEWAL_LEAD_SECONDS = 7 * 24 * 60 * 60;
    private static PlatformTelemetryManager instance;

    private final Context context;
    private final PlatformApiProfile profile;
    private final PlatformStateStore stateStore;
    private final PlatformEventQueue queue;
    private final PlatformApiClient apiClient;
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger sequence = new AtomicInteger();
    private final Random random = new Random();
    private final boolean legalContractValid;

    private ScheduledFuture<?> heartbeatFuture;
    private boolean remoteDiagnosticEnabled;
    private double telemetrySampleRate = 1.0;
    private int consecutiveTransientFailures;
    private long networkCooldownUntil;
    private String sessionId;
    private long sessionStartedAt;
    private long foregroundStartedAt;
    private long foregroundDurationMs;
    private boolean foreground;
    private boolean registrationInFlight;
    private boolean registrationAttemptedThisProcess;

    static synchronized PlatformTelemetryManager initialize(Context context) {
        if (instance == null) {
            instance = new PlatformTelemetryManager(context.getApplicationContext());
            instance.initializeAsync();
        }
        return instance;
    }

    static PlatformTelemetryManager get(Context context) {
        return initialize(context);
    }

    private PlatformTelemetryManager(Context context) {
        this.context = context;
        profile = PlatformApiProfile.current();
        stateStore = new PlatformStateStore(context);
        queue = new PlatformEventQueue(context);
        apiClient = new PlatformApiClient(profile);
        legalContractValid = validateLegalContract(context);
        if (!stateStore.initializeDefaultConsent(profile.policyVersion)
                && stateStore.invalidateConsentForPolicy(profile.policyVersion)) {
            queue.clearKind(PlatformEventQueue.KIND_TELEMETRY);
            queue.clearKind(PlatformEventQueue.KIND_DIAGNOSTIC);
        }
        remoteDiagnosticEnabled = stateStore.diagnosticSummaryEnabled();
        telemetrySampleRate = stateStore.telemetrySampleRate();
    }

    private void initializeAsync() {
        if (!profile.isClientApiConfigured()) {
            return;
        }
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                refreshRemoteConfig();
                if (hasAnyConsent()) {
                    ensureRegisteredAndStartSession();
                }
            }
        });
    }

    boolean isClientApiConfigured() {
        return profile.isClientApiConfigured();
    }

    boolean isConsentCollectionAvailable() {
        return legalContractValid && profile.isConsentCollectionAvailable();
    }

    boolean telemetryConsent() {
        return isCurrentPolicyConsent() && stateStore.telemetryConsent();
    }

    boolean diagnosticsConsent() {
        return isCurrentPolicyConsent() && stateStore.diagnosticsConsent();
    }

    String policyVersion() {
        return profile.policyVersion;
    }

    String supportEmail() {
        String address = stateStore.supportEmail();
        if (!PlatformApiProfile.isValidSupportEmail(address)) {
            return null;
        }
        return address;
    }

    int pendingItemCount() {
        return queue.count(PlatformEventQueue.KIND_TELEMETRY)
                + queue.count(PlatformEventQueue.KIND_DIAGNOSTIC);
    }

    String serviceStatusText() {
        if (!profile.isClientApiConfigured()) {
            return "当前构建未启用 PulseGrav 客户端 API，不会发送任何平台数据。";
        }
        if (!legalContractValid) {
            return "内置法律信息与当前构建不一致，数据服务保持关闭。";
        }
        if (!profile.isConsentCollectionAvailable()) {
            return "尚未配置正式隐私政策版本，匿名统计与诊断保持关闭。";
        }
        if (!hasAnyConsent()) {
            return "匿名统计和诊断均已关闭。更新检查仍可独立使用。";
        }
        return "已启用用户选择的数据服务，待发送 " + pendingItemCount() + " 项。";
    }

    void updateConsent(final boolean telemetry, final boolean diagnostics,
                       final ConsentCallback callback) {
        if ((telemetry || diagnostics) && !isConsentCollectionAvailable()) {
            postConsentResult(callback, false, "正式隐私政策尚未配置，不能启用数据发送");
            return;
        }
        stateStore.saveConsent(telemetry, diagnostics,
                telemetry || diagnostics ? profile.policyVersion : stateStore.policyVersion());
        if (!telemetry) {
            queue.clearKind(PlatformEventQueue.KIND_TELEMETRY);
            cancelHeartbeat();
            resetSessionWithoutEvent();
        }
        if (!diagnostics) {
            queue.clearKind(PlatformEventQueue.KIND_DIAGNOSTIC);
        }
        if (!profile.isClientApiConfigured()) {
            postConsentResult(callback, true, "设置已保存在本机");
            return;
        }
        networkExecutor.execute(new ConsentUpdateTask(telemetry, diagnostics, callback));
    }

    void recordFeatureUsed(String featureCodeValue, String result) {
        if (!profile.isAllowedFeatureCode(featureCodeValue) || !canRecordTelemetry()
                || !isSampledInstallation()) {
            return;
        }
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("featureCode", featureCodeValue);
            attributes.put("result", normalizeResult(result));
            enqueueTelemetryEvent("feature_used", attributes, PRIORITY_NORMAL);
            requestFlush();
        } catch (JSONException ignored) {
            // The event is dropped if it cannot be serialized.
        }
    }

    void recordHandledError(String module, String errorCode, String operation) {
        if (!canRecordTelemetry()) {
            return;
        }
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("module", normalizeCode(module));
            attributes.put("errorCode", normalizeCode(errorCode));
            attributes.put("operation", normalizeCode(operation));
            enqueueTelemetryEvent("handled_error", attributes, PRIORITY_HIGH);
            requestFlush();
        } catch (JSONException ignored) {
            // The event is dropped if it cannot be serialized.
        }
    }

    void recordUpdateStarted(String targetVersion, String distributionMode) {
        if (!canRecordTelemetry() || !isThreePartVersion(targetVersion)) {
            return;
        }
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("fromVersion", profile.appVersion);
            attributes.put("toVersion", targetVersion);
            attributes.put("updateMode", normalizeCode(distributionMode));
            enqueueTelemetryEvent("update_started", attributes, PRIORITY_NORMAL);
            requestFlush();
        } catch (JSONException ignored) {
            // The event is dropped if it cannot be serialized.
        }
    }

    void recordUpdateCompleted(String fromVersion, String toVersion, String result,
                               String errorCode) {
        if (!canRecordTelemetry() || !isThreePartVersion(fromVersion)
                || !isThreePartVersion(toVersion)) {
            return;
        }
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("fromVersion", fromVersion);
            attributes.put("toVersion", toVersion);
            attributes.put("result", normalizeResult(result));
            if (errorCode != null && !errorCode.isEmpty()) {
                attributes.put("errorCode", normalizeCode(errorCode));
            }
            enqueueTelemetryEvent("update_completed", attributes, PRIORITY_HIGH);
            requestFlush();
        } catch (JSONException ignored) {
            // The event is dropped if it cannot be serialized.
        }
    }

    void reportBusinessError(String module, String code, String message) {
        reportDiagnostic(module, code, message, "", "business_error", "error");
    }

    void reportDiagnostic(String module, String code, String message, String stackTrace,
                          String type, String severity) {
        if (!profile.isClientApiConfigured() || !diagnosticsConsent()
                || !remoteDiagnosticEnabled || !isDiagnosticType(type)
                || !isDiagnosticSeverity(severity)) {
            return;
        }
        String reportId = UUID.randomUUID().toString();
        try {
            JSONObject payload = new JSONObject();
            payload.put("reportId", reportId);
            payload.put("productId", profile.productId);
            payload.put("appVersion", profile.appVersion);
            payload.put("sessionId", sessionId == null ? JSONObject.NULL : sessionId);
            payload.put("type", type);
            payload.put("severity", severity);
            payload.put("occurredAt", PlatformTime.utcNow());
            payload.put("module", normalizeCode(module));
            payload.put("errorCode", normalizeCode(code));
            payload.put("message", SensitiveDataSanitizer.sanitizeMessage(message));
            String safeStack = SensitiveDataSanitizer.sanitizeStackTrace(stackTrace);
            if (!safeStack.isEmpty()) {
                payload.put("stackTrace", safeStack);
            }
            JSONObject environment = new JSONObject();
            environment.put("platform", profile.platform);
            environment.put("platformVersion", profile.platformVersion());
            environment.put("arch", profile.architecture);
            environment.put("locale", profile.localeTag());
            payload.put("environment", environment);
            queue.enqueue(reportId, PlatformEventQueue.KIND_DIAGNOSTIC, payload.toString(),
                    PRIORITY_HIGH, stateStore.maxQueueItems());
            requestFlush();
        } catch (JSONException ignored) {
            // The report is dropped if it cannot be serialized.
        }
    }

    void checkForUpdates(final UpdateCallback callback) {
        if (!profile.isClientApiConfigured()) {
            postUpdateResult(callback,
                    UpdateResult.unavailable("当前构建尚未启用平台更新服务"));
            return;
        }
        networkExecutor.execute(new UpdateCheckTask(callback));
    }

    void resolveDownload(String version, String provider, DownloadCallback callback) {
        if (!profile.isClientApiConfigured()) {
            postDownloadResult(callback,
                    DownloadResult.unavailable("当前构建尚未启用平台下载服务"));
            return;
        }
        if (!isThreePartVersion(version) || !isOptionalProviderValid(provider)) {
            postDownloadResult(callback, DownloadResult.unavailable("下载参数无效"));
            return;
        }
        networkExecutor.execute(new DownloadResolveTask(version, provider, callback));
    }

    PlatformSupportEmailDraft composeSupportEmail(String subject, String description,
                                                  String reproductionSteps) {
        String address = supportEmail();
        if (address == null) {
            return PlatformSupportEmailDraft.unavailable("支持邮箱尚未配置");
        }
        String safeSubject = normalizeMailSubject(subject);
        String fullSubject = "[TaltaNex " + profile.appVersion + "][问题反馈]"
                + (safeSubject.isEmpty() ? "" : " " + safeSubject);
        StringBuilder body = new StringBuilder()
                .append("产品：TaltaNex（PGScanner）\n")
                .append("版本：").append(profile.appVersion).append('\n')
                .append("系统：Android ").append(profile.platformVersion()).append(' ')
                .append(profile.architecture).append('\n')
                .append("问题类型：功能异常 / 崩溃 / 性能 / 建议\n\n")
                .append("问题描述：\n").append(boundedMailText(description)).append("\n\n")
                .append("复现步骤：\n").append(boundedMailText(reproductionSteps)).append("\n\n")
                .append("是否允许联系：由用户自行决定\n");
        return PlatformSupportEmailDraft.available(address, fullSubject, body.toString());
    }

    synchronized void onApplicationForeground() {
        if (!foreground) {
            foreground = true;
            foregroundStartedAt = SystemClock.elapsedRealtime();
        }
        if (canRecordTelemetry()) {
            scheduleNextHeartbeat(2);
        }
    }

    synchronized void onApplicationBackground() {
        if (foreground) {
            foregroundDurationMs += Math.max(0L, SystemClock.elapsedRealtime() - foregroundStartedAt);
            foreground = false;
        }
        if (canRecordTelemetry()) {
            scheduleNextHeartbeat(Math.min(30, stateStore.heartbeatIntervalSec()));
        }
    }

    void markCrashDetected() {
        stateStore.markCrashPending();
    }

    synchronized void finishSession() {
        if (!canRecordTelemetry() || sessionId == null) {
            return;
        }
        long total = Math.max(0L, (SystemClock.elapsedRealtime() - sessionStartedAt) / 1000L);
        long foregroundSec = currentForegroundDurationMs() / 1000L;
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("reason", "normal");
            attributes.put("totalDurationSec", total);
            attributes.put("foregroundDurationSec", Math.min(total, foregroundSec));
            enqueueTelemetryEvent("app_stopped", attributes, PRIORITY_HIGH);
            requestFlush();
        } catch (JSONException ignored) {
            // The event is dropped if it cannot be serialized.
        }
        cancelHeartbeat();
        sessionId = null;
        foregroundDurationMs = 0L;
        foregroundStartedAt = 0L;
        sessionStartedAt = 0L;
    }

    private synchronized void resetSessionWithoutEvent() {
        cancelHeartbeatLocked();
        sessionId = null;
        foregroundDurationMs = 0L;
        foregroundStartedAt = 0L;
        sessionStartedAt = 0L;
    }

    private void refreshRemoteConfig() {
        PlatformApiClient.Response response = apiClient.fetchClientConfig();
        if (!response.isSuccessful()) {
            return;
        }
        JSONObject data = response.data;
        remoteDiagnosticEnabled = data.optBoolean("diagnosticSummaryEnabled", false);
        telemetrySampleRate = clampSampleRate(data.optDouble("telemetrySampleRate", 0.0d));
        String supportEmail = nullIfEmpty(data.optString("supportEmail", ""));
        if (!PlatformApiProfile.isValidSupportEmail(supportEmail)) {
            supportEmail = null;
        }
        stateStore.saveRemoteConfig(data.optString("configVersion", ""), supportEmail,
                data.optInt("heartbeatIntervalSec", 120), remoteDiagnosticEnabled,
                telemetrySampleRate);
    }

    private void ensureRegisteredAndStartSession() {
        String existingToken = stateStore.installationToken();
        String existingId = stateStore.installationId();
        if (existingToken == null || existingId == null || isTokenExpiringSoon()) {
            // A failed renewal still leaves a stored token to carry on with.
            if (!registerInstallation() && (existingToken == null || existingId == null)) {
                return;
            }
        }
        if (telemetryConsent()) {
            ensureSessionStarted();
            flushPendingData();
            scheduleNextHeartbeat(2);
        } else if (diagnosticsConsent()) {
            flushPendingData();
        }
    }

    private boolean registerInstallation() {
        if (registrationInFlight || registrationAttemptedThisProcess
                || !hasAnyConsent() || !isConsentCollectionAvailable()) {
            return false;
        }
        registrationInFlight = true;
        registrationAttemptedThisProcess = true;
        try {
            JSONObject body = buildRegistrationBody();
            PlatformApiClient.Response response = apiClient.register(body);
            if (!response.isSuccessful()) {
                return false;
            }
            JSONObject data = response.data;
            String installationId = data.optString("installationId", "");
            String token = data.optString("installationToken", "");
            String expiresAt = data.optString("tokenExpiresAt", "");
            if (installationId.isEmpty() || token.isEmpty() || expiresAt.isEmpty()
                    || !stateStore.saveRegistration(installationId, token, expiresAt,
                    data.optInt("heartbeatIntervalSec", 120),
                    data.optInt("maxOfflineQueueItems", 500))) {
                return false;
            }
            remoteDiagnosticEnabled = data.optBoolean("diagnosticSummaryEnabled", false);
            telemetrySampleRate = clampSampleRate(data.optDouble("telemetrySampleRate", 0.0d));
            String supportEmail = nullIfEmpty(data.optString("supportEmail", ""));
            if (!PlatformApiProfile.isValidSupportEmail(supportEmail)) {
                supportEmail = null;
            }
            stateStore.saveRemoteConfig(stateStore.configVersion(), supportEmail,
                    data.optInt("heartbeatIntervalSec", 120), remoteDiagnosticEnabled,
                    telemetrySampleRate);
            return true;
        } catch (JSONException ignored) {
            return false;
        } finally {
            registrationInFlight = false;
        }
    }

    private JSONObject buildRegistrationBody() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("productId", profile.productId);
        root.put("anonymousId", stateStore.getOrCreateAnonymousId());
        root.put("appVersion", profile.appVersion);
        root.put("platform", profile.platform);
        root.put("platformVersion", profile.platformVersion());
        root.put("arch", profile.architecture);
        root.put("locale", profile.localeTag());
        root.put("distributionChannel", profile.distributionChannel);
        JSONObject consent = new JSONObject();
        consent.put("telemetry", telemetryConsent());
        consent.put("diagnostics", diagnosticsConsent());
        consent.put("policyVersion", profile.policyVersion);
        root.put("consent", consent);
        return root;
    }

    private synchronized void ensureSessionStarted() {
        if (sessionId != null || !telemetryConsent()) {
            return;
        }
        sessionId = UUID.randomUUID().toString();
        sessionStartedAt = SystemClock.elapsedRealtime();
        foregroundStartedAt = sessionStartedAt;
        foregroundDurationMs = 0L;
        foreground = true;
        sequence.set(0);
        boolean crashPending = stateStore.consumeCrashPending();
        String previousVersion = stateStore.lastAppVersion();
        stateStore.rememberAppVersion(profile.appVersion);
        try {
            if (!stateStore.firstLaunchQueued()) {
                JSONObject firstLaunch = new JSONObject();
                firstLaunch.put("distributionChannel", profile.distributionChannel);
                firstLaunch.put("installType", "app-install");
                enqueueTelemetryEvent("first_launch", firstLaunch, PRIORITY_HIGH);
                stateStore.markFirstLaunchQueued();
            }
            JSONObject started = new JSONObject();
            started.put("launchType", "user");
            if (!previousVersion.isEmpty()) {
                started.put("previousVersion", previousVersion);
            }
            started.put("recoveredAfterCrash", crashPending);
            enqueueTelemetryEvent("app_started", started, PRIORITY_HIGH);
        } catch (JSONException ignored) {
            // The events are dropped if they cannot be serialized.
        }
    }

    private void enqueueTelemetryEvent(String eventType, JSONObject attributes, int priority)
            throws JSONException {
        String eventId = UUID.randomUUID().toString();
        JSONObject event = new JSONObject();
        event.put("eventId", eventId);
        event.put("type", eventType);
        event.put("sessionId", sessionId == null ? JSONObject.NULL : sessionId);
        event.put("occurredAt", PlatformTime.utcNow());
        event.put("sequence", Math.max(0, sequence.incrementAndGet()));
        event.put("attributes", attributes);
        queue.enqueue(eventId, PlatformEventQueue.KIND_TELEMETRY, event.toString(),
                priority, stateStore.maxQueueItems());
    }

    private void requestFlush() {
        if (!profile.isClientApiConfigured() || isNetworkCoolingDown()) {
            return;
        }
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                flushPendingData();
            }
        });
    }

    private void flushPendingData() {
        if (telemetryConsent()) {
            flushTelemetryBatch();
        }
        if (diagnosticsConsent() && remoteDiagnosticEnabled) {
            flushOneDiagnostic();
        }
    }

    private void flushTelemetryBatch() {
        String token = stateStore.installationToken();
        if (token == null) {
            ensureRegisteredAndStartSession();
            return;
        }
        List<PlatformEventQueue.Entry> entries = queue.takeReady(
                PlatformEventQueue.KIND_TELEMETRY, 50, System.currentTimeMillis());
        if (entries.isEmpty()) {
            return;
        }
        try {
            JSONArray events = new JSONArray();
            for (PlatformEventQueue.Entry entry : entries) {
                events.put(new JSONObject(entry.payload));
            }
            JSONObject body = new JSONObject();
            body.put("events", events);
            PlatformApiClient.Response response = apiClient.sendTelemetry(body, token);
            handleQueueResponse(entries, response, PlatformEventQueue.KIND_TELEMETRY);
        } catch (JSONException ignored) {
            queue.discard(entries);
        }
    }

    private void flushOneDiagnostic() {
        String token = stateStore.installationToken();
        if (token == null) {
            ensureRegisteredAndStartSession();
            return;
        }
        List<PlatformEventQueue.Entry> entries = queue.takeReady(
                PlatformEventQueue.KIND_DIAGNOSTIC, 1, System.currentTimeMillis());
        if (entries.isEmpty()) {
            return;
        }
        try {
            JSONObject body = new JSONObject(entries.get(0).payload);
            PlatformApiClient.Response response = apiClient.sendDiagnostic(body, token);
            handleQueueResponse(entries, response, PlatformEventQueue.KIND_DIAGNOSTIC);
        } catch (JSONException ignored) {
            queue.discard(entries);
        }
    }

    private void handleQueueResponse(List<PlatformEventQueue.Entry> entries,
                                     PlatformApiClient.Response response, String kind) {
        if (response.isSuccessful()) {
            recordNetworkSuccess();
            queue.acknowledge(entries);
            return;
        }
        if (response.isAuthenticationFailure()) {
            queue.reschedule(entries, System.currentTimeMillis() + 15_000L);
            stateStore.clearRegistration();
            registerInstallation();
            return;
        }
        if (response.statusCode == 403) {
            queue.clearKind(kind);
            if (PlatformEventQueue.KIND_TELEMETRY.equals(kind)) {
                stateStore.saveConsent(false, diagnosticsConsent(), stateStore.policyVersion());
                cancelHeartbeat();
            } else {
                stateStore.saveConsent(telemetryConsent(), false, stateStore.policyVersion());
            }
            return;
        }
        if (response.statusCode == 400 || response.statusCode == 404) {
            queue.discard(entries);
            return;
        }
        if (!response.isRetryable()) {
            queue.discard(entries);
            return;
        }
        recordTransientFailure();
        queue.reschedule(entries, calculateNextAttempt(entries, response.retryAfterSeconds));
    }

    private long calculateNextAttempt(List<PlatformEventQueue.Entry> entries, int retryAfter) {
        if (retryAfter > 0) {
            return System.currentTimeMillis() + 1_000L * retryAfter;
        }
        int attempts = 0;
        for (PlatformEventQueue.Entry entry : entries) {
            attempts = Math.max(attempts, entry.attempts);
        }
        int[] delays = {5, 15, 30, 60, 120, 300};
        int delay = delays[Math.min(attempts, delays.length - 1)];
        delay += random.nextInt(Math.max(1, delay / 3 + 1));
        return System.currentTimeMillis() + delay * 1_000L;
    }

    private synchronized void scheduleNextHeartbeat(int seconds) {
        cancelHeartbeatLocked();
        if (!canRecordTelemetry() || sessionId == null) {
            return;
        }
        int safeSeconds = Math.max(1, seconds);
        int jitter = Math.max(1, safeSeconds / 10);
        int actual = safeSeconds + random.nextInt(jitter * 2 + 1) - jitter;
        actual = Math.max(1, actual);
        heartbeatFuture = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                networkExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        sendHeartbeat();
                    }
                });
            }
        }, actual, TimeUnit.SECONDS);
    }

    private void sendHeartbeat() {
        if (!canRecordTelemetry() || sessionId == null) {
            return;
        }
        if (isNetworkCoolingDown()) {
            long remaining = Math.max(1_000L, networkCooldownUntil - System.currentTimeMillis());
            scheduleNextHeartbeat((int) Math.min(Integer.MAX_VALUE, remaining / 1_000L));
            return;
        }
        String token = stateStore.installationToken();
        if (token == null) {
            ensureRegisteredAndStartSession();
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("sessionId", sessionId);
            body.put("sequence", Math.max(0, sequence.incrementAndGet()));
            body.put("appVersion", profile.appVersion);
            body.put("state", foreground ? "foreground" : "background");
            body.put("occurredAt", PlatformTime.utcNow());
            PlatformApiClient.Response response = apiClient.sendHeartbeat(body, token);
            if (response.isSuccessful()) {
                recordNetworkSuccess();
                flushPendingData();
            } else if (response.isRetryable()) {
                recordTransientFailure();
            }
            if (response.isAuthenticationFailure()) {
                stateStore.clearRegistration();
                registerInstallation();
            }
            int nextSeconds = response.isSuccessful()
                    ? response.data.optInt("nextHeartbeatSec", stateStore.heartbeatIntervalSec())
                    : stateStore.heartbeatIntervalSec();
            scheduleNextHeartbeat(nextSeconds);
        } catch (JSONException ignored) {
            scheduleNextHeartbeat(stateStore.heartbeatIntervalSec());
        }
    }

    private synchronized void cancelHeartbeat() {
        cancelHeartbeatLocked();
    }

    private void cancelHeartbeatLocked() {
        if (heartbeatFuture != null) {
            heartbeatFuture.cancel(false);
            heartbeatFuture = null;
        }
    }

    private boolean hasAnyConsent() {
        return telemetryConsent() || diagnosticsConsent();
    }

    private boolean canRecordTelemetry() {
        return profile.isClientApiConfigured() && telemetryConsent();
    }

    private boolean isCurrentPolicyConsent() {
        return isConsentCollectionAvailable()
                && profile.policyVersion.equals(stateStore.policyVersion());
    }

    private static boolean validateLegalContract(Context context) {
        try {
            PlatformLegalInformation.load(context);
            return true;
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    private synchronized boolean isNetworkCoolingDown() {
        return System.currentTimeMillis() < networkCooldownUntil;
    }

    private synchronized void recordNetworkSuccess() {
        consecutiveTransientFailures = 0;
        networkCooldownUntil = 0L;
    }

    private synchronized void recordTransientFailure() {
        consecutiveTransientFailures++;
        if (consecutiveTransientFailures >= TRANSIENT_FAILURES_BEFORE_COOLDOWN) {
            networkCooldownUntil = System.currentTimeMillis() + NETWORK_COOLDOWN_MS;
            consecutiveTransientFailures = 0;
        }
    }

    private boolean isSampledInstallation() {
        if (telemetrySampleRate >= 1.0d) {
            return true;
        }
        if (telemetrySampleRate <= 0.0d) {
            return false;
        }
        String anonymousId = stateStore.getOrCreateAnonymousId();
        long bucket = Integer.toUnsignedLong(anonymousId.hashCode()) % 10_000L;
        return bucket / 10_000.0d < telemetrySampleRate;
    }

    private synchronized long currentForegroundDurationMs() {
        if (!foreground) {
            return foregroundDurationMs;
        }
        return foregroundDurationMs
                + Math.max(0L, SystemClock.elapsedRealtime() - foregroundStartedAt);
    }

    private static double clampSampleRate(double value) {
        return Math.max(0.0d, Math.min(1.0d, value));
    }

    private static String normalizeResult(String result) {
        return "failure".equals(result) ? "failure" : "success";
    }

    private static String normalizeCode(String value) {
        if (value == null) {
            return "unknown";
        }
        String safe = value.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.substring(0, Math.min(128, safe.length()));
    }

    private static String nullIfEmpty(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private boolean isTokenExpiringSoon() {
        String expiresAt = stateStore.tokenExpiresAt();
        if (expiresAt == null || expiresAt.isEmpty()) {
            return true;
        }
        try {
            long threshold = Instant.now().getEpochSecond() + TOKEN_RENEWAL_LEAD_SECONDS;
            return Instant.parse(expiresAt).getEpochSecond() <= threshold;
        } catch (DateTimeParseException ignored) {
            return true;
        }
    }

    private static boolean isThreePartVersion(String value) {
        return value != null && value.matches(
                "[0-9]+\\.[0-9]+\\.[0-9]+(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?");
    }

    private static boolean isDiagnosticType(String value) {
        return "unhandled_exception".equals(value) || "native_crash_summary".equals(value)
                || "performance".equals(value) || "business_error".equals(value);
    }

    private static boolean isDiagnosticSeverity(String value) {
        return "warning".equals(value) || "error".equals(value) || "critical".equals(value);
    }

    private static boolean isOptionalProviderValid(String provider) {
        return provider == null || provider.isEmpty()
                || provider.matches("[A-Za-z0-9._-]{1,32}");
    }

    private static boolean isSafeFilename(String filename) {
        if (filename == null || filename.isEmpty() || filename.length() > 255
                || filename.indexOf('/') >= 0 || filename.indexOf('\\') >= 0) {
            return false;
        }
        for (int index = 0; index < filename.length(); index++) {
            if (filename.charAt(index) < 0x20) {
                return false;
            }
        }
        return true;
    }

    private static String normalizeMailSubject(String subject) {
        if (subject == null) {
            return "";
        }
        String normalized = subject.replace('\r', ' ').replace('\n', ' ').trim();
        return normalized.substring(0, Math.min(80, normalized.length()));
    }

    private static String boundedMailText(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.replace("\u0000", "");
        return normalized.substring(0, Math.min(4_000, normalized.length()));
    }

    private void postConsentResult(final ConsentCallback callback,
                                   final boolean synchronizedWithServer, final String message) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(synchronizedWithServer, message);
            }
        });
    }

    private void postUpdateResult(final UpdateCallback callback, final UpdateResult result) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }

    private void postDownloadResult(final DownloadCallback callback,
                                    final DownloadResult result) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }

    private final class ConsentUpdateTask implements Runnable {
        private final boolean telemetry;
        private final boolean diagnostics;
        private final ConsentCallback callback;

        ConsentUpdateTask(boolean telemetry, boolean diagnostics, ConsentCallback callback) {
            this.telemetry = telemetry;
            this.diagnostics = diagnostics;
            this.callback = callback;
        }

        @Override
        public void run() {
            String installationId = stateStore.installationId();
            String token = stateStore.installationToken();
            if (installationId == null || token == null) {
                if (!telemetry && !diagnostics) {
                    postConsentResult(callback, true, "设置已保存在本机");
                    return;
                }
                boolean registered = registerInstallation();
                if (registered && telemetry) {
                    ensureSessionStarted();
                    flushPendingData();
                    scheduleNextHeartbeat(2);
                }
                postConsentResult(callback, registered,
                        registered ? "设置已保存并同步" : "设置已保存，服务器同步将稍后重试");
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("telemetry", telemetry);
                body.put("diagnostics", diagnostics);
                body.put("policyVersion", profile.policyVersion.isEmpty()
                        ? stateStore.policyVersion() : profile.policyVersion);
                PlatformApiClient.Response response = apiClient.updateConsent(
                        installationId, token, body);
                if (response.isAuthenticationFailure() && (telemetry || diagnostics)) {
                    stateStore.clearRegistration();
                    boolean registered = registerInstallation();
                    postConsentResult(callback, registered,
                            registered ? "设置已保存并同步" : "设置已保存，服务器同步将稍后重试");
                    return;
                }
                postConsentResult(callback, response.isSuccessful(),
                        response.isSuccessful() ? "设置已保存并同步" : "设置已保存，服务器同步将稍后重试");
                if (telemetry && response.isSuccessful()) {
                    ensureSessionStarted();
                    flushPendingData();
                }
            } catch (JSONException ignored) {
                postConsentResult(callback, false, "设置已保存，服务器同步将稍后重试");
            }
        }
    }

    private final class UpdateCheckTask implements Runnable {
        private final UpdateCallback callback;

        UpdateCheckTask(UpdateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            PlatformApiClient.Response response = apiClient.checkForUpdates();
            if (!response.isSuccessful()) {
                String message = response.statusCode == 404
                        ? "TaltaNex 尚未登记到更新服务" : "暂时无法检查更新";
                postUpdateResult(callback, UpdateResult.unavailable(message));
                return;
            }
            JSONObject data = response.data;
            if (!data.optBoolean("updateAvailable", false)) {
                postUpdateResult(callback,
                        UpdateResult.current(profile.appVersion));
                return;
            }
            String latestVersion = data.optString("latestVersion", "");
            String releaseNotesUrl = data.optString("releaseNotesUrl", "");
            String downloadPageUrl = data.optString("downloadPageUrl", "");
            if (!isThreePartVersion(latestVersion)
                    || !PlatformApiProfile.isTrustedPulseGravWebUrl(downloadPageUrl)
                    || (!releaseNotesUrl.isEmpty()
                    && !PlatformApiProfile.isTrustedPulseGravWebUrl(releaseNotesUrl))) {
                postUpdateResult(callback, UpdateResult.unavailable("更新服务返回了无效地址"));
                return;
            }
            postUpdateResult(callback, UpdateResult.available(latestVersion, releaseNotesUrl,
                    downloadPageUrl, data.optBoolean("mandatory", false)));
        }
    }

    private final class DownloadResolveTask implements Runnable {
        private final String version;
        private final String provider;
        private final DownloadCallback callback;

        DownloadResolveTask(String version, String provider, DownloadCallback callback) {
            this.version = version;
            this.provider = provider;
            this.callback = callback;
        }

        @Override
        public void run() {
            PlatformApiClient.Response response = apiClient.resolveDownload(version, provider);
            if (!response.isSuccessful()) {
                String message = response.statusCode == 409
                        && "DOWNLOAD_NOT_AVAILABLE".equals(response.errorCode)
                        ? "下载渠道待开放" : "暂时无法解析下载渠道";
                postDownloadResult(callback, DownloadResult.unavailable(message));
                return;
            }
            JSONObject data = response.data;
            String downloadUrl = data.optString("url", "");
            String filename = data.optString("filename", "");
            String sha256 = data.optString("sha256", "");
            long sizeBytes = data.optLong("sizeBytes", 0L);
            if (!PlatformApiProfile.isTrustedHttpsDownloadUrl(downloadUrl)
                    || !isSafeFilename(filename)
                    || !sha256.matches("(?i)[0-9a-f]{64}") || sizeBytes <= 0L) {
                postDownloadResult(callback, DownloadResult.unavailable("下载服务返回的数据不完整"));
                return;
            }
            postDownloadResult(callback, DownloadResult.available(
                    data.optString("provider", ""), data.optString("label", ""), downloadUrl,
                    data.optString("accessCode", ""), sha256.toLowerCase(Locale.ROOT), filename,
                    sizeBytes));
        }
    }

    interface ConsentCallback {
        void onComplete(boolean synchronizedWithServer, String message);
    }

    interface UpdateCallback {
        void onComplete(UpdateResult result);
    }

    interface DownloadCallback {
        void onComplete(DownloadResult result);
    }

    static final class UpdateResult {
        final boolean requestSucceeded;
        final boolean updateAvailable;
        final String currentVersion;
        final String latestVersion;
        final String releaseNotesUrl;
        final String downloadPageUrl;
        final boolean mandatory;
        final String message;

        private UpdateResult(boolean requestSucceeded, boolean updateAvailable,
                             String currentVersion, String latestVersion, String releaseNotesUrl,
                             String downloadPageUrl, boolean mandatory, String message) {
            this.requestSucceeded = requestSucceeded;
            this.updateAvailable = updateAvailable;
            this.currentVersion = currentVersion;
            this.latestVersion = latestVersion;
            this.releaseNotesUrl = releaseNotesUrl;
            this.downloadPageUrl = downloadPageUrl;
            this.mandatory = mandatory;
            this.message = message;
        }

        static UpdateResult unavailable(String message) {
            return new UpdateResult(false, false, PlatformApiProfile.current().appVersion,
                    "", "", "", false, message);
        }

        static UpdateResult current(String version) {
            return new UpdateResult(true, false, version, version, "", "", false,
                    "当前已是最新版本");
        }

        static UpdateResult available(String latestVersion, String releaseNotesUrl,
                                      String downloadPageUrl, boolean mandatory) {
            return new UpdateResult(true, true, PlatformApiProfile.current().appVersion,
                    latestVersion, releaseNotesUrl, downloadPageUrl, mandatory,
                    "发现新版本 " + latestVersion);
        }
    }

    static final class DownloadResult {
        final boolean available;
        final String provider;
        final String label;
        final String url;
        final String accessCode;
        final String sha256;
        final String filename;
        final long sizeBytes;
        final String message;

        private DownloadResult(boolean available, String provider, String label, String url,
                               String accessCode, String sha256, String filename,
                               long sizeBytes, String message) {
            this.available = available;
            this.provider = provider;
            this.label = label;
            this.url = url;
            this.accessCode = accessCode;
            this.sha256 = sha256;
            this.filename = filename;
            this.sizeBytes = sizeBytes;
            this.message = message;
        }

        static DownloadResult unavailable(String message) {
            return new DownloadResult(false, "", "", "", "", "", "", 0L, message);
        }

        static DownloadResult available(String provider, String label, String url,
                                        String accessCode, String sha256, String filename,
                                        long sizeBytes) {
            return new DownloadResult(true, provider, label, url, accessCode, sha256,
                    filename, sizeBytes, "下载渠道已解析");
        }
    }
}
