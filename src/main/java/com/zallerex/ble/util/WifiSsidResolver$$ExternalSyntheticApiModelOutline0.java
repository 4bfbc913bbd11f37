/*
 * Declares an empty public final class with no fields or methods.
 */
package com.zallerex.ble.util;

public final class WifiSsidResolver$$ExternalSyntheticApiModelOutline0 {
}
