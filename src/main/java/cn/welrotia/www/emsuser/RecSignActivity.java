/*
 * Screen for confirming receipt of a tracking number, optionally with a camera photo or a drawn
 * signature attached. The number can be typed, scanned with a 1D barcode reader, or read from a
 * device scanner. TryConfirm checks the required fields and starts a RecSignTask, which posts a
 * JSON request in the background and updates the screen from the reply. mRecSignTask is non-null
 * only while a request is running, and TryClear and TryConfirm do nothing during that time.
 * mPicData, mPicType and mBitmap hold the current picture, and onActivityResult sets all three
 * together.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Focus changes are watched on the number field only, so leaving that field can submit without
 * pressing the confirm button.
 */
public class RecSignActivity extends Activity implements View.OnFocusChangeListener {

    public TextView mMessView;
    public EditText mTxtNumView;
    public EditText mTxtPlaceView;
    public EditText mTxtInfoView;
    public EditText mTxtPlaceeView;
    public EditText mTxtInfoeView;
    public EditText mTxtSignView;
    public Button mBtnScan;
    /**
     * The field that gets focus after a validation failure or a reply; setDefaultFocus also
     * empties it.
     */
    public EditText mDefaultView;
    private ImageView mImageView;
    public Intent mIt;

    /**
     * Placeholder image taken from a drawable resource and shown whenever no picture is attached.
     * The picture-clearing code swaps it back in but never recycles it.
     */
    public Bitmap mBmpBlank = null;
    /**
     * Holds the last request body built in doInBackground, so it is written from the background
     * thread.
     */
    public String mDebug    = "@";
    /**
     * Base64 text of the attached picture; an empty string means no picture. onPostExecute
     * compares it with the copy that was sent.
     */
    public String mPicData = "";

    /**
     * Non-null exactly while a request is in flight. onPostExecute and onCancelled both reset it
     * to null.
     */
    private RecSignTask mRecSignTask = null;
    /**
     * Record ID from the last successful reply; TryClear resets it to 0.
     */
    public int miID = 0;

    private String sdPath = null;
    /**
     * Path of the temp file the camera writes a full-size photo into. While it is null, DoTakePic
     * asks the camera for a thumbnail instead.
     */
    private String picPath = null;
    public Bitmap mBitmap = null;
    /**
     * Either "JPG" (camera) or "PNG" (signature), and always set together with mPicData.
     */
    private String mPicType = "JPG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec_sign);

        xTool.verifyStoragePermissions(this);

        mMessView = (TextView) findViewById(R.id.txt_mess);
        mTxtNumView = (EditText) findViewById(R.id.edt_num);
        mTxtPlaceView = (EditText) findViewById(R.id.edt_place);
        mTxtInfoView = (EditText) findViewById(R.id.edt_info);
        mTxtPlaceeView = (EditText) findViewById(R.id.edt_placee);
        mTxtInfoeView = (EditText) findViewById(R.id.edt_infoe);
        mTxtSignView = (EditText) findViewById(R.id.edt_sign);
        mBtnScan = (Button) findViewById(R.id.btn_scan);

        mTxtNumView.setOnFocusChangeListener(this);
        mDefaultView = mTxtNumView;

        // When xData reports a built-in scanner, the on-screen scan button is hidden.
        if (xData.getHasScanner()) {
            mBtnScan.setVisibility(View.GONE);
        }

        mImageView = (ImageView) findViewById(R.id.img_pic);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) builder.detectFileUriExposure();
        sdPath = xTool.getSdCardPath();
        if(sdPath != null){
            picPath = sdPath + "/emsphoto";
            // For example, sdPath "/sdcard" gives "/sdcard/emsphoto/temp.jpg" when the folder
            // exists or can be made.
            if(xTool.checkCreateDir(picPath)) {
                picPath += "/temp.jpg";
            }else{
                if(!xData.getHasScanner()) {
                    sdPath = null;
                }else{
                    // With a scanner, the photo falls back to "temp.jpg" directly under sdPath
                    // when the folder can't be made.
                    picPath = sdPath;
                    picPath += "/temp.jpg";
                }
            }
        }

        BitmapDrawable drawable = (BitmapDrawable) this.getResources().getDrawable(R.drawable.chkbox_normal);
        mBmpBlank = drawable.getBitmap();
        mImageView.setImageBitmap(mBmpBlank);


        xView.setPicViewFocusChanged(findViewById(R.id.btn_close));

        mIt = getIntent();
        // The form starts out cleared and filled with the stored defaults.
        TryDefault();
    }

    @Override
    public void onBackPressed(){
        // Back only moves the task to the background; DoBack is the path that finishes the screen.
        moveTaskToBack(true);
    }

    public void DoBack(View v){
        // A pending request is cancelled, so its reply can't show a dialog on the closed screen.
        if (mRecSignTask != null) {
            mRecSignTask.cancel(false);
        }
        finish();
    }

    public void DoScan(View v){
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Only 1D formats are accepted. The reply comes back to onActivityResult under the
        // integrator's own request code.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("扫描条形码");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.initiateScan();
    }

    public void setDefaultFocus(){
        // The worker thread only posts back to the UI thread. The reset therefore runs as a later
        // message, after the current UI handler such as onPostExecute has returned.
        new Thread(
                new Runnable() {
                    public void run() {
                        runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        mDefaultView.setError(null);
                                        mDefaultView.setText("");
                                        mDefaultView.requestFocus();
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus with 6 or more characters submits. "12345" does nothing, while "123456"
        // calls TryConfirm, which itself does nothing if a request is already running.
        if (!hasFocus && v.getId() == R.id.edt_num) {
            String cNum = mTxtNumView.getText().toString();
            if (cNum.length() >= 6) {
                TryConfirm();
            }
        }
    }


    public void TryClear() {
        // While a request runs the form is left untouched, so the reply still finds the values
        // that were sent.
        if (mRecSignTask == null) {
            miID = 0;
            mTxtNumView.setError(null);
            mTxtSignView.setError(null);
            mTxtPlaceView.setError(null);
            mTxtInfoView.setError(null);
            mTxtPlaceeView.setError(null);
            mTxtInfoeView.setError(null);
            mTxtNumView.setText("");
            mTxtPlaceView.setText("");
            mTxtInfoView.setText("");
            mTxtPlaceeView.setText("");
            mTxtInfoeView.setText("");
            mTxtSignView.setText("");
            mMessView.setText("");
            if (mPicData.length() > 0 || mBitmap != null) {
                if (mBitmap != null) {
                    // The bitmap may already have been recycled by onPostExecute after a
                    // successful send.
                    if(!mBitmap.isRecycled()) mBitmap.recycle();
                    mBitmap = null;
                }
                mImageView.setImageBitmap(mBmpBlank);
                mPicData = "";
            }
        }
    }

    public void DoClear(View v) {
        TryClear();
    }

    public void DoConfirm(View v){
        TryConfirm();
    }

    private void TryDefault(){
        // If a request is running TryClear does nothing, but the defaults below are still written
        // over the fields.
        TryClear();
        mTxtPlaceView.setText(xData.getDefaultPlace());
        mTxtPlaceeView.setText(xData.getDefaultPlacee());
        mTxtInfoView.setText(xData.getScanCn(3));
        mTxtInfoeView.setText(xData.getScanEn(3));
        mTxtSignView.setText("草签");
    }

    public void DoDefault(View v){
        TryDefault();
    }

    private void TryConfirm() {
        // Ignored while a request is running, so a repeated scan or focus change can't send the
        // same number twice.
        if (mRecSignTask == null) {
            mTxtNumView.setError(null);
            mTxtSignView.setError(null);
            mTxtPlaceView.setError(null);
            mTxtInfoView.setError(null);
            mTxtPlaceeView.setError(null);
            mTxtInfoeView.setError(null);
            String cNum = mTxtNumView.getText().toString();
            String cSign = mTxtSignView.getText().toString();
            String cPlace = mTxtPlaceView.getText().toString();
            String cInfo = mTxtInfoView.getText().toString();
            String cPlacee = mTxtPlaceeView.getText().toString();
            String cInfoe = mTxtInfoeView.getText().toString();
            boolean cancel = false;

            // Number, info and sign are required and checked in that order; the place fields may
            // be empty. With the number filled but info and sign empty, only the info field gets
            // focus.
            if (cNum.length() < 1) {
                mDefaultView = mTxtNumView;
                cancel = true;
            }else if(cInfo.length() < 1){
                mDefaultView = mTxtInfoView;
                cancel = true;
            }else if(cSign.length() < 1){
                mDefaultView = mTxtSignView;
                cancel = true;
            }

            if (cancel) {
                mDefaultView.requestFocus();
            } else {
                xTool.HideInputForm(this);
                // The picture data and its type are copied now, so a new photo taken during the
                // request changes neither.
                mRecSignTask = new RecSignTask(cNum, cPlace, cInfo, cPlacee, cInfoe, cSign, mPicData);
                mRecSignTask.execute((Void) null);
            }
        }
    }

    public void DoSignature(View v){
        // Must equal the code tested in onActivityResult.
        int iReqCode = 1962;
        Intent intent = new Intent(this, SignatureActivity.class);
        startActivityForResult(intent, iReqCode);
    }

    public void DoTakePic(View v) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = null;
        Uri uri = null;
        // When the temp file can be made, the camera writes the full photo to it under request 0.
        // Otherwise it returns a thumbnail in the result extras under request 1.
        if(picPath != null) {
            try {
                file = xTool.MadeTempFile(picPath);
            } catch (IOException e) {
                Toast.makeText(this, "Photo file can't be created!", Toast.LENGTH_SHORT).show();
                file = null;
            }
        }
        if(file != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                // From Android N on, a content URI from the FileProvider is passed; this authority
                // has to match the provider the app declares.
                uri = FileProvider.getUriForFile(this, "emsUser.fileprovider", file);
            }else{
                uri = Uri.fromFile(file);
            }
        }
        if (uri == null) {
            startActivityForResult(intent, 1);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int iReqCode = 1962;
        // The signature code is tested first because 1962 is also greater than 1 and would
        // otherwise reach the barcode branch.
        if(iReqCode == requestCode) {
            // resultCode is not checked here; only an "iRet" extra of 1 means a signature image
            // was returned.
            int iRet = data.getIntExtra("iRet", 0);
            if (iRet == 1) {
                byte[] buf = data.getByteArrayExtra("bitmap");
                mBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                mImageView.setImageBitmap(mBitmap);
                // A signature is sent as PNG and a camera picture as JPG. mPicType has to follow
                // whichever image last set mPicData.
                mPicData =  xTool.bitmapToBase64_png(mBitmap);
                mPicType = "PNG";
            }
        }else if (requestCode > 1) {
            // barcode scanner result
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // A null result is ignored; a null content means the scan was cancelled.
            if (result != null) {
                String s = result.getContents();
                if (s == null) {
                    Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
                } else {
                    // Shorter codes are dropped without a message; a code of 6 or more characters
                    // is submitted at once.
                    if (s.length() >= 6) {
                        mTxtNumView.setText(s);
                        TryConfirm();
                    }
                }
            }
        }else if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Bundle bundle = data.getExtras();
                if(mBitmap != null) mBitmap.recycle();
                // The thumbnail comes from the "data" extra, because no output URI was given for
                // request 1.
                mBitmap = (Bitmap) bundle.get("data");
                mImageView.setImageBitmap(mBitmap);
                mPicData = xTool.bitmapToBase64(mBitmap);
            }else if(requestCode == 0){
                if(mBitmap != null) mBitmap.recycle();
                // The picture is built from the file the camera wrote at picPath.
                mBitmap = xTool.TreatTakePic(picPath, xData.getPicSignWidth());
                mImageView.setImageBitmap(mBitmap);
                mPicData = xTool.bitmapToBase64(mBitmap);
            }
            mPicType = "JPG";
        }
    }


    /**
     * Runs one request: the fields are fixed at construction, the body is built and posted in
     * doInBackground, and the reply is applied on the UI thread.
     */
    public class RecSignTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mcNum;
        private final String mcSign;
        private final String mcPlace;
        private final String mcInfo;
        private final String mcPlacee;
        private final String mcInfoe;
        private final String mcPicData;
        /**
         * A field initializer runs as the task is constructed, so it records the outer mPicType at
         * that moment.
         */
        private final String mcPicType = mPicType;

        RecSignTask(String cNum, String cPlace, String cInfo, String cPlacee, String cInfoe, String cSign, String cPicData) {

            mcNum = cNum;
            mcPlace = cPlace;
            mcInfo = cInfo;
            mcPlacee = cPlacee;
            mcInfoe = cInfoe;
            mcSign = cSign;
            mcPicData = cPicData;
        }


        @Override
        protected JSONObject doInBackground(Void... params) {

            // Each request carries a fresh GUID and a UTC timestamp in its header, together with
            // the account and key from xData.
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaEmsScan", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonInt("iKind", 3, true);
            String s2 = xTool.MadeJsonInt("iNumType", 0, true);
            String s3 = xTool.MadeJsonInt("nTrackPos", 200, true);
            String s4 = xTool.MadeJsonStrEx("cNum", mcNum, true);
            String s5 = xTool.MadeJsonStrEx("cExtra", mcSign, true);

            String s6 = xTool.MadeJsonStrEx("cTrackPlace", mcPlace, true);
            String s7 = xTool.MadeJsonStrEx("cTrackInfo", mcInfo, true);
            String s8 = xTool.MadeJsonStrEx("cTrackPlacee", mcPlacee, true);
            String s9 = xTool.MadeJsonStrEx("cTrackInfoe", mcInfoe, true);

            String s10 = xTool.MadeJsonStrEx("cPicType", mcPicType, true);

            // vPic is appended raw as the last member, and the final brace ends the body. The same
            // text is kept in mDebug and posted.
            mDebug = s + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9 + s10 + "\"vPic\":\"" + mcPicData + "\"}";

            JSONParser jsonParser = new JSONParser();
            // A null return is handled in onPostExecute as a communication error.
            return jsonParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // Cleared first, so the screen accepts a new confirm or clear whatever the reply turns
            // out to be.
            mRecSignTask = null;

            try{
                if (jsonObject != null) {
                    int iRet = jsonObject.getInt("ReturnValue");
                    String cMess = xData.parseMess(jsonObject.getString("cMess"));
                    // ReturnValue of 0 or below is a failure with cMess as the reason. A positive
                    // value is the record ID: 1234 shows "记录ID:1234" with cMess as the number
                    // line.
                    if (iRet <= 0) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                        Toast.makeText(RecSignActivity.this, cMess, Toast.LENGTH_SHORT).show();
                        mMessView.setText(cMess);
                        mDefaultView = mTxtNumView;
                        // On failure the number field is emptied and focused, ready for the next
                        // scan.
                        setDefaultFocus();
                    } else {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        miID = iRet;
                        // setDefaultFocus empties this field again and focuses it after the
                        // success text is shown.
                        mTxtNumView.setText("");
                        String ss = "签收确认成功";
                        ss += "\n记录ID:";
                        ss += Integer.toString(miID);
                        ss += "\n单号:";
                        ss += cMess;
                        ss += "\n\n请继续...";
                        mMessView.setText(ss);

                        if (mPicData.length() > 0 && mPicData.equals(mcPicData)) {
                            // Only the picture that was sent is cleared; one taken while the
                            // request ran stays for the next number. mPicData is non-empty here,
                            // so the view holds the captured picture rather than mBmpBlank.
                            // Recycling it therefore never frees the shared blank bitmap.
                            BitmapDrawable drawable = (BitmapDrawable) mImageView.getDrawable();
                            Bitmap bmp = drawable.getBitmap();
                            if(bmp != null && !bmp.isRecycled()) bmp.recycle();
                            mImageView.setImageBitmap(mBmpBlank);
                            mPicData = "";
                        }

                        mDefaultView = mTxtNumView;

                        setDefaultFocus();
                    }
                } else {
                    // A missing reply is turned into the same exception as a missing key, so one
                    // handler covers both.
                    throw new JSONException("no data available");
                }
            }catch (JSONException e){
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(RecSignActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(RecSignActivity.this);
                builder.setTitle("服务器通信异常！知道了？");
                builder.setMessage("服务器通信异常:" + e.getMessage());
                // The button does nothing beyond dismissing the dialog.
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.show();
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel(false) from DoBack, onPostExecute is skipped and this runs instead, so
            // the guard is still released.
            mRecSignTask = null;
        }
    }
}
