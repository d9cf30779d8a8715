/*
 * Checks the about dialog, the legal information screen it opens, and how
 * PlatformLegalInformation.load and PlatformTelemetryManager treat the bundled legal JSON. To test
 * altered files, withLegalFile wraps the app context so that every raw resource read returns a
 * given JSON. bundled() reads the real file so that each case starts from it and changes one
 * entry.
 */
package com.taltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The about dialog, the legal information screen and the bundled legal file's contract. */
public class LegalTest extends AppTestCase {
    private static String asset(String name) throws Exception {
        // Reads the whole asset as UTF-8, because the screen must show each file's text exactly.
        try (InputStream input = app().getAssets().open(name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aboutShowsNamesVersionRightsHolderAndLogo() throws Exception {
        // Menu item 2 opens the about dialog. Each expected string is the assertion message, so a
        // failure names the missing text.
        chooseMenuItem(startMain(), 2);
        String text = dialogText();
        for (String expected : new String[] {"TaltaNex 文档扫描", "TaltaNex Scanner", "0.6.0-preview.1",
                "示例科技有限公司", "Acmeworks Technology Co., Ltd.", "品牌：PulseGrav",
                "© 2026 示例科技有限公司 保留所有权利。", "© 2026 Acmeworks Technology Co., Ltd. All rights reserved."}) {
            assertTrue(expected, text.contains(expected));
        }
        // The logo is found by its content description and must have an image set.
        ImageView logo = (ImageView) find(dialog().getWindow().getDecorView(), "Acmeworks 示例科技");
        assertNotNull(logo.getDrawable());
    }

    @Test
    public void legalScreenShowsBothDocumentsAndOpensTheWebsite() throws Exception {
        MainActivity activity = startMain();
        chooseMenuItem(activity, 2);
        // The about dialog's neutral button opens the legal information screen.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        LegalInformationActivity screen = start(LegalInformationActivity.class,
                shadowOf(activity).getNextStartedActivity());
        List<String> texts = Views.texts(screen);
        // Each file's full text must appear as one view's text.
        assertTrue(texts.contains(asset("COPYRIGHT.md")));
        assertTrue(texts.contains(asset("THIRD_PARTY_NOTICES.md")));
        // Clicking the website line sends a VIEW intent for that address.
        click(screen, "官方网站：https://platform.example/");
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://platform.example/", browser.getDataString());
    }

    /** The app's context with another bundled legal file. */
    private static Context withLegalFile(JSONObject json) {
        Resources base = app().getResources();
        // Every openRawResource call returns the given JSON, whatever id is asked for; other
        // lookups use the base assets, metrics and configuration.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // A new stream on every call, so repeated reads each start at the beginning.
                return new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
        // getApplicationContext returns the wrapper itself, so code that moves to the application
        // context still sees the replaced resources.
        return new ContextWrapper(app()) {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    private static JSONObject bundled() throws Exception {
        try (InputStream input = app().getResources().openRawResource(R.raw.pulsegrav_legal_information)) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * load must throw IllegalStateException. If it returns, fail ends the test, and any other
     * exception escapes and fails it too.
     */
    private static void assertRefused(JSONObject json) {
        try {
            PlatformLegalInformation.load(withLegalFile(json));
            fail("accepted " + json);
        } catch (IllegalStateException expected) {
            // the build contract holds
        }
    }

    @Test
    public void bundledFileMustKeepTheBuildContract() throws Exception {
        // Each case starts from a fresh copy of the bundled file so the changes don't pile up. It
        // is refused for a changed brand-asset version, a privacy link to another host, or a
        // document path outside its folder.
        JSONObject changedVersion = bundled();
        changedVersion.getJSONObject("brandAsset").put("version", "1.0.4");
        assertRefused(changedVersion);
        JSONObject untrustedLink = bundled();
        untrustedLink.getJSONObject("links").put("privacyPolicy", "https://tracker.example/privacy");
        assertRefused(untrustedLink);
        JSONObject otherDocument = bundled();
        otherDocument.getJSONObject("documents").put("copyrightFile", "../shared_prefs/secret.xml");
        assertRefused(otherDocument);
        JSONObject noPrivacyLink = bundled();
        noPrivacyLink.getJSONObject("links").put("privacyPolicy", "");
        // An empty privacy link is accepted and kept empty, so leaving the link out does not break
        // the contract.
        assertEquals("", PlatformLegalInformation.load(withLegalFile(noPrivacyLink)).privacyPolicyUrl);

        // A broken file keeps the data services off, as the privacy screen tells.
        forgetPlatformManager();
        PlatformTelemetryManager telemetry = PlatformTelemetryManager.initialize(withLegalFile(changedVersion));
        assertEquals("内置法律信息与当前构建不一致，数据服务保持关闭。", telemetry.serviceStatusText());
        // Both consent and consent collection stay off.
        assertTrue(!telemetry.telemetryConsent() && !telemetry.isConsentCollectionAvailable());
    }
}
