/*
 * Static checks on advertised BLE names: which device families are supported, whether a name is
 * blank, and how to present it.
 */
package com.zallerex.ble.ble;

public final class BleDeviceName {
    private static final String HELD_PREFIX = "HELD";
    private static final String OPIKE_PREFIX = "OPIKE";

    private BleDeviceName() {
    }

    public static boolean isSupported(String advertisedName) {
        return advertisedName != null
                && (advertisedName.startsWith(HELD_PREFIX)
                || advertisedName.startsWith(OPIKE_PREFIX));
    }

    public static boolean hasUsableName(String advertisedName) {
        return advertisedName != null && !advertisedName.trim().isEmpty();
    }

    /**
     * Keeps the name already known over a newly advertised one, and returns empty when neither has
     * non-whitespace text.
     */
    static String preferKnownName(String currentName, String advertisedName) {
        if (hasUsableName(currentName)) return currentName;
        if (hasUsableName(advertisedName)) return advertisedName;
        return "";
    }

    public static String toDisplayName(String advertisedName, String replacement) {
        if (!hasUsableName(advertisedName)) return "";
        // With replacement "X", "HELD-01" becomes "X-01"; names without a known prefix come back
        // unchanged.
        if (advertisedName.startsWith(HELD_PREFIX)) {
            return advertisedName.replace(HELD_PREFIX, replacement);
        }
        if (advertisedName.startsWith(OPIKE_PREFIX)) {
            return advertisedName.replace(OPIKE_PREFIX, replacement);
        }
        return advertisedName;
    }
}
