/*
 * Runs one process-wide BLE session through a singleton that wraps a manager object and turns its
 * callbacks into connection states, notification frames and write results for at most one
 * connection listener and one frame listener. Each connect, and each disconnect of a live session,
 * bumps a session generation. Every callback captures the generation and manager it was created
 * for and is dropped once they no longer match, so a replaced session cannot change state or reach
 * listeners. Listener calls are posted to the main looper and checked again there against the
 * current registration. Operation writes also start a timed wait for an acknowledgement frame; if
 * none arrives, notifications are re-subscribed and the write's callback is told the result is
 * unconfirmed.
 */
package com.zallerex.ble.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zallerex.ble.protocol.HexCodec;
import com.zallerex.ble.protocol.OpkProtocol;
import com.zallerex.ble.util.AppLog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.ble.observer.ConnectionObserver;

/**
 * All mutable session fields are guarded by this instance's monitor. Listener objects are captured
 * under the lock and called outside it, on the main thread.
 */
public final class BleSessionController {

    private static final BleSessionController INSTANCE = new BleSessionController();
    /** Upper bound for a single connect attempt. */
    private static final long CONNECT_TIMEOUT_MS = 20_000;
    /**
     * How long to wait, after an operation write succeeds, for an acknowledgement frame before
     * notification recovery starts.
     */
    private static final long OPERATION_ACK_TIMEOUT_MS = 5_000;

    /**
     * Each connect gets at most one of onConnectFailed or onDisconnected, because both paths check
     * and set terminalCallbackDelivered. A requested disconnect reports only state changes.
     */
    public interface ConnectionListener {
        void onStateChanged(BleState state);
        void onConnectFailed(int statusCode);
        void onDisconnected(int statusCode);
    }

    /**
     * Frames arrive on the main thread as copies. Frames that fail validation go to
     * onRejectedFrame instead of onFrame.
     */
    public interface FrameListener {
        void onFrame(byte[] frame);

        /**
         * Called when a complete notification frame fails validation.
         */
        default void onRejectedFrame(byte[] frame, OpkProtocol.FrameValidation result) {
        }
    }

    /**
     * Failure statuses raised by this class are -1 for hex that cannot be decoded and -2 when no
     * ready session exists. Other statuses come from the transport.
     */
    public interface WriteCallback {
        void onSuccess();
        void onFailure(int statusCode);

        /**
         * Called when a device operation reached the transport but its completion frame was not
         * observed within the operation-level timeout.
         */
        default void onOperationResultUnconfirmed(boolean notificationsRefreshed) {
        }
    }

    /**
     * Listener deliveries and acknowledgement timeouts all run on the main looper, so
     * removeCallbacks here cancels a pending timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Only one owner holds the session's listener at a time; registering a new one replaces the
     * old owner.
     */
    private final SingleListenerRegistry<ConnectionListener> connectionListeners =
            new SingleListenerRegistry<>();
    /**
     * Kept separate from the connection listener and not touched by disconnect. Only close() or
     * clearFrameListener removes it.
     */
    private final SingleListenerRegistry<FrameListener> frameListeners =
            new SingleListenerRegistry<>();

    /**
     * Manager of the live session, or null between sessions. It is nulled as soon as a session
     * ends, before teardown finishes, which makes isActive false for that manager's remaining
     * callbacks.
     */
    private OpkBleManager manager;
    /**
     * Volatile so getState can read it without taking the lock. Writes still happen under the
     * lock.
     */
    private volatile BleState state = BleState.DISCONNECTED;
    /**
     * Compared against the value captured by each callback. Any mismatch means the callback
     * belongs to an ended session.
     */
    private long sessionGeneration;
    /**
     * Lets failConnection and handleUnexpectedDisconnect act at most once per session.
     * disconnectInternal sets it so the disconnect that follows a requested disconnect is never
     * reported as a failure.
     */
    private boolean terminalCallbackDelivered;
    private final OperationAcknowledgementTracker operationAcknowledgementTracker =
            new OperationAcknowledgementTracker();
    /**
     * The operation write currently waiting for its acknowledgement frame. Its timeout Runnable is
     * posted on mainHandler.
     */
    private PendingOperationAcknowledgement pendingOperationAcknowledgement;
    /**
     * An operation that timed out and whose notification refresh is still in flight. Clearing it,
     * through a late acknowledgement or a cancel, suppresses the unconfirmed callback.
     */
    private PendingOperationAcknowledgement pendingNotificationRecovery;
    /**
     * Bumped whenever acknowledgement state changes, so a refresh result posted for an older
     * recovery is discarded.
     */
    private long operationRecoveryGeneration;
    private final BleSessionDiagnostics diagnostics = BleSessionDiagnostics.getInstance();

    private BleSessionController() {}

    public static BleSessionController getInstance() {
        return INSTANCE;
    }

    /**
     * The given listener becomes the sole owner. Any previous session is abandoned first and a new
     * manager is built and connected.
     */
    public void connect(Context context, BluetoothDevice device, ConnectionListener listener) {
        final OpkBleManager oldManager;
        final long generation;
        /* Increment the generation before tearing down the old GATT connection so stale
         * callbacks from it cannot affect the replacement session.
         */
        synchronized (this) {
            oldManager = manager;
            // Pending acknowledgement work is dropped before the old manager is released, so its
            // timeout cannot start recovery on the old session.
            clearOperationAcknowledgementLocked();
            manager = null;
            generation = ++sessionGeneration;
            terminalCallbackDelivered = false;
            connectionListeners.set(listener);
            // State is reset without notifying anyone. The new listener first hears about this
            // session when it reaches CONNECTING.
            state = BleState.DISCONNECTED;
        }
        /* Disconnect and close the previous connection before opening a new one. */
        diagnostics.startSession();
        // The old manager is torn down without any state or listener updates. Its callbacks carry
        // the old generation and are ignored.
        dispose(oldManager);

        // Delegate callbacks look up the manager through activeManager(generation). Until manager
        // is assigned below, that lookup yields null and the callbacks are no-ops.
        final OpkBleManager active = new OpkBleManager(
                context.getApplicationContext(), new OpkBleManager.Delegate() {
            @Override
            public void onServiceDiscoveryStarted() {
                updateState(generation, activeManager(generation), BleState.SERVICE_DISCOVER);
            }

            @Override
            public void onNotificationsEnabled() {
                OpkBleManager active = activeManager(generation);
                // READY is reached here or in onDeviceReady, whichever happens once the manager
                // reports communication ready. The other call simply repeats the same state.
                if (active == null || !active.isCommunicationReady()) return;
                AppLog.d("BLE notifications enabled");
                updateState(generation, active, BleState.READY);
            }

            @Override
            public void onNotificationSetupFailed(int statusCode) {
                failConnection(generation, activeManager(generation), statusCode);
            }

            @Override
            public void onNotificationEndpointSelected(String endpointLabel,
                                                       boolean primaryEndpoint,
                                                       boolean indicationMode) {
                // Endpoint events are only logged and recorded in diagnostics for the current
                // session.
                if (activeManager(generation) == null) return;
                AppLog.d("BLE_SESSION notification endpoint selected: " + endpointLabel
                        + ", role=" + (primaryEndpoint ? "primary" : "additional")
                        + ", mode=" + (indicationMode ? "indication" : "notification"));
                diagnostics.onNotificationEndpointSelected(endpointLabel, primaryEndpoint);
            }

            @Override
            public void onNotificationEndpointSubscribed(String endpointLabel,
                                                        boolean primaryEndpoint,
                                                        boolean indicationMode,
                                                        boolean rearm) {
                if (activeManager(generation) == null) return;
                AppLog.d("BLE_SESSION notification endpoint subscribed: " + endpointLabel
                        + ", role=" + (primaryEndpoint ? "primary" : "additional")
                        + ", mode=" + (indicationMode ? "indication" : "notification")
                        + ", recovery=" + rearm);
                diagnostics.onNotificationEndpointSubscribed(endpointLabel);
            }

            @Override
            public void onNotificationEndpointSubscriptionFailed(String endpointLabel,
                                                                 boolean primaryEndpoint,
                                                                 boolean indicationMode,
                                                                 boolean rearm,
                                                                 int statusCode) {
                if (activeManager(generation) == null) return;
                AppLog.d("BLE_SESSION notification endpoint subscription failed: "
                        + endpointLabel + ", role=" + (primaryEndpoint ? "primary" : "additional")
                        + ", mode=" + (indicationMode ? "indication" : "notification")
                        + ", recovery=" + rearm + ", status=" + statusCode);
                diagnostics.onNotificationEndpointSubscriptionFailed(endpointLabel, statusCode);
            }

            @Override
            public void onNotificationsRearmed() {
                if (activeManager(generation) == null) return;
                AppLog.d("BLE_SESSION notification subscriptions restored");
                diagnostics.onNotificationsRearmed();
            }

            @Override
            public void onNotificationRearmFailed(int statusCode) {
                if (activeManager(generation) == null) return;
                AppLog.d("BLE_SESSION notification subscription restoration failed: " + statusCode);
                diagnostics.onNotificationsRearmFailed(statusCode);
            }

            @Override
            public void onFrame(byte[] frame) {
                // A frame from a stale session finds no active manager, and dispatchFrame drops
                // it.
                dispatchFrame(generation, activeManager(generation), frame);
            }
        });

        // If another connect or disconnect ran while the manager was being built, the generation
        // has moved on and this manager is torn down unused.
        synchronized (this) {
            if (generation != sessionGeneration) {
                dispose(active);
                return;
            }
            manager = active;
        }

        // Observer callbacks capture active directly. isActive still rejects them once the
        // generation changes or the manager is replaced.
        active.setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceConnecting(BluetoothDevice device) {
                updateState(generation, active, BleState.CONNECTING);
            }

            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                updateState(generation, active, BleState.CONNECTED);
            }

            @Override
            public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
                failConnection(generation, active, reason);
            }

            @Override
            public void onDeviceReady(BluetoothDevice device) {
                // If communication is not yet ready, onNotificationsEnabled makes the READY
                // transition later.
                if (active.isCommunicationReady()) {
                    updateState(generation, active, BleState.READY);
                }
            }

            @Override
            public void onDeviceDisconnecting(BluetoothDevice device) {
                updateState(generation, active, BleState.DISCONNECTING);
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice device, int reason) {
                // After a requested disconnect this does nothing, because disconnectInternal
                // already bumped the generation and nulled manager.
                handleUnexpectedDisconnect(generation, active, reason);
            }
        });

        // Direct connection with a 20-second limit. A failure reported both here and through the
        // observer reaches the listener once, because of terminalCallbackDelivered.
        active.connect(device)
                .useAutoConnect(false)
                .timeout(CONNECT_TIMEOUT_MS)
                .fail((d, status) -> failConnection(generation, active, status))
                .enqueue();
    }

    /**
     * Not owner-checked: any caller can end the current session.
     */
    public void disconnect() {
        disconnectInternal(null);
    }

    /**
     * Disconnects only on behalf of the currently registered owner. A replaced owner must not
     * close the current session or notify its listener about a disconnect it did not initiate.
     */
    public boolean disconnect(ConnectionListener owner) {
        return disconnectInternal(owner);
    }

    /** Owner-checked variant of {@link #close()}. */
    public boolean close(ConnectionListener owner) {
        // The connection listener is cleared only when the owner's disconnect was accepted. Unlike
        // close(), the frame listener is left in place.
        if (!disconnectInternal(owner)) return false;
        connectionListeners.clear(owner);
        return true;
    }

    private boolean disconnectInternal(ConnectionListener owner) {
        final OpkBleManager old;
        final long generation;
        final ConnectionListener notifyOnDisconnected;
        synchronized (this) {
            // A null owner skips the check, which is how disconnect() and close() end the session
            // unconditionally.
            if (owner != null && !connectionListeners.isCurrent(owner)) {
                AppLog.d("BLE_SESSION ignored disconnect from stale owner");
                diagnostics.onStaleDisconnectIgnored();
                return false;
            }
            clearOperationAcknowledgementLocked();
            old = manager;
            // With no live session, state is set to DISCONNECTED and recorded in diagnostics, but
            // no listener is notified.
            if (old == null) {
                state = BleState.DISCONNECTED;
                diagnostics.onDisconnectRequested();
                diagnostics.onStateChanged(BleState.DISCONNECTED);
                return true;
            }
            // Ending the session happens here, synchronously: the null manager and the bumped
            // generation make all in-flight callbacks stale.
            manager = null;
            generation = ++sessionGeneration;
            terminalCallbackDelivered = true;
            state = BleState.DISCONNECTING;
            // Captured now so this owner can still receive DISCONNECTING and, after teardown,
            // DISCONNECTED, as long as it is still registered when those posts run.
            notifyOnDisconnected = connectionListeners.get();
        }
        AppLog.d("BLE_SESSION disconnect requested");
        diagnostics.onDisconnectRequested();
        diagnostics.onStateChanged(BleState.DISCONNECTING);
        postState(notifyOnDisconnected, BleState.DISCONNECTING);
        disconnectAndClose(old, notifyOnDisconnected, generation);
        return true;
    }

    public void close() {
        disconnect();
        connectionListeners.reset();
        frameListeners.reset();
    }

    public void writeHex(String hex, WriteCallback callback) {
        writeHex(hex, callback, false);
    }

    /**
     * Same as writeHex, except that a successful write also starts the acknowledgement wait.
     */
    public void writeOperationHex(String hex, WriteCallback callback) {
        writeHex(hex, callback, true);
    }

    /**
     * Drops any pending wait or recovery, whoever started it.
     */
    public void cancelOperationAcknowledgement() {
        synchronized (this) {
            clearOperationAcknowledgementLocked();
        }
    }

    /** Owner-checked variant that prevents a replaced owner from cancelling another flow. */
    public void cancelOperationAcknowledgement(WriteCallback owner) {
        // Callbacks are compared by identity. The tracker is cleared only when the pending wait
        // belongs to this owner, so another flow's wait survives.
        synchronized (this) {
            boolean changed = false;
            if (pendingOperationAcknowledgement != null
                    && pendingOperationAcknowledgement.callback == owner) {
                mainHandler.removeCallbacks(
                        pendingOperationAcknowledgement.timeout);
                pendingOperationAcknowledgement = null;
                operationAcknowledgementTracker.clear();
                changed = true;
            }
            if (pendingNotificationRecovery != null
                    && pendingNotificationRecovery.callback == owner) {
                pendingNotificationRecovery = null;
                changed = true;
            }
            if (changed) {
                // Bumped so that an unconfirmed result already posted for this owner is discarded.
                operationRecoveryGeneration++;
            }
        }
    }

    /**
     * Decodes the command, checks readiness against a snapshot of the session, then writes.
     * Results from a session replaced during the write are swallowed, so the callback hears
     * nothing.
     */
    private void writeHex(String hex, WriteCallback callback, boolean trackOperationAck) {
        final long generation;
        final byte[] data;
        final OpkBleManager active;
        try {
            /* Validate the command here rather than relying on each caller's checks. */
            data = HexCodec.decode(hex);
        } catch (IllegalArgumentException e) {
            // Reported synchronously on the caller's thread, before any session check.
            if (callback != null) callback.onFailure(-1);
            AppLog.e("Rejected malformed protocol command", e);
            return;
        }
        // The snapshot is taken under the lock. The readiness check runs outside it, and the
        // write's own callbacks re-verify the session through isActive.
        synchronized (this) {
            active = manager;
            generation = sessionGeneration;
        }
        if (active == null || !active.isCommunicationReady()) {
            AppLog.d("BLE_SESSION write rejected: communication not ready");
            if (callback != null) callback.onFailure(-2);
            return;
        }
        /* Only the byte count is logged, never the payload. */
        if (trackOperationAck) {
            synchronized (this) {
                // The previous operation's wait and recovery are dropped before the new write goes
                // out, so an old timeout or unconfirmed callback cannot fire during the new
                // operation.
                if (isActive(generation, active)) {
                    clearOperationAcknowledgementLocked();
                }
            }
        }
        AppLog.d("BLE_SESSION write queued: " + data.length + " bytes");
        // DATA_TRANSFER lasts only while the write is in flight. Both success and failure return
        // the state to READY.
        updateState(generation, active, BleState.DATA_TRANSFER);
        active.write(data, new WriteCallback() {
            @Override
            public void onSuccess() {
                updateState(generation, active, BleState.READY);
                // The wait starts before callback.onSuccess runs, so a
                // cancelOperationAcknowledgement(owner) made from inside onSuccess finds it and
                // removes it.
                if (trackOperationAck && isActive(generation, active)) {
                    beginOperationAcknowledgementWait(generation, active, callback);
                }
                if (callback != null && isActive(generation, active)) callback.onSuccess();
            }

            @Override
            public void onFailure(int status) {
                updateState(generation, active, BleState.READY);
                if (callback != null && isActive(generation, active)) callback.onFailure(status);
            }
        });
    }

    public void setFrameListener(FrameListener listener) {
        frameListeners.set(listener);
    }

    public void clearFrameListener(FrameListener listener) {
        frameListeners.clear(listener);
    }

    public BleState getState() {
        return state;
    }

    public synchronized boolean isConnected() {
        // Synchronized so the null check and the call use the same manager reference.
        return manager != null && manager.isConnected();
    }

    /**
     * Callbacks from a replaced or closed session carry a stale generation; the generation check
     * turns them into no-ops.
     */
    private synchronized OpkBleManager activeManager(long generation) {
        // Java monitors are reentrant, so this can be called from code already inside
        // synchronized(this).
        return generation == sessionGeneration ? manager : null;
    }

    private synchronized boolean isActive(long generation, OpkBleManager owner) {
        // Both generation and identity must match. A session that ended without a new connect
        // still fails here, because manager is null.
        return owner != null && generation == sessionGeneration && manager == owner;
    }

    /**
     * The state change and the listener snapshot are taken under the lock. Diagnostics and
     * notification happen outside it.
     */
    private void updateState(long generation, OpkBleManager owner, BleState nextState) {
        ConnectionListener notifyStateChanged;
        synchronized (this) {
            if (!isActive(generation, owner)) return;
            state = nextState;
            notifyStateChanged = connectionListeners.get();
        }
        AppLog.d("BLE_SESSION state=" + nextState);
        diagnostics.onStateChanged(nextState);
        postState(notifyStateChanged, nextState);
    }

    private void postState(ConnectionListener owner, BleState nextState) {
        if (owner == null) return;
        // The registration is checked again on the main thread, because the owner may have been
        // replaced between the post and its execution.
        mainHandler.post(() -> {
            synchronized (this) {
                if (!connectionListeners.isCurrent(owner)) return;
            }
            owner.onStateChanged(nextState);
        });
    }

    private void dispatchFrame(long generation, OpkBleManager owner, byte[] data) {
        if (!isActive(generation, owner)) return;
        // The copy is taken before validation, so validation, the acknowledgement check,
        // diagnostics and the listener all see the same bytes.
        byte[] copy = Arrays.copyOf(data, data.length);
        OpkProtocol.FrameValidation validation = OpkProtocol.validateFrame(copy);
        // Only a valid frame can acknowledge an operation. This runs on the delivering thread,
        // before the listener post.
        if (validation == OpkProtocol.FrameValidation.VALID
                && OpkProtocol.isOperationAcknowledgement(copy)) {
            acknowledgeOperationResult(generation, owner);
        }
        final FrameListener frameListener;
        synchronized (this) {
            // Checked again because acknowledgeOperationResult released the lock, and the session
            // may have ended in between.
            if (!isActive(generation, owner)) return;
            frameListener = frameListeners.get();
        }
        // Diagnostics record every frame from the active session, valid or not, even when no frame
        // listener is set.
        diagnostics.onFrameReceived(copy, validation);
        if (frameListener != null) {
            mainHandler.post(() -> {
                synchronized (this) {
                    // Dropped if the session ended or the frame listener changed while the post
                    // was queued.
                    if (!isActive(generation, owner) || !frameListeners.isCurrent(frameListener)) {
                        return;
                    }
                }
                /* The listener receives the private copy, not the buffer handed in by the
                 * BLE manager.
                 */
                if (validation == OpkProtocol.FrameValidation.VALID) {
                    frameListener.onFrame(copy);
                } else {
                    AppLog.e("Rejected invalid BLE response frame: " + validation);
                    frameListener.onRejectedFrame(copy, validation);
                }
            });
        }
    }

    /**
     * The first terminal event of a session wins; later failures or disconnects for it are
     * ignored.
     */
    private void failConnection(long generation, OpkBleManager owner, int reason) {
        final ConnectionListener notifyOnConnectFailed;
        synchronized (this) {
            if (!isActive(generation, owner) || terminalCallbackDelivered) return;
            terminalCallbackDelivered = true;
            clearOperationAcknowledgementLocked();
            manager = null;
            state = BleState.DISCONNECTED;
            notifyOnConnectFailed = connectionListeners.get();
        }
        AppLog.e("BLE_SESSION connection failed: " + reason);
        diagnostics.onStateChanged(BleState.DISCONNECTED);
        diagnostics.onConnectionFailed(reason);
        // The failed manager is disconnected and closed without further state updates.
        dispose(owner);
        if (notifyOnConnectFailed == null) return;
        // The listener gets DISCONNECTED and then onConnectFailed in one main-thread runnable, so
        // nothing it observes falls between the two calls.
        mainHandler.post(() -> {
            synchronized (this) {
                if (!connectionListeners.isCurrent(notifyOnConnectFailed)) return;
            }
            notifyOnConnectFailed.onStateChanged(BleState.DISCONNECTED);
            notifyOnConnectFailed.onConnectFailed(reason);
        });
    }

    private void handleUnexpectedDisconnect(long generation, OpkBleManager owner, int reason) {
        final ConnectionListener notifyOnDisconnected;
        synchronized (this) {
            if (!isActive(generation, owner) || terminalCallbackDelivered) return;
            terminalCallbackDelivered = true;
            clearOperationAcknowledgementLocked();
            manager = null;
            state = BleState.DISCONNECTED;
            notifyOnDisconnected = connectionListeners.get();
        }
        AppLog.e("BLE_SESSION disconnected unexpectedly: " + reason);
        diagnostics.onStateChanged(BleState.DISCONNECTED);
        diagnostics.onDisconnected(reason);
        // The link is already gone, so the manager is only closed, with no disconnect request.
        owner.close();
        if (notifyOnDisconnected == null) return;
        mainHandler.post(() -> {
            synchronized (this) {
                if (!connectionListeners.isCurrent(notifyOnDisconnected)) return;
            }
            notifyOnDisconnected.onStateChanged(BleState.DISCONNECTED);
            notifyOnDisconnected.onDisconnected(reason);
        });
    }

    /**
     * Closes the manager once the disconnect request finishes either way. DISCONNECTED is reported
     * only if no new session started in the meantime.
     */
    private void disconnectAndClose(OpkBleManager owner,
                                    ConnectionListener listener,
                                    long generation) {
        /* Success and failure of the disconnect request both funnel into the same one-time
         * teardown.
         */
        AtomicBoolean cleaned = new AtomicBoolean();
        Runnable finishCleanup = () -> {
            // Guarantees close and the state report run once, even if both done and fail fire.
            if (!cleaned.compareAndSet(false, true)) return;
            owner.close();
            final boolean notifyDisconnected;
            synchronized (this) {
                // If a connect ran meanwhile, the generation no longer matches and the new session
                // owns the state, so nothing is reported.
                notifyDisconnected = sessionGeneration == generation && manager == null;
                if (notifyDisconnected) {
                    state = BleState.DISCONNECTED;
                }
            }
            if (notifyDisconnected) {
                diagnostics.onStateChanged(BleState.DISCONNECTED);
                postState(listener, BleState.DISCONNECTED);
            }
        };
        owner.disconnect()
                .done(device -> finishCleanup.run())
                .fail((device, status) -> finishCleanup.run())
                .enqueue();
    }

    /**
     * Static teardown used for abandoned or failed managers. It never touches state or listeners.
     */
    private static void dispose(OpkBleManager owner) {
        if (owner == null) return;
        AtomicBoolean cleaned = new AtomicBoolean();
        Runnable finishCleanup = () -> {
            if (cleaned.compareAndSet(false, true)) {
                owner.close();
            }
        };
        owner.disconnect()
                .done(device -> finishCleanup.run())
                .fail((device, status) -> finishCleanup.run())
                .enqueue();
    }

    private void beginOperationAcknowledgementWait(long generation,
                                                    OpkBleManager owner,
                                                    WriteCallback callback) {
        synchronized (this) {
            if (!isActive(generation, owner)) return;
            // Any older wait is cleared first, so at most one timeout is ever pending.
            clearOperationAcknowledgementLocked();
            // The id from the tracker ties the timeout to this specific operation.
            long id = operationAcknowledgementTracker.begin();
            PendingOperationAcknowledgement pending = new PendingOperationAcknowledgement(
                    id, generation, owner, callback);
            pendingOperationAcknowledgement = pending;
            mainHandler.postDelayed(pending.timeout, OPERATION_ACK_TIMEOUT_MS);
        }
        AppLog.d("BLE_SESSION operation acknowledgement monitor started");
    }

    /**
     * The write callback was already told onSuccess, so an acknowledgement only clears the
     * monitoring; nothing is delivered. It also clears a recovery in flight, which suppresses the
     * unconfirmed callback.
     */
    private void acknowledgeOperationResult(long generation, OpkBleManager owner) {
        PendingOperationAcknowledgement pending;
        boolean changed = false;
        synchronized (this) {
            if (!isActive(generation, owner)) return;
            // The tracker decides whether this frame settles the current wait. If it does not,
            // only a pending recovery can still be cleared.
            if (operationAcknowledgementTracker.acknowledge()) {
                pending = pendingOperationAcknowledgement;
                pendingOperationAcknowledgement = null;
                if (pending != null) {
                    mainHandler.removeCallbacks(pending.timeout);
                }
                changed = true;
            } else {
                pending = null;
            }
            if (pendingNotificationRecovery != null) {
                pendingNotificationRecovery = null;
                changed = true;
            }
            if (!changed) return;
            operationRecoveryGeneration++;
        }
        AppLog.d("BLE_SESSION operation acknowledgement monitor cleared by device result");
    }

    private void handleOperationAcknowledgementTimeout(
            PendingOperationAcknowledgement pending) {
        final long recoveryGeneration;
        synchronized (this) {
            // A timeout whose wait was already replaced or cleared does nothing.
            if (pendingOperationAcknowledgement != pending) return;
            if (!operationAcknowledgementTracker.timeOut(pending.operationId)) return;
            // The wait is dropped even when the session has ended, so no stale pending entry
            // remains.
            pendingOperationAcknowledgement = null;
            if (!isActive(pending.generation, pending.manager)) return;
            pendingNotificationRecovery = pending;
            // Recovery is tagged with a new generation. Any later acknowledgement, cancel, write
            // or session change bumps it and voids this result.
            recoveryGeneration = ++operationRecoveryGeneration;
        }
        AppLog.d("BLE_SESSION operation result unconfirmed; re-subscribing notifications only");
        // Only notifications are re-subscribed; the connection is kept. The result tells the
        // callback whether the refresh succeeded.
        pending.manager.refreshNotifications(recovered ->
                dispatchOperationResultUnconfirmed(pending, recoveryGeneration, recovered));
    }

    private void dispatchOperationResultUnconfirmed(
            PendingOperationAcknowledgement pending,
            long recoveryGeneration,
            boolean recovered) {
        mainHandler.post(() -> {
            synchronized (this) {
                // All three checks must pass: no newer recovery state, the same pending entry, and
                // the same live session.
                if (recoveryGeneration != operationRecoveryGeneration
                        || pendingNotificationRecovery != pending
                        || !isActive(pending.generation, pending.manager)) {
                    return;
                }
                pendingNotificationRecovery = null;
            }
            if (pending.callback != null) {
                // Runs on the main thread, after pendingNotificationRecovery is cleared under the
                // lock.
                pending.callback.onOperationResultUnconfirmed(recovered);
            }
        });
    }

    /**
     * Callers must hold the monitor. Every caller shown calls it inside synchronized(this).
     */
    private void clearOperationAcknowledgementLocked() {
        if (pendingOperationAcknowledgement != null) {
            mainHandler.removeCallbacks(pendingOperationAcknowledgement.timeout);
            pendingOperationAcknowledgement = null;
        }
        pendingNotificationRecovery = null;
        operationAcknowledgementTracker.clear();
        // Bumped even when nothing was pending, which voids any unconfirmed result already queued.
        operationRecoveryGeneration++;
    }

    /**
     * An inner class, so its timeout can call back into the controller. The same Runnable instance
     * is needed for removeCallbacks to cancel it.
     */
    private final class PendingOperationAcknowledgement {
        private final long operationId;
        private final long generation;
        private final OpkBleManager manager;
        private final WriteCallback callback;
        private final Runnable timeout;

        private PendingOperationAcknowledgement(long operationId,
                                                long generation,
                                                OpkBleManager manager,
                                                WriteCallback callback) {
            this.operationId = operationId;
            this.generation = generation;
            this.manager = manager;
            this.callback = callback;
            // Passing this lets the timeout handler compare the pending entry by identity with the
            // current one.
            this.timeout = () -> handleOperationAcknowledgementTimeout(this);
        }
    }
}
