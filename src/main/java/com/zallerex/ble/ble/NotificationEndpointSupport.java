package com.zallerex.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Pure rules for choosing a notification mode from advertised characteristic properties.
 */
final class NotificationEndpointSupport {
    static final int MODE_NONE = 0;
    static final int MODE_NOTIFICATION = 1;
    static final int MODE_INDICATION = 2;

    private NotificationEndpointSupport() {
    }

    /**
     * Notification remains preferred when advertised. Indication is a fallback.
     */
    static int preferredMode(int properties) {
        // When both are set, notification wins.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            return MODE_NOTIFICATION;
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            return MODE_INDICATION;
        }
        return MODE_NONE;
    }
}
