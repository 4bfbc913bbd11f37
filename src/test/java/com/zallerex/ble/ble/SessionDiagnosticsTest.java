/*
 * Checks BleSessionDiagnostics, a singleton timeline of session events, and the gateway panel that
 * prints it. Each test starts a session and installs capture as the listener; capture keeps the
 * newest list of entries, and the helpers idle the main looper before reading it. Operations begin
 * with an expected response (none, an ACK or a page response). Incoming frames and their
 * validation, timeouts, new sessions, disconnects and abandonment end them with distinct event
 * types. The singleton outlives each test, so counts restart at the last SESSION_STARTED entry.
 */
package com.zallerex.ble.ble;

import static com.zallerex.ble.TestSupport.await;
import static com.zallerex.ble.TestSupport.idle;
import static com.zallerex.ble.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallerex.ble.R;
import com.zallerex.ble.TestSupport;
import com.zallerex.ble.activity.GatewayActivity;
import com.zallerex.ble.ble.BleSessionDiagnostics.Entry;
import com.zallerex.ble.ble.BleSessionDiagnostics.EventType;
import com.zallerex.ble.ble.BleSessionDiagnostics.ResponseExpectation;
import com.zallerex.ble.protocol.HexCodec;
import com.zallerex.ble.protocol.OpkProtocol;
import com.zallerex.ble.stub.OpkDeviceStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The session timeline and the panel that shows it. */
@RunWith(RobolectricTestRunner.class)
public class SessionDiagnosticsTest {

    private final BleSessionDiagnostics diagnostics = BleSessionDiagnostics.getInstance();
    private List<Entry> timeline;
    /**
     * timeline is whatever list the listener received last; it stays null until the first
     * delivery.
     */
    private final BleSessionDiagnostics.Listener capture = entries -> timeline = entries;

    @Before
    public void freshSession() {
        // Each test begins at a SESSION_STARTED marker, and idle() delivers it to capture.
        diagnostics.startSession();
        diagnostics.setListener(capture);
        idle();
    }

    @After
    public void closeSession() {
        // Clearing capture, not an arbitrary listener, leaves alone any listener another owner set
        // meanwhile.
        diagnostics.clearListener(capture);
        BleSessionController.getInstance().close();
    }

    @Test
    public void gatewayPanelListsStatusAndVersionExchanges() {
        OpkDeviceStandIn device = TestSupport.standIn();
        TestSupport.connect(device);

        // The gateway screen sends its status and version queries and fills the app version, which
        // begins with "V", from the reply.
        GatewayActivity gateway = Robolectric.buildActivity(GatewayActivity.class).setup().get();
        await(() -> text(gateway, R.id.tv_gw_app).startsWith("V"), 5_000);
        idle();

        // Exactly two writes, status before version.
        assertEquals(Arrays.asList("AA0E0443", "AA14043D"), device.writes);
        String status = gateway.getString(R.string.ble_diagnostic_action_gateway_status);
        String version = gateway.getString(R.string.ble_diagnostic_action_gateway_version);
        // Expected lines are built from the same string resources the panel uses, so the test does
        // not depend on wording.
        String versionAnswer = gateway.getString(R.string.ble_diagnostic_expected_response, version,
                gateway.getString(R.string.ble_diagnostic_frame, "55", "0C", 14));
        List<String> lines = Arrays.asList(text(gateway, R.id.tv_ble_session_diagnostics).split("\n"));
        for (String expected : new String[] {
                gateway.getString(R.string.ble_diagnostic_command_queued, status),
                gateway.getString(R.string.ble_diagnostic_write_succeeded, status),
                gateway.getString(R.string.ble_diagnostic_expected_response, status,
                        gateway.getString(R.string.ble_diagnostic_frame, "55", "08", 5)),
                gateway.getString(R.string.ble_diagnostic_command_queued, version)}) {
            assertTrue(expected + " missing from " + lines, lines.contains(expected));
        }
        // The last line is the version answer still pending, which shows that the panel prints the
        // newest entry last.
        assertEquals("newest line last", versionAnswer, lines.get(lines.size() - 1));
    }

    @Test
    public void timelineKeepsTheNewestTwelveEntries() {
        // The loop runs MAX_ENTRIES + 1 = 13 times, op0 to op12; with 12 entries kept, op0 is
        // dropped, so op1 is at index 0 and op12 at index 11.
        for (int i = 0; i <= BleSessionDiagnostics.MAX_ENTRIES; i++) {
            diagnostics.beginOperation("op" + i, ResponseExpectation.NONE);
        }
        idle();
        assertEquals(BleSessionDiagnostics.MAX_ENTRIES, timeline.size());
        assertEquals("op1", timeline.get(0).getAction());
        assertEquals("op12", timeline.get(11).getAction());
    }

    @Test
    public void acknowledgementsEndTheOldestAckOperationInOrder() {
        diagnostics.beginOperation("first", ResponseExpectation.OPERATION_ACK);
        diagnostics.beginOperation("page", ResponseExpectation.PAGE_RESPONSE);
        diagnostics.beginOperation("second", ResponseExpectation.OPERATION_ACK);
        frame("AAFF0452");
        frame(OpkProtocol.withChecksum("5508050D"));
        frame("AAFF0453");
        frame("AAFF0452");
        frame("AAFF0400");

        // ACK frames match ack-expecting operations oldest first and skip the page operation. The
        // first ACK ends "first" as succeeded, the page frame answers "page", the next ACK ends
        // "second" as failed, the one after has no operation left, and the last frame fails
        // validation.
        assertTail(EventType.ACK_SUCCEEDED, "first",
                EventType.RESPONSE_RECEIVED, "page",
                EventType.ACK_FAILED, "second",
                EventType.ACK_UNMATCHED, null,
                EventType.RESPONSE_REJECTED, null);
        assertEquals("CHECKSUM_MISMATCH", last(0).getDetail());

        // The acknowledged operations' timeouts were cancelled; only the page operation times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTail(EventType.RESPONSE_TIMEOUT, "page");
        // Exactly one timeout has occurred since the session start.
        assertEquals(1, count(EventType.RESPONSE_TIMEOUT));
    }

    @Test
    public void pageResponseTimesOutAfterFiveSecondsUnlessAnswered() {
        long answered = diagnostics.beginOperation("answered", ResponseExpectation.PAGE_RESPONSE);
        diagnostics.beginOperation("silent", ResponseExpectation.PAGE_RESPONSE);
        // At 4,999 ms neither operation has timed out yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_999));
        assertEquals(0, count(EventType.RESPONSE_TIMEOUT));

        diagnostics.onExpectedPageResponse(answered, HexCodec.decode(OpkProtocol.withChecksum("5508050D")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The answered operation records EXPECTED_RESPONSE and loses its timeout; only "silent"
        // times out.
        assertTail(EventType.EXPECTED_RESPONSE, "answered", EventType.RESPONSE_TIMEOUT, "silent");
        assertEquals(1, count(EventType.RESPONSE_TIMEOUT));
    }

    @Test
    public void sessionEndsInterruptPendingOperationsExceptThoseExpectingNothing() {
        diagnostics.beginOperation("plain", ResponseExpectation.NONE);
        diagnostics.beginOperation("ack", ResponseExpectation.OPERATION_ACK);
        diagnostics.beginOperation("page", ResponseExpectation.PAGE_RESPONSE);
        // A new session interrupts the pending ack and page operations in the order they began,
        // then records SESSION_STARTED; "plain" expects nothing and is left as it is.
        diagnostics.startSession();
        idle();
        assertTail(EventType.OPERATION_QUEUED, "page",
                EventType.RESPONSE_INTERRUPTED, "ack",
                EventType.RESPONSE_INTERRUPTED, "page",
                EventType.SESSION_STARTED, null);

        diagnostics.beginOperation("reading", ResponseExpectation.PAGE_RESPONSE);
        long left = diagnostics.beginOperation("left", ResponseExpectation.PAGE_RESPONSE);
        // Abandoning marks "left" interrupted at once; the disconnect then interrupts "reading",
        // and no timeout follows, even after 6 seconds.
        diagnostics.abandonOperation(left);
        diagnostics.onDisconnected(8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTail(EventType.RESPONSE_INTERRUPTED, "left",
                EventType.RESPONSE_INTERRUPTED, "reading",
                EventType.DISCONNECTED, null);
        // The disconnect entry keeps the status code passed in, 8.
        assertEquals(8, last(0).getStatus());
        assertEquals(0, count(EventType.RESPONSE_TIMEOUT));
    }

    @Test
    public void replacedOrClearedListenerReceivesNothingMore() {
        List<List<Entry>> stale = new ArrayList<>();
        BleSessionDiagnostics.Listener old = stale::add;
        diagnostics.setListener(old);
        diagnostics.beginOperation("before replace", ResponseExpectation.NONE);
        diagnostics.setListener(capture);
        idle();
        // The listener is replaced before the looper runs, so the old one receives nothing and the
        // pending update goes to capture.
        assertTrue(stale.isEmpty());
        assertEquals("before replace", last(0).getAction());

        diagnostics.clearListener(old); // a late clear by the old owner keeps the new one
        diagnostics.beginOperation("still heard", ResponseExpectation.NONE);
        idle();
        assertEquals("still heard", last(0).getAction());

        diagnostics.beginOperation("after clear", ResponseExpectation.NONE);
        // An update still queued when capture is cleared is not delivered, so the last entry seen
        // stays "still heard".
        diagnostics.clearListener(capture);
        idle();
        assertEquals("still heard", last(0).getAction());
        assertTrue(stale.isEmpty());
    }

    private void frame(String hex) {
        byte[] frame = HexCodec.decode(hex);
        // Applies OpkProtocol's frame validation and passes its result along with the bytes, as a
        // received frame would arrive.
        diagnostics.onFrameReceived(frame, OpkProtocol.validateFrame(frame));
    }

    private Entry last(int back) {
        // back 0 is the newest entry, back 1 the one before it, and so on.
        return timeline.get(timeline.size() - 1 - back);
    }

    /** Entries of this type since the last session start (the timeline outlives each test). */
    private int count(EventType type) {
        idle();
        int count = 0;
        for (Entry entry : timeline) {
            // A SESSION_STARTED entry resets the count; for example, [TIMEOUT, SESSION_STARTED,
            // TIMEOUT] gives 1.
            count = entry.getType() == EventType.SESSION_STARTED ? 0
                    : count + (entry.getType() == type ? 1 : 0);
        }
        return count;
    }

    /** Pairs of (type, action), oldest first, ending the timeline. */
    private void assertTail(Object... typeAndAction) {
        idle();
        // n pairs cover the last n entries; with 2 pairs, the first pair is checked against the
        // next-to-last entry and the second against the last.
        int n = typeAndAction.length / 2;
        for (int i = 0; i < n; i++) {
            Entry entry = last(n - 1 - i);
            assertEquals(typeAndAction[2 * i], entry.getType());
            assertEquals(typeAndAction[2 * i + 1], entry.getAction());
        }
    }
}
