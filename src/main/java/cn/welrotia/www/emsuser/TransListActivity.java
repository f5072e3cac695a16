/*
 * Queries a server for a list of records filtered by account, number, shelf and two spinner
 * choices, and shows each returned record as stacked text rows in a detail layout. onCreate wires
 * the views and adapters, then clears the form. DoConfirm copies the inputs into a QueryListTask,
 * which builds a JSON request string off the UI thread and posts it; its onPostExecute then
 * rebuilds the detail layout from the reply. The mQueryListTask field is the shared guard: while
 * it is non-null, clear and confirm both return without acting, so only one query is in flight at
 * a time. A camera barcode scan, started through the ZXing IntentIntegrator, fills the number
 * field when it returns.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class TransListActivity extends Activity {

    /**
     * Holds "@" until the first query, then the full JSON request text most recently built by
     * doInBackground; it is written from the background thread.
     */
    public String mDebug="@";
    public Intent mIt;
    /**
     * Target of setDefaultFocus, which clears its error and text and focuses it; onCreate points
     * it at the number field.
     */
    public EditText mDefaultView;

    public EditText         mTxtNumView;
    public EditText         mTxtShelfView;
    public AutoCompleteTextView mTxtAccountView;
    /**
     * Container for query results; TryClear and each confirm empty it, then a successful reply
     * fills it with one header line and two or three blocks per record.
     */
    public LinearLayout mDetailLayout;

    public Button mBtnScan;
    private Spinner         mSpnOpKind;
    private Spinner         mSpnOpTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_list);
        mDetailLayout=findViewById(R.id.detail_layout);
        mTxtNumView = (EditText)findViewById(R.id.edt_num);
        mTxtShelfView = (EditText)findViewById(R.id.edt_shelf);
        mBtnScan = (Button)findViewById(R.id.btn_scan);

        mDefaultView = mTxtNumView;

        // When xData reports a hardware scanner, the camera scan button is set to GONE, so it also
        // gives up its layout space.
        if(xData.getHasScanner()){
            mBtnScan.setVisibility(View.GONE);
        }

        mSpnOpKind = (Spinner)findViewById(R.id.spn_op_kind);
        mSpnOpTime = (Spinner)findViewById(R.id.spn_op_time);

        // Only the selected position of each spinner reaches the server, as iOpType and iOpTime,
        // so reordering the xData arrays changes the values sent.
        ArrayAdapter<String> spnOpKindAdapter = new MyArrayAdapter<String>(this
                , xData.getaTransOpKind(), Color.WHITE, Color.RED);
        mSpnOpKind.setAdapter(spnOpKindAdapter);

        ArrayAdapter<String> spnOpTimeAdapter = new MyArrayAdapter<String>(this
                , xData.getaTransOpTime(), Color.WHITE, Color.RED);
        mSpnOpTime.setAdapter(spnOpTimeAdapter);

        mTxtAccountView = (AutoCompleteTextView)findViewById(R.id.edt_account);

        // Both listeners are empty; the selections are read only when a query is confirmed.
        mSpnOpTime.setOnItemSelectedListener(new ItemSelectedListenerImpl());
        mSpnOpKind.setOnItemSelectedListener(new ItemSelectedListenerImpl());

        // Account suggestions are attached only when the client count is positive; otherwise the
        // field is plain free text.
        if (xData.miTotalClient > 0){
            ArrayAdapter<String> adapter=new ArrayAdapter<String>(this
                    , R.layout.z_auto_complete, xData.getaClientName());
            mTxtAccountView.setAdapter(adapter);
            mTxtAccountView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position
                        , long id) {
                    // 显示选中的内容到TextView中
                    Object item = parent.getItemAtPosition(position);
                    String s=item.toString();
                    // Only the text before the first space is kept, so a suggestion "1024 Some
                    // Name" puts "1024" in the field; an entry with no space makes indexOf return
                    // -1, and substring then throws.
                    s=s.substring(0,s.indexOf(" "));
                    mTxtAccountView.setText(s);
                }
            });
        }

        mIt=getIntent();
        // No task exists yet at this point, so this call always empties the fields and the result
        // area.
        TryClear();
    }
    /**
     * Back sends the whole task to the background instead of finishing, so the entered filters and
     * results survive; DoBack is the handler that actually finishes the activity.
     */
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Click handler that opens ScanActivity as the capture screen for one-dimensional barcodes on
     * camera 0, with no beep; the scanned text arrives in onActivityResult.
     */
    public void DoScan(View view){
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("扫描条形码");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The integrator's request code is above 1, so scan results get past this check, and
        // parseActivityResult returns null for any code it did not issue.
        if (requestCode>1) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                // Null contents means the scan was cancelled, which shows a toast; otherwise the
                // scanned text replaces the number field.
                if (result.getContents() == null) {
                    Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
                } else {
                    mTxtNumView.setText(result.getContents());
                }
            }
        }
    }
    public void DoBack(View view){
        finish();
    }

    /**
     * The worker thread only posts back to the UI thread, so the reset runs later on the UI thread
     * and this method can be called from any thread.
     */
    public void setDefaultFocus(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // UI changes ;
                        mDefaultView.setError(null);
                        mDefaultView.setText("");
                        mDefaultView.requestFocus();
                    }
                });
            }
        }).start();
    }

    private class ItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Does nothing while a query is in flight, because that task's onPostExecute would refill the
     * result area after the wipe.
     */
    public void TryClear() {

        if ( mQueryListTask == null) {
            mDetailLayout.removeAllViews();
            mTxtNumView.setError(null);
            mTxtAccountView.setError(null);
            mTxtNumView.setText("");
            mTxtShelfView.setText("");
            mTxtAccountView.setText("");
        }
    }

    public void DoClear(View view){
        TryClear();
    }

    public void DoConfirm(View view){
        TryConfirm();
    }
    /**
     * Reads all filters at the moment of the tap; edits made afterwards do not affect the running
     * query.
     */
    private void TryConfirm() {

        // A second tap while a query is running is ignored.
        if ( mQueryListTask != null) {
            return;
        }

        // Earlier results are removed before the request starts, so a failed reply leaves the area
        // empty rather than showing stale rows.
        mDetailLayout.removeAllViews();
        // Reset errors.
        mTxtAccountView.setError(null);
        String cAccount = mTxtAccountView.getText().toString();
        mTxtNumView.setError(null);
        String cNum = mTxtNumView.getText().toString();
        mTxtShelfView.setError(null);
        String cShelf = mTxtShelfView.getText().toString();
        // Positions are zero-based, and an empty spinner yields AdapterView.INVALID_POSITION,
        // which is -1.
        int nOpType = mSpnOpKind.getSelectedItemPosition();
        int nOpTime = mSpnOpTime.getSelectedItemPosition();
        // Every query asks for the first page only; with iPagePer fixed at 1000, later records are
        // not fetched.
        int nPage = 1;

        // Kick off a background task to query the list
        mQueryListTask = new QueryListTask(nOpType, nOpTime,nPage, cAccount, cNum, cShelf);
        // The field is assigned before execute, so the guard closes at once; it reopens in
        // onPostExecute or onCancelled.
        mQueryListTask.execute((Void) null);
    }


    /**
     * Non-null only while a query is pending; it is set and cleared only on the UI thread, in
     * TryConfirm, onPostExecute and onCancelled.
     */
    private QueryListTask mQueryListTask =null;;
    /**
     * Carries an immutable copy of the filters into the background thread, so the request matches
     * the form at the moment of confirm.
     */
    public class QueryListTask extends AsyncTask<Void, Void, JSONObject> {

        private final String           mcFNum;
        private final String           mcShelf;
        private final String mcAccount;
        private final int              mnOpType;
        private final int              mnOpTime;
        private final int              mnPage;


        QueryListTask(int nOpType, int nOpTime,int iPage, String cAccount
                , String cFNum, String cShelf) {
            mnOpType = nOpType;
            mnOpTime = nOpTime;
            mnPage = iPage;
            mcAccount = cAccount;
            mcFNum = cFNum;
            mcShelf = cShelf;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // A fresh GUID and UTC timestamp go into the request head together with the stored
            // account and key.
            String cGuid=xTool.getGUID();
            int iTimeStamp=xTool.getTimeStampUTC();

            // The body is built by string concatenation: the head opens the object, each MadeJson
            // call appends one field, the last call passes false where the others pass true, and
            // the closing brace is added by hand.
            String cRet=xTool.MadeJsonHead("pdaTransList", iTimeStamp, cGuid
                    , xData.getAccount(), xData.getPdaKey());

            cRet+=xTool.MadeJsonStrEx("cqAccount",mcAccount, true);
            cRet+=xTool.MadeJsonStrEx("cqFNum",mcFNum, true);
            cRet+=xTool.MadeJsonStrEx("cqShelf",mcShelf, true);
            cRet+=xTool.MadeJsonInt("iOpType",mnOpType, true);
            cRet+=xTool.MadeJsonInt("iOpTime",mnOpTime, true);
            cRet+=xTool.MadeJsonInt("iPage",mnPage, true);
            cRet+=xTool.MadeJsonInt("iPagePer",1000, false);
            cRet+="}";

            mDebug= cRet;

            JSONParser jParser = new JSONParser();
            // The parsed reply can be null, and onPostExecute handles that through the same error
            // path as a malformed reply.
            return jParser.getJSONFromPost(xData.getPdaApi(), cRet);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // The guard is cleared before parsing, so a query can be started again even if this
            // reply throws.
            mQueryListTask = null;

            try {

                // A null reply is turned into a JSONException so that it reaches the catch block:
                // stop sound plus a toast with the message.
                if (jsonObject == null) {
                    throw new JSONException("no data available");
                }
                else{
                    Iterator itrKeys = jsonObject.keys();
                }
                int iRet = jsonObject.getInt("ReturnValue");
                // A ReturnValue of zero or less is a failure: the fail sound plays and the
                // server's cMess, passed through xData.parseMess, is shown as a toast.
                if(iRet<=0){

                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess = jsonObject.getString("cMess");
                    sMess = xData.parseMess(sMess);
                    Toast.makeText(TransListActivity.this,sMess,Toast.LENGTH_LONG).show();
                }
                else{
                    mDetailLayout.removeAllViews();
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);

                    int iTotalRec = jsonObject.getInt("iTotalRec");
                    int iTotal = jsonObject.getInt("iTotal");
                    int iNoClaim = jsonObject.getInt("iNoClaim");
                    JSONArray RecList = jsonObject.getJSONArray("RecList");
                    // Header line with the record count, plus the unclaimed count when it is
                    // positive; for example iTotalRec 12 and iNoClaim 3 give "查询结果:12(未认领:3)".
                    String text="查询结果:";
                    text+=Integer.toString(iTotalRec);
                    if(iNoClaim>0){
                        text+="(未认领:";
                        text+=Integer.toString(iNoClaim);
                        text+=")";
                    }
                    TextView tview=new TextView(TransListActivity.this);
                    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    tview.setLayoutParams(tp);
                    tview.setText(text);
                    tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    tview.setTextColor(getResources().getColor(R.color.inkblue));
                    mDetailLayout.addView(tview);

                    if(RecList.length()>0) {
                        // Each record adds a number block, a date block, and a forwarding block
                        // only when irID is positive.
                        for(int i=0;i<RecList.length();i++) {


                            JSONObject rec=RecList.getJSONObject(i);

                            int iID = rec.getInt("iID");
                            // An icID of zero or less marks the record as unclaimed: its number is
                            // tagged and drawn in red, and no client line is added.
                            int icID = rec.getInt("icID");
                            int irID = rec.getInt("irID");

                            final LinearLayout lnNumView=new LinearLayout(TransListActivity.this);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);

                            lp.topMargin=5;
                            lp.bottomMargin=1;
                            lp.rightMargin=2;
                            lp.leftMargin=2;

                            lnNumView.setLayoutParams(lp);
                            lnNumView.setOrientation(LinearLayout.VERTICAL);

                            text="\n单号:";
                            text+=rec.getString("cFNum");
                            if(icID<=0){
                                text+="[未认领]";
                            }

                            tview=new TextView(TransListActivity.this);
                            tp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            tview.setLayoutParams(tp);
                            // View ids come from the record index through xTool.getDynamicId, so
                            // the number rows are numbered in list order.
                            tview.setId(xTool.getDynamicId(i));
                            tview.setText(text);
                            if(icID<=0){
                                tview.setTextColor(getResources().getColor(R.color.red));
                            }
                            else{
                                tview.setTextColor(getResources().getColor(R.color.blue));
                            }
                            // setFlags replaces the paint's whole flag set with just the underline
                            // flag.
                            tview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            lnNumView.addView(tview);

                            mDetailLayout.addView(lnNumView);





                            final LinearLayout lnDateView=new LinearLayout(TransListActivity.this);
                            lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);

                            lp.topMargin=1;
                            lp.bottomMargin=5;
                            lp.rightMargin=2;
                            lp.leftMargin=2;

                            lnDateView.setLayoutParams(lp);
                            lnDateView.setOrientation(LinearLayout.VERTICAL);


                            text="到库:";
                            text+=rec.getString("drDate");
                            String shelf=rec.getString("cShelf");
                            // The shelf line appears only for a non-empty cShelf; a missing cShelf
                            // key throws instead, ending the rendering.
                            if (shelf.length()>0){
                                text+= "\n架位:";
                                text+=shelf;
                            }
                            if(icID>0){
                                text+= "\n客户:";
                                text+=rec.getString("cUnitName");
                            }

                            tview=new TextView(TransListActivity.this);
                            tp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            tview.setLayoutParams(tp);
                            tview.setText(text);
                            tview.setTextColor(getResources().getColor(R.color.black));
                            tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            lnDateView.addView(tview);

                            mDetailLayout.addView(lnDateView);

                            // Forwarding rows join cNum and dsDate with a comma, for example
                            // "转发:A1,2020-01-01", in smaller 12sp text.
                            if(irID > 0){
                                final LinearLayout lnTransView=new LinearLayout(TransListActivity.this);
                                lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                                lp.topMargin=1;
                                lp.bottomMargin=5;
                                lp.rightMargin=2;
                                lp.leftMargin=2;

                                lnTransView.setLayoutParams(lp);
                                lnTransView.setOrientation(LinearLayout.VERTICAL);


                                text="转发:";
                                text+=rec.getString("cNum");
                                text+=",";
                                text+=(rec.getString("dsDate"));


                                tview=new TextView(TransListActivity.this);
                                tp = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                tview.setLayoutParams(tp);
                                tview.setText(text);
                                tview.setTextColor(getResources().getColor(R.color.black));
                                tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                lnTransView.addView(tview);

                                mDetailLayout.addView(lnTransView);
                            }
                        }


                    }
                }
            } catch (JSONException e) {
                // Any missing key or wrong type in the reply or in any record lands here; rows
                // already added for earlier records stay on screen.
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(TransListActivity.this,"服务器连接异常:"
                        + e.getMessage(),Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the guard on cancel lets the user clear the form or query again.
            mQueryListTask = null;
        }
    }

}
