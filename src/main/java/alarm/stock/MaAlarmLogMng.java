/*
 * Keeps a per-day log of moving-average alarms in the ma_alarm_log table. A caller can check
 * whether an alarm for a code, period and type already fired on a date before recording a new one.
 * Dates are matched and compared as strings, so equality needs the same format on both calls, and
 * cleanOldLogs needs a format whose text order follows date order. Every method logs database
 * errors instead of throwing them.
 */
package alarm.stock;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * 均线预警记录管理 (ma_alarm_log 表)
 */
public class MaAlarmLogMng {
    private StockSQLite m_sqlite;

    public MaAlarmLogMng(StockSQLite sqlite) {
        m_sqlite = sqlite;
    }

    /**
     * 检查某股票某均线周期某类型今日是否已预警
     */
    public boolean isAlreadyAlarmedToday(String code, int maPeriod, int type, String dateStr) {
        SQLiteDatabase db = m_sqlite.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("ma_alarm_log", new String[]{"_id"},
                    "code=? AND period=? AND type=? AND alarm_date=?",
                    new String[]{code, String.valueOf(maPeriod), String.valueOf(type), dateStr},
                    null, null, null);
            // True when at least one matching row exists, so duplicate rows make no difference.
            return cursor.moveToFirst();
        } catch (Exception e) {
            Log.e("MaAlarmLogMng", "isAlreadyAlarmedToday error: " + e.getMessage(), e);
            // On error the answer is false, so a caller deduplicating on it would treat the alarm
            // as not yet sent.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 记录一次均线预警
     */
    public void recordAlarm(String code, String name, int maPeriod, int type, 
                             float maPrice, float nowPrice, String dateStr) {
        SQLiteDatabase db = m_sqlite.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("code", code);
            values.put("name", name != null ? name : "");
            values.put("period", maPeriod);
            values.put("type", type);
            values.put("ma_price", maPrice);
            values.put("now_price", nowPrice);
            values.put("alarm_date", dateStr);
            // Epoch milliseconds for when the row was written. Matching uses alarm_date only.
            values.put("alarm_time", System.currentTimeMillis());
            db.insert("ma_alarm_log", null, values);
        } catch (Exception e) {
            Log.e("MaAlarmLogMng", "recordAlarm error: " + e.getMessage(), e);
        }
    }

    /**
     * 清理指定日期之前的旧日志
     */
    public void cleanOldLogs(String beforeDateStr) {
        SQLiteDatabase db = m_sqlite.getWritableDatabase();
        try {
            int deleted = db.delete("ma_alarm_log", "alarm_date<?", new String[]{beforeDateStr});
            if (deleted > 0) {
                Log.i("MaAlarmLogMng", "清理了 " + deleted + " 条旧报警日志");
            }
        } catch (Exception e) {
            Log.e("MaAlarmLogMng", "cleanOldLogs error: " + e.getMessage(), e);
        }
    }
}
