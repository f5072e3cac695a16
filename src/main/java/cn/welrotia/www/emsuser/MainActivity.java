/*
 * Serves as the app's main menu, and keeps every function screen locked until a login result
 * arrives and a chain of AsyncTasks has loaded the user's configuration, label and receipt
 * layouts, and partner, client, place and checkpoint lists into the static xData store. Each task
 * posts a JSON request built with xTool to xData.getPdaApi(). Its onPostExecute appends to the
 * msMess status log and starts the next step: login, then GetFileTask (beside EmsKindTask), then
 * SpArc, ClientArc, SysPlace and CheckPoint, with bitmaps fetched one at a time alongside. At
 * start it also opens the first bonded Bluetooth printer named B11 or B3S through LPAPI or JCAPI,
 * and doPrintTab and doPrintBill draw through whichever is open. Prompt tones and spoken digits
 * play through two SoundPools.
 */
package cn.welrotia.www.emsuser;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dothantech.lpapi.LPAPI;
import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcapi.api.JCAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static handle returned by getDefault; set in onCreate and cleared in onDestroy, unlike
     * mMainActivity, which getObj returns and which this class never clears.
     */
    private static MainActivity defaultActivity = null;
    public TextView mTxtMessView;
    public Button mBtnTest;
    public Button mBtnRecAdd;
    public Button mBtnRecSend;
    public Button mBtnRecBear;
    public Button mBtnRecSign;
    public Button mBtnRecIn;
    public Button mBtnRecOut;
    public Button mBtnRecExp;
    public Button mBtnQueryPrice;
    public Button mBtnQueryRec;
    public Button mBtnRecReweight;
    public Button mBtnRecXBag;
    public Button mBtnTransQuery;
    public Button mBtnTransShelfPut;
    public Button mBtnTransCheck;
    public Button mBtnTransList;
    public Button mBtnExit;
    public Button mBtnLogin;

    public Intent mIt;
    /**
     * Opened in onCreate and closed at the end of onDestroy; this class only creates and closes
     * it.
     */
    private  DBManager mgr;

    /**
     * Non-null while a logout request is in flight, and TryLogout ignores further calls during
     * that time.
     */
    public LogoutTask mLogoutTask = null;
    /**
     * Login id from the login screen: 0 before login, positive after a successful one, -1 once
     * logout has run. InitEmsKind, InitSpArc and InitClientArc do nothing unless it is positive.
     */
    public int miLogID = 0;
    /**
     * The EmsKind, SpArc and ClientArc task fields are checked by their Init methods so a second
     * copy is not started while one runs; each is reset to null in its onPostExecute and
     * onCancelled.
     */
    public EmsKindTask mEmsKindTask = null;
    public SpArcTask mSpArcTask = null;
    public ClientArcTask mClientArcTask = null;
    public GetSysPlaceTask mGetSysPlaceTask = null;
    public GetCheckPointTask mGetCheckPointTask = null;
    /**
     * Status log shown in mTxtMessView. SetTitle restarts it at login and every init task appends
     * to it, so the order of its lines follows the order in which the tasks finish.
     */
    public String msMess="";
    public GetFileTask mGetFileTask=null;

    /**
     * Parallel queue of bitmap names and their kinds (0 for the label background, 2 for the
     * receipt picture); index i of one list belongs with index i of the other. GetFileTask fills
     * both and InitLabelPic drains them from the front.
     */
    ArrayList<String> masLabelPic = new ArrayList<>();
    ArrayList<Integer> maiLabelPic = new ArrayList<>();

    /**
     * Prompt tones, keyed by xData.SysWav ordinal to the sample id that SoundPool.load returned.
     */
    SoundPool mSoundPool = null;
    HashMap<Integer, Integer> mapWavId = new HashMap<Integer, Integer>();
    /**
     * Digit samples keyed by xData.DgtWav ordinal; the pool has eleven streams, matching the
     * eleven samples d0 to d9 and dd.
     */
    SoundPool mDigitPool = null;
    HashMap<Integer, Integer> mapWavDgt = new HashMap<Integer, Integer>();
    /**
     * The current digit read-out; TrySoundDigit starts a new one only when this is null or has set
     * its stop flag.
     */
    SoundThread mSoundThread = null;

    /**
     * Together with miLogID, decides in onCreate whether the login screen is launched;
     * onActivityResult sets it false after a successful login.
     */
    public boolean mbFirst=true;
    /**
     * False until the init chain ends, either in InitCheckPoint when no checkpoint download is
     * needed or in GetCheckPointTask; until then onClick refuses every button except Exit and the
     * hidden Test button.
     */
    public boolean mbInitOk=false;

    BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Name prefixes that choose the printer library: B11 printers go through LPAPI, B3S printers
     * through JCAPI.
     */
    private static final String B3S = "B3S";
    private static final String B11 = "B11";

    /**
     * mConnectPrinterType holds one of these values; the print methods branch on it and draw
     * nothing when it is DISCONNECTED_TYPE.
     */
    private static final int DISCONNECTED_TYPE = -1;
    private static final int B11_CONNECTED_TYPE = 0x01;
    private static final int B3S_CONNECTED_TYPE = 0x02;

    /**
     * Static, so it outlives this activity instance; onCreate writes it only after an open call
     * succeeds.
     */
    private static int mConnectPrinterType = DISCONNECTED_TYPE;

    /**
     * True after openPrinterByAddress returns true in onCreate, and false again after an LPAPI
     * disconnect event; doPrintTab and doPrintBill refuse to print while it is false.
     */
    private static boolean isPrinterOk = false;
    private static MainActivity mMainActivity = null;

    //小票打印
    public xPrinterBill mxPrinterBill = new xPrinterBill();

    /**
     * Created while the activity is built on the main thread, so runnables that the printer
     * callbacks post here run on the thread where toasts and dialogs may be touched.
     */
    private final Handler mHandler = new Handler();

    /**
     * Filled by GetBtMac from the first matching bonded device; both stay null when no device
     * matches, and then printer setup is skipped.
     */
    String mPrinterMac = null;
    String mPrinterName = null;
    private IDzPrinter.PrinterAddress mPrinterAddress = null;

    /**
     * The single non-cancelable status dialog: showStateAlertDialog reuses it while it is showing,
     * and clearAlertDialog dismisses it and drops the reference.
     */
    private AlertDialog stateAlertDialog = null;

    /**
     * LPAPI listener that handles only connect, disconnect and final print results; each is
     * forwarded to the main thread through mHandler.
     */
    private final LPAPI.Callback mLPAPICallback = new LPAPI.Callback() {
        @Override
        public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
            final IDzPrinter.PrinterAddress printer = address;
            // Connected and Connected2 are both treated as a completed connection.
            switch (state) {
                case Connected:
                case Connected2:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrinterConnected(printer);
                        }
                    });
                    break;
                case Disconnected:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrinterDisconnected();
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onProgressInfo(IDzPrinter.ProgressInfo info, Object data) {
        }

        @Override
        public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info) {
        }

        @Override
        public void onPrintProgress(IDzPrinter.PrinterAddress address, Object bitmapData, IDzPrinter.PrintProgress progress, Object addiInfo) {
            // Only the final Success and Failed states are acted on: each dismisses the status
            // dialog and shows a toast.
            switch (progress) {
                case Success:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrintSuccess();
                        }
                    });
                    break;
                case Failed:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPrintFailed();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * JCAPI needs a listener, but none of its events changes any state here; for B3S printers,
     * doPrintTab learns the outcome from commitJob's return value instead.
     */
    private final JCAPI.CallBack mJCAPICallback = new JCAPI.CallBack() {

        @Override
        public void onConnectSuccess() {
        }

        @Override
        public void onConnectFail() {
        }

        @Override
        public void disConnect() {
        }

        @Override
        public void onAbnormalResponse(int i) {
        }

        @Override
        public void electricityChange(int i) {
        }
    };
    /**
     * onCreate creates at most one of these, chosen by the printer name prefix; onDestroy closes
     * whichever one exists.
     */
    private LPAPI mLPAPI = null;
    private JCAPI mJCAPI = null;
    /**
     * Time of the last lone BACK press, used by exitApp's two-press rule.
     */
    private long exitTime = 0;

    /**
     * Binds the menu buttons, loads the sounds, probes for a scanner, launches the login screen
     * with request 99 and opens a paired label printer. The init chain does not start here:
     * onActivityResult starts it once login succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        defaultActivity = this;
        mTxtMessView = (TextView) findViewById(R.id.txt_mess);

        mBtnTest = (Button) findViewById(R.id.btnTest);
        mBtnExit = (Button) findViewById(R.id.btnExit);
        mBtnLogin = (Button) findViewById(R.id.btnLogin);
        mBtnRecAdd = (Button) findViewById(R.id.btnRecAdd);
        mBtnRecSend = (Button) findViewById(R.id.btnRecSend);
        mBtnRecBear = (Button) findViewById(R.id.btnRecBear);
        mBtnRecSign = (Button) findViewById(R.id.btnRecSign);
        mBtnRecIn = (Button) findViewById(R.id.btnRecIn);
        mBtnRecOut = (Button) findViewById(R.id.btnRecOut);
        mBtnRecExp = (Button) findViewById(R.id.btnRecExp);
        mBtnQueryPrice = (Button) findViewById(R.id.btnQueryPrice);
        mBtnQueryRec = (Button) findViewById(R.id.btnQueryRec);
        mBtnRecReweight = (Button) findViewById(R.id.btnRecReweight);
        mBtnRecXBag = (Button) findViewById(R.id.btnRecXBag);
        mBtnTransQuery = (Button) findViewById(R.id.btnTransQuery);
        mBtnTransList = (Button) findViewById(R.id.btnTransList);
        mBtnTransShelfPut = (Button) findViewById(R.id.btnTransShelfPut);
        mBtnTransCheck = (Button) findViewById(R.id.btnTransCheck);


        // Every button goes to onClick, which tells them apart by view id.
        mBtnTest.setOnClickListener(this);
        mBtnExit.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mBtnRecAdd.setOnClickListener(this);
        mBtnRecSend.setOnClickListener(this);
        mBtnRecBear.setOnClickListener(this);
        mBtnRecSign.setOnClickListener(this);
        mBtnRecIn.setOnClickListener(this);
        mBtnRecOut.setOnClickListener(this);
        mBtnRecExp.setOnClickListener(this);
        mBtnQueryPrice.setOnClickListener(this);
        mBtnQueryRec.setOnClickListener(this);
        mBtnRecReweight.setOnClickListener(this);
        mBtnRecXBag.setOnClickListener(this);
        mBtnTransQuery.setOnClickListener(this);
        mBtnTransList.setOnClickListener(this);
        mBtnTransShelfPut.setOnClickListener(this);
        mBtnTransCheck.setOnClickListener(this);

        // The Test button is hidden, yet onClick still accepts it before init finishes.
        mBtnTest.setVisibility(View.INVISIBLE);
        // xView.setPicViewFocusChanged is applied to the function buttons but not to Test, Exit,
        // Login, TransList or TransCheck.
        xView.setPicViewFocusChanged(mBtnRecAdd);
        xView.setPicViewFocusChanged(mBtnRecSend);
        xView.setPicViewFocusChanged(mBtnRecBear);
        xView.setPicViewFocusChanged(mBtnRecSign);
        xView.setPicViewFocusChanged(mBtnRecIn);
        xView.setPicViewFocusChanged(mBtnRecOut);
        xView.setPicViewFocusChanged(mBtnRecExp);
        xView.setPicViewFocusChanged(mBtnQueryPrice);
        xView.setPicViewFocusChanged(mBtnQueryRec);
        xView.setPicViewFocusChanged(mBtnRecReweight);
        xView.setPicViewFocusChanged(mBtnRecXBag);
        xView.setPicViewFocusChanged(mBtnTransQuery);
        xView.setPicViewFocusChanged(mBtnTransShelfPut);

        //初始化声音池
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        // Each load returns a sample id, stored under its enum ordinal so TrySoundWav can find it
        // by enum value; SoundPool loads asynchronously, so a play issued right at start may find
        // its sample not ready yet.
        if(mSoundPool != null)
        {
            mapWavId.put(xData.SysWav.ok.ordinal(), mSoundPool.load(this, R.raw.ok, 1));
            mapWavId.put(xData.SysWav.fail.ordinal(), mSoundPool.load(this, R.raw.fail, 1));
            mapWavId.put(xData.SysWav.notify.ordinal(), mSoundPool.load(this, R.raw.notify, 1));
            mapWavId.put(xData.SysWav.sms.ordinal(), mSoundPool.load(this, R.raw.sms, 1));
            mapWavId.put(xData.SysWav.stop.ordinal(), mSoundPool.load(this, R.raw.stop, 1));
        }

        mDigitPool = new SoundPool(11, AudioManager.STREAM_MUSIC, 0);
        if(mDigitPool != null)
        {
            mapWavDgt.put(xData.DgtWav.d0.ordinal(), mDigitPool.load(this, R.raw.d0, 1));
            mapWavDgt.put(xData.DgtWav.d1.ordinal(), mDigitPool.load(this, R.raw.d1, 1));
            mapWavDgt.put(xData.DgtWav.d2.ordinal(), mDigitPool.load(this, R.raw.d2, 1));
            mapWavDgt.put(xData.DgtWav.d3.ordinal(), mDigitPool.load(this, R.raw.d3, 1));
            mapWavDgt.put(xData.DgtWav.d4.ordinal(), mDigitPool.load(this, R.raw.d4, 1));
            mapWavDgt.put(xData.DgtWav.d5.ordinal(), mDigitPool.load(this, R.raw.d5, 1));
            mapWavDgt.put(xData.DgtWav.d6.ordinal(), mDigitPool.load(this, R.raw.d6, 1));
            mapWavDgt.put(xData.DgtWav.d7.ordinal(), mDigitPool.load(this, R.raw.d7, 1));
            mapWavDgt.put(xData.DgtWav.d8.ordinal(), mDigitPool.load(this, R.raw.d8, 1));
            mapWavDgt.put(xData.DgtWav.d9.ordinal(), mDigitPool.load(this, R.raw.d9, 1));
            mapWavDgt.put(xData.DgtWav.dd.ordinal(), mDigitPool.load(this, R.raw.dd, 1));
        }

        // Sets xData's scanner flag when the system setting SCANNER_TONE exists and is non-empty.
        TestScanner();

        //登入窗口
        mMainActivity = this;

        mgr = new DBManager(this);

        // The login screen is launched only when no login id is held yet; its result comes back to
        // onActivityResult with request code 99.
        if (miLogID<=0)
        {
            if (mbFirst)
            {
                mbFirst = false;
                Intent it99 = new Intent(this, LoginActivity.class);
                startActivityForResult(it99, 99);
            }

            mbFirst=true;
        }
        // Printer setup needs an adapter; on a device without Bluetooth the printer stays unopened
        // and printing is refused.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            GetBtMac();
            // GetBtMac sets mPrinterName together with mPrinterMac, so the name is non-null here.
            if (mPrinterMac!= null) {
                // B11 printers are opened by LPAPI from name, MAC and SPP address type; connect
                // and disconnect events arrive later through mLPAPICallback.
                if (mPrinterName.startsWith(B11)) {
                    mLPAPI = LPAPI.Factory.createInstance(mLPAPICallback);
                    mPrinterAddress = new IDzPrinter.PrinterAddress(mPrinterName, mPrinterMac, IDzPrinter.AddressType.SPP);
                    isPrinterOk = mLPAPI.openPrinterByAddress(mPrinterAddress);
                    if (isPrinterOk) {
                        // With showDialog false this only works out a display name, and no dialog
                        // appears; the connection type is recorded only when the open call
                        // returned true, and otherwise it is left unchanged.
                        onPrinterConnecting(mPrinterAddress, false);
                        mConnectPrinterType = B11_CONNECTED_TYPE;
                    }
                } else if (mPrinterName.startsWith(B3S)) {
                    // B3S printers are opened by JCAPI from the MAC alone; mPrinterAddress is
                    // still built so that onPrinterConnecting has a name to show.
                    mJCAPI = JCAPI.getInstance(this, mJCAPICallback);
                    mPrinterAddress = new IDzPrinter.PrinterAddress(mPrinterName, mPrinterMac, IDzPrinter.AddressType.SPP);
                    isPrinterOk = mJCAPI.openPrinterByAddress(mPrinterMac);
                    if (isPrinterOk) {
                        onPrinterConnecting(mPrinterAddress, false);
                        mConnectPrinterType = B3S_CONNECTED_TYPE;
                    }
                }
            }
        }
    }

    /**
     * Runs once login succeeds and builds the window title from a fixed label, xData.getName() in
     * brackets and, when one is set, the station after " << ". For example, name A and station S
     * end the title with "[A] << S". It also replaces msMess with the login line carrying
     * xData.getValiDate(), so the status log starts fresh for the init chain.
     */
    private void SetTitle()
    {
        String sTitle="e快件";
        sTitle+="2.３";

        sTitle+="[";
        sTitle+=xData.getName();
        sTitle+="]";

        if (xData.getStation().length()>0)
        {
            sTitle+=" << ";
            sTitle+=xData.getStation();
        }
        setTitle(sTitle);

        msMess="登入成功![v:";
        msMess+=Integer.toString(xData.getValiDate());
        msMess+="]\n";

        mTxtMessView.setText(msMess);
    }

    /**
     * Walks the bonded devices and keeps the first one whose Bluetooth device class is 1664 and
     * whose name starts with B11 or B3S. Devices with a null name are skipped. Returns the name of
     * the last device visited, or an empty string when nothing is bonded.
     */
    private String GetBtMac()
    {
        String str="";
        Set<BluetoothDevice> devices=mBluetoothAdapter.getBondedDevices();
        if(devices.size()>0){
            for(Iterator<BluetoothDevice>it=devices.iterator();it.hasNext();){
                BluetoothDevice btd=it.next();
                str=btd.getName();
                btd.getType();
                //1664 打印机
                BluetoothClass bt= btd.getBluetoothClass();
                int icDeviceClass=bt.getDeviceClass();
                if (str!=null)
                {
                    if (icDeviceClass==1664 && (str.indexOf("B11")==0 || str.indexOf("B3S")==0))
                    {
                        // The first match wins, because the MAC is written only while it is still
                        // null.
                        if (mPrinterMac==null) {
                            mPrinterName = str;
                            mPrinterMac = btd.getAddress();
                        }
                    }
                }
            }
        }
        return str;
    }

    /**
     * Returns the instance from the most recent onCreate; onDestroy does not clear it.
     */
    public static MainActivity getObj()
    {
    	return mMainActivity;
    }
    
    public static boolean isPrinterOk()
    {
    	return isPrinterOk;
    }

    /**
     * When no logout is running, miLogID decides the outcome. At 0 (never logged in) the process
     * ends at once. A positive id is sent through LogoutTask, which ends the process when the
     * reply arrives, whatever the reply says. A negative id, meaning logout has already run, does
     * nothing.
     */
    public void TryLogout()
    {
        if (mLogoutTask == null) {
            if (miLogID==0)
            {
                miLogID=-1;
                // finish, the direct onDestroy call and System.exit run back to back, so printer,
                // sounds and database are closed just before the process ends.
                finish();
                onDestroy();
                System.exit(0);
            }
            else
            {
                if (miLogID>=0) {
                    mTxtMessView.setText("正在关闭...");
                    mLogoutTask = new LogoutTask(miLogID);
                    mLogoutTask.execute((Void) null);
                }
            }
        }
    }

    //===>登入执行
    public void DoLoginTask()
    {
        // Entry point of the init chain, called from onActivityResult. EmsKindTask and GetFileTask
        // run side by side, and the chain carries on from GetFileTask's completion.
        SetTitle();
        InitEmsKind();

        // The configuration file is fetched by this fixed title. Later steps read values parsed
        // from it (the client limit and the checkpoint mode), which is why the chain only
        // continues from its onPostExecute.
        GetFileTask get = new GetFileTask("app_emsUser.txt");
        get.execute((Void) null);
    }

    /**
     * Starts a download for the head of the queue only and returns; GetBmpFileTask's onPostExecute
     * calls back here, so bitmaps are fetched one at a time in queue order. For example, a queue
     * of background (0) and receipt (2) downloads the background, calls back, downloads the
     * receipt, calls back, finds the queue empty and stops.
     */
    public void InitLabelPic()
    {
    	int iSize = masLabelPic.size();
        while(iSize>0)
    	{
    		String name = masLabelPic.get(0);
    		int iType = maiLabelPic.get(0);

    		//获取一个删除
    		masLabelPic.remove(0);
    		maiLabelPic.remove(0);

    		GetBmpFileTask get = new GetBmpFileTask(name, iType);
    		get.execute((Void) null);
    		return;
    	}
    }

    /**
     * Runs only after login and while no EmsKindTask is in flight. It is not part of the chain, so
     * its status line can land before or after GetFileTask's.
     */
    public void InitEmsKind()
    {
        if (mEmsKindTask == null && miLogID>0) {
            mEmsKindTask = new EmsKindTask();
            mEmsKindTask.execute((Void) null);
        }

    }

    /**
     * First step of the chain: users with the send right load partners, and SpArcTask then moves
     * on to InitClientArc; other users go straight there. Before login, or while a SpArcTask runs,
     * the call does nothing and the chain does not advance from here.
     */
    public void InitSpArc()
    {
        if (mSpArcTask == null && miLogID>0) {
            if (xData.HasRightRecSend()) {
                mSpArcTask = new SpArcTask();
                mSpArcTask.execute((Void) null);
            }
            else
            {
                InitClientArc();
            }
        }
    }

    /**
     * Second step: users with the add right load clients, and ClientArcTask then calls
     * InitSysPlace; other users go straight to InitSysPlace. It has the same login and in-flight
     * guard as InitSpArc.
     */
    public void InitClientArc()
    {
        if (mClientArcTask == null && miLogID>0)
        {
            if (xData.HasRightRecAdd())
            {
                mClientArcTask = new ClientArcTask();
                mClientArcTask.execute((Void) null);
            }
            else
            {
                InitSysPlace();
            }
        }
    }

    /**
     * Third step, taken only when the default origin is longer than one character and the user has
     * the checkpoint-scan right: the origin is looked up, and GetSysPlaceTask then calls
     * InitCheckPoint either way. Unlike the earlier steps, this one has no in-flight check.
     */
    public void InitSysPlace()
    {
            if (xData.getAddrFrom().length()>1 && xData.HasRightCheckScan()) {
                msMess += "用户默认出发地:";
                msMess += xData.getAddrFrom();
                msMess += "\n查通用地址库...";
                mTxtMessView.setText(msMess);
                mGetSysPlaceTask = new GetSysPlaceTask(xData.getAddrFrom());
                mGetSysPlaceTask.execute((Void) null);
            } else {
                InitCheckPoint();
            }
    }

    /**
     * Last step. With the checkpoint-scan right and a checkpoint mode below 2 (read by
     * GetFileTask), checkpoints are downloaded and GetCheckPointTask sets mbInitOk; otherwise the
     * menu unlocks right here. In both cases the full place list used by label printing is
     * requested without waiting for it.
     */
    public void InitCheckPoint()
    {
        if (xData.HasRightCheckScan() && xData.miInitCheckpointType<2) {
            msMess += "加载检查点定义...";
            mTxtMessView.setText(msMess);

            mGetCheckPointTask = new GetCheckPointTask(xData.getStation());
            mGetCheckPointTask.execute((Void) null);
        }
        else
        {
            mbInitOk = true;
        }
        new GetSysPlaceListTask().execute((Void) null);
    }

    private void TestScanner()
    {
        String sTone=Settings.System.getString(getContentResolver(), "SCANNER_TONE");

        if (sTone!=null) {
            if (sTone.length() > 0) {
                xData.setHasScanner(true);
            }
        }
    }

    /**
     * Returns null once onDestroy has run.
     */
    public static MainActivity getDefault()
    {return defaultActivity;}

    /**
     * Returns the music stream's current level as a fraction of its maximum; level 6 of 15, for
     * example, gives 0.4. A maximum below 1 is taken as 1 so the division never divides by zero.
     */
    public float getSoundVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if(maxVolume < 1)
        {
            maxVolume = 1;
        }
        float currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        return currentVolume / maxVolume;
    }

    /**
     * Plays the prompt once at the current music volume on both channels, with priority 0, no loop
     * and normal rate.
     */
    public void TrySoundWav(xData.SysWav wav)
    {
        if (mSoundPool != null)
        {
            float volume = getSoundVolume();
            mSoundPool.play(mapWavId.get(wav.ordinal()), volume, volume, 0, 0, 1);
        }
    }

    /**
     * Speaks sData one character at a time. A call made while an earlier read-out is still running
     * is dropped, not queued. Only '0' to '9' and '.' produce sounds and other characters are
     * skipped: "12.5kg" queues d1, d2, dd and d5, then the stop marker. Each item carries the
     * pause that xData.DgtTime gives for it, with index 10 for the dot.
     */
    public void TrySoundDigit(String sData)
    {
        if (mDigitPool!=null)
        {
            if (mSoundThread == null || mSoundThread.stop) {
                // The volume is sampled once for the whole read-out.
                mSoundThread = new SoundThread(mDigitPool, getSoundVolume());
                for (int i = 0;i<sData.length();i++)
                {
                    char ch = sData.charAt(i);
                    switch(ch)
                    {
                        case '0':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d0.ordinal()), xData.DgtTime(0));
                            break;
                        case '1':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d1.ordinal()), xData.DgtTime(1));
                            break;
                        case '2':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d2.ordinal()), xData.DgtTime(2));
                            break;
                        case '3':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d3.ordinal()), xData.DgtTime(3));
                            break;
                        case '4':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d4.ordinal()), xData.DgtTime(4));
                            break;
                        case '5':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d5.ordinal()), xData.DgtTime(5));
                            break;
                        case '6':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d6.ordinal()), xData.DgtTime(6));
                            break;
                        case '7':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d7.ordinal()), xData.DgtTime(7));
                            break;
                        case '8':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d8.ordinal()), xData.DgtTime(8));
                            break;
                        case '9':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.d9.ordinal()), xData.DgtTime(9));
                            break;
                        case '.':
                            mSoundThread.AddItem(mapWavDgt.get(xData.DgtWav.dd.ordinal()), xData.DgtTime(10));
                            break;
                    }
                }
                // The stop item closes the sequence, and the thread is started only after every
                // item has been added.
                mSoundThread.AddStop();
                mSoundThread.start();
            }

        }
    }

    /**
     * Exit is always honoured. Every other button needs mbInitOk, except the hidden Test button.
     * Each function button checks the user's right and whether its data was loaded, and on failure
     * plays the fail tone and shows the reason instead of opening the screen. Request codes 101 to
     * 115 all land in onActivityResult's requestCode > 100 branch.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnExit) {
            TryLogout();
        }
        else
        if (mbInitOk || view.getId() == R.id.btnTest) {
            // Shown in the status view after the switch: either a refusal reason, or this
            // placeholder when a screen was opened.
            String ss = "...";

            switch (view.getId()) {
                case R.id.btnRecAdd:
                    // miTotalEmskind reflects the kinds list that EmsKindTask loaded at login.
                    if (xData.miTotalEmskind<=0)
                    {
                        ss="没有可用的快递类别\n请至少设一个[客户可见]!";
                        TrySoundWav(xData.SysWav.fail);
                    }
                    else {
                        Intent it1 = new Intent(this, RecAddActivity.class);
                        startActivityForResult(it1, 101);
                    }
                    break;
                case R.id.btnRecSend:
                    if (!xData.HasRightRecSend())
                    {
                        ss="无快件发送权限!";
                        TrySoundWav(xData.SysWav.fail);
                    }
                    else {
                        if (xData.miTotalSp<=0)
                        {
                            ss="没有可用的下家\n请至少配置一个可发货的下家!";
                            TrySoundWav(xData.SysWav.fail);
                        }
                        else {
                            Intent it2 = new Intent(this, RecSendActivity.class);
                            startActivityForResult(it2, 102);
                        }
                    }
                    break;
                case R.id.btnQueryRec:
                    Intent it9 = new Intent(this, QueryRecActivity.class);
                    startActivityForResult(it9, 109);
                    break;
                case R.id.btnQueryPrice:
                    Intent it8 = new Intent(this, QueryPriceActivity.class);
                    startActivityForResult(it8, 108);
                    break;
                case R.id.btnRecOut:
                    if (!xData.HasRightCheckScan())
                    {
                        ss="无检查点扫描权限!";
                        TrySoundWav(xData.SysWav.fail);
                    }
                    else {
                        // Outbound scanning also needs loaded checkpoint definitions; inbound and
                        // bear scanning check xData.isValidate() instead, and sign and exception
                        // scanning check only the right.
                        if (xData.miTotalCheckPoint<=0)
                        {
                            ss="无可用检查点定义!";
                            TrySoundWav(xData.SysWav.fail);
                        }
                        else {
                            Intent it6 = new Intent(this, RecOutActivity.class);
                            startActivityForResult(it6, 106);
                        }
                    }
                    break;
                case R.id.btnRecIn:
                    if (!xData.HasRightCheckScan())
                    {
                        ss="无检查点扫描权限!";
                        TrySoundWav(xData.SysWav.fail);
                    }
                    else if (!xData.isValidate()){
                        ss = "需要App授权!";
                        TrySoundWav(xData.SysWav.fail);
                    }
                    else {
                        Intent it5 = new Intent(this, RecInActivity.class);
                        startActivityForResult(it5, 105);
                    }
                    break;
                case R.id.btnRecBear:
                    if (!xData.HasRightCheckScan())
                    {
                        ss="无检查点扫描权限!";
                        TrySoundWav(xData.SysWav.fail);
                    }
                    else if (!xData.isValidate()){
                        ss = "需要App授权!";
                        TrySoundWav(xData.SysWav.fail);
                    }
                    else {
                        Intent it3 = new Intent(this, RecBearActivity.class);
                        startActivityForResult(it3, 103);
                    }
                    break;
                case R.id.btnRecSign:
                    if (!xData.HasRightCheckScan())
                    {
                        ss="无检查点扫描权限!";
                        TrySoundWav(xData.SysWav.fail);
                    }
                    else {
                        Intent it4 = new Intent(this, RecSignActivity.class);
                        startActivityForResult(it4, 104);
                    }
                    break;
                case R.id.btnRecExp:
                    if (!xData.HasRightCheckScan())
                    {
                        ss="无检查点扫描权限!";
                        TrySoundWav(xData.SysWav.fail);
                    }
                    else {
                        Intent it7 = new Intent(this, RecExpActivity.class);
                        startActivityForResult(it7, 107);
                    }
                    break;
                case R.id.btnRecXBag:
                    // The bag count comes from the XBAG_D entries that GetFileTask passed to
                    // xData.setBag.
                    if (xData.miTotalBag<=0)
                    {
                        ss="没有装袋定义\n需要总单插件(xBag)支持!";
                        TrySoundWav(xData.SysWav.fail);
                    }
                    else {
                        Intent itD = new Intent(this, RecXBagActivity.class);
                        startActivityForResult(itD, 113);
                    }
                    break;
                case R.id.btnRecReweight:
                    Intent itA=new Intent(this,RecReweightActivity.class);
                    startActivityForResult(itA, 110);
                    break;
                case R.id.btnTransList:
                    Intent itG=new Intent(this,TransListActivity.class);
                    startActivityForResult(itG, 115);
                    break;
                case R.id.btnTransQuery:
                    Intent itB=new Intent(this,TransQueryActivity.class);
                    startActivityForResult(itB, 111);
                    break;
                case R.id.btnTransShelfPut:
                    Intent itE = new Intent(this, TransShelfPutActivity.class);
                    startActivityForResult(itE, 112);
                    break;
                case R.id.btnTransCheck:
                    Intent itC = new Intent(this, TransCheckActivity.class);
                    startActivityForResult(itC, 114);
                    break;
                case R.id.btnTest:
                    // Reads a fixed sample string aloud to exercise the digit sounds.
                    TrySoundDigit("1234567890.1");
                    break;
                // A new login uses request 99 again, so a cancelled or failed login from here ends
                // the activity just as the first one would.
                case R.id.btnLogin:
                    Intent it99 = new Intent(this, LoginActivity.class);
                    startActivityForResult(it99, 99);
                    break;
            }

            mTxtMessView.setText(ss);

        } else {
            Toast.makeText(this, "初始化未完成,请稍候...", Toast.LENGTH_SHORT).show();
        }
    }


    private void showTips(){
        AlertDialog alertDialog = new AlertDialog.Builder(this)
        .setTitle("退出程序")
                .setMessage("是否退出程序")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        alertDialog.show();
    }

    //实体按键返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                showTips();
            }
        return false;
    }


    /**
     * BACK is consumed here and never passed on to super, so the default back handling does not
     * run. Only the first DOWN of a press counts; UP and repeat events are swallowed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                exitApp();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Two BACK presses within 2000 ms log out: the first shows a hint and records the time.
     * Presses at t and t+1.5 s log out, while presses at t and t+3 s only show the hint again.
     */
    private void exitApp() {
        if((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            TryLogout();
        }
    }

    @Override
    public void onDestroy() {
        // The API that was created is closed, whether or not its open succeeded.
        if (mLPAPI != null) {
            mLPAPI.quit();
        } else if (mJCAPI != null) {
            mJCAPI.close();
        }
        mSoundPool.release();
        mDigitPool.release();
        super.onDestroy();
        // From here getDefault returns null, while mMainActivity still points at this instance.
        defaultActivity=null;
        mgr.closeDB(); //请关闭数据库连接
    }

    /**
     * Routes results by request code: codes above 100 come from the function screens and only
     * reset the status text, and 99 comes from the login screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode,resultCode,data );
        if (requestCode > 100)
        {
            mTxtMessView.setText("选择操作继续...");
        }
        else if (99 == requestCode) {
            // Kept so the login screen's extras stay readable later; it can be null.
            mIt = data;
            // A missing or non-positive iLogID ends the activity, as does no intent at all (the
            // login screen left with BACK). A positive one starts the init chain.
            miLogID = data == null ? 0 : data.getIntExtra("iLogID", 0);
            if (miLogID>0) {
                DoLoginTask();
                mbFirst=false;

            }
            else
            {
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    // 安装apk
    public static void installApkFile(Context context, String filePath) {
        // Opens the package installer for an APK path. From API level N, a file URI may not leave
        // the app, so the file is shared through the FileProvider with authority
        // emsUser.fileprovider, along with a temporary read grant. Older levels get the plain file
        // URI and the NEW_TASK flag.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 判读版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 临时授予读取权限
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 通过FileProvider 清单文件
            Uri contentUri = FileProvider.getUriForFile(context, "emsUser.fileprovider", new File(filePath));
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

        } else {
            intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // 提交登出
    public class LogoutTask extends AsyncTask<Void, Void, JSONObject>
    {
        /**
         * The login id captured when the task was created, sent as iLogID.
         */
        private final int tiLogID;

        LogoutTask(int iLogID)
        {
            tiLogID = iLogID;
        }

        /**
         * Posts a header from MadeJsonHead (request pdaSpInfo, UTC timestamp, new GUID, account
         * and device key) plus iLogID. The last argument false marks the final field, which the
         * appended brace then closes.
         */
        protected JSONObject doInBackground(Void... params) {

            int itTimeStamp = xTool.getTimeStampUTC();
            String cGuid = xTool.getGUID();

            String r = xTool.MadeJsonHead("pdaSpInfo",itTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
            String s1 = xTool.MadeJsonInt("iLogID",tiLogID,false);

            r+=s1+"}";

            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromPost(xData.getPdaApi(), r);
        }

        /**
         * The reply is not read: miLogID becomes -1 so later TryLogout calls do nothing, and the
         * process ends.
         */
        protected void onPostExecute(JSONObject json) {
            miLogID = -1;
            finish();
            onDestroy();
            System.exit(0);
        }

        @Override
        protected void onCancelled() {
            mLogoutTask = null;
        }

    }

    //快递类别
    public class EmsKindTask extends AsyncTask<Void, Void, JSONObject>
    {
        EmsKindTask()
        {
        }

        /**
         * This request carries only a RequestName, without the timestamp, GUID, account and key
         * header that the other tasks send.
         */
        protected JSONObject doInBackground(Void... params) {
            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromPost(xData.getPdaApi(), "{\"RequestName\":\"EmsKindList\"}");
        }

        /**
         * Unlike the chain tasks, this one starts no next step. A null response is turned into a
         * JSONException so that it follows the same path as a malformed reply: the exception is
         * printed and the partial status text is still shown.
         */
        protected void onPostExecute(JSONObject jsonObject) {

            msMess = msMess + "初始化快递类别:";
            mEmsKindTask = null;
            try {
                if (jsonObject == null)
                {throw new JSONException("no EmsKind available");}

                int iRet = jsonObject.getInt("ReturnValue");

                // A ReturnValue of 0 or less means the server refused; its cMess goes through
                // xData.parseMess into the log.
                if (iRet<=0)
                {
                    msMess = msMess + xData.parseMess(jsonObject.getString("cMess"));
                    msMess += "\n";
                }
                else
                {
                    // Only each entry's oName is kept, in server order, and the count goes to the
                    // log; three entries, for example, append "3个".
                    JSONArray RecList = jsonObject.getJSONArray("List");

                    ArrayList<String> oTotal = new ArrayList<String>();
                    for (int i=0;i<RecList.length();i++)
                    {
                        JSONObject cs = RecList.getJSONObject(i);
                        String sName=cs.getString("oName");

                        oTotal.add(sName);
                    }

                    msMess = msMess + Integer.toString(oTotal.size());
                    msMess +="个\n";

                    xData.setListEmsKind(oTotal);
                }
             }
            catch (JSONException e) {
                e.printStackTrace();
            }

            mTxtMessView.setText(msMess);
        }

        @Override
        protected void onCancelled() {
            mEmsKindTask = null;
        }
    }

    /**
     * Loads the whole destination list (iqType 0) into xData.setSysPlace; doPrintTab later
     * resolves a label's destination against it. InitCheckPoint starts this task, but it plays no
     * part in unlocking the menu.
     */
    public class GetSysPlaceListTask extends AsyncTask<Void, Void, JSONObject> {

        GetSysPlaceListTask() {
        }

        protected JSONObject doInBackground(Void... params) {

            int itTimeStamp = xTool.getTimeStampUTC();
            String cGuid = xTool.getGUID();

            String s1 = xTool.MadeJsonHead("GetSysPlace",itTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
            String s2 = xTool.MadeJsonInt("iqType",0,false);

            s1+=s2+"}";

            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromPost(xData.getPdaApi(), s1);
        }

        protected void onPostExecute(JSONObject jsonObject) {

            msMess+="初始化目的地:";

            try {
                if (jsonObject == null)
                {throw new JSONException("no SysPlace available");}

                int iRet = jsonObject.getInt("ReturnValue");

                // Every entry must carry all the keys read below; a single missing key throws, and
                // then none of the list is stored.
                if (iRet>0)
                {
                    JSONArray RecList = jsonObject.getJSONArray("RecList");

                    ArrayList<SysPlace> oTotal = new ArrayList<SysPlace>();
                    for (int i=0;i<RecList.length();i++)
                    {
                        JSONObject cs = RecList.getJSONObject(i);
                        String sCode=cs.getString("cCode");
                        String sName=cs.getString("cName");

                        SysPlace oitem = new SysPlace(sCode, sName);
                        oitem.iArea=cs.getInt("iArea");
                        oitem.sZipCode=cs.getString("cZipCode");

                        oitem.sNameE=cs.getString("cNameE");
                        oitem.sScan=cs.getString("cScan");

                        oitem.sC2=cs.getString("cC2");
                        oitem.sC3=cs.getString("cC3");

                        oTotal.add(oitem);
                    }

                    msMess =msMess + Integer.toString(oTotal.size());
                    msMess +="个\n";

                    xData.setSysPlace(oTotal);
                }
                else
                {
                    msMess = msMess + xData.parseMess(jsonObject.getString("cMess"));
                    msMess += "\n";
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            mTxtMessView.setText(msMess);
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class GetSysPlaceTask extends AsyncTask<Void, Void, JSONObject>
    {
        /**
         * The origin text to look up, taken from xData.getAddrFrom() when the task was created.
         */
        private final String mcDes;

        GetSysPlaceTask(String cDes)
        {
            mcDes = cDes;
        }

        protected JSONObject doInBackground(Void... params) {

            int itTimeStamp = xTool.getTimeStampUTC();
            String cGuid = xTool.getGUID();

            // Uses the same request name as GetSysPlaceListTask, but narrowed by cqDes to the
            // given origin.
            String s1 = xTool.MadeJsonHead("GetSysPlace",itTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
            String s2 = xTool.MadeJsonStr("cqDes", mcDes, false);

            s1+=s2+"}";

            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromPost(xData.getPdaApi(), s1);
        }

        /**
         * Calls InitCheckPoint at the end whatever happened, so a failed origin lookup does not
         * stall the chain.
         */
        protected void onPostExecute(JSONObject jsonObject) {

            mGetSysPlaceTask=null;

            try {
                if (jsonObject == null)
                {throw new JSONException("no SysPlace available");}

                int iRet = jsonObject.getInt("ReturnValue");

                if (iRet>0)
                {
                    JSONArray RecList = jsonObject.getJSONArray("RecList");

                    // Only the first record is used, and its cNameE becomes the origin stored
                    // through setAddrFrome. With an empty list the stored value is left as it was,
                    // and the log shows whatever getAddrFrome returns.
                    if (RecList.length()>0)
                    {
                        //取第一个
                        JSONObject cs = RecList.getJSONObject(0);
                        xData.setAddrFrome(cs.getString("cNameE"));

                    }


                    msMess+="出发地[英文]:";

                    msMess+=xData.getAddrFrome();
                    msMess +="\n";
                }
                else
                {
                    msMess = msMess + xData.parseMess(jsonObject.getString("cMess"));
                    msMess += "\n";
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            mTxtMessView.setText(msMess);
            InitCheckPoint();
        }

        @Override
        protected void onCancelled() {
            mGetSysPlaceTask = null;
        }
    }

    public class GetCheckPointTask extends AsyncTask<Void, Void, JSONObject>
    {
        private final String mcName;

        GetCheckPointTask(String cName)
        {
            mcName = cName;
        }

        /**
         * Asks for the station's checkpoints, sending the mode read from INIT_CHECKPOINT and an
         * empty cqName; every field except the last is written with the separator flag set to
         * true.
         */
        protected JSONObject doInBackground(Void... params) {

            int itTimeStamp = xTool.getTimeStampUTC();
            String cGuid = xTool.getGUID();

            String s1 = xTool.MadeJsonHead("pdaCheckPointGet",itTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
            String s2 = xTool.MadeJsonStr("cStation",xData.getStation(),true);
            String s3 = xTool.MadeJsonInt("iInitType",xData.miInitCheckpointType,true);
            String s4 = xTool.MadeJsonStr("cqName","",false);

            s1+=s2+s3+s4+"}";

            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromPost(xData.getPdaApi(), s1);
        }

        /**
         * mbInitOk is set inside the try, so it becomes true after any parsed reply, refusals
         * included. A null reply or a missing key leaves the menu locked.
         */
        protected void onPostExecute(JSONObject jsonObject) {

            mGetCheckPointTask=null;

            try {
                if (jsonObject == null)
                {throw new JSONException("no CheckPoint available");}

                int iRet = jsonObject.getInt("ReturnValue");

                if (iRet>0)
                {
                    JSONArray RecList = jsonObject.getJSONArray("RecList");

                    ArrayList<CheckPoint> oTotal = new ArrayList<CheckPoint>();
                    for (int i=0;i<RecList.length();i++)
                    {
                        JSONObject cs = RecList.getJSONObject(i);
                        CheckPoint oitem = new CheckPoint();
                        oitem.sName=cs.getString("cName");
                        oitem.sPlace=cs.getString("cPlace");
                        oitem.sNext=cs.getString("cNext");

                        oitem.sPhone=cs.getString("cPhone");
                        oitem.sLinkMan=cs.getString("cLinkMan");

                        oitem.sNameE=cs.getString("cNameE");
                        oitem.sPlaceE=cs.getString("cPlaceE");

                        oTotal.add(oitem);
                    }

                    xData.setListCheckPoint(oTotal);

                    // The count shown is the one xData works out in setListCheckPoint, not the
                    // size of the raw list.
                    msMess +=Integer.toString(xData.miTotalCheckPoint);
                    msMess +="个\n";
                }
                else
                {
                    msMess +=xData.parseMess(jsonObject.getString("cMess"));
                    msMess +="\n";
                }

                mTxtMessView.setText(msMess);
                mbInitOk = true;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            mGetCheckPointTask = null;
        }
    }

    public class ClientArcTask extends AsyncTask<Void, Void, JSONObject>
    {
        ClientArcTask()
        {
        }

        protected JSONObject doInBackground(Void... params) {

            int itTimeStamp = xTool.getTimeStampUTC();
            String cGuid = xTool.getGUID();

            String s1 = xTool.MadeJsonHead("pdaClientList",itTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
            // iMax is xData.miMaxClient, which GetFileTask raises when INIT_CLIENT is 100 or more;
            // the file step finishes before this one starts, so the configured limit applies.
            String s2 = xTool.MadeJsonInt("iMax",xData.miMaxClient,false);

            s1+=s2+"}";

            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromPost(xData.getPdaApi(), s1);
        }

        protected void onPostExecute(JSONObject jsonObject) {
            mClientArcTask = null;

            msMess+="初始化客户:";
            try {
                if (jsonObject == null)
                {throw new JSONException("no ClientArc available");}

                int iRet = jsonObject.getInt("ReturnValue");

                // The refusal message goes into the log as it came, without passing through
                // xData.parseMess.
                if (iRet<=0)
                {
                    msMess += jsonObject.getString("cMess");
                    msMess +="\n";
                }
                else
                {
                    JSONArray RecList = jsonObject.getJSONArray("RecList");

                    ArrayList<ClientInfo> oTotal = new ArrayList<ClientInfo>();
                    for (int i=0;i<RecList.length();i++)
                    {
                        JSONObject cs = RecList.getJSONObject(i);
                        int icID=cs.getInt("icID");
                        ClientInfo oitem = new ClientInfo(icID, cs.getString("cAc"), cs.getString("cName"));

                        oTotal.add(oitem);
                    }

                    msMess +=Integer.toString(oTotal.size());
                    msMess +="个\n";

                    xData.setClient(oTotal);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            mTxtMessView.setText(msMess);
            // Continues the chain whatever the outcome.
            InitSysPlace();
        }

        @Override
        protected void onCancelled() {
            mClientArcTask = null;
        }
    }

    public class SpArcTask extends AsyncTask<Void, Void, JSONObject>
    {

        SpArcTask()
        {
        }

        protected JSONObject doInBackground(Void... params) {

            int itTimeStamp = xTool.getTimeStampUTC();
            String cGuid = xTool.getGUID();

            // Partner request: pdaSpInfo with iqType 0.
            String s1 = xTool.MadeJsonHead("pdaSpInfo",itTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
            String s2 = xTool.MadeJsonInt("iqType",0,false);

            s1+=s2+"}";

            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromPost(xData.getPdaApi(), s1);
        }

        protected void onPostExecute(JSONObject jsonObject) {
            mSpArcTask = null;

            msMess+="初始化下家:";
            try {
                if (jsonObject == null)
                {throw new JSONException("no SpArc available");}

                int iRet = jsonObject.getInt("ReturnValue");

                if (iRet<=0)
                {
                    msMess += xData.parseMess(jsonObject.getString("cMess"));
                    msMess +="\n";
                }
                else
                {
                    JSONArray RecList = jsonObject.getJSONArray("RecList");

                    ArrayList<SpInfo> oTotal = new ArrayList<SpInfo>();
                    SpInfo oitem=null;
                    String sEmsKind="";
                    ArrayList<String> oList = new ArrayList<>();

                    // Rows are grouped into SpInfo entries by runs of equal isID: a new entry
                    // starts whenever isID changes, and oList collects the cEmsKind of every row
                    // in the current run. For example, rows with isID 5, 5 and 7 give two entries,
                    // built from two kinds and one kind. A later row with isID 5 would start a
                    // third entry, since only adjacent rows merge.
                    for (int i=0;i<RecList.length();i++)
                    {
                        JSONObject cs = RecList.getJSONObject(i);
                        int isID=cs.getInt("isID");

                        if (oitem==null)
                        {
                            oitem = new SpInfo(isID,cs.getInt("iBatch"),cs.getString("cName"));
                        }
                        else
                            if (oitem.isID!=isID)
                        {
                            oitem.setListEmsKind(oList);
                            oTotal.add(oitem);
                            oList.clear();

                            oitem = new SpInfo(isID,cs.getInt("iBatch"),cs.getString("cName"));

                        }
                        sEmsKind=cs.getString("cEmsKind");
                        oList.add(sEmsKind);
                    }
                    // The last run has no following change of isID, so it is closed here; an empty
                    // list leaves oitem null and adds nothing.
                    if (oitem!=null) {
                        oitem.setListEmsKind(oList);
                        oTotal.add(oitem);
                    }

                    msMess =msMess + Integer.toString(oTotal.size());
                    msMess +="个\n";

                    xData.setSp(oTotal);

                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            mTxtMessView.setText(msMess);
            // Continues the chain whatever the outcome.
            InitClientArc();
        }

        @Override
        protected void onCancelled() {
            mSpArcTask = null;
        }
    }


    //获取标签/小票图片
    public class GetBmpFileTask extends AsyncTask<Void, Void, JSONObject>
    {
        /**
         * Name and kind of one queue entry from InitLabelPic; kind 0 is the label background and
         * kind 2 the receipt picture.
         */
        private String mcTitle;
        private int miType;

        GetBmpFileTask(String cTitle, int iType)
        {
            mcTitle = cTitle;
            miType=iType;
        }

        /**
         * A kind-2 entry whose title has three characters or fewer is fetched as a picture
         * (pdaPicGet with nPicType 6, nPos 99, JSON data and the user's account). Any other entry
         * is fetched as a named file through pdaFileGet with cTitle.
         */
        protected JSONObject doInBackground(Void... params) {

            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();

            StringBuilder pam=new StringBuilder();
            if (2==miType && mcTitle.length()<=3) {
                pam.append(xTool.MadeJsonHead("pdaPicGet", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey()));
                pam.append(xTool.MadeJsonInt("nPicType", 6, true));
                pam.append(xTool.MadeJsonInt("nPos", 99, true));

                pam.append(xTool.MadeJsonBool("bJSONData",true,true));
                pam.append(xTool.MadeJsonStr("cAc",xData.getAccount(),false));
            }
            else
            {
                pam.append(xTool.MadeJsonHead("pdaFileGet", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey()));
                pam.append(xTool.MadeJsonStr("cTitle",mcTitle,false));
            }

            pam.append("}");

            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromPost(xData.getPdaApi(), pam.toString());
        }

        protected void onPostExecute(JSONObject jsonObject) {
            try {
                if (jsonObject == null)
                {throw new JSONException("no bmp available");}

                int iRet = jsonObject.getInt("ReturnValue");

                if (iRet > 0) {
                    String ss = jsonObject.getString("vData");

                    // vData is decoded as a Base64 bitmap only when it is longer than 100
                    // characters, and shorter payloads are ignored. Kind 0 becomes xPrinter's
                    // label background, and kind 2 the picture that doPrintBill draws under
                    // receipts.
                    if(ss.length()>100)
                    {
                        if (miType==0) {
                            xPrinter.setBgBmp(xTool.base64ToBitmap(ss));
                        }
                        else
                            if (2==miType)
                            {
                                mxPrinterBill.setBmp(xTool.base64ToBitmap(ss));
                            }
                    }

                }
                else
                {
                    msMess += "\n";
                }

                mTxtMessView.setText(msMess);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Called after success and failure alike, so one bad download does not stop the rest
            // of the queue.
            InitLabelPic();

        }

        @Override
        protected void onCancelled() {
        }
    }

    //获取配置文件
    public class GetFileTask extends AsyncTask<Void, Void, JSONObject>
    {
        private final String mcTitle;

        GetFileTask(String cTitle)
        {
            mcTitle = cTitle;
        }

        protected JSONObject doInBackground(Void... params) {

            int itTimeStamp = xTool.getTimeStampUTC();
            String cGuid = xTool.getGUID();

            String s1 = xTool.MadeJsonHead("pdaFileGet",itTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
            String s3 = xTool.MadeJsonStr("cTitle",mcTitle,false);

            s1+=s3+"}";

            JSONParser jsonParser = new JSONParser();
            return jsonParser.getJSONFromPost(xData.getPdaApi(), s1);
        }

        protected void onPostExecute(JSONObject jsonObject) {
            mGetFileTask = null;
            try {
                if (jsonObject == null) {
                    throw new JSONException("no txt available");
                }

                int iRet = jsonObject.getInt("ReturnValue");

                if (iRet > 0) {

                    // vData is Base64 text decoded as UTF-8; each setting below is then pulled
                    // from it by name through xParser.
                    String cText=new String(Base64.decode(jsonObject.getString("vData"), Base64.DEFAULT), "UTF-8");

                    String sm=xParser.ParseXMLValue("TRANS_SHELF_MASK",cText, 3, 30, true);
                    if (sm!=""){xData.setMskSHELF(sm);}

                    msMess += "架位掩码:";
                    msMess += sm;
                    msMess += "\n";

                    // The client limit is replaced only when INIT_CLIENT is at least 100: a value
                    // of 50 keeps the earlier limit, while 300 sets it to 300. The log shows the
                    // limit in effect either way.
                    int ii=xParser.ParseXMLValueInt("INIT_CLIENT",cText,0);
                    if (ii>=100) {xData.miMaxClient = ii;}

                    msMess += "最大客户数:";
                    msMess += Integer.toString(xData.miMaxClient);
                    msMess += "\n";

                    ii=xParser.ParseXMLValueInt("PIC_SIGN_WIDTH",cText,0);
                    xData.setPicSignWidth(ii);

                    //检查点定义
                    xData.miInitCheckpointType = xParser.ParseXMLValueInt("INIT_CHECKPOINT", cText, 0);
                    // REC_CHECKPOINT is consulted only in checkpoint modes below 2, the same modes
                    // in which InitCheckPoint downloads checkpoints. mbCheckPointx is only ever
                    // set to true here, never cleared.
                    if (xData.miInitCheckpointType<2)
                    {
                        ii = xParser.ParseXMLValueInt("REC_CHECKPOINT", cText, 0);
                        if (1==ii)
                        {
                            xData.mbCheckPointx=true;
                        }
                    }


                    //检查电话
                    if (1==xParser.ParseXMLValueInt("REC_CHK_SPHONE", cText, 0))
                    {xData.mbChkSPhone=true;}
                    // Like mbCheckPointx, the phone-check flags are only switched on here, so a
                    // flag set by an earlier load keeps its value.
                    if (1==xParser.ParseXMLValueInt("REC_CHK_RPHONE", cText, 0))
                    {xData.mbChkRPhone=true;}

                    ii=xParser.ParseXMLValueInt("REC_ADD_TYPE",cText,0);
                    xData.miRecAddType = ii;

                    //装袋定义
                    boolean bOnceAll=false;
                    // The once-all and credit-check flags pass 1 as the last argument, while the
                    // name and phone uniqueness flags pass 0. Each flag is true only when the
                    // parsed value is exactly 1.
                    if (1==xParser.ParseXMLValueInt("XBAG_ONCE_ALL", cText, 1))
                    {bOnceAll=true;}

                    boolean bCredit=false;
                    if (1==xParser.ParseXMLValueInt("XBAG_CHK_CREDIT", cText, 1))
                    {bCredit=true;}

                    boolean bRName=false;
                    if (1==xParser.ParseXMLValueInt("XBAG_UNIQ_RNAME", cText, 0))
                    {bRName=true;}

                    boolean bRPhone=false;
                    if (1==xParser.ParseXMLValueInt("XBAG_UNIQ_RPHONE", cText, 0))
                    {bRPhone=true;}



                    ArrayList<BagInfo> oTotal = new ArrayList<BagInfo>();

                    int i7;
                    // Bag definitions XBAG_D1 to XBAG_D10 are read until the first empty one, and
                    // entries that SetBagInfo rejects are dropped without ending the loop. For
                    // example, D1 valid, D2 rejected, D3 valid and D4 empty give two bags.
                    for (i7=1;i7<=10;i7++) {
                        sm= xParser.ParseXMLValue(String.format("XBAG_D%d",i7), cText, 10, 1024, true);
                        if (sm.equals("")){break;}

                        BagInfo oitem = new BagInfo();
                        if (oitem.SetBagInfo(sm)) {
                            oTotal.add(oitem);
                        }
                    }

                    // With no valid bag, setBag is not called, so the bag settings already held
                    // are left as they were.
                    if (oTotal.size()>0) {

                        xData.setBag(oTotal,bOnceAll,bCredit,bRName,bRPhone);

                        msMess += "装袋定义:";
                        msMess += Integer.toString(oTotal.size());
                        msMess +="个";
                        if (bOnceAll){msMess +=",一次装入";}
                        if (bCredit){msMess +=",检查余额";}
                        msMess +="\n";
                    }


                    //扫描规则的处理
                    xData.setScanCn(0, xParser.ParseXMLValue("SCAN_OUT_CN", cText, 3, 100, true));
                    // Slots 0 to 3 of maScanCn and maScanEn hold the outbound, inbound, bear and
                    // sign scan texts; slot 0's Chinese text goes through setScanCn, and the rest
                    // are written directly.
                    sm = xParser.ParseXMLValue("SCAN_OUT_EN", cText, 3, 100, true);
                    if (sm!=""){xData.maScanEn[0]=sm;}

                    sm = xParser.ParseXMLValue("SCAN_IN_CN", cText, 3, 100, true);
                    if (sm!=""){xData.maScanCn[1]=sm;}
                    sm = xParser.ParseXMLValue("SCAN_IN_EN", cText, 3, 100, true);
                    if (sm!=""){xData.maScanEn[1]=sm;}

                    sm = xParser.ParseXMLValue("SCAN_BEAR_CN", cText, 3, 100, true);
                    if (sm!=""){xData.maScanCn[2]=sm;}
                    sm = xParser.ParseXMLValue("SCAN_BEAR_EN", cText, 3, 100, true);
                    if (sm!=""){xData.maScanEn[2]=sm;}

                    sm = xParser.ParseXMLValue("SCAN_SIGN_CN", cText, 3, 100, true);
                    if (sm!=""){xData.maScanCn[3]=sm;}
                    sm = xParser.ParseXMLValue("SCAN_SIGN_EN", cText, 3, 100, true);
                    if (sm!=""){xData.maScanEn[3]=sm;}

                    // The seven exception texts, at indexes 0 to 6, are written even when empty,
                    // so every slot is overwritten on each load.
                    for (i7=0;i7<=6;i7++) {
                        sm= xParser.ParseXMLValue(String.format("SCAN_EXP_%d_CN",i7), cText, 3, 100, true);
                        xData.maScanExpCn[i7]=sm;
                        sm= xParser.ParseXMLValue(String.format("SCAN_EXP_%d_EN",i7), cText, 3, 100, true);
                        xData.maScanExpEn[i7]=sm;
                    }

                    //分拣规则
                    xData.setRecSplit(xParser.ParseXMLValueInt("REC_SPLIT",cText,0));
                    xData.setRecQueryPre(xParser.ParseXMLValueInt("REC_QUERY_PRE",cText,0));

                    double fWidth = xParser.ParseXMLValueDouble("PAGE_W", cText, 0);
                    double fHeight = xParser.ParseXMLValueDouble("PAGE_H", cText, 0);
                    // The label layout is applied only when the page is at least 10 by 10;
                    // otherwise density, speed, type, background and elements are left untouched,
                    // though the log still shows the page size that was read.
                    if (fWidth>=10 && fHeight>=10)
                    {
                        xPrinter.setBaseData(fWidth, fHeight, xParser.ParseXMLValueInt("P_DENSITY", cText, 0), xParser.ParseXMLValueInt("P_SPEED", cText, 0), xParser.ParseXMLValueInt("P_TYPE", cText, 0));

                        sm = xParser.ParseXMLValue("BG_BMP", cText, 3, 64, true);

                        // A background name of three characters or more is queued as kind 0, ahead
                        // of any receipt picture queued below, so InitLabelPic fetches it first.
                        if (sm.length() >= 3) {
                        //先加载标签背景
                            masLabelPic.add(sm);
                            maiLabelPic.add(0);
                        }
                        //加载元素
                        for (i7=0;i7<=199;i7++) {
                            // Element keys D0 to D199 are all read with no early stop, and each
                            // value, empty or not, goes to xPrinter.ParseElement, which builds
                            // mListElement.
                            sm= xParser.ParseXMLValue(String.format("D%d",i7), cText, 10, 200, true);
                            xPrinter.ParseElement(sm);
                        }

                        xPrinter.bgmap_w=xParser.ParseXMLValueDouble("BG_BMP_W", cText, 0);
                        xPrinter.bgmap_h=xParser.ParseXMLValueDouble("BG_BMP_H", cText, 0);

                        //标签地址行控制
                        xPrinter.miAddrLen=xParser.ParseXMLValueInt("P_ADDR_LEN",cText,30);

                    }

                    msMess += "Label:";
                    msMess += Double.toString(fWidth);
                    msMess += "*";
                    msMess += Double.toString(fHeight);
                    // The element count shown is the size of xPrinter.mListElement after parsing.
                    msMess += String.format(",%d",xPrinter.mListElement.size());
                    msMess +="\n";

                    //加载物品描述
                    for (i7=0;i7<=99;i7++) {
                        // Goods texts G00 to G99 are loaded until the first empty key, and i7 then
                        // equals the number loaded: G00 to G04 present with G05 empty gives 5. The
                        // fees F00 to F19 below are loaded the same way.
                        sm= xParser.ParseXMLValue(String.format("G%02d",i7), cText, 1, 200, true);
                        if (sm.equals("")){break;}
                        xGoods.setGoods(sm);
                    }
                    msMess += "物品描述:";
                    msMess += Integer.toString(i7);
                    msMess +="\n";

                    for (i7=0;i7<=19 ;i7++) {
                        sm= xParser.ParseXMLValue(String.format("F%02d",i7), cText, 1, 30, true);
                        if (sm.equals("")){break;}
                        xAmount.setAmount(sm);
                    }
                    msMess += "费用选项:";
                    msMess += Integer.toString(i7);
                    msMess +="\n";

                    //加载小票打印属性
                    fWidth = xParser.ParseXMLValueDouble("BILL_PAGE_W", cText, 0);
                    fHeight = xParser.ParseXMLValueDouble("BILL_LINE_H", cText, 0.0);
                    // The receipt settings apply only when BILL_PAGE_W is at least 10 and
                    // BILL_LINE_H at least 3.
                    if (fWidth>=10 && fHeight>=3) {
                        //--文件名
                        sm = xParser.ParseXMLValue("BILL_BMP", cText, 1, 64, true);
                        // A receipt picture name of one character or more is queued as kind 2; a
                        // name of three characters or fewer is then fetched with pdaPicGet rather
                        // than by file name.
                        if (sm.length() >= 1) {
                            masLabelPic.add(sm);
                            maiLabelPic.add(2);
                        }

                        mxPrinterBill.fPageWidth = fWidth;
                        mxPrinterBill.fLineHeight = fHeight;
                        mxPrinterBill.fHeadHeight = xParser.ParseXMLValueDouble("BILL_HEAD_H", cText, 0.0);

                        mxPrinterBill.fFontSize = xParser.ParseXMLValueDouble("BILL_FONT_SIZE", cText, 0.0);
                        mxPrinterBill.sAccount = xParser.ParseXMLValue("BILL_NAME_AC", cText, 0, 30, true);
                        mxPrinterBill.sNo = xParser.ParseXMLValue("BILL_NAME_NO", cText, 0, 30, true);
                        mxPrinterBill.sWeight = xParser.ParseXMLValue("BILL_NAME_WGT", cText, 0, 30, true);
                        mxPrinterBill.sTotal = xParser.ParseXMLValue("BILL_NAME_TOTAL", cText, 0, 30, true);
                        mxPrinterBill.sTitle = xParser.ParseXMLValue("BILL_TITLE", cText, 0, 50, false);
                        mxPrinterBill.sNum = xParser.ParseXMLValue("BILL_NAME_NUM", cText, 0, 30, true);
                        mxPrinterBill.sTotalRecs = xParser.ParseXMLValue("BILL_NAME_RECS", cText, 0, 30, true);
                        //--宽高
                        xPrinterBill.bgmap_w = xParser.ParseXMLValueDouble("BILL_BMP_W", cText, 0.0);
                        xPrinterBill.bgmap_h = xParser.ParseXMLValueDouble("BILL_BMP_H", cText, 0.0);


                        msMess += "BillPrint:";
                        msMess += Double.toString(xPrinterBill.fPageWidth);
                        msMess += "*(";
                        msMess += Double.toString(xPrinterBill.fHeadHeight);
                        msMess += "+n*";
                        msMess += Double.toString(xPrinterBill.fLineHeight);
                        msMess += "+";
                        msMess += Double.toString(xPrinterBill.bgmap_h);
                        msMess += ",";
                        // sm still holds the BILL_BMP name here, so the log line ends with the
                        // picture name.
                        msMess += sm;
                        msMess += ")\n";
                    }

                } else {
                    msMess += "\n";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The following steps run after errors too: an iRet<=0 from the server, a null
            // response or a parse error still continues the chain.
            mTxtMessView.setText(msMess);
            //==>继续加载图片
            InitLabelPic();

            // This is the start of the SpArc → ClientArc → SysPlace → CheckPoint chain that
            // eventually sets mbInitOk.
            InitSpArc();
        }

        @Override
        protected void onCancelled() {
            mGetFileTask = null;
        }
    }

    //x打印
    public void doPrintTab(int iPos)
    {
        // Prints the current record xData.mzLabelData once for each item number from iPrintFrom to
        // iPrintTo inclusive. For example, 2 to 4 with iItemOri 5 prints three labels whose item
        // field reads 2/5, 3/5 and 4/5. It needs an open printer and a record id above 0.
        if (!isPrinterOk) {
            Toast.makeText(this, "没有打印机连接!", Toast.LENGTH_SHORT).show();
        }
        else{
            if (xData.mzLabelData.irID<=0) {
                Toast.makeText(this, "请先查询或提交记录!", Toast.LENGTH_SHORT).show();
            }
            else {
                // The record is copied into a fresh zLabelData, and the loop below sets the item
                // order on this copy through setItemOrder.
                zLabelData label = new zLabelData();
                label.setBase(xData.mzLabelData.irID, xData.mzLabelData.iItem, 1, xData.mzLabelData.sNum, xData.mzLabelData.sNo, xData.getStation(), xData.mzLabelData.sDes, xData.mzLabelData.sEmsKind, xData.mzLabelData.sMark,xData.mzLabelData.sReceiver, xData.mzLabelData.sPhone,"",xData.mzLabelData.fWeight);
                label.sAddr1 = xData.mzLabelData.sAddr1;
                label.sAddr2 = xData.mzLabelData.sAddr2;
                label.sAddr3 = xData.mzLabelData.sAddr3;
                label.sMemo = xData.mzLabelData.sMemo;
                label.setEx1(xData.mzLabelData.fAmount, xData.mzLabelData.sSender, xData.mzLabelData.sSPhone, xData.mzLabelData.sGoods, xData.mzLabelData.fDValue);
                label.sNumBase=xData.mzLabelData.sNumBase;
                label.iPrintFrom=xData.mzLabelData.iPrintFrom;
                label.iPrintTo=xData.mzLabelData.iPrintTo;
                label.iItemOri=xData.mzLabelData.iItemOri;

                label.setRUnit(xData.mzLabelData.sRUnit);
                label.setPacking(xData.mzLabelData.sPacking);

                // The destination is looked up once by name in the list that GetSysPlaceListTask
                // loaded. It is null when that list lacks the name or has not arrived yet.
                SysPlace oplace = xData.getSysPlaceByName(label.sDes);
                for (int n = label.iPrintFrom;n<=label.iPrintTo;n++)
                {
                    label.setItemOrder(n);

                    // Each label is a job of its own: B11 starts an LPAPI job of xPrinter's page
                    // size, and B3S starts a JCAPI job plus a page.
                    if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                        mLPAPI.startJob(xPrinter.fPageWidth, xPrinter.fPageHeight, 0);
                    } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                        mJCAPI.startJob(xPrinter.fPageWidth, xPrinter.fPageHeight,0, 1);
                        mJCAPI.startPage();
                    }

                    // The background bitmap from GetBmpFileTask kind 0 is drawn first, at the
                    // origin with size BG_BMP_W by BG_BMP_H, so the elements print over it.
                    if (xPrinter.IsBgBmp()) {
                        if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                            mLPAPI.drawBitmap(xPrinter.bgmap, 0, 0, xPrinter.bgmap_w, xPrinter.bgmap_h);
                        } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                            mJCAPI.drawBitmap(xPrinter.bgmap, 0, 0, xPrinter.bgmap_w, xPrinter.bgmap_h, 0);
                        }
                    }

                    // Each element's sField is either a braced placeholder, filled from the label
                    // copy, xData or xTool, or literal text printed as it stands. Braced names
                    // missing from the first list are taken from the destination record oplace,
                    // and an unknown braced name becomes empty.
                    for (int i = 0; i < xPrinter.mListElement.size(); i++) {
                        zLabelElement oe = xPrinter.mListElement.get(i);
                        String str = oe.sField;
                        if (str.equals("{内单号}")) {
                            str = label.sNum;
                        } else if (str.equals("{转单号}")) {
                            str = label.sNo;
                        } else if (str.equals("{日期}")) {
                            str = xTool.getDate();
                        } else if (str.equals("{快递类别}")) {
                            str = label.sEmsKind;
                        } else if (str.equals("{站点}")) {
                            str = xData.getStation();
                        } else if (str.equals("{目的地}")) {
                            str = label.sDes;
                        } else if (str.equals("{件数}")) {
                            str = String.format("%d", label.iItem);
                        } else if (str.equals("{记录ID}")) {
                            str = String.format("%d", label.irID);
                        } else if (str.equals("{重量}")) {
                            // Weight is formatted by xTool.FmtDouble with 3 decimals, and the
                            // money fields further down with 2.
                            str = xTool.FmtDouble(label.fWeight, 3, true);
                        } else if (str.equals("{件序}")) {
                            str = String.format("%d/%d",label.iItemOrder, label.iItemOri);
                        } else if (str.equals("{收件人}")) {
                            str = label.sReceiver;
                        } else if (str.equals("{收件单位}")) {
                            str = label.sRUnit;
                        } else if (str.equals("{收件电话}")) {
                            str = label.sPhone;
                        } else if (str.equals("{备注}")) {
                            str = label.sMemo;
                        } else if (str.equals("{收件地址1}")) {
                            str = label.sAddr1;
                        } else if (str.equals("{收件地址2}")) {
                            str = label.sAddr2;
                        } else if (str.equals("{收件地址3}")) {
                            str = label.sAddr3;
                        } else if (str.equals("{运费}")) {
                            str = xTool.FmtDouble(label.fAmount, 2, true);
                        } else if (str.equals("{声明价}")) {
                            str = xTool.FmtDouble(label.fDValue, 2, true);
                        } else if (str.equals("{用户站点}")) {
                            str = xData.getStation();
                        }
                        else if (str.equals("{发件人}")) {
                            str = label.sSender;
                        } else if (str.equals("{发件电话}")) {
                            str = label.sSPhone;
                        } else if (str.equals("{物品描述}")) {
                            str = label.sGoods;
                        } else if (str.equals("{包装}")) {
                            str = label.sPacking;
                        } else if (str.startsWith("{")) {
                            // Without a destination record, every one of these placeholders prints
                            // nothing.
                            if (oplace == null) {
                                str = "";
                            } else if (str.equals("{目的地编码}")) {
                                str = oplace.sCode;
                            } else if (str.equals("{目的地邮编}")) {
                                str = oplace.sZipCode;
                            } else if (str.equals("{目的地扫描码}")) {
                                str = oplace.sScan;
                            } else if (str.equals("{目的地二字}")) {
                                str = oplace.sC2;
                            } else if (str.equals("{目的地三字}")) {
                                str = oplace.sC3;
                            } else if (str.equals("{目的地外文}")) {
                                str = oplace.sNameE;
                            } else if (str.equals("{目的地分区}")) {
                                str = String.format("%d", oplace.iArea);
                            } else {
                                str = "";
                            }
                        }

                        // An element whose resolved text is empty is skipped whatever its type, so
                        // a line (iType 2) or a rectangle (iType 3) needs a non-empty sField to be
                        // drawn. iType 0 draws text, 1 a barcode, and any other value nothing.
                        if (!str.equals("")) {
                            if (0 == oe.iType) {
                                if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                                    mLPAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize);
                                } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                                    mJCAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize, 0.0, 1, 0, 0, 0, false, "");
                                }
                            } else if (1 == oe.iType) {
                                if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                                    mLPAPI.draw1DBarcode(str, 60, oe.x, oe.y, oe.w, oe.h, oe.fFontSize);
                                } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                                    mJCAPI.drawBarCode(str, 20, oe.x, oe.y, oe.w, oe.h, oe.fFontSize, 0, 0);
                                }
                            } else if (2 == oe.iType) {
                                if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                                    mLPAPI.drawLine(oe.x, oe.y, oe.w, oe.h, oe.fFontSize);
                                } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                                    mJCAPI.drawLine(oe.x, oe.y, oe.w, oe.h, oe.fFontSize, 0, false);
                                }
                            } else if (3 == oe.iType) {
                                if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                                    mLPAPI.drawRectangle(oe.x, oe.y, oe.w, oe.h, oe.fFontSize);
                                } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                                    mJCAPI.drawRectangle(oe.x, oe.y, oe.w, oe.h, oe.fFontSize, 0, 0);
                                }
                            }
                        }
                    }

                    // Only B3S reports its outcome here: a false commitJob shows a toast and stops
                    // the remaining labels. B11 results arrive later through mLPAPICallback's
                    // onPrintProgress.
                    boolean bOk=false;
                    if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                        mLPAPI.commitJob();
                    } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                        mJCAPI.endPage();
                        bOk=mJCAPI.commitJob(1);
                        mJCAPI.endJob();
                        if (!bOk)
                        {
                            Toast.makeText(this, "执行打印失败,终止打印!", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Takes the printer's shown name, or its MAC when that is empty, and shows it in the status
     * dialog only when showDialog is true; onCreate passes false.
     */
    private void onPrinterConnecting(IDzPrinter.PrinterAddress printer, boolean showDialog) {
        String txt = printer.shownName;
        if (TextUtils.isEmpty(txt))
            txt = printer.macAddress;
        if (showDialog)
            showStateAlertDialog(txt);
    }

    /**
     * Posted from mLPAPICallback: dismisses the dialog, confirms with a toast and keeps the
     * address that the library reported.
     */
    private void onPrinterConnected(IDzPrinter.PrinterAddress printer) {
        clearAlertDialog();
        Toast.makeText(this, getResources().getString(R.string.connectprintersuccess), Toast.LENGTH_SHORT).show();
        mPrinterAddress = printer;
    }

    /**
     * Posted from mLPAPICallback when the LPAPI printer drops.
     */
    private void onPrinterDisconnected() {
        clearAlertDialog();
        // Printing is refused from now on. onDestroy still closes the API that was opened.
        isPrinterOk = false;
        Toast.makeText(this, getResources().getString(R.string.disconnectprinter), Toast.LENGTH_SHORT).show();
    }

    private void onPrintStart() {
        showStateAlertDialog(R.string.nowisprinting);
    }

    private void onPrintSuccess() {
        clearAlertDialog();
        Toast.makeText(this, getResources().getString(R.string.printsuccess), Toast.LENGTH_SHORT).show();
    }

    private void onPrintFailed() {
        clearAlertDialog();
        Toast.makeText(this, getResources().getString(R.string.printfailed), Toast.LENGTH_SHORT).show();
    }

    private void showStateAlertDialog(int resId) {
        showStateAlertDialog(getResources().getString(resId));
    }

    /**
     * When a dialog is already showing, its title is updated instead of a second dialog being
     * stacked. A new dialog cannot be dismissed by the user and stays until clearAlertDialog.
     */
    private void showStateAlertDialog(String str) {
        if (stateAlertDialog != null && stateAlertDialog.isShowing()) {
            stateAlertDialog.setTitle(str);
        } else {
            stateAlertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false).setTitle(str).show();
        }
    }
    /**
     * The reference is dropped even when the dialog was not showing, so the next call builds a
     * fresh one.
     */
    private void clearAlertDialog() {
        if (stateAlertDialog != null && stateAlertDialog.isShowing()) {
            stateAlertDialog.dismiss();
        }
        stateAlertDialog = null;
    }

    /**
     * Prints a receipt for billdata's items as one job, whose height comes from CalcPageHeight
     * with the item count. The layout runs top to bottom: title, account, date and time on the
     * right half, a rule at fHeadHeight, three rows per item, the count and total, a closing rule
     * and the optional bottom picture. One zLabelElement serves as a cursor whose y only grows.
     */
    public void doPrintBill(zBillData billdata)
    {
        if (!isPrinterOk) {
            Toast.makeText(this, "没有可用打印设备...", Toast.LENGTH_SHORT).show();
        }
        else if (billdata.mListItem.size()<=0){
            Toast.makeText(this, "请先查询记录!", Toast.LENGTH_SHORT).show();
            }
        else {

            xPrinterBill local=mxPrinterBill;

            // Half the page width: the date, the totals and the amounts use the right half.
            double fHalfw=local.fPageWidth/2;
            zLabelElement oe = new zLabelElement();

            double fPageHeight = local.CalcPageHeight(billdata.mListItem.size());

            if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                mLPAPI.startJob(local.fPageWidth, fPageHeight,0);
            } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                mJCAPI.startJob(local.fPageWidth, fPageHeight,0, 1);
                mJCAPI.startPage();
            }

            //第一行标题
            oe.x = 1;
            oe.fFontSize = local.fFontSize+0.6f;
            oe.y = 1 ;
            oe.w = local.fPageWidth;
            oe.h = local.fLineHeight;

            String str=local.sTitle;
            if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                mLPAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize);
            } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                mJCAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize, 0.0, 1, 0, 0, 0, false, "");
            }

            //账户
            oe.x = 1;
            oe.fFontSize = local.fFontSize+0.4f;
            // Heading rows are spaced by their own font size plus a gap. With font 3, the title
            // sits at y 1 and the account at 1 + 3.4 + 3 = 7.4, then the date at 7.4 + 3.4 + 2 =
            // 12.8 in font 2.5.
            oe.y = oe.y+oe.fFontSize+3 ;
            oe.w = local.fPageWidth;
            oe.h = local.fLineHeight;

            str=local.sAccount+ billdata.msAccount;
            if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                mLPAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize);
            } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                mJCAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize, 0.0, 1, 0, 0, 0, false, "");
            }

            str=xTool.getDateHM();
            // The y step still uses the account's font size, because the font changes only on the
            // next line.
            oe.y = oe.y+oe.fFontSize+2 ;
            oe.fFontSize = local.fFontSize-0.5;
            oe.w = fHalfw;
            oe.x = fHalfw;
            if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                mLPAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize);
            } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                mJCAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize, 0.0, 1, 0, 0, 0, false, "");
            }

            //分割
            oe.fFontSize=0.5;
            oe.x = 0;
            // The item rows start from the header height, not from where the date ended, so
            // fHeadHeight must leave room for the three heading rows; h is y plus the 0.5 stroke
            // width.
            oe.y = local.fHeadHeight ;
            oe.w = local.fPageWidth;
            oe.h = oe.y+oe.fFontSize;
            if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                mLPAPI.drawLine(oe.x, oe.y, oe.w, oe.h, oe.fFontSize);
            } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                mJCAPI.drawLine(oe.x, oe.y, oe.w, oe.h, oe.fFontSize, 0, false);
            }

            //明细
            oe.x = 1;
            oe.fFontSize = local.fFontSize;
            oe.w = local.fPageWidth;
            oe.h = local.fLineHeight;

            // Amounts start one third of the way into the right half; a page 58 wide gives 29 +
            // 29/3 ≈ 38.67.
            double xAmount=fHalfw+fHalfw/3;
            // Each item takes three rows below the rule: sNo with msNo, sNum with msNum, then the
            // weight with the amount on the same row at xAmount. For example, a head height of 15
            // and line height of 4 put item one at y 19, 23 and 27, and item two at 31, 35 and 39.
            for (int i=0;i<billdata.mListItem.size();i++)
            {
                zBillItem o = billdata.mListItem.get(i);
                //单号
                oe.y += local.fLineHeight;
                str = local.sNo + o.msNo;
                if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                    mLPAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize);
                } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                    mJCAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize, 0.0, 1, 0, 0, 0, false, "");
                }

                //内单号
                oe.y += local.fLineHeight;
                str = local.sNum + o.msNum;
                if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                    mLPAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize);
                } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                    mJCAPI.drawText(str, oe.x, oe.y, oe.w, oe.h, oe.fFontSize, 0.0, 1, 0, 0, 0, false, "");
                }

                //重量
                oe.y += local.fLineHeight;
                str = local.sWeight+Double.toString(o.mfWeight);
                if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                    // The weight is indented by 4 and limited to half the page width.
                    mLPAPI.drawText(str, oe.x+4, oe.y, oe.w/2, oe.h, oe.fFontSize);
                } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                    mJCAPI.drawText(str, oe.x+4, oe.y, oe.w/2, oe.h, oe.fFontSize, 0.0, 1, 0, 0, 0, false, "");
                }

                //金额
                str = "$"+Double.toString(o.mfAmount);
                if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                    mLPAPI.drawText(str, xAmount, oe.y, fHalfw, oe.h, oe.fFontSize);
                } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                    mJCAPI.drawText(str, xAmount, oe.y, fHalfw, oe.h, oe.fFontSize, 0.0, 1, 0, 0, 0, false, "");
                }
            }

            //计件
            oe.y += local.fLineHeight;
            // The totals row sits one and a half lines below the last item row.
            oe.y += local.fLineHeight/2;
            oe.x = fHalfw-10;
            // With a count caption, the count goes at x 2 and the total moves to fHalfw − 2;
            // without one, no count is printed and the total starts at fHalfw − 10.
            if (local.sTotalRecs.length()>0) {
                str = local.sTotalRecs + Integer.toString(billdata.mListItem.size());
                oe.x = 2;
                if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                    mLPAPI.drawText(str, oe.x, oe.y, fHalfw, oe.h, oe.fFontSize);
                } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                    mJCAPI.drawText(str, oe.x, oe.y, fHalfw, oe.h, oe.fFontSize, 0.0, 1, 0, 0, 0, false, "");
                }
                oe.x = fHalfw-2;
            }

            //合计
            str = local.sTotal + xTool.FmtDouble(billdata.mfTAmount, 2, true);
            if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                mLPAPI.drawText(str, oe.x, oe.y, fHalfw, oe.h, oe.fFontSize);
            } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                mJCAPI.drawText(str, oe.x, oe.y, fHalfw, oe.h, oe.fFontSize, 0.0, 1, 0, 0, 0, false, "");
            }

            //分割
            oe.fFontSize=0.5;
            oe.x = 0;
            // The closing rule is drawn one line below the totals row.
            oe.y += local.fLineHeight ;
            oe.w = local.fPageWidth;
            oe.h = oe.y+oe.fFontSize;
            if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                mLPAPI.drawLine(oe.x, oe.y, oe.w, oe.h, oe.fFontSize);
            } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                mJCAPI.drawLine(oe.x, oe.y, oe.w, oe.h, oe.fFontSize, 0, false);
            }

            //底
            oe.y += 2;
            // When it was loaded, the picture queued from BILL_BMP is drawn at the left edge, 2
            // units under the rule, with size BILL_BMP_W by BILL_BMP_H.
            if (local.IsBmp())
            {
                if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                    mLPAPI.drawBitmap(local.bgmap, 0, oe.y, local.bgmap_w, local.bgmap_h);
                } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                    mJCAPI.drawBitmap(local.bgmap, 0, oe.y, local.bgmap_w, local.bgmap_h, 0);
                }
            }

            //结束
            if (mConnectPrinterType == B11_CONNECTED_TYPE) {
                mLPAPI.commitJob();
            } else if (mConnectPrinterType == B3S_CONNECTED_TYPE) {
                mJCAPI.endPage();
                // The B3S path sets label type 3 before committing, which the label path in
                // doPrintTab does not do.
                mJCAPI.setLabelType(3);
                mJCAPI.commitJob(1);

                mJCAPI.endJob();
            }
        }
    }

}
