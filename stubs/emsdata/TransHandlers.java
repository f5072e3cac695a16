package emsdata;

import org.json.JSONArray;
import org.json.JSONObject;


import static emsdata.EmsDataServer.fail;
import static emsdata.EmsDataServer.obj;
import static emsdata.EmsDataServer.ok;

/**
 * Requests of the transfer store (stand-in server): pdaTransBagList, pdaTransBagData4Chk, pdaTransBagChooseE,
 * pdaTransList, pdaTransQuery, pdaTransShelfPut. A parcel's picture is served by StartHandlers' pdaPicGet (nPicType 3).
 */
class TransHandlers {
    /** hours of the period choices of pdaTransList's iOpTime (xData.maTransOpTime) */
    private static final int[] OP_HOURS = {1, 2, 3, 6, 12, 24, 72, 168};
    private final EmsData db;

    TransHandlers(EmsDataServer srv) {
        this.db = srv.db;
        srv.register("pdaTransBagList", true, this::bagList);
        srv.register("pdaTransBagData4Chk", true, this::bagData4Chk);
        srv.register("pdaTransBagChooseE", true, this::bagChooseE);
        srv.register("pdaTransList", true, this::transList);
        srv.register("pdaTransQuery", true, this::transQuery);
        srv.register("pdaTransShelfPut", true, this::shelfPut);
    }

    /** The client of icID, or an empty one for an unclaimed parcel. */
    private JSONObject client(int icID) {
        JSONObject c = EmsData.find(db.clients, "icID", icID);
        return c != null ? c : obj("cAc", "", "cName", "");
    }

    /** Bags whose audited, received, picking and done flags are those asked for (page iPage of iPagePer). */
    private JSONObject bagList(JSONObject q, EmsDataServer.Session s) throws Exception {
        int iPer = q.getInt("iPagePer"), iFirst = (q.getInt("iPage") - 1) * iPer, n = 0;
        JSONArray l = new JSONArray();
        for (JSONObject b : db.transBags) {
            if (b.getBoolean("bAudited") != (q.getInt("nqAuded") == 1) || b.getBoolean("bReceived") != (q.getInt("nqReceived") == 1)
                    || b.getBoolean("bChoose") != q.getBoolean("bqChoose") || b.getBoolean("bDone") != q.getBoolean("bqDone"))
                continue;
            if (n++ < iFirst || l.length() >= iPer) continue;
            l.put(obj("ibID", b.getInt("ibID"), "cNum", b.getString("cNum"),
                    "iItem", EmsData.findAll(db.transParcels, "ibID", b.getInt("ibID")).size(),
                    "cChoose", b.getString("cChoose"), "dChooseb", b.getString("dChooseb"), "dDate", b.getString("dDate"),
                    "cGoods", b.getString("cGoods"), "cEmsKind", b.getString("cEmsKind"), "cDes", b.getString("cDes"),
                    "cUnitName", client(b.getInt("icID")).getString("cName"), "cMark", b.getString("cMark"), "cMemo", b.getString("cMemo")));
        }
        return obj("ReturnValue", 1, "cMess", "", "RecList", l);
    }

    /** A bag by number with its parcels; the first request marks the picking as started by this operator. */
    private JSONObject bagData4Chk(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject b = EmsData.find(db.transBags, "cNum", q.getString("cqNum"));
        if (b == null) return fail(0, "无此袋:" + q.getString("cqNum") + "[E41]");
        if (b.getString("cChoose").isEmpty()) {
            b.put("cChoose", s.cUserAc);
            b.put("dChooseb", EmsData.now());
        }
        JSONArray l = new JSONArray();
        for (JSONObject p : EmsData.findAll(db.transParcels, "ibID", b.getInt("ibID"))) {
            String id = String.valueOf(p.getInt("iID"));
            l.put(obj("cxNum", p.getString("cFNum"), "cxShelf", p.getString("cShelf"), "ixID", p.getInt("iID"),
                    "ixPos", db.findPicture(3, id, 1) != null ? 1 : 0));
        }
        JSONObject c = client(b.getInt("icID"));
        return obj("ReturnValue", 1, "cMess", "", "ibID", b.getInt("ibID"), "cAccount", c.getString("cAc"),
                "cUnitName", c.getString("cName"), "RecList", l);
    }

    /** Marks the bag's picking done (again is fine). */
    private JSONObject bagChooseE(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject b = EmsData.find(db.transBags, "ibID", q.getInt("ibID"));
        if (b == null) return fail(0, "无此袋:" + q.getInt("ibID") + "[E41]");
        b.put("bDone", true);
        return ok();
    }

    /**
     * Parcels of the store: client account (exact), number and shelf (parts of), iOpType 0 all, 1 not shelved,
     * 2 shelved, 3 not forwarded, 4 forwarded; arrived within the period iOpTime.
     */
    private JSONObject transList(JSONObject q, EmsDataServer.Session s) throws Exception {
        String ac = q.getString("cqAccount").trim(), num = q.getString("cqFNum").trim(), shelf = q.getString("cqShelf").trim();
        int iOpType = q.getInt("iOpType"), iPer = q.getInt("iPagePer"), iFirst = (q.getInt("iPage") - 1) * iPer;
        long tFrom = System.currentTimeMillis() - OP_HOURS[q.getInt("iOpTime")] * 3600000L;
        int iTotalRec = 0, iNoClaim = 0;
        JSONArray l = new JSONArray();
        for (JSONObject p : db.transParcels) {
            JSONObject c = client(p.getInt("icID"));
            boolean bShelf = !p.getString("cShelf").isEmpty(), bSent = p.getInt("irID") > 0;
            if (!ac.isEmpty() && !ac.equals(c.getString("cAc")) || !p.getString("cFNum").contains(num)
                    || !p.getString("cShelf").contains(shelf) || EmsData.time(p.getString("drDate")) < tFrom
                    || iOpType == 1 && bShelf || iOpType == 2 && !bShelf || iOpType == 3 && bSent || iOpType == 4 && !bSent)
                continue;
            if (p.getInt("icID") <= 0) iNoClaim++;
            if (iTotalRec++ < iFirst || l.length() >= iPer) continue;
            l.put(obj("iID", p.getInt("iID"), "icID", p.getInt("icID"), "irID", p.getInt("irID"), "cFNum", p.getString("cFNum"),
                    "drDate", p.getString("drDate"), "cShelf", p.getString("cShelf"), "cUnitName", c.getString("cName"),
                    "cNum", p.getString("cNum"), "dsDate", p.getString("dsDate")));
        }
        return obj("ReturnValue", 1, "cMess", "", "iTotalRec", iTotalRec, "iTotal", db.transParcels.size(),
                "iNoClaim", iNoClaim, "RecList", l);
    }

    private JSONObject transQuery(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject p = EmsData.find(db.transParcels, "cFNum", q.getString("cqNum").trim());
        if (p == null) return fail(0, "无此包裹:" + q.getString("cqNum") + "[E42]");
        JSONObject c = client(p.getInt("icID"));
        return obj("ReturnValue", 1, "cMess", "", "iID", p.getInt("iID"), "ibID", p.getInt("ibID"), "nOpen", p.getInt("nOpen"),
                "fWeight", p.getDouble("fWeight"), "cAccount", c.getString("cAc"), "cUnitName", c.getString("cName"),
                "cNum", p.getString("cFNum"), "cShelf", p.getString("cShelf"), "cMark", p.getString("cMark"),
                "dDate_r", p.getString("drDate"), "cGoods", p.getString("cGoods"));
    }

    /** Puts the parcel cNo on shelf cShelf; answers its iID with the old and new shelf. */
    private JSONObject shelfPut(JSONObject q, EmsDataServer.Session s) throws Exception {
        JSONObject p = EmsData.find(db.transParcels, "cFNum", q.getString("cNo").trim());
        if (p == null) return fail(0, "无此包裹:" + q.getString("cNo") + "[E42]");
        String old = p.getString("cShelf");
        p.put("cShelf", q.getString("cShelf").trim());
        return obj("ReturnValue", p.getInt("iID"), "cMess", "上架成功", "cNo", p.getString("cFNum"),
                "cShelf_o", old, "cShelf", p.getString("cShelf"));
    }
}
