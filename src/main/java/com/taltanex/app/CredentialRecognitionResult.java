/*
 * Holds what one parse produced: the credential type, parsed fields, warnings and recognised text;
 * a null text is stored as empty, so callers can test isEmpty().
 */
package com.taltanex.app;

import java.util.List;

/**
 * What CredentialParser read from one credential's text.
 */
final class CredentialRecognitionResult {
    final CredentialType type;
    final List<CredentialField> fields;
    final String rawText;
    final List<String> warnings;

    CredentialRecognitionResult(CredentialType type, List<CredentialField> fields, String rawText,
            List<String> warnings) {
        this.type = type;
        this.fields = fields;
        this.rawText = rawText == null ? "" : rawText;
        this.warnings = warnings;
    }
}
