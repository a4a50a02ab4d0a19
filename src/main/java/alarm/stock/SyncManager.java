/*
 * Keeps the local stock list, per-code timestamps, moving-average prices and the MA alarm switch
 * in step with a server reached through SyncClient. Each stock sync entry point (login sync,
 * upload after edit, delete, polling pull, cross-client clear) must win the shared `syncing` flag
 * before touching data, so only one runs at a time. Editing calls wait for the flag; the others
 * give up or throw. Server lists flow into applyServerStocks, which rewrites local rows, rebuilds
 * the tombstone set that filters uploads, keeps per-code timestamps in default shared preferences,
 * and broadcasts ACTION_SYNC_DATA_CHANGED when something changed. A clear_stock version kept in
 * preferences detects clears made on other clients.
 */
package alarm.stock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 同步管理器
 * 提供登录时同步、增删改后上传、轮询拉取等能力
 */
public class SyncManager {
    private static final String TAG = "SyncManager";
    /**
     * Per-stock timestamp keys are this prefix plus the code; clearLocalTimestamps removes every
     * key that starts with it.
     */
    private static final String PREF_TS_PREFIX = "sync_ts:";
    /**
     * Holds the highest clear_stock version this client has applied; it reads as 0 before any
     * clear has been seen.
     */
    private static final String PREF_CLEAR_STOCK = "clear_stock";
    /** 广播：本地数据因同步发生变化，请刷新界面 (extras: added/modified/removed) */
    public static final String ACTION_SYNC_DATA_CHANGED = "alarm.stock.action.SYNC_DATA_CHANGED";
    /**
     * Extra keys carried by ACTION_SYNC_DATA_CHANGED.
     */
    private static final String EXTRA_ADDED = "added";
    private static final String EXTRA_MODIFIED = "modified";
    private static final String EXTRA_REMOVED = "removed";

    /** 默认轮询间隔(毫秒) */
    public static final long DEFAULT_POLL_INTERVAL_MS = 10_000L;

    private final Context context;
    private final SyncClient client;
    private final StockSQLite sqlite;
    
    private SyncListener listener;
    private SessionExpiredListener sessionExpiredListener;
    /**
     * Bound to the main looper, so listener messages and the poll runnable run on the UI thread;
     * the poll hands network work to a new background thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared lock across login sync, upload, delete, pull and clear; every holder resets it in a
     * finally block so an exception cannot leave it stuck.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    
    /** 待重试的操作(401 失败后保留, 重新登录后可重试) */
    private volatile Runnable pendingRetry;

    /**
     * 服务器墓碑集合(已被其它端软删除的 code)。
     * <p>上传时必须跳过它们，避免把已软删的 code 再写回服务器。</p>
     */
    private final Set<String> serverDeletedCodes = new HashSet<>();
    
    /** 轮询同步间隔(毫秒) */
    private volatile long pollIntervalMs = DEFAULT_POLL_INTERVAL_MS;
    /**
     * Guards against posting pollRunnable twice; it is only changed by the start and stop methods.
     */
    private boolean pollingStarted = false;
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips this round while another sync holds the flag; if one starts in between,
            // pullAndMerge's own compareAndSet makes it return false instead of overlapping.
            if (client.isLoggedIn() && !syncing.get()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pullAndMerge();
                        } catch (Exception e) {
                            Log.w(TAG, "轮询同步异常: " + e.getMessage());
                            notifyPullFailure();
                        }
                    }
                }).start();
            }
            // Reschedules whether or not a pull ran, so polling continues through logouts until
            // stopPeriodicSync; pollIntervalMs is read on each round, so a new interval applies
            // from the next post.
            try { handler.postDelayed(this, pollIntervalMs); } catch (Throwable ignored) {}
        }
    };
    /**
     * Time of the last pull-failure message, used by notifyPullFailure to throttle hints.
     */
    private volatile long lastPullFailureHint = 0;
    private static final long PULL_FAILURE_HINT_INTERVAL_MS = 60_000L;

    public interface SyncListener {
        void onSyncMessage(String message);
    }
    
    /**
     * Receives the message when SyncClient reports an unauthorized response.
     */
    public interface SessionExpiredListener {
        void onSessionExpired(String message);
    }
    
    public void setListener(SyncListener l) { this.listener = l; }
    public void setSessionExpiredListener(SessionExpiredListener l) { this.sessionExpiredListener = l; }
    
    public SyncClient getClient() { return client; }

    public SyncManager(Context context) {
        // Keeps the application context for preferences and broadcasts, so the manager does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
        this.client = new SyncClient(context);
        this.sqlite = new StockSQLite(context);
        // Any 401 seen by the client routes here, which posts a message and calls the
        // session-expired listener.
        client.setOnUnauthorized(new Runnable() {
            @Override public void run() {
                handleSessionExpired("登录已失效，请重新登录");
            }
        });
    }

    private void postMsg(final String m) {
        // The listener is read when the runnable runs on the main thread, so a message posted
        // while no listener is set is dropped.
        handler.post(new Runnable() { @Override public void run() { if (listener != null) listener.onSyncMessage(m); } });
    }

    /**
     * 登录成功后的全量同步逻辑：
     * 1. 有数据：先 getStocks 检查 clear_stock
     *    - 其它端有清空操作：本地跟随同步清空
     *    - 无清空操作：上传自身数据后下载合并
     * 2. 无数据：直接从服务器下载全量
     */
    public void syncOnLogin() throws Exception {
        if (!client.isLoggedIn()) return;
        // A login sync that finds another sync running is skipped, not queued.
        if (!syncing.compareAndSet(false, true)) return;
        try {
            StockMng stockMng = new StockMng(sqlite);
            List<StockMng> local = stockMng.getStocks();

            // With local data the server is checked for a cross-client clear before anything is
            // uploaded, so stale rows are not pushed back.
            if (local != null && !local.isEmpty()) {
                Log.i(TAG, "本地有数据，上传合并前检查 clear_stock");
                SyncClient.SyncStockResult check = client.getStocks();
                // Tombstones must be loaded before collectLocalStocks so that codes soft-deleted
                // elsewhere are left out of the upload.
                refreshServerDeleted(check.stocks); // 记录墓碑，上传时忽略这些 code
                // When a newer clear was found the local rows are already wiped, so the server
                // list is applied with server timestamps and nothing local is uploaded.
                if (handleClearStockIfNeeded(check.clearStock)) {
                    applyServerStocks(check.stocks, false);
                    List<SyncClient.SyncMaPrice> mas = client.getMaPrices();
                    applyServerMas(mas);
                    postMsg("其它端已清空股票，本地已同步清空");
                } else {
                    Log.i(TAG, "本地有数据，上传合并后下载");
                    List<SyncClient.SyncStock> toUpload = collectLocalStocks(stockMng);
                    // The server answers with its merged list; applying it with
                    // preserveLocalTs=true keeps timestamps of local edits that are newer than the
                    // server's.
                    List<SyncClient.SyncStock> merged = client.uploadStocks(toUpload);
                    applyServerStocks(merged, true);
                    Log.i(TAG, "上传合并完成，共 " + (merged != null ? merged.size() : 0) + " 支");
                    // 同步均线开关设置
                    syncMaAlarmSettings();
                    postMsg("同步完成：" + (merged != null ? merged.size() : 0) + " 支股票");
                }
            } else {
                Log.i(TAG, "本地无数据，从服务器下载全量");
                SyncClient.SyncStockResult result = client.getStocks();
                // The result is ignored here because the full server list is applied either way.
                handleClearStockIfNeeded(result.clearStock);
                applyServerStocks(result.stocks, false);
                List<SyncClient.SyncMaPrice> mas = client.getMaPrices();
                applyServerMas(mas);
                // 同步均线开关设置
                syncMaAlarmSettings();
                postMsg("已从云端同步 " + (result.stocks != null ? result.stocks.size() : 0) + " 支股票");
            }
        } finally {
            // Exceptions from the network calls still propagate to the caller after the flag is
            // released.
            syncing.set(false);
        }
    }

    /**
     * 股票本地增删改后触发：上传全量本地数据(用 last_modified 控制覆盖)，本地按服务器结果覆盖
     */
    public void notifyStocksChanged() throws Exception {
        if (!client.isLoggedIn()) return;
        // 同一时刻只允许一个同步任务: 等正在进行的同步结束后再上传, 本次修改不丢弃
        while (!syncing.compareAndSet(false, true)) Thread.sleep(50);
        try {
            // Set before any network call so that a 401 leaves it in place; the retry re-enters
            // this method and uploads whatever the local list holds at that time.
            pendingRetry = new Runnable() { @Override public void run() {
                try { notifyStocksChanged(); } catch (Exception ex) { Log.w(TAG, "重试上传股票失败: " + ex.getMessage()); }
            }};
            StockMng stockMng = new StockMng(sqlite);
            // 上传前，先拉一次服务器最新清空版本与墓碑，避免把已清空/已删除的数据回写
            try {
                SyncClient.SyncStockResult pre = client.getStocks();
                handleClearStockIfNeeded(pre.clearStock);
                refreshServerDeleted(pre.stocks);
            } catch (Exception e) {
                Log.w(TAG, "上传前拉取墓碑失败: " + e.getMessage());
            }
            List<SyncClient.SyncStock> toUpload = collectLocalStocks(stockMng);
            List<SyncClient.SyncStock> merged = client.uploadStocks(toUpload);
            // Cleared as soon as the upload succeeds, so a later failure while applying the result
            // does not schedule a retry.
            pendingRetry = null;
            applyServerStocks(merged, true);
            Log.i(TAG, "股票变更已上传，当前 " + (merged != null ? merged.size() : 0) + " 支");
        } catch (SyncClient.SyncUnauthorizedException e) {
            throw e; // 401 已由 SyncClient 触发重新登录, 这里直接抛出, 不打印误导日志
        } catch (Exception e) {
            pendingRetry = null;
            throw e;
        } finally {
            syncing.set(false);
        }
    }

    /**
     * 单只股票被本地修改/新增时调用：把该 code 的本地时间戳刷新到 now，
     * 保证后续 applyServerStocks(preserveLocalTs=true) 保留本次编辑的较新时间戳。
     */
    public void markStockModified(String code) {
        if (code == null || code.isEmpty()) return;
        // Does not take the sync flag. Example: an edit stamps 2000; a later apply with
        // preserveLocalTs=true sees server ts 1500, keeps 2000, and the next upload sends 2000.
        saveLocalTimestamp(code, System.currentTimeMillis());
    }

    /**
     * 本地删除一只股票后触发：删除服务器端对应股票
     */
    public void notifyStockDeleted(final String code) throws Exception {
        if (!client.isLoggedIn()) return;
        // 等正在进行的同步结束后再删除, 否则下次拉取会把该股票恢复
        while (!syncing.compareAndSet(false, true)) Thread.sleep(50);
        try {
            pendingRetry = new Runnable() { @Override public void run() {
                try { notifyStockDeleted(code); } catch (Exception e) { Log.w(TAG, "重试删除云端股票失败: " + e.getMessage()); }
            }};
            // Only after the server call succeeds are the local timestamp dropped and the code
            // tombstoned, so a failed delete leaves local state unchanged.
            client.deleteStock(code);
            pendingRetry = null;
            removeLocalTimestamp(code);
            // The tombstone keeps collectLocalStocks from re-uploading the code until the next
            // server list rebuilds the set.
            serverDeletedCodes.add(code); // 该 code 已软删，记为墓碑，上传时跳过
            Log.i(TAG, "已删除云端股票(软删墓碑): " + code);
        } catch (SyncClient.SyncUnauthorizedException e) {
            throw e; // 401 已由 SyncClient 触发重新登录, 这里直接抛出, 不打印误导日志
        } catch (Exception e) {
            pendingRetry = null;
            throw e;
        } finally {
            syncing.set(false);
        }
    }
    
    private void handleSessionExpired(String message) {
        Log.w(TAG, "会话失效: " + message);
        postMsg("登录已失效，请重新登录");
        if (sessionExpiredListener != null) {
            // Listener exceptions are swallowed so the client's unauthorized path always finishes.
            try { sessionExpiredListener.onSessionExpired(message); } catch (Exception ignored) {}
        }
    }
    
    /** 重试失败的网络操作 */
    public void retryPending() {
        // Taking and clearing the field first means a retry runs at most once per failure; the
        // retried call may set it again if it hits another 401.
        final Runnable r = pendingRetry;
        pendingRetry = null;
        if (r != null) {
            new Thread(r).start();
        }
    }
    
    /** 是否有待重试的操作 */
    public boolean hasPendingRetry() {
        return pendingRetry != null;
    }
    
    /** 启动定期同步(轮询), 默认 10 秒 */
    public void startPeriodicSync() {
        startPeriodicSync(DEFAULT_POLL_INTERVAL_MS);
    }

    /** 启动定期同步(轮询), 自定义间隔 */
    public void startPeriodicSync(long intervalMs) {
        if (!client.isLoggedIn()) return;
        // Non-positive values fall back to the default, e.g. 0 gives 10000 ms.
        pollIntervalMs = intervalMs > 0 ? intervalMs : DEFAULT_POLL_INTERVAL_MS;
        // A second start call while polling only changes the interval used from the next round.
        if (!pollingStarted) {
            pollingStarted = true;
            handler.postDelayed(pollRunnable, pollIntervalMs);
            // Integer division: an interval of 1500 ms is logged as 1 second.
            Log.i(TAG, "已启动 " + (pollIntervalMs / 1000) + " 秒轮询同步");
        }
    }

    /** 动态调整轮询间隔 (正在轮询时会在下一轮生效) */
    public void setPollInterval(long intervalMs) {
        pollIntervalMs = intervalMs > 0 ? intervalMs : DEFAULT_POLL_INTERVAL_MS;
        Log.i(TAG, "轮询同步间隔调整为 " + (pollIntervalMs / 1000) + " 秒");
    }

    public void stopPeriodicSync() {
        if (pollingStarted) {
            // Stops future rounds only; a pull already running on a background thread finishes.
            handler.removeCallbacks(pollRunnable);
            pollingStarted = false;
        }
    }

    /**
     * 实时拉取云端股票并合并到本地(被定时轮询调用, 也可手动调用)
     * <p>云端更新的将直接覆盖本地对应股票(保留本地较新 ts );
     * 云端删除的将从本地同步删除。
     * 数据有变化时发送 ACTION_SYNC_DATA_CHANGED 供主界面刷新。</p>
     */
    public boolean pullAndMerge() {
        if (!client.isLoggedIn()) return false;
        // False means not logged in, another sync running, or a failed pull; callers cannot tell
        // these apart.
        if (!syncing.compareAndSet(false, true)) return false;
        try {
            SyncClient.SyncStockResult result = client.getStocks();
            handleClearStockIfNeeded(result.clearStock);
            // Timestamps are preserved here so local edits not yet uploaded keep their newer
            // stamps.
            applyServerStocks(result.stocks, true);
            // 同步服务器上的均线开关设置
            syncMaAlarmSettings();
            return true;
        } catch (SyncClient.SyncUnauthorizedException e) {
            Log.w(TAG, "拉取失败(401,已触发重新登录): " + e.getMessage());
            notifyPullFailure();
        } catch (Exception e) {
            Log.w(TAG, "拉取失败: " + e.getMessage());
            notifyPullFailure();
        } finally {
            syncing.set(false);
        }
        // Reached only after one of the catch blocks has run.
        return false;
    }

    /**
     * 同步均线开关设置：上传本地值到服务器，如果服务器有更新则拉取
     */
    private void syncMaAlarmSettings() {
        // Best effort: every failure is logged and never reaches the stock sync that called it.
        try {
            boolean localEnabled = SettingsActivity.getMaAlarmEnabled(context);
            long localTs = SettingsActivity.getMaAlarmEnabledTs(context);

            // 先上传本地值
            try {
                // An upload failure does not prevent pulling the server value.
                client.uploadMaAlarmSettings(localEnabled, localTs);
            } catch (Exception e) {
                Log.w(TAG, "上传均线开关失败: " + e.getMessage());
            }

            // 再拉取服务器值，如果服务器较新则覆盖本地
            SyncClient.MaAlarmSettings server = client.getMaAlarmSettings();
            // The server wins only when strictly newer: local ts 5000 and server ts 6000 overwrite
            // local, while equal stamps keep the local value.
            if (server != null && server.lastModified > localTs) {
                SettingsActivity.setMaAlarmEnabled(context, server.enabled, server.lastModified);
                Log.i(TAG, "均线开关已从服务器更新: enabled=" + server.enabled + ", ts=" + server.lastModified);
                // 通知前台刷新（均线开关可能影响UI）
                try {
                    // Reports a modification so the UI redraws after the switch changed.
                    Intent intent = new Intent(ACTION_SYNC_DATA_CHANGED)
                            .putExtra(EXTRA_ADDED, 0).putExtra(EXTRA_MODIFIED, 1).putExtra(EXTRA_REMOVED, 0);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Throwable t) {
                    Log.w(TAG, "广播均线开关变更失败: " + t.getMessage());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "同步均线开关异常: " + e.getMessage());
        }
    }

    private void notifyPullFailure() {
        long now = System.currentTimeMillis();
        // Example: failures at 0 s and 30 s produce one message; the next can appear from 60 s
        // onward.
        if (now - lastPullFailureHint < PULL_FAILURE_HINT_INTERVAL_MS) return; // 防刷: 60 秒内只提示一次
        lastPullFailureHint = now;
        postMsg("同步失败：无法从服务器拉取最新数据，请检查网络或重新登录");
    }
    
    /** 收集本地股票(跳过服务器墓碑) → SyncStock 列表 */
    private List<SyncClient.SyncStock> collectLocalStocks(StockMng stockMng) {
        List<SyncClient.SyncStock> out = new ArrayList<>();
        List<StockMng> list = stockMng.getStocks();
        // A null list from StockMng yields an empty upload rather than an error.
        if (list == null) return out;
        for (StockMng s : list) {
            String code = s.GetCode();
            // 已被服务器软删除的股票不再上传
            if (serverDeletedCodes.contains(code)) {
                Log.i(TAG, "跳过上传：服务器已软删除该股票 " + code);
                continue;
            }
            SyncClient.SyncStock sync = new SyncClient.SyncStock();
            sync.code = code;
            sync.name = s.GetName();
            sync.price_h = s.GetHigh();
            sync.price_l = s.GetLow();
            sync.rise = s.GetRise();
            sync.drop = s.GetDrop();
            sync.valid = s.IsValid() ? 1 : 0;
            // last_modified: 优先取本地保存的时间戳, 否则当前时间
            sync.last_modified = getLocalTimestamp(code, System.currentTimeMillis());
            out.add(sync);
        }
        return out;
    }
    
    /**
     * 把服务器返回的股票列表写入本地.
     * @param preserveLocalTs true = 本地时间戳比服务器新时保留本地时间戳, false = 始终使用服务器时间戳
     * <p>本地不在服务器列表中或已被服务器软删除的股票将从本地删除;
     * 同时将已删除 code 缓存到 serverDeletedCodes, 使其不会被回写到服务器.</p>
     */
    private void applyServerStocks(List<SyncClient.SyncStock> server, boolean preserveLocalTs) {
        // A null list returns before the tombstones are cleared, leaving both local rows and
        // tombstones as they were.
        if (server == null) return;
        StockMng stockMng = new StockMng(sqlite);
        boolean anyAdded = false;
        boolean anyModified = false;
        boolean anyRemoved = false;
        // 服务器软删除的 code：从本地删除 + 标记, 之后上传时跳过, 避免闪现/复活
        Map<String, SyncClient.SyncStock> serverMap = new HashMap<>();
        // The tombstone set is rebuilt from this response alone; codes tombstoned only locally by
        // notifyStockDeleted are dropped unless the server lists them as deleted.
        serverDeletedCodes.clear();
        for (SyncClient.SyncStock s : server) {
            if (s == null) continue;
            if (s.deleted) {
                serverDeletedCodes.add(s.code);
            } else {
                // If a code appears more than once among non-deleted entries, the later entry
                // replaces the earlier one.
                serverMap.put(s.code, s);
            }
        }

        // 先删除本地不在服务器列表中(或已被软删除)的股票
        List<StockMng> local = stockMng.getStocks();
        if (local != null) {
            for (StockMng s : local) {
                String code = s.GetCode();
                if (serverMap.containsKey(code) && !serverDeletedCodes.contains(code)) continue;
                try {
                    // A failed delete is logged and the loop moves on to the next code.
                    stockMng.Delete(code);
                    removeLocalTimestamp(code);
                    anyRemoved = true;
                } catch (Exception e) {
                    Log.w(TAG, "删除本地股票失败: " + code, e);
                }
            }
        }
        boolean addedNewStock = false;
        for (SyncClient.SyncStock s : serverMap.values()) {
            try {
                // stockExists calls Get, so for an existing code stockMng already holds the
                // current local values.
                boolean exists = stockExists(stockMng, s.code);
                String name = s.name;
                float ph = s.price_h;
                float pl = s.price_l;
                int rise = s.rise;
                int drop = s.drop;
                boolean valid = s.valid == 1;

                // 已存在: 以服务器数据覆盖本地
                boolean changed = false;
                if (exists) {
                    // Reloads the local row into stockMng's fields so the comparison below reads
                    // local values before Set overwrites them.
                    stockMng.Get(s.code);
                    // High, low, rise, drop and valid count as a modification. Name changes are
                    // still written but do not set the modified flag on the broadcast.
                    changed = (s.price_h != stockMng.GetHigh())
                            || (s.price_l != stockMng.GetLow())
                            || (s.rise != stockMng.GetRise())
                            || (s.drop != stockMng.GetDrop())
                            || (s.valid != (stockMng.IsValid() ? 1 : 0));
                    stockMng.Set(s.code, name, ph, pl, rise, drop, valid);
                    stockMng.Update();
                } else {
                    stockMng.Set(s.code, name, ph, pl, rise, drop, valid);
                    stockMng.Add();
                    addedNewStock = true;
                    anyAdded = true;
                }
                if (changed) anyModified = true;
                // last_modified 兼容: 0/缺失按 now; 已有本地值且更晚则保留本地时间戳
                long serverTs = s.last_modified > 0 ? s.last_modified : System.currentTimeMillis();
                long localTs = getLocalTimestamp(s.code, 0);
                if (preserveLocalTs && localTs > 0 && localTs > serverTs) {
                    Log.i(TAG, "保留本地较新的时间戳: " + s.code + " localTs=" + localTs + " > serverTs=" + serverTs);
                    // 保留本地时间戳, 下次上传时会带着 localTs 推送回服务器
                } else {
                    saveLocalTimestamp(s.code, serverTs);
                }
            } catch (Exception e) {
                Log.w(TAG, "写入本地股票失败: " + s.code, e);
            }
        }
        // Called once per apply, and only when at least one row was inserted.
        if (addedNewStock) Compare.markSyncNewStock();
        // 仅当本轮真正发生了增/改/删时，广播给前台刷新UI
        if (anyAdded || anyModified || anyRemoved) {
            Log.i(TAG, "同步数据发生变化(新增=" + anyAdded + " 修改=" + anyModified + " 删除=" + anyRemoved + ")，广播通知前台刷新");
            try {
                // The extras are booleans telling the receiver which kinds of change happened.
                Intent intent = new Intent(ACTION_SYNC_DATA_CHANGED)
                        .putExtra(EXTRA_ADDED, anyAdded)
                        .putExtra(EXTRA_MODIFIED, anyModified)
                        .putExtra(EXTRA_REMOVED, anyRemoved);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Throwable t) {
                Log.w(TAG, "广播同步变更通知失败: " + t.getMessage());
            }
        }
    }
    
    /**
     * Any exception from Get counts as not existing; on success the record is left loaded in m.
     */
    private boolean stockExists(StockMng m, String code) {
        try {
            m.Get(code);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
    
    /**
     * 刷新服务器墓碑集合：仅用最近一次 getStocks 响应中的软删除项，
     * 供上传过滤使用。server 为空时保持上一次的值。
     */
    private void refreshServerDeleted(List<SyncClient.SyncStock> server) {
        // A null list keeps the previous tombstones; otherwise only soft-deleted entries from this
        // response remain.
        if (server == null) return;
        serverDeletedCodes.clear();
        for (SyncClient.SyncStock s : server) {
            if (s != null && s.deleted) serverDeletedCodes.add(s.code);
        }
    }

    private void applyServerMas(List<SyncClient.SyncMaPrice> mas) {
        if (mas == null) return;
        MaPriceMng maMng = new MaPriceMng(sqlite);
        for (SyncClient.SyncMaPrice m : mas) {
            float[] cur = maMng.getMaPrices(m.code);
            // Only codes that already have a stored MA array are updated, and non-positive periods
            // are skipped.
            if (cur == null || m.period <= 0) continue;
            int idx = periodIndex(m.period);
            if (idx < 0) continue;
            // Updates one slot in place and saves the whole array back, one write per server
            // entry.
            cur[idx] = m.price;
            maMng.saveMaPrices(m.code, cur);
        }
    }
    
    /**
     * Returns the position of the period in MA_PERIODS, which applyServerMas uses as the index
     * into the stored price array; unknown periods give -1.
     */
    private int periodIndex(int period) {
        for (int i = 0; i < MaPriceMng.MA_PERIODS.length; i++) {
            if (MaPriceMng.MA_PERIODS[i] == period) return i;
        }
        return -1;
    }
    
    /**
     * 检查服务器返回的 clear_stock 版本：
     * - 本地已知版本比服务器旧 → 其他端清空过：清除本地同步数据和时间戳
     * @return true 表示检测到跨端清空并已同步清理本地
     */
    private boolean handleClearStockIfNeeded(int serverClearStock) {
        // Example: stored 2 and server 3 clears local data and stores 3; a later response still
        // carrying 3 does nothing, and a lower server value is ignored.
        int localSeen = prefs().getInt(PREF_CLEAR_STOCK, 0);
        if (serverClearStock > localSeen) {
            Log.i(TAG, "检测到跨端清空: server clear_stock=" + serverClearStock + " > local=" + localSeen);
            // Rows and timestamps are wiped before the new version is stored, so a crash in
            // between causes the clear to be detected again next time.
            sqlite.clearSyncStocks();
            clearLocalTimestamps();
            prefs().edit().putInt(PREF_CLEAR_STOCK, serverClearStock).apply();
            postMsg("其它端已清空股票，本地已同步清空");
            // Only EXTRA_REMOVED is set on this broadcast.
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent(ACTION_SYNC_DATA_CHANGED).putExtra(EXTRA_REMOVED, true));
            return true;
        }
        return false;
    }
    
    /**
     * 本地触发清空：先调用服务器清空接口取得新的 clear_stock 版本，
     * 然后清除本地同步数据。返回新版本号。
     */
    public int clearStocksAcrossClients() throws Exception {
        if (!client.isLoggedIn()) throw new Exception("未登录");
        // Unlike the other entry points, a busy or logged-out state throws, so the caller can
        // report it.
        if (!syncing.compareAndSet(false, true)) throw new Exception("正在同步中，请稍后再试");
        // If the server call throws, nothing local is cleared and the exception propagates.
        try {
            // 1. 调用服务器 clear_stock API
            int newVersion = client.clearStock();
            // 2. 清除本地同步数据和时间戳
            sqlite.clearSyncStocks();
            clearLocalTimestamps();
            // Storing the server's new version prevents handleClearStockIfNeeded from treating
            // this client's own clear as a remote one.
            prefs().edit().putInt(PREF_CLEAR_STOCK, newVersion).apply();
            Log.i(TAG, "本地清空完成，clear_stock=" + newVersion);
            return newVersion;
        } finally {
            syncing.set(false);
        }
    }
    
    private void clearLocalTimestamps() {
        SharedPreferences.Editor ed = prefs().edit();
        // Iterates over the map from getAll and batches every removal in one editor, applied once
        // at the end.
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            if (e.getKey() != null && e.getKey().startsWith(PREF_TS_PREFIX)) {
                ed.remove(e.getKey());
            }
        }
        ed.apply();
    }
    
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    private long getLocalTimestamp(String code, long def) {
        // Stored values of 0 or below are treated as missing and give def.
        long v = prefs().getLong(PREF_TS_PREFIX + code, 0);
        return v > 0 ? v : def;
    }
    
    private void saveLocalTimestamp(String code, long ts) {
        prefs().edit().putLong(PREF_TS_PREFIX + code, ts).apply();
    }
    
    private void removeLocalTimestamp(String code) {
        prefs().edit().remove(PREF_TS_PREFIX + code).apply();
    }
    
    /** 上传本地报警日志 */
    public void uploadLocalAlarmLogs() throws Exception {
        // Runs without the sync flag, so it can overlap a stock sync.
        if (!client.isLoggedIn()) return;
        List<SyncClient.SyncAlarmLog> logs = collectAlarmLogs();
        if (logs == null || logs.isEmpty()) return;
        client.uploadAlarmLogs(logs);
    }
    
    private List<SyncClient.SyncAlarmLog> collectAlarmLogs() {
        List<SyncClient.SyncAlarmLog> out = new ArrayList<>();
        try {
            // Takes the 100 newest rows by _id, newest first.
            Cursor c = sqlite.getReadableDatabase().rawQuery(
                "SELECT code, name, message, alarm_type, create_time FROM alarm_log ORDER BY _id DESC LIMIT 100",
                null);
            while (c.moveToNext()) {
                SyncClient.SyncAlarmLog l = new SyncClient.SyncAlarmLog();
                String code = c.getString(0);
                String name = c.getString(1);
                // The id is built from the raw code, type and time columns, so two logs with the
                // same three values share an id, and a null column appears as the text null.
                l.id = "al_" + code + "_" + c.getString(3) + "_" + c.getString(4);
                l.code = code == null ? "" : code;
                l.type = c.getString(3) == null ? "alarm" : c.getString(3);
                l.content = (name == null ? "" : name) + " " + (c.getString(2) == null ? "" : c.getString(2));
                l.create_time = c.getString(4);
                out.add(l);
            }
            c.close();
        } catch (Exception e) {
            // On failure the rows read so far are still returned.
            Log.w(TAG, "读取报警日志失败: " + e.getMessage());
        }
        return out;
    }
}
