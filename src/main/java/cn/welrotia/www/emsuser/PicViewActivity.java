/*
 * Shows one picture fetched from the server. onCreate reads iID, nPos, nPicType and bqGreat from
 * the starting intent and shows a placeholder bitmap. When iID is positive it runs GetBmpFileTask,
 * which posts a pdaPicGet request using the login account and key held in xData. A successful
 * reply's vData is turned into a bitmap that replaces the placeholder. Tapping the image or DoBack
 * closes the screen, and the zoom handlers act only once a picture has loaded.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class PicViewActivity extends Activity {

    public Intent mIt;

    private ImageView mImageView;

    public TextView mMessView;

    /**
     * mBmpBlank shows until a picture arrives. mBitmap stays null until a decode succeeds, and the
     * zoom handlers check it.
     */
    public Bitmap mBmpBlank=null;
    public Bitmap mBitmap=null;

    //设置
    public int miID =0;
    public int mnPos =0;
    public int mnPicType =0; //pic类型

    public String mMess="";  //描述

    public boolean mbqGreat=true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_view);

        mMessView= (TextView)findViewById(R.id.txt_mess);

        mImageView= (ImageView)findViewById(R.id.img_pic);

        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.chkbox_normal);
        mBmpBlank=bitmapDrawable.getBitmap();

        mImageView.setImageBitmap(mBmpBlank);

        mIt = getIntent();

        miID = mIt.getIntExtra("iID", 0);
        mnPos = mIt.getIntExtra("nPos", 0);
        mnPicType = mIt.getIntExtra("nPicType", 0);
        mbqGreat = mIt.getBooleanExtra("bqGreat", true);

        // Caption text from cMess is shown only for picture type 3.
        if(3==mnPicType) {
            mMess = mIt.getStringExtra("cMess");
            mMessView.setText(mMess);
        }

        // With an ID of 0 or below no request is sent and the placeholder stays.
        if(miID>0)
        {
            new GetBmpFileTask().execute((Void) null);
        }

        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                finish();
            }
        });
    }

    public void DoBack(View v)
    {
        finish();
    }

    /**
     * FIT_START scales the picture to fit, aligned to the top-left corner.
     */
    public void DoZoomOut(View v)
    {
        if(mBitmap!=null)
        {
            mImageView.setScaleType(ImageView.ScaleType.FIT_START);
        }
    }

    public void DoZoomOri(View v)
    {
        // CENTER shows the picture at its own size, centered and unscaled.
        if(mBitmap!=null)
        {
            mImageView.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

    public class GetBmpFileTask extends AsyncTask<Void, Void, JSONObject> {

        GetBmpFileTask() {

        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // 这里是异步线程
             String cGuid= xTool.getGUID();
             int iTimeStamp = xTool.getTimeStampUTC();

            // The head needs the account and PdaKey stored in xData by a successful LoginActivity
            // login; before that they are not set.
            String s= xTool.MadeJsonHead("pdaPicGet",iTimeStamp,cGuid, xData.getAccount(), xData.getPdaKey());

            String sValue;
            sValue= xTool.MadeJsonInt("nPicType", mnPicType,true);

            s+=sValue;

            sValue= xTool.MadeJsonInt("iID", miID,true);

            s+=sValue;

            sValue= xTool.MadeJsonInt("nPos", mnPos,true);

            s+=sValue;

            s+= xTool.MadeJsonBool("bqGreat", mbqGreat, true);
            // bJSONData is the last field, passed false, before the closing brace.
            s+= xTool.MadeJsonBool("bJSONData", true,false);
            s+= "}";
            return new JSONParser().getJSONFromPost(xData.getPdaApi(),s);

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            try {

                if(jsonObject==null) throw new JSONException("no bmp available");

                String sValue;
                int iValue;

                iValue = jsonObject.getInt("ReturnValue");
                if (iValue > 0) {

                    sValue=jsonObject.getString("vData");

                    // vData of 100 characters or fewer counts as no picture and is ignored without
                    // a message. If decoding returns null, the placeholder also stays.
                    if(sValue.length()>100)
                    {
                        mBitmap=xTool.base64ToBitmap(sValue);

                        if(mBitmap!=null)
                        {
                            mImageView.setImageBitmap(mBitmap);
                        }
                    }

                }
                else //失败
                {
                    // The server's cMess is shown as received, without the xData.parseMess step
                    // that LoginActivity applies.
                    Toast toast1= Toast.makeText(PicViewActivity.this,jsonObject.getString("cMess"), Toast.LENGTH_LONG);
                    toast1.show();
                }

            } catch (JSONException e) {

                // A null reply or a missing field lands here; the screen stays open with the
                // placeholder.
                e.printStackTrace();
                Toast.makeText(PicViewActivity.this, "服务器连接异常:"+e.getMessage(), Toast.LENGTH_LONG).show();

            }
            //在UI线程: 如果有数据则显示，

        }

        @Override
        protected void onCancelled() {


        }
    }

}
