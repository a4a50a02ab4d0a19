/*
 * Covers moving-average crosses, the prior-high failure alarm and the history screen. Tests set
 * closing-price series through StandIn.control and quotes through StandIn.price. They then read
 * the alarm text either from the running loop or from a direct call to Compare.compareAllStocks.
 * MaPriceMng, MaAlarmLogMng and ShlAlarmLogMng are each built on a StockSQLite for the test
 * application, and the history screen reads the logs back. button() and findScroll() search the
 * view tree depth-first and return the first match in child order, or null.
 */
package alarm.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Moving-average crosses from the k-line stand-in, prior high/low alarms, and the history screen. */
@RunWith(RobolectricTestRunner.class)
public class MaAlarmTest {
    static Button button(View root, String text) {
        // Matches only a Button whose text equals the given text exactly.
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    static AlarmHistoryActivity history(Activity from) {
        // The history button must start AlarmHistoryActivity; that intent is then run through
        // create, start and resume by setup().
        from.findViewById(R.id.btn_history).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(AlarmHistoryActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmHistoryActivity.class, next).setup().get();
    }

    static String historyText(AlarmHistoryActivity h) {
        View root = h.findViewById(android.R.id.content);
        ScrollView sv = findScroll(root);
        // Expects the first ScrollView's first child to be the TextView holding the listing;
        // without a ScrollView this throws.
        return ((TextView) sv.getChildAt(0)).getText().toString();
    }

    static ScrollView findScroll(View v) {
        if (v instanceof ScrollView) return (ScrollView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ScrollView s = findScroll(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void maCrossFromKlinesAlarmsOnceAndIsListedInHistory() {
        StandIn.tradingTime(true);
        // 260 closes of 40 make every average up to MA250 equal 40.00.
        StandIn.control("closes?code=sh600036&list=" + String.join(",", Collections.nCopies(260, "40")));
        // 40.4 against 39.6 the day before puts the price above each 40.00 average by (40.4 − 40)
        // / 40 = 1.0%.
        StandIn.price("sh600036", "招商银行", 40.4, 39.6);
        AlarmActivity a = StandIn.launch();
        // Only the code is given, with every limit empty, so any alarm comes from the averages.
        QuotesTest.submit(a, "600036", "", "", "", "");
        StandIn.until("the MA alarm", () -> {
            StandIn.run(100);
            return QuotesTest.info(a).contains("招商银行-上穿MA5(40.00,1.0%)");
        });
        assertTrue(QuotesTest.info(a).contains("上穿MA250(40.00,1.0%)"));
        // The further checks must not add entries: the history count below stays at 7.
        StandIn.run(12000); // more checks: each cross alarms once a day

        String text = historyText(history(a));
        // Each history line names the stock, code, cross, price and average: 招商银行(600036) 上穿MA5
        // 价40.40 MA40.00.
        assertTrue(text, text.contains("招商银行(600036) 上穿MA5 价40.40 MA40.00"));
        assertTrue(text, text.contains("共 7 条记录"));
    }

    @Test
    public void movingAveragesAreFetchedAgainEvery360Checks() throws Exception {
        StandIn.tradingTime(true);
        // Ten closes of 5; switching to ten of 6 later must move the first stored average from 5
        // to 6.
        StandIn.control("closes?code=sh600016&list=" + String.join(",", Collections.nCopies(10, "5")));
        StandIn.price("sh600016", "民生银行", 5, 5);
        StandIn.store("600016", "民生银行", 0, 0, 0, 0, true);
        // Reads through its own database handle what the app stored.
        MaPriceMng ma = new MaPriceMng(new StockSQLite(RuntimeEnvironment.getApplication()));
        StandIn.launch();
        StandIn.run(12_000); // the first checks
        Thread.sleep(1000); // the fetch they start, if this is the first since start, is stored
        StandIn.control("closes?code=sh600016&list=" + String.join(",", Collections.nCopies(10, "6")));
        // At 6000 ms per step this spans 360 checks (6000 × 360 = 2,160,000 ms), after which the
        // averages must be fetched anew.
        StandIn.run(6000L * 360);
        StandIn.until("the new moving averages", () -> {
            StandIn.run(1000);
            float[] p = ma.getMaPrices("600016");
            // p[0] reaching 6 shows the new closes were fetched and stored, not just the old ones
            // kept.
            return p != null && p[0] == 6f;
        });
    }

    @Test
    public void maAlarmSwitchOffRaisesNone() throws Exception {
        StandIn.control("closes?code=sh600000&list=" + String.join(",", Collections.nCopies(10, "8")));
        StandIn.price("sh600000", "浦发银行", 8.2, 7.9);
        StandIn.store("600000", "浦发银行", 0, 0, 0, 0, true);
        StockSQLite db = new StockSQLite(RuntimeEnvironment.getApplication());
        // Stores averages from ten closes of 8 before comparing, so the result does not wait on
        // the loop.
        new MaPriceMng(db).saveMaPrices("600000", new MaDownloader().downloadAndCalculateMAs("600000"));
        SettingsActivity.setMaAlarmEnabled(RuntimeEnvironment.getApplication(), false, 1);
        // With the MA alarm switched off the comparison must return null even though 8.2 is above
        // every stored average.
        assertNull(Compare.compareAllStocks(RuntimeEnvironment.getApplication(), new StockMng(db),
                SinaStockClient.getInstance().getStockInfo(new String[]{"600000"}), new MaPriceMng(db), new MaAlarmLogMng(db)));
        SettingsActivity.setMaAlarmEnabled(RuntimeEnvironment.getApplication(), true, 2);
        AlarmInfo alarm = Compare.compareAllStocks(RuntimeEnvironment.getApplication(), new StockMng(db),
                SinaStockClient.getInstance().getStockInfo(new String[]{"600000"}), new MaPriceMng(db), new MaAlarmLogMng(db));
        // 8.2 over the averages of 8.00 gives (8.2 − 8) / 8 = 2.5% for both MA5 and MA10.
        assertEquals("浦发银行-上穿MA5(8.00,2.5%); 上穿MA10(8.00,2.5%)", alarm.message);
    }

    @Test
    public void priorHighFailureIsLoggedListedAndCleared() throws Exception {
        StockSQLite db = new StockSQLite(RuntimeEnvironment.getApplication());
        // The tracker logs through a static manager, so it is pointed at this test's database
        // before any price is compared.
        PeakValleyTracker.setShlLogMng(new ShlAlarmLogMng(db));
        StandIn.store("601888", "中国中免", 0, 0, 0, 0, true);
        String alarm = null;
        // Rises to 10.50, falls to 10.30, climbs only to 10.47 and drops to 10.40; only the last
        // call's message is kept.
        for (double p : new double[]{10.00, 10.40, 10.50, 10.30, 10.47, 10.40}) {
            StandIn.price("sh601888", "中国中免", p, 10.00);
            AlarmInfo info = Compare.compareAllStocks(RuntimeEnvironment.getApplication(), new StockMng(db),
                    SinaStockClient.getInstance().getStockInfo(new String[]{"601888"}), null, null);
            alarm = info == null ? null : info.message;
        }
        // The failed retest names the prior high 10.50 and the current 10.40.
        assertEquals("中国中免-上冲前高失败(高10.50现10.40)", alarm);

        StandIn.tradingTime(false);
        AlarmHistoryActivity h = history(StandIn.launch());
        // Clearing the MA tab must leave the one prior-high entry in place.
        button(h.findViewById(android.R.id.content), "清空").performClick(); // on the MA tab it opens on
        assertEquals(1, new ShlAlarmLogMng(db).getAlarmHistory(10).size());
        // Switching to the "次高低点" tab lists that entry; clearing there empties both the screen and
        // the log.
        button(h.findViewById(android.R.id.content), "次高低点").performClick();
        assertTrue(historyText(h), historyText(h).contains("次高突破 中国中免(601888)"));
        button(h.findViewById(android.R.id.content), "清空").performClick();
        assertEquals("已清空", historyText(h));
        assertEquals(0, new ShlAlarmLogMng(db).getAlarmHistory(10).size());
        button(h.findViewById(android.R.id.content), "← 返回").performClick();
        // The return button must finish the screen.
        assertTrue(h.isFinishing());
    }
}
