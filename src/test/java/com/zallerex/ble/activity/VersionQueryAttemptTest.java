/*
 * Checks VersionQueryAttempt's request tokens. begin() hands out a new id only while resumed and
 * returns NO_REQUEST otherwise, and each begin makes earlier ids stale. finish or finishActive
 * succeeds once, for the current request only, and pausing drops the active request so that its
 * answer is refused even after resume.
 */
package com.zallerex.ble.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One version query at a time: late answers to older or paused queries are refused. */
public class VersionQueryAttemptTest {

    @Test
    public void newerQueryMakesTheOlderStaleAndEachFinishesOnce() {
        VersionQueryAttempt attempt = new VersionQueryAttempt();
        // A new attempt is not yet resumed, so begin() refuses until onResume() is called.
        assertEquals(VersionQueryAttempt.NO_REQUEST, attempt.begin());
        assertFalse(attempt.isCurrent(VersionQueryAttempt.NO_REQUEST));
        assertFalse(attempt.finishActive());

        attempt.onResume();
        int older = attempt.begin();
        int newer = attempt.begin();
        assertFalse(attempt.isCurrent(older));
        assertFalse(attempt.finish(older));
        assertTrue(attempt.isCurrent(newer));
        assertTrue(attempt.finish(newer));
        // A second finish of the same id fails, so a duplicate answer is only handled once.
        assertFalse(attempt.finish(newer));
        assertFalse(attempt.hasActiveRequest());

        attempt.begin();
        assertTrue(attempt.finishActive());
        assertFalse(attempt.finishActive());
    }

    @Test
    public void pauseEndsTheQueryEvenAfterResume() {
        VersionQueryAttempt attempt = new VersionQueryAttempt();
        attempt.onResume();
        int inFlight = attempt.begin();
        attempt.onPause();
        assertFalse(attempt.hasActiveRequest());
        assertEquals(VersionQueryAttempt.NO_REQUEST, attempt.begin());

        attempt.onResume();
        assertFalse(attempt.isCurrent(inFlight));
        assertFalse(attempt.finish(inFlight));
        assertFalse(attempt.finishActive());
        int next = attempt.begin();
        // The id issued after resume differs from the paused one, so a late answer to the old
        // query cannot pass as current.
        assertTrue(next != inFlight && attempt.isCurrent(next));
    }
}
