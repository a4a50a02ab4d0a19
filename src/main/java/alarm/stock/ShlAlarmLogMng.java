/*
 * Wraps StockSQLite calls that record, list and clear alarm rows, such as those recorded by
 * PeakValleyTracker. Each method catches any exception and only logs it, so a failed write or
 * clear is silent to callers and a failed query yields an empty list. Queried rows are copied from
 * the cursor into ShlAlarmLog objects.
 */
package alarm.stock;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 次高点突破/次低点跌破 报警日志管理器
 *
 * 通过StockSQLite读写报警记录。
 */
public class ShlAlarmLogMng {

    private static final String TAG = "ShlAlarmLog";
    private static final int DB_VERSION = 1;

    private StockSQLite db;

    /**
     * A plain row holder whose fields map to columns in getAlarmHistory, except timestamp, which
     * that method never sets and so stays 0.
     */
    public static class ShlAlarmLog {
        public int id;
        public String code;
        public String name;
        public String direction;      // "high" or "low"
        public float price;
        public float amplitude;       // 波动幅度(%)
        public float dayLow;          // 区间最低
        public float dayHigh;         // 区间最高
        public int count;             // 第几次
        public int maxCount;          // 最大次数
        public String dateStr;        // 报警日期 yyyyMMdd
        public long timestamp;        // 报警时间戳

        /**
         * 生成报警显示文本
         */
        public String getDisplayMessage() {
            // Any direction other than "high", including null, gets the low-side text; %% prints a
            // literal percent sign, so an amplitude of 1.5 shows as 1.5%.
            if ("high".equals(direction)) {
                return String.format("次高突破(%.1f%%振幅) 价%.2f [%d/%d] 区间%.2f~%.2f",
                    amplitude, price, count, maxCount, dayLow, dayHigh);
            } else {
                return String.format("次低跌破(%.1f%%振幅) 价%.2f [%d/%d] 区间%.2f~%.2f",
                    amplitude, price, count, maxCount, dayLow, dayHigh);
            }
        }

        public String getDirectionLabel() {
            return "high".equals(direction) ? "次高突破" : "次低跌破";
        }
    }

    public ShlAlarmLogMng(StockSQLite db) {
        this.db = db;
    }

    /**
     * 记录一条次高/次低报警
     */
    public void recordAlarm(String code, String name, String direction,
                            float price, float amplitude,
                            float dayLow, float dayHigh,
                            int count, int maxCount, String date) {
        // Arguments pass straight through. Exceptions are logged, not rethrown, so the caller
        // cannot tell that a write failed.
        try {
            db.recordShlAlarm(code, name, direction, price, amplitude,
                              dayLow, dayHigh, count, maxCount, date);
        } catch (Exception e) {
            Log.e(TAG, "记录报警失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取报警记录，最多limit条
     */
    public List<ShlAlarmLog> getAlarmHistory(int limit) {
        try {
            // Columns are looked up by name with getColumnIndexOrThrow, so a missing column
            // throws; the catch then returns an empty list and discards any rows already read.
            Cursor cursor = db.queryShlAlarmHistory(limit);
            List<ShlAlarmLog> list = new ArrayList<ShlAlarmLog>();
            while (cursor.moveToNext()) {
                ShlAlarmLog log = new ShlAlarmLog();
                log.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                log.code = cursor.getString(cursor.getColumnIndexOrThrow("code"));
                log.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                log.direction = cursor.getString(cursor.getColumnIndexOrThrow("direction"));
                log.price = cursor.getFloat(cursor.getColumnIndexOrThrow("price"));
                log.amplitude = cursor.getFloat(cursor.getColumnIndexOrThrow("amplitude"));
                log.dayLow = cursor.getFloat(cursor.getColumnIndexOrThrow("day_low"));
                log.dayHigh = cursor.getFloat(cursor.getColumnIndexOrThrow("day_high"));
                log.count = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_count"));
                log.maxCount = cursor.getInt(cursor.getColumnIndexOrThrow("max_count"));
                log.dateStr = cursor.getString(cursor.getColumnIndexOrThrow("alarm_date"));
                list.add(log);
            }
            cursor.close();
            return list;
        } catch (Exception e) {
            Log.e(TAG, "查询历史失败: " + e.getMessage(), e);
            return new ArrayList<ShlAlarmLog>();
        }
    }

    /**
     * 清空所有报警记录
     */
    public void clearHistory() {
        // Failures here are only logged.
        try {
            db.clearShlAlarmHistory();
        } catch (Exception e) {
            Log.e(TAG, "清空历史失败: " + e.getMessage(), e);
        }
    }
}
