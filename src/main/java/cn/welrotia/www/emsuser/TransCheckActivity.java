/*
 * Runs the check of a transfer bag on a handheld device. A bag number that is typed, scanned or
 * picked from a list is sent to the server, and the server's item list fills a TransBagCheck. Each
 * item number scanned after that is marked off against that list. Three AsyncTasks carry the
 * server calls, and each is kept in its own field, which is non-null only while its request is
 * pending, so the Try methods start at most one of each kind at a time. miID is the shared switch:
 * 0 means no bag is loaded and scans go to the bag field, while a positive value means scans check
 * items. UpdateDetailView redraws the table after each change and, once every item is checked,
 * sends the completion request through ChooseETask.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransCheckActivity extends Activity implements View.OnFocusChangeListener, View.OnTouchListener {
    /**
     * Request body of the most recent server call, assigned on the task's background thread just
     * before it is posted.
     */
    public String mDebug="@";

    /**
     * Each task field is non-null from the Try method that starts it until onPostExecute or
     * onCancelled clears it, and the matching Try method returns early while it is set.
     */
    private QueryBagTask mQueryBagTask = null;
    private QueryBagListTask mQueryBagListTask = null;
    private ChooseETask mChooseETask = null;

    /**
     * Bag number of the latest bag query, set when a QueryBagTask is constructed on the UI thread.
     */
    public String mLastNum="";
    public LinearLayout mDetailLayout;
    /**
     * Field that setDefaultFocus clears and focuses: the bag field while no bag is loaded, and the
     * item field once UpdateDetailView has drawn a bag.
     */
    public EditText mDefaultView;
    public EditText mTxtNumView;
    public EditText mTxtFNumView;
    public Button mBtnScan;
    /**
     * Server id of the loaded bag, taken from ibID in the bag reply. A value of 0 means no bag is
     * loaded. Item checks, Enter on the item field and ChooseETask all act only when it is above
     * 0.
     */
    public int miID=0;
    /**
     * Holds the loaded bag's header and items. UpdateDetailView reads its lists asFNum, asShelf,
     * aiCheck, aiPos and aiID by the same index i.
     */
    public TransBagCheck mBagCheck = new TransBagCheck();
    /**
     * True while the confirm dialog opened by onTouch is on screen.
     */
    public boolean mbAlert=false;
    /**
     * True when the touched list record must be confirmed before it is opened.
     */
    public boolean mbNotDo;

    /**
     * List record last touched, which DoQueryChoose reads.
     */
    TransBagData moBag;
    public Intent mIt;
    /**
     * Records of the last list query, where index i belongs to the row whose view id came from
     * xTool.getDynamicId(i). The field is static, so it is shared by every instance and recreated
     * in each onCreate.
     */
    public static ArrayList<TransBagData> mTransBagData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finds the views, wires the Enter key of both fields, and leaves the screen empty with
        // the focus in the bag field.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_check);

        mDetailLayout=(LinearLayout)findViewById(R.id.detail_layout);
        mTxtNumView = (EditText) findViewById(R.id.edt_num);
        mTxtFNumView= (EditText) findViewById(R.id.edt_fnum);
        mBtnScan=(Button)findViewById(R.id.btn_scan);

        mTransBagData=new ArrayList<TransBagData>();

        mTxtNumView.setOnFocusChangeListener(this);
        mTxtFNumView.setOnFocusChangeListener(this);
        mDefaultView=mTxtNumView;

        // A device with a built-in scanner hides the camera scan button.
        if(xData.getHasScanner()) {
            mBtnScan.setVisibility(View.GONE);
        }
        mIt=getIntent();
        // No bag query can be pending in a fresh instance, so TryClear always resets the screen
        // here.
        TryClear();

        //输入单号的处理, 回车KEY
        mTxtFNumView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter in the item field acts only once a bag is loaded. Before that, onKey
                // returns false and the key goes on to the default handling. A number of 6 or more
                // chars is checked against the bag, while shorter input is wiped and the focus is
                // reset.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(miID>0){
                        mTxtFNumView.setError(null);
                        String cFNum = mTxtFNumView.getText().toString();
                        if (cFNum.length() >= 6) {
                            // A negative result from SetTransCheck means the number is not
                            // accepted for this bag: a fail sound plays, a toast names the number,
                            // and the field is emptied for the next scan. Any other result redraws
                            // the table with the new mark.
                            if(mBagCheck.SetTransCheck(cFNum,1)>=0){
                                MainActivity.getDefault().TrySoundWav(xData.SysWav.notify);
                                UpdateDetailView();
                            }else{
                                MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                                String sMess="单号：[";
                                sMess+=cFNum;
                                sMess+="]错！";
                                Toast.makeText(TransCheckActivity.this, sMess, Toast.LENGTH_LONG).show();
                                mTxtFNumView.setText("");
                            }
                            return true;
                        }else {
                            setDefaultFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        mTxtNumView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter in the bag field starts the bag query when the text has 6 or more chars,
                // and otherwise empties the field and refocuses it. The key is consumed either
                // way.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    mTxtNumView.setError(null);
                    String cNum = mTxtNumView.getText().toString();
                    if (cNum.length() >= 6) {
                        TryConfirm();
                    }else {
                        setDefaultFocus();
                    }
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public int checkCallingOrSelfUriPermission(Uri uri, int modeFlags) {
        return super.checkCallingOrSelfUriPermission(uri, modeFlags);
    }

    //检查选中项
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // mbAlert stays true while the confirm dialog is open, so further touches on list rows are
        // ignored until one of its buttons, or its cancel by Back or an outside touch, resets it.
        // Without the guard, each touch would stack another dialog.
        if(!mbAlert) {
            // Maps the row's view id back to its record index. An id that falls outside
            // mTransBagData is left to other handlers.
            int iIndex = xTool.getDynamicIndex(v.getId());
            if (iIndex < 0) {
                return false;
            }
            if (iIndex >= mTransBagData.size()) {
                return false;
            }
            // A row opens when a tap ends on it. Earlier events of the gesture are only taken, and
            // a touch that scrolls the list ends in ACTION_CANCEL instead.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            mTxtNumView.setError(null);
            mTxtFNumView.setError(null);
            // bSelf is true when the record arrived with a non-empty cChoose. Only records without
            // it ask for confirmation first, and the others open at once.
            moBag = mTransBagData.get(iIndex);
            //查看Self的
            mbNotDo = !moBag.bSelf;

            // The positive button clears mbNotDo and opens the bag, while the negative button only
            // closes the dialog. Because mbNotDo stays true while the dialog is open, the block
            // below is skipped for this touch.
            if (mbNotDo) {
                mbAlert = true;
                AlertDialog.Builder bb = new AlertDialog.Builder(this);
                bb.setPositiveButton("是,验配!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mbNotDo = false;
                        dialog.dismiss();
                        DoQueryChoose();
                        mbAlert = false;
                    }
                });
                bb.setNegativeButton("否,取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mbAlert = false;
                    }
                }).create();
                bb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mbAlert = false;
                    }
                });
                bb.setMessage("立即进行验配吗？");
                bb.show();
            }
            if (!mbNotDo) {
                mbAlert = false;
                DoQueryChoose();
            }
        }
        return true;
    }
    public void DoQueryChoose() {
        // Records with no positive ibID are not opened. No bag is loaded until the query answers
        // and sets miID with the bag's items, so a failed query leaves no other bag's items to check.
        if(moBag.iBiid>0){
            // Loads the record's number into the bag field, empties the item field and queries the
            // bag as if its number had been typed.
            mTxtNumView.setText(moBag.sNum);
            mTxtFNumView.setText("");
            miID=0;
            TryConfirm();
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves the task behind others and keeps the activity alive instead of finishing it,
        // so only DoBack closes the screen.
        moveTaskToBack(true);
    }

    public void DoScan(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Only one-dimensional barcodes are decoded, using camera 0 and ScanActivity as the
        // capture screen. The result comes back through onActivityResult.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("扫描条形码");
        integrator.setCameraId(0);  // Use a specific camera of the device
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.initiateScan();
    }

    public void DoBack(View v) {
        // Pending requests are cancelled, so their replies can't show a dialog on the closed screen.
        if (mQueryBagTask != null) {
            mQueryBagTask.cancel(false);
        }
        if (mQueryBagListTask != null) {
            mQueryBagListTask.cancel(false);
        }
        if (mChooseETask != null) {
            mChooseETask.cancel(false);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode>1) {
            // parseActivityResult returns null for any request that is not its scan, such as the
            // picture view started with code 112, so those results stop at the null check.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                String s = result.getContents();
                if (s == null) {
                    Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
                } else {
                    // Scans shorter than 6 chars are dropped without a message. With no bag
                    // loaded, the code is taken as a bag number and starts the bag query. With a
                    // bag loaded, it is checked as an item.
                    if(s.length()>=6){
                        if(miID==0) {
                            mTxtNumView.setText(s);
                            TryConfirm();
                        }else{
                            mTxtFNumView.setText(s);
                            TryCheck();
                        }
                    }
                }
            }
        }
    }

    //动态设定的焦点
    public void setDefaultFocus() {
        // The view work is handed from a new thread back to the UI thread, so it is posted to the
        // message queue and runs after the current key event or callback has returned, not inside
        // it. For example, on Enter in the bag field, the clear and focus happen only after onKey
        // has returned true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDefaultView.setError(null);
                        mDefaultView.setText("");
                        mDefaultView.setFocusable(true);
                        mDefaultView.requestFocus();
                        mDefaultView.setSelection(0);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    public void TryClear(){
        // Does nothing while a bag query is pending. Otherwise it drops the table, sets miID to 0,
        // and returns both fields and the focus to the empty bag state.
        if(mQueryBagTask==null) {
            mDetailLayout.removeAllViews();
            miID=0;
            mTxtNumView.setError(null);
            mTxtFNumView.setError(null);
            mTxtNumView.setText("");
            mTxtFNumView.setText("");
            mDefaultView=mTxtNumView;
            setDefaultFocus();
        }
    }
    public void DoClear(View v) {
        TryClear();
    }
    public void DoConfirm(View v) {
        TryConfirm();
    }
    public void DoQuery(View v) {
        TryQuery();
    }
    public void DoCheck(View v) {
        TryCheck();
    }

    private void TryCheck(){
        // Same check as Enter in the item field, used by the check button and by camera scans, but
        // without the 6-char minimum.
        if(miID>0) {
            mTxtFNumView.setError(null);
            String cFNum = mTxtFNumView.getText().toString();
            if(mBagCheck.SetTransCheck(cFNum,1)>=0){
                MainActivity.getDefault().TrySoundWav(xData.SysWav.notify);
                UpdateDetailView();
            }else{
                MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                String sMess="单号：[";
                sMess+=cFNum;
                sMess+="]错！";
                Toast.makeText(TransCheckActivity.this, sMess, Toast.LENGTH_LONG).show();
                mTxtFNumView.setText("");
            }
        }
    }

    private void TryConfirm(){
        // At most one bag query runs at a time, and a request made while one is pending is
        // dropped, not queued.
        if (mQueryBagTask != null) {
            return;
        }
        // The old table goes at once, so the screen stays empty until the reply arrives. An empty
        // bag field only refocuses that field and sends nothing.
        mDetailLayout.removeAllViews();
        mTxtNumView.setError(null);
        String cNum= mTxtNumView.getText().toString();
        boolean cancel=false;
        if(cNum.length()<1){
            mDefaultView=mTxtNumView;
            cancel=true;
        }
        if(cancel){
            setDefaultFocus();
        }else{
            xTool.HideInputForm(TransCheckActivity.this);
            mQueryBagTask = new QueryBagTask(cNum);
            mQueryBagTask.execute((Void) null);
        }
    }
    private void TryQuery(){
        if (mQueryBagListTask != null) {
            return;
        }
        // The list replaces the detail view, and a second list request made while one is pending
        // is dropped.
        mDetailLayout.removeAllViews();
        mQueryBagListTask=new QueryBagListTask();
        mQueryBagListTask.execute((Void) null);
    }
    private void TryChooseE(){
        if (mChooseETask != null) {
            return;
        }
        // Sends completion only for a loaded bag. UpdateDetailView calls this when every item of
        // the bag is checked.
        if(miID>0) {
            mChooseETask = new ChooseETask();
            mChooseETask.execute((Void) null);
        }
    }
    public class ChooseETask extends AsyncTask<Void, Void, JSONObject> {
        ChooseETask() {
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Built on the background thread: a header made of the call name, a UTC timestamp, a
            // fresh GUID, the account and the key, followed by ibID from miID, posted to the PDA
            // API.
            String cGuid=xTool.getGUID();
            int iTimeStamp=xTool.getTimeStampUTC();
            String s=xTool.MadeJsonHead("pdaTransBagChooseE", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            String s1=xTool.MadeJsonInt("ibID",miID,false);

            mDebug=s+s1+"}";
            JSONParser jParser = new JSONParser();

            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // The slot is freed before the reply is read, so a new completion request can start
            // whatever the reply holds.
            mChooseETask = null;

            try {

                // A null result from the post becomes a JSONException, so a failed connection and
                // a malformed reply take the same path of stop sound, toast and dialog.
                if (jsonObject == null) {
                    throw new JSONException(
                            "no data available");
                }

                int iRet=jsonObject.getInt("ReturnValue");
                // A ReturnValue of 0 or less is a refusal by the server, and its cMess, passed
                // through xData.parseMess, is shown in a toast.
                if(iRet<=0){
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);

                    String sMess=xData.parseMess(jsonObject.getString("cMess"));
                    Toast.makeText(TransCheckActivity.this, sMess, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(TransCheckActivity.this, "拣货完成!", Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(TransCheckActivity.this, "服务器连接异常:"+e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(TransCheckActivity.this);
                builder.setTitle("服务器通信异常！知道了？");
                builder.setMessage("服务器通信异常:"+e.getMessage());
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                            }
                        });
                builder.show();
            }
        }

        @Override
        protected void onCancelled() {
            mChooseETask = null;
        }
    }
    public class QueryBagListTask extends AsyncTask<Void, Void, JSONObject> {
        QueryBagListTask() {
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid=xTool.getGUID();
            int iTimeStamp=xTool.getTimeStampUTC();
            String s=xTool.MadeJsonHead("pdaTransBagList", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            // Asks for page 1 only, with up to 30 records and the filters nqAuded=1, nqReceived=1,
            // bqChoose=true and bqDone=false.
            String s1=xTool.MadeJsonInt("iPage",1,true);
            String s2=xTool.MadeJsonInt("iPagePer",30,true);
            String s3=xTool.MadeJsonInt("nqAuded",1,true);
            String s4=xTool.MadeJsonInt("nqReceived",1,true);
            String s5=xTool.MadeJsonBool("bqChoose",true,true);
            String s6=xTool.MadeJsonBool("bqDone",false,false);

            mDebug=s+s1+s2+s3+s4+s5+s6+"}";
            JSONParser jParser = new JSONParser();

            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            mQueryBagListTask = null;

            try {

                if (jsonObject == null) {
                    throw new JSONException(
                            "no data available");
                }

                int iRet=jsonObject.getInt("ReturnValue");
                if(iRet<=0){
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);

                    String sMess=xData.parseMess(jsonObject.getString("cMess"));
                    Toast.makeText(TransCheckActivity.this, sMess, Toast.LENGTH_LONG).show();
                }else{

                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    // On success, the list replaces both the screen and mTransBagData. Record i
                    // gets the view id getDynamicId(i), which onTouch maps back to i. For example,
                    // 3 records give a '查询结果:3' heading and, for each record, a touchable number
                    // row followed by a details block.
                    JSONArray RecList=jsonObject.getJSONArray("RecList");
                    mDetailLayout.removeAllViews();
                    mTransBagData.clear();
                    String ss="查询结果:";
                    ss+=Integer.toString(RecList.length());

                    TextView textView1 = new TextView(TransCheckActivity.this);
                    ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    textView1.setLayoutParams(params1);
                    textView1.setText(ss);
                    textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    mDetailLayout.addView(textView1);

                    for(int i = 0; i < RecList.length() ; i++){
                        JSONObject cs= RecList.getJSONObject(i);
                        String sChoose=cs.getString("cChoose");

                        TransBagData o=new TransBagData();
                        o.iViewID=xTool.getDynamicId(i);
                        o.iBiid=cs.getInt("ibID");
                        o.sNum=cs.getString("cNum");
                        // A non-empty cChoose marks the record bSelf, and further down it adds a
                        // red 拣货 line with that value and dChooseb.
                        if(sChoose.length()>=1) {
                            o.bSelf = true;
                        }
                        mTransBagData.add(o);

                        LinearLayout linear=new LinearLayout(TransCheckActivity.this);
                        LinearLayout.LayoutParams tps = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        tps.topMargin=5;
                        tps.bottomMargin=1;
                        tps.rightMargin=2;
                        tps.leftMargin=2;
                        linear.setLayoutParams(tps);
                        linear.setId(o.iViewID);
                        linear.setOrientation(LinearLayout.VERTICAL);
                        linear.setOnTouchListener(TransCheckActivity.this);

                        ss="\n单号:";
                        ss+=cs.getString("cNum");
                        ss+=",";
                        // The number row shows cNum followed by the iItem count.
                        ss+=Integer.toString(cs.getInt("iItem"));
                        ss+="件";
                        TextView textView = new TextView(TransCheckActivity.this);
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView.setLayoutParams(params);
                        textView.setText(ss);
                        textView.setTextColor(getResources().getColor(R.color.blue));
                        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        linear.addView(textView);
                        mDetailLayout.addView(linear);

                        LinearLayout linear1=new LinearLayout(TransCheckActivity.this);
                        tps.topMargin=1;
                        tps.bottomMargin=5;
                        tps.rightMargin=2;
                        tps.leftMargin=2;
                        linear1.setLayoutParams(tps);
                        linear1.setOrientation(LinearLayout.VERTICAL);
                        linear1.setOnTouchListener(TransCheckActivity.this);

                        if(sChoose.length()>=1) {
                            ss="拣货:";
                            ss+=sChoose;
                            ss+=",";
                            ss+=cs.getString("dChooseb");

                            TextView textView2 = new TextView(TransCheckActivity.this);
                            ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            textView2.setLayoutParams(params2);
                            textView2.setText(ss);
                            textView2.setTextColor(getResources().getColor(R.color.red));
                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            linear1.addView(textView2);

                        }

                        // Every record must carry these fields, because getString throws
                        // JSONException for a missing key. That ends the loop and leaves the rows
                        // and records built so far in place, with the error dialog on top.
                        ss="日期:";
                        ss+=cs.getString("dDate");

                        ss+="\n物品:";
                        ss+=cs.getString("cGoods");

                        ss+="\n渠道:";
                        ss+=cs.getString("cEmsKind");

                        ss+="\n目的地:";
                        ss+=cs.getString("cDes");

                        ss+="\n客户:";
                        ss+=cs.getString("cUnitName");

                        ss+="\n标签:";
                        ss+=cs.getString("cMark");

                        ss+="\n备注:";
                        ss+=cs.getString("cMemo");

                        TextView textView2 = new TextView(TransCheckActivity.this);
                        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView2.setLayoutParams(params2);
                        textView2.setText(ss);
                        textView2.setTextColor(getResources().getColor(R.color.black));
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        linear1.addView(textView2);

                        mDetailLayout.addView(linear1);
                    }
                }

            } catch (JSONException e) {
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(TransCheckActivity.this, "服务器连接异常:"+e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(TransCheckActivity.this);
                builder.setTitle("服务器通信异常！知道了？");
                builder.setMessage("服务器通信异常:"+e.getMessage());
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                            }
                        });
                builder.show();

            }
        }

        @Override
        protected void onCancelled() {
            mQueryBagListTask = null;
        }
    }
    public class QueryBagTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mcNum;
        /**
         * Runs on the UI thread before execute, so mLastNum holds the number of the query about to
         * be sent.
         */
        QueryBagTask(String cNum) {
            mcNum=cNum;
            mLastNum=mcNum;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String cGuid=xTool.getGUID();
            int iTimeStamp=xTool.getTimeStampUTC();
            String s=xTool.MadeJsonHead("pdaTransBagData4Chk", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
            // Sends the bag number as cqNum under the call pdaTransBagData4Chk.
            String s1=xTool.MadeJsonStrEx("cqNum",mcNum, false);

            mDebug=s+s1+"}";
            JSONParser jParser = new JSONParser();

            return jParser.getJSONFromPost(xData.getPdaApi(), mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            mQueryBagTask = null;

            try {

                if (jsonObject == null) {
                    throw new JSONException(
                            "no data available");
                }

                int iRet=jsonObject.getInt("ReturnValue");
                if(iRet<=0){
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);

                    String sMess=xData.parseMess(jsonObject.getString("cMess"));
                    Toast.makeText(TransCheckActivity.this, sMess, Toast.LENGTH_LONG).show();
                }else{

                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    JSONArray RecList=jsonObject.getJSONArray("RecList");
                    // A successful reply loads the bag: miID comes from ibID, the header goes into
                    // mBagCheck with the queried number, and each RecList entry adds an item with
                    // its number, shelf, id and position. miID is set before the items are read,
                    // so a JSONException in an entry leaves miID set with only the items read so
                    // far added.
                    miID=jsonObject.getInt("ibID");
                    mBagCheck.SetBase(miID,mcNum,"",jsonObject.getString("cAccount"),jsonObject.getString("cUnitName"));
                    if(RecList.length()>0) {
                        for (int i = 0; i < RecList.length(); i++) {
                            JSONObject cs = RecList.getJSONObject(i);
                            mBagCheck.AddTransItem(cs.getString("cxNum"), cs.getString("cxShelf"), cs.getInt("ixID"),cs.getInt("ixPos"));
                        }
                    }
                    // The redraw moves the focus to the item field, ready for item scans.
                    UpdateDetailView();

                }
            } catch (JSONException e) {
                MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
                Toast.makeText(TransCheckActivity.this, "服务器连接异常:"+e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(TransCheckActivity.this);
                builder.setTitle("服务器通信异常！知道了？");
                builder.setMessage("服务器通信异常:"+e.getMessage());
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                            }
                        });
                builder.show();

            }
        }

        @Override
        protected void onCancelled() {
            mQueryBagTask = null;
        }
    }
    public void UpdateDetailView(){
        // Rebuilds the whole detail area from mBagCheck on each call. With miID at 0, it leaves
        // the area empty and the focus unchanged.
        mDetailLayout.removeAllViews();
        if(miID>0){
            LinearLayout linear=new LinearLayout(TransCheckActivity.this);

            LinearLayout.LayoutParams tps = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tps.topMargin=5;
            tps.bottomMargin=5;
            tps.rightMargin=2;
            tps.leftMargin=2;
            linear.setLayoutParams(tps);
            linear.setOrientation(LinearLayout.VERTICAL);
            // The header reads the bag number with its id, then the customer name with its
            // account.
            String ss="单号:";
            ss+=mBagCheck.sNum;
            ss+="[ID:";
            ss+=Integer.toString(mBagCheck.iBiid);
            ss+="]\n客户:";
            ss+=mBagCheck.sUnitName;
            ss+="[";
            ss+=mBagCheck.sAccount;
            ss+="]";

            TextView textView1 = new TextView(TransCheckActivity.this);
            ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView1.setLayoutParams(params1);
            textView1.setText(ss);
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textView1.setTextColor(getResources().getColor(R.color.inkblue));
            linear.addView(textView1);
            mDetailLayout.addView(linear);

            TableLayout tablelayout = new TableLayout(TransCheckActivity.this);
            LinearLayout.LayoutParams tpst = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tpst.topMargin=10;
            tpst.bottomMargin=10;
            tpst.rightMargin=10;
            tpst.leftMargin=10;
            tablelayout.setLayoutParams(tpst);
            tablelayout.setStretchAllColumns(true);

            // The column heading row: the shelf column is 100 px wide and the number column 150
            // px.
            TableRow tableRow = new TableRow(TransCheckActivity.this);

            TextView textView = new TextView(TransCheckActivity.this);
            textView.setText("架位");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            textView.setWidth(100);
            textView.setTextColor(this.getResources().getColor(R.color.black));
            tableRow.addView(textView);

            textView = new TextView(TransCheckActivity.this);
            textView.setText("来自单号");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            textView.setWidth(150);
            textView.setTextColor(this.getResources().getColor(R.color.black));

            tableRow.addView(textView);
            textView = new TextView(TransCheckActivity.this);
            textView.setText("扫");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            textView.setTextColor(this.getResources().getColor(R.color.black));
            tableRow.addView(textView);
            tablelayout.addView(tableRow);

            int iOk=0;
            // One row per item, green once its aiCheck is above 0 and blue otherwise. iOk counts
            // the green rows.
            for(int i=0;i<mBagCheck.asFNum.size();i++) {
                tableRow = new TableRow(TransCheckActivity.this);
                int iColor;
                if (mBagCheck.aiCheck.get(i)>0) {
                    iColor = getResources().getColor(R.color.green);
                } else {
                    iColor = getResources().getColor(R.color.blue);
                }
                textView = new TextView(TransCheckActivity.this);
                textView.setText(mBagCheck.asShelf.get(i));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                textView.setTextColor(iColor);
                tableRow.addView(textView);

                textView = new TextView(TransCheckActivity.this);
                ss=mBagCheck.asFNum.get(i);
                // A positive aiPos appends '+图' here, and further down it makes the row open the
                // item's picture when tapped.
                if(mBagCheck.aiPos.get(i)>0){
                        ss+="+图";

                }
                textView.setText(ss);
                float fSize=17;
                // Texts over 15 chars drop from 17sp to 14sp. For example, a 13-char number with
                // '+图' is 15 chars and stays at 17sp, while a 14-char number becomes 16 chars and
                // shrinks.
                if(ss.length()>15){
                    fSize=14;
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fSize);
                textView.setTextColor(iColor);
                tableRow.addView(textView);

                textView = new TextView(TransCheckActivity.this);
                if (mBagCheck.aiCheck.get(i)>0) {
                    ss="√";
                    iOk+=1;
                }else{
                    ss=" ";
                }
                textView.setText(ss);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                textView.setTextColor(iColor);
                tableRow.addView(textView);

                // The row id encodes index i, so the click handler can find its item after the
                // loop has ended.
                tableRow.setId(xTool.getDynamicId(i));
                if(mBagCheck.aiPos.get(i)>0) {
                    tableRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int iIndex = xTool.getDynamicIndex(v.getId());
                            if (iIndex < 0 || iIndex >= mBagCheck.aiID.size())
                                return;
                            // Opens PicViewActivity with picture type 3, the item's aiID, position
                            // 1 and a caption made of the item number and its shelf.
                            Intent it = new Intent(TransCheckActivity.this, PicViewActivity.class);
                            it.putExtra("nPicType", 3);
                            it.putExtra("iID", mBagCheck.aiID.get(iIndex));
                            it.putExtra("nPos", 1);
                            it.putExtra("bqGreat", true);
                            String mess = "单号:" + mBagCheck.asFNum.get(iIndex) + ";架位:" + mBagCheck.asShelf.get(iIndex);
                            it.putExtra("cMess", mess);
                            startActivityForResult(it, 112);
                        }
                    });
                }

                tablelayout.addView(tableRow);
            }

            mDetailLayout.addView(tablelayout);

            // The tally appears only once at least one item is checked. For example, 5 items with
            // 2 checked show '已配验:2/5', and at 5/5 the completion request is sent. A bag with no
            // items shows no tally and sends nothing.
            if(iOk>0){
                linear=new LinearLayout(TransCheckActivity.this);
                // Reuses the header's layout params, so the tally gets the same margins of 5, 5, 2
                // and 2.
                linear.setLayoutParams(tps);
                linear.setOrientation(LinearLayout.VERTICAL);
                ss="已配验:";
                ss+=Integer.toString(iOk);
                ss+="/";
                ss+=Integer.toString(mBagCheck.asFNum.size());

                textView1 = new TextView(TransCheckActivity.this);

                params1 = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textView1.setLayoutParams(params1);
                textView1.setText(ss);
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                int iColor=getResources().getColor(R.color.red);
                textView1.setTextColor(iColor);
                linear.addView(textView1);
                mDetailLayout.addView(linear);
                if(iOk==mBagCheck.asFNum.size()){
                    TryChooseE();
                }
            }
            // The item field becomes the default, so later clears, refocuses and short-input
            // resets go there.
            mDefaultView=mTxtFNumView;
            setDefaultFocus();
        }
    }
}
