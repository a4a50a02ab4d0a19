package alarm.stock;

/**
 * One quote from Sina's list service. A-shares answer "name,open,close of yesterday,price,
 * high,low,..."; Hong Kong answers "English name,name,open,close of yesterday,high,low,price,...".
 */
public class SinaStockInfo {
	/** The code has no quote: Sina answers an empty string, or too few fields. */
	public static class ParseStockInfoException extends Exception {
		public ParseStockInfoException(String code) {
			super("no quote for " + code);
		}
	}

	private final String code;
	private final String name;
	private final float nowPrice;
	private final float yestodayPrice;

	private SinaStockInfo(String code, String name, float nowPrice, float yestodayPrice) {
		this.code = code;
		this.name = name;
		this.nowPrice = nowPrice;
		this.yestodayPrice = yestodayPrice;
	}

	/**
	 * @param code the code as the caller asked for it
	 * @param queryCode the code in Sina's form; an "hk" prefix selects the Hong Kong field order
	 * @param fields the text between the quotes
	 */
	static SinaStockInfo parse(String code, String queryCode, String fields) throws ParseStockInfoException {
		String[] f = fields.split(",");
		boolean hk = queryCode.startsWith("hk");
		try {
			if (hk && f.length > 6) {
				return new SinaStockInfo(code, f[1], Float.parseFloat(f[6]), Float.parseFloat(f[3]));
			}
			if (!hk && f.length > 3) {
				return new SinaStockInfo(code, f[0], Float.parseFloat(f[3]), Float.parseFloat(f[2]));
			}
		} catch (NumberFormatException e) {
			// falls through to the exception below
		}
		throw new ParseStockInfoException(code);
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public float getNowPrice() {
		return nowPrice;
	}

	public float getYestodayPrice() {
		return yestodayPrice;
	}

	@Override
	public String toString() {
		return name + " 现价:" + String.format("%.2f", nowPrice) + " 昨收:" + String.format("%.2f", yestodayPrice);
	}
}
