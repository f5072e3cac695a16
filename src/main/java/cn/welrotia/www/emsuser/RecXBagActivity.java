/*
 * Screen for adding items to a bag one number at a time and then sealing it. TryConfirm is reached
 * from the confirm button, a focus change or a camera scan; it checks the two fields and starts
 * RecXBagTask, which posts the item to the PDA API. The first successful add stores the server's
 * bag id in mixID, and after that each add sends only that id and DoPack can start RecPackTask to
 * seal the bag. At most one of the two tasks runs at a time: every entry point returns while
 * either task field is non-null, and each task clears its own field when it ends.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class RecXBagActivity extends Activity implements View.OnFocusChangeListener {
    /**
     * Holds the body of the last request built by either task.
     */
    public String mDebug = "@";
    public int miQueryType = 0;

    /**
     * Non-null while its request is in flight; TryConfirm, DoPack and TryClear do nothing while
     * either task field is set.
     */
    private RecXBagTask mRecXBagTask = null;
    private RecPackTask mRecPackTask = null;
    public EditText mDefaultView;

    public static final String QREC_NUM_TYPE = "QREC_NUM_TYPEI";
    public TextView mItemView;
    public TextView mMessView;
    public EditText mTxtNumView;
    public EditText mTxtXNoView;
    public Button mBtnScan;
    public Button mBtnPack;
    public RadioGroup mRgNumType;
    public Intent mIt;
    /**
     * Server id of the bag being filled. It stays 0 until the first add succeeds or the server
     * answers -24 with a bag, and TryClear sets it back to 0.
     */
    public int mixID = 0;
    public String msCurxNo = "";
    /**
     * Item count shown in mItemView; DoPack needs at least 1.
     */
    public int miRecs = 0;
    /**
     * Set by TryConfirm's lookup while no bag is open; RecXBagTask reads its fields for the first
     * add.
     */
    public BagInfo mBagInfo = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec_xbag);

        mItemView = findViewById(R.id.txt_item);
        mMessView = findViewById(R.id.txt_mess);
        mTxtNumView = findViewById(R.id.edt_num);  // 票号
        mTxtXNoView = findViewById(R.id.edt_xno);
        mBtnScan = findViewById(R.id.btn_scan);
        mBtnPack = findViewById(R.id.btn_pack);

        mTxtNumView.setOnFocusChangeListener(this);
        mTxtXNoView.setOnFocusChangeListener(this);

        mRgNumType = findViewById(R.id.rg_numtype);
        mRgNumType.check(R.id.rdo_numx);
        // Restores the number type saved by DoBack: 0 selects rdo_numx and 1 selects rdo_nox. Any
        // other value keeps the rdo_numx set just above.
        int ii = PrefsMgr.getInteger(this,QREC_NUM_TYPE);
        if(ii>=0) {
            if(ii==0)
                mRgNumType.check(R.id.rdo_numx);
            else if(1==ii)
                mRgNumType.check(R.id.rdo_nox);
        }

        xView.setPicViewFocusChanged(findViewById(R.id.btn_close));

        mDefaultView = mTxtXNoView;

        if(xData.getHasScanner()) {
            mBtnScan.setVisibility(View.GONE);
        }
        mIt = getIntent();
        // Starts from an empty form with no bag open.
        TryClear();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Leaving the number or bag field with 6 or more characters in the number field confirms it
        // automatically. This is the same length threshold used for camera scan results.
        if(!hasFocus) {
            if(v.getId() == R.id.edt_num || v.getId()==R.id.edt_xno) {
                String cNum = mTxtNumView.getText().toString();
                if(cNum.length()>=6) {
                    TryConfirm(); // 有输入，自动验证
                }
            }
        }
    }

    public void setDefaultFocus() {
        // Clears the error and text of mDefaultView and focuses it. The work is posted to the UI
        // thread from a new thread, so it runs after the current UI callback has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(  new Runnable() {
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

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing; only DoBack closes the
        // screen and saves the number type.
        this.moveTaskToBack(true);
    }

    public void DoScan(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Accepts only one-dimensional barcode formats; the result comes back through
        // onActivityResult.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("扫描条形码");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.initiateScan();
    }

    public void DoBack(View view) {
        // Saves 1 when rdo_nox is checked and 0 otherwise, for onCreate to restore next time.
        int ii = 0;
        if(R.id.rdo_nox == mRgNumType.getCheckedRadioButtonId())
            ii=1;
        PrefsMgr.setInteger(this,QREC_NUM_TYPE,ii);
        finish();
    }

    public void TryClear() {
        if (mRecXBagTask != null || mRecPackTask != null) {  // 有任务在处理，不改变
            return;
        }
        // Drops the open bag: with mixID back at 0, the next confirm must look the bag number up
        // again and send the full bag details.
        miRecs = 0;
        mixID = 0;
        msCurxNo = "";
        mBagInfo = null;
        mTxtNumView.setError(null);
        mTxtXNoView.setError(null);
        mTxtNumView.setText("");
        mTxtXNoView.setText("");
        mMessView.setText("");
        mItemView.setText("0件");
        mBtnPack.setVisibility(View.GONE);
    }

    public void DoClear(View view) {
        TryClear();
    }

    /**
     * Seals the open bag. It is ignored unless a bag is open (mixID > 0), holds at least one item,
     * and no task is running.
     */
    public void DoPack(View view) {
        // 内部发送任务，要处理任务返回
        if (mRecXBagTask != null || mRecPackTask != null || mixID<=0 || miRecs<1) {  // 有任务在处理，不接受新任务
            return;
        }
        xTool.HideInputForm(this);
        mRecPackTask = new RecPackTask();
        mRecPackTask.execute((Void) null);
    }
    public void DoConfirm(View view) {
        TryConfirm();
    }
    private void TryConfirm() {
        if (mRecXBagTask != null || mRecPackTask != null) {  // 有任务在处理，不接受新任务
            return;
        }

        // Reset errors.
        mTxtNumView.setError(null);
        mTxtXNoView.setError(null);

        String cNum = mTxtNumView.getText().toString();
        String cXNo = mTxtXNoView.getText().toString();

        // 1 when rdo_nox is checked; RecXBagTask sends it as bNo.
        int iNumType = 0;
        if(R.id.rdo_nox == mRgNumType.getCheckedRadioButtonId())
            iNumType=1;
        boolean cancel = false;
        // The number is checked first, then a bag number of at least 4 characters; the first
        // failure chooses which field setDefaultFocus clears and focuses.
        if (cNum.length()<1) {
            mDefaultView = mTxtNumView;
            cancel = true;
        } else  if (cXNo.length() < 4) {
            mDefaultView = mTxtXNoView;
            cancel = true;
        }


        // 是已定义过的合法名
        if(mixID<=0 && cXNo.length() >= 4) {
            // This runs even when the number check has already failed, so an unknown bag changes
            // the focus target. With an empty number and an undefined bag AB12, the bag field is
            // cleared instead of the number field. Once a bag is open, the bag field is only
            // checked for length.
            mBagInfo =xData.getBag(cXNo);
            if (mBagInfo == null) {
                Toast.makeText(this, "袋号不符合定义!", Toast.LENGTH_SHORT).show();
                mDefaultView = mTxtXNoView;
                cancel = true;
            }
        }

        if(cancel) {
            // Focus the first field with an error.
            setDefaultFocus();
        } else {
            xTool.HideInputForm(this);
            // Getting here with mixID <= 0 means the lookup above succeeded, so mBagInfo is
            // non-null for the task's first-add branch.
            mRecXBagTask = new RecXBagTask(cNum,cXNo,iNumType);
            mRecXBagTask.execute((Void) null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 0 and 1 are ignored; parseActivityResult returns null for results that are
        // not a scan.
        if (requestCode > 1) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
            if(result != null) {
                String s = result.getContents();
                if(s==null)
                    Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
                else if(s.length()>=6) {
                    mTxtNumView.setText(s);
                    TryConfirm();
                }
            }
        }
    }

    /**
     * Seals the open bag by posting pdaXBag_Pack with mixID.
     */
    public class RecPackTask extends AsyncTask<Void, Void, JSONObject> {

        RecPackTask() {   }

        @Override
        protected JSONObject doInBackground(Void... params) {  // 不要改界面数据
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();
            String s = xTool.MadeJsonHead("pdaXBag_Pack",iTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());

            // The final field passes false, and the closing brace is appended after it.
            s += xTool.MadeJsonInt("ixID",mixID,false);
            mDebug = s + "}";
            return new JSONParser().getJSONFromPost(xData.getPdaApi(),mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            // The field is cleared before TryClear below so that this task does not block
            // TryClear.
            mRecPackTask = null;
            try {
                if(jsonObject==null) {
                    // A missing response is handled like a malformed one: a toast is shown and the
                    // screen closes.
                    throw new JSONException("no data available");
                }
                int iRet = jsonObject.getInt("ReturnValue");
                if(iRet<=0) {  // 失败
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess = jsonObject.getString("cMess");
                    Toast.makeText(RecXBagActivity.this, sMess, Toast.LENGTH_SHORT).show();
                    mMessView.setText(sMess);
                    mDefaultView = mTxtNumView;
                    setDefaultFocus() ;
                } else {  // 成功
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    TryClear(); // 清空所有， 有任务在处理的不清除
                    String ss = "封袋成功!";
                    ss += "\n请继续...";
                    mMessView.setText(ss);

                    // After sealing, focus returns to the bag field for the next bag.
                    mDefaultView = mTxtXNoView;
                    setDefaultFocus() ;
                }
            } catch ( JSONException e) {
                Toast.makeText(RecXBagActivity.this, "服务器连接异常:"+e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                finish(); // 服务器出错，退出
            }
        }

        @Override
        protected void onCancelled() {
            mRecPackTask = null;
        }
    }

    /**
     * Adds one number to the bag. It keeps the field values from confirm time, but reads mixID and
     * mBagInfo when it runs.
     */
    public class RecXBagTask extends AsyncTask<Void, Void, JSONObject> {

        private final String mcNum;
        private final String mcXNo;
        private final int mnNumType;

        RecXBagTask(String cNum, String cXNo, int nNumType) {
            mcNum = cNum;
            mcXNo = cXNo;
            mnNumType = nNumType;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {  // 不要改界面数据
            String cGuid = xTool.getGUID();
            int iTimeStamp = xTool.getTimeStampUTC();

            StringBuilder sb = new StringBuilder();

            sb.append(xTool.MadeJsonHead("pdaXBag_ItemAdd",iTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey()));
            // With a bag open, only its id is sent; for a first add, the bag number and every
            // descriptor from mBagInfo are sent instead.
            if(mixID>0)  // 己开始封袋
                sb.append(xTool.MadeJsonInt("ixID",mixID,true));
            else {  // 首次封袋
                sb.append(xTool.MadeJsonStrEx("cxNo",mcXNo,true));
                sb.append(xTool.MadeJsonStrEx("cFrom",mBagInfo.msFrom,true));
                sb.append(xTool.MadeJsonStrEx("cDes",mBagInfo.msDes,true));
                sb.append(xTool.MadeJsonStrEx("cMark",mBagInfo.msMark,true));
                sb.append(xTool.MadeJsonStrEx("cBy1",mBagInfo.msBy1,true));
                sb.append(xTool.MadeJsonStrEx("cBy2",mBagInfo.msBy2,true));
                sb.append(xTool.MadeJsonStrEx("cBy3",mBagInfo.msBy3,true));
                sb.append(xTool.MadeJsonStrEx("cBy4",mBagInfo.msBy4,true));
                sb.append(xTool.MadeJsonStrEx("cBy5",mBagInfo.msBy5,true));
                sb.append(xTool.MadeJsonStrEx("cStation",mBagInfo.msStation,true));
                sb.append(xTool.MadeJsonStrEx("cStationd",mBagInfo.msStationd,true));
                sb.append(xTool.MadeJsonStrEx("cTransNote",mBagInfo.msNote,true));
                sb.append(xTool.MadeJsonStrEx("cMemo",mBagInfo.msMemo,true));
            }

            // These flags come from xData settings and are sent with every add.
            sb.append(xTool.MadeJsonBool("bOneceAll",xData.mbxBagOnceAll,true));
            sb.append(xTool.MadeJsonBool("bCredit",xData.mbxBagCredit,true));
            sb.append(xTool.MadeJsonBool("bUniRName",xData.mbxBagRName,true));
            sb.append(xTool.MadeJsonBool("bUniRPhone",xData.mbxBagRPhone,true));
            sb.append(xTool.MadeJsonBool("bNo",1==mnNumType,true));
            sb.append(xTool.MadeJsonStrEx("cNum",mcNum,false));
            sb.append("}");

            mDebug = sb.toString();
            return new JSONParser().getJSONFromPost(xData.getPdaApi(),mDebug);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {
            mRecXBagTask = null;
            try {
                if(jsonObject==null) {
                    throw new JSONException("no data available");
                }
                int iRet = jsonObject.getInt("ReturnValue");
                if(iRet<=0) {  // 失败
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
                    String sMess =xData.parseMess(jsonObject.getString("cMess"));
                    Toast.makeText(RecXBagActivity.this, sMess, Toast.LENGTH_SHORT).show();
                    if(mixID<=0 && iRet == -24){ // 服务器仍返回袋信息，继续使用该袋
                        // Adopting the bag sets mixID, the count and the pack button as a success
                        // does, but the number field keeps its text.
                        mixID = jsonObject.getInt("ixID");
                        miRecs = jsonObject.getInt("iItem");
                        mItemView.setText(String.format("%d 件",miRecs));
                        msCurxNo = mcXNo;
                        mBtnPack.setVisibility(View.VISIBLE);
                    }
                    mMessView.setText(sMess);
                    mDefaultView = mTxtNumView;
                    setDefaultFocus() ;
                } else {  // 成功
                    MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
                    // A positive iItem from the server replaces the count; otherwise the count
                    // goes up by one, so iItem 0 with 3 items shown gives 4.
                    int ii = jsonObject.getInt("iItem");
                    if(ii>0)
                        miRecs = ii;
                    else
                        miRecs++;
                    mItemView.setText(String.format("%d 件",miRecs));
                    // Only the first successful add opens the bag locally.
                    if(mixID<=0) {
                        mixID = jsonObject.getInt("ixID");
                        msCurxNo = mcXNo;
                        mBtnPack.setVisibility(View.VISIBLE);
                    }
                    mTxtNumView.setText("");
                    String ss = "装袋成功";

                    // wPos must be present; if it is absent, getInt throws and the screen closes.
                    ss += "\n件序:"+Integer.toString(jsonObject.getInt("wPos"));
                    ss += "\n\n请继续...";
                    mMessView.setText(ss);

                    mDefaultView = mTxtNumView;
                    setDefaultFocus() ;
                }
            } catch ( JSONException e) {
                Toast.makeText(RecXBagActivity.this, "服务器连接异常:"+e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                finish(); // 服务器出错，退出
            }
        }

        @Override
        protected void onCancelled() {
            mRecXBagTask = null;
        }
    }
}
