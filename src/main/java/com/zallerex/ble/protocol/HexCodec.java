package com.zallerex.ble.protocol;

/**
 * Hex text to bytes and back, with no Android dependencies.
 */
public final class HexCodec {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexCodec() {
    }

    /**
     * Two upper-case digits per byte; null gives "".
     */
    public static String encode(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] text = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            text[index * 2] = DIGITS[(bytes[index] >> 4) & 0x0F];
            text[index * 2 + 1] = DIGITS[bytes[index] & 0x0F];
        }
        return new String(text);
    }

    /**
     * Accepts either case. Null, an odd length or a non-hex character throws
     * IllegalArgumentException.
     */
    public static byte[] decode(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex text needs an even number of digits");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            int high = Character.digit(hex.charAt(index * 2), 16);
            int low = Character.digit(hex.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit at " + index * 2);
            }
            bytes[index] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
