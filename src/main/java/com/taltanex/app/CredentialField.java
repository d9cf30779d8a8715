/*
 * Immutable holder of a key, display label, value and verified flag; the three-argument
 * constructor creates an unverified field.
 */
package com.taltanex.app;

final class CredentialField {
    final String key;
    final String label;
    final String value;
    final boolean verified;

    CredentialField(String key, String label, String value) {
        this(key, label, value, false);
    }

    CredentialField(String key, String label, String value, boolean verified) {
        this.key = key;
        this.label = label;
        this.value = value;
        this.verified = verified;
    }
}
