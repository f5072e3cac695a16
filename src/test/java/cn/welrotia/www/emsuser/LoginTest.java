/*
 * Drives login through AppDriver against an in-process EmsDataServer, then checks the main
 * screen's title and log, which screens are finishing, and how many server sessions stay open. The
 * tests that end in a process exit call trapExit first. trapExit installs a SecurityManager whose
 * checkExit throws Exit, so System.exit does not stop the JVM. awaitExit then drives the app until
 * that Exit surfaces. tearDown removes the manager before stopping the app, and it calls
 * app.stop() unconditionally, so every test must assign app.
 */
package cn.welrotia.www.emsuser;

import android.view.KeyEvent;
import android.widget.TextView;
import emsdata.EmsDataServer;
import java.security.Permission;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.welrotia.www.emsuser.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppDriver app;

    @After
    public void tearDown() {
        // Removing the manager first keeps the exit trap from outliving this test, since a
        // security manager installed with System.setSecurityManager stays in force for the whole
        // JVM.
        System.setSecurityManager(null);
        app.stop();
    }

    @Test
    public void loginRunsTheStartUpChainAndUnlocksTheMenu() throws Exception {
        app = AppDriver.start();
        assertEquals("e快件2.３[王小明] << 深圳分拨中心", app.main.getTitle().toString());
        TextView mess = app.main.findViewById(R.id.txt_mess);
        // The start-up steps write their results into txt_mess asynchronously, so the log is read
        // only once the destinations line has appeared.
        AppDriver.waitFor(() -> mess.getText().toString().contains("初始化目的地:7个"));
        String log = mess.getText().toString();
        assertTrue(log, log.startsWith("登入成功![v:0]\n初始化快递类别:3个"));
        for (String step : new String[]{"装袋定义:2个", "初始化下家:2个", "初始化客户:3个", "出发地[英文]:Shenzhen"}) {
            assertTrue(log, log.contains(step));
        }
        // One session means the start-up login opened exactly one, with no second login or logout
        // along the way.
        assertEquals(1, app.server.sessions());
        app.open(R.id.btnQueryPrice, QueryPriceActivity.class);
        // Receive-in stays locked without App authorisation: the click writes a message instead of
        // starting an activity, so no started activity is recorded.
        app.main.findViewById(R.id.btnRecIn).performClick();
        assertEquals("需要App授权!", ((TextView) app.main.findViewById(R.id.txt_mess)).getText().toString());
        assertNull(org.robolectric.Shadows.shadowOf(app.main).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordRefocusesAndTheThirdClosesTheApp() throws Exception {
        // launch, unlike start, leaves the app on the login screen for the test to fill in, so no
        // session exists yet.
        app = AppDriver.launch();
        LoginActivity login = app.loginScreen();
        for (int i = 1; i <= 3; i++) {
            app.logIn(login, "bad");
            assertEquals("密码错误", AppDriver.toast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // With i running 1 to 3, the first two rejected attempts expect the screen still open
            // and only the third expects it finishing.
            assertEquals(i == 3, login.isFinishing());
        }
        assertTrue(login.findViewById(R.id.edt_password).isFocused());
        assertTrue(app.main.isFinishing());
        // Every attempt was rejected, so the server never kept a session.
        assertEquals(0, app.server.sessions());
    }

    @Test
    public void badFieldsSendNothingAndMoveTheFocus() throws Exception {
        app = AppDriver.launch();
        LoginActivity login = app.loginScreen();
        // Row i breaks only field i, in the order account, password, host, wcid; the host "1.2"
        // has no host:port form. focus[i] is the field that row must move the focus to.
        String[][] cases = {{"", "123456", "127.0.0.1:1", "1001"}, {"op01", "", "127.0.0.1:1", "1001"},
                {"op01", "123456", "1.2", "1001"}, {"op01", "123456", "127.0.0.1:1", ""}};
        int[] focus = {R.id.edt_account, R.id.edt_password, R.id.edt_host, R.id.edt_wcid};
        for (int i = 0; i < cases.length; i++) {
            type(login, R.id.edt_account, cases[i][0]);
            type(login, R.id.edt_password, cases[i][1]);
            type(login, R.id.edt_host, cases[i][2]);
            type(login, R.id.edt_wcid, cases[i][3]);
            login.DoConfirm(null);
            // Settling runs posted work so that the focus change has happened before it is
            // checked.
            AppDriver.settle();
            assertTrue(login.findViewById(focus[i]).isFocused());
        }
        // No toast across all four rows shows that none of them reached the server's reply path.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void cancelClosesTheApp() throws Exception {
        app = AppDriver.launch();
        LoginActivity login = app.loginScreen();
        login.DoCancel(null);
        // Main only reacts once the finished login screen's result is handed back to it.
        app.handBack(login);
        assertTrue(app.main.isFinishing());
    }

    @Test
    public void backOutOfLoginClosesTheApp() throws Exception {
        app = AppDriver.launch();
        LoginActivity login = app.loginScreen();
        login.onBackPressed();
        app.handBack(login);
        assertTrue(app.main.isFinishing());
    }

    @Test
    public void aConfigFileReplyWithoutItsDataStillUnlocksTheMenu() throws Exception {
        app = AppDriver.launch();
        // pdaFileGet now answers success without any file data, and the start-up steps must still
        // complete and set mbInitOk.
        app.server.register("pdaFileGet", true, (q, s) -> EmsDataServer.ok());
        app.logIn(app.loginScreen(), AppDriver.PASSWORD);
        AppDriver.waitFor(() -> app.main.mbInitOk);
        app.open(R.id.btnQueryPrice, QueryPriceActivity.class);
    }

    @Test
    public void exitLogsOutAfterLoggingInAgain() throws Exception {
        app = AppDriver.start();
        app.main.findViewById(R.id.btnLogin).performClick();
        app.logIn(app.loginScreen(), AppDriver.PASSWORD);
        // The second login from the menu opens a second session while the first stays open, so the
        // count reaches two.
        AppDriver.waitFor(() -> app.server.sessions() == 2);

        // The trap must be installed before the click, because the exit path ends in System.exit.
        trapExit();
        app.main.findViewById(R.id.btnExit).performClick();
        awaitExit();
        // Exiting logs out one of the two sessions, which leaves one.
        assertEquals(1, app.server.sessions());
    }

    @Test
    public void backTwiceLogsOut() throws Exception {
        app = AppDriver.start();
        trapExit();
        app.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only shows the prompt; the second press exits, and that exit logs
        // the single session out.
        assertEquals("再按一次退出程序", AppDriver.toast());
        app.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        awaitExit();
        assertEquals(0, app.server.sessions());
    }

    /**
     * A private subtype lets awaitExit catch only the trapped exit and let any other
     * SecurityException through.
     */
    private static class Exit extends SecurityException {
    }

    private static void trapExit() {
        // checkPermission does nothing, so every other permission check passes and only checkExit
        // throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
    }

    private void awaitExit() {
        try {
            // The condition is never true, so the wait can only be cut short by Exit thrown from
            // the app's exit path while waitFor drives it; reaching fail means no exit happened.
            AppDriver.waitFor(() -> false);
        } catch (Exit expected) {
            assertTrue(app.main.isFinishing());
            return;
        }
        fail("the app did not exit");
    }
}
