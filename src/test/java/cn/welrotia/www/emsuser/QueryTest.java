/*
 * Tests the price and record query screens on the app set up by AppCase: price lookup, lookup by
 * number, transfer number or bag, operation and bill lists, deleting from a list, storing a photo,
 * and printing from a list row. shown flattens the visible TextViews under the detail area
 * depth-first into newline-ended text. The assertions match that text with contains and
 * startsWith. lookUp and list wrap number mode and list mode. tearDown forgets the printer because
 * one test pairs a B11.
 */
package cn.welrotia.www.emsuser;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dothantech.lpapi.LPAPI;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import emsdata.EmsData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueryTest extends AppCase {

    @After
    public void tearDown() {
        // Clears the B11 pairing made by tappingAListedRecordPrintsTheShownRange so that it does
        // not carry over into later tests.
        AppDriver.forgetPrinter();
    }

    /** The visible text of the screen's detail area. */
    private static String shown(View v) {
        // A hidden view adds nothing, and neither do its children, so a GONE link does not appear
        // in the text.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Buttons are TextViews, so link and button labels appear in the text as well.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(shown(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static String detail(android.app.Activity a) {
        return shown(a.findViewById(R.id.detail_layout));
    }

    /** Number mode: picks the number type, types the number and confirms; returns the drawn detail. */
    private static String lookUp(QueryRecActivity a, int rdoId, String num) {
        a.mRgNumType.check(rdoId);
        AppDriver.type(a, R.id.edt_num, num);
        a.DoConfirm(null);
        // The detail area is filled after the asynchronous reply; settling then lets the last
        // child views finish laying out.
        AppDriver.waitFor(() -> a.mDetailLayout.getChildCount() > 0);
        AppDriver.settle();
        return detail(a);
    }

    /** List mode: kind and period as the spinners' positions, the account; returns the drawn list. */
    private static String list(QueryRecActivity a, int iOpType, int iOpTime, String account) {
        AppDriver.listRecords(a, iOpType, iOpTime, account);
        return detail(a);
    }

    @Test
    public void priceQueryShowsEachKindWithTheClientsDiscount() {
        QueryPriceActivity a = app.open(R.id.btnQueryPrice, QueryPriceActivity.class);
        AppDriver.type(a, R.id.edt_des, "021");
        AppDriver.type(a, R.id.edt_account, "C001");
        AppDriver.type(a, R.id.edt_weight, "2.5");
        a.DoConfirm(null);
        AppDriver.waitFor(() -> a.mDetailLayout.getChildCount() > 0);
        String s = detail(a);
        assertTrue(s, s.contains("客户名称:华强电子") && s.contains("目的地:上海") && s.contains("重量:2.5[包裹]"));
        // 上海 is area 2: 15 + 2 started kg * 5, 10 + 2 * 3, 80 + 2 * 25; at 90 %
        assertTrue(s, s.contains("标准快递\n22.5\n90.0\n") && s.contains("经济快递\n14.4\n90.0\n")
                && s.contains("国际快递\n117.0\n90.0\n"));
    }

    @Test
    public void priceQueryRefocusesAMissingFieldAndSendsNothing() {
        QueryPriceActivity a = app.open(R.id.btnQueryPrice, QueryPriceActivity.class);
        // Rows 0 and 1 give unusable weights ("0" and "."); rows 2 and 3 leave the destination or
        // the account empty. focus[i] is where each row must send the focus.
        String[][] cases = {{"0", "上海", "C001"}, {".", "上海", "C001"}, {"1", "", "C001"}, {"1", "上海", ""}};
        int[] focus = {R.id.edt_weight, R.id.edt_weight, R.id.edt_des, R.id.edt_account};
        for (int i = 0; i < cases.length; i++) {
            AppDriver.type(a, R.id.edt_weight, cases[i][0]);
            AppDriver.type(a, R.id.edt_des, cases[i][1]);
            AppDriver.type(a, R.id.edt_account, cases[i][2]);
            a.DoConfirm(null);
            // focus[i] is copied into a local because i changes and cannot be captured by the
            // lambda.
            int id = focus[i];
            AppDriver.waitFor(() -> a.findViewById(id).hasFocus());
            AppDriver.settle();
            // An empty detail area means no query was sent for that row.
            assertEquals(0, a.mDetailLayout.getChildCount());
        }
        assertNull(AppDriver.toast());
    }

    @Test
    public void recordQueryByNumberTransferNumberAndBag() {
        QueryRecActivity a = app.open(R.id.btnQueryRec, QueryRecActivity.class);
        // rdo_numx looks up by record number, rdo_nox by transfer number and rdo_xno by bag
        // number.
        String s = lookUp(a, R.id.rdo_numx, "EA100000002");
        // The state label comes from xData.getRecState, so this text follows that mapping rather
        // than a fixed string.
        assertTrue(s, s.contains("记录状态:" + xData.getRecState(2)) && s.contains("收件人:赵六")
                && s.contains("详情:已收件") && s.contains("详情:到站【深圳】"));
        s = lookUp(a, R.id.rdo_nox, "T100000001");
        assertTrue(s, s.contains("内单号:EA100000001") && s.contains("收件人:张三"));
        s = lookUp(a, R.id.rdo_xno, "BG000001");
        assertTrue(s, s.contains("袋号&ID:BG000001[501]") && s.contains("已封袋") && s.contains("内单:EA100000002"));

        a.mRgNumType.check(R.id.rdo_numx);
        AppDriver.type(a, R.id.edt_num, "EA999999999");
        a.DoConfirm(null);
        // An unknown number only shows a toast, which arrives with the asynchronous reply.
        AppDriver.waitFor(() -> "无此记录:EA999999999".equals(AppDriver.toast()));
    }

    @Test
    public void listByOperationAndPeriodAndTheFreightBill() throws Exception {
        app.enter("C001", 20, 1);
        QueryRecActivity a = app.open(R.id.btnQueryRec, QueryRecActivity.class);
        a.DoSwap0(null);
        String s = list(a, 0, 6, "");   // 录单, 72 h
        // The entered record plus the two seed records make three.
        assertTrue(s, s.startsWith("查询结果:3\n") && s.contains("EA100000001,1 件") && s.contains("EA100000002,1 件"));
        // the sent and bagged seed record has no delete link, the other two have
        assertEquals(s, 2, s.split("删除录单记录 !").length - 1);

        s = list(a, 8, 12, "C001");     // 账单, 30 days
        // The total of 38 is the seed record's 18 plus the 20 entered above.
        assertTrue(s, s.startsWith("Search result:2, Total:$38\n") && s.contains("  1.5kg,  $18.0"));
    }

    @Test
    public void deleteAJustEnteredRecordFromTheList() throws Exception {
        String num = app.enter("C002", 0, 1);
        QueryRecActivity a = app.open(R.id.btnQueryRec, QueryRecActivity.class);
        a.DoSwap0(null);
        String s = list(a, 0, 0, "C002");   // 录单, 1 h
        assertTrue(s, s.startsWith("查询结果:1\n") && s.contains(num));
        // A row's delete link has its row's dynamic id plus 10000; the row itself uses the plain
        // dynamic id.
        View link = a.findViewById(xTool.getDynamicId(0) + 10000);
        link.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> "删除完成！".equals(AppDriver.toast()));
        assertFalse(detail(a).contains(num));
        // The record is gone from the server's records as well as from the screen.
        assertNull(EmsData.find(app.server.db.records, "cNum", num));

        // Running the same query again must now find nothing.
        a.DoConfirm(null);
        AppDriver.waitFor(() -> detail(a).startsWith("查询结果:0"));
    }

    @Test
    public void photoOfTheShownRecordIsStoredAndViewedAgain() throws Exception {
        QueryRecActivity a = app.open(R.id.btnQueryRec, QueryRecActivity.class);
        lookUp(a, R.id.rdo_numx, "EA100000001");
        AppDriver.tap(a, "拍照");
        // The photo action starts an activity for a result, and its intent is captured so that an
        // answer can be sent back to it.
        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.rgb(40, 120, 200));
        for (int x = 0; x < 800; x += 7) b.setPixel(x, (x * 13) % 600, Color.YELLOW);
        // The bitmap goes back in the "data" extra, as a camera result would carry it.
        shadowOf(a).receiveResult(cam, android.app.Activity.RESULT_OK, new Intent().putExtra("data", b));
        // String.valueOf turns a missing toast into "null", so startsWith does not throw while the
        // store is still in progress.
        AppDriver.waitFor(() -> String.valueOf(AppDriver.toast()).startsWith("成功!位置:1,"));

        // nPos 1 is the position that the store toast reported.
        Intent it = new Intent(a, PicViewActivity.class).putExtra("iID", 1001).putExtra("nPos", 1).putExtra("nPicType", 1);
        PicViewActivity v = Robolectric.buildActivity(PicViewActivity.class, it).setup().get();
        AppDriver.waitFor(() -> v.mBitmap != null);
        // An 800 px width shows that the stored photo comes back at full size.
        assertEquals(800, v.mBitmap.getWidth());
    }

    @Test
    public void tappingAListedRecordPrintsTheShownRange() throws Exception {
        // The printer is checked at start-up, so the app is restarted after pairing.
        app.stop();
        AppDriver.pair("B11-0001", 1664);
        app = AppDriver.start();
        String num = app.enter("C002", 0, 2);

        QueryRecActivity a = app.open(R.id.btnQueryRec, QueryRecActivity.class);
        a.DoSwap0(null);
        assertTrue(list(a, 0, 0, "C002").contains(num + ",2 件"));
        int n = LPAPI.getPageCount();
        // Tapping the row prints only the range shown, 1 to 1, so just one page of the two-piece
        // record is printed.
        a.findViewById(xTool.getDynamicId(0)).performClick();
        AppDriver.waitFor(() -> ShadowToast.showedToast("(q)打印:1-1"));
        AppDriver.settle();
        assertEquals(n + 1, LPAPI.getPageCount());
        // That page is piece 1 of 2.
        assertTrue(LPAPI.getLastTexts().toString(), LPAPI.getLastTexts().containsAll(Arrays.asList(num, "1/2", "马十")));
    }
}
