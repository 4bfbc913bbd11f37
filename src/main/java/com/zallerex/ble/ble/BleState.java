/*
 * Link stages; STATE_CHANGED diagnostics entries store one of these values.
 */
package com.zallerex.ble.ble;

/**
 * BLE connection lifecycle states.
 */
public enum BleState {
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    CONNECTED,
    SERVICE_DISCOVER,
    READY,
    DATA_TRANSFER,
    DISCONNECTING
}
