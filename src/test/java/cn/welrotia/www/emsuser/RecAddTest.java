/*
 * Robolectric tests of the add-record screen, run through AppCase's app harness. setUp mounts
 * external storage and opens RecAddActivity from the main screen's btnRecAdd button. Each test
 * types into the form through AppDriver, calls one of the screen's Do* handlers, and then checks
 * the message text, toasts, list dialogs or the rows in app.server.db. The submit helper records
 * the message before confirming and waits for it to change, so tests read the server records only
 * after the reply is on screen. The list, item and pick helpers all work on the most recent
 * dialog, so they must follow the tap that opens it.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import emsdata.EmsData;
import java.io.FileOutputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static cn.welrotia.www.emsuser.AppDriver.settle;
import static cn.welrotia.www.emsuser.AppDriver.toast;
import static cn.welrotia.www.emsuser.AppDriver.type;
import static cn.welrotia.www.emsuser.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecAddTest extends AppCase {
    /**
     * The screen under test, opened fresh in setUp for every test.
     */
    private RecAddActivity a;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the PDA's storage, where the camera writes
        a = app.open(R.id.btnRecAdd, RecAddActivity.class);
    }

    /**
     * Reads any TextView or EditText by id as a plain string; used both for inputs (edt_*) and for
     * labels such as txt_mess.
     */
    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Finds the row in the in-memory server database whose cNum equals the number that was typed
     * into edt_num.
     */
    private JSONObject record(String num) {
        return EmsData.find(app.server.db.records, "cNum", num);
    }

    /** A form the code accepts: number, destination, account, weight and the receiver (REC_CHK_RPHONE is on). */
    private void fill(String num, String account) {
        // Every field the code requires gets a value, so a test can then blank one field to see
        // which check fires.
        type(a, R.id.edt_num, num);
        type(a, R.id.edt_des, "上海");
        type(a, R.id.edt_account, account);
        type(a, R.id.edt_weight, "2.5");
        type(a, R.id.edt_rname, "韩梅梅");
        type(a, R.id.edt_rphone, "13622223333");
        type(a, R.id.edt_raddr, "上海市徐汇区漕溪北路1号");
    }

    private void submit() {
        // The wait below ends only when the reply replaces this text, so it relies on the new
        // message differing from the old one.
        String before = text(R.id.txt_mess);
        // Each test calls the handlers directly with a null view instead of clicking a button.
        a.DoConfirm(null);
        waitFor(() -> !text(R.id.txt_mess).equals(before));
    }

    /** The items of the list dialog shown last. */
    private static ListView list() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails at once if the latest dialog has been dismissed, instead of reading items from a
        // stale list.
        assertTrue(d.isShowing());
        return ((AlertDialog) d).getListView();
    }

    private static String item(int i) {
        return list().getAdapter().getItem(i).toString();
    }

    private static void pick(int i) {
        ListView lv = list();
        // performItemClick needs a row view, so one is built from the adapter for position i; both
        // the position and the id are i.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    @Test
    public void tapOnNumberLabelFillsNewNumber() {
        // Tapping the label, not the field, asks for a fresh number; the test expects EA100000101
        // and checks that it also passes xTool.isNo.
        a.findViewById(R.id.txt_num).performClick();
        waitFor(() -> text(R.id.edt_num).length() > 0);
        assertEquals("EA100000101", text(R.id.edt_num));
        assertTrue(xTool.isNo(text(R.id.edt_num)));
    }

    @Test
    public void preQueryFillsFormAndListsGoods() {
        type(a, R.id.edt_num, "EA100000050");
        // DoGet fetches the pre-entered record and fills the form; the test waits on the receiver
        // name because the reply arrives asynchronously.
        a.DoGet(null);
        waitFor(() -> text(R.id.edt_rname).equals("孙八"));
        assertEquals("C001", text(R.id.edt_account));
        assertEquals("北京", text(R.id.edt_des));
        assertEquals("2", text(R.id.edt_item));
        assertEquals("13900000003", text(R.id.edt_rphone));
        assertEquals("电子产品", text(R.id.edt_goods));
        assertEquals("3", text(R.id.edt_quantity));
        assertEquals("华强电子", text(R.id.edt_sname));

        // Tapping the quantity label opens a dialog whose goods_info view lists the goods lines;
        // the check only needs each name to appear somewhere in that text.
        a.findViewById(R.id.txt_quantity).performClick();
        String goods = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.goods_info)).getText().toString();
        assertTrue(goods, goods.contains("手机壳") && goods.contains("数据线") && goods.contains("USB cable"));

        // A number with no pre-entry is answered with a toast.
        type(a, R.id.edt_num, "EA999999999");
        a.DoGet(null);
        waitFor(() -> "无预录记录!".equals(toast()));
    }

    @Test
    public void receiverLookupByNameAndPhoneFillsReceiver() {
        // A record is stored first so that its receiver can be found again from part of the phone
        // number.
        fill("EB123456001", "C002");
        submit();
        type(a, R.id.edt_rname, "");
        // The name is blank and only part of the phone is given, so tapping the phone label
        // searches by that fragment alone.
        type(a, R.id.edt_rphone, "2222");
        a.findViewById(R.id.txt_rphone).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(1, list().getCount());
        // Each item is the name, two spaces and the phone, then CRLF and the address.
        assertEquals("韩梅梅  13622223333\r\n上海市徐汇区漕溪北路1号", item(0));

        // by name: the seed's record of C001, whose city must reach the next record
        type(a, R.id.edt_account, "C001");
        type(a, R.id.edt_rname, "张");
        // The address is cleared so the assertion below shows that picking the entry refills it.
        type(a, R.id.edt_raddr, "");
        a.findViewById(R.id.txt_rname).performClick();
        waitFor(() -> list().getCount() == 1 && item(0).startsWith("张三"));
        pick(0);
        assertEquals("13900000001", text(R.id.edt_rphone));
        assertEquals("上海市浦东新区世纪大道100号", text(R.id.edt_raddr));
        // The next record uses the picked receiver; the stored row must carry the receiver's city
        // and unit even though neither was typed.
        type(a, R.id.edt_num, "EA123456002");
        submit();
        JSONObject r = record("EA123456002");
        assertEquals("张三", r.optString("cReceiver"));
        assertEquals("上海", r.optString("cRCity"));
        assertEquals("浦东商行", r.optString("cRUnit"));

        // A name with no match is reported by toast.
        type(a, R.id.edt_rname, "无此人");
        a.findViewById(R.id.txt_rname).performClick();
        waitFor(() -> "无匹配收件人信息!".equals(toast()));
    }

    @Test
    public void goodsAndFeePickListsFillFields() {
        // The goods and fee labels open pick lists; the test expects this text at positions 2 and
        // 3 and checks that picking copies it exactly into the field.
        a.findViewById(R.id.txt_goods).performClick();
        assertEquals("电子产品", item(2));
        pick(2);
        assertEquals("电子产品", text(R.id.edt_goods));

        a.findViewById(R.id.txt_amount).performClick();
        assertEquals("18.5", item(3));
        pick(3);
        assertEquals("18.5", text(R.id.edt_amount));
    }

    @Test
    public void submitStoresRecordWithFreightFromRates() {
        fill("EA123456789", "C001");
        submit();
        JSONObject r = record("EA123456789");
        // The message is built from the stored row, so irID and the transfer number cNo assigned
        // by the server need not be known in advance.
        assertEquals("快递记录添加成功\n记录ID:" + r.optInt("irID") + "\n内单号:EA123456789\n转单号:" + r.optString("cNo")
                + "\n重量:2.5\n运费:22.5\n\n请继续...", text(R.id.txt_mess));
        assertEquals("韩梅梅", r.optString("cReceiver"));
        assertEquals("上海", r.optString("cDes"));
        assertEquals(22.5, r.optDouble("fAmount"), 0.001);   // (15 + 2 * 5) * 90%
        // A successful submit empties the number field for the next parcel.
        assertEquals("", text(R.id.edt_num));
        // No photo was taken, so the same lookup that later finds a photo returns nothing here.
        assertNull(app.server.db.findPicture(1, r.optString("irID"), 1));
    }

    @Test
    public void submitWithCameraPhotoStoresPhoto() throws Exception {
        // A fake camera activity is registered so the ACTION_IMAGE_CAPTURE intent resolves to a
        // handler.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        a.DoTakePic(null);
        // The capture intent must name an output location, which is the file the test writes
        // below.
        Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(it.hasExtra(MediaStore.EXTRA_OUTPUT));
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        // the file behind the EXTRA_OUTPUT Uri (the content resolver's stream needs --add-opens java.io on this host)
        FileOutputStream out = new FileOutputStream(xTool.getSdCardPath() + "/emsphoto/temp.jpg");
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // RESULT_OK with an empty intent makes the screen read the file just written and keep its
        // data in mPicData.
        shadowOf(a).receiveResult(it, Activity.RESULT_OK, new Intent());
        String photo = a.mPicData;
        assertTrue(photo.length() > 0);

        fill("EA123456790", "C001");
        submit();
        assertTrue(text(R.id.txt_mess).startsWith("快递记录添加成功"));
        JSONObject p = app.server.db.findPicture(1, record("EA123456790").optString("irID"), 1);
        // The stored picture's vData equals mPicData exactly, and mPicData is emptied afterwards
        // so the photo does not go with the next record.
        assertEquals(photo, p.optString("vData"));
        assertEquals("", a.mPicData);
    }

    @Test
    public void mistakesAreRefused() {
        // The record count before the attempts; every refused attempt must leave it unchanged.
        int n = app.server.db.records.size();
        // D755 is refused with a toast that is read right away.
        fill("D755", "C001");
        a.DoConfirm(null);
        assertEquals("运单号错!", toast());

        fill("EA123456791", "C001");
        // An empty destination is refused by moving focus to that field; settle lets the focus
        // change run.
        type(a, R.id.edt_des, "");
        a.DoConfirm(null);
        settle();
        assertTrue(a.findViewById(R.id.edt_des).hasFocus());

        fill("EA123456791", "");
        a.DoConfirm(null);
        settle();
        assertTrue(a.findViewById(R.id.edt_account).hasFocus());

        fill("EA123456791", "C001");
        type(a, R.id.edt_weight, "0");
        // The zero check applies only when the weight checkbox is on.
        a.mHasWeight.setChecked(true);
        a.DoConfirm(null);
        assertEquals("重量不得为0!", toast());
        assertEquals(n, app.server.db.records.size());

        fill("EA100000001", "C001");   // the seed's record
        submit();
        // A duplicate number and an unknown account pass the screen's own checks and are refused
        // by the server, whose text replaces txt_mess.
        assertEquals("单号已存在:EA100000001", text(R.id.txt_mess));
        fill("EA123456791", "C999");
        submit();
        assertEquals("客户账号不存在:C999", text(R.id.txt_mess));
        assertEquals(n, app.server.db.records.size());
    }

    @Test
    public void fieldsHoldingNoNumberCountAsEmpty() {
        fill("EA123456792", "C001");
        // A lone point in the weight field counts as zero weight.
        type(a, R.id.edt_weight, ".");
        a.mHasWeight.setChecked(true);
        a.DoConfirm(null);
        assertEquals("重量不得为0!", toast());
        settle();
        type(a, R.id.edt_weight, "2.5");
        // Point-only amount and declared value count as empty, and counts too large for an int
        // fall back to one; the expected 22.5 is the same rate-based freight as for a blank
        // amount.
        type(a, R.id.edt_amount, ".");
        type(a, R.id.edt_dvalue, ".");
        type(a, R.id.edt_item, "99999999999");
        type(a, R.id.edt_quantity, "99999999999");
        submit();
        JSONObject r = record("EA123456792");
        assertEquals(22.5, r.optDouble("fAmount"), 0.001);
        assertEquals(0, r.optDouble("fDValue"), 0.001);
        assertEquals(1, r.optInt("iItem"));
        assertEquals(1, r.optInt("iQuantity"));
    }

    @Test
    public void preEnteredRecordIsMergedIntoLabelData() {
        type(a, R.id.edt_num, "EA100000050");
        a.DoGet(null);
        waitFor(() -> text(R.id.edt_rname).equals("孙八"));
        type(a, R.id.edt_weight, "1.2");
        // The memo is cleared, yet the stored row keeps the pre-entered memo, so values from the
        // pre-entry fill fields left empty.
        type(a, R.id.edt_memo, "");
        a.DoConfirm(null);
        waitFor(() -> text(R.id.txt_mess).startsWith("快递记录添加成功"));
        JSONObject r = record("EA100000050");
        // With two pieces the number is shown with the piece range suffix -1[-2].
        assertTrue(text(R.id.txt_mess).contains("内单号:EA100000050-1[-2]"));
        assertEquals(2001, r.optInt("iPreID"));
        assertEquals("易碎", r.optString("cMemo"));

        // xData.mzLabelData holds the label values taken from the merged record; sMark is 1/2
        // because iItem is 2.
        zLabelData l = xData.mzLabelData;
        assertEquals(r.optInt("irID"), l.irID);
        assertEquals("EA100000050", l.sNum);
        assertEquals("北京", l.sDes);
        assertEquals("孙八", l.sReceiver);
        assertEquals("1/2", l.sMark);
        assertEquals("易碎", l.sMemo);
        assertEquals(r.optDouble("fAmount"), l.fAmount, 0.001);
        assertEquals(2, l.iItem);
    }
}
