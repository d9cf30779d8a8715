package com.taltanex.app;

import java.util.regex.Pattern;

/**
 * Masks personal data in diagnostics: e-mail addresses, ID numbers and any run of seven or more
 * digits (phone and card numbers), and bounds the length. Null gives "".
 */
final class SensitiveDataSanitizer {
    private static final int MAX_MESSAGE_CHARS = 1_000;
    private static final int MAX_STACK_TRACE_CHARS = 16_000;
    private static final Pattern EMAIL =
            Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHINESE_ID = Pattern.compile("(?<!\\d)\\d{17}[0-9Xx](?!\\d)");
    private static final Pattern LONG_NUMBER = Pattern.compile("\\+?\\d(?:[ -]?\\d){6,}");

    private SensitiveDataSanitizer() {
    }

    static String sanitizeMessage(String message) {
        return sanitize(message, MAX_MESSAGE_CHARS);
    }

    static String sanitizeStackTrace(String stackTrace) {
        return sanitize(stackTrace, MAX_STACK_TRACE_CHARS);
    }

    private static String sanitize(String value, int maxChars) {
        if (value == null) return "";
        String masked = EMAIL.matcher(value).replaceAll("[email]");
        masked = CHINESE_ID.matcher(masked).replaceAll("[id]");
        masked = LONG_NUMBER.matcher(masked).replaceAll("[number]");
        return masked.length() <= maxChars ? masked : masked.substring(0, maxChars);
    }
}
