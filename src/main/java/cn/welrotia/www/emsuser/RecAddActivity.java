/*
 * Collects the data for one shipment record (number, destination, account, weight, amount,
 * receiver, sender, goods and an optional photo), checks it in TryConfirm and posts it to the
 * server through RecAddTask. Three helper tasks fill the form: GetNumTasks fetches a number,
 * GetReceiverTasks looks up saved receivers, and GetPreInputTasks loads pre-entered data with its
 * goods list. A bonded Bluetooth scale is chosen by name in GetBtMac and opened by ConnectThread.
 * Its reader thread passes raw text to mHandlersBalance, which writes parsed weights into the
 * weight field. Each task field is non-null only while its task runs, so repeated taps start no
 * second copy. A successful submit also fills xData.mzLabelData for DoPrintLabel.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecAddActivity extends Activity implements View.OnFocusChangeListener{
    /**
     * Keys of the PrefsMgr integers that DoBack writes and onCreate reads back: the selected
     * pay-way and item-type positions, and the two checkboxes stored as 1 or 0.
     */
    public static final String RECADD_PAYWAY		 			= "RECADD_PAYWAY";
    public static final String RECADD_ITEMTYPE 	 			= "RECADD_ITEMTYPE";
    public static final String RECADD_B_WEIGHT 	 			= "RECADD_B_WEIGHT";
    public static final String RECADD_HAS_WEIGHT 	 	    = "RECADD_HAS_WEIGHT";

    /**
     * Set from getIntent in onCreate.
     */
    public Intent mIt;
    /**
     * Next station sent as cStation. TryConfirm takes it from mSpnNextPoint or xData.getStation(),
     * and also replaces the value "x" with xData.getStation().
     */
    public String mcNextPoint					= "x";
    public String msRIDCard						= "";	//收件人证件号码
    /**
     * Parsed in TryConfirm from mTxtDValueView and sent as fDValue. It is 0 when that field is
     * empty.
     */
    public double mfDValue						= 0;	//报价
    /**
     * Item count. TryConfirm sets it to at least 1 before sending it as iItem, and the success
     * message builds its number suffix from it.
     */
    public int miItem  							= 1;
    public String msRName		    			= "";
    public String msRPhone	    				= "";
    public String msRAddr		    			= "";
    public String msGoods		    			= "";		//物品描述
    public int miQuantity						= 1;		//物品数量
    public String msSName  						= "";
    public String msSPhone       				= "";
    public String msPacking						= "";	//包装材料
    /**
     * Holds the full body of the last pdaRecAdd request, which RecAddTask.doInBackground then
     * posts.
     */
    public String mDebug						= "@";
    /**
     * Number last read from mTxtNumView by DoGet, onFocusChange or TryConfirm. GetPreInputTasks
     * sends it as cqNum.
     */
    public String msNum  						= "";

    /**
     * Each task field below is set when its task starts and set back to null when the task
     * finishes or is cancelled. The starting methods return early while it is non-null.
     */
    private  RecAddTask mRecAddTask			    = null;
    /**
     * Server record id (irID) of the last successful submit. TryReset sets it back to 0.
     */
    public int miID 							= 0;
    private GetReceiverTasks mqRevTask 			= null;
    private GetNumTasks mGetNumTask 			= null;
    /**
     * Holds the query keys set by ShowRName and ShowRPhone, and the full receiver picked in
     * DoShowReceiver. RecAddTask sends that receiver's extra fields only while the typed name,
     * address, phone and ID card still equal it.
     */
    public SriData	mSriData 					= new SriData();
    private GetPreInputTasks mGetPreInputTask 	= null;

    public  TextView mMessView;
    public  EditText mTxtNumView;
    public  AutoCompleteTextView mTxtDesView;
    public  AutoCompleteTextView mTxtAccountView;
    public  EditText mTxtWeightView;
    public  EditText mTxtAmountView;
    public  EditText mTxtMemoView;
    public  CheckBox mChkWeight;
    public  CheckBox mHasWeight;
    public  Button mBtnScan;
    public  Button mBtnPrintLabel;
    public  TextView mRNameView;
    public  TextView mRPhoneView;
    public  TextView mGoodsView;
    public  TextView mAmountView;
    public  TextView mNumView;
    public  EditText mTxtSNameView;
    public  EditText mTxtSPhoneView;
    public  TextView mQuantityView;
    public  EditText mTxtPackingView;
    /**
     * Placeholder image shown in mImageView whenever no photo is attached.
     */
    public Bitmap mBmpBlank						= null;
    /**
     * One adapter field reused in turn for the item-type, pay-way and next-point spinners.
     */
    private ArrayAdapter<String> mAdapter;
    public Button mBtnAdd;
    public Button mBtnCut;
    public LinearLayout mMoreLayout;
    public EditText mTxtItemView;
    public EditText mTxtRNameView;
    public EditText mTxtRPhoneView;
    public EditText mTxtRAddrView;
    public EditText mTxtGoodsView;
    public EditText mTxtQuantityView;
    public EditText mTxtRIDCardView;
    public EditText mTxtDValueView;
    private Spinner mSpnNextPoint;
    private Spinner mSpnEmsKind;
    private Spinner mSpnItemType;
    private Spinner mSpnPayWay;
    /**
     * Base64 of the current photo, or empty when there is none. RecAddTask sends it as vPic, and
     * TryClear and a successful submit empty it.
     */
    public String mPicData	= "";

    /**
     * picPath is the file that the camera is asked to write into. When picPath is null, DoTakePic
     * asks only for the thumbnail.
     */
    private String sdPath    = null;
    private String picPath   = null;
    private ImageView mImageView;
    public Bitmap mBitmap= null;

    /**
     * Every failed check points this at the field to fix, and setDefaultFocus then empties that
     * field and focuses it.
     */
    public EditText mDefaultView;		//保存默认焦点控件

    /**
     * Set by DoGet and never cleared, so scan results stop submitting on their own for the rest of
     * this activity.
     */
    boolean mbPreGetUsed			    = false;
    BluetoothSocket        mSocket          = null;
    String mBluetoothMac                    = null;
    BluetoothAdapter       mBluetoothAdapter= null;
    BluetoothDevice        mBluetoothDevice = null;
    /**
     * Both flags are written by ConnectThread: connecting while the first attempt runs, connected
     * once a socket has opened.
     */
    boolean connecting	    = false; // is it connectting?
    boolean connected	    = false; // is it connected?
    ConnectThread 	mBluetoothThread = null;
    InputStream 		inputStream     = null;
    /**
     * Loop flag of the scale reader thread. It is set once the socket's input stream has been
     * obtained.
     */
    private boolean mIsRunning	        = false;
    /**
     * Collects scale text across reads until xData.parseWeight accepts it.
     */
    private StringBuffer sBuffer        = new StringBuffer();
    private ScaleData mScaleData        = new ScaleData();

    /**
     * Goods list from the last pre-input query. miqID holds that query's iID, and ShowGoodsDetail
     * uses the list only while miqID is nonzero and equal to mxGoodsInfo.miID.
     */
    public xGoodsInfo mxGoodsInfo       = new xGoodsInfo();
    public int miqID                    = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finds the views, wires the click and autocomplete handlers, fills the spinners and
        // restores their saved positions. It then sets up the photo path, clears the form and, if
        // a scale is bonded, starts connecting to it in the background.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec_add);
        xTool.verifyStoragePermissions(this);
        this.mMessView = (TextView) findViewById(R.id.txt_mess);
        this.mTxtNumView = (EditText) findViewById(R.id.edt_num);
        this.mTxtDesView = (AutoCompleteTextView) findViewById(R.id.edt_des);
        this.mTxtAccountView = (AutoCompleteTextView) findViewById(R.id.edt_account);
        this.mTxtWeightView = (EditText) findViewById(R.id.edt_weight);
        this.mTxtAmountView = (EditText) findViewById(R.id.edt_amount);
        this.mTxtMemoView = (EditText) findViewById(R.id.edt_memo);
        this.mChkWeight = (CheckBox) findViewById(R.id.chk_weight);
        this.mHasWeight = (CheckBox) findViewById(R.id.has_weight);
        this.mBtnScan = (Button) findViewById(R.id.btn_scan);

        // Only the number and destination fields report focus changes, and onFocusChange handles
        // just these two.
        mTxtNumView.setOnFocusChangeListener(this);
        mTxtDesView.setOnFocusChangeListener(this);

        this.mBtnPrintLabel = (Button) findViewById(R.id.btn_print_label);
        this.mRNameView	= (TextView) findViewById(R.id.txt_rname);
        this.mRPhoneView= (TextView) findViewById(R.id.txt_rphone);
        this.mGoodsView = (TextView) findViewById(R.id.txt_goods);
        this.mAmountView= (TextView) findViewById(R.id.txt_amount);
        this.mNumView	= (TextView) findViewById(R.id.txt_num);
        this.mTxtSNameView = (EditText) findViewById(R.id.edt_sname);
        this.mTxtSPhoneView= (EditText) findViewById(R.id.edt_sphone);
        this.mQuantityView = (TextView) findViewById(R.id.txt_quantity);
        this.mTxtPackingView= (EditText) findViewById(R.id.edt_packing);
        this.mRNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowRName();
            }
        });
        this.mRPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowRPhone();
            }
        });

        this.mNumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TryGetNum();
            }
        });
        // The goods and amount labels open pickers only when their lists are ready, so otherwise
        // tapping them does nothing.
        if (xGoods.IsReady()) {
            this.mGoodsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowGoods();
                }
            });
        }
        if (xAmount.IsReady()) {
            this.mAmountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowAmount();
                }
            });
        }
        this.mQuantityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowGoodsDetail();
            }
        });

        this.mBtnAdd = (Button) findViewById(R.id.btn_add);
        this.mBtnCut = (Button) findViewById(R.id.btn_cut);
        this.mMoreLayout = (LinearLayout) findViewById(R.id.line_more);
        this.mTxtItemView = (EditText) findViewById(R.id.edt_item);
        this.mTxtRNameView = (EditText) findViewById(R.id.edt_rname);
        this.mTxtRPhoneView = (EditText) findViewById(R.id.edt_rphone);
        this.mTxtRAddrView = (EditText) findViewById(R.id.edt_raddr);
        this.mTxtGoodsView = (EditText) findViewById(R.id.edt_goods);
        this.mTxtQuantityView = (EditText) findViewById(R.id.edt_quantity);
        this.mSpnNextPoint = (Spinner) findViewById(R.id.spn_next_point);
        this.mTxtRIDCardView = (EditText) findViewById(R.id.edt_ridcard);
        this.mTxtDValueView = (EditText) findViewById(R.id.edt_dvalue);
        mDefaultView = mTxtNumView;
        // A device with its own scanner has no need for the camera scan button.
        if (xData.getHasScanner()) {
            mBtnScan.setVisibility(View.GONE);
        }

        this.mSpnItemType = (Spinner) findViewById(R.id.spn_itemtype);
        this.mSpnPayWay = (Spinner) findViewById(R.id.spn_payway);
        this.mSpnEmsKind = (Spinner) findViewById(R.id.spn_emskind);

        // A picked suggestion is cut to the text before its first space, so "1001 Name" becomes
        // "1001".
        if (xData.miTotalClient > 0) {
            ArrayAdapter <String> adapter = new ArrayAdapter<String>(this, R.layout.z_auto_complete, xData.getaClientName());
            mTxtAccountView.setAdapter(adapter);
            mTxtAccountView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    String s = parent.getItemAtPosition(position).toString();
                    mTxtAccountView.setText(s.substring(0, s.indexOf(" ")));
                }
            });
        }
        if (xData.miTotalSysPlace > 0) {
            ArrayAdapter <String> adapterDes = new ArrayAdapter<String>(this, R.layout.z_auto_complete, xData.getaSysPlaceName());
            mTxtDesView.setAdapter(adapterDes);
            mTxtDesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    String s = parent.getItemAtPosition(position).toString();
                    mTxtDesView.setText(s.substring(0, s.indexOf(" ")));
                }
            });
        }

        // The kind spinner uses a plain adapter, while item type and pay way use MyArrayAdapter
        // with their own colours.
        ArrayAdapter <String> spinnerAdapter = new ArrayAdapter <String>(this, R.layout.spinner_close, xData.getaEmsKind());
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mSpnEmsKind.setAdapter(spinnerAdapter);
        mAdapter = new MyArrayAdapter(this, xData.getaItemType(), Color.WHITE, Color.RED);
        this.mSpnItemType.setAdapter(mAdapter);
        mAdapter = new MyArrayAdapter(this, xData.getaPayWay(), Color.WHITE, Color.BLUE);
        this.mSpnPayWay.setAdapter(mAdapter);
        // A negative stored value leaves the pay-way spinner at its default. For item type it
        // falls back to position 1.
        int ii = PrefsMgr.getInteger(this, RECADD_PAYWAY);
        if (ii >= 0) {
            this.mSpnPayWay.setSelection(ii);
        }
        ii = PrefsMgr.getInteger(this, RECADD_ITEMTYPE);
        if (ii < 0) {
            ii = 1;
        }
        this.mSpnItemType.setSelection(ii);
        // A stored 1 checks the box, 0 unchecks it, and a negative value leaves the layout
        // default.
        ii = PrefsMgr.getInteger(this,  RECADD_B_WEIGHT);
        if (ii >= 0) {
            this.mChkWeight.setChecked( (1 == ii) ? true : false );
        }
        ii = PrefsMgr.getInteger(this,  RECADD_HAS_WEIGHT);
        if (ii >= 0) {
            this.mHasWeight.setChecked( (1 == ii) ? true : false );
        }
        mSpnEmsKind.setOnItemSelectedListener(new ItemSelectedListenerImpl());

        // Without check points the spinner is hidden, and TryConfirm sends xData.getStation() as
        // the next point instead.
        if (xData.IsCheckPointx()) {
            mAdapter = new MyArrayAdapter(this, xData.getaCheckPointx(), Color.WHITE, Color.RED);
            this.mSpnNextPoint.setAdapter(mAdapter);
            this.mSpnNextPoint.setSelection(0);
        }
        else {
            this.mSpnNextPoint.setVisibility(View.GONE);
        }

        this.mImageView = (ImageView)findViewById(R.id.img_pic);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }

        // When the folder emsphoto exists or can be made, photos go to emsphoto/temp.jpg on the SD
        // path. Failing that, a device with a scanner uses temp.jpg at the SD root.
        this.sdPath = xTool.getSdCardPath();
        if (this.sdPath != null) {
            this.picPath = this.sdPath + "/emsphoto";
            if (xTool.checkCreateDir(this.picPath)) {
                this.picPath = this.picPath + "/temp.jpg";
            }
            else if (xData.getHasScanner()) {
                this.picPath = this.sdPath;
                this.picPath = this.picPath + "/temp.jpg";
            }
            else {
                this.sdPath = null;
            }
        }

        // util方法，将Drawable化作Bitmap
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.chkbox_normal);
        this.mBmpBlank = bitmapDrawable.getBitmap();
        this.mImageView.setImageBitmap(mBmpBlank);
        xView.setPicViewFocusChanged(findViewById(R.id.btn_close));

        mIt = getIntent();
        // Starts with the extra fields hidden, an empty form and the first kind selected.
        xMoreShow(false);
        TryClear();
        this.mSpnEmsKind.setSelection(0);
        // Label printing is offered only while MainActivity reports a working printer.
        if (!MainActivity.isPrinterOk()) {
            this.mBtnPrintLabel.setVisibility(View.GONE);
        }

        String str = Integer.toString(android.os.Build.VERSION.SDK_INT);
        str += ",";
        str += Integer.toString(Build.VERSION_CODES.N);  //24
        if (picPath != null) {
            str += ",";
            str += picPath;
        }

        // GetBtMac picks the scale among the bonded devices. The connection is made on
        // ConnectThread so that onCreate does not block.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            GetBtMac();
            if (this.mBluetoothMac != null) {
                this.mBluetoothThread = new ConnectThread(this.mBluetoothMac);
                this.mBluetoothThread.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back only moves the task to the background. The choices are saved only through DoBack,
        // and the scale is disconnected through DoBack or when the screen is destroyed.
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
     * Starts a 1D barcode scan in ScanActivity through the ZXing integrator. Its request code is
     * above 1, which onActivityResult uses to tell scans from the camera codes 0 and 1.
     */
    public void DoScan(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("扫描条形码");
        integrator.setCameraId(0);             // Use a specific camera of the device
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.initiateScan();
    }

    /**
     * Offers the xGoods list in a dialog, and a choice fills the goods field. Nothing is shown
     * when the list is null.
     */
    private void ShowGoods() {
        AlertDialog.Builder gdlg =new AlertDialog.Builder(RecAddActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        gdlg.setTitle("选择物品描述");
        final String[] ag = xGoods.getaGoods();
        if (ag != null) {
            gdlg.setItems(ag, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mTxtGoodsView.setText(ag[which]);
                }
            });
            gdlg.show();
        }
    }

    /**
     * Offers the xAmount list in a dialog, and a choice fills the amount field. Nothing is shown
     * when the list is null.
     */
    private void ShowAmount() {
        AlertDialog.Builder gdlg =new AlertDialog.Builder(RecAddActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        gdlg.setTitle("选择运费");
        final String[] ag = xAmount.getaAmount();
        if (ag != null) {
            gdlg.setItems(ag, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mTxtAmountView.setText(ag[which]);
                }
            });
            gdlg.show();
        }
    }

    /**
     * The goods list is shown only after a pre-input query for the current record, that is, when
     * miqID is nonzero and matches the id that mxGoodsInfo was initialised with.
     */
    private void ShowGoodsDetail() {
        if (this.miqID == 0
        || this.miqID != this.mxGoodsInfo.miID) {
            Toast.makeText(this, "请先[预查]!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.mxGoodsInfo.mListItem.size() <= 0) {
            Toast.makeText(this, "没有物品信息!", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder gdlg =new AlertDialog.Builder(RecAddActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        gdlg.setTitle("物品信息");
        View goodsLayout = getLayoutInflater().inflate(R.layout.msg_goodsinfo, null);
        TextView goodsTextView = (TextView)goodsLayout.findViewById(R.id.goods_info);
        goodsTextView.setText(this.mxGoodsInfo.madeDetail());
        gdlg.setView(goodsLayout);
        gdlg.setNegativeButton("关闭物品信息", null);
        gdlg.show();
    }

    /**
     * Looks up receivers by name under the typed account. It needs a non-empty account and name
     * and runs only one query at a time.
     */
    private void ShowRName() {
        if (this.mqRevTask != null) return;

        mTxtRNameView.setError(null);
        mTxtAccountView.setError(null);

        String cAccount = mTxtAccountView.getText().toString();
        if (cAccount.length() < 1) {
            return;
        }
        String ss = mTxtRNameView.getText().toString();
        if (ss.equals("")) {
            return;
        }
        mSriData.SetBase(0, ss, "", cAccount);
        DoQueryReceiver();
    }

    /**
     * Looks up receivers by phone. A phone under 4 characters, such as "138", starts no query.
     */
    private void ShowRPhone() {
        if (this.mqRevTask != null) return;

        mTxtAccountView.setError(null);
        mTxtRPhoneView.setError(null);

        String cAccount = mTxtAccountView.getText().toString();
        if (cAccount.length() < 1) {
            return;
        }
        String ss = mTxtRPhoneView.getText().toString();
        if (ss.length() < 4) {
            return;
        }
        mSriData.SetBase(0, "", ss, cAccount);
        DoQueryReceiver();
    }

    /**
     * The result comes back in GetReceiverTasks.onPostExecute, which opens DoShowReceiver when
     * there are matches.
     */
    private void DoQueryReceiver() {
        mqRevTask = new GetReceiverTasks();
        mqRevTask.execute((Void) null);
    }

    /**
     * Empties mDefaultView, clears its error and focuses it. The work is posted to the UI thread
     * from a new thread, so it runs after the current callback has returned, for example after a
     * focus change has settled.
     */
    public void setDefaultFocus(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecAddActivity.this.runOnUiThread(new Runnable() {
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

    /**
     * Saves the spinner positions and the two checkboxes as 1 or 0, closes the scale socket and
     * ends the screen.
     */
    public void DoBack(View v) {
        int ii = this.mSpnItemType.getSelectedItemPosition();
        PrefsMgr.setInteger(this, RECADD_ITEMTYPE, ii);
        ii = this.mSpnPayWay.getSelectedItemPosition();
        PrefsMgr.setInteger(this, RECADD_PAYWAY, ii);
        ii = 0;
        if (this.mChkWeight.isChecked()) {
            ii = 1;
        }
        PrefsMgr.setInteger(this, RECADD_B_WEIGHT, ii);
        ii = 0;
        if (this.mHasWeight.isChecked()) {
            ii = 1;
        }
        PrefsMgr.setInteger(this, RECADD_HAS_WEIGHT, ii);
        if (mBluetoothThread != null) {
            mBluetoothThread.cancel();
        }

        finish();
    }

    /**
     * Queries pre-entered data for the typed number. It sets mbPreGetUsed for the rest of the activity's
     * life, which stops scans from submitting on their own. An invalid number shows a toast, and
     * setDefaultFocus then clears the field.
     */
    public void DoGet(View v) {
        if (mGetPreInputTask != null) return;
        if (!mbPreGetUsed) {
            mbPreGetUsed = true;
        }
        mTxtNumView.setError(null);
        msNum = mTxtNumView.getText().toString();

        boolean cancel = false;
        if (!xTool.isNo(msNum)) {
            mDefaultView = mTxtNumView;
            cancel = true;
            Toast.makeText(this, "Num. error!", Toast.LENGTH_SHORT).show();
        }
        if (cancel) {
            this.setDefaultFocus();
        }
        else {
            this.mGetPreInputTask = new GetPreInputTasks();
            mGetPreInputTask.execute((Void) null);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus){
        // Leaving the number field with text that xTool.isNo rejects moves that text into the
        // destination field and sends focus back to the number. A valid number submits at once
        // when mChkWeight is checked.
        if(!hasFocus) {
            if (v.getId() == R.id.edt_num)
            {
                mTxtNumView.setError(null);
                msNum = mTxtNumView.getText().toString();
                if (msNum != null
                    && msNum.length() > 0) {
                    if(!xTool.isNo(msNum)) {
                        mTxtDesView.setText(msNum);
                        mDefaultView = mTxtNumView;
                        this.setDefaultFocus();
                    }
                    else if (this.mChkWeight.isChecked()) {
                        TryConfirm();
                    }
                }
            }
            else if (v.getId() == R.id.edt_des) {
                // A destination longer than one character is replaced by xData.getSysPlaceName
                // when that returns different text.
                mTxtDesView.setError(null);
                String s = mTxtDesView.getText().toString();
                if (s != null
                    && s.length() > 1 ) {
                    String sx = xData.getSysPlaceName(s);
                    if (!s.equals(sx)) {
                        mTxtDesView.setText(sx);
                    }
                }
            }
        }
    }

    /**
     * Clears the record ids, all field errors and any focus, but keeps the texts. After a
     * successful submit, the receiver and sender details therefore stay for the next record.
     */
    public void TryReset() {
        this.miID = 0;
        this.miqID = 0;
        mTxtNumView.setError(null);
        mTxtDesView.setError(null);
        mTxtAccountView.setError(null);
        mTxtWeightView.setError(null);
        mTxtAmountView.setError(null);
        mTxtMemoView.setError(null);
        mTxtItemView.setError(null);
        mTxtRNameView.setError(null);
        mTxtRPhoneView.setError(null);
        mTxtRAddrView.setError(null);
        mTxtGoodsView.setError(null);
        mTxtQuantityView.setError(null);
        mTxtRIDCardView.setError(null);
        mTxtDValueView.setError(null);
        mTxtSNameView.setError(null);
        mTxtSPhoneView.setError(null);
        mTxtPackingView.setError(null);
        if (mTxtWeightView.hasFocus()) mTxtWeightView.clearFocus();
        if (mTxtDesView.hasFocus()) mTxtDesView.clearFocus();
        if (mTxtAccountView.hasFocus()) mTxtAccountView.clearFocus();
        if (mTxtMemoView.hasFocus()) mTxtMemoView.clearFocus();
        if (mTxtAmountView.hasFocus()) mTxtAmountView.clearFocus();
        if (mTxtNumView.hasFocus()) mTxtNumView.clearFocus();
        if (mTxtItemView.hasFocus()) mTxtItemView.clearFocus();
        if (mTxtRNameView.hasFocus()) mTxtRNameView.clearFocus();
        if (mTxtRPhoneView.hasFocus()) mTxtRPhoneView.clearFocus();
        if (mTxtRAddrView.hasFocus()) mTxtRAddrView.clearFocus();
        if (mTxtSNameView.hasFocus()) mTxtSNameView.clearFocus();
        if (mTxtSPhoneView.hasFocus()) mTxtSPhoneView.clearFocus();
        if (mTxtGoodsView.hasFocus()) mTxtGoodsView.clearFocus();
        if (mTxtQuantityView.hasFocus()) mTxtQuantityView.clearFocus();
        if (mTxtRIDCardView.hasFocus()) mTxtRIDCardView.clearFocus();
        if (mTxtDValueView.hasFocus()) mTxtDValueView.clearFocus();
        if (mTxtPackingView.hasFocus()) mTxtPackingView.clearFocus();
    }

    /**
     * Does nothing while a submit runs, because RecAddTask still reads the activity's fields.
     */
    public void TryClear() {
        if (mRecAddTask != null) return;

        this.TryReset();
        mTxtNumView.setText("");
        mTxtDesView.setText("");
        mTxtAccountView.setText("");
        mMessView.setText("");
        mTxtItemView.setText("1");
        mTxtRNameView.setText("");
        mTxtRPhoneView.setText("");
        mTxtRAddrView.setText("");
        mTxtSNameView.setText("");
        mTxtSPhoneView.setText("");
        mTxtDValueView.setText("0.0");
        mTxtRIDCardView.setText("");
        mTxtPackingView.setText("");
        // With mChkWeight checked the weight starts as "0.0", otherwise it is left empty.
        if (!this.mChkWeight.isChecked()) {
            mTxtWeightView.setText("");
        }
        else {
            mTxtWeightView.setText("0.0");
        }
        mTxtAmountView.setText("");
        mTxtGoodsView.setText("");
        mTxtQuantityView.setText("1");
        // Recycles the photo bitmap before dropping it and shows the placeholder again.
        if (mPicData.length() > 0 || mBitmap != null) {
            if (mBitmap != null) {
                if (!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
                mBitmap = null;
            }
            mImageView.setImageBitmap(mBmpBlank);
            mPicData = "";
        }
    }

    /**
     * Shows or hides the extra fields, and swaps the Add and Cut buttons so only the one that fits
     * is visible.
     */
    public void xMoreShow(boolean bShow) {
        if (bShow) {
            mMoreLayout.setVisibility(View.VISIBLE);
            mBtnCut.setVisibility(View.VISIBLE);
            mBtnAdd.setVisibility(View.GONE);
        }
        else {
            mMoreLayout.setVisibility(View.GONE);
            mBtnCut.setVisibility(View.GONE);
            mBtnAdd.setVisibility(View.VISIBLE);
        }
    }

    public void DoAdd(View v) {
        xMoreShow(true);
    }

    public void DoCut(View v) {
        xMoreShow(false);
    }

    public void DoClear(View v) {
        this.TryClear();
    }

    /**
     * Asks the server for a number of the selected kind. GetNumTasks writes it into the number
     * field.
     */
    private void TryGetNum()
    {
        if (mGetNumTask != null) return;

        String ss = (String)mSpnEmsKind.getSelectedItem();
        mGetNumTask = new GetNumTasks(ss);
        mGetNumTask.execute((Void) null);
    }

    public void DoConfirm(View v) {
        TryConfirm();
    }

    /**
     * Reads the form into fields and locals, checks it and starts RecAddTask. It is called from
     * DoConfirm, onFocusChange and scan results, and it returns at once while a submit is still
     * running.
     */
    private synchronized void TryConfirm()
    {
        if (mRecAddTask != null) {
            return;
        }
        mTxtNumView.setError(null);
        mTxtDesView.setError(null);
        mTxtAccountView.setError(null);
        mTxtWeightView.setError(null);
        mTxtAmountView.setError(null);
        mTxtMemoView.setError(null);
        mTxtItemView.setError(null);
        mTxtRNameView.setError(null);
        mTxtRPhoneView.setError(null);
        mTxtRAddrView.setError(null);
        mTxtGoodsView.setError(null);
        mTxtQuantityView.setError(null);
        mTxtRIDCardView.setError(null);
        mTxtDValueView.setError(null);
        mTxtPackingView.setError(null);

        String cNum = mTxtNumView.getText().toString();
        // Stored so that the other paths see the number last submitted.
        this.msNum = cNum;
        String cDes = mTxtDesView.getText().toString();
        String cAccount = mTxtAccountView.getText().toString();
        String cMemo = mTxtMemoView.getText().toString();
        // Text that is no number, such as a lone ".", counts as 0 like an empty field.
        double fWeight = 0;
        String ss = mTxtWeightView.getText().toString();
        if (ss.length() > 0) {
            fWeight = xParser.String2Double(ss);
        }
        double fAmount = 0;
        ss = mTxtAmountView.getText().toString();
        if (ss.length() > 0) {
            fAmount = xParser.String2Double(ss);
        }

        // Spinner positions, not their texts, are sent as nItemType and nPayWay.
        int nItemType = mSpnItemType.getSelectedItemPosition();
        int nPayWay = mSpnPayWay.getSelectedItemPosition();
        this.mfDValue = 0;
        ss = mTxtDValueView.getText().toString();
        if (ss.length() > 0) {
            this.mfDValue = xParser.String2Double(ss);
        }
        this.msRIDCard = mTxtRIDCardView.getText().toString();

        // The item count and the quantity are clamped to at least 1, and an empty field gives 1.
        // For example, "0" becomes 1, as does text that is no int, such as one too large.
        this.miItem = 1;
        ss = mTxtItemView.getText().toString();
        if (ss.length() > 0) {
            this.miItem = xParser.String2Int(ss);
        }
        if (this.miItem < 1) {
            this.miItem = 1;
        }
        this.msRName = mTxtRNameView.getText().toString();
        this.msRPhone = mTxtRPhoneView.getText().toString();
        this.msRAddr = mTxtRAddrView.getText().toString();
        this.msGoods = mTxtGoodsView.getText().toString();
        this.msPacking = mTxtPackingView.getText().toString();
        this.miQuantity = 1;
        ss = mTxtQuantityView.getText().toString();
        if (ss.length() > 0) {
            this.miQuantity = xParser.String2Int(ss);
        }
        if (this.miQuantity < 1) {
            this.miQuantity = 1;
        }
        // The spinner value is used only with check points enabled.
        if (xData.IsCheckPointx()) {
            this.mcNextPoint = (String)this.mSpnNextPoint.getSelectedItem();
        }
        else {
            this.mcNextPoint = xData.getStation();
        }
        if (this.mcNextPoint.equals("x")) {
            this.mcNextPoint = xData.getStation();
        }
        String cEmsKind = (String) mSpnEmsKind.getSelectedItem();
        this.msSName = mTxtSNameView.getText().toString();
        this.msSPhone = mTxtSPhoneView.getText().toString();

        // The first chain stops at the first failing check among number, destination, account and
        // weight. A weight below 0.001 fails only when mHasWeight is checked, so with it unchecked
        // a weight of 0 passes. Focus moves to the weight field only when mChkWeight is unchecked.
        boolean cancel = false;

        if (!xTool.isNo(cNum)) {
            mDefaultView = mTxtNumView;
            cancel = true;
            Toast.makeText(this, "运单号错!", Toast.LENGTH_SHORT).show();
        }
        else if (cDes.length() < 1) {
            mDefaultView = mTxtDesView;
            cancel = true;
        }
        else if (cAccount.length() < 1) {
            mDefaultView = mTxtAccountView;
            cancel = true;
        }
        else if (fWeight < 0.001) {
            if (mHasWeight.isChecked()) {
                if (!this.mChkWeight.isChecked()) {
                    mDefaultView = mTxtWeightView;
                }
                cancel = true;
                Toast.makeText(this, "重量不得为0!", Toast.LENGTH_SHORT).show();
            }
        }
        else if (fWeight > 99999) {
            if (!this.mChkWeight.isChecked()) {
                mDefaultView = mTxtWeightView;
            }
            cancel = true;
            Toast.makeText(this, "重量太大!", Toast.LENGTH_SHORT).show();
        }
        // The phone checks run after the chain and on their own, so a later failure takes over
        // mDefaultView. With both phones too short, focus goes to the receiver phone.
        if (xData.mbChkSPhone
        && msSPhone.length() < 6) {
            mDefaultView = mTxtSPhoneView;
            cancel = true;
            Toast.makeText(this, "需输入发件电话!", Toast.LENGTH_SHORT).show();
        }
        if (xData.mbChkRPhone
        && msRPhone.length() < 6) {
            mDefaultView = mTxtRPhoneView;
            cancel = true;
            Toast.makeText(this, "需输入收件电话!", Toast.LENGTH_SHORT).show();
        }

        // On failure setDefaultFocus empties the field named by mDefaultView.
        if (cancel) {
            this.setDefaultFocus();
        } else {
            // Resets the label id before the request. On success updateId gives it the server's
            // irID, and DoPrintLabel refuses to print while irID is 0 or less.
            xData.mzLabelData.setId(0);
            // 隐藏键盘
            xTool.HideInputForm(this);

            // These values are passed in, while the receiver, sender, goods, item and next-point
            // values are read from the activity's fields in doInBackground.
            mRecAddTask = new RecAddTask(cNum, cDes, cAccount, cMemo, fWeight, fAmount, nItemType, nPayWay, cEmsKind, mPicData);
            mRecAddTask.execute((Void) null);
        }
    }

    //第二种取得图片方式
    private File getPictureFile() throws IOException {
        //获取精确到秒的时间字符串
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Creates a jpg named with a timestamp to the second in the app's external pictures
        // folder, and points picPath at it.
        String pictureFile = "EMS_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(pictureFile, ".jpg", storageDir);
        this.picPath = image.getAbsolutePath();
        return image;
    }

    /**
     * With a photo file, the camera writes the full image to that file and returns with code 0.
     * Without one, code 1 asks only for a thumbnail. From Android N on, the file is shared through
     * FileProvider, because a plain file URI passed to another app is rejected there.
     */
    public void DoTakePic(View v) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        Uri photoUri = null;
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "getPackageManager fail!", Toast.LENGTH_SHORT).show();
        }
        else {
            if (this.picPath != null) {
                try {
                    photoFile = xTool.MadeTempFile(this.picPath);
                } catch (IOException e) {
                    Toast.makeText(this, "Photo file can't be created!", Toast.LENGTH_SHORT).show();
                    photoFile = null;
                }
            }
            //继续保存图片的Uri
            if (photoFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(this, "emsUser.fileprovider", photoFile);
                } else {
                    photoUri = Uri.fromFile(photoFile);
                }
            }
            if (photoUri == null) {
                startActivityForResult(intent, 1);
            }
            else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes above 1 are barcode results, and the other codes are photos that count only with
        // RESULT_OK. Code 1 takes the thumbnail from the "data" extra, while code 0 decodes
        // picPath through xTool.TreatTakePic with 700. Either way the old bitmap is recycled first
        // and the new one is stored as Base64 in mPicData.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode > 1) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() == null) {
                    Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
                } else {
                    String s = result.getContents();
                    // Scans shorter than 6 characters are ignored. A valid scan submits at once
                    // only while mbPreGetUsed is false, that is, before DoGet has been used in this
                    // activity. After that the user confirms by hand.
                    if (s.length() >= 6) {
                        mTxtNumView.setText(s);
                        if (!mbPreGetUsed) {
                            TryConfirm();
                        }
                    }
                }
            }
        }
        else if (resultCode == RESULT_OK){
            if (requestCode == 1) {
                //直接返回图片
                Bundle bundle = data.getExtras();
                if (this.mBitmap != null) {
                    this.mBitmap.recycle();
                }
                this.mBitmap = (Bitmap) bundle.get("data");
                this.mImageView.setImageBitmap(this.mBitmap);
                this.mPicData = xTool.bitmapToBase64(this.mBitmap);
            }
            else if (requestCode == 2 || requestCode == 0) {
                //返回图片Uri
                if (this.mBitmap != null) {
                    this.mBitmap.recycle();
                }
                this.mBitmap = xTool.TreatTakePic(this.picPath, 700);
                this.mImageView.setImageBitmap(this.mBitmap);
                this.mPicData = xTool.bitmapToBase64(this.mBitmap);
            }
        }
    }

    /**
     * Printing needs a record saved on the server and a working printer, and the print itself is
     * done by MainActivity.doPrintTab(1).
     */
    public void DoPrintLabel(View v) {
        if (xData.mzLabelData.irID <= 0) {
            Toast.makeText(this, getResources().getString(R.string.input_first), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!MainActivity.isPrinterOk()) {
            Toast.makeText(this,
                    getResources().getString(R.string.connectprinterfailed),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (MainActivity.getObj() != null) {
            MainActivity.getObj().doPrintTab(1);
        }
    }

    /**
     * Lists the names from the last receiver query. A choice copies the whole record into mSriData
     * and the four receiver fields, so RecAddTask sends the extra receiver data unless those
     * fields are edited later.
     */
    public void DoShowReceiver() {
        AlertDialog.Builder rcv =new AlertDialog.Builder(RecAddActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        rcv.setTitle("选择收件人!");
        rcv.setNegativeButton("取消", null);
        final String[] ag = xReceiver.getaName();
        if (ag != null) {
            rcv.setItems(ag, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SriData o = xReceiver.get(which);
                    mSriData.setData(o.sName, o.sUnit, o.sAddr, o.sPhone, o.sSms, o.sZip, o.sEMail, o.sIDCard, o.sCountry, o.sProvince, o.sCity);
                    mTxtRNameView.setText(o.sName);
                    mTxtRPhoneView.setText(o.sPhone);
                    mTxtRAddrView.setText(o.sAddr);
                    mTxtRIDCardView.setText(o.sIDCard);
                }
            });
            rcv.show();
        }
    }

    /**
     * Takes the first bonded device, in set order, whose trimmed name starts with a known scale
     * prefix. It stores the device address in mBluetoothMac and registers it with xData.setScale
     * as type 0 to 3. For example, "HC-06" gives type 0, and "SH1234" gives type 2, while "SH12"
     * is too short and skipped. Devices without a name are skipped. The last name examined is
     * returned.
     */
    private String GetBtMac() {
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        String sBtName = "";
        BluetoothDevice scale;
        String sName;
        if (devices.size() > 0) {
            for (Iterator<BluetoothDevice> iterator = devices.iterator(); iterator.hasNext(); ) {
                scale = iterator.next();
                sName = scale.getName();
                sBtName = sName;
                if (sName == null) {
                    continue;
                }
                sName = sName.trim();
                sBtName = sName;
                if (sName.indexOf("Kunhong") == 0
                    || sName.indexOf("HC-06") == 0) {
                    xData.setScale(scale.getAddress(), 0);
                    this.mBluetoothMac = scale.getAddress();
                    sBtName = sName;
                    break;
                }
                else if (sName.indexOf("FR-") == 0
                        || sName.indexOf("TH42") == 0) {
                    this.mBluetoothMac = scale.getAddress();
                    xData.setScale(this.mBluetoothMac, 1);
                    sBtName = sName;
                    break;
                }
                else if (sName.indexOf("SH") == 0
                        && sName.length() >= 6) {
                    this.mBluetoothMac = scale.getAddress();
                    xData.setScale(this.mBluetoothMac, 2);
                    sBtName = sName;
                    break;
                }
                else if (sName.indexOf("ANDZ") == 0) {
                    this.mBluetoothMac = scale.getAddress();
                    xData.setScale(this.mBluetoothMac, 3);
                    sBtName = sName;
                    break;
                }
            }
        }
        return sBtName;
    }

    /**
     * Opens an RFCOMM socket on channel 1 through the hidden createRfcommSocket method. On any
     * reflection failure the trace is printed and mSocket becomes null.
     */
    private void initSocket() {
        BluetoothSocket temp = null;
        try {
            Method m = mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
            temp = (BluetoothSocket) m.invoke(mBluetoothDevice, Integer.valueOf(1));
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

    //创建监听蓝牙设备回馈的线程
    private void startScaleReader()
    {
        // The thread reads up to 16 bytes at a time and posts each read as a String with what 1 to
        // mHandlersBalance. The whole 16-byte buffer is turned into a String, and the zero bytes
        // left after a short read are removed by the handler's trim. The loop ends when read
        // throws, for example once cancel closes the socket.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(mSocket != null) {
                        inputStream = mSocket.getInputStream(); //得到蓝牙数据输入流
                        mIsRunning = true;
                    }
                    while (mIsRunning)
                    {
                        byte[] buffer = new byte[16];
                        if (inputStream != null)
                        {
                            int iLen =inputStream.read(buffer);
                            if (iLen > 0 && mIsRunning) {
                                //给handler发送消息
                                Message msg = mHandlersBalance.obtainMessage();
                                msg.what = 1;
                                msg.obj = new String(buffer);
                                mHandlersBalance.sendMessage(msg);
                                //每次读完数据，将buffer字符数组重新填充
                                Arrays.fill(buffer, (byte) 0);
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    //Handle  用于刷新重量
    Handler mHandlersBalance = new Handler(){
        // Created on the main thread, so it runs on the UI thread and may set the weight field.
        // Each read is trimmed and stripped of newlines before it is appended. From 8 characters
        // on, every new read tries xData.parseWeight. Success shows the weight and empties the
        // buffer, while failure keeps the text for the next try. For example, reads "+0012" and
        // "5.50kg" give 11 characters and one parse.
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1://刷新界面
                    String result = String.valueOf(msg.obj);
                    String trim = result.trim();
                    String replace = trim.replace("\n","");
                    if (replace != null && !"".equals(replace)) {
                        sBuffer.append(replace);
                        if ((sBuffer.length() >= 8) && !mbParseWeight) {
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
                default:
                    break;
            }
        }
    };
    /**
     * Set while a parse is in progress, so a nested call skips the parse.
     */
    private boolean mbParseWeight   = false;

    /**
     * Opens an RFCOMM socket to the scale at macAddress with the UUID in xData.mBluetoothUuid, and
     * tracks the connecting and connected flags.
     */
    private class ConnectThread extends Thread {
        String macAddress = "";

        public ConnectThread(String mac) {
            //将连接设备的蓝牙mac地址保存在macAddress中
            this.macAddress = mac;
        }

        @Override
        public void run() {
            // Cancels discovery before connecting, since a running discovery slows Bluetooth
            // connections. After a failed attempt the socket is closed and a new one made. The
            // loop allows at most 11 attempts, because connectTries must rise above 10 to stop it.
            // The reader starts only after a connection succeeds.
            connecting = true;
            connected = false;

            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(this.macAddress);

            mBluetoothAdapter.cancelDiscovery();

            int connectTries = 0;
            if (mBluetoothDevice != null) {
                try {
                    //创建一个Socket连接：只需要服务器在注册时的UUID号
                    mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(xData.mBluetoothUuid);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            while (!connected && !(connectTries > 10) && mSocket != null) {
                try {
                    // 通过socket连接设备
                    mSocket.connect();
                    connected = true;
                } catch (IOException e) {
                    connectTries++;
                    connected = false;
                    // 如果报错，关闭socket
                    // A closed socket can't connect again, so the next try gets a new one. If
                    // cancel() has already cleared the socket, the null ends the loop.
                    try {
                        mSocket.close();
                        mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(xData.mBluetoothUuid);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } finally {
                    // connecting is cleared after the first attempt, whether it succeeded or not.
                    connecting = false;
                }
            }

            if (connected) {
                startScaleReader();
            }
        }

        /**
         * Closes and drops the socket, which also ends a blocked read in the reader thread. When
         * there is no socket, the resulting exception is caught and only printed.
         */
        public void cancel() {
            try {
                mSocket.close();
                mSocket = null;
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                connecting = false;
            }
        }
    }

    /**
     * Selecting a kind triggers no action here. TryConfirm and TryGetNum read the spinner when
     * they need it.
     */
    private class ItemSelectedListenerImpl implements Spinner.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Posts a pdaQueryReceiver request and fills xReceiver with the matches. A cancelable dialog
     * shows while it runs, and both its cancel button and a back-press cancel set mqRevTask back
     * to null.
     */
    public class GetReceiverTasks extends AsyncTask<Void, Void, JSONObject> {

        private ProgressDialog progressDialog;

        GetReceiverTasks() {}

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(RecAddActivity.this);
            progressDialog.setTitle("提示信息");
            progressDialog.setMessage("正在查询收件人...");
            progressDialog.setCancelable(true);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消查询", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
                    // late reply is dropped.
                    cancel(true);
                    progressDialog.dismiss();
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mqRevTask = null;
                }
            });
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Sends the account, a count of 50 and whichever of phone or name ShowRName or
            // ShowRPhone set, with the other left empty. Only the last field passes false, and the
            // closing brace is appended by hand.
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaQueryReceiver", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonStrEx("cAccount", mSriData.sqAccount, true);
            String s2 = xTool.MadeJsonInt("nCount", 50, true);
            String s3 = xTool.MadeJsonStrEx("cPhone", mSriData.sqPhone, true);
            String s4 = xTool.MadeJsonStrEx("cReceiver", mSriData.sqName, false);
            s += s1;
            s += s2;
            s += s3;
            s += s4;
            s += "}";
            JSONParser jsp = new JSONParser();
            return jsp.getJSONFromPost(xData.getPdaApi(), s);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // A ReturnValue above 0 replaces the whole xReceiver list and opens the picker. A null
            // reply or a missing key ends in a JSONException, which is only printed, so the user
            // sees no message in that case.
            progressDialog.dismiss();
            mqRevTask = null;
            try {
                if (jsonObject == null) {
                    throw new JSONException("no Receiver available");
                }
                int iRet = jsonObject.getInt("ReturnValue");
                if (iRet > 0) {
                    xReceiver.clear();
                    //收件人数据
                    JSONArray RecList = jsonObject.getJSONArray("RecList");
                    for (int i = 0; i < RecList.length(); i++) {
                        JSONObject cs = RecList.getJSONObject(i);
                        SriData o = new SriData();
                        o.sName = cs.getString("cName");
                        o.sUnit = cs.getString("cUnitName");
                        o.sAddr = cs.getString("cAddr");
                        o.sPhone = cs.getString("cPhone");
                        o.sSms = cs.getString("cSms");
                        o.sZip = cs.getString("cPostCode");
                        o.sEMail = cs.getString("cEMail");
                        o.sIDCard = cs.getString("cIDCard");
                        o.sCountry = cs.getString("cCountry");
                        o.sProvince = cs.getString("cProvince");
                        o.sCity = cs.getString("cCity");
                        xReceiver.add(o);
                    }
                    DoShowReceiver();
                }
                else {
                    Toast.makeText(RecAddActivity.this, "无匹配收件人信息!", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            mqRevTask = null;
        }
    }

    /**
     * Posts pdaGetNum for the given kind. It shows no dialog, and only its end clears mGetNumTask.
     */
    public class GetNumTasks extends AsyncTask<Void, Void, JSONObject> {

        private final String mcEmsKind;

        GetNumTasks(String cEmsKind) {
            mcEmsKind = cEmsKind;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaGetNum", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s4 = xTool.MadeJsonStrEx("cEmsKind", mcEmsKind, false);
            s += s4;
            s += "}";
            JSONParser jsp = new JSONParser();
            return jsp.getJSONFromPost(xData.getPdaApi(), s);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // A ReturnValue above 0 puts cNum into the number field, and any other value shows a
            // toast. A null reply or a missing key is only printed.
            mGetNumTask = null;
            try {
                if (jsonObject == null) {
                    throw new JSONException("no Num available");
                }
                int iRet = jsonObject.getInt("ReturnValue");
                if (iRet > 0) {
                    mTxtNumView.setText(jsonObject.getString("cNum"));
                } else {
                    Toast.makeText(RecAddActivity.this, "单号获取失败!", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            mGetNumTask = null;
        }
    }


    /**
     * Submits one record with pdaRecAdd. On success it fills the label data, speaks or plays the
     * result, and readies the form for the next number.
     */
    public class RecAddTask extends AsyncTask<Void, Void, JSONObject> {

        private ProgressDialog progressDialog;
        private final String mcNum;
        private final String mcDes;
        private final String mcAccount;
        private final String mcMemo;
        private final double mfWeight;
        private final double mfAmount;
        private final int mnItemType;
        private final int mnPayWay;
        private final String mcEmsKind;
        private final String mcPicData;


        /**
         * Fixes the values TryConfirm read, so later edits in these fields do not change the
         * request.
         */
        RecAddTask(String cNum, String cDes, String cAccount, String cMemo, double fWeight, double fAmount, int nItemType, int nPayWay, String cEmsKind, String cPicData) {
            mcNum = cNum;
            mcDes = cDes;
            mcAccount = cAccount;
            mcMemo = cMemo;
            mfWeight = fWeight;
            mfAmount = fAmount;
            mnItemType = nItemType;
            mnPayWay = nPayWay;
            mcEmsKind = cEmsKind;
            mcPicData = cPicData;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the task always reaches onPostExecute.
            progressDialog = new ProgressDialog(RecAddActivity.this);
            progressDialog.setTitle("提示信息");
            progressDialog.setMessage("正在处理...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Builds the JSON body by hand. iRecSplit and cMark "1/1" are added only when
            // xData.getRecSplit() is above 0. The extra receiver fields are added only when the
            // typed receiver equals mSriData. The photo is appended last as raw text between
            // quotes, together with the closing brace. The label data is filled from the local
            // values before the post, and the reply may later overwrite it.
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            StringBuilder pam = new StringBuilder();
            pam.append(xTool.MadeJsonHead("pdaRecAdd", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey()));
            pam.append(xTool.MadeJsonStrEx("cAccount", mcAccount, true));
            pam.append(xTool.MadeJsonStrEx("cNum", mcNum, true));
            pam.append(xTool.MadeJsonStrEx("cAddrFrom", xData.getAddrFrom(), true));
            pam.append(xTool.MadeJsonStrEx("cDes", mcDes, true));
            pam.append(xTool.MadeJsonStrEx("cEmsKind", mcEmsKind, true));
            pam.append(xTool.MadeJsonStrEx("cMemo", mcMemo, true));
            pam.append(xTool.MadeJsonStrEx("cStation", mcNextPoint, true));
            pam.append(xTool.MadeJsonInt("nPlatForm", 10, true));
            pam.append(xTool.MadeJsonInt("iRecAddType", xData.miRecAddType, true));
            if (xData.getRecSplit() > 0) {
                pam.append(xTool.MadeJsonInt("iRecSplit", xData.getRecSplit(), true));
                pam.append(xTool.MadeJsonStrEx("cMark", "1/1", true));
            }
            pam.append(xTool.MadeJsonInt("iQueryPre", xData.getRecQueryPre(), true));
            pam.append(xTool.MadeJsonInt("nItemType", mnItemType, true));
            pam.append(xTool.MadeJsonInt("nPayWay", mnPayWay, true));
            pam.append(xTool.MadeJsonDouble("fWeight", mfWeight, true));
            pam.append(xTool.MadeJsonDouble("fAmount", mfAmount, true));
            //附资料
            pam.append(xTool.MadeJsonInt("iItem", miItem, true));
            pam.append(xTool.MadeJsonStrEx("cReceiver", msRName, true));
            pam.append(xTool.MadeJsonStrEx("cRAddr", msRAddr, true));
            pam.append(xTool.MadeJsonStrEx("cRPhone", msRPhone, true));
            pam.append(xTool.MadeJsonStrEx("cRIDCard", msRIDCard, true));
            if (msRName.equals(mSriData.sName)
                    && msRAddr.equals(mSriData.sAddr)
                    && msRPhone.equals(mSriData.sPhone)
                    && msRIDCard.equals(mSriData.sIDCard)
            ) {
                pam.append(xTool.MadeJsonStrEx("cRPostcode", mSriData.sZip, true));
                pam.append(xTool.MadeJsonStrEx("cRSms", mSriData.sSms, true));
                pam.append(xTool.MadeJsonStrEx("cREMail", mSriData.sEMail, true));
                pam.append(xTool.MadeJsonStrEx("cRCountry", mSriData.sCountry, true));
                pam.append(xTool.MadeJsonStrEx("cRProvince", mSriData.sProvince, true));
                pam.append(xTool.MadeJsonStrEx("cRCity", mSriData.sCity, true));
                pam.append(xTool.MadeJsonStrEx("cRUnit", mSriData.sUnit, true));
            }
            //物品资料
            pam.append(xTool.MadeJsonStrEx("cSender", msSName, true));
            pam.append(xTool.MadeJsonStrEx("cSPhone", msSPhone, true));
            pam.append(xTool.MadeJsonStrEx("cPacking", msPacking, true));
            pam.append(xTool.MadeJsonStrEx("cGoods", msGoods, true));
            pam.append(xTool.MadeJsonInt("iQuantity", miQuantity, true));
            pam.append(xTool.MadeJsonDouble("fDValue", mfDValue, true));
            //物品图片
            pam.append(xTool.MadeJsonStrEx("cPicType", "JPG", true));
            pam.append("\"vPic\":\"");
            pam.append(mcPicData);
            pam.append("\"}");

            mDebug = pam.toString();

            xData.mzLabelData.setBase(0, miItem, 1, mcNum, mcNum, xData.getStation(), mcDes, mcEmsKind, "",
                                msRName, msRPhone, msRAddr, mfWeight);
            xData.mzLabelData.setMemo(mcMemo, xPrinter.miAddrLen);
            xData.mzLabelData.setEx1(mfAmount, msSName, msSPhone, msGoods, mfDValue);
            xData.mzLabelData.setPacking(msPacking);

            JSONParser jsp = new JSONParser();
            return jsp.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // On failure it plays the fail sound and shows the parsed cMess. Focus then returns to
            // the number field, which setDefaultFocus empties. On success a weight under 0.001
            // plays the ok sound, and any other weight is spoken as digits.
            progressDialog.dismiss();
            mRecAddTask = null;
            try {
                // Check for success tag
                if (jsonObject == null) {
                    throw new JSONException(
                            "no data available");
                }
                String cMess;
                int iRet = jsonObject.getInt("ReturnValue");
                if (iRet <= 0) {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    cMess = xData.parseMess(jsonObject.getString("cMess"));
                    Toast.makeText(RecAddActivity.this, cMess, Toast.LENGTH_SHORT).show();
                    mMessView.setText(cMess);
                    mDefaultView = mTxtNumView;
                    setDefaultFocus();
                }
                else {
                    if (mfWeight < 0.001) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    }
                    else {
                        MainActivity.getDefault().TrySoundDigit(Double.toString(mfWeight));
                    }
                    miID = jsonObject.getInt("irID");
                    mTxtNumView.setError(null);
                    mTxtNumView.setText("");
                    // With mChkWeight checked, weight and amount stay for the next parcel.
                    if (!mChkWeight.isChecked()) {
                        mTxtWeightView.setText("");
                        mTxtAmountView.setText("");
                    }
                    // Recycles the bitmap behind the image view before the placeholder replaces
                    // it.
                    if (mPicData.length() > 0) {
                        //清理图片
                        BitmapDrawable drawable= (BitmapDrawable)mImageView.getDrawable();
                        Bitmap bmp= drawable.getBitmap();
                        if (bmp != null) {
                            if (!bmp.isRecycled()) {
                                bmp.recycle();
                            }
                        }
                        mImageView.setImageBitmap(mBmpBlank);
                        mPicData = "";
                    }
                    xData.mzLabelData.updateId(miID);
                    cMess = "快递记录添加成功\n记录ID:";
                    cMess += Integer.toString(miID);
                    cMess += "\n内单号:";
                    cMess += jsonObject.getString("cNum");
                    // With split records and more than one item, the number gets a suffix whose
                    // width follows mzLabelData.iItem. For example, an iItem below 10 and miItem 5
                    // give "-1[-5]", while iItem 12 and miItem 12 give "-01[-12]".
                    if (xData.getRecSplit() > 0
                     && miItem > 1) {
                        if (xData.mzLabelData.iItem < 10) {
                            cMess += String.format("-%d[-%d]", 1, miItem);
                        }
                        else if (xData.mzLabelData.iItem < 100) {
                            cMess += String.format("-%02d[-%02d]", 1, miItem);
                        }
                        else {
                            cMess += String.format("-%03d[-%03d]", 1, miItem);
                        }
                    }
                    cMess += "\n转单号:";
                    cMess += jsonObject.getString("cNo");
                    cMess += "\n重量:";
                    double ff = jsonObject.getDouble("fWeight");
                    cMess += Double.toString(ff);
                    cMess += "\n运费:";
                    ff = jsonObject.getDouble("fAmount");
                    cMess += Double.toString(ff);
                    // The label keeps the amount from the reply, not the one typed.
                    xData.mzLabelData.setAmount(ff);
                    // When iTreat is 197, the receiver, sender, goods, memo, mark, declared value
                    // and unit on the label are taken from the reply.
                    if (197 == jsonObject.getInt("iTreat")) {
                        xData.mzLabelData.setAddr(jsonObject.getString("cRAddr"), xPrinter.miAddrLen);
                        xData.mzLabelData.setMemo(jsonObject.getString("cMemo"), 255);
                        xData.mzLabelData.setReceiver(jsonObject.getString("cReceiver"));
                        xData.mzLabelData.setPhone(jsonObject.getString("cRPhone"));
                        xData.mzLabelData.setMark(jsonObject.getString("cMark"));
                        xData.mzLabelData.setSender(jsonObject.getString("cSender"));
                        xData.mzLabelData.setSPhone(jsonObject.getString("cSPhone"));
                        xData.mzLabelData.setGoods(jsonObject.getString("cGoods"));
                        xData.mzLabelData.setDValue(jsonObject.getDouble("fDValue"));
                        xData.mzLabelData.setRUnit(jsonObject.getString("cRUnit"));
                    }
                    xData.mzLabelData.treatMultiItem();
                    cMess += "\n\n请继续...";
                    mMessView.setText(cMess);
                    TryReset();
                    mDefaultView = mTxtNumView;
                    setDefaultFocus();
                }
            } catch (JSONException e) {
                // A null reply or a missing key plays the stop sound and shows both a toast and a
                // dialog.
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(RecAddActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(RecAddActivity.this);
                builder.setTitle("服务器通信异常！知道了？");
                builder.setMessage("服务器通信异常:" + e.getMessage());
                builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Dismisses the dialog and frees mRecAddTask so that a new submit can start.
            progressDialog.dismiss();
            mRecAddTask = null;
        }
    }

    /**
     * Posts pdaPreInputQuery for msNum and, on a match, fills the form and the goods list. While
     * it runs, a cancelable dialog shows, and its cancel clears mGetPreInputTask.
     */
    public class GetPreInputTasks extends AsyncTask<Void, Void, JSONObject> {

        private ProgressDialog progressDialog;

        GetPreInputTasks() {}

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(RecAddActivity.this);
            progressDialog.setTitle("信息");
            progressDialog.setMessage("查询提取预录数据...");
            progressDialog.setCancelable(true);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                    progressDialog.dismiss();
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mGetPreInputTask = null;
                }
            });
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Asks for the goods list and pre-input data, with both flags set to true.
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaPreInputQuery", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonStrEx("cqNum", msNum, true);
            String s2 = xTool.MadeJsonBool("bGoodsList", true, true);
            String s3 = xTool.MadeJsonBool("bQueryPre", true, false);
            s += (s1 + s2 + s3 + "}");
            JSONParser jsp = new JSONParser();
            return jsp.getJSONFromPost(xData.getPdaApi(), s);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // A ReturnValue above 0 fills the form and sets miqID. mxGoodsInfo is initialised with
            // that same id and then filled from GoodsList, which lets ShowGoodsDetail open. The
            // account is replaced only when xData.getClientAc finds one, and the item count only
            // when it is above 0. The kind spinner follows cEmsKind only when xData.miRecAddType
            // is 1 and the kind is known.
            progressDialog.dismiss();
            mGetPreInputTask = null;
            try {
                if (jsonObject == null) {
                    throw new JSONException("没有预录信息");
                }
                int iRet = jsonObject.getInt("ReturnValue");
                if (iRet > 0) {
                    mTxtDesView.setError(null);
                    mTxtAccountView.setError(null);
                    mTxtMemoView.setError(null);
                    mTxtItemView.setError(null);
                    mTxtRNameView.setError(null);
                    mTxtRPhoneView.setError(null);
                    mTxtRAddrView.setError(null);
                    mTxtGoodsView.setError(null);
                    mTxtQuantityView.setError(null);
                    mTxtRIDCardView.setError(null);
                    mTxtDValueView.setError(null);
                    mTxtSNameView.setError(null);
                    mTxtSPhoneView.setError(null);
                    miqID = jsonObject.getInt("iID");
                    mxGoodsInfo.DoInit(miqID);
                    JSONArray GoodsList = jsonObject.getJSONArray("GoodsList");
                    int icID = jsonObject.getInt("icID");
                    int iItem = jsonObject.getInt("iItem");
                    String sAc = xData.getClientAc(icID);
                    if (sAc.length() > 0) {
                        mTxtAccountView.setText(sAc);
                    }
                    if (iItem > 0) {
                        mTxtItemView.setText(Integer.toString(iItem));
                    }
                    mTxtDesView.setText(jsonObject.getString("cDes"));
                    mTxtMemoView.setText(jsonObject.getString("cMemo"));
                    mTxtRNameView.setText(jsonObject.getString("cReceiver"));
                    mTxtRPhoneView.setText(jsonObject.getString("cRPhone"));
                    mTxtRAddrView.setText(jsonObject.getString("cRAddr"));
                    mTxtGoodsView.setText(jsonObject.getString("cGoods"));
                    mTxtQuantityView.setText(Integer.toString(jsonObject.getInt("iQuantity")));
                    mTxtRIDCardView.setText(jsonObject.getString("cRIDCard"));
                    mTxtDValueView.setText(Double.toString(jsonObject.getDouble("fDValue")));
                    mTxtSNameView.setText(jsonObject.getString("cSender"));
                    mTxtSPhoneView.setText(jsonObject.getString("cSPhone"));
                    for (int i = 0; i < GoodsList.length(); i++) {
                        JSONObject cs = GoodsList.getJSONObject(i);
                        mxGoodsInfo.addGoodsItem(cs.getString("cxGoods"), cs.getInt("ixQuantity"), cs.getDouble("fxPrice"),
                                                            cs.getString("cxGoodsA"), cs.getString("cxGUnit"), cs.getString("cxGCodeA"), cs.getString("cxGCodeB"), cs.getString("cxGCodeC"));
                    }
                    if (1 == xData.miRecAddType){
                        int iPos = xData.getaEmsKindPos(jsonObject.getString("cEmsKind"));
                        if ( iPos >= 0) {
                            mSpnEmsKind.setSelection(iPos);
                        }
                    }
                }
                else {
                    Toast.makeText(RecAddActivity.this, "无预录记录!", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A missing reply or key may leave the form half filled, so the user is told.
                Toast.makeText(RecAddActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Frees the field, so DoGet can start a new query.
            mGetPreInputTask = null;
        }
    }
}
