/*
 * Two independent checks that need no AppCase set-up. The first checks that launching MainActivity
 * at once starts LoginActivity, whose layout holds the expected fields. The second checks that
 * DBManager stores a SysPlace and that an update changes its area and type in the stored row.
 */
package cn.welrotia.www.emsuser;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensLoginWithItsFields() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity started is taken from its shadow and reused to build the login
        // screen, so the login screen gets exactly what the launcher sent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        for (int id : new int[]{R.id.edt_account, R.id.edt_password, R.id.edt_host, R.id.edt_wcid}) {
            assertTrue(login.findViewById(id) instanceof EditText);
        }
        // The save-password box starts checked; the SSL box only has to exist, and its state is
        // not checked.
        assertTrue(((CheckBox) login.findViewById(R.id.chk_savepwd)).isChecked());
        assertNotNull((CheckBox) login.findViewById(R.id.chk_isssl));
    }

    @Test
    public void aStoredPlaceTakesItsNewAreaAndType() {
        // DBManager needs a Context; a set-up MainActivity provides one.
        DBManager db = new DBManager(Robolectric.buildActivity(MainActivity.class).setup().get());
        SysPlace p = new SysPlace("SHA", "上海");
        // The raw query below selects iid = 7, so the row is found only if it keeps the ID set
        // here through add and update.
        p.iID = 7;
        db.addSysPlace(Collections.singletonList(p));
        p.iArea = 2;
        p.iType = 3;
        db.updateSysPlace(p);
        SysPlace q = db.querySysPlace("SELECT * FROM sysplace WHERE iid = 7").get(0);
        assertEquals(2, q.iArea);
        assertEquals(3, q.iType);
        // Closes the database opened for this test.
        db.closeDB();
    }
}
