/*
 * Records an outgoing express item: the user enters or scans a number, picks an entry that fills
 * the batch field and the kind list, and may type a weight or have it read from a paired Bluetooth
 * scale. TryConfirm checks the fields and starts RecSendTask, which posts a JSON request to
 * xData.getPdaApi() off the UI thread and shows the server's answer. For the scale, onCreate finds
 * a bonded device with GetBtMac, ConnectThread opens an RFCOMM socket with retries, and
 * startScaleReader passes raw text to mHandlersBalance, which parses it on the main thread into
 * the weight field. The four checkbox states are loaded from PrefsMgr in onCreate and saved only
 * by DoBack.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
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

/**
 * Registers itself as focus listener for the number and weight fields, so leaving either field can
 * submit the record.
 */
public class RecSendActivity extends Activity implements View.OnFocusChangeListener {
    /**
     * Preference keys for the checkbox states; DoBack stores 1 for checked and 0 for unchecked
     * under each, and onCreate reads them back.
     */
    public static final String SEND_B_NO = "SEND_B_NOI";
    public static final String SEND_B_CREDIT = "SEND_B_CREDITI";
    public static final String SEND_B_COST = "SEND_B_COSTI";
    public static final String SEND_B_WEIGHT = "SEND_B_WEIGHTI";
    /**
     * Holds the full JSON request body of the latest send; doInBackground builds it and posts it
     * as is.
     */
    public String mDebug = "@";
    /**
     * Non-null only while a send is running; TryConfirm and TryClear do nothing until
     * onPostExecute or onCancelled resets it, so at most one request is in flight.
     */
    private RecSendTask mRecSendTask = null;

    /**
     * Record id from the last successful send; TryClear sets it back to 0.
     */
    public int miID = 0;
    public EditText mTxtNumView;
    public EditText mTxtBatchView;
    public EditText mTxtWeightView;
    public Button mBtnScan;
    public TextView mMessView;

    public CheckBox mChkNo;
    public CheckBox mChkCredit;
    public CheckBox mChkCost;
    public CheckBox mChkWeight;
    private Spinner mSpnSpName;
    private Spinner mSpnEmsKind;
    public Intent mIt;

    /**
     * Field that setDefaultFocus clears and focuses; TryConfirm and onPostExecute point it at the
     * field the user should fill next.
     */
    public EditText mDefaultView;

    BluetoothSocket mSocket = null;
    String mBluetoothMac = null;
    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothDevice mBluetoothDevice = null;
    /**
     * Written by ConnectThread; connected becoming true ends the connect retry loop.
     */
    boolean connecting = false;
    boolean connected = false;
    ConnectThread mBluetoothThread = null;

    InputStream inputStream = null;
    private boolean mIsRunning = false;
    /**
     * Scale text gathered across reads until xData.parseWeight accepts it; it is emptied only
     * after a successful parse.
     */
    private StringBuffer sBuffer = new StringBuffer();
    private ScaleData mScaleData = new ScaleData();
    private boolean mbParseWeight = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec_send);

        mMessView = (TextView) findViewById(R.id.txt_mess);
        mTxtNumView = (EditText) findViewById(R.id.edt_num);
        mTxtBatchView = (EditText) findViewById(R.id.edt_batch);
        mTxtWeightView = (EditText) findViewById(R.id.edt_weight);
        mBtnScan = (Button) findViewById(R.id.btn_scan);
        mTxtNumView.setOnFocusChangeListener(this);
        mTxtWeightView.setOnFocusChangeListener(this);
        mDefaultView = mTxtNumView;

        if (xData.getHasScanner()) mBtnScan.setVisibility(View.GONE);

        mSpnSpName = (Spinner) findViewById(R.id.spn_spname);
        mChkNo = (CheckBox) findViewById(R.id.chk_no);
        mChkCredit = (CheckBox) findViewById(R.id.chk_credit);
        mChkCost = (CheckBox) findViewById(R.id.chk_cost);
        mChkWeight = (CheckBox) findViewById(R.id.chk_weight);
        // A negative stored value leaves the checkbox as the layout sets it; 1 checks it and any
        // other non-negative value unchecks it.
        int ii = PrefsMgr.getInteger(this, SEND_B_NO);
        if (0 <= ii) mChkNo.setChecked(1 == ii);
        ii = PrefsMgr.getInteger(this, SEND_B_CREDIT);
        if (0 <= ii) mChkCredit.setChecked(1 == ii);
        ii = PrefsMgr.getInteger(this, SEND_B_WEIGHT);
        if (0 <= ii) mChkWeight.setChecked(1 == ii);
        ii = PrefsMgr.getInteger(this, SEND_B_COST);
        if (0 <= ii) mChkCost.setChecked(1 == ii);


        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_close, xData.getaSpName());
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnSpName.setAdapter(arrayAdapter);


        mSpnEmsKind = (Spinner) findViewById(R.id.spn_emskind);

        mSpnSpName.setOnItemSelectedListener(new ItemSelectedListenerImpl());


        xView.setPicViewFocusChanged(findViewById(R.id.btn_close));

        mIt = getIntent();

        // Runs before the spinner selection is set, so the batch text that the selection listener
        // writes is not wiped by this clear.
        TryClear();

        mSpnSpName.setSelection(0);

        // No adapter means the device has no Bluetooth; the connect thread starts only when a
        // bonded scale was found.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != mBluetoothAdapter) {
            GetBtMac();
            if (null != mBluetoothMac) {
                mBluetoothThread = new ConnectThread(mBluetoothMac);
                mBluetoothThread.start();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus counts, so typing in a field never submits.
        if (hasFocus) {
            return;
        }
        if ((v.getId() == R.id.edt_num) || (v.getId() == R.id.edt_weight)) {
            String cNum = mTxtNumView.getText().toString();
            // For example, typing six digits in the number field and then moving to the weight
            // field submits at once; five digits do not.
            if (6 <= cNum.length()) TryConfirm();
        }
    }

    public void setDefaultFocus() {

        // The work is posted back to the UI thread, so the clear and focus run after the current
        // event is handled.
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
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
        // Keeps the activity alive in the background instead of finishing it, so the scale link
        // stays open and the checkbox states are not saved.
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

    public void DoScan(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);

        // Only 1D barcodes are accepted, with camera 0 and no beep; the result comes back through
        // onActivityResult.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("扫描条形码");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);

        integrator.setCaptureActivity(ScanActivity.class);
        integrator.initiateScan();
    }

    public void DoBack(View v) {
        int ii = mChkNo.isChecked() ? 1 : 0;
        PrefsMgr.setInteger(this, SEND_B_NO, ii);
        ii = mChkCredit.isChecked() ? 1 : 0;
        PrefsMgr.setInteger(this, SEND_B_CREDIT, ii);
        ii = mChkCost.isChecked() ? 1 : 0;
        PrefsMgr.setInteger(this, SEND_B_COST, ii);
        ii = mChkWeight.isChecked() ? 1 : 0;
        PrefsMgr.setInteger(this, SEND_B_WEIGHT, ii);
        if (null != mBluetoothThread)
            mBluetoothThread.cancel();
        // Checkbox states are saved before closing the socket and finishing, so the next onCreate
        // restores them.
        finish();
    }

    public void TryClear() {
        // Clearing is skipped while a send is running, so the fields keep the values of the record
        // being sent.
        if (mRecSendTask == null) {
            miID = 0;
            mTxtNumView.setError(null);
            mTxtBatchView.setError(null);
            mTxtWeightView.setError(null);
            mTxtNumView.setText("");
            mTxtBatchView.setText("");
            mMessView.setText("");
            mTxtWeightView.setText("");
        }
    }

    public void DoClear(View v) {
        TryClear();
    }

    public void DoConfirm(View v) {
        TryConfirm();
    }

    /**
     * Synchronized and gated by mRecSendTask, so focus loss, a scan result and the confirm button
     * can all call it without starting a second request.
     */
    private synchronized void TryConfirm() {
        if (mRecSendTask == null) {
            mTxtNumView.setError(null);
            mTxtBatchView.setError(null);
            mTxtWeightView.setError(null);

            String cNum = mTxtNumView.getText().toString();
            String cBatch = mTxtBatchView.getText().toString();
            double fWeight = 0d;
            String ss = mTxtWeightView.getText().toString();
            // An empty weight field counts as 0, and so does text that is no number, such as a
            // lone ".".
            if (ss.length() > 0)
                fWeight = xParser.String2Double(ss);

            // The selected spinner position is mapped to an id; an id below 1 blocks the send.
            int isID = xData.getSpId(mSpnSpName.getSelectedItemPosition());

            boolean cancel = false;

            // The checks run in order and only the first failure counts: empty number, batch
            // shorter than 12 characters, id below 1, then weight.
            if (cNum.length() < 1) {
                mDefaultView = mTxtNumView;
                cancel = true;
            } else if (cBatch.length() < 12) {
                mDefaultView = mTxtBatchView;
                cancel = true;
            } else if (isID < 1) {
                mDefaultView = mTxtWeightView;
                cancel = true;
            } else if (fWeight < 0.001) {
                if (mChkWeight.isChecked()) {
                    mDefaultView = mTxtWeightView;
                    cancel = true;
                    Toast.makeText(this, "重量不得为0!", Toast.LENGTH_SHORT).show();
                }
            } else if (fWeight > 99999) {
                mDefaultView = mTxtWeightView;
                cancel = true;
                Toast.makeText(this, "重量太大!", Toast.LENGTH_SHORT).show();
            }

            boolean bNo = mChkNo.isChecked();
            boolean bCredit = mChkCredit.isChecked();
            boolean bCost = mChkCost.isChecked();

            // On failure, setDefaultFocus also empties the chosen field, so that field's text is
            // lost, not just marked.
            if (cancel) {
                setDefaultFocus();
            } else {
                xTool.HideInputForm(this);
                // The task takes copies of the field and checkbox values, so later edits on screen
                // do not change this request.
                mRecSendTask = new RecSendTask(cNum, cBatch, fWeight, isID, bNo, bCredit, bCost);
                mRecSendTask.execute((Void) null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 0 and 1 are not handled here; the integrator's scan request code is above 1.
        if (requestCode > 1) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                String s = result.getContents();
                if (s == null)
                    Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
                else {
                    // Scans shorter than six characters are ignored with no message; longer ones
                    // fill the number field and submit at once.
                    if (6 <= s.length()) {
                        mTxtNumView.setText(s);
                        TryConfirm();
                    }
                }
            }
        }
    }

    /**
     * Runs one send request; the fields hold the values checked by TryConfirm.
     */
    public class RecSendTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mcNum;
        private final String mcBatch;
        private final double mfWeight;
        private final boolean mbNo;
        private final boolean mbCredit;
        private final boolean mbCost;
        private final int misID;

        RecSendTask(String cNum, String cBatch, double fWeight, int isID, boolean bNo, boolean bCredit, boolean bCost) {

            mcNum = cNum;
            mcBatch = cBatch;
            mfWeight = fWeight;
            misID = isID;
            mbNo = bNo;
            mbCredit = bCredit;
            mbCost = bCost;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // A fresh GUID and UTC timestamp go into the header with the account and key, so each
            // request carries its own id and time.
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaRecSend", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonInt("isID", misID, true);
            // The kind is read from the spinner when the task runs, not when TryConfirm checked
            // the fields.
            String s2 = xTool.MadeJsonStrEx("cEmsKind", (String) mSpnEmsKind.getSelectedItem(), true);
            String s3 = xTool.MadeJsonStrEx("cNum", mcNum, true);
            String s4 = xTool.MadeJsonStrEx("cBatch", mcBatch, true);
            String s5 = xTool.MadeJsonBool("bNo", mbNo, true);
            String s6 = xTool.MadeJsonBool("bCredit", mbCredit, true);
            String s7 = xTool.MadeJsonBool("bCost", mbCost, true);
            // Every earlier field is built with true and only this last one with false; the
            // closing brace is then added by hand.
            String s8 = xTool.MadeJsonDouble("fWeights", mfWeight, false);
            mDebug = s + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + "}";
            JSONParser jParser = new JSONParser();
            // A null result is handled in onPostExecute as a failed connection.
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {

            // Reset before parsing, so a new send is allowed even if the answer cannot be read.
            mRecSendTask = null;

            try {
                // No answer and any missing key both end up in the same JSONException handler
                // below.
                if (jsonObject == null) {
                    throw new JSONException("no data available");
                }

                int iRet = jsonObject.getInt("ReturnValue");
                // A ReturnValue of 0 or less is a refusal; its cMess text is shown and the number
                // field is cleared for the next try.
                if (0 >= iRet) {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess = xData.parseMess(jsonObject.getString("cMess"));
                    Toast.makeText(RecSendActivity.this, sMess, Toast.LENGTH_SHORT).show();
                    mMessView.setText(sMess);
                    mDefaultView = mTxtNumView;
                    setDefaultFocus();
                } else {
                    // A weight under 0.001 plays the ok sound; otherwise the weight is spoken from
                    // Double.toString, so 1.5 is passed as "1.5".
                    if (mfWeight < 0.001) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    } else {
                        MainActivity.getDefault().TrySoundDigit(Double.toString(mfWeight));
                    }
                    miID = iRet;
                    mTxtNumView.setText("");
                    // With the weight box unchecked the weight stays, so the same weight is reused
                    // for the next item.
                    if (mChkWeight.isChecked()) mTxtWeightView.setText("");
                    String ss = "快递发送成功\n记录ID:";
                    ss += Integer.toString(miID);
                    ss += "\n目的地:";
                    ss += jsonObject.getString("cDes");
                    ss += "\n快递类别:";
                    ss += jsonObject.getString("cEmsKind");
                    ss += "\n重量:";
                    double ff = jsonObject.getDouble("fWeights");
                    ss += Double.toString(ff);
                    ss += "\n件数:";
                    int ii = jsonObject.getInt("iItem");
                    ss += Integer.toString(ii);
                    ss += "\n内单号:";
                    ss += jsonObject.getString("cNum");
                    ss += "\n转单号:";
                    ss += jsonObject.getString("cNo");
                    ss += "\n\n请继续...";
                    mMessView.setText(ss);
                    mDefaultView = mTxtNumView;
                    setDefaultFocus();
                }
            } catch (JSONException e) {
                // A lost connection or a malformed answer closes the screen after the toast, not
                // just the current record.
                Toast.makeText(RecSendActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the in-flight marker so TryConfirm can start a new send.
            mRecSendTask = null;
        }
    }

    private class ItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Changing the entry refills the batch field and replaces the kind list, selecting its
            // first kind; a batch shorter than 12 characters blocks TryConfirm.
            int iBatch = xData.getSpBatch(position);
            mTxtBatchView.setText(xTool.MadeBatch(iBatch, 0));
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(RecSendActivity.this,
                    R.layout.spinner_close, xData.getaSpEmsKind(position));
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpnEmsKind.setAdapter(arrayAdapter);
            mSpnEmsKind.setSelection(0);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    // 在已配对设备中查找支持的蓝牙秤，记录其地址和类型
    private String GetBtMac() {
        // Bonded devices are checked in the set's iteration order and the first whose trimmed name
        // matches a prefix wins; its address and type code 0 to 3 go to xData.setScale. Devices
        // with no name are skipped.
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        String scaleName = "";
        if (devices.size() > 0) {
            BluetoothDevice btDevice = null;
            for (Iterator<BluetoothDevice> iter = devices.iterator(); iter.hasNext(); ) {
                btDevice = iter.next();
                scaleName = btDevice.getName();
                if (null == scaleName) continue;
                scaleName = scaleName.trim();
                // Prefixes are tested at position 0 only; for example "HC-06 A" matches but "My
                // HC-06" does not.
                if (scaleName.indexOf("Kunhong") == 0 || scaleName.indexOf("HC-06") == 0) {
                    xData.setScale(btDevice.getAddress(), 0);
                    mBluetoothMac = btDevice.getAddress();
                    break;
                } else if (scaleName.indexOf("FR-") == 0 || scaleName.indexOf("TH42") == 0) {
                    mBluetoothMac = btDevice.getAddress();
                    xData.setScale(mBluetoothMac, 1);
                    break;
                } else if (scaleName.indexOf("SH") == 0 && scaleName.length() >= 6) {
                    mBluetoothMac = btDevice.getAddress();
                    xData.setScale(mBluetoothMac, 2);
                    break;
                } else if (scaleName.indexOf("ANDZ") == 0) {
                    mBluetoothMac = btDevice.getAddress();
                    xData.setScale(mBluetoothMac, 3);
                    break;
                }
            }
        }
        // Returns the name of the last device examined, or "" when none are bonded; onCreate uses
        // mBluetoothMac rather than this value.
        return scaleName;
    }

    private void initSocket() {
        // 通过反射调用createRfcommSocket，在通道1上创建socket
        BluetoothSocket temp = null;
        try {
            // Reflection looks up createRfcommSocket(int) at run time and calls it with channel 1;
            // if any step throws, mSocket is set to null.
            Method m = mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            temp = (BluetoothSocket) m.invoke(mBluetoothDevice, 1);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        mSocket = temp;
    }

    private class ConnectThread extends Thread {
        String macAddress = "";

        public ConnectThread(String mac) {
            macAddress = mac;
        }

        public void run() {
            connecting = true;
            connected = false;
            // Runs off the UI thread because connect() blocks until it succeeds or fails.
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(macAddress);
            // Discovery is stopped first because an ongoing scan slows down or breaks RFCOMM
            // connects.
            mBluetoothAdapter.cancelDiscovery();    //停止搜索蓝牙设备
            int connectTries = 0;
            if (mBluetoothDevice != null) {
                try {
                    mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(xData.mBluetoothUuid);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            //在建立Socket连接时，产生异常，重新建立连接
            while (!connected && connectTries <= 10 && mSocket != null) {
                // connectTries goes from 0 to 10 while trying, so at most 11 connects are made
                // before giving up.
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
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    connecting = false;
                }

            }
            // The reader starts only after a successful connect; after 11 failures the scale is
            // simply not used.
            if (connected) {
                startScaleReader();
            }
        }

        public void cancel() {
            // Closing the socket makes a blocked read in the reader thread throw IOException,
            // which ends that thread's loop; mSocket becomes null so a retry loop still running
            // stops.
            try {
                //关闭连接socket
                mSocket.close();
                mSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                connecting = false;
            }
        }
    }

    private void startScaleReader() {
        new Thread(new Runnable() {
            public void run() {
                // mIsRunning becomes true only when a socket exists; otherwise the loop never runs
                // and the thread ends.
                try {
                    if (null != mSocket) {
                        inputStream = mSocket.getInputStream();
                        mIsRunning = true;
                    }
                    while (mIsRunning) {
                        // Each read yields up to 16 bytes; unused bytes stay zero and end up in
                        // the string as NUL characters.
                        byte[] buffer = new byte[16];
                        if (null != inputStream) {
                            if (0 < inputStream.read(buffer)) {
                                if (mIsRunning) {
                                    Message msg = mHandlersBalance.obtainMessage();
                                    msg.what = 1;
                                    // The bytes are decoded with the platform default charset, and
                                    // all 16 are used even after a short read.
                                    msg.obj = new String(buffer);
                                    mHandlersBalance.sendMessage(msg);
                                    Arrays.fill(buffer, (byte) 0);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * the views.
     */
    Handler mHandlersBalance = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // trim() also strips the trailing NUL characters, so a 5-byte read becomes a
                    // 5-character string; newlines inside the text are removed too, joining
                    // frames.
                    String result = String.valueOf(msg.obj).trim().replace("\n", "");
                    if (null != result && !"".equals(result)) {
                        sBuffer.append(result);
                        // Parsing waits until at least 8 characters have gathered; for example,
                        // reads of 5 and 4 characters give 9 and trigger the first try.
                        if ((8 <= sBuffer.length()) && !mbParseWeight) {
                            mbParseWeight = true;
                            String myResult = sBuffer.toString();
                            // On a failed parse the buffer keeps its text and grows, and each
                            // later read tries again with the longer text.
                            if (xData.parseWeight(myResult, mScaleData)) {
                                mTxtWeightView.setText(Double.toString(mScaleData.fWeight));
                                sBuffer.setLength(0);
                            }
                            mbParseWeight = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
