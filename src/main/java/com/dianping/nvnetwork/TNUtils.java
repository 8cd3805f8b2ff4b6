package com.dianping.nvnetwork;

import java.io.ByteArrayOutputStream;

public final class TNUtils {

    /**
     * Variable-length form of an int: 7-bit groups, lowest first, each byte but the last with the
     * 0x80 bit set. 300 gives 0xAC 0x02.
     */
    public static byte[] encodeVariableLen(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(5);
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return out.toByteArray();
    }

    public static int decodeVariableLen(byte[] data) {
        int value = 0;
        for (int i = 0; i < data.length; i++) {
            value |= (data[i] & 0x7F) << (7 * i);
        }
        return value;
    }
}
