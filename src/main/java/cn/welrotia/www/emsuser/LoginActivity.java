/*
 * Login screen. It restores the last account, password, host, wcid and SSL choice from PrefsMgr
 * and checks the form. It then writes the server URL and wcid into xData and runs UserLoginTask to
 * post a sUserLogin JSON request. On success it stores the user profile and a decoded key in xData
 * and saves the form to preferences. It then returns the log ID, timestamp and station to the
 * caller. Every exit uses result code 2, and failures carry iLogID 0.
 */
package cn.welrotia.www.emsuser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Fixed value that getMAC returns and the login request sends as cMAC.
     */
    public static final String MAC_UNKNOWN="020000000000";

    /**
     * Keys for PrefsMgr that remember the last form values between runs.
     */
    public  static final String LAST_AC = "LAST_AC";
    public  static final String LAST_PWD = "LAST_PWD";
    public  static final String LAST_HOST = "LAST_HOST";
    public  static final String LAST_WCID = "LAST_WCID";
    public  static final String LAST_SAVEPWD = "LAST_SAVEPWD";
    public  static final String LAST_IS_SSL = "LAST_IS_SSL";
    public String mDebug="@";
    /**
     * Non-null while a request is in flight, which makes TryConfirm return early. It is cleared on
     * reply, on task cancel and on dialog cancel.
     */
    private UserLoginTask mAuthTask = null;

    public Intent mIt;

    public EditText mTxtAccountView;
    public EditText mTxtPasswordView;
    public EditText mTxtHostView;
    public EditText mTxtWcidView;
    public TextView mMessView;
    public CheckBox mChkSavePwd;
    public CheckBox mChkIsSSL;

    /**
     * Counts down once per login the server rejects; at 0 the activity closes.
     */
    public int mTry=3;  //最多试3次


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mTxtAccountView= (EditText) findViewById(R.id.edt_account);
        mTxtPasswordView = (EditText) findViewById(R.id.edt_password);
        mTxtHostView = (EditText) findViewById(R.id.edt_host);
        mTxtWcidView = (EditText) findViewById(R.id.edt_wcid);
        mMessView = (TextView) findViewById(R.id.txt_mess);
        mChkSavePwd = (CheckBox) findViewById(R.id.chk_savepwd);
        mChkIsSSL = (CheckBox) findViewById(R.id.chk_isssl);


        // PrefsMgr.getString returns "" for a missing key, so on first run the equals calls below
        // do not meet null.
        String LastAc= PrefsMgr.getString(this, LAST_AC);
        String LastPwd= PrefsMgr.getString(this, LAST_PWD);
        String LastHost= PrefsMgr.getString(this, LAST_HOST);
        String LastWcid= PrefsMgr.getString(this, LAST_WCID);
        String LastSavePwd= PrefsMgr.getString(this, LAST_SAVEPWD);
        String LastIsSSL = PrefsMgr.getString(this, LAST_IS_SSL);

        // The save-password box is unchecked only when "0" was stored, and the SSL box is checked
        // only when "1" was stored; otherwise the layout defaults stand.
        if(LastSavePwd.equals("0")) mChkSavePwd.setChecked(false);
        if(LastIsSSL.equals("1")) mChkIsSSL.setChecked(true);

        boolean bHasAc=false;
        // Focus goes to the password when an account was remembered, otherwise to the account.
        if(LastAc!=null&&LastAc.length()>0) bHasAc=true;

        if(LastPwd!=null) mTxtPasswordView.setText(LastPwd);

        if(bHasAc)
        {
            mTxtAccountView.setText(LastAc);
            mTxtPasswordView.requestFocus();
        }
        else
        {
            mTxtAccountView.requestFocus();
        }
        if(LastHost!=null) mTxtHostView.setText(LastHost);

        if(LastWcid!=null) mTxtWcidView.setText(LastWcid);

        mIt = getIntent();
    }

    /**
     * Cancelling uses the same result code 2 as success, so the caller must tell them apart by
     * iLogID 0.
     */
    public void DoCancel(View v)
    {
        //取消登录

        Intent intent = new Intent();
        intent.putExtra("iLogID", 0);
        intent.putExtra("TimeStamp", 0);
        intent.putExtra("cStation", "");

        setResult(2, intent); //告知父Activity处理结果
        finish();
    }
    public void DoConfirm(View v)
    {
       TryConfirm();
    }

    private  void TryConfirm()
    {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mTxtAccountView.setError(null);
        mTxtPasswordView.setError(null);
        mTxtHostView.setError(null);
        mTxtWcidView.setError(null);

        // Store values at the time of the login attempt.
        String cAccount = mTxtAccountView.getText().toString();
        String cPassword = mTxtPasswordView.getText().toString();
        String cHost=mTxtHostView.getText().toString();
        String cWcid=mTxtWcidView.getText().toString();

        // Checks stop at the first failing field, so only one field gets focus. The host needs at
        // least 5 characters and the others at least 1.
        boolean cancel = false;
        View focusView = null;

        // Check the required fields.
        if (cAccount.length()<1) {
            focusView = mTxtAccountView;
            cancel = true;
        }
         else
        if ( cPassword.length()<1) {
            focusView = mTxtPasswordView;
            cancel = true;
        }
        else
        if ( cHost.length()<5) {
            focusView = mTxtHostView;
            cancel = true;
        }
        else
        if ( cWcid.length()<1) {
            focusView = mTxtWcidView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            //设置 网址
            String sPdaApi="http";

            // The URL is http or https by the checkbox, then "://", the host as typed and the
            // fixed DLL path.
            if(mChkIsSSL.isChecked()) sPdaApi+="s";

            sPdaApi+="://";

            sPdaApi+=cHost;

            sPdaApi+="/cgi-bin/EmsData.dll?DoPda";

            // These go into xData before the task starts because doInBackground reads the URL and
            // wcid back from xData, not from the form.
            xData.setPdaApi(sPdaApi);

            xData.setWcid(cWcid);

            mAuthTask = new UserLoginTask(cAccount,cPassword,cHost,cWcid);

            mAuthTask.execute((Void) null);


        }

    }

    public class UserLoginTask extends AsyncTask<Void, Void, JSONObject> {
        //登录
        private ProgressDialog progressDialog;
        /**
         * Set in doInBackground and reused in onPostExecute to decode the key and fill the result.
         * Reply handling therefore uses the same timestamp that was sent.
         */
        public int iTimeStamp=0;
        private final String mAccount;
        private final String mPassword;
        private final String mHost;
        private final String mWcid;

        @Override
        protected void onPreExecute(){
            // The negative button cancels the task, so onCancelled runs instead of onPostExecute.
            // A back-press cancel clears mAuthTask through the cancel listener.
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setTitle("正在登入...");
            progressDialog.setMessage("请稍候...");
            progressDialog.setCancelable(true);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消登入", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UserLoginTask.this.cancel(true);
                    progressDialog.dismiss();
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog){
                    mAuthTask=null;
                }
            });
            progressDialog.show();
        }

        UserLoginTask(String Account, String Password,String Host,String Wcid) {
            mAccount = Account;
            mPassword = Password;
            mHost=Host;
            mWcid=Wcid;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // 这里是异步线程

            //构建json字符串
            //--帧头---------------------------//

            String cGuid= xTool.getGUID();
            // This one timestamp feeds TimeStamp, cAppID and the hashed password together.
            iTimeStamp=xTool.getTimeStampUTC();

            String s="{\"RequestName\":\"sUserLogin\",\"TimeStamp\":";
            s+=Integer.toString(iTimeStamp);

            //--pda requs----//
            s+=",";
            //--WCID---------------------------------//
            String sValue = xData.getWcid();
            s+=xTool.MadeJsonStrEx("w",sValue,true);

            // Fixed client mark and version numbers sent with every login.
            sValue="PDA_1.6";
            s+=xTool.MadeJsonStr("cpcMark",sValue,true);

            sValue=getMAC();
            s+=xTool.MadeJsonStr("cMAC",sValue,true);

            s+=xTool.MadeJsonInt("wOSVer",1,true);

            s+=xTool.MadeJsonInt("iMisVer",600,true);

            s+=xTool.MadeJsonStr("cUniqueMsgID",cGuid,true);
            //--PDA: Applic+UserInfo-----------------------------------//
            sValue= xData.getAppName();
            s+=xTool.MadeJsonStr("cAppName",sValue,true);

            sValue=xTool.xMadeAppID(xData.getAppName(),cGuid,iTimeStamp);
            s+=xTool.MadeJsonStr("cAppID",sValue,true);

            sValue=mAccount;
            s+=xTool.MadeJsonStrEx("cUserAc",sValue,true);

            // The password is not sent as typed; xTool.MadeMD5 combines it with the account and
            // timestamp. cUserPwd is the last field, passed false, before the closing brace.
            sValue=xTool.MadeMD5(mAccount,mPassword,iTimeStamp,"");
            s+=xTool.MadeJsonStr("cUserPwd",sValue,false);

            s+="}";

            // A null reply is treated as a connection error in onPostExecute.
            return new JSONParser().getJSONFromPost(xData.getPdaApi(),s);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            // Cleared before anything else, so another attempt can start after this reply.
            mAuthTask = null;
            progressDialog.dismiss();
            try
            {
                if(jsonObject==null) throw new JSONException("no data available");


                int iRet = jsonObject.getInt("ReturnValue");

                if(iRet<=0) //失败
                {
                    String sMess= xData.parseMess(jsonObject.getString("cMess"));

                    Toast toast1= Toast.makeText(LoginActivity.this,sMess, Toast.LENGTH_LONG);
                    toast1.show();

                    // mTry starts at 3, so the third rejection brings it to 0 and finishes with
                    // iLogID 0. The focus change below still runs on the finishing activity.
                    mTry--;
                    if(mTry<=0) {
                        //让Activity知道结束原因

                        Intent intent = new Intent();
                        intent.putExtra("iLogID", 0);

                        setResult(2, intent); //告知父Activity处理结果
                        finish();

                    }
                    if(iRet==-2) //用户名不符
                    mTxtAccountView.requestFocus();
                    else
                        mTxtPasswordView.requestFocus();
                }
                else
                {
                    // Each getString throws JSONException if its key is missing. The catch then
                    // ends the activity with iLogID 0, even though the server accepted the login.
                    xData.setName(jsonObject.getString("cUserName"));
                    xData.setDepot(jsonObject.getString("cUserDepot"));
                    xData.setStation(jsonObject.getString("cStation"));
                    xData.setPid(jsonObject.getString("cUserPid"));
                    xData.setPhone(jsonObject.getString("cPhone"));
                    xData.setAddrFrom(jsonObject.getString("cAddrFrom"));
                    xData.setRight(jsonObject.getString("xRight"));
                    xData.setRighte(jsonObject.getString("xRighte"));
                    xData.setRighti(jsonObject.getString("xRighti"));
                    xData.setValiDate(jsonObject.getInt("iValiEmsUser"));
                    // The returned key is decoded with the MD5 of the same timestamp, a fixed
                    // marker and the typed password, so it only decodes for this request.
                    String PdaKey=jsonObject.getString("cPdaKey");
                    String ori=Integer.toString(iTimeStamp);
                    ori+="-&SimpleCheck&-";
                    ori+=mPassword;
                    xData.setAccount(mAccount);
                    xData.setPdaKey(xTool.xDecode(PdaKey,xTool.getMD5(ori)));

                    // Form values are saved only after a successful login. The password is kept
                    // only when the box is checked and is otherwise overwritten with "".
                    PrefsMgr.setString(LoginActivity.this,LAST_AC,mAccount);
                    if(mChkSavePwd.isChecked())
                    {
                        PrefsMgr.setString(LoginActivity.this,LAST_SAVEPWD,"1");
                        PrefsMgr.setString(LoginActivity.this,LAST_PWD,mPassword);
                    }
                    else
                    {
                        PrefsMgr.setString(LoginActivity.this,LAST_SAVEPWD,"0");
                        PrefsMgr.setString(LoginActivity.this,LAST_PWD,"");
                    }
                    PrefsMgr.setString(LoginActivity.this,LAST_HOST,mHost);
                    PrefsMgr.setString(LoginActivity.this,LAST_WCID,mWcid);

                    if(mChkIsSSL.isChecked())
                        PrefsMgr.setString(LoginActivity.this,LAST_IS_SSL,"1");
                    else
                    PrefsMgr.setString(LoginActivity.this,LAST_IS_SSL,"0");

                    //登录成功

                    Intent intent = new Intent();
                    // The caller tells success from failure by this ID, because the result code is
                    // always 2.
                    intent.putExtra("iLogID", jsonObject.getInt("iLogID"));
                    intent.putExtra("TimeStamp", iTimeStamp);
                    intent.putExtra("cStation", xData.getStation());

                    setResult(2, intent); //告知父Activity处理结果
                    finish();


                }

            }

            catch (JSONException e) {

                // Covers both a null reply and a missing or mistyped field. The activity closes
                // with iLogID 0 rather than allowing a retry.
                Toast toast1= Toast.makeText(LoginActivity.this,"服务器连接异常:"+e.getMessage(), Toast.LENGTH_LONG);
                toast1.show();

                e.printStackTrace();

                //让Activity知道结束原因
                Intent intent = new Intent();
                intent.putExtra("iLogID", 0);

                setResult(2, intent); //告知父Activity处理结果
                finish();
            }

        }

        @Override
        protected void onCancelled() {
            // Clearing the guard lets Confirm start a new attempt; the button handler has already
            // dismissed the dialog.
            mAuthTask = null;


        }
    }


    /**
     * Returns the fixed constant rather than reading a device address.
     */
    public String getMAC() {

        return MAC_UNKNOWN;
    }

}
