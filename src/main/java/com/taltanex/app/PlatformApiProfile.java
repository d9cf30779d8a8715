/*
 * Holds the build's product identity and API settings for the Android client and decides whether
 * network features may run. current() supplies the built-in values. The constructor trims every
 * string and strips trailing slashes from the base URL. isClientApiConfigured, which
 * PlatformApiClient consults before each request, checks that the required fields are present and
 * well formed. Static helpers validate URLs and support addresses, and a fixed set lists the
 * accepted feature codes.
 */
package com.taltanex.app;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class PlatformApiProfile {
    private static final String PLATFORM = "android";
    /**
     * Wrapped as unmodifiable, so allowedFeatureCodes can hand out this same set without callers
     * changing it.
     */
    private static final Set<String> FEATURE_CODES = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(
            "scan.capture",
            "scan.import",
            "scan.edit",
            "scan.save",
            "document.preview",
            "document.share",
            "document.batch_share",
            "credential.recognize"
        ))
    );

    final String apiBaseUrl;
    final String productId;
    final String productSlug;
    final String productName;
    final String appVersion;
    final String releaseChannel;
    final String platform;
    final String architecture;
    final String distributionChannel;
    final String policyVersion;
    final String featureCatalogVersion;
    final String legalInfoVersion;

    /**
     * Private and read only by isClientApiConfigured, so false turns off every client request
     * while the other fields stay readable.
     */
    private final boolean enabled;

    @NonNull
    static PlatformApiProfile current() {
        return new PlatformApiProfile(
            true,
            "https://platform.example/api/v1",
            "taltanex",
            "myscanner",
            "TaltaNex",
            "0.6.0-preview.1",
            "preview",
            PLATFORM,
            primaryArchitecture(),
            "official-site",
            "2026-08-30",
            "1.0.0",
            "2026.1"
        );
    }

    PlatformApiProfile(
        boolean enabled,
        @NonNull String apiBaseUrl,
        @NonNull String productId,
        @NonNull String productSlug,
        @NonNull String productName,
        @NonNull String appVersion,
        @NonNull String releaseChannel,
        @NonNull String platform,
        @NonNull String architecture,
        @NonNull String distributionChannel,
        @NonNull String policyVersion,
        @NonNull String featureCatalogVersion,
        @NonNull String legalInfoVersion
    ) {
        this.enabled = enabled;
        // Every trailing slash is removed, so a base ending in "/v1//" is stored ending in "/v1"
        // and appended paths start a new segment cleanly.
        this.apiBaseUrl = trimTrailingSlash(apiBaseUrl);
        // safeTrim maps null to "", so the isEmpty checks in isClientApiConfigured treat null and
        // blank input the same way.
        this.productId = safeTrim(productId);
        this.productSlug = safeTrim(productSlug);
        this.productName = safeTrim(productName);
        this.appVersion = safeTrim(appVersion);
        this.releaseChannel = safeTrim(releaseChannel);
        this.platform = safeTrim(platform);
        this.architecture = safeTrim(architecture);
        this.distributionChannel = safeTrim(distributionChannel);
        this.policyVersion = safeTrim(policyVersion);
        this.featureCatalogVersion = safeTrim(featureCatalogVersion);
        this.legalInfoVersion = safeTrim(legalInfoVersion);
    }

    boolean isClientApiConfigured() {
        // isThreePartVersion accepts "1.2.3", "1.2.3-rc.1" and "1.2.3-rc.1+b.5" but rejects "1.2"
        // and "v1.2.3". The channel must be exactly stable, preview or beta after trimming.
        // policyVersion is not required here.
        return enabled &&
            isTrustedHttpsBaseUrl(apiBaseUrl) &&
            !productId.isEmpty() &&
            !productSlug.isEmpty() &&
            !appVersion.isEmpty() &&
            isThreePartVersion(appVersion) &&
            isSupportedReleaseChannel(releaseChannel) &&
            !platform.isEmpty() &&
            !architecture.isEmpty() &&
            !distributionChannel.isEmpty() &&
            !featureCatalogVersion.isEmpty() &&
            !legalInfoVersion.isEmpty();
    }

    boolean isConsentCollectionAvailable() {
        // Adds a non-empty policy version and the legal-information build check on top of the
        // client API gate.
        return isClientApiConfigured() &&
            !policyVersion.isEmpty() &&
            PlatformLegalInformation.isBuildContractAvailable();
    }

    boolean isAllowedFeatureCode(@Nullable String featureCode) {
        // HashSet.contains(null) is false, so a null code is never allowed.
        return FEATURE_CODES.contains(featureCode);
    }

    @NonNull
    Set<String> allowedFeatureCodes() {
        return FEATURE_CODES;
    }

    @NonNull
    String platformVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    @NonNull
    String localeTag() {
        String tag = Locale.getDefault().toLanguageTag();
        // Falls back to a fixed tag only when the default locale yields an empty tag.
        return tag.isEmpty() ? "zh-CN" : tag;
    }

    @NonNull
    String userAgent() {
        // Produces for example "Name/1.2.3 (Android 34; arm64-v8a)", with the SDK level from
        // platformVersion and the ABI as stored.
        return productName + "/" + appVersion +
            " (Android " + platformVersion() + "; " + architecture + ")";
    }

    static boolean isTrustedHttpsBaseUrl(@Nullable String value) {
        try {
            URL url = new URL(value);
            // getPort() is -1 only when no port is written, so even an explicit default port
            // fails. The path must be exactly /api/v1, with or without one trailing slash, and any
            // query or fragment fails.
            return "https".equalsIgnoreCase(url.getProtocol()) &&
                "platform.example".equalsIgnoreCase(url.getHost()) &&
                url.getPort() == -1 &&
                url.getQuery() == null &&
                url.getRef() == null &&
                ("/api/v1".equals(url.getPath()) || "/api/v1/".equals(url.getPath()));
        } catch (MalformedURLException error) {
            return false;
        }
    }

    static boolean isTrustedPulseGravWebUrl(@Nullable String value) {
        try {
            URL url = new URL(value);
            return "https".equalsIgnoreCase(url.getProtocol()) &&
                "platform.example".equalsIgnoreCase(url.getHost()) &&
                url.getPort() == -1 &&
                url.getUserInfo() == null;
        } catch (MalformedURLException error) {
            return false;
        }
    }

    static boolean isTrustedHttpsDownloadUrl(@Nullable String value) {
        try {
            URL url = new URL(value);
            // Accepts any HTTPS host, unlike the other two URL checks, but still rejects an
            // explicit port and user info before the host.
            return "https".equalsIgnoreCase(url.getProtocol()) &&
                url.getHost() != null &&
                !url.getHost().isEmpty() &&
                url.getPort() == -1 &&
                url.getUserInfo() == null;
        } catch (MalformedURLException error) {
            return false;
        }
    }

    static boolean isValidSupportEmail(@Nullable String value) {
        return value != null &&
            !value.trim().isEmpty() &&
            value.length() <= 254 &&
            value.matches("^[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    }

    @NonNull
    private static String primaryArchitecture() {
        // Build.SUPPORTED_ABIS lists ABIs in order of preference, so the first one is used, in
        // lower case; "unknown" keeps the field non-empty when the list is empty.
        if (Build.SUPPORTED_ABIS.length == 0) return "unknown";
        return Build.SUPPORTED_ABIS[0].toLowerCase(Locale.ROOT);
    }

    private static boolean isSupportedReleaseChannel(@NonNull String value) {
        return "stable".equals(value) || "preview".equals(value) || "beta".equals(value);
    }

    private static boolean isThreePartVersion(@NonNull String value) {
        return value.matches(
            "[0-9]+\\.[0-9]+\\.[0-9]+(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?"
        );
    }

    @NonNull
    private static String safeTrim(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    @NonNull
    private static String trimTrailingSlash(@Nullable String value) {
        String result = safeTrim(value);
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
