/*
 * Runs one unfiltered low-latency scan at a time and keeps the supported devices it sees, keyed by
 * address in first-seen order. Each result passes through add, which resolves a name, drops
 * unsupported or permission-blocked results, and sends a fresh snapshot of the list to the
 * listener. start resets the list and the listener. stop ends the scan and drops the listener, so
 * late callbacks reach no one.
 */
package com.zallerex.ble.ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/** Wraps BluetoothLeScannerCompat and filters the app's supported HELD/OPIKE device families. */
public final class BleScanner {
    public interface Listener {
        void onDevicesChanged(List<DiscoveredDevice> devices);
        void onScanFailed(int errorCode);
    }

    public static final class DiscoveredDevice {
        private final BluetoothDevice device;
        private final String name;

        private DiscoveredDevice(BluetoothDevice device, String name) {
            this.device = device;
            this.name = name;
        }

        public BluetoothDevice getDevice() { return device; }
        public String getName() { return name; }
    }

    private final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
    private final Map<String, DiscoveredDevice> devices = new LinkedHashMap<>();
    private Listener listener;
    private boolean scanning;

    private final ScanCallback callback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) { add(result); }
        @Override public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) add(result);
        }
        @Override public void onScanFailed(int errorCode) {
            // Marks the scan as ended so a later stop does not call stopScan for it.
            scanning = false;
            if (listener != null) listener.onScanFailed(errorCode);
        }
    };

    public void start(Listener listener) {
        // Ends any scan already running, so only one callback registration is active.
        stop();
        this.listener = listener;
        devices.clear();
        scanning = true;
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // No filters are passed, so every result reaches add, which does the name filtering.
        scanner.startScan(null, settings, callback);
    }

    public void stop() {
        if (scanning) {
            try {
                scanner.stopScan(callback);
            } catch (SecurityException ignored) {
                // Missing Bluetooth permission; the scan state is reset below.
            }
        }
        // This reset runs even when stopScan threw.
        scanning = false;
        listener = null;
    }

    private void add(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name;
        try {
            name = result.getScanRecord() == null
                    ? null : result.getScanRecord().getDeviceName();
            // Falls back to the cached device name when the scan record has no name or only
            // whitespace.
            if (!BleDeviceName.hasUsableName(name)) {
                name = device.getName();
            }
        } catch (SecurityException ignored) {
            // Without the Bluetooth permission the name cannot be read, so the result is dropped.
            return;
        }
        if (!BleDeviceName.isSupported(name)) return;
        String address;
        try {
            address = device.getAddress();
        } catch (SecurityException ignored) {
            return;
        }
        DiscoveredDevice current = devices.get(address);
        // The first usable name seen for an address is kept: after HELD-A and then HELD-B from one
        // address, the entry stays HELD-A while its device object is refreshed.
        String representative = BleDeviceName.preferKnownName(
                current == null ? null : current.getName(), name);
        devices.put(address, new DiscoveredDevice(device, representative));
        // The listener gets a new list each time, so it can keep that list while the map changes.
        if (listener != null) listener.onDevicesChanged(new ArrayList<>(devices.values()));
    }
}
