/*
 * Fetches live quotes for the stored stock codes and checks them for alarms, returning the first
 * stock that triggers one. There are two entry points. Run as an AsyncTask, doInBackground fetches
 * the quotes off the UI thread and onPostExecute refreshes the list, appends the message, notifies
 * and scrolls. The static checkAndNotify path does its own fetch and only posts a notification; it
 * is held back for a short window after markSyncNewStock. Both paths go through compareAllStocks,
 * which matches quotes to the local list by normalized code and applies the fixed-price,
 * MA-crossing and approach checks in that order.
 */
package alarm.stock;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The progress type is TextView, but progress is never published. The fields hold UI references
 * and managers passed to the constructor, plus the StockMng and codes captured in doInBackground
 * for use in onPostExecute.
 */
class Compare extends AsyncTask<StockMng, TextView, List<SinaStockInfo>> {
    TextView eView = null;
    ListView listview=null;
    String[] codes=null;
    StockMng stockMng=null;
    AlarmActivity act=null;
    MaPriceMng maMng=null;
    MaAlarmLogMng maAlarmLogMng=null;

    /** 同步新数据后的暂缓时间窗口，期间后台检测不报警 */
    private static final long SYNC_ALARM_GATE_MS = 10_000L;
    /**
     * Zero means no sync has been marked. The field is volatile so that a timestamp written on one
     * thread is seen by background checks running on another.
     */
    private static volatile long lastSyncNewStockMs = 0L;

    /** 记录同步新数据的时间，供后台报警门控使用 */
    public static void markSyncNewStock() {
        lastSyncNewStockMs = System.currentTimeMillis();
    }

    /**
     * Returns true only while under 10 s have passed since the last mark. For example, marked at
     * 1000 ms and checked at 9999 ms gives 8999 < 10000, so the alarm is held; checked at 11000 ms
     * gives exactly 10000, so it is released. If the wall clock moves backwards, the difference
     * goes negative and the check keeps holding.
     */
    public static boolean shouldHoldBackgroundAlarm() {
        if (lastSyncNewStockMs <= 0) {
            return false;
        }
        return System.currentTimeMillis() - lastSyncNewStockMs < SYNC_ALARM_GATE_MS;
    }

    // MA名称数组
    private static final String[] MA_NAMES = {"MA5", "MA10", "MA20", "MA30", "MA60", "MA120", "MA250"};

    /**
     * Each construction with a non-null activity installs a fresh SHL log manager into the static
     * PeakValleyTracker. A failure there is only logged, and the task stays usable without it.
     */
    public Compare(AlarmActivity act, TextView eView, ListView listview, MaPriceMng maMng, MaAlarmLogMng maAlarmLogMng) {
        this.eView=eView;
        this.listview=listview;
        this.act=act;
        this.maMng=maMng;
        this.maAlarmLogMng=maAlarmLogMng;
        if (act != null) {
            try {
                StockSQLite stockSQLite = new StockSQLite(act);
                PeakValleyTracker.setShlLogMng(new ShlAlarmLogMng(stockSQLite));
            } catch (Exception e) {
                Log.e("Compare", "Failed to init SHL log mgr", e);
            }
        }
    }

    @Override
    protected List<SinaStockInfo> doInBackground(StockMng... params) {
        try {
            // Stored in a field because onPostExecute hands the same StockMng to compareAllStocks.
            stockMng=params[0];
            if(stockMng==null){
                Log.e("cmp","compare para err");
                return null;
            }
            codes=stockMng.GetCodes();
            SinaStockClient client=SinaStockClient.getInstance();
            return client.getStockInfo(codes);
        } catch (Exception e){
            // Any failure becomes null, which onPostExecute reports as an HTTP timeout.
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<SinaStockInfo> result) {
        try{
            super.onPostExecute(result);
            if(result==null){
                // A null result flags a timeout and skips both the price refresh and the alarm
                // check; any successful result clears the flag.
                AlarmActivity.is_http_timeout=true;
                return;
            }
            AlarmActivity.is_http_timeout=false;
            // Prices are redrawn before alarms are checked, so the list shows the latest quotes
            // whether or not an alarm fires.
            act.ReflashStockPrice(listview, result);
            // 统一的报警检查；返回首只触发标的以便自动定位
            AlarmInfo alarmInfo = compareAllStocks(act, stockMng, result, maMng, maAlarmLogMng);
            // Only a non-empty message is shown, notified and used to scroll the list to the
            // triggering row.
            if(alarmInfo != null && alarmInfo.message.length() > 0)
            {
                eView.append("\n"+alarmInfo.message);
                act.Notification(alarmInfo.message);
                act.scrollToAlarmStock(listview, alarmInfo.stockIndex, alarmInfo.stockCode);
            }
        }catch (Exception e){
            Log.e("onPostExecute", "error: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(TextView... values) {
    }

    /**
     * Passing null codes makes the full overload check every code held by stockMng.
     */
    public static AlarmInfo checkAndNotify(Context ctx, StockMng stockMng, MaPriceMng maMng,
            MaAlarmLogMng maAlarmLogMng) {
        return checkAndNotify(ctx, stockMng, maMng, maAlarmLogMng, null);
    }

    /**
     * 拉取行情并执行报警检查，触发时发出通知。
     * @param codes 要检查的股票代码，为 null 时使用 stockMng 中的全部代码
     * @return 报警信息，无报警返回 null
     */
    public static AlarmInfo checkAndNotify(Context ctx, StockMng stockMng, MaPriceMng maMng,
            MaAlarmLogMng maAlarmLogMng, String[] codes) {
        if (stockMng == null) {
            return null;
        }
        try {
            // Right after new data is synced, the background check returns null so the UI refresh
            // can update prices first.
            if (shouldHoldBackgroundAlarm()) {
                Log.d("Compare", "同步新数据刚到达，暂缓后台报警检查，等待界面刷新价格");
                return null;
            }
            if (codes == null) {
                codes = stockMng.GetCodes();
            }
            if (codes == null || codes.length == 0) {
                return null;
            }
            SinaStockClient client = SinaStockClient.getInstance();
            List<SinaStockInfo> result = client.getStockInfo(codes);
            if (result == null || result.isEmpty()) {
                return null;
            }
            AlarmInfo alarmInfo = compareAllStocks(ctx, stockMng, result, maMng, maAlarmLogMng);
            // Unlike onPostExecute, this path touches no views; it only posts a system
            // notification through AlarmNotifier.
            if (alarmInfo != null && alarmInfo.message != null && alarmInfo.message.length() > 0) {
                AlarmNotifier.notifyAlarm(ctx, alarmInfo.message);
                return alarmInfo;
            }
        } catch (Exception e) {
            Log.e("Compare", "checkAndNotify error: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * 根据股票代码获取股票的 MA 价格数据，并检查是否触发均线报警。
     *
     * @param code 股票代码（与 MaPriceMng 存储格式一致）
     * @param name 股票名称，用于报警文案
     * @param nowPrice 当前价
     * @param yestodayPrice 昨收价
     * @param maMng MA 价格管理器，为 null 或未配置时返回 null
     * @param maAlarmLogMng 报警日志管理，用于当日去重
     * @return 若触发 MA 报警则返回报警文案，否则返回 null
     */
    private static String checkMaAlarm(String code, String name, float nowPrice, float yestodayPrice,
            MaPriceMng maMng, MaAlarmLogMng maAlarmLogMng) {
        if (maMng == null) {
            return null;
        }
        try {
            float[] maPrices = maMng.getMaPrices(code);
            if (maPrices == null) {
                return null;
            }
            // A price below 0.00001 counts as zero, meaning no trade today, so crossings are not
            // evaluated.
            if (nowPrice < 0.00001f) {
                return null; // 停牌无成交，忽略
            }
            // The eight-digit year-month-day string is the per-day key that the alarm log uses to
            // deduplicate.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String todayStr = dateFormat.format(new Date());
            StringBuilder alarmMsg = new StringBuilder();
            // maPrices is read by the same index as MA_PERIODS and MA_NAMES, so all three must
            // line up. A negative MA means no value for that period, and the period is skipped.
            for (int i = 0; i < MaPriceMng.MA_PERIODS.length; i++) {
                float ma = maPrices[i];
                if (ma < 0) {
                    continue;
                }
                int period = MaPriceMng.MA_PERIODS[i];
                String maName = MA_NAMES[i];
                // 上穿：昨收 < MA 且 最新价 >= MA
                boolean crossUp = (yestodayPrice < ma && nowPrice >= ma);
                // 下穿：昨收 > MA 且 最新价 <= MA
                boolean crossDown = (yestodayPrice > ma && nowPrice <= ma);
                if (crossUp) {
                    // Type 1 is an upward cross and 2 a downward one. A cross already logged today
                    // for this code, period and type skips only that period, and the loop goes on
                    // to the others.
                    if (maAlarmLogMng != null && maAlarmLogMng.isAlreadyAlarmedToday(code, period, 1, todayStr)) {
                        continue;
                    }
                    float diff = ((nowPrice - ma) / ma) * 100;
                    if (alarmMsg.length() > 0) alarmMsg.append("; ");
                    alarmMsg.append("上穿" + maName + "(" + String.format("%.2f,%.1f%%", ma, diff) + ")");
                    if (maAlarmLogMng != null) {
                        // The log entry is written as soon as the text is built, so this crossing
                        // won't fire again today even if the caller never delivers the
                        // notification.
                        maAlarmLogMng.recordAlarm(code, name, period, 1, ma, nowPrice, todayStr);
                    }
                } else if (crossDown) {
                    if (maAlarmLogMng != null && maAlarmLogMng.isAlreadyAlarmedToday(code, period, 2, todayStr)) {
                        continue;
                    }
                    float diff = ((ma - nowPrice) / ma) * 100;
                    if (alarmMsg.length() > 0) alarmMsg.append("; ");
                    alarmMsg.append("下穿" + maName + "(" + String.format("%.2f,%.1f%%", ma, diff) + ")");
                    if (maAlarmLogMng != null) {
                        maAlarmLogMng.recordAlarm(code, name, period, 2, ma, nowPrice, todayStr);
                    }
                }
            }
            // Several crossings on one stock come back as a single message joined by "; ".
            if (alarmMsg.length() > 0) {
                return alarmMsg.toString();
            }
        } catch (Exception e) {
            Log.e("compareAllStocks", "MA alarm check failed: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * 执行股票比较和报警检查。
     * 检查顺序：①价格报警 ②均线报警 ③均线趋近下跌报警。
     * @return 报警信息（含触发标的索引），无报警返回 null；调用方可据此自动定位到该股票
     */
    public static AlarmInfo compareAllStocks(Context ctx, StockMng stockMng, List<SinaStockInfo> stockinfo, MaPriceMng maMng, MaAlarmLogMng maAlarmLogMng) {
        try {
            List<StockMng> listStocks = stockMng.getStocks();
            // Called on every pass, before any stock is checked, so the tracker can roll its state
            // over when the day changes.
            PeakValleyTracker.resetForNewDay();

            // Build lookup by normalized stock code to avoid missing due to prefix/format differences (e.g., sh/sz, R_, .hk)
            Map<String, SinaStockInfo> infoByCode = new HashMap<>();
            // Quotes are keyed by normalized code; if two quotes normalize to the same key, the
            // later one wins.
            for (SinaStockInfo si : stockinfo) {
                if (si == null || si.getCode() == null) continue;
                String key = normalizeCodeKey(si.getCode());
                if (key != null) {
                    infoByCode.put(key, si);
                }
            }

            // i is the row's position in the local list, which the caller uses to scroll to the
            // stock.
            for (int i = 0; i < listStocks.size(); i++) {
                StockMng stock = listStocks.get(i);
                // Stocks marked invalid are skipped, as are stocks with no matching quote.
                if (!stock.IsValid()) continue;

                SinaStockInfo infoForStock = infoByCode.get(normalizeCodeKey(stock.GetCode()));
                if (infoForStock == null) continue;

                // 第一步：固定数值价格报警，触发则立即返回（不继续看其他）
                if (stock.Compare(infoForStock.getNowPrice(), infoForStock.getYestodayPrice()) != 0) {
                    String priceMsg = infoForStock.getName() + "-" + stock.GetCmpareResult();
                    return new AlarmInfo(priceMsg, i, stock.GetCode());
                }

                // 第二步：MA 均线报警，触发则立即返回
                if (maMng != null && (ctx == null || SettingsActivity.getMaAlarmEnabled(ctx))) {
                    String maMsg = checkMaAlarm(stock.GetCode(), infoForStock.getName(), infoForStock.getNowPrice(),
                            infoForStock.getYestodayPrice(), maMng, maAlarmLogMng);
                    if (maMsg != null) {
                        String alarmMsg = infoForStock.getName() + "-" + maMsg;
                        return new AlarmInfo(alarmMsg, i, stock.GetCode());
                    }
                }

                // 第三步：均线趋近下跌报警
                String approachMsg = PeakValleyTracker.checkApproachFailure(stock.GetCode(),
                        infoForStock.getName(), infoForStock.getNowPrice());
                if (approachMsg != null) {
                    String alarmMsg = infoForStock.getName() + "-" + approachMsg;
                    return new AlarmInfo(alarmMsg, i, stock.GetCode());
                }
            }

            return null;
        } catch (Exception e) {
            Log.e("compareAllStocks", "error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Normalize stock code for matching between local list (e.g., sh600519) and Sina response (e.g., r_sh600519, 00700.hk).
     */
    private static String normalizeCodeKey(String code) {
        // Traces: "r_sh600519" loses "r_", splits into sh and 600519, and returns "sh600519".
        // "00700.hk" yields digits 00700 with prefix hk and returns "hk00700". A bare "000002" has
        // six digits and no prefix, so it is inferred as "sz000002". Any input that ends with five
        // or fewer digits falls through to the HK branch whatever its prefix, so "700" and
        // "sh1234" become "hk00700" and "hk01234".
        if (code == null) return null;
        String c = code.trim();
        // The full-width dot is turned into an ASCII dot before the suffix split.
        c = c.replace("．", ".");
        if (c.isEmpty()) return null;
        c = c.toLowerCase();

        // Drop Sina realtime prefix r_
        if (c.startsWith("r_")) {
            c = c.substring(2);
        }

        String prefix = "";
        String numPart = c;

        if (c.startsWith("hk") || c.startsWith("sh") || c.startsWith("sz") || c.startsWith("bj")) {
            prefix = c.substring(0, 2);
            numPart = c.substring(2);
        } else if (c.contains(".")) {
            // e.g. 00700.hk, 600519.sh, 000002.sz
            String[] parts = c.split("\\.");
            numPart = parts[0];
            if (parts.length >= 2) {
                String suffix = parts[parts.length - 1];
                if (suffix.equals("hk")) {
                    prefix = "hk";
                }
            }
        }

        // Keep digits (including leading zeros) from the numeric part
        String digits = numPart.replaceAll("\\D+", "");
        if (digits.isEmpty()) return null;

        // A-shares (more than 5 digits, not hk): return market prefix + digits
        if (!prefix.equals("hk") && digits.length() > 5) {
            // If no prefix information, infer from digits
            if (prefix.isEmpty()) {
                // Inference: a leading 6 means sh; a leading 4, 8 or 920 means bj; anything else
                // means sz.
                if (digits.startsWith("6")) {
                    prefix = "sh";
                } else if (digits.startsWith("4") || digits.startsWith("8") || digits.startsWith("920")) {
                    prefix = "bj";
                } else {
                    prefix = "sz";
                }
            }
            return prefix + digits;
        }

        // Hong Kong code: normalize to exactly 5 digits with leading zeros
        // Example: 1, 1398, 700 -> hk00001, hk01398, hk00700
        String paddedDigits;
        if (digits.length() < 5) {
            // Pad with leading zeros to make it 5 digits
            paddedDigits = String.format("%05d", Integer.parseInt(digits));
        } else if (digits.length() > 5) {
            // If longer than 5, take last 5 digits
            paddedDigits = digits.substring(digits.length() - 5);
        } else {
            paddedDigits = digits;
        }
        
        // Always return hk + 5 digits (with leading zeros)
        return "hk" + paddedDigits;
    }
}
