package emsdata;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import cn.welrotia.www.emsuser.xTool;

import static emsdata.EmsDataServer.fail;
import static emsdata.EmsDataServer.obj;

/**
 * Requests of the app's start chain: sUserLogin, logout (pdaSpInfo with iLogID), EmsKindList, pdaFileGet,
 * pdaPicGet, pdaSpInfo, pdaClientList, GetSysPlace, pdaCheckPointGet.
 */
class StartHandlers {
    private final EmsDataServer srv;
    private final EmsData db;

    StartHandlers(EmsDataServer srv) {
        this.srv = srv;
        this.db = srv.db;
        srv.register("sUserLogin", false, this::login);
        srv.register("EmsKindList", false, this::kindList);
        srv.register("pdaSpInfo", true, this::spInfo);
        srv.register("pdaFileGet", true, this::fileGet);
        srv.register("pdaPicGet", true, this::picGet);
        srv.register("pdaClientList", true, this::clientList);
        srv.register("GetSysPlace", true, this::sysPlace);
        srv.register("pdaCheckPointGet", true, this::checkPoints);
    }

    /** Inverse of xTool.xDecode: UTF-8 bytes of plain XOR key bytes, as hex. */
    static String xEncode(String plain, String key) {
        byte[] bb = plain.getBytes(StandardCharsets.UTF_8);
        byte[] kk = key.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bb.length; i++)
            sb.append(String.format("%02X", (bb[i] ^ kk[i % kk.length]) & 0xff));
        return sb.toString();
    }

    private JSONObject login(JSONObject q, EmsDataServer.Session s) throws Exception {
        int ts = q.getInt("TimeStamp");
        String w = q.getString("w"), ac = q.getString("cUserAc");
        JSONObject u = w.equals(db.wcid) ? EmsData.find(db.users, "cUserAc", ac) : null;
        if (u == null) return fail(-2, "账号不存在[E11]");
        if (q.has("cAppID") && !xTool.xMadeAppID(q.optString("cAppName"), q.optString("cUniqueMsgID"), ts).equals(q.getString("cAppID")))
            return fail(-1, "应用标识错误[E13]");
        String pwd = u.getString("cPwd");
        if (!xTool.MadeMD5(ac, pwd, ts, "").equals(q.getString("cUserPwd"))) return fail(-1, "密码错误[E12]");

        EmsDataServer.Session n = srv.openSession(w, ac, u);
        JSONObject a = obj("ReturnValue", 1, "cMess", "登入成功", "iLogID", n.iLogID,
                "cPdaKey", xEncode(n.cKey, xTool.getMD5(ts + "-&SimpleCheck&-" + pwd)));
        for (String k : new String[]{"cUserName", "cUserDepot", "cStation", "cUserPid", "cPhone", "cAddrFrom",
                "xRight", "xRighte", "xRighti", "iValiEmsUser"})
            a.put(k, u.get(k));
        return a;
    }

    private JSONObject kindList(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONArray l = new JSONArray();
        for (JSONObject k : db.kinds)
            if (k.optBoolean("bVisible", true)) l.put(obj("oName", k.getString("oName")));
        return obj("ReturnValue", 1, "cMess", "", "List", l);
    }

    /** The supplier list (iqType), or the app's logout: iLogID and no iqType ends that session. */
    private JSONObject spInfo(JSONObject q, EmsDataServer.Session s) throws Exception {
        if (!q.has("iqType") && q.has("iLogID")) {
            EmsDataServer.Session o = srv.sessions.get(q.getInt("iLogID"));
            if (o == null || !o.w.equals(s.w) || !o.cUserAc.equals(s.cUserAc)) return fail(0, "无此登入[E02]");
            srv.sessions.remove(o.iLogID);
            return obj("ReturnValue", 1, "cMess", "已登出");
        }
        JSONArray l = new JSONArray();
        for (JSONObject p : db.suppliers) {
            JSONArray k = p.getJSONArray("cEmsKinds");
            for (int i = 0; i < k.length(); i++)   // one row per (supplier, kind), a supplier's rows together
                l.put(obj("isID", p.getInt("isID"), "iBatch", p.getInt("iBatch"), "cName", p.getString("cName"), "cEmsKind", k.getString(i)));
        }
        if (l.length() == 0) return fail(0, "无可用下家[E03]");
        return obj("ReturnValue", 1, "cMess", "", "RecList", l);
    }

    private JSONObject fileGet(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject f = EmsData.find(db.files, "cTitle", q.getString("cTitle"));
        if (f == null) return fail(0, "文件不存在:" + q.getString("cTitle") + "[E21]");
        return obj("ReturnValue", 1, "cMess", "", "vData", f.getString("vData"));
    }

    /** Bill logo form: nPicType, nPos and the account cAc; viewer form: nPicType, nPos and the owner id iID. */
    private JSONObject picGet(JSONObject q, EmsDataServer.Session s) throws Exception {
        String owner = q.has("cAc") ? q.getString("cAc") : String.valueOf(q.getInt("iID"));
        JSONObject p = db.findPicture(q.getInt("nPicType"), owner, q.getInt("nPos"));
        if (p == null) return fail(0, "无图片[E22]");
        return obj("ReturnValue", 1, "cMess", "", "cPicType", p.optString("cPicType"), "vData", p.getString("vData"));
    }

    private JSONObject clientList(JSONObject q, EmsDataServer.Session s) throws Exception {
        int iMax = q.optInt("iMax", 1000);
        JSONArray l = new JSONArray();
        for (JSONObject c : db.clients) {
            if (l.length() >= iMax) break;
            l.put(obj("icID", c.getInt("icID"), "cAc", c.getString("cAc"), "cName", c.getString("cName")));
        }
        return obj("ReturnValue", 1, "cMess", "", "RecList", l);
    }

    /** cqDes: the place of that name or code (EmsData.findPlace); otherwise (iqType 0) every place. */
    private JSONObject sysPlace(JSONObject q, EmsDataServer.Session s) throws Exception {
        String des = q.has("cqDes") ? q.getString("cqDes").trim() : null;
        JSONObject p = des == null ? null : db.findPlace(des);
        JSONArray l = des == null ? new JSONArray(db.places) : new JSONArray();
        if (p != null) l.put(p);
        if (l.length() == 0) return fail(0, "无此地点:" + des + "[E31]");
        return obj("ReturnValue", 1, "cMess", "", "RecList", l);
    }

    /** Every checkpoint, the user's own station (cStation) among them. */
    private JSONObject checkPoints(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONArray l = new JSONArray();
        for (JSONObject c : db.checkpoints) l.put(c);
        return obj("ReturnValue", 1, "cMess", "", "RecList", l);
    }
}
