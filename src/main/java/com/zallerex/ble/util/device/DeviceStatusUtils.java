package com.zallerex.ble.util.device;

import android.bluetooth.BluetoothAdapter;

public final class DeviceStatusUtils {

    private DeviceStatusUtils() {
    }

    /**
     * A device without a Bluetooth adapter counts as closed.
     */
    public static boolean isBluetoothOpen() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
