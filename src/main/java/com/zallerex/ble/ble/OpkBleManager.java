/*
 * Finds a writable characteristic and a set of notify or indicate characteristics on a connected
 * GATT device, subscribes to them, and passes each received frame to a Delegate.
 * isRequiredServiceSupported picks a primary endpoint and gathers the others, and initialize then
 * enables them one at a time in list order. The shared state is guarded by notificationLock, and
 * each asynchronous completion first checks that its endpoint is still in the current list, so
 * steps from a replaced discovery stop. refreshNotifications disables and re-enables every
 * endpoint in one run that concurrent callers share, and NotificationFrameDeduplicator filters
 * frames before onFrame.
 */
package com.zallerex.ble.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.SystemClock;

import com.zallerex.ble.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;

/**
 * The Nordic BleManager calls isRequiredServiceSupported after service discovery, calls initialize
 * only when that returned true, and calls onServicesInvalidated when the services go away.
 */
final class OpkBleManager extends BleManager {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Local negative codes, used when there is no endpoint to subscribe or the endpoint list was
     * replaced under a pending step, reported through onNotificationSetupFailed and
     * onNotificationRearmFailed.
     */
    private static final int STATUS_NO_NOTIFICATION_ENDPOINT = -2;
    private static final int STATUS_NOTIFICATION_ENDPOINT_INVALIDATED = -3;

    /**
     * Time window in which an identical frame repeated on another
     * notification endpoint is suppressed as a mirror.
     */
    private static final long MIRRORED_FRAME_WINDOW_MS = 250L;

    /**
     * Told once per refreshNotifications call, with the overall result of the run that served it.
     */
    interface NotificationRecoveryCallback {
        void onComplete(boolean success);
    }

    interface Delegate {
        void onServiceDiscoveryStarted();
        void onNotificationSetupFailed(int status);
        /**
         * The rearm flag in the following callbacks is true only for steps started by
         * refreshNotifications.
         */
        void onNotificationEndpointSelected(String endpointId,
                                            boolean primary,
                                            boolean indications);
        void onNotificationEndpointSubscribed(String endpointId,
                                              boolean primary,
                                              boolean indications,
                                              boolean rearm);
        void onNotificationEndpointSubscriptionFailed(String endpointId,
                                                      boolean primary,
                                                      boolean indications,
                                                      boolean rearm,
                                                      int status);
        void onNotificationsEnabled();
        void onNotificationRearmFailed(int status);
        void onNotificationsRearmed();
        void onFrame(byte[] value);
    }

    private final Delegate delegate;
    /**
     * Guards writeCharacteristic, notificationEndpoints, the recovery fields and the deduplicator;
     * notificationsEnabled is volatile and is also written outside it.
     */
    private final Object notificationLock = new Object();
    private final NotificationFrameDeduplicator frameDeduplicator =
            new NotificationFrameDeduplicator(MIRRORED_FRAME_WINDOW_MS);
    private final List<NotificationRecoveryCallback> recoveryCallbacks = new ArrayList<>();
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Replaced as a whole, never changed in place; NotificationEndpoint keeps identity equality,
     * so contains() matches only objects from the current discovery.
     */
    private List<NotificationEndpoint> notificationEndpoints = Collections.emptyList();
    /**
     * Set from the start of a rearm run until finishNotificationRecovery, while later callers only
     * queue their callbacks.
     */
    private boolean notificationRecoveryInProgress;
    private volatile boolean notificationsEnabled;

    OpkBleManager(Context context, Delegate delegate) {
        super(context);
        this.delegate = delegate;
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        delegate.onServiceDiscoveryStarted();
        BluetoothGattCharacteristic discoveredWrite = null;
        NotificationEndpoint primaryEndpoint = null;
        // Reset first so that, if no profile matches and false is returned, nothing from an
        // earlier connection is left usable.
        synchronized (notificationLock) {
            writeCharacteristic = null;
            notificationEndpoints = Collections.emptyList();
            notificationsEnabled = false;
            notificationRecoveryInProgress = false;
            recoveryCallbacks.clear();
            frameDeduplicator.clear();
        }

        // The first profile in PRIORITY order wins if it has both services, a write characteristic
        // with PROPERTY_WRITE and a notify characteristic with a CCCD; a profile lacking any of
        // these is skipped for the next.
        for (GattProfile profile : GattProfile.PRIORITY) {
            BluetoothGattService control = gatt.getService(profile.writeService);
            BluetoothGattService data = gatt.getService(profile.notifyService);
            if (control == null || data == null) continue;

            BluetoothGattCharacteristic write = control.getCharacteristic(profile.writeCharacteristic);
            BluetoothGattCharacteristic notify = data.getCharacteristic(profile.notifyCharacteristic);
            int mode = notificationMode(notify);
            // MODE_NONE means no CCCD or no notify or indicate property.
            if (!supportsWrite(write) || mode == NotificationEndpointSupport.MODE_NONE) {
                continue;
            }
            discoveredWrite = write;
            primaryEndpoint = new NotificationEndpoint(
                    profile.notificationEndpointId,
                    notify,
                    mode,
                    true);
            break;
        }
        // Returning false tells BleManager that the device is not supported, so initialize is not
        // called.
        if (discoveredWrite == null || primaryEndpoint == null) return false;

        List<NotificationEndpoint> endpoints = new ArrayList<>();
        // Identity set, so one characteristic object reached twice becomes only one endpoint; the
        // first addition wins, which keeps the primary entry at index 0.
        Set<BluetoothGattCharacteristic> endpointCharacteristics =
                Collections.newSetFromMap(new IdentityHashMap<>());
        addEndpoint(endpoints, endpointCharacteristics, primaryEndpoint);

        // Keep the selected primary endpoint first, then add any other
        // notification-capable characteristics from supported profiles.
        List<BluetoothGattService> services = gatt.getServices();
        // Walks all services rather than gatt.getService, so a device exposing the same notify
        // service UUID twice yields one endpoint for each instance.
        for (GattProfile profile : GattProfile.PRIORITY) {
            for (BluetoothGattService service : services) {
                if (!profile.notifyService.equals(service.getUuid())) continue;
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                        profile.notifyCharacteristic);
                int mode = notificationMode(characteristic);
                if (mode == NotificationEndpointSupport.MODE_NONE) continue;
                addEndpoint(endpoints, endpointCharacteristics, new NotificationEndpoint(
                        profile.notificationEndpointId,
                        characteristic,
                        mode,
                        characteristic == primaryEndpoint.characteristic));
            }
        }

        // Both are published together, so a reader never sees the new write characteristic
        // alongside the old endpoint list.
        synchronized (notificationLock) {
            writeCharacteristic = discoveredWrite;
            notificationEndpoints = Collections.unmodifiableList(endpoints);
        }
        // The delegate hears of each endpoint in list order, the primary first.
        for (NotificationEndpoint endpoint : endpoints) {
            delegate.onNotificationEndpointSelected(
                    endpoint.id,
                    endpoint.primary,
                    endpoint.usesIndications);
        }
        return true;
    }

    private static void addEndpoint(
            List<NotificationEndpoint> endpoints,
            Set<BluetoothGattCharacteristic> characteristics,
            NotificationEndpoint endpoint) {
        if (characteristics.add(endpoint.characteristic)) {
            endpoints.add(endpoint);
        }
    }

    /**
     * Only PROPERTY_WRITE counts; a characteristic offering only write-without-response is
     * rejected.
     */
    private static boolean supportsWrite(BluetoothGattCharacteristic characteristic) {
        return characteristic != null
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
    }

    /**
     * Without a CCCD the characteristic cannot be subscribed, so it gives MODE_NONE whatever its
     * properties say.
     */
    private static int notificationMode(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || characteristic.getDescriptor(CCCD) == null) {
            return NotificationEndpointSupport.MODE_NONE;
        }
        return NotificationEndpointSupport.preferredMode(characteristic.getProperties());
    }

    @Override
    protected void initialize() {
        // A copy, so the subscription chain iterates a stable list even if discovery replaces the
        // field.
        List<NotificationEndpoint> endpoints = notificationEndpointSnapshot();
        if (endpoints.isEmpty()) {
            notificationsEnabled = false;
            delegate.onNotificationSetupFailed(STATUS_NO_NOTIFICATION_ENDPOINT);
            return;
        }

        NotificationEndpoint primary = endpoints.get(0);
        // The handler is registered before the CCCD write is queued, so frames arriving right
        // after enabling are not lost.
        registerNotificationCallback(primary);
        enableEndpoint(primary, new RequestCompletion() {
            @Override public void onSuccess() {
                // A completion belonging to a list that discovery or invalidation has since
                // replaced is ignored.
                if (!isCurrentEndpoint(primary)) return;
                // Readiness depends on the primary alone; failures on the extra endpoints never
                // clear it.
                notificationsEnabled = true;
                delegate.onNotificationEndpointSubscribed(
                        primary.id, true, primary.usesIndications, false);
                delegate.onNotificationsEnabled();
                subscribeAdditionalEndpoints(endpoints, 1);
            }

            @Override public void onFailure(int status) {
                if (!isCurrentEndpoint(primary)) return;
                notificationsEnabled = false;
                delegate.onNotificationEndpointSubscriptionFailed(
                        primary.id, true, primary.usesIndications, false, status);
                delegate.onNotificationSetupFailed(status);
            }
        });
    }

    /**
     * Each endpoint is enabled only after the previous one completes, and a failure still moves
     * on; with three endpoints, index 1 failing still leads to index 2 being tried.
     */
    private void subscribeAdditionalEndpoints(List<NotificationEndpoint> endpoints, int index) {
        if (index >= endpoints.size()) return;
        NotificationEndpoint endpoint = endpoints.get(index);
        // Stops the chain when the list has been replaced since it started.
        if (!isCurrentEndpoint(endpoint)) return;
        registerNotificationCallback(endpoint);
        enableEndpoint(endpoint, new RequestCompletion() {
            @Override public void onSuccess() {
                if (!isCurrentEndpoint(endpoint)) return;
                delegate.onNotificationEndpointSubscribed(
                        endpoint.id, false, endpoint.usesIndications, false);
                subscribeAdditionalEndpoints(endpoints, index + 1);
            }

            @Override public void onFailure(int status) {
                if (!isCurrentEndpoint(endpoint)) return;
                delegate.onNotificationEndpointSubscriptionFailed(
                        endpoint.id, false, endpoint.usesIndications, false, status);
                subscribeAdditionalEndpoints(endpoints, index + 1);
            }
        });
    }

    @Override
    protected void onServicesInvalidated() {
        // recoveryCallbacks are left in place so finishNotificationRecovery can still deliver the
        // failure to them.
        synchronized (notificationLock) {
            writeCharacteristic = null;
            notificationEndpoints = Collections.emptyList();
            notificationsEnabled = false;
            frameDeduplicator.clear();
        }
        // A pending rearm run can no longer finish: its queued callers are told that it failed.
        finishNotificationRecovery(false, STATUS_NOTIFICATION_ENDPOINT_INVALIDATED);
    }

    /**
     * True only when the library reports the link ready and the primary subscription is currently
     * on.
     */
    boolean isCommunicationReady() {
        return isReady() && notificationsEnabled;
    }

    /**
     * WRITE_TYPE_DEFAULT is a write with response, so done runs after the peer acknowledges; a
     * null callback is allowed and the outcome is then dropped.
     */
    void write(byte[] value, BleSessionController.WriteCallback callback) {
        writeCharacteristic(writeCharacteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                .done(device -> {
                    if (callback != null) callback.onSuccess();
                })
                .fail((device, status) -> {
                    if (callback != null) callback.onFailure(status);
                })
                .enqueue();
    }

    void refreshNotifications(NotificationRecoveryCallback callback) {
        List<NotificationEndpoint> endpoints;
        synchronized (notificationLock) {
            // Every caller is queued first, so callers arriving during a run all receive that
            // run's single result.
            recoveryCallbacks.add(callback);
            if (notificationRecoveryInProgress) return;
            endpoints = new ArrayList<>(notificationEndpoints);
            if (!endpoints.isEmpty()) {
                notificationRecoveryInProgress = true;
            }
        }
        // With no endpoints the flag stays false, but finishNotificationRecovery still runs
        // because the callback list is non-empty, and it reports failure.
        if (endpoints.isEmpty()) {
            finishNotificationRecovery(false, STATUS_NO_NOTIFICATION_ENDPOINT);
            return;
        }
        // Register every callback before any CCCD rearm operation.
        for (NotificationEndpoint endpoint : endpoints) {
            registerNotificationCallback(endpoint);
        }
        rearmEndpoint(endpoints, 0, false, 0);
    }

    /**
     * primaryRearmed turns true once the primary's enable succeeds and firstFailure keeps the
     * first failure status; the run succeeds exactly when the primary was rearmed, so a primary
     * success followed by a second endpoint failing with status 133 still reports success.
     */
    private void rearmEndpoint(
            List<NotificationEndpoint> endpoints,
            int index,
            boolean primaryRearmed,
            int firstFailure) {
        if (index >= endpoints.size()) {
            finishNotificationRecovery(primaryRearmed, firstFailure);
            return;
        }
        NotificationEndpoint endpoint = endpoints.get(index);
        // A replaced list ends the whole run as failed rather than skipping this one endpoint.
        if (!isCurrentEndpoint(endpoint)) {
            finishNotificationRecovery(false, STATUS_NOTIFICATION_ENDPOINT_INVALIDATED);
            return;
        }

        // Disable, then re-enable the endpoint; a failed disable still
        // proceeds to the enable step.
        disableEndpoint(endpoint, new RequestCompletion() {
            @Override public void onSuccess() {
                enableRearmedEndpoint(endpoints, index, primaryRearmed, firstFailure);
            }

            @Override public void onFailure(int status) {
                AppLog.d("BLE_SESSION notification rearm disable failed: endpoint="
                        + endpoint.id + ", status=" + status);
                enableRearmedEndpoint(endpoints, index, primaryRearmed, firstFailure);
            }
        });
    }

    private void enableRearmedEndpoint(
            List<NotificationEndpoint> endpoints,
            int index,
            boolean primaryRearmed,
            int firstFailure) {
        // Checked again because the list may have been replaced while the disable was pending.
        NotificationEndpoint endpoint = endpoints.get(index);
        if (!isCurrentEndpoint(endpoint)) {
            finishNotificationRecovery(false, STATUS_NOTIFICATION_ENDPOINT_INVALIDATED);
            return;
        }
        enableEndpoint(endpoint, new RequestCompletion() {
            @Override public void onSuccess() {
                if (!isCurrentEndpoint(endpoint)) {
                    finishNotificationRecovery(
                            false,
                            STATUS_NOTIFICATION_ENDPOINT_INVALIDATED);
                    return;
                }
                // Only the primary restores readiness, mirroring initialize.
                if (endpoint.primary) notificationsEnabled = true;
                delegate.onNotificationEndpointSubscribed(
                        endpoint.id,
                        endpoint.primary,
                        endpoint.usesIndications,
                        true);
                rearmEndpoint(
                        endpoints,
                        index + 1,
                        primaryRearmed || endpoint.primary,
                        firstFailure);
            }

            @Override public void onFailure(int status) {
                if (!isCurrentEndpoint(endpoint)) {
                    finishNotificationRecovery(
                            false,
                            STATUS_NOTIFICATION_ENDPOINT_INVALIDATED);
                    return;
                }
                // The primary was disabled first, so it now decides readiness as in initialize().
                if (endpoint.primary) notificationsEnabled = false;
                delegate.onNotificationEndpointSubscriptionFailed(
                        endpoint.id,
                        endpoint.primary,
                        endpoint.usesIndications,
                        true,
                        status);
                rearmEndpoint(
                        endpoints,
                        index + 1,
                        primaryRearmed,
                        firstFailure == 0 ? status : firstFailure);
            }
        });
    }

    /**
     * Drains the queued callers; the guard makes a call with no run and no callers, such as an
     * invalidation while idle, do nothing.
     */
    private void finishNotificationRecovery(boolean success, int status) {
        List<NotificationRecoveryCallback> callbacks;
        synchronized (notificationLock) {
            if (!notificationRecoveryInProgress && recoveryCallbacks.isEmpty()) return;
            notificationRecoveryInProgress = false;
            // Copied and cleared under the lock and called outside it, so a callback that calls
            // refreshNotifications again starts a fresh run.
            callbacks = new ArrayList<>(recoveryCallbacks);
            recoveryCallbacks.clear();
        }
        if (success) {
            delegate.onNotificationsRearmed();
        } else {
            // A failure with no recorded status, for example a zero firstFailure, is reported as
            // STATUS_NO_NOTIFICATION_ENDPOINT.
            delegate.onNotificationRearmFailed(
                    status == 0 ? STATUS_NO_NOTIFICATION_ENDPOINT : status);
        }
        for (NotificationRecoveryCallback callback : callbacks) {
            callback.onComplete(success);
        }
    }

    private void registerNotificationCallback(NotificationEndpoint endpoint) {
        // The handler type matches the CCCD mode that enableEndpoint will write for the same
        // endpoint.
        if (endpoint.usesIndications) {
            setIndicationCallback(endpoint.characteristic)
                    .with((device, data) -> dispatchNotificationFrame(
                            endpoint,
                            data.getValue()));
        } else {
            setNotificationCallback(endpoint.characteristic)
                    .with((device, data) -> dispatchNotificationFrame(
                            endpoint,
                            data.getValue()));
        }
    }

    private void dispatchNotificationFrame(NotificationEndpoint endpoint, byte[] value) {
        // Empty or null values are dropped; the copy gives the deduplicator and delegate their own
        // array, apart from the one the handler received.
        if (value == null || value.length == 0) return;
        byte[] frame = Arrays.copyOf(value, value.length);
        boolean mirrored;
        synchronized (notificationLock) {
            // Frames still arriving from an endpoint of a replaced list are dropped.
            if (!notificationEndpoints.contains(endpoint)) return;
            // elapsedRealtime is monotonic and keeps counting through deep sleep, so the 250 ms
            // window is not affected by changes to the wall clock.
            mirrored = frameDeduplicator.shouldSuppress(
                    endpoint.characteristic,
                    frame,
                    SystemClock.elapsedRealtime());
        }
        if (mirrored) {
            AppLog.d("BLE_SESSION mirrored notification suppressed across endpoints: "
                    + endpoint.id);
            return;
        }
        delegate.onFrame(frame);
    }

    /**
     * Turns the library's done and fail callbacks into one RequestCompletion so the subscription
     * and rearm chains can continue from either.
     */
    private void enableEndpoint(NotificationEndpoint endpoint, RequestCompletion completion) {
        if (endpoint.usesIndications) {
            enableIndications(endpoint.characteristic)
                    .done(device -> completion.onSuccess())
                    .fail((device, status) -> completion.onFailure(status))
                    .enqueue();
        } else {
            enableNotifications(endpoint.characteristic)
                    .done(device -> completion.onSuccess())
                    .fail((device, status) -> completion.onFailure(status))
                    .enqueue();
        }
    }

    private void disableEndpoint(NotificationEndpoint endpoint, RequestCompletion completion) {
        if (endpoint.usesIndications) {
            disableIndications(endpoint.characteristic)
                    .done(device -> completion.onSuccess())
                    .fail((device, status) -> completion.onFailure(status))
                    .enqueue();
        } else {
            disableNotifications(endpoint.characteristic)
                    .done(device -> completion.onSuccess())
                    .fail((device, status) -> completion.onFailure(status))
                    .enqueue();
        }
    }

    private List<NotificationEndpoint> notificationEndpointSnapshot() {
        synchronized (notificationLock) {
            return new ArrayList<>(notificationEndpoints);
        }
    }

    /**
     * Identity comparison, since NotificationEndpoint does not override equals.
     */
    private boolean isCurrentEndpoint(NotificationEndpoint endpoint) {
        synchronized (notificationLock) {
            return notificationEndpoints.contains(endpoint);
        }
    }

    private interface RequestCompletion {
        void onSuccess();
        void onFailure(int status);
    }

    /**
     * Immutable; its identity is what ties pending steps and frame handlers to one discovery.
     */
    private static final class NotificationEndpoint {
        private final String id;
        private final BluetoothGattCharacteristic characteristic;
        private final boolean usesIndications;
        private final boolean primary;

        private NotificationEndpoint(
                String id,
                BluetoothGattCharacteristic characteristic,
                int mode,
                boolean primary) {
            this.id = id;
            this.characteristic = characteristic;
            // Indication mode selects indications; any other mode uses notifications.
            this.usesIndications = mode == NotificationEndpointSupport.MODE_INDICATION;
            this.primary = primary;
        }
    }
}
