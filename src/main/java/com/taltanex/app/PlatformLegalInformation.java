package com.taltanex.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class PlatformLegalInformation {
    /**
     * Character cap of 262,144, applied by readText to the JSON resource and to each markdown
     * asset alike.
     */
    private static final int MAX_DOCUMENT_CHARS = 256 * 1024;

    /**
     * Comes from a fixed drawable, not from the JSON, so validate never checks it.
     */
    final int primaryLogoResource = R.drawable.pulsegrav_logo_bilingual;
    final String brandName;
    final String companyNameZh;
    final String companyNameEn;
    final String copyrightNoticeZh;
    final String copyrightNoticeEn;
    final String officialWebsiteUrl;
    final String privacyPolicyUrl;
    final String copyrightDocumentPath;
    final String thirdPartyNoticesDocumentPath;
    final String legalInfoVersion;
    final String brandAssetPackageId;
    final String brandAssetVersion;

    private PlatformLegalInformation(String legalInfoVersion,
                                     String companyNameZh,
                                     String companyNameEn,
                                     String brandName,
                                     String copyrightNoticeZh,
                                     String copyrightNoticeEn,
                                     String officialWebsiteUrl,
                                     String privacyPolicyUrl,
                                     String copyrightDocumentPath,
                                     String thirdPartyNoticesDocumentPath,
                                     String brandAssetPackageId,
                                     String brandAssetVersion) {
        this.legalInfoVersion = legalInfoVersion;
        this.companyNameZh = companyNameZh;
        this.companyNameEn = companyNameEn;
        this.brandName = brandName;
        this.copyrightNoticeZh = copyrightNoticeZh;
        this.copyrightNoticeEn = copyrightNoticeEn;
        this.officialWebsiteUrl = officialWebsiteUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.copyrightDocumentPath = copyrightDocumentPath;
        this.thirdPartyNoticesDocumentPath = thirdPartyNoticesDocumentPath;
        this.brandAssetPackageId = brandAssetPackageId;
        this.brandAssetVersion = brandAssetVersion;
    }

    /**
     * getString throws JSONException when a required key is missing or not a string. Only
     * privacyPolicy is optional and defaults to an empty string.
     */
    static PlatformLegalInformation load(Context context) {
        try (InputStream input = context.getResources().openRawResource(R.raw.pulsegrav_legal_information)) {
            JSONObject json = new JSONObject(readText(input));
            JSONObject rightsHolder = json.getJSONObject("rightsHolder");
            JSONObject copyright = json.getJSONObject("copyright");
            JSONObject links = json.getJSONObject("links");
            JSONObject documents = json.getJSONObject("documents");
            JSONObject brandAsset = json.getJSONObject("brandAsset");
            PlatformLegalInformation legalInfo = new PlatformLegalInformation(
                    json.getString("legalInfoVersion"),
                    rightsHolder.getString("nameZh"),
                    rightsHolder.getString("nameEn"),
                    rightsHolder.getString("brandName"),
                    copyright.getString("noticeZh"),
                    copyright.getString("noticeEn"),
                    links.getString("officialWebsite"),
                    links.optString("privacyPolicy", ""),
                    documents.getString("copyrightFile"),
                    documents.getString("thirdPartyNoticesFile"),
                    brandAsset.getString("packageId"),
                    brandAsset.getString("version")
            );
            // Runs before the return, so no caller receives an instance whose versions, URLs or
            // document names differ from the expected values.
            legalInfo.validate();
            return legalInfo;
        } catch (IOException | JSONException | IllegalStateException error) {
            throw new IllegalStateException("Invalid bundled PulseGrav legal information", error);
        }
    }

    /**
     * Throws IOException if the asset is absent or longer than the character cap.
     */
    String readCopyrightDocument(Context context) throws IOException {
        return readBundledDocument(context, copyrightDocumentPath);
    }

    String readThirdPartyNotices(Context context) throws IOException {
        return readBundledDocument(context, thirdPartyNoticesDocumentPath);
    }

    private void validate() {
        // requireEqual calls equals on the expected literal, so a null actual value fails the
        // check instead of throwing NullPointerException.
        requireEqual("legalInfoVersion", "2026.1", legalInfoVersion);
        requireEqual("brandAsset.packageId",
                "pulsegrav-logo", brandAssetPackageId);
        requireEqual("brandAsset.version",
                "1.0.3", brandAssetVersion);
        if (!PlatformApiProfile.isTrustedPulseGravWebUrl(officialWebsiteUrl)) {
            throw new IllegalStateException("Official website URL is not trusted");
        }
        // An empty privacy URL means the link is absent and skips the check. Any other value must
        // pass the same PlatformApiProfile check as the website URL.
        if (!privacyPolicyUrl.isEmpty()
                && !PlatformApiProfile.isTrustedPulseGravWebUrl(privacyPolicyUrl)) {
            throw new IllegalStateException("Privacy policy URL is not trusted");
        }
        // These names must match the two names readBundledDocument accepts, otherwise the later
        // document reads would fail with IOException.
        requireEqual("copyright document", "COPYRIGHT.md", copyrightDocumentPath);
        requireEqual("third-party notices", "THIRD_PARTY_NOTICES.md",
                thirdPartyNoticesDocumentPath);
    }

    private static String readBundledDocument(Context context, String path) throws IOException {
        // Re-checks the path at read time against the two allowed names, independently of
        // validate, so only those asset names are ever opened.
        if (!"COPYRIGHT.md".equals(path) && !"THIRD_PARTY_NOTICES.md".equals(path)) {
            throw new IOException("Unsupported legal document");
        }
        try (InputStream input = context.getAssets().open(path)) {
            return readText(input);
        }
    }

    /**
     * Decodes as UTF-8 in 4096-character chunks. The caller still owns the stream and closes it in
     * its own try-with-resources.
     */
    private static String readText(InputStream input) throws IOException {
        StringBuilder result = new StringBuilder();
        char[] buffer = new char[4096];
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                input, StandardCharsets.UTF_8))) {
            while (true) {
                int read = reader.read(buffer);
                if (read == -1) {
                    break;
                }
                // Checked before appending, so the builder never grows past the cap. For example,
                // 260,000 buffered plus a 4,096-character read gives 264,096, which exceeds
                // 262,144 and throws. A text of exactly 262,144 characters is accepted.
                if (result.length() + read > MAX_DOCUMENT_CHARS) {
                    throw new IOException("Bundled legal document exceeds size limit");
                }
                result.append(buffer, 0, read);
            }
        }
        return result.toString();
    }

    private static void requireEqual(String field, String expected, String actual) {
        if (!expected.equals(actual)) {
            throw new IllegalStateException(field + " does not match the build contract");
        }
    }

    /**
     * Returns true unconditionally; the actual contract checks happen inside load.
     */
    static boolean isBuildContractAvailable() {
        return true;
    }
}
