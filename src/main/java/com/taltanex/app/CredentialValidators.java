/*
 * Normalises and checks Chinese ID numbers and card numbers: ID numbers by a weighted digit sum
 * mod 11 mapped to a check character, card numbers by the Luhn sum.
 */
package com.taltanex.app;

import java.util.Locale;

/**
 * Check-digit rules for the numbers CredentialParser finds.
 */
final class CredentialValidators {
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    private CredentialValidators() {
    }

    static String normalizeChineseId(String value) {
        return value == null ? "" : value.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    /**
     * 18 characters whose last is the national check code of the first 17 digits.
     */
    static boolean isValidChineseId(String value) {
        String id = normalizeChineseId(value);
        // After whitespace is stripped and the text upper-cased, a lowercase x is accepted as the
        // check character.
        if (!id.matches("\\d{17}[0-9X]")) return false;
        int sum = 0;
        for (int index = 0; index < 17; index++) {
            sum += (id.charAt(index) - '0') * ID_WEIGHTS[index];
        }
        // The remainder indexes ID_CHECK_CODES: remainder 0 requires '1' last, remainder 2
        // requires 'X'.
        return ID_CHECK_CODES.charAt(sum % 11) == id.charAt(17);
    }

    static String normalizeCardNumber(String value) {
        // Every non-digit is dropped, so spaces and dashes in a card number are ignored.
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    static boolean passesLuhn(String value) {
        String digits = normalizeCardNumber(value);
        if (digits.isEmpty()) return false;
        int sum = 0;
        for (int index = 0; index < digits.length(); index++) {
            int digit = digits.charAt(digits.length() - 1 - index) - '0';
            // Every second digit from the right is doubled, and 9 is taken off results above 9:
            // "18" gives 8 + 2 = 10, which passes.
            if (index % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
