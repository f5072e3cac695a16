/*
 * Records that an item number has been put on a shelf. The number field takes both kinds of code:
 * a code matching the shelf mask from xData fills the shelf field, and any other code of six or
 * more characters is sent with the current shelf by TransShelfPutTask. Only one request runs at a
 * time. On success the reply's details are shown, the number field is cleared for the next item
 * while the shelf stays, and the entry with the returned ID is dropped from the shared xCollect
 * list.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class TransShelfPutActivity extends Activity  implements View.OnFocusChangeListener
{
	public	String mDebug="@";
	public String mLastNum = "";
	public EditText mTxtNumView;
	public EditText mTxtShelfView;
	/**
	 * Non-null while a request is pending; TryConfirm and TryClear wait for onPostExecute or
	 * onCancelled to reset it.
	 */
	private TransShelfPutTask mTransShelfPutTask = null;

	public	Button mBtnScan;
	
    public	TextView mMessView;
	public	Intent mIt;

	
	/**
	 * Holds the record ID returned by the last successful request.
	 */
	public	int miID=0;
	
  //缺省焦点视图
	public	EditText	mDefaultView;

	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_shelf_put);
       
        mMessView = (TextView) findViewById(R.id.txt_mess);
        mTxtNumView  = (EditText) findViewById(R.id.edt_num);
        mTxtShelfView  = (EditText) findViewById(R.id.edt_shelf);

        mBtnScan = (Button) findViewById(R.id.btn_scan);
      
        mTxtNumView.setOnFocusChangeListener(this);
        mDefaultView = mTxtNumView;
        
        if (xData.getHasScanner()) {
        	mBtnScan.setVisibility(View.GONE);
        }
        mIt =getIntent();
        this.TryClear();
      
        
        mTxtNumView.setOnKeyListener(new View.OnKeyListener(){
           @Override
           public boolean onKey(View v, int keyCode, KeyEvent event) {
              // Only Enter in the number field is handled, and returning true consumes it.
              if(keyCode==KeyEvent.KEYCODE_ENTER && v.getId() == R.id.edt_num) {
            	  mTxtNumView.setError(null);

            	  String cNum = mTxtNumView.getText().toString();
            	  
                  // A code that matches the shelf mask moves into the shelf field, and
                  // setDefaultFocus then clears the number field for the item code.
                  if (xTool.isMaskMatch(cNum, xData.getMskSHELF()))  {
                	  mTxtShelfView.setText(cNum);
                	  mDefaultView = mTxtNumView;
                  } else {
                	  // Other codes need six characters to be sent; shorter text is only cleared.
                	  if (cNum.length()>=6) {
                		  TryConfirm();   	   
                	  }
                  }
                  // TryConfirm has already captured the number in its task, so clearing the field
                  // afterwards does not change the request.
                  setDefaultFocus();
                  return true;

              }
              return false;
           }
        	
        });

    
    }
  
    @Override
	public void onBackPressed()
    {
    	// The whole task goes to the background instead of this screen closing; DoBack is what
    	// finishes it.
    	moveTaskToBack(true);//返回桌面
    	return;
    }
	
    public void DoScan (View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("扫描条形码");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.initiateScan();
    }
    
	public void DoBack(View v) {
		// A pending request is cancelled, so its reply can't show a dialog on the closed screen.
		if (mTransShelfPutTask != null)
			mTransShelfPutTask.cancel(false);
		finish();
	}
	
	public void setDefaultFocus(){
		  // Posts through runOnUiThread from a new thread; the view named by mDefaultView loses
		  // its error and text and takes focus.
		  new Thread(new Runnable() {
			 
			  public void run() {
					runOnUiThread(new Runnable(){

						@Override
						public void run(){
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
    }

	
    
    public void TryClear()
    {
		// Nothing is reset while a request is pending; otherwise both fields, the message area and
		// miID are cleared.
		if(mTransShelfPutTask == null) {

			miID=0;
			mTxtNumView.setError(null);
			mTxtNumView.setText("");

			mTxtShelfView.setError(null);
			mTxtShelfView.setText("");

			mMessView.setText("");
			this.setDefaultFocus();
		}
	}
	public void DoClear(View v)
    {
		this.TryClear();
	}
	
	public void DoConfirm(View v)
    {
		this.TryConfirm();
	}
	
    private void TryConfirm() {
    	// Reset errors.
    	if(mTransShelfPutTask == null) {

			mTxtNumView.setError(null);
			mTxtShelfView.setError(null);

			// Store values at the time of the request.
	        String cNum = mTxtNumView.getText().toString();
	        String cShelf= mTxtShelfView.getText().toString();

	        boolean cancel = false;
	        
			// Checks run in order: a number under six characters refocuses the number field, then
			// an empty shelf refocuses the shelf field; number 12345 with shelf A1 stops at the
			// first check, and the number field is cleared and focused.
			if (cNum.length() < 6) {
	            mDefaultView=mTxtNumView;
	            cancel = true;
	        } else if (cShelf.length()<1) {
	            mDefaultView=mTxtShelfView;
	            cancel = true;
	        } else {
	            // With a valid pair the number field is the next focus, so it is cleared for the
	            // next item.
	            mDefaultView=mTxtNumView;
	        }

	        if(cancel) {
	            setDefaultFocus();
	        } else {
	        	xTool.HideInputForm(this);
				mTransShelfPutTask = new TransShelfPutTask(cNum,cShelf);
				mTransShelfPutTask.execute((Void) null);
	        }
			
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scans follow the same split as Enter: a shelf-mask match fills the shelf field, six or
        // more characters are sent at once, and shorter codes are ignored.
        if (requestCode>1) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null) {
            String contents = result.getContents();
            if(contents == null) {
                Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
            } else {
            	if (xTool.isMaskMatch(contents,xData.getMskSHELF())){
            		mTxtShelfView.setText(contents);
                    mDefaultView = mTxtNumView;
                    setDefaultFocus();
          
            	} else 	if (contents.length()>=6 ) {
            		mTxtNumView.setText(contents);                
            		TryConfirm();   	   
            	}

            }
        } 
        }

    }

    

    
    
    public class TransShelfPutTask extends AsyncTask<Void, Void, JSONObject>
	{

	    private final String mcNum;
	    private final String mcShelf;
	   
	    TransShelfPutTask(String cNum,String cShelf) {
	        mcNum = cNum;
	        mcShelf = cShelf;

	   
	        TransShelfPutActivity.this.mLastNum = mcNum;
	    }
	    
	    @Override
	    protected JSONObject doInBackground(Void... params) {
	    	
	    	String guid = xTool.getGUID();
	    	int iTimeStamp = xTool.getTimeStampUTC();
	    	// The head carries action pdaTransShelfPut, a UTC timestamp, a GUID, the account and
	    	// the key, followed by cNo and cShelf and a closing brace; the text is kept in mDebug
	    	// and posted to xData.getPdaApi().
	    	String jsonStr = xTool.MadeJsonHead("pdaTransShelfPut", iTimeStamp, guid, xData.getAccount(),xData.getPdaKey());

	    	//get form param

	    	jsonStr +=xTool.MadeJsonStrEx("cNo",mcNum,true);
	    	jsonStr +=xTool.MadeJsonStrEx("cShelf",mcShelf,false);


	    	jsonStr +="}";
	    	    	
	    	TransShelfPutActivity.this.mDebug = jsonStr;	    	
	    	return new JSONParser().getJSONFromPost(xData.getPdaApi(),jsonStr);
	    }

	    @Override
	    protected void onPostExecute(final JSONObject jsonObject)
	    {
	        // The slot is freed before the reply is read, so the next item can be sent even when
	        // this one failed.
	        mTransShelfPutTask = null;

	        try {

	        	// A null reply is handled as JSONException: stop sound, an error text in the
	        	// message area, a toast, and a dialog whose OK button only closes it.
	        	if (jsonObject==null) throw new JSONException("no data available");

	        	int iRet=jsonObject.getInt("ReturnValue");
	        	// A ReturnValue of zero or below is a refusal shown with cMess; a positive value
	        	// is the record ID.
	        	if (iRet<=0) {

	        		MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);
	        		
	        		String sMess=jsonObject.getString("cMess");
	        		Toast.makeText(TransShelfPutActivity.this, sMess, Toast.LENGTH_LONG).show();

	        	} else {
	        		miID=iRet;
	        		MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);

	        		// Only the number is cleared; the shelf stays, so several items in a row can
	        		// go on the same shelf.
	        		mTxtNumView.setText("");
	        		
	        		String ss="上架成功\n记录ID:"+ Integer.toString(miID);

	        		// A missing key in the reply throws into the catch after the ok sound has
	        		// played.
	        		ss+="\n单号:" +jsonObject.getString("cNo");
					ss+="\n原架位:" +jsonObject.getString("cShelf_o");
					ss+="\n架位:" +jsonObject.getString("cShelf");
					ss+="\n\n请继续...";
					
	        		mMessView.setText(ss);
	        		mDefaultView = mTxtNumView;
	        		setDefaultFocus();
	        		
	        		// The returned ID is removed from the shared list, so the query screen no
	        		// longer draws that entry.
	        		xCollect.DelTransInData(miID);
	        	}
	    		
	    	} catch (JSONException e) {
				MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);
				mMessView.setText("与服务器通信异常，操作未完成！");

				Toast.makeText(TransShelfPutActivity.this, "服务器通信异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(TransShelfPutActivity.this);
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
	    protected void onCancelled()
	    {
	    	// Cancellation, as from DoBack, also frees the slot.
	    	mTransShelfPutTask = null;
	    }
	}
   

}
