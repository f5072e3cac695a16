/*
 * Builds a signing screen in code: a white SignView over a bar with OK and Cancel buttons.
 * SignView keeps every finger stroke in one Path and redraws it on each touch. OK renders that
 * Path onto a new bitmap, sends it back as PNG bytes and finishes. Cancel and the back key both go
 * through DoCancel, so each exit sets a result Intent before finish.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;

/**
 * 手写签名: 手指在白板上签名, 确定返回 iRet=1 和 PNG 字节 "bitmap", 取消/返回键返回 iRet=0.
 * 总是带 Intent 返回 (RecSignActivity 直接读 data).
 */
public class SignatureActivity extends Activity {

    private SignView mSignView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mSignView = new SignView(this);
        // Height 0 with weight 1 gives the board all the height the button bar leaves.
        layout.addView(mSignView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);

        Button btnOk = new Button(this);
        btnOk.setText("确定");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoOk(v);
            }
        });
        Button btnCancel = new Button(this);
        btnCancel.setText("取消");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoCancel(v);
            }
        });
        // Width 0 with weight 1 on both buttons splits the bar in half.
        bar.addView(btnOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(btnCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    public void DoOk(View v) {
        Bitmap bmp = mSignView.getBitmap();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect. The bitmap is new from getBitmap,
        // so recycling it after compressing leaves the view's own drawing untouched.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        bmp.recycle();

        Intent intent = new Intent();
        intent.putExtra("iRet", 1);
        intent.putExtra("bitmap", out.toByteArray());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void DoCancel(View v) {
        Intent intent = new Intent();
        intent.putExtra("iRet", 0);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Routed through DoCancel so the caller gets an Intent with iRet 0, instead of the default
        // finish with no data.
        DoCancel(null);
    }

    /** 签名板: 手指移动画线 */
    private static class SignView extends View {
        /**
         * One Path holds all strokes drawn since the view was created; nothing resets it.
         */
        private Path mPath = new Path();
        private Paint mPaint = new Paint();

        public SignView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(6);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // The action is not masked, so cancel or a second finger's down or up falls to default
            // and returns false, leaving the path unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // moveTo starts a new subpath, so a new stroke is not joined to the end of the
                    // last one.
                    mPath.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // UP also draws to its own point, so the last bit of movement before lifting
                    // is kept.
                    mPath.lineTo(x, y);
                    break;
                default:
                    return false;
            }
            // Asks for onDraw, which redraws the whole path over the white background.
            invalidate();
            return true;
        }

        /** 白底黑字的签名图 */
        public Bitmap getBitmap() {
            // Before layout the view is 0 by 0, and createBitmap throws on a zero size; the max
            // keeps it at least 1 by 1.
            Bitmap bmp = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // A new ARGB bitmap is transparent and the view background is not part of mPath, so
            // white is painted first.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(mPath, mPaint);
            return bmp;
        }
    }
}
