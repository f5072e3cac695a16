package com.dothantech.lpapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dothantech.printer.IDzPrinter;
import com.google.zxing.oned.Code128Writer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the B11 printer's SDK (no real printer): each job is drawn onto a page bitmap at
 * 8 px/mm, open reports Connected and commit reports Success; the last page and its texts stay readable.
 */
public class LPAPI {

    private static final float PX_PER_MM = 8f;

    private static Bitmap sLastPage = null;
    private static List<String> sLastTexts = new ArrayList<>();
    private static int sPageCount = 0;

    private final Callback mCallback;
    private IDzPrinter.PrinterAddress mAddress = null;
    private Bitmap mPage = null;
    private Canvas mCanvas = null;
    private List<String> mTexts = new ArrayList<>();

    /**
     * The app overrides exactly these four; it reposts what it acts on to its own handler.
     */
    public interface Callback {
        void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state);

        void onProgressInfo(IDzPrinter.ProgressInfo info, Object data);

        void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info);

        void onPrintProgress(IDzPrinter.PrinterAddress address, Object bitmapData, IDzPrinter.PrintProgress progress, Object addiInfo);
    }

    public static class Factory {
        public static LPAPI createInstance(Callback callback) {
            return new LPAPI(callback);
        }
    }

    private LPAPI(Callback callback) {
        mCallback = callback;
    }

    /**
     * The last committed page, or null before the first commit.
     */
    public static Bitmap getLastPage() {
        return sLastPage;
    }

    /**
     * Number of pages committed so far (by every instance).
     */
    public static int getPageCount() {
        return sPageCount;
    }

    /**
     * The texts and barcode contents of the last committed page, in drawing order.
     */
    public static List<String> getLastTexts() {
        return sLastTexts;
    }

    public boolean openPrinterByAddress(IDzPrinter.PrinterAddress address) {
        mAddress = address;
        mCallback.onStateChange(address, IDzPrinter.PrinterState.Connected);
        return true;
    }

    public void quit() {
        mAddress = null;
    }

    public boolean startJob(double width, double height, int orientation) {
        mPage = Bitmap.createBitmap(px(width), px(height), Bitmap.Config.ARGB_8888);
        mPage.eraseColor(Color.WHITE);
        mCanvas = new Canvas(mPage);
        mTexts = new ArrayList<>();
        return true;
    }

    /**
     * One line, its top at y, clipped to the box.
     */
    public boolean drawText(String text, double x, double y, double width, double height, double fontHeight) {
        mTexts.add(text);
        Paint paint = blackPaint(Paint.Style.FILL);
        paint.setTextSize(px(fontHeight));
        mCanvas.save();
        mCanvas.clipRect(px(x), px(y), px(x + width), px(y + height));
        mCanvas.drawText(text, px(x), px(y) - paint.ascent(), paint);
        mCanvas.restore();
        return true;
    }

    /**
     * Drawn as Code 128 (the only code the app prints), bars stretched over the box width with
     * the text of textHeight under them.
     */
    public boolean draw1DBarcode(String text, int type, double x, double y, double width, double height, double textHeight) {
        mTexts.add(text);
        boolean[] bars = new Code128Writer().encode(text);
        float left = px(x);
        float top = px(y);
        float module = (float) px(width) / bars.length;
        float barBottom = px(y + height - textHeight);
        Paint paint = blackPaint(Paint.Style.FILL);
        for (int i = 0; i < bars.length; i++) {
            if (bars[i]) {
                mCanvas.drawRect(left + i * module, top, left + (i + 1) * module, barBottom, paint);
            }
        }
        if (textHeight > 0) {
            paint.setTextSize(px(textHeight));
            paint.setTextAlign(Paint.Align.CENTER);
            mCanvas.drawText(text, px(x + width / 2), barBottom - paint.ascent(), paint);
        }
        return true;
    }

    public boolean drawLine(double x1, double y1, double x2, double y2, double lineWidth) {
        Paint paint = blackPaint(Paint.Style.STROKE);
        paint.setStrokeWidth(px(lineWidth));
        mCanvas.drawLine(px(x1), px(y1), px(x2), px(y2), paint);
        return true;
    }

    public boolean drawRectangle(double x, double y, double width, double height, double lineWidth) {
        Paint paint = blackPaint(Paint.Style.STROKE);
        paint.setStrokeWidth(px(lineWidth));
        mCanvas.drawRect(px(x), px(y), px(x + width), px(y + height), paint);
        return true;
    }

    public boolean drawBitmap(Bitmap bitmap, double x, double y, double width, double height) {
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF dst = new RectF(px(x), px(y), px(x + width), px(y + height));
        mCanvas.drawBitmap(bitmap, src, dst, null);
        return true;
    }

    public boolean commitJob() {
        sLastPage = mPage;
        sLastTexts = mTexts;
        sPageCount++;
        mCallback.onPrintProgress(mAddress, mPage, IDzPrinter.PrintProgress.Success, null);
        return true;
    }

    private static Paint blackPaint(Paint.Style style) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(style);
        paint.setAntiAlias(false);
        return paint;
    }

    private static int px(double mm) {
        return (int) Math.round(mm * PX_PER_MM);
    }
}
