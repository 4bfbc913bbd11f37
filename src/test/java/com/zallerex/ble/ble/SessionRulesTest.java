/*
 * Checks, with plain values and no Bluetooth stack, the device-name filtering and relabelling, the
 * dropping of the same notification arriving on a second endpoint, and the two trackers that pair
 * operations sent out with the replies that come back. Each test builds its own objects and passes
 * timestamps as plain numbers, so the timing windows are exact.
 */
package com.zallerex.ble.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallerex.ble.ble.BleOperationTracker.Operation;
import com.zallerex.ble.ble.BleOperationTracker.ResponseExpectation;

import java.util.List;

import org.junit.Test;

/** Pure rules under the session: device names, mirrored frames, acknowledgement tracking. */
public class SessionRulesTest {

    /**
     * Five bytes that OpkProtocolTest accepts as a valid frame (0x55+0x08+0x05+0x0D = 0x6F,
     * complemented to 0x90); the tests clone it wherever a separate array is needed.
     */
    private static final byte[] FRAME = {(byte) 0x55, 0x08, 0x05, 0x0D, (byte) 0x90};

    @Test
    public void deviceNamesAreFilteredKeptAndRelabelled() {
        // Only an upper-case HELD or OPIKE at the start passes; lower case, the prefix later in
        // the name, and null are all refused.
        assertTrue(BleDeviceName.isSupported("HELD-01"));
        assertTrue(BleDeviceName.isSupported("OPIKE7"));
        assertFalse(BleDeviceName.isSupported("held-01"));
        assertFalse(BleDeviceName.isSupported("X-HELD"));
        assertFalse(BleDeviceName.isSupported(null));

        // preferKnownName keeps the first argument unless it is blank, then falls back to the
        // second, and gives an empty string when both are blank or null.
        assertEquals("HELD-01", BleDeviceName.preferKnownName("HELD-01", null));
        assertEquals("HELD-01", BleDeviceName.preferKnownName("HELD-01", "OPIKE2"));
        assertEquals("OPIKE2", BleDeviceName.preferKnownName(" ", "OPIKE2"));
        assertEquals("", BleDeviceName.preferKnownName(null, "  "));

        // The known prefix is swapped for the label and the rest is kept, so HELD-01 with Door
        // becomes Door-01; other names pass unchanged, and blank or null become empty.
        assertEquals("Door-01", BleDeviceName.toDisplayName("HELD-01", "Door"));
        assertEquals("Motor9", BleDeviceName.toDisplayName("OPIKE9", "Motor"));
        assertEquals("Other", BleDeviceName.toDisplayName("Other", "Door"));
        assertEquals("", BleDeviceName.toDisplayName(" ", "Door"));
        assertEquals("", BleDeviceName.toDisplayName(null, "Door"));
    }

    @Test
    public void mirroredFrameIsSuppressedOnlyWithinTheInclusiveWindow() {
        Object primary = new Object();
        Object mirror = new Object();
        NotificationFrameDeduplicator dedup = new NotificationFrameDeduplicator(250);
        // The window is inclusive: the mirror's copy at 1000 + 250 = 1250 is suppressed, while at
        // 1251 it is let through.
        assertFalse(dedup.shouldSuppress(primary, FRAME, 1_000));
        assertTrue(dedup.shouldSuppress(mirror, FRAME.clone(), 1_250));

        dedup = new NotificationFrameDeduplicator(250);
        dedup.shouldSuppress(primary, FRAME, 1_000);
        assertFalse(dedup.shouldSuppress(mirror, FRAME, 1_251));

        dedup = new NotificationFrameDeduplicator(250);
        dedup.shouldSuppress(primary, FRAME, 1_000);
        // A timestamp earlier than the stored one is not counted as inside the window.
        assertFalse("a clock moving back starts fresh", dedup.shouldSuppress(mirror, FRAME, 999));
    }

    @Test
    public void onlyCopiesOfTheSameBytesFromAnotherEndpointAreSuppressed() {
        Object primary = new Object();
        Object mirror = new Object();
        NotificationFrameDeduplicator dedup = new NotificationFrameDeduplicator(250);
        byte[] frame = FRAME.clone();
        assertFalse(dedup.shouldSuppress(primary, frame, 1_000));
        // Suppression needs a different endpoint object, so the same bytes again from primary pass
        // and become the newest frame.
        assertFalse("a repeat on the same endpoint is a new frame",
                dedup.shouldSuppress(primary, FRAME, 1_010));
        frame[3] = 0x0C; // the stored frame is a copy
        // Changing the caller's array after the call leaves the recorded bytes alone, so the
        // unchanged FRAME from mirror still matches and is dropped.
        assertTrue(dedup.shouldSuppress(mirror, FRAME, 1_020));
        // After a suppression, the same endpoint sending again is not dropped, nor is a frame
        // whose bytes differ.
        assertFalse("the mirror's own repeat", dedup.shouldSuppress(mirror, FRAME, 1_030));
        assertFalse(dedup.shouldSuppress(mirror, frame, 1_040));

        dedup.clear();
        assertFalse(dedup.shouldSuppress(primary, FRAME, 1_050));
    }

    @Test
    public void acknowledgementTrackerIgnoresStaleTimeouts() {
        OperationAcknowledgementTracker tracker = new OperationAcknowledgementTracker();
        // With nothing begun, neither an acknowledgement nor a timeout has anything to act on,
        // even for token 0.
        assertFalse(tracker.acknowledge());
        assertFalse(tracker.timeOut(0L));

        long replaced = tracker.begin();
        long current = tracker.begin();
        assertNotEquals(0L, replaced);
        // Each begin replaces the pending operation, so a timeout carrying the older token is
        // ignored; acknowledge then succeeds once and afterwards finds nothing pending.
        assertFalse("replaced operation", tracker.timeOut(replaced));
        assertTrue(tracker.acknowledge());
        assertFalse(tracker.acknowledge());
        assertFalse("already acknowledged", tracker.timeOut(current));

        long timedOut = tracker.begin();
        // A timeout with the current token ends the operation, so a late acknowledgement returns
        // false.
        assertTrue(tracker.timeOut(timedOut));
        assertFalse(tracker.acknowledge());
        tracker.begin();
        tracker.clear();
        assertFalse(tracker.acknowledge());
    }

    @Test
    public void acknowledgementsMatchTheOldestAckOperationSkippingOtherExpectations() {
        BleOperationTracker tracker = new BleOperationTracker();
        long first = tracker.begin("first", ResponseExpectation.OPERATION_ACK);
        tracker.begin("page", ResponseExpectation.PAGE_RESPONSE);
        tracker.begin("plain", ResponseExpectation.NONE);
        long second = tracker.begin("second", ResponseExpectation.OPERATION_ACK);
        assertNotEquals(BleOperationTracker.NO_OPERATION, first);

        assertEquals("first", tracker.getFirstAwaitingResponse().getAction());
        // Each acknowledgement takes the oldest remaining OPERATION_ACK entry and skips page and
        // plain, which stay queued; with none left it returns null.
        assertEquals(first, tracker.takeNextAcknowledgement().getId());
        assertEquals("page", tracker.getFirstAwaitingResponse().getAction());
        assertEquals(second, tracker.takeNextAcknowledgement().getId());
        assertNull(tracker.takeNextAcknowledgement());
        assertEquals("page", tracker.getFirstAwaitingResponse().getAction());
    }

    @Test
    public void pageResponsesTakeOnlyTheirOwnPageOperation() {
        BleOperationTracker tracker = new BleOperationTracker();
        long ack = tracker.begin("ack", ResponseExpectation.OPERATION_ACK);
        long page = tracker.begin("page", ResponseExpectation.PAGE_RESPONSE);
        long plain = tracker.begin("plain", ResponseExpectation.NONE);

        // takeExpectedPageResponse removes only an entry with a matching id that expects a page
        // response; the ack id and an unknown id both give null.
        assertNull(tracker.takeExpectedPageResponse(ack));
        assertNull(tracker.takeExpectedPageResponse(999));
        // markWritten returns the entry it flagged, or null for an id it does not hold.
        assertTrue(tracker.markWritten(page).isWritten());
        assertNull(tracker.markWritten(999));
        assertEquals(page, tracker.takeExpectedPageResponse(page).getId());
        assertNull(tracker.takeExpectedPageResponse(page));

        // takeAll returns what is left in begin order and empties the tracker.
        List<Operation> rest = tracker.takeAll();
        assertEquals(2, rest.size());
        assertEquals(ack, rest.get(0).getId());
        assertEquals(plain, rest.get(1).getId());
        assertTrue(tracker.takeAll().isEmpty());
        assertNull(tracker.getFirstAwaitingResponse());
    }
}
