/*
 * Tests of the transfer-store screens against the app's in-memory server. Each test opens a screen
 * with app.open and drives it by calling its Do* handlers with null views, or by dispatching raw
 * touch and key events. Because replies arrive asynchronously, waitFor polls until the rendered
 * text or toast shows the expected result. Assertions compare the flattened screen text, toasts
 * and started intents with the records held in app.server.db. xCollect.mTransInData is static and
 * is emptied by DoClear.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import emsdata.EmsData;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.welrotia.www.emsuser.AppDriver.settle;
import static cn.welrotia.www.emsuser.AppDriver.toast;
import static cn.welrotia.www.emsuser.AppDriver.type;
import static cn.welrotia.www.emsuser.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The transfer-store screens: bag picking check, parcel list, parcel collect/query, shelving. */
@RunWith(RobolectricTestRunner.class)
public class TransTest extends AppCase {

    @Test
    public void checkPicksABagAndShowsAParcelPicture() throws Exception {
        final TransCheckActivity tc = app.open(R.id.btnTransCheck, TransCheckActivity.class);
        tc.DoQuery(null);
        // "查询结果:1" is the result count; the single open bag TB00000001 holds 2 items.
        waitFor(() -> text(tc.mDetailLayout).contains("查询结果:1"));
        assertTrue(text(tc.mDetailLayout).contains("单号:TB00000001,2件"));

        // A tap on the bag row asks whether to start checking; the positive button picks the bag.
        tapRow(tc, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("立即进行验配吗？", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(tc.mDetailLayout).contains("YT8800000001+图"));
        JSONObject bag = EmsData.find(app.server.db.transBags, "ibID", 4001);
        // Picking records the operator op01 as chooser on the server's bag 4001.
        assertEquals("op01", bag.getString("cChoose"));

        tc.findViewById(xTool.getDynamicId(0)).performClick();   // the parcel with a picture
        // After picking, row 0 is the parcel marked "+图". Its tap starts PicViewActivity for a
        // result, with parcel ID 3001 and a message whose shelf is empty.
        Intent pic = shadowOf(tc).getNextStartedActivityForResult().intent;
        assertEquals(3001, pic.getIntExtra("iID", 0));
        assertEquals("单号:YT8800000001;架位:", pic.getStringExtra("cMess"));
        final PicViewActivity pv = Robolectric.buildActivity(PicViewActivity.class, pic).setup().get();
        // PicViewActivity loads the picture asynchronously; the width 120 comes from the server's
        // stored picture.
        waitFor(() -> pv.mBitmap != null);
        assertEquals(120, pv.mBitmap.getWidth());

        // A number not in the bag gives an error toast and is not counted. Each right number
        // raises the count, and the second completes the picking and sets bDone on the server.
        check(tc, "YT8899999999");
        assertEquals("单号：[YT8899999999]错！", toast());
        check(tc, "YT8800000001");
        assertTrue(text(tc.mDetailLayout).contains("已配验:1/2"));
        check(tc, "YT8800000002");
        waitFor(() -> "拣货完成!".equals(toast()));
        assertTrue(bag.getBoolean("bDone"));

        tc.DoQuery(null);
        // A bag that is done is no longer listed.
        waitFor(() -> text(tc.mDetailLayout).contains("查询结果:0"));
    }

    @Test
    public void checkOpensABagOnATapOnlyAndAfterACancelOrAFailedQuery() throws Exception {
        final TransCheckActivity tc = app.open(R.id.btnTransCheck, TransCheckActivity.class);
        tc.DoQuery(null);
        waitFor(() -> text(tc.mDetailLayout).contains("查询结果:1"));
        View row = tc.findViewById(xTool.getDynamicId(0));
        // The last dialog shown before the touches is kept. A DOWN followed by CANCEL must not
        // open the question, so the latest dialog must stay the same object.
        Dialog login = ShadowDialog.getLatestDialog();
        touch(row, MotionEvent.ACTION_DOWN);   // a touch that scrolls the list
        touch(row, MotionEvent.ACTION_CANCEL);
        assertSame(login, ShadowDialog.getLatestDialog());

        tapRow(tc, 0);
        // Closing the question with Back must leave the row tappable, so the next tap shows a live
        // dialog again.
        ShadowDialog.getLatestDialog().onBackPressed();   // the question closed with Back
        settle();
        tapRow(tc, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());

        JSONObject bag = EmsData.find(app.server.db.transBags, "ibID", 4001);
        // Renumbering the bag on the server between the tap and the confirm makes the query by its
        // old number fail.
        bag.put("cNum", "TB00000009");   // meanwhile renumbered: the chosen bag's query fails
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "无此袋:TB00000001".equals(toast()));
        tc.DoScan(null);   // the bag's new label scanned: a bag number, not an item of the failed one
        Intent scan = shadowOf(tc).getNextStartedActivityForResult().intent;
        // receiveResult hands the activity a scanner-style result, with SCAN_RESULT and
        // SCAN_RESULT_FORMAT extras, through onActivityResult.
        shadowOf(tc).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "TB00000009").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        waitFor(() -> text(tc.mDetailLayout).contains("单号:TB00000009[ID:4001]"));
    }

    @Test
    public void listFiltersParcelsAndTakesAScannedNumber() {
        final TransListActivity tl = app.open(R.id.btnTransList, TransListActivity.class);
        Spinner kind = (Spinner) tl.findViewById(R.id.spn_op_kind), time = (Spinner) tl.findViewById(R.id.spn_op_time);
        // With the default filters only YT8800000001 is listed.
        tl.DoConfirm(null);   // all kinds, within 1 hour
        waitFor(() -> text(tl.mDetailLayout).contains("查询结果:1"));
        assertTrue(text(tl.mDetailLayout).contains("单号:YT8800000001"));

        time.setSelection(7);   // 7 days
        kind.setSelection(1);   // not shelved
        tl.DoConfirm(null);
        // The brackets count the unclaimed parcels among the two, and the unclaimed row is tagged
        // in its own text.
        waitFor(() -> text(tl.mDetailLayout).contains("查询结果:2(未认领:1)"));
        assertTrue(text(tl.mDetailLayout).contains("单号:ZT7700000003[未认领]"));

        kind.setSelection(4);   // forwarded, of client C002
        // The account field narrows the forwarded parcels to client C002; the row shows shelf,
        // client and the forwarded number.
        type(tl, R.id.edt_account, "C002");
        tl.DoConfirm(null);
        waitFor(() -> text(tl.mDetailLayout).contains("查询结果:1"));
        assertTrue(text(tl.mDetailLayout).contains("架位:B02-01:01\n客户:天河贸易转发:EA100000001"));

        tl.DoScan(null);
        Intent scan = shadowOf(tl).getNextStartedActivityForResult().intent;
        shadowOf(tl).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "YT8800000002").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        // A scanned number is only placed into edt_num; nothing here waits for a query.
        assertEquals("YT8800000002", ((EditText) tl.findViewById(R.id.edt_num)).getText().toString());
    }

    @Test
    public void queryCollectsShowsRemovesAndSortsParcels() {
        final TransQueryActivity tq = app.open(R.id.btnTransQuery, TransQueryActivity.class);
        // query waits for each number to show, so the three are collected in this order. Rows
        // appear newest first: YT8800000002, then YT8800000004.
        for (String num : new String[]{"YT8800000001", "YT8800000004", "YT8800000002"}) query(tq, num);
        assertTrue(text(tq.mDetailLayout).contains("查询结果:3A01-02:03   YT8800000002 鞋B02-01:01   YT8800000004 书籍"));

        // Row 1 is YT8800000004. Down, move and up still count as one tap and must show exactly
        // one toast with the parcel's details.
        View row = tq.findViewById(xTool.getDynamicId(1));
        int toasts = ShadowToast.shownToastCount();
        touch(row, MotionEvent.ACTION_DOWN);
        touch(row, MotionEvent.ACTION_MOVE);
        touch(row, MotionEvent.ACTION_UP);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());   // one tap, one toast
        assertTrue(toast().startsWith("架位:B02-01:01\n客户:[C002]天河贸易\n重量:0.5\n到件:"));
        assertTrue(toast().endsWith("拆包:允许"));
        // DoRemove drops the row just tapped, YT8800000004, and the count falls to 2.
        tq.DoRemove(null);
        assertEquals("查询结果:2A01-02:03   YT8800000002 鞋   YT8800000001 衣物", text(tq.mDetailLayout));
        tq.DoSorting(null);
        // After DoSorting, YT8800000001, which has no shelf, comes before YT8800000002 on
        // A01-02:03.
        assertEquals("查询结果:2   YT8800000001 衣物A01-02:03   YT8800000002 鞋", text(tq.mDetailLayout));

        type(tq, R.id.edt_num, "XX12345678");
        tq.DoConfirm(null);
        // The server's error code follows the number in brackets.
        waitFor(() -> "无此包裹:XX12345678[E42]".equals(toast()));
        tq.DoClear(null);
        // DoClear empties the static collected list as well as the screen.
        assertEquals(0, xCollect.mTransInData.size());
    }

    @Test
    public void shelfPutMovesAParcelToTheScannedShelf() throws Exception {
        final TransShelfPutActivity ts = app.open(R.id.btnTransShelfPut, TransShelfPutActivity.class);
        final TextView mess = (TextView) ts.findViewById(R.id.txt_mess);
        final EditText shelf = (EditText) ts.findViewById(R.id.edt_shelf);
        type(ts, R.id.edt_num, "YT8800000002");
        // With the shelf field empty, confirming sends nothing.
        ts.DoConfirm(null);   // no shelf yet: nothing is sent
        settle();
        // A shelf-shaped code entered in the number field is moved to the shelf field.
        enter(ts, "C03-04:05");   // a shelf code typed into the number field goes to the shelf field
        settle();
        assertEquals("C03-04:05", shelf.getText().toString());

        type(ts, R.id.edt_num, "YT8800000002");
        ts.DoConfirm(null);
        waitFor(() -> mess.getText().toString().startsWith("上架成功"));
        assertEquals("上架成功\n记录ID:3002\n单号:YT8800000002\n原架位:A01-02:03\n架位:C03-04:05\n\n请继续...", mess.getText().toString());
        assertEquals("C03-04:05", EmsData.find(app.server.db.transParcels, "iID", 3002).getString("cShelf"));
        // After a successful put the shelf field keeps its value, so further parcels go to the
        // same shelf.
        assertEquals("C03-04:05", shelf.getText().toString());

        type(ts, R.id.edt_num, "YT88");   // under 6 characters: refused, nothing sent
        ts.DoConfirm(null);
        settle();
        // A number under 6 characters is cleared from the field, and the previous reply stays on
        // screen.
        assertEquals("", ((EditText) ts.findViewById(R.id.edt_num)).getText().toString());
        assertTrue(mess.getText().toString().contains("单号:YT8800000002"));
        type(ts, R.id.edt_num, "XX12345678");
        ts.DoConfirm(null);
        waitFor(() -> "无此包裹:XX12345678[E42]".equals(toast()));

        ts.DoClear(null);
        type(ts, R.id.edt_num, "YT8800000001");
        ts.DoConfirm(null);   // no shelf: focus goes to the shelf field
        settle();
        type(ts, R.id.edt_shelf, "A01-01:01");
        final EditText num = (EditText) ts.findViewById(R.id.edt_num);
        // While this block holds the server's monitor, the reply cannot be handled, so the screen
        // must clear the number or shelf field from its Enter handling alone. The reply is awaited
        // only after release.
        synchronized (app.server) {   // a slow server: the screen's Enter handling is done before it answers
            enter(ts, "YT8800000001");
            waitFor(() -> num.getText().length() == 0 || shelf.getText().length() == 0);
        }
        waitFor(() -> mess.getText().toString().contains("单号:YT8800000001"));
        // The shelf typed before Enter is kept after the send, and the server stored it on parcel
        // 3001.
        assertEquals("A01-01:01", shelf.getText().toString());   // kept for the next parcel
        assertEquals("A01-01:01", EmsData.find(app.server.db.transParcels, "iID", 3001).getString("cShelf"));
    }

    @Test
    public void aReplyThatComesAfterTheScreenIsLeftShowsNothing() {
        // Two requests are started and both screens are left with DoBack before settle runs the
        // pending work. The count of shown dialogs must not grow, so nothing is shown for a screen
        // already left.
        TransCheckActivity tc = app.open(R.id.btnTransCheck, TransCheckActivity.class);
        TransShelfPutActivity ts = app.open(R.id.btnTransShelfPut, TransShelfPutActivity.class);
        settle();
        AppDriver.noReplies();
        int dialogs = ShadowDialog.getShownDialogs().size();
        tc.DoQuery(null);
        tc.DoBack(null);
        type(ts, R.id.edt_num, "YT8800000001");
        type(ts, R.id.edt_shelf, "A01-01:01");
        ts.DoConfirm(null);
        ts.DoBack(null);
        settle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Types into edt_fnum and calls DoCheck without waiting; the caller asserts on toast or text.
     */
    private static void check(TransCheckActivity tc, String num) {
        type(tc, R.id.edt_fnum, num);
        tc.DoCheck(null);
    }

    /**
     * Waiting until the number shows keeps the next query from starting before this one is
     * rendered, which fixes the order of the collected rows.
     */
    private static void query(final TransQueryActivity tq, final String num) {
        type(tq, R.id.edt_num, num);
        tq.DoConfirm(null);
        waitFor(() -> text(tq.mDetailLayout).contains(num));
    }

    /**
     * Times, coordinates and meta state are all 0; the rows react only to the action.
     */
    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** A tap on list row i: touch down, then up. */
    private static void tapRow(Activity a, int i) {
        // Rows carry the ids from xTool.getDynamicId, and index i is the row's position in the
        // list.
        View row = a.findViewById(xTool.getDynamicId(i));
        touch(row, MotionEvent.ACTION_DOWN);
        touch(row, MotionEvent.ACTION_UP);
    }

    /**
     * Only an ACTION_DOWN Enter is sent, with no ACTION_UP, so the screen must act on the down
     * event.
     */
    private static void enter(Activity a, String text) {
        View v = a.findViewById(R.id.edt_num);
        ((EditText) v).setText(text);
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The texts of a view tree, in order. */
    private static String text(View v) {
        // A TextView, EditText included, returns its own text without descending. Groups are
        // joined depth-first with no separator, which is why expected strings run rows together,
        // as in "查询结果:3A01-02:03". Any other view adds nothing.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
