/*
 * Records a delivery scan for a tracking number and sends it to the server as a pdaEmsScan
 * request. The user types or camera-scans the number; place and info texts, each in two variants,
 * are prefilled from xData defaults. TryConfirm validates the fields and starts one RecBearTask at
 * a time, guarded by mRecBearTask. onPostExecute reports the outcome in mMessView and clears and
 * refocuses the number field for the next scan. Submission also starts from onActivityResult when
 * a scan returns, and when the number field loses focus holding six or more characters.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class RecBearActivity extends Activity implements View.OnFocusChangeListener {
    // UI references.
    public EditText mTxtNumView;
    public EditText mTxtPlaceView;
    public EditText mTxtInfoView;
    public EditText mTxtPlaceeView;
    public EditText mTxtInfoeView;
    public TextView mMessView;

    public Intent mIt;

    /**
     * Holds the last request body; doInBackground writes it on the background thread.
     */
    public String mDebug = "@";

    /**
     * Set to the record ID returned by the last successful submit, and reset to 0 by TryClear.
     */
    public int miID = 0;//任务ID明细,关键键
    public EditText mDefaultView;
    public Button mBtnScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec_bear);
        //find ui
        mMessView = (TextView) findViewById(R.id.txt_mess);
        mTxtNumView = (EditText) findViewById(R.id.edt_num);
        mTxtPlaceView = (EditText) findViewById(R.id.edt_place);
        mTxtInfoView = (EditText) findViewById(R.id.edt_info);
        mTxtPlaceeView = (EditText) findViewById(R.id.edt_placee);
        mTxtInfoeView = (EditText) findViewById(R.id.edt_infoe);
        mBtnScan = (Button) findViewById(R.id.btn_scan);
        mTxtNumView.setOnFocusChangeListener(this);
        mDefaultView = mTxtNumView;

        // When xData reports a hardware scanner, the camera scan button is hidden.
        if (xData.getHasScanner()) {
            mBtnScan.setVisibility(View.GONE);
        }

        //set color change
        xView.setPicViewFocusChanged(findViewById(R.id.btn_close));


        mIt = getIntent();

        TryDefault();
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    public void DoScan(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Restricts scanning to 1D barcodes and uses camera 0, no beep, a saved barcode image and
        // ScanActivity as the capture screen. The result comes back through onActivityResult.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("扫描条形码");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setCaptureActivity(ScanActivity.class);

        integrator.initiateScan();
    }

    public void setDefaultFocus() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDefaultView.setError(null);
                        // The chosen field's text is erased along with its error.
                        mDefaultView.setText("");
                        mDefaultView.requestFocus();
                    }
                });

            }
        });
        thread.start();
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus == false) {
            if (v.getId() == R.id.edt_num) {

                String s = mTxtNumView.getText().toString();
                // Submits only at six or more characters, the same threshold applied to scan
                // results. For example, "12345" does not submit and "123456" does.
                if (s.length() >= 6) {
                    TryConfirm();
                }

            }
        }
    }

    public void DoBack(View v) {
        // A pending request is cancelled, so its reply can't show a dialog on the closed screen.
        if (mRecBearTask != null) {
            mRecBearTask.cancel(false);
        }
        finish();
    }

    public void TryClear() {
        // Clearing is skipped while a submit is pending.
        if (mRecBearTask == null) {
            miID = 0;
            //edit
            mTxtNumView.setError(null);
            mTxtPlaceView.setError(null);
            mTxtInfoView.setError(null);
            mTxtPlaceeView.setError(null);
            mTxtInfoeView.setError(null);
            mTxtNumView.setText("");
            mTxtPlaceView.setText("");
            mTxtInfoView.setText("");
            mTxtPlaceeView.setText("");
            mTxtInfoeView.setText("");
            // The status message from the previous submit is cleared as well.
            mMessView.setText("");
        }
    }

    public void DoClear(View v) {
        TryClear();
    }

    private void TryDefault() {

        // TryClear does nothing while a task is pending, but the defaults below are written
        // regardless, over whatever the fields hold.
        TryClear();
        mTxtPlaceView.setText(xData.getDefaultPlace());
        mTxtPlaceeView.setText(xData.getDefaultPlacee());
        // The Chinese info text is a template from xData.getScanCn(2); its {电话} and {姓名}
        // placeholders are replaced with the phone and name from xData. The second info text is
        // used as stored.
        String ss = xData.getScanCn(2);
        ss = ss.replace("{电话}", xData.getPhone());
        ss = ss.replace("{姓名}", xData.getName());
        mTxtInfoView.setText(ss);
        mTxtInfoeView.setText(xData.getScanEn(2));
    }

    public void DoDefault(View v) {
        TryDefault();
    }

    public void DoConfirm(View v) {
        TryConfirm();
    }

    private void TryConfirm() {
        if (mRecBearTask != null) {
            return;
        }

        // Reset errors.
        mTxtNumView.setError(null);
        mTxtPlaceView.setError(null);
        mTxtInfoView.setError(null);
        mTxtPlaceeView.setError(null);
        mTxtInfoeView.setError(null);
        // Store values at the time of the submit.
        String cNum = mTxtNumView.getText().toString();
        String cPlace = mTxtPlaceView.getText().toString();
        String cInfo = mTxtInfoView.getText().toString();
        String cPlacee = mTxtPlaceeView.getText().toString();
        String cInfoe = mTxtInfoeView.getText().toString();

        boolean cancel = false;

        // Check the required fields.
        if (cNum.length() < 1) {
            mDefaultView = mTxtNumView;
            cancel = true;
        } else if (cInfo.length() < 1) {
            mDefaultView = mTxtInfoView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the first form field with an error.
            setDefaultFocus();
        } else {
            // Kick off a background task to submit the scan.
            xTool.HideInputForm(this);
            mRecBearTask = new RecBearTask(cNum, cPlace, cInfo, cPlacee, cInfoe);
            mRecBearTask.execute((Void) null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes above 1 are passed to the parser, and a null result, one the
        // integrator does not recognise, is ignored.
        if (requestCode > 1) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                String s = result.getContents();
                if (s == null) {
                    // Null contents means the scan was abandoned; contents shorter than six
                    // characters are dropped without notice.
                    Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
                } else if (s.length() >= 6) {
                    mTxtNumView.setText(s);
                    // The scanned number is submitted at once, without waiting for a focus change.
                    TryConfirm();
                }
            }
        }
    }
    /**
     * Submits the delivery scan to the server in the background.
     */
    private RecBearTask mRecBearTask = null;

    public class RecBearTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mcPlacee;
        private final String mcInfo;
        private final String mcPlace;
        private final String mcInfoe;
        private final String mcNum;

        RecBearTask(String cNum, String cPlace, String cInfo, String cPlacee, String cInfoe) {
            mcNum = cNum;
            mcPlace = cPlace;
            mcInfo = cInfo;
            mcPlacee = cPlacee;
            mcInfoe = cInfoe;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid;
            int iTimeStamp;
            cGuid = xTool.getGUID();
            iTimeStamp = xTool.getTimeStampUTC();
            // The head carries the method name, a UTC timestamp, a fresh GUID, and the account and
            // key from xData.
            String jsonHead = xTool.MadeJsonHead("pdaEmsScan", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String jsonKind = xTool.MadeJsonInt("iKind",2,true);
            String jsonType = xTool.MadeJsonInt("iNumType", 0, true);
            // iKind 2, iNumType 0 and nTrackPos 200 are fixed for every request from this screen,
            // and cExtra carries the user name from xData.
            int iTrackPos = 200;
            String jsonTrackPos = xTool.MadeJsonInt("nTrackPos", iTrackPos, true);
            String jsonNum = xTool.MadeJsonStrEx("cNum", mcNum, true);
            String jsonName = xTool.MadeJsonStrEx("cExtra", xData.getName(), true);
            String jsonPlace = xTool.MadeJsonStrEx("cTrackPlace", mcPlace, true);
            String jsoninfo = xTool.MadeJsonStrEx("cTrackInfo", mcInfo, true);
            String jsonPlacee = xTool.MadeJsonStrEx("cTrackPlacee", mcPlacee, true);
            String jsoninfoe = xTool.MadeJsonStrEx("cTrackInfoe", mcInfoe, false);

            mDebug = jsonHead + jsonKind + jsonType + jsonTrackPos + jsonNum + jsonName + jsonPlace + jsoninfo + jsonPlacee + jsoninfoe + "}";
            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The guard is cleared first, so the next scan can be submitted even if reading the
            // reply throws.
            mRecBearTask = null;
            try {
                if (jsonObject != null) {
                    int iRet = jsonObject.getInt("ReturnValue");
                    // cMess is parsed before branching because both outcomes display it.
                    String sMess = xData.parseMess(jsonObject.getString("cMess"));
                    // On failure the message appears both as a short toast and in mMessView, and
                    // the number field is cleared for a retry.
                    if (iRet <= 0) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                        Toast.makeText(RecBearActivity.this, sMess, Toast.LENGTH_SHORT).show();
                        mMessView.setText(sMess);
                        mDefaultView = mTxtNumView;
                        setDefaultFocus();

                    } else {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        // On success ReturnValue is the record ID and cMess holds the number. For
                        // example, 57 and "ABC123" show "派件操作成功\n记录ID:57\n单号:ABC123\n\n请继续...".
                        miID = iRet;
                        mTxtNumView.setText("");
                        String ss = "派件操作成功\n记录ID:";
                        ss = ss + Integer.toString(miID);
                        ss = ss + "\n单号:";
                        ss = ss + sMess;
                        ss = ss + "\n\n请继续...";
                        mMessView.setText(ss);
                        mDefaultView = mTxtNumView;
                        setDefaultFocus();
                    }
                } else {
                    throw new JSONException("no data available");
                }
            } catch (JSONException e) {
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(RecBearActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                // Besides the toast, a dialog must be acknowledged. Its button handler is empty,
                // so the click only closes the dialog.
                android.app.AlertDialog.Builder builder = new AlertDialog.Builder(RecBearActivity.this);
                builder.setTitle("服务器通信异常！知道了？");
                builder.setMessage("服务器通信异常:" + e.getMessage());
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancel from DoBack ends here instead of in onPostExecute, so no result or dialog
            // is shown, and the guard is still released.
            mRecBearTask = null;

        }
    }
}
