/*
 * Looks up items by number on the server and lists the results, newest first, from the shared
 * xCollect.mTransInData list. A number sent by Enter, by the confirm button or by a camera scan
 * goes through TryConfirm, which starts one TransQueryTask at a time. The task posts a JSON
 * request in the background and, back on the UI thread, adds the returned record to the list and
 * redraws it with DispTransData. Each drawn row listens for touches, so a tap shows that record's
 * details and enables the remove button. Because the list is static, it outlives this screen and
 * is drawn again in onCreate.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class TransQueryActivity extends Activity  implements View.OnFocusChangeListener,View.OnTouchListener
{
	/**
	 * Holds the text of the last request built by TransQueryTask.
	 */
	public	String mDebug="@";
	public String mLastNum = "";

	public EditText mTxtNumView;
	/**
	 * Non-null while a query is pending; TryConfirm and TryClear do nothing until onPostExecute or
	 * onCancelled resets it.
	 */
	private TransQueryTask mTransQueryTask = null;

	public	Button mBtnScan;
	public	Button mBtnRemove;
	
    public	LinearLayout mDetailLayout;
	public	Intent mIt;
	
	/**
	 * iID of the last tapped row; DoRemove acts only while it is above zero, and TryClear resets
	 * it to 0.
	 */
	public	int miID=0;
	public	int miIndex=-1;

	
  //缺省焦点视图
	public	EditText	mDefaultView;

	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_query);
        
        mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);
        
        mTxtNumView  = (EditText) findViewById(R.id.edt_num);
        mBtnScan = (Button) findViewById(R.id.btn_scan);
        mBtnRemove = (Button) findViewById(R.id.btn_remove);
      
        mTxtNumView.setOnFocusChangeListener(this);
        mDefaultView = mTxtNumView;
        
        // A device with its own scanner hides the camera scan button.
        if (xData.getHasScanner()) {
        	mBtnScan.setVisibility(View.GONE);
        }
        mIt =getIntent();
        
        // The static list can still hold results from an earlier visit, so they are redrawn and
        // the remove button stays hidden until a row is tapped; an empty list starts a cleared
        // screen instead.
        if(xCollect.mTransInData.size()>0) {
        	this.DispTransData();
        	mBtnRemove.setVisibility(View.GONE);
       	    this.setDefaultFocus();

        } else {
            this.TryClear();
        }
        
        mTxtNumView.setOnKeyListener(new View.OnKeyListener(){
           @Override
           public boolean onKey(View v, int keyCode, KeyEvent event) {
              // Enter starts a query only for six or more characters; returning false leaves the
              // key to normal handling.
              if(keyCode==KeyEvent.KEYCODE_ENTER){
            	  String cNum = mTxtNumView.getText().toString();
            	  if (cNum.length()>=6) {
            		  TryConfirm();   	   
            	  }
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
        // Starts a camera scan for one-dimensional barcodes on the first camera, with no beep and
        // ScanActivity as the capture screen; the result arrives in onActivityResult.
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
		finish();
	}
	
	public void setDefaultFocus(){
		  // The clearing and focus request are posted to the UI thread from a new thread, so they
		  // run after the current event rather than inside it; whichever view mDefaultView names
		  // loses its error and its text.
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
	
	public void DoRemove(View v)
    {
		// miID is set only by tapping a row, so nothing is removed before a row is chosen.
		if(miID>0) {
			mBtnRemove.setVisibility(View.GONE);

			// The list is redrawn only when an entry with that iID was found and removed.
			if (xCollect.DelTransInData(miID)) { 
			    DispTransData();
			}
			
			mTxtNumView.setError(null);
			mTxtNumView.setText("");
			
			this.setDefaultFocus();
		}
	}
	
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	boolean bTouched=false;
    	// Rows get their ids from xTool.getDynamicId in DispTransData; the index derived from the
    	// view id is checked against the list size, and touches on other views return false.
    	int iIndex =xTool.getDynamicIndex(v.getId());
    	if (iIndex>=0&&iIndex< xCollect.mTransInData.size()) {
    	    // A tap shows the row once, when it ends; the earlier events of the gesture are only taken.
    	    if (event.getAction()!=MotionEvent.ACTION_UP) return true;
    	    TransInData o =  xCollect.mTransInData.get(iIndex);
    		mTxtNumView.setText(o.sFNum);  
    		miID=o.iID;
    		miIndex = iIndex;
    		mBtnRemove.setVisibility(View.VISIBLE);
    		// Builds a multi-line summary of shelf, customer account and unit name, weight,
    		// arrival date and whether unpacking is allowed; iOpen 1 gives 允许 and any other value
    		// gives 不允许.
    		String ss="";
    		ss+="架位:" ;
    		ss+=o.sShelf;
    		ss+="\n客户:[";
    		ss+=o.sAccount;
    		ss+="]";
    		ss+=o.sUnitName;
    		ss+="\n重量:" ;
    		ss+=Double.toString(o.fWeight);

    		ss+="\n到件:" ;
    		ss+=o.sRDate;

    		ss+="\n拆包:" ;
    		if (o.iOpen!=1) {
    			ss+="不";
    		}
    		ss+="允许" ;

      		Toast.makeText(TransQueryActivity.this,ss, Toast.LENGTH_SHORT).show();   
    		bTouched=true;
    	}
    	return bTouched;
    }
    
    public void TryClear()
    {
		// Nothing is cleared while a query is pending; otherwise the shared list itself is
		// emptied, not just the view, so other readers of xCollect lose the entries too.
		if(mTransQueryTask == null) {

			xCollect.mTransInData.clear();
			mDetailLayout.removeAllViews(); // 清空已有的布局
			miID=0;
			miIndex=-1;
			
			mTxtNumView.setError(null);

			mBtnRemove.setVisibility(View.GONE);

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
    	if(mTransQueryTask == null) {

			mTxtNumView.setError(null);
			// Old rows are removed before the check, so an empty number or a failed reply leaves
			// the area blank until a successful reply redraws it.
			mDetailLayout.removeAllViews(); // 清空已有的布局

			// Store values at the time of the query.
	        String cNum = mTxtNumView.getText().toString();
	        
	        boolean cancel = false;
	        
			// Only empty text is refused here, so the confirm button can query fewer than the six
			// characters that Enter and the scanner require.
			if (cNum.length() < 1) {
	            mDefaultView=mTxtNumView;
	            cancel = true;
	        } 

	        if(cancel) {
	            setDefaultFocus();
	        } else {
	        	// The soft keyboard is hidden and the task captures the number now, before any
	        	// later edit of the field.
	        	xTool.HideInputForm(this);
				mTransQueryTask = new TransQueryTask(cNum);
				mTransQueryTask.execute((Void) null);
	        }
			
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with a request code above 1 are parsed as scans; null contents mean the
        // scan was cancelled.
        if (requestCode>1) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null) {
            String contents = result.getContents();

            if(contents == null) {
                Toast.makeText(this, "扫码取消！", Toast.LENGTH_LONG).show();
            } else {
            	// Scanned codes shorter than six characters are ignored without a message; longer
            	// ones are put in the field and queried at once.
            	if (contents.length()>=6 ) {

                    mTxtNumView.setText(contents);                
            		TryConfirm();   	   
            	}
            }
        } 
        }

    }

    
	public void DispTransData() {
    	// Redraws everything from the list: a header with the entry count, then one horizontal row
    	// per entry.
    	mDetailLayout.removeAllViews(); // 清空已有的布局

		String ss="";
		int iTotalRec = xCollect.mTransInData.size();
		ss+="查询结果:"+Integer.toString(iTotalRec);
		
        TextView textView = new TextView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setText(ss);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        mDetailLayout.addView(textView);
        

        for(int i=0;i<iTotalRec;i++) {
        	TransInData o = xCollect.mTransInData.get(i);
        	// Each entry records its row id so onTouch can map a tapped row back to its position;
        	// the first negative id stops the loop, so later entries are counted in the header but
        	// not drawn.
        	o.iViewID=xTool.getDynamicId(i);
        	if(o.iViewID<0) break;


        	LinearLayout linear = new LinearLayout(this);
        	LinearLayout.LayoutParams tps = new LinearLayout.LayoutParams(

                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        	tps.topMargin=5;
        	tps.bottomMargin=5;
        	tps.rightMargin=2;
        	tps.leftMargin=2;


            linear.setLayoutParams(tps);
            linear.setId(o.iViewID);
            linear.setOrientation(LinearLayout.HORIZONTAL);
            // The activity handles touches on each row and reads the row's position from this id.
            linear.setOnTouchListener(this);

            ss=o.sShelf;

			TextView textView1 = new TextView(this);
	        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	        		ViewGroup.LayoutParams.WRAP_CONTENT);
	        textView1.setLayoutParams(params1);
	        textView1.setText(ss);
	        // Colours alternate by position: rows 0 and 2 use colorPrimaryDark, row 1 uses
	        // gray_very_dark.
	        if (i%2==0) {
		        textView1.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            } else {
		        textView1.setTextColor(getResources().getColor(R.color.gray_very_dark));
            }


	        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
	        textView1.getPaint().setFakeBoldText(true);
	        linear.addView(textView1);
	        
	        // Second column: number and goods, set three spaces after the bold shelf text.
	        ss="   ";
	        ss+=o.sFNum ;
	        ss+=" " ;
	        ss+=o.sGoods;
			textView1 = new TextView(this);
	        params1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	        		ViewGroup.LayoutParams.WRAP_CONTENT);
	        textView1.setLayoutParams(params1);
	        textView1.setText(ss);
	        if (i%2==0) {
		        textView1.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
           } else {
		      textView1.setTextColor(getResources().getColor(R.color.gray_very_dark));
	       }


	        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
	        linear.addView(textView1);

            mDetailLayout.addView(linear);

        } 
        
	}
	
    public void DoSorting(View v)
    {
    	// Sorting happens only with two or more entries; the list itself is reordered by shelf
    	// text with String.compareTo, so "A10" comes before "A9", and then redrawn.
    	if (xCollect.mTransInData.size()>=2) {
    	    Collections.sort(xCollect.mTransInData, new SortByShelf());
            DispTransData();
    	}
		
	}


	class SortByShelf implements Comparator<TransInData>
	{
		public int compare(TransInData s1, TransInData s2)
		{

			return s1.sShelf.compareTo(s2.sShelf);
		}
	}    
    
    
    public class TransQueryTask extends AsyncTask<Void, Void, JSONObject>
	{

	    private final String mcNum;

	    /**
	     * Runs on the UI thread and records the number in mLastNum when the task is created.
	     */
	    TransQueryTask(String cNum) {
	        mcNum = cNum;
	        TransQueryActivity.this.mLastNum = mcNum;
	    }
	    
	    @Override
	    protected JSONObject doInBackground(Void... params) {
	    	
	    	// Builds the request text: a head with action pdaTransQuery, a UTC timestamp, a GUID,
	    	// and the account and key from xData, then the number as cqNum and the flag bApendix,
	    	// closed with a brace.
	    	String guid = xTool.getGUID();
	    	int iTimeStamp = xTool.getTimeStampUTC();
	    	String jsonStr = xTool.MadeJsonHead("pdaTransQuery", iTimeStamp, guid, xData.getAccount(),xData.getPdaKey());

	    	//get form param
	    	jsonStr +=xTool.MadeJsonStrEx("cqNum",mcNum,true);

	    	jsonStr +=xTool.MadeJsonBool("bApendix",true,false);

	    	jsonStr +="}";
	    	    	
	    	// The request text is kept in mDebug, and the post to xData.getPdaApi() runs on the
	    	// background thread.
	    	TransQueryActivity.this.mDebug = jsonStr;	    	
	    	return new JSONParser().getJSONFromPost(xData.getPdaApi(),jsonStr);
	    }

	    @Override
	    protected void onPostExecute(final JSONObject jsonObject)
	    {
	        // The slot is freed before the reply is read, so a new query can start whatever this
	        // reply holds.
	        mTransQueryTask = null;

	        try {

	        	// A null reply is turned into JSONException so that it takes the same stop-sound
	        	// and toast path as a malformed reply.
	        	if (jsonObject==null) throw new JSONException("no data available");

	        	int iRet=jsonObject.getInt("ReturnValue");
	        	// A ReturnValue of zero or below is a refusal, shown with the server's cMess text.
	        	if (iRet<=0) {
		           	MainActivity.getDefault().TrySoundWav(xData.SysWav.fail);

	        		String sMess=jsonObject.getString("cMess");
	        		Toast.makeText(TransQueryActivity.this, sMess, Toast.LENGTH_LONG).show();

	        	} else {
		           	MainActivity.getDefault().TrySoundWav(xData.SysWav.ok);
	        		//"iID", "ibID","nOpen", "fWeight" ,"cAccount","cUnitName", "cNum","cShelf","cMark","dDate_r","cGoods"
	        		TransInData o =new TransInData();
	        		// getInt, getDouble and getString throw JSONException on a missing key, so one
	        		// missing field sends the reply to the catch after the ok sound has already
	        		// played.
	        		o.iID=jsonObject.getInt("iID");
	        		o.iBiid=jsonObject.getInt("ibID");
	        		o.iOpen=jsonObject.getInt("nOpen");
	        		o.fWeight=jsonObject.getDouble("fWeight");
	        	
	        		o.sAccount=jsonObject.getString("cAccount");
	        		o.sUnitName=jsonObject.getString("cUnitName");
	        		o.sFNum=jsonObject.getString("cNum");
	        		o.sShelf=jsonObject.getString("cShelf");
	        		o.sMark=jsonObject.getString("cMark");
	        		o.sRDate=jsonObject.getString("dDate_r");
	        		o.sGoods=jsonObject.getString("cGoods");
	        		// AddTransInData puts the record first and drops any older entry with the same
	        		// iID, so querying a number again moves it to the top.
	        		xCollect.AddTransInData(o);

	        		DispTransData();
	        		mDefaultView = mTxtNumView;
	        		// The number field is cleared and focused for the next query.
	        		setDefaultFocus();

	        	}	    		
	    	} catch (JSONException e) {
				MainActivity.getDefault().TrySoundWav(xData.SysWav.stop);

				Toast.makeText(TransQueryActivity.this, "服务器连接异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
	    		e.printStackTrace();
	    	}
	    	
	    }

	    @Override
	    protected void onCancelled()
	    {
	    	// Cancellation also frees the slot for a new query.
	    	mTransQueryTask = null;
	    }
	    

	}
   

}
