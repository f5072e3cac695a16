/*
 * Wraps the package-private JCPrinter behind one instance per process. Each public method passes
 * its arguments straight to JCPrinter and returns its result, adding no checks or state of its
 * own. Link events go back through the CallBack given on the first getInstance call, which is why
 * JCPrinter receives it at construction. PrintCallBack describes the progress events of a
 * committed job.
 */
package com.melbebex.www.jcapi.api;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Public entry to the B3S printer: one shared instance that hands every call to the
 * package-private JCPrinter, which holds the link and the job state.
 */
public class JCAPI {

    /**
     * Static, so the first Context and callback stay referenced for as long as the class stays
     * loaded.
     */
    private static JCAPI sJCAPI = null;

    private final JCPrinter mPrinter;

    private JCAPI(Context context, CallBack callBack) {
        // The only JCPrinter made. close does not clear sJCAPI, so a later open uses this same
        // printer object.
        mPrinter = new JCPrinter(context, callBack);
    }

    /**
     * The first call creates the instance; later calls return it with its first callback.
     */
    public static JCAPI getInstance(Context context, CallBack callBack) {
        // Later context and callback arguments are dropped, so a screen passing its own CallBack
        // receives no link events; they still go to the first one.
        if (sJCAPI == null) {
            sJCAPI = new JCAPI(context, callBack);
        }
        return sJCAPI;
    }

    public boolean openPrinterByAddress(String address) {
        return mPrinter.openPrinterByAddress(address);
    }

    public void close() {
        mPrinter.close();
    }

    public boolean setLabelType(int labelType) {
        return mPrinter.setLabelType(labelType);
    }

    public void startJob(double pageWidth, double pageHeight, int orientation, int labelType) {
        mPrinter.startJob(pageWidth, pageHeight, orientation, labelType);
    }

    public void startPage() {
        mPrinter.startPage();
    }

    public void endPage() {
        mPrinter.endPage();
    }

    public boolean commitJob(int executeNum) {
        return mPrinter.commitJob(executeNum);
    }

    public boolean endJob() {
        return mPrinter.endJob();
    }

    public void drawText(String text, double x, double y, double width, double height, double fontSize, double wordSpace, float lineSpace, int textStyle, int align, int rotate, boolean isAutoWrap, String fontLibName) {
        mPrinter.drawText(text, x, y, width, height, fontSize, wordSpace, lineSpace, textStyle, align, rotate, isAutoWrap, fontLibName);
    }

    public void drawBarCode(String contents, int type, double x, double y, double width, double height, double fontSize, int fontSite, int rotate) {
        mPrinter.drawBarCode(contents, type, x, y, width, height, fontSize, fontSite, rotate);
    }

    public void drawBitmap(Bitmap bitmap, double x, double y, double width, double height, int rotate) {
        mPrinter.drawBitmap(bitmap, x, y, width, height, rotate);
    }

    public void drawLine(double x, double y, double endX, double endY, double width, int rotate, boolean offsetWay) {
        mPrinter.drawLine(x, y, endX, endY, width, rotate, offsetWay);
    }

    public void drawRectangle(double x, double y, double width, double height, double lineWidth, int rotate, int fillType) {
        mPrinter.drawRectangle(x, y, width, height, lineWidth, rotate, fillType);
    }

    /**
     * Link events reported by JCPrinter.
     */
    public interface CallBack {
        void onConnectSuccess();

        void onConnectFail();

        void disConnect();

        void onAbnormalResponse(int type);

        void electricityChange(int level);
    }

    /**
     * Progress of a job committed with a print callback.
     */
    public interface PrintCallBack {
        void printStart();

        void printProgress(int quantity);

        void printPageCompleted();

        void pageNumberReceivingTimeout();
    }
}
