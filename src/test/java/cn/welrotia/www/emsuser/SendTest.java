/*
 * Robolectric tests of the send screen. setUp adds a record, opens RecSendActivity through the app
 * helper and picks the second courier kind. Each test then types a number and a weight and
 * confirms through sendNum. Results are read from the screen's message text, from toasts and from
 * the in-memory server's records, so both what the user sees and what was stored are checked.
 */
package cn.welrotia.www.emsuser;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import emsdata.EmsData;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static cn.welrotia.www.emsuser.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SendTest extends AppCase {
    private RecSendActivity send;

    @Before
    public void setUp() throws Exception {
        // Adds the record for EA100000003 that the batch test sends second; EA100000001 must
        // already exist, since its reply shows record ID 1001.
        app.addRecord(1003, "EA100000003", 0);
        send = app.open(R.id.btnRecSend, RecSendActivity.class);
        ((Spinner) send.findViewById(R.id.spn_emskind)).setSelection(1);   // 顺达速运: "", 标准快递, 经济快递
    }

    /**
     * DoConfirm is called directly with a null view. settle lets pending work finish, so txt_mess
     * holds the reply before it is read.
     */
    private String sendNum(String num, String weight) {
        type(send, R.id.edt_num, num);
        type(send, R.id.edt_weight, weight);
        send.DoConfirm(null);
        AppDriver.settle();
        return ((TextView) send.findViewById(R.id.txt_mess)).getText().toString();
    }

    @Test
    public void twoNumbersAreSentInOneBatch() throws Exception {
        // The batch is read before any send; both records must end up with this same cBatch.
        String batch = ((TextView) send.findViewById(R.id.edt_batch)).getText().toString();
        String mess = sendNum("EA100000001", "2.5");
        assertTrue(mess, mess.startsWith("快递发送成功\n记录ID:1001\n目的地:上海\n快递类别:标准快递\n重量:2.5\n件数:1\n内单号:EA100000001"));
        // An empty weight passes here because chk_weight is unchecked; the second test checks it,
        // and then empty is refused.
        mess = sendNum("EA100000003", "");
        assertTrue(mess, mess.contains("内单号:EA100000003"));
        for (String num : new String[]{"EA100000001", "EA100000003"}) {
            JSONObject r = EmsData.find(app.server.db.records, "cNum", num);
            assertEquals(1, r.getInt("nState"));
            assertEquals(1, r.getInt("isID"));
            assertEquals(batch, r.getString("cBatch"));
        }
        assertEquals(2.5, EmsData.find(app.server.db.records, "cNum", "EA100000001").getDouble("fWeight"), 1e-9);
    }

    @Test
    public void unknownNumberNoKindAndZeroWeightAreRefused() throws Exception {
        // An unknown number is refused both in the message text and as a toast.
        assertEquals("单号不存在:EA999999999", sendNum("EA999999999", "1"));
        assertEquals("单号不存在:EA999999999", AppDriver.toast());
        ((Spinner) send.findViewById(R.id.spn_emskind)).setSelection(0);
        assertEquals("请选择快递类别", sendNum("EA100000001", "1"));
        ((Spinner) send.findViewById(R.id.spn_emskind)).setSelection(1);
        ((CheckBox) send.findViewById(R.id.chk_weight)).setChecked(true);
        sendNum("EA100000001", "");
        assertEquals("重量不得为0!", AppDriver.toast());
        // "." must count as zero weight, like an empty field.
        sendNum("EA100000001", ".");   // a lone point is no weight either
        assertEquals("重量不得为0!", AppDriver.toast());
        // None of the refused attempts changed the record, whose state stays 0.
        assertEquals(0, EmsData.find(app.server.db.records, "cNum", "EA100000001").getInt("nState"));
    }
}
