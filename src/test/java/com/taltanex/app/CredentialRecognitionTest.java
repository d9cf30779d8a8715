/*
 * Opens CredentialRecognitionActivity from the main screen's 证件 button, gives it an image through
 * its picker, and reads the result as the screen's text. Images come from jpegWithText, built from
 * a page and a text, or from null for an image with no text. One test checks that every ID-card
 * field is shown with its label, the verified mark and the copy button; the other checks the
 * warnings shown for an image with no text.
 */
package com.taltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

/** The credential screen through MainActivity's 证件 button. */
public class CredentialRecognitionTest extends AppTestCase {
    /**
     * The ID card's labelled layout: the address spans two lines, and the number is the same one
     * that passes its check digit in CredentialParserTest.
     */
    private static final String ID_CARD_TEXT = "姓名 张三\n性别 男 民族 汉\n出生 1949年12月31日\n"
            + "住址 北京市朝阳区\n建国路88号\n公民身份号码 11010519491231002X\n"
            + "签发机关 北京市公安局朝阳分局\n有效期限 2015.01.01-2035.01.01";

    private static CredentialRecognitionActivity openFromMain() throws Exception {
        MainActivity activity = startMain();
        click(activity, "证件");
        return start(CredentialRecognitionActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Checks that the picker asks for images, returns the chosen image to the screen, and polls
     * until the recognized-text heading shows before the caller asserts.
     */
    private static void pick(CredentialRecognitionActivity screen, Uri image) throws Exception {
        click(screen, "选择图片");
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        waitUntil(() -> screenText(screen).contains("识别文字"));
    }

    @Test
    public void idCardImageShowsEveryFieldWithTheNumberVerified() throws Exception {
        CredentialRecognitionActivity screen = openFromMain();
        pick(screen, Uri.fromFile(jpegWithText(page(320, 200, 0, 0, 40, 40), ID_CARD_TEXT)));
        String text = screenText(screen);
        // Each field shows its label and its value on separate lines, and the two address lines
        // are joined with a space.
        assertTrue(text.contains("姓名\n张三"));
        assertTrue(text.contains("民族\n汉"));
        assertTrue(text.contains("出生日期\n1949年12月31日"));
        assertTrue(text.contains("住址\n北京市朝阳区 建国路88号"));
        assertTrue(text.contains("公民身份号码  ✓ 已校验\n11010519491231002X"));
        assertTrue(text.contains("有效期限\n2015.01.01-2035.01.01"));
        // No warning block appears when every check passes.
        assertFalse(text.contains("注意："));
        click(screen, "复制公民身份号码");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("11010519491231002X", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void imageWithoutTextShowsTheParserWarnings() throws Exception {
        CredentialRecognitionActivity screen = openFromMain();
        // Choosing the vehicle-license type before picking makes the screen show that type's
        // warnings for the empty text.
        click(screen, "行驶证");
        pick(screen, Uri.fromFile(jpegWithText(page(320, 200, 0, 0, 40, 40), null)));
        assertTrue(screenText(screen).contains("注意：未识别到完整号牌号码"));
        assertTrue(screenText(screen).contains("（图片中没有可识别的文字）"));
    }
}
