/*
 * Exercises adding, updating and looking up stocks through the main screen's form. submit() fills
 * the five fields, clicks submit and waits until the button is enabled again. info(), row() and
 * stored() read back the info text, one list adapter row as a map, and the stored StockMng. Quotes
 * exist only for 600519 and 00700 (plus 510300 in its own test), so 600000 stands for an unknown
 * code.
 */
package alarm.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding, changing and looking up a stock, with quotes from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuotesTest {
    private AlarmActivity a;

    @Before
    public void start() {
        StandIn.tradingTime(false);
        StandIn.price("sh600519", "贵州茅台", 1500, 1490);
        StandIn.price("hk00700", "腾讯控股", 400, 410);
        a = StandIn.launch();
    }

    static void submit(AlarmActivity a, String code, String high, String low, String rise, String drop) {
        ((EditText) a.findViewById(R.id.edit_stock_code)).setText(code);
        ((EditText) a.findViewById(R.id.edit_price_h)).setText(high);
        ((EditText) a.findViewById(R.id.edit_price_l)).setText(low);
        ((EditText) a.findViewById(R.id.edit_rise)).setText(rise);
        ((EditText) a.findViewById(R.id.edit_drop)).setText(drop);
        Button b = a.findViewById(R.id.btn_submit);
        b.performClick();
        // The test relies on the button being disabled while a submit runs; it is enabled again
        // once the submit is done.
        StandIn.until("the submit to finish", b::isEnabled);
    }

    static String info(AlarmActivity a) {
        return ((TextView) a.findViewById(R.id.edit_stock_info)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> row(AlarmActivity a, int i) {
        // Each adapter item is a map with keys such as "name", "price" and "chg".
        return (Map<String, Object>) ((ListView) a.findViewById(R.id.ListView01)).getAdapter().getItem(i);
    }

    static StockMng stored(AlarmActivity a, String code) {
        StockMng m = new StockMng(a.mySqlite);
        try {
            // Get fills m with the stored values or throws ExceptionStockNoExist; the filled m is
            // what the callers read the limits from.
            m.Get(code);
        } catch (StockMng.ExceptionStockNoExist e) {
            fail(code + " is not stored");
        }
        return m;
    }

    @Test
    public void addStockListsItWithNameAndPriceAndEmptyFieldsCountZero() {
        // The empty low and drop fields must be stored as 0.
        submit(a, "600519", "1600", "", "5", "");
        Map<String, Object> row = row(a, 0);
        assertEquals("贵州茅台", row.get("name"));
        assertEquals("1500.00", row.get("price"));
        StockMng m = stored(a, "600519");
        assertEquals(1600f, m.GetHigh(), 0.001);
        assertEquals(0f, m.GetLow(), 0.001);
        assertEquals(5, m.GetRise());
        assertEquals(0, m.GetDrop());
    }

    @Test
    public void hongKongQuoteUsesItsOwnFieldOrder() {
        submit(a, "00700", "", "", "", "");
        Map<String, Object> row = row(a, 0);
        assertEquals("腾讯控股", row.get("name"));
        assertEquals("400.00", row.get("price"));
        // -2.4 comes from 400 against 410: (400 − 410) / 410 ≈ -2.44%. Those two prices sit in the
        // Hong Kong field positions.
        assertEquals("-2.4", row.get("chg"));
    }

    @Test
    public void shanghaiFundIsQuotedFromShanghai() {
        // The 沪深300ETF name exists only under sh510300, so the name assert shows 510300 was quoted
        // from Shanghai.
        StandIn.price("sh510300", "沪深300ETF", 4.5, 4.4);
        submit(a, "510300", "", "", "", "");
        assertEquals("沪深300ETF", row(a, 0).get("name"));
    }

    @Test
    public void unknownCodeOrUnreadableNumberSaysSoAndAddsNothing() {
        submit(a, "600000", "10", "", "", "");
        assertEquals("股票代码不存在600000", info(a));
        // "." cannot be read as a number, so nothing is stored even though 600519 has a quote.
        submit(a, "600519", ".", "", "2.5", "");
        assertEquals("输入的数字格式不正确", info(a));
        // Neither failed submission may have stored anything.
        assertEquals(0, new StockMng(a.mySqlite).getStocks().size());
    }

    @Test
    public void sameButtonChangesStoredStock() {
        submit(a, "600519", "1600", "1400", "5", "3");
        // The same code submitted again must replace the values rather than add a second row.
        submit(a, "600519", "1700", "1300", "6", "4");
        assertEquals(1, new StockMng(a.mySqlite).getStocks().size());
        StockMng m = stored(a, "600519");
        assertEquals(1700f, m.GetHigh(), 0.001);
        assertEquals(1300f, m.GetLow(), 0.001);
        assertEquals(4, m.GetDrop());
    }

    @Test
    public void leavingCodeFieldShowsQuoteStoredLimitsAndUpdateLabel() {
        submit(a, "600519", "1600", "1400", "5", "3");
        EditText code = a.findViewById(R.id.edit_stock_code);
        ((EditText) a.findViewById(R.id.edit_price_h)).setText("");
        code.setText("600519");
        // Calls the focus listener directly, as if the user had left the code field.
        code.getOnFocusChangeListener().onFocusChange(code, false);
        Button b = a.findViewById(R.id.btn_submit);
        // A stored code turns the submit label to "更新预警" and refills the cleared high field with
        // the stored 1600, formatted to two decimals.
        StandIn.until("the lookup", () -> b.getText().toString().equals("更新预警"));
        assertTrue(info(a), info(a).contains("贵州茅台 现价:1500.00"));
        assertEquals(String.format("%.2f", 1600f), ((EditText) a.findViewById(R.id.edit_price_h)).getText().toString());

        code.setText("00700");
        code.getOnFocusChangeListener().onFocusChange(code, false);
        // An unstored code with a quote turns the label to "添加预警" and leaves the high field empty.
        StandIn.until("the lookup of an unstored code", () -> b.getText().toString().equals("添加预警"));
        assertTrue(info(a), info(a).contains("腾讯控股 现价:400.00"));
        assertEquals("", ((EditText) a.findViewById(R.id.edit_price_h)).getText().toString());

        code.setText("600000");
        code.getOnFocusChangeListener().onFocusChange(code, false);
        // A code without a quote shows the not-found message instead.
        StandIn.until("the unknown code", () -> info(a).contains("股票代码不存在600000"));
    }
}
