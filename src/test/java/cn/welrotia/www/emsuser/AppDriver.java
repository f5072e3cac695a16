package cn.welrotia.www.emsuser;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.Spinner;
import emsdata.EmsData;
import emsdata.EmsDataServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as its user and host do: the data server stand-in on a free port, the launcher, the login. */
public final class AppDriver {
    public static final String ACCOUNT = "op01", PASSWORD = "123456", WCID = "1001";
    public final EmsDataServer server;
    public final MainActivity main;

    private AppDriver(EmsDataServer server, MainActivity main) {
        this.server = server;
        this.main = main;
    }

    /** A fresh server from the seed, MainActivity started and logged in as op01, its start-up chain done. */
    public static AppDriver start() throws Exception {
        AppDriver app = launch();
        app.logIn(app.loginScreen(), PASSWORD);
        waitFor(() -> app.main.mbInitOk);
        return app;
    }

    /** A fresh server from the seed and MainActivity started, its login screen not yet answered. */
    public static AppDriver launch() throws Exception {
        EmsDataServer server = EmsDataServer.start(0, "stubs/emsdata/seed.json");
        return new AppDriver(server, Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** The login screen MainActivity started last. */
    public LoginActivity loginScreen() {
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, it).setup().get();
    }

    /** Types the seeded account with this password, confirms, and hands the login's result to MainActivity once it finishes. */
    public void logIn(LoginActivity login, String password) {
        type(login, R.id.edt_account, ACCOUNT);
        type(login, R.id.edt_password, password);
        type(login, R.id.edt_host, "127.0.0.1:" + server.getPort());
        type(login, R.id.edt_wcid, WCID);
        int toasts = ShadowToast.shownToastCount();
        login.DoConfirm(null);
        waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
        if (login.isFinishing()) handBack(login);
    }

    /** Hands the finished login screen's result to MainActivity, as the host does. */
    public void handBack(LoginActivity login) {
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Clicks a menu button and builds the screen it starts. */
    public <T extends Activity> T open(int buttonId, Class<T> cls) {
        main.findViewById(buttonId).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        if (it == null) fail("no screen started: " + toast());
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    /** Builds a screen directly, as for the licence-gated RecIn and RecBear. */
    public <T extends Activity> T startDirect(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(main, cls)).setup().get();
    }

    /** Taps the button with this text as a user would: it must show with a width on the laid-out screen. */
    public static void tap(Activity a, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !text.contentEquals(((TextView) v).getText()));
        View b = found.get(0);
        assertTrue(text + " can't be seen", b.isShown() && b.getWidth() > 0 && b.getHeight() > 0);
        assertTrue(b.performClick());
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Idles the main looper, letting background tasks run, until cond holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; last toast: " + toast());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets running AsyncTasks finish and idles the main looper. */
    public static void settle() {
        long end = System.currentTimeMillis() + 600;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Points the app at a port where no server listens: every request from now on gets no reply at all. */
    public static void noReplies() {
        xData.setPdaApi("http://127.0.0.1:1/cgi-bin/EmsData.dll?DoPda");
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets the app's running AsyncTasks finish and deliver, so none lands in the next test, then stops the server. */
    public void stop() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** A record of the account entered through pdaRecAdd with the app's signed head; its number. */
    public String enter(String account, double fAmount, int iItem) throws Exception {
        JSONObject n = server.answer(head("pdaGetNum") + xTool.MadeJsonStr("cEmsKind", "标准快递", false) + "}");
        String num = n.getString("cNum");
        JSONObject r = server.answer(head("pdaRecAdd") + xTool.MadeJsonStr("cAccount", account, true)
                + xTool.MadeJsonStr("cNum", num, true) + xTool.MadeJsonStr("cDes", "广州", true)
                + xTool.MadeJsonStr("cEmsKind", "标准快递", true) + xTool.MadeJsonStr("cReceiver", "马十", true)
                + xTool.MadeJsonInt("nItemType", 1, true) + xTool.MadeJsonInt("nPayWay", 0, true)
                + xTool.MadeJsonInt("iItem", iItem, true) + xTool.MadeJsonInt("iQuantity", 1, true)
                + xTool.MadeJsonDouble("fWeight", 1.0, true) + xTool.MadeJsonDouble("fDValue", 0, true)
                + xTool.MadeJsonDouble("fAmount", fAmount, false) + "}");
        assertEquals(r.toString(), 1, r.getInt("ReturnValue"));
        return num;
    }

    private static String head(String req) {
        return xTool.MadeJsonHead(req, xTool.getTimeStampUTC(), xTool.getGUID(), xData.getAccount(), xData.getPdaKey());
    }

    /** A copy of seed record EA100000001 under another id and number, with state nState. */
    public JSONObject addRecord(int irID, String num, int nState) throws Exception {
        JSONObject r = new JSONObject(EmsData.find(server.db.records, "irID", 1001).toString());
        r.put("irID", irID).put("cNum", num).put("cNo", "T" + num).put("nState", nState);
        server.db.records.add(r);
        return r;
    }

    /** Record query's list mode: the account first (a kind chosen without one clears the field), kind and period as spinner positions. */
    public static void listRecords(QueryRecActivity a, int iOpType, int iOpTime, String account) {
        type(a, R.id.edt_account, account);
        ((Spinner) a.findViewById(R.id.spn_op_kind)).setSelection(iOpType);
        ((Spinner) a.findViewById(R.id.spn_op_time)).setSelection(iOpTime);
        settle();
        a.DoConfirm(null);
        waitFor(() -> a.mDetailLayout.getChildCount() > 0);
        settle();
    }

    /** Pairs one bonded Bluetooth device of this name (and device class, if not 0) with the enabled adapter. */
    public static BluetoothDevice pair(String name, int deviceClass) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothDevice d = ad.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        if (deviceClass != 0) {
            shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        }
        shadowOf(ad).setBondedDevices(Collections.singleton(d));
        return d;
    }

    /** As in a new process: no printer opened, no pictures loaded (these statics outlive a test in the sandbox). */
    public static void forgetPrinter() {
        ReflectionHelpers.setStaticField(MainActivity.class, "isPrinterOk", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "mConnectPrinterType", -1);
        xPrinter.bgmap = null;
        xPrinterBill.bgmap = null;
    }
}
