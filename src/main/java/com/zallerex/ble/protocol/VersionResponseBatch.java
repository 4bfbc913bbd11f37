/*
 * Records, as a four-bit mask, which response commands 0x02 through 0x05 arrived since the last
 * begin(), and whether any of them used the legacy format. Callers reset with begin(), report each
 * parsed response, then read the count and flag; the legacy flag stays set until the next begin().
 */
package com.zallerex.ble.protocol;

/**
 * Tracks which of the command-0x02 through command-0x05 responses have been
 * received in the current batch.
 */
public final class VersionResponseBatch {

    private static final int FIRST_COMMAND = 0x02;
    private static final int LAST_COMMAND = 0x05;

    private int receivedCommands;
    private boolean legacyCompatibilityUsed;

    public void begin() {
        receivedCommands = 0;
        legacyCompatibilityUsed = false;
    }

    public void recordParsedCommand(int command, boolean legacyCompatibilityFormat) {
        int bit = commandBit(command);
        if (bit == 0) {
            return;
        }
        receivedCommands |= bit;
        legacyCompatibilityUsed |= legacyCompatibilityFormat;
    }

    public boolean hasReceivedResponse() {
        return receivedCommands != 0;
    }

    public int getReceivedCount() {
        return Integer.bitCount(receivedCommands);
    }

    public boolean usedLegacyCompatibility() {
        return legacyCompatibilityUsed;
    }

    /**
     * Maps 0x02..0x05 to bits 0..3; for example, 0x04 gives 1 << 2 = 4. Any other command gives 0
     * and is ignored, and a repeated command sets the same bit, so it counts once.
     */
    private static int commandBit(int command) {
        if (command < FIRST_COMMAND || command > LAST_COMMAND) {
            return 0;
        }
        return 1 << (command - FIRST_COMMAND);
    }
}
