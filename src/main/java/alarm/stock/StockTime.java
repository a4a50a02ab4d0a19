/*
 * Answers clock questions for the alarms from the device's local time: a day-of-week label,
 * whether now is in an A-share or Hong Kong trading window, which market a code belongs to, and
 * how long until the next session opens. Most checks call getTime, which overwrites the shared
 * static hour, minute, second and dayOfWeek fields that the caller then reads. Window bounds are
 * seconds since midnight and are compared inclusively.
 */
package alarm.stock;

import java.util.Calendar;

public class StockTime {
	static String[] week = { "日", "一", "二", "三", "四", "五", "六" };

	static int hour;
	static int minute;
	static int second;
	static int dayOfWeek;
	
	private static void getTime(){
		Calendar ca = Calendar.getInstance();
		hour = ca.get(Calendar.HOUR_OF_DAY);
		minute = ca.get(Calendar.MINUTE);
		second = ca.get(Calendar.SECOND);
		dayOfWeek = ca.get(Calendar.DAY_OF_WEEK);
		// Calendar numbers Sunday 1 to Saturday 7, so the decrement yields 0-6, indexes week
		// directly and makes Monday-Friday 1-5.
		dayOfWeek--;
	}
	
	public static String GetTime() {
		getTime();
		// Nothing is zero-padded, so Monday 09:05:03 gives 星期一 9:5:3.
		return "星期" + week[dayOfWeek] + " " + hour + ":" + minute + ":" + second;
	}
	
	// 交易时间段（秒数从0点算起），兼容A股与港股
	// A股：09:30-11:30、13:00-15:00
	// 港股：09:30-12:00、13:00-16:00
	private static final int T_A_OPEN     = sec(9, 30, 0);
	private static final int T_A_AM_END   = sec(11, 30, 0);
	private static final int T_HK_AM_END  = sec(12, 0, 0);
	private static final int T_PM_OPEN    = sec(13, 0, 0);
	private static final int T_A_PM_END   = sec(15, 0, 0);
	private static final int T_HK_PM_END  = sec(16, 0, 0);

	/**
	 * 判断当前是否为A股交易时间（不含港股独有时段）。
	 */
	public static boolean IsTradeTime() { return IsTradeTime(false); }

	public static boolean IsTradeTime(boolean includeHk) {
		getTime();
		// 周末不交易（周日=0，周六=6）
		if (dayOfWeek < 1 || dayOfWeek > 5) return false;

		// End seconds are included, so 15:00:00 still counts. With includeHk, 11:45 (42300) passes
		// only the 11:30-12:00 check.
		int cur = GetSecond(hour, minute, second);

		// 09:25-11:30
		if (cur >= sec(9, 25, 0) && cur <= T_A_AM_END) return true;
		// 13:00-15:00
		if (cur >= T_PM_OPEN && cur <= T_A_PM_END) return true;
		// 港股独有的11:30-12:00时段（A股已休市）
		if (includeHk && cur > T_A_AM_END && cur <= T_HK_AM_END) return true;
		// 港股独有的15:00-16:00时段（A股已休市）
		if (includeHk && cur > T_A_PM_END && cur <= T_HK_PM_END) return true;

		return false;
	}

	/** 按单只股票所属市场判断是否处于交易时间 */
	public static boolean IsTradeTimeFor(String code) {
		// A Hong Kong code reads the clock twice, inside IsTradeTime and in GetCurTime, and is
		// true only if both reads fall in a Hong Kong window.
		if (isHkStock(code)) {
			// 港股：仅在港股交易时段内交易
			return IsTradeTime(true) && isHkHour(GetCurTime());
		}
		// A股：仅在A股交易时段内
		return IsTradeTime(false);
	}

	private static boolean isHkHour(int cur) {
		return (cur >= sec(9, 25, 0) && cur <= T_HK_AM_END)
			|| (cur >= T_PM_OPEN && cur <= T_HK_PM_END);
	}

	/**
	 * 判断是否为港股代码：带 hk 前缀或 .hk 后缀，
	 * 或纯数字部分为1-5位（A股代码为6位数字）。
	 */
	public static boolean isHkStock(String code) {
		// For example, 'hk00700' and '0700.HK' match by prefix or suffix, '00700' keeps 5 digits
		// and matches, 'sh600000' keeps 6 and fails, and 'abc' keeps none.
		if (code == null) return false;
		code = code.trim();
		if (code.isEmpty()) return false;
		String lc = code.toLowerCase();
		// 显式前缀/后缀
		if (lc.startsWith("hk") || lc.endsWith(".hk")) return true;
		// 去掉所有非数字字符，只保留数字
		String pure = lc.replaceAll("[^0-9]", "");
		if (pure.isEmpty()) return false;
		int len = pure.length();
		// 港股数字代码通常 1-5 位（如 5/700/939），A股为6位
		return len >= 1 && len <= 5;
	}

	/**
	 * 返回距离下一个交易开始时间（工作日 09:30 或午间 13:00）的毫秒数。
	 * 如果当前就在交易时间内（含港股时段），返回0。
	 */
	public static long millisUntilNextTradeStart() {
		return millisUntilNextTradeStart(IsTradeTime(true));
	}

	/**
	 * 返回距离下一个交易开始时间（工作日 09:30 或午间 13:00）的毫秒数。
	 * 支持传入已判定好的当前交易状态。
	 */
	public static long millisUntilNextTradeStart(boolean inTrade) {
		long now = System.currentTimeMillis();
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(now);

		if (inTrade) return 0L;

		int dow = ca.get(Calendar.DAY_OF_WEEK); // 周日=1...周六=7
		boolean isWeekday = (dow >= Calendar.MONDAY && dow <= Calendar.FRIDAY);
		int cur = GetSecond(ca.get(Calendar.HOUR_OF_DAY), ca.get(Calendar.MINUTE), ca.get(Calendar.SECOND));

		// On a weekday, 08:00 waits until 09:30 today and 12:00 until 13:00. 15:30, or a session
		// time passed with inTrade false, gets the next weekday's 09:30.
		if (isWeekday) {
			// 当天早于开盘
			if (cur < T_A_OPEN) {
				return until(now, T_A_OPEN);
			}
			// 午间休市（11:30-13:00），等到13:00
			if (cur >= T_A_AM_END && cur < T_PM_OPEN) {
				return until(now, T_PM_OPEN);
			}
			// 当天已收盘，等下一个交易日
			return nextWorkdayOpenAt9_30(now) - now;
		} else {
			// 周六日：等下一个工作日9:30
			return nextWorkdayOpenAt9_30(now) - now;
		}
	}

	private static long until(long now, int targetSecondOfDay) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		// Only hour and minute come from the target and seconds are zeroed: 34200 gives 9 and
		// (34200 % 3600) / 60 = 30.
		c.set(Calendar.HOUR_OF_DAY, targetSecondOfDay / 3600);
		c.set(Calendar.MINUTE, (targetSecondOfDay % 3600) / 60);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() - now;
	}

	private static long nextWorkdayOpenAt9_30(long now) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		// Starts at tomorrow and skips weekends: from Friday it steps through Saturday and Sunday
		// to Monday 09:30.
		c.add(Calendar.DAY_OF_YEAR, 1);
		// 如果第二天是周六(7)或周日(1)，继续往后找
		while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
				|| c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
	
	public static boolean isWeekend() {
		getTime();
		return dayOfWeek == 0 || dayOfWeek == 6;
	}
	
	//获取当前时间的秒数    8:35:15 是 30915秒
	static int GetSecond(int h, int m, int s){
		return h * 3600 + m * 60 + s;
	}
	private static int sec(int h, int m, int s) {
		return h * 3600 + m * 60 + s;
	}
	// 获取当前 小时*3600+分钟*60+秒数
	public static int GetCurTime() {
		getTime();
		return hour*3600 + minute*60 + second;
	}	
	
}
