/*
 * Defines three fixed pairs of write and notify endpoints, each expanded from 16-bit short ids
 * into full UUIDs on the Bluetooth base, and lists them in a fixed priority order.
 */
package com.zallerex.ble.ble;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Immutable GATT endpoint convention.
 */
public final class GattProfile {
    /**
     * The %s takes the lowercased four-digit id, so FFF6 becomes
     * 0000fff6-0000-1000-8000-00805f9b34fb.
     */
    private static final String BASE = "0000%s-0000-1000-8000-00805f9b34fb";

    public static final GattProfile CC2541 = new GattProfile("FFF0/FFF7", "FFF0", "FFF6", "FFF0", "FFF7");
    public static final GattProfile ESP32 = new GattProfile("A002/C305", "A002", "C304", "A002", "C305");
    /**
     * Unlike the other two profiles, the write service (FFE5) differs from the notify service
     * (FFE0).
     */
    public static final GattProfile RF_BM_S02 = new GattProfile("FFE0/FFE4", "FFE5", "FFE9", "FFE0", "FFE4");

    /**
     * Unmodifiable, so callers cannot add to or reorder it.
     */
    public static final List<GattProfile> PRIORITY = Collections.unmodifiableList(
            Arrays.asList(CC2541, ESP32, RF_BM_S02)
    );

    /**
     * Label made of the notify service id and the notify characteristic id joined by a slash.
     */
    public final String notificationEndpointId;
    public final UUID writeService;
    public final UUID writeCharacteristic;
    public final UUID notifyService;
    public final UUID notifyCharacteristic;

    private GattProfile(
            String notificationEndpointId,
            String writeService,
            String writeCharacteristic,
            String notifyService,
            String notifyCharacteristic
    ) {
        this.notificationEndpointId = notificationEndpointId;
        this.writeService = uuid(writeService);
        this.writeCharacteristic = uuid(writeCharacteristic);
        this.notifyService = uuid(notifyService);
        this.notifyCharacteristic = uuid(notifyCharacteristic);
    }

    private static UUID uuid(String shortId) {
        // Locale.ROOT keeps lowercasing and formatting independent of the device locale; a
        // malformed id would make fromString throw.
        return UUID.fromString(String.format(
                Locale.ROOT, BASE, shortId.toLowerCase(Locale.ROOT)
        ));
    }
}
