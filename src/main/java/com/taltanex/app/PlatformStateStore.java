/*
 * Keeps this app's platform state in one private SharedPreferences file: an anonymous id, two
 * consent flags tied to a policy version, registration details, remote configuration, the last app
 * version and a crash marker. The installation token itself is kept apart in PlatformTokenStore.
 * Every write uses commit, so each change is on disk before the method returns. Numeric getters
 * clamp stored values to lower bounds, and the read-then-write methods are synchronized on the
 * instance so two threads sharing it cannot interleave them.
 */
package com.taltanex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

final class PlatformStateStore {
    private static final String PREFERENCES = "pulsegrav_platform_state";
    private static final String KEY_ANONYMOUS_ID = "anonymous_id";
    private static final String KEY_TELEMETRY_CONSENT = "telemetry_consent";
    private static final String KEY_DIAGNOSTICS_CONSENT = "diagnostics_consent";
    private static final String KEY_POLICY_VERSION = "policy_version";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String KEY_TOKEN_EXPIRES_AT = "token_expires_at";
    private static final String KEY_FIRST_LAUNCH_QUEUED = "first_launch_queued";
    private static final String KEY_HEARTBEAT_INTERVAL = "heartbeat_interval";
    private static final String KEY_MAX_QUEUE_ITEMS = "max_queue_items";
    private static final String KEY_CONFIG_VERSION = "config_version";
    private static final String KEY_SUPPORT_EMAIL = "support_email";
    private static final String KEY_DIAGNOSTIC_SUMMARY_ENABLED = "diagnostic_summary_enabled";
    private static final String KEY_TELEMETRY_SAMPLE_RATE = "telemetry_sample_rate";
    private static final String KEY_LAST_APP_VERSION = "last_app_version";
    private static final String KEY_CRASH_PENDING = "crash_pending";

    private final SharedPreferences preferences;
    private final PlatformTokenStore tokenStore;

    PlatformStateStore(Context context) {
        Context appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        tokenStore = new PlatformTokenStore(appContext);
    }

    /**
     * Synchronized so two first calls on one instance cannot each create and store a different
     * UUID; an empty stored value counts as missing and is replaced.
     */
    synchronized String getOrCreateAnonymousId() {
        String id = preferences.getString(KEY_ANONYMOUS_ID, null);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        id = UUID.randomUUID().toString();
        // commit rather than apply, so the id is on disk before it is handed out.
        preferences.edit().putString(KEY_ANONYMOUS_ID, id).commit();
        return id;
    }

    boolean telemetryConsent() {
        return preferences.getBoolean(KEY_TELEMETRY_CONSENT, false);
    }

    boolean diagnosticsConsent() {
        return preferences.getBoolean(KEY_DIAGNOSTICS_CONSENT, false);
    }

    /**
     * An empty string means no version has been stored, which is also what saveConsent writes for
     * a null version.
     */
    String policyVersion() {
        return preferences.getString(KEY_POLICY_VERSION, "");
    }

    /**
     * Disable both persisted consent scopes when the published policy version changes.
     *
     * @return true when previous consent was cleared and the user must consent again.
     */
    synchronized boolean invalidateConsentForPolicy(String publishedPolicyVersion) {
        String storedPolicyVersion = policyVersion();
        // A null published version never equals the stored string, so it falls through and may
        // clear consent. Example: stored "3" and published "3" returns false at once; published
        // "4" with telemetry on saves both flags false with version "4" and returns true.
        if (publishedPolicyVersion != null
                && publishedPolicyVersion.equals(storedPolicyVersion)) {
            return false;
        }
        boolean hadTelemetryConsent = telemetryConsent();
        boolean hadDiagnosticsConsent = diagnosticsConsent();
        // With both flags already off nothing is written, so the old policy version stays and the
        // next call with the new version reaches this check again.
        if (!hadTelemetryConsent && !hadDiagnosticsConsent) {
            return false;
        }
        saveConsent(false, false, publishedPolicyVersion);
        return true;
    }

    /**
     * Persist the opt-out default only when this installation has not made a privacy decision.
     *
     * @return true when default consent was written.
     */
    synchronized boolean initializeDefaultConsent(String policyVersion) {
        // Any one of the three keys means a decision was stored before; saveConsent always writes
        // all three, so this method writes at most once per preferences file.
        if (preferences.contains(KEY_TELEMETRY_CONSENT)
                || preferences.contains(KEY_DIAGNOSTICS_CONSENT)
                || preferences.contains(KEY_POLICY_VERSION)) {
            return false;
        }
        saveConsent(true, true, policyVersion);
        return true;
    }

    /**
     * Flags and version go in one editor commit, so they are stored together as a single decision.
     */
    void saveConsent(boolean telemetry, boolean diagnostics, String policyVersion) {
        preferences.edit()
                .putBoolean(KEY_TELEMETRY_CONSENT, telemetry)
                .putBoolean(KEY_DIAGNOSTICS_CONSENT, diagnostics)
                .putString(KEY_POLICY_VERSION, policyVersion == null ? "" : policyVersion)
                .commit();
    }

    String installationId() {
        return preferences.getString(KEY_INSTALLATION_ID, null);
    }

    /**
     * Read the installation credential from encrypted storage.
     *
     * @return token, or null when no credential is available.
     */
    String installationToken() {
        return tokenStore.read();
    }

    String tokenExpiresAt() {
        return preferences.getString(KEY_TOKEN_EXPIRES_AT, "");
    }

    /**
     * Persist the credential before the rest of the registration details.
     *
     * @return false when the credential or the registration details could not be stored.
     */
    boolean saveRegistration(String installationId, String token, String expiresAt,
            int heartbeatIntervalSec, int maxQueueItems) {
        // The token goes first; if encrypting or writing it fails, the id, expiry and limits are
        // left untouched. If the later commit fails, the token is already stored and the method
        // still returns false.
        if (!tokenStore.store(token)) {
            return false;
        }
        return preferences.edit()
                .putString(KEY_INSTALLATION_ID, installationId)
                .putString(KEY_TOKEN_EXPIRES_AT, expiresAt)
                .putInt(KEY_HEARTBEAT_INTERVAL, heartbeatIntervalSec)
                .putInt(KEY_MAX_QUEUE_ITEMS, maxQueueItems)
                .commit();
    }

    /**
     * The heartbeat interval and queue limit from the last registration stay and keep feeding the
     * getters below.
     */
    void clearRegistration() {
        tokenStore.clear();
        preferences.edit()
                .remove(KEY_INSTALLATION_ID)
                .remove(KEY_TOKEN_EXPIRES_AT)
                .commit();
    }

    boolean firstLaunchQueued() {
        return preferences.getBoolean(KEY_FIRST_LAUNCH_QUEUED, false);
    }

    void markFirstLaunchQueued() {
        preferences.edit().putBoolean(KEY_FIRST_LAUNCH_QUEUED, true).commit();
    }

    int heartbeatIntervalSec() {
        // A missing value gives 120, and stored values below 30 read back as 30: 10 becomes 30,
        // 300 stays 300.
        return Math.max(30, preferences.getInt(KEY_HEARTBEAT_INTERVAL, 120));
    }

    int maxQueueItems() {
        // A missing value gives 500, and stored values below 50 read back as 50, so 20 becomes 50.
        return Math.max(50, preferences.getInt(KEY_MAX_QUEUE_ITEMS, 500));
    }

    /**
     * Store the remote configuration version and settings.
     */
    void saveRemoteConfig(String configVersion, String supportEmail,
            int heartbeatIntervalSec, boolean diagnosticSummaryEnabled,
            double telemetrySampleRate) {
        // The interval is clamped to at least 30 and the rate to 0..1 before storing, so 1.7 is
        // saved as 1.0 and -0.2 as 0.0. This overwrites the interval saved by saveRegistration.
        SharedPreferences.Editor editor = preferences.edit()
                .putString(KEY_CONFIG_VERSION, configVersion == null ? "" : configVersion)
                .putInt(KEY_HEARTBEAT_INTERVAL, Math.max(30, heartbeatIntervalSec))
                .putBoolean(KEY_DIAGNOSTIC_SUMMARY_ENABLED, diagnosticSummaryEnabled)
                .putFloat(KEY_TELEMETRY_SAMPLE_RATE,
                        (float) Math.max(0.0, Math.min(1.0, telemetrySampleRate)));
        // Null or empty removes the key, so supportEmail then returns null rather than an empty
        // string.
        if (supportEmail == null || supportEmail.isEmpty()) {
            editor.remove(KEY_SUPPORT_EMAIL);
        } else {
            editor.putString(KEY_SUPPORT_EMAIL, supportEmail);
        }
        editor.commit();
    }

    String configVersion() {
        return preferences.getString(KEY_CONFIG_VERSION, "");
    }

    String supportEmail() {
        return preferences.getString(KEY_SUPPORT_EMAIL, null);
    }

    boolean diagnosticSummaryEnabled() {
        return preferences.getBoolean(KEY_DIAGNOSTIC_SUMMARY_ENABLED, false);
    }

    double telemetrySampleRate() {
        // Clamped again on read; with no stored rate the result is 0.0.
        return Math.max(0.0f, Math.min(1.0f,
                preferences.getFloat(KEY_TELEMETRY_SAMPLE_RATE, 0.0f)));
    }

    synchronized String lastAppVersion() {
        return preferences.getString(KEY_LAST_APP_VERSION, "");
    }

    synchronized void rememberAppVersion(String version) {
        preferences.edit().putString(KEY_LAST_APP_VERSION, version == null ? "" : version)
                .commit();
    }

    synchronized void markCrashPending() {
        preferences.edit().putBoolean(KEY_CRASH_PENDING, true).commit();
    }

    /**
     * Read and reset run under one lock, so for each markCrashPending only one caller on this
     * instance gets true; the write happens only when the flag was set.
     */
    synchronized boolean consumeCrashPending() {
        boolean pending = preferences.getBoolean(KEY_CRASH_PENDING, false);
        if (pending) {
            preferences.edit().putBoolean(KEY_CRASH_PENDING, false).commit();
        }
        return pending;
    }
}
