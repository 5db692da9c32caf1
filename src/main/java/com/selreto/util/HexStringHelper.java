/*
 * Formats bytes as an unsigned BigInteger in lowercase hex, zero-padded to two digits per byte, so
 * {0x00, 0x0f} gives "000f".
 */
package com.selreto.util;

import java.math.BigInteger;

public class HexStringHelper {
    public static String toString(byte[] data) {
        return String.format("%1$0" + data.length * 2 + "x", new BigInteger(1, data));
    }
}
