/*
 * Checks CredentialParser.parse on plain multi-line text for each CredentialType. Each result
 * carries a detected type, a list of fields keyed by name with a verified flag, and a list of
 * warnings. Two helpers look fields up by key and give null when a key is absent. parse also
 * accepts a null type, and the first test expects ID_CARD to be detected then. The last test
 * checks CredentialValidators directly: normalization, the ID check digit and the Luhn rule, which
 * decide which candidate number the parser keeps and whether it is marked verified.
 */
package com.taltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The parser's rules per kind of credential, and the check-digit rules under them. */
public class CredentialParserTest {
    /**
     * Passes the ID check digit. 110105194912310021, used below, differs only in its last
     * character and fails.
     */
    static final String VALID_ID = "11010519491231002X";

    /**
     * A linear search in which the first field with the key wins.
     */
    private static CredentialField field(CredentialRecognitionResult result, String key) {
        for (CredentialField field : result.fields) if (field.key.equals(key)) return field;
        return null;
    }

    private static String value(CredentialRecognitionResult result, String key) {
        CredentialField field = field(result, key);
        return field == null ? null : field.value;
    }

    @Test
    public void idCardReadsLabelsOnTheSameOrNextLineAndStopsAtTheNextLabel() {
        // Labels appear on their own line with the value on the next (name), share one line with
        // another label (sex and ethnicity), or have a value that runs over two lines (address,
        // joined with a space).
        CredentialRecognitionResult result = CredentialParser.parse(null,
                "姓名\n李四\n性别 女 民族 回\n住址：上海市浦东新区\n世纪大道100号\n" + VALID_ID);
        assertEquals(CredentialType.ID_CARD, result.type);
        assertEquals("李四", value(result, "name"));
        assertEquals("女", value(result, "sex"));
        assertEquals("回", value(result, "ethnicity"));
        assertEquals("上海市浦东新区 世纪大道100号", value(result, "address"));
        assertTrue(field(result, "id_number").verified);
        assertEquals(Collections.emptyList(), result.warnings);
    }

    @Test
    public void idNumberPrefersAValidChecksumAndWarnsWhenNoneIsValid() {
        String invalid = "110105194912310021";
        CredentialRecognitionResult both = CredentialParser.parse(CredentialType.ID_CARD,
                invalid + "\n号码 1101 0519 4912 3100 2x");
        assertEquals(VALID_ID, value(both, "id_number"));
        // With only an invalid candidate, the number is still returned, but it is left unverified
        // and a warning is added.
        CredentialRecognitionResult wrong = CredentialParser.parse(CredentialType.ID_CARD, invalid);
        assertEquals(invalid, value(wrong, "id_number"));
        assertFalse(field(wrong, "id_number").verified);
        assertEquals(Arrays.asList("身份证号码校验未通过，请对照原件核验"), wrong.warnings);
        // Empty text gives a different warning and no number.
        assertEquals(Arrays.asList("未识别到完整的公民身份号码"),
                CredentialParser.parse(CredentialType.ID_CARD, "").warnings);
    }

    @Test
    public void bankCardTakesTheLongestLuhnValidNumber() {
        // 6222021234567894 has 16 digits and 6217000012345678907 has 19. The 19-digit one is
        // expected with its spaces removed, and the cardholder's spaces go too, stopping before
        // VALID THRU.
        CredentialRecognitionResult result = CredentialParser.parse(CredentialType.BANK_CARD,
                "中国工商银行\n借记卡\n6222 0212 3456 7894\n6217 0000 1234 5678 907\n持卡人 ZHANG SAN VALID THRU 12/28");
        assertEquals("6217000012345678907", value(result, "card_number"));
        assertTrue(field(result, "card_number").verified);
        assertEquals("中国工商银行", value(result, "issuer"));
        assertEquals("借记卡", value(result, "card_type"));
        assertEquals("ZHANGSAN", value(result, "cardholder"));
        assertEquals("12/28", value(result, "expiry"));
        // This number is one digit off from the first number above, so no candidate passes Luhn.
        assertEquals(Arrays.asList("未识别到通过 Luhn 校验的银行卡号"),
                CredentialParser.parse(CredentialType.BANK_CARD, "6222 0212 3456 7895").warnings);
    }

    @Test
    public void businessCardFindsUnlabelledNameCompanyTitleAndContacts() {
        // There are no labels here, so each line is classed by its content. The mobile number
        // keeps its spaces, unlike a bank card number.
        CredentialRecognitionResult result = CredentialParser.parse(CredentialType.BUSINESS_CARD,
                "王五\n示例科技有限公司\n产品经理\n138 0013 8000\nwang@example.com\nwww.example.com\n深圳市南山区科技园");
        assertEquals("王五", value(result, "name"));
        assertEquals("示例科技有限公司", value(result, "company"));
        assertEquals("产品经理", value(result, "title"));
        assertEquals("138 0013 8000", value(result, "mobile"));
        assertEquals("wang@example.com", value(result, "email"));
        assertEquals("深圳市南山区科技园", value(result, "address"));
        // An e-mail address is not a website, and ADDRESS is read as one whole label.
        CredentialRecognitionResult labelled = CredentialParser.parse(CredentialType.BUSINESS_CARD,
                "NAME: Li Lei\nli.lei@example.com\nADDRESS: 深圳市南山区科技园");
        // The domain after the @ is not reported as a website, so website stays null.
        assertEquals("li.lei@example.com", value(labelled, "email"));
        assertNull(value(labelled, "website"));
        assertEquals("深圳市南山区科技园", value(labelled, "address"));
    }

    @Test
    public void driverLicenseFallsBackToAnIdNumberCheckedByItsChecksum() {
        // With the 证号 label, the number after it is taken as the license number and verified by
        // the ID check digit.
        CredentialRecognitionResult labelled = CredentialParser.parse(CredentialType.DRIVER_LICENSE,
                "证号 " + VALID_ID + "\n姓名 张三\n准驾车型 C1");
        assertTrue(field(labelled, "license_number").verified);
        assertEquals("C1", value(labelled, "vehicle_class"));
        CredentialRecognitionResult unlabelled = CredentialParser.parse(CredentialType.DRIVER_LICENSE,
                "中华人民共和国机动车驾驶证\n110105194912310021");
        // Without a label, an 18-character ID-shaped number is the fallback; the invalid one is
        // still returned, unverified and with a warning.
        assertFalse(field(unlabelled, "license_number").verified);
        assertEquals(Arrays.asList("驾驶证证号校验未通过，请对照原件核验"), unlabelled.warnings);
    }

    @Test
    public void vehicleLicenseFindsPlateAndVinInCompactedText() {
        CredentialRecognitionResult result = CredentialParser.parse(CredentialType.VEHICLE_LICENSE,
                "京 a 12345\n车架 lsvau2180n2183294\n使用性质 非营运");
        // The space inside the plate is dropped and the letter upper-cased, so 京 a 12345 becomes
        // 京A12345; the VIN after its label is upper-cased the same way.
        assertEquals("京A12345", value(result, "plate_number"));
        assertEquals("LSVAU2180N2183294", value(result, "vin"));
        assertEquals("非营运", value(result, "use_nature"));
        // Text with neither item gives both warnings, plate first.
        assertEquals(Arrays.asList("未识别到完整号牌号码", "未识别到 17 位车辆识别代号"),
                CredentialParser.parse(CredentialType.VEHICLE_LICENSE, "行驶证").warnings);
    }

    @Test
    public void validatorsNormalizeAndCheckDigits() {
        // Normalization trims the ends, drops the inner space and upper-cases the final x.
        assertEquals(VALID_ID, CredentialValidators.normalizeChineseId(" 1101 0519491231002x "));
        assertTrue(CredentialValidators.isValidChineseId("11010519491231002x"));
        assertTrue(CredentialValidators.isValidChineseId("320106198511202013"));
        assertFalse(CredentialValidators.isValidChineseId("320106198511202014"));
        // Only 17 characters long, so it is invalid.
        assertFalse(CredentialValidators.isValidChineseId("32010619851120201"));
        // Null and empty input give false rather than an exception.
        assertFalse(CredentialValidators.isValidChineseId(null));
        assertFalse(CredentialValidators.isValidChineseId(""));
        assertEquals("62220212", CredentialValidators.normalizeCardNumber("6222-02 12"));
        // Under the Luhn rule every second digit from the right is doubled. Here the 4 becomes 8
        // and seven 1s become 2s (14), plus eight undoubled 1s (8), for 30, a multiple of 10;
        // ending in 2 instead gives 31, which fails.
        assertTrue(CredentialValidators.passesLuhn("4111 1111 1111 1111"));
        assertFalse(CredentialValidators.passesLuhn("4111 1111 1111 1112"));
        assertFalse(CredentialValidators.passesLuhn(""));
    }
}
