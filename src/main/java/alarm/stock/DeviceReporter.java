/*
 * Collects device identity fields and posts them as JSON to a device-report endpoint. The post
 * runs on a new background thread, tries the primary server first and goes to the fallback server
 * only if that attempt throws. Each getter returns "unknown" when its value can't be read, so the
 * payload is always built.
 */
package alarm.stock;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 设备信息上报工具类
 * 上报设备信息到服务器
 */
public class DeviceReporter {
    
    private static final String TAG = "DeviceReporter";
    // API地址
    private static final String API_BASE_URL = "https://www.vendor.example:9000";
    /**
     * Built from Constants.server_host when this class is initialized, so the system property must
     * be set before then to take effect.
     */
    private static final String API_BASE_URL_FALLBACK = "https://" + Constants.server_host;
    private static final String API_REPORT_URL = API_BASE_URL + "/api/device/report";
    private static final String API_REPORT_URL_FALLBACK = API_BASE_URL_FALLBACK + "/api/device/report";
    
    /**
     * 获取设备ID（Android ID）
     */
    public static String getDeviceId(Context context) {
        // Any exception while reading the Android ID yields "unknown" rather than failing the
        // report.
        try {
            return android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID
            );
        } catch (Exception e) {
            Log.e(TAG, "获取设备ID失败", e);
            return "unknown";
        }
    }
    
    /**
     * 获取设备厂商
     */
    public static String getManufacturer() {
        // The Build fields are read on each call and replaced by "unknown" when null.
        return android.os.Build.MANUFACTURER != null ? android.os.Build.MANUFACTURER : "unknown";
    }
    
    /**
     * 获取设备型号
     */
    public static String getModel() {
        return android.os.Build.MODEL != null ? android.os.Build.MODEL : "unknown";
    }
    
    /**
     * 获取Android版本
     */
    public static String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE != null ? android.os.Build.VERSION.RELEASE : "unknown";
    }
    
    /**
     * 获取应用版本号
     */
    public static String getAppVersion(Context context) {
        // A missing package or any other lookup error yields "unknown".
        try {
            android.content.pm.PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "获取APP版本失败", e);
            return "unknown";
        }
    }
    
    /**
     * 异步上报设备信息
     * 先尝试主地址，失败后尝试备用地址
     */
    public static void reportAsync(Context context) {
        // Each call starts its own thread, with no guard against concurrent or repeated reports. A
        // non-200 status or an unparsable body throws and triggers the fallback, but a 200 reply
        // with success false is only logged.
        new Thread(() -> {
            // 先尝试主地址
            try {
                report(context, false);
            } catch (Exception e) {
                Log.e(TAG, "设备上报失败（主地址），尝试备用地址", e);
                // 主地址失败，尝试备用地址
                try {
                    report(context, true);
                } catch (Exception ex) {
                    Log.e(TAG, "设备上报失败（备用地址）", ex);
                }
            }
        }).start();
    }
    
    /**
     * 上报设备信息
     */
    private static void report(Context context, boolean useFallback) throws Exception {
        String reportUrl = useFallback ? API_REPORT_URL_FALLBACK : API_REPORT_URL;
        JSONObject data = new JSONObject();
        // deviceInfo combines manufacturer and model, which are also sent as separate fields.
        data.put("deviceId", getDeviceId(context));
        data.put("deviceInfo", getManufacturer() + " " + getModel());
        data.put("appVersion", getAppVersion(context));
        data.put("androidVersion", getAndroidVersion());
        data.put("manufacturer", getManufacturer());
        data.put("model", getModel());
        
        URL url = new URL(reportUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setDoOutput(true);
        // Connect and read are each limited to 10 s; a timeout throws, which sends reportAsync to
        // the fallback.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        
        // 发送数据
        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = data.toString().getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }
        
        // 读取响应
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
            );
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            
            // A non-JSON body makes JSONObject throw, and the exception propagates to reportAsync.
            JSONObject result = new JSONObject(response.toString());
            if (result.optBoolean("success", false)) {
                Log.i(TAG, "设备信息上报成功: " + reportUrl);
            } else {
                Log.w(TAG, "设备信息上报失败: " + result.optString("error"));
            }
        } else {
            // A non-200 status is turned into an exception so that the caller's fallback logic
            // runs.
            throw new Exception("HTTP错误: " + responseCode);
        }
        
        conn.disconnect();
    }
}
