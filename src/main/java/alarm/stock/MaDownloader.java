/*
 * Fetches daily K-line JSON over HTTP for one stock and turns it into simple moving averages for
 * every period in MaPriceMng.MA_PERIODS. getQueryCode normalizes the code into the prefixed form
 * the endpoint expects. httpGet returns the body of a 200 reply, and parseKlineCloses extracts
 * closing prices in array order. downloadAndCalculateMAs averages the last n closes for each
 * period n and returns an array aligned with MA_PERIODS, leaving -1 wherever data is short or any
 * step fails.
 */
package alarm.stock;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MA 均线下载器
 * 从腾讯 K 线接口获取日 K 线数据并计算多周期均线
 *
 * 接口地址: https://ifzq.gtimg.cn/appstock/app/kline/kline?param=sh600519,day,,,320
 * 返回JSON解析日K线收盘价，计算 MA5/MA10/MA20/MA30/MA60/MA120/MA250
 */
public class MaDownloader {
    /**
     * One client per downloader, reused by every request, so the timeouts set in the constructor
     * apply to all of them.
     */
    private HttpClient mHttpClient = new HttpClient();

    /**
     * Milliseconds: 5 s to connect, and 20 s of socket inactivity while reading.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int SO_TIMEOUT = 20000;
    private static final String KLINE_API_URL =
            "https://ifzq.gtimg.cn/appstock/app/kline/kline?param=%s,day,,,320";

    public MaDownloader() {
        mHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(CONNECTION_TIMEOUT);
        mHttpClient.getHttpConnectionManager().getParams().setSoTimeout(SO_TIMEOUT);
    }

    /**
     * 下载K线数据并计算所有周期MA均线
     *
     * @param code 股票代码（如 sh600519, 600519）
     * @return float[7] 对应 MA5/MA10/MA20/MA30/MA60/MA120/MA250
     *         如果某周期数据不足则为 -1
     */
    public float[] downloadAndCalculateMAs(String code) {
        // Index i always corresponds to MA_PERIODS[i]. The log line below reads indices 0 to 6, so
        // it needs at least seven periods.
        float[] maPrices = new float[MaPriceMng.MA_PERIODS.length];
        // 初始值为 -1（表示数据不足）
        for (int i = 0; i < maPrices.length; i++) {
            maPrices[i] = -1f;
        }

        try {
            // A null code throws here. That, like any network or JSON failure, lands in the catch
            // below and leaves every entry at -1.
            String queryCode = getQueryCode(code);
            if (queryCode == null) {
                return maPrices;
            }

            // 请求日K线数据：最近约320个交易日（约1年多），确保MA250有足够数据
            String url = String.format(KLINE_API_URL, queryCode);
            String response = httpGet(url);

            if (response == null || response.isEmpty()) {
                Log.w("MaDownloader", "Empty response for " + code);
                return maPrices;
            }

            // 解析JSON获取收盘价列表
            List<Float> closePrices = parseKlineCloses(response, queryCode);

            if (closePrices.isEmpty()) {
                Log.w("MaDownloader", "No kline data for " + code);
                return maPrices;
            }

            // 计算各周期均线（取最新日的均线值）
            int len = closePrices.size();
            // The tail of the list is treated as the newest data. With 12 closes and period 10,
            // startIdx is 2, indices 2 to 11 are summed and the sum is divided by 10. Period 20
            // exceeds 12, so its entry stays -1.
            for (int i = 0; i < MaPriceMng.MA_PERIODS.length; i++) {
                int period = MaPriceMng.MA_PERIODS[i];
                if (len >= period) {
                    // 取最近 period 天的收盘价求均值
                    float sum = 0f;
                    int startIdx = len - period;
                    for (int j = startIdx; j < len; j++) {
                        sum += closePrices.get(j);
                    }
                    maPrices[i] = sum / period;
                }
                // 数据不足则保持 -1
            }

            Log.i("MaDownloader", "MAs for " + code + ": " +
                    String.format("MA5=%.2f, MA10=%.2f, MA20=%.2f, MA30=%.2f, MA60=%.2f, MA120=%.2f, MA250=%.2f",
                            maPrices[0], maPrices[1], maPrices[2], maPrices[3],
                            maPrices[4], maPrices[5], maPrices[6]));

        } catch (Exception e) {
            Log.e("MaDownloader", "download MAs failed for " + code + ": " + e.getMessage(), e);
        }

        return maPrices;
    }

    /**
     * 解析腾讯K线JSON数据，提取收盘价列表
     * 收盘价在每条K线数组的索引 2
     */
    private List<Float> parseKlineCloses(String jsonStr, String queryCode) throws Exception {
        List<Float> closes = new ArrayList<>();
        // Malformed JSON throws here and reaches the caller's catch. Missing objects or arrays
        // below return an empty list instead.
        JSONObject json = new JSONObject(jsonStr);
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            return closes;
        }

        // data 中以股票代码为key
        JSONObject stockData = data.optJSONObject(queryCode);
        // Falls back to the first key whose value is an object. JSONObject gives no defined key
        // order, so when data holds several objects the pick is not fixed.
        if (stockData == null) {
            // 尝试遍历所有key
            try {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    stockData = data.optJSONObject(key);
                    if (stockData != null) {
                        break;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        if (stockData == null) {
            return closes;
        }

        // 取日K线数据
        JSONArray dayArray = stockData.optJSONArray("day");
        if (dayArray == null) {
            return closes;
        }

        for (int i = 0; i < dayArray.length(); i++) {
            JSONArray kline = dayArray.optJSONArray(i);
            // Rows with fewer than three fields, or with a blank or non-numeric close, are
            // dropped. The list can therefore be shorter than the day array, and averages run over
            // parsed points only.
            if (kline != null && kline.length() >= 3) {
                // 索引2 = 收盘价
                String closeStr = kline.optString(2);
                if (closeStr != null && !closeStr.isEmpty()) {
                    try {
                        float closePrice = Float.parseFloat(closeStr);
                        closes.add(closePrice);
                    } catch (NumberFormatException e) {
                        // 跳过解析失败的数据点
                    }
                }
            }
        }

        return closes;
    }

    /**
     * HTTP GET 请求
     */
    private String httpGet(String url) {
        HttpMethod httpget = new GetMethod(url);
        httpget.setRequestHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
        httpget.setRequestHeader("Referer", "https://finance.qq.com/");
        InputStream stream = null;
        BufferedReader rd = null;
        try {
            int code = mHttpClient.executeMethod(httpget);
            // Any other status, or an exception, ends in null, which the caller treats like an
            // empty body.
            if (code == 200) {
                stream = httpget.getResponseBodyAsStream();
                rd = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    // Lines are joined without separators, which leaves JSON content intact.
                    sb.append(line);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            Log.e("MaDownloader", "HTTP GET failed: " + e.getMessage(), e);
        } finally {
            if (rd != null) {
                try { rd.close(); } catch (Exception e) { /* ignore */ }
            }
            if (stream != null) {
                try { stream.close(); } catch (Exception e) { /* ignore */ }
            }
            // Runs on every path so the connection goes back to the client's connection manager.
            httpget.releaseConnection();
        }
        return null;
    }

    /**
     * 将股票代码转为腾讯格式
     * 上海: 6开头(股票)、5开头(基金/ETF)、9开头(B股) → shXXXXXX
     * 北交所: 4/8开头 → bjXXXXXX
     * 深圳: 其余6位代码 → szXXXXXX
     * 港股: 5位代码或.hk后缀 → hkXXXXX
     * 已有 sh/sz/hk 前缀直接使用
     */
    static String getQueryCode(String code) {
        // Traced: 600519 gives sh600519, 000001 gives sz000001, 430047 gives bj430047, 00700 gives
        // hk00700, SZ000001 gives sz000001 and 700.HK gives hk00700. Anything unmatched, including
        // a bj-prefixed code, comes back trimmed and lowercased.
        if (code.trim().isEmpty()) {
            return null;
        }
        code = code.trim();

        // 已经有前缀
        String lower = code.toLowerCase();
        if (lower.startsWith("sh") || lower.startsWith("sz") || lower.startsWith("hk")) {
            return lower;
        }

        if (code.matches("\\d+")) {
            if (code.length() == 6) {
                // A股6位代码
                if (code.startsWith("6") || code.startsWith("5") || code.startsWith("9")) {
                    return "sh" + code;
                } else if (code.startsWith("4") || code.startsWith("8")) {
                    return "bj" + code;
                } else {
                    return "sz" + code;
                }
            } else if (code.length() == 5) {
                // 港股5位代码
                return "hk" + code;
            }
        }

        // 检查是否有 .hk 后缀
        if (code.endsWith(".HK") || code.endsWith(".hk")) {
            // Digits are padded to five with leading zeros but never cut, so 123456.hk gives
            // hk123456. More digits than an int holds make parseInt throw.
            String hkCode = code.substring(0, code.length() - 3).trim();
            if (hkCode.matches("\\d+")) {
                // 补齐到5位
                if (hkCode.length() == 5) {
                    return "hk" + hkCode;
                }
                int num = Integer.parseInt(hkCode);
                return "hk" + String.format("%05d", num);
            }
        }

        // 默认原样返回
        return lower;
    }
}
