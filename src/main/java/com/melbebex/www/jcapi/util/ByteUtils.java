package com.melbebex.www.jcapi.util;

import java.util.ArrayList;
import java.util.List;

public class ByteUtils {

    /**
     * Unsigned value of a byte: 0x9A gives 154.
     */
    public static int byte2int(byte b) {
        return b & 0xFF;
    }

    /**
     * One unsigned value per byte, in order.
     */
    public static List<Integer> toUnsignedList(byte[] data) {
        List<Integer> list = new ArrayList<>();
        for (byte b : data) {
            list.add(byte2int(b));
        }
        return list;
    }

    /**
     * Four bytes, big-endian: [3] is the low byte.
     */
    public static byte[] int2ByteArray(int i) {
        byte[] result = new byte[4];
        result[0] = (byte) (i >> 24);
        result[1] = (byte) (i >> 16);
        result[2] = (byte) (i >> 8);
        result[3] = (byte) i;
        return result;
    }
}
