/*
 * Lets the user enter a destination, an account and a weight, pick an item type and an EMS kind,
 * and ask the server for prices. TryConfirm runs from the confirm button or when the weight field
 * loses focus with text in it. It validates the fields, then starts one QueryPriceTask, which
 * posts a JSON request and renders the reply into mDetailLayout as a summary text and a price
 * table. mQueryPriceTask is the shared guard: while it is non-null, new queries and clears are
 * ignored, and the task sets it back to null when it finishes or is cancelled. Both a failed
 * validation and a successful reply end in setDefaultFocus, which acts on whichever field
 * mDefaultView points to.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryPriceActivity extends Activity implements View.OnFocusChangeListener {
    // UI references.
    public AutoCompleteTextView mTxtAccountView;
    public AutoCompleteTextView mTxtDesView;
    public EditText mTxtWeightView;
    public LinearLayout mDetailLayout;

    public Intent mIt;

    /**
     * Holds the last request body sent by the task; doInBackground writes it on the background
     * thread.
     */
    public String mDebug = "@";
    private ArrayAdapter<String> mAdapter;
    public int miID = 0;//任务ID明细,关键键
    /**
     * The field that setDefaultFocus clears and focuses. TryConfirm points it at the first invalid
     * field, and onPostExecute points it at the weight field.
     */
    public EditText mDefaultView;
    private Spinner mSpnEmsKind;
    public RadioGroup mRgItemType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_price);

        //find ui
        mDetailLayout = (LinearLayout)findViewById(R.id.detail_layout);
        mTxtDesView = (AutoCompleteTextView)findViewById(R.id.edt_des);
        mTxtAccountView = (AutoCompleteTextView)findViewById(R.id.edt_account);
        mTxtWeightView = (EditText)findViewById(R.id.edt_weight);
        mRgItemType = (RadioGroup)findViewById(R.id.rg_itemtype);
        // Bag is preselected, so TryConfirm sends item type 1 unless the user picks another
        // button.
        mRgItemType.check(R.id.rdo_bag);
        mDefaultView = mTxtWeightView;
        // Only the weight field has this listener, so leaving it with text starts a query
        // automatically.
        mTxtWeightView.setOnFocusChangeListener(this);

        mSpnEmsKind = (Spinner)findViewById(R.id.spn_emskind);
        // The spinner shows the strings from xData.getaEmsKindq(), and TryConfirm sends the
        // selected string unchanged as the EMS kind.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_close,xData.getaEmsKindq());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnEmsKind.setAdapter(adapter);

        //set color change
        xView.setPicViewFocusChanged(findViewById(R.id.btn_close));

        // Account suggestions are wired only when xData reports at least one client; otherwise the
        // field is plain text entry.
        if (xData.miTotalClient > 0){
            ArrayAdapter<String> adapterAccount = new ArrayAdapter<String>(this,R.layout.z_auto_complete,xData.getaClientName());
            mTxtAccountView.setAdapter(adapterAccount);
            mTxtAccountView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String cs = parent.getItemAtPosition(position).toString();
                    // Keeps only the text before the first space, so a suggestion "A001 Some
                    // Client" leaves "A001" in the field.
                    mTxtAccountView.setText(cs.substring(0,cs.indexOf(" ")));//取第一个空格前的部分
                }
            });
        }

        if (xData.miTotalSysPlace > 0){
            ArrayAdapter<String> adapterDes = new ArrayAdapter<String>(this,R.layout.z_auto_complete,xData.getaSysPlaceName());
            mTxtDesView.setAdapter(adapterDes);
            mTxtDesView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String cs = parent.getItemAtPosition(position).toString();
                    mTxtDesView.setText(cs.substring(0,cs.indexOf(" ")));//取第一个空格前的部分
                }
            });
        }

        mIt = getIntent();

        // mQueryPriceTask is still null here, so this clear always runs and the screen starts
        // empty.
        TryClear();
    }

    @Override
    public void onBackPressed() {
        // The back key moves the whole task to the background instead of finishing; only DoBack
        // closes this screen.
        moveTaskToBack(true);
    }

    public void DoBack(View v){
        finish();
    }

    public void TryClear(){
        // While a query is pending the clear is skipped entirely, because the pending reply will
        // still fill mDetailLayout.
        if(mQueryPriceTask == null) {
            miID = 0;
            //edit
            mTxtDesView.setError(null);
            mTxtAccountView.setError(null);
            mTxtWeightView.setError(null);
            mTxtDesView.setText("");
            mTxtAccountView.setText("");
            mDetailLayout.removeAllViews();
            mTxtWeightView.setText("");
        }
    }

    public void setDefaultFocus(){
        // The worker thread only posts back to the main thread. The clear and focus therefore run
        // as a separate main-thread message after the current callback has returned, not inside
        // it.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        mDefaultView.setError(null);
                        // The chosen field's text is erased, so an invalid value, or the weight
                        // just queried, has to be typed again.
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
        // Any non-empty text triggers a query, even "0"; TryConfirm then rejects weights below
        // 0.001.
        if (hasFocus == false){
            if (v.getId() == R.id.edt_weight){

                String s = mTxtWeightView.getText().toString();
                if (s.length() >= 1) {
                    TryConfirm();
                }

            }
        }
    }

    public void DoClear(View v){TryClear();}
    public void DoConfirm(View v){TryConfirm();}

    private void TryConfirm() {
        // Only one query at a time: a call made while a task is running returns without touching
        // the UI.
        if (mQueryPriceTask != null) {
            return;
        }

        // Old results are removed before validation, so a failed validation leaves the detail area
        // empty.
        mDetailLayout.removeAllViews();
        // Reset errors.
        mTxtDesView.setError(null);
        mTxtAccountView.setError(null);
        mTxtWeightView.setError(null);
        // Store values at the time of the query.
        String cDes = mTxtDesView.getText().toString();
        String cAccount = mTxtAccountView.getText().toString();
        // Empty weight text keeps 0, which then fails the 0.001 check below.
        double fWeight = 0;
        String ss = mTxtWeightView.getText().toString();
        if (ss.length() > 0){
            fWeight = xParser.String2Double(ss);
        }

        // rdo_bag maps to 1 and rdo_wbag to 2; any other checked button, or none, gives 0.
        int nItemType = 0;
        if (mRgItemType.getCheckedRadioButtonId() == R.id.rdo_bag){
            nItemType = 1;
        } else if (mRgItemType.getCheckedRadioButtonId() == R.id.rdo_wbag){
            nItemType = 2;
        }

        String cEmsKind = (String)mSpnEmsKind.getSelectedItem();//显示的即是数值
        boolean cancel = false;

            // Check the required fields.
            if (fWeight < 0.001) {
                mDefaultView = mTxtWeightView;
                cancel = true;
            } else if (cDes.length() < 1) {
                mDefaultView = mTxtDesView;
                cancel = true;
            } else if (cAccount.length() < 1) {
                mDefaultView = mTxtAccountView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; focus the first form field with an error.
                setDefaultFocus();
            } else {
                // Kick off a background task to query the price.
                xTool.HideInputForm(this);
                // The task receives copies of the values read above, so edits made while it runs
                // do not change the request.
                mQueryPriceTask = new QueryPriceTask(cDes,cAccount,fWeight,nItemType,cEmsKind);
                mQueryPriceTask.execute((Void) null);
            }
    }

    /**
     * Queries the prices from the server in the background.
     */
    private QueryPriceTask mQueryPriceTask = null;
    /**
     * Builds and posts the request off the main thread. onPostExecute and onCancelled run on the
     * main thread and release the mQueryPriceTask guard.
     */
    public class QueryPriceTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mcDes;
        private final double mfWeight;
        private final String mcEmsKind;
        private final int mnItemType;
        private final String mcAccount;


        QueryPriceTask(String cDes, String cAccount, double fWeight, int nItemType,String cEmsKind) {
            mcDes = cDes;
            mfWeight = fWeight;
            mcEmsKind = cEmsKind;
            mnItemType = nItemType;
            mcAccount = cAccount;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid;
            int iTimeStamp;
            cGuid = xTool.getGUID();
            iTimeStamp = xTool.getTimeStampUTC();
            // The head carries the method name, a UTC timestamp, a fresh GUID, and the account and
            // key from xData.
            String jsonHead = xTool.MadeJsonHead("pdaQueryPrice",iTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
            String jsonAccount = xTool.MadeJsonStrEx("cAccount",mcAccount,true);
            String jsonDes = xTool.MadeJsonStrEx("cqDes",mcDes,true);

            String jsonEmsKind = xTool.MadeJsonStrEx("cqEmsKind",mcEmsKind,true);
            String jsonItemType = xTool.MadeJsonInt("nqItemType",mnItemType,true);
            String jsonWeight = xTool.MadeJsonDouble("fqWeight",mfWeight,false);

            mDebug = jsonHead + jsonAccount + jsonDes + jsonEmsKind + jsonItemType + jsonWeight + "}";
            JSONParser jParser = new JSONParser();
            // Whatever the parser returns is passed on; a null result is handled in onPostExecute
            // as a connection error.
            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The guard is cleared first, so a new query can start even if reading the reply below
            // throws.
            mQueryPriceTask = null;
            try {
                if (jsonObject != null) {

                    int iRet = jsonObject.getInt("ReturnValue");
                    // A ReturnValue of zero or less is a failure. The cMess text, passed through
                    // xData.parseMess, is shown as a long toast, and the detail area stays empty.
                    if (iRet <= 0) {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                        String sMess = xData.parseMess(jsonObject.getString("cMess"));
                        Toast.makeText(QueryPriceActivity.this, sMess, Toast.LENGTH_LONG).show();

                    } else {
                        MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                        JSONArray RecList = jsonObject.getJSONArray("RecList");

                        // The summary joins labelled reply fields. For example, icID 12 and
                        // frWeight 1.5 produce "…[12]\n重量:1.5[…]…".
                        String ss = "客户名称:";
                        ss = ss + jsonObject.getString("cClientName");
                        ss = ss + "\n帐号ID:";
                        ss = ss + jsonObject.getString("cClientAccount");
                        ss = ss + "[";
                        ss = ss + Integer.toString(jsonObject.getInt("icID"));
                        ss = ss + "]\n重量:";
                        ss = ss + Double.toString(jsonObject.getDouble("frWeight"));
                        ss = ss + "[";
                        // The item type label comes from the value that was sent, not from the
                        // reply.
                        ss = ss + xData.getItemType(mnItemType);
                        ss = ss + "]\n目的地:";
                        ss = ss + jsonObject.getString("crDes");

                        TextView txt = new TextView(QueryPriceActivity.this);
                        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        txt.setLayoutParams(p);
                        txt.setText(ss);
                        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);//18sp
                        mDetailLayout.addView(txt);

                        TableLayout tablelayout = new TableLayout(QueryPriceActivity.this);

                        //定义一个布局

                        LinearLayout.LayoutParams tps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tps.topMargin=10;
                        tps.bottomMargin=10;
                        tps.rightMargin=10;
                        tps.leftMargin=10;
                        tablelayout.setLayoutParams(tps);
                        tablelayout.setStretchAllColumns(true);//自动扩展空间



                        TableRow tablerow = new TableRow(QueryPriceActivity.this);

                        TextView tx11 = new TextView(QueryPriceActivity.this);
                        tx11.setText("快递类别");
                        tx11.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        // setWidth takes pixels, so these 150 and 80 header widths do not scale
                        // with screen density.
                        tx11.setWidth(150);
                        tablerow.addView(tx11);

                        TextView tx12 = new TextView(QueryPriceActivity.this);
                        tx12.setText("折扣价");
                        tx12.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tx12.setWidth(80);
                        tablerow.addView(tx12);

                        TextView tx13 = new TextView(QueryPriceActivity.this);
                        tx13.setText("折扣(%)");
                        tx13.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        tablerow.addView(tx13);

                        tablelayout.addView(tablerow);

                        for (int i = 0 ;i < RecList.length();i++){
                            JSONObject cs = RecList.getJSONObject(i);
                            tablerow = new TableRow(QueryPriceActivity.this);

                            tx11 = new TextView(QueryPriceActivity.this);
                            tx11.setText(cs.getString("cEmsKind"));
                            tx11.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            tablerow.addView(tx11);

                            tx12 = new TextView(QueryPriceActivity.this);
                            tx12.setText(Double.toString( cs.getDouble("fPrice")));
                            tx12.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            tablerow.addView(tx12);

                            tx13 = new TextView(QueryPriceActivity.this);
                            tx13.setText(Double.toString( cs.getDouble("fDiscount")));
                            tx13.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            tablerow.addView(tx13);

                            tablelayout.addView(tablerow);
                        }
                        mDetailLayout.addView(tablelayout);

                        // After a successful reply the weight field is cleared and refocused,
                        // ready for the next query.
                        mDefaultView = mTxtWeightView;
                        setDefaultFocus();
                    }
                } else {
                    // A null reply is turned into a JSONException so it shares the error sound and
                    // toast with replies that lack expected keys.
                    throw new JSONException("no data available");
                }
            } catch (JSONException e) {
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(QueryPriceActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the guard here too lets queries start again after a cancellation.
            mQueryPriceTask = null;

        }
    }

}
