package emsdata;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.welrotia.www.emsuser.xTool;

import static emsdata.EmsDataServer.fail;
import static emsdata.EmsDataServer.obj;

/**
 * Requests of the record-entry screen (RecAddActivity): pdaGetNum, pdaPreInputQuery, pdaQueryReceiver, pdaRecAdd.
 */
class RecHandlers {
    private final EmsData db;

    RecHandlers(EmsDataServer srv) {
        this.db = srv.db;
        srv.register("pdaGetNum", true, this::getNum);
        srv.register("pdaPreInputQuery", true, this::preInputQuery);
        srv.register("pdaQueryReceiver", true, this::queryReceiver);
        srv.register("pdaRecAdd", true, this::recAdd);
    }

    /** A new number of the kind: cPrefix + iNext, skipping numbers already stored; iNext moves on. */
    private JSONObject getNum(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject k = EmsData.find(db.kinds, "oName", q.getString("cEmsKind"));
        if (k == null) return fail(0, "无此快递类别:" + q.getString("cEmsKind") + "[E41]");
        String num;
        do {
            long n = k.getLong("iNext");
            k.put("iNext", n + 1);
            num = k.getString("cPrefix") + n;
        } while (EmsData.find(db.records, "cNum", num) != null || EmsData.find(db.preRecords, "cNum", num) != null);
        return obj("ReturnValue", 1, "cMess", "", "cNum", num);
    }

    private JSONObject preInputQuery(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject p = EmsData.find(db.preRecords, "cNum", q.getString("cqNum"));
        if (p == null) return fail(0, "无预录记录:" + q.getString("cqNum") + "[E42]");
        JSONObject a = obj("ReturnValue", 1, "cMess", "",
                "GoodsList", q.optBoolean("bGoodsList") ? p.getJSONArray("GoodsList") : new JSONArray());
        for (String key : new String[]{"iID", "icID", "iItem", "cDes", "cMemo", "cReceiver", "cRPhone", "cRAddr", "cGoods",
                "iQuantity", "cRIDCard", "fDValue", "cSender", "cSPhone", "cEmsKind"})
            a.put(key, p.get(key));
        return a;
    }

    /** Receivers of the account's records, newest first, whose phone or name holds the query; one row per name, phone and address. */
    private JSONObject queryReceiver(JSONObject q, EmsDataServer.Session s) throws Exception {
        String phone = q.getString("cPhone"), name = q.getString("cReceiver");
        int nCount = q.getInt("nCount");
        List<JSONObject> l = EmsData.findAll(db.records, "cAccount", q.getString("cAccount"));
        JSONArray r = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = l.size() - 1; i >= 0 && r.length() < nCount; i--) {
            JSONObject x = l.get(i);
            if (phone.length() > 0 ? !x.getString("cRPhone").contains(phone)
                    : name.length() == 0 || !x.getString("cReceiver").contains(name)) continue;
            if (!seen.add(x.getString("cReceiver") + "\n" + x.getString("cRPhone") + "\n" + x.getString("cRAddr"))) continue;
            r.put(obj("cName", x.getString("cReceiver"), "cUnitName", x.getString("cRUnit"), "cAddr", x.getString("cRAddr"),
                    "cPhone", x.getString("cRPhone"), "cSms", x.getString("cRSms"), "cPostCode", x.getString("cRPostcode"),
                    "cEMail", x.getString("cREMail"), "cIDCard", x.getString("cRIDCard"), "cCountry", x.getString("cRCountry"),
                    "cProvince", x.getString("cRProvince"), "cCity", x.getString("cRCity")));
        }
        if (r.length() == 0) return fail(0, "无匹配收件人[E43]");
        return obj("ReturnValue", 1, "cMess", "", "RecList", r);
    }

    /**
     * Stores a new record (and its photo as picture type 1, slot 1) with an entry event. A pre-entered record of the
     * number (iQueryPre on) fills what the request left empty and is marked used: iTreat 197.
     * The freight comes from the rate table when none is given.
     */
    private JSONObject recAdd(JSONObject q, EmsDataServer.Session s) throws Exception {
        String num = q.getString("cNum");
        JSONObject c = EmsData.find(db.clients, "cAc", q.getString("cAccount"));
        if (c == null) return fail(-2, "客户账号不存在:" + q.getString("cAccount") + "[E44]");
        if (!xTool.isNo(num)) return fail(-3, "单号无效:" + num + "[E45]");
        if (EmsData.find(db.records, "cNum", num) != null) return fail(-4, "单号已存在:" + num + "[E46]");

        JSONObject r = db.newRecord(s);
        r.put("icID", c.getInt("icID"));
        for (String key : new String[]{"cAccount", "cNum", "cAddrFrom", "cDes", "cEmsKind", "cMemo", "cStation", "cMark",
                "cReceiver", "cRAddr", "cRPhone", "cRIDCard", "cRPostcode", "cRSms", "cREMail", "cRCountry", "cRProvince",
                "cRCity", "cRUnit", "cSender", "cSPhone", "cPacking", "cGoods"})
            if (q.has(key)) r.put(key, q.getString(key));
        for (String key : new String[]{"nItemType", "nPayWay", "iItem", "iQuantity"})
            r.put(key, q.getInt(key));
        r.put("fWeight", q.getDouble("fWeight"));
        r.put("fDValue", q.getDouble("fDValue"));
        if (r.getDouble("fWeight") > 0) r.put("dWeightDate", r.getString("dDate"));

        int iTreat = 0;
        JSONObject p = q.optInt("iQueryPre") > 0 ? EmsData.find(db.preRecords, "cNum", num) : null;
        if (p != null && p.optInt("irID") == 0) {
            for (String key : new String[]{"cDes", "cMemo", "cReceiver", "cRPhone", "cRAddr", "cRIDCard", "cGoods", "cSender", "cSPhone"})
                if (r.getString(key).length() == 0) r.put(key, p.getString(key));
            if (r.getInt("iItem") <= 1) r.put("iItem", p.getInt("iItem"));
            if (r.getInt("iQuantity") <= 1) r.put("iQuantity", p.getInt("iQuantity"));
            if (r.getDouble("fDValue") == 0) r.put("fDValue", p.getDouble("fDValue"));
            r.put("cMark", "1/" + r.getInt("iItem"));
            r.put("iPreID", p.getInt("iID"));
            p.put("irID", r.getInt("irID"));
            iTreat = 197;
        }
        double fAmount = q.getDouble("fAmount");
        if (fAmount <= 0) fAmount = Math.max(0, price(db, r.getString("cEmsKind"), r.getString("cDes"), r.getDouble("fWeight"), c));
        r.put("fAmount", fAmount);
        db.records.add(r);

        db.addStationEvent(r, 0, s, "已收件", "Picked up", "");
        if (q.optString("vPic").length() > 0)
            db.addPicture(1, r.getString("irID"), q.optString("cPicType", "JPG"), q.getString("vPic"));

        JSONObject a = obj("ReturnValue", 1, "cMess", "", "iTreat", iTreat);
        for (String key : new String[]{"irID", "cNum", "cNo", "fWeight", "fAmount", "cRAddr", "cMemo", "cReceiver", "cRPhone",
                "cMark", "cSender", "cSPhone", "cGoods", "fDValue", "cRUnit"})
            a.put(key, r.get(key));
        return a;
    }

    /**
     * List price of the kind to des (place name, code, scan code or short code) for the weight: fFirst for the first
     * fFirstW kg and fExtra for each started kg above it, times the client's fDiscount (%); -1 when no rate applies.
     */
    static double price(EmsData db, String kind, String des, double w, JSONObject client) throws Exception {
        JSONObject pl = db.findPlace(des);
        if (pl == null) return -1;
        for (JSONObject t : db.rates) {
            if (!t.getString("cEmsKind").equals(kind) || t.getInt("iArea") != pl.getInt("iArea")) continue;
            double f = t.getDouble("fFirst") + Math.max(0, Math.ceil(w - t.getDouble("fFirstW") - 1e-9)) * t.getDouble("fExtra");
            return Math.round(f * client.optDouble("fDiscount", 100)) / 100.0;
        }
        return -1;
    }
}
