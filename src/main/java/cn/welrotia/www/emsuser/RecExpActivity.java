/*
 * Records an exception against a tracking number and sends it to the server. The spinner picks an
 * exception type, and that entry's Chinese and English text fills the two remark fields. The
 * number is typed or scanned, and TryConfirm checks it and starts RecExpTask, which posts a JSON
 * request and shows the reply. mRecExpTask also serves as a busy flag: it is non-null while a
 * request is pending, which blocks confirm and clear, and it is reset in onPostExecute and
 * onCancelled. mDefaultView names the field that setDefaultFocus empties and focuses after a
 * failed check or a reply.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class RecExpActivity extends Activity implements View.OnFocusChangeListener {
	public Intent mIt;
	/**
	 * Holds the JSON text of the most recent request, written by doInBackground.
	 */
	public String mDebug = "@";
	
	/**
	 * Non-null only from TryConfirm until the task finishes or is cancelled.
	 */
	private RecExpTask mRecExpTask = null;
	/**
	 * Record ID returned by a successful request; TryClear resets it to 0.
	 */
	public int miID = 0;
	/**
	 * TryConfirm and onPostExecute set this field before calling setDefaultFocus.
	 */
	public EditText mDefaultView;
	
	public TextView mMessView;
	public EditText mTxtNumView;
	public EditText mTxtPlaceView;
	public EditText mTxtInfoView;
	public EditText mTxtPlaceeView;
	public EditText mTxtInfoeView;
	public Button mBtnScan;
	private Spinner mSpnException;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rec_exp);
		mMessView = (TextView) findViewById(R.id.txt_mess);//工作说明
		mTxtNumView = (EditText) findViewById(R.id.edt_num);//单号
		mTxtPlaceView = (EditText) findViewById(R.id.edt_place);//地点
		mTxtInfoView = (EditText) findViewById(R.id.edt_info);//备注
		mTxtPlaceeView = (EditText) findViewById(R.id.edt_placee);//Location:
		mTxtInfoeView = (EditText) findViewById(R.id.edt_infoe);//remark:
		mBtnScan = (Button) findViewById(R.id.btn_scan);
		mSpnException = (Spinner)findViewById(R.id.spn_exception);
		// Spinner positions index the lists behind xData.getExceptionCn/En, and TryConfirm turns
		// them into the exception code sent to the server.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_close,xData.getaException());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpnException.setAdapter(adapter);
		mSpnException.setOnItemSelectedListener(new ItemSelectedListenerImpl());
		// Only the number field listens for focus changes, so leaving it can submit without
		// pressing confirm.
		mTxtNumView.setOnFocusChangeListener(this);
		mDefaultView=mTxtNumView;
		
		// Devices with a hardware scanner hide the camera scan button.
		if(xData.getHasScanner())
			mBtnScan.setVisibility(View.GONE);

		xView.setPicViewFocusChanged(findViewById(R.id.btn_close));

		mIt=getIntent();
		// TryDefault reads the selected position, so the selection must be set first; position 5
		// fills the remarks from that entry and later sends code 9.
		mSpnException.setSelection(5);
		TryDefault();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back moves the whole task to the background instead of finishing, so the screen stays
		// alive; DoBack is what closes it.
		this.moveTaskToBack(true);
	}
	
	/**
	 * scan
	 * @param view
	 * 用于条码扫描
	 */
	public void DoScan(View view) {
		// Scans 1D barcodes only, with ScanActivity as the capture screen; the result comes back
		// through onActivityResult.
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
		integrator.setPrompt("扫描条形码");
		integrator.setCameraId(0);
		integrator.setBeepEnabled(false);
		integrator.setBarcodeImageEnabled(true);
		integrator.setCaptureActivity(ScanActivity.class);
		integrator.initiateScan();
	}

	
	/**
	 * The work is posted through runOnUiThread from a new thread, so it is queued behind the
	 * current UI callback instead of running inside it. It also empties the text of the field it
	 * focuses.
	 */
	public void setDefaultFocus(){
		new Thread(new Runnable(){
			public void run(){
				runOnUiThread(new Runnable(){
					public void run(){
						mDefaultView.setError(null);
						mDefaultView.setText("");
						mDefaultView.requestFocus();
					}
				});
			}
		}).start();
	}
	//nest class for control textfield
	private class ItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id)
		{
			// Every selection overwrites whatever the user typed in both remark fields.
			mTxtInfoView.setText(xData.getExceptionCn(mSpnException.getSelectedItemPosition()));
			mTxtInfoeView.setText(xData.getExceptionEn(mSpnException.getSelectedItemPosition()));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}	
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// When the number field loses focus with at least 6 characters, it submits: "123456"
		// submits, "12345" waits for the confirm button.
		if(! hasFocus){
			switch(view.getId()){
			case R.id.edt_num:
				String cNum=mTxtNumView.getText().toString();
				if(cNum.length()>=6)
					TryConfirm();
				break;
			}
		}
	}
	//[返回]
	public void DoBack(View view){
		// A pending request is cancelled, so its reply can't show a dialog on the closed screen.
		if (mRecExpTask != null)
			mRecExpTask.cancel(false);
		RecExpActivity.this.finish();
	}	
	//清空信息
	public void TryClear()
	{
		// Does nothing while a request is pending.
		if (mRecExpTask == null)
		{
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
	public void DoClear(View view)
	{
		TryClear();
	}
	
	//恢复默认设置
	private void TryDefault() {
		// If a request is pending, TryClear does nothing, but the four fields below are still
		// overwritten.
		TryClear();
		mTxtPlaceView.setText(xData.getDefaultPlace());
		mTxtPlaceeView.setText(xData.getDefaultPlacee());
		mTxtInfoView.setText(xData.getExceptionCn(mSpnException.getSelectedItemPosition()));
		mTxtInfoeView.setText(xData.getExceptionEn(mSpnException.getSelectedItemPosition()));
	}	
	public void DoDefault(View view)
	{
		TryDefault();
	}
	
	//[确定]
	public void DoConfirm(View view)
	{
		TryConfirm();
	}
	
	private void TryConfirm() {
		// Ignored while a request is pending, so only one request runs at a time.
		if(mRecExpTask==null){
			mTxtNumView.setError(null);
			mTxtPlaceView.setError(null);
			mTxtInfoView.setError(null);
			mTxtPlaceeView.setError(null);
			mTxtInfoeView.setError(null);
			String cNum=mTxtNumView.getText().toString();
			String cPlace=mTxtPlaceView.getText().toString();
			String cInfo=mTxtInfoView.getText().toString();
			String cPlacee=mTxtPlaceeView.getText().toString();
			String cInfoe=mTxtInfoeView.getText().toString();
			// The sent code is the spinner position plus 4, e.g. position 5 gives 9.
			int nException=mSpnException.getSelectedItemPosition()+4;
			
			boolean cancel = false;
			// The number is checked first, then the Chinese remark; the first empty one gets
			// refocused. Place and English remark may be empty.
			if (cNum.length() < 1) {
				mDefaultView = mTxtNumView;
				cancel=true;
			}else if (cInfo.length() < 1) {
				mDefaultView = mTxtInfoView;
				cancel=true;
			}
			if(cancel){
				setDefaultFocus();
			}else{
				xTool.HideInputForm(RecExpActivity.this);
				// Field values are copied as strings here so the background thread never reads
				// views.
				mRecExpTask=new RecExpTask(cNum,cPlace,cInfo,cPlacee,cInfoe,nException);
				mRecExpTask.execute((Void) null);
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only request codes above 1 are parsed as scan results.
		if(requestCode>1){
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (result != null) {
				String s=result.getContents();
				if (s==null)
					Toast.makeText(RecExpActivity.this, "扫码取消！", Toast.LENGTH_LONG).show();
				else{
					// Scanned values shorter than 6 characters are dropped silently; longer ones
					// are filled in and submitted at once.
					if(s.length()>=6){
						mTxtNumView.setText(s);
						TryConfirm();
					}
				}
			}
		}
	}
	
	//异常操作
	public class RecExpTask extends AsyncTask<Void, Void, JSONObject>
	{
		private final String mcNum;
		private final String mcPlace;
		private final String mcInfo;
		private final String mcPlacee;
		private final String mcInfoe;
		private final int mnException;
		RecExpTask(String cNum,String cPlace, String cInfo,String cPlacee, String cInfoe,int nException)
		{
			mcNum = cNum;
			mcPlace = cPlace;
			mcInfo = cInfo;
			mcPlacee = cPlacee;
			mcInfoe = cInfoe;
			mnException=nException;
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			// Each request gets a fresh GUID and UTC timestamp, which go into the header with the
			// account and PDA key.
			String cGuid=xTool.getGUID();
			int iTimeStamp=xTool.getTimeStampUTC();
			String head = xTool.MadeJsonHead("pdaEmsScan",iTimeStamp,cGuid,xData.getAccount(),xData.getPdaKey());
			// iKind 4, iNumType 0 and nTrackPos 50 are fixed for this screen.
			String kind=xTool.MadeJsonInt("iKind",4,true);
			String numType=xTool.MadeJsonInt("iNumType",0,true);
			String trackPos=xTool.MadeJsonInt("nTrackPos",50,true);
			String num=xTool.MadeJsonStrEx("cNum",mcNum,true);
			String exception=xTool.MadeJsonInt("nException", mnException, true);
			String nextStation=xTool.MadeJsonStrEx("cNextStation", xData.getStation(), true);
			String trackPlace=xTool.MadeJsonStrEx("cTrackPlace", mcPlace, true);
			String trackInfo=xTool.MadeJsonStrEx("cTrackInfo", mcInfo, true);
			String trackPlacee=xTool.MadeJsonStrEx("cTrackPlacee", mcPlacee, true);
			// Only this last field passes false, and the closing brace is appended after it.
			String trackInfoe=xTool.MadeJsonStrEx("cTrackInfoe", mcInfoe, false);
			/*发送的数据格式*/
			mDebug = head+kind+numType+trackPos+num+exception+nextStation+trackPlace+trackInfo+trackPlacee+trackInfoe+"}";
			// A blocking post on the worker thread; a null reply is handled in onPostExecute.
			return new JSONParser().getJSONFromPost(xData.getPdaApi(), mDebug);
		}

		@Override
		protected void onPostExecute(final JSONObject jsonObject)
		{
			// Cleared before any parsing, so confirm works again on every outcome, including the
			// exception path.
			mRecExpTask = null;
			try 
			{
				if (jsonObject == null) 
				{
					// A missing reply takes the same dialog path as malformed JSON.
					throw new JSONException("no data available");
				}
				int iRet = jsonObject.getInt("ReturnValue");
				String sMess=xData.parseMess(jsonObject.getString("cMess"));
				// A ReturnValue of 0 or less is a failure with cMess as the reason. A positive
				// value is the record ID, and cMess is then shown as the number.
				if (iRet <= 0)
				{
					MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
					Toast.makeText(RecExpActivity.this,sMess,Toast.LENGTH_SHORT).show();
					mMessView.setText(sMess);
					mDefaultView = mTxtNumView;
					setDefaultFocus();
				}else{
					MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
					miID = iRet;
					mTxtNumView.setText("");
					String ss="异常操作成功\n记录ID:";
					ss+=Integer.toString(miID);
					ss+="\n单号:";
					ss+=sMess;
					ss+="\n\n请继续...";
					mMessView.setText(ss);
					mDefaultView = mTxtNumView;
					setDefaultFocus();
				}
			} 
			catch (JSONException e)
			{
				// Plays the stop sound, shows a toast, and opens a dialog whose button only
				// dismisses it.
				MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
				Toast.makeText(RecExpActivity.this,"服务器连接异常:"+ e.getMessage(),Toast.LENGTH_LONG).show();
				e.printStackTrace();
				AlertDialog.Builder builder = new AlertDialog.Builder(RecExpActivity.this);
				builder.setTitle("服务器通信异常！知道了？");
				builder.setMessage("服务器通信异常:"+ e.getMessage());
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {  
					}
				});
				builder.show();
			}  
		}

		@Override
		protected void onCancelled()
		{
			// Reached after DoBack cancels the task; onPostExecute then does not run, so no dialog
			// appears.
			mRecExpTask = null;
		}
	}
}
