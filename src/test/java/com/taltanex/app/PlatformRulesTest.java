/*
 * Checks the storage and parsing rules under the platform jobs, each against a fresh instance and
 * without a server. The event queue is exercised end to end: enqueue, priority-ordered takeReady,
 * recovery by a new instance, reschedule, trimming and expiry. The state store covers consent and
 * policy versions and clamps its config values, and the token store encrypts and refuses tampered
 * data. The checks then move to how PlatformApiClient.Response classifies HTTP outcomes and how
 * SensitiveDataSanitizer masks and bounds text.
 */
package com.taltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the platform jobs rest on: queue, state and token stores, responses, sanitizer. */
public class PlatformRulesTest extends AppTestCase {
    /**
     * Keeps the order takeReady returned, so assertions can compare whole sequences of ids rather
     * than sets.
     */
    private static List<String> ids(List<PlatformEventQueue.Entry> entries) {
        List<String> ids = new ArrayList<>();
        for (PlatformEventQueue.Entry entry : entries) ids.add(entry.id);
        return ids;
    }

    @Test
    public void queueOrdersMarksRecoversAndReschedules() {
        PlatformEventQueue queue = new PlatformEventQueue(app());
        // The queue lives in the app's database, so rows from earlier tests are cleared first to
        // keep the asserted order to this test's rows.
        queue.clearKind("telemetry");
        assertTrue(queue.enqueue("a", "telemetry", "{}", 10, 500));
        // A repeated id is refused even with a different payload and priority, and an unknown kind
        // such as "metrics" is refused too.
        assertFalse(queue.enqueue("a", "telemetry", "{\"again\":1}", 100, 500));
        assertFalse(queue.enqueue("x", "metrics", "{}", 10, 500));
        queue.enqueue("b", "telemetry", "{}", 100, 500);
        queue.enqueue("c", "telemetry", "{}", 10, 500);
        long now = System.currentTimeMillis();
        // Higher priority comes first and equal priorities keep insertion order: b (100), then a
        // and c (both 10) in the order they were queued.
        List<PlatformEventQueue.Entry> taken = queue.takeReady("telemetry", 10, now);
        assertEquals(Arrays.asList("b", "a", "c"), ids(taken));
        // Taken rows are not handed out again by the same instance.
        assertTrue(queue.takeReady("telemetry", 10, now).isEmpty());
        // A new process finds rows left in SENDING and makes them ready again.
        PlatformEventQueue restarted = new PlatformEventQueue(app());
        taken = restarted.takeReady("telemetry", 10, now);
        assertEquals(3, taken.size());
        // Pushes all three rows a minute ahead: at now nothing is ready, and at now + 60 s the
        // single reschedule shows as attempts 1.
        restarted.reschedule(taken, now + 60_000L);
        assertTrue(restarted.takeReady("telemetry", 10, now).isEmpty());
        assertEquals(1, restarted.takeReady("telemetry", 1, now + 60_000L).get(0).attempts);
    }

    @Test
    public void queueTrimsToItsLimitAndExpiresOldNormalTelemetry() {
        PlatformEventQueue queue = new PlatformEventQueue(app());
        queue.clearKind("telemetry");
        queue.clearKind("diagnostic");
        queue.enqueue("low-1", "telemetry", "{}", 5, 10);
        queue.enqueue("low-2", "telemetry", "{}", 5, 10);
        // 2 low-priority rows plus 50 normal ones make 52, two over the floor of 50 that overrides
        // the limit of 10 passed here.
        for (int index = 0; index < 50; index++) queue.enqueue("n" + index, "telemetry", "{}", 10, 10);
        // The limit never goes below 50; the lowest priority goes first.
        assertEquals(50, queue.count("telemetry"));
        // Long.MAX_VALUE as the clock makes every row ready, and a batch of 60 exceeds the 50
        // kept, so the whole queue is seen.
        assertFalse(ids(queue.takeReady("telemetry", 60, Long.MAX_VALUE)).contains("low-1"));

        queue.clearKind("telemetry");
        queue.enqueue("old-normal", "telemetry", "{}", 10, 500);
        queue.enqueue("old-high", "telemetry", "{}", 100, 500);
        queue.enqueue("old-report", "diagnostic", "{}", 100, 500);
        // Backdates every row by eight days; the next enqueue then expires old priority-10
        // telemetry while keeping old priority-100 telemetry and old diagnostic rows.
        queue.getWritableDatabase().execSQL("UPDATE platform_queue SET created_at=?",
                new Object[] {System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000});
        queue.enqueue("new", "telemetry", "{}", 10, 500);
        // The surviving high-priority row still sorts ahead of the newer normal one.
        assertEquals(Arrays.asList("old-high", "new"),
                ids(queue.takeReady("telemetry", 10, Long.MAX_VALUE)));
        assertEquals(1, queue.count("diagnostic"));
    }

    @Test
    public void stateStoreDefaultsToConsentClearsItOnANewPolicyAndClamps() {
        // Wipes the store's preferences so the first initialisation really is the first.
        app().getSharedPreferences("pulsegrav_platform_state", Context.MODE_PRIVATE).edit().clear().commit();
        PlatformStateStore store = new PlatformStateStore(app());
        // Only the first initialisation returns true, and it turns both consents on.
        assertTrue(store.initializeDefaultConsent("v1"));
        assertTrue(store.telemetryConsent() && store.diagnosticsConsent());
        assertFalse(store.initializeDefaultConsent("v1"));
        // Invalidating for the version already stored changes nothing; a new version turns both
        // consents off and is recorded.
        assertFalse(store.invalidateConsentForPolicy("v1"));
        assertTrue(store.invalidateConsentForPolicy("v2"));
        assertFalse(store.telemetryConsent() || store.diagnosticsConsent());
        // With consent already off, a further new version returns false and the stored version
        // stays "v2".
        assertFalse(store.invalidateConsentForPolicy("v3"));
        assertEquals("v2", store.policyVersion());

        // Out-of-range values are clamped on save: a heartbeat of 10 reads back as 30, a sample
        // rate of 1.7 as 1.0, and an empty support address as null.
        store.saveRemoteConfig("c1", "", 10, true, 1.7);
        assertEquals(30, store.heartbeatIntervalSec());
        assertEquals(1.0, store.telemetrySampleRate(), 0.0);
        assertNull(store.supportEmail());
        store.saveRemoteConfig("c2", "help@platform.example", 300, false, -0.2);
        // A negative sample rate clamps to 0.0.
        assertEquals(0.0, store.telemetrySampleRate(), 0.0);
        assertTrue(store.saveRegistration("inst", "token", "2030-01-01T00:00:00Z", 10, 20));
        // Neither 10 nor 20 survives: the stored maximum reads 50, the same floor the queue
        // applies.
        assertEquals(50, store.maxQueueItems());
    }

    @Test
    public void tokenStoreRoundTripsAndRefusesATamperedCiphertext() {
        PlatformTokenStore tokens = new PlatformTokenStore(app());
        // An empty token is refused rather than stored.
        assertFalse(tokens.store(""));
        assertTrue(tokens.store("secret-token"));
        assertEquals("secret-token", tokens.read());
        // The ciphertext sits in its own preferences file, and the plaintext must not show in it.
        SharedPreferences secret = app().getSharedPreferences("pulsegrav_platform_secret", Context.MODE_PRIVATE);
        String ciphertext = secret.getString("installation_token_ciphertext", null);
        assertFalse(ciphertext.contains("secret"));
        // Picks a first character that always differs from the current one (A becomes B, anything
        // else becomes A), so the stored value really changes.
        char flipped = ciphertext.charAt(0) == 'A' ? 'B' : 'A';
        secret.edit().putString("installation_token_ciphertext", flipped + ciphertext.substring(1)).commit();
        // A read of altered ciphertext yields null instead of garbage, so the stored value must be
        // authenticated and not just encrypted.
        assertNull(tokens.read());
        tokens.clear();
        assertNull(tokens.read());
    }

    @Test
    public void responseRules() throws Exception {
        // A 2xx status alone is not success: an empty body is INVALID_RESPONSE, and a body with no
        // "data" object is not successful.
        assertEquals(PlatformApiClient.Response.Failure.INVALID_RESPONSE,
                PlatformApiClient.Response.fromHttp(200, "", 0).failure);
        assertFalse(PlatformApiClient.Response.fromHttp(200, "{\"requestId\":\"r\"}", 0).isSuccessful());
        assertTrue(PlatformApiClient.Response.fromHttp(201, "{\"data\":{}}", 0).isSuccessful());
        // A redirect with a valid body is still not success.
        assertFalse(PlatformApiClient.Response.fromHttp(302, "{\"data\":{}}", 0).isSuccessful());
        // Authentication failure needs both 401 and the INVALID_TOKEN code; a 401 with another
        // code does not count.
        assertTrue(PlatformApiClient.Response.fromHttp(401, "{\"error\":{\"code\":\"INVALID_TOKEN\"}}", 0)
                .isAuthenticationFailure());
        assertFalse(PlatformApiClient.Response.fromHttp(401, "{\"error\":{\"code\":\"FORBIDDEN\"}}", 0)
                .isAuthenticationFailure());
        // The third argument is carried through as retryAfterSeconds, and a 503 is retryable while
        // a 400 is not.
        PlatformApiClient.Response busy = PlatformApiClient.Response.fromHttp(503, "{\"error\":{}}", 30);
        assertTrue(busy.isRetryable());
        assertEquals(30, busy.retryAfterSeconds);
        assertFalse(PlatformApiClient.Response.fromHttp(400, "{\"error\":{}}", 0).isRetryable());
        // Network failures are retried; configuration failures are not.
        assertTrue(PlatformApiClient.Response.networkFailure().isRetryable());
        assertFalse(PlatformApiClient.Response.configurationFailure().isRetryable());
    }

    @Test
    public void sanitizerMasksPersonalDataAndBoundsLength() {
        String message = SensitiveDataSanitizer.sanitizeMessage("user wang@example.com, phone +86 138-0013-8000,"
                + " id 11010519491231002X, card 6222 0212 3456 7894 at line 42");
        assertEquals("user [email], phone [number], id [id], card [number] at line 42", message);
        // Null input becomes an empty string for both methods.
        assertEquals("", SensitiveDataSanitizer.sanitizeMessage(null));
        assertEquals("", SensitiveDataSanitizer.sanitizeStackTrace(null));
        // Messages are cut to 1,000 characters and stack traces to 16,000.
        assertEquals(1_000, SensitiveDataSanitizer.sanitizeMessage("x".repeat(5_000)).length());
        assertEquals(16_000, SensitiveDataSanitizer.sanitizeStackTrace("x".repeat(20_000)).length());
    }
}
