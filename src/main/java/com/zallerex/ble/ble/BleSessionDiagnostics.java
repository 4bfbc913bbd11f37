/*
 * Keeps a bounded timeline of BLE session events and follows each queued operation until its
 * write, acknowledgement, page response, timeout or interruption ends it. Hooks that touch
 * operations first update the operation tracker and the timeout map under one lock, then call
 * record. Record appends an entry, trims the oldest ones, writes a log line and posts a copy of
 * the timeline to the current listener on the main thread. Timeouts are main-looper runnables
 * keyed by operation id, and the hooks here that take an operation with a scheduled timeout also
 * remove its runnable. Session start, connection failure, disconnect request and disconnect all
 * flush pending operations as interrupted.
 */
package com.zallerex.ble.ble;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zallerex.ble.protocol.OpkProtocol;
import com.zallerex.ble.util.AppLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Low-volume timeline of the BLE transport session.
 */
public final class BleSessionDiagnostics {
    public static final long NO_OPERATION = 0L;
    /**
     * Cap enforced in record: with 12 entries held, the oldest is dropped before the 13th is
     * added, so listeners never see more than this.
     */
    public static final int MAX_ENTRIES = 12;

    public enum EventType {
        SESSION_STARTED,
        STATE_CHANGED,
        OPERATION_QUEUED,
        WRITE_SUCCEEDED,
        WRITE_FAILED,
        ACK_SUCCEEDED,
        ACK_FAILED,
        ACK_UNMATCHED,
        RESPONSE_RECEIVED,
        RESPONSE_REJECTED,
        EXPECTED_RESPONSE,
        RESPONSE_TIMEOUT,
        RESPONSE_INTERRUPTED,
        NOTIFICATION_PRIMARY_SELECTED,
        NOTIFICATION_ADDITIONAL_SELECTED,
        NOTIFICATION_SUBSCRIBED,
        NOTIFICATION_SUBSCRIPTION_FAILED,
        NOTIFICATIONS_REARMED,
        NOTIFICATIONS_REARM_FAILED,
        CONNECTION_FAILED,
        DISCONNECTED,
        DISCONNECT_REQUESTED,
        STALE_DISCONNECT_IGNORED
    }

    /**
     * Called on the main thread with a fresh copy of the whole timeline after each recorded event
     * and right after registration.
     */
    public interface Listener {
        void onEntriesChanged(@NonNull List<Entry> entries);
    }

    /**
     * Shared instance; the private constructor leaves getInstance as the only way to reach the
     * timeline.
     */
    private static final BleSessionDiagnostics INSTANCE = new BleSessionDiagnostics();
    /**
     * Delay before a scheduled timeout runnable fires and records RESPONSE_TIMEOUT, counted from
     * beginOperation.
     */
    private static final long RESPONSE_TIMEOUT_MS = 5_000L;

    /**
     * Guards entries, responseTimeouts and operationTracker together; logging and listener
     * delivery happen after it is released.
     */
    private final Object lock = new Object();
    /**
     * Runs timeout runnables and listener deliveries, so both execute on the main thread whichever
     * thread called in.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Deque<Entry> entries = new ArrayDeque<>();
    /**
     * Holds the exact Runnable posted for each operation that expects a response, because
     * removeCallbacks needs that same instance to cancel it.
     */
    private final Map<Long, Runnable> responseTimeouts = new HashMap<>();
    /**
     * Source of the listener read in record and of the isCurrent check made before each delivery.
     */
    private final SingleListenerRegistry<Listener> listeners = new SingleListenerRegistry<>();
    private final BleOperationTracker operationTracker = new BleOperationTracker();

    private BleSessionDiagnostics() {
    }

    public static BleSessionDiagnostics getInstance() {
        return INSTANCE;
    }

    /**
     * The new listener is sent the current timeline at once.
     */
    public void setListener(@Nullable Listener listener) {
        listeners.set(listener);
        if (listener != null) {
            // The snapshot is posted rather than delivered synchronously, so the listener first
            // hears from this call on the main thread.
            notifyListener(listener, snapshot());
        }
    }

    public void clearListener(@NonNull Listener listener) {
        listeners.clear(listener);
    }

    public void startSession() {
        // Pending operations are flushed before the start entry, so their RESPONSE_INTERRUPTED
        // entries come ahead of SESSION_STARTED in the timeline.
        interruptPendingOperations();
        record(EventType.SESSION_STARTED, null, null, 0, null, null);
    }

    public void onStateChanged(BleState state) {
        record(EventType.STATE_CHANGED, null, state, 0, null, null);
    }

    public void onNotificationEndpointSelected(@NonNull String endpoint, boolean primary) {
        // The primary flag only picks the event type; the endpoint text is kept as the entry
        // detail.
        record(primary
                        ? EventType.NOTIFICATION_PRIMARY_SELECTED
                        : EventType.NOTIFICATION_ADDITIONAL_SELECTED,
                null, null, 0, endpoint, null);
    }

    public void onNotificationEndpointSubscribed(@NonNull String endpoint) {
        record(EventType.NOTIFICATION_SUBSCRIBED, null, null, 0, endpoint, null);
    }

    public void onNotificationEndpointSubscriptionFailed(@NonNull String endpoint, int status) {
        // A zero status is still stored in the entry but is left out of the log line by record.
        record(EventType.NOTIFICATION_SUBSCRIPTION_FAILED, null, null, status, endpoint, null);
    }

    public void onNotificationsRearmed() {
        record(EventType.NOTIFICATIONS_REARMED, null, null, 0, null, null);
    }

    public void onNotificationsRearmFailed(int status) {
        record(EventType.NOTIFICATIONS_REARM_FAILED, null, null, status, null, null);
    }

    /**
     * An operation that expects a response times out RESPONSE_TIMEOUT_MS after this call unless
     * its answer, a write failure or an interruption ends it first.
     */
    public long beginOperation(@Nullable String action, @NonNull ResponseExpectation expectation) {
        BleOperationTracker.ResponseExpectation trackerExpectation =
                toTrackerExpectation(expectation);
        long operationId;

        synchronized (lock) {
            // The timeout is registered under the same lock as begin, so no other hook can see
            // this operation before its timeout is in the map.
            operationId = operationTracker.begin(action, trackerExpectation);
            if (trackerExpectation != BleOperationTracker.ResponseExpectation.NONE) {
                scheduleTimeoutLocked(operationId);
            }
        }
        // Recorded outside the lock after the timeout is armed; the entry carries the action but
        // not the id.
        record(EventType.OPERATION_QUEUED, action, null, 0, null, null);
        return operationId;
    }

    /**
     * An operation that expects nothing more is done once written.
     */
    public void onWriteSucceeded(long operationId) {
        BleOperationTracker.Operation operation;

        synchronized (lock) {
            // An unknown id yields null, and the WRITE_SUCCEEDED entry is then recorded with no
            // action.
            operation = operationTracker.markWritten(operationId);
            if (operation != null
                    && operation.getExpectation() == BleOperationTracker.ResponseExpectation.NONE) {
                // Only operations expecting NONE finish here, and they never had a timeout to
                // cancel; the others stay pending until an answer, a timeout or an interruption.
                operationTracker.remove(operationId);
            }
        }
        record(EventType.WRITE_SUCCEEDED, operation == null ? null : operation.getAction(),
                null, 0, null, null);
    }

    public void onWriteFailed(long operationId, int status) {
        // Taking the operation also cancels its timeout, so a failed write ends it at once and no
        // RESPONSE_TIMEOUT follows.
        BleOperationTracker.Operation operation = takeOperation(operationId);
        record(EventType.WRITE_FAILED, operation == null ? null : operation.getAction(),
                null, status, null, null);
    }

    /**
     * Invalid frames are recorded as rejected and acknowledgements end the oldest operation that
     * awaits one. Any other frame is recorded only while an operation awaits a response.
     */
    public void onFrameReceived(
            @Nullable byte[] frame,
            @NonNull OpkProtocol.FrameValidation validation
    ) {
        // Built before validation so rejected frames still log header, command and length; a null
        // frame gives -1, -1 and 0.
        FrameInfo info = FrameInfo.from(frame);
        if (validation != OpkProtocol.FrameValidation.VALID) {
            // The validation result's enum name becomes the entry detail.
            record(EventType.RESPONSE_REJECTED, null, null, 0, validation.name(), info);
            return;
        }
        if (OpkProtocol.isOperationAcknowledgement(frame)) {
            acknowledge(OpkProtocol.isOperationSuccessAcknowledgement(frame), info);
            return;
        }
        BleOperationTracker.Operation awaiting;
        synchronized (lock) {
            // Only peeks: the awaiting operation stays pending and its timeout keeps running, so
            // this kind of frame does not end it.
            awaiting = operationTracker.getFirstAwaitingResponse();
        }
        if (awaiting != null) {
            record(EventType.RESPONSE_RECEIVED, awaiting.getAction(), null, 0, null, info);
        }
    }

    public void onExpectedPageResponse(long operationId, byte[] frame) {
        BleOperationTracker.Operation operation;

        synchronized (lock) {
            // A null result records nothing and leaves the timeouts alone, so an unmatched page
            // frame leaves no entry.
            operation = operationTracker.takeExpectedPageResponse(operationId);
            if (operation != null) {
                cancelTimeoutLocked(operationId);
            }
        }
        if (operation != null) {
            record(EventType.EXPECTED_RESPONSE, operation.getAction(), null, 0, null,
                    FrameInfo.from(frame));
        }
    }

    /**
     * A page that stops waiting for an answer still outstanding records it as interrupted.
     */
    public void abandonOperation(long operationId) {
        // Operations of any expectation are removed, but one expecting NONE is dropped without an
        // entry.
        BleOperationTracker.Operation operation = takeOperation(operationId);
        if (operation != null
                && operation.getExpectation() != BleOperationTracker.ResponseExpectation.NONE) {
            record(EventType.RESPONSE_INTERRUPTED, operation.getAction(), null, 0, null, null);
        }
    }

    public void onConnectionFailed(int status) {
        // Same order as startSession: pending operations are flushed as interrupted before the
        // failure entry.
        interruptPendingOperations();
        record(EventType.CONNECTION_FAILED, null, null, status, null, null);
    }

    public void onDisconnectRequested() {
        interruptPendingOperations();
        record(EventType.DISCONNECT_REQUESTED, null, null, 0, null, null);
    }

    /**
     * The current session goes on, so nothing pending is interrupted.
     */
    public void onStaleDisconnectIgnored() {
        record(EventType.STALE_DISCONNECT_IGNORED, null, null, 0, null, null);
    }

    public void onDisconnected(int status) {
        // Flushing first means no timeout can fire later for an operation that was pending on the
        // closed link.
        interruptPendingOperations();
        record(EventType.DISCONNECTED, null, null, status, null, null);
    }

    /**
     * Removes the operation, whatever it expects, and cancels its timeout in one locked step.
     */
    @Nullable
    private BleOperationTracker.Operation takeOperation(long operationId) {
        synchronized (lock) {
            // Cancelling and removing under one lock means a timeout runnable that runs afterwards
            // finds no operation and records nothing.
            cancelTimeoutLocked(operationId);
            return operationTracker.remove(operationId);
        }
    }

    private void acknowledge(boolean successful, @NonNull FrameInfo frame) {
        BleOperationTracker.Operation operation;

        synchronized (lock) {
            // The successful flag only picks ACK_SUCCEEDED or ACK_FAILED; either way the matched
            // operation ends and its timeout is cancelled.
            operation = operationTracker.takeNextAcknowledgement();
            if (operation != null) {
                cancelTimeoutLocked(operation.getId());
            }
        }
        if (operation == null) {
            // With no operation to match, the acknowledgement is still kept, carrying only the
            // frame summary.
            record(EventType.ACK_UNMATCHED, null, null, 0, null, frame);
            return;
        }
        record(
                successful ? EventType.ACK_SUCCEEDED : EventType.ACK_FAILED,
                operation.getAction(),
                null,
                0,
                null,
                frame
        );
    }

    private void interruptPendingOperations() {
        List<BleOperationTracker.Operation> operations;

        synchronized (lock) {
            // Both are cleared in one locked step; a timeout runnable already dequeued then finds
            // no operation and records nothing.
            operations = operationTracker.takeAll();
            cancelAllTimeoutsLocked();
        }
        for (BleOperationTracker.Operation operation : operations) {
            // Each taken operation expecting a response gets its own RESPONSE_INTERRUPTED entry,
            // while NONE operations vanish without one.
            if (operation.getExpectation() != BleOperationTracker.ResponseExpectation.NONE) {
                record(EventType.RESPONSE_INTERRUPTED, operation.getAction(), null, 0, null, null);
            }
        }
    }

    @NonNull
    private static BleOperationTracker.ResponseExpectation toTrackerExpectation(
            @NonNull ResponseExpectation expectation
    ) {
        switch (expectation) {
            case NONE:
                return BleOperationTracker.ResponseExpectation.NONE;
            case OPERATION_ACK:
                return BleOperationTracker.ResponseExpectation.OPERATION_ACK;
            case PAGE_RESPONSE:
                return BleOperationTracker.ResponseExpectation.PAGE_RESPONSE;
            default:
                // Reached only by a constant not listed above, which is then tracked as
                // OPERATION_ACK.
                return BleOperationTracker.ResponseExpectation.OPERATION_ACK;
        }
    }

    private void scheduleTimeoutLocked(long operationId) {
        // Clearing any earlier runnable for this id keeps at most one timeout per operation.
        cancelTimeoutLocked(operationId);
        Runnable timeout = () -> {
            BleOperationTracker.Operation operation;
            synchronized (lock) {
                // The runnable drops its own map entry and the operation together; if an answer
                // already took the operation, remove gives null and nothing is recorded.
                responseTimeouts.remove(operationId);
                operation = operationTracker.remove(operationId);
            }
            if (operation != null) {
                record(EventType.RESPONSE_TIMEOUT, operation.getAction(), null, 0, null, null);
            }
        };
        responseTimeouts.put(operationId, timeout);
        // An operation begun at t ms times out at t + 5000 on the main thread unless a cancel
        // removes this runnable first.
        mainHandler.postDelayed(timeout, RESPONSE_TIMEOUT_MS);
    }

    private void cancelTimeoutLocked(long operationId) {
        Runnable timeout = responseTimeouts.remove(operationId);
        if (timeout != null) {
            // Only the stored instance can be removed; a newly built lambda would not match the
            // posted one.
            mainHandler.removeCallbacks(timeout);
        }
    }

    private void cancelAllTimeoutsLocked() {
        for (Runnable timeout : responseTimeouts.values()) {
            mainHandler.removeCallbacks(timeout);
        }
        responseTimeouts.clear();
    }

    private void record(
            @NonNull EventType type,
            @Nullable String action,
            @Nullable BleState state,
            int status,
            @Nullable String detail,
            @Nullable FrameInfo frame
    ) {
        // Built outside the lock; without frame info the header, command and length fields are all
        // -1, while a summary of a null frame gives length 0.
        Entry entry = new Entry(
                System.currentTimeMillis(),
                type,
                action,
                state,
                status,
                detail,
                frame == null ? -1 : frame.header,
                frame == null ? -1 : frame.command,
                frame == null ? -1 : frame.length
        );
        Listener listener;
        List<Entry> snapshot;

        synchronized (lock) {
            // Evicts from the front until there is room, so the deque never holds more than
            // MAX_ENTRIES after the add.
            while (entries.size() >= MAX_ENTRIES) {
                entries.removeFirst();
            }
            entries.addLast(entry);
            // Listener and copy are taken under the same lock as the append, so each delivery
            // holds the timeline as of this event.
            listener = listeners.get();
            snapshot = new ArrayList<>(entries);
        }
        // Null parts and a zero status are omitted; a change to READY logs as BLE_DIAG
        // STATE_CHANGED; state=READY.
        AppLog.d("BLE_DIAG " + type
                + (action == null ? "" : "; action=" + action)
                + (state == null ? "" : "; state=" + state)
                + (status == 0 ? "" : "; status=" + status)
                + (detail == null ? "" : "; detail=" + detail)
                + (frame == null ? "" : "; frame=" + frame));
        if (listener != null) {
            // Delivery is posted, so listeners run on the main thread even when record is called
            // elsewhere.
            notifyListener(listener, snapshot);
        }
    }

    @NonNull
    private List<Entry> snapshot() {
        synchronized (lock) {
            // A copy, so the listener's list does not change with later records.
            return new ArrayList<>(entries);
        }
    }

    private void notifyListener(
            @NonNull Listener listener,
            @NonNull List<Entry> snapshot
    ) {
        mainHandler.post(() -> {
            // The check runs when the post executes, so the answer of isCurrent at delivery time,
            // not at posting time, decides whether this listener gets the list.
            if (listeners.isCurrent(listener)) {
                listener.onEntriesChanged(snapshot);
            }
        });
    }

    /**
     * Passed to beginOperation: NONE gets no timeout and ends on a successful write, while the
     * other two are armed with a timeout and stay pending after the write.
     */
    public enum ResponseExpectation {
        NONE,
        OPERATION_ACK,
        PAGE_RESPONSE
    }

    /**
     * Summary of a frame kept in entries and log lines instead of its bytes.
     */
    private static final class FrameInfo {
        private final int header;
        private final int command;
        private final int length;

        private FrameInfo(int header, int command, int length) {
            this.header = header;
            this.command = command;
            this.length = length;
        }

        @NonNull
        static FrameInfo from(@Nullable byte[] frame) {
            // Masking reads the byte unsigned, so 0xFF gives 255; a missing byte gives -1, which
            // no byte value can produce.
            int header = frame == null || frame.length <= 0 ? -1 : frame[0] & 0xFF;
            int command = frame == null || frame.length <= 1 ? -1 : frame[1] & 0xFF;
            // Length is 0 for a null frame rather than -1.
            int length = frame == null ? 0 : frame.length;
            return new FrameInfo(header, command, length);
        }

        @NonNull
        @Override
        public String toString() {
            return "header=" + header + ", command=" + command + ", length=" + length;
        }
    }

    /**
     * Immutable timeline record handed to listeners; its frame fields stay -1 when the event had
     * no frame.
     */
    public static final class Entry {
        private final long timestampMs;
        private final EventType type;
        private final String action;
        private final BleState state;
        private final int status;
        private final String detail;
        private final int frameHeader;
        private final int frameCommand;
        /**
         * -1 when the event had no frame, 0 when a null frame was summarised.
         */
        private final int frameLength;

        private Entry(
                long timestampMs,
                EventType type,
                String action,
                BleState state,
                int status,
                String detail,
                int frameHeader,
                int frameCommand,
                int frameLength
        ) {
            this.timestampMs = timestampMs;
            this.type = type;
            this.action = action;
            this.state = state;
            this.status = status;
            this.detail = detail;
            this.frameHeader = frameHeader;
            this.frameCommand = frameCommand;
            this.frameLength = frameLength;
        }

        public long getTimestampMs() {
            return timestampMs;
        }

        @NonNull
        public EventType getType() {
            return type;
        }

        @Nullable
        public String getAction() {
            return action;
        }

        @Nullable
        public BleState getState() {
            return state;
        }

        public int getStatus() {
            return status;
        }

        @Nullable
        public String getDetail() {
            return detail;
        }

        public int getFrameHeader() {
            return frameHeader;
        }

        public int getFrameCommand() {
            return frameCommand;
        }

        public int getFrameLength() {
            return frameLength;
        }
    }
}
