/*
 * Runs a parcel reweigh screen: the operator enters or scans a waybill number, an optional second
 * number, an item count and a weight, and confirming posts them as one JSON request whose API name
 * depends on the chosen source. Weight can also come from a paired Bluetooth scale: onCreate picks
 * a bonded device by name prefix, ConnectThread opens an RFCOMM socket, and a reader thread passes
 * raw chunks through a Handler to the UI thread, which parses them into the weight field. A
 * successful reweight stores the returned record id in miID, which DoPrintLabel uses to fetch the
 * record, fill the shared label data and print it. Checkbox and source choices are read from
 * preferences in onCreate and written back in DoBack.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RecReweightActivity extends Activity implements View.OnFocusChangeListener {

    public TextView mMessView;
    public EditText mTxtNumView;
    public EditText mTxtNoView;
    public EditText mTxtWeightView;
    public EditText mTxtItemView;
    public CheckBox mChkWeight;
    public CheckBox mHasWeight;
    public Button mBtnScan;
    public RadioGroup mRgFrom;
    public Button mBtnPrintLabel;

    public CheckBox mChkNo;
    public CheckBox mChkPrice;
    public CheckBox mChkEmskindc;
    public CheckBox mChkIgnore;

    /**
     * Holds the most recent JSON request body built by either task; each request overwrites it.
     */
    public String mDebug = "@";
    /**
     * Non-null while a reweight request is in flight; TryClear and TryConfirm do nothing until
     * onPostExecute or onCancelled sets it back to null.
     */
    private RecReweightTask mRecReweightTask = null;

    /**
     * Preference keys: each B_ key and HAS_WEIGHT store 1 or 0 for a checkbox, and I_FROM stores
     * 0, 1 or 2 for the source radio button, the same values TryConfirm computes as iFrom.
     */
    public static final String REWEIGHT_B_NO = "REWEIGHT_B_NO";
    public static final String REWEIGHT_B_PRICE = "REWEIGHT_B_PRICE";
    public static final String REWEIGHT_B_EMSKINDC = "REWEIGHT_B_EMSKINDC";
    public static final String REWEIGHT_B_IGNORE = "REWEIGHT_B_IGNORE";
    public static final String REWEIGHT_B_WEIGHT = "REWEIGHT_B_WEIGHT";
    public static final String REWEIGHT_HAS_WEIGHT = "REWEIGHT_HAS_WEIGHT";
    public static final String REWEIGHT_I_FROM = "REWEIGHT_I_FROM";

    /**
     * Record id from the last successful reweight or label query, reset to 0 by TryClear;
     * DoPrintLabel runs only while it is above 0.
     */
    public int miID = 0;
    /**
     * Item count sent by RecReweightTask; TryConfirm sets it just before starting the task, and it
     * can't change while the task runs because TryConfirm returns early then.
     */
    public int miItem = 1;

    public Intent mIt;

    BluetoothSocket mSocket = null;
    String mBluetoothMac = null;
    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothDevice mBluetoothDevice = null;
    /**
     * Set by ConnectThread; connected turns true only after a socket connect succeeds.
     */
    boolean connecting = false;
    boolean connected = false;

    ConnectThread mBluetoothThread = null;
    InputStream inputStream = null;
    /**
     * Keeps the scale reader loop going; it becomes true only once an input stream has been taken
     * from the socket.
     */
    private boolean mIsRunning = false;
    /**
     * Scale text gathered across reads until it parses into a weight.
     */
    private StringBuffer sBuffer = new StringBuffer();
    private ScaleData mScaleData = new ScaleData();
    private QueryRecTask mQueryRecTask = null;
    /**
     * Marks a parse in progress in the Handler so a new parse is not begun while one is marked as
     * running.
     */
    private boolean mbParseWeight = false;

    /**
     * Field that setDefaultFocus clears and focuses; validation and task results point it at the
     * field the operator should fill next.
     */
    public EditText mDefaultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec_reweight);

        mMessView = (TextView) findViewById(R.id.txt_mess);
        mTxtNumView = (EditText) findViewById(R.id.edt_num);
        mTxtNoView = (EditText) findViewById(R.id.edt_no);
        mTxtWeightView = (EditText) findViewById(R.id.edt_weight);
        mChkWeight = (CheckBox) findViewById(R.id.chk_weight);
        mHasWeight = (CheckBox) findViewById(R.id.has_weight);
        mBtnScan = (Button) findViewById(R.id.btn_scan);
        mRgFrom = (RadioGroup) findViewById(R.id.rg_from);
        // rdo_recpre is the default source, which maps to iFrom 0 and the Pre variant of the
        // reweight API.
        mRgFrom.check(R.id.rdo_recpre);
        mBtnPrintLabel = (Button) findViewById(R.id.btn_print_label);

        mTxtNumView.setOnFocusChangeListener(this);
        mTxtNoView.setOnFocusChangeListener(this);
        mTxtItemView = (EditText) findViewById(R.id.edt_item);

        mDefaultView = mTxtNumView;

        if (xData.getHasScanner()) {
            mBtnScan.setVisibility(View.GONE);
        }

        mChkNo = (CheckBox) findViewById(R.id.chk_no);
        mChkPrice = (CheckBox) findViewById(R.id.chk_price);
        mChkEmskindc = (CheckBox) findViewById(R.id.chk_emskindc);
        mChkIgnore = (CheckBox) findViewById(R.id.chk_ignore);

        // The ignore box starts checked; a stored preference below may still clear it.
        mChkIgnore.setChecked(true);

        // A saved value is applied only when it is 0 or more, so a negative value keeps the layout
        // state; 1 checks the box and any other non-negative value unchecks it.
        int x = PrefsMgr.getInteger(this, REWEIGHT_B_NO);
        if (x >= 0) {
            mChkNo.setChecked(1 == x);
        }

        x = PrefsMgr.getInteger(this, REWEIGHT_B_PRICE);
        if (x >= 0) {
            mChkPrice.setChecked(1 == x);
        }

        x = PrefsMgr.getInteger(this, REWEIGHT_B_EMSKINDC);
        if (x >= 0) {
            mChkEmskindc.setChecked(1 == x);
        }

        // Only 1 and 2 change the source; 0 or any other value keeps rdo_recpre.
        x = PrefsMgr.getInteger(this, REWEIGHT_I_FROM);
        if (x == 1) {
            mRgFrom.check(R.id.rdo_rec);
        } else if (x == 2) {
            mRgFrom.check(R.id.rdo_rectrans);
        }

        x = PrefsMgr.getInteger(this, REWEIGHT_B_IGNORE);
        if (x >= 0) {
            mChkIgnore.setChecked(1 == x);
        }

        x = PrefsMgr.getInteger(this, REWEIGHT_B_WEIGHT);
        if (x >= 0) {
            mChkWeight.setChecked(1 == x);
        }

        x = PrefsMgr.getInteger(this, REWEIGHT_HAS_WEIGHT);
        if (x >= 0) {
            mHasWeight.setChecked(1 == x);
        }

        xView.setPicViewFocusChanged(findViewById(R.id.btn_close));
        mIt = getIntent();

        // The form is reset before the scale connects, leaving the item field at 1 and focus in
        // the number field.
        TryClear();

        // getDefaultAdapter returns null on a device without Bluetooth, and then no scale
        // connection is tried.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            // GetBtMac fills mBluetoothMac; when no bonded device name matches it stays null and
            // no connect thread starts.
            GetBtMac();
            if (mBluetoothMac != null) {
                mBluetoothThread = new ConnectThread(mBluetoothMac);
                mBluetoothThread.start();
            }
        }

        // The shared label data starts with id 0 each time this screen is created.
        xData.mzLabelData.setId(0);
        if (!MainActivity.isPrinterOk()) {
            mBtnPrintLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the clear-and-focus onto the UI thread from a short-lived thread, so it runs after the
     * UI work in progress, such as the rest of a focus change or a task result handler. Clearing
     * is part of the step: when mDefaultView is the weight field, a rejected weight is wiped so it
     * can be typed again.
     */
    public void setDefaultFocus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDefaultView.setError(null);
                        mDefaultView.setText("");
                        mDefaultView.requestFocus();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // The task is moved to the back instead of finishing, so the activity and its Bluetooth
        // connection stay alive; only DoBack saves options, and the socket is closed by DoBack or
        // when the screen is destroyed.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // The scale socket is closed however the screen ends, not only through DoBack.
        if (mBluetoothThread != null) {
            mBluetoothThread.cancel();
        }
        super.onDestroy();
    }

    /**
     * Starts a scan restricted to 1D barcodes with a custom capture activity; the result comes
     * back through onActivityResult.
     */
    public void DoScan(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("扫描条形码");
        integrator.setCameraId(0);  // Use a specific camera of the device
        integrator.setBeepEnabled(false);
        //整条码图片
        integrator.setBarcodeImageEnabled(true);

        integrator.setCaptureActivity(ScanActivity.class);
        integrator.initiateScan();
    }

    /**
     * Saves each checkbox as 1 or 0 and the source as 0, 1 or 2, the encodings onCreate reads
     * back, then closes the scale socket and finishes the screen.
     */
    public void DoBack(View v) {
        int x = 0;
        if (mChkNo.isChecked()) {
            x = 1;
        }
        PrefsMgr.setInteger(this, REWEIGHT_B_NO, x);

        x = 0;
        if (mChkPrice.isChecked()) {
            x = 1;
        }
        PrefsMgr.setInteger(this, REWEIGHT_B_PRICE, x);

        x = 0;
        if (mChkEmskindc.isChecked()) {
            x = 1;
        }
        PrefsMgr.setInteger(this, REWEIGHT_B_EMSKINDC, x);

        x = 0;
        if (mRgFrom.getCheckedRadioButtonId() == R.id.rdo_rec) {
            x = 1;
        } else if (mRgFrom.getCheckedRadioButtonId() == R.id.rdo_rectrans) {
            x = 2;
        }
        PrefsMgr.setInteger(this, REWEIGHT_I_FROM, x);

        x = 0;
        if (mChkIgnore.isChecked()) {
            x = 1;
        }
        PrefsMgr.setInteger(this, REWEIGHT_B_IGNORE, x);

        x = 0;
        if (mChkWeight.isChecked()) {
            x = 1;
        }
        PrefsMgr.setInteger(this, REWEIGHT_B_WEIGHT, x);

        x = 0;
        if (mHasWeight.isChecked()) {
            x = 1;
        }
        PrefsMgr.setInteger(this, REWEIGHT_HAS_WEIGHT, x);

        if (mBluetoothThread != null) {
            mBluetoothThread.cancel();
        }
        finish();
    }

    /**
     * Leaving the number or second-number field triggers a confirm only once the number has 6 or
     * more characters, while TryConfirm itself accepts 5; so a 5-character number can be sent with
     * the confirm button but not by leaving the field.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (v.getId() == R.id.edt_num|| v.getId() == R.id.edt_no) {
                String cNum = mTxtNumView.getText().toString();
                if (cNum.length() >= 6) {
                    TryConfirm();
                }
            }
        }
    }

    /**
     * Resets the form for the next parcel unless a reweight is in flight. The number field is not
     * emptied here directly; setDefaultFocus empties it because mDefaultView is set to it. The
     * weight is kept when chk_weight is checked.
     */
    public void TryClear() {
        if (mRecReweightTask == null) {
            miID = 0;
            mTxtNumView.setError(null);
            mTxtNoView.setError(null);
            mTxtWeightView.setError(null);
            mTxtItemView.setError(null);

            mTxtNoView.setText("");
            mMessView.setText("");
            mTxtItemView.setText("1");
            if (!mChkWeight.isChecked()) {
                mTxtWeightView.setText("");
            }
            mDefaultView = mTxtNumView;

            setDefaultFocus();
        }
    }

    public void DoClear(View v) {
        TryClear();
    }

    public void DoConfirm(View v) {
        TryConfirm();
    }

    /**
     * Reads the form, validates it and starts a single RecReweightTask; while one is pending the
     * call does nothing.
     */
    private synchronized void TryConfirm() {
        if (mRecReweightTask == null) {
            mTxtNumView.setError(null);
            mTxtNoView.setError(null);
            mTxtWeightView.setError(null);

            // Store values at the time of the confirm attempt.
            String cNum = mTxtNumView.getText().toString();
            String cNo = mTxtNoView.getText().toString();
            double fWeight = 0;

            // Text that is no number, such as a lone ".", counts as 0 like an empty field.
            String ss = mTxtWeightView.getText().toString();
            if (ss.length() > 0) {
                fWeight = xParser.String2Double(ss);
            }

            miItem = 1;
            ss = mTxtItemView.getText().toString();
            if (ss.length() > 0) {
                miItem = xParser.String2Int(ss);
            }
            // The item count is clamped to at least 1; "0", "-3" or text that is no int (a lone
            // "-", or one too large) becomes 1.
            if (miItem < 1) {
                miItem = 1;
            }

            boolean cancel = false;

            // Checks run in order and only the first failing one reports; a number shorter than 5
            // characters sends focus back to the number field.
            if (cNum.length() < 5) {
                mDefaultView = mTxtNumView;
                cancel = true;
                Toast.makeText(this, "运单号错!", Toast.LENGTH_SHORT).show();
            } else if (fWeight < 0.001) {
                if (mHasWeight.isChecked()) {
                    if (!mChkWeight.isChecked()) {
                        mDefaultView = mTxtWeightView;
                    }
                    cancel = true;
                    Toast.makeText(this, "重量不得为0!", Toast.LENGTH_SHORT).show();
                }
            } else if (fWeight > 99999) {
                if (!mChkWeight.isChecked()) {
                    mDefaultView = mTxtWeightView;
                }
                cancel = true;
                Toast.makeText(this, "重量太大!", Toast.LENGTH_SHORT).show();
            }

            // Options and source are read even when a check failed, but are used only when the
            // task starts; iFrom is 0 for rdo_recpre, 1 for rdo_rec and 2 for rdo_rectrans.
            boolean bNo = mChkNo.isChecked();
            boolean bPrice = mChkPrice.isChecked();
            boolean bEmskindc = mChkEmskindc.isChecked();
            int iFrom = 0;
            if (mRgFrom.getCheckedRadioButtonId() == R.id.rdo_rec) {
                iFrom = 1;
            } else if (mRgFrom.getCheckedRadioButtonId() == R.id.rdo_rectrans) {
                iFrom = 2;
            }

            if (cancel) {
                setDefaultFocus();
            } else {
                // The soft keyboard is hidden before the request goes out.
                xTool.HideInputForm(this);
                mRecReweightTask = new RecReweightTask(cNum, cNo, fWeight, iFrom, bNo, bPrice, bEmskindc);
                mRecReweightTask.execute((Void) null);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null for a result that is not the scanner's, so such results
        // fall through. Null contents mean the scan was cancelled; a code shorter than 6
        // characters is dropped without a message, and a longer one replaces the number field and
        // is confirmed at once.
        if (requestCode > 1) {
            final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                String s = result.getContents();
                if (s == null) {
                    Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
                } else {
                    if (s.length() >= 6) {
                        mTxtNumView.setText(s);
                        TryConfirm();
                    }
                }
            }
        }
    }

    /**
     * Picks the first bonded device, in the set's iteration order, whose trimmed name starts with
     * a known prefix, stores its address in mBluetoothMac and passes it to xData.setScale with a
     * kind from 0 to 3 for each prefix group. Devices with a null name are skipped. An SH name
     * needs at least 6 characters, so SH1234 matches while SH12 is passed over, and a matching SH
     * name is also shown in a toast.
     */
    private String GetBtMac() {
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        String str = "";
        if (devices.size() > 0) {
            BluetoothDevice bluetoothDevice;
            for (Iterator<BluetoothDevice> iterator = devices.iterator(); iterator.hasNext(); ) {
                bluetoothDevice = iterator.next();
                str = bluetoothDevice.getName();
                if (str == null) continue;

                str = str.trim();
                if (str.indexOf("Kunhong") == 0 || str.indexOf("HC-06") == 0) {
                    xData.setScale(bluetoothDevice.getAddress(), 0);

                    mBluetoothMac = bluetoothDevice.getAddress();
                    break;
                } else if (str.indexOf("FR-") == 0 || str.indexOf("TH42") == 0) {
                    mBluetoothMac = bluetoothDevice.getAddress();
                    xData.setScale(mBluetoothMac, 1);
                    break;
                } else if (str.indexOf("SH") == 0 && str.length() >= 6) {
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                    mBluetoothMac = bluetoothDevice.getAddress();
                    xData.setScale(mBluetoothMac, 2);
                    break;
                } else if (str.indexOf("ANDZ") == 0) {
                    mBluetoothMac = bluetoothDevice.getAddress();
                    xData.setScale(mBluetoothMac, 3);
                    break;
                } else {
                    continue;
                }
            }
        }
        return str;
    }

    private void initSocket() {
        BluetoothSocket temp = null;
        try {
            Method m = mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            temp = (BluetoothSocket) m.invoke(mBluetoothDevice, 1);
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e2) {
            e2.printStackTrace();
        } catch (IllegalArgumentException e3) {
            e3.printStackTrace();
        } catch (IllegalAccessException e4) {
            e4.printStackTrace();
        } catch (InvocationTargetException e5) {
            e5.printStackTrace();
        }
        mSocket = temp;
    }

    /**
     * Connects to the scale at macAddress off the UI thread, retrying on failure, and starts the
     * reader once connected.
     */
    private class ConnectThread extends Thread {
        String macAddress = "";

        public ConnectThread(String mac) {
            macAddress = mac;
        }

        @Override
        public void run() {
            connecting = true;
            connected = false;
            int connectTries = 0;
            //获得对应MAC地址的蓝牙设备
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(macAddress);
            // Discovery is stopped first, since a running discovery slows an RFCOMM connect.
            mBluetoothAdapter.cancelDiscovery();

            if (mBluetoothDevice != null) {
                try {
                    // If making the socket fails, mSocket stays as it was, null on a first run,
                    // and the retry loop below does not start.
                    mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(xData.mBluetoothUuid);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //尝试创建一个可靠的连接
            while (!connected && (connectTries <= 10) && mSocket != null) {
                try {
                    mSocket.connect();
                    connected = true;
                } catch (IOException e) {
                    connectTries++;
                    connected = false;
                    // A closed socket can't connect again, so the next try gets a new one. If
                    // cancel() has already cleared the socket, the null ends the loop.
                    try {
                        mSocket.close();
                        mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(xData.mBluetoothUuid);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } finally {
                    // connecting drops to false after the first attempt whether it succeeded or
                    // not, while connected turns true only on success.
                    connecting = false;
                }
            }
            // The reader thread starts only after a connection exists; startScaleReader reads from
            // mSocket.
            if (connected) {
                startScaleReader();
            }
        }

        /**
         * The catch takes any Exception, so a null socket (never made, or already cancelled) is
         * absorbed. Closing the socket makes the blocking read in the reader thread throw and end.
         */
        public void cancel() {
            try {
                mSocket.close();
                mSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                connecting = false;
            }
        }
    }

    /**
     * A Handler built with no looper argument runs on the thread that creates it, here the UI
     * thread during activity construction, so the weight field can be written from handleMessage.
     */
    Handler mHandlersBalance = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Each chunk is the whole 64-byte read buffer decoded to text; trim strips the
                    // trailing zero bytes, which decode to characters below space, and spaces at
                    // the ends, and any newlines inside are removed.
                    String result = String.valueOf(msg.obj).trim().replace("\n", "");
                    if (result != null && !"".equals(result)) {
                        sBuffer.append(result);
                        // Parsing starts once 8 or more characters are gathered; chunks of 5 and 4
                        // characters give 9, so the first parse follows the second chunk. On
                        // success the weight is shown and the buffer emptied; on failure the text
                        // stays and the next chunk is appended before trying again.
                        if (sBuffer.length() >= 8 && !mbParseWeight) {
                            mbParseWeight = true;
                            String myResult = sBuffer.toString();
                            if (xData.parseWeight(myResult, mScaleData)) {
                                mTxtWeightView.setText(Double.toString(mScaleData.fWeight));
                                sBuffer.setLength(0);
                            }
                            mbParseWeight = false;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Reads the connected socket in a loop on its own thread and forwards each non-empty read to
     * mHandlersBalance as message 1. When mSocket is null at the start, mIsRunning stays false and
     * the thread ends at once. Each read blocks until data arrives, and an IOException leaves the
     * loop.
     */
    private void startScaleReader() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSocket != null) {
                        inputStream = mSocket.getInputStream();
                        mIsRunning = true;
                    }
                    while (mIsRunning) {
                        byte[] buffer = new byte[64];
                        if (inputStream != null && inputStream.read(buffer) > 0 && mIsRunning) {
                            Message msg = mHandlersBalance.obtainMessage();
                            msg.what = 1;
                            msg.obj = new String(buffer);
                            mHandlersBalance.sendMessage(msg);
                            Arrays.fill(buffer, (byte) 0);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Needs a record id from a finished reweight; a tap while a query is running does nothing.
     */
    public void DoPrintLabel(View v) {
        if (mQueryRecTask == null && miID > 0) {
            mQueryRecTask = new QueryRecTask();
            mQueryRecTask.execute((Void) null);
        }
    }

    /**
     * Fetches record miID from the server and, on success, copies its fields into
     * xData.mzLabelData and asks MainActivity to print.
     */
    public class QueryRecTask extends AsyncTask<Void, Void, JSONObject> {
        QueryRecTask() {
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();

            String s = xTool.MadeJsonHead("pdaRecInfo", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonInt("iqrID", miID, true);
            String s2 = xTool.MadeJsonBool("bTrackInfo", false, false);

            // The body is the head, iqrID and bTrackInfo; the last field before the closing brace
            // passes false, as fWeight does in RecReweightTask.
            mDebug = s + s1 + s2 + "}";
            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            mQueryRecTask = null;
            int iRet = 0;
            // org.json getters throw JSONException for a missing key, so a reply lacking any field
            // read here goes to the same handler as a null reply, and the label data may then be
            // only partly filled.
            try {
                if (jsonObject != null) {
                    iRet = jsonObject.getInt("ReturnValue");

                    // A ReturnValue of 0 or less is a refusal, carrying its reason in cMess.
                    if (iRet <= 0) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                        String sMess = jsonObject.getString("cMess");

                        sMess = xData.parseMess(sMess);
                        Toast.makeText(RecReweightActivity.this, sMess, Toast.LENGTH_LONG).show();
                    } else {
                        String ss = "Client:" + jsonObject.getString("cUnitName");
                        ss += "\nAc&ID:";
                        ss += jsonObject.getString("cAccount");
                        ss += "[";
                        ss += Integer.toString(jsonObject.getInt("icID"));
                        ss += "]";

                        // miID is replaced by irID from the reply, and the label data gets the
                        // same id.
                        miID = jsonObject.getInt("irID");
                        xData.mzLabelData.setId(miID);
                        xData.mzLabelData.iItem = jsonObject.getInt("iItem");

                        xData.mzLabelData.sNum = jsonObject.getString("cNum");
                        xData.mzLabelData.sNo = jsonObject.getString("cNo");
                        xData.mzLabelData.fWeight = jsonObject.getDouble("fWeight");
                        xData.mzLabelData.sEmsKind = jsonObject.getString("cEmsKind");
                        xData.mzLabelData.sDes = jsonObject.getString("cDes");
                        xData.mzLabelData.sReceiver = jsonObject.getString("cReceiver");
                        xData.mzLabelData.sPhone = jsonObject.getString("cRPhone");
                        xData.mzLabelData.setAddr(jsonObject.getString("cRAddr"), xPrinter.miAddrLen);
                        xData.mzLabelData.setMemo(jsonObject.getString("cMemo"), xPrinter.miAddrLen);
                        xData.mzLabelData.fAmount = jsonObject.getDouble("fAmount");

                        xData.mzLabelData.sSender = jsonObject.getString("cSender");
                        xData.mzLabelData.sSPhone = jsonObject.getString("cSPhone");
                        xData.mzLabelData.sGoods = jsonObject.getString("cGoods");
                        xData.mzLabelData.sMark = jsonObject.getString("cMark");

                        // Printing is requested only while a MainActivity object is available.
                        if (MainActivity.getObj() != null) {
                            MainActivity.getObj().doPrintTab(2);
                        }
                    }
                } else {
                    throw new org.json.JSONException("no data available");
                }
            } catch (org.json.JSONException e) {
                // A failed query plays the stop sound, shows a toast and then a dialog whose
                // button only dismisses it.
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);

                Toast.makeText(RecReweightActivity.this, "Fail to connect server:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(RecReweightActivity.this);
                builder.setTitle("服务器通信异常！知道了？");
                builder.setMessage("服务器通信异常:" + e.getMessage());
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // The task runs on after DoBack so a requested label still prints, but a screen
                // that is closing can't show a dialog.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so DoPrintLabel can start another query.
            mQueryRecTask = null;
        }
    }

    /**
     * Posts one reweight with the values captured in TryConfirm; only miItem is read from the
     * activity, and it is set just before execute.
     */
    public class RecReweightTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mcNum;
        private final String mcNo;
        private final double mfWeight;
        private final int miFrom;

        private final boolean mbNo;
        private final boolean mbPrice;
        private final boolean mbEmskindc;

        RecReweightTask(String cNum, String cNo, double fWeight, int iFrom, boolean bNo, boolean bPrice, boolean bEmskindc) {
            mcNum = cNum;
            mcNo = cNo;
            mfWeight = fWeight;
            miFrom = iFrom;

            mbNo = bNo;
            mbPrice = bPrice;
            mbEmskindc = bEmskindc;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();

            StringBuilder pam = new StringBuilder();
            String cApi = "pdaRecReWeight";
            // Source 0 gives pdaRecReWeightPre, 1 gives pdaRecReWeight and 2 gives
            // pdaRecReWeightTrans.
            if (miFrom == 0) {
                cApi += "Pre";
            } else if (2 == miFrom) {
                cApi += "Trans";
            }

            pam.append(xTool.MadeJsonHead(cApi, iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey()));
            pam.append(xTool.MadeJsonStrEx("cNum", mcNum, true));
            pam.append(xTool.MadeJsonStrEx("cNo", mcNo, true));
            // cAddrFrom is taken from xData at send time, not from the form.
            pam.append(xTool.MadeJsonStrEx("cAddrFrom", xData.getAddrFrom(), true));
            pam.append(xTool.MadeJsonBool("bNo", mbNo, true));

            pam.append(xTool.MadeJsonInt("iItem", miItem, true));
            pam.append(xTool.MadeJsonBool("bPriceCalc", mbPrice, true));
            pam.append(xTool.MadeJsonBool("bEmsKindc", mbEmskindc, true));

            pam.append(xTool.MadeJsonDouble("fWeight", mfWeight, false));
            pam.append("}");

            mDebug = pam.toString();
            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // Cleared first so the form accepts a new confirm even when the reply handling below
            // throws.
            mRecReweightTask = null;

            try {
                if (jsonObject != null) {
                    int iRet = jsonObject.getInt("ReturnValue");
                    // On a refusal the server message is shown in both a toast and the message
                    // view, and the number field is cleared and focused for a retry.
                    if (iRet <= 0) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                        String sMess = jsonObject.getString("cMess");

                        sMess = xData.parseMess(sMess);
                        Toast.makeText(RecReweightActivity.this, sMess, Toast.LENGTH_SHORT).show();
                        mMessView.setText(sMess);
                        mDefaultView = mTxtNumView;
                        setDefaultFocus();
                    } else {
                        // A weight under 0.001 was sent as 0, possible only with has_weight
                        // unchecked, and plays the ok sound; any other weight is spoken, for
                        // example 1.25 as TrySoundDigit("1.25").
                        if (mfWeight < 0.001) {
                            MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        } else {
                            MainActivity.getDefault().TrySoundDigit(Double.toString(mfWeight));
                        }

                        // A positive ReturnValue is the new record id, which DoPrintLabel then
                        // uses.
                        miID = iRet;

                        String ss = "快递复重完成!\n记录ID:";
                        ss += Integer.toString(miID);
                        ss += "\n目的地:";
                        ss += jsonObject.getString("cDes");
                        ss += "\n快递类别:";
                        ss += jsonObject.getString("cEmsKind");
                        ss += "\n重量:";
                        double ff = jsonObject.getDouble("fWeight");
                        ss += Double.toString(ff);
                        ss += "\n运费:";
                        ff = jsonObject.getDouble("fAmount");
                        ss += Double.toString(ff);
                        ss += "\n内单号:";
                        ss += jsonObject.getString("cNum");
                        ss += "\n转单号:";
                        ss += jsonObject.getString("cNo");
                        ss += "\n\n请继续...";

                        mMessView.setText(ss);

                        // The second number is emptied here and the number field by
                        // setDefaultFocus; the weight and item count are left as they are for the
                        // next parcel.
                        mTxtNoView.setText("");
                        mDefaultView = mTxtNumView;
                        setDefaultFocus();
                    }

                } else {
                    throw new org.json.JSONException("no data available");
                }
            } catch (org.json.JSONException e) {
                Toast.makeText(RecReweightActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            mRecReweightTask = null;
        }
    }

}
