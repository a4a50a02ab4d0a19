/*
 * Checks alerting without the main screen in front. StockAlertService, started on its own in
 * trading time, notifies and holds a wake lock. Out of trading time it schedules an AlarmManager
 * alarm whose intent, handed to AlarmReceiver, starts the service again. Launching the activity
 * enqueues unique work "stock_check", whose worker starts the service a second time. Service
 * starts are counted by draining the started-service queue of Robolectric's application shadow.
 */
package alarm.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Background alerts: the foreground service, the resume alarm's receiver and the WorkManager fallback. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Test
    public void serviceChecksInTradingTimeAndNotifies() {
        StandIn.tradingTime(true);
        StandIn.price("sh600519", "贵州茅台", 1500, 1490);
        StandIn.store("600519", "贵州茅台", 1400, 0, 0, 0, true);
        // create then startCommand with flags 0 and start id 1, the calls the system makes for a
        // started service.
        ServiceController<StockAlertService> s = Robolectric.buildService(StockAlertService.class).create().startCommand(0, 1);
        StandIn.until("the service's alarm", () -> {
            StandIn.run(1000);
            return AlarmLoopTest.notifications().stream()
                    .anyMatch(n -> AlarmLoopTest.text(n).equals("贵州茅台-现价:1500.0高于设定值:1400.0"));
        });
        // The wake lock must still be held while the service is alive; destroy follows only after
        // this check.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        s.destroy();
    }

    @Test
    public void outOfTradingTimeArmsTheResumeAlarmWhoseReceiverStartsTheService() {
        StandIn.tradingTime(false);
        Context ctx = RuntimeEnvironment.getApplication();
        ServiceController<StockAlertService> s = Robolectric.buildService(StockAlertService.class).create().startCommand(0, 1);
        StandIn.run(1000);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent keeps the intent that AlarmReceiver would
        // receive when it fires.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.ACTION_RESUME, fired.getAction());
        // The resume time must lie in the future, or the alarm would fire at once.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        s.destroy();
        // Drains earlier starts, such as the service's own, so the next read sees only the
        // receiver's start.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }

        // The receiver is called directly with the alarm's intent, as the system would deliver it.
        new AlarmReceiver().onReceive(ctx, fired);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StockAlertService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startEnqueuesTheWorkerWhichStartsTheServiceAgain() throws Exception {
        StandIn.tradingTime(false);
        StandIn.launch();
        List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("stock_check").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(StockCheckWorker.class.getName()));
        // A one-element array so the lambda can increase the count across polls.
        int[] starts = {0};
        StandIn.until("the worker's start of the service", () -> {
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) starts[0]++;
            return starts[0] >= 2; // the activity's, then the worker's
        });
    }
}
