package emsdata;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static emsdata.EmsDataServer.fail;
import static emsdata.EmsDataServer.obj;

/**
 * Stand-in requests of the send and station scan screens: pdaRecSend (RecSend) and pdaEmsScan
 * (RecIn 0, RecOut 1, RecBear 2, RecSign 3, RecExp 4).
 */
class ScanHandlers {
    private final EmsData db;

    ScanHandlers(EmsDataServer srv) {
        this.db = srv.db;
        srv.register("pdaRecSend", true, this::recSend);
        srv.register("pdaEmsScan", true, this::emsScan);
    }

    /** Hands a record to a supplier (isID) with one of its kinds, in batch cBatch. */
    private JSONObject recSend(JSONObject q, EmsDataServer.Session s) throws Exception {
        String cNum = q.getString("cNum").trim(), cKind = q.getString("cEmsKind");
        JSONObject sp = EmsData.find(db.suppliers, "isID", q.getInt("isID"));
        if (sp == null) return fail(-1, "无此下家[E51]");
        if (cKind.length() < 1) return fail(-1, "请选择快递类别[E52]");
        boolean bKind = false;
        for (int i = 0; i < sp.getJSONArray("cEmsKinds").length(); i++)
            if (sp.getJSONArray("cEmsKinds").getString(i).equals(cKind)) bKind = true;
        if (!bKind)
            return fail(-1, "下家" + sp.getString("cName") + "无此快递类别:" + cKind + "[E53]");
        JSONObject r = db.findRecord(cNum, q.getBoolean("bNo"));
        if (r == null) return fail(0, "单号不存在:" + cNum + "[E54]");
        if (r.getInt("isID") > 0) return fail(0, "快件已发送:" + cNum + "[E55]");
        if (q.getBoolean("bCredit") && db.lacksCredit(r))
            return fail(0, "客户余额不足:" + r.getString("cAccount") + "[E56]");
        double w = q.getDouble("fWeights");
        if (w >= 0.001) {
            r.put("fWeight", w);
            r.put("dWeightDate", EmsData.now());
        }
        r.put("cEmsKind", cKind);
        if (q.getBoolean("bCost"))
            r.put("fCost", Math.round(sp.getDouble("fCostRate") * Math.max(0, RecHandlers.price(db, cKind, r.getString("cDes"),
                    r.getDouble("fWeight"), new JSONObject())) * 100) / 100.0);
        r.put("isID", sp.getInt("isID"));
        r.put("cBatch", q.getString("cBatch"));
        r.put("dSendate", EmsData.now());
        r.put("nState", 1);
        db.addStationEvent(r, 2, s, "发往下家【" + sp.getString("cName") + "】", "Handed to carrier", sp.getString("cName"));
        return obj("ReturnValue", r.getInt("irID"), "cMess", "", "cDes", r.getString("cDes"), "cEmsKind", cKind,
                "fWeights", r.getDouble("fWeight"), "iItem", r.getInt("iItem"), "cNum", r.getString("cNum"), "cNo", r.getString("cNo"));
    }

    /**
     * A tracking event on one record (iNumType 0), every record of a bag (1) or of the bags of a master waybill (2).
     * One record answers its id and number; a bag or waybill answers ReturnValue 1, cMess "" and the counts.
     */
    private JSONObject emsScan(JSONObject q, EmsDataServer.Session s) throws Exception {
        int iKind = q.getInt("iKind"), iNumType = q.getInt("iNumType");
        String cNum = q.getString("cNum").trim();
        if (iKind < 0 || iKind > 4) return fail(-1, "操作类别错误:" + iKind + "[E60]");
        if (iKind == 4 && (q.optInt("nException") < 4 || q.optInt("nException") > 10))
            return fail(-1, "异常类别错误:" + q.optInt("nException") + "[E61]");
        if (iKind == 3 && q.optString("cExtra").trim().length() < 1) return fail(-1, "请输入签收人[E62]");

        List<JSONObject> l = new ArrayList<>();
        JSONObject bag = null;
        if (iNumType == 1 || iNumType == 2) {   // the records of a bag, or of every bag under a master waybill
            List<JSONObject> bags = cNum.length() < 1 ? l : EmsData.findAll(db.bags, iNumType == 1 ? "cxNo" : "cAwb", cNum);
            if (bags.isEmpty()) return fail(0, (iNumType == 1 ? "袋号不存在:" : "总单号不存在:") + cNum + "[E63]");
            if (iNumType == 1) bag = bags.get(0);
            for (JSONObject b : bags)
                for (int i = 0; i < b.getJSONArray("items").length(); i++) {
                    JSONObject r = EmsData.find(db.records, "irID", b.getJSONArray("items").getJSONObject(i).getInt("irID"));
                    if (r != null && !l.contains(r)) l.add(r);
                }
            if (l.isEmpty()) return fail(0, "袋内无快件:" + cNum + "[E67]");
        } else {
            JSONObject r = db.findRecord(cNum, false);
            if (r == null) r = db.findRecord(cNum, true);
            if (r == null) return fail(0, "单号不存在:" + cNum + "[E65]");
            String err = scanOne(r, q, s, iKind, bag);
            if (err != null) return fail(0, err);
            return obj("ReturnValue", r.getInt("irID"), "cMess", r.getString("cNum"));
        }
        int iOk = 0;
        for (JSONObject r : l)
            if (scanOne(r, q, s, iKind, bag) == null) iOk++;
        return obj("ReturnValue", 1, "cMess", "", "iRec", l.size(), "iOk", iOk, "iFail", l.size() - iOk);
    }

    /** Applies the scan to one record: null when done, else why not. */
    private String scanOne(JSONObject r, JSONObject q, EmsDataServer.Session s, int iKind, JSONObject bag) throws Exception {
        if (iKind < 4 && r.getInt("nState") == 3) return "快件已签收:" + r.getString("cNum") + "[E66]";
        String cExtra = q.optString("cExtra");
        if (iKind == 1) {   // the next station; "袋->目的站点": the bag's (or the record's) destination station
            cExtra = q.optString("cNextStation");
            if (cExtra.equals("袋->目的站点")) {
                JSONObject b = bag != null ? bag : EmsData.find(db.bags, "ixID", r.getInt("ixID"));
                cExtra = b != null ? b.getString("cStationd") : r.getString("cStation");
            }
        }
        if (iKind == 3) {
            r.put("nState", 3);
            r.put("dSignDate", EmsData.now());
            r.put("cSign", cExtra);
            String vPic = q.optString("vPic");
            if (vPic.length() > 0)   // the sign picture (signature PNG or photo JPG), slot after the last
                db.addPicture(2, String.valueOf(r.getInt("irID")), q.optString("cPicType"), vPic);
        } else if (iKind == 4) {
            r.put("nState", q.getInt("nException"));
        } else {
            r.put("nState", 2);
        }
        r.put("cCheckPoint", s.user.optString("cStation"));
        db.addEvent(r, iKind + 3, q.getInt("nTrackPos"), s, q.optString("cTrackPlace"), q.optString("cTrackInfo"),
                q.optString("cTrackPlacee"), q.optString("cTrackInfoe"), cExtra);
        return null;
    }
}
