/*
 * Hands out request codes from a process-wide counter, so every PendingIntent that carries its own
 * extras gets a code no other one uses.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntent.getService returns an existing PendingIntent
 * when action, component and request code match, whatever the extras, so every PendingIntent that
 * carries its own extras needs a code of its own.
 */
public final class RequestCodes {

    /**
     * Starts above the small codes that screens use for their own permission and activity
     * requests.
     */
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The atomic increment keeps codes unique across threads; each new process starts again at
        // 1000.
        return nextCode.getAndIncrement();
    }
}
