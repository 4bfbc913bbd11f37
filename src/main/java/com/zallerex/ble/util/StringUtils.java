package com.zallerex.ble.util;

import com.zallerex.ble.protocol.HexCodec;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Left-pads to at least minLength characters; a longer value is returned unchanged.
     */
    public static String padStart(String value, int minLength, char padding) {
        StringBuilder padded = new StringBuilder();
        for (int count = value.length(); count < minLength; count++) {
            padded.append(padding);
        }
        return padded.append(value).toString();
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * Upper-case hex text, two characters per byte.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        return HexCodec.encode(bytes);
    }
}
