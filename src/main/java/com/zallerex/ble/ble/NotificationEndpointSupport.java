package com.zallerex.ble.ble;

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
        // 0x10 is the GATT Notify property bit and 0x20 is Indicate. When both are set,
        // notification wins.
        if ((properties & 0x10) != 0) {
            return MODE_NOTIFICATION;
        }
        if ((properties & 0x20) != 0) {
            return MODE_INDICATION;
        }
        return MODE_NONE;
    }
}
