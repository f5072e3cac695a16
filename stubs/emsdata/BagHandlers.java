package emsdata;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import cn.welrotia.www.emsuser.BagInfo;
import cn.welrotia.www.emsuser.xParser;

import static emsdata.EmsDataServer.fail;
import static emsdata.EmsDataServer.obj;
import static emsdata.EmsDataServer.ok;

/**
 * Reweigh and bagging: pdaRecReWeightPre (the record, else the pre-entered one made a record), pdaRecReWeight
 * (the record), pdaRecReWeightTrans (the record a transfer parcel was forwarded as), pdaXBag_ItemAdd, pdaXBag_Pack.
 * Bag numbers must fit a definition XBAG_D1.. of the config file app_emsUser.txt, as on the app.
 */
class BagHandlers {
    private final EmsData db;

    BagHandlers(EmsDataServer srv) {
        this.db = srv.db;
        srv.register("pdaRecReWeightPre", true, this::reweighPre);
        srv.register("pdaRecReWeight", true, this::reweigh);
        srv.register("pdaRecReWeightTrans", true, this::reweighTrans);
        srv.register("pdaXBag_ItemAdd", true, this::itemAdd);
        srv.register("pdaXBag_Pack", true, this::pack);
    }

    //--reweigh--------------------------------------//
    private JSONObject reweigh(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject r = db.findRecord(q.getString("cNum"), q.getBoolean("bNo"));
        if (r == null) return fail(-31, "无此记录:" + q.getString("cNum") + "[E41]");
        return weigh(q, r, q.getBoolean("bPriceCalc"), s);
    }

    private JSONObject reweighPre(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject r = db.findRecord(q.getString("cNum"), q.getBoolean("bNo"));
        if (r == null) {
            JSONObject p = EmsData.find(db.preRecords, "cNum", q.getString("cNum"));
            if (p == null) return fail(-32, "无此预录记录:" + q.getString("cNum") + "[E42]");
            r = EmsData.find(db.records, "irID", p.getInt("irID"));
            if (r == null) {   // the pre-entered waybill becomes a record
                r = db.newRecord(s);
                for (String k : new String[]{"cNum", "icID", "iItem", "cDes", "cMemo", "cReceiver", "cRPhone", "cRAddr",
                        "cGoods", "iQuantity", "cRIDCard", "fDValue", "cSender", "cSPhone", "cEmsKind"})
                    r.put(k, p.get(k));
                JSONObject c = EmsData.find(db.clients, "icID", p.getInt("icID"));
                r.put("cAccount", c == null ? "" : c.getString("cAc"));
                r.put("cAddrFrom", q.getString("cAddrFrom"));
                r.put("cStation", s.user.getString("cStation"));
                r.put("iPreID", p.getInt("iID"));
                db.records.add(r);
                p.put("irID", r.getInt("irID"));
                db.addStationEvent(r, 0, s, "已收件", "Picked up", "");
                return weigh(q, r, true, s);
            }
        }
        return weigh(q, r, q.getBoolean("bPriceCalc"), s);
    }

    /** cNum is the parcel number (cFNum) of a transfer parcel already forwarded as a record. */
    private JSONObject reweighTrans(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject p = EmsData.find(db.transParcels, "cFNum", q.getString("cNum"));
        if (p == null) return fail(-33, "无此转运件:" + q.getString("cNum") + "[E43]");
        JSONObject r = EmsData.find(db.records, "irID", p.getInt("irID"));
        if (r == null) return fail(-34, "转运件未转发:" + q.getString("cNum") + "[E44]");
        p.put("fWeight", q.getDouble("fWeight"));
        return weigh(q, r, q.getBoolean("bPriceCalc"), s);
    }

    /** Stores weight, pieces and the transfer number; the freight is recomputed when bPrice. */
    private JSONObject weigh(JSONObject q, JSONObject r, boolean bPrice, EmsDataServer.Session s) throws Exception {
        double w = q.getDouble("fWeight");
        r.put("fWeight", w);
        r.put("iItem", q.getInt("iItem"));
        if (q.getString("cNo").length() > 0) r.put("cNo", q.getString("cNo"));
        r.put("dWeightDate", EmsData.now());
        if (bPrice) r.put("fAmount", price(r, w));
        db.addStationEvent(r, 1, s, "复重:" + w + "kg", "Reweighed: " + w + "kg", "");
        int irID = r.getInt("irID");
        return obj("ReturnValue", irID, "cMess", "", "irID", irID, "cDes", r.getString("cDes"),
                "cEmsKind", r.getString("cEmsKind"), "fWeight", w, "fAmount", r.getDouble("fAmount"),
                "cNum", r.getString("cNum"), "cNo", r.getString("cNo"));
    }

    /** The list price (RecHandlers.price) less the client's discount; the old freight when no rate applies. */
    private double price(JSONObject r, double w) throws Exception {
        JSONObject c = EmsData.find(db.clients, "icID", r.getInt("icID"));
        double f = RecHandlers.price(db, r.getString("cEmsKind"), r.getString("cDes"), w, c == null ? new JSONObject() : c);
        return f < 0 ? r.getDouble("fAmount") : f;
    }

    //--bags--------------------------------------//
    /** True when cxNo fits one of the bag definitions XBAG_D1..10 of the config file. */
    private boolean fitsDefinition(String cxNo) throws Exception {
        JSONObject f = EmsData.find(db.files, "cTitle", "app_emsUser.txt");
        String cText = new String(Base64.getDecoder().decode(f.getString("vData")), StandardCharsets.UTF_8);
        for (int i = 1; i <= 10; i++) {
            String sm = xParser.ParseXMLValue("XBAG_D" + i, cText, 10, 1024, true);
            if (sm.equals("")) break;
            BagInfo b = new BagInfo();
            if (b.SetBagInfo(sm) && b.IsxNoMatch(cxNo)) return true;
        }
        return false;
    }

    static int pieces(JSONObject bag) throws Exception {
        int n = 0;
        JSONArray a = bag.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) n += a.getJSONObject(i).getInt("ixItem");
        return n;
    }

    private JSONObject itemAdd(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject bag;
        if (q.has("ixID")) {
            bag = EmsData.find(db.bags, "ixID", q.getInt("ixID"));
            if (bag == null) return fail(-21, "无此袋[E51]");
            if (bag.getInt("iState") != 0) return fail(-22, "袋已封:" + bag.getString("cxNo") + "[E52]");
        } else {
            String cxNo = q.getString("cxNo").trim();
            bag = EmsData.find(db.bags, "cxNo", cxNo);
            if (bag != null && bag.getInt("iState") == 0)
                return obj("ReturnValue", -24, "cMess", "袋号已在装袋中,请继续:" + cxNo + "[E54]",
                        "ixID", bag.getInt("ixID"), "iItem", pieces(bag));
            if (bag != null) return fail(-22, "袋已封:" + cxNo + "[E52]");
            if (!fitsDefinition(cxNo)) return fail(-23, "袋号不符合定义:" + cxNo + "[E53]");
            bag = EmsData.newItem(EmsData.BAG);
            for (String k : new String[]{"cFrom", "cDes", "cMark", "cBy1", "cBy2", "cBy3", "cBy4", "cBy5",
                    "cStation", "cStationd", "cTransNote", "cMemo"})
                bag.put(k, q.getString(k));
            bag.put("ixID", EmsData.nextId(db.bags, "ixID", 501));
            bag.put("cxNo", cxNo);
            bag.put("dInput", EmsData.now());
            bag.put("cInput", s.cUserAc);
        }

        JSONObject r = db.findRecord(q.getString("cNum"), q.getBoolean("bNo"));
        if (r == null) return fail(-31, "无此记录:" + q.getString("cNum") + "[E41]");
        JSONArray items = bag.getJSONArray("items");
        JSONObject it = null;   // this record's item in the bag, when it is put in one piece at a time
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getInt("irID") == r.getInt("irID")) it = items.getJSONObject(i);
        if (r.getInt("ixID") > 0 && (it == null || q.getBoolean("bOneceAll") || it.getInt("ixItem") >= r.getInt("iItem")))
            return fail(-35, "已装袋:" + r.getString("cNum") + "[E55]");
        if (items.length() > 0) {
            JSONObject first = EmsData.find(db.records, "irID", items.getJSONObject(0).getInt("irID"));
            if (q.getBoolean("bUniRName") && !first.getString("cReceiver").equals(r.getString("cReceiver")))
                return fail(-36, "收件人不同:" + r.getString("cReceiver") + "[E56]");
            if (q.getBoolean("bUniRPhone") && !first.getString("cRPhone").equals(r.getString("cRPhone")))
                return fail(-37, "收件电话不同:" + r.getString("cRPhone") + "[E57]");
        }
        if (q.getBoolean("bCredit") && db.lacksCredit(r))
            return fail(-38, "客户余额不足:" + r.getString("cAccount") + "[E58]");

        if (!db.bags.contains(bag)) db.bags.add(bag);
        int wPos = pieces(bag) + 1;
        if (it == null) {
            it = obj("irID", r.getInt("irID"), "wxPos", wPos, "ixItem", 0);
            items.put(it);
        }
        it.put("ixItem", q.getBoolean("bOneceAll") ? r.getInt("iItem") : it.getInt("ixItem") + 1);
        r.put("ixID", bag.getInt("ixID"));
        return obj("ReturnValue", bag.getInt("ixID"), "cMess", "", "iItem", pieces(bag), "ixID", bag.getInt("ixID"), "wPos", wPos);
    }

    private JSONObject pack(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject bag = EmsData.find(db.bags, "ixID", q.getInt("ixID"));
        if (bag == null) return fail(-21, "无此袋[E51]");
        if (bag.getInt("iState") != 0) return fail(-22, "袋已封:" + bag.getString("cxNo") + "[E52]");
        if (bag.getJSONArray("items").length() == 0) return fail(-25, "空袋不能封袋:" + bag.getString("cxNo") + "[E59]");
        bag.put("iState", 1);
        return ok();
    }
}
