/*
 * Classifies byte arrays as version responses by their first two bytes: header 0x55 and a command
 * byte from 0x02 to 0x05. hasLegacySupportedShape adds a length test of exactly 13 or 19 bytes;
 * neither method looks at the length byte or the checksum.
 */
package com.zallerex.ble.protocol;

/**
 * Identifies command 0x02 through command 0x05 responses without depending on
 * Android classes.
 */
public final class VersionResponseFrame {

    private static final int RESPONSE_HEADER = 0x55;
    private static final int FIRST_VERSION_COMMAND = 0x02;
    private static final int LAST_VERSION_COMMAND = 0x05;
    private static final int SHORT_RESPONSE_BYTES = 13;
    private static final int EXTENDED_RESPONSE_BYTES = 19;

    private VersionResponseFrame() {
    }

    public static boolean isVersionResponse(byte[] bytes) {
        // Null arrays and arrays shorter than two bytes are rejected before any indexing.
        if (bytes == null || bytes.length < 2 || (bytes[0] & 0xFF) != RESPONSE_HEADER) {
            return false;
        }
        int command = bytes[1] & 0xFF;
        return command >= FIRST_VERSION_COMMAND && command <= LAST_VERSION_COMMAND;
    }

    public static boolean hasLegacySupportedShape(byte[] bytes) {
        if (!isVersionResponse(bytes)) {
            return false;
        }
        return bytes.length == SHORT_RESPONSE_BYTES
                || bytes.length == EXTENDED_RESPONSE_BYTES;
    }
}
