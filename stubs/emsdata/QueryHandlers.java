package emsdata;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import static emsdata.EmsDataServer.fail;
import static emsdata.EmsDataServer.obj;

/**
 * Requests of the query screens (QueryPriceActivity, QueryRecActivity, RecReweightActivity's label print):
 * pdaQueryPrice, pdaRecInfo, pdaXBag_Query, pdaRecList, pdaRecDel, pdaRecPicAdd.
 */
class QueryHandlers {
    /** minutes of xData.maOpTime's spans; -1, -2, -3: today, yesterday, the day before */
    private static final int[] OP_TIME = {60, 120, 240, 480, 1440, 2880, 4320, -1, -2, -3, 30, 15, 43200, 2, 5, 10};

    private final EmsData db;

    QueryHandlers(EmsDataServer srv) {
        this.db = srv.db;
        srv.register("pdaQueryPrice", true, this::queryPrice);
        srv.register("pdaRecInfo", true, this::recInfo);
        srv.register("pdaXBag_Query", true, this::bagQuery);
        srv.register("pdaRecList", true, this::recList);
        srv.register("pdaRecDel", true, this::recDel);
        srv.register("pdaRecPicAdd", true, this::picAdd);
    }

    private JSONObject queryPrice(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject c = EmsData.find(db.clients, "cAc", q.getString("cAccount"));
        if (c == null) return fail(0, "客户不存在:" + q.getString("cAccount") + "[E41]");
        String des = q.getString("cqDes").trim();
        JSONObject p = db.findPlace(des);
        if (p == null) return fail(0, "无此目的地:" + des + "[E42]");
        double fWeight = q.getDouble("fqWeight");
        String kind = q.getString("cqEmsKind");
        JSONArray l = new JSONArray();
        for (JSONObject k : db.kinds) {
            if (!k.optBoolean("bVisible", true) || (kind.length() > 0 && !kind.equals(k.getString("oName")))) continue;
            double f = RecHandlers.price(db, k.getString("oName"), p.getString("cName"), fWeight, c);
            if (f >= 0) l.put(obj("cEmsKind", k.getString("oName"), "fPrice", f, "fDiscount", c.getDouble("fDiscount")));
        }
        return obj("ReturnValue", 1, "cMess", "", "cClientName", c.getString("cName"), "cClientAccount", c.getString("cAc"),
                "icID", c.getInt("icID"), "frWeight", fWeight, "crDes", p.getString("cName"), "RecList", l);
    }

    /** By cqNum, cqNo or cqRNo (bQueryPre: pre-entries too), or by iqrID; bTrackInfo adds the tracking events. */
    private JSONObject recInfo(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject r = null, pre = null;
        String num = "";
        if (q.has("iqrID")) {
            r = EmsData.find(db.records, "irID", q.getInt("iqrID"));
            num = String.valueOf(q.getInt("iqrID"));
        } else {
            for (String k : new String[]{"cqNum", "cqNo", "cqRNo"}) {
                if (q.has(k)) {
                    num = q.getString(k);
                    r = EmsData.find(db.records, "c" + k.substring(2), num);
                }
            }
            if (r == null && q.optBoolean("bQueryPre") && q.has("cqNum"))
                pre = EmsData.find(db.preRecords, "cNum", num);
        }
        if (r == null && pre == null) return fail(0, "无此记录:" + num + "[E43]");

        JSONObject a = EmsData.newItem(EmsData.RECORD);
        JSONObject from = r != null ? r : pre;
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("GoodsList")) a.put(k, from.get(k));
        }
        JSONObject c = EmsData.find(db.clients, "icID", a.getInt("icID"));
        a.put("cUnitName", c != null ? c.getString("cName") : "");
        if (pre != null) {
            a.put("cAccount", c != null ? c.getString("cAc") : "");
            a.put("irID", 0);
        } else {
            a.put("iID", 0);
        }
        JSONArray l = new JSONArray();
        if (r != null && q.optBoolean("bTrackInfo")) {
            for (JSONObject e : EmsData.findAll(db.events, "irID", r.getInt("irID")))
                l.put(obj("date", e.getString("date"), "place", e.getString("place"), "details", e.getString("details")));
        }
        a.put("trackingEventList", l);
        a.put("ReturnValue", 1);
        a.put("cMess", "");
        return a;
    }

    private JSONObject bagQuery(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject b = EmsData.find(db.bags, "cxNo", q.getString("cxNo"));
        if (b == null) return fail(0, "无此袋号:" + q.getString("cxNo") + "[E44]");
        JSONArray items = b.getJSONArray("items"), l = new JSONArray();
        double fWeight = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject x = items.getJSONObject(i);
            JSONObject r = EmsData.find(db.records, "irID", x.getInt("irID"));
            if (r == null) continue;
            fWeight += r.getDouble("fWeight");
            l.put(obj("cxNum", r.getString("cNum"), "cxNo", r.getString("cNo"), "wxPos", x.getInt("wxPos"),
                    "ixItem", x.getInt("ixItem"), "fxWeight", r.getDouble("fWeight")));
        }
        JSONObject a = obj("ReturnValue", 1, "cMess", "", "iItem", BagHandlers.pieces(b), "fWeight", Math.round(fWeight * 1000) / 1000.0,
                "ItemList", l);
        for (String k : new String[]{"cxNo", "ixID", "iState", "dInput", "cInput", "cFrom", "cStation", "cDes", "cStationd",
                "cTransNote", "cAwb", "cMark", "cMemo"})
            a.put(k, b.get(k));
        return a;
    }

    /** Start (ms) of the period iOpTime before now; end in [1]. */
    private static long[] period(int iOpTime) {
        long now = System.currentTimeMillis();
        int m = OP_TIME[iOpTime];
        if (m > 0) return new long[]{now - m * 60000L, now};
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, m + 1);
        long from = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 1);
        return new long[]{from, m == -1 ? now : c.getTimeInMillis()};
    }

    /** A record may be deleted while it is neither sent nor bagged. */
    private static boolean canDel(JSONObject r) {
        return r.optInt("nState") == 0 && r.optInt("ixID") == 0;
    }

    /** The records with an event of iOpType (8: the account's entries, its freight bill) in the period iOpTime. */
    private JSONObject recList(JSONObject q, EmsDataServer.Session s) throws Exception {
        int iOpType = q.getInt("iOpType"), iPage = q.optInt("iPage", 1), iPagePer = q.optInt("iPagePer", 1000);
        String ac = q.getString("cqAccount");
        long[] t = period(q.getInt("iOpTime"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : db.events) {
            long d = EmsData.time(e.getString("date"));
            if (e.getInt("iOpType") != (iOpType == 8 ? 0 : iOpType) || d < t[0] || d > t[1]) continue;
            JSONObject r = EmsData.find(db.records, "irID", e.getInt("irID"));
            if (r != null && !found.contains(r) && (ac.length() < 1 || ac.equals(r.getString("cAccount")))) found.add(r);
        }
        JSONArray l = new JSONArray();
        for (int i = (iPage - 1) * iPagePer; i < found.size() && i < iPage * iPagePer; i++) {
            JSONObject r = found.get(i);
            l.put(obj("irID", r.getInt("irID"), "cNum", r.getString("cNum"), "cNo", r.getString("cNo"), "iItem", r.getInt("iItem"),
                    "cCheckPoint", r.getString("cCheckPoint"), "cDes", r.getString("cDes"), "cRPhone", r.getString("cRPhone"),
                    "fWeight", r.getDouble("fWeight"), "fAmount", r.getDouble("fAmount"), "bCanDel", canDel(r)));
        }
        return obj("ReturnValue", 1, "cMess", "", "iTotalRec", found.size(), "RecList", l);
    }

    private JSONObject recDel(JSONObject q, EmsDataServer.Session s) throws Exception {
        int irID = q.getInt("irID");
        JSONObject r = EmsData.find(db.records, "irID", irID);
        if (r == null) return fail(0, "无此记录:" + irID + "[E43]");
        if (!canDel(r)) return fail(0, "已发送或已装袋,不可删除:" + r.getString("cNum") + "[E45]");
        db.records.remove(r);
        db.events.removeAll(EmsData.findAll(db.events, "irID", irID));
        for (JSONObject p : EmsData.findAll(db.preRecords, "irID", irID)) p.put("irID", 0);
        return obj("ReturnValue", 1, "cMess", "", "irID", irID);
    }

    /** A record photo (type 1) of irID, a record's id or a pre-entry's iID, into its next slot. */
    private JSONObject picAdd(JSONObject q, EmsDataServer.Session s) throws Exception {
        int irID = q.getInt("irID");
        if (EmsData.find(db.records, "irID", irID) == null && EmsData.find(db.preRecords, "iID", irID) == null)
            return fail(0, "无此记录:" + irID + "[E43]");
        String v = q.getString("vPic");
        int nPos = db.addPicture(1, String.valueOf(irID), q.getString("cPicType"), v);
        return obj("ReturnValue", 1, "cMess", "", "nPos", nPos, "iLen", Base64.getMimeDecoder().decode(v).length);
    }
}
