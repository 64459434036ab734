/*
 * Converts between hex text and bytes: toBytes strips whitespace and parses two digits per byte,
 * and toDisplayString formats bytes back as uppercase pairs with spaces between them.
 */
package com.common.util;

/**
 * Hex text to bytes and back.
 */
public final class ByteConverter {

    /** "1F0C" or "1F 0C" to {0x1F, 0x0C}; whitespace between digits is ignored. */
    public static byte[] toBytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        // Integer division drops an odd trailing digit, so "1F0" gives the single byte {0x1F}.
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    /** The first count bytes as "1F 0C 1D". */
    public static String toDisplayString(byte[] bytes, int count) {
        StringBuilder text = new StringBuilder();
        // count must not exceed bytes.length; a count of 0 gives "".
        for (int i = 0; i < count; i++) {
            if (i > 0)
                text.append(' ');
            // The mask gives the unsigned value 0..255, so the byte 0x9C prints as "9C".
            text.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return text.toString();
    }
}
