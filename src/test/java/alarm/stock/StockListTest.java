package alarm.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stock list: sorting by the headers, selecting a row, and its long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class StockListTest {
    private AlarmActivity a;
    private ListView list;

    @Before
    public void start() {
        // A weekday at 20:00, outside trading time; the wait below shows the prices are still
        // fetched.
        StandIn.tradingTime(false);
        // The changes: 600519 is 1500 against 1490 (+0.67%), 000002 is 10 against 11 (−9.09%),
        // 601318 is 50 against 48 (+4.17%).
        StandIn.price("sh600519", "贵州茅台", 1500, 1490);
        StandIn.price("sz000002", "万科A", 10, 11);
        StandIn.price("sh601318", "中国平安", 50, 48);
        StandIn.store("600519", "贵州茅台", 1600, 1400, 5, 3, true);
        StandIn.store("000002", "万科A", 12, 9, 0, 0, true);
        StandIn.store("601318", "中国平安", 55, 45, 0, 0, true);
        a = StandIn.launch();
        list = a.findViewById(R.id.ListView01);
        StandIn.until("the prices", () -> {
            StandIn.run(200);
            // Rows start in the order stored, so a price in row 2 means the last stock is priced
            // too.
            return "50.00".equals(QuotesTest.row(a, 2).get("price"));
        });
    }

    private String codes() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(QuotesTest.row(a, i).get("code")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void priceHeaderCyclesDescendingAscendingOff() {
        TextView header = a.findViewById(R.id.header_sort_price);
        header.performClick();
        assertEquals("现价 ↓", header.getText().toString());
        assertEquals("600519 601318 000002", codes());
        ((android.view.View) header.getParent()).performClick();
        assertEquals("现价 ↑", header.getText().toString());
        assertEquals("000002 601318 600519", codes());
        header.performClick();
        // A third click turns sorting off; only the header text is checked here.
        assertEquals("现价", header.getText().toString());

        TextView chg = a.findViewById(R.id.header_sort_chg);
        chg.performClick();
        // Sorting by change, descending: +4.17%, +0.67%, −9.09%.
        assertEquals("601318 600519 000002", codes());
    }

    @Test
    public void rowTapFillsTheEditor() {
        // Unsorted, position 1 is 000002, whose stored high of 12 is shown with two decimals in
        // the default locale.
        list.performItemClick(null, 1, 1);
        assertEquals("000002", ((EditText) a.findViewById(R.id.edit_stock_code)).getText().toString());
        assertEquals(String.format("%.2f", 12f), ((EditText) a.findViewById(R.id.edit_price_h)).getText().toString());
        assertEquals("更新预警", ((Button) a.findViewById(R.id.btn_submit)).getText().toString());
    }

    /** Chooses an item of a row's long-press menu: 0 deletes, 1 pauses or activates. */
    static void menu(AlarmActivity a, int itemId, int position) {
        // Both position and id are the row position; the view is null because the handler only
        // needs the position.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        // Any method but getItemId and getMenuInfo answers null, so a call to another method with
        // a primitive return type would throw NullPointerException on unboxing.
        MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (p, m, args) -> m.getName().equals("getItemId") ? itemId
                        : m.getName().equals("getMenuInfo") ? info : null);
        a.onContextItemSelected(item);
    }

    private void menu(int itemId, int position) {
        menu(a, itemId, position);
    }

    @Test
    public void longPressDeleteRemovesRowAndStoredStock() {
        // Position 1 is 000002; it leaves both the list and the database.
        menu(0, 1);
        assertEquals("600519 601318", codes());
        StockMng m = new StockMng(a.mySqlite);
        assertEquals(2, m.getStocks().size());
        assertFalse(String.join(",", m.GetCodes()).contains("000002"));
    }

    @Test
    public void longPressPausesAndActivatesTheAlarm() {
        menu(1, 0);
        assertFalse(QuotesTest.stored(a, "600519").IsValid());
        // The paused stock stays stored, yet GetCodes answers only two of the three codes, so a
        // paused stock drops out of it.
        assertEquals(2, new StockMng(a.mySqlite).GetCodes().length);
        menu(1, 0);
        assertTrue(QuotesTest.stored(a, "600519").IsValid());
    }

    /** The alpha of the row that shows the code, after the looper has repainted the list. */
    private float alpha(String code) {
        // Runs the looper first so the list has redrawn its rows after the last change.
        StandIn.run(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i of the list shows adapter position firstVisible + i.
            if (code.equals(QuotesTest.row(a, list.getFirstVisiblePosition() + i).get("code"))) return list.getChildAt(i).getAlpha();
        }
        throw new AssertionError(code + " is not shown");
    }

    @Test
    public void pausedRowStaysDimmedInItsSortedPlace() {
        ((TextView) a.findViewById(R.id.header_sort_chg)).performClick();
        // In change order, position 1 is 600519; pausing it leaves the sorted order unchanged.
        menu(1, 1);
        assertEquals("601318 600519 000002", codes());
        assertEquals(0.6f, alpha("600519"), 0.001);
        // Tapping another row must not clear the dimming of the paused row.
        list.performItemClick(null, 2, 2);
        assertEquals(0.6f, alpha("600519"), 0.001);
        assertEquals(1f, alpha("601318"), 0.001);
    }
}
