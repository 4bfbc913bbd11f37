/*
 * Decides whether a frame arriving on one endpoint is a copy of the same bytes seen on a different
 * endpoint within windowMs. Only the latest frame per endpoint is kept. Before each check, records
 * older than the window are pruned, and so are records stamped later than the current time.
 */
package com.zallerex.ble.ble;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Suppresses the same frame when multiple endpoints deliver it within the window.
 */
final class NotificationFrameDeduplicator {
    private final long windowMs;
    /**
     * Identity keys: two distinct endpoint objects count as separate even if they are equal.
     */
    private final Map<Object, FrameRecord> mostRecentByEndpoint = new IdentityHashMap<>();

    NotificationFrameDeduplicator(long windowMs) {
        this.windowMs = windowMs;
    }

    boolean shouldSuppress(Object endpoint, byte[] frame, long atMs) {
        prune(atMs);
        // A repeat on the same endpoint is a new frame; only cross-endpoint copies are suppressed.
        boolean duplicate = !matchesWithinWindow(mostRecentByEndpoint.get(endpoint), frame, atMs)
                && hasDuplicateFromAnotherEndpoint(endpoint, frame, atMs);
        // Stored even when suppressed, as a copy, so later changes to the caller's array do not
        // affect matching.
        mostRecentByEndpoint.put(
                endpoint,
                new FrameRecord(Arrays.copyOf(frame, frame.length), atMs)
        );
        return duplicate;
    }

    void clear() {
        mostRecentByEndpoint.clear();
    }

    private boolean hasDuplicateFromAnotherEndpoint(Object endpoint, byte[] frame, long atMs) {
        for (Map.Entry<Object, FrameRecord> entry : mostRecentByEndpoint.entrySet()) {
            if (entry.getKey() != endpoint && matchesWithinWindow(entry.getValue(), frame, atMs)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesWithinWindow(FrameRecord previous, byte[] frame, long atMs) {
        return previous != null
                && atMs >= previous.atMs
                && atMs - previous.atMs <= windowMs
                && Arrays.equals(previous.frame, frame);
    }

    private void prune(long atMs) {
        Iterator<Map.Entry<Object, FrameRecord>> iterator =
                mostRecentByEndpoint.entrySet().iterator();
        while (iterator.hasNext()) {
            FrameRecord record = iterator.next().getValue();
            // Records stamped in the future are dropped too, so a clock going backwards clears
            // them.
            if (atMs < record.atMs || atMs - record.atMs > windowMs) {
                iterator.remove();
            }
        }
    }

    private static final class FrameRecord {
        private final byte[] frame;
        private final long atMs;

        private FrameRecord(byte[] frame, long atMs) {
            this.frame = frame;
            this.atMs = atMs;
        }
    }
}
