package com.taltanex.app;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

final class PlatformTime {
    private PlatformTime() {
    }

    /**
     * The current instant as ISO-8601 UTC, for example 2026-08-30T08:15:30.123Z.
     */
    static String utcNow() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }
}
