/*
 * Records outbound scans of shipment numbers. The operator types or camera-scans a number, picks
 * the next station, and the screen posts the entered fields as JSON to the PDA API. onCreate
 * restores the number-type and track-position radio choices from preferences and fills in default
 * place and info text; DoBack saves those choices again. TryConfirm checks the input and starts
 * one RecOutTask. mRecOutTask acts as a busy flag, so TryClear and TryConfirm return early while
 * it is non-null. The task's reply is shown in the message view with a sound, and focus goes back
 * to the number field.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class RecOutActivity extends Activity implements View.OnFocusChangeListener {
    /**
     * Stored values 0, 1 and 2 map to rdo_num, rdo_xno and rdo_awb; DoBack writes them and
     * onCreate reads them back.
     */
    public static final String REC_OUT_NUMTYPE = "REC_OUT_NUMTYPE";
    /**
     * A stored 1 means rdo_after; any other value selects rdo_before.
     */
    public static final String REC_OUT_TRACKPOS = "REC_OUT_TRACKPOS";

    public Intent mIt;
    /**
     * TryConfirm sets this to 10 (before) or 51 (after) just before starting the task, and
     * doInBackground sends it as nTrackPos, so the initial 1 is never posted.
     */
    public int mnTrackPos=1;

    public TextView mMessView;
    public EditText mTxtNumView, mTxtPlaceView, mTxtInfoView,mTxtPlaceeView, mTxtInfoeView;
    public EditText mDefaultView;
    public RadioGroup mRgNumType,mRgTrackPos;
    public Button mBtnScan;
    private Spinner mSpnNextPoint;

    /**
     * Holds the JSON body of the last request, which is also the exact string that gets posted.
     */
    public String mDebug = "@";
    /**
     * Non-null only while a request is in flight; onPostExecute and onCancelled set it back to
     * null.
     */
    private RecOutTask mRecOutTask = null;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec_out);
        mMessView = findViewById(R.id.txt_mess);

        mTxtNumView = findViewById(R.id.edt_num);
        mTxtPlaceView = findViewById(R.id.edt_place);
        mTxtInfoView = findViewById(R.id.edt_info);
        mTxtPlaceeView = findViewById(R.id.edt_placee);
        mTxtInfoeView = findViewById(R.id.edt_infoe);
        mRgNumType =  findViewById(R.id.rg_numtype);
        // Any stored value other than 1 or 2 falls through to rdo_num.
        int ii = PrefsMgr.getInteger(this, REC_OUT_NUMTYPE);
        if (ii==2)
            mRgNumType.check(R.id.rdo_awb);
        else if (ii==1)
            mRgNumType.check(R.id.rdo_xno);
        else
            mRgNumType.check(R.id.rdo_num);

        mRgTrackPos =  findViewById(R.id.rg_ntrackpos);
        if (PrefsMgr.getInteger(this, REC_OUT_TRACKPOS) == 1)
            mRgTrackPos.check(R.id.rdo_after);
        else
            mRgTrackPos.check(R.id.rdo_before);

        mBtnScan = findViewById(R.id.btn_scan);
        // When the number field loses focus, onFocusChange may submit the form automatically.
        mTxtNumView.setOnFocusChangeListener(this);
        mSpnNextPoint = findViewById(R.id.spn_next_point);
        // Each selection in this spinner rewrites the Chinese info text through
        // ItemSelectedListenerImpl.
        ArrayAdapter<String> adNextPoint = new ArrayAdapter<>(this,R.layout.spinner_close,xData.getaCheckPoint());
        adNextPoint.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnNextPoint.setAdapter(adNextPoint);
        mSpnNextPoint.setOnItemSelectedListener(new ItemSelectedListenerImpl());

        // mDefaultView is the field that setDefaultFocus clears and focuses; TryConfirm and
        // onPostExecute point it at whichever field should get the cursor next.
        mDefaultView = mTxtNumView;
        // The camera scan button is hidden when xData reports a built-in scanner.
        if(xData.getHasScanner())
            mBtnScan.setVisibility(View.GONE);
        xView.setPicViewFocusChanged(findViewById(R.id.btn_close));

        mIt = getIntent();
        // TryDefault must run after the spinner adapter is set, because it reads the selected
        // station.
        TryDefault();
    }

    @Override
    public void onBackPressed() {
        // Back only moves the task to the background; the radio choices are saved and the screen
        // finished only through DoBack.
        moveTaskToBack(true);
    }

    public void DoScan(View v) {
        // Scanning is limited to one-dimensional barcodes, with ScanActivity as the capture
        // screen; the result comes back through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("扫描条形码");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.initiateScan();
    }

    public void setDefaultFocus() {
        // The work is posted back to the UI thread. It clears both the error and the text of
        // mDefaultView before focusing it, so the refocused field is always empty.
        new Thread(new Runnable() {
            public void run() {
                RecOutActivity.this.runOnUiThread(new Runnable() {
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
    public void onFocusChange(View v, boolean hasFocus) {
        // Only loss of focus on edt_num acts. Numbers shorter than six characters wait for a
        // manual confirm.
        if (!hasFocus) {
            switch(v.getId()) {
                case R.id.edt_num: {
                    String cNum = mTxtNumView.getText().toString();
                    if (cNum.length() >= 6) {
                        TryConfirm();
                    }
                }
            }
        }
    }

    public void DoBack(View v) {
        // Reverses the onCreate mapping: rdo_xno gives 1, rdo_awb gives 2, otherwise 0.
        int ii = 0;
        if (mRgNumType.getCheckedRadioButtonId() == R.id.rdo_xno)
            ii = 1;
        if (mRgNumType.getCheckedRadioButtonId() == R.id.rdo_awb)
            ii = 2;
        PrefsMgr.setInteger(this, REC_OUT_NUMTYPE, ii);

        ii = 0;
        if (mRgTrackPos.getCheckedRadioButtonId() == R.id.rdo_after)
            ii = 1;
        PrefsMgr.setInteger(this, REC_OUT_TRACKPOS, ii);

        // A pending request is cancelled, so its reply can't show a dialog on the closed screen.
        if (mRecOutTask != null) {
            mRecOutTask.cancel(false);
        }
        finish();
    }

    public void TryClear() {
        // Nothing is cleared while a request is pending. Otherwise the fields, their errors, the
        // message view and miID are all reset.
        if (mRecOutTask != null) {
            return;
        }
        miID = 0;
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
        mMessView.setText("");
    }
    public void DoClear(View v) {
        TryClear();
    }

    /**
     * Clears the form, then fills both place fields from xData defaults. The "{站点}" placeholder is
     * replaced with the selected station in the Chinese template and with the default placee in
     * the English one. For example, a template "to {站点}" with station "A" becomes "to A".
     */
    private void TryDefault() {
        TryClear();
        mTxtPlaceView.setText(xData.getDefaultPlace());
        mTxtPlaceeView.setText(xData.getDefaultPlacee());
        String ss = xData.getScanCn(0);
        ss = ss.replace("{站点}", (String) mSpnNextPoint.getSelectedItem());
        mTxtInfoView.setText(ss);
        ss = xData.getScanEn(0);
        ss = ss.replace("{站点}", xData.getDefaultPlacee());
        mTxtInfoeView.setText(ss);
    }

    public void DoDefault(View v) {
        TryDefault();
    }

    public void DoConfirm(View v) {
        TryConfirm();
    }
    private void TryConfirm() {

        if (mRecOutTask != null) {
            return;
        }
        mTxtNumView.setError(null);
        mTxtPlaceView.setError(null);
        mTxtInfoView.setError(null);
        mTxtPlaceeView.setError(null);
        mTxtInfoeView.setError(null);

        String cNum = mTxtNumView.getText().toString();
        String cPlace = mTxtPlaceView.getText().toString();
        String cInfo = mTxtInfoView.getText().toString();
        String cPlacee = mTxtPlaceeView.getText().toString();
        String cInfoe = mTxtInfoeView.getText().toString();
        String cNextPoint = (String) mSpnNextPoint.getSelectedItem();
        int iNumType = 0;
        if (mRgNumType.getCheckedRadioButtonId() == R.id.rdo_xno)
            iNumType = 1;
        if (mRgNumType.getCheckedRadioButtonId() == R.id.rdo_awb)
            iNumType = 2;

        // The prompt entry counts as no station chosen; a toast is shown and no other check runs.
        if(cNextPoint.equals("请选择下站!")){
            Toast.makeText(this,"请选择下一站点!",Toast.LENGTH_SHORT).show();
            return;
        }

        mnTrackPos = 10;
        if (mRgTrackPos.getCheckedRadioButtonId() == R.id.rdo_after)
            mnTrackPos = 51;

        boolean cancel = false;
        // The number is checked before the info text, and only the first empty field gets focus.
        // The place and English fields are not required.
        if (cNum.length() < 1) {
            mDefaultView = mTxtNumView;
            cancel = true;
        }else if(cInfo.length() < 1){
            mDefaultView = mTxtInfoView;
            cancel = true;
        }

        if (cancel) {
            setDefaultFocus();
        } else {
            // The keyboard is hidden before the request starts.
            xTool.HideInputForm(this);
            mRecOutTask = new RecOutTask(cNum,cPlace,cInfo,cPlacee,cInfoe,cNextPoint,iNumType);
            mRecOutTask.execute((Void) null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes above 1 are parsed as scan results.
        if (requestCode>1) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                String s = result.getContents();
                // Null contents means the scan was cancelled. Contents shorter than six characters
                // are ignored without a message.
                if (s == null) {
                    Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
                } else if (s.length() >= 6) {
                    mTxtNumView.setText(s);
                    TryConfirm();
                }
            }
        }
    }

    /**
     * Last positive ReturnValue from the server; TryClear resets it to 0.
     */
    public int miID = 0;
    /**
     * Captures the field values at confirm time, so edits made during the request do not change
     * what is sent.
     */
    public class RecOutTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mcNum;
        private final String mcPlace;
        private final String mcInfo;
        private final String mcPlacee;
        private final String mcInfoe;
        private final String mcNextPoint;
        private final int miNumType;

        RecOutTask(String cNum,String cPlace,String cInfo,String cPlacee,String cInfoe,String cNextPoint,int iNumType) {
            mcNum = cNum;
            mcPlace = cPlace;
            mcInfo = cInfo;
            mcPlacee = cPlacee;
            mcInfoe = cInfoe;
            mcNextPoint = cNextPoint;
            miNumType = iNumType;
        }

        /**
         * Builds the JSON by string concatenation: a header from MadeJsonHead, then each field
         * with the trailing-comma flag true except the last one, then a closing brace. iKind is
         * always 1.
         */
        protected JSONObject doInBackground(Void... params) {
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaEmsScan", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1 = xTool.MadeJsonInt("iKind", 1,true);
            String s2 = xTool.MadeJsonInt("iNumType", miNumType,true);
            // Reads the outer mnTrackPos at run time rather than a captured copy.
            String s3 = xTool.MadeJsonInt("nTrackPos", mnTrackPos, true);
            String s4 = xTool.MadeJsonStrEx("cNum", mcNum,true);
            String s5 = xTool.MadeJsonStrEx("cNextStation",mcNextPoint,true);
            String s6 = xTool.MadeJsonStrEx("cTrackPlace",mcPlace,true);
            String s7 = xTool.MadeJsonStrEx("cTrackInfo",mcInfo,true);
            String s8 = xTool.MadeJsonStrEx("cTrackPlacee",mcPlacee,true);
            String s9 = xTool.MadeJsonStrEx("cTrackInfoe",mcInfoe,false);
            mDebug =  s + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 +s9 + "}";
            // The reply is handed to onPostExecute, which treats null as a failure.
            return new JSONParser().getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        protected void onPostExecute(final JSONObject aJson) {
            // Cleared first so the next confirm is accepted even if the parsing below throws.
            mRecOutTask = null;
            try {
                if (aJson == null)
                    throw new JSONException("no data available");
                // A missing ReturnValue or cMess key throws JSONException and ends in the error
                // dialog.
                int iRet = aJson.getInt("ReturnValue");
                String cMess = xData.parseMess(aJson.getString("cMess"));

                // A ReturnValue of zero or less is a failure. The message is shown in a toast and
                // in the message view, and the number field is cleared and refocused.
                if (iRet <= 0) {
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    Toast.makeText(RecOutActivity.this, cMess, Toast.LENGTH_SHORT).show();
                    mMessView.setText(cMess);
                    mDefaultView = mTxtNumView;
                    setDefaultFocus();
                } else {
                    miID = iRet;
                    mTxtNumView.setText("");
                    String ss;
                    // ReturnValue 1 with a message shorter than three characters is read as a
                    // batch summary. For example, iRec 5, iFail 2 and iOk 3 show 快件数:5, 操作成功:3 and
                    // 操作失败:2 with the fail sound. Any other positive value is shown as a record
                    // ID, with cMess as the number.
                    if (1 == miID && cMess.length() < 3) {
                        ss = "出站操作完成.\n快件数:";
                        int iAll = aJson.getInt("iRec");
                        ss += Integer.toString(iAll);
                        int iFail = aJson.getInt("iFail");
                        if (iFail > 0) {
                            MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                            ss += "\n操作成功:";
                            ss += Integer.toString(aJson.getInt("iOk"));
                            ss += "\n操作失败:";
                            ss += Integer.toString(iFail);
                        } else {
                            MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                            ss += "\n全部成功!";
                        }
                    } else {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        ss = "出站操作成功\n记录ID:";
                        ss += Integer.toString(miID);
                        ss += "\n单号:";
                        ss += cMess;
                    }
                    ss += "\n\n请继续...";
                    mMessView.setText(ss);

                    mDefaultView = mTxtNumView;
                    setDefaultFocus();
                }

            } catch (JSONException e) {
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                String cMess = "服务器连接异常:" + e.getMessage();
                Toast.makeText(RecOutActivity.this, cMess, Toast.LENGTH_LONG).show();
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(RecOutActivity.this);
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

        /**
         * Runs when DoBack cancels the task, clearing the busy flag in place of onPostExecute.
         */
        protected void onCancelled() {
            mRecOutTask = null;
        }
    }

    /**
     * Only the Chinese info text follows the spinner; the English info keeps the default placee
     * set by TryDefault.
     */
    private class ItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String ss = xData.getScanCn(0);
            ss = ss.replace("{站点}", (String) mSpnNextPoint.getSelectedItem());
            mTxtInfoView.setText(ss);
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
