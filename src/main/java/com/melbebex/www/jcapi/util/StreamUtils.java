package com.melbebex.www.jcapi.util;

public class StreamUtils {
    public static boolean isEqual(byte[] normal, byte[] request) {
        // Only normal.length bytes are compared. Extra bytes in request are ignored, and a shorter
        // request throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < normal.length; i++) {
            if (normal[i] != request[i]) {
                return false;
            }
        }
        return true;
    }
}
