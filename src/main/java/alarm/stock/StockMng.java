/*
 * Holds one stock's alert settings (code, name, high and low price, rise and drop percent, valid
 * flag) and also serves as the access layer for the stock_info table. Rows are loaded into these
 * fields by Get or into new instances by getStocks, edited with Set or Enable, and written back by
 * Add (insert only when the code is absent) or Update (matched by code); Delete and GetCodes work
 * on the table directly. Compare tests a live price against the loaded thresholds and appends a
 * readable reason to a string that GetCmpareResult returns.
 */
package alarm.stock;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StockMng {
	public static class ExceptionAddStock extends Exception {
		public ExceptionAddStock() {
			super("stock already exist!");
		}
	}
	public static class ExceptionStockNoExist extends Exception {
		public ExceptionStockNoExist() {
			super("stock is not exist!");
		}
	};
	
	private StockSQLite m_sqlite;
	private String m_code; //股票编码
	private String m_name;
	private float m_price_h; //高于该价格告警
	private float m_price_l; //低于该价格告警
	private int m_rise; //涨幅百分比，大于0时生效
	/**
	 * Fall in percent that triggers an alert, active only when above 0.
	 */
	private int m_drop;
	private boolean m_valid;
	/**
	 * Compare appends to this string and only the constructor empties it, so repeated Compare
	 * calls on one instance keep adding text.
	 */
	private String cmp_result;

    /**
     * Every cursor read depends on this order: 1 code, 2 name, 3 price_h, 4 price_l, 5 rise, 6
     * drop_, 7 valid; reordering the array breaks those indexes.
     */
    private static String[] FROM = { "_id", "code", "name",
            "price_h", "price_l", "rise",
            "drop_", "valid" };
    private static String ORDER_BY = "_id";

	String GetCode() {
		return m_code;
	}
	String GetName() {
		return m_name;
	}
	Float GetHigh() {
		return m_price_h;
	}
	Float GetLow() {
		return m_price_l;
	}
	int GetRise() {
		return  m_rise;
	}
	int GetDrop() {
		return  m_drop;
	}
	boolean IsValid() {
		return m_valid;
	}

	StockMng(StockSQLite sqlite) {
		m_sqlite = sqlite;
		cmp_result = "";
	}

	private void AddToSqlite() throws ExceptionAddStock{
    	//无重复则加入sqlite
		Cursor cursor = this.getItem(m_code);
		if(cursor.moveToNext()) {
			cursor.close();
			throw new ExceptionAddStock();
		}
    	this.addItem(m_code, m_name, m_price_h, m_price_l, m_rise, m_drop, m_valid);
		cursor.close();
	}
	
	public void Set(String code, String name, float high, float low, int rise, int drop, boolean valid) {
    	m_code = code; m_name = name; m_price_h = high; m_price_l = low; m_rise = rise; m_drop = drop; m_valid = valid;
	}
	public void Add() throws ExceptionAddStock, SinaStockInfo.ParseStockInfoException{
		AddToSqlite();
	}

    public int Compare(float price_cur, float price_yesterday) {
		// A price at or near zero counts as no quote and returns CMP_RESULT_NONE before cmp_result
		// is touched.
		if(price_cur < 0.0000001) return Constants.CMP_RESULT_NONE;
    	int result = Constants.CMP_RESULT_NONE;
    	// A threshold of 0 or less is off. Example: high 10 and price 10.5 set CMP_RESULT_PRICE_H
    	// and the text becomes "现价:10.5高于设定值:10.0".
    	if(price_cur > m_price_h && m_price_h > 0.0f) {
			result |= Constants.CMP_RESULT_PRICE_H;
			cmp_result += "高于设定值:"+m_price_h;
    	}
    	if(price_cur < m_price_l && m_price_l > 0.0f) {
    		result |= Constants.CMP_RESULT_PRICE_L;
			cmp_result += "低于设定值:"+m_price_l;
    	}
    	// The price prefix is added only for a high or low hit, so a rise-only or drop-only result
    	// carries no price.
    	if (result != 0) {
			cmp_result = "现价:"+price_cur+cmp_result;
		}
    	// The percentage is compared without division: with yesterday 10 and rise 5 it needs (cur
    	// − 10) × 100 > 50, so 10.5 does not trigger but 10.6 does.
    	if((price_cur - price_yesterday) * 100 > m_rise * price_yesterday && m_rise > 0) {
    		result |= Constants.CMP_RESULT_RISE;
			cmp_result += "涨幅大于:"+m_rise+"%";
    	}
    	if((price_yesterday - price_cur) * 100 > m_drop * price_yesterday && m_drop > 0) {
    		result |= Constants.CMP_RESULT_DROP;
			cmp_result += "跌幅大于:"+m_drop+"%";
    	}
    	return result;
	}

	public String GetCmpareResult() {
    	return cmp_result;
	}

	public List<StockMng> getStocks() {
    	// Constants.max_stock_count only sets the starting capacity; more rows still fit.
    	List<StockMng> list = new ArrayList<StockMng>(Constants.max_stock_count);
		Cursor cursor = getItems();
		while(cursor.moveToNext()) {
			StockMng stock = new StockMng(m_sqlite);
			String code = cursor.getString(1);
			String name = cursor.getString(2);
			float price_h = cursor.getFloat(3);
			float price_l = cursor.getFloat(4);
			int rise	  = cursor.getInt(5);
			int drop	  = cursor.getInt(6);
			// Every row is returned, invalid ones too, each as a new instance on the same
			// StockSQLite.
			boolean valid = cursor.getInt(7) > 0 ? true : false;
			stock.Set(code, name, price_h, price_l, rise, drop, valid);
			list.add(stock);
		}
		cursor.close();
    	return list;
	}

    public String[] GetCodes() {
        Cursor cursor = getItems();
        // Example: 5 rows with 3 valid fill indexes 0–2, then copyOf trims the array to length 3;
        // an empty table gives a zero-length array.
        String[] codes = new String[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            boolean valid = cursor.getInt(7) > 0 ? true : false;
            if (valid) {
                codes[index++] = cursor.getString(1);
            }
        }
        cursor.close();
        // 只返回有效的代码，不留空位
        return index == codes.length ? codes : Arrays.copyOf(codes, index);
    }
	
	private Cursor getItems() {
		SQLiteDatabase db = m_sqlite.getReadableDatabase();
        return db.query("stock_info", FROM, null, null, null, null, ORDER_BY);
	}
	
	private Cursor getItem(String code) {
		SQLiteDatabase db = m_sqlite.getReadableDatabase();
        String[] codes = {code};
        return db.query("stock_info", FROM, "code=?", codes, null, null, ORDER_BY);
	}
	
	private void addItem(String code, String name, float price_h, float price_l, int rise, int drop, boolean isvalid) {
		SQLiteDatabase db = m_sqlite.getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("name", name);
        values.put("price_h", price_h);
        values.put("price_l", price_l);
        values.put("rise", rise);
        values.put("drop_", drop);
        values.put("valid", isvalid);
        db.insert("stock_info", null, values);
    }
	
    public String getItemsString() {
    	Cursor cursor = getItems();

        StringBuilder builder = new StringBuilder("Saved items:\n");
        // Each data line starts with _id, which the title row does not list.
        String title = "|代码|名称|高于|低于|涨幅|跌幅|有效|";
        builder.append(title+"\n");
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            String code = cursor.getString(1);
            String name = cursor.getString(2);
            float price_h = cursor.getFloat(3);
            float price_l = cursor.getFloat(4);
            int rise = cursor.getInt(5);
            int drop = cursor.getInt(6);
            int isvalid = cursor.getInt(7);
            builder.append(id).append(": ");
            builder.append(code).append(": ");
            builder.append(name).append(": ");
            builder.append(price_h).append(": ");
            builder.append(price_l).append(": ");
            builder.append(rise).append(": ");
            builder.append(drop).append(": ");
            builder.append(isvalid).append("\n");
        }
		cursor.close();
        return builder.toString();
    }

    public void Get(String code) throws ExceptionStockNoExist {
    	Cursor cursor = getItems();
    	// Scans every row in Java instead of querying by code; when nothing matches, the method
    	// ends in ExceptionStockNoExist.
    	while (cursor.moveToNext()) {
			if(code.equals(cursor.getString(1))) {//找到
				String name = cursor.getString(2);
				float price_h = cursor.getFloat(3);
				float price_l = cursor.getFloat(4);
				int rise = cursor.getInt(5);
				int drop = cursor.getInt(6);
				boolean valid = cursor.getInt(7) > 0 ? true : false;
				this.Set(code, name, price_h, price_l, rise, drop, valid);
				cursor.close();
				return;
			}
    	}
		cursor.close();
		throw new ExceptionStockNoExist();
    }
    /**
     * Writes all fields to the row whose code equals m_code; if no such row exists, nothing is
     * inserted, so new stocks must go through Add.
     */
    public void Update() {
		SQLiteDatabase db = m_sqlite.getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put("code", m_code);
        values.put("name", m_name);
        values.put("price_h", m_price_h);
        values.put("price_l", m_price_l);
        values.put("rise", m_rise);
        values.put("drop_", m_drop);
        values.put("valid", m_valid);
        db.update("stock_info", values, "code=?", new String[]{m_code});
    }
    public void Delete(String code) {
		SQLiteDatabase db = m_sqlite.getWritableDatabase();
        db.delete("stock_info", "code=?", new String[]{code});
    }
    /**
     * Only the field changes; the table changes after Update.
     */
    public void Enable(boolean isvalid) {
    	m_valid = isvalid;
    }
}
