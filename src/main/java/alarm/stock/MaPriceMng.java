/*
 * Stores moving-average prices in the ma_price table as one row per code and period. It reads them
 * back as float arrays whose index i matches MA_PERIODS[i], the same order MaDownloader uses, with
 * -1 for any period that has no row. Reordering or resizing MA_PERIODS changes what every such
 * array means. saveMaPrices replaces all rows for a code and drops negative entries, so the -1
 * markers never reach the table. Errors are logged, not thrown, and readers return whatever they
 * collected.
 */
package alarm.stock;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

/**
 * 均线价格管理 (ma_price 表)
 */
public class MaPriceMng {

    // 均线周期常量数组
    public static final int[] MA_PERIODS = {5, 10, 20, 30, 60, 120, 250};

    private StockSQLite m_sqlite;

    public MaPriceMng(StockSQLite sqlite) {
        m_sqlite = sqlite;
    }

    /**
     * 获取所有股票的所有均线价格
     * @return Map: key=code, value=float[7] 对应 MA_PERIODS 顺序
     */
    public HashMap<String, float[]> getAllMaPrices() {
        // An array is created on the first row seen for each code, so a code with no rows is
        // absent from the map rather than mapped to all -1.
        HashMap<String, float[]> result = new HashMap<>();
        SQLiteDatabase db = m_sqlite.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("ma_price", new String[]{"code", "period", "price"},
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                String code = cursor.getString(0);
                int period = cursor.getInt(1);
                float price = cursor.getFloat(2);

                float[] prices = result.get(code);
                if (prices == null) {
                    prices = new float[MA_PERIODS.length];
                    // 初始化为 -1（表示无数据）
                    for (int i = 0; i < prices.length; i++) {
                        prices[i] = -1f;
                    }
                    result.put(code, prices);
                }

                // 根据 period 找到索引
                for (int i = 0; i < MA_PERIODS.length; i++) {
                    // A period not listed in MA_PERIODS is ignored. If two rows share a code and
                    // period, the one read later wins.
                    if (MA_PERIODS[i] == period) {
                        prices[i] = price;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // After an error partway through, the map holds only the rows read so far.
            Log.e("MaPriceMng", "getAllMaPrices error: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 获取单只股票的所有均线价格
     * @param code 股票代码
     * @return float[7] 对应 MA_PERIODS 顺序，未查到的为 -1
     */
    public float[] getMaPrices(String code) {
        float[] prices = new float[MA_PERIODS.length];
        for (int i = 0; i < prices.length; i++) {
            prices[i] = -1f;
        }

        SQLiteDatabase db = m_sqlite.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("ma_price", new String[]{"period", "price"},
                    "code=?", new String[]{code},
                    null, null, null);
            while (cursor.moveToNext()) {
                int period = cursor.getInt(0);
                float price = cursor.getFloat(1);
                for (int i = 0; i < MA_PERIODS.length; i++) {
                    if (MA_PERIODS[i] == period) {
                        prices[i] = price;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MaPriceMng", "getMaPrices error: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return prices;
    }

    /**
     * 保存某只股票的所有均线数据（先删后插）
     * @param code 股票代码
     * @param maPrices 与 MA_PERIODS 对应的均线价格数组
     */
    public void saveMaPrices(String code, float[] maPrices) {
        SQLiteDatabase db = m_sqlite.getWritableDatabase();
        // Old rows are deleted first, so a code saved with all -1 from a failed download ends with
        // no rows and then reads back as all -1.
        try {
            // 先删除旧数据
            db.delete("ma_price", "code=?", new String[]{code});

            // 批量插入新数据
            for (int i = 0; i < MA_PERIODS.length && i < maPrices.length; i++) {
                // The loop stops at the shorter of the two lengths, so a short array saves only
                // its leading periods and any entries beyond MA_PERIODS are ignored.
                if (maPrices[i] < 0) {
                    // 负值表示数据不足，跳过不存
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("code", code);
                values.put("period", MA_PERIODS[i]);
                values.put("price", maPrices[i]);
                db.insert("ma_price", null, values);
            }
        } catch (Exception e) {
            Log.e("MaPriceMng", "saveMaPrices error: " + e.getMessage(), e);
        }
    }

    /**
     * 删除某只股票的所有均线数据
     */
    public void deleteMaPrices(String code) {
        SQLiteDatabase db = m_sqlite.getWritableDatabase();
        try {
            // A code with no rows deletes nothing and raises no error.
            db.delete("ma_price", "code=?", new String[]{code});
        } catch (Exception e) {
            Log.e("MaPriceMng", "deleteMaPrices error: " + e.getMessage(), e);
        }
    }
}
