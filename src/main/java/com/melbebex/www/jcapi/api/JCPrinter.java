/*
 * Drives a label printer over a Bluetooth RFCOMM socket. It connects, sets and reads printer
 * options, draws label pages on an Android Canvas in millimetres at 8 dots per millimetre, and
 * streams each page as row commands that merge identical rows. The frames the code builds start
 * with 0x55 0x55, end with 0xAA 0xAA and carry an XOR check byte. Most exchanges write one frame
 * and poll the input every 50 ms, retrying up to five times. A job runs startJob, startPage, draw
 * calls, endPage, commitJob, then endJob. Page geometry, device settings and row-merge state are
 * static fields shared by all instances, while the socket and streams belong to each instance.
 */
package com.melbebex.www.jcapi.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.melbebex.www.jcapi.constant.Constant;
import com.melbebex.www.jcapi.util.BarCodeUtils;
import com.melbebex.www.jcapi.util.BitmapUtils;
import com.melbebex.www.jcapi.util.ByteUtils;
import com.melbebex.www.jcapi.util.DataUtils;
import com.melbebex.www.jcapi.util.EncodingUtils;
import com.melbebex.www.jcapi.util.FirmwareFileParsingUtil;
import com.melbebex.www.jcapi.util.StreamUtils;
import com.melbebex.www.jcapi.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Every blocking method here sleeps on the calling thread while it polls the input stream. Only
 * openPrinterByAddressAsync and the copy-count thread started by sendData move work onto another
 * thread. Because most state is static, two instances that print at the same time share one page
 * list, one canvas and one row-merge state.
 */
class JCPrinter {

    private static final String TAG = "JCPrinter";

    private final Context mContext;

    private BluetoothSocket mBluetoothSocket = null;
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;
    /**
     * Number of 50 ms polls that an exchange waits for the first reply byte, so one attempt waits
     * at most 500 ms before it resends or gives up.
     */
    private static final int TIME_OUT = 10; //获取蓝牙数据超时计数
    private final JCAPI.CallBack mCallBack;
    private JCAPI.PrintCallBack mPrintCallBack = null;
    /**
     * One-based index of the current 200-row block. Each page send resets it to 1 and raises it
     * after every block whose check passes. generateSendCheck200 turns it into that block's last
     * row, so block 2 refers to row 399.
     */
    private static int mNumberOfCheck200 = 1;
    /**
     * Set by startJob from the label-type and density replies. While it is false, commitJob sends
     * nothing and returns false, whatever pages were drawn.
     */
    private static boolean isSetSuccess;
    /**
     * True from startJob until the first commitJob. Only that first commit sends the start-print
     * handshake; later commits go straight to sending page data.
     */
    private boolean isPrintFirstPage;
    /**
     * Cleared by stopUpdateFirmwareRequest and checked between firmware packets, so a stop takes
     * effect at the next packet boundary.
     */
    private boolean isSendData;
    /**
     * Page rotation in degrees as given to startJob. The switches handle 0, 90, 180 and 270; any
     * other value takes the default sizing and skips rotation in startPage.
     */
    private static int sOrientation = 0;
    /**
     * Stays -1 until the printer reports a type or startJob stores one. The value 2 makes every
     * draw method subtract the sOffsetX2/sOffsetY2 pair instead of the first pair.
     */
    private static int sLabelType = -1;
    /**
     * Millimetre offsets subtracted from drawing coordinates before the dot conversion, and used
     * in dots by printPreview. Both startJob overloads set all four to 0.
     */
    private static double sOffsetX1, sOffsetX2, sOffsetY1, sOffsetY2;
    /**
     * Page size in dots after startJob's caps, with width and height as the caller passed them,
     * before any rotation by endPage.
     */
    private static double sWidth, sHeight;
    /**
     * Finished page bitmaps, already turned by endPage. startJob replaces the list and startPage
     * empties it, so a commit sees only the pages ended since the latest startPage.
     */
    private static List<Bitmap> sPrintBitmaps;
    /**
     * Bitmap currently drawn on through canvas. It is null outside a startPage/endPage pair, which
     * makes a second endPage a no-op.
     */
    private static Bitmap sPageBitmap;
    /**
     * Bitmap size used to encode the committed page. It is swapped relative to sWidth/sHeight for
     * 90 and 270, because endPage has already turned those pages.
     */
    private static double mCommitJobWidth, mCommitJobHeight;
    /**
     * Shared canvas created by startJob and pointed at the new page bitmap by startPage. drawText
     * returns early while it is null; the other draw methods use it without that check.
     */
    private static Canvas canvas;
    /**
     * Defaults to 1 and is refreshed by getDeviceType after each successful connect. The value 2
     * selects the copy-count print path, a 12 mm page cap, density at most 3 and a lower threshold
     * for coordinate-encoded rows.
     */
    private static int sDeviceType = 1;  //设备型号

    /**
     * These cached readings start at -1, or an empty string for the serial. They change only when
     * a query's reply matches a known frame, so a failed read keeps the previous value.
     */
    private static int sPrintDensity = -1;//打印浓度
    private static int sPrintSpeed = -1;//打印速度
    private static int sLanguageType = -1; //打印机语言类型
    private static int sAutoShutDownTime = -1;
    private static double sSoftWareVersion = -1; //软件版本
    private static double sHardWareVersion = -1;
    private static String sDeviceSn = ""; //设备SN号
    private static int sElectricity = -1; //电量

    /**
     * Black points of the row run being merged. Null means no run is open, so the next row
     * processed starts a new run.
     */
    private static List<BitmapUtils.ImageData> sLastLine = null;
    /**
     * Full point lists of the open run's first row. dealRowBtPostData receives them when the run
     * is flushed, because the command is built from that row's data.
     */
    private static List<List<BitmapUtils.ImageData>> sLastGrayPointInLine;
    /**
     * Index of the first row in the open run. It is written into the flushed command as the row
     * number.
     */
    private static int sRow;
    /**
     * Number of identical consecutive rows in the open run, written as one byte. Runs end at each
     * 200-row block end, so it never exceeds 200.
     */
    private static int sReCount = 1;

    /**
     * Result of the latest commitJob. endJob reports success only if it is true and the print-end
     * exchange also succeeds.
     */
    private boolean isPagePrintSuccess = false;

    /**
     * Attempts made for one command before the exchange gives up. With TIME_OUT that is up to 2.5
     * s of polling, plus any 500 ms pauses after a refusal.
     */
    private static final int REPEAT_REQUEST_COUNTS = 5;

    /**
     * Rows per block. Pages are encoded, sent and checked by the printer in blocks of this many
     * rows.
     */
    private static final int CHECK_FOR_200 = 200;

    /**
     * Sum of copies requested by every commitJob since the last type 2 startJob. The progress
     * thread waits until the printer reports this total, so two commits of 3 copies make the
     * second thread wait for a count of 6.
     */
    private int printCopies;

    //    BluetoothSocket创建Rfcomm通道的UUID（串口服务）
    private static UUID getUUID() {
        return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    //    蓝牙是否连接
    private static boolean sIsConnection = false;

    /**
     * volatile because cancelJob sets it on the caller's thread while waitReceivePrintTimesData
     * reads it on the progress thread. Without volatile, that loop might not see the change.
     */
    private volatile boolean isCancelJob = false;

    /**
     * Latest progress thread, assigned only in sendData and never cleared. Joining an ended thread
     * returns at once, so endJob and cancelJob can call join without a null or liveness check.
     */
    ReceivePrintTimesDataThread mReceivePrintTimesDataThread = null;

    JCPrinter(Context context, JCAPI.CallBack callBack) {
        this.mContext = context;
        this.mCallBack = callBack;
    }

    //检查蓝牙是否已经打开以及SDK与打印机是否已经连接
    protected boolean isConnection() {
        // A missing socket or stream means no link, and no bytes are sent.
        if (mBluetoothSocket == null || mOutputStream == null || mInputStream == null) {
            return false;
        }
        try {
            // Reset before the exchange, so an IOException or a reply with neither frame leaves it
            // false.
            sIsConnection = false;
            byte[] data = new byte[20];
            // Uses the two-attempt overload, so this check is cheaper than the five-attempt
            // exchanges that normally follow it.
            data = repeatRequestAndTimeoutProcessing(2, data, Constant.CONNECT);
            if (isContainData(data, Constant.RESPONSE)) {
                sIsConnection = true;
            } else if (electricityChangeCheck(data)) {
                sIsConnection = true;
            }
        } catch (IOException e) {
            sIsConnection = false;
        }
        // Even with a good reply, a disabled adapter makes the result false.
        return BluetoothAdapter.getDefaultAdapter().isEnabled() && sIsConnection;
    }

    /**
     * Tests the reply against the battery frames generateCheck(9, level) builds for levels 0 to 4,
     * reports the first match to the callback and returns whether any matched. Most exchanges call
     * it, so a battery frame found in any reply reaches the callback.
     */
    private boolean electricityChangeCheck(byte[] data) {
        boolean executeStatus = false;
        if (isContainData(data, generateCheck(9, 0))) {
            mCallBack.electricityChange(0);
            executeStatus = true;
        } else if (isContainData(data, generateCheck(9, 1))) {
            mCallBack.electricityChange(1);
            executeStatus = true;
        } else if (isContainData(data, generateCheck(9, 2))) {
            mCallBack.electricityChange(2);
            executeStatus = true;
        } else if (isContainData(data, generateCheck(9, 3))) {
            mCallBack.electricityChange(3);
            executeStatus = true;
        } else if (isContainData(data, generateCheck(9, 4))) {
            mCallBack.electricityChange(4);
            executeStatus = true;
        }
        return executeStatus;
    }

    /**
     * 打开蓝牙打印机
     *
     * @param device 蓝牙设备
     */
    protected boolean openPrinter(BluetoothDevice device) {
        //打开蓝牙设备
        try {
            boolean flag = false;
            // Only bonded devices are connected. For an unbonded device nothing is sent and false
            // is returned, whatever sIsConnection still holds from an earlier link.
            if (device.getBondState() != (BluetoothDevice.BOND_NONE)) {
                //设备已配对
                flag = true;
            }
            if (flag) {
                // Any earlier socket is closed before a new one is created. The stream fields are
                // replaced only after connect returns.
                if (mBluetoothSocket != null)
                    mBluetoothSocket.close();
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(getUUID());                  //创建Rfcomm通道
                // connect blocks until the link is up or it throws. A throw lands in the catch
                // below, which sends onConnectFail and clears sIsConnection.
                mBluetoothSocket.connect();                                                            //请求建立连接
                if (!mBluetoothSocket.isConnected()) {
                    mCallBack.onConnectFail();
                    return false;
                }
                mOutputStream = mBluetoothSocket.getOutputStream();                                //创建socket输出流
                mInputStream = mBluetoothSocket.getInputStream();                                //创建socket输入流
                // checkConnect performs the handshake, sets sIsConnection and sends
                // onConnectSuccess or onConnectFail, so the return value reflects the printer's
                // reply and not only the open socket.
                checkConnect();
            }
        } catch (Exception e) {
            mCallBack.onConnectFail();
            sIsConnection = false;
            e.printStackTrace();
        }
        // Bonding is checked again here. The result needs both a bonded device and the handshake
        // flag set by checkConnect or by an earlier link.
        return device.getBondState() != BluetoothDevice.BOND_NONE && sIsConnection;
    }

    /**
     * 打开蓝牙打印机
     *
     * @param address 蓝牙设备地址
     */
    protected boolean openPrinterByAddress(String address) {
        // getRemoteDevice runs before the try, so an address it rejects throws out of this method
        // instead of reaching onConnectFail.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        try {
            boolean flag = false;
            //打开蓝牙设备
            if (device.getBondState() != (BluetoothDevice.BOND_NONE)) {
                //设备已配对
                flag = true;
            }
            // Same connect, stream and handshake sequence as openPrinter, applied to the device
            // looked up by address.
            if (flag) {
                if (mBluetoothSocket != null)
                    mBluetoothSocket.close();
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(getUUID());                  //创建Rfcomm通道
                mBluetoothSocket.connect();                                                            //请求建立连接
                if (!mBluetoothSocket.isConnected()) {
                    mCallBack.onConnectFail();
                    return false;
                }
                mOutputStream = mBluetoothSocket.getOutputStream();                                //创建socket输出流
                mInputStream = mBluetoothSocket.getInputStream();                                //创建socket输入流
                checkConnect();
            }
        } catch (Exception e) {
            mCallBack.onConnectFail();
            sIsConnection = false;
            e.printStackTrace();
        }
        return device.getBondState() != BluetoothDevice.BOND_NONE && sIsConnection;
    }

    /**
     * 打开蓝牙打印机异步
     *
     * @param address 蓝牙设备地址
     */
    protected void openPrinterByAddressAsync(final String address) {
        // For an unbonded device no task is queued and no callback fires; the caller learns
        // nothing.
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        //打开蓝牙设备
        if (device.getBondState() != (BluetoothDevice.BOND_NONE)) {
            //设备已配对
            final ThreadPoolExecutor singleThreadPool = ThreadUtil.getSingleThreadPool();
            // The task runs on the executor from ThreadUtil. Calling shutdown right after execute
            // still lets this queued task finish, but the executor takes no more work.
            singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mBluetoothSocket != null)
                            mBluetoothSocket.close();
                        mBluetoothSocket = device.createRfcommSocketToServiceRecord(getUUID());                  //创建Rfcomm通道
                        mBluetoothSocket.connect();                                                            //请求建立连接
                        if (!mBluetoothSocket.isConnected()) {
                            mCallBack.onConnectFail();
                        }
                        mOutputStream = mBluetoothSocket.getOutputStream();                                //创建socket输出流
                        mInputStream = mBluetoothSocket.getInputStream();                                //创建socket输入流
                        // Looper.prepare lets callbacks create Handlers on this worker.
                        // quitSafely lets Looper.loop deliver what they posted and then return,
                        // so the worker ends after checkConnect.
                        Looper.prepare();
                        // Runs the same handshake as the blocking variants. Its result reaches the
                        // caller only through the onConnectSuccess or onConnectFail callbacks.
                        checkConnect();
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    } catch (Exception e) {
                        // The failure path prepares and drains a Looper the same way, so handlers
                        // created inside onConnectFail have one on this worker.
                        Looper.prepare();
                        mCallBack.onConnectFail();
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                        e.printStackTrace();
                    }
                }
            });
            singleThreadPool.shutdown();
        }
    }

    /**
     * 蓝牙打印机关闭
     */
    protected void close() {
        // disConnect fires only when a socket existed. mOutputStream and mInputStream keep their
        // old values, so a later isConnection still attempts an exchange on them.
        try {
            // 若socket未初始化 即重置状态
            if (mBluetoothSocket == null) {
                sIsConnection = false;
            } else {
                mBluetoothSocket.close();
                mCallBack.disConnect();
                sIsConnection = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接失败时关闭蓝牙socket
     */
    private void connectFailclose() {
        // Unlike close, this sends no disConnect callback. Its callers report onConnectFail
        // themselves, right after calling it.
        try {
            if (mBluetoothSocket == null) {
                sIsConnection = false;
            } else {
                mBluetoothSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清理数据接收缓存
     */
    private byte[] clearCatch(byte[] data) throws IOException {
        // Drops stale input before a command with one read of up to data.length bytes, then hands
        // back a fresh 20-byte buffer. A late reply to an earlier command then cannot match the
        // next one. More than 20 pending bytes leave the rest in the stream.
        if (mInputStream.available() > 0) {
            mInputStream.read(data);
            data = new byte[20];
        }
        return data;
    }

    /**
     * 判断我们与打印机是否连接
     */
    private void checkConnect() {
        // Uses the five-attempt exchange. On a valid reply it also reports any battery frame in
        // that reply, then queries the device type, which later chooses the print path, page caps
        // and density limit.
        try {
            byte[] data = new byte[20];
            data = repeatRequestAndTimeoutProcessing(data, Constant.CONNECT);//发送连接指令
            if (isContainData(data, Constant.RESPONSE)) {
                sIsConnection = true;
                mCallBack.onConnectSuccess();
                electricityChangeCheck(data);
                getDeviceType();
            } else {
                // The socket is closed on every failed handshake, so a later isConnection fails at
                // its exchange instead of reading from a printer that never answered.
                connectFailclose();
                mCallBack.onConnectFail();
                sIsConnection = false;
            }
        } catch (IOException e) {
            connectFailclose();
            mCallBack.onConnectFail();
            sIsConnection = false;
        }
    }

    // 参数配置

    /**
     * 设置打印浓度
     *
     * @param density 浓度档位
     */
    protected boolean setPrintDensity(int density) {
        // Sends one density frame after a link check and returns true only if the printer's
        // confirmation frame appears in the reply.
        boolean executeStatus = false;
        // Type 2 accepts at most level 3, so a request for 4 or 5 sends level 3 and is confirmed
        // as such.
        if (sDeviceType == 2 && density > 3) {
            density = 3;
        }
        Log.d(TAG, "测试打印自检页后无法打印-设置打印浓度档位: " + density);
        byte[] setRequestCode;
        // Each frame is header, command byte, length 1, value, and an XOR of command, length and
        // value, then the trailer. For level 3: 0x21 ^ 0x01 ^ 0x03 = 0x23.
        switch (density) {
            case 1:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x21, (byte) 0x01, (byte) 0x01, (byte) 0x21, (byte) 0xAA, (byte) 0xAA};
                break;
            case 2:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x21, (byte) 0x01, (byte) 0x02, (byte) 0x22, (byte) 0xAA, (byte) 0xAA};
                break;
            case 3:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x21, (byte) 0x01, (byte) 0x03, (byte) 0x23, (byte) 0xAA, (byte) 0xAA};
                break;
            case 4:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x21, (byte) 0x01, (byte) 0x04, (byte) 0x24, (byte) 0xAA, (byte) 0xAA};
                break;
            case 5:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x21, (byte) 0x01, (byte) 0x05, (byte) 0x25, (byte) 0xAA, (byte) 0xAA};
                break;
            default:
                // A level outside 1 to 5 returns false before any link check or exchange.
                return false;
        }
        try {
            // isConnection makes its own two-attempt exchange first, so one call can take about 1
            // s for the check plus up to 2.5 s for the setting.
            if (isConnection()) {
                byte[] data = new byte[20];
                data = repeatRequestAndTimeoutProcessing(data, setRequestCode);
                electricityChangeCheck(data);
                // The confirmation frame may sit anywhere in the reply; a reply holding only a
                // battery frame reports the level and still returns false.
                if (isContainData(data, Constant.SET_PRINT_DENSITY_SUCCESS)) {
                    executeStatus = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return executeStatus;
    }

    /**
     * 设置打印速度
     *
     * @param speed 速度档位
     */
    protected boolean setPrintSpeed(int speed) {
        boolean executeStatus = false;
        byte[] setRequestCode;
        // Frames follow the same XOR rule as density; level 4 gives 0x22 ^ 0x01 ^ 0x04 = 0x27.
        // Levels 1 to 5 are sent, but checkPrintInfo can read back only 1 to 3, so getPrintSpeed
        // keeps its old value after a reply of 4 or 5.
        switch (speed) {
            case 1:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x22, (byte) 0x01, (byte) 0x01, (byte) 0x22, (byte) 0xAA, (byte) 0xAA};
                break;
            case 2:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x22, (byte) 0x01, (byte) 0x02, (byte) 0x21, (byte) 0xAA, (byte) 0xAA};
                break;
            case 3:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x22, (byte) 0x01, (byte) 0x03, (byte) 0x20, (byte) 0xAA, (byte) 0xAA};
                break;
            case 4:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x22, (byte) 0x01, (byte) 0x04, (byte) 0x27, (byte) 0xAA, (byte) 0xAA};
                break;
            case 5:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x22, (byte) 0x01, (byte) 0x05, (byte) 0x26, (byte) 0xAA, (byte) 0xAA};
                break;
            default:
                return false;
        }
        try {
            if (isConnection()) {
                byte[] data = new byte[20];
                data = repeatRequestAndTimeoutProcessing(data, setRequestCode);
                electricityChangeCheck(data);
                if (isContainData(data, Constant.SET_PRINT_SPEED_SUCCESS)) {
                    executeStatus = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return executeStatus;
    }

    /**
     * 设置标签纸类型
     *
     * @param labelType 标签纸类型
     */
    protected boolean setLabelType(int labelType) {
        boolean executeStatus = false;
        byte[] setRequestCode;
        // Only label types 1 to 3 are sent. On the type 1 path, startJob stores the type into
        // sLabelType only when this returns true.
        switch (labelType) {
            case 1:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x23, (byte) 0x01, (byte) 0x01, (byte) 0x23, (byte) 0xAA, (byte) 0xAA};
                break;
            case 2:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x23, (byte) 0x01, (byte) 0x02, (byte) 0x20, (byte) 0xAA, (byte) 0xAA};
                break;
            case 3:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x23, (byte) 0x01, (byte) 0x03, (byte) 0x21, (byte) 0xAA, (byte) 0xAA};
                break;
            default:
                return false;
        }
        try {
            if (isConnection()) {
                byte[] data = new byte[20];
                data = repeatRequestAndTimeoutProcessing(data, setRequestCode);
                electricityChangeCheck(data);
                if (isContainData(data, Constant.SET_LABEL_TYPE_SUCCESS)) {
                    executeStatus = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return executeStatus;
    }

    /**
     * 设置打印机语言类型
     *
     * @param language_type 语言类型
     */
    protected boolean setPrintLanguage(int language_type) {
        boolean executeStatus = false;
        byte[] setRequestCode;
        // Language values 1 and 2 are the only ones sent; anything else returns false with no
        // exchange.
        switch (language_type) {
            case 1:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x26, (byte) 0x01, (byte) 0x01, (byte) 0x26, (byte) 0xAA, (byte) 0xAA};
                break;
            case 2:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x26, (byte) 0x01, (byte) 0x02, (byte) 0x25, (byte) 0xAA, (byte) 0xAA};
                break;
            default:
                return false;
        }
        try {
            if (isConnection()) {
                byte[] data = new byte[20];
                data = repeatRequestAndTimeoutProcessing(data, setRequestCode);
                electricityChangeCheck(data);
                if (isContainData(data, Constant.SET_PRINT_LANGUAGE_SUCCESS)) {
                    executeStatus = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return executeStatus;
    }

    /**
     * 设置打印机自动关机时间
     *
     * @param param 关机时间档位
     */
    protected boolean setPrinterAutoShutdownTime(int param) {
        boolean executeStatus = false;
        byte[] setRequestCode;
        // Shutdown levels 1 to 4. Level 4 gives a check of 0x27 ^ 0x01 ^ 0x04 = 0x22.
        switch (param) {
            case 1:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x27, (byte) 0x01, (byte) 0x01, (byte) 0x27, (byte) 0xAA, (byte) 0xAA};
                break;
            case 2:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x27, (byte) 0x01, (byte) 0x02, (byte) 0x24, (byte) 0xAA, (byte) 0xAA};
                break;
            case 3:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x27, (byte) 0x01, (byte) 0x03, (byte) 0x25, (byte) 0xAA, (byte) 0xAA};
                break;
            case 4:
                setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x27, (byte) 0x01, (byte) 0x04, (byte) 0x22, (byte) 0xAA, (byte) 0xAA};
                break;
            default:
                return false;
        }
        try {
            if (isConnection()) {
                byte[] data = new byte[20];
                data = repeatRequestAndTimeoutProcessing(data, setRequestCode);
                electricityChangeCheck(data);
                if (isContainData(data, Constant.SET_PRINTER_AUTO_SHUTDOWN_TIME_SUCCESS)) {
                    executeStatus = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return executeStatus;
    }

    /**
     * 设置打印机恢复出厂
     */
    protected boolean setPrinterReset() {
        // A single fixed frame with no parameter. The result is just whether the reset
        // confirmation appears in the reply.
        byte[] setRequestCode = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x28, (byte) 0x01, (byte) 0x01, (byte) 0x28, (byte) 0xAA, (byte) 0xAA};

        try {
            if (isConnection()) {
                byte[] data = new byte[20];
                data = repeatRequestAndTimeoutProcessing(data, setRequestCode);
                electricityChangeCheck(data);
                return isContainData(data, Constant.SET_PRINTER_RESET_SUCCESS);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each getter refreshes its static field through getPrintInfo and returns it. With no link or
     * no matching reply, the last known value comes back: -1 at first, or 1 for the device type.
     */
    protected int getPrintDensity() {
        getPrintInfo(0);
        return sPrintDensity;
    }

    protected int getPrintSpeed() {
        getPrintInfo(1);
        return sPrintSpeed;
    }

    protected int getLabelType() {
        getPrintInfo(2);
        return sLabelType;
    }

    protected int getLanguageType() {
        getPrintInfo(5);
        return sLanguageType;
    }

    protected int getAutoShutDownTime() {
        getPrintInfo(6);
        return sAutoShutDownTime;
    }

    /**
     * Also called by checkConnect after every successful handshake, so sDeviceType follows the
     * printer that is currently connected.
     */
    protected int getDeviceType() {
        getPrintInfo(7);
        return sDeviceType;
    }

    protected double getSoftWareVersion() {
        getPrintInfo(8);
        return sSoftWareVersion;
    }

    protected int getElectricity() {
        getPrintInfo(9);
        return sElectricity;
    }

    protected String getDeviceSn() {
        getPrintInfo(10);
        return sDeviceSn;
    }

    protected double getHardWareVersion() {
        getPrintInfo(11);
        return sHardWareVersion;
    }

    /**
     * 获取打印机：打印浓度、打印速度、标签纸类型、语言类型、自动关机时间、设备型号、软件版本、电量、设备SN、硬件版本;
     *
     * @param type 0x00浓度，0x01速度，0x02标签纸类型，0x05语言类型，0x06自动关机时间，0x07设备型号，0x08软件版本，0x09电量，0x0A设备SN号，0x0B硬件版本
     */
    private void getPrintInfo(int type) {
        // The link check runs before the query, so every getter makes two exchanges: two attempts
        // for the check and up to five for the query.
        boolean isConnect = isConnection();
        try {
            if (isConnect) {
                byte[] data = new byte[20];
                // generateGetPrinterInfoType turns index n into subcommand n + 1, so the battery
                // index 9 sends 0x0A.
                data = repeatRequestAndTimeoutProcessing(data, generateGetPrinterInfoType(type));
                // The battery query skips electricityChangeCheck, so no callback fires; its reply
                // is stored by checkPrintInfo instead.
                if (type != 9) {
                    electricityChangeCheck(data);
                }
                switch (type) {
                    case 8:
                        // The version frame has fixed positions: command at byte 2, an XOR of
                        // bytes 2 to 5 at byte 6, and the trailer at 7 and 8. The major part is
                        // byte 4 and the minor part byte 5 counted in hundredths, so 2 and 5 give
                        // 2.05.
                        if (data[0] == (byte) 0x55 && data[1] == (byte) 0x55 && data[2] == (byte) 0x49 && data[7] == (byte) 0xAA && data[8] == (byte) 0xAA && data[6] == (byte) (data[2] ^ data[3] ^ data[4] ^ data[5])) {
                            sSoftWareVersion = ByteUtils.byte2int(data[4]) + ByteUtils.byte2int(data[5]) / 100.0;
                        }
                        break;
                    case 10:
                        // The serial frame carries five bytes at offsets 4 to 8, checked by an XOR
                        // of bytes 2 to 8 at byte 9. They are joined with dashes, so 1, 2, 3, 4, 5
                        // gives "1-2-3-4-5". A frame that is not at offset 0 is ignored.
                        if (data[0] == (byte) 0x55 && data[1] == (byte) 0x55 && data[2] == (byte) 0x4B && data[10] == (byte) 0xAA && data[11] == (byte) 0xAA && data[9] == (byte) (data[2] ^ data[3] ^ data[4] ^ data[5] ^ data[6] ^ data[7] ^ data[8])) {
                            sDeviceSn = ByteUtils.byte2int(data[4]) + "-" + ByteUtils.byte2int(data[5]) + "-" + ByteUtils.byte2int(data[6]) + "-" + ByteUtils.byte2int(data[7]) + "-" + ByteUtils.byte2int(data[8]);
                        }
                        break;
                    case 11:
                        if (data[0] == (byte) 0x55 && data[1] == (byte) 0x55 && data[2] == (byte) 0x4C && data[7] == (byte) 0xAA && data[8] == (byte) 0xAA && data[6] == (byte) (data[2] ^ data[3] ^ data[4] ^ data[5])) {
                            sHardWareVersion = ByteUtils.byte2int(data[4]) + ByteUtils.byte2int(data[5]) / 100.0;
                        }
                        break;
                    default:
                        // Every other index goes to checkPrintInfo, which searches the whole reply
                        // rather than fixed positions.
                        checkPrintInfo(type, data);
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tests the reply against each expected frame in turn and stores the first level found. No
     * match leaves the field unchanged. Indexes 3, 4 and any not listed reach default and store
     * nothing.
     */
    private void checkPrintInfo(int type, byte[] data) {
        switch (type) {
            case 0:
                if (isContainData(data, generateCheck(type, 1))) {
                    sPrintDensity = 1;
                } else if (isContainData(data, generateCheck(type, 2))) {
                    sPrintDensity = 2;
                } else if (isContainData(data, generateCheck(type, 3))) {
                    sPrintDensity = 3;
                } else if (isContainData(data, generateCheck(type, 4))) {
                    sPrintDensity = 4;
                } else if (isContainData(data, generateCheck(type, 5))) {
                    sPrintDensity = 5;
                }
                break;
            case 1:
                if (isContainData(data, generateCheck(type, 1))) {
                    sPrintSpeed = 1;
                } else if (isContainData(data, generateCheck(type, 2))) {
                    sPrintSpeed = 2;
                } else if (isContainData(data, generateCheck(type, 3))) {
                    sPrintSpeed = 3;
                }
                break;
            case 2:
                if (isContainData(data, generateCheck(type, 1))) {
                    sLabelType = 1;
                } else if (isContainData(data, generateCheck(type, 2))) {
                    sLabelType = 2;
                } else if (isContainData(data, generateCheck(type, 3))) {
                    sLabelType = 3;
                }
                break;
            case 5:
                if (isContainData(data, generateCheck(type, 1))) {
                    sLanguageType = 1;
                } else if (isContainData(data, generateCheck(type, 2))) {
                    sLanguageType = 2;
                }
                break;
            case 6:
                if (isContainData(data, generateCheck(type, 1))) {
                    sAutoShutDownTime = 1;
                } else if (isContainData(data, generateCheck(type, 2))) {
                    sAutoShutDownTime = 2;
                } else if (isContainData(data, generateCheck(type, 3))) {
                    sAutoShutDownTime = 3;
                } else if (isContainData(data, generateCheck(type, 4))) {
                    sAutoShutDownTime = 4;
                }
                break;
            case 7:
                if (isContainData(data, generateCheck(type, 1))) {
                    sDeviceType = 1;
                } else if (isContainData(data, generateCheck(type, 2))) {
                    sDeviceType = 2;
                } else if (isContainData(data, generateCheck(type, 3))) {
                    sDeviceType = 3;
                }
                break;
            case 9:
                if (isContainData(data, generateCheck(type, 0))) {
                    sElectricity = 0;
                } else if (isContainData(data, generateCheck(type, 1))) {
                    sElectricity = 1;
                } else if (isContainData(data, generateCheck(type, 2))) {
                    sElectricity = 2;
                } else if (isContainData(data, generateCheck(type, 3))) {
                    sElectricity = 3;
                } else if (isContainData(data, generateCheck(type, 4))) {
                    sElectricity = 4;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取打印机：电压、温度、开盖状态、电池电量、打印数量、走纸距离、最后一次打印总距离
     *
     * @param type 0x00电压、温度、开盖状态、电源，0x01打印数量、走纸距离、最后一次打印总距离
     * @return 打印机参数
     */
    protected PrinterParams getPrinterAdvancedParameters(int type) {
        // Returns a PrinterParams with defaults (closingState 1, powerLevel 4, everything else 0)
        // when there is no link, an error frame arrives or an IOException occurs.
        PrinterParams printerParams = new PrinterParams();
        boolean isConnect = isConnection();
        try {
            if (isConnect) {
                byte[] data = new byte[20];
                int printQuantity, paperDistance, printDistance;
                data = repeatRequestAndTimeoutProcessing(data, generatePrinterAdvanceParameters(type));
                electricityChangeCheck(data);
                // Error frames are tested before parsing. A match sends onAbnormalResponse with
                // the same index and returns the defaults.
                if (isContainData(data, generateAbnormalResponse(0))) {
                    mCallBack.onAbnormalResponse(0);
                } else if (isContainData(data, generateAbnormalResponse(1))) {
                    mCallBack.onAbnormalResponse(1);
                } else if (isContainData(data, generateAbnormalResponse(2))) {
                    mCallBack.onAbnormalResponse(2);
                } else if (isContainData(data, generateAbnormalResponse(3))) {
                    mCallBack.onAbnormalResponse(3);
                } else if (isContainData(data, generateAbnormalResponse(4))) {
                    mCallBack.onAbnormalResponse(4);
                } else if (isContainData(data, generateAbnormalResponse(5))) {
                    mCallBack.onAbnormalResponse(5);
                } else if (isContainData(data, generateAbnormalResponse(6))) {
                    mCallBack.onAbnormalResponse(6);
                } else if (isContainData(data, generateAbnormalResponse(7))) {
                    mCallBack.onAbnormalResponse(7);
                } else if (type == 0x00) {
                    double batteryVoltage, reflectionVoltage, penetrationVoltage;
                    int ambientTemperature, movementTemperature, closingState, powerLevel;
                    // Voltages are big-endian 16-bit values in hundredths. Bytes 0x01 and 0x2C
                    // give 300 / 100.0 = 3.00.
                    batteryVoltage = (ByteUtils.byte2int(data[4]) * 256 + ByteUtils.byte2int(data[5])) / 100.0;
                    reflectionVoltage = (ByteUtils.byte2int(data[6]) * 256 + ByteUtils.byte2int(data[7])) / 100.0;
                    penetrationVoltage = (ByteUtils.byte2int(data[8]) * 256 + ByteUtils.byte2int(data[9])) / 100.0;
                    // Temperatures are sent as unsigned bytes, and the code subtracts 50: a byte
                    // of 75 gives 25 and a byte of 30 gives -20.
                    ambientTemperature = ByteUtils.byte2int(data[10]) - 50;
                    movementTemperature = ByteUtils.byte2int(data[11]) - 50;
                    closingState = ByteUtils.byte2int(data[12]);
                    powerLevel = ByteUtils.byte2int(data[13]);
                    printerParams.batteryVoltage = batteryVoltage;
                    printerParams.reflectionVoltage = reflectionVoltage;
                    printerParams.penetrationVoltage = penetrationVoltage;
                    printerParams.ambientTemperature = ambientTemperature;
                    printerParams.movementTemperature = movementTemperature;
                    printerParams.closingState = closingState;
                    printerParams.powerLevel = powerLevel;
                } else if (type == 0x01) {
                    // Each counter is four big-endian bytes: 0, 0, 1, 0 gives 256, and 0, 1, 0, 0
                    // gives 65536.
                    printQuantity = (ByteUtils.byte2int(data[4]) * 256 * 256 * 256) + (ByteUtils.byte2int(data[5]) * 256 * 256) + (ByteUtils.byte2int(data[6]) * 256) + (ByteUtils.byte2int(data[7]));
                    paperDistance = (ByteUtils.byte2int(data[8]) * 256 * 256 * 256) + (ByteUtils.byte2int(data[9]) * 256 * 256) + (ByteUtils.byte2int(data[10]) * 256) + (ByteUtils.byte2int(data[11]));
                    printDistance = (ByteUtils.byte2int(data[12]) * 256 * 256 * 256) + (ByteUtils.byte2int(data[13]) * 256 * 256) + (ByteUtils.byte2int(data[14]) * 256) + (ByteUtils.byte2int(data[15]));
                    printerParams.printQuantity = printQuantity;
                    printerParams.paperDistance = paperDistance;
                    printerParams.printDistance = printDistance;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return printerParams;
    }

    /**
     * Result holder filled only by getPrinterAdvancedParameters through direct field access. As a
     * non-static inner class, each instance keeps a reference to the JCPrinter that created it.
     */
    public class PrinterParams {
        private double batteryVoltage = 0;//打印机电池电压
        private double reflectionVoltage = 0;//光电反射电压
        private double penetrationVoltage = 0;//光电穿透电压
        private int ambientTemperature = 0;//打印机环境温度
        private int movementTemperature = 0;//打印机机芯温度
        private int closingState = 1;//打印机开盖状态
        private int powerLevel = 4;//打印机电源
        private int printQuantity = 0;//打印数量
        private int paperDistance = 0;//走纸距离
        private int printDistance = 0;//最后一次打印总距离

        public double getBatteryVoltage() {
            return batteryVoltage;
        }

        public double getReflectionVoltage() {
            return reflectionVoltage;
        }

        public double getPenetrationVoltage() {
            return penetrationVoltage;
        }

        public int getAmbientTemperature() {
            return ambientTemperature;
        }

        public int getMovementTemperature() {
            return movementTemperature;
        }

        public int getClosingState() {
            return closingState;
        }

        public int getPowerLevel() {
            return powerLevel;
        }

        public int getPrintQuantity() {
            return printQuantity;
        }

        public int getPaperDistance() {
            return paperDistance;
        }

        public int getPrintDistance() {
            return printDistance;
        }
    }

    //    指令
    private static byte[] generatePrinterAdvanceParameters(int type) {
        // Type 0 asks for the sensor set (subcommand 1) and type 1 for the counters (subcommand
        // 2). Any other type leaves byte 4 at its default, and the XOR check is computed from
        // that.
        byte[] printerInfo = new byte[8];
        printerInfo[0] = (byte) 0x55;
        printerInfo[1] = (byte) 0x55;
        printerInfo[2] = (byte) 0xDC;
        printerInfo[3] = (byte) 0x01;
        if (type == 0x00) {
            printerInfo[4] = (byte) 0x01;
        } else if (type == 0x01) {
            printerInfo[4] = (byte) 0x02;
        }
        printerInfo[5] = (byte) (printerInfo[2] ^ printerInfo[3] ^ printerInfo[4]);
        printerInfo[6] = (byte) 0xAA;
        printerInfo[7] = (byte) 0xAA;
        return printerInfo;
    }

    /**
     * Builds the reply frame expected for query index getCommand at one level, used only for
     * comparison with received bytes. The command byte is 0x41 plus the query index for every
     * listed index, 9 giving 0x4A. An unlisted index or level leaves that byte at its default.
     */
    private static byte[] generateCheck(int getCommand, int type) {
        byte[] checkInfo = new byte[8];
        checkInfo[0] = (byte) 0x55;
        checkInfo[1] = (byte) 0x55;
        switch (getCommand) {
            case 0:
                checkInfo[2] = (byte) 0x41;
                switch (type) {
                    case 1:
                        checkInfo[4] = (byte) 0x01;
                        break;
                    case 2:
                        checkInfo[4] = (byte) 0x02;
                        break;
                    case 3:
                        checkInfo[4] = (byte) 0x03;
                        break;
                    case 4:
                        checkInfo[4] = (byte) 0x04;
                        break;
                    case 5:
                        checkInfo[4] = (byte) 0x05;
                        break;
                }
                break;
            case 1:
                checkInfo[2] = (byte) 0x42;
                switch (type) {
                    case 1:
                        checkInfo[4] = (byte) 0x01;
                        break;
                    case 2:
                        checkInfo[4] = (byte) 0x02;
                        break;
                    case 3:
                        checkInfo[4] = (byte) 0x03;
                        break;
                }
                break;
            case 2:
                checkInfo[2] = (byte) 0x43;
                switch (type) {
                    case 1:
                        checkInfo[4] = (byte) 0x01;
                        break;
                    case 2:
                        checkInfo[4] = (byte) 0x02;
                        break;
                    case 3:
                        checkInfo[4] = (byte) 0x03;
                        break;
                }
                break;
            case 3:
                checkInfo[2] = (byte) 0x44;
                switch (type) {
                    case 1:
                        checkInfo[4] = (byte) 0x01;
                        break;
                    case 2:
                        checkInfo[4] = (byte) 0x02;
                        break;
                }
                break;
            case 4:
                checkInfo[2] = (byte) 0x45;
                switch (type) {
                    case 1:
                        checkInfo[4] = (byte) 0x01;
                        break;
                    case 2:
                        checkInfo[4] = (byte) 0x02;
                        break;
                }
                break;
            case 5:
                checkInfo[2] = (byte) 0x46;
                switch (type) {
                    case 1:
                        checkInfo[4] = (byte) 0x01;
                        break;
                    case 2:
                        checkInfo[4] = (byte) 0x02;
                        break;
                }
                break;
            case 6:
                checkInfo[2] = (byte) 0x47;
                switch (type) {
                    case 1:
                        checkInfo[4] = (byte) 0x01;
                        break;
                    case 2:
                        checkInfo[4] = (byte) 0x02;
                        break;
                    case 3:
                        checkInfo[4] = (byte) 0x03;
                        break;
                    case 4:
                        checkInfo[4] = (byte) 0x04;
                        break;
                }
                break;
            case 7:
                checkInfo[2] = (byte) 0x48;
                switch (type) {
                    case 1:
                        checkInfo[4] = (byte) 0x01;
                        break;
                    case 2:
                        checkInfo[4] = (byte) 0x02;
                        break;
                    case 3:
                        checkInfo[4] = (byte) 0x03;
                        break;
                }
                break;
            case 9:
                checkInfo[2] = (byte) 0x4A;
                switch (type) {
                    case 0:
                        checkInfo[4] = (byte) 0x00;
                        break;
                    case 1:
                        checkInfo[4] = (byte) 0x01;
                        break;
                    case 2:
                        checkInfo[4] = (byte) 0x02;
                        break;
                    case 3:
                        checkInfo[4] = (byte) 0x03;
                        break;
                    case 4:
                        checkInfo[4] = (byte) 0x04;
                        break;
                }
                break;
        }
        // The check covers command, length and value. generateCheck(9, 2) gives 0x4A ^ 0x01 ^ 0x02
        // = 0x49.
        checkInfo[3] = (byte) 0x01;
        checkInfo[5] = (byte) (checkInfo[2] ^ checkInfo[3] ^ checkInfo[4]);
        checkInfo[6] = (byte) 0xAA;
        checkInfo[7] = (byte) 0xAA;
        return checkInfo;
    }

    /**
     * Maps query index n to subcommand n + 1 for 0 to 11. Any other index falls back to subcommand
     * 1, the same request as index 0.
     */
    private static byte[] generateGetPrinterInfoType(int type) {
        byte[] printerInfo = new byte[8];
        printerInfo[0] = (byte) 0x55;
        printerInfo[1] = (byte) 0x55;
        printerInfo[2] = (byte) 0x40;
        printerInfo[3] = (byte) 0x01;
        switch (type) {
            case 0:
                printerInfo[4] = (byte) 0x01;
                break;
            case 1:
                printerInfo[4] = (byte) 0x02;
                break;
            case 2:
                printerInfo[4] = (byte) 0x03;
                break;
            case 3:
                printerInfo[4] = (byte) 0x04;
                break;
            case 4:
                printerInfo[4] = (byte) 0x05;
                break;
            case 5:
                printerInfo[4] = (byte) 0x06;
                break;
            case 6:
                printerInfo[4] = (byte) 0x07;
                break;
            case 7:
                printerInfo[4] = (byte) 0x08;
                break;
            case 8:
                printerInfo[4] = (byte) 0x09;
                break;
            case 9:
                printerInfo[4] = (byte) 0x0A;
                break;
            case 10:
                printerInfo[4] = (byte) 0x0B;
                break;
            case 11:
                printerInfo[4] = (byte) 0x0C;
                break;
            default:
                printerInfo[4] = (byte) 0x01;
                break;
        }
        // For index 9 the check is 0x40 ^ 0x01 ^ 0x0A = 0x4B.
        printerInfo[5] = (byte) (printerInfo[2] ^ printerInfo[3] ^ printerInfo[4]);
        printerInfo[6] = (byte) 0xAA;
        printerInfo[7] = (byte) 0xAA;
        return printerInfo;
    }

    /**
     * 获取光电曲线ADC数据
     *
     * @return 原始数据
     */
    private List<Byte> getPhotoelectricData() {
        // Reads until the data received so far contains the end marker, which may arrive split
        // over two reads. It polls every 50 ms and exits only on that marker or an IOException.
        List<Byte> dirtyData = new ArrayList<>();
        try {
            // The request goes out without clearCatch, so any bytes already waiting are collected
            // together with the curve data.
            mOutputStream.write(Constant.REQUEST_PHOTOELECTRIC_DATA);
            while (true) {
                if (mInputStream.available() > 0) {
                    int len = mInputStream.available(); // 记录缓存区数据长度
                    byte[] dirty = new byte[len];
                    mInputStream.read(dirty);
                    for (int i = 0; i < len; i++) {
                        dirtyData.add(dirty[i]);
                    }
                    // The list is copied into a fresh array after every read, so each search
                    // covers all bytes received so far and not just the latest chunk.
                    byte[] all = new byte[dirtyData.size()];
                    for (int i = 0; i < all.length; i++) {
                        all[i] = dirtyData.get(i);
                    }
                    if (isContainData(all, Constant.REQUEST_PHOTOELECTRIC_DATA_END)) {
                        return dirtyData;
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dirtyData;
    }

    /**
     * 获取光电曲线数据
     *
     * @return 两路反射数据与两路穿透数据
     */
    protected List<List<Integer>> generatePhotoelectricData() {
        // Splits the captured bytes into 15-byte frames: header pair, command byte, length 8, four
        // 16-bit readings, XOR check, trailer pair. Each valid frame adds one value to each of the
        // four lists, so the lists always have equal length.
        List<List<Integer>> allData = new ArrayList<>();
        List<Byte> dirtyData = getPhotoelectricData();
        List<Integer> reflectionA = new ArrayList<>();
        List<Integer> reflectionB = new ArrayList<>();
        List<Integer> penetrationC = new ArrayList<>();
        List<Integer> penetrationD = new ArrayList<>();
        byte header = 0x55, responseHeader = 0x60, dataLength = 0x08;
        int responseValue, sourcesLength = dirtyData.size();
        int srcLength = 15;

        if (sourcesLength != 0) {
            // i never changes from 0. Every step removes bytes from the head, so index i is always
            // the current head and sourcesLength tracks what remains.
            int i = 0;
            // 每次只检查缓存首部，解析成功移除整包，否则移除一个字节
            while (i < sourcesLength) {
                // A frame is tried only when the head is a header byte and at least 15 bytes
                // remain. A shorter tail is discarded one byte at a time until the loop ends.
                if (dirtyData.get(i) == header && srcLength <= sourcesLength) {
                    byte rxContent, rxDataLength,
                            aDataH, aDataL,
                            bDataH, bDataL,
                            cDataH, cDataL,
                            dDataH, dDataL,
                            rxCheckSum;
                    rxContent = dirtyData.get(2);
                    rxDataLength = dirtyData.get(3);
                    aDataH = dirtyData.get(4);
                    aDataL = dirtyData.get(5);
                    bDataH = dirtyData.get(6);
                    bDataL = dirtyData.get(7);
                    cDataH = dirtyData.get(8);
                    cDataL = dirtyData.get(9);
                    dDataH = dirtyData.get(10);
                    dDataL = dirtyData.get(11);
                    rxCheckSum = dirtyData.get(12);
                    // The check byte covers the command, the length and the eight data bytes, but
                    // not the header or trailer.
                    if (dirtyData.get(1) == header && rxContent == responseHeader && rxDataLength == dataLength && rxCheckSum == (rxContent ^ rxDataLength ^ aDataH ^ aDataL ^ bDataH ^ bDataL ^ cDataH ^ cDataL ^ dDataH ^ dDataL) && dirtyData.get(13) == (byte) 0xAA && dirtyData.get(14) == (byte) 0xAA) {
                        responseValue = i;
                    } else {
                        responseValue = -1;
                    }
                    if (responseValue != -1) {
                        // Readings are big-endian: high 0x01 and low 0x2C give 256 + 44 = 300.
                        reflectionA.add((ByteUtils.byte2int(aDataH) * 256) + ByteUtils.byte2int(aDataL));
                        reflectionB.add((ByteUtils.byte2int(bDataH) * 256) + ByteUtils.byte2int(bDataL));
                        penetrationC.add((ByteUtils.byte2int(cDataH) * 256) + ByteUtils.byte2int(cDataL));
                        penetrationD.add((ByteUtils.byte2int(dDataH) * 256) + ByteUtils.byte2int(dDataL));
                        // With i at 0 this removes exactly 15 bytes, the whole frame just parsed.
                        for (int j = i; j < srcLength; j++) {
                            dirtyData.remove(0);
                        }
                        sourcesLength = sourcesLength - srcLength;
                    } else {
                        // A bad frame costs one byte, so parsing resyncs on the next header byte
                        // instead of skipping a whole frame length.
                        dirtyData.remove(0);
                        sourcesLength--;
                    }
                } else {
                    dirtyData.remove(0);
                    sourcesLength--;
                }
            }
        }
        allData.add(reflectionA);
        allData.add(reflectionB);
        allData.add(penetrationC);
        allData.add(penetrationD);
        return allData;
    }

    /**
     * 发送指令并等待回复，超时则重发
     *
     * @param repeatRequestCounts 最多发送次数
     */
    private byte[] repeatRequestAndTimeoutProcessing(int repeatRequestCounts, byte[] data, byte[] command) throws IOException {
        // Sends the command and waits up to TIME_OUT x 50 ms = 500 ms for bytes, resending up to
        // repeatRequestCounts times; with 2 attempts that is about 1 s. hasReply becomes true
        // when bytes are available. The reply is a single read into data, at most its length. If
        // nothing ever arrives, data comes back unread and callers find no match.
        for (int i0 = 0; i0 < repeatRequestCounts; i0++) {
            // Before each attempt, clearCatch discards whatever is waiting, including a late reply
            // to the previous attempt.
            data = clearCatch(data);
            boolean hasReply = false;
            mOutputStream.write(command);
            for (int i1 = 0; i1 < TIME_OUT; i1++) {
                if (mInputStream.available() > 0) {
                    hasReply = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (hasReply) {
                mInputStream.read(data);
                break;
            }
        }
        return data;
    }

    /**
     * 发送指令并等待回复，超时则重发，最多发送5次
     */
    private byte[] repeatRequestAndTimeoutProcessing(byte[] data, byte[] command) throws IOException {
        // Same loop as the counted overload, fixed at REPEAT_REQUEST_COUNTS, so up to 5 x 500 ms =
        // 2.5 s with no reply.
        for (int i = 0; i < REPEAT_REQUEST_COUNTS; i++) {
            data = clearCatch(data);
            boolean hasReply = false;
            mOutputStream.write(command);
            for (int i1 = 0; i1 < TIME_OUT; i1++) {
                if (mInputStream.available() > 0) {
                    hasReply = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (hasReply) {
                mInputStream.read(data);
                break;
            }
        }
        return data;
    }

    /**
     * 发送打印数据
     *
     * @see #commitJob(int)
     */
    private Boolean sendData(int printQuantity) {
        boolean executeStatus = false;
        try {
            // Type 1 encodes each committed page once, then runs a full page exchange once per
            // copy. The first failed exchange stops the whole commit and returns false.
            if (sDeviceType == 1) {
                for (int nowBitmap = 0, nCount = sPrintBitmaps.size(); nowBitmap < nCount; nowBitmap++) {
                    List<List<List<Byte>>> listPageRowPointData;
                    listPageRowPointData = processingData(sPrintBitmaps.get(nowBitmap), (int) mCommitJobWidth, (int) mCommitJobHeight);
                    for (int pageCount = 0; pageCount < printQuantity; pageCount++) {
                        executeStatus = sendData((int) mCommitJobHeight, listPageRowPointData);
                        if (!executeStatus) {
                            return executeStatus;
                        }
                    }
                }
            } else {
                // The cancel flag is reset here, so a cancel from an earlier job cannot stop this
                // job's progress thread.
                isCancelJob = false;
                int nowBitmap = 0, nCount = sPrintBitmaps.size();
                // 只发送第一页图片，份数随数据一起下发
                if (nowBitmap < nCount && !isCancelJob) {
                    List<List<List<Byte>>> listPageRowPointData;
                    listPageRowPointData = processingData(sPrintBitmaps.get(nowBitmap), (int) mCommitJobWidth, (int) mCommitJobHeight);
                    // Only page 0 is sent, together with the copy count; the printer repeats it.
                    // The count is executeNum for this commit, while the progress thread compares
                    // against the running total in printCopies.
                    executeStatus = sendData((int) mCommitJobHeight, listPageRowPointData, printQuantity);
                    if (executeStatus) {
                        // The progress thread starts only after the page is accepted. sendData
                        // returns without waiting for the copies, which the thread then reports
                        // through mPrintCallBack.
                        mReceivePrintTimesDataThread = new ReceivePrintTimesDataThread(executeStatus);
                        mReceivePrintTimesDataThread.start();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            executeStatus = false;
        }
        return executeStatus;
    }

    /**
     * Runs on the progress thread. Each round waits for bytes, reads one chunk and checks it for
     * an error frame or a copy-count frame. It returns true once the reported count equals
     * printCopies, false on timeout or error, and false when isCancelJob ends the loop.
     */
    private Boolean waitReceivePrintTimesData(Boolean executeStatus) throws IOException {
        while (!isCancelJob) {
            int i = 0;
            int len = 0;
            // At most 101 availability checks with 20 ms sleeps, about 2 s of silence, before the
            // timeout path below runs.
            while (len == 0) { //等待数据，超过2秒超时
                len = mInputStream.available(); // 记录缓存区数据长度;
                i++;
                if (i > 100) {
                    break;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (len == 0) { //超时退出
                if (mPrintCallBack != null) {
                    mPrintCallBack.pageNumberReceivingTimeout();
                }
                executeStatus = false;
                return executeStatus;
            } else {
                byte[] data = new byte[20]; //读取数据，处理数据
                mInputStream.read(data);
                // A battery frame in the same chunk is reported first. The error and count checks
                // then look at the same bytes.
                electricityChangeCheck(data);
                if (isContainData(data, generateAbnormalResponse(0))) {
                    mCallBack.onAbnormalResponse(0);
                    executeStatus = false;
                    return executeStatus;
                } else if (isContainData(data, generateAbnormalResponse(1))) {
                    mCallBack.onAbnormalResponse(1);
                    executeStatus = false;
                    return executeStatus;
                } else if (isContainData(data, generateAbnormalResponse(2))) {
                    mCallBack.onAbnormalResponse(2);
                    executeStatus = false;
                    return executeStatus;
                } else if (isContainData(data, generateAbnormalResponse(3))) {
                    mCallBack.onAbnormalResponse(3);
                    executeStatus = false;
                    return executeStatus;
                } else if (isContainData(data, generateAbnormalResponse(4))) {
                    mCallBack.onAbnormalResponse(4);
                    executeStatus = false;
                    return executeStatus;
                } else if (isContainData(data, generateAbnormalResponse(5))) {
                    mCallBack.onAbnormalResponse(5);
                    executeStatus = false;
                    return executeStatus;
                } else if (isContainData(data, generateAbnormalResponse(6))) {
                    mCallBack.onAbnormalResponse(6);
                    executeStatus = false;
                    return executeStatus;
                } else if (isContainData(data, generateAbnormalResponse(7))) {
                    mCallBack.onAbnormalResponse(7);
                    executeStatus = false;
                    return executeStatus;
                } else {
                    // checkPrintQuantity returns -1 when the chunk has no count frame. After any
                    // commit printCopies is at least 1, so -1 never ends the loop, and the next
                    // chunk is awaited.
                    int nowPrinterQuantity = checkPrintQuantity(data);
                    if (mPrintCallBack != null) {
                        if (nowPrinterQuantity != -1) {
                            mPrintCallBack.printProgress(nowPrinterQuantity);
                        }
                        // A count below the total loops back for the next chunk. A count that
                        // passes the total without equalling it keeps the thread waiting until
                        // silence times it out.
                        if (nowPrinterQuantity == printCopies) {
                            return executeStatus;
                        }
                    } else {
                        if (nowPrinterQuantity == printCopies) {
                            return executeStatus;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans every offset for a 9-byte count frame: command 0xE0, length 2, a 16-bit big-endian
     * count, and an XOR of bytes 2 to 5 at offset 6. The loop does not stop at a match, so the
     * last frame in the chunk wins; count bytes 0x00 and 0x05 give 5.
     */
    private int checkPrintQuantity(byte[] data) {
        int printQuantity = -1,
                sourcesLength = data.length;
        int srcLength = 9;

        if (sourcesLength != 0) {
            for (int i = 0; i < sourcesLength; i++) {
                if (data[i] == (byte) 0x55 && i + srcLength <= sourcesLength && data[i + 1] == (byte) 0x55 && data[i + 2] == (byte) 0xE0 && data[i + 3] == (byte) 0x02
                        && data[i + 6] == (data[i + 2] ^ data[i + 3] ^ data[i + 4] ^ data[i + 5])
                        && data[i + 7] == (byte) 0xAA && data[i + 8] == (byte) 0xAA) {
                    printQuantity = ByteUtils.byte2int(data[i + 4]) * 256 + ByteUtils.byte2int(data[i + 5]);
                }
            }
        }
        return printQuantity;
    }

    /**
     * 发送一页数据及打印份数
     *
     * @param printHeight   高度
     * @param listData      行数据集合
     * @param printQuantity 打印份数
     */
    private Boolean sendData(int printHeight, List<List<List<Byte>>> listData, int printQuantity) throws IOException {
        // Each page restarts block numbering at 1, so block checks name rows 199, 399 and so on
        // from the top of this page.
        mNumberOfCheck200 = 1;
        boolean executeStatus = false;
        // Asks permission to print, up to 5 tries. A refusal waits 500 ms and tries again. Any
        // other reply goes through exceptionHandling and ends the loop. A try that gets no bytes is
        // simply repeated. Each try waits at most TIME_OUT x 50 ms = 500 ms.
        byte[] data = new byte[20];
        // 发送打印请求
        for (int i1 = 0; i1 < REPEAT_REQUEST_COUNTS; i1++) {
            data = clearCatch(data);
            boolean hasReply = false;
            mOutputStream.write(Constant.REQUEST_PRINT);
            for (int i2 = 0; i2 < TIME_OUT; i2++) {
                if (mInputStream.available() > 0) {
                    hasReply = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (hasReply) {
                mInputStream.read(data);
                executeStatus = isContainData(data, Constant.ALLOW_PRINTING);
                // 根据反馈允许继续或再来一次或终止流程
                if (executeStatus) {
                    break;
                } else {
                    if (isContainData(data, Constant.REFUSE_PRINTING)) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        exceptionHandling(data);
                        break;
                    }
                }
            }
        }
        if (executeStatus) {
            executeStatus = false;
            // The page height goes out as two bytes: 450 rows gives 0x01 and 0xC2. The check
            // starts from 0x11, which equals 0x13 ^ 0x02, the command and length bytes.
            byte pageHeightH = (byte) (printHeight / 256), pageHeightL = (byte) (printHeight % 256);
            byte[] printData = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x13, (byte) 0x02, pageHeightH, pageHeightL, (byte) ((byte) 0x11 ^ pageHeightH ^ pageHeightL), (byte) 0xAA, (byte) 0xAA};
            // 发送页高
            data = new byte[20];
            // Up to five tries for the height confirmation, with 500 ms after any other reply. An
            // interrupt ends the tries and leaves executeStatus false.
            for (int i1 = 0; i1 < REPEAT_REQUEST_COUNTS; i1++) {
                try {
                    data = clearCatch(data);
                    boolean hasReply = false;
                    mOutputStream.write(printData);
                    for (int i2 = 0; i2 < TIME_OUT; i2++) {
                        if (mInputStream.available() > 0) {
                            hasReply = true;
                            break;
                        }
                        Thread.sleep(50);
                    }
                    if (hasReply) {
                        mInputStream.read(data);
                        executeStatus = isContainData(data, Constant.RECEIVED_PAGE_HEIGHT);
                        if (executeStatus)
                            break;
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            if (executeStatus) {
                executeStatus = false;
                // 发送打印数量
                data = new byte[20];
                // The count is sent as the 9-byte frame. The printer must answer with the fixed
                // frame from generateSendPrintQuantity(..., 1), which does not repeat the count.
                for (int i1 = 0; i1 < REPEAT_REQUEST_COUNTS; i1++) {
                    data = clearCatch(data);
                    boolean hasReply = false;
                    mOutputStream.write(generateSendPrintQuantity(printQuantity, 0));
                    for (int i2 = 0; i2 < TIME_OUT; i2++) {
                        if (mInputStream.available() > 0) {
                            hasReply = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (hasReply) {
                        mInputStream.read(data);
                        executeStatus = isContainData(data, generateSendPrintQuantity(printQuantity, 1));
                        if (executeStatus)
                            break;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (executeStatus) {
                if (printHeight > 0) {
                    int count;
                    // Blocks are 200 rows: 450 rows gives 450 / 200 + 1 = 3 blocks, and 400 rows
                    // gives exactly 2. processingData builds the same number of lists, so
                    // listData.get(i) matches block i.
                    if (printHeight % CHECK_FOR_200 == 0) {
                        count = printHeight / CHECK_FOR_200;
                    } else {
                        count = printHeight / CHECK_FOR_200 + 1;
                    }
                    // A single block has no mid-page check. When the page is exactly 200 rows, the
                    // printer's report for that block is read before the page-end exchange decides
                    // the result.
                    if (count == 1) {
                        // 发送打印数据
                        sendData(listData.get(0));
                        return printHeight % CHECK_FOR_200 == 0 ? checkResponseData(3) && checkResponseData(1) : checkResponseData(1);
                    } else {
                        // Every block except the last is followed by its block check, and a failed
                        // check aborts the page with false. The last block is checked only when it
                        // is a full 200 rows.
                        for (int i = 0; i < (count - 1); i++) {
                            // 发送打印数据
                            sendData(listData.get(i));
                            if (!checkResponseData(3)) {
                                return false;
                            }
                            mNumberOfCheck200++;
                        }
                        sendData(listData.get(count - 1));
                        return printHeight % CHECK_FOR_200 == 0 ? checkResponseData(3) && checkResponseData(1) : checkResponseData(1);
                    }
                }
            }
        }
        // Also reached when any handshake step fails or the height is 0 or less.
        return false;
    }

    /**
     * 发送一页数据
     *
     * @param printHeight 高度
     * @param listData    行数据集合
     */
    private Boolean sendData(int printHeight, List<List<List<Byte>>> listData) throws IOException {
        // Type 1 page path: the same steps as the copy-count overload without the count frame.
        // Error frames are reported inline, and printStart fires once the page is under way.
        mNumberOfCheck200 = 1;
        boolean executeStatus = false;
        byte[] data = new byte[20];
        // 发送打印请求
        for (int j = 0; j < REPEAT_REQUEST_COUNTS; j++) {
            boolean hasReply = false;
            mOutputStream.write(Constant.REQUEST_PRINT);
            for (int i = 0; i < TIME_OUT; i++) {
                if (mInputStream.available() > 0) {
                    hasReply = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (hasReply) {
                mInputStream.read(data);
                executeStatus = isContainData(data, Constant.ALLOW_PRINTING);
                // 根据反馈允许继续或再来一次或终止流程
                if (executeStatus) {
                    break;
                } else if (isContainData(data, Constant.REFUSE_PRINTING)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // An error frame ends the request loop with executeStatus false. An unknown
                    // reply waits 500 ms and resends.
                    if (isContainData(data, generateAbnormalResponse(0))) {
                        mCallBack.onAbnormalResponse(0);
                        break;
                    } else if (isContainData(data, generateAbnormalResponse(1))) {
                        mCallBack.onAbnormalResponse(1);
                        break;
                    } else if (isContainData(data, generateAbnormalResponse(2))) {
                        mCallBack.onAbnormalResponse(2);
                        break;
                    } else if (isContainData(data, generateAbnormalResponse(3))) {
                        mCallBack.onAbnormalResponse(3);
                        break;
                    } else if (isContainData(data, generateAbnormalResponse(4))) {
                        mCallBack.onAbnormalResponse(4);
                        break;
                    } else if (isContainData(data, generateAbnormalResponse(5))) {
                        mCallBack.onAbnormalResponse(5);
                        break;
                    } else if (isContainData(data, generateAbnormalResponse(6))) {
                        mCallBack.onAbnormalResponse(6);
                        break;
                    } else if (isContainData(data, generateAbnormalResponse(7))) {
                        mCallBack.onAbnormalResponse(7);
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (executeStatus) {
            byte pageHeightH = (byte) (printHeight / 256), pageHeightL = (byte) (printHeight % 256);
            byte[] printData = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x13, (byte) 0x02, pageHeightH, pageHeightL, (byte) ((byte) 0x11 ^ pageHeightH ^ pageHeightL), (byte) 0xAA, (byte) 0xAA};
            // 发送页高
            data = new byte[20];
            for (int j = 0; j < REPEAT_REQUEST_COUNTS; j++) {
                try {
                    data = clearCatch(data);
                    boolean hasReply = false;
                    mOutputStream.write(printData);
                    for (int i = 0; i < TIME_OUT; i++) {
                        if (mInputStream.available() > 0) {
                            hasReply = true;
                            break;
                        }
                        Thread.sleep(50);
                    }
                    if (hasReply) {
                        mInputStream.read(data);
                        executeStatus = isContainData(data, Constant.RECEIVED_PAGE_HEIGHT);
                        if (executeStatus)
                            break;
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            if (executeStatus) {
                if (printHeight > 0) {
                    int count;
                    if (printHeight % CHECK_FOR_200 == 0) {
                        count = printHeight / CHECK_FOR_200;
                    } else {
                        count = printHeight / CHECK_FOR_200 + 1;
                    }
                    if (count == 1) {
                        // 发送打印数据
                        sendData(listData.get(0));
                        // For an exact 200-row page, the block report is read before printStart
                        // fires. In both branches the result comes from the page-end exchange.
                        if (printHeight % CHECK_FOR_200 == 0 && checkResponseData(3)) {
                            if (mPrintCallBack != null) {
                                mPrintCallBack.printStart();
                            }
                            return checkResponseData(1);
                        } else {
                            if (mPrintCallBack != null) {
                                mPrintCallBack.printStart();
                            }
                            return checkResponseData(1);
                        }
                    } else {
                        for (int i = 0; i < (count - 1); i++) {
                            // 发送打印数据
                            sendData(listData.get(i));
                            if (!checkResponseData(3)) {
                                return false;
                            }
                            // printStart fires once, after the first block passes its check.
                            if (i == 0) {
                                if (mPrintCallBack != null) {
                                    mPrintCallBack.printStart();
                                }
                            }
                            mNumberOfCheck200++;
                        }
                        sendData(listData.get(count - 1));
                        // For a full final block, the ternary reads its block check first. Either
                        // way the page-end exchange gives the result.
                        return (printHeight % CHECK_FOR_200 == 0 && checkResponseData(3)) ? checkResponseData(1) : checkResponseData(1);
                    }
                }
            }
        }
        return false;
    }

    /**
     * 发送数据
     *
     * @param dataList 行指令集合
     */
    private void sendData(List<List<Byte>> dataList) throws IOException {
        // Writes each row command as its own write, with a 1 ms pause between rows. No reply is
        // read here; callers check after each block. An interrupt ends the sending silently,
        // leaving the remaining rows unsent.
        try {
            // 发送
            for (int j = 0, sCount = dataList.size(); j < sCount; j++) {
                // 行处理
                int size = dataList.get(j).size();
                byte[] rowCommand = new byte[size];
                for (int i = 0; i < size; i++) {
                    rowCommand[i] = dataList.get(j).get(i);
                }
                mOutputStream.write(rowCommand);
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the first of the eight error frames found in data. Index n matches status byte n + 1
     * in generateAbnormalResponse. A reply with no error frame fires no callback.
     */
    private void exceptionHandling(byte[] data) {
        if (isContainData(data, generateAbnormalResponse(0))) {
            mCallBack.onAbnormalResponse(0);
        } else if (isContainData(data, generateAbnormalResponse(1))) {
            mCallBack.onAbnormalResponse(1);
        } else if (isContainData(data, generateAbnormalResponse(2))) {
            mCallBack.onAbnormalResponse(2);
        } else if (isContainData(data, generateAbnormalResponse(3))) {
            mCallBack.onAbnormalResponse(3);
        } else if (isContainData(data, generateAbnormalResponse(4))) {
            mCallBack.onAbnormalResponse(4);
        } else if (isContainData(data, generateAbnormalResponse(5))) {
            mCallBack.onAbnormalResponse(5);
        } else if (isContainData(data, generateAbnormalResponse(6))) {
            mCallBack.onAbnormalResponse(6);
        } else if (isContainData(data, generateAbnormalResponse(7))) {
            mCallBack.onAbnormalResponse(7);
        }
    }

    /**
     * 检查打印机的回复
     *
     * @param type 1页结束，2打印结束，3每200行校验
     * @return 是否收到期望的回复
     */
    private boolean checkResponseData(int type) throws IOException {
        // Type 1 sends page end, type 2 print end, type 3 waits for the 200-row block report, and
        // any other type sends print end with a whole-buffer comparison. Every type returns true
        // only when the expected frame arrives.
        List<Byte> data2 = new ArrayList<>();
        byte[] data = new byte[20];
        boolean executeStatus = false;
        switch (type) {
            case 1:
                data2.clear();
                data2.add((byte) 0x55);
                data2.add((byte) 0x55);
                data2.add((byte) 0xE3);
                data2.add((byte) 0x01);
                data2.add((byte) 0x01);
                data2.add((byte) 0xE3);
                data2.add((byte) 0xAA);
                data2.add((byte) 0xAA);
                // 页结束标识
                for (int j = 0; j < REPEAT_REQUEST_COUNTS; j++) {
                    // Page end: up to five sends, retried after a refusal or an unknown reply with
                    // 500 ms between them. An error frame or an interrupt ends the loop with
                    // false.
                    try {
                        boolean hasReply = false;
                        data = new byte[20];
                        for (Byte aData2 : data2) {
                            // OutputStream.write(int) sends the low 8 bits, so each Byte in the
                            // list goes out as one byte.
                            mOutputStream.write(aData2);
                        }
                        for (int i = 0; i < TIME_OUT; i++) {
                            if (mInputStream.available() > 0) {
                                hasReply = true;
                                break;
                            }
                            Thread.sleep(50);
                        }
                        if (hasReply) {
                            mInputStream.read(data);
                            executeStatus = isContainData(data, Constant.END_PAGE);
                            if (executeStatus) {
                                break;
                            } else if (isContainData(data, Constant.REFUSE_END_PAGE)) {
                                Thread.sleep(500);
                            } else {
                                if (isContainData(data, generateAbnormalResponse(0))) {
                                    mCallBack.onAbnormalResponse(0);
                                    break;
                                } else if (isContainData(data, generateAbnormalResponse(1))) {
                                    mCallBack.onAbnormalResponse(1);
                                    break;
                                } else if (isContainData(data, generateAbnormalResponse(2))) {
                                    mCallBack.onAbnormalResponse(2);
                                    break;
                                } else if (isContainData(data, generateAbnormalResponse(3))) {
                                    mCallBack.onAbnormalResponse(3);
                                    break;
                                } else if (isContainData(data, generateAbnormalResponse(4))) {
                                    mCallBack.onAbnormalResponse(4);
                                    break;
                                } else if (isContainData(data, generateAbnormalResponse(5))) {
                                    mCallBack.onAbnormalResponse(5);
                                    break;
                                } else if (isContainData(data, generateAbnormalResponse(6))) {
                                    mCallBack.onAbnormalResponse(6);
                                    break;
                                } else if (isContainData(data, generateAbnormalResponse(7))) {
                                    mCallBack.onAbnormalResponse(7);
                                    break;
                                }
                                Thread.sleep(500);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                break;
            case 2:
                // Print end, used by endJob. Stale input is cleared first and the frame is sent as
                // one array. Only END_PRINT counts; other replies, error frames included, are
                // retried after 500 ms.
                data2.clear();
                data2.add((byte) 0x55);
                data2.add((byte) 0x55);
                data2.add((byte) 0xF3);
                data2.add((byte) 0x01);
                data2.add((byte) 0x01);
                data2.add((byte) 0xF3);
                data2.add((byte) 0xAA);
                data2.add((byte) 0xAA);
                for (int j = 0; j < REPEAT_REQUEST_COUNTS; j++) {
                    boolean hasReply = false;
                    data = new byte[20];
                    data = clearCatch(data);
                    byte[] bytes = new byte[8];
                    for (int i = 0, size = data2.size(); i < size; i++) {
                        bytes[i] = data2.get(i);
                    }
                    mOutputStream.write(bytes);
                    for (int i = 0; i < TIME_OUT; i++) {
                        if (mInputStream.available() > 0) {
                            hasReply = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (hasReply) {
                        mInputStream.read(data);
                        executeStatus = isContainData(data, Constant.END_PRINT);
                        if (executeStatus) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 3:    //连续发送数据时每200行校验一次
                // Block check: nothing is sent first, because the printer reports after each
                // 200-row block. A pass report ends with true. A wait report leads to up to five
                // queries 500 ms apart. An error frame ends with false, and silence leads to up to
                // five queries.
                try {
                    boolean hasReply = false;
                    for (int i = 0; i < TIME_OUT; i++) {
                        if (mInputStream.available() > 0) {
                            hasReply = true;
                            break;
                        }
                        Thread.sleep(50);
                    }
                    if (hasReply) {
                        mInputStream.read(data);
                        // This break leaves the switch, so none of the query loops below run.
                        if (isContainData(data, generateSendCheck200(mNumberOfCheck200, 0))) {
                            executeStatus = true;
                            break;
                        } else if (isContainData(data, generateSendCheck200(mNumberOfCheck200, 1))) {
                            for (int j = 0; j < REPEAT_REQUEST_COUNTS; j++) {
                                Thread.sleep(500);
                                hasReply = false;
                                data2.clear();
                                // The query repeats the block's last row, so the printer answers
                                // for the same block.
                                mOutputStream.write(generateSendCheck200(mNumberOfCheck200, 3));
                                data = new byte[20];
                                for (int i = 0; i < TIME_OUT; i++) {
                                    if (mInputStream.available() > 0) {
                                        hasReply = true;
                                        break;
                                    } else {
                                        Thread.sleep(50);
                                    }
                                }
                                if (hasReply) {
                                    mInputStream.read(data);
                                    if (isContainData(data, generateSendCheck200(mNumberOfCheck200, 0))) {
                                        executeStatus = true;
                                        break;
                                    } else if (!isContainData(data, generateSendCheck200(mNumberOfCheck200, 1))) {
                                        exceptionHandling(data);
                                        executeStatus = false;
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (isContainData(data, generateAbnormalResponse(0))) {
                                mCallBack.onAbnormalResponse(0);
                                executeStatus = false;
                                break;
                            } else if (isContainData(data, generateAbnormalResponse(1))) {
                                mCallBack.onAbnormalResponse(1);
                                executeStatus = false;
                                break;
                            } else if (isContainData(data, generateAbnormalResponse(2))) {
                                mCallBack.onAbnormalResponse(2);
                                executeStatus = false;
                                break;
                            } else if (isContainData(data, generateAbnormalResponse(3))) {
                                mCallBack.onAbnormalResponse(3);
                                executeStatus = false;
                                break;
                            } else if (isContainData(data, generateAbnormalResponse(4))) {
                                mCallBack.onAbnormalResponse(4);
                                executeStatus = false;
                                break;
                            } else if (isContainData(data, generateAbnormalResponse(5))) {
                                mCallBack.onAbnormalResponse(5);
                                executeStatus = false;
                                break;
                            } else if (isContainData(data, generateAbnormalResponse(6))) {
                                mCallBack.onAbnormalResponse(6);
                                executeStatus = false;
                                break;
                            } else if (isContainData(data, generateAbnormalResponse(7))) {
                                mCallBack.onAbnormalResponse(7);
                                executeStatus = false;
                                break;
                            }
                            // A reply that is neither a block report nor an error frame leads to
                            // queries without an initial pause. A further wait report sleeps 500
                            // ms before the next query; anything else ends with false.
                            for (int j = 0; j < REPEAT_REQUEST_COUNTS; j++) {
                                hasReply = false;
                                data2.clear();
                                mOutputStream.write(generateSendCheck200(mNumberOfCheck200, 3));
                                data = new byte[20];
                                for (int i = 0; i < TIME_OUT; i++) {
                                    if (mInputStream.available() > 0) {
                                        hasReply = true;
                                        break;
                                    } else {
                                        Thread.sleep(50);
                                    }
                                }
                                if (hasReply) {
                                    mInputStream.read(data);
                                    if (isContainData(data, generateSendCheck200(mNumberOfCheck200, 0))) {
                                        executeStatus = true;
                                        break;
                                    } else if (isContainData(data, generateAbnormalResponse(0))) {
                                        mCallBack.onAbnormalResponse(0);
                                        executeStatus = false;
                                        break;
                                    } else if (isContainData(data, generateAbnormalResponse(1))) {
                                        mCallBack.onAbnormalResponse(1);
                                        executeStatus = false;
                                        break;
                                    } else if (isContainData(data, generateAbnormalResponse(2))) {
                                        mCallBack.onAbnormalResponse(2);
                                        executeStatus = false;
                                        break;
                                    } else if (isContainData(data, generateAbnormalResponse(3))) {
                                        mCallBack.onAbnormalResponse(3);
                                        executeStatus = false;
                                        break;
                                    } else if (isContainData(data, generateAbnormalResponse(4))) {
                                        mCallBack.onAbnormalResponse(4);
                                        executeStatus = false;
                                        break;
                                    } else if (isContainData(data, generateAbnormalResponse(5))) {
                                        mCallBack.onAbnormalResponse(5);
                                        executeStatus = false;
                                        break;
                                    } else if (isContainData(data, generateAbnormalResponse(6))) {
                                        mCallBack.onAbnormalResponse(6);
                                        executeStatus = false;
                                        break;
                                    } else if (isContainData(data, generateAbnormalResponse(7))) {
                                        mCallBack.onAbnormalResponse(7);
                                        executeStatus = false;
                                        break;
                                    } else if (!isContainData(data, generateSendCheck200(mNumberOfCheck200, 1))) {
                                        executeStatus = false;
                                        break;
                                    }
                                    Thread.sleep(500);
                                }
                            }
                        }
                    } else {
                        // No block report within 500 ms: query up to five times. A reply other
                        // than pass or wait is checked for an error frame and ends with false.
                        for (int j = 0; j < REPEAT_REQUEST_COUNTS; j++) {
                            hasReply = false;
                            data2.clear();
                            mOutputStream.write(generateSendCheck200(mNumberOfCheck200, 3));
                            data = new byte[20];
                            for (int i = 0; i < TIME_OUT; i++) {
                                if (mInputStream.available() > 0) {
                                    hasReply = true;
                                    break;
                                } else {
                                    Thread.sleep(50);
                                }
                            }
                            if (hasReply) {
                                mInputStream.read(data);
                                if (isContainData(data, generateSendCheck200(mNumberOfCheck200, 0))) {
                                    executeStatus = true;
                                    break;
                                } else if (!isContainData(data, generateSendCheck200(mNumberOfCheck200, 1))) {
                                    exceptionHandling(data);
                                    executeStatus = false;
                                    break;
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    executeStatus = false;
                }
                break;
            default:
                // Same frame as type 2, but the reply is compared whole with StreamUtils.isEqual
                // instead of being searched with isContainData.
                data2.clear();
                data2.add((byte) 0x55);
                data2.add((byte) 0x55);
                data2.add((byte) 0xF3);
                data2.add((byte) 0x01);
                data2.add((byte) 0x01);
                data2.add((byte) 0xF3);
                data2.add((byte) 0xAA);
                data2.add((byte) 0xAA);
                for (int j = 0; j < REPEAT_REQUEST_COUNTS; j++) {
                    boolean hasReply = false;
                    data = new byte[20];
                    data = clearCatch(data);
                    for (Byte aData2 : data2) {
                        mOutputStream.write(aData2);
                    }
                    for (int i = 0; i < TIME_OUT; i++) {
                        if (mInputStream.available() > 0) {
                            hasReply = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (hasReply) {
                        mInputStream.read(data);
                        executeStatus = StreamUtils.isEqual(Constant.END_PRINT, data);
                        if (executeStatus) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
        return executeStatus;
    }

    /**
     * 判断data1中是否包含data2
     *
     * @param data1 被查找的数据
     * @param data2 要查找的数据
     * @return 是否包含
     */
    private boolean isContainData(byte[] data1, byte[] data2) {
        // Naive search: at each start where the first byte matches and the whole needle fits, it
        // compares the rest. A needle at index 3 of a 20-byte reply matches when i reaches 3. An
        // empty haystack or needle gives false.
        boolean result = false;
        int length1 = data1.length, length2 = data2.length;
        if (length1 == 0 || length2 == 0) {
            return false;
        } else {
            for (int i = 0; i < length1; i++) {
                if (data1[i] == data2[0] && i + length2 <= length1) {
                    int j;
                    for (j = 1; j < length2; j++) {
                        if (data1[i + j] != data2[j]) {
                            break;
                        }
                    }
                    if (j == length2) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    //打印图形处理

    /**
     * 图片处理，每200行为一组
     *
     * @param bitmap      图片
     * @param printWidth  宽
     * @param printHeight 高
     * @return 分组后的行指令集合
     */
    protected List<List<List<Byte>>> processingData(Bitmap bitmap, int printWidth, int printHeight) {
        // Encodes one page into blocks of row commands, one inner list per 200-row block. Rows go
        // to pointProcessing in order, and it flushes at row 199 of each block and at the last
        // row, so no merged run crosses a block. A 450-row page gives blocks for rows 0–199,
        // 200–399 and 400–449.
        List<List<List<Byte>>> listData = new ArrayList<>();
        // 生成指令并处理
        if (printHeight > 0) {
            // The run state is static, so pages must be encoded one at a time and every page must
            // finish encoding to leave sLastLine null for the next.
            int count;
            if (printHeight % CHECK_FOR_200 == 0) {
                count = printHeight / CHECK_FOR_200;
            } else {
                count = printHeight / CHECK_FOR_200 + 1;
            }
            if (count == 1) {
                List<List<Byte>> listRowPoint1 = new ArrayList<>();
                for (int j = 0; j < printHeight; j++) {
                    List<List<Byte>> listRowPoint = pointProcessing(bitmap, j, printWidth, printHeight);
                    for (int i = 0, nCount = listRowPoint.size(); i < nCount; i++) {
                        listRowPoint1.add(listRowPoint.get(i));
                    }
                }
                listData.add(listRowPoint1);
            } else {
                for (int i = 0; i < count - 1; i++) {
                    List<List<Byte>> listRowPoint1 = new ArrayList<>();
                    for (int j = i * CHECK_FOR_200; j <= i * CHECK_FOR_200 + (CHECK_FOR_200 - 1); j++) {
                        List<List<Byte>> listRowPoint = pointProcessing(bitmap, j, printWidth, printHeight);
                        for (int z = 0, nCount = listRowPoint.size(); z < nCount; z++) {
                            listRowPoint1.add(listRowPoint.get(z));
                        }
                    }
                    listData.add(listRowPoint1);
                }
                List<List<Byte>> listRowPoint1 = new ArrayList<>();
                for (int j = (count - 1) * CHECK_FOR_200; j < printHeight; j++) {
                    List<List<Byte>> listRowPointByte = pointProcessing(bitmap, j, printWidth, printHeight);
                    for (int z = 0, nCount = listRowPointByte.size(); z < nCount; z++) {
                        listRowPoint1.add(listRowPointByte.get(z));
                    }
                }
                listData.add(listRowPoint1);
            }
        }
        return listData;
    }

    /**
     * 处理一行的黑点，相同的连续行合并为一条指令
     *
     * @param bitmap      图片
     * @param row         行
     * @param printWidth  宽度
     * @param printHeight 高度
     * @return 本行生成的指令
     */
    private static List<List<Byte>> pointProcessing(Bitmap bitmap, int row, int printWidth, int printHeight) {
        // Merges identical rows. A row whose black points match the open run's, by size and
        // containsAll, only increments sReCount; a different row flushes the run as one command
        // and opens a new run. If rows 10–12 match and row 13 differs, row 13 emits one command
        // for row 10 with count 3.
        List<List<BitmapUtils.ImageData>> rowPoints = BitmapUtils.getGrayPointInLine(bitmap, printWidth, row);
        // Index 0 of the BitmapUtils result is used for comparison; dealRowBtPostData reads
        // indexes 1 to 4 when the run is flushed.
        List<BitmapUtils.ImageData> blackPoints = rowPoints.get(0);
        List<List<Byte>> listData = new ArrayList<>();
        if (sLastLine == null) {
            sLastGrayPointInLine = rowPoints;

            sLastLine = blackPoints;
            sReCount = 1;
            sRow = row;
        } else {
            if (blackPoints.size() == sLastLine.size() && blackPoints.containsAll(sLastLine)) {
                sReCount = sReCount + 1;
            } else {
                List<Byte> list = dealRowBtPostData(sRow, sLastGrayPointInLine, sLastLine);
                sLastGrayPointInLine = rowPoints;

                sLastLine = blackPoints;
                sReCount = 1;
                sRow = row;
                listData.add(list);
                // If the row that opens a new run is itself a block end or the last row, it is
                // flushed at once with count 1, so this call can return two commands.
                boolean isLastLineOrCheck200 = (row % CHECK_FOR_200) == (CHECK_FOR_200 - 1) || row == printHeight - 1;
                if (isLastLineOrCheck200) {
                    List<Byte> list1 = dealRowBtPostData(sRow, sLastGrayPointInLine, sLastLine);
                    sLastLine = null;
                    listData.add(list1);
                }
                return listData;
            }
        }
        // At a block end (row % 200 == 199) or the page's last row, the open run is flushed and
        // sLastLine cleared, so the next block starts a fresh run.
        boolean isLastLineOrCheck200 = (row % CHECK_FOR_200) == (CHECK_FOR_200 - 1) || row == printHeight - 1;
        if (isLastLineOrCheck200) {
            List<Byte> list = dealRowBtPostData(sRow, sLastGrayPointInLine, sLastLine);
            sLastLine = null;
            listData.add(list);
        }
        return listData;
    }

    /**
     * 生成一行的打印指令
     *
     * @param row         行
     * @param rowPoints   该行的灰度点集合
     * @param blackPoints 该行的黑点集合
     * @return 行指令
     */
    private static List<Byte> dealRowBtPostData(int row, List<List<BitmapUtils.ImageData>> rowPoints, List<BitmapUtils.ImageData> blackPoints) {
        // Chooses one of three encodings for the run. With no black points it writes command 0x84
        // with row and count only. Below the coordinate threshold it writes 0x83 with
        // DataUtils.getPointByCoordinates output. Otherwise it writes 0x85 with the data from
        // index 1. The threshold is 36 points, or 6 for device type 2.
        int blackArea1Size = rowPoints.get(2).size();
        int blackArea2Size = rowPoints.get(3).size();
        int blackArea3Size = rowPoints.get(4).size();
        // The row goes out as two big-endian bytes: row 300 gives 0x01 and 0x2C.
        byte h = (byte) (row / 256);
        byte l = (byte) (row % 256);
        List<Byte> lb = new ArrayList<>();
        int coordinateBoundary = 36;
        if (sDeviceType == 2) {
            coordinateBoundary = 6;
        }
        if (blackPoints.size() == 0) {
            // The length byte is 3 here, counting the row pair and the count byte.
            int le = 3;
            int Check = h;
            Check = Check ^ l;
            Check = Check ^ 135;
            Check = Check ^ sReCount;
            lb.add((byte) 0x55);
            lb.add((byte) 0x55);
            lb.add((byte) 0x84);
            lb.add((byte) le);
            lb.add(h);
            lb.add(l);
            lb.add((byte) sReCount);
            lb.add((byte) Check);
            lb.add((byte) 0xAA);
            lb.add((byte) 0xAA);
        } else if (blackPoints.size() < coordinateBoundary) {
            byte[] data = DataUtils.getPointByCoordinates(blackPoints);
            // The length is 6 fixed bytes (row pair, three area sizes, count) plus the point
            // bytes.
            int le = 6 + data.length;
            int Check = h;
            Check = Check ^ l;
            Check = Check ^ 131;
            Check = Check ^ le;
            Check = Check ^ blackArea1Size;
            Check = Check ^ blackArea2Size;
            Check = Check ^ sReCount;
            Check = Check ^ blackArea3Size;
            lb.add((byte) 0x55);
            lb.add((byte) 0x55);
            lb.add((byte) 0x83);
            lb.add((byte) le);
            lb.add(h);
            lb.add(l);
            lb.add((byte) blackArea1Size);
            lb.add((byte) blackArea2Size);
            lb.add((byte) blackArea3Size);
            lb.add((byte) sReCount);
            for (byte aData : data) {
                lb.add(aData);
                // The check is accumulated as an int over sign-extended bytes; the (byte) cast
                // when it is written keeps the low 8 bits, the same value a byte-wise XOR gives.
                Check = Check ^ aData;
            }
            lb.add((byte) Check);
            lb.add((byte) 0xAA);
            lb.add((byte) 0xAA);
        } else {
            byte[] data = DataUtils.getPointByData(rowPoints.get(1));
            List<Integer> stringData = ByteUtils.toUnsignedList(data);
            // As in the coordinate branch, the length is 6 fixed bytes plus one byte per value
            // sent.
            int le = 6 + stringData.size();
            int Check = 0x85;
            Check = Check ^ le;
            Check = Check ^ h;
            Check = Check ^ l;
            Check = Check ^ blackArea1Size;
            Check = Check ^ blackArea2Size;
            Check = Check ^ blackArea3Size;
            Check = Check ^ sReCount;
            lb.add((byte) 0x55);
            lb.add((byte) 0x55);
            lb.add((byte) 0x85);
            lb.add((byte) le);
            lb.add(h);
            lb.add(l);
            lb.add((byte) blackArea1Size);
            lb.add((byte) blackArea2Size);
            lb.add((byte) blackArea3Size);
            lb.add((byte) sReCount);
            for (int aStringData : stringData) {
                byte[] te = ByteUtils.int2ByteArray(aStringData);
                lb.add(te[3]);
                Check = Check ^ te[3];
            }
            lb.add((byte) Check);
            lb.add((byte) 0xAA);
            lb.add((byte) 0xAA);
        }
        return lb;
    }

    /**
     * 打印数量指令
     *
     * @param type          0为发送打印数量，1为确认打印数量
     * @param printQuantity 具体打印数量
     * @return 指令内容
     */
    private static byte[] generateSendPrintQuantity(int printQuantity, int type) {
        // Type 0 builds the 9-byte count frame: 300 copies gives 0x01 and 0x2C, so counts must
        // stay below 65536 to fit. Any other type builds the fixed confirmation expected back.
        byte[] printerInfo;
        if (type == 0x00) {
            printerInfo = new byte[9];
            printerInfo[0] = (byte) 0x55;
            printerInfo[1] = (byte) 0x55;
            printerInfo[2] = (byte) 0x15;
            printerInfo[3] = (byte) 0x02;
            byte printQuantityH, printQuantityL;
            printQuantityH = (byte) (printQuantity / 256);
            printQuantityL = (byte) (printQuantity % 256);
            printerInfo[4] = printQuantityH;
            printerInfo[5] = printQuantityL;
            printerInfo[6] = ((byte) (printerInfo[2] ^ printerInfo[3] ^ printerInfo[4] ^ printerInfo[5]));
            printerInfo[7] = (byte) 0xAA;
            printerInfo[8] = (byte) 0xAA;
        } else {
            printerInfo = new byte[8];
            printerInfo[0] = (byte) 0x55;
            printerInfo[1] = (byte) 0x55;
            printerInfo[2] = (byte) 0x16;
            printerInfo[3] = (byte) 0x01;
            printerInfo[4] = (byte) 0x01;
            printerInfo[5] = (byte) (printerInfo[2] ^ printerInfo[3] ^ printerInfo[4]);
            printerInfo[6] = (byte) 0xAA;
            printerInfo[7] = (byte) 0xAA;
        }
        return printerInfo;
    }

    /**
     * 每200行校验指令
     *
     * @param i    第几个200行
     * @param type 3为发送的查询指令，1为等待回复，其余为校验通过回复
     */
    private byte[] generateSendCheck200(int i, int type) {
        // Type 3 builds the query sent to the printer; other types build the expected report, with
        // status byte 0 for type 1 (wait) and 1 otherwise (passed). Both carry the block's last
        // row, i × 200 − 1: block 1 gives row 199, bytes 0x00 and 0xC7.
        byte[] data = new byte[10];
        data[0] = (byte) 0x55;
        data[1] = (byte) 0x55;
        if (type == 3) {
            data[2] = (byte) 0x86;
            data[3] = (byte) 0x03;
        } else {
            data[2] = (byte) 0xD3;
            data[3] = (byte) 0x03;
        }
        byte rowH, rowL;
        rowH = (byte) (((((i * CHECK_FOR_200) - 1) / 256)));
        rowL = (byte) ((((i * CHECK_FOR_200) - 1) % 256));
        data[4] = rowH;
        data[5] = rowL;
        if (type == 1) {
            data[6] = (byte) 0x00;
        } else {
            data[6] = (byte) 0x01;
        }
        data[7] = ((byte) (data[2] ^ data[3] ^ data[4] ^ data[5] ^ data[6]));
        data[8] = ((byte) 0xAA);
        data[9] = ((byte) 0xAA);
        return data;
    }


    /**
     * Eight error frames: index n gives status byte n + 1. An index outside 0 to 7 leaves the
     * status byte at its default, which none of the callers ask for.
     */
    private byte[] generateAbnormalResponse(int type) {
        byte[] responseInfo = new byte[8];
        responseInfo[0] = (byte) 0x55;
        responseInfo[1] = (byte) 0x55;
        responseInfo[2] = (byte) 0xDB;
        responseInfo[3] = (byte) 0x01;
        switch (type) {
            case 0:
                responseInfo[4] = (byte) 0x01;
                break;
            case 1:
                responseInfo[4] = (byte) 0x02;
                break;
            case 2:
                responseInfo[4] = (byte) 0x03;
                break;
            case 3:
                responseInfo[4] = (byte) 0x04;
                break;
            case 4:
                responseInfo[4] = (byte) 0x05;
                break;
            case 5:
                responseInfo[4] = (byte) 0x06;
                break;
            case 6:
                responseInfo[4] = (byte) 0x07;
                break;
            case 7:
                responseInfo[4] = (byte) 0x08;
                break;
        }
        responseInfo[5] = (byte) (responseInfo[2] ^ responseInfo[3] ^ responseInfo[4]);
        responseInfo[6] = (byte) 0xAA;
        responseInfo[7] = (byte) 0xAA;
        return responseInfo;
    }

    // 等待打印机回传已打印份数
    public class ReceivePrintTimesDataThread extends Thread {
        /**
         * Holds the page-send result, which is true whenever sendData starts the thread.
         * waitReceivePrintTimesData passes it back as its success value.
         */
        boolean executeStatus;

        public ReceivePrintTimesDataThread(boolean executeStatus) {
            this.executeStatus = executeStatus;
        }

        @Override
        public void run() {
            super.run();
            try {
                // printPageCompleted fires only when the reported copies reach printCopies.
                // Timeout, error frames, cancellation and an IOException end the thread without
                // it; a timeout has its own callback.
                if (waitReceivePrintTimesData(executeStatus) && mPrintCallBack != null) {
                    mPrintCallBack.printPageCompleted();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //升级固件，每次传送200个字节

    protected void stopUpdateFirmwareRequest() {
        // Takes effect at the next check of isSendData. A packet already being written still
        // completes.
        isSendData = false;
    }

    /**
     * 发送固件版本号，打印机同意后按请求分包发送固件
     *
     * @param version 固件版本的版本号
     * @param path    固件路径
     * @return 0 固件更新成功
     * 1 固件解析失败
     * 2 固件升级指令生成失败
     * 3 打印机拒绝接收固件包
     * 4 打印机异常回复
     * 5 等待打印机回复超时
     * 6 固件更新失败
     * 7 打印机与设备未连接
     * 8 取消固件更新
     */
    protected int sendUpdateFirmwareRequest(String version, String path) {
        // After the printer accepts the version, it asks for packets by index. Each request is
        // answered with that 200-byte slice until a request starts at or past the file end. Then
        // the finish frame goes out, and UPDATE_SUCCESS gives 0.
        if (isConnection()) {
            isSendData = true;
            byte[] firmware = FirmwareFileParsingUtil.FileParsing(mContext, path);
            if (firmware == null)
                return 1;
            int size = firmware.length;
            try {
                byte[] data = new byte[20];
                if (generateUpdateFirmwareInstruction(version) == null) {
                    return 2;
                }
                if (isSendData) {
                    data = repeatRequestAndTimeoutProcessing(data, generateUpdateFirmwareInstruction(version));
                    if (StreamUtils.isEqual(generateUpdateFirmwareInstructionCheck(0), data)) {// 收到成功，开始准备固件数据
                        boolean hasReply = false;
                        data = clearCatch(data);
                        // The printer's first packet request is awaited for up to 100 × 50 ms = 5
                        // s.
                        for (int i = 0; i < 100; i++) {
                            if (mInputStream.available() > 0) {
                                hasReply = true;
                                break;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (hasReply) {
                            mInputStream.read(data);
                            int executeStatus = 0;
                            // Each pass handles the request held in data. Case 0 answers it and
                            // reads the next; case 1 sends the finish frame. With a 450-byte file,
                            // requests 0, 1 and 2 get bytes 0–199, 200–399 and 400–449, and
                            // request 3 (3 × 200 = 600 ≥ 450) triggers the finish frame.
                            while (true) {
                                if (!isSendData) {
                                    executeStatus = 2;
                                } else {
                                    switch (updateFirmwareRequestProcessing(data, size)) {
                                        case 0: { //发送请求的固件包
                                            List<Byte> list = generateSendInstruction(data, 0, firmware);
                                            byte[] update = new byte[list.size()];
                                            for (int i = 0, length = list.size(); i < length; i++) {
                                                update[i] = list.get(i);
                                            }
                                            mOutputStream.write(update);
                                            hasReply = false;
                                            data = clearCatch(data);
                                            for (int i = 0; i < TIME_OUT; i++) {
                                                if (mInputStream.available() > 0) {
                                                    hasReply = true;
                                                    break;
                                                }
                                                try {
                                                    Thread.sleep(50);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (hasReply) {
                                                mInputStream.read(data);
                                            }
                                            continue;
                                        }
                                        case 1: { //最后一包已发送，通知更新完成
                                            List<Byte> list1 = generateSendInstruction(data, 1, firmware);
                                            byte[] update1 = new byte[list1.size()];
                                            for (int i = 0, length = list1.size(); i < length; i++) {
                                                update1[i] = list1.get(i);
                                            }
                                            mOutputStream.write(update1);
                                            hasReply = false;
                                            data = clearCatch(data);
                                            for (int i = 0; i < TIME_OUT; i++) {
                                                if (mInputStream.available() > 0) {
                                                    hasReply = true;
                                                    break;
                                                }
                                                try {
                                                    Thread.sleep(50);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (hasReply) {
                                                mInputStream.read(data);
                                                if (StreamUtils.isEqual(Constant.UPDATE_SUCCESS, data)) { //更新成功
                                                    executeStatus = 1;
                                                    break;
                                                }
                                                // A reply to the finish frame other than
                                                // UPDATE_SUCCESS loops back and is parsed as a
                                                // request.
                                                continue;
                                            }
                                            break;
                                        }
                                        default: //更新失败
                                            break;
                                    }
                                }
                                // The first pass that reaches this switch returns: 0 after
                                // success, 8 after a stop, 6 for every other outcome.
                                switch (executeStatus) {
                                    case 1:
                                        return 0;
                                    case 2:
                                        return 8;
                                    default:
                                        return 6;
                                }
                            }
                        }
                        // No first packet request within 5 s.
                        return 5;
                    }
                    // A refusal frame gives 3. Any other reply is checked for an error frame and
                    // gives 4.
                    if (StreamUtils.isEqual(generateUpdateFirmwareInstructionCheck(1), data)) {//拒绝接收固件包
                        return 3;
                    }
                    //判断是否为异常回复
                    exceptionHandling(data);
                    return 4;
                }
                return 8;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 7 covers both no link and an IOException during the transfer.
        return 7;
    }

    /**
     * 生成固件版本号指令
     *
     * @param data 版本号，如 "2.0"
     * @return 指令内容
     */
    private byte[] generateUpdateFirmwareInstruction(String data) {
        // The version must be "major.minor" with integer parts; each part is sent as one byte.
        // "2.5" gives 0x02 and 0x05, and the check 0xF5 ^ 0x02 ^ 0x02 ^ 0x05 = 0xF0.
        byte[] cmd = new byte[9];
        cmd[0] = (byte) 0x55;
        cmd[1] = (byte) 0x55;
        cmd[2] = (byte) 0xF5;
        cmd[3] = (byte) 0x02;
        String[] dataTemp = String.valueOf(data).split("\\.");
        int payloadH = Integer.parseInt(dataTemp[0]);
        int payloadL = Integer.parseInt(dataTemp[1]);
        cmd[4] = (byte) payloadH;
        cmd[5] = (byte) payloadL;
        cmd[6] = (byte) (cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5]);
        cmd[7] = (byte) 0xAA;
        cmd[8] = (byte) 0xAA;
        return cmd;
    }

    /**
     * Status 0 builds the acceptance frame (value 1); any other status builds the refusal (value
     * 0).
     */
    private byte[] generateUpdateFirmwareInstructionCheck(int status) {
        byte[] cmd = new byte[8];
        cmd[0] = (byte) 0x55;
        cmd[1] = (byte) 0x55;
        cmd[2] = (byte) 0xF6;
        cmd[3] = (byte) 0x01;
        if (status == 0) {
            cmd[4] = (byte) 0x01;
        } else {
            cmd[4] = (byte) 0x00;
        }
        cmd[5] = (byte) (cmd[2] ^ cmd[3] ^ cmd[4]);
        cmd[6] = (byte) 0xAA;
        cmd[7] = (byte) 0xAA;
        return cmd;
    }

    /**
     * 解析打印机的固件包请求
     *
     * @return 0 继续发送，1 最后一帧已发送完，-1 异常
     */
    private int updateFirmwareRequestProcessing(byte[] data, int size) {
        // Request frame: command 0x9A, the packet index big-endian in bytes 3 and 4, an XOR of
        // bytes 2 to 6 at byte 7, and the trailer at 8 and 9. It returns 1 when index × 200 is at
        // or past the file size, meaning every byte has been sent, and -1 for any other frame.
        int responseValue = 0;
        int needReadBits;
        if (data[0] == (byte) 0x55 && data[1] == (byte) 0x55 && data[2] == (byte) 0x9A && data[8] == (byte) 0xAA && data[9] == (byte) 0xAA
                && data[7] == (data[2] ^ data[3] ^ data[4] ^ data[5] ^ data[6])) {
            needReadBits = (ByteUtils.byte2int(data[3]) * 256) + ByteUtils.byte2int(data[4]);
            needReadBits = needReadBits * 200;
            if (needReadBits >= size) {
                responseValue = 1;//最后一帧，固件更新完成
            }
        } else {
            exceptionHandling(data);
            responseValue = -1;
        }

        return responseValue;
    }

    /**
     * 生成固件数据包或更新完成指令
     *
     * @param data     打印机的请求
     * @param type     0为固件数据包，其余为更新完成
     * @param firmware 固件内容
     * @return 指令内容
     */
    private List<Byte> generateSendInstruction(byte[] data, int type, byte[] firmware) {
        // Packet frame: header, 0x9B, index high and low, payload length, payload, XOR check,
        // trailer. Full packets carry 200 bytes (0xC8). The last carries the remainder: a 450-byte
        // file at index 2 sends 450 − 400 = 50 bytes. Callers use type 0 only when index × 200 is
        // below the file size, so the slice is never empty.
        int needReadBits = ((ByteUtils.byte2int(data[3]) * 256) + ByteUtils.byte2int(data[4]));
        int fileSize = firmware.length;
        List<Byte> cmd = new ArrayList<>();
        cmd.add((byte) 0x55);
        cmd.add((byte) 0x55);
        if (type == 0) {

            cmd.add((byte) 0x9B);
            cmd.add(data[3]);
            cmd.add(data[4]);
            int PAYLOAD;//本包结束位置
            if (((needReadBits + 1) * 200) < fileSize) {
                PAYLOAD = (needReadBits + 1) * 200;
                cmd.add((byte) 0xC8);//发送一包数据包的字节数
            } else {
                PAYLOAD = fileSize; //最后一包
                cmd.add((byte) (fileSize - (needReadBits * 200)));//发送一包数据包的字节数
            }
            // The check covers the command, both index bytes, the length and the payload; the
            // header is excluded.
            int Check = data[3] ^ 0x9B;
            Check = Check ^ data[4];
            Check = Check ^ cmd.get(5);
            for (int i = needReadBits * 200; i < PAYLOAD; i++) {
                cmd.add(firmware[i]);
                Check = Check ^ firmware[i];
            }
            cmd.add((byte) Check);

        } else {
            // The finish frame is fixed, so it needs no request data.
            cmd.add((byte) 0x9C);
            cmd.add((byte) 0x00);
            cmd.add((byte) 0x00);
            cmd.add((byte) 0x01);
            cmd.add((byte) 0x01);
            cmd.add((byte) 0x9C);
        }
        cmd.add((byte) 0xAA);
        cmd.add((byte) 0xAA);
        return cmd;
    }

    /**
     * 文字
     *
     * @param text        文字内容
     * @param x           文字起点x坐标
     * @param y           文字起点y坐标
     * @param width       文字容器宽
     * @param height      文字容器高
     * @param fontSize    文字尺寸
     * @param wordSpace   字间距
     * @param lineSpace   行间距
     * @param textStyle   文字显示类型
     * @param align       对齐方式（0左、1居中、2右）
     * @param rotate      旋转角度
     * @param isAutoWrap  是否自动换行，true换行显示，false截断为一行
     * @param fontLibName 字体文件路径
     */
    protected void drawText(String text,
                            final double x,
                            final double y,
                            double width,
                            double height,
                            final double fontSize,
                            double wordSpace,
                            float lineSpace,
                            int textStyle,
                            int align,
                            int rotate,
                            boolean isAutoWrap,
                            String fontLibName) {
        // Returns before drawing anything when there is no canvas (no startJob) or the box has no
        // area.
        if (canvas == null || height <= 0 || width <= 0) {
            return;
        }

        double drawX;
        double drawY;
        // Offsets for the current label type are subtracted in millimetres, then the result is
        // converted to dots: x = 10 mm with offset 0 gives 80 dots.
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        // getLineWidth rounds any fraction up to a whole dot: 2.1 mm = 16.8 dots becomes 17.
        width = getLineWidth(mm2Pix(width));
        height = getLineWidth(mm2Pix(height));
        final double fontSize2 = getLineWidth(mm2Pix(fontSize));
        //文字标签画笔
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        // Antialiasing and dithering are off, so edges come out as black or white pixels rather
        // than gray.
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setHinting(TextPaint.HINTING_ON);

        //文字样式
        Typeface typeface;
        if (isHasFontFamilyFile(fontLibName)) {
            // Only a path to an existing file is loaded; an empty or missing path uses the default
            // typeface.
            typeface = Typeface.createFromFile(fontLibName);
        } else {
            typeface = Typeface.DEFAULT;
        }
        textPaint.setTypeface(typeface);

        //文字显示类型
        switch (textStyle) {
            // Styles 1 to 7 combine bold, a -0.25 skew and underline. Any other value draws plain
            // text.
            case 1://Bold加粗
                textPaint.setFakeBoldText(true);
                break;
            case 2://Italic字体倾斜
                textPaint.setTextSkewX(-0.25f);
                break;
            case 3://Underline 下划线
                textPaint.setUnderlineText(true);
                break;
            case 4://Bold加粗
                textPaint.setFakeBoldText(true);
                //Slant 字体倾斜
                textPaint.setTextSkewX(-0.25f);
                break;
            case 5://Bold加粗
                textPaint.setFakeBoldText(true);
                //Underline 下划线
                textPaint.setUnderlineText(true);
                break;
            case 6://Slant 字体倾斜
                textPaint.setTextSkewX(-0.25f);
                //Underline 下划线
                textPaint.setUnderlineText(true);
                break;
            case 7://Bold加粗
                textPaint.setFakeBoldText(true);
                //Underline 下划线
                textPaint.setUnderlineText(true);
                //Slant 字体倾斜
                textPaint.setTextSkewX(-0.25f);
                break;
        }

        //文字大小
        textPaint.setTextSize((float) fontSize2);

        //文字间距
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing is in ems. Below API 21 wordSpace has no effect.
            textPaint.setLetterSpacing((float) wordSpace);
        }

        StaticLayout myStaticLayout;
        // lineSpace is StaticLayout's spacing multiplier. Align 2 uses ALIGN_OPPOSITE, which is
        // right-aligned in left-to-right text, and unknown values fall back to left.
        if (isAutoWrap) {//自动换行
            switch (align) {
                case 0:
                    myStaticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0.0f, true);
                    break;
                case 1:
                    myStaticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_CENTER, lineSpace, 0.0f, true);
                    break;
                case 2:
                    myStaticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_OPPOSITE, lineSpace, 0.0f, true);
                    break;
                default:
                    myStaticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0.0f, true);
            }
            canvas.save();
            canvas.translate((float) drawX, (float) drawY);
            int rotateAngle = checkRotate(rotate);
            if (rotateAngle != 0) {
                // The rotation pivots on the layout's centre after the translate, so the text
                // turns in place. The box height does not clip wrapped lines; lines past it are
                // still drawn.
                canvas.rotate(rotateAngle, myStaticLayout.getWidth() / 2, myStaticLayout.getHeight() / 2);
            }
            //画StaticLayout
            myStaticLayout.draw(canvas);
            canvas.restore();
        } else {
            //计算文字长度
            int textWidth = (int) textPaint.measureText(text);

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            int textHeight = (int) (fm.bottom - fm.top);
            int textLength = text.length();

            //循环截取文字
            while (textWidth > width) {
                // Characters are dropped from the end one at a time until the measured width fits.
                // Since width is positive, the loop stops at the empty string at the latest.
                textLength -= 1;
                textWidth = (int) textPaint.measureText(text.substring(0, textLength));
            }

            switch (align) {
                case 0:
                    myStaticLayout = new StaticLayout(text.substring(0, textLength), textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0.0f, true);
                    break;
                case 1:
                    myStaticLayout = new StaticLayout(text.substring(0, textLength), textPaint, (int) width, Layout.Alignment.ALIGN_CENTER, lineSpace, 0.0f, true);
                    break;
                case 2:
                    myStaticLayout = new StaticLayout(text.substring(0, textLength), textPaint, (int) width, Layout.Alignment.ALIGN_OPPOSITE, lineSpace, 0.0f, true);
                    break;
                default:
                    myStaticLayout = new StaticLayout(text.substring(0, textLength), textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0.0f, true);
            }

            canvas.save();
            //画StaticLayout的开始位置，垂直居中
            if (textHeight < height) {
                // A single line is centred vertically when it is shorter than the box: a box of 80
                // dots and text of 40 give a 20-dot shift.
                canvas.translate((float) drawX, (float) (drawY + (height - textHeight) / 2));
            } else {
                canvas.translate((float) drawX, (float) drawY);
            }
            int rotateAngle = checkRotate(rotate);
            if (rotateAngle != 0) {
                canvas.rotate(rotateAngle, myStaticLayout.getWidth() / 2, myStaticLayout.getHeight() / 2);
            }
            //画StaticLayout
            myStaticLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * 文字
     *
     * @param text       文字内容
     * @param x          文字起点x坐标
     * @param y          文字起点y坐标
     * @param width      文字容器宽
     * @param height     文字容器高
     * @param fontSize   文字尺寸
     * @param wordSpace  字间距
     * @param lineSpace  行间距
     * @param textStyle  文字显示类型
     * @param align      对齐方式（0左、1居中、2右）
     * @param rotate     旋转角度
     * @param isAutoWrap 是否自动换行，true换行显示，false截断为一行
     * @param font       字体
     */
    protected void drawText(String text,
                            final double x,
                            final double y,
                            double width,
                            double height,
                            final double fontSize,
                            double wordSpace,
                            float lineSpace,
                            int textStyle,
                            int align,
                            int rotate,
                            boolean isAutoWrap,
                            Typeface font) {
        // Same steps as the path overload except that the caller's Typeface is set directly.
        // setTypeface(null) keeps the paint's default.
        if (canvas == null || height <= 0 || width <= 0) {
            return;
        }

        double drawX;
        double drawY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        width = getLineWidth(mm2Pix(width));
        height = getLineWidth(mm2Pix(height));
        final double fontSize2 = getLineWidth(mm2Pix(fontSize));
        //文字标签画笔
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setHinting(TextPaint.HINTING_ON);

        //文字样式
        textPaint.setTypeface(font);

        //文字显示类型
        switch (textStyle) {
            case 1://Bold加粗
                textPaint.setFakeBoldText(true);
                break;
            case 2://Italic字体倾斜
                textPaint.setTextSkewX(-0.25f);
                break;
            case 3://Underline 下划线
                textPaint.setUnderlineText(true);
                break;
            case 4://Bold加粗
                textPaint.setFakeBoldText(true);
                //Slant 字体倾斜
                textPaint.setTextSkewX(-0.25f);
                break;
            case 5://Bold加粗
                textPaint.setFakeBoldText(true);
                //Underline 下划线
                textPaint.setUnderlineText(true);
                break;
            case 6://Slant 字体倾斜
                textPaint.setTextSkewX(-0.25f);
                //Underline 下划线
                textPaint.setUnderlineText(true);
                break;
            case 7://Bold加粗
                textPaint.setFakeBoldText(true);
                //Underline 下划线
                textPaint.setUnderlineText(true);
                //Slant 字体倾斜
                textPaint.setTextSkewX(-0.25f);
                break;
        }

        //文字大小
        textPaint.setTextSize((float) fontSize2);

        //文字间距
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textPaint.setLetterSpacing((float) wordSpace);
        }

        StaticLayout myStaticLayout;
        if (isAutoWrap) {//自动换行
            switch (align) {
                case 0:
                    myStaticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0.0f, true);
                    break;
                case 1:
                    myStaticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_CENTER, lineSpace, 0.0f, true);
                    break;
                case 2:
                    myStaticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_OPPOSITE, lineSpace, 0.0f, true);
                    break;
                default:
                    myStaticLayout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0.0f, true);
            }
            canvas.save();
            canvas.translate((float) drawX, (float) drawY);
            int rotateAngle = checkRotate(rotate);
            if (rotateAngle != 0) {
                canvas.rotate(rotateAngle, myStaticLayout.getWidth() / 2, myStaticLayout.getHeight() / 2);
            }
            //画StaticLayout
            myStaticLayout.draw(canvas);
            canvas.restore();
        } else {
            //计算文字长度
            int textWidth = (int) textPaint.measureText(text);

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            int textHeight = (int) (fm.bottom - fm.top);
            int textLength = text.length();

            //循环截取文字
            while (textWidth > width) {
                textLength -= 1;
                textWidth = (int) textPaint.measureText(text.substring(0, textLength));
            }

            switch (align) {
                case 0:
                    myStaticLayout = new StaticLayout(text.substring(0, textLength), textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0.0f, true);
                    break;
                case 1:
                    myStaticLayout = new StaticLayout(text.substring(0, textLength), textPaint, (int) width, Layout.Alignment.ALIGN_CENTER, lineSpace, 0.0f, true);
                    break;
                case 2:
                    myStaticLayout = new StaticLayout(text.substring(0, textLength), textPaint, (int) width, Layout.Alignment.ALIGN_OPPOSITE, lineSpace, 0.0f, true);
                    break;
                default:
                    myStaticLayout = new StaticLayout(text.substring(0, textLength), textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, lineSpace, 0.0f, true);
            }

            canvas.save();
            //画StaticLayout的开始位置，垂直居中
            if (textHeight < height) {
                canvas.translate((float) drawX, (float) (drawY + (height - textHeight) / 2));
            } else {
                canvas.translate((float) drawX, (float) drawY);
            }
            int rotateAngle = checkRotate(rotate);
            if (rotateAngle != 0) {
                canvas.rotate(rotateAngle, myStaticLayout.getWidth() / 2, myStaticLayout.getHeight() / 2);
            }
            //画StaticLayout
            myStaticLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Only the four right angles pass; 45 or -90 become 0, and the element is drawn unrotated.
     */
    private int checkRotate(int degrees) {
        if (degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270) {
            return degrees;
        }
        return 0;
    }

    /**
     * 判断当前传入的文字库的路径是否有文件
     *
     * @return true：有文件，false：无文件
     */
    private boolean isHasFontFamilyFile(String path) {
        // True only when the path is non-empty and names an existing file.
        boolean temp = false;
        if (!TextUtils.isEmpty(path) && path != null) {
            File file = new File(path);
            temp = file.exists();
        }
        return temp;
    }

    /**
     * 获取二维码标准宽度
     *
     * @param contents 二维码内容
     * @return 宽度，内容为空时返回-1
     */
    protected int getQrCodeStandardWidth(String contents) {
        // Returns -1 for null or empty content without calling EncodingUtils.
        if (contents == null || TextUtils.isEmpty(contents)) {
            return -1;
        }
        return EncodingUtils.getQrCodeStandardWidth(contents);
    }

    /**
     * 二维码
     *
     * @param contents 二维码内容
     * @param x        二维码起点x坐标
     * @param y        二维码起点y坐标
     * @param width    二维码容器宽
     * @param rotate   旋转角度
     */
    protected void drawQrCode(String contents,
                              final double x,
                              final double y,
                              double width,
                              int rotate) {
        // The QR code is generated square at width dots. A rotated code is turned as a bitmap
        // before it is drawn, so the canvas itself is never rotated here.
        if (width <= 0 || TextUtils.isEmpty(contents)) {
            return;
        }
        double drawX;
        double drawY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        width = mm2Pix(width);

        //二维码画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);

        Bitmap qrCode = generateQrCode(contents, width, checkRotate(rotate));
        if (qrCode != null) {
            canvas.drawBitmap(qrCode, (int) drawX, (int) drawY, textPaint);
        }
        canvas.save();
    }

    /**
     * 获取条形码标准宽度
     *
     * @param contents 条形码内容
     * @param type     条形码类型
     * @return 宽度，内容不合法时返回-1
     */
    protected int getBarCodeStandardWidth(String contents, int type) {
        // barcodeFormatCheck result 0 measures the content as given, 1 measures BarCodeUtils'
        // reformatted content, and any other result means invalid and returns -1.
        int formatCheck = BarCodeUtils.barcodeFormatCheck(type, contents);
        switch (formatCheck) {
            case 0:
                return EncodingUtils.getBarCodeStandardWidth(contents, type);
            case 1:
                contents = BarCodeUtils.barcodeContentFormat(type, contents);
                return EncodingUtils.getBarCodeStandardWidth(contents, type);
            default:
                return -1;
        }
    }

    /**
     * 条形码
     *
     * @param contents 条形码内容
     * @param type     条形码类型
     * @param x        条形码起点x坐标
     * @param y        条形码起点y坐标
     * @param width    条形码容器宽
     * @param height   条形码容器高
     * @param FontSize 文字尺寸
     * @param FontSite 文字显示位置
     * @param rotate   旋转角度
     */
    protected void drawBarCode(String contents,
                               int type,
                               final double x,
                               final double y,
                               double width,
                               double height,
                               final double FontSize,
                               int FontSite,
                               int rotate) {
        // The same check as getBarCodeStandardWidth picks raw or reformatted content; any other
        // check result draws nothing.
        if (height <= 0 || width <= 0) {
            return;
        }
        int formatCheck = BarCodeUtils.barcodeFormatCheck(type, contents);
        if (formatCheck == 0) {
            double drawX;
            double drawY;
            if (sLabelType == 2) {
                drawX = mm2Pix(x - sOffsetX2);
                drawY = mm2Pix(y - sOffsetY2);
            } else {
                drawX = mm2Pix(x - sOffsetX1);
                drawY = mm2Pix(y - sOffsetY1);
            }
            width = mm2Pix(width);
            height = mm2Pix(height);
            // Both box sides must be smaller than the page's longer side in dots. On a 72 × 40 mm
            // page (576 × 320 dots), a 600-dot-wide barcode is skipped.
            boolean isChecked = (sWidth >= sHeight && width < sWidth && height < sWidth) || (sWidth < sHeight && width < sHeight && height < sHeight);
            if (isChecked) {
                double fontSize = mm2Pix(FontSize);
                //条形码画笔
                Paint textPaint = new Paint();
                textPaint.setColor(Color.BLACK);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setAntiAlias(false);
                textPaint.setDither(false);
                rotate = checkRotate(rotate);
                // The text position is forced to 0 unless it is 0 or 1.
                FontSite = FontSite >= 0 && FontSite <= 1 ? FontSite : 0;
                Bitmap barCode = generateBarCode(contents, type, width, height, fontSize, FontSite);
                if (barCode != null) {
                    float line = barCode.getHeight();
                    canvas.save();
                    // The pivot is the box's horizontal centre and the generated bitmap's vertical
                    // centre, which can differ from the requested height.
                    canvas.rotate(rotate, (float) (drawX + (width / 2)), line / 2 + (float) drawY);
                    canvas.drawBitmap(barCode, (float) drawX, (float) drawY, textPaint);
                    canvas.restore();
                }
                canvas.save();
            }
        } else if (formatCheck == 1) {
            final String formattedContents = BarCodeUtils.barcodeContentFormat(type, contents);
            double drawX;
            double drawY;
            if (sLabelType == 2) {
                drawX = mm2Pix(x - sOffsetX2);
                drawY = mm2Pix(y - sOffsetY2);
            } else {
                drawX = mm2Pix(x - sOffsetX1);
                drawY = mm2Pix(y - sOffsetY1);
            }
            width = mm2Pix(width);
            height = mm2Pix(height);
            boolean isChecked = (sWidth >= sHeight && width < sWidth && height < sWidth) || (sWidth < sHeight && width < sHeight && height < sHeight);
            if (isChecked) {
                double fontSize = mm2Pix(FontSize);
                //条形码画笔
                Paint textPaint = new Paint();
                textPaint.setColor(Color.BLACK);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setAntiAlias(false);
                textPaint.setDither(false);
                rotate = checkRotate(rotate);
                FontSite = FontSite >= 0 && FontSite <= 1 ? FontSite : 0;
                Bitmap barCode = generateBarCode(formattedContents, type, width, height, fontSize, FontSite);
                if (barCode != null) {
                    float line = barCode.getHeight();
                    canvas.save();
                    canvas.rotate(rotate, (float) (drawX + (width / 2)), line / 2 + (float) drawY);
                    canvas.drawBitmap(barCode, (float) drawX, (float) drawY, textPaint);
                    canvas.restore();
                }
                canvas.save();
            }
        }
    }

    /**
     * 图片
     *
     * @param bitmap 图片内容
     * @param x      图片起点x坐标
     * @param y      图片起点y坐标
     * @param width  图片容器宽
     * @param height 图片容器高
     * @param rotate 旋转角度
     */
    protected void drawBitmap(Bitmap bitmap,
                              final double x,
                              final double y,
                              double width,
                              double height,
                              int rotate) {
        // Zero width and height draw the bitmap at its own size. One zero side scales it keeping
        // its proportions, and two set sides stretch it to the box.
        if (bitmap == null) {
            return;
        }
        double drawX;
        double drawY;

        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        canvas.save();
        rotate = checkRotate(rotate);
        if (width == 0 && height == 0) {//不缩放
            if (rotate != 0) {
                canvas.rotate(rotate, bitmap.getWidth() / 2 + (float) drawX, bitmap.getHeight() / 2 + (float) drawY);
            }
            canvas.drawBitmap(bitmap, (int) drawX, (int) drawY, null);
        } else {
            if (height != 0 && width == 0) {
                // Example: a 100x50 bitmap with a height of 25 px gives stretchWidth 100 x (25/50)
                // = 50.
                double stretchWidth = bitmap.getWidth() * (height / bitmap.getHeight());
                if (rotate != 0) {
                    canvas.rotate(rotate, (float) (stretchWidth / 2 + drawX), (float) (height / 2 + drawY));
                }
                Bitmap bitmapTemp = BitmapUtils.resizeImage(bitmap, (int) stretchWidth, (int) height);
                canvas.drawBitmap(bitmapTemp, (int) drawX, (int) drawY, null);
            } else if (height == 0 && width != 0) {
                // A 100 × 50 bitmap with a width of 200 dots gives stretchHeight 50 × (200 / 100)
                // = 100.
                double stretchHeight = bitmap.getHeight() * (width / bitmap.getWidth());
                if (rotate != 0) {
                    canvas.rotate(rotate, (float) (width / 2 + drawX), (float) (stretchHeight / 2 + drawY));
                }
                Bitmap bitmapTemp = BitmapUtils.resizeImage(bitmap, (int) width, (int) stretchHeight);
                canvas.drawBitmap(bitmapTemp, (int) drawX, (int) drawY, null);
            } else {
                if (rotate != 0) {
                    canvas.rotate(rotate, (float) (width / 2 + drawX), (float) (height / 2 + drawY));
                }
                Bitmap bitmapTemp = BitmapUtils.resizeImage(bitmap, (int) width, (int) height);
                canvas.drawBitmap(bitmapTemp, (int) drawX, (int) drawY, null);
            }
        }
        canvas.restore();
    }

    /**
     * 根据传入的字符串内容生成条形码
     *
     * @param content 条形码内容
     * @return 条形码的bitmap
     */
    private static Bitmap generateBarCode(String content, int type, double codeWidth, double codeHeight, double fontSize, int position) {
        // Sizes are truncated to whole dots before generation.
        return EncodingUtils.createBarcodeCode(content, type, (int) codeWidth, (int) codeHeight, fontSize, position);
    }

    /**
     * 根据传入的字符串内容生成二维码
     *
     * @param content 二维码内容
     * @return 二维码的bitmap
     */
    private static Bitmap generateQrCode(String content, double width, int rotate) {
        // With a right-angle rotation, createBitmap returns a bitmap sized for the turned image,
        // so a square code keeps its size.
        Bitmap bitmapQRCode = EncodingUtils.createQrCode(content, (int) width, null);
        if (rotate != 0) {
            Matrix m = new Matrix();
            m.setRotate(rotate);
            if (null != bitmapQRCode) {
                bitmapQRCode = Bitmap.createBitmap(bitmapQRCode, 0, 0, bitmapQRCode.getWidth(), bitmapQRCode.getHeight(), m, true);
            }
        }
        return bitmapQRCode;
    }

    /**
     * 画线
     *
     * @param x         直线起点x坐标
     * @param y         直线起点y坐标
     * @param endX      直线终点x坐标
     * @param endY      直线终点y坐标
     * @param width     线宽
     * @param rotate    旋转角度
     * @param offsetWay 是否按线宽偏移起点
     */
    protected void drawLine(double x,
                            double y,
                            double endX,
                            double endY,
                            double width,
                            int rotate,
                            boolean offsetWay) {
        // Each end is offset and converted like the other draw methods; rotation pivots on the
        // line's midpoint.
        double drawX;
        double drawY;
        double drawEndX;
        double drawEndY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
            drawEndX = mm2Pix(endX - sOffsetX2);
            drawEndY = mm2Pix(endY - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
            drawEndX = mm2Pix(endX - sOffsetX1);
            drawEndY = mm2Pix(endY - sOffsetY1);
        }
        // The line width is rounded up to whole dots, so 0.2 mm (1.6 dots) strokes 2 dots wide.
        double lineWidth = getLineWidth(mm2Pix(width));
        //线设置
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(false);
        textPaint.setStrokeWidth((float) lineWidth);
        textPaint.setDither(false);

        canvas.save();
        rotate = checkRotate(rotate);
        if (rotate != 0) {
            canvas.rotate(rotate, (float) ((drawX + drawEndX) / 2), (float) ((drawY + drawEndY) / 2));
            // With offsetWay, each right angle adds a fixed shift of half or one line width,
            // applied in the rotated frame.
            if (offsetWay && rotate == 90) {
                canvas.translate((float) (lineWidth / 2), -(float) (lineWidth / 2));
            } else if (offsetWay && rotate == 180) {
                canvas.translate(0, -(float) lineWidth);
            } else if (offsetWay && rotate == 270) {
                canvas.translate(-(float) (lineWidth / 2), -(float) (lineWidth / 2));
            }
        }
        // offsetWay moves the stroke down by half its width, so y marks the stroke's top edge. A 1
        // mm line (8 dots) at y = 10 dots is drawn through y = 14.
        if (offsetWay) {
            canvas.drawLine((float) drawX, (float) (lineWidth / 2 + drawY), (float) drawEndX, (float) (lineWidth / 2 + drawEndY), textPaint);
        } else {
            canvas.drawLine((float) drawX, (float) drawY, (float) drawEndX, (float) drawEndY, textPaint);
        }
        canvas.restore();
    }

    /**
     * 虚线
     *
     * @param x          直线起点x坐标
     * @param y          直线起点y坐标
     * @param endX       直线终点x坐标
     * @param endY       直线终点y坐标
     * @param blackWidth 实线段长度
     * @param whiteWidth 间隔长度
     * @param lineWidth  线宽
     * @param rotate     旋转角度
     * @param offsetWay  是否按线宽偏移起点
     */
    protected void drawLine(double x,
                            double y,
                            double endX,
                            double endY,
                            double blackWidth,
                            double whiteWidth,
                            double lineWidth,
                            int rotate,
                            boolean offsetWay) {
        double drawX;
        double drawY;
        double drawEndX;
        double drawEndY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
            drawEndX = mm2Pix(endX - sOffsetX2);
            drawEndY = mm2Pix(endY - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
            drawEndX = mm2Pix(endX - sOffsetX1);
            drawEndY = mm2Pix(endY - sOffsetY1);

        }
        // Dash and gap lengths are converted to dots but not rounded up like the line width.
        double blackWidth2 = mm2Pix(blackWidth);
        double whiteWidth2 = mm2Pix(whiteWidth);
        double lineWidth2 = getLineWidth(mm2Pix(lineWidth));
        //虚线画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(false);
        textPaint.setStrokeWidth((float) lineWidth2);
        textPaint.setDither(false);
        // Phase 0 makes the pattern start with a dash at the start point.
        textPaint.setPathEffect(new DashPathEffect(new float[]{(float) blackWidth2, (float) whiteWidth2}, 0));

        canvas.save();
        rotate = checkRotate(rotate);
        if (rotate != 0) {
            canvas.rotate(rotate, (float) ((drawX + drawEndX) / 2), (float) ((drawY + drawEndY) / 2));
            if (offsetWay && rotate == 90) {
                canvas.translate((float) (lineWidth2 / 2), -(float) (lineWidth2 / 2));
            } else if (offsetWay && rotate == 180) {
                canvas.translate(0, -(float) lineWidth2);
            } else if (offsetWay && rotate == 270) {
                canvas.translate(-(float) (lineWidth2 / 2), -(float) (lineWidth2 / 2));
            }
        }
        if (offsetWay) {
            canvas.drawLine((float) drawX, (float) (lineWidth2 / 2 + drawY), (float) drawEndX, (float) (lineWidth2 / 2 + drawEndY), textPaint);
        } else {
            canvas.drawLine((float) drawX, (float) drawY, (float) drawEndX, (float) drawEndY, textPaint);
        }
        canvas.restore();
    }

    /**
     * 矩形
     *
     * @param x         起点x坐标
     * @param y         起点y坐标
     * @param width     矩形宽度
     * @param height    矩形高度
     * @param lineWidth 线宽
     * @param rotate    旋转角度
     * @param fillType  填充方式 中空实心：0、1
     */
    protected void drawRectangle(double x,
                                 double y,
                                 double width,
                                 double height,
                                 double lineWidth,
                                 int rotate,
                                 int fillType) {
        // Boxes with no area are skipped before any conversion.
        if (height <= 0 || width <= 0) {
            return;
        }
        double drawX;
        double drawY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        double lineWidth2 = getLineWidth(mm2Pix(lineWidth));

        //矩形画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        // A fill type other than 0 or 1 becomes hollow. Type 1 uses FILL_AND_STROKE, so the stroke
        // also extends half the line width outside the box.
        fillType = fillType == 0 || fillType == 1 ? fillType : 0;
        if (fillType == 0)//中空
        {
            textPaint.setStyle(Paint.Style.STROKE);
        } else {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setStrokeWidth((float) lineWidth2);

        canvas.save();
        rotate = checkRotate(rotate);
        if (rotate != 0) {
            // Rotation pivots on the box centre, so the rectangle turns in place.
            canvas.rotate(rotate, (float) (drawX + (width / 2)), (float) (drawY + (height / 2)));
        }
        canvas.drawRect((float) drawX, (float) drawY, (float) (drawX + width), (float) (drawY + height), textPaint);
        canvas.restore();
    }

    /**
     * 虚线矩形
     *
     * @param x          矩形起点x坐标
     * @param y          矩形起点y坐标
     * @param width      矩形容器宽
     * @param height     矩形容器高
     * @param blackWidth 实线段长度
     * @param whiteWidth 间隔长度
     * @param lineWidth  线宽
     * @param rotate     旋转角度
     * @param fillType   填充方式 中空实心：0、1
     */
    protected void drawRectangle(double x,
                                 double y,
                                 double width,
                                 double height,
                                 double blackWidth,
                                 double whiteWidth,
                                 double lineWidth,
                                 int rotate,
                                 int fillType) {
        // Same as the solid rectangle, with the dash pattern applied to the outline.
        if (height <= 0 || width <= 0) {
            return;
        }
        double drawX;
        double drawY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        double blackWidth2 = mm2Pix(blackWidth);
        double whiteWidth2 = mm2Pix(whiteWidth);
        double lineWidth2 = getLineWidth(mm2Pix(lineWidth));

        //矩形画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        fillType = fillType == 0 || fillType == 1 ? fillType : 0;
        if (fillType == 0)//中空
        {
            textPaint.setStyle(Paint.Style.STROKE);
        } else {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setStrokeWidth((float) lineWidth2);
        textPaint.setPathEffect(new DashPathEffect(new float[]{(float) blackWidth2, (float) whiteWidth2}, 0));

        canvas.save();
        rotate = checkRotate(rotate);
        if (rotate != 0) {
            canvas.rotate(rotate, (float) (drawX + (width / 2)), (float) (drawY + (height / 2)));
        }
        canvas.drawRect((float) drawX, (float) drawY, (float) (drawX + width), (float) (drawY + height), textPaint);
        canvas.restore();
    }

    /**
     * 圆角矩形
     *
     * @param x         圆角矩形起点x坐标
     * @param y         圆角矩形起点y坐标
     * @param width     圆角矩形容器宽
     * @param height    圆角矩形容器高
     * @param radiusXy  圆角的半径值大小
     * @param lineWidth 线宽
     * @param rotate    旋转角度
     * @param fillType  填充方式 中空实心：0、1
     */
    protected void drawRoundRect(double x,
                                 double y,
                                 double width,
                                 double height,
                                 double radiusXy,
                                 double lineWidth,
                                 int rotate,
                                 int fillType) {
        // Here fillType is not clamped: any value other than 0 fills.
        if (height <= 0 || width <= 0) {
            return;
        }
        double drawX;
        double drawY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        double radiusXy2 = mm2Pix(radiusXy);
        double lineWidth2 = getLineWidth(mm2Pix(lineWidth));

        //矩形画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        if (fillType == 0)//中空
        {
            textPaint.setStyle(Paint.Style.STROKE);
        } else {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setStrokeWidth((float) lineWidth2);

        canvas.save();
        rotate = checkRotate(rotate);
        if (rotate != 0) {
            canvas.rotate(rotate, (float) (drawX + (width / 2)), (float) (drawY + (height / 2)));
        }
        // One radius is used for both corner axes, so corners are circular.
        canvas.drawRoundRect(new RectF((float) drawX, (float) drawY, (float) (drawX + width), (float) (drawY + height)), (float) radiusXy2, (float) radiusXy2, textPaint);
        canvas.restore();
    }

    /**
     * 虚线圆角矩形
     *
     * @param x          圆角矩形起点x坐标
     * @param y          圆角矩形起点y坐标
     * @param width      圆角矩形容器宽
     * @param height     圆角矩形容器高
     * @param radiusXy   圆角的半径值大小
     * @param blackWidth 实线段长度
     * @param whiteWidth 间隔长度
     * @param lineWidth  线宽
     * @param rotate     旋转角度
     * @param fillType   填充方式 中空实心：0、1
     */
    protected void drawRoundRect(double x,
                                 double y,
                                 double width,
                                 double height,
                                 double radiusXy,
                                 double blackWidth,
                                 double whiteWidth,
                                 double lineWidth,
                                 int rotate,
                                 int fillType) {
        // Same as the solid rounded rectangle, with a dash pattern on the outline.
        if (height <= 0 || width <= 0) {
            return;
        }
        double drawX;
        double drawY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        double radiusXy2 = mm2Pix(radiusXy);
        double blackWidth2 = mm2Pix(blackWidth);
        double whiteWidth2 = mm2Pix(whiteWidth);
        double lineWidth2 = getLineWidth(mm2Pix(lineWidth));

        //矩形画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        if (fillType == 0)//中空
        {
            textPaint.setStyle(Paint.Style.STROKE);
        } else {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setStrokeWidth((float) lineWidth2);
        textPaint.setPathEffect(new DashPathEffect(new float[]{(float) blackWidth2, (float) whiteWidth2}, 0));

        canvas.save();
        rotate = checkRotate(rotate);
        if (rotate != 0) {
            canvas.rotate(rotate, (float) (drawX + (width / 2)), (float) (drawY + (height / 2)));
        }
        canvas.drawRoundRect(new RectF((float) drawX, (float) drawY, (float) (drawX + width), (float) (drawY + height)), (float) radiusXy2, (float) radiusXy2, textPaint);
        canvas.restore();
    }

    /**
     * 圆
     *
     * @param x         圆心x坐标
     * @param y         圆心y坐标
     * @param radiusXy  圆的半径值大小
     * @param lineWidth 线宽
     * @param fillType  填充方式 中空实心：0、1
     */
    protected void drawCircle(double x,
                              double y,
                              double radiusXy,
                              double lineWidth,
                              int fillType) {
        // Circles are not rotated, and x and y give the centre, not a corner. Any non-zero
        // fillType fills.
        if (radiusXy <= 0) {
            return;
        }
        double drawX;
        double drawY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        radiusXy = mm2Pix(radiusXy);
        double lineWidth2 = getLineWidth(mm2Pix(lineWidth));
        //圆画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        if (fillType == 0)//中空
        {
            textPaint.setStyle(Paint.Style.STROKE);
        } else {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setStrokeWidth((float) lineWidth2);//边线宽度

        canvas.drawCircle((float) (drawX), (float) (drawY), (float) (radiusXy), textPaint);
        canvas.save();
    }

    /**
     * 虚线圆
     *
     * @param x          圆心x坐标
     * @param y          圆心y坐标
     * @param radiusXy   圆的半径值大小
     * @param blackWidth 实线段长度
     * @param whiteWidth 间隔长度
     * @param lineWidth  线宽
     * @param fillType   填充方式 中空实心：0、1
     */
    protected void drawCircle(double x,
                              double y,
                              double radiusXy,
                              double blackWidth,
                              double whiteWidth,
                              double lineWidth,
                              int fillType) {
        // Same as the solid circle, with a dash pattern applied to the outline.
        if (radiusXy <= 0) {
            return;
        }
        double drawX;
        double drawY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        radiusXy = mm2Pix(radiusXy);
        double blackWidth2 = mm2Pix(blackWidth);
        double whiteWidth2 = mm2Pix(whiteWidth);
        double lineWidth2 = getLineWidth(mm2Pix(lineWidth));
        //虚线圆画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        if (fillType == 0)//中空
        {
            textPaint.setStyle(Paint.Style.STROKE);
        } else {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setStrokeWidth((float) lineWidth2);//边线宽度
        textPaint.setPathEffect(new DashPathEffect(new float[]{(float) blackWidth2, (float) whiteWidth2}, 0));


        canvas.drawCircle((float) (drawX), (float) (drawY), (float) (radiusXy), textPaint);
        canvas.save();
    }

    /**
     * 椭圆
     *
     * @param x         椭圆外接矩形起点x坐标
     * @param y         椭圆外接矩形起点y坐标
     * @param width     椭圆外接矩形宽
     * @param height    椭圆外接矩形高
     * @param lineWidth 线宽
     * @param rotate    旋转角度
     * @param fillType  填充方式 中空实心：0、1
     */
    protected void drawOval(double x,
                            double y,
                            double width,
                            double height,
                            double lineWidth,
                            int rotate,
                            int fillType) {
        // x and y are the top-left corner of the bounding box, and rotation pivots on its centre.
        if (width <= 0 || height <= 0) {
            return;
        }
        double drawX;
        double drawY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        double lineWidth2 = getLineWidth(mm2Pix(lineWidth));
        //椭圆画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        if (fillType == 0)//中空
        {
            textPaint.setStyle(Paint.Style.STROKE);
        } else {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setStrokeWidth((float) lineWidth2);//边线宽度

        canvas.save();
        rotate = checkRotate(rotate);
        if (rotate != 0) {
            canvas.rotate(rotate, (float) (drawX + (width / 2)), (float) (drawY + (height / 2)));
        }
        canvas.drawOval(new RectF((float) drawX, (float) drawY, (float) (drawX + width), (float) (drawY + height)), textPaint);
        canvas.restore();
    }

    /**
     * 虚线椭圆
     *
     * @param x          椭圆外接矩形起点x坐标
     * @param y          椭圆外接矩形起点y坐标
     * @param width      椭圆外接矩形宽
     * @param height     椭圆外接矩形高
     * @param blackWidth 实线段长度
     * @param whiteWidth 间隔长度
     * @param lineWidth  线宽
     * @param rotate     旋转角度
     * @param fillType   填充方式 中空实心：0、1
     */
    protected void drawOval(double x,
                            double y,
                            double width,
                            double height,
                            double blackWidth,
                            double whiteWidth,
                            double lineWidth,
                            int rotate,
                            int fillType) {
        // Same as the solid oval, with a dash pattern applied to the outline.
        if (width <= 0 || height <= 0) {
            return;
        }
        double drawX;
        double drawY;
        if (sLabelType == 2) {
            drawX = mm2Pix(x - sOffsetX2);
            drawY = mm2Pix(y - sOffsetY2);
        } else {
            drawX = mm2Pix(x - sOffsetX1);
            drawY = mm2Pix(y - sOffsetY1);
        }
        width = mm2Pix(width);
        height = mm2Pix(height);
        double blackWidth2 = mm2Pix(blackWidth);
        double whiteWidth2 = mm2Pix(whiteWidth);
        double lineWidth2 = getLineWidth(mm2Pix(lineWidth));
        //虚线椭圆画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        if (fillType == 0)//中空
        {
            textPaint.setStyle(Paint.Style.STROKE);
        } else {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        textPaint.setAntiAlias(false);
        textPaint.setDither(false);
        textPaint.setStrokeWidth((float) lineWidth2);//边线宽度
        textPaint.setPathEffect(new DashPathEffect(new float[]{(float) blackWidth2, (float) whiteWidth2}, 0));

        canvas.save();
        rotate = checkRotate(rotate);
        if (rotate != 0) {
            canvas.rotate(rotate, (float) (drawX + (width / 2)), (float) (drawY + (height / 2)));
        }
        canvas.drawOval(new RectF((float) drawX, (float) drawY, (float) (drawX + width), (float) (drawY + height)), textPaint);
        canvas.restore();
    }

    // 公用函数

    /**
     * 有小数部分时向上取整
     *
     * @param lineWidth 线宽
     * @return 取整后的线宽
     */
    private double getLineWidth(double lineWidth) {
        // The 1e-10 tolerance leaves whole values unchanged while anything with a fraction rounds
        // up: 0.5 mm = 4.0 dots stays 4, and 0.3 mm gives 2.4000000000000004 dots, which becomes
        // 3.
        if (lineWidth - Math.floor(lineWidth) >= 0.0000000001) {
            return (int) lineWidth + 1;
        }
        return lineWidth;
    }

    /**
     * 打印预览
     *
     * @param position 页序号
     * @return Bitmap
     */
    protected Bitmap printPreview(int position) {
        // With no pages, returns a blank bitmap sized for the orientation. Otherwise it draws page
        // position onto a white sWidth × sHeight bitmap, turning it back by -sOrientation and
        // shifting it by the offsets × 8 dots. position must index an existing page.
        Bitmap bitmap;
        if (sPrintBitmaps.size() == 0) {
            if ((sOrientation == 0 || sOrientation == 180)) {
                // The empty case swaps the sides for 0 and 180, the reverse of the page-bitmap
                // case below.
                bitmap = Bitmap.createBitmap((int) sHeight, (int) sWidth, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap((int) sWidth, (int) sHeight, Bitmap.Config.ARGB_8888);
            }
        } else {
            bitmap = Bitmap.createBitmap((int) sWidth, (int) sHeight, Bitmap.Config.ARGB_8888);
            Bitmap tempBitmap = sPrintBitmaps.get(position);
            Canvas printerCanvas = new Canvas();
            printerCanvas.setBitmap(bitmap);
            printerCanvas.drawColor(Color.WHITE);
            printerCanvas.save();
            if (sLabelType == 2) {
                switch (sOrientation) {
                    case 0:
                        printerCanvas.translate((float) (sOffsetX2 * 8), (float) (sOffsetY2 * 8));
                        break;
                    case 90:
                        printerCanvas.rotate(-sOrientation, 0, 0);
                        // Rotating about the origin moves the image outside the bitmap.
                        // Translating by the image width (90) or height (270) in the rotated frame
                        // brings it back into view.
                        printerCanvas.translate(-tempBitmap.getWidth(), 0);
                        printerCanvas.translate((float) (-sOffsetY2 * 8), 0);
                        break;
                    case 180:
                        printerCanvas.rotate(-sOrientation, (float) (sWidth / 2), (float) (sHeight / 2));
                        printerCanvas.translate((float) (-sOffsetX2 * 8), (float) (-sOffsetY2 * 8));
                        break;
                    case 270:
                        printerCanvas.rotate(-sOrientation, 0, 0);
                        printerCanvas.translate(0, -tempBitmap.getHeight());
                        printerCanvas.translate((float) (sOffsetY2 * 8), 0);
                        break;
                }
            } else {
                switch (sOrientation) {
                    case 0:
                        printerCanvas.translate((float) (sOffsetX1 * 8), (float) (sOffsetY1 * 8));
                        break;
                    case 90:
                        printerCanvas.rotate(-sOrientation, 0, 0);
                        printerCanvas.translate(-tempBitmap.getWidth(), 0);
                        printerCanvas.translate((float) (-sOffsetY1 * 8), (float) (sOffsetX1 * 8));
                        break;
                    case 180:
                        printerCanvas.rotate(-sOrientation, (float) (sWidth / 2), (float) (sHeight / 2));
                        printerCanvas.translate((float) (-sOffsetX1 * 8), (float) (-sOffsetY1 * 8));
                        break;
                    case 270:
                        printerCanvas.rotate(-sOrientation, 0, 0);
                        printerCanvas.translate(0, -tempBitmap.getHeight());
                        printerCanvas.translate((float) (sOffsetY1 * 8), (float) (-sOffsetX1 * 8));
                        break;
                }
            }
            printerCanvas.drawBitmap(tempBitmap, 0, 0, null);
            printerCanvas.restore();
        }
        return bitmap;
    }

    /**
     * Needs startJob first for sPrintBitmaps and canvas; without them nothing happens. Clearing
     * the list means a commit only sees pages ended after this call.
     */
    protected void startPage() {
        if (sPrintBitmaps != null) {
            sPrintBitmaps.clear();
            if (sOrientation == 0 || sOrientation == 90 || sOrientation == 180 || sOrientation == 270) {
                if (sOrientation == 0 || sOrientation == 180) {
                    // The drawn side is capped at 576 dots (72 mm). For 90 and 270 the cap applies
                    // to the height, because endPage turns the page afterwards.
                    sPageBitmap = Bitmap.createBitmap((int) (sWidth > 576.0 ? 576.0 : sWidth), (int) sHeight, Bitmap.Config.ARGB_8888);
                } else {
                    sPageBitmap = Bitmap.createBitmap((int) sWidth, (int) (sHeight > 576.0 ? 576.0 : sHeight), Bitmap.Config.ARGB_8888);
                }
                canvas.setBitmap(sPageBitmap);
                canvas.drawColor(Color.WHITE);
            }
        }
    }

    protected void endPage() {
        if (sPageBitmap != null) {
            Bitmap bitmap = null;
            //按打印方向旋转
            if (sOrientation != 0) {
                Matrix m = new Matrix();
                m.setRotate(sOrientation);
                // A non-zero orientation stores a turned copy: 90 turns a 400 × 320 drawing into
                // 320 × 400. The source size is sWidth × sHeight, which startJob already caps at
                // or below 576 dots on the side startPage caps.
                bitmap = Bitmap.createBitmap(sPageBitmap, 0, 0, (int) sWidth, (int) sHeight, m, true);
            } else {
                bitmap = sPageBitmap;
            }
            sPrintBitmaps.add(bitmap);

            // Clearing it makes a second endPage without a new startPage a no-op.
            sPageBitmap = null;
        }
    }

    /**
     * 提交打印
     */
    protected boolean commitJob(int executeNum) {
        // printCopies adds executeNum as the clamp below sends it: 0 or negative counts send one
        // copy. isSetSuccess from startJob gates everything. The START_PRINT handshake runs only
        // for the first commit after startJob.
        boolean executeStatus = false;
        printCopies += Math.max(executeNum, 1);
        if (isSetSuccess) {
            if (isPrintFirstPage) {
                isPrintFirstPage = false;
                //提交打印前也判断一次
                boolean isConnect = isConnection();
                if (isConnect) {
                    byte[] data = new byte[20];
                    try {
                        data = repeatRequestAndTimeoutProcessing(data, Constant.START_PRINT);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    //返回允许开始打印
                    if (isContainData(data, Constant.ALLOW_START_PRINT)) {
                        // A count of 0 or less sends one copy, matching what printCopies recorded
                        // above.
                        if (executeNum <= 0) {
                            executeNum = 1;
                        }
                        //发送打印数据
                        if (sPrintBitmaps.size() != 0) {
                            // endPage has already turned 90 and 270 pages, so the encoded width is
                            // the page height and the encoded height is the page width.
                            if (sOrientation == 90 || sOrientation == 270) {
                                mCommitJobWidth = sHeight;
                                mCommitJobHeight = sWidth;
                            } else {
                                mCommitJobHeight = sHeight;
                                mCommitJobWidth = sWidth;
                            }
                            executeStatus = sendData(executeNum);
                        }
                    } else if (isContainData(data, Constant.REFUSE_START_PRINT)) {//拒绝开始打印

                    } else {
                        //异常处理
                        exceptionHandling(data);
                    }
                }
            } else {
                if (executeNum <= 0) {
                    executeNum = 1;
                }
                //发送打印数据
                if (sPrintBitmaps.size() != 0) {
                    if (sOrientation == 90 || sOrientation == 270) {
                        mCommitJobWidth = sHeight;
                        mCommitJobHeight = sWidth;
                    } else {
                        mCommitJobHeight = sHeight;
                        mCommitJobWidth = sWidth;
                    }
                    executeStatus = sendData(executeNum);
                }
            }
        }
        // endJob reads this flag; a commit without pages leaves it false.
        isPagePrintSuccess = executeStatus;
        return executeStatus;
    }

    protected boolean commitJob(int executeNum, JCAPI.PrintCallBack printCallBack) {
        boolean executeStatus = false;
        // The callback stays set after this call, so later one-argument commits and the progress
        // thread keep using it.
        mPrintCallBack = printCallBack;
        printCopies += Math.max(executeNum, 1);
        if (isSetSuccess) {
            if (isPrintFirstPage) {
                isPrintFirstPage = false;
                //提交打印前也判断一次
                boolean isConnect = isConnection();
                if (isConnect) {
                    byte[] data = new byte[20];
                    try {
                        data = repeatRequestAndTimeoutProcessing(data, Constant.START_PRINT);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    //返回允许开始打印
                    if (isContainData(data, Constant.ALLOW_START_PRINT)) {
                        if (executeNum <= 0) {
                            executeNum = 1;
                        }
                        //发送打印数据
                        if (sPrintBitmaps.size() != 0) {
                            if (sOrientation == 90 || sOrientation == 270) {
                                mCommitJobWidth = sHeight;
                                mCommitJobHeight = sWidth;
                            } else {
                                mCommitJobHeight = sHeight;
                                mCommitJobWidth = sWidth;
                            }
                            executeStatus = sendData(executeNum);
                        }
                    } else if (isContainData(data, Constant.REFUSE_START_PRINT)) {//拒绝开始打印

                    } else {
                        //异常处理
                        exceptionHandling(data);
                    }
                }
            } else {
                if (executeNum <= 0) {
                    executeNum = 1;
                }
                //发送打印数据
                if (sPrintBitmaps.size() != 0) {
                    if (sOrientation == 90 || sOrientation == 270) {
                        mCommitJobWidth = sHeight;
                        mCommitJobHeight = sWidth;
                    } else {
                        mCommitJobHeight = sHeight;
                        mCommitJobWidth = sWidth;
                    }
                    executeStatus = sendData(executeNum);
                }
            }
        }
        isPagePrintSuccess = executeStatus;
        return executeStatus;
    }

    /**
     * 开始打印任务：创建画布、初始化页面尺寸、设置标签纸类型与打印浓度
     *
     * @param pageWidth    页面宽
     * @param pageHeight   页面高
     * @param orientation  打印方向
     * @param labelType    标签纸类型
     * @param densityLevel 打印浓度
     */
    protected void startJob(double pageWidth, double pageHeight, int orientation, int labelType, int densityLevel) {
        // Resets the job: new canvas and page list, the first-page flag and the orientation; all
        // offsets become 0. Type 2 caps the constrained side at 12 mm (96 dots) and type 1 at 72
        // mm (576 dots). The capped side is the width for 0 and 180 and the height for 90 and 270.
        isPrintFirstPage = true;
        canvas = new Canvas();
        sOrientation = orientation;
        sPrintBitmaps = new ArrayList<>();

        // Type 2 stores the label type locally without sending it and resets printCopies, which
        // only its progress thread reads. Only the density is sent, and its result sets
        // isSetSuccess.
        if (sDeviceType == 2) {
            printCopies = 0;
            sLabelType = labelType;
            //宽不能太大 根据旋转角度来做切换
            if (sOrientation != 0 && sOrientation != 180) {
                sOffsetX1 = 0;
                sOffsetX2 = 0;
                sOffsetY1 = 0;
                sOffsetY2 = 0;
                sWidth = mm2Pix(pageWidth);
                if (pageHeight >= 12.0) {
                    sHeight = mm2Pix(12.0);
                } else {
                    sHeight = mm2Pix(pageHeight);
                }
            } else {
                sOffsetX1 = 0;
                sOffsetX2 = 0;
                sOffsetY1 = 0;
                sOffsetY2 = 0;
                if (pageWidth >= 12.0) {
                    sWidth = mm2Pix(12.0);
                } else {
                    sWidth = mm2Pix(pageWidth);
                }
                sHeight = mm2Pix(pageHeight);
            }
            isSetSuccess = setPrintDensity(densityLevel);
        } else {
            //宽不能太大 根据旋转角度来做切换
            switch (sOrientation) {
                case 0: {
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    // An 80 mm page width is capped to 576 dots; a 50 mm width gives 400.
                    if (pageWidth >= 72.0) {
                        sWidth = mm2Pix(72.0);
                    } else {
                        sWidth = mm2Pix(pageWidth);
                    }
                    sHeight = mm2Pix(pageHeight);
                    break;
                }
                case 90: {
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    sWidth = mm2Pix(pageWidth);
                    if (pageHeight >= 72.0) {
                        sHeight = mm2Pix(72.0);
                    } else {
                        sHeight = mm2Pix(pageHeight);
                    }
                    break;
                }
                case 180: {
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    if (pageWidth >= 72.0) {
                        sWidth = mm2Pix(72.0);
                    } else {
                        sWidth = mm2Pix(pageWidth);
                    }
                    sHeight = mm2Pix(pageHeight);
                    break;
                }
                case 270: {
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    sWidth = mm2Pix(pageWidth);
                    if (pageHeight >= 72.0) {
                        sHeight = mm2Pix(72.0);
                    } else {
                        sHeight = mm2Pix(pageHeight);
                    }
                    break;
                }
                default:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    if (pageWidth >= 72.0) {
                        sWidth = mm2Pix(72.0);
                    } else {
                        sWidth = mm2Pix(pageWidth);
                    }
                    sHeight = mm2Pix(pageHeight);
                    break;
            }
            // The label type is sent first; the density is sent only if that succeeds, because of
            // the short-circuit. sLabelType changes only when both succeed.
            boolean isSuccess = setLabelType(labelType);
            if (isSuccess && setPrintDensity(densityLevel)) {
                sLabelType = labelType;
                isSetSuccess = true;
            } else {
                isSetSuccess = false;
            }
        }
    }

    protected void startJob(double pageWidth, double pageHeight, int orientation, int labelType) {
        // Same geometry as the density overload but without sending density. Type 2 marks the
        // setup successful with no exchange at all.
        isPrintFirstPage = true;
        canvas = new Canvas();
        sOrientation = orientation;
        sPrintBitmaps = new ArrayList<>();

        if (sDeviceType == 2) {
            printCopies = 0;
            sLabelType = labelType;
            //宽不能太大 根据旋转角度来做切换
            if (sOrientation != 0 && sOrientation != 180) {
                sOffsetX1 = 0;
                sOffsetX2 = 0;
                sOffsetY1 = 0;
                sOffsetY2 = 0;
                sWidth = mm2Pix(pageWidth);
                if (pageHeight >= 12.0) {
                    sHeight = mm2Pix(12.0);
                } else {
                    sHeight = mm2Pix(pageHeight);
                }
            } else {
                sOffsetX1 = 0;
                sOffsetX2 = 0;
                sOffsetY1 = 0;
                sOffsetY2 = 0;
                if (pageWidth >= 12.0) {
                    sWidth = mm2Pix(12.0);
                } else {
                    sWidth = mm2Pix(pageWidth);
                }
                sHeight = mm2Pix(pageHeight);
            }
            isSetSuccess = true;
        } else {
            //宽不能太大 根据旋转角度来做切换
            switch (sOrientation) {
                case 0: {
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    if (pageWidth >= 72.0) {
                        sWidth = mm2Pix(72.0);
                    } else {
                        sWidth = mm2Pix(pageWidth);
                    }
                    sHeight = mm2Pix(pageHeight);
                    break;
                }
                case 90: {
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    sWidth = mm2Pix(pageWidth);
                    if (pageHeight >= 72.0) {
                        sHeight = mm2Pix(72.0);
                    } else {
                        sHeight = mm2Pix(pageHeight);
                    }
                    break;
                }
                case 180: {
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    if (pageWidth >= 72.0) {
                        sWidth = mm2Pix(72.0);
                    } else {
                        sWidth = mm2Pix(pageWidth);
                    }
                    sHeight = mm2Pix(pageHeight);
                    break;
                }
                case 270: {
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    sWidth = mm2Pix(pageWidth);
                    if (pageHeight >= 72.0) {
                        sHeight = mm2Pix(72.0);
                    } else {
                        sHeight = mm2Pix(pageHeight);
                    }
                    break;
                }
                default:
                    sOffsetX1 = 0;
                    sOffsetX2 = 0;
                    sOffsetY1 = 0;
                    sOffsetY2 = 0;
                    if (pageWidth >= 72.0) {
                        sWidth = mm2Pix(72.0);
                    } else {
                        sWidth = mm2Pix(pageWidth);
                    }
                    sHeight = mm2Pix(pageHeight);
                    break;
            }
            // Type 1 succeeds only if the printer confirms the label type, and only then is it
            // stored.
            boolean isSuccess = setLabelType(labelType);
            if (isSuccess) {
                sLabelType = labelType;
                isSetSuccess = true;
            } else {
                isSetSuccess = false;
            }
        }
    }

    /**
     * The cancel flag is set only when a progress thread exists, and that thread is let end
     * before the printer is asked, so its reads take no reply meant here. Type 2 sends
     * CANCEL_PRINT_JOB up to 5 times and, once cancelling is allowed, calls isConnection to
     * refresh state. Other types return false when a link exists, and true when there is no
     * socket or streams.
     */
    protected boolean cancelJob() {
        // Starts true, so with no progress thread and no socket or streams the cancel reports
        // success without talking to the printer.
        boolean executeStatus = true;
        if (mReceivePrintTimesDataThread != null) {
            isCancelJob = true;
            waitReceivePrintTimesDataThread();
        }
        if (mBluetoothSocket != null && mOutputStream != null && mInputStream != null) {
            if (sDeviceType == 2) {
                try {
                    byte[] data = new byte[20];
                    executeStatus = false;
                    for (int i1 = 0; i1 < REPEAT_REQUEST_COUNTS; i1++) {
                        data = clearCatch(data);
                        boolean hasReply = false;
                        mOutputStream.write(Constant.CANCEL_PRINT_JOB);
                        for (int i2 = 0; i2 < TIME_OUT; i2++) {
                            if (mInputStream.available() > 0) {
                                hasReply = true;
                                break;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (hasReply) {
                            mInputStream.read(data);
                            executeStatus = isContainData(data, Constant.ALLOW_CANCEL_PRINT_JOB);
                            // 允许取消则结束流程
                            if (executeStatus) {
                                isConnection();
                                break;
                            }
                            // A reply that does not allow cancelling waits 500 ms before the
                            // command is resent.
                            Thread.sleep(500);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    executeStatus = false;
                }
            } else {
                executeStatus = false;
            }
        }
        return executeStatus;
    }

    /**
     * Print end is sent only when connected, and the result also requires the last commitJob to
     * have succeeded. A progress thread still waiting for copy counts ends first, so the two do
     * not read the same replies.
     */
    protected boolean endJob() {
        boolean executeStatus = false;
        waitReceivePrintTimesDataThread();
        try {
            if (isConnection()) {
                executeStatus = checkResponseData(2);
            }
            executeStatus = executeStatus && isPagePrintSuccess;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return executeStatus;
    }

    /**
     * Waits for the progress thread to end; called from that thread itself (a print callback) it
     * returns at once.
     */
    private void waitReceivePrintTimesDataThread() {
        if (mReceivePrintTimesDataThread != null && mReceivePrintTimesDataThread != Thread.currentThread()) {
            try {
                mReceivePrintTimesDataThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 8 dots per millimetre: 50 mm gives 400 dots, and 72 mm gives the 576-dot cap used by
     * startJob and startPage.
     */
    private double mm2Pix(double size) {
        return 8.0 * size;
    }

}
