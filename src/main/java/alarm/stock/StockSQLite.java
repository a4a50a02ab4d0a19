/*
 * Keeps the app's SQLite database. onCreate builds five tables on a fresh install: stock_info,
 * ma_price, ma_alarm_log, alarm_log and shl_alarm_log. onUpgrade adds only what an older schema
 * lacks: the three log tables and the ma_alarm_log name column, each step gated on the old
 * version. The other methods open the database through the helper to insert, read or delete rows.
 * clearSyncStocks empties stock_info, ma_price and ma_alarm_log but leaves alarm_log and
 * shl_alarm_log untouched.
 */
package alarm.stock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class StockSQLite extends SQLiteOpenHelper {
	private static final String DB_NAME = "alarm.stock.ipdiy";
	/**
	 * Raising this makes the framework call onUpgrade on existing databases, while a fresh install
	 * runs only onCreate, so every table added in onUpgrade must also be created there.
	 */
	private static final int DB_VERSION = 9;
	private static final String TAG = "StockSQLite";

	public StockSQLite(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE stock_info(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				" code TEXT, name TEXT NOT NULL, price_h REAL, price_l REAL," +
				" rise INTEGER, drop_ INTEGER, valid INTEGER)";
		Log.i(TAG, sql);
		db.execSQL(sql);
		
		// 创建 MA价格表
		sql = "CREATE TABLE IF NOT EXISTS ma_price(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"code TEXT, " +
				"period INTEGER, " +
				"price REAL" +
				")";
		Log.i(TAG, sql);
		db.execSQL(sql);
		
		// 创建 MA提醒记录表
		sql = "CREATE TABLE IF NOT EXISTS ma_alarm_log(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"code TEXT, " +
				"name TEXT, " +
				"period INTEGER, " +
				"type INTEGER, " +
				"ma_price REAL, " +
				"now_price REAL, " +
				"alarm_date TEXT, " +
				"alarm_time INTEGER" +
				")";
		Log.i(TAG, sql);
		db.execSQL(sql);
		
		// 创建 通用提醒记录表
		sql = "CREATE TABLE IF NOT EXISTS alarm_log(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"code TEXT, " +
				"name TEXT, " +
				"message TEXT, " +
				"alarm_type TEXT, " +
				"create_time DATETIME DEFAULT CURRENT_TIMESTAMP" +
				")";
		Log.i(TAG, sql);
		db.execSQL(sql);
		
		// 创建 SHL(上下轨)提醒记录表
		sql = "CREATE TABLE IF NOT EXISTS shl_alarm_log(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"code TEXT, " +
				"name TEXT, " +
				"direction TEXT, " +
				"price REAL, " +
				"amplitude REAL, " +	// 振幅
				"day_low REAL, " +
				"day_high REAL, " +
				"alarm_count INTEGER, " +	// 提醒次数
				"max_count INTEGER, " +		// 最大提醒次数
				"alarm_date TEXT, " +
				"create_time DATETIME DEFAULT CURRENT_TIMESTAMP" +
				")";
		Log.i(TAG, sql);
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are separate ifs, not else-if, so upgrading from 5 runs the version 6, 7, 8
		// and 9 blocks in that order. IF NOT EXISTS lets a step pass if its table is already
		// there.
		Log.i(TAG, "upgrade db from " + oldVersion + " to " + newVersion);
		// 版本6: 创建 ma_alarm_log 表
		if (oldVersion < 6) {
			String sql = "CREATE TABLE IF NOT EXISTS ma_alarm_log(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"code TEXT, " +
					"name TEXT, " +
					"period INTEGER, " +
					"type INTEGER, " +
					"ma_price REAL, " +
					"now_price REAL, " +
					"alarm_date TEXT, " +
					"alarm_time INTEGER" +
					")";
			db.execSQL(sql);
		}
		// 版本7: 创建 alarm_log 表
		if (oldVersion < 7) {
			String sql = "CREATE TABLE IF NOT EXISTS alarm_log(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"code TEXT, " +
					"name TEXT, " +
					"message TEXT, " +
					"alarm_type TEXT, " +
					"create_time DATETIME DEFAULT CURRENT_TIMESTAMP" +
					")";
			db.execSQL(sql);
		}
		// 版本8: 创建 shl_alarm_log 表
		if (oldVersion < 8) {
			String sql = "CREATE TABLE IF NOT EXISTS shl_alarm_log(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"code TEXT, " +
					"name TEXT, " +
					"direction TEXT, " +
					"price REAL, " +
					"amplitude REAL, " +
					"day_low REAL, " +
					"day_high REAL, " +
					"alarm_count INTEGER, " +
					"max_count INTEGER, " +
					"alarm_date TEXT, " +
					"create_time DATETIME DEFAULT CURRENT_TIMESTAMP" +
					")";
			db.execSQL(sql);
		}
		// 版本9: ma_alarm_log 增加 name 列
		if (oldVersion < 9) {
			try {
				// When the column already exists, as it does after the version 6 step above runs
				// in the same upgrade, the ALTER throws and the catch logs and continues.
				// Otherwise existing rows get name ''.
				db.execSQL("ALTER TABLE ma_alarm_log ADD COLUMN name TEXT DEFAULT ''");
			} catch (Exception e) {
				// 列已存在时忽略
				Log.w(TAG, "升级v9: ma_alarm_log.name 列已存在，跳过");
			}
		}
	}
	
	@Override
	public void onConfigure(SQLiteDatabase db) {
		// This runs each time a connection is opened, before onCreate or onUpgrade, so the setting
		// covers every connection the helper returns.
		super.onConfigure(db);
		// 启用外键校验
		db.setForeignKeyConstraintsEnabled(true);
	}

	/**
	 * 记录SHL(上下轨)提醒日志
	 * @param code 股票代码
	 * @param name 股票名称
	 * @param direction 方向
	 * @param price 触发时价格
	 * @param amplitude 振幅
	 * @param dayLow 当日最低
	 * @param dayHigh 当日最高
	 * @param count 第几次提醒
	 * @param maxCount 最大提醒次数
	 * @param alarmDate 日期
	 */
	public void recordShlAlarm(String code, String name, String direction,
			float price, float amplitude, float dayLow, float dayHigh,
			int count, int maxCount, String alarmDate) {
		// The row id or -1 that insert returns is discarded, so a failed insert is silent. _id and
		// create_time are filled by the table, and create_time uses SQLite's CURRENT_TIMESTAMP in
		// UTC.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("code", code);
		cv.put("name", name);
		cv.put("direction", direction);
		cv.put("price", price);
		cv.put("amplitude", amplitude);
		cv.put("day_low", dayLow);
		cv.put("day_high", dayHigh);
		cv.put("alarm_count", count);
		cv.put("max_count", maxCount);
		cv.put("alarm_date", alarmDate);
		db.insert("shl_alarm_log", null, cv);
	}
	
	/**
	 * 查询SHL提醒历史记录
	 * @param limit 最多返回条数
	 */
	public Cursor queryShlAlarmHistory(int limit) {
		// Rows come newest first by the AUTOINCREMENT _id, and limit is bound as text into LIMIT
		// ?. The caller owns the returned Cursor and must close it.
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT _id, code, name, direction, price, amplitude, day_low, day_high, "
			+ "alarm_count, max_count, alarm_date, create_time "
			+ "FROM shl_alarm_log ORDER BY _id DESC LIMIT ?";
		return db.rawQuery(sql, new String[]{String.valueOf(limit)});
	}
	
	/**
	 * 清空SHL提醒历史记录
	 */
	public void clearShlAlarmHistory() {
		SQLiteDatabase db = getWritableDatabase();
		// DELETE does not reset the AUTOINCREMENT counter, so new ids continue above the old
		// maximum.
		db.execSQL("DELETE FROM shl_alarm_log");
	}
	
	/**
	 * 清空所有同步的股票数据（stock_info、ma_price、ma_alarm_log）
	 * <p>注意：逐表执行，单表失败只记录警告</p>
	 */
	public void clearSyncStocks() {
		SQLiteDatabase db = getWritableDatabase();
		// Each DELETE has its own try and there is no transaction. A failure in one table leaves
		// earlier tables already emptied and later ones still attempted, and nothing reaches the
		// caller.
		try { db.execSQL("DELETE FROM stock_info"); }
		catch (Exception e) { Log.w(TAG, "清空 stock_info 失败: " + e.getMessage()); }
		try { db.execSQL("DELETE FROM ma_price"); }
		catch (Exception e) { Log.w(TAG, "清空 ma_price 失败: " + e.getMessage()); }
		try { db.execSQL("DELETE FROM ma_alarm_log"); }
		catch (Exception e) { Log.w(TAG, "清空 ma_alarm_log 失败: " + e.getMessage()); }
	}
}
