/*
 * Turns bitmaps into black-and-white pixel data: it grays and rescales images, splits one pixel
 * row into black and white points, computes a gray threshold from a histogram, and writes a bitmap
 * to a JPEG file. getGrayPointInLine compares each pixel's gray value with the static sBoundAries,
 * which setBoundAries changes for all later calls. getThreshValue returns a value on the same 0 to
 * 255 scale by running getHistogram and then getThreshold. Scaling has two paths: resizeImage uses
 * a filtered Matrix transform, while flex copies nearest source pixels itself.
 */
package com.melbebex.www.jcapi.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BitmapUtils {
    /**
     * Gray values strictly below this count as black in getGrayPointInLine; the default 127 splits
     * the 0 to 255 range roughly in half.
     */
    private static int sBoundAries = 127;

    public static void setBoundAries(int boundAries) {
        sBoundAries = boundAries;
    }

    /**
     * 灰度化
     *
     * @param bitmap The original do not grayed
     * @return After the completion of the grayscale
     */
    public static Bitmap getGrayBitmap(Bitmap bitmap) {
        // Draws the source through a zero-saturation ColorMatrix onto a new ARGB_8888 bitmap of
        // the same size, so the input bitmap is left unchanged.
        Bitmap bmpGray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGray);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bitmap, 0, 0, paint);
        return bmpGray;
    }

    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The cast to float comes before the division, since integer division would give 0 for any
        // shrink; for example 200 to 100 gives 0.5. The final true asks createBitmap to filter
        // while scaling.
        float scaleWidth = ((float) w / width);
        float scaleHeight = ((float) h / height);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Splits one pixel row of the bitmap into black and white points
     *
     * @param width number of pixels to read in the row
     * @param y     row index
     */
    public static List<List<ImageData>> getGrayPointInLine(Bitmap bitmap, int width, int y) {
        List<List<ImageData>> data = new ArrayList<>();
        List<ImageData> blackData = new ArrayList<>();
        List<ImageData> blackDataArea01 = new ArrayList<>();
        List<ImageData> blackDataArea02 = new ArrayList<>();
        List<ImageData> blackDataArea03 = new ArrayList<>();
        List<ImageData> allData = new ArrayList<>();
        // x must stay below the bitmap width and y below its height, or getPixel throws.
        for (int x = 0; x < width; x++) {
            int col = bitmap.getPixel(x, y);
            // Weights red, green and blue by 0.3, 0.59 and 0.11 and ignores alpha. For example
            // (100, 120, 140) gives 30 + 70.8 + 15.4 = 116.2, which truncates to 116 and is black
            // under the default 127.
            short gray = (short) (((0x00FF0000 & col) >> 16) * 0.3F + ((0x0000FF00 & col) >> 8) * 0.59F + (col & 0xFF) * 0.11F);
            ImageData imageData;
            // Black points carry gray 0 and white points 255. Each black point also goes into one
            // of three column bands: x below 192, 192 to 383, or 384 and up.
            if (gray < sBoundAries) {
                imageData = new ImageData(x, 0);
                blackData.add(imageData);
                if (x < 192) {
                    blackDataArea01.add(imageData);
                } else if (x < 384) {
                    blackDataArea02.add(imageData);
                } else {
                    blackDataArea03.add(imageData);
                }
            } else {
                imageData = new ImageData(x, 255);
            }
            allData.add(imageData);
        }
        // The result always holds five lists in this order: black points, all points in x order,
        // then the three bands.
        data.add(blackData);
        data.add(allData);
        data.add(blackDataArea01);
        data.add(blackDataArea02);
        data.add(blackDataArea03);
        return data;
    }

    /**
     * 获取图片的阀值
     */
    public static int getThreshValue(Bitmap bitmap, int width, int height) {
        // width and height must fit inside the bitmap, because getPixels reads that rectangle from
        // (0, 0) using width as the stride.
        int pixels[] = new int[width * height]; // get pixel array from source
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int red;
        int green;
        int blue;
        int alpha;
        // convert every pixel to gray
        int d = width * height;
        for (int i = 0; i < d; i++) {
            int col = pixels[i];
            red = Color.red(col);
            green = Color.green(col);
            blue = Color.blue(col);
            alpha = Color.alpha(col);
            int gray = (int) (red * 0.3F + green * 0.59F + blue * 0.11F);
            // The gray value is written into all three colour channels, so getHistogram can read
            // only the red byte and still count gray levels.
            pixels[i] = alpha << 24 | gray << 16 | gray << 8 | gray;
        }
        // get image histogram 获取图片直方图
        int[] histogramData = getHistogram(width, height, pixels);
        // threshold value
        return getThreshold(width, height, histogramData);
    }

    /**
     * Tries every candidate threshold i from 0 to 255, splitting the histogram into levels below i
     * and levels from i upward. It returns the i with the smallest weighted within-class variance
     * w1*delta1 + w2*delta2, which takes 256 passes over 256 bins.
     */
    private static int getThreshold(int width, int height, int[] histData) {
        double threshold = 0;
        // Total number of pixels
        int total = width * height;
        double[] variance = new double[256];
        // Initial group variance
        for (int i = 0; i < variance.length; i++) {
            double wb = 0;
            double mb = 0;
            double sumb = 0;
            for (int j = 0; j < i; j++) {
                wb += histData[j];
                sumb += histData[j] * j;
            }
            // Background
            double w1 = wb / total;
            // The (wb == 0 ? 1 : wb) guards stop an empty class, such as the background at i = 0,
            // from dividing by zero. That class's weight is then 0, so it adds nothing.
            mb = sumb / (wb == 0 ? 1 : wb);
            double delta1 = 0;
            for (int j = 0; j < i; j++) {
                delta1 += ((j - mb) * (j - mb)) * histData[j];
            }
            delta1 = delta1 / (wb == 0 ? 1 : wb);
            double sum = 0;
            double wf = 0;
            double mf = 0;
            for (int j = i; j < histData.length; j++) {
                wf += histData[j];

                // Calculating the foreground
                sum += j * histData[j];
            }
            // Foreground ratio
            double w2 = wf / total;
            // Foreground average gray
            mf = sum / (wf == 0 ? 1 : wf);

            // Foreground variance
            double delta2 = 0;
            for (int k = i; k < histData.length; k++) {
                delta2 += ((k - mf) * (k - mf)) * histData[k];
            }
            delta2 = delta2 / (wf == 0 ? 1 : wf);

            variance[i] = (w1 * delta1) + (w2 * delta2);
        }
        // Only a strictly smaller variance replaces the minimum, so ties keep the lowest i, and
        // the threshold stays 0 if variance[0] is already smallest. For example, with half the
        // pixels at 0 and half at 255, i = 0 gives 16256.25 and every i from 1 to 255 gives 0, so
        // the result is 1.
        double min = variance[0];
        for (int i = 1; i < variance.length; i++) {
            if (min > variance[i]) {
                threshold = i;
                min = variance[i];
            }
        }
        return (int) threshold;
    }

    // Get the histogram map
    private static int[] getHistogram(int width, int height, int[] inPixels) {
        int index = 0;
        int[] histData = new int[256];
        int red;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                index = row * width + col;
                // Each pixel is counted by its red byte, which is the gray level only because
                // getThreshValue first copied gray into every channel.
                red = (inPixels[index] & 0x00ff0000) >> 16;
                histData[red] = histData[red] + 1;
            }
        }
        return histData;
    }

    /**
     * Stretches the bitmap to the given width and height
     *
     * @param bitmap 位图
     * @param width  target width
     * @param height target height
     * @return zoom Bitmap
     */
    public static Bitmap flex(Bitmap bitmap, int width, int height) {
        // Each factor is the target size over the current size, for example 400 wide to 200 gives
        // 0.5. A target width or height of 0 or less makes the private flex return null.
        float scaleWidth = (float) width / bitmap.getWidth();
        float scaleHeight = (float) height / bitmap.getHeight();
        return flex(bitmap, scaleWidth, scaleHeight);
    }

    /**
     * Nearest-neighbour scaling by the given factors
     *
     * @param bitmap
     * @param scaleX  horizontal scale factor
     * @param scaleY vertical scale factor
     * @return scaled bitmap, or null when a factor is not positive
     */
    private static Bitmap flex(Bitmap bitmap, float scaleX, float scaleY) {
        if ((scaleX <= 0) || (scaleY <= 0)) {
            return null;
        }
        // Pixel acquisition ratio between
        float xStep = 1 / scaleX;
        float yStep = 1 / scaleY;
        // Original image high and wide
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Required to reduce the image width and height
        int needZoomWidth = (int) (width * scaleX);
        int needZoomHeight = (int) (height * scaleY);
        // Original array
        int[] arrayColor = new int[width * height];
        bitmap.getPixels(arrayColor, 0, width, 0, 0, width, height);
        // Constant number of rows to now the picture
        int[] needZoomColor = new int[needZoomWidth * needZoomHeight];
        for (int j = 0; j < needZoomHeight; j++) {
            for (int i = 0; i < needZoomWidth; i++) {
                // Output pixel (i, j) copies source pixel (floor(i * xStep), floor(j * yStep))
                // with no blending. At scale 0.5, xStep is 2, so output column 10 reads source
                // column 20.
                int point = (int) (j * yStep) * width + (int) (i * xStep);
                needZoomColor[j * needZoomWidth + i] = arrayColor[point];
            }
        }
        Bitmap bitmapNew = Bitmap.createBitmap(needZoomWidth, needZoomHeight, Bitmap.Config.ARGB_8888);
        bitmapNew.setPixels(needZoomColor, 0, needZoomWidth, 0, 0, needZoomWidth, needZoomHeight);
        return bitmapNew;
    }

    /**
     * A point of a row as built by getGrayPointInLine: x is the column and gray is 0 for black or
     * 255 for white. The constructor is package-private.
     */
    public static class ImageData {
        private int x;
        private int gray;

        ImageData(int x, int gray) {
            this.x = x;
            this.gray = gray;
        }

        public int getX() {
            return x;
        }

        public int getGray() {
            return gray;
        }

        @Override
        public boolean equals(Object obj) {
            // Two points are equal when both x and gray match, and hashCode combines the same two
            // fields, so points behave consistently in hash-based collections.
            if (obj instanceof ImageData) {
                ImageData o = (ImageData) obj;
                return o.x == this.x && o.gray == this.gray;
            }
            // A non-ImageData argument falls through to Object.equals, which compares identity and
            // so returns false here.
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + x;
            result = 31 * result + gray;
            return result;
        }
    }

    private static final String TAG = "BitmapUtils";
    /**
     * Writes the bitmap as JPEG at quality 100 to one fixed file, replacing any earlier save. The
     * stream is closed in finally even if compress or flush fails, and an IOException is printed
     * rather than thrown.
     */
    public static void saveBitmap(Bitmap mBitmap) {
        File filePic;
        try {
            filePic = new File("/sdcard/123" + ".jpg");
            FileOutputStream fos = new FileOutputStream(filePic);
            try {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
