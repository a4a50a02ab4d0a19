/*
 * Exercises the main screen's polling loop in trading time. It checks four behaviours: a price
 * above a stock's high limit alarms in the info text, posts a notification and colours that
 * stock's row; a stock stored with its last flag false raises nothing; the stop button toggles and
 * the test button posts a test notification; and no alarm text appears after the activity is
 * destroyed. notifications() and text() read what Robolectric's NotificationManager shadow holds
 * and are reused by BackgroundTest.
 */
package alarm.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The polling loop in trading time: alarms, notifications, stop and continue. */
@RunWith(RobolectricTestRunner.class)
public class AlarmLoopTest {
    @Before
    public void prices() {
        // Two quotes for every test: 600519 at 1500 against 1490 the day before, and 000002 flat
        // at 10.
        StandIn.tradingTime(true);
        StandIn.price("sh600519", "贵州茅台", 1500, 1490);
        StandIn.price("sz000002", "万科A", 10, 10);
    }

    static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Holds every notification posted so far in this test, so the checks use anyMatch and
        // noneMatch rather than relying on order.
        return shadowOf(nm).getAllNotifications();
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so contains and equals never hit a
        // null.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void priceAboveHighAlarmsNotifiesAndSelectsTheStock() {
        StandIn.store("000002", "万科A", 0, 0, 0, 0, true);
        // A high limit of 1400 under the 1500 quote must fire; 000002 has all limits zero and is
        // stored first, so it takes row 0.
        StandIn.store("600519", "贵州茅台", 1400, 0, 0, 0, true);
        AlarmActivity a = StandIn.launch();
        // Steps 100 ms at a time until the alarm text shows, rather than assuming how many steps a
        // check needs.
        StandIn.until("the alarm", () -> {
            StandIn.run(100);
            return QuotesTest.info(a).contains("高于设定值:1400.0");
        });
        assertTrue(QuotesTest.info(a), QuotesTest.info(a).contains("贵州茅台-现价:1500.0高于设定值:1400.0"));
        assertTrue(notifications().stream().anyMatch(n -> text(n).contains("高于设定值:1400.0")));
        ListView list = a.findViewById(R.id.ListView01);
        // Row 1 is 600519, the second stock stored; the assert expects it painted 0xFFFFF4CC.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(0xFFFFF4CC, ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void pausedStockRaisesNone() {
        StandIn.store("000002", "万科A", 0, 0, 0, 0, true);
        // The same 1400 limit as the alarm test; only the last flag differs, and with false no
        // alarm may appear.
        StandIn.store("600519", "贵州茅台", 1400, 0, 0, 0, false);
        AlarmActivity a = StandIn.launch();
        // The 10.00 in row 0 proves a check has run, and the further 6000 ms allow more, so the
        // absence of "高于" cannot come from no check having happened.
        StandIn.until("a check", () -> {
            StandIn.run(1000);
            return "10.00".equals(QuotesTest.row(a, 0).get("price"));
        });
        StandIn.run(6000);
        assertFalse(QuotesTest.info(a), QuotesTest.info(a).contains("高于"));
        assertTrue(notifications().stream().noneMatch(n -> text(n).contains("高于")));
    }

    @Test
    public void stopContinueAndTestAlarm() {
        StandIn.store("000002", "万科A", 0, 0, 0, 0, true);
        ActivityController<AlarmActivity> c = StandIn.start();
        AlarmActivity a = c.get();
        Button stop = a.findViewById(R.id.btn_stop);
        // The first click stops (label "继续", info ending "预警停止") and the second resumes (label
        // "暂停").
        stop.performClick();
        assertEquals("继续", stop.getText().toString());
        assertTrue(QuotesTest.info(a).endsWith("预警停止"));
        stop.performClick();
        assertEquals("暂停", stop.getText().toString());

        // A long click, not a plain click, triggers the ring test.
        a.findViewById(R.id.btn_test).performLongClick();
        assertTrue(notifications().stream().anyMatch(n -> text(n).equals("测试预警：这是铃声测试")));

        c.pause().stop().destroy(); // the loop ends with its activity
        TextView info = a.findViewById(R.id.edit_stock_info);
        // Clearing the text first means any "预警" seen after the 3000 ms can only come from a loop
        // that kept running.
        info.setText("");
        StandIn.run(3000);
        assertFalse(info.getText().toString(), info.getText().toString().contains("预警"));
    }
}
