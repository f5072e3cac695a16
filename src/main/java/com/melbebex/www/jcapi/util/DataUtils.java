package com.melbebex.www.jcapi.util;

import java.util.List;

/**
 * Row payloads of the print data frames.
 */
public class DataUtils {

    /**
     * Payload of the point frame (0x83): one byte per black point, its x within its 192-pixel
     * area (x < 192, 192..383, 384 and above). The frame carries how many points each area has,
     * and the points come in x order, so the areas follow each other.
     */
    public static byte[] getPointByCoordinates(List<BitmapUtils.ImageData> blackPoints) {
        byte[] data = new byte[blackPoints.size()];
        for (int i = 0; i < data.length; i++) {
            int x = blackPoints.get(i).getX();
            if (x < 192) {
                data[i] = (byte) x;
            } else if (x < 384) {
                data[i] = (byte) (x - 192);
            } else {
                data[i] = (byte) (x - 384);
            }
        }
        return data;
    }

    /**
     * Payload of the packed row frame (0x85): one bit per pixel, 8 pixels a byte, the leftmost
     * in the high bit; a set bit is black (gray 0). The last byte is padded with white.
     */
    public static byte[] getPointByData(List<BitmapUtils.ImageData> allPoints) {
        byte[] data = new byte[(allPoints.size() + 7) / 8];
        for (int i = 0; i < allPoints.size(); i++) {
            if (allPoints.get(i).getGray() == 0) {
                data[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return data;
    }
}
