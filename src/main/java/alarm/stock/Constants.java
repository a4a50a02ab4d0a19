/*
 * Shared constants for the app: the SQLite table and column names, with CREATE statements for the
 * stock list, MA prices and the MA alarm log. It also holds the database name and version, server
 * and login endpoints, UI and help text, comparison and add result codes, the download paths and a
 * stock count limit. Classes get them by implementing or referencing this interface.
 */
package alarm.stock;

import android.os.Environment;
import android.provider.BaseColumns;

public interface Constants extends BaseColumns{
    public final static String F_CODE = "code";
    public final static String F_NAME = "name";
    public final static String F_PRICE_H = "price_h";
    public final static String F_PRICE_L = "price_l";
    public final static String F_RISE = "rise";
    /**
     * The trailing underscore keeps the column name from clashing with the SQL keyword DROP.
     */
    public final static String F_DROP = "drop_";
    public final static String F_VALID = "valid";
    public final static String TABLE_NAME = "stock_info";
    
    public final static int DB_VERSION= 7;
    public final static String DB_NAME = "alarm.stock.ipdiy";
	/**
	 * The column names are written out literally after the first two, so renaming an F_ constant
	 * also requires editing this SQL. SQLite accepts smallmoney and tinyint through type affinity:
	 * names containing INT get integer affinity, and others get numeric affinity.
	 */
	public final static String TABLE_CREATE =
         "CREATE TABLE stock_info(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
         +F_CODE+" TEXT,"
         +F_NAME+" TEXT NOT NULL, price_h smallmoney, price_l smallmoney, rise tinyint, drop_ tinyint, valid tinyint)";
	
	/** The app's own server (update, feedback, sync, device report); -Dalarm.stock.server moves it */
	public final static String server_host = System.getProperty("alarm.stock.server", "203.0.113.10:9000");
	public final static String url_login = "https://login.example/mysoft/login.jsp?softid=3";
	public final static String url_login2 = "https://login.example:8080/mysoft/login.jsp?softid=3";
	public final static String url_logout = "http://login.example/mysoft/login.jsp?softid=3";
	public final static String time_of_auto_update="11:35:";
	public final static String list_title = "名称      现价    最高价   最低价  涨  跌";
    /**
     * Each code is a distinct power of sixteen, so as bits the codes never overlap.
     */
    public final static int CMP_RESULT_NONE = 0;
    public final static int CMP_RESULT_PRICE_H = 1;
    public final static int CMP_RESULT_PRICE_L = 16;
    public final static int CMP_RESULT_RISE	= 256;
    public final static int CMP_RESULT_DROP = 4096;

    /**
     * Outcomes of adding a stock: either it was added or the code was already present.
     */
    public final static int ADD_RESULT_OK	= 0;
    public final static int ADD_RESULT_EXIST	= 1;
    public final static String free_info = "\n本软件尽最大努力提供准确可靠的信息。"
                        +"但对于使用本软件给您造成经济或精神上的损失，本软件及其作者不负任何法律责任！"
                        +"\n版权所有 示例软件工作室 www.vendor.example";
    public final static String help_info = "        声动金来是一个股价预警软件。您先设置好预警条件，无需盯盘。"
                        +"当股价到达您设置的条件时，软件自动发出提示！"
                        +"\n说明：本软件只提供报警功能，不能买卖股票！";
    public final static String share_info = "我正在用一个股价预警软件，名字叫‘声动金来’，可以对股票设定好价钱，到目标价了就提醒我，挺好用的。特意分享给你试试。可以到这里下载:http://www.vendor.example/download/stockalarm/stockalarm.apk";
    
    /**
     * Resolved once, when the interface is first initialized, from the external storage directory;
     * the download subfolder and installer name build on it.
     */
    public final static String path_install = Environment.getExternalStorageDirectory()+"/stockalarm/";
    public final static String path_install_child = path_install+"download/";
    public final static String install_name = "stock_install.apk";
    
    public final static int max_stock_count=64;

    // MA均线价格表
    public final static String TABLE_MA_PRICE = "ma_price";
    public final static String MA_F_CODE = "code";
    public final static String MA_F_PERIOD = "period";
    public final static String MA_F_PRICE = "price";
    /**
     * Holds one row per code and MA period. No unique constraint is declared, so duplicate pairs
     * are possible at the SQL level.
     */
    public final static String TABLE_MA_CREATE =
        "CREATE TABLE ma_price(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + MA_F_CODE + " TEXT,"
        + MA_F_PERIOD + " INTEGER,"
        + MA_F_PRICE + " REAL)";

    // MA报警日志表
    public final static String TABLE_MA_ALARM_LOG = "ma_alarm_log";
    public final static String MA_ALARM_F_ID = "_id";
    public final static String MA_ALARM_F_CODE = "code";
    public final static String MA_ALARM_F_PERIOD = "period";
    public final static String MA_ALARM_F_TYPE = "type";  // 1=上穿, 2=下穿
    public final static String MA_ALARM_F_MA_PRICE = "ma_price";
    public final static String MA_ALARM_F_NOW_PRICE = "now_price";
    public final static String MA_ALARM_F_DATE = "alarm_date";
    public final static String MA_ALARM_F_TIME = "alarm_time";  // 报警时间戳
    /**
     * Deduplication works on code, period, type and the date text, while alarm_time holds the
     * exact moment.
     */
    public final static String TABLE_MA_ALARM_LOG_CREATE =
        "CREATE TABLE ma_alarm_log(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + MA_ALARM_F_CODE + " TEXT,"
        + MA_ALARM_F_PERIOD + " INTEGER,"
        + MA_ALARM_F_TYPE + " INTEGER,"
        + MA_ALARM_F_MA_PRICE + " REAL,"
        + MA_ALARM_F_NOW_PRICE + " REAL,"
        + MA_ALARM_F_DATE + " TEXT,"
        + MA_ALARM_F_TIME + " INTEGER)";
}
