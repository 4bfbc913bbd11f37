/*
 * Builds and checks the byte frames exchanged with the device. The frame builders lay out a header
 * byte, a command byte and a length byte that counts the whole frame including its trailing
 * checksum, then append the checksum from checksum(). Validation checks the same fields in order:
 * header, then length byte, then checksum. The acknowledgement predicates recognize four-byte
 * replies by their exact bytes. Builders take hex strings or ints and return hex strings through
 * HexCodec, and every method is static with no shared state.
 */
package com.zallerex.ble.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Pure OPK protocol framing helpers with no Android dependencies.
 */
public final class OpkProtocol {

    /** Version info request body {@code AA 09 04 48}, without checksum. */
    public static final String VERSION_INFO_REQUEST = "AA090448";

    private OpkProtocol() {
    }

    /**
     * Adds the bytes as unsigned values modulo 256, then subtracts the sum from 0xFF, so all bytes
     * of a frame including the checksum sum to 0xFF. Example: 55 07 08 sums to 0x64, giving 0x9B.
     * An empty array yields 0xFF.
     */
    public static int checksum(byte[] packetWithoutChecksum) {
        int sum = 0;
        for (byte value : packetWithoutChecksum) {
            // Masking at each step keeps sum in 0..255; for example 0xAA + 0x60 = 0x10A wraps to
            // 0x0A.
            sum = (sum + (value & 0xFF)) & 0xFF;
        }
        return 0xFF - sum;
    }

    /**
     * True only for VALID, which includes the special-cased failure acknowledgement.
     */
    public static boolean isValidFrame(byte[] packet) {
        return validateFrame(packet) == FrameValidation.VALID;
    }

    /**
     * The first check that fails, in header, length, checksum order, decides which value
     * validateFrame returns.
     */
    public enum FrameValidation {
        VALID,
        TOO_SHORT,
        UNSUPPORTED_HEADER,
        DECLARED_LENGTH_MISMATCH,
        CHECKSUM_MISMATCH
    }

    /**
     * Validates the header, the declared length byte and the trailing checksum.
     * The four-byte failure acknowledgement {@code AA FF 04 53} is accepted
     * even though its last byte is not a valid checksum.
     */
    public static FrameValidation validateFrame(byte[] packet) {
        // Four bytes is the smallest frame: header, command, length byte and checksum.
        if (packet == null || packet.length < 4) {
            return FrameValidation.TOO_SHORT;
        }
        int header = packet[0] & 0xFF;
        if (header != 0xAA && header != 0x55) {
            return FrameValidation.UNSUPPORTED_HEADER;
        }
        // The third byte must equal the whole array length, so a valid frame is at most 255 bytes
        // long.
        if ((packet[2] & 0xFF) != packet.length) {
            return FrameValidation.DECLARED_LENGTH_MISMATCH;
        }
        // The checksum covers every byte before the last one.
        byte[] withoutChecksum = new byte[packet.length - 1];
        System.arraycopy(packet, 0, withoutChecksum, 0, withoutChecksum.length);
        if (checksum(withoutChecksum) == (packet[packet.length - 1] & 0xFF)) {
            return FrameValidation.VALID;
        }
        // AA FF 04 53: failure acknowledgement without a valid checksum.
        if (packet.length == 4
                && ((packet[0] & 0xFF) == 0xAA)
                && ((packet[1] & 0xFF) == 0xFF)
                && ((packet[2] & 0xFF) == 0x04)
                && ((packet[3] & 0xFF) == 0x53)) {
            // Needed because AA FF 04 checksums to 0x52, the success acknowledgement, while AA FE
            // 04 already checksums to 0x53 and passes the ordinary test above.
            return FrameValidation.VALID;
        }
        return FrameValidation.CHECKSUM_MISMATCH;
    }

    /**
     * Four-byte operation acknowledgement frames sent by the device.
     */
    public static boolean isOperationSuccessAcknowledgement(byte[] packet) {
        // Only AA FF 04 52 matches, and that frame also passes validateFrame through the ordinary
        // checksum.
        return hasOperationAcknowledgementShape(packet)
                && (packet[1] & 0xFF) == 0xFF
                && (packet[3] & 0xFF) == 0x52;
    }

    public static boolean isOperationFailureAcknowledgement(byte[] packet) {
        // Matches AA FF 04 53 and AA FE 04 53; like the success test, it compares these four bytes
        // directly and computes no checksum.
        return hasOperationAcknowledgementShape(packet)
                && ((packet[1] & 0xFF) == 0xFF || (packet[1] & 0xFF) == 0xFE)
                && (packet[3] & 0xFF) == 0x53;
    }

    public static boolean isOperationAcknowledgement(byte[] packet) {
        return isOperationSuccessAcknowledgement(packet)
                || isOperationFailureAcknowledgement(packet);
    }

    /**
     * The shape shared by all acknowledgements is exactly four bytes, header 0xAA and length byte
     * 4. Null is rejected here, so the public predicates need no null check of their own.
     */
    private static boolean hasOperationAcknowledgementShape(byte[] packet) {
        return packet != null
                && packet.length == 4
                && (packet[0] & 0xFF) == 0xAA
                && (packet[2] & 0xFF) == 0x04;
    }

    /**
     * Decodes the hex body only to compute the checksum, then returns the body uppercased with two
     * uppercase hex digits appended. For example, 550708 becomes 5507089B.
     */
    public static String withChecksum(String bodyHex) {
        byte[] body = HexCodec.decode(bodyHex);
        return bodyHex.toUpperCase(Locale.ROOT)
                + String.format(Locale.ROOT, "%02X", checksum(body));
    }

    public static String parameterFrame(int speed, int driveForce, int time,
                                        int functionBits, int closedPower) {
        // Eight body bytes plus the checksum give the 0x09 length. Each int keeps only its low 8
        // bits, and a drive force of 0 is sent as 0x01.
        byte[] frame = new byte[] {
                0x55,
                0x01,
                0x09,
                (byte) speed,
                (byte) (driveForce == 0 ? 0x01 : driveForce),
                (byte) time,
                (byte) functionBits,
                (byte) closedPower
        };
        // The checksum is taken over the same eight bytes that are encoded, so the result is 18
        // hex characters.
        return HexCodec.encode(frame)
                + String.format(Locale.ROOT, "%02X", checksum(frame));
    }

    /**
     * The header 55 07 08, four password bytes and the checksum make 8 bytes, matching the
     * declared length byte.
     */
    public static String passwordFrame(String passwordHex) {
        if (passwordHex == null || passwordHex.length() != 8) {
            throw new IllegalArgumentException("Password frame requires exactly 8 hex characters");
        }
        return withChecksum("550708" + passwordHex);
    }

    /**
     * The header 55 20 0E, ten data bytes and the checksum give the declared 14 bytes (0x0E); 20
     * hex characters encode those ten bytes.
     */
    public static String canOpenFrame(String tenByteDataHex) {
        if (tenByteDataHex == null || tenByteDataHex.length() != 20) {
            throw new IllegalArgumentException("CANopen payload requires exactly 10 bytes");
        }
        return withChecksum("55200E" + tenByteDataHex);
    }

    /**
     * Lays out 55 30, the total length, a length-prefixed SSID, a length-prefixed password, then
     * the checksum. Example: SSID ab and password 1234 give 3 + 1 + 2 + 1 + 4 + 1 = 12, so the
     * length byte is 0x0C. Empty strings are allowed and encode as a zero length prefix.
     */
    public static String wifiFrame(String ssid, String password) {
        byte[] ssidBytes = ascii(ssid, "SSID");
        byte[] passwordBytes = ascii(password, "password");
        int length = 3 + 1 + ssidBytes.length + 1 + passwordBytes.length + 1;
        // Each count must fit in the single byte written for it; a total over 255 throws before
        // any output is built.
        if (length > 0xFF || ssidBytes.length > 0xFF || passwordBytes.length > 0xFF) {
            throw new IllegalArgumentException("Wi-Fi credentials are too long for the device protocol");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(length);
        output.write(0x55);
        output.write(0x30);
        output.write(length);
        output.write(ssidBytes.length);
        output.write(ssidBytes, 0, ssidBytes.length);
        output.write(passwordBytes.length);
        output.write(passwordBytes, 0, passwordBytes.length);
        // The snapshot is taken before the checksum is written, so the checksum covers only the
        // preceding bytes.
        byte[] withoutChecksum = output.toByteArray();
        output.write(checksum(withoutChecksum));
        return HexCodec.encode(output.toByteArray());
    }

    /**
     * Allowing only 0x20 to 0x7E guarantees one byte per character, so the byte lengths written
     * into the frame equal the string lengths. Null, control and non-ASCII characters throw
     * IllegalArgumentException naming the field.
     */
    private static byte[] ascii(String value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " is required");
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character < 0x20 || character > 0x7E) {
                throw new IllegalArgumentException(name + " must contain printable ASCII only");
            }
        }
        return value.getBytes(StandardCharsets.US_ASCII);
    }
}
