/*
 * Turns text into QR-code and one-dimensional barcode bitmaps with ZXing writers, painting each
 * set matrix cell opaque black on a transparent ARGB_8888 bitmap. For QR codes, createQrCode
 * encodes the text, optionally stretches the result with BitmapUtils.flex, and can centre a logo
 * through addLogo. For barcodes, createBarcodeCode first measures the symbol's native module count
 * with the format's own writer. When the requested width is not a whole multiple of that count, it
 * encodes at the next multiple up and then squeezes the image back horizontally. It then builds
 * the printed text in processingContent and draws it above or below the bars with showContent. The
 * int type codes 20 to 28 select the format, and any other value is treated as Code 128.
 */
package com.melbebex.www.jcapi.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class EncodingUtils {

    /**
     * Content length at which processingContent appends a check digit for EAN-13, so a 12-digit
     * input is printed with 13 digits.
     */
    private static final int EAN_13_NEED_FILL_LENGTH = 12;

    /**
     * UPC-A length that gets a check digit appended to the printed text: 11 digits given, 12
     * printed.
     */
    private static final int UPC_A_NEED_FILL_LENGTH = 11;

    /**
     * UPC-E length that gets a check digit appended to the printed text; upcEWriterContent also
     * uses it, trimming an input one character longer than this back to this length.
     */
    private static final int UPC_E_NEED_FILL_LENGTH = 7;

    /**
     * EAN-8 length that gets a check digit appended to the printed text: 7 digits given, 8
     * printed.
     */
    private static final int EAN_8_NEED_FILL_LENGTH = 7;

    /**
     * Type codes passed as the type argument of createBarcodeCode, getBarCodeStandardWidth and
     * processingContent; a value outside 20 to 28 takes the Code 128 path in both switches.
     */
    private static final int CODE_128 = 20;

    private static final int UPC_A = 21;

    private static final int UPC_E = 22;

    private static final int EAN_13 = 23;

    private static final int EAN_8 = 24;

    private static final int CODE_39 = 25;

    private static final int CODE_93 = 26;

    private static final int CODABAR = 27;

    private static final int ITF = 28;


    /**
     * @param stringContent content of the string
     * @param bitmapWidth bitmap width
     * @param icon icon
     * @return bitmap
     */
    public static Bitmap createQrCode(String stringContent, int bitmapWidth, Bitmap icon) {
        // Stays null, and is returned as null, for null or empty content or when encode throws
        // WriterException.
        Bitmap bitmap = null;
        try {
            if (stringContent != null && !"".equals(stringContent)) {
                Map<EncodeHintType, Object> hints = new HashMap<>(3);
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                // Level L keeps the module count lowest for a given text. With a logo drawn over
                // the centre, level H lets a reader restore the modules it covers.
                hints.put(EncodeHintType.ERROR_CORRECTION, icon != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.L);
                // A zero margin keeps a quiet zone out of the matrix, so the dark modules reach
                // the bitmap edges.
                hints.put(EncodeHintType.MARGIN, 0);
                BitMatrix matrix = new QRCodeWriter().encode(stringContent, BarcodeFormat.QR_CODE,
                        bitmapWidth, bitmapWidth, hints);
                int matrixWidth = matrix.getWidth();
                int matrixHeight = matrix.getHeight();
                int[] pixels = new int[matrixWidth * matrixHeight];

                // Pixels left untouched keep the int array's default of 0, which is fully
                // transparent in ARGB_8888, so only dark modules become visible.
                for (int y = 0; y < matrixHeight; y++) {
                    for (int x = 0; x < matrixWidth; x++) {
                        if (matrix.get(x, y)) {
                            pixels[y * matrixWidth + x] = 0xff000000;
                        }
                    }
                }
                bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
                // The stride equals the matrix width because the pixel array was filled row by row
                // with that width.
                bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

                // When the matrix came out narrower than requested, flex stretches it to a
                // bitmapWidth square first, so the logo is sized against the final image rather
                // than the raw matrix.
                if (bitmapWidth > matrixWidth) {
                    bitmap = BitmapUtils.flex(bitmap, bitmapWidth, bitmapWidth);
                    if (icon != null) {
                        bitmap = addLogo(bitmap, icon);
                    }
                } else {
                    if (icon != null) {
                        bitmap = addLogo(bitmap, icon);
                    }

                }

            }

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the matrix width for a 200 px request at level H, or 0 for null or empty content or
     * a failed encode. Level H can give more modules than the level L used by createQrCode for the
     * same text without a logo.
     */
    public static int getQrCodeStandardWidth(String stringContent) {
        int standardWidth = 0;
        try {
            // A null or empty input skips encoding and leaves standardWidth at 0.
            if (stringContent != null && !TextUtils.isEmpty(stringContent)) {
                Map<EncodeHintType, Object> hints = new HashMap<>(3);
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                hints.put(EncodeHintType.MARGIN, 0);
                // The request size is fixed here, so the result reflects this 200 px request and
                // not a caller's own size.
                int bitmapWidth = 200;
                BitMatrix matrix = new QRCodeWriter().encode(stringContent, BarcodeFormat.QR_CODE,
                        bitmapWidth, bitmapWidth, hints);
                standardWidth = matrix.getWidth();
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return standardWidth;
    }

    /**
     * Returns null for a null or zero-sized src and src itself for a null or zero-sized logo;
     * otherwise it returns a new bitmap with the logo drawn centred over a copy of src.
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo) {
        if (src == null) {
            return null;
        }

        if (logo == null) {
            return src;
        }

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }
        // The logo is scaled to one fifth of the source width, and the 1F keeps the division in
        // float: with src 500 and logo 200 this gives 500 / 5 / 200 = 0.5, so the logo is drawn
        // 100 px wide, whereas integer division would give 0. The height uses the same factor, so
        // the logo keeps its aspect ratio.
        float scaleFactor = srcWidth * 1F / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, null);
            // The canvas is scaled about the centre, and the logo is placed at the centre of the
            // unscaled coordinates, so after scaling its centre still lands on the centre of src,
            // give or take integer rounding.
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2,
                    (srcHeight - logoHeight) / 2, null);

        } catch (Exception e) {
            bitmap = null;
            e.getStackTrace();
        }
        return bitmap;
    }

    /**
     * Renders content as the barcode given by type, bitmapWidth wide and bitmapHeight tall, plus a
     * text band when fontSize is above 0. It returns null for null or empty content or a
     * WriterException; only that exception is caught, and anything else the writers throw reaches
     * the caller.
     */
    public static Bitmap createBarcodeCode(String stringContent, int type, int bitmapWidth, int bitmapHeight,
                                           double fontSize, int showInfoPosition) {
        Bitmap bitmap = null;
        try {
            if (stringContent != null && !"".equals(stringContent)) {
                Map<EncodeHintType, Object> hints = new HashMap<>(3);
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                hints.put(EncodeHintType.MARGIN, 0);

                boolean isNeedScale = false;
                BitMatrix matrix;
                int needGenerateBarcodeWidth;
                int standardWidth = 0;
                switch (type) {
                    case CODE_128:
                        // The array length from the format writer is the symbol's width in
                        // modules. If the requested width is larger and not a whole multiple, it
                        // is rounded up to the next multiple: for 68 modules and 300 px, 300 / 68
                        // = 4, so the encode width is 5 * 68 = 340. With a zero margin, the writer
                        // then has no leftover pixels to pad, and isNeedScale marks that the
                        // result must be narrowed back to 300. If the width is already a multiple,
                        // or no wider than the module count, it is passed through unchanged.
                        standardWidth = new Code128Writer().encode(stringContent).length;
                        if (bitmapWidth > standardWidth && bitmapWidth % standardWidth != 0) {
                            isNeedScale = true;
                            needGenerateBarcodeWidth = (bitmapWidth / standardWidth + 1) * standardWidth;
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.CODE_128,
                                    needGenerateBarcodeWidth, bitmapHeight, hints);
                        } else {
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.CODE_128,
                                    bitmapWidth, bitmapHeight, hints);
                        }
                        break;
                    // The same module-count rounding as for Code 128 follows for every format
                    // below, differing only in the writer and BarcodeFormat used.
                    case EAN_13:
                        standardWidth = new EAN13Writer().encode(stringContent).length;
                        if (bitmapWidth > standardWidth && bitmapWidth % standardWidth != 0) {
                            isNeedScale = true;
                            needGenerateBarcodeWidth = (bitmapWidth / standardWidth + 1) * standardWidth;
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.EAN_13,
                                    needGenerateBarcodeWidth, bitmapHeight, hints);
                        } else {
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.EAN_13,
                                    bitmapWidth, bitmapHeight, hints);
                        }
                        break;
                    case EAN_8:
                        standardWidth = new EAN8Writer().encode(stringContent).length;
                        if (bitmapWidth > standardWidth && bitmapWidth % standardWidth != 0) {
                            isNeedScale = true;
                            needGenerateBarcodeWidth = (bitmapWidth / standardWidth + 1) * standardWidth;
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.EAN_8,
                                    needGenerateBarcodeWidth, bitmapHeight, hints);
                        } else {
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.EAN_8,
                                    bitmapWidth, bitmapHeight, hints);
                        }
                        break;
                    case CODE_39:
                        standardWidth = new Code39Writer().encode(stringContent).length;
                        if (bitmapWidth > standardWidth && bitmapWidth % standardWidth != 0) {
                            isNeedScale = true;
                            needGenerateBarcodeWidth = (bitmapWidth / standardWidth + 1) * standardWidth;
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.CODE_39,
                                    needGenerateBarcodeWidth, bitmapHeight, hints);
                        } else {
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.CODE_39,
                                    bitmapWidth, bitmapHeight, hints);
                        }
                        break;
                    case CODE_93:
                        standardWidth = new Code93Writer().encode(stringContent).length;
                        if (bitmapWidth > standardWidth && bitmapWidth % standardWidth != 0) {
                            isNeedScale = true;
                            needGenerateBarcodeWidth = (bitmapWidth / standardWidth + 1) * standardWidth;
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.CODE_93,
                                    needGenerateBarcodeWidth, bitmapHeight, hints);
                        } else {
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.CODE_93,
                                    bitmapWidth, bitmapHeight, hints);
                        }
                        break;
                    case CODABAR:
                        standardWidth = new CodaBarWriter().encode(stringContent).length;
                        if (bitmapWidth > standardWidth && bitmapWidth % standardWidth != 0) {
                            isNeedScale = true;
                            needGenerateBarcodeWidth = (bitmapWidth / standardWidth + 1) * standardWidth;
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.CODABAR,
                                    needGenerateBarcodeWidth, bitmapHeight, hints);
                        } else {
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.CODABAR,
                                    bitmapWidth, bitmapHeight, hints);
                        }
                        break;
                    case ITF:
                        standardWidth = new ITFWriter().encode(stringContent).length;
                        if (bitmapWidth > standardWidth && bitmapWidth % standardWidth != 0) {
                            isNeedScale = true;
                            needGenerateBarcodeWidth = (bitmapWidth / standardWidth + 1) * standardWidth;
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.ITF,
                                    needGenerateBarcodeWidth, bitmapHeight, hints);
                        } else {
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.ITF,
                                    bitmapWidth, bitmapHeight, hints);
                        }
                        break;
                    case UPC_A:
                        //UPC-A is only 12 digits
                        String standardUpcaStringContent = "0" + stringContent;
                        // The width is measured on the content with a leading 0 in front of it,
                        // using EAN13Writer, while the bars are still encoded from the unprefixed
                        // content as UPC_A.
                        standardWidth = new EAN13Writer().encode(standardUpcaStringContent).length;
                        if (bitmapWidth > standardWidth && bitmapWidth % standardWidth != 0) {
                            isNeedScale = true;
                            needGenerateBarcodeWidth = (bitmapWidth / standardWidth + 1) * standardWidth;
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.UPC_A,
                                    needGenerateBarcodeWidth, bitmapHeight, hints);
                        } else {
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.UPC_A,
                                    bitmapWidth, bitmapHeight, hints);
                        }
                        break;
                    case UPC_E:
                        // The text below still shows the content as given.
                        String upcEStringContent = upcEWriterContent(stringContent);
                        standardWidth = new UPCEWriter().encode(upcEStringContent).length;
                        if (bitmapWidth > standardWidth && bitmapWidth % standardWidth != 0) {
                            isNeedScale = true;
                            needGenerateBarcodeWidth = (bitmapWidth / standardWidth + 1) * standardWidth;
                            matrix = new MultiFormatWriter().encode(upcEStringContent, BarcodeFormat.UPC_E,
                                    needGenerateBarcodeWidth, bitmapHeight, hints);
                        } else {
                            matrix = new MultiFormatWriter().encode(upcEStringContent, BarcodeFormat.UPC_E,
                                    bitmapWidth, bitmapHeight, hints);
                        }
                        break;
                    // An unknown type code is both measured and encoded as Code 128.
                    default:
                        standardWidth = new Code128Writer().encode(stringContent).length;
                        if (bitmapWidth > standardWidth && bitmapWidth % standardWidth != 0) {
                            isNeedScale = true;
                            needGenerateBarcodeWidth = (bitmapWidth / standardWidth + 1) * standardWidth;
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.CODE_128,
                                    needGenerateBarcodeWidth, bitmapHeight, hints);
                        } else {
                            matrix = new MultiFormatWriter().encode(stringContent, BarcodeFormat.CODE_128,
                                    bitmapWidth, bitmapHeight, hints);
                        }
                        break;
                }

                int matrixWidth = 0;
                if (matrix != null) {
                    matrixWidth = matrix.getWidth();
                }
                // The buffer holds bitmapHeight rows of matrixWidth pixels, read from the matrix
                // that was encoded at that same height.
                int[] pixels = new int[matrixWidth * bitmapHeight];
                for (int y = 0; y < bitmapHeight; y++) {
                    for (int x = 0; x < matrixWidth; x++) {
                        if (matrix != null) {
                            if (matrix.get(x, y)) {
                                pixels[y * matrixWidth + x] = 0xff000000;
                            }
                        } else {
                            return null;
                        }
                    }
                }
                // When the width was rounded up, this bitmap is wider than bitmapWidth, 340 px in
                // the example above, until the scaling step below.
                bitmap = Bitmap.createBitmap(matrixWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, bitmapHeight);

                if (isNeedScale) {
                    Matrix scaleMatrix = new Matrix();
                    // Only the horizontal axis is scaled, for example by 300 / 340 ≈ 0.88, with
                    // filtering on, so the bars come back to about the requested width and the
                    // height is unchanged.
                    float scaleX = (float) bitmapWidth / matrixWidth;
                    scaleMatrix.postScale(scaleX, 1);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, matrixWidth, bitmapHeight, scaleMatrix, true);

                    int stringLength = stringContent.length();

                    // Both branches build the printed text the same way. A fontSize of 0 or less
                    // returns the bars with no text; otherwise showContent returns a taller
                    // bitmap, and a null if the text is empty.
                    String processInfoString = processingContent(stringContent, type, stringLength);
                    if (fontSize > 0) {

                        bitmap = showContent(bitmap, processInfoString, type, fontSize, showInfoPosition);
                    }
                } else {
                    int stringLength = stringContent.length();

                    String processInfoString = processingContent(stringContent, type, stringLength);
                    if (fontSize > 0) {
                        bitmap = showContent(bitmap, processInfoString, type, fontSize, showInfoPosition);
                    }
                }

            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Builds the text printed with the bars. For UPC-A, UPC-E, EAN-13 and EAN-8 content exactly
     * one digit short, it appends the digit BarCodeUtils.getCheckNumber gives for that type, so 12
     * EAN-13 digits print as 13. Code 39 is wrapped in "*" and Codabar in "A". Every other case,
     * including full-length numeric codes, is printed as given.
     */
    private static String processingContent(String stringContent, int type, int stringLength) {
        if (type == UPC_A && stringLength == UPC_A_NEED_FILL_LENGTH) {
            stringContent = stringContent + BarCodeUtils.getCheckNumber(type, stringContent);
        } else if (type == UPC_E && stringLength == UPC_E_NEED_FILL_LENGTH) {
            stringContent = stringContent + BarCodeUtils.getCheckNumber(type, stringContent);
        } else if (type == EAN_13 && stringLength == EAN_13_NEED_FILL_LENGTH) {
            stringContent = stringContent + BarCodeUtils.getCheckNumber(type, stringContent);
        } else if (type == EAN_8 && stringLength == EAN_8_NEED_FILL_LENGTH) {
            stringContent = stringContent + BarCodeUtils.getCheckNumber(type, stringContent);
        } else if (type == CODE_39) {
            stringContent = "*" + stringContent + "*";
        } else if (type == CODABAR) {
            stringContent = "A" + stringContent + "A";
        }
        return stringContent;
    }

    /**
     * Returns the module count that createBarcodeCode measures for the same content and type, or 0
     * for null or empty content. A caller can pick a bitmapWidth that is a multiple of it so no
     * rescaling is needed. Nothing is caught here, so a writer's exception reaches the caller.
     */
    public static int getBarCodeStandardWidth(String stringContent, int type) {

        int standardWidth = 0;

        if (stringContent != null && !TextUtils.isEmpty(stringContent)) {
            switch (type) {
                case CODE_128:
                    standardWidth = new Code128Writer().encode(stringContent).length;
                    break;
                case EAN_13:
                    standardWidth = new EAN13Writer().encode(stringContent).length;
                    break;
                case EAN_8:
                    standardWidth = new EAN8Writer().encode(stringContent).length;
                    break;
                case CODE_39:
                    standardWidth = new Code39Writer().encode(stringContent).length;
                    break;
                case CODE_93:
                    standardWidth = new Code93Writer().encode(stringContent).length;
                    break;
                case CODABAR:
                    standardWidth = new CodaBarWriter().encode(stringContent).length;
                    break;
                case ITF:
                    standardWidth = new ITFWriter().encode(stringContent).length;
                    break;
                case UPC_A:
                    String standardUpcaStringContent = "0" + stringContent;
                    standardWidth = new EAN13Writer().encode(standardUpcaStringContent).length;
                    break;
                case UPC_E:
                    standardWidth = new UPCEWriter().encode(upcEWriterContent(stringContent)).length;
                    break;
                default:
                    standardWidth = new Code128Writer().encode(stringContent).length;
                    break;
            }
        }
        return standardWidth;
    }

    /**
     * Lays out UPC-A text: the first digit to the left of the bars, digits 2 to 6 and 7 to 11
     * under the two halves, and digit 12 to the right. The string therefore needs at least 12
     * characters for the substrings below. The bars bitmap src is changed in place, and the result
     * is a new bitmapWidth-wide bitmap.
     */
    private static Bitmap showUPCAContent(Bitmap src, String string, int bitmapWidth) {
        if (TextUtils.isEmpty(string) || src == null) {
            return null;
        }
        int defaultSize = 16;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setHinting(Paint.HINTING_ON);
        paint.setStyle(Paint.Style.FILL);

        int barcodeWidth = src.getWidth();
        // digit group, guard bar and middle separator widths as fractions of the barcode width
        double contentWidth = 0.4421052631578947 * barcodeWidth;
        double guardWidth = 0.031578947368421054 * barcodeWidth;
        double separatorWidth = 0.05263157894736842 * barcodeWidth;
        // Half of the spare width becomes a margin on each side for the outer digits: with
        // bitmapWidth 250 and bars 190, width is 30.
        double width = (bitmapWidth - barcodeWidth) / 2.0;
        float textSize = (float) width;
        paint.setTextSize(textSize);
        String firstDigit = string.substring(0, 1);
        int stringWidth = (int) paint.measureText(firstDigit);
        // Starting from the margin width, the text size drops by 1 until the first digit fits in
        // the margin. It stops at the 16 px floor, where the digit may still be wider than the
        // margin.
        while (stringWidth > width) {
            textSize = textSize - 1;
            if (textSize <= defaultSize) {
                textSize = defaultSize;
                paint.setTextSize(textSize);
                break;
            } else {
                paint.setTextSize(textSize);
            }
            stringWidth = (int) paint.measureText(firstDigit);
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int descent = (int) ((fontMetrics.bottom - fontMetrics.top) / 2);
        // The line height is split in two halves, so baseLine1 works out to about the distance
        // from the text top to its baseline. Putting the baseline half that distance below the
        // bars makes the digits straddle their bottom edge, and the text top meets the top of the
        // cleared band.
        float baseLine1 = (fontMetrics.bottom - fontMetrics.top) / 2 + descent - fontMetrics.bottom;
        int offset = (int) (fontMetrics.bottom - fontMetrics.top);
        float baseLine = src.getHeight() + baseLine1 / 2;

        Canvas canvas = new Canvas(src);
        // DST_OUT erases src wherever the rectangles fall, clearing a band through both digit
        // groups for the digits to sit in. The guard bars outside the two rectangles stay full
        // length; with the sizes above the bands span 6 to 90 and 100 to 184 px.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect((float) guardWidth, src.getHeight() - baseLine1 / 2, (float) (guardWidth + contentWidth),
                src.getHeight() + baseLine1 / 2, paint);
        canvas.drawRect((float) (guardWidth + contentWidth + separatorWidth),
                src.getHeight() - baseLine1 / 2,
                (float) (2 * contentWidth + guardWidth + separatorWidth),
                src.getHeight() + baseLine1 / 2, paint);

        // The target is widened to bitmapWidth and made one line height taller so the digits below
        // the bars are not clipped.
        Bitmap target = Bitmap.createBitmap(bitmapWidth,
                src.getHeight() + offset, Bitmap.Config.ARGB_8888);
        Canvas bCCanvas = new Canvas(target);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setColor(Color.parseColor("#000000"));
        paint.setTextAlign(Paint.Align.CENTER);
        // The first digit is centred in the left margin, at 15 px for a 30 px margin, and the bars
        // start right after it.
        bCCanvas.drawText(firstDigit, (float) (width / 2.0), baseLine, paint);
        bCCanvas.drawBitmap(src, (float) width, 0, null);

        // Each group is centred under its half: 30 + 6 + 42 = 78 px for the left group and 30 + 6
        // + 126 + 10 = 172 px for the right.
        bCCanvas.drawText(string.substring(1, 6),
                (float) (width + guardWidth + contentWidth / 2.0), baseLine, paint);
        bCCanvas.drawText(string.substring(6, 11),
                (float) (width + guardWidth + 3 * contentWidth / 2.0 + separatorWidth), baseLine, paint);
        // The last digit is centred in the right margin, at 3 * 30 / 2 + 190 = 235 px, the middle
        // of 220 to 250.
        bCCanvas.drawText(string.substring(11, 12),
                (float) (3 * width / 2.0 + barcodeWidth), baseLine, paint);
        return target;
    }

    /**
     * Lays out EAN-13 text: the first digit to the left, then digits 2 to 7 and 8 to 13 under the
     * two halves, so at least 13 characters are needed. Unlike the UPC-A layout, all the spare
     * width goes to the left margin and no digit follows the bars; src is changed in place here
     * too.
     */
    private static Bitmap showEan13Content(Bitmap src, String string, int bitmapWidth) {
        if (TextUtils.isEmpty(string) || src == null) {
            return null;
        }
        int defaultSize = 16;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setHinting(Paint.HINTING_ON);
        paint.setStyle(Paint.Style.FILL);

        int barcodeWidth = src.getWidth();
        // digit group, guard bar and middle separator widths as fractions of the barcode width
        double contentWidth = 0.4421052631578947 * barcodeWidth;
        double guardWidth = 0.031578947368421054 * barcodeWidth;
        double separatorWidth = 0.05263157894736842 * barcodeWidth;
        // The whole spare width is the left margin: with bitmapWidth 220 and bars 190, the first
        // digit gets 30 px and the bars run from 30 to 220.
        double width = bitmapWidth - barcodeWidth;
        float textSize = (float) width;
        paint.setTextSize(textSize);
        String firstDigit = string.substring(0, 1);
        int stringWidth = (int) paint.measureText(firstDigit);
        while (stringWidth > width) {
            textSize = textSize - 1;
            if (textSize <= defaultSize) {
                textSize = defaultSize;
                paint.setTextSize(textSize);
                break;
            } else {
                paint.setTextSize(textSize);
            }
            stringWidth = (int) paint.measureText(firstDigit);
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int descent = (int) ((fontMetrics.bottom - fontMetrics.top) / 2);
        float baseLine1 = (fontMetrics.bottom - fontMetrics.top) / 2 + descent - fontMetrics.bottom;
        int offset = (int) (fontMetrics.bottom - fontMetrics.top);
        float baseLine = src.getHeight() + baseLine1 / 2;

        Canvas canvas = new Canvas(src);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paint.setColor(Color.parseColor("#ffffff"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect((float) guardWidth, src.getHeight() - baseLine1 / 2, (float) (guardWidth + contentWidth),
                src.getHeight() + baseLine1 / 2, paint);
        canvas.drawRect((float) (guardWidth + contentWidth + separatorWidth),
                src.getHeight() - baseLine1 / 2,
                (float) (2 * contentWidth + guardWidth + separatorWidth),
                src.getHeight() + baseLine1 / 2, paint);

        Bitmap target = Bitmap.createBitmap(bitmapWidth, src.getHeight() + offset,
                Bitmap.Config.ARGB_8888);
        Canvas bCCanvas = new Canvas(target);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setColor(Color.parseColor("#000000"));
        paint.setTextAlign(Paint.Align.CENTER);
        bCCanvas.drawText(firstDigit, (float) (width / 2.0), baseLine, paint);
        bCCanvas.drawBitmap(src, (float) width, 0, null);

        bCCanvas.drawText(string.substring(1, 7),
                (float) (width + guardWidth + contentWidth / 2.0), baseLine, paint);
        bCCanvas.drawText(string.substring(7, 13),
                (float) (width + guardWidth + 3 * contentWidth / 2.0 + separatorWidth), baseLine, paint);
        return target;
    }

    /**
     * Adds a text band one line high to the bars. Position 0 draws the bars on top and the text
     * below, position 1 draws the text first and the bars under it, and any other value returns
     * the larger bitmap blank. Empty content or a null src returns null.
     */
    private static Bitmap showContent(Bitmap src, String content, int type, double textSize, int position) {
        if (TextUtils.isEmpty(content) || src == null) {
            return null;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setHinting(Paint.HINTING_ON);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize((float) textSize);
        int textWidth = (int) paint.measureText(content);
        int srcWidth = src.getWidth();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // In this first pass the metrics are truncated to whole pixels; the shrink branch below
        // recomputes them without truncation.
        float offset = (int) (fontMetrics.bottom - fontMetrics.top);
        float descent = (int) ((fontMetrics.bottom - fontMetrics.top) / 2);
        float baseLine1 = (fontMetrics.bottom - fontMetrics.top) / 2 + descent - fontMetrics.bottom;
        Bitmap target;
        // Text wider than the bars shrinks in proportion: at size 40 a 400 px text over 300 px
        // bars gives a scale of 0.75 and size 30. The target then takes the re-measured text
        // width, and the bars are centred inside it.
        if (textWidth > srcWidth) {
            float scale = (float) srcWidth / textWidth;
            float textSize1 = (float) textSize * scale;
            paint.setTextSize(textSize1);
            textWidth = (int) paint.measureText(content);
            fontMetrics = paint.getFontMetrics();
            offset = fontMetrics.bottom - fontMetrics.top;
            descent = (fontMetrics.bottom - fontMetrics.top) / 2;
            baseLine1 = (fontMetrics.bottom - fontMetrics.top) / 2 + descent - fontMetrics.bottom;
            float baseLine = src.getHeight() + baseLine1;

            target = Bitmap.createBitmap(textWidth,
                    (int) (src.getHeight() + offset), Bitmap.Config.ARGB_8888);
            Canvas bCCanvas = new Canvas();
            bCCanvas.setBitmap(target);

            if (position == 0) {
                bCCanvas.drawBitmap(src, (textWidth - srcWidth) / 2f, 0, null);
                paint.setTextAlign(Paint.Align.CENTER);
                bCCanvas.drawText(content, textWidth / 2, baseLine, paint);
            } else if (position == 1) {
                // The text starts at x = 0 because the target is exactly as wide as the
                // re-measured text.
                bCCanvas.drawText(content, 0, offset, paint);
                bCCanvas.drawBitmap(src, (textWidth - srcWidth) / 2f,
                        offset - baseLine1 + offset, null);
            }

            bCCanvas.save();
            bCCanvas.restore();
        } else {
            // When the text fits, the target keeps the bar width and the text is centred on it.
            float baseLine = src.getHeight() + baseLine1;
            target = Bitmap.createBitmap(srcWidth,
                    (int) (src.getHeight() + offset),
                    Bitmap.Config.ARGB_8888);
            Canvas bCCanvas = new Canvas();
            bCCanvas.setBitmap(target);
            if (position == 0) {
                bCCanvas.drawBitmap(src, 0, 0, null);
                paint.setTextAlign(Paint.Align.CENTER);
                bCCanvas.drawText(content, srcWidth / 2f, baseLine, paint);
            } else if (position == 1) {
                paint.setTextAlign(Paint.Align.CENTER);
                // Here the text is centred on the bars and its baseline sits one line height down,
                // with the bars drawn below it.
                bCCanvas.drawText(content, srcWidth / 2f, offset, paint);
                bCCanvas.drawBitmap(src, 0, offset - baseLine1 + offset, null);
            }
            bCCanvas.save();
            bCCanvas.restore();
        }
        return target;
    }

    /**
     * The content the UPCEWriter of zxing core 3.3.2 is given for a UPC-E code: it checks an 8th
     * digit without the UPC-A expansion and so refuses a right one, so a code of 8 digits is handed
     * on as its 7; the writer adds that same check digit itself.
     */
    private static String upcEWriterContent(String stringContent) {
        // An 8-character input such as "12345678" is passed on as "1234567"; an input of any other
        // length is passed on unchanged.
        return stringContent.length() == UPC_E_NEED_FILL_LENGTH + 1 ? stringContent.substring(0, UPC_E_NEED_FILL_LENGTH) : stringContent;
    }
}
