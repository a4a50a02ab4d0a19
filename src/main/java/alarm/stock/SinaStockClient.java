/*
 * Fetches current quotes for a batch of codes in one HTTP request and turns each into a
 * SinaStockInfo. getStockInfo first maps every caller code to its query form with
 * MaDownloader.getQueryCode. fetch then sends all query forms comma-joined and reads the GBK
 * response into a map from query code to the quoted field text. Each caller code's fields go to
 * SinaStockInfo.parse in input order. The class has no instance fields, so the one shared instance
 * can serve every caller.
 */
package alarm.stock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads quotes from Sina's list service: one GET for all codes, answered in GBK with one line
 * var hq_str_&lt;code&gt;="&lt;fields&gt;"; per code.
 */
public class SinaStockClient {
	private static final String QUOTE_URL = "http://hq.sinajs.cn/list=";
	/**
	 * Created eagerly when the class loads; getInstance hands out this same object on every call.
	 */
	private static final SinaStockClient instance = new SinaStockClient();

	public static SinaStockClient getInstance() {
		return instance;
	}

	/** Quotes in the order of codes; a code without a quote throws ParseStockInfoException. */
	public List<SinaStockInfo> getStockInfo(String[] codes) throws IOException, SinaStockInfo.ParseStockInfoException {
		List<SinaStockInfo> result = new ArrayList<SinaStockInfo>();
		// A null or empty array returns an empty list and sends no request.
		if (codes == null || codes.length == 0) return result;
		String[] queryCodes = new String[codes.length];
		// Every code is translated before any request, so one unknown code fails with the caller's
		// spelling and nothing is fetched.
		for (int i = 0; i < codes.length; i++) {
			String q = MaDownloader.getQueryCode(codes[i]);
			if (q == null) throw new SinaStockInfo.ParseStockInfoException(codes[i]);
			queryCodes[i] = q;
		}
		Map<String, String> quotes = fetch(String.join(",", queryCodes));
		for (int i = 0; i < codes.length; i++) {
			// The response is keyed by query code, not caller code; a code listed twice reads the
			// same map entry and yields two equal quotes.
			String fields = quotes.get(queryCodes[i]);
			// A line with an empty quoted value, var hq_str_x="";, is stored as "" by fetch, so an
			// empty value counts as no quote here.
			if (fields == null || fields.length() == 0) throw new SinaStockInfo.ParseStockInfoException(codes[i]);
			result.add(SinaStockInfo.parse(codes[i], queryCodes[i], fields));
		}
		return result;
	}

	private Map<String, String> fetch(String list) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(QUOTE_URL + list).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setRequestProperty("Referer", "https://finance.sina.com.cn/");
		try {
			// getResponseCode sends the request; any status other than 200 becomes an IOException
			// carrying that status.
			if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
			Map<String, String> quotes = new HashMap<String, String>();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "GBK"));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					// For var hq_str_X="a,b"; the key is the text between the prefix and =" (X)
					// and the value lies between =" and the last quote (a,b).
					int eq = line.indexOf("=\"");
					int end = line.lastIndexOf('"');
					// end <= eq + 1 means the only quote after = is the opening one, so a line
					// with no closing quote is skipped and its code later throws in getStockInfo.
					if (!line.startsWith("var hq_str_") || eq < 0 || end <= eq + 1) continue;
					quotes.put(line.substring("var hq_str_".length(), eq), line.substring(eq + 2, end));
				}
			} finally {
				br.close();
			}
			return quotes;
		} finally {
			// Runs after the reader is closed, including when reading or the status check throws.
			conn.disconnect();
		}
	}
}
