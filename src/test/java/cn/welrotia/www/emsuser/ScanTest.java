/*
 * Robolectric tests of the scanning screens that post tracking operations: arrival, departure,
 * delivery, sign-off and exception. The confirm helper types a number, calls the screen's
 * DoConfirm by reflection so it works on any of these screens, settles, and returns txt_mess.
 * Tests then check the server rows (nState, cSign), the last event of a record (iOpType, details)
 * and the stored pictures. Some screens open through app.open from the main screen; others use
 * app.startDirect, because the first test shows the main button refusing with an authorisation
 * message.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.zxing.integration.android.IntentIntegrator;
import emsdata.EmsData;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static cn.welrotia.www.emsuser.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest extends AppCase {

    private static String confirm(Activity a, String num) throws Exception {
        type(a, R.id.edt_num, num);
        // Reflection lets one helper drive every screen class, each of which has its own
        // DoConfirm(View).
        a.getClass().getMethod("DoConfirm", View.class).invoke(a, (View) null);
        AppDriver.settle();
        return ((TextView) a.findViewById(R.id.txt_mess)).getText().toString();
    }

    /** The last tracking event of a record. */
    private JSONObject lastEvent(int irID) {
        // Takes the last event in the list as the newest; a record with no events would make l.get
        // throw.
        List<JSONObject> l = EmsData.findAll(app.server.db.events, "irID", irID);
        return l.get(l.size() - 1);
    }

    private JSONObject record(int irID) {
        return EmsData.find(app.server.db.records, "irID", irID);
    }

    @Test
    public void arrivalOfANumberABagAndAMasterWaybill() throws Exception {
        app.main.findViewById(R.id.btnRecIn).performClick();
        assertEquals("需要App授权!", ((TextView) app.main.findViewById(R.id.txt_mess)).getText().toString());
        RecInActivity in = app.startDirect(RecInActivity.class);
        assertEquals("到站操作成功\n记录ID:1001\n单号:EA100000001\n\n请继续...", confirm(in, "EA100000001"));
        assertEquals("到站【深圳】", lastEvent(1001).getString("details"));
        assertEquals(3, lastEvent(1001).getInt("iOpType"));
        assertEquals(2, record(1001).getInt("nState"));

        app.addRecord(1003, "EA100000003", 3);   // already signed: refused inside the bag
        // Record 1003 goes into bag BG000001 as a second item, so the bag holds one record that
        // can arrive and one that cannot.
        EmsData.find(app.server.db.bags, "cxNo", "BG000001").getJSONArray("items").put(new JSONObject("{irID:1003,wxPos:2,ixItem:1}"));
        ((RadioGroup) in.findViewById(R.id.rg_numtype)).check(R.id.rdo_xno);
        // Confirming by bag gives 2 items, 1 succeeded and 1 failed, and the refused record gets
        // no event at all.
        assertEquals("到站操作完成.\n快件数:2\n操作成功:1\n操作失败:1\n\n请继续...", confirm(in, "BG000001"));
        assertEquals(3, lastEvent(1002).getInt("iOpType"));
        assertTrue(EmsData.findAll(app.server.db.events, "irID", 1003).isEmpty());

        ((RadioGroup) in.findViewById(R.id.rg_numtype)).check(R.id.rdo_awb);   // the master waybill of that bag
        // The master waybill resolves to the same bag and gives the same counts.
        assertEquals("到站操作完成.\n快件数:2\n操作成功:1\n操作失败:1\n\n请继续...", confirm(in, "ZD00000001"));
    }

    @Test
    public void departureNeedsANextStation() throws Exception {
        RecOutActivity out = app.open(R.id.btnRecOut, RecOutActivity.class);
        // Position 0 of the spinner is the prompt entry, so a confirm without a choice is refused.
        confirm(out, "EA100000001");
        assertEquals("请选择下一站点!", AppDriver.toast());
        ((Spinner) out.findViewById(R.id.spn_next_point)).setSelection(1);   // 请选择下站!, 广州转运中心, ...
        // Settle lets the selection listener run before the next confirm.
        AppDriver.settle();
        assertEquals("出站操作成功\n记录ID:1001\n单号:EA100000001\n\n请继续...", confirm(out, "EA100000001"));
        JSONObject e = lastEvent(1001);
        assertEquals(4, e.getInt("iOpType"));
        // The chosen station is stored in cExtra and also appears in the details text.
        assertEquals("广州转运中心", e.getString("cExtra"));
        assertEquals("发往下一站【广州转运中心】", e.getString("details"));
    }

    @Test
    public void deliveryAndAnUnknownNumber() throws Exception {
        RecBearActivity bear = app.startDirect(RecBearActivity.class);
        assertEquals("派件操作成功\n记录ID:1001\n单号:EA100000001\n\n请继续...", confirm(bear, "EA100000001"));
        assertEquals("派送中,派送员【王小明】电话13800138000", lastEvent(1001).getString("details"));
        assertEquals(5, lastEvent(1001).getInt("iOpType"));
        assertEquals("单号不存在:EA999999999", confirm(bear, "EA999999999"));
        // An unknown number is reported both in txt_mess and as a toast.
        assertEquals("单号不存在:EA999999999", AppDriver.toast());
    }

    @Test
    public void signWithADrawnSignatureAndWithAPhoto() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the camera writes to the card
        RecSignActivity sign = app.open(R.id.btnRecSign, RecSignActivity.class);
        // An empty signer name is refused by focusing edt_sign, and nState stays 0.
        type(sign, R.id.edt_sign, "");
        confirm(sign, "EA100000001");
        assertTrue(sign.findViewById(R.id.edt_sign).isFocused());
        assertEquals(0, record(1001).getInt("nState"));

        // draw on SignatureActivity's pad and press OK
        AppDriver.tap(sign, "签名");
        ShadowActivity.IntentForResult started = shadowOf(sign).getNextStartedActivityForResult();
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
        // The pad's views are found by position: child 0 of the content root is the drawing board,
        // and child 1 holds the buttons with OK first.
        ViewGroup root = (ViewGroup) ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
        View board = root.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        float[][] stroke = {{20, 20}, {120, 80}, {200, 30}};
        // One stroke: DOWN at the first point, MOVE through the middle point, UP at the last, with
        // events 10 ms apart.
        for (int i = 0; i < stroke.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            board.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, stroke[i][0], stroke[i][1], 0));
        }
        ((ViewGroup) root.getChildAt(1)).getChildAt(0).performClick();   // 确定
        // The pad's result is handed to the sign screen the way the system would deliver it.
        shadowOf(sign).receiveResult(started.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        type(sign, R.id.edt_sign, "张三");
        assertEquals("签收确认成功\n记录ID:1001\n单号:EA100000001\n\n请继续...", confirm(sign, "EA100000001"));
        assertEquals(3, record(1001).getInt("nState"));
        assertEquals("张三", record(1001).getString("cSign"));
        // The signature is stored as a PNG; decoding it shows the stroke through (120, 80) in
        // black and untouched background at (120, 20) in white.
        JSONObject pic = app.server.db.findPicture(2, "1001", 1);
        assertEquals("PNG", pic.getString("cPicType"));
        byte[] png = Base64.getDecoder().decode(pic.getString("vData"));
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Color.BLACK, b.getPixel(120, 80));
        assertEquals(Color.WHITE, b.getPixel(120, 20));

        // a photo from the camera
        app.addRecord(1003, "EA100000003", 2);
        AppDriver.tap(sign, "拍照");
        started = shadowOf(sign).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        assertEquals(0, started.requestCode);   // taken to the storage card
        try (FileOutputStream os = new FileOutputStream(xTool.getSdCardPath() + "/emsphoto/temp.jpg")) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // Empty result data makes the screen read the file written above, and the next confirm
        // stores it as a JPG.
        shadowOf(sign).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals("签收确认成功\n记录ID:1003\n单号:EA100000003\n\n请继续...", confirm(sign, "EA100000003"));
        pic = app.server.db.findPicture(2, "1003", 1);
        assertEquals("JPG", pic.getString("cPicType"));
        assertNotEquals(0, pic.getString("vData").length());
    }

    @Test
    public void aPhotoTakenWhileASignIsSentStaysForTheNextNumber() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);   // no card: the camera hands back a small picture
        app.addRecord(1003, "EA100000003", 2);
        RecSignActivity sign = app.open(R.id.btnRecSign, RecSignActivity.class);
        // Holding the server's lock keeps the sign request unanswered while the photo is taken and
        // returned.
        synchronized (app.server) {   // a slow server: the reply comes after the photo
            type(sign, R.id.edt_num, "EA100000001");
            sign.DoConfirm(null);
            AppDriver.tap(sign, "拍照");
            ShadowActivity.IntentForResult started = shadowOf(sign).getNextStartedActivityForResult();
            // Without a card the request code is 1 rather than 0, and the picture comes back as
            // the data extra bitmap.
            assertEquals(1, started.requestCode);
            Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            shadowOf(sign).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        }
        AppDriver.waitFor(() -> sign.mMessView.getText().toString().startsWith("签收确认成功\n记录ID:1001"));
        // The photo does not go with 1001, whose request was already under way; it goes with the
        // next number, 1003.
        assertNull(app.server.db.findPicture(2, "1001", 1));
        assertEquals("签收确认成功\n记录ID:1003\n单号:EA100000003\n\n请继续...", confirm(sign, "EA100000003"));
        assertEquals("JPG", app.server.db.findPicture(2, "1003", 1).getString("cPicType"));
    }

    @Test
    public void aReplyThatComesAfterTheScreenIsLeftShowsNothing() throws Exception {
        RecOutActivity out = app.open(R.id.btnRecOut, RecOutActivity.class);
        ((Spinner) out.findViewById(R.id.spn_next_point)).setSelection(1);
        Activity[] screens = {app.open(R.id.btnRecExp, RecExpActivity.class), out, app.startDirect(RecBearActivity.class),
                app.startDirect(RecInActivity.class), app.open(R.id.btnRecSign, RecSignActivity.class)};
        AppDriver.settle();
        AppDriver.noReplies();
        for (Activity a : screens) {
            // Dialog count before each confirm; leaving the screen at once must add no dialog
            // after the request has ended.
            int dialogs = ShadowDialog.getShownDialogs().size();
            type(a, R.id.edt_num, "EA100000001");
            a.getClass().getMethod("DoConfirm", View.class).invoke(a, (View) null);
            a.getClass().getMethod("DoBack", View.class).invoke(a, (View) null);
            AppDriver.settle();
            assertEquals(a.getClass().getSimpleName(), dialogs, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void exceptionWithAChosenKind() throws Exception {
        RecExpActivity exp = app.open(R.id.btnRecExp, RecExpActivity.class);
        ((Spinner) exp.findViewById(R.id.spn_exception)).setSelection(4);   // 退件
        AppDriver.settle();
        // Choosing the kind fills the info field with its text, which then becomes the event
        // details.
        assertEquals("快件退回", ((TextView) exp.findViewById(R.id.edt_info)).getText().toString());
        assertEquals("异常操作成功\n记录ID:1001\n单号:EA100000001\n\n请继续...", confirm(exp, "EA100000001"));
        assertEquals(8, record(1001).getInt("nState"));   // xData.maRecState[8] 退件
        assertEquals("快件退回", lastEvent(1001).getString("details"));
        assertEquals(7, lastEvent(1001).getInt("iOpType"));
    }

    @Test
    public void aNumberFromTheCameraScannerIsSubmitted() throws Exception {
        RecBearActivity bear = app.startDirect(RecBearActivity.class);
        // DoScan starts ScanActivity with zxing's request code; the reply carries the number and
        // its format in the SCAN_RESULT extras.
        bear.DoScan(null);
        ShadowActivity.IntentForResult started = shadowOf(bear).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        Intent result = new Intent().putExtra("SCAN_RESULT", "EA100000001").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        shadowOf(bear).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The scanned number is submitted without any DoConfirm call.
        AppDriver.settle();
        assertEquals("派件操作成功\n记录ID:1001\n单号:EA100000001\n\n请继续...",
                ((TextView) bear.findViewById(R.id.txt_mess)).getText().toString());
    }
}
