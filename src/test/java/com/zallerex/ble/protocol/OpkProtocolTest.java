/*
 * Checks the OPK frame rules on hex text decoded by HexCodec. It covers the checksum, the
 * validation result for each kind of fault, how acknowledgement frames are recognised, the
 * builders for parameter, password, CANopen and Wi-Fi frames, and the version-reply checks with
 * their batch counter. Each built frame is also run back through validateFrame. This holds
 * builders and validator to one layout: header, command, a length byte equal to the whole frame's
 * byte count, data, then the checksum.
 */
package com.zallerex.ble.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallerex.ble.protocol.OpkProtocol.FrameValidation;

import java.util.Arrays;

import org.junit.Test;

/** Frame rules of the OPK protocol and the version-reply bookkeeping. */
public class OpkProtocolTest {

    @Test
    public void checksumIsOnesComplementOfTheByteSum() {
        // The checksum is the complement of the low byte of the sum. AA+09+04+48 = 0x1FF gives FF,
        // complemented to 00; an empty array sums to 0 and gives FF; FF+FF = 0x1FE gives 01.
        assertEquals(0x00, OpkProtocol.checksum(HexCodec.decode("AA090448")));
        assertEquals(0xFF, OpkProtocol.checksum(new byte[0]));
        assertEquals(0x01, OpkProtocol.checksum(HexCodec.decode("FFFF")));
        // withChecksum upper-cases the hex and appends the checksum of the given bytes, so AA0004
        // sums to AE and gains 51.
        assertEquals("AA09044800", OpkProtocol.withChecksum("aa090448"));
        assertEquals("AA000451", OpkProtocol.withChecksum("AA0004"));
    }

    @Test
    public void validateFrameReportsEachFault() {
        assertEquals(FrameValidation.TOO_SHORT, validate(null));
        // Three bytes are too short. The third byte is the declared length, so AA090547 (declares
        // 5, has 4) and AA09044800 (declares 4, has 5) both mismatch.
        assertEquals(FrameValidation.TOO_SHORT, validate("AA0903"));
        assertEquals(FrameValidation.UNSUPPORTED_HEADER, validate("12090448"));
        assertEquals(FrameValidation.DECLARED_LENGTH_MISMATCH, validate("AA090547"));
        assertEquals(FrameValidation.DECLARED_LENGTH_MISMATCH, validate("AA09044800"));
        // The last byte must be the complement of the sum of the others: AA0904 sums to B7, so 48
        // is right and 01 is not.
        assertEquals(FrameValidation.CHECKSUM_MISMATCH, validate("AA090401"));
        assertEquals(FrameValidation.VALID, validate("AA090448"));
        assertEquals(FrameValidation.VALID, validate("5508050D90"));
        // Acknowledgements: AAFF0453 is accepted although its checksum is wrong; nothing else is.
        assertEquals(FrameValidation.VALID, validate("AAFF0452"));
        // AAFE0453 carries its correct checksum, since AA+FE+04 has low byte AC, complemented to
        // 53.
        assertEquals(FrameValidation.VALID, validate("AAFE0453"));
        assertEquals(FrameValidation.VALID, validate("AAFF0453"));
        // The wrong checksum is forgiven only for AAFF0453; AAFE0452 and the 55-header form are
        // still refused.
        assertEquals(FrameValidation.CHECKSUM_MISMATCH, validate("AAFE0452"));
        assertEquals(FrameValidation.CHECKSUM_MISMATCH, validate("55FF0453"));
    }

    @Test
    public void acknowledgementsAreClassifiedByShape() {
        // AAFF0452 is the success acknowledgement; AAFF0453 and AAFE0453 are the failure ones.
        assertTrue(OpkProtocol.isOperationSuccessAcknowledgement(hex("AAFF0452")));
        assertFalse(OpkProtocol.isOperationFailureAcknowledgement(hex("AAFF0452")));
        assertTrue(OpkProtocol.isOperationFailureAcknowledgement(hex("AAFF0453")));
        assertTrue(OpkProtocol.isOperationFailureAcknowledgement(hex("AAFE0453")));
        assertFalse(OpkProtocol.isOperationSuccessAcknowledgement(hex("AAFF0453")));
        // A changed header, length byte or frame size, or AAFE paired with 52, stops a frame
        // counting as an acknowledgement; null is refused too.
        for (String other : new String[] {"AAFE0452", "55FF0452", "AAFF0552", "AAFF045200", "AAFF04"}) {
            assertFalse(other, OpkProtocol.isOperationAcknowledgement(hex(other)));
        }
        assertFalse(OpkProtocol.isOperationAcknowledgement(null));
    }

    @Test
    public void parameterFrameSendsLowBytesAndNeverAZeroDriveForce() {
        // Each argument goes out as one byte, and a drive force of 0 is sent as 01, as 1E 01 05 01
        // 14 shows.
        assertEquals(OpkProtocol.withChecksum("5501091E01050114"),
                OpkProtocol.parameterFrame(30, 0, 5, 1, 20));
        // 0x1FF keeps only its low byte FF, and a drive force of 7 is sent as given.
        String frame = OpkProtocol.parameterFrame(0x1FF, 7, 0, 0, 0);
        assertEquals("550109FF07000000", frame.substring(0, 16));
        assertEquals(FrameValidation.VALID, validate(frame));
    }

    @Test
    public void passwordAndCanOpenFramesCheckTheirArguments() {
        // Eight hex digits give four password bytes, so the length byte is 3 + 4 + 1 = 08; the
        // CANopen frame carries ten data bytes, giving 3 + 10 + 1 = 0E.
        assertEquals(OpkProtocol.withChecksum("55070812345678"), OpkProtocol.passwordFrame("12345678"));
        assertEquals(FrameValidation.VALID, validate(OpkProtocol.passwordFrame("12345678")));
        String canOpen = OpkProtocol.canOpenFrame("0123456789ABCDEF0011");
        assertEquals("55200E0123456789ABCDEF0011", canOpen.substring(0, 26));
        assertEquals(FrameValidation.VALID, validate(canOpen));
        // Password text of seven or nine digits, null, and CANopen text of nine bytes instead of
        // ten are all refused.
        rejects(() -> OpkProtocol.passwordFrame(null));
        rejects(() -> OpkProtocol.passwordFrame("1234567"));
        rejects(() -> OpkProtocol.passwordFrame("123456789"));
        rejects(() -> OpkProtocol.canOpenFrame(null));
        rejects(() -> OpkProtocol.canOpenFrame("0123456789ABCDEF00"));
    }

    @Test
    public void wifiFrameCarriesLengthsAndRejectsWhatTheDeviceCannotTake() {
        // Wi-Fi data is SSID length, SSID bytes, password length, password bytes: 3 + 1 + 2 + 1 +
        // 4 + 1 = 12 = 0C for ab and 1234.
        String frame = OpkProtocol.wifiFrame("ab", "1234");
        assertEquals(OpkProtocol.withChecksum("55300C02616204" + "31323334"), frame);
        assertEquals(FrameValidation.VALID, validate(frame));
        assertEquals(FrameValidation.VALID, validate(OpkProtocol.wifiFrame("", "")));
        // 249 SSID bytes make 3 + 1 + 249 + 1 + 1 = 255 = FF, the most the length byte holds; one
        // more byte is refused.
        String longest = OpkProtocol.wifiFrame(repeat('s', 249), "");
        assertEquals("5530FFF9", longest.substring(0, 8));
        rejects(() -> OpkProtocol.wifiFrame(repeat('s', 250), ""));
        // Text with a non-ASCII letter or a line feed is refused, as is null for either field.
        rejects(() -> OpkProtocol.wifiFrame("café", "1234"));
        rejects(() -> OpkProtocol.wifiFrame("home", "12\n34"));
        rejects(() -> OpkProtocol.wifiFrame(null, "1234"));
        rejects(() -> OpkProtocol.wifiFrame("home", null));
    }

    @Test
    public void versionRepliesAreRecognisedByHeaderCommandAndLength() {
        // Header 55 with commands 02 and 05 is accepted here; commands 01 and 06, header AA and a
        // lone byte are not.
        assertTrue(VersionResponseFrame.isVersionResponse(hex("5502")));
        assertTrue(VersionResponseFrame.isVersionResponse(hex("5505")));
        assertFalse(VersionResponseFrame.isVersionResponse(hex("5501")));
        assertFalse(VersionResponseFrame.isVersionResponse(hex("5506")));
        assertFalse(VersionResponseFrame.isVersionResponse(hex("AA02")));
        assertFalse(VersionResponseFrame.isVersionResponse(hex("55")));
        // As tested, the legacy shape is command 03 with a frame of 13 or 19 bytes; length 14 or
        // command 06 fail.
        assertTrue(VersionResponseFrame.hasLegacySupportedShape(frame(0x03, 13)));
        assertTrue(VersionResponseFrame.hasLegacySupportedShape(frame(0x03, 19)));
        assertFalse(VersionResponseFrame.hasLegacySupportedShape(frame(0x03, 14)));
        assertFalse(VersionResponseFrame.hasLegacySupportedShape(frame(0x06, 13)));
    }

    @Test
    public void versionBatchCountsDistinctCommandsAndKeepsTheLegacyFlagUntilBegin() {
        VersionResponseBatch batch = new VersionResponseBatch();
        batch.begin();
        // Commands 06 and 01 are not counted as version replies, and their legacy flag is not
        // kept.
        batch.recordParsedCommand(0x06, true);
        batch.recordParsedCommand(0x01, true);
        assertFalse(batch.hasReceivedResponse());
        assertFalse(batch.usedLegacyCompatibility());

        batch.recordParsedCommand(0x02, false);
        // Distinct commands are counted, so 02 twice, 05 and 04 give 3, and one legacy-parsed
        // reply sets the flag.
        batch.recordParsedCommand(0x02, false);
        batch.recordParsedCommand(0x05, true);
        batch.recordParsedCommand(0x04, false);
        assertEquals(3, batch.getReceivedCount());
        assertTrue(batch.usedLegacyCompatibility());

        // begin clears both the count and the legacy flag.
        batch.begin();
        assertEquals(0, batch.getReceivedCount());
        assertFalse(batch.hasReceivedResponse());
        assertFalse(batch.usedLegacyCompatibility());
    }

    private static FrameValidation validate(String hex) {
        // Null is passed straight through so the TOO_SHORT result for a missing frame can be
        // checked.
        return OpkProtocol.validateFrame(hex == null ? null : hex(hex));
    }

    private static byte[] hex(String hex) {
        return HexCodec.decode(hex);
    }

    private static byte[] frame(int command, int length) {
        // A zero-filled frame of the given length holding only header 55 and the command, enough
        // for the shape checks.
        byte[] frame = new byte[length];
        frame[0] = 0x55;
        frame[1] = (byte) command;
        return frame;
    }

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a call that returns
     * normally fails the test.
     */
    private static void rejects(Runnable call) {
        try {
            call.run();
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException expected) {
            // the argument is refused before any frame is built
        }
    }
}
