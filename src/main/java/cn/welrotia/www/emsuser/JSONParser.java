/*
 * Sends a JSON text as a UTF-8 POST and parses the whole reply into one JSONObject. The call
 * blocks until the reply is read, or until a 15-second connect or read timeout ends it.
 */
package cn.welrotia.www.emsuser;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POST json 到服务器 (http 或 https), 返回应答的 JSONObject; 任何失败返回 null.
 * 同步调用, 只在 doInBackground 中使用.
 */
public class JSONParser {

    public JSONObject getJSONFromPost(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            byte[] data = body.getBytes("UTF-8");
            // The length must be the UTF-8 byte count, not the char count: "广州" is 2 chars but 6
            // bytes. Fixed-length mode sends Content-Length up front, so the body is not buffered
            // first.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks; putting '\n' back keeps tokens on separate lines
                // apart, and JSONObject skips the whitespace.
                sb.append(line).append('\n');
            }
            reader.close();

            return new JSONObject(sb.toString());
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
