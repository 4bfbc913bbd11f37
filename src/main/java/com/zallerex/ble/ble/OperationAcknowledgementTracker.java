/*
 * Hands out increasing ids, keeping only the newest as pending, with 0 meaning none. A new begin
 * replaces the pending id, acknowledge clears any pending id, and timeOut clears it only while
 * that id is still pending.
 */
package com.zallerex.ble.ble;

/**
 * Tracks the single operation currently awaiting an acknowledgement.
 */
final class OperationAcknowledgementTracker {
    private long nextId;
    private long pendingId;

    long begin() {
        pendingId = ++nextId;
        return pendingId;
    }

    boolean acknowledge() {
        if (pendingId == 0L) {
            return false;
        }
        pendingId = 0L;
        return true;
    }

    boolean timeOut(long operationId) {
        if (pendingId != operationId || operationId == 0L) {
            return false;
        }
        pendingId = 0L;
        return true;
    }

    void clear() {
        pendingId = 0L;
    }
}
