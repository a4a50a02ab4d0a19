/*
 * Wraps the sync backend's JSON-over-HTTP endpoints for phone-based register, login and password
 * change, and for stocks, MA prices, the MA alarm switch and alarm logs. Each public call builds a
 * JSONObject body and goes through get, post or delete into request, which tries base addresses in
 * turn. doRequest performs one blocking HttpURLConnection exchange and turns non-2xx replies into
 * SyncException or SyncUnauthorizedException. Callers then check the reply's success flag and map
 * its arrays into the nested data classes. Login state (phone, token, logged-in flag) lives in
 * default SharedPreferences; it is written on register or login and cleared on logout, password
 * change or a 401 on a token-bearing request.
 */
package alarm.stock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 股票数据同步 API 客户端
 * 对接后端 /api/sync/* 接口，需登录的请求使用 Bearer token 认证
 */
public class SyncClient {

    private static final String TAG = "SyncClient";

    /** 同步接口主地址 */
    public static final String API_BASE_URL_PRIMARY = "https://sync.example:9000";
    /** 备用地址：主地址请求失败时自动重试 */
    public static final String API_BASE_URL_FALLBACK = "https://" + Constants.server_host;

    /**
     * Keys in the default SharedPreferences; saveToken, clearToken and the getters must all use
     * the same keys, or login state will not read back.
     */
    private static final String PREF_TOKEN = "sync_token";
    private static final String PREF_PHONE = "sync_phone";
    private static final String PREF_LOGGED_IN = "sync_logged_in";

    /**
     * Holds the application context rather than the caller's, so a long-lived client does not keep
     * an Activity reachable.
     */
    private final Context context;
    /** 当前使用的地址（PRIMARY 或 FALLBACK） */
    private String baseUrl = API_BASE_URL_PRIMARY;
    /** 401 未授权回调（在发起请求的线程调用） */
    private volatile Runnable onUnauthorized;

    /**
     * Only the application context is kept; every preference read and write goes through it.
     */
    public SyncClient(Context context) {
        this.context = context.getApplicationContext();
    }

    // ========== 认证 ==========

    public void saveToken(String phone, String token) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // getToken right after this call already sees the new token.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString(PREF_PHONE, phone);
        ed.putString(PREF_TOKEN, token);
        ed.putBoolean(PREF_LOGGED_IN, true);
        ed.apply();
    }

    /**
     * The logged-in flag is set to false rather than removed; isLoggedIn reads false either way.
     */
    public void clearToken() {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.remove(PREF_PHONE);
        ed.remove(PREF_TOKEN);
        ed.putBoolean(PREF_LOGGED_IN, false);
        ed.apply();
    }

    public boolean isLoggedIn() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_LOGGED_IN, false);
    }

    /** 注册 401 回调：任意带 token 的请求返回 401 时，在请求所在线程调用 */
    public void setOnUnauthorized(Runnable r) {
        this.onUnauthorized = r;
    }

    /** 同步接口认证 token；未登录返回空字符串 */
    public String getToken() {
        // The empty default matters: doRequest sends no Authorization header for an empty token,
        // so calls made while logged out go out unauthenticated.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TOKEN, "");
    }

    /** 已登录手机号；未登录返回空字符串 */
    public String getPhone() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PHONE, "");
    }

    /** 注册：成功后保存 token 并返回消息，失败抛 SyncException */
    public String register(String phone) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        // The token argument is null, so no Authorization header is sent, and a 401 here does not
        // clear local login state; it still surfaces as SyncUnauthorizedException without trying
        // the other address.
        JSONObject resp = post("/api/sync/register", body, null);
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "注册失败"));
        }
        saveToken(phone, resp.optString("token"));
        return resp.optString("message");
    }

    /** 登录：成功后保存 token，失败抛 SyncException */
    public String login(String phone, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        body.put("password", password);
        // Same unauthenticated path as register: wrong credentials reported as 401 reach the
        // caller as SyncUnauthorizedException carrying the server's error text.
        JSONObject resp = post("/api/sync/login", body, null);
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "登录失败"));
        }
        saveToken(phone, resp.optString("token"));
        return resp.optString("message");
    }

    /**
     * Purely local: the server is not contacted, and only the stored phone, token and flag are
     * dropped.
     */
    public void logout() {
        clearToken();
    }

    public String changePassword(String oldPassword, String newPassword) throws Exception {
        JSONObject body = new JSONObject();
        body.put("oldPassword", oldPassword);
        body.put("newPassword", newPassword);
        // Sent with the current token, so a 401 here also clears login state and fires the
        // unauthorized callback.
        JSONObject resp = post("/api/sync/change-password", body, getToken());
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "修改密码失败"));
        }
        // On success the local session is dropped, so isLoggedIn becomes false and the user has to
        // log in again with the new password.
        clearToken();
        return resp.optString("message");
    }

    // ========== 股票同步 ==========

    /** 服务端股票数据 + 清空标记 clear_stock */
    public static class SyncStockResult {
        /**
         * Entries are built from the server's "stocks" array; the list is empty, not null, when
         * that array is missing.
         */
        public List<SyncStock> stocks;
        /**
         * Taken from "clear_stock" and 0 when the server omits it.
         */
        public int clearStock;
    }

    /** 拉取服务端股票数据（含 clear_stock） */
    public SyncStockResult getStocks() throws Exception {
        // Requires a stored token; without one the request goes out with no Authorization header.
        JSONObject resp = get("/api/sync/stocks", getToken());
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "获取股票失败"));
        }
        JSONArray arr = resp.optJSONArray("stocks");
        List<SyncStock> list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // A non-object array element gives null from optJSONObject, and fromJson returns
                // an all-default SyncStock for it instead of skipping it.
                list.add(SyncStock.fromJson(arr.optJSONObject(i)));
            }
        }
        SyncStockResult out = new SyncStockResult();
        out.stocks = list;
        out.clearStock = resp.optInt("clear_stock", 0);
        return out;
    }

    /** 清空服务端股票数据，返回服务端的 clear_stock */
    public int clearStock() throws Exception {
        // The body is an empty JSON object, so the request is still a POST with "{}" as its
        // content.
        JSONObject body = new JSONObject();
        JSONObject resp = post("/api/sync/clear_stock", body, getToken());
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "清空股票失败"));
        }
        return resp.optInt("clear_stock", 0);
    }

    /**
     * 上传本地股票数据，返回服务端返回的股票列表
     */
    public List<SyncStock> uploadStocks(List<SyncStock> stocks) throws Exception {
        // Every stock is serialized, including entries flagged deleted, and the server's reply
        // list is returned in place of the input.
        JSONObject body = new JSONObject();
        JSONArray arr = new JSONArray();
        for (SyncStock s : stocks) {
            arr.put(s.toJson());
        }
        body.put("stocks", arr);
        JSONObject resp = post("/api/sync/stocks", body, getToken());
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "上传股票失败"));
        }
        JSONArray result = resp.optJSONArray("stocks");
        List<SyncStock> list = new ArrayList<>();
        if (result != null) {
            for (int i = 0; i < result.length(); i++) {
                list.add(SyncStock.fromJson(result.optJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * The code goes into the path as given, with no encoding, so it must be a plain path segment.
     */
    public void deleteStock(String code) throws Exception {
        JSONObject resp = delete("/api/sync/stocks/" + code, getToken());
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "删除股票失败"));
        }
    }

    // ========== MA 数据同步 ==========

    public List<SyncMaPrice> getMaPrices() throws Exception {
        // Same shape as getStocks: a missing "maPrices" array yields an empty list, and bad
        // elements become default entries.
        JSONObject resp = get("/api/sync/ma-prices", getToken());
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "获取MA数据失败"));
        }
        JSONArray arr = resp.optJSONArray("maPrices");
        List<SyncMaPrice> list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                list.add(SyncMaPrice.fromJson(arr.optJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * Nothing from the reply is returned; success only means the server did not report failure.
     */
    public void uploadMaPrices(List<SyncMaPrice> maPrices) throws Exception {
        JSONObject body = new JSONObject();
        JSONArray arr = new JSONArray();
        for (SyncMaPrice m : maPrices) {
            arr.put(m.toJson());
        }
        body.put("maPrices", arr);
        JSONObject resp = post("/api/sync/ma-prices", body, getToken());
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "上传MA数据失败"));
        }
    }

    // ========== MA 预警设置 ==========

    /**
     * MA预警设置（当前只含预警总开关 ma_alarm_enabled + 更新时间 last_modified）。
     */
    public static class MaAlarmSettings {
        public boolean enabled;
        public long lastModified;
    }

    /** 拉取服务端 MA预警设置；服务端尚无记录时返回 null */
    public MaAlarmSettings getMaAlarmSettings() throws Exception {
        JSONObject resp = get("/api/sync/settings", getToken());
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "获取设置失败"));
        }
        // A missing "settings" object is read as the server having no record yet, hence the null
        // result rather than defaults.
        JSONObject s = resp.optJSONObject("settings");
        if (s == null) return null;
        MaAlarmSettings out = new MaAlarmSettings();
        // A record without "ma_alarm_enabled" counts as enabled, and a missing "last_modified"
        // becomes 0.
        out.enabled = s.optBoolean("ma_alarm_enabled", true);
        out.lastModified = s.optLong("last_modified", 0);
        return out;
    }

    /** 上传MA预警开关，返回服务端返回的值（无返回时用上传值） */
    public MaAlarmSettings uploadMaAlarmSettings(boolean enabled, long lastModifiedMs) throws Exception {
        JSONObject body = new JSONObject();
        body.put("ma_alarm_enabled", enabled);
        body.put("last_modified", lastModifiedMs);
        JSONObject resp = post("/api/sync/settings", body, getToken());
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "上传设置失败"));
        }
        // Each field falls back to the value just uploaded, so the result is never null and echoes
        // the input when the server sends nothing back.
        JSONObject s = resp.optJSONObject("settings");
        MaAlarmSettings out = new MaAlarmSettings();
        if (s != null) {
            out.enabled = s.optBoolean("ma_alarm_enabled", enabled);
            out.lastModified = s.optLong("last_modified", lastModifiedMs);
        } else {
            out.enabled = enabled;
            out.lastModified = lastModifiedMs;
        }
        return out;
    }

    // ========== 报警日志 ==========

    public List<SyncAlarmLog> getAlarmLogs() throws Exception {
        // A missing "alarmLogs" array gives an empty list.
        JSONObject resp = get("/api/sync/alarm-logs", getToken());
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "获取报警日志失败"));
        }
        JSONArray arr = resp.optJSONArray("alarmLogs");
        List<SyncAlarmLog> list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                list.add(SyncAlarmLog.fromJson(arr.optJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * Like uploadMaPrices, the result is only success or an exception.
     */
    public void uploadAlarmLogs(List<SyncAlarmLog> logs) throws Exception {
        JSONObject body = new JSONObject();
        JSONArray arr = new JSONArray();
        for (SyncAlarmLog l : logs) {
            arr.put(l.toJson());
        }
        body.put("alarmLogs", arr);
        JSONObject resp = post("/api/sync/alarm-logs", body, getToken());
        if (!resp.optBoolean("success", false)) {
            throw new SyncException(resp.optString("error", "上传报警日志失败"));
        }
    }

    // ========== HTTP 工具方法 ==========

    private JSONObject get(String path, String token) throws Exception {
        // GET and DELETE pass a null body, so doRequest leaves output off and sends no
        // Content-Type.
        return request("GET", path, null, token);
    }

    private JSONObject post(String path, JSONObject body, String token) throws Exception {
        return request("POST", path, body, token);
    }

    private JSONObject delete(String path, String token) throws Exception {
        return request("DELETE", path, null, token);
    }

    /**
     * A success from any address overwrites baseUrl, so later calls start from whichever address
     * last answered.
     */
    private JSONObject request(String method, String path, JSONObject body, String token) throws Exception {
        // 候选地址：当前 baseUrl 优先，再试其余地址；成功一端后锁定为 baseUrl
        Exception lastErr = null;
        // With baseUrl still primary the order is primary then fallback; otherwise the current
        // baseUrl is tried first, then primary, then fallback.
        String[] candidates = API_BASE_URL_PRIMARY.equals(baseUrl)
                ? new String[]{ API_BASE_URL_PRIMARY, API_BASE_URL_FALLBACK }
                : new String[]{ baseUrl, API_BASE_URL_PRIMARY, API_BASE_URL_FALLBACK };
        for (String u : candidates) {
            try {
                JSONObject r = doRequest(method, u + path, body, token);
                // Reached only after doRequest returned a parsed body, meaning a 2xx reply.
                baseUrl = u;
                return r;
            } catch (SyncUnauthorizedException ue) {
                // 401 不换地址重试，直接交给上层处理
                throw ue;
            } catch (Exception e) {
                lastErr = e;
                Log.w(TAG, "请求失败(" + u + "): " + e.getMessage());
            }
        }
        // With at least one candidate tried, lastErr is set, so the caller sees the error from the
        // last address tried; for example, a 500 from primary and a timeout on fallback surface as
        // the timeout.
        throw (lastErr != null) ? lastErr : new SyncException("网络请求失败");
    }

    private JSONObject doRequest(String method, String urlStr, JSONObject body,
                                  String token) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            // Connect and read limits are 10 s each, so one address can block for about 20 s and a
            // full pass over the candidates for a multiple of that.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Accept", "application/json");
            // Asks the server to close the connection after this exchange instead of keeping it
            // for reuse.
            conn.setRequestProperty("Connection", "close");

            // Null and empty tokens are both treated as "not logged in"; the header is then
            // omitted.
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The body is measured after UTF-8 encoding, so the size limit counts bytes, not
                // characters.
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // 防止过大请求体
                if (data.length > 2 * 1024 * 1024) {
                    // The limit is 2 * 1024 * 1024 = 2,097,152 bytes; this exception is caught in
                    // request like any other failure, so the next address is tried with the same
                    // oversized body.
                    throw new SyncException("数据过大，无法上传");
                }
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                    os.flush();
                }
            }

            // This call sends the request if it has not been sent yet and blocks until the status
            // line arrives.
            int code = conn.getResponseCode();
            // Error bodies come from getErrorStream, which may be null; the null check below then
            // leaves the body empty.
            InputStream is = (code >= 200 && code < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    // Lines are joined with no separator, so line breaks in the reply are dropped
                    // before parsing.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
            }
            String respStr = sb.toString().trim();

            if (code < 200 || code >= 300) {
                // 401：本地 token 已失效，清除本地登录信息并通知重新登录
                if (code == 401 && token != null && !token.isEmpty()) {
                    // Only when a token was sent: the session is cleared before the callback runs,
                    // so the callback sees a logged-out state.
                    clearToken();
                    Log.w(TAG, "HTTP 401：登录态失效，已清除本地登录信息，触发重新登录引导");
                    // Read once into a local so a concurrent setOnUnauthorized cannot swap the
                    // callback between the null check and run().
                    Runnable cb = onUnauthorized;
                    if (cb != null) {
                        try {
                            cb.run();
                        } catch (Exception e) {
                            Log.w(TAG, "401 重新登录回调异常: " + e.getMessage());
                        }
                    }
                }
                // Default message is the status, e.g. "HTTP 500"; a JSON body such as
                // {"error":"x"} replaces it with "x", and unparsable JSON keeps the default.
                String msg = "HTTP " + code;
                if (respStr.startsWith("{")) {
                    try {
                        JSONObject j = new JSONObject(respStr);
                        if (j.has("error")) msg = j.optString("error");
                    } catch (Exception ignored) {}
                }
                // Any 401 becomes SyncUnauthorizedException, with or without a token, which
                // request rethrows instead of trying another address.
                if (code == 401) {
                    throw new SyncUnauthorizedException(msg);
                }
                // 其余 HTTP 错误都视为可换 baseUrl 重试的网络/后端异常
                throw new SyncException(msg);
            }

            // An empty 2xx body becomes an empty object, whose missing "success" then reads as
            // false in the callers.
            return respStr.isEmpty() ? new JSONObject() : new JSONObject(respStr);
        } finally {
            conn.disconnect();
        }
    }

    // ========== 数据类 ==========

    public static class SyncException extends Exception {
        /**
         * Message is either the server's "error" text, the caller's fallback text, or an "HTTP
         * <code>" string.
         */
        public SyncException(String msg) { super(msg); }
    }

    /** 401 未授权异常：本地 token 被作废，必须重新登录后才能同步 */
    public static class SyncUnauthorizedException extends SyncException {
        /**
         * Subclass so request can rethrow 401s while catching every other SyncException for retry;
         * a catch for SyncException also catches this one.
         */
        public SyncUnauthorizedException(String msg) { super(msg); }
    }

    /**
     * One stock row in wire form; field names match the JSON keys written by toJson and read by
     * fromJson.
     */
    public static class SyncStock {
        public String code;
        public String name;
        public float price_h;
        public float price_l;
        public int rise;
        public int drop;
        public int valid;
        public boolean deleted;
        public long last_modified;

        /**
         * JSONObject.put rejects NaN or infinite numbers, so a bad price is logged and the object
         * returned without the remaining fields.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("code", code == null ? "" : code);
                o.put("name", name == null ? "" : name);
                o.put("price_h", price_h);
                o.put("price_l", price_l);
                o.put("rise", rise);
                o.put("drop", drop);
                o.put("valid", valid);
                o.put("deleted", deleted);
                o.put("last_modified", last_modified);
            } catch (Exception e) {
                Log.e(TAG, "SyncStock.toJson error", e);
            }
            return o;
        }

        /**
         * A null input yields an all-default instance rather than null; missing strings read as
         * empty.
         */
        public static SyncStock fromJson(JSONObject o) {
            SyncStock s = new SyncStock();
            if (o == null) return s;
            s.code = o.optString("code");
            s.name = o.optString("name");
            s.price_h = (float) o.optDouble("price_h", 0);
            s.price_l = (float) o.optDouble("price_l", 0);
            s.rise = o.optInt("rise", 0);
            s.drop = o.optInt("drop", 0);
            // A missing "valid" counts as 1 while the other integers default to 0.
            s.valid = o.optInt("valid", 1);
            s.deleted = o.optBoolean("deleted", false);
            s.last_modified = o.optLong("last_modified", 0);
            return s;
        }
    }

    /**
     * One moving-average price for a stock code and period.
     */
    public static class SyncMaPrice {
        public String code;
        public int period;
        public float price;
        public long last_modified;

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("code", code == null ? "" : code);
                o.put("period", period);
                o.put("price", price);
                o.put("last_modified", last_modified);
            } catch (Exception e) {
                Log.e(TAG, "SyncMaPrice.toJson error", e);
            }
            return o;
        }

        /**
         * Missing fields read as empty code and zero period, price and timestamp.
         */
        public static SyncMaPrice fromJson(JSONObject o) {
            SyncMaPrice m = new SyncMaPrice();
            if (o == null) return m;
            m.code = o.optString("code");
            m.period = o.optInt("period", 0);
            m.price = (float) o.optDouble("price", 0);
            m.last_modified = o.optLong("last_modified", 0);
            return m;
        }
    }

    /**
     * One alarm log entry; all fields, including create_time, travel as strings.
     */
    public static class SyncAlarmLog {
        public String id;
        public String type;
        public String content;
        public String code;
        public String create_time;

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id == null ? "" : id);
                // A null type is sent as "alarm", whereas fromJson reads a missing type as an
                // empty string.
                o.put("type", type == null ? "alarm" : type);
                o.put("content", content == null ? "" : content);
                o.put("code", code == null ? "" : code);
                o.put("create_time", create_time == null ? "" : create_time);
            } catch (Exception e) {
                Log.e(TAG, "SyncAlarmLog.toJson error", e);
            }
            return o;
        }

        /**
         * Every missing field becomes an empty string, so the parsed fields are never null, though
         * a null input still returns an instance with null fields.
         */
        public static SyncAlarmLog fromJson(JSONObject o) {
            SyncAlarmLog l = new SyncAlarmLog();
            if (o == null) return l;
            l.id = o.optString("id");
            l.type = o.optString("type");
            l.content = o.optString("content");
            l.code = o.optString("code");
            l.create_time = o.optString("create_time");
            return l;
        }
    }
}
