package emsdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import cn.welrotia.www.emsuser.xTool;

/**
 * Stand-in for the company's data server ("http://HOST/cgi-bin/EmsData.dll?DoPda"): JSON in, JSON out,
 * state in memory (EmsData), seeded from stubs/emsdata/seed.json.
 * Seed login: WCID "1001", account "op01", password "123456" (host 127.0.0.1:port, no SSL).
 * Every request but sUserLogin and EmsKindList carries the signed head of xTool.MadeJsonHead.
 * Handlers are classes of this package that call register(...) from their constructor (see EmsDataServer()).
 */
public class EmsDataServer {

    /** Answers one request; s is the session of its head (null for requests without a head). */
    public interface Handler {
        JSONObject handle(JSONObject q, Session s) throws Exception;
    }

    /** One login of (w, cUserAc); cKey is the PDA key that signs its heads. */
    public static class Session {
        public int iLogID;
        public String w, cUserAc, cKey;
        public JSONObject user;
    }

    public final EmsData db;
    final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private int lastLogID = 1000;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Set<String> noHead = new HashSet<>();
    private HttpServer http;

    public EmsDataServer(EmsData db) {
        this.db = db;
        new StartHandlers(this);
        new BagHandlers(this);
        new ScanHandlers(this);
        new QueryHandlers(this);
        new RecHandlers(this);
        new TransHandlers(this);
    }

    /** Adds the handler of RequestName req; bHead: the request must carry a valid signed head. */
    public void register(String req, boolean bHead, Handler h) {
        handlers.put(req, h);
        if (!bHead) noHead.add(req);
    }

    public static EmsDataServer start(int port, String seedPath) throws IOException, JSONException {
        EmsDataServer s = new EmsDataServer(EmsData.load(seedPath));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/cgi-bin/EmsData.dll", s::serve);
        s.http.start();
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized int sessions() {
        return sessions.size();
    }

    synchronized Session openSession(String w, String ac, JSONObject user) {
        Session s = new Session();
        s.iLogID = ++lastLogID;
        s.w = w;
        s.cUserAc = ac;
        s.cKey = xTool.getGUID();
        s.user = user;
        sessions.put(s.iLogID, s);
        return s;
    }

    private void serve(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] out = answer(body).toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** The answer to one request body. */
    public synchronized JSONObject answer(String body) {
        try {
            JSONObject q = new JSONObject(body);
            String req = q.optString("RequestName");
            Handler h = handlers.get(req);
            if (h == null) return fail(-1, "未知请求:" + req + "[E00]");
            Session s = null;
            if (!noHead.contains(req)) {
                s = checkHead(q, req);
                if (s == null) return fail(-1, "签名无效,请重新登入[E01]");
            }
            return h.handle(q, s);
        } catch (Exception e) {
            return fail(-9, "服务器错误:" + e.getMessage() + "[E99]");
        }
    }

    /** The open session of (w, cUserAc) whose key gives cSign == MadeMD5(ac, K, TimeStamp, RequestName). */
    private Session checkHead(JSONObject q, String req) {
        String w = q.optString("w"), ac = q.optString("cUserAc"), sign = q.optString("cSign");
        int ts = q.optInt("TimeStamp");
        for (Session s : sessions.values())
            if (s.w.equals(w) && s.cUserAc.equals(ac) && xTool.MadeMD5(ac, s.cKey, ts, req).equals(sign))
                return s;
        return null;
    }

    //--answers--------------------------------------//
    /** A JSONObject of key, value pairs. */
    public static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject ok() {
        return obj("ReturnValue", 1, "cMess", "");
    }

    public static JSONObject fail(int iRet, String cMess) {
        return obj("ReturnValue", iRet, "cMess", cMess);
    }

    /** args: [port (default 8080) [seed file (default stubs/emsdata/seed.json)]] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = args.length > 1 ? args[1] : "stubs/emsdata/seed.json";
        EmsDataServer s = start(port, seed);
        System.out.println("EmsDataServer: http://127.0.0.1:" + s.getPort() + "/cgi-bin/EmsData.dll?DoPda (seed " + seed + ")");
    }
}
