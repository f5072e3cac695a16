/*
 * Static helpers used across the screens. Fragment builders return "key":value pieces that callers
 * join into a request body. MadeJsonHead opens the object, ends with a comma and signs the request
 * with MD5 over colon-joined fields. Callers then add their own fields, the last with bComma
 * false, and the closing "}". Other helpers cover a XOR hex decoder, date and batch strings, input
 * checks, a mapping for view ids made at run time, and file, permission and bitmap work.
 */
package cn.welrotia.www.emsuser;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 工具类: json 拼接, 签名, 日期, 图片, 文件等静态方法
 */
public class xTool {

    //--json--------------------------------------//
    /**
     * "key":"val" 加 "," (bComma), 不转义
     */
    public static String MadeJsonStr(String key, String val, boolean bComma) {
        // Quotes or backslashes in key or val end up in the text unchanged. Callers pass only
        // values that need no escaping and send user input through MadeJsonStrEx.
        String s = "\"" + key + "\":\"" + val + "\"";
        if (bComma) s += ",";
        return s;
    }

    /**
     * "key":"val" 加 "," (bComma), val 按 json 转义 (用户输入), null 作 ""
     */
    public static String MadeJsonStrEx(String key, String val, boolean bComma) {
        // quote adds the surrounding quotes and escapes the value: a"b becomes "a\"b".
        String s = "\"" + key + "\":" + JSONObject.quote(val);
        if (bComma) s += ",";
        return s;
    }

    public static String MadeJsonInt(String key, int v, boolean bComma) {
        String s = "\"" + key + "\":" + Integer.toString(v);
        if (bComma) s += ",";
        return s;
    }

    public static String MadeJsonDouble(String key, double v, boolean bComma) {
        // Double.toString may use exponent form, which is still a JSON number: 1e7 gives 1.0E7,
        // and 0 gives 0.0.
        String s = "\"" + key + "\":" + Double.toString(v);
        if (bComma) s += ",";
        return s;
    }

    public static String MadeJsonBool(String key, boolean v, boolean bComma) {
        String s = "\"" + key + "\":" + (v ? "true" : "false");
        if (bComma) s += ",";
        return s;
    }

    /**
     * 帧头: 以 "{" 开始, 以 "," 结束, 调用者接着加字段和 "}".
     * cSign 用会话的 pdaKey 签名, 服务端核对.
     */
    public static String MadeJsonHead(String req, int ts, String guid, String ac, String pdaKey) {
        // Each piece ends with a comma, so the head ends with one and is never valid JSON on its
        // own.
        String s = "{";
        s += MadeJsonStr("RequestName", req, true);
        s += MadeJsonInt("TimeStamp", ts, true);
        s += MadeJsonStrEx("w", xData.getWcid(), true);
        s += MadeJsonStr("cUniqueMsgID", guid, true);
        s += MadeJsonStr("cAppName", xData.getAppName(), true);
        // Hashes the guid and time stamp, so cAppID differs on every request.
        s += MadeJsonStr("cAppID", xMadeAppID(xData.getAppName(), guid, ts), true);
        s += MadeJsonStrEx("cUserAc", ac, true);
        // pdaKey itself is never written into the body, only mixed into this hash with the time
        // and request name, so each signature depends on both.
        s += MadeJsonStr("cSign", MadeMD5(ac, pdaKey, ts, req), true);
        return s;
    }

    //--id, 签名--------------------------------------//
    /** 32 位小写 hex, 无 "-" */
    public static String getGUID() {
        // A random UUID string has 36 chars, 4 of them dashes, which leaves 32.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** UTC 秒 */
    public static int getTimeStampUTC() {
        // Integer division drops the milliseconds: 1999 ms gives 1.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** s 的 UTF-8 字节的 MD5, 32 位小写 hex */
    public static String getMD5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bb = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bb)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Any exception, such as a null s, gives an empty string.
            return "";
        }
    }

    public static String MadeMD5(String ac, String pwd, int ts, String extra) {
        // For example, ac "op01", pwd "k", ts 100 and extra "pdaGetNum" hash the text
        // op01:k:100:pdaGetNum.
        return getMD5(ac + ":" + pwd + ":" + ts + ":" + extra);
    }

    public static String xMadeAppID(String app, String guid, int ts) {
        return getMD5(app + ":" + guid + ":" + ts);
    }

    /** hex 串 (每字节 2 个字符) 转字节 */
    public static byte[] hexToBytes(String s) {
        // With an odd length the last char is ignored: "0a1" gives the single byte 0x0a. A non-hex
        // pair throws NumberFormatException.
        int n = s.length() / 2;
        byte[] bb = new byte[n];
        for (int i = 0; i < n; i++)
            bb[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return bb;
    }

    /** hex 密文逐字节与 key (UTF-8) 异或, 得 UTF-8 明文 */
    public static String xDecode(String cipher, String key) {
        try {
            byte[] bb = hexToBytes(cipher);
            byte[] kk = key.getBytes("UTF-8");
            for (int i = 0; i < bb.length; i++)
                bb[i] = (byte) (bb[i] ^ kk[i % kk.length]);
            return new String(bb, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    //--格式, 日期--------------------------------------//
    /** n 位小数, bTrim 时去掉末尾的 0 */
    public static String FmtDouble(double v, int n, boolean bTrim) {
        // Locale.US keeps '.' as the separator. For example, 1.5 with n 2 gives 1.50, and with
        // bTrim gives 1.5. Likewise, 20 gives 20.00 and trims to 20, because toPlainString avoids
        // 2E+1.
        String s = String.format(Locale.US, "%." + n + "f", v);
        if (bTrim && s.indexOf('.') >= 0) {
            s = new BigDecimal(s).stripTrailingZeros().toPlainString();
        }
        return s;
    }

    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getDateHM() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    /** 默认批次: 日期(今天+n 天) + "-" + 3 位 iBatch, 12 个字符 */
    public static String MadeBatch(int iBatch, int n) {
        Calendar c = Calendar.getInstance();
        // add rolls over month and year ends, so n days ahead is always a real calendar day.
        c.add(Calendar.DAY_OF_MONTH, n);
        // %03d pads to three digits: iBatch 7 gives -007. An iBatch above 999 makes the result
        // longer than 12 chars.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime())
                + String.format(Locale.US, "-%03d", iBatch);
    }

    //--字符检查--------------------------------------//
    /** 运单号: 至少 6 位, 只有字母和数字, 含数字 */
    public static boolean isNo(String s) {
        // AB1234 passes. ABCDEF fails for lack of a digit, and AB-123 fails on the dash.
        if (s.length() < 6) return false;
        boolean bDigit = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9')
                bDigit = true;
            else if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')))
                return false;
        }
        return bDigit;
    }

    /** 宽字符(汉字等) 占两个位置 */
    public static boolean isWideChar(char c) {
        // Anything outside Latin-1 counts as wide; é (0xE9) still counts as narrow.
        return c > 0xFF;
    }

    /** 掩码: 长度相同, '#' 数字, '@' 字母, 其它字符照原样 */
    public static boolean isMaskMatch(String s, String mask) {
        // Mask ##-@ matches 12-a but not 12a- or 12-3.
        if (s.length() != mask.length()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            char m = mask.charAt(i);
            if (m == '#') {
                if (c < '0' || c > '9') return false;
            } else if (m == '@') {
                if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) return false;
            } else if (c != m)
                return false;
        }
        return true;
    }

    //--动态 view id--------------------------------------//
    // 不与 aapt 的 id (0x7f......) 冲突; 调用者另加 5000, 10000
    private static final int DYNAMIC_ID_BASE = 0x100000;
    private static final int DYNAMIC_ID_MAX = 5000;

    /**
     * Index 0 to 4999 maps to 0x100000 to 0x101387; any other index gives -1.
     */
    public static int getDynamicId(int index) {
        if (index < 0 || index >= DYNAMIC_ID_MAX) return -1;
        return DYNAMIC_ID_BASE + index;
    }

    public static int getDynamicIndex(int id) {
        // The reverse of getDynamicId; an id outside that block, such as a resource id, gives -1.
        int i = id - DYNAMIC_ID_BASE;
        if (i < 0 || i >= DYNAMIC_ID_MAX) return -1;
        return i;
    }

    //--界面--------------------------------------//
    public static void HideInputForm(Activity a) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard closes whichever view has focus.
        imm.hideSoftInputFromWindow(a.getWindow().getDecorView().getWindowToken(), 0);
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** 运行时申请存储权限 */
    public static void verifyStoragePermissions(Activity a) {
        int permission = ActivityCompat.checkSelfPermission(a, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only write permission is checked, but both are asked for together. The call returns at
        // once, and the answer comes later to the activity's permission callback with request code
        // 1.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(a, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    //--文件--------------------------------------//
    /** 外部存储根目录, 未挂载时 null */
    public static String getSdCardPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return Environment.getExternalStorageDirectory().getPath();
        return null;
    }

    /** 目录不在时创建; 目录存在时 true */
    public static boolean checkCreateDir(String dir) {
        File f = new File(dir);
        // The result of mkdirs is not used; isDirectory reports the outcome and is also false when
        // dir is an existing file.
        if (!f.exists()) f.mkdirs();
        return f.isDirectory();
    }

    /** 在 path 新建空文件 (旧文件先删) */
    public static File MadeTempFile(String path) throws IOException {
        File f = new File(path);
        // If the delete fails, createNewFile returns false for the existing file and the
        // IOException follows.
        if (f.exists()) f.delete();
        if (!f.createNewFile()) throw new IOException("can't create " + path);
        return f;
    }

    //--图片--------------------------------------//
    /** 读相机照片, 宽度缩到 maxWidth 以内 */
    public static Bitmap TreatTakePic(String path, int maxWidth) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A bounds-only decode reads the size without loading pixels. On an unreadable file
        // outWidth stays negative, the loop never runs and the real decode returns null.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        int n = 1;
        while (opt.outWidth / (n * 2) >= maxWidth) n *= 2;
        // A fresh Options clears inJustDecodeBounds so the second decode loads pixels.
        opt = new BitmapFactory.Options();
        opt.inSampleSize = n;
        Bitmap bmp = BitmapFactory.decodeFile(path, opt);
        if (bmp != null && bmp.getWidth() > maxWidth) {
            // Multiplying first keeps integer precision: a 1500 by 2000 decode at a limit of 1000
            // becomes 1000 by 1333.
            int h = bmp.getHeight() * maxWidth / bmp.getWidth();
            Bitmap b = Bitmap.createScaledBitmap(bmp, maxWidth, h, true);
            bmp.recycle();
            bmp = b;
        }
        return bmp;
    }

    /** JPEG, Base64 无换行 */
    public static String bitmapToBase64(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // NO_WRAP keeps the text on one line, so it can go into a JSON string through MadeJsonStr
        // without escaping line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** PNG, Base64 无换行 */
    public static String bitmapToBase64_png(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** 失败时 null */
    public static Bitmap base64ToBitmap(String s) {
        try {
            // DEFAULT also reads NO_WRAP text. Bad Base64 throws and is caught as null, and bytes
            // that are no image make decodeByteArray return null.
            byte[] bb = Base64.decode(s, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bb, 0, bb.length);
        } catch (Exception e) {
            return null;
        }
    }
}
