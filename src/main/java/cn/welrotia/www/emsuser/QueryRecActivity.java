/*
 * Looks up one shipment record, or a bag, by a typed or scanned number, or lists the records of a
 * client account by operation kind and time span, and shows each reply as views built at run time
 * in mDetailLayout. Every request runs in an AsyncTask that posts a JSON body to xData.getPdaApi()
 * in doInBackground and renders the reply on the UI thread in onPostExecute. Each task field also
 * acts as a busy flag, cleared in onPostExecute or onCancelled, and the Try methods return early
 * while it is set. A record reply fills the shared xData.mzLabelData that MainActivity prints
 * labels from, and sets miID so a photo taken afterwards is uploaded to that record; an account
 * list can instead fill mBillData for bill printing. The number type chosen on the radio group is
 * saved to preferences only in DoBack and restored in onCreate.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryRecActivity extends Activity implements View.OnFocusChangeListener
{
    public Intent mIt;
    public LinearLayout mDetailLayout;
    public EditText mTxtNumView;
    public AutoCompleteTextView mTxtAccountView;
    public EditText mTxtFromView,mTxtToView;
    public RadioGroup mRgNumType;
    public EditText mDefaultView;
    public TextView mMessView;
    /**
     * Base64 text of the current photo, empty when there is none; TryClear empties it and
     * TryPicAdd uploads it only once it reaches 1000 characters.
     */
    public String mPicData="";
    /**
     * Storage root from xTool.getSdCardPath; onCreate sets it back to null when no photo directory
     * can be used on a device without a scanner.
     */
    private String sdPath = null;
    /**
     * Path the camera writes its full-size image to; while it is null, DoTakePic asks the camera
     * for a thumbnail instead.
     */
    private String picPath = null;
    /**
     * mBitmap is the photo shown in mImageView and is recycled before each replacement; TryClear
     * shows mBmpBlank in its place.
     */
    public Bitmap mBitmap=null,mBmpBlank=null;
    public Button mBtnPrintLabel,mBtnScan,mBtnSwap0,mBtnSwap1;
    public LinearLayout mLineQuery1,mLineQuery2,mLineQueryOp,mLineQueryOp0,mLinePrint,mPicLayout;
    private ImageView mImageView;
    private Spinner mSpnOpKind, mSpnOpTime;
    /**
     * Request body of the most recent task; each doInBackground builds it here and then posts this
     * same string.
     */
    public String mDebug=  "@";
    /**
     * Number sent by the latest record query, stored when the QueryRecTask is constructed.
     */
    public String mLastNum =  "";
    /**
     * Each task field is non-null only while its request is in flight: onPostExecute and
     * onCancelled reset it, and the matching Try method returns early while it is set, so at most
     * one request of each kind runs at a time.
     */
    private RecPicAddTask mRecPicAddTask = null;
    private QueryRecTask mQueryRecTask = null;
    private QueryOpTask mQueryOpTask = null;
    /**
     * Record ids of the current list in row order; row views get ids from xTool.getDynamicId(row),
     * and the click handlers turn a view id back into a row index to look up the record id here.
     */
    ArrayList<Integer> mairID = new ArrayList<>();
    private QueryPrintTask mQueryPrintTask = null;
    private RecDelTask mRecDelTask=null;
    /**
     * miQueryType is 0 for the number query and 1 for the account list, set by xSwap; miID is the
     * record a photo upload is attached to, 0 when none is loaded.
     */
    public int miQueryType=0,miID=0;
    /**
     * Record id and delete-link view id saved by TryDelRec for the confirm button's listener,
     * which runs later.
     */
    public int mirID_Del,mivID_Del;
    /**
     * Preferences key holding the number type: 0 for rdo_numx, 1 for rdo_nox, 2 for rdo_rnox, 3
     * for rdo_xno.
     */
    public final static String QREC_NUM_TYPE = "QREC_NUM_TYPEI";
    /**
     * Printer state read once in onCreate; it decides whether the label button and the print range
     * row are shown.
     */
    boolean isPrinterOk=false;
    /**
     * 8 makes DoPrintLabel print the bill from mBillData instead of a label; record replies and
     * print-by-id replies set it back to 0.
     */
    int miPrintType=0;
    /**
     * Rows and freight total of the latest account list; DoInit resets it on each successful list
     * reply, and DoPrintBill hands it to MainActivity.doPrintBill.
     */
    public  zBillData mBillData= new zBillData();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_rec);
        xTool.verifyStoragePermissions(this);
        mDetailLayout=(LinearLayout)findViewById(R.id.detail_layout);
        mTxtNumView = (EditText) findViewById(R.id.edt_num);
        mBtnPrintLabel = (Button) findViewById(R.id.btn_print_label);
        mBtnScan = (Button) findViewById(R.id.btn_scan);

        mRgNumType=(RadioGroup)findViewById(R.id.rg_numtype);
        // Default choice; the saved preference below overrides it whenever it holds 0 or more.
        mRgNumType.check(R.id.rdo_numx);

        mTxtFromView =  (EditText) findViewById(R.id.edt_print_from);
        mTxtToView =(EditText)findViewById(R.id.edt_print_to);
        mLinePrint =(LinearLayout)findViewById(R.id.line_print);

        // Maps the saved value back to a radio button: 0, 1 and 2 select their own buttons,
        // anything above 2 selects rdo_xno, and a negative value keeps the default, e.g. 2 selects
        // rdo_rnox and 7 selects rdo_xno.
        int ii = PrefsMgr.getInteger(this, QREC_NUM_TYPE);
        if(ii>=0){
            if(ii==0){
                mRgNumType.check(R.id.rdo_numx);
            }
            else if(1==ii){
                mRgNumType.check(R.id.rdo_nox);
            }
            else if(2==ii){
                mRgNumType.check(R.id.rdo_rnox);
            }
            else{
                mRgNumType.check(R.id.rdo_xno);
            }
        }

        mTxtNumView.setOnFocusChangeListener(this);
        // mDefaultView is the field setDefaultFocus clears and focuses; TryConfirm switches it to
        // the account field when an account is required.
        mDefaultView=mTxtNumView;
        // When xData reports a hardware scanner, the camera scan button is hidden.
        if(xData.getHasScanner()){
            mBtnScan.setVisibility(View.GONE);
        }
        mMessView = (TextView) findViewById(R.id.txt_mess);

        mPicLayout=(LinearLayout) findViewById(R.id.line_pic);
        mLineQuery1=(LinearLayout) findViewById(R.id.line_query_1);
        mLineQuery2=(LinearLayout) findViewById(R.id.line_query_2);
        mLineQueryOp=(LinearLayout) findViewById(R.id.line_query_op);
        mLineQueryOp0=(LinearLayout) findViewById(R.id.line_query_op_0);
        mImageView = (ImageView) findViewById(R.id.img_pic);

        mSpnOpKind = (Spinner) findViewById(R.id.spn_op_kind);
        mSpnOpTime = (Spinner) findViewById(R.id.spn_op_time);

        ArrayAdapter<String> adapterKind = new MyArrayAdapter(this,xData.getaOpKind(),Color.WHITE,Color.RED);
        mSpnOpKind.setAdapter(adapterKind);
        ArrayAdapter<String> adapterTime = new MyArrayAdapter(this,xData.getaOpTime(),Color.WHITE,Color.RED);
        mSpnOpTime.setAdapter(adapterTime);
        mTxtAccountView = (AutoCompleteTextView) findViewById(R.id.edt_account);

        mSpnOpTime.setOnItemSelectedListener(new ItemSelectedListenerImpl());
        mSpnOpKind.setOnItemSelectedListener(new ItemSelectedListenerImpl());

        mBtnSwap0=(Button) findViewById(R.id.btn_swap0);
        mBtnSwap1=(Button) findViewById(R.id.btn_swap1);

        // Account suggestions are attached only when a client list has been loaded.
        if(xData.miTotalClient > 0){
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,R.layout.z_auto_complete,xData.getaClientName());
            mTxtAccountView.setAdapter(adapter);
            mTxtAccountView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Keeps the text before the first space as the account, e.g. an item "A12 Some
                    // Name" becomes "A12"; items are expected to contain a space, since indexOf
                    // returns -1 otherwise and substring(0, -1) throws.
                    String s= parent.getItemAtPosition(position).toString();
                    mTxtAccountView.setText(s.substring(0, s.indexOf(" ")) );
                }
            });
        }

        //拍照
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }
        sdPath=xTool.getSdCardPath();
        // Photo path choice: sdPath/emsphoto/temp.jpg when that directory exists or can be made,
        // sdPath/temp.jpg on scanner devices when it cannot, and otherwise sdPath is cleared while
        // picPath keeps the directory path.
        if(sdPath!=null){
            picPath = sdPath+"/emsphoto";
            if(xTool.checkCreateDir(picPath)){
                picPath = picPath +"/temp.jpg";
            }
            else{
                if(xData.getHasScanner()){
                    picPath = sdPath;
                    picPath = picPath +"/temp.jpg";
                }
                else{
                    sdPath=null;
                }
            }
        }

        xView.setPicViewFocusChanged( findViewById( R.id.btn_close ) );
        mIt = getIntent();
        // Starts in number-query mode; xSwap also clears the form through TryClear.
        xSwap(0);
        TryClear();
        // The shared label data starts this screen with id 0; QueryRecTask makes the same call
        // with 0 for records whose state is 1 or more.
        xData.mzLabelData.setId(0);
        // Read once here, so a printer connected later does not bring back the label button on
        // this screen.
        isPrinterOk=MainActivity.isPrinterOk();
        if(!isPrinterOk){
            mBtnPrintLabel.setVisibility(View.GONE);
        }

        //小键盘Keyboard:
        mTxtNumView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean btnResult = false;
                // Enter is consumed and starts a query only for six or more characters, e.g.
                // "12345" is just cleared. TryConfirm reads the text synchronously, before
                // setDefaultFocus empties the field. Other keys return false and reach the field
                // as usual.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    btnResult  = true;
                    mTxtNumView.setError(null);
                    String cNum = mTxtNumView.getText().toString();
                    if (cNum.length() >= 6) {
                        TryConfirm();
                    }
                    setDefaultFocus();
                }
                return btnResult;
            }
        });
    }

    /**
     * Shows the number-query rows and btn_swap0 for iType 0, or the account-list rows and
     * btn_swap1 for any other value, then clears results and inputs through TryClear.
     */
    public void xSwap(int iType)
    {
        if(iType==0){
            miQueryType=0;
            mLineQuery1.setVisibility(View.VISIBLE);
            mLineQuery2.setVisibility(View.VISIBLE);
            mBtnSwap0.setVisibility(View.VISIBLE);
            mLineQueryOp.setVisibility(View.GONE);
            mLineQueryOp0.setVisibility(View.GONE);
            mBtnSwap1.setVisibility(View.GONE);
        }
        else{
            miQueryType=1;
            mLineQuery1.setVisibility(View.GONE);
            mLineQuery2.setVisibility(View.GONE);
            mBtnSwap0.setVisibility(View.GONE);
            mLineQueryOp.setVisibility(View.VISIBLE);
            mLineQueryOp0.setVisibility(View.VISIBLE);
            mBtnSwap1.setVisibility(View.VISIBLE);
        }
        TryClear();
    }

    /**
     * Each swap button is visible in only one mode and switches to the other mode.
     */
    public void DoSwap0(View v) {
        xSwap(1);
    }
    public void DoSwap1(View v) {
        xSwap(0);
    }

    /**
     * Back sends the whole task to the background instead of finishing; only DoBack closes the
     * screen and saves the number type.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Opens ScanActivity through the ZXing integrator for one-dimensional barcodes. The result
     * returns to onActivityResult under the integrator's own request code, which is above 1 and so
     * stays apart from the camera codes 0 and 1.
     */
    public void DoScan(View v)
    {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("扫描条形码");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.initiateScan();
    }

    public void DoBack(View v) {
        // Same mapping that onCreate reads back: rdo_numx, or no recognised choice, gives 0.
        int ii=0;
        if(mRgNumType.getCheckedRadioButtonId() ==R.id.rdo_nox){
            ii=1;
        }
        else if(mRgNumType.getCheckedRadioButtonId() ==R.id.rdo_rnox){
            ii=2;
        }
        else if(mRgNumType.getCheckedRadioButtonId() ==R.id.rdo_xno){
            ii=3;
        }
        PrefsMgr.setInteger(this, QREC_NUM_TYPE,ii);
        // A pending upload is cancelled, so its reply can't show a dialog on the closed screen.
        if (mRecPicAddTask != null) {
            mRecPicAddTask.cancel(false);
        }
        finish();
    }

    /**
     * Clears the error and text of mDefaultView and focuses it. Going through a new thread and
     * runOnUiThread queues the work on the UI thread, so it runs after the current callback
     * returns rather than inside it.
     */
    public void setDefaultFocus(){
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

    /**
     * Registered on the number field in onCreate; focus changes have no effect.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
    }

    /**
     * Returns without touching anything while a record query is running. Otherwise it empties
     * inputs and results, sets miID to 0 so no photo upload can start until a record is loaded
     * again, and drops the photo. The print range fields and the shared label data keep their
     * values.
     */
    public void TryClear()
    {
        if (mQueryRecTask != null) {
            return;
        }
        mPicLayout.setVisibility(View.GONE);
        mLinePrint.setVisibility(View.GONE);
        mDetailLayout.removeAllViews();
        miID=0;
        mTxtNumView.setError(null);
        mTxtAccountView.setError(null);
        mTxtNumView.setText("");
        mMessView.setText("");
        mTxtAccountView.setText("");
        // The bitmap is recycled only if it is not already recycled and is then set to null, so
        // onActivityResult never recycles it a second time.
        if(mPicData.length()>0 || mBitmap != null){
            if (mBitmap != null) {
                if(!mBitmap.isRecycled()) {
                    // 回收并且置为null
                    mBitmap.recycle();
                }
                mBitmap = null;
            }
            mImageView.setImageBitmap(mBmpBlank);
            mPicData="";
        }
    }

    public void DoClear(View v)
    {
        TryClear();
    }

    public void DoConfirm(View v)
    {
        TryConfirm();
    }

    /**
     * Starts the query for the current mode unless a record or list query is already running; a
     * spinner change made meanwhile is dropped, not queued.
     */
    private void TryConfirm()
    {
        if (mQueryRecTask != null) {
            return;
        }
        if (mQueryOpTask != null){
            return;
        }
        mDetailLayout.removeAllViews();
        if(miQueryType==0){//包裹
            mTxtNumView.setError(null);
            String cNum = mTxtNumView.getText().toString();
            // Number type from the radio group, 0 to 3, with the same mapping as DoBack;
            // QueryRecTask turns it into the request field name.
            int iNumType=0;
            if(mRgNumType.getCheckedRadioButtonId() ==R.id.rdo_nox){
                iNumType=1;
            }
            else if(mRgNumType.getCheckedRadioButtonId() ==R.id.rdo_rnox){
                iNumType=2;
            }
            else if(mRgNumType.getCheckedRadioButtonId() ==R.id.rdo_xno){
                iNumType=3;
            }
            boolean cancel = false;
            // An empty number starts no request and only refocuses the field.
            if (cNum.length() < 1) {
                mDefaultView=mTxtNumView;
                cancel = true;
            }
            if (cancel) {
                setDefaultFocus();
            }
            else {
                xTool.HideInputForm(this);
                mQueryRecTask = new QueryRecTask(cNum,iNumType);
                mQueryRecTask.execute((Void) null);
            }
        }

        else {//客户
            mTxtAccountView.setError(null);
            String cAccount = mTxtAccountView.getText().toString();
            int nOpType = mSpnOpKind.getSelectedItemPosition();
            int nOpTime = mSpnOpTime.getSelectedItemPosition();
            // Only the first page is requested; QueryOpTask asks for up to 1000 records per page.
            int nPage = 1;
            // Operation kind 8 needs an account: without one a fail sound plays and focus moves to
            // the account field. Other kinds are sent even with an empty account.
            if (8 == nOpType){
                if(cAccount.length() < 1){
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    mDefaultView=mTxtAccountView;
                    setDefaultFocus();
                }
                else{
                    mQueryOpTask  = new QueryOpTask(nOpType, nOpTime, nPage, cAccount);
                    mQueryOpTask.execute((Void) null);
                }
            }
            else {
                mQueryOpTask  = new QueryOpTask(nOpType, nOpTime, nPage, cAccount);
                mQueryOpTask.execute((Void) null);
            }
        }
    }

    public void DoTakePic(View v)
    {
        // No new photo can be taken while an upload is in flight.
        if(mRecPicAddTask != null){
            return;
        }
        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = null;
        Uri imageUri = null;
        // With a temp file the camera is asked to write a full-size image to it (request 0);
        // without one it returns only a thumbnail in the result extras (request 1). A failure
        // creating the file shows a toast and falls back to the thumbnail request.
        if(picPath != null){
            try {
                file = xTool.MadeTempFile(picPath);
            }
            catch (IOException e) {
                Toast.makeText(this, "Photo file can't be created!", Toast.LENGTH_SHORT).show();
                file=null;
            }
        }
        if(file!=null){
            // From API 24 a file URI may not be passed to another app, so FileProvider supplies a
            // content URI; its authority string has to match a provider declared in the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri =  FileProvider.getUriForFile(this, "emsUser.fileprovider", file);
            }
            else{
                imageUri = Uri.fromFile(file);
            }
        }
        if(imageUri==null){
            startActivityForResult(intent1, 1);
        }
        else{
            intent1.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent1, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        //拍照
        if(requestCode > 1){
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                String content = scanResult.getContents();
                // A null content means the scan was cancelled; results shorter than 6 characters
                // are ignored without a message, the same minimum the Enter key uses.
                if (content == null) {
                    Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
                } else if(content.length() >= 6){
                    mTxtNumView.setText(content);
                    TryConfirm();
                }
            }
        }
        else if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // A thumbnail request returns the Bitmap under the "data" extra.
                Bundle extras = data.getExtras();
                if (mBitmap != null) {
                    mBitmap.recycle();
                }
                mBitmap = (Bitmap) extras.get("data");
                mImageView.setImageBitmap(mBitmap);
                mPicData = xTool.bitmapToBase64(mBitmap);
            }
            else if (requestCode == 2 || requestCode == 0) {
                if (mBitmap != null) {
                    mBitmap.recycle();
                }
                // Loads the image the camera wrote to picPath through xTool.TreatTakePic, with 600
                // as its second argument.
                mBitmap = xTool.TreatTakePic(picPath, 600);
                mImageView.setImageBitmap(mBitmap);
                mPicData = xTool.bitmapToBase64(mBitmap);
            }
            // Sends the new photo right away when a record is loaded; otherwise it waits in
            // mPicData, and a later record query does not send it.
            TryPicAdd();
        }
    }

    /**
     * An upload needs no other upload running, a loaded record (miID above 0, which a bag reply
     * sets to 0) and a photo string of at least 1000 characters; shorter strings are skipped
     * silently.
     */
    private void TryPicAdd()
    {
        if (mRecPicAddTask != null) {
            return;
        }
        if(miID<=0){
            return;
        }
        if(mPicData.length()>=1000){
            mRecPicAddTask = new RecPicAddTask();
            mRecPicAddTask.execute((Void) null);
        }
    }

    /**
     * With miPrintType 8 the button prints the bill. Otherwise it prints labels for the loaded
     * record, after checking the label id, the printer and the MainActivity instance.
     */
    public void DoPrintLabel(View v)
    {
        if(miPrintType==8){
            DoPrintBill();
            return;
        }
        if(xData.mzLabelData.irID <=0){
            Toast.makeText(this, getResources().getString(R.string.input_first),Toast.LENGTH_SHORT).show();
            return;
        }
        boolean bResult = MainActivity.isPrinterOk();
        if(!bResult){
            Toast.makeText(this, getResources().getString(R.string.connectprinterfailed), Toast.LENGTH_SHORT).show();
            return;
        }
        MainActivity m = MainActivity.getObj();
        if (m == null) {
            return;
        }
        mTxtFromView.setError(null);
        mTxtToView.setError(null);
        // Range rule: a blank From or one below 1 becomes 1; a blank To takes From; To is capped
        // at iItemOri and then raised to From. E.g. with iItemOri 3, From 2 and To 9 print 2-3,
        // while From 5 with a blank To gives 5, is capped to 3 and raised back to 5, printing 5-5.
        // Non-numeric text makes parseInt throw NumberFormatException, which is not caught here.
        int iFrom=1;
        String ss=mTxtFromView.getText().toString();
        if(ss.length()>0){
            iFrom=Integer.parseInt(ss);
        }
        if(iFrom <1){
            iFrom=1;
        }
        int iTo=iFrom;
        ss=mTxtToView.getText().toString();
        if(ss.length()>0){
            iTo=Integer.parseInt(ss);
        }
        if(iTo > xData.mzLabelData.iItemOri){
            iTo=xData.mzLabelData.iItemOri;
        }
        if(iTo < iFrom){
            iTo=iFrom;
        }
        ss="打印:"+Integer.toString(iFrom)+"-"+Integer.toString(iTo);
        Toast.makeText(this, ss,Toast.LENGTH_SHORT).show();
        xData.mzLabelData.setPrintRange(iFrom, iTo);
        // Printing is handed to MainActivity once the range is stored in the shared label data.
        m.doPrintTab(0);
    }

    /**
     * Used by the list row click: it fetches the full record by id and prints it when the reply
     * arrives. It refuses when a fetch is already running or no printer is connected.
     */
    private void TryQueryPrint(int irID)
    {
        if (mQueryPrintTask != null)
        {
            return;
        }
        if (!MainActivity.isPrinterOk()) {
            Toast.makeText(this, "没有连接打印机!",Toast.LENGTH_LONG).show();
            return;
        }
        mQueryPrintTask  = new QueryPrintTask(irID);
        mQueryPrintTask.execute((Void) null);
    }

    /**
     * Asks for confirmation before deleting. The ids go into fields because the dialog listener
     * runs later; a tap while a delete is in flight is ignored.
     */
    private void TryDelRec(int irID,int ivID)
    {
        if (mRecDelTask != null) {
            return;
        }
        mirID_Del=irID;
        mivID_Del=ivID;
        AlertDialog.Builder bb = new AlertDialog.Builder(this);
        bb.setPositiveButton("是,删除!", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                // mivID_Del is the delete link's own id, so the link is hidden as soon as deletion
                // is confirmed, before the server replies.
                TextView DownText = (TextView) findViewById(mivID_Del);
                if(DownText!=null){
                    DownText.setVisibility(View.GONE);
                }
                mRecDelTask = new RecDelTask(mirID_Del,mivID_Del);
                mRecDelTask.execute((Void) null);
            }
        });
        bb.setNegativeButton("否,取消... ", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        }).create();
        bb.setMessage("立即删除记录 ?");
        bb.show();
    }
    /**
     * Looks up one record, or a bag for number type 3, by the typed number and renders the reply
     * into mDetailLayout; a record reply also fills xData.mzLabelData for label printing and sets
     * miID for photo uploads.
     */
    public class QueryRecTask extends AsyncTask<Void, Void, JSONObject>
    {
        private final String mcNum;
        private final int mnNumType;

        QueryRecTask(String cNum,int nNumType)
        {
            mcNum = cNum;
            mnNumType=nNumType;
            // Stored on the activity as soon as the task is built, before the request runs.
            mLastNum=mcNum;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            StringBuilder pam = new StringBuilder();
            // Type 3 asks pdaXBag_Query for a bag by cxNo with its item list. Types 0 to 2 ask
            // pdaRecInfo, sending the number as cqNum, cqNo or cqRNo, with pre-recorded entries
            // and tracking events included. Only the last field is built with false, and the
            // closing brace is then appended by hand.
            if(3==mnNumType) {
                pam.append(xTool.MadeJsonHead("pdaXBag_Query",iTimeStamp,cGuid, xData.getAccount(), xData.getPdaKey()));
                pam.append(xTool.MadeJsonStrEx("cxNo",mcNum,true));
                pam.append(xTool.MadeJsonBool("bListItem",true,false));
                pam.append("}");
            }
            else{
                pam.append(xTool.MadeJsonHead("pdaRecInfo",iTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey()));
                String cNumName="cqNum";
                if(1==mnNumType){
                    cNumName="cqNo";
                }
                else if(2==mnNumType){
                    cNumName="cqRNo";
                }
                pam.append(xTool.MadeJsonStrEx(cNumName,mcNum,true));
                pam.append(xTool.MadeJsonBool("bQueryPre",true,true));
                pam.append(xTool.MadeJsonBool("bTrackInfo",true,false));
                pam.append("}");
            }
            mDebug=pam.toString();
            JSONParser jParser = new JSONParser();
            // The post runs on the background thread; onPostExecute treats a null result as a
            // connection error.
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject json)
        {
            // The busy flag is cleared first so that every outcome, including an exception below,
            // allows the next query; miPrintType 0 points the print button back at the label.
            mQueryRecTask = null;
            miPrintType=0;
            try {
                // A missing reply and a missing or mistyped key both end in the catch below, with
                // the stop sound and a toast.
                if (json == null) {
                    throw new JSONException("no data available");
                }
                {
                    int iRet = json.getInt("ReturnValue");
                    // A ReturnValue of 0 or less is a refusal; the server's cMess goes through
                    // xData.parseMess into a toast.
                    if (iRet <= 0) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                        String sMess = json.getString("cMess");
                        sMess = xData.parseMess(sMess);
                        Toast.makeText(QueryRecActivity.this,sMess,Toast.LENGTH_LONG).show();
                    }
                    else if(3==mnNumType){
                        // Bag reply: the photo and print rows are hidden and miID becomes 0 below,
                        // so no photo can be attached to a bag.
                        mPicLayout.setVisibility(View.GONE);
                        mLinePrint.setVisibility(View.GONE);
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        JSONArray ItemList = json.getJSONArray("ItemList");
                        // All views are collected in linear and added to mDetailLayout only at the
                        // end, so a missing key leaves the detail area empty.
                        LinearLayout linear= new LinearLayout(QueryRecActivity.this);
                        LinearLayout. LayoutParams tps = new LinearLayout. LayoutParams(LinearLayout. LayoutParams.WRAP_CONTENT,LinearLayout. LayoutParams.WRAP_CONTENT);
                        tps.topMargin=5;
                        tps.bottomMargin=5;
                        tps.rightMargin=2;
                        tps.leftMargin=2;
                        linear.setLayoutParams(tps);
                        linear.setOrientation(LinearLayout.VERTICAL);
                        String ss ="袋号&ID:";
                        ss= ss+json.getString("cxNo");
                        ss= ss+"["+Integer.toString(json.getInt("ixID"))+"]";
                        TextView textView1 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params1= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView1.setLayoutParams(params1);
                        textView1.setText(ss);
                        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView1.setTextColor(getResources().getColor(R.color.inkblue));
                        linear.addView(textView1);

                        miID=0;

                        int iItem=json.getInt("iItem");
                        int nState = json.getInt("iState");
                        ss = "状态:";
                        // iState above 0 picks the first status text and red, 0 picks the second
                        // text and gray.
                        if (nState > 0) {
                            ss = ss + "已封袋";
                        }
                        else {
                            ss = ss + "装袋中...";
                        }
                        ss = ss + "\n日期:"+json.getString("dInput") ;
                        ss = ss + "["+json.getString("cInput") +"]";
                        double ff=json.getDouble("fWeight");
                        ss = ss + "\n袋重:"+Double.toString(ff);
                        ss = ss + "\n件数:"+Integer.toString(iItem);
                        TextView textView3 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params3= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView3.setLayoutParams(params3);
                        textView3.setText(ss);
                        textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        int iColor;
                        if (nState == 0) {
                            iColor = getResources().getColor(R.color.gray_med);
                        }
                        else{
                            iColor = getResources().getColor(R.color.red);
                        }
                        textView3.setTextColor(iColor);
                        linear.addView(textView3);

                        ss = "出发地:"+json.getString("cFrom") ;
                        String s1=json.getString("cStation");
                        if(s1.length()>0){
                            ss= ss+"["+s1+"]";
                        }
                        ss = ss + "\n目的地:"+json.getString("cDes") ;
                        s1=json.getString("cStationd");
                        if(s1.length()>0){
                            ss= ss+"["+s1+"]";
                        }
                        s1=json.getString("cTransNote");
                        if(s1.length()>0){
                            ss = ss + "\n托运备注:"+s1;
                        }
                        s1=json.getString("cAwb");
                        if(s1.length()>0) {
                            ss = ss + "\n总单号:" + s1;
                        }
                        TextView textView2 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params2= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView2.setLayoutParams(params2);
                        textView2.setText(ss);
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView2.setTextColor(getResources().getColor(R.color.inkblue));
                        linear.addView(textView2);

                        ss = "标签:"+json.getString("cMark");
                        ss = ss + "\n备注:"+json.getString("cMemo");
                        TextView textView6 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params6= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView6.setLayoutParams(params6);
                        textView6.setText(ss);
                        textView6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView6.setTextColor(getResources().getColor(R.color.darkbrown));
                        linear.addView(textView6);

                        ss="";
                        // One block per bag item built from cxNum, cxNo, wxPos over ixItem and
                        // fxWeight; an empty list leaves the last text view blank.
                        if (ItemList.length() > 0) {
                            ss+="\n袋中快件:\n";
                            for (int i = 0; i < ItemList.length(); i++) {
                                JSONObject c_item = ItemList.getJSONObject(i);
                                ss+="\n内单:"+c_item.getString("cxNum");
                                ss+="\n转单:"+c_item.getString("cxNo");
                                ss+="\n件序:"+Integer.toString(c_item.getInt("wxPos"))+"/"+Integer.toString(c_item.getInt("ixItem"));
                                ss+="\n重量:"+Double.toString(c_item.getDouble("fxWeight"));
                                ss+="\n";
                            }
                        }
                        TextView textViewList = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams paramsList= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textViewList.setLayoutParams(paramsList);
                        textViewList.setText(ss);
                        textViewList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textViewList.setTextColor(getResources().getColor(R.color.purple));
                        linear.addView(textViewList);
                        mDetailLayout.addView(linear);

                        mDefaultView=mTxtNumView;
                        setDefaultFocus();
                    }
                    else {
                        // Record reply: the photo row is shown, and the print range row only when
                        // the printer was connected at onCreate.
                        mPicLayout.setVisibility(View.VISIBLE);
                        if (isPrinterOk) {
                            mLinePrint.setVisibility(View.VISIBLE);
                        }
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        JSONArray TrackList = json.getJSONArray("trackingEventList");
                        LinearLayout linear= new LinearLayout(QueryRecActivity.this);
                        LinearLayout. LayoutParams tps = new LinearLayout. LayoutParams(LinearLayout. LayoutParams.WRAP_CONTENT,LinearLayout. LayoutParams.WRAP_CONTENT);
                        tps.topMargin=5;
                        tps.bottomMargin=5;
                        tps.rightMargin=2;
                        tps.leftMargin=2;
                        linear.setLayoutParams(tps);
                        linear.setOrientation(LinearLayout.VERTICAL);
                        String ss = "客户名称:"+json.getString("cUnitName");
                        ss = ss + "\n帐号ID:"+json.getString("cAccount");
                        ss = ss + "["+Integer.toString(json.getInt("icID"))+"]";
                        TextView textView0 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params0= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView0.setLayoutParams(params0);
                        textView0.setText(ss);
                        textView0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView0.setTextColor(getResources().getColor(R.color.inkblue));
                        linear.addView(textView0);

                        // A positive iID marks a pre-recorded entry: its id is used and the state
                        // stays 0. Otherwise irID is the record id and nState its state. E.g. iID
                        // 57 gives miID 57, state 0 and a printable label; iID 0 with irID 812 and
                        // nState 2 gives miID 812 and label id 0.
                        boolean bRecPre=true;
                        miID= json.getInt("iID");
                        if(miID <= 0){
                            bRecPre=false;
                            miID= json.getInt("irID");
                        }
                        xData.mzLabelData.setId(miID);
                        ss = "记录ID:"+Integer.toString(miID);
                        ss = ss + "\n记录状态:";
                        int nState=0;
                        if(bRecPre){
                            ss = ss + "预录单";
                        }
                        else {
                            nState = json.getInt("nState");
                            ss = ss + xData.getRecState(nState);
                        }
                        // Records in state 1 or more get label id 0, so DoPrintLabel answers with
                        // the input_first message instead of printing; miID keeps the real id, so
                        // photos can still be attached.
                        if(nState >= 1){
                            xData.mzLabelData.setId(0);
                        }
                        xData.mzLabelData.iItem=json.getInt("iItem");
                        TextView textView1 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params1= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView1.setLayoutParams(params1);
                        textView1.setText(ss);
                        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        int iColor;
                        // Text colour by state: 0 gray, 1 black, 2 dark brown, 3 dark green,
                        // anything else red.
                        if (nState == 0) {
                            iColor = getResources().getColor(R.color.gray_med);
                        }
                        else if (nState == 1) {
                            iColor = getResources().getColor(R.color.black);
                        }
                        else if (nState == 2) {
                            iColor = getResources().getColor(R.color.darkbrown);
                        }
                        else if (nState == 3) {
                            iColor = getResources().getColor(R.color.darkgreen);
                        }
                        else {
                            iColor = getResources().getColor(R.color.red);
                        }
                        textView1.setTextColor(iColor);
                        linear.addView(textView1);

                        ss = "内单号:";
                        // Fields shown from here on are also copied into xData.mzLabelData, which
                        // label printing reads.
                        xData.mzLabelData.sNum=json.getString("cNum");
                        ss = ss + xData.mzLabelData.sNum;
                        ss = ss + "\n转单号:";
                        xData.mzLabelData.sNo=json.getString("cNo");
                        ss = ss + xData.mzLabelData.sNo;
                        String s1=json.getString("cRNo");
                        if(s1.length()>0){
                            ss = ss + "\n参考号:"+s1;
                        }
                        s1=json.getString("cCNo");
                        if(s1.length()>0) {
                            ss = ss + "\n报关号:" + s1;
                        }
                        TextView textView2 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params2= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView2.setLayoutParams(params2);
                        textView2.setText(ss);
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView2.setTextColor(getResources().getColor(R.color.inkblue));
                        linear.addView(textView2);

                        xData.mzLabelData.fWeight=json.getDouble("fWeight");
                        ss = "\n重量:"+Double.toString(xData.mzLabelData.fWeight);
                        ss = ss + "["+xData.getItemType(json.getInt("nItemType"))  ;
                        // The item count is appended only above 1, e.g. iItem 3 adds ",3" and the
                        // unit, while 1 adds nothing.
                        if(xData.mzLabelData.iItem>1){
                            ss= ss+","+ Integer.toString(xData.mzLabelData.iItem)+"件";
                        }
                        ss = ss +"]\n快递类别:"+ json.getString("cEmsKind") ;
                        xData.mzLabelData.sEmsKind=json.getString("cEmsKind");
                        ss = ss + "\n客户要求:"+json.getString("cEmsKindc") ;
                        ss = ss + "\n目的地:"+json.getString("cDes") ;
                        xData.mzLabelData.sDes=json.getString("cDes");
                        s1=json.getString("cGoods");
                        if(s1.length()>0){
                            ss= ss+"\n物品:"+s1;
                        }
                        TextView textView3 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params3= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView3.setLayoutParams(params3);
                        textView3.setText(ss);
                        textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView3.setTextColor(getResources().getColor(R.color.red));
                        linear.addView(textView3);

                        ss = "\n收件人:"+json.getString("cReceiver") ;
                        xData.mzLabelData.sReceiver=json.getString("cReceiver");
                        // cRUnit is stored here only when non-empty; it is set again
                        // unconditionally after treatMultiItem.
                        s1=json.getString("cRUnit");
                        if(s1.length()>0){
                            ss = ss + "\n收件单位:"+s1;
                            xData.mzLabelData.setRUnit(s1);
                        }
                        ss = ss + "\n收件电话:"+json.getString("cRPhone") ;
                        xData.mzLabelData.sPhone=json.getString("cRPhone");
                        ss = ss + "\n收件地址:"+json.getString("cRAddr") ;
                        // Address and memo get xPrinter.miAddrLen as second argument, the same
                        // value QueryPrintTask passes.
                        xData.mzLabelData.setAddr(json.getString("cRAddr"), xPrinter.miAddrLen);
                        xData.mzLabelData.setMemo(json.getString("cMemo"), xPrinter.miAddrLen);
                        xData.mzLabelData.fAmount=json.getDouble("fAmount");
                        xData.mzLabelData.sSender=json.getString("cSender");
                        xData.mzLabelData.sSPhone=json.getString("cSPhone");
                        xData.mzLabelData.sGoods=json.getString("cGoods");
                        xData.mzLabelData.fDValue=json.getDouble("fDValue");
                        TextView textView4 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params4= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView4.setLayoutParams(params4);
                        textView4.setText(ss);
                        textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView4.setTextColor(getResources().getColor(R.color.black));
                        linear.addView(textView4);

                        // Only nPayWay 2 adds the collect amount from fAmount; the goods payment
                        // is shown from 0.01 up, so 0 or 0.005 shows nothing.
                        int ii=json.getInt("nPayWay");
                        ss = "\n付款方式:"+ xData.getPayWay(ii);
                        if(ii==2){
                            ss = ss + "\n\n到付运费:";
                            ss = ss + Double.toString(json.getDouble("fAmount"));
                        }
                        double ff=json.getDouble("fGoods");
                        if(ff>=0.01){
                            ss = ss + "\n\n代收货款:";
                            ss = ss + Double.toString(ff);
                        }
                        TextView textView5 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params5= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView5.setLayoutParams(params5);
                        textView5.setText(ss);
                        textView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView5.setTextColor(getResources().getColor(R.color.red));
                        linear.addView(textView5);

                        ss = "";
                        // The packing line appears only when sPacking is non-empty after
                        // setPacking.
                        xData.mzLabelData.setPacking(json.getString("cPacking"));
                        if(!xData.mzLabelData.sPacking.equals("")){
                            ss = ss + "\n包装:";
                            ss= ss+xData.mzLabelData.sPacking;
                        }
                        ss = ss + "\n标签:";
                        xData.mzLabelData.sMark=json.getString("cMark");
                        ss=ss+xData.mzLabelData.sMark;
                        ss = ss + "\n备注:"+json.getString("cMemo");

                        TextView textView6 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params6= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView6.setLayoutParams(params6);
                        textView6.setText(ss);
                        textView6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView6.setTextColor(getResources().getColor(R.color.darkbrown));
                        linear.addView(textView6);

                        // These label fields are set after treatMultiItem. The To field then
                        // defaults to iItemOri, so printing with untouched fields covers items 1
                        // to iItemOri.
                        xData.mzLabelData.treatMultiItem();
                        xData.mzLabelData.setRUnit(json.getString("cRUnit"));
                        xData.mzLabelData.setPacking(json.getString("cPacking"));
                        xData.mzLabelData.setTransNote(json.getString("cTransNote"));
                        xData.mzLabelData.setBy(json.getString("cBy1"), json.getString("cBy2"), json.getString("cBy3"),
                                json.getString("cBy4"), json.getString("cBy5"));
                        // From and To are reset to the whole record, 1 to iItemOri; QueryPrintTask
                        // later reads these same fields.
                        mTxtFromView.setText("1");
                        mTxtToView.setText(Integer.toString( xData.mzLabelData.iItemOri));

                        ss = "业务日期:"+json.getString("dDate") ;
                        ss = ss + "\n录单时间:"+json.getString("dSysDate") ;
                        s1=json.getString("dPickDate");
                        if(s1.length()>0){
                            ss = ss + "\n取件时间:"+s1;
                        }
                        s1=json.getString("dWeightDate");
                        if(s1.length()>0){
                            ss = ss + "\n复重时间:"+s1;
                        }
                        s1=json.getString("dSendate");
                        if(s1.length()>0){
                            ss = ss + "\n发送时间:"+s1;
                        }
                        // The signer is shown only together with a delivery date, and not when
                        // cSign is exactly "OK.".
                        s1=json.getString("dSignDate");
                        if(s1.length()>0){
                            ss = ss + "\n送达时间:"+s1;
                            s1=json.getString("cSign");
                            if(s1.length()>0){
                                if(!s1.equals("OK.")) {
                                    ss = ss + "\n签收人:"+s1;
                                }
                            }
                        }
                        TextView textView7 = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams params7= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView7.setLayoutParams(params7);
                        textView7.setText(ss);
                        textView7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView7.setTextColor(getResources().getColor(R.color.darkgreen));
                        linear.addView(textView7);

                        // Tracking events in reply order, each with date, place when non-empty,
                        // and details.
                        ss="";
                        if (TrackList.length() > 0) {
                            ss+="\n追踪信息:";
                            for (int i = 0; i < TrackList.length(); i++) {
                                JSONObject c_item = TrackList.getJSONObject(i);
                                ss+="\n日期:"+c_item.getString("date");
                                s1=c_item.getString("place");
                                if(s1.length()>0){
                                    ss+="\n地点:"+s1;
                                }
                                ss+="\n详情:"+c_item.getString("details");
                                ss+="\n";
                            }
                        }
                        TextView textViewList = new TextView(QueryRecActivity.this);
                        ViewGroup.LayoutParams paramsList= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        textViewList.setLayoutParams(paramsList);
                        textViewList.setText(ss);
                        textViewList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textViewList.setTextColor(getResources().getColor(R.color.purple));
                        linear.addView(textViewList);
                        mDetailLayout.addView(linear);

                        // Focus returns to the cleared number field, ready for the next scan or
                        // entry.
                        mDefaultView=mTxtNumView;
                        setDefaultFocus();
                    }
                }
            } catch (JSONException e) {
                // Any JSON error, including a null reply, plays the stop sound and toasts the
                // message; views built but not yet added to mDetailLayout are discarded.
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(QueryRecActivity.this, "服务器连接异常:"+e.getMessage(),Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled()
        {
            // A cancelled task never reaches onPostExecute, so the busy flag is reset here as
            // well.
            mQueryRecTask = null;
        }
    }

    /**
     * Lists records for an account by operation kind, time index and page, renders one block per
     * record with a click that prints it, and fills mBillData when a bill can be printed.
     */
    public class QueryOpTask extends AsyncTask<Void, Void, JSONObject>
    {
        private final int mnOpType,mnOpTime,mnPage;
        private final String mcAccount;

        QueryOpTask(int nOpType,int nOpTime,int nPage,String cAccount)
        {
            mnOpType=nOpType;
            mnOpTime=nOpTime;
            mnPage=nPage;
            mcAccount=cAccount;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            // Account, kind, time and page go into a pdaRecList request; the spinner positions are
            // sent as they are.
            String s = xTool.MadeJsonHead("pdaRecList",iTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
            String s0=xTool.MadeJsonStrEx("cqAccount",mcAccount,true);
            String s1=xTool.MadeJsonInt("iOpType",mnOpType,true);
            String s2=xTool.MadeJsonInt("iOpTime",mnOpTime,true);
            String s3=xTool.MadeJsonInt("iPage",mnPage,true);
            // Page size 1000 is the last field, so it is built with false before the closing
            // brace.
            String s4=xTool.MadeJsonInt("iPagePer",1000,false);
            mDebug=s+s0+s1+s2+s3+s4+"}";

            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject json) {
            // Cleared first so that any outcome below allows the next list query.
            mQueryOpTask = null;
            try {
                if (json == null) {
                    throw new JSONException("no data available");
                }
                {
                    int iRet = json.getInt("ReturnValue");
                    if (iRet <= 0) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                        String sMess = json.getString("cMess");
                        sMess = xData.parseMess(sMess);
                        Toast.makeText(QueryRecActivity.this,sMess,Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The bill is reset to the queried account on every successful reply,
                        // before any rows are added.
                        mBillData.DoInit(mcAccount);
                        mPicLayout.setVisibility(View.GONE);
                        mLinePrint.setVisibility(View.GONE);
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        int iTotalRec = json.getInt("iTotalRec");
                        JSONArray RecList = json.getJSONArray("RecList");
                        boolean bPrintBill=false;
                        // A bill is built only for operation kinds 8, 0, 6 and 5 with a non-empty
                        // account; e.g. kind 6 with an empty account lists records without
                        // collecting them.
                        if((8==mnOpType || 0==mnOpType
                                || 6==mnOpType || 5==mnOpType) && mcAccount.length()>0){
                            bPrintBill=true;
                        }
                        // Kind 8 only collects rows into mBillData and lets Update4Bill draw the
                        // list and enable bill printing.
                        if(8==mnOpType){
                            if(RecList.length()>0){
                                for (int i = 0; i < RecList.length(); i++) {
                                    JSONObject c_item = RecList.getJSONObject(i);
                                    int irID = c_item.getInt("irID");
                                    String ss = c_item.getString("cNum");
                                    String sNo = c_item.getString("cNo");
                                    double fWeight = c_item.getDouble("fWeight");
                                    double fAmount = c_item.getDouble("fAmount");
                                    mBillData.addItem(irID,ss,sNo,fWeight,fAmount);
                                }
                            }
                            Update4Bill();
                        }
                        else{
                            mDetailLayout.removeAllViews();
                            String ss ="查询结果:";
                            ss = ss +Integer.toString(iTotalRec);
                            TextView textView0 = new TextView(QueryRecActivity.this);
                            ViewGroup.LayoutParams params0= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            textView0.setLayoutParams(params0);
                            textView0.setText(ss);
                            textView0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            textView0.setTextColor(getResources().getColor(R.color.inkblue));
                            mDetailLayout.addView(textView0);

                            // mairID is rebuilt in row order, so index i matches the view ids
                            // given to row i.
                            mairID.clear();
                            if(RecList.length()>0){
                                for (int i = 0; i < RecList.length(); i++) {
                                    JSONObject c_item = RecList.getJSONObject(i);
                                    int irID = c_item.getInt("irID");
                                    mairID.add(irID);
                                    if(bPrintBill){
                                        String sNum = c_item.getString("cNum");
                                        String sNo = c_item.getString("cNo");
                                        double fWeight = c_item.getDouble("fWeight");
                                        double fAmount = c_item.getDouble("fAmount");
                                        mBillData.addItem(irID,sNum,sNo,fWeight,fAmount);
                                    }

                                    LinearLayout linear= new LinearLayout(QueryRecActivity.this);
                                    LinearLayout. LayoutParams tps = new LinearLayout. LayoutParams(LinearLayout. LayoutParams.WRAP_CONTENT,LinearLayout. LayoutParams.WRAP_CONTENT);
                                    tps.topMargin=5;
                                    tps.bottomMargin=1;
                                    tps.rightMargin=2;
                                    tps.leftMargin=2;
                                    linear.setLayoutParams(tps);
                                    linear.setOrientation(LinearLayout.VERTICAL);

                                    ss = "\n"+c_item.getString("cNum");
                                    ss = ss + ","+ Integer.toString(c_item.getInt("iItem"))+" 件";
                                    TextView textView1 = new TextView(QueryRecActivity.this);
                                    ViewGroup.LayoutParams params1= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                    textView1.setLayoutParams(params1);
                                    // Row i gets getDynamicId(i); its click maps the id back to i
                                    // and prints record mairID[i] through TryQueryPrint. Indexes
                                    // outside the list are ignored.
                                    textView1.setId(xTool.getDynamicId(i));
                                    textView1.setText(ss);
                                    textView1.setTextColor(getResources().getColor(R.color.blue));
                                    textView1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                                    textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                    textView1.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            int iIndex = xTool.getDynamicIndex(v.getId());
                                            if(iIndex>=0 && iIndex < mairID.size()) {
                                                int iRecID = mairID.get(iIndex);
                                                TryQueryPrint(iRecID);
                                            }
                                        }
                                    });
                                    linear.addView(textView1);
                                    mDetailLayout.addView(linear);

                                    LinearLayout linear2= new LinearLayout(QueryRecActivity.this);
                                    // tps is the same LayoutParams object given to linear above,
                                    // so these margin changes apply to both blocks.
                                    tps.topMargin=1;
                                    tps.bottomMargin=5;
                                    tps.rightMargin=2;
                                    tps.leftMargin=2;
                                    linear2.setLayoutParams(tps);
                                    linear2.setOrientation(LinearLayout.VERTICAL);

                                    ss = c_item.getString("cCheckPoint");
                                    ss = ss +" -> "+ c_item.getString("cDes");
                                    String s1=c_item.getString("cRPhone");
                                    if(s1.length()>0){
                                        ss = ss +"["+s1+"]";
                                    }
                                    TextView textView2 = new TextView(QueryRecActivity.this);
                                    ViewGroup.LayoutParams params2= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                    textView2.setLayoutParams(params2);
                                    textView2.setText(ss);
                                    // offset ids let RecDelTask find the row's views from the delete link's id
                                    textView2.setId(xTool.getDynamicId(i)+5000);
                                    textView2.setTextColor(getResources().getColor(R.color.black));
                                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    linear2.addView(textView2);
                                    mDetailLayout.addView(linear2);

                                    // The delete link appears only for kind 0 and rows the server
                                    // marks bCanDel. Its id is getDynamicId(i)+10000, and its
                                    // handler subtracts 10000 to recover the index; RecDelTask
                                    // later subtracts 10000 and 5000 from it to reach the title
                                    // and detail views of the same row.
                                    if(mnOpType==0   &&  c_item.getBoolean("bCanDel")){
                                        LinearLayout linear3= new LinearLayout(QueryRecActivity.this);
                                        tps.topMargin=1;
                                        tps.bottomMargin=5;
                                        tps.rightMargin=2;
                                        tps.leftMargin=2;
                                        linear3.setLayoutParams(tps);
                                        linear3.setOrientation(LinearLayout.VERTICAL);
                                        TextView textView3 = new TextView(QueryRecActivity.this);
                                        ViewGroup.LayoutParams params3= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                        textView3.setLayoutParams(params3);
                                        textView3.setText("删除录单记录 !");
                                        textView3.setId(xTool.getDynamicId(i)+10000);
                                        textView3.setTextColor(getResources().getColor(R.color.red));
                                        textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                        textView3.setOnClickListener( new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                int iIndex = xTool.getDynamicIndex(v.getId()-10000);
                                                if(iIndex>=0 && iIndex < mairID.size()) {
                                                    int iRecID = mairID.get(iIndex);
                                                    TryDelRec(iRecID,v.getId());
                                                }
                                            }
                                        });
                                        linear3.addView(textView3);
                                        mDetailLayout.addView(linear3);
                                    }
                                }

                                // Total and bill printing appear only when a bill was collected,
                                // the printer is connected now and at least one row was added;
                                // miPrintType 8 then sends the print button to DoPrintBill.
                                if(bPrintBill && MainActivity.isPrinterOk() && mBillData.mListItem.size() > 0){
                                    mPicLayout.setVisibility(View.VISIBLE);
                                    miPrintType=8;
                                    ss = "运费总计:"+xTool.FmtDouble(mBillData.mfTAmount, 2, true);
                                    TextView textView5 = new TextView(QueryRecActivity.this);
                                    ViewGroup.LayoutParams params5= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                    textView5.setLayoutParams(params5);
                                    textView5.setText(ss);
                                    textView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                    textView5.setTextColor(getResources().getColor(R.color.inkblue));
                                    mDetailLayout.addView(textView5);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(QueryRecActivity.this, "服务器连接异常:"+e.getMessage(),Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
        @Override
        protected void onCancelled()
        {
            // A cancelled task never reaches onPostExecute, so the busy flag is reset here too.
            mQueryOpTask = null;
        }
    }
    /**
     * Fetches one record by id, without pre-recorded entries or tracking, fills the shared label
     * data and prints it at once with the range in the From and To fields.
     */
    public class QueryPrintTask extends AsyncTask<Void, Void, JSONObject>
    {
        private final int mirID;

        QueryPrintTask(int irID)
        {
            mirID = irID;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaRecInfo",iTimeStamp,cGuid, xData.getAccount(), xData.getPdaKey());
            String s1=xTool.MadeJsonInt("iqrID",mirID,true);
            String s3=xTool.MadeJsonBool("bQueryPre",false,true);
            String s5=xTool.MadeJsonBool("bTrackInfo",false,false);
            mDebug=s+s1+s3+s5+"}";
            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject json)
        {
            // Flag reset first; miPrintType 0 returns the print button to label mode even when the
            // list had a bill.
            mQueryPrintTask = null;
            miPrintType=0;
            try {
                if (json == null) {
                    throw new JSONException("no data available");
                }
                {
                    int iRet = json.getInt("ReturnValue");
                    if (iRet <= 0) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                        String sMess = json.getString("cMess");
                        sMess = xData.parseMess(sMess);
                        Toast.makeText(QueryRecActivity.this,sMess,Toast.LENGTH_LONG).show();
                    }
                    else{
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        // miID now points at this record, so a photo taken next is attached to it.
                        // The record state is not checked here, so the label id is the fetched id.
                        miID=json.getInt("irID");
                        xData.mzLabelData.setId(miID);
                        xData.mzLabelData.iItem=json.getInt("iItem");
                        xData.mzLabelData.sNum=json.getString("cNum");
                        xData.mzLabelData.sNo=json.getString("cNo");
                        xData.mzLabelData.fWeight=json.getDouble("fWeight");
                        xData.mzLabelData.sEmsKind=json.getString("cEmsKind");
                        xData.mzLabelData.sDes=json.getString("cDes");
                        xData.mzLabelData.sReceiver=json.getString("cReceiver");
                        xData.mzLabelData.sPhone=json.getString("cRPhone");
                        xData.mzLabelData.setAddr(json.getString("cRAddr"), xPrinter.miAddrLen);
                        xData.mzLabelData.setMemo(json.getString("cMemo"), xPrinter.miAddrLen);
                        xData.mzLabelData.fAmount=json.getDouble("fAmount");
                        xData.mzLabelData.sSender=json.getString("cSender");
                        xData.mzLabelData.sSPhone=json.getString("cSPhone");
                        xData.mzLabelData.sGoods=json.getString("cGoods");
                        xData.mzLabelData.fDValue=json.getDouble("fDValue");
                        xData.mzLabelData.sMark=json.getString("cMark");
                        xData.mzLabelData.setRUnit(json.getString("cRUnit"));
                        // Packing, transfer note and the five cBy values are set after
                        // treatMultiItem, in the same order as in QueryRecTask.
                        xData.mzLabelData.treatMultiItem();
                        xData.mzLabelData.setPacking(json.getString("cPacking"));
                        xData.mzLabelData.setTransNote(json.getString("cTransNote"));
                        xData.mzLabelData.setBy(json.getString("cBy1"), json.getString("cBy2"), json.getString("cBy3"),
                                json.getString("cBy4"), json.getString("cBy5"));
                        if (MainActivity.isPrinterOk()) {
                            MainActivity m = MainActivity.getObj();
                            if (m == null) {
                                return;
                            }
                            mTxtFromView.setError(null);
                            mTxtToView.setError(null);
                            // Same range rule as DoPrintLabel, but From and To still hold what the
                            // last record query or the user left there, e.g. 1 and 3 from a
                            // three-item record become 1-1 for a one-item record.
                            int iFrom=1;
                            String ss=mTxtFromView.getText().toString();
                            if(ss.length()>0){
                                iFrom=Integer.parseInt(ss);
                            }
                            if(iFrom <1){
                                iFrom=1;
                            }
                            int iTo=iFrom;
                            ss=mTxtToView.getText().toString();
                            if(ss.length()>0){
                                iTo=Integer.parseInt(ss);
                            }
                            if(iTo > xData.mzLabelData.iItemOri){
                                iTo=xData.mzLabelData.iItemOri;
                            }
                            if(iTo < iFrom){
                                iTo=iFrom;
                            }
                            ss="(q)打印:"+Integer.toString(iFrom)+"-"+Integer.toString(iTo);
                            Toast.makeText(QueryRecActivity.this, ss,Toast.LENGTH_SHORT).show();
                            xData.mzLabelData.setPrintRange(iFrom, iTo);
                            m.doPrintTab(0);
                        } else {
                            Toast.makeText(QueryRecActivity.this, "没有连接打印机!",Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error here toasts a printer message and closes the whole screen with
                // finish.
                Toast.makeText(QueryRecActivity.this, "打印机连接失败!"+e.getMessage(),Toast.LENGTH_LONG).show();
                e.printStackTrace();
                finish();
            }
        }
        @Override
        protected void onCancelled()
        {
            mQueryPrintTask = null;
        }
    }
    /**
     * Uploads mPicData as a JPG for record miID; both are read from the activity when the task
     * runs, not stored at creation.
     */
    public class RecPicAddTask extends AsyncTask<Void, Void, JSONObject>
    {
        RecPicAddTask(){
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaRecPicAdd",iTimeStamp,cGuid, xData.getAccount(), xData.getPdaKey());
            String s1=xTool.MadeJsonInt("irID",miID,true);
            String s3=xTool.MadeJsonStrEx("cPicType","JPG",true);
            // The Base64 text is placed between quotes as is, not through MadeJsonStrEx, and this
            // string closes the object itself.
            mDebug=s+s1+s3+"\"vPic\":\""+mPicData+"\"}";
            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject json) {
            mRecPicAddTask = null;
            try {
                if (json == null) {
                    throw new JSONException("no data available");
                }
                {
                    int iRet = json.getInt("ReturnValue");
                    if (iRet <= 0) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                        String sMess = json.getString("cMess");
                        sMess=xData.parseMess(sMess);
                        Toast.makeText(QueryRecActivity.this,sMess,Toast.LENGTH_LONG).show();
                    }
                    else{
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        // Reports the returned position and a size of iLen/1000+1 kb, e.g. iLen
                        // 45600 gives 46kb and 999 gives 1kb.
                        String ss="成功!位置:"+Integer.toString(json.getInt("nPos"));
                        ss=ss+","+ Integer.toString(json.getInt("iLen")/1000+1)+"kb";
                        Toast.makeText(QueryRecActivity.this, ss,Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(QueryRecActivity.this, "服务器连接异常:"+e.getMessage(),Toast.LENGTH_LONG).show();
                e.printStackTrace();
                // Failures get a toast and also a dialog that stays until it is dismissed.
                AlertDialog.Builder builder = new AlertDialog.Builder(QueryRecActivity.this);
                builder.setTitle("服务器通信异常！知道了？");
                builder.setMessage("服务器通信异常:"+e.getMessage());
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.show();
            }
        }

        @Override
        protected void onCancelled()
        {
            // Resets the busy flag when DoBack cancels the upload, since onPostExecute is then
            // skipped.
            mRecPicAddTask = null;
        }
    }
    /**
     * Deletes one record by id and, on success, hides the row's title and detail views, found from
     * the delete link id.
     */
    public class RecDelTask extends AsyncTask<Void, Void, JSONObject>
    {
        private final int mirID,mivID;

        RecDelTask(int irID,int ivID)
        {
            mirID = irID;
            mivID=ivID;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaRecDel",iTimeStamp,cGuid, xData.getAccount(), xData.getPdaKey());
            // irID is the only field, so it is built with false before the closing brace.
            String s1=xTool.MadeJsonInt("irID",mirID,false);
            mDebug=s+s1+"}";
            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject json)
        {
            mRecDelTask = null;
            try {
                if (json == null) {
                    throw new JSONException("no data available");
                }
                {
                    int iRet = json.getInt("ReturnValue");
                    if (iRet <= 0) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                        String sMess = json.getString("cMess");
                        sMess = xData.parseMess(sMess);
                        Toast.makeText(QueryRecActivity.this,sMess,Toast.LENGTH_LONG).show();
                    }
                    else{
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        // miID takes the deleted id from the reply, so a photo taken next is sent
                        // with that id.
                        miID=json.getInt("irID");
                        // With link id getDynamicId(i)+10000, subtracting 10000 gives the title
                        // view of row i and subtracting 5000 gives its detail line; the link
                        // itself was already hidden on confirmation.
                        TextView DownText = (TextView) findViewById(mivID-10000);
                        if(DownText!=null){
                            DownText.setVisibility(View.GONE);
                        }
                        DownText= (TextView) findViewById(mivID-5000);
                        if(DownText!=null){
                            DownText.setVisibility(View.GONE);
                        }
                        Toast.makeText(QueryRecActivity.this, "删除完成！",Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(QueryRecActivity.this, "服务器连接异常:"+e.getMessage(),Toast.LENGTH_LONG).show();
                e.printStackTrace();
                // A JSON error toasts the message and closes the whole screen with finish.
                finish();
            }
        }
        @Override
        protected void onCancelled()
        {
            mRecDelTask = null;
        }
    }
    /**
     * Both spinners use this, so choosing another operation kind or time reruns the query; in
     * number mode TryConfirm runs the number query instead.
     */
    private class ItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TryConfirm();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Redraws the list from mBillData, with the row count and a 2-decimal total in the header,
     * then enables bill printing when the printer is connected and rows exist. mairID is emptied,
     * and these rows have no click handlers.
     */
    public void Update4Bill(){
        mDetailLayout.removeAllViews();
        mairID.clear();
        String ss ="Search result:";
        ss = ss +Integer.toString(mBillData.mListItem.size())+", Total:$"+xTool.FmtDouble(mBillData.mfTAmount, 2, true);
        TextView textView0 = new TextView(QueryRecActivity.this);
        ViewGroup.LayoutParams params0= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        textView0.setLayoutParams(params0);
        textView0.setText(ss);
        textView0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView0.setTextColor(getResources().getColor(R.color.inkblue));
        mDetailLayout.addView(textView0);

        for (int i = 0; i < mBillData.mListItem.size(); i++) {
            LinearLayout linear= new LinearLayout(QueryRecActivity.this);
            LinearLayout. LayoutParams tps = new LinearLayout. LayoutParams(LinearLayout. LayoutParams.WRAP_CONTENT,LinearLayout. LayoutParams.WRAP_CONTENT);
            tps.topMargin=5;
            tps.bottomMargin=1;
            tps.rightMargin=2;
            tps.leftMargin=2;
            linear.setLayoutParams(tps);
            linear.setOrientation(LinearLayout.VERTICAL);
            ss = mBillData.mListItem.get(i).msNum;
            ss = ss + ","+ mBillData.mListItem.get(i).msNo;
            TextView textView1 = new TextView(QueryRecActivity.this);
            ViewGroup.LayoutParams params1= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            textView1.setLayoutParams(params1);
            textView1.setId(xTool.getDynamicId(i));
            textView1.setText(ss);
            textView1.setTextColor(getResources().getColor(R.color.black));
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            linear.addView(textView1);
            mDetailLayout.addView(linear);

            // Second line of a row: weight and freight, e.g. 2.5 and 30.0 show as "  2.5kg,
            // $30.0".
            ss = "  ";
            ss = ss + Double.toString(mBillData.mListItem.get(i).mfWeight);
            ss = ss + "kg,  $";
            ss = ss +  Double.toString(mBillData.mListItem.get(i).mfAmount);

            LinearLayout linear2= new LinearLayout(QueryRecActivity.this);
            LinearLayout. LayoutParams tps2 = new LinearLayout. LayoutParams(LinearLayout. LayoutParams.WRAP_CONTENT,LinearLayout. LayoutParams.WRAP_CONTENT);
            tps2.topMargin=5;
            tps2.bottomMargin=1;
            tps2.rightMargin=2;
            tps2.leftMargin=2;
            linear2.setLayoutParams(tps2);
            linear2.setOrientation(LinearLayout.VERTICAL);
            TextView textView2 = new TextView(QueryRecActivity.this);
            ViewGroup.LayoutParams params2= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            textView2.setLayoutParams(params2);
            textView2.setId(xTool.getDynamicId(i));
            textView2.setText(ss);
            textView2.setTextColor(getResources().getColor(R.color.blue));
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            linear2.addView(textView2);
            mDetailLayout.addView(linear2);
        }

        if(MainActivity.isPrinterOk() && mBillData.mListItem.size() > 0){
            mPicLayout.setVisibility(View.VISIBLE);
            miPrintType=8;
        }
    }

    /**
     * Prints the collected bill through MainActivity after checking that rows exist, the printer
     * is connected and the MainActivity instance is available; an empty bill gives the input_first
     * toast.
     */
    public void DoPrintBill()
    {
        if(mBillData.mListItem.size() <=0){
            Toast.makeText(this, getResources().getString(R.string.input_first),Toast.LENGTH_SHORT).show();
            return;
        }
        boolean bResult = MainActivity.isPrinterOk();
        if(!bResult){
            Toast.makeText(this, getResources().getString(R.string.connectprinterfailed), Toast.LENGTH_SHORT).show();
            return;
        }
        MainActivity m = MainActivity.getObj();
        if (m == null) {
            return;
        }
        m.doPrintBill(mBillData);
    }
}
