package com.melbebex.www.jcapi.util;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 固件文件解析
 * 将.bin文件转化为byte数组
 */

public class FirmwareFileParsingUtil {
    private static final String TAG = "FirmwareFileParsingUtil";

    /**
     * .bin --> byte 数组
     *
     * @param filePath .bin文件路径
     * @return byte 数组
     */
    public static byte[] FileParsing(Context context, String filePath) {
        // Returns null when the file does not exist or an IOException is caught.
        try {
            File file = new File(filePath);
            if (file.exists()) {
                FileInputStream inputStream = new FileInputStream(file);
                try {
                    int available = 0;
                    // Polls until available() reports a non-zero count, then sizes the buffer
                    // from that count. An empty file gives an empty buffer.
                    while (available == 0 && file.length() > 0) {
                        available = inputStream.available();
                    }
                    byte[] buffer = new byte[available];
                    new DataInputStream(inputStream).readFully(buffer);
                    Log.d(TAG, "文件长度: " + buffer.length);
                    return buffer;
                } finally {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "FileParsing: " + e.getMessage());
        }
        return null;
    }
}
