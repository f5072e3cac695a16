package emsdata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * In-memory state of the data-server stand-in (EmsDataServer), loaded from its seed file (seed.json).
 * One tenant (wcid). Each collection is a list of JSONObjects, changed in place by the handlers:
 * users       cUserAc, cPwd (clear), cUserName, cUserDepot, cStation, cUserPid, cPhone, cAddrFrom,
 *             xRight, xRighte, xRighti, iValiEmsUser
 * kinds       oName, bVisible (listed by EmsKindList), cPrefix + iNext (next number of pdaGetNum)
 * suppliers   isID, iBatch, cName, cEmsKinds [names], fCostRate (cost = rate * list price)
 * clients     icID, cAc, cName, fDiscount (% of list price), fCredit (balance)
 * places      cCode, cName, iArea, cZipCode, cNameE, cScan, cC2, cC3 (GetSysPlace rows as stored)
 * checkpoints cName, cPlace, cNext, cPhone, cLinkMan, cNameE, cPlaceE (pdaCheckPointGet rows)
 * rates       cEmsKind, iArea, fFirstW (kg), fFirst (price of the first weight), fExtra (per started extra kg)
 * records     waybills, keys of RECORD (irID, cNum, cNo, ..., nState = xData.maRecState index, ixID = bag)
 * events      irID, iOpType (xData.maOpKind index: 0 entry .. 7 exception), nTrackPos, date, place,
 *             details, placee, detailse, cUserAc, cStation, cExtra (tracking list and pdaRecList)
 * preRecords  pre-entered waybills, keys of PRE (iID, cNum, ..., GoodsList, irID once used)
 * bags        keys of BAG (ixID, cxNo, iState = xData.maXBagState index, ..., items [{irID, wxPos, ixItem}])
 * transParcels inbound parcels of the transfer store, keys of PARCEL (iID, cFNum, icID, cShelf, ibID, irID...)
 * transBags   outbound picking bags, keys of TBAG (ibID, cNum, bAudited, bReceived, bChoose, cChoose,
 *             dChooseb, bDone...); their parcels are the transParcels with that ibID
 * pictures    nPicType, cOwner, nPos, cPicType, vData (Base64). Types: 1 record photo (owner irID),
 *             2 signature (owner irID), 3 transfer parcel (owner iID), 6 bill logo (owner account, slot 99)
 * files       cTitle, vData (Base64; the seed may give cFile, a path relative to the seed file)
 * Dates are "yyyy-MM-dd HH:mm:ss"; in the seed "now", "now-30m", "now-2h", "now-3d" stand for times before loading.
 */
public class EmsData {
    static final String RECORD = "{irID:0,cNum:'',cNo:'',cRNo:'',cCNo:'',icID:0,cAccount:'',cAddrFrom:'',cDes:'',"
            + "cEmsKind:'',cEmsKindc:'',cMemo:'',cStation:'',cCheckPoint:'',nItemType:1,nPayWay:0,fWeight:0,fAmount:0,"
            + "iItem:1,cMark:'',cReceiver:'',cRAddr:'',cRPhone:'',cRIDCard:'',cRPostcode:'',cRSms:'',cREMail:'',"
            + "cRCountry:'',cRProvince:'',cRCity:'',cRUnit:'',cSender:'',cSPhone:'',cPacking:'',cGoods:'',iQuantity:1,"
            + "fDValue:0,fGoods:0,cTransNote:'',cBy1:'',cBy2:'',cBy3:'',cBy4:'',cBy5:'',nState:0,isID:0,cBatch:'',"
            + "fCost:0,ixID:0,iPreID:0,cInput:'',dDate:'',dSysDate:'',dPickDate:'',dWeightDate:'',dSendate:'',"
            + "dSignDate:'',cSign:''}";
    static final String PRE = "{iID:0,cNum:'',icID:0,iItem:1,cDes:'',cMemo:'',cReceiver:'',cRPhone:'',cRAddr:'',"
            + "cGoods:'',iQuantity:1,cRIDCard:'',fDValue:0,cSender:'',cSPhone:'',cEmsKind:'',GoodsList:[],irID:0}";
    static final String BAG = "{ixID:0,cxNo:'',iState:0,dInput:'',cInput:'',cFrom:'',cStation:'',cDes:'',cStationd:'',"
            + "cTransNote:'',cAwb:'',cMark:'',cMemo:'',cBy1:'',cBy2:'',cBy3:'',cBy4:'',cBy5:'',items:[]}";
    static final String PARCEL = "{iID:0,cFNum:'',icID:0,fWeight:0,nOpen:0,cShelf:'',cMark:'',cGoods:'',drDate:'',"
            + "ibID:0,irID:0,cNum:'',dsDate:''}";
    static final String TBAG = "{ibID:0,cNum:'',icID:0,bAudited:true,bReceived:true,bChoose:true,cChoose:'',"
            + "dChooseb:'',bDone:false,dDate:'',cGoods:'',cEmsKind:'',cDes:'',cMark:'',cMemo:''}";

    public String wcid;
    public List<JSONObject> users, kinds, suppliers, clients, places, checkpoints, rates, records, events,
            preRecords, bags, transParcels, transBags, pictures, files;

    public static EmsData load(String seedPath) throws IOException, JSONException {
        File f = new File(seedPath);
        JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        resolveDates(o, System.currentTimeMillis());
        EmsData d = new EmsData();
        d.wcid = o.getString("wcid");
        d.users = list(o, "users", null);
        d.kinds = list(o, "kinds", null);
        d.suppliers = list(o, "suppliers", null);
        d.clients = list(o, "clients", null);
        d.places = list(o, "places", null);
        d.checkpoints = list(o, "checkpoints", null);
        d.rates = list(o, "rates", null);
        d.records = list(o, "records", RECORD);
        d.events = list(o, "events", null);
        d.preRecords = list(o, "preRecords", PRE);
        d.bags = list(o, "bags", BAG);
        d.transParcels = list(o, "transParcels", PARCEL);
        d.transBags = list(o, "transBags", TBAG);
        d.pictures = list(o, "pictures", null);
        d.files = list(o, "files", null);
        for (JSONObject x : d.files) {
            if (x.has("cFile")) {
                byte[] bb = Files.readAllBytes(new File(f.getAbsoluteFile().getParentFile(), x.getString("cFile")).toPath());
                x.put("vData", Base64.getEncoder().encodeToString(bb));
            }
        }
        return d;
    }

    /** A new item of a collection with every default key (template RECORD, PRE, BAG, PARCEL or TBAG). */
    public static JSONObject newItem(String template) {
        try {
            return new JSONObject(template);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<JSONObject> list(JSONObject o, String key, String template) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject x = a.getJSONObject(i);
            if (template != null) {
                JSONObject t = newItem(template);
                for (Iterator<String> it = x.keys(); it.hasNext(); ) {
                    String k = it.next();
                    t.put(k, x.get(k));
                }
                x = t;
            }
            l.add(x);
        }
        return l;
    }

    /** First item whose key equals v (compared as text), or null. */
    public static JSONObject find(List<JSONObject> l, String key, Object v) {
        for (JSONObject x : l)
            if (x.has(key) && x.optString(key).equals(String.valueOf(v))) return x;
        return null;
    }

    /** All items whose key equals v (compared as text). */
    public static List<JSONObject> findAll(List<JSONObject> l, String key, Object v) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject x : l)
            if (x.has(key) && x.optString(key).equals(String.valueOf(v))) r.add(x);
        return r;
    }

    /** One more than the largest int id under key (at least first). */
    public static int nextId(List<JSONObject> l, String key, int first) {
        int n = first;
        for (JSONObject x : l) n = Math.max(n, x.optInt(key) + 1);
        return n;
    }

    /** Appends a tracking event (iOpType: xData.maOpKind index) of the session's user at its station. */
    public void addEvent(JSONObject r, int iOpType, int nTrackPos, EmsDataServer.Session s, String place, String details,
                         String placee, String detailse, String cExtra) throws JSONException {
        events.add(EmsDataServer.obj("irID", r.getInt("irID"), "iOpType", iOpType, "nTrackPos", nTrackPos, "date", now(),
                "place", place, "details", details, "placee", placee, "detailse", detailse,
                "cUserAc", s.cUserAc, "cStation", s.user.optString("cStation"), "cExtra", cExtra));
    }

    /** The same at the place of the user's own checkpoint. */
    public void addStationEvent(JSONObject r, int iOpType, EmsDataServer.Session s, String details, String detailse,
                                String cExtra) throws JSONException {
        JSONObject cp = find(checkpoints, "cName", s.user.optString("cStation"));
        addEvent(r, iOpType, 0, s, cp != null ? cp.getString("cPlace") : "", details,
                cp != null ? cp.getString("cPlaceE") : "", detailse, cExtra);
    }

    /** A new record entered by the session's user at its station: the next id, its transfer number T+id, now. */
    public JSONObject newRecord(EmsDataServer.Session s) throws JSONException {
        JSONObject r = newItem(RECORD);
        r.put("irID", nextId(records, "irID", 1001));
        r.put("cNo", "T" + (100000000 + r.getInt("irID")));
        r.put("cCheckPoint", s.user.getString("cStation"));
        r.put("cInput", s.cUserAc);
        r.put("dDate", now());
        r.put("dSysDate", r.getString("dDate"));
        return r;
    }

    /** The place whose name, code, scan code or 2-/3-letter code is des, or null. */
    public JSONObject findPlace(String des) throws JSONException {
        for (JSONObject x : places)
            for (String key : new String[]{"cName", "cCode", "cScan", "cC2", "cC3"})
                if (des.equals(x.getString(key))) return x;
        return null;
    }

    /** The record of a number: its inner number cNum, or its transfer number cNo when bNo; null for none. */
    public JSONObject findRecord(String cNum, boolean bNo) {
        if (cNum.length() < 1) return null;
        return find(records, bNo ? "cNo" : "cNum", cNum);
    }

    /** Stores a picture of the owner in its next free slot of that type; the slot. */
    public int addPicture(int nPicType, String cOwner, String cPicType, String vData) throws JSONException {
        int nPos = 1;
        while (findPicture(nPicType, cOwner, nPos) != null) nPos++;
        pictures.add(EmsDataServer.obj("nPicType", nPicType, "cOwner", cOwner, "nPos", nPos, "cPicType", cPicType, "vData", vData));
        return nPos;
    }

    /** Whether the record's client has less credit left than its freight. */
    public boolean lacksCredit(JSONObject r) throws JSONException {
        JSONObject c = find(clients, "icID", r.getInt("icID"));
        return c != null && c.getDouble("fCredit") < r.getDouble("fAmount");
    }

    public JSONObject findPicture(int nPicType, String cOwner, int nPos) {
        for (JSONObject x : pictures)
            if (x.optInt("nPicType") == nPicType && x.optString("cOwner").equals(cOwner) && x.optInt("nPos") == nPos)
                return x;
        return null;
    }

    //--dates--------------------------------------//
    public static String fmt(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    public static String now() {
        return fmt(System.currentTimeMillis());
    }

    /** ms of a date written by fmt, 0 for "" or bad text */
    public static long time(String d) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(d).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static void resolveDates(Object o, long now) throws JSONException {
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) {
                if (a.get(i) instanceof String) a.put(i, seedDate(a.getString(i), now));
                else resolveDates(a.get(i), now);
            }
        } else if (o instanceof JSONObject) {
            JSONObject x = (JSONObject) o;
            for (Iterator<String> it = x.keys(); it.hasNext(); ) {
                String k = it.next();
                if (x.get(k) instanceof String) x.put(k, seedDate(x.getString(k), now));
                else resolveDates(x.get(k), now);
            }
        }
    }

    private static String seedDate(String s, long now) {
        if (s.equals("now")) return fmt(now);
        if (!s.matches("now-\\d+[mhd]")) return s;
        long n = Long.parseLong(s.substring(4, s.length() - 1));
        char u = s.charAt(s.length() - 1);
        return fmt(now - n * (u == 'm' ? 60000L : u == 'h' ? 3600000L : 86400000L));
    }
}
