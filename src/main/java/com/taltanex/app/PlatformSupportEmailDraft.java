package com.taltanex.app;

import android.net.Uri;

/**
 * Holds a support email draft or the reason why none is available.
 */
final class PlatformSupportEmailDraft {
    final boolean available;
    final String recipient;
    final String subject;
    final String body;
    final String unavailableReason;

    private PlatformSupportEmailDraft(boolean available, String recipient, String subject,
            String body, String unavailableReason) {
        this.available = available;
        this.recipient = recipient;
        this.subject = subject;
        this.body = body;
        this.unavailableReason = unavailableReason;
    }

    /**
     * Create an available draft.
     */
    static PlatformSupportEmailDraft available(String recipient, String subject, String body) {
        // unavailableReason is "" for an available draft.
        return new PlatformSupportEmailDraft(true, recipient, subject, body, "");
    }

    /**
     * Create a disabled draft that keeps the unavailable reason.
     */
    static PlatformSupportEmailDraft unavailable(String reason) {
        // Recipient, subject and body are empty strings rather than null.
        return new PlatformSupportEmailDraft(false, "", "", "", reason);
    }

    /**
     * Return a mailto URI for the recipient, or an empty URI when unavailable.
     */
    Uri mailtoUri() {
        // The recipient is the scheme-specific part of the URI, with no fragment.
        return available ? Uri.fromParts("mailto", recipient, null) : Uri.EMPTY;
    }
}
