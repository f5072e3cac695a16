/*
 * Prints labels, a freight bill and a reweigh label through the app on each of two paired printer
 * types and inspects the page bitmaps they produce. start pairs a printer and, for a B3S name,
 * attaches a B3SPrinterDevice to the socket's streams. It then starts the app and waits until the
 * label background and the bill picture are loaded. A non-null b3s marks the B3S case, and pages
 * and page use it to choose between the device's and LPAPI's page count and last page. The paired
 * printer is held by AppDriver across tests, so both setUp and tearDown forget it.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import com.dothantech.lpapi.LPAPI;
import com.melbebex.www.jcapi.api.JCAPI;
import emsdata.EmsData;
import emsdevices.B3SPrinterDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static cn.welrotia.www.emsuser.AppDriver.type;
import static cn.welrotia.www.emsuser.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Labels and bills on the B3S (JCAPI over the device stand-in) and the B11 (LPAPI stand-in), one printer paired a run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
    private AppDriver app;
    private B3SPrinterDevice b3s;

    @Before
    public void setUp() {
        // Clears any pairing left by an earlier test, so that printer state comes only from this
        // test's start call.
        AppDriver.forgetPrinter();
    }

    @After
    public void tearDown() {
        // Both fields are null-checked because noPrinterPairedHidesPrintButtons never creates a
        // device, and a start that fails early leaves app unset.
        if (b3s != null) b3s.stop();
        if (app != null) app.stop();
        AppDriver.forgetPrinter();
    }

    /** Pairs a printer of this name (a B3S gets its device stand-in on the socket), starts the app and waits for the config's pictures. */
    private void start(String name) throws Exception {
        BluetoothDevice d = AppDriver.pair(name, 0x680);
        // Only B3S names get a device on the socket; any other name prints through LPAPI, whose
        // static page count and last page are read instead.
        if (name.startsWith("B3S")) {
            BluetoothSocket s = d.createRfcommSocketToServiceRecord(xData.mBluetoothUuid);
            // The device reads whatever the app writes to the socket through the output sink and
            // answers by feeding the socket's input.
            b3s = new B3SPrinterDevice(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder());
            b3s.start();
        }
        app = AppDriver.start();
        // The wait covers both the label background and the bill picture, so no page is drawn
        // before they are loaded.
        waitFor(() -> xPrinter.IsBgBmp() && app.main.mxPrinterBill.IsBmp());
    }

    private int pages() {
        return b3s != null ? b3s.getPageCount() : LPAPI.getPageCount();
    }

    /** Saves the last page as target/print-file.png, checks it is inked and, on the B11, that it carries these texts. */
    private Bitmap page(String file, String... texts) throws Exception {
        Bitmap b = b3s != null ? b3s.getLastPage() : LPAPI.getLastPage();
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/print-" + file + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Pixels whose red channel is below 128 count as ink. A page passes when ink exceeds a
        // fiftieth of its area in integer division; for example, a 400 x 560 page needs more than
        // 4480 dark pixels.
        int black = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (Color.red(b.getPixel(x, y)) < 128) black++;
        assertTrue(file + ": " + black, black > b.getWidth() * b.getHeight() / 50);
        // Only LPAPI records the drawn texts, so B3S pages are judged by ink alone.
        if (b3s == null)
            assertTrue(LPAPI.getLastTexts().toString(), LPAPI.getLastTexts().containsAll(Arrays.asList(texts)));
        return b;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int printButton(Activity a) {
        return a.findViewById(R.id.btn_print_label).getVisibility();
    }

    private void opensAtStart(String name) throws Exception {
        start(name);
        // The printer connects during start-up, so every screen opened afterwards shows its print
        // button.
        assertTrue(MainActivity.isPrinterOk());
        assertEquals(View.VISIBLE, printButton(app.open(R.id.btnRecAdd, RecAddActivity.class)));
        assertEquals(View.VISIBLE, printButton(app.open(R.id.btnQueryRec, QueryRecActivity.class)));
        assertEquals(View.VISIBLE, printButton(app.open(R.id.btnRecReweight, RecReweightActivity.class)));
    }

    @Test
    public void b3sOpensAtStart() throws Exception {
        opensAtStart("B3S-0001");
    }

    @Test
    public void b11OpensAtStartWithToast() throws Exception {
        opensAtStart("B11-0001");
        // The B11 path is also checked for the connect-success toast.
        assertTrue(ShadowToast.showedToast(app.main.getString(R.string.connectprintersuccess)));
    }

    /** A two-piece record entered, one label a piece; then the same record queried, pieces 1 to 2. */
    private void labels(String name) throws Exception {
        start(name);
        RecAddActivity a = app.open(R.id.btnRecAdd, RecAddActivity.class);
        type(a, R.id.edt_num, "EA123456789");
        type(a, R.id.edt_des, "上海");
        type(a, R.id.edt_account, "C001");
        type(a, R.id.edt_weight, "2.5");
        type(a, R.id.edt_item, "2");
        type(a, R.id.edt_rname, "韩梅梅");
        type(a, R.id.edt_rphone, "13622223333");
        type(a, R.id.edt_raddr, "上海市徐汇区漕溪北路1号");
        a.DoConfirm(null);
        waitFor(() -> text(a, R.id.txt_mess).startsWith("快递记录添加成功"));
        // The count is taken after the record is saved, so that the pages awaited next come only
        // from DoPrintLabel.
        int n = pages();
        a.DoPrintLabel(null);
        // An item count of 2 prints two labels, one per piece.
        waitFor(() -> pages() == n + 2);
        // The last page is piece 2, hence the -2 suffix and 2/2. 22.5 is the same
        // standard-delivery price that QueryTest's price query shows for 2.5 kg to this
        // destination for C001.
        String[] fields = {"EA123456789-2", "2/2", "上海", "SHA", "韩梅梅", "13622223333", "上海市徐汇区漕溪北路1号", "2.5", "22.5"};
        // The label page is 560 px high on both printers.
        assertEquals(560, page(name + "-recadd", fields).getHeight());

        QueryRecActivity q = app.open(R.id.btnQueryRec, QueryRecActivity.class);
        // rdo_numx selects lookup by the record's own number.
        q.mRgNumType.check(R.id.rdo_numx);
        type(q, R.id.edt_num, "EA123456789");
        q.DoConfirm(null);
        waitFor(() -> q.mDetailLayout.getChildCount() > 0);
        // Settling lets the detail finish drawing before the print range fields are typed into.
        AppDriver.settle();
        type(q, R.id.edt_print_from, "1");
        type(q, R.id.edt_print_to, "2");
        AppDriver.tap(q, "打印");
        assertEquals("打印:1-2", AppDriver.toast());
        // The range 1 to 2 adds two more pages, n + 4 in all, and its last page is piece 2 again,
        // so the same fields are expected.
        waitFor(() -> pages() == n + 4);
        page(name + "-query", fields);
    }

    @Test
    public void b3sPrintsLabels() throws Exception {
        labels("B3S-0001");
    }

    @Test
    public void b11PrintsLabels() throws Exception {
        labels("B11-0001");
    }

    /** The freight bill of C003's two records of 10.1 and 20.2: three lines a record, the count and the total. */
    private void bill(String name) throws Exception {
        start(name);
        // The second argument becomes each record's charge ($10.1 and $20.2), while the bill shows
        // a weight of 1.0; enter returns the new record number.
        String n1 = app.enter("C003", 10.1, 1), n2 = app.enter("C003", 20.2, 1);
        QueryRecActivity q = app.open(R.id.btnQueryRec, QueryRecActivity.class);
        // DoSwap0 switches the query screen from number lookup to list mode.
        q.DoSwap0(null);
        AppDriver.listRecords(q, 8, 12, "C003");   // 账单, 30 days
        int n = pages();
        AppDriver.tap(q, "打印");
        waitFor(() -> pages() == n + 1);
        // The transfer number is read back from the server's records because it is assigned when
        // the record is entered.
        Bitmap b = page(name + "-bill", "客户:C003", "转单号:" + EmsData.find(app.server.db.records, "cNum", n1).getString("cNo"), "单号:" + n1,
                "重量:1.0", "$10.1", "单号:" + n2, "$20.2", "票数:2", "合计:30.3");
        // The page is 3 x 3 x 4 = 36 mm of lines (two records plus the count and total), plus 18,
        // 10 and 5 mm, giving 69 mm; at 8 px per mm that is 552 px.
        assertEquals((3 * 3 * 4 + 18 + 10 + 5) * 8, b.getHeight());   // (records + 1) * 3 lines of 4 mm, head, picture, 5
    }

    @Test
    public void b3sPrintsFreightBill() throws Exception {
        bill("B3S-0001");
    }

    @Test
    public void b11PrintsFreightBill() throws Exception {
        bill("B11-0001");
    }

    private void reweighLabel(String name) throws Exception {
        start(name);
        RecReweightActivity a = app.open(R.id.btnRecReweight, RecReweightActivity.class);
        // rdo_rec chooses the reweigh source before the number is typed.
        a.mRgFrom.check(R.id.rdo_rec);
        type(a, R.id.edt_num, "EA100000001");
        type(a, R.id.edt_weight, "3.2");
        a.DoConfirm(null);
        waitFor(() -> text(a, R.id.txt_mess).startsWith("快递复重完成"));
        int n = pages();
        a.DoPrintLabel(null);
        waitFor(() -> pages() == n + 1);
        page(name + "-reweigh", "EA100000001", "T100000001", "1/1", "3.2", "张三", "上海", "SHA", "李四");
    }

    @Test
    public void b3sPrintsReweighLabel() throws Exception {
        reweighLabel("B3S-0001");
    }

    @Test
    public void b11PrintsReweighLabel() throws Exception {
        reweighLabel("B11-0001");
    }

    /**
     * Counts dark pixels from (x0, y0) in steps of (dx, dy) until the walk leaves the page; (1, 0)
     * scans a row and (0, 1) scans a column.
     */
    private static int black(Bitmap b, int x0, int y0, int dx, int dy) {
        int n = 0;
        for (int x = x0, y = y0; x < b.getWidth() && y < b.getHeight(); x += dx, y += dy)
            if (Color.red(b.getPixel(x, y)) < 128) n++;
        return n;
    }

    /** A 160x80 px bitmap given only its height (5 mm = 40 px) prints 80 px wide; given only its width (10 mm = 80 px), 40 px high. */
    @Test
    public void b3sScalesBitmapGivenOneSide() throws Exception {
        start("B3S-0001");
        Bitmap bmp = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        JCAPI api = JCAPI.getInstance(app.main, null);
        int n = pages();
        api.startJob(50, 30, 0, 1);
        api.startPage();
        // Positions and sizes are in mm at 8 px per mm. The first bitmap sits at the origin and is
        // given only a 5 mm height, so it is 40 px high and scales to 80 px wide.
        api.drawBitmap(bmp, 0, 0, 0, 5, 0);
        // The second bitmap starts at 15 mm (120 px down) and is given only a 10 mm width, so it
        // is 80 px wide and scales to 40 px high.
        api.drawBitmap(bmp, 0, 15, 10, 0, 0);
        api.endPage();
        assertTrue(api.commitJob(1));
        api.endJob();
        // commitJob has already added the page when it returns, so the count is checked without
        // waiting.
        assertEquals(n + 1, pages());
        Bitmap b = page("b3s-bitmap");
        // Row 20 lies inside the first bitmap (rows 0 to 39) and above the second, so its 80 dark
        // pixels give the first bitmap's width.
        assertEquals(80, black(b, 0, 20, 1, 0));    // row 20 crosses the first
        // Column 40 lies inside both 80 px widths, so it meets 40 dark rows in each bitmap, 80 in
        // all.
        assertEquals(80, black(b, 40, 0, 0, 1));    // column 40 crosses both: rows 0-39 and 120-159
    }

    @Test
    public void noPrinterPairedHidesPrintButtons() throws Exception {
        app = AppDriver.start();
        // Nothing is paired, so the printer check fails and every print button is GONE.
        assertFalse(MainActivity.isPrinterOk());
        assertEquals(View.GONE, printButton(app.open(R.id.btnQueryRec, QueryRecActivity.class)));
        assertEquals(View.GONE, printButton(app.open(R.id.btnRecReweight, RecReweightActivity.class)));
        RecAddActivity a = app.open(R.id.btnRecAdd, RecAddActivity.class);
        assertEquals(View.GONE, printButton(a));
        // Asking for a label with nothing entered shows the input_first prompt.
        a.DoPrintLabel(null);
        assertEquals(a.getString(R.string.input_first), AppDriver.toast());
    }
}
