/*
 * Sends the app's JSON requests to the platform API over HTTPS and wraps every outcome in a
 * Response value. Each public method fixes a method, path, query and body, then calls request().
 * request() first asks the PlatformApiProfile whether the client API is configured, then builds
 * and checks the URL in buildUrl, writes the body and reads a size-capped answer. It hands the
 * status, text and Retry-After to Response.fromHttp. Connection, size and URL-check errors surface
 * as IOException and become networkFailure, so callers get a Response rather than an exception.
 */
package com.taltanex.app;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class PlatformApiClient {
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int REQUEST_TIMEOUT_MS = 10_000;
    /**
     * Counted in characters, not bytes: readResponse throws IOException once the text would pass
     * 1,048,576 characters, and request() turns that into networkFailure.
     */
    private static final int MAX_RESPONSE_CHARS = 1024 * 1024;

    private final PlatformApiProfile profile;

    PlatformApiClient(@NonNull PlatformApiProfile profile) {
        this.profile = profile;
    }

    @NonNull
    Response register(@NonNull JSONObject payload) {
        return request("POST", "/installations/register", null, payload, null);
    }

    @NonNull
    Response updateConsent(
        @NonNull String installationId,
        @NonNull String accessToken,
        @NonNull JSONObject payload
    ) {
        // Uri.encode escapes reserved characters, so an id such as "a/b" becomes "a%2Fb" and stays
        // one path segment instead of adding a route level.
        return request(
            "PUT",
            "/installations/" + Uri.encode(installationId) + "/consent",
            null,
            payload,
            accessToken
        );
    }

    @NonNull
    Response sendTelemetry(@NonNull JSONObject batch, @NonNull String accessToken) {
        return request("POST", "/telemetry/events", null, batch, accessToken);
    }

    @NonNull
    Response sendHeartbeat(@NonNull JSONObject heartbeat, @NonNull String accessToken) {
        return request("POST", "/telemetry/heartbeat", null, heartbeat, accessToken);
    }

    @NonNull
    Response sendDiagnostic(@NonNull JSONObject report, @NonNull String accessToken) {
        return request("POST", "/diagnostics/reports", null, report, accessToken);
    }

    @NonNull
    Response fetchClientConfig() {
        // LinkedHashMap keeps insertion order, so the query string always lists productId, version
        // and platform in this order.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("productId", profile.productId);
        query.put("version", profile.appVersion);
        query.put("platform", profile.platform);
        return request("GET", "/client/config", query, null, null);
    }

    @NonNull
    Response checkForUpdates() {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("currentVersion", profile.appVersion);
        query.put("platform", profile.platform);
        query.put("arch", profile.architecture);
        query.put("channel", profile.releaseChannel);
        return request(
            "GET",
            "/products/" + Uri.encode(profile.productId) + "/updates/check",
            query,
            null,
            null
        );
    }

    /**
     * Builds the body locally; if any put throws JSONException the call returns invalidRequest
     * without opening a connection. A null or empty provider leaves the key out of the body
     * entirely.
     */
    @NonNull
    Response resolveDownload(@NonNull String version, @Nullable String provider) {
        try {
            JSONObject body = new JSONObject();
            body.put("productSlug", profile.productSlug);
            body.put("version", version);
            body.put("platform", profile.platform);
            body.put("architecture", profile.architecture);
            if (provider != null && !provider.isEmpty()) {
                body.put("provider", provider);
            }
            return request("POST", "/public/downloads/resolve", null, body, null);
        } catch (JSONException error) {
            return Response.invalidRequest();
        }
    }

    @NonNull
    private Response request(
        @NonNull String method,
        @NonNull String path,
        @Nullable Map<String, String> query,
        @Nullable JSONObject payload,
        @Nullable String accessToken
    ) {
        // Checked before any connection is opened: a disabled or incomplete profile returns status
        // 0 with CLIENT_API_DISABLED, and no request leaves the device.
        if (!profile.isClientApiConfigured()) return Response.configurationFailure();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) buildUrl(path, query).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(REQUEST_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx status comes back to the caller as is; the 200
            // to 399 range below reads its body from the normal input stream.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", profile.userAgent());
            if (accessToken != null && !accessToken.isEmpty()) {
                // The header is added only for a non-empty token, so null and "" both send a
                // request without Authorization.
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (payload != null) {
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Fixed-length mode sends the exact UTF-8 byte count, which must be body.length
                // and not the string length; for non-ASCII text the two differ.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }

            int statusCode = connection.getResponseCode();
            // getErrorStream may return null when an error answer has no body; readResponse maps
            // that to an empty string instead of failing.
            String responseText = readResponse(
                statusCode >= 200 && statusCode < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream()
            );
            return Response.fromHttp(
                statusCode,
                responseText,
                parseRetryAfter(connection.getHeaderField("Retry-After"))
            );
        } catch (IOException | JSONException error) {
            // JSONException is caught because fromHttp declares it; IOException covers connect and
            // read timeouts, the size cap and the URL check in buildUrl.
            return Response.networkFailure();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @NonNull
    private URL buildUrl(@NonNull String path, @Nullable Map<String, String> query) throws IOException {
        // The profile has stripped trailing slashes from apiBaseUrl and every path starts with
        // "/", so the join has exactly one separator.
        Uri.Builder builder = Uri.parse(profile.apiBaseUrl + path).buildUpon();
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // appendQueryParameter percent-encodes keys and values, so a version such as
                // "1.0.0+b" is sent with "+" escaped.
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        URL url = new URL(builder.build().toString());
        // Checked again on the finished URL, so a wrong scheme or host stops the request before
        // the bearer token is attached to anything; the IOException ends as networkFailure.
        if (!"https".equalsIgnoreCase(url.getProtocol()) || !"platform.example".equalsIgnoreCase(url.getHost())) {
            throw new IOException("Untrusted platform API URL");
        }
        return url;
    }

    @NonNull
    private static String readResponse(@Nullable InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8)
        )) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                // Tested before appending, so the builder never grows past the cap; for example,
                // 1,046,000 characters held plus a 4,096-character read gives 1,050,096 and fails.
                if (response.length() + read > MAX_RESPONSE_CHARS) {
                    throw new IOException("Platform API response exceeds limit");
                }
                response.append(buffer, 0, read);
            }
        }
        return response.toString();
    }

    private static int parseRetryAfter(@Nullable String value) {
        if (value == null) return 0;
        try {
            // Only the seconds form is read: "120" gives 120, " 30 " gives 30 after trim, and "-5"
            // clamps to 0. An HTTP-date fails parsing and also gives 0.
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    /**
     * Immutable result for every call. statusCode is 0 when no HTTP answer was parsed
     * (configuration, network, invalid request). failure says why, and errorCode holds either the
     * server's error.code or a local code from the factory methods below.
     */
    static final class Response {
        enum Failure {
            NONE,
            CONFIGURATION,
            NETWORK,
            INVALID_RESPONSE
        }

        final int statusCode;
        @Nullable final String requestId;
        @Nullable final JSONObject data;
        @Nullable final String errorCode;
        final int retryAfterSeconds;
        @NonNull final Failure failure;

        private Response(
            int statusCode,
            @Nullable String requestId,
            @Nullable JSONObject data,
            @Nullable String errorCode,
            int retryAfterSeconds,
            @NonNull Failure failure
        ) {
            this.statusCode = statusCode;
            this.requestId = requestId;
            this.data = data;
            this.errorCode = errorCode;
            this.retryAfterSeconds = retryAfterSeconds;
            this.failure = failure;
        }

        @NonNull
        static Response fromHttp(
            int statusCode,
            @Nullable String responseText,
            int retryAfterSeconds
        ) throws JSONException {
            // An empty or non-JSON body is flagged INVALID_RESPONSE, keeping the status and
            // Retry-After, even when the status itself is 2xx.
            JSONObject json = null;
            try {
                if (responseText != null && !responseText.isEmpty()) json = new JSONObject(responseText);
            } catch (JSONException ignored) {
                // Left null: an error page or proxy answer instead of the API's JSON.
            }
            if (json == null) {
                return new Response(
                    statusCode,
                    null,
                    null,
                    null,
                    retryAfterSeconds,
                    Failure.INVALID_RESPONSE
                );
            }
            // Both keys are optional: a missing requestId or error.code leaves the field null
            // rather than an empty string.
            String requestId = json.optString("requestId", null);
            JSONObject data = json.optJSONObject("data");
            JSONObject error = json.optJSONObject("error");
            String errorCode = error == null ? null : error.optString("code", null);
            return new Response(
                statusCode,
                requestId,
                data,
                errorCode,
                retryAfterSeconds,
                Failure.NONE
            );
        }

        @NonNull
        static Response configurationFailure() {
            return new Response(
                0,
                null,
                null,
                "CLIENT_API_DISABLED",
                0,
                Failure.CONFIGURATION
            );
        }

        @NonNull
        static Response networkFailure() {
            return new Response(0, null, null, "NETWORK_ERROR", 0, Failure.NETWORK);
        }

        @NonNull
        static Response invalidRequest() {
            // Reuses INVALID_RESPONSE as the failure kind; the errorCode INVALID_CLIENT_REQUEST is
            // what separates a body rejected locally from a bad server answer.
            return new Response(
                0,
                null,
                null,
                "INVALID_CLIENT_REQUEST",
                0,
                Failure.INVALID_RESPONSE
            );
        }

        /**
         * A 2xx with valid JSON but no "data" object still counts as unsuccessful, so data is
         * non-null whenever this returns true.
         */
        boolean isSuccessful() {
            return failure == Failure.NONE
                && statusCode >= 200
                && statusCode < 300
                && data != null;
        }

        boolean isAuthenticationFailure() {
            // Both the status and one of the two codes are required; a 401 with any other code, or
            // a 403, does not count.
            return statusCode == 401
                && ("INVALID_TOKEN".equals(errorCode) || "AUTH_REQUIRED".equals(errorCode));
        }

        boolean isRetryable() {
            // Network failures and 429, 500, 502, 503 and 504 qualify; 501, other 4xx,
            // configuration failures and invalid responses do not.
            return failure == Failure.NETWORK
                || statusCode == 429
                || statusCode == 500
                || statusCode == 502
                || statusCode == 503
                || statusCode == 504;
        }
    }
}
