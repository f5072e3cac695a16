/*
 * Robolectric tests of the reweigh screen, of the Bluetooth scale link used by the reweigh, add
 * and send screens, and of the bagging screen. The reweigh and bag tests type into a screen, call
 * a Do* handler, settle, and compare txt_mess or toasts with the rows in app.server.db. The scale
 * tests pair a simulated device, attach a BtScale to the socket the screen will use, and wait for
 * edt_weight to show 1.25. ShadowBluetoothDevice.reset() comes before each socket is created, so
 * the screen receives the socket the test prepared. Other helpers hold connect() with blockConnect
 * and a guard thread to test opening speed, Back during a connect, and cleanup after a missing
 * reply.
 */
package cn.welrotia.www.emsuser;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import emsdata.EmsData;
import emsdevices.BtScale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;


import static cn.welrotia.www.emsuser.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reweigh (RecReweightActivity), the Bluetooth scale, and bagging (RecXBagActivity). */
@RunWith(RobolectricTestRunner.class)
public class ReweighBagTest extends AppCase {

    private static String mess(Activity a) {
        return ((TextView) a.findViewById(R.id.txt_mess)).getText().toString();
    }

    /**
     * Concatenates the text of a view and of every TextView below it, depth first; a view that is
     * neither a TextView nor a ViewGroup adds nothing.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private JSONObject record(String num) {
        return EmsData.find(app.server.db.records, "cNum", num);
    }

    /**
     * Returns txt_mess after the request has settled; refusals are checked through the toast
     * instead.
     */
    private static String reweigh(RecReweightActivity a, String num, String weight) {
        type(a, R.id.edt_num, num);
        type(a, R.id.edt_weight, weight);
        a.DoConfirm(null);
        AppDriver.settle();
        return mess(a);
    }

    @Test
    public void reweighARecordWithATypedWeight() throws Exception {
        RecReweightActivity a = app.open(R.id.btnRecReweight, RecReweightActivity.class);
        // Reweighs finished records (rdo_rec) instead of the default pre-entered ones, with
        // mChkPrice on so that the message carries a new freight.
        a.mRgFrom.check(R.id.rdo_rec);
        a.mChkPrice.setChecked(true);
        // 标准快递 to 上海 (area 2): 15 + 3 started kg * 5, client C001 pays 90 %
        assertEquals("快递复重完成!\n记录ID:1001\n目的地:上海\n快递类别:标准快递\n重量:3.2\n运费:27.0\n内单号:EA100000001"
                + "\n转单号:T100000001\n\n请继续...", reweigh(a, "EA100000001", "3.2"));
        // 3.2 kg rounds up to 4 kg: the first kg costs 15 and 3 more cost 5 each, so (15 + 15) *
        // 0.9 = 27.0.
        assertEquals(27.0, record("EA100000001").getDouble("fAmount"), 1e-9);

        // The query screen must show the new weight as well, so the change is read back from the
        // server row.
        QueryRecActivity q = app.open(R.id.btnQueryRec, QueryRecActivity.class);
        type(q, R.id.edt_num, "EA100000001");
        q.DoConfirm(null);
        // Waits until detail rows exist, then settles so their text is filled in.
        AppDriver.waitFor(() -> q.mDetailLayout.getChildCount() > 0);
        AppDriver.settle();
        assertTrue(text(q.mDetailLayout).contains("重量:3.2"));
    }

    @Test
    public void preEnteredNumberBecomesARecord() throws Exception {
        RecReweightActivity a = app.open(R.id.btnRecReweight, RecReweightActivity.class);   // 预录 is the default
        String s = reweigh(a, "EA100000050", "2.5");
        assertTrue(s, s.contains("目的地:北京\n快递类别:标准快递\n重量:2.5\n运费:22.5\n内单号:EA100000050"));
        JSONObject r = record("EA100000050");
        assertEquals(2001, r.getInt("iPreID"));
        // The new record and the pre-entry point to each other through irID and iPreID.
        assertEquals(r.getInt("irID"), EmsData.find(app.server.db.preRecords, "iID", 2001).getInt("irID"));
    }

    @Test
    public void shortNumberAndZeroWeightAreRefused() throws Exception {
        RecReweightActivity a = app.open(R.id.btnRecReweight, RecReweightActivity.class);
        a.mRgFrom.check(R.id.rdo_rec);
        // A four-character number is refused before the weight matters.
        reweigh(a, "EA12", "1");
        assertEquals("运单号错!", AppDriver.toast());
        a.mHasWeight.setChecked(true);
        // With mHasWeight on, an empty weight counts as 0, and the stored weight of 1.5 stays.
        reweigh(a, "EA100000001", "");
        assertEquals("重量不得为0!", AppDriver.toast());
        assertEquals(1.5, record("EA100000001").getDouble("fWeight"), 1e-9);
        reweigh(a, "EA100000001", ".");   // a lone point is no weight either
        assertEquals("重量不得为0!", AppDriver.toast());
        type(a, R.id.edt_item, "99999999999");   // past int: one piece, as for "0"
        assertTrue(reweigh(a, "EA100000001", "2").startsWith("快递复重完成!"));
        assertEquals(1, record("EA100000001").getInt("iItem"));
    }

    /**
     * Opens a screen on its own connection to the scale and waits for its weight field. Robolectric gives every
     * screen one static socket: with the earlier screens' readers spinning on its pipe, the scale's writer
     * hardly gets a frame in, so each screen gets a fresh socket.
     */
    private void weighOn(BluetoothDevice d, int button, Class<? extends Activity> cls) throws Exception {
        // After the reset, the socket created next is the one the screen will be given.
        ShadowBluetoothDevice.reset();
        // BtScale writes frames with the weight 1.25 into the socket's input feeder, which the
        // screen reads as data from the scale.
        BtScale scale = new BtScale(shadowOf(d.createRfcommSocketToServiceRecord(xData.mBluetoothUuid)).getInputStreamFeeder(), 1.25);
        scale.start();
        try {
            EditText w = app.open(button, cls).findViewById(R.id.edt_weight);
            AppDriver.waitFor(() -> "1.25".equals(w.getText().toString()));
        } finally {
            // Stopping in finally keeps this writer off the next screen's socket even when the
            // wait fails.
            scale.stop();
        }
    }

    @Test
    public void weightFromThePairedScaleFillsTheWeightField() throws Exception {
        // One paired device serves all three screens in turn.
        BluetoothDevice d = AppDriver.pair("HC-06", 0);
        weighOn(d, R.id.btnRecReweight, RecReweightActivity.class);
        weighOn(d, R.id.btnRecAdd, RecAddActivity.class);
        weighOn(d, R.id.btnRecSend, RecSendActivity.class);
    }

    /** A fresh socket to the scale whose connect waits; a guard fails it after 5 s, should it hold a screen. */
    private static BluetoothSocket waitingSocket(BluetoothDevice d) throws Exception {
        ShadowBluetoothDevice.reset();
        BluetoothSocket s = d.createRfcommSocketToServiceRecord(xData.mBluetoothUuid);
        // Makes connect() on this socket block instead of returning at once.
        shadowOf(s).blockConnect();
        // Closing the socket after 5 s ends a connect that would otherwise hang; as a daemon, the
        // guard thread cannot keep the JVM running.
        Thread guard = new Thread(() -> {
            try {
                Thread.sleep(5000);
                s.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        guard.setDaemon(true);
        guard.start();
        return s;
    }

    /**
     * The scale is still off as the screen opens: the screen opens at once, the first connect fails, and the next
     * try, on a new socket, reaches the scale once it is on.
     */
    private void weighLateOn(BluetoothDevice d, int button, Class<? extends Activity> cls) throws Exception {
        // The screen will get this socket, whose connect waits like a scale that is switched off.
        BluetoothSocket off = waitingSocket(d);
        long t = System.currentTimeMillis();
        EditText w = app.open(button, cls).findViewById(R.id.edt_weight);
        // Opening must return well inside the guard's 5 s, so the screen does not wait for the
        // connect while it opens.
        assertTrue(cls.getSimpleName() + " waited for the scale", System.currentTimeMillis() - t < 5000);
        AppDriver.waitFor(off::isConnected);   // connecting
        ShadowBluetoothDevice.reset();
        // A fresh socket with a scale behind it, ready for the screen's next attempt.
        BtScale scale = new BtScale(shadowOf(d.createRfcommSocketToServiceRecord(xData.mBluetoothUuid)).getInputStreamFeeder(), 1.25);
        scale.start();
        try {
            // Closing the waiting socket makes the first connect fail; the test expects the screen
            // to retry and reach the new socket.
            off.close();
            AppDriver.waitFor(() -> "1.25".equals(w.getText().toString()));
        } finally {
            scale.stop();
        }
    }

    @Test
    public void aScaleSwitchedOnLateStillFillsTheWeightField() throws Exception {
        BluetoothDevice d = AppDriver.pair("HC-06", 0);
        weighLateOn(d, R.id.btnRecAdd, RecAddActivity.class);
        weighLateOn(d, R.id.btnRecReweight, RecReweightActivity.class);
        weighLateOn(d, R.id.btnRecSend, RecSendActivity.class);
    }

    /**
     * Back (DoBack) while the screen's connect to the scale still waits, the connect failing once back is done:
     * the connect thread ends without a crash.
     */
    private void backWhileConnecting(BluetoothDevice d, int button, Class<? extends Activity> cls) throws Exception {
        BluetoothSocket s = waitingSocket(d);
        CountDownLatch back = new CountDownLatch(1);
        // The shadow's connect semaphore is replaced so that connect() waits on the latch and is
        // released only after Back has run.
        ReflectionHelpers.setField(shadowOf(s), "connectSemaphore", new Semaphore(0) {
            @Override
            public void acquire() throws InterruptedException {
                back.await();
            }
        });
        Activity a = app.open(button, cls);
        AppDriver.waitFor(s::isConnected);   // connecting
        // The connect thread is read by reflection; crash collects anything it throws after the
        // screen is left.
        Thread connect = ReflectionHelpers.getField(a, "mBluetoothThread");
        Throwable[] crash = {null};
        connect.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        cls.getMethod("DoBack", View.class).invoke(a, (View) null);
        // DoBack runs first, then the latch lets connect() return, so the connect ends after the
        // screen has been left.
        back.countDown();
        // Waits at most 5 s; the thread must have ended and must not have thrown.
        connect.join(5000);
        assertFalse(connect.isAlive());
        assertNull(cls.getSimpleName() + ": " + crash[0], crash[0]);
    }

    @Test
    public void backWhileTheScaleConnects() throws Exception {
        BluetoothDevice d = AppDriver.pair("HC-06", 0);
        backWhileConnecting(d, R.id.btnRecAdd, RecAddActivity.class);
        backWhileConnecting(d, R.id.btnRecReweight, RecReweightActivity.class);
        backWhileConnecting(d, R.id.btnRecSend, RecSendActivity.class);
    }

    /** No reply to the screen's request closes it; once the system ends it, its scale socket is closed. */
    private void noReplyWhileWeighing(BluetoothDevice d, int button, Class<? extends Activity> cls) throws Exception {
        // The socket created here is the one the screen receives.
        ShadowBluetoothDevice.reset();
        BluetoothSocket s = d.createRfcommSocketToServiceRecord(xData.mBluetoothUuid);
        Activity a = app.open(button, cls);
        AppDriver.waitFor(s::isConnected);
        type(a, R.id.edt_num, "EA100000001");
        // noReplies leaves this request unanswered, and that must finish the screen.
        cls.getMethod("DoConfirm", View.class).invoke(a, (View) null);
        AppDriver.waitFor(a::isFinishing);
        // Robolectric's controller is taken from the shadow to run the rest of the lifecycle as
        // the system would after finish; destroy must close the scale socket.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(a), "controller");
        screen.pause().stop().destroy();
        assertFalse(cls.getSimpleName(), s.isConnected());
    }

    @Test
    public void aMissingReplyEndsTheScreenAndFreesTheScale() throws Exception {
        BluetoothDevice d = AppDriver.pair("HC-06", 0);
        AppDriver.noReplies();
        noReplyWhileWeighing(d, R.id.btnRecReweight, RecReweightActivity.class);
        noReplyWhileWeighing(d, R.id.btnRecSend, RecSendActivity.class);
    }

    @Test
    public void bagTwoRecordsAndSealTheBag() throws Exception {
        // A third record is added so that two records can go into the bag.
        app.addRecord(1003, "EA100000003", 0);
        RecXBagActivity a = app.open(R.id.btnRecXBag, RecXBagActivity.class);
        // Focus starts in the bag-number field, so moving it away afterwards is a real loss of
        // focus.
        a.findViewById(R.id.edt_xno).requestFocus();
        type(a, R.id.edt_num, "EA100000001");
        type(a, R.id.edt_xno, "BG000002");
        a.findViewById(R.id.edt_num).requestFocus();   // leaving the bag-number field submits
        AppDriver.settle();
        assertEquals("装袋成功\n件序:1\n\n请继续...", mess(a));
        type(a, R.id.edt_num, "EA100000003");
        a.DoConfirm(null);
        AppDriver.settle();
        assertEquals("装袋成功\n件序:2\n\n请继续...", mess(a));
        assertEquals("2 件", ((TextView) a.findViewById(R.id.txt_item)).getText().toString());

        // Sealing sets iState to 1 on the bag row, which holds both items, and gives each bagged
        // record the bag's ixID.
        a.DoPack(null);
        AppDriver.settle();
        assertEquals("封袋成功!\n请继续...", mess(a));
        JSONObject bag = EmsData.find(app.server.db.bags, "cxNo", "BG000002");
        assertEquals(1, bag.getInt("iState"));
        assertEquals(2, bag.getJSONArray("items").length());
        assertEquals(bag.getInt("ixID"), record("EA100000003").getInt("ixID"));
    }

    @Test
    public void bagNumberFittingNoDefinitionOrAlreadyOpen() throws Exception {
        RecXBagActivity a = app.open(R.id.btnRecXBag, RecXBagActivity.class);
        // ZZ000001 fits no bag-number definition and is refused by toast.
        type(a, R.id.edt_xno, "ZZ000001");
        type(a, R.id.edt_num, "EA100000001");
        a.DoConfirm(null);
        AppDriver.settle();
        assertEquals("袋号不符合定义!", AppDriver.toast());

        type(a, R.id.edt_xno, "XB000007");   // the mask definition XB######
        type(a, R.id.edt_num, "EA100000001");
        a.DoConfirm(null);
        AppDriver.settle();
        a.DoClear(null);                     // forgets the bag on this side only
        type(a, R.id.edt_xno, "XB000007");
        type(a, R.id.edt_num, "EA100000002");
        a.DoConfirm(null);
        AppDriver.settle();
        // The server still has XB000007 open with one item, so the screen resumes that bag: the
        // count shows 1 件 and the seal button is visible.
        assertEquals("袋号已在装袋中,请继续:XB000007", AppDriver.toast());
        assertEquals("1 件", ((TextView) a.findViewById(R.id.txt_item)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_pack).getVisibility());
    }
}
