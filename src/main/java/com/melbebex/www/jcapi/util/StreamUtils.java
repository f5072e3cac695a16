package com.melbebex.www.jcapi.util;

public class StreamUtils {
    public static boolean isEqual(byte[] expected, byte[] received) {
        // Only expected.length bytes are compared. Extra bytes in received are ignored, and a shorter
        // received array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != received[i]) {
                return false;
            }
        }
        return true;
    }
}
