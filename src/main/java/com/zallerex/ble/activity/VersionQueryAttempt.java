/*
 * Tracks one version query at a time against foreground state. begin hands out increasing ids only
 * while foreground. onPause marks the query finished and bumps the counter, so an id issued before
 * a pause never passes isCurrent again, even after resume.
 */
package com.zallerex.ble.activity;

final class VersionQueryAttempt {
    static final int NO_REQUEST = 0;

    private boolean foreground;
    private boolean finished = true;
    private int activeRequestId;

    void onResume() {
        foreground = true;
    }

    void onPause() {
        foreground = false;
        finished = true;
        activeRequestId++;
    }

    int begin() {
        if (!foreground) {
            // NO_REQUEST is 0, which isCurrent always rejects.
            return NO_REQUEST;
        }
        finished = false;
        activeRequestId++;
        return activeRequestId;
    }

    boolean isForeground() {
        return foreground;
    }

    boolean hasActiveRequest() {
        return foreground && !finished;
    }

    boolean isCurrent(int requestId) {
        return requestId != NO_REQUEST
                && foreground
                && !finished
                && requestId == activeRequestId;
    }

    boolean finish(int requestId) {
        if (!isCurrent(requestId)) {
            return false;
        }
        finished = true;
        return true;
    }

    boolean finishActive() {
        if (!hasActiveRequest()) {
            return false;
        }
        finished = true;
        return true;
    }
}
