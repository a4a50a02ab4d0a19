/*
 * Runs a foreground service whose main-thread Handler loop checks the clock and switches between
 * two modes. In trading time it holds a partial WakeLock, re-posts itself every 5 s and hands one
 * price check at a time to a single background thread. Outside trading time it releases the lock,
 * slows the sync poll to 30 minutes and arms an RTC_WAKEUP alarm shortly before the next session;
 * once that alarm is armed it does not re-post the loop. The static running flag, the volatile
 * highFreqMode and the atomic checking flag are the state shared between the loop, the worker
 * thread and the static entry points.
 */
package alarm.stock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 前台保活服务：
 *  - 交易时间高频预警（5 秒）+ 保持 WakeLock
 *  - 非交易时间低频省电（同步间隔 30 分钟），并安排恢复闹钟
 */
public class StockAlertService extends Service {
    private static final String TAG = "StockAlertService";
    private static final int NOTIFICATION_ID = 10001;
    private static final String CHANNEL_ID = "stock_alert_foreground";

    // 交易时间（或含港股延长）的检查间隔（毫秒）
    private static final long CHECK_INTERVAL_MS = 5_000;
    // 非交易时间的同步轮询间隔（毫秒）
    private static final long IDLE_SYNC_INTERVAL_MS = 30 * 60_000;
    // 恢复闹钟相对下一交易段开始的提前量（毫秒）
    private static final long PRE_RESUME_LEAD_MS = 2 * 60_000;
    // 恢复闹钟的请求码
    private static final int ALARM_RESUME_REQ = 20001;

    /**
     * Static, so isRunning reflects the latest instance; it is set in onCreate and onStartCommand
     * and cleared in onDestroy, and the loop runnable stops dispatching once it is false.
     */
    private static boolean running = false;
    /**
     * Set while a check is queued or running on checkExecutor; runSingleCheck skips a tick when it
     * is already set, so a check slower than 5 s is not stacked.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);

    private Handler loopHandler;
    private Runnable loopRunnable;
    private ExecutorService checkExecutor;

    private StockSQLite sqlite;
    private StockMng stockMng;
    private MaPriceMng maMng;
    private MaAlarmLogMng maAlarmLogMng;
    private SyncManager syncManager;

    /**
     * Created non-reference-counted, so one release frees it however many times acquire ran;
     * releaseWakeLock resets it to null.
     */
    private PowerManager.WakeLock wakeLock;

    // 当前是否处于高频模式
    private volatile boolean highFreqMode = false;

    public static boolean isRunning() { return running; }

    /**
     * Failures of startForegroundService, such as the platform refusing a foreground start, are
     * logged here and not thrown, so callers like tickSchedule and the worker see no exception.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, StockAlertService.class);
        try {
            context.startForegroundService(intent);
        } catch (Exception e) {
            Log.e(TAG, "启动服务失败: " + e.getMessage(), e);
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, StockAlertService.class);
        context.stopService(intent);
    }

    /** 供闹钟/开机等入口再次拉起 */
    public static void tickSchedule(Context context) {
        try {
            start(context);
        } catch (Exception e) {
            Log.e(TAG, "tickSchedule失败: " + e.getMessage(), e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "服务创建");
        running = true;
        // startForeground comes before the managers and the scheduler because a service launched
        // with startForegroundService must promote itself promptly.
        startForeground(NOTIFICATION_ID, buildNotification("股票预警运行中"));
        initManagers();
        // The first dispatch is posted 1 s out; the onStartCommand that follows finds running
        // already true and replaces that post with one 100 ms out.
        startScheduler();
        DeviceReporter.reportAsync(this);
    }

    private void initManagers() {
        // All managers share one StockSQLite; if a constructor throws, the later fields stay null,
        // which is why hasHkStock and runSingleCheck test stockMng for null.
        try {
            sqlite = new StockSQLite(this);
            stockMng = new StockMng(sqlite);
            maMng = new MaPriceMng(sqlite);
            maAlarmLogMng = new MaAlarmLogMng(sqlite);
            PeakValleyTracker.setShlLogMng(new ShlAlarmLogMng(sqlite));

            // 已登录时启动后台同步轮询（10 秒），拉取服务器变更
            try {
                // The nested try keeps a sync failure from discarding the database managers and
                // leaves syncManager null, so the mode switches skip the poll-interval change.
                syncManager = new SyncManager(this);
                // Periodic sync starts only when the client reports a login; otherwise syncManager
                // still exists and the later setPollInterval calls still reach it.
                if (syncManager.getClient().isLoggedIn()) {
                    syncManager.startPeriodicSync(SyncManager.DEFAULT_POLL_INTERVAL_MS);
                    Log.i(TAG, "前台服务已启动后台同步轮询(拉取服务器变更)");
                }
            } catch (Exception e) {
                Log.e(TAG, "初始化后台同步失败: " + e.getMessage(), e);
                syncManager = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "初始化管理器失败: " + e.getMessage(), e);
        }
    }

    /** 获取 WakeLock（保持 CPU 运行以保证高频检查） */
    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // Called only when highFreqMode flips to true, and a new lock object replaces the
                // field each time.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "stock:alert");
                wakeLock.setReferenceCounted(false);
                // 无超时：交易时间内一直持有
                wakeLock.acquire();
                Log.d(TAG, "WakeLock 已持有(交易时间)");
            }
        } catch (Exception e) {
            Log.e(TAG, "获取WakeLock失败: " + e.getMessage(), e);
        }
    }

    /** 释放 WakeLock（非交易时间允许 CPU 休眠省电） */
    private void releaseWakeLock() {
        try {
            // Runs on every low-frequency dispatch and from onDestroy; the isHeld check and the
            // null reset make repeated calls harmless.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "释放WakeLock失败: " + e.getMessage(), e);
        }
        wakeLock = null;
        Log.d(TAG, "WakeLock 已释放(非交易时间，允许休眠省电)");
    }

    /** 启动调度器：首次调度稍后执行，之后由 dispatchByTime 决定频率 */
    private void startScheduler() {
        // Main looper, so dispatch, mode switches and notification updates all run on the main
        // thread; only the check itself goes to the single-thread executor.
        loopHandler = new Handler(Looper.getMainLooper());
        checkExecutor = Executors.newSingleThreadExecutor();

        loopRunnable = new Runnable() {
            @Override
            public void run() {
                // Once running is false the chain ends, because nothing below re-posts the
                // runnable.
                if (!running) return;
                dispatchByTime();
            }
        };

        // 启动 1 秒后判一次，避免进程刚起来静默
        loopHandler.postDelayed(loopRunnable, 1000);
    }

    /**
     * 按当前时间决策：
     *  - 交易时间：进入高频模式，5 秒后再次调度
     *  - 非交易时间：进入低频省电模式(释放 WakeLock、安排恢复闹钟)
     */
    private void dispatchByTime() {
        try {
            boolean hasHk = hasHkStock();
            // Only the trading branch re-posts itself; the non-trading branch relies on
            // armResumeAlarm, which re-posts only when a session is already due or arming fails.
            if (StockTime.IsTradeTime(hasHk)) {
                enterHighFreqMode(hasHk);
                if (loopHandler != null) loopHandler.postDelayed(loopRunnable, CHECK_INTERVAL_MS);
            } else {
                enterLowFreqMode(hasHk);
            }
        } catch (Exception e) {
            Log.e(TAG, "调度异常: " + e.getMessage(), e);
            // After an exception the loop retries in 5 s instead of stopping.
            if (loopHandler != null) loopHandler.postDelayed(loopRunnable, CHECK_INTERVAL_MS);
        }
    }

    /** 当前持仓是否含港股 */
    private boolean hasHkStock() {
        try {
            if (stockMng == null) return false;
            // GetCodes returns only valid codes, so a disabled Hong Kong stock does not switch on
            // the Hong Kong hours; any error counts as no Hong Kong stock.
            String[] codes = stockMng.GetCodes();
            if (codes == null) return false;
            for (String c : codes) {
                if (StockTime.isHkStock(c)) return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "判断港股失败: " + e.getMessage(), e);
        }
        return false;
    }

    /** 进入高频模式（交易时间内） */
    private void enterHighFreqMode(boolean hasHk) {
        // The one-time work (wake lock, notification text, poll interval, alarm cancel) happens
        // only on the switch from low to high; the check after this block runs on every tick.
        if (!highFreqMode) {
            highFreqMode = true;
            Log.i(TAG, "进入交易时间高频预警模式" + (hasHk ? "(含港股)" : ""));
            acquireWakeLock();
            // The time in this text is the time of the switch; later ticks do not refresh it.
            updateNotification(StockTime.GetTime() + " 预警运行中");
            if (syncManager != null) {
                try { syncManager.setPollInterval(SyncManager.DEFAULT_POLL_INTERVAL_MS); } catch (Exception ignore) {}
            }
            // 已开盘，清理可能残留的恢复闹钟
            cancelResumeAlarm();
        }
        runSingleCheck(hasHk);
    }

    /** 进入非交易时间低频省电模式，并安排恢复闹钟 */
    private void enterLowFreqMode(boolean hasHk) {
        // The notification changes only on a high-to-low switch, so a service that starts outside
        // trading time keeps its initial text.
        if (highFreqMode) {
            highFreqMode = false;
            Log.i(TAG, "进入非交易低频省电模式");
            updateNotification("非交易时间（省电模式）" + (hasHk ? "(含港股)" : ""));
        }
        releaseWakeLock();

        // 同步轮询降为低频
        if (syncManager != null) {
            try { syncManager.setPollInterval(IDLE_SYNC_INTERVAL_MS); } catch (Exception ignore) {}
        }

        // Re-arming replaces any earlier alarm, because the PendingIntent is equal and
        // FLAG_UPDATE_CURRENT is set.
        armResumeAlarm(hasHk);
    }

    /** 安排恢复闹钟：在下一交易段开始前约 PRE_RESUME_LEAD_MS 唤醒恢复 */
    private void armResumeAlarm(boolean hasHk) {
        try {
            long untilNext = StockTime.millisUntilNextTradeStart(StockTime.IsTradeTime(hasHk));
            if (untilNext <= 0) {
                // 应已开盘，稍后重新调度主循环
                if (loopHandler != null) loopHandler.postDelayed(loopRunnable, CHECK_INTERVAL_MS);
                return;
            }
            // 在开盘前约 LEAD 唤醒，最早 30 秒后
            long targetAt = System.currentTimeMillis() + Math.max(untilNext - PRE_RESUME_LEAD_MS, 30_000);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.setAction(AlarmReceiver.ACTION_RESUME);
            PendingIntent pi = PendingIntent.getBroadcast(this, ALARM_RESUME_REQ, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // setAndAllowWhileIdle lets the wakeup fire in Doze but not at an exact time; the
            // alarm is delivered to AlarmReceiver, not to this loop, and on success no loop post
            // is made.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetAt, pi);
            Log.i(TAG, "已安排省电闹钟：约 " + Math.max(untilNext - PRE_RESUME_LEAD_MS, 30_000) / 60_000
                    + " 分钟后恢复高频预警");
        } catch (Exception e) {
            Log.e(TAG, "安排省电闹钟失败: " + e.getMessage(), e);
            // 降级：保持主循环低频
            if (loopHandler != null) loopHandler.postDelayed(loopRunnable, IDLE_SYNC_INTERVAL_MS);
        }
    }

    private void cancelResumeAlarm() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.setAction(AlarmReceiver.ACTION_RESUME);
            // This must match armResumeAlarm exactly (receiver, action, request code) for
            // AlarmManager.cancel to hit the pending alarm.
            PendingIntent pi = PendingIntent.getBroadcast(this, ALARM_RESUME_REQ, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
        } catch (Exception e) {
            Log.e(TAG, "取消省电闹钟失败: " + e.getMessage(), e);
        }
    }

    /** 执行单次检查 */
    private void runSingleCheck(boolean hasHk) {
        // 防止重入
        if (checking.getAndSet(true)) return;
        try {
            // The flag is already taken at this point, so every early exit must clear it, or later
            // ticks would skip checks forever.
            if (stockMng == null) {
                checking.set(false);
                return;
            }
            final StockMng m = stockMng;
            final MaPriceMng mm = maMng;
            final MaAlarmLogMng ma = maAlarmLogMng;
            final Context ctx = getApplicationContext();
            // 港股延长时段只检查港股码
            final String[] codes = activeTradeCodes(hasHk);
            // The flag stays set for the whole check because the finally clears it on the executor
            // thread; if execute throws, for example after shutdownNow rejects the task, the outer
            // catch clears it.
            checkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Compare.checkAndNotify(ctx, m, mm, ma, codes);
                    } catch (Exception e) {
                        Log.e(TAG, "后台检查异常: " + e.getMessage(), e);
                    } finally {
                        checking.set(false);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "runSingleCheck异常: " + e.getMessage(), e);
            checking.set(false);
        }
    }

    /**
     * 返回当前需要告警的股票代码：
     *  - 非港股延长时段：返回全部码(A股 + 港股)
     *  - 港股延长时段(11:30-12:00 / 15:00-16:00)：仅返回港股码
     */
    private String[] activeTradeCodes(boolean hasHk) {
        try {
            String[] all = stockMng.GetCodes();
            // With no codes or no Hong Kong stock the list comes back unchanged, which may be null
            // or empty.
            if (all == null || all.length == 0 || !hasHk) return all;
            int cur = StockTime.GetCurTime();
            // Each window excludes its start and includes its end: at 15:30 only Hong Kong codes
            // go out, while at exactly 15:00 all codes do.
            boolean hkExtension =
                    (cur > StockTime.GetSecond(11, 30, 0) && cur <= StockTime.GetSecond(12, 0, 0)) ||
                    (cur > StockTime.GetSecond(15, 0, 0) && cur <= StockTime.GetSecond(16, 0, 0));
            if (!hkExtension) return all;
            // 仅港股
            ArrayList<String> hkCodes = new ArrayList<>();
            for (String c : all) {
                if (StockTime.isHkStock(c)) hkCodes.add(c);
            }
            return hkCodes.toArray(new String[hkCodes.size()]);
        } catch (Exception e) {
            Log.e(TAG, "activeTradeCodes异常: " + e.getMessage(), e);
            // On error it falls back to every valid code.
            return stockMng.GetCodes();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "服务启动");
        // 重新拉起后续状态按当前时间自调整
        if (!running) {
            running = true;
            startForeground(NOTIFICATION_ID, buildNotification("股票预警运行中"));
            initManagers();
            startScheduler();
        } else if (loopHandler != null) {
            // 已运行，立即重置分派循环
            loopHandler.removeCallbacks(loopRunnable);
            // A fresh 100 ms post is how a restart through tickSchedule revives a loop that
            // stopped after arming the resume alarm.
            loopHandler.postDelayed(loopRunnable, 100);
        }
        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // running goes false first so that a runnable already firing returns at once;
        // removeCallbacksAndMessages(null) then drops every pending post.
        running = false;
        highFreqMode = false;
        if (loopHandler != null) {
            loopHandler.removeCallbacksAndMessages(null);
            loopHandler = null;
        }
        if (checkExecutor != null) {
            // shutdownNow interrupts a running check, and that check's finally still clears
            // checking.
            checkExecutor.shutdownNow();
            checkExecutor = null;
        }
        if (syncManager != null) {
            try { syncManager.stopPeriodicSync(); } catch (Exception ignore) {}
            syncManager = null;
        }
        releaseWakeLock();
        // The pending resume alarm is dropped as well.
        cancelResumeAlarm();
        DeviceReporter.reportAsync(this);
        super.onDestroy();
        Log.d(TAG, "服务销毁");
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /** 更新通知文案 */
    public void updateNotification(String text) {
        try {
            NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the same NOTIFICATION_ID replaces the foreground notification's text
            // in place.
            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(text));
        } catch (Exception e) {
            Log.e(TAG, "更新通知失败: " + e.getMessage(), e);
        }
    }

    private Notification buildNotification(String text) {
        createNotificationChannelIfNeeded();
        Intent appIntent = new Intent(this, AlarmActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Tapping opens AlarmActivity; request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent across rebuilds.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, appIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void createNotificationChannelIfNeeded() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created only once, so later edits to its name or importance here do not
        // reach a channel that already exists.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "股票预警保活",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("保持股票预警在后台运行");
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }
}
