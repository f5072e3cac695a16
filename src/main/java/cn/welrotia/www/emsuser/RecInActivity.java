/*
 * Registers an arrival scan. The operator types or scans a number, reviews two sets of place and
 * info fields, and confirms. TryConfirm checks the input, reads the radio choices and starts a
 * RecInTask, which builds a JSON request in the background and posts it to the PDA API.
 * onPostExecute plays a sound, shows the outcome and refocuses the cleared number field. While a
 * request is in flight, mRecInTask stays non-null and blocks clearing and further confirms; the
 * radio choices are saved to preferences in DoBack and restored in onCreate.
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class RecInActivity extends Activity implements View.OnFocusChangeListener {

	/**
	 * Set by TryConfirm just before a task starts, and read by the task's background thread when
	 * it builds the request, unlike the values captured by the task's constructor.
	 */
	public	int mnTrackPos = 1;
	public	String	mDebug = "@";
	/**
	 * Set by TryConfirm and reset by onPostExecute or onCancelled; TryClear and TryConfirm do
	 * nothing while it is non-null.
	 */
	private RecInTask mRecInTask = null;

	/**
	 * Holds the positive ReturnValue of the last successful request; TryClear resets it to 0.
	 */
	public 	int	miID = 0;

	// UI reference
	public	Intent mIt;
	public	EditText	mTxtNumView;
	public	EditText	mTxtPlaceView;
	public	EditText	mTxtInfoView;

	public	EditText mTxtPlaceeView;
	public	EditText mTxtInfoeView;

	public	TextView	mMessView;
	public	RadioGroup  mRgNumType;
	public	RadioGroup  mRgTrackPos;

	public	Button	mBtnScan;
	/**
	 * The field that setDefaultFocus clears and focuses; TryConfirm and onPostExecute choose which
	 * field it points to.
	 */
	public	EditText	mDefaultView;

	public static final String REC_IN_NUMTYPE = "REC_IN_NUMTYPE";
	public static final String REC_IN_TRACKPOS = "REC_IN_TRACKPOS";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rec_in);

		mMessView = (TextView)findViewById(R.id.txt_mess);

		mTxtNumView = (EditText)findViewById(R.id.edt_num);
		mTxtPlaceView = (EditText)findViewById(R.id.edt_place);
		mTxtInfoView = (EditText)findViewById(R.id.edt_info);

		mTxtPlaceeView = (EditText)findViewById(R.id.edt_placee);
		mTxtInfoeView = (EditText)findViewById(R.id.edt_infoe);

		mRgNumType =(RadioGroup)findViewById(R.id.rg_numtype);
		// A stored 2 selects rdo_awb, a stored 1 selects rdo_xno, and any other value, including
		// an unset one, selects rdo_num; DoBack writes the same mapping back.
		int iNumType = PrefsMgr.getInteger(this, REC_IN_NUMTYPE);
		if(iNumType==2)
		{
			mRgNumType.check(R.id.rdo_awb);
		}
		else if(iNumType==1)
		{
			mRgNumType.check(R.id.rdo_xno);
		}
		else
		{
			mRgNumType.check(R.id.rdo_num);
		}

		mRgTrackPos =(RadioGroup)findViewById(R.id.rg_ntrackpos);
		// Only a stored 1 selects rdo_after; every other value falls back to rdo_before.
		int iTrackPos = PrefsMgr.getInteger(this, REC_IN_TRACKPOS);
		if(iTrackPos==1)
		{
			mRgTrackPos.check(R.id.rdo_after);
		}
		else
		{
			mRgTrackPos.check(R.id.rdo_before);
		}


		mBtnScan = (Button)findViewById(R.id.btn_scan);

		// Leaving the number field runs onFocusChange, which can submit the number without a
		// button press.
		mTxtNumView.setOnFocusChangeListener(this);

		mDefaultView = mTxtNumView;

		// Camera scanning is hidden when xData reports a hardware scanner.
		if(xData.getHasScanner())
		{
			mBtnScan.setVisibility(View.GONE);
		}

		xView.setPicViewFocusChanged(findViewById(R.id.btn_close));

		mIt = getIntent();

		// Prefills place and info from the defaults, so the operator normally only has to supply a
		// number.
		TryDefault();
	}

	public void DoScan(View view)
	{
		// Limits the camera scan to one-dimensional barcode formats and uses ScanActivity as the
		// capture screen; the result comes back through onActivityResult.
		IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
		scanIntegrator.setPrompt("扫描条形码");
		scanIntegrator.setCameraId(0);  // 0-后置摄像头
		scanIntegrator.setBeepEnabled(false);
		scanIntegrator.setBarcodeImageEnabled(true);
		scanIntegrator.setCaptureActivity(ScanActivity.class);
		scanIntegrator.initiateScan();
	}

	@Override
	public void onBackPressed () {
		// The back key only sends the task to the background; only DoBack saves the radio choices
		// and finishes.
		moveTaskToBack (true);
	}

	//Back
	public void DoBack(View view){
		// rdo_xno maps to 1, rdo_awb to 2 and anything else to 0, which mirrors the mapping read
		// in onCreate.
		int iNumType = 0;
		if(mRgNumType.getCheckedRadioButtonId() == R.id.rdo_xno){iNumType = 1;}
		if(mRgNumType.getCheckedRadioButtonId() == R.id.rdo_awb){iNumType = 2;}
		PrefsMgr.setInteger(this,REC_IN_NUMTYPE,iNumType);

		int iTrackPos = 0;
		if(mRgTrackPos.getCheckedRadioButtonId() == R.id.rdo_after){iTrackPos = 1;}
		PrefsMgr.setInteger(this,REC_IN_TRACKPOS,iTrackPos);

		// A pending request is cancelled, so its reply can't show a dialog on the closed screen.
		if (mRecInTask != null)
			mRecInTask.cancel(false);
		finish();
	}


	public void setDefaultFocus() {
		// The clearing and focusing are posted to the UI thread through runOnUiThread, so the view
		// changes run there.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						mDefaultView.setError(null);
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
		if(!hasFocus)
		{
			switch(v.getId())
			{
				case R.id.edt_num:
					String	cNum = mTxtNumView.getText().toString();
					// Only numbers of six or more characters are submitted automatically; for
					// example, "12345" does nothing when focus leaves the field.
					if(cNum.length()>=6)
					{
						TryConfirm();
					}
					break;
			}
		}
	}

	public void TryClear(){
		if (mRecInTask == null) {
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
	}

	public void DoClear(View view){
		this.TryClear();
	}

	private void TryDefault()
	{
		// TryClear returns early while a request is pending, but the defaults below are still
		// written in that case.
		this.TryClear();

		mTxtPlaceView.setText(xData.getDefaultPlace());
		mTxtPlaceeView.setText(xData.getDefaultPlacee());

		// The {站点} token in the template is replaced by the default place; the English template
		// below gets the other default place.
		String	info = xData.getScanCn(1);
		info = info.replace("{站点}",xData.getDefaultPlace());

		mTxtInfoView.setText(info);

		String	infoe = xData.getScanEn(1);
		infoe = infoe.replace("{站点}",xData.getDefaultPlacee());

		mTxtInfoeView.setText(infoe);
	}

	public void	DoDefault(View view){
		TryDefault();
	}

	public void	DoConfirm(View view)
	{
		TryConfirm();

    }


	private void TryConfirm() {
		if (mRecInTask == null) {
			// Reset errors.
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



			int iNumType = 0;
			if(mRgNumType.getCheckedRadioButtonId() == R.id.rdo_xno){iNumType = 1;}
			if(mRgNumType.getCheckedRadioButtonId() == R.id.rdo_awb){iNumType = 2;}

			// The track position radio maps to 10 or 51 and goes into the shared field rather than
			// the task constructor.
			mnTrackPos = 10;
			if(mRgTrackPos.getCheckedRadioButtonId() == R.id.rdo_after){mnTrackPos = 51;}


			boolean cancel = false;

			// Number and info are required.
			if (cNum.length()<1) {
				mDefaultView = mTxtNumView;
				// The number is checked first, so when both fields are empty focus goes to the
				// number field; the place fields and the English info are not required.
				cancel = true;
			} else if (cInfo.length()<1) {

				mDefaultView = mTxtInfoView;
				cancel = true;
			}


			if (cancel) {
				setDefaultFocus();
			} else {
				xTool.HideInputForm(this);
				// The fields are copied into the task here, so later edits to the screen do not
				// change this request.
				mRecInTask = new RecInTask(cNum,cPlace,cInfo,cPlacee,cInfoe,iNumType);
				mRecInTask.execute((Void) null);
			}
		}
	}

	@Override
	protected void onActivityResult( int iReqCode, int iResCode, Intent it)
	{
		super.onActivityResult(iReqCode, iResCode, it);
		// Only request codes above 1 are parsed as scan results. A cancelled scan (null contents)
		// shows a toast, and a scan of fewer than six characters is ignored silently.
		if(iReqCode>1)
		{
			//获取扫描结果
			IntentResult result = IntentIntegrator.parseActivityResult(iReqCode, iResCode, it);
			if (result != null) {
				String contents = result.getContents();
				if(contents ==null)
				{
					Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
				}
				else
				{
					if(contents.length()>=6)
					{
						mTxtNumView.setText(contents);
						TryConfirm();
					}
				}

			}
		}

	}




	/**
	 * Asynchronous task that posts the arrival scan to the PDA API.
	 */
	public class RecInTask extends AsyncTask<Void, Void, JSONObject> {

		private final String mcNum;
		private final String mcPlace;
		private final String mcInfo;

		private final String mcPlacee;
		private final String mcInfoe;
		private final int	miNumType;

		RecInTask(String cNum, String cPlace, String cInfo,String cPlacee, String cInfoe, int iNumType) {
			mcNum = cNum;
			mcPlace = cPlace;
			mcInfo = cInfo;

			mcPlacee = cPlacee;
			mcInfoe = cInfoe;
			miNumType = iNumType;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Builds the body by string concatenation: a header made from a fresh GUID, the UTC
			// timestamp, the account and the key, followed by the fields in order; iKind is always
			// sent as 0.
			String cGuid = xTool.getGUID();
			int iTimeStamp = xTool.getTimeStampUTC();

			String cJSON= xTool.MadeJsonHead("pdaEmsScan", iTimeStamp, cGuid, xData.getAccount(), xData.getPdaKey());
			String cField;


			cField = xTool.MadeJsonInt("iKind",0,true);
			cJSON = cJSON + cField;

			cField = xTool.MadeJsonInt("iNumType",miNumType,true);
			cJSON = cJSON + cField;

			cField = xTool.MadeJsonInt("nTrackPos",mnTrackPos,true);
			cJSON = cJSON + cField;

			cField = xTool.MadeJsonStrEx("cNum",mcNum,true);
			cJSON = cJSON + cField;

			String	cUserName = xData.getName();

			cField = xTool.MadeJsonStrEx("cExtra",cUserName,true);
			cJSON = cJSON + cField;

			cField = xTool.MadeJsonStrEx("cTrackPlace",mcPlace,true);
			cJSON = cJSON + cField;

			cField = xTool.MadeJsonStrEx("cTrackInfo",mcInfo,true);
			cJSON = cJSON + cField;

			cField = xTool.MadeJsonStrEx("cTrackPlacee",mcPlacee,true);
			cJSON = cJSON + cField;

			// This last field alone passes false to the helper, and the closing brace is appended
			// by hand after it, so any new field belongs before it.
			cField = xTool.MadeJsonStrEx("cTrackInfoe",mcInfoe,false);
			cJSON = cJSON + cField;

			cJSON = cJSON + "}";
			mDebug = cJSON;

			//保存处理结果
			String url = xData.getPdaApi();
			//传递数据并解析返回的数据
			JSONParser jParser = new JSONParser();
			// A null result from the post sends onPostExecute to its error dialog.
			return jParser.getJSONFromPost(url, cJSON);
		}

		@Override
		protected void onPostExecute(final JSONObject json) {
			// Cleared first, so a new confirm is accepted even if parsing the reply throws.
			mRecInTask = null;

			//解析服务器返回的数据
			try{
				if(json==null)
				{
					throw new JSONException("no data available");
				}
				// A ReturnValue of zero or less is a failure; cMess passes through parseMess
				// before it is shown.
				int iRet = json.getInt("ReturnValue");
				String sMess = json.getString("cMess");
				sMess = xData.parseMess(sMess);
				if(iRet<=0)
				{
					MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
					Toast.makeText(RecInActivity.this, sMess, Toast.LENGTH_SHORT).show();

					mMessView.setText(sMess);
					mDefaultView = mTxtNumView;
					setDefaultFocus();
				}
				else
				{
					miID = iRet;
					mTxtNumView.setText("");

					String	cMess;
					// A ReturnValue of 1 with a message under three characters is read as a batch
					// summary. For example, iRec 5 with iFail 2 plays the fail sound and lists iOk
					// and 2 failures; any other positive value reports a single record, with sMess
					// shown as the number.
					if(1==miID&&sMess.length()<3)//多包登记结果
					{
						cMess = "到站操作完成.\n快件数:";

						cMess = cMess + Integer.toString(json.getInt("iRec"));

						int iFail = json.getInt("iFail");
						if(iFail>0){
							MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
							cMess = cMess + "\n操作成功:" + Integer.toString(json.getInt("iOk"));
							cMess = cMess + "\n操作失败:" + Integer.toString(iFail);
						}
						else{
							MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
							cMess = cMess + "\n全部成功!";
						}
					}
					else//单包登记结果
					{
						MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
						cMess = "到站操作成功";
						cMess = cMess + "\n记录ID:" + Integer.toString(miID);
						cMess = cMess + "\n单号:" + sMess;
					}


					cMess = cMess + "\n\n请继续...";
					mMessView.setText(cMess);
					mDefaultView = mTxtNumView;
					setDefaultFocus();
				}
			}
			catch (JSONException e) {
				// A null reply and a missing ReturnValue or cMess key both end up here, with a
				// stop sound, a toast and a dialog.
				MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);

				Toast.makeText(RecInActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();

				AlertDialog.Builder builder = new AlertDialog.Builder(RecInActivity.this);
				//设置对话框标题
				builder.setTitle("服务器通信异常！知道了？");
				//设置对话框中间显示的消息
				builder.setMessage("服务器通信异常:" + e.getMessage());
				//为对话框Title栏设置确定按钮
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}});
				builder.show();
			}
		}

		@Override
		protected void onCancelled() {
			// After DoBack cancels the task, this runs instead of onPostExecute, so the guard is
			// still released.
			mRecInTask = null;
		}
	}


}
