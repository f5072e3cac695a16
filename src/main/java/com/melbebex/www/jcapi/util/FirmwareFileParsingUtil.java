package com.melbebex.www.jcapi.util;

import android.content.Context;
import android.util.Log;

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
                int available = 0;
                // Polls until available() reports a non-zero count, then sizes the buffer from
                // that count.
                while (available == 0) {
                    available = inputStream.available();
                }
                byte[] buffer = new byte[available];
                inputStream.read(buffer);
                Log.d(TAG, "文件长度: " + buffer.length);
                return buffer;
            }
        } catch (IOException e) {
            Log.d(TAG, "FileParsing: " + e.getMessage());
        }
        return null;
    }
}
