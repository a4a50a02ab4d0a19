/*
 * Runs the main screen of a stock price alarm. It keeps a list of watched stocks from the local
 * database and polls prices on a one-second handler tick during trading time. The user can add,
 * edit, pause, delete and sort stocks, or import them from an image through on-device text
 * recognition. One Handler runnable drives the polling loop; check_inter, check_count_down and
 * err_times set its pace, and static flags such as is_http_timeout and is_notified live for the
 * whole process. List rows are HashMaps held both by a SimpleAdapter and as the ListView tag, so
 * sorting and price refreshes reorder or edit that one list in place; stock changes are marked on
 * the SyncManager and uploaded on worker threads once sync is logged in.
 */
package alarm.stock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlarmActivity extends Activity {
    /**
     * Request codes tell onActivityResult which launch a result belongs to: 1001 is the image
     * picker, and 2001 is the settings screen, whose result starts sync if the account is now
     * logged in.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1001;
    private static final int REQUEST_CODE_SYNC_LOGIN = 2001;
    /**
     * Created once in onCreate with the Chinese-script options. processImage runs each picked
     * image through it, so it must exist before an image result arrives.
     */
    private TextRecognizer textRecognizer;
    /**
     * m_update and m_login refer to each other: onCreate builds the Login from the Update and then
     * hands it back through SetLoginer.
     */
    private Update m_update;
    private Login m_login;
	/**
	 * One database helper passed to every StockMng, MaPriceMng and MaAlarmLogMng this activity
	 * creates, including those built on worker threads.
	 */
	StockSQLite mySqlite;
	// Sync manager
	private SyncManager m_syncManager;
	/** Last known [price, chg] per lower-cased stock code, used when a price fetch fails so the list does not fall back to 0.0 */
	private static final Map<String, String[]> lastPriceCache = new ConcurrentHashMap<>();

	/**
	 * Copies the price and change of each adapter row that has a code and a price into
	 * lastPriceCache, so a rebuild without fresh quotes still shows the last values. Rows that are
	 * not Maps are skipped, and a row without chg is cached with "0.0". Any exception only logs a
	 * warning and leaves the cache as far as it got.
	 */
	private void snapshotCurrentPricesToCache() {
		try {
			ListView list = (ListView) this.findViewById(R.id.ListView01);
			if (list == null) return;
			ListAdapter adapter = list.getAdapter();
			if (adapter == null) return;
			for (int i = 0; i < adapter.getCount(); i++) {
				Object obj = adapter.getItem(i);
				if (!(obj instanceof Map)) continue;
				@SuppressWarnings("unchecked")
				Map<String, Object> item = (Map<String, Object>) obj;
				Object c = item.get("code");
				if (c == null) continue;
				Object p = item.get("price");
				Object chg = item.get("chg");
				if (p != null) {
					// Keys are lower-cased here and at every other write and read of the cache, so
					// codes that differ only in letter case share one entry.
					lastPriceCache.put(String.valueOf(c).toLowerCase(), new String[]{String.valueOf(p), chg==null?"0.0":String.valueOf(chg)});
				}
			}
		} catch (Exception e) {
			Log.w("SnapshotPrices", "\u5feb\u7167\u4ef7\u683c\u5931\u8d25: " + e.getMessage());
		}
	}
	/** Stock alarm settings in the local database */
	StockMng m_stockMng ;
	/* Whether the last price fetch failed */
	static boolean is_http_timeout=false;
	/**
	 * Runs the polling runnable on the main thread and also times the end of status messages. It
	 * is assigned in onCreate, so showStatusMessageFor5s must not run before that.
	 */
	Handler handler;
	/**
	 * The single polling loop. Each tick reposts itself, and a path that does not repost ends the
	 * loop until btn_stop posts it again.
	 */
	Runnable runnable ;
	/* Whether this is the first run */
	static boolean is_first_run=true;
	/**
	 * These static flags outlive the activity, so a new instance after onDestroy starts with the
	 * values the last one left. stock_trade_time records whether the previous tick was in trading
	 * time, which lets the loop act on the change between the two states.
	 */
	static  boolean is_notified=false;
	static boolean stock_trade_time=false;
	/* Whether the moving-average data has been refreshed since start */
	private static boolean maDataRefreshedToday = false;
	
	/**
	 * Shared by several worker threads, each of which assigns it from the client's getInstance
	 * right before using it.
	 */
	SinaStockClient mClient;
	private String url_reg="";
	private String url_apk="";
	private String url_ver="";

	// Moving-average data download
	private MaDownloader m_maDownloader;
	/**
	 * The downloader computes moving averages for a code and m_maMng stores them. Both the add
	 * handler and refreshMaDataForAllStocks use them from worker threads.
	 */
	private MaPriceMng m_maMng;
	private MaAlarmLogMng m_maAlarmLogMng;

	/**
	 * Reloads the list when SyncManager announces merged data. It is registered in onResume and
	 * unregistered in onPause, so data merged while the screen is hidden is picked up by the
	 * reload that onResume already performs.
	 */
	private final BroadcastReceiver syncDataChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (intent == null) return;
			String action = intent.getAction();
			if (!SyncManager.ACTION_SYNC_DATA_CHANGED.equals(action)) return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The activity may be closing by the time this posted runnable runs; in
						// that case its views are not touched.
						if (isFinishing() || isDestroyed()) return;
						reloadStockListFromDb();
					} catch (Throwable t) {
						Log.e("SyncRefresh", "\u540c\u6b65\u540e\u5237\u65b0\u754c\u9762\u5931\u8d25: " + t.getMessage(), t);
					}
				}
			});
		}
	};

	/**
	 * Reloads the stock list from the database and refreshes the page, e.g. after a sync merge.
	 */
	private void reloadStockListFromDb() {
		// Every failure inside is caught and logged, so a reload that fails early leaves the
		// previous rows on screen.
		try {
			if (mySqlite == null) return;
			if (isFinishing() || isDestroyed()) return;

			// No quotes are fetched here; only the stock settings are reread from the database.
			List<StockMng> stocks = m_stockMng.getStocks();
			ListView list = (ListView) this.findViewById(R.id.ListView01);
			if (list == null) return;

			// createListView leaves no adapter when the list is empty. An empty adapter is set
			// here instead, so rows from the previous data are cleared.
			if (stocks == null || stocks.size() == 0) {
				SimpleAdapter adapter = new SimpleAdapter(this,
						new ArrayList<HashMap<String, Object>>(),
						R.layout.list_items,
						new String[] { "name", "price", "chg", "high", "low", "rise", "drop" },
						new int[] { R.id.list_name, R.id.list_price_now, R.id.list_change_now, R.id.list_high, R.id.list_low, R.id.list_rise, R.id.list_drop });
				list.setAdapter(adapter);
				showHeaderControls();
			} else {
				// Prices come from the snapshot cache when none were fetched
				createListView(stocks);
				// DisableItems then recolours the rows already drawn into highlighted, paused or
				// normal state.
				DisableItems(stocks);
				showHeaderControls();
				Log.i("SyncRefresh", "\u540c\u6b65\u6570\u636e\u5df2\u5237\u65b0\u754c\u9762\uff0c\u5f53\u524d\u80a1\u7968\u6570=" + stocks.size());
			}
		} catch (Throwable t) {
			Log.e("SyncRefresh", "\u4ece\u6570\u636e\u5e93\u91cd\u8f7d\u5217\u8868\u5931\u8d25: " + t.getMessage(), t);
		}
	}

	/**
	 * Uses SystemClock.uptimeMillis, which does not jump when the wall clock changes. For example,
	 * a message shown at uptime 100000 ms stays protected until 105000 ms.
	 */
	private boolean isStatusMessageActive() {
		return statusMessageUntilUptimeMs > SystemClock.uptimeMillis();
	}

	// Shows a temporary status message that the polling loop will not overwrite for 5 seconds
	public void showStatusMessageFor5s(String message) {
		TextView eView = (TextView) this.findViewById(R.id.edit_stock_info);
		if (eView == null) return;
		statusMessageUntilUptimeMs = SystemClock.uptimeMillis() + 5 * 1000;
		eView.setText(StockTime.GetTime() + " " + message);
		// Setting the deadline first and reposting the clear runnable makes a second message
		// within the 5 seconds restart the full window, instead of ending at the first message's
		// time.
		handler.removeCallbacks(clearStatusMessageRunnable);
		handler.postDelayed(clearStatusMessageRunnable, 5 * 1000);
	}

	/**
	 * Written from the UI thread and from doRelogin's worker thread, hence volatile. It is true
	 * from the moment a relogin dialog is built until it is cancelled, refused for bad input, or
	 * the login attempt ends.
	 */
	private volatile boolean reloginDialogShowing = false;
	/**
	 * Built when the activity is constructed on the main thread, so it posts to the main looper.
	 * It carries only the auto-hide runnable.
	 */
	private final Handler uiHandler = new Handler();
	private static final long AUTO_HIDE_HEADER_DELAY_MS = 15_000L;
	private final Runnable autoHideHeaderRunnable = new Runnable() {
		@Override
		public void run() {
			hideHeaderControlsIfNeeded();
		}
	};
	/**
	 * 0 means no status message is protected; any value at or below the current uptime has the
	 * same effect.
	 */
	private long statusMessageUntilUptimeMs = 0L;
	private final Runnable clearStatusMessageRunnable = new Runnable() {
		@Override
		public void run() {
			statusMessageUntilUptimeMs = 0L;
		}
	};
	
	/**
	 * check_inter is 5 while fetches succeed, 10 after one or two failures in a row, and 60 from
	 * the third on. check_count_down counts ticks down to the next check and is refilled from
	 * check_inter.
	 */
	int check_inter=5;										// seconds between checks
	int check_count_down=check_inter;
	int err_times=0;											// consecutive fetch failures
	int check_times=0;										// checks since start
	/**
	 * Holds StockTime.GetCurTime at onCreate; the loop compares the current value against it to
	 * decide when to log in.
	 */
	int enter_time=0;
	
	/** Index of the highlighted list item, -1 if none */
	private int highlightedPosition = -1;
	/** Code of the highlighted stock */
	private String highlightedCode = null;
	
	/** List sorting by name / price / change, cycling through three states */
	private enum SortColumn { NONE, NAME, PRICE, CHG }
	private enum SortOrder { NONE, ASC, DESC }
	/**
	 * NONE in either field turns sorting off. onSortHeaderClicked sets both to NONE together at
	 * the end of a click cycle.
	 */
	private SortColumn sortColumn = SortColumn.NONE;
	private SortOrder sortOrder = SortOrder.NONE;
	/** Header texts without the sort arrow */
	private String lastHeaderNameBaseText = "\u540d\u79f0";
	/**
	 * These defaults matter only when a header view is missing; bindSortHeaderClicks replaces them
	 * with the layout's texts.
	 */
	private String lastHeaderPriceBaseText = "\u73b0\u4ef7";
	private String lastHeaderChgBaseText = "\u73b0\u6da8";

	/**
	 * Prompts at most once per app data: the asked flag is saved before the dialog appears, so
	 * dismissing it also counts as asked. An app that is already exempt, or a missing
	 * PowerManager, skips the whole prompt.
	 */
	private void redirectToIgnoreBatteryOptimizationIfNeeded() {
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
			// Ask only once
			if (getSharedPreferences("stock_pref", MODE_PRIVATE).getBoolean("battery_opt_asked", false)) return;
			getSharedPreferences("stock_pref", MODE_PRIVATE).edit().putBoolean("battery_opt_asked", true).apply();
			new AlertDialog.Builder(this)
				.setTitle("\u4fdd\u6301\u9884\u8b66\u4e0d\u4e2d\u65ad")
				.setMessage("\u4e3a\u907f\u514d\u7cfb\u7edf\u5728\u540e\u53f0\u9650\u5236\u6216\u6740\u6389\u672c\u5e94\u7528\u5bfc\u81f4\u9884\u8b66\u4e2d\u65ad\uff0c\u5efa\u8bae\u5141\u8bb8\u672c\u5e94\u7528\u5ffd\u7565\u7535\u6c60\u4f18\u5316\uff08\u4ec5\u7528\u4e8e\u4fdd\u6301\u540e\u53f0\u8fd0\u884c\uff09\u3002")
				.setPositiveButton("\u53bb\u8bbe\u7f6e", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int w) {
						try {
							// Opens the per-app exemption request for this package. If no activity
							// handles it, the general battery settings are tried, and a toast is
							// the last resort.
							Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
									Uri.parse("package:" + getPackageName()));
							startActivity(intent);
						} catch (Exception e) {
							// Fall back to the general battery optimization settings
							try {
								Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
								startActivity(intent);
							} catch (Exception e2) {
								Toast.makeText(AlarmActivity.this,
										"\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u672c\u5e94\u7528\u540e\u53f0\u8fd0\u884c",
										Toast.LENGTH_LONG).show();
							}
						}
					}
				})
				.setNegativeButton("\u6682\u4e0d", null)
				.show();
		} catch (Exception e) {
			Log.e("AlarmActivity", "\u7535\u6c60\u4f18\u5316\u5f15\u5bfc\u5931\u8d25: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Wires the screen in a fixed order: crash handling first so later failures are recorded, then
	 * the data managers, background keep-alive, list, header, sync and update check, then the
	 * polling loop and last the button listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Installed before anything else can fail. The previous crash text is shown right after,
		// before this run can overwrite the file.
		installCrashCatcher();
		showLastCrashIfAny();
		
		DeviceReporter.reportAsync(this);
		
		enter_time=StockTime.GetCurTime();
		
		mySqlite=new StockSQLite(this);
		m_stockMng=new StockMng(mySqlite);
		m_maMng=new MaPriceMng(mySqlite);
		m_maDownloader=new MaDownloader();
		m_maAlarmLogMng = new MaAlarmLogMng(mySqlite);
		final Button btn_stop=(Button)this.findViewById(R.id.btn_stop);
		// Foreground keep-alive service, with WorkManager as the fallback that starts it again
		StockAlertService.start(this);
		// KEEP leaves an already scheduled job with this name in place, so relaunching the
		// activity does not restart its period. 15 minutes is the shortest period WorkManager
		// allows.
		WorkManager.getInstance(this).enqueueUniquePeriodicWork("stock_check", ExistingPeriodicWorkPolicy.KEEP,
				new PeriodicWorkRequest.Builder(StockCheckWorker.class, 15, TimeUnit.MINUTES).build());
		redirectToIgnoreBatteryOptimizationIfNeeded();
		// Built before any quote arrives, so rows show cached prices or "0.0" until a refresh
		// fills them.
		createListView(m_stockMng.getStocks());
		// Outside trading hours, start in the trading state so the first tick refreshes prices once
		if(!StockTime.IsTradeTime())
			stock_trade_time=true;

		final TextView eView=(TextView)this.findViewById(R.id.edit_stock_info);
		final ListView listview = (ListView) this.findViewById(R.id.ListView01);
		eView.setText(m_stockMng.GetCode());
		bindSortHeaderClicks();
		// Show the header controls at start and start the auto-hide timer
		showHeaderControls();
		scheduleAutoHideHeader();

        // Focus goes to the stop button so no editor field starts focused.
        // isUserEditingHeaderInputs would otherwise read a focused field as typing and keep
        // selections from filling the editor.
        btn_stop.setFocusable(true);
        btn_stop.requestFocus();
		btn_stop.setFocusableInTouchMode(true);

		m_update=new Update(this);
		// The Login is built from the Update, and the next line links it back.
		m_login=new Login(m_update);
		m_update.SetLoginer(m_login);
		
		// Both listeners are attached before periodic sync is started below, so its first messages
		// and any expired-session report already reach this screen.
		m_syncManager = new SyncManager(this);
		m_syncManager.setListener(new SyncManager.SyncListener() {
			@Override
			public void onSyncMessage(String message) {
				try {
					TextView eView = (TextView) AlarmActivity.this.findViewById(R.id.edit_stock_info);
					if(eView != null) {
						eView.setText(StockTime.GetTime() + " " + message);
					}
				} catch (Exception e) {
					// ignore
				}
			}
		});

		// Ask for a new login when the sync session expires
		m_syncManager.setSessionExpiredListener(new SyncManager.SessionExpiredListener() {
			@Override
			public void onSessionExpired(final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						promptRelogin(message);
					}
				});
			}
		});

		// Periodic sync starts here only for an account that is already logged in. A later login
		// starts it from onActivityResult or doRelogin.
		if (m_syncManager.getClient().isLoggedIn()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					m_syncManager.startPeriodicSync();
				}
			}).start();
		}

        // Check for updates after 2 seconds
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    m_update.check();
                } catch (Exception e) {
                    Log.e("autoUpdate", "\u81ea\u52a8\u68c0\u67e5\u66f4\u65b0\u5931\u8d25: " + e.getMessage(), e);
                }
            }
        }, 2000);

        // Created after the polling setup so processImage can use it for any later image result.
        textRecognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        
        /*
         * Main loop, checks all stocks once per tick
         */
        handler=new Handler();
		// One tick of the loop. Inside trading time it counts ticks down; at zero it runs a
		// Compare over all stocks, adjusts check_inter from is_http_timeout, and reposts unless
		// is_notified is set. Outside trading time it refreshes prices once when trading ends and
		// otherwise repaints the status line.
		runnable= new Runnable(){
			public void run(){
				final TextView eView=(TextView)AlarmActivity.this.findViewById(R.id.edit_stock_info);
				// Codes are read on each tick, so added or deleted stocks take effect on the next
				// one.
				String[] codes =AlarmActivity.this.m_stockMng.GetCodes();
				/* No stocks yet: show the introduction */
				if(codes.length==0) {
					btn_stop.setText("\u5f00\u59cb");
					eView.setHeight(100);
					eView.setText("\n\u60a8\u8fd8\u6ca1\u6709\u6dfb\u52a0\u80a1\u7968\uff0c\u8bf7\u8f93\u5165\u80a1\u7968\u4ee3\u7801\u6dfb\u52a0\u80a1\u7968\u3002\n");
					eView.append("        \u58f0\u52a8\u91d1\u6765\u662f\u4e00\u4e2a\u80a1\u4ef7\u9884\u8b66\u8f6f\u4ef6\u3002\u60a8\u5148\u8bbe\u7f6e\u597d\u9884\u8b66\u6761\u4ef6\uff0c\u65e0\u9700\u76ef\u76d8\u3002\u5f53\u80a1\u4ef7\u5230\u8fbe\u60a8\u8bbe\u7f6e\u7684\u6761\u4ef6\u65f6\uff0c\u8f6f\u4ef6\u81ea\u52a8\u53d1\u51fa\u63d0\u793a\uff01\n");
					eView.append("\u8bf4\u660e\uff1a\u672c\u8f6f\u4ef6\u53ea\u63d0\u4f9b\u62a5\u8b66\u529f\u80fd\uff0c\u4e0d\u80fd\u4e70\u5356\u80a1\u7968\uff01");
		            eView.append("\n\u672c\u8f6f\u4ef6\u5c3d\u6700\u5927\u52aa\u529b\u63d0\u4f9b\u51c6\u786e\u53ef\u9760\u7684\u4fe1\u606f\u3002\u4f46\u5bf9\u4e8e\u4f7f\u7528\u672c\u8f6f\u4ef6\u7ed9\u60a8\u9020\u6210\u7ecf\u6d4e\u6216\u7cbe\u795e\u4e0a\u7684\u635f\u5931\uff0c\u672c\u8f6f\u4ef6\u53ca\u5176\u4f5c\u8005\u4e0d\u8d1f\u4efb\u4f55\u6cd5\u5f8b\u8d23\u4efb\uff01\n\u7248\u6743\u6240\u6709 Example Studio www.app.example");
		            return;
		        }
				if(is_first_run) {
					is_first_run=false;
				}
				// Status text is written only when no temporary message is active, here and on
				// most later paths, so messages from showStatusMessageFor5s stay readable for
				// their 5 seconds.
				if (StockTime.IsTradeTime()) {
					if(!is_http_timeout){
						if(!stock_trade_time){
							stock_trade_time=true;
							if(!AlarmActivity.this.isStatusMessageActive()) {
								eView.setText(StockTime.GetTime() + " \u9884\u8b66\u5f00\u59cb");
							}
						}else{
							if(!AlarmActivity.this.isStatusMessageActive()) {
								eView.setText(StockTime.GetTime() + " \u9884\u8b66\u4e2d...");
							}
						}
					}
					/* Log in between 60 and 100 seconds after start */
					if(StockTime.GetCurTime()-enter_time>60&&StockTime.GetCurTime()-enter_time<100){
						// The login window is checked on every tick, and Do is called whenever
						// IsLogin is still false, so more than one attempt can happen inside the
						// window.
						if(!m_login.IsLogin()) {
							m_login.Do();
						}
					}
					try {
						// Count down the seconds until the next check
						if (check_count_down-- > 0) {
							// Post-decrement: with check_inter 5 the ticks see 5, 4, 3, 2 and 1
							// and repost, and the sixth tick sees 0 and runs the check, so checks
							// fall about every 6 seconds. When fetches work again after
							// check_inter reached 60, a remaining count above 10 is cut to 1, so
							// the next check comes within two ticks instead of up to a minute.
							if (!is_http_timeout && check_count_down > 10) {
								check_count_down = 1;
							}
							handler.postDelayed(this, 1000);
						} else {
							// The count is refilled before check_inter is changed below, so a new
							// pace applies from the interval after this one.
							check_count_down = check_inter;

							// A new Compare is made for every check, with the status view, list
							// and moving-average managers; execute receives the stock manager.
							Compare cmp = new Compare(AlarmActivity.this, eView, listview, m_maMng, m_maAlarmLogMng);
							cmp.execute(m_stockMng);
							// Refresh moving averages on the first check, while the network is slow, or every 360th check
							if (!maDataRefreshedToday || check_inter > 5 || ++check_times % 360 == 0) {
								refreshMaDataForAllStocks();
								maDataRefreshedToday = true;
							}
							System.out.println("timeout " + is_http_timeout + "T" + err_times + "times");

							// is_http_timeout is read right after execute, as it stands at that
							// moment. Three failed checks in a row give check_inter 10, 10 and
							// then 60 with the stopped label and a warning; one success resets it
							// to 5 and restores the running label.
							if (is_http_timeout) {
								err_times++;
								if (err_times >= 3) {
									btn_stop.setText("\u7ee7\u7eed");
									AlarmActivity.this.showStatusMessageFor5s("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
									check_inter = 60;
								} else {
									check_inter = 10;
								}
							} else {
								check_inter = 5;
								if (err_times > 0) {
									btn_stop.setText("\u6682\u505c");
									err_times = 0;
								}
							}
							// When is_notified is set, this check does not repost, so the loop
							// stops with the stopped label until the button is pressed again.
							if (!is_notified) {
								handler.postDelayed(this, 1000);
							} else {
								if(!AlarmActivity.this.isStatusMessageActive()) {
									eView.setText(StockTime.GetTime() + " \u9884\u8b66\u505c\u6b62");
								}
								btn_stop.setText("\u7ee7\u7eed");
							}
						}
					} catch (Exception ex) {
					}
				}
				else{
					if(stock_trade_time){// trading just ended: refresh prices once
						stock_trade_time=false;
						if(!AlarmActivity.this.isStatusMessageActive()) {
							eView.setText(StockTime.GetTime() + " \u9884\u8b66\u6682\u505c");
						}
						// The network is read on its own thread; the list is refreshed on the UI thread
						new Thread(new Runnable() {
							public void run() {
								try {
									mClient = SinaStockClient.getInstance();
									// codes is the array read at the start of this tick, so this
									// refresh covers the stocks that existed then.
									final List<SinaStockInfo> stockinfo = mClient.getStockInfo(codes);
									runOnUiThread(new Runnable() {
										public void run() {
											ListView listview = (ListView) findViewById(R.id.ListView01);
											if (stockinfo != null) {
												ReflashStockPrice(listview, stockinfo);
											}
										}
									});
								} catch (final Exception e) {
									runOnUiThread(new Runnable() {
										public void run() {
											eView.setText("price" + e.toString());
										}
									});
								}
							}
						}).start();
						// The loop keeps its one-second pace after this last refresh. The next
						// tick finds stock_trade_time false and takes the idle branch.
						handler.postDelayed(this, 1000);
					}else{
						String now =StockTime.GetTime();
						if(!AlarmActivity.this.isStatusMessageActive()) {
							eView.setText(now + " \u9884\u8b66\u505c\u6b62");
						}
						// The idle branch runs an update check when the time text contains the
						// configured update time, then waits 60 seconds instead of 1 before the
						// next tick.
						if(now.indexOf(Constants.time_of_auto_update)!=-1){
							m_update.check();
							handler.postDelayed(this, 60000);
						}else{
							handler.postDelayed(this, 1000);
						}

					}
				}
			}
		};
        // The first tick comes one second after creation. onDestroy removes the callbacks, so a
        // destroyed activity leaves no loop running.
        handler.postDelayed(runnable, 1000);

		btn_stop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				final TextView eView=(TextView)AlarmActivity.this.findViewById(R.id.edit_stock_info);
				
				// The label decides the action: the labels that the loop writes when it stops or
				// finds no stocks start the loop, and any other label stops it.
				if (btn_stop.getText().equals("\u7ee7\u7eed")||btn_stop.getText().equals("\u5f00\u59cb")) {
					// The loop may still be running (after network errors): keep a single copy
					handler.removeCallbacks(runnable);
					handler.postDelayed(runnable, 1000);
					if(!AlarmActivity.this.isStatusMessageActive()) {
						eView.setText(StockTime.GetTime() + " \u9884\u8b66\u4e2d...");
					}
					btn_stop.setText("\u6682\u505c");
					// is_notified is cleared so the next check reposts instead of stopping again
					// at once.
					is_notified=false;
				}
				else{
					// Removing the callbacks ends the loop; a tick already running still finishes.
					handler.removeCallbacks(runnable);
					if(!AlarmActivity.this.isStatusMessageActive()) {
						eView.setText(StockTime.GetTime() + " \u9884\u8b66\u505c\u6b62");
					}
					btn_stop.setText("\u7ee7\u7eed");
				}
			}
		});
		
        // Adds a stock or, if it already exists, updates its limits. Inputs are parsed on the UI
        // thread, while the quote lookup and database writes run on a worker thread. The button
        // stays disabled until that thread reports back, and every outcome re-enables it.
        Button btn_Add = (Button) this.findViewById(R.id.btn_submit);
        btn_Add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				EditText e_code=(EditText)AlarmActivity.this.findViewById(R.id.edit_stock_code);
				EditText e_price_h=(EditText)AlarmActivity.this.findViewById(R.id.edit_price_h);
				EditText e_price_l=(EditText)AlarmActivity.this.findViewById(R.id.edit_price_l);
				EditText e_rise=(EditText)AlarmActivity.this.findViewById(R.id.edit_rise);
				EditText e_drop=(EditText)AlarmActivity.this.findViewById(R.id.edit_drop);
				final TextView eView=(TextView)AlarmActivity.this.findViewById(R.id.edit_stock_info);
				
	    		final String code=e_code.getText().toString();
	    		String s_price_h=e_price_h.getText().toString();
	    		String s_price_l=e_price_l.getText().toString();
	    		String s_rise=e_rise.getText().toString();
	    		String s_drop=e_drop.getText().toString();
	    		
	    		// Empty fields become 0 for the prices and the percentages; a number that does not
	    		// parse (such as "." or a fractional percentage) is refused.
	    		final Float price_h, price_l;
	    		final Integer rise, drop;
	    		try {
	    			// For example, "12.5" and "" become 12.5f and 0.0f.
	    			price_h=(s_price_h.length() > 0 ? Float.parseFloat(s_price_h) :0.0f);
	    			price_l=(s_price_l.length() > 0 ? Float.parseFloat(s_price_l) :0.0f);
	    			rise=(s_rise.length() > 0 ? Integer.parseInt(s_rise) :0);
	    			drop=(s_drop.length() > 0 ? Integer.parseInt(s_drop) : 0);
	    		} catch (NumberFormatException e) {
	    			eView.setText("\u8f93\u5165\u7684\u6570\u5b57\u683c\u5f0f\u4e0d\u6b63\u786e");
	    			return;
	    		}
	    		
	    		eView.setText("\u6b63\u5728\u67e5\u8be2...");
	    		// Disabling the button keeps a second tap from starting a parallel lookup for the
	    		// same input.
	    		btn_Add.setEnabled(false);
				new Thread(new Runnable() {
					public void run() {
						final String msg = "\u672a\u77e5\u9519\u8bef";
						// A fresh StockMng on this thread holds this code's settings: Set fills it
						// before Add, and the fallback Update below writes the same values.
						StockMng stockMng = new StockMng(mySqlite);
						
						try {
							mClient = SinaStockClient.getInstance();
							List<SinaStockInfo> stockinfo = mClient.getStockInfo(new String[]{code});
							// The first result is taken as the quote for the entered code; unknown
							// codes end in the parse exception caught below.
							SinaStockInfo stock=stockinfo.get(0);
							stockMng.Set(code, stock.getName(), price_h,price_l,rise,drop,true);
							stockMng.Add();
							
							// The moving-average download runs on its own thread so the list
							// refresh below does not wait for it; a failure is only logged.
							new Thread(new Runnable() {
								public void run() {
									try {
										float[] mas = m_maDownloader.downloadAndCalculateMAs(code);
										if (mas != null) {
											m_maMng.saveMaPrices(code, mas);
										}
									} catch (Exception e) {
										Log.e("addStock", "MA download failed: " + e.getMessage(), e);
									}
								}
							}).start();
							
							// All codes are fetched again so the rebuilt list shows fresh prices.
							// A null result makes createListView fall back to lastPriceCache.
							List<SinaStockInfo> allStockInfo = null;
							try {
								String[] codes = m_stockMng.GetCodes();
								if (codes.length > 0) {
									allStockInfo = mClient.getStockInfo(codes);
								}
							} catch (Exception e) {
								// keep the cached prices
							}
							final List<SinaStockInfo> finalAllStockInfo = allStockInfo;
							
							AlarmActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									createListView(m_stockMng.getStocks(), finalAllStockInfo);
									DisableItems(m_stockMng.getStocks());
									// Marks and scrolls to the new row without touching the editor
									// fields.
									highlightStockAfterRefresh(code);
									btn_Add.setEnabled(true);
								}
							});
							
							// On every successful change path here and below, markStockModified
							// comes before triggerSyncUpload.
							if (m_syncManager != null) {
								m_syncManager.markStockModified(code);
							}
							triggerSyncUpload();
							
						} catch (SinaStockInfo.ParseStockInfoException t) {
							AlarmActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									eView.setText("\u80a1\u7968\u4ee3\u7801\u4e0d\u5b58\u5728"+code);
									btn_Add.setEnabled(true);
								}
							});
							// The loop copies check_inter into the countdown at its next check, so
							// that one interval lasts 2 ticks before the loop sets check_inter
							// again.
							check_inter = 2;
						} catch (StockMng.ExceptionAddStock t) {
							// The stock already exists: update its settings
							try {
								// stockMng still holds the values from Set, so Update overwrites
								// the existing row with the newly entered limits.
								stockMng.Update();
								
								AlarmActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										createListView(m_stockMng.getStocks());
										DisableItems(m_stockMng.getStocks());
										highlightStockAfterRefresh(code);
										btn_Add.setEnabled(true);
									}
								});
								
								if (m_syncManager != null) {
									m_syncManager.markStockModified(code);
								}
								triggerSyncUpload();
								
							} catch (Exception ee) {
								ee.printStackTrace();
								Log.e("add", "error: " + ee.getMessage(), ee);
								AlarmActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										btn_Add.setEnabled(true);
									}
								});
							}
						} catch (IOException e) {
							e.printStackTrace();
							Log.e("add", "network error: " + e.getMessage(), e);
							final String errorMsg = e.getMessage();
							String userMsg;
							// The exception message picks the user text. Other network errors show
							// the raw message, or the fallback text when the message is null.
							if (errorMsg != null && errorMsg.contains("Unable to resolve host")) {
								userMsg = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u6216\u7a0d\u540e\u91cd\u8bd5";
							} else if (errorMsg != null && errorMsg.contains("No address associated")) {
								userMsg = "\u65e0\u6cd5\u8fde\u63a5\u5230\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5";
							} else if (errorMsg != null && errorMsg.contains("NetworkOnMainThread")) {
								userMsg = "\u7f51\u7edc\u8bf7\u6c42\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5";
							} else {
								userMsg = "\u7f51\u7edc\u9519\u8bef\uff1a" + (errorMsg != null ? errorMsg : msg);
							}
							
							AlarmActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									// The protected status message keeps the polling loop from
									// overwriting this error for 5 seconds.
									showStatusMessageFor5s(userMsg);
									btn_Add.setEnabled(true);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("add", "error: " + e.getMessage(), e);
							String finalMsg = "\u53d1\u751f\u9519\u8bef\uff1a" + (e.getMessage() != null ? e.getMessage() : msg);
							
							AlarmActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									eView.setText(finalMsg);
									btn_Add.setEnabled(true);
								}
							});
						}
					}
				}).start();
        	}
        });
	 
        final EditText e_code=(EditText)this.findViewById(R.id.edit_stock_code);
        // When the code field loses focus, look up the stock, its stored limits and the button label
        e_code.setOnFocusChangeListener(new CodeFocusListener(this, e_code));
        
		Button btn_update = (Button) this.findViewById(R.id.btn_test);
		btn_update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(AlarmActivity.this, "\u6b63\u5728\u68c0\u6d4b\u7248\u672c", Toast.LENGTH_LONG).show();
				m_update.check();
			}
		});
		
		// Long press triggers a test alarm
		btn_update.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Notification posts with the configured ringtone and vibration, so a long press
				// tests those settings without a price alarm.
				Notification("\u6d4b\u8bd5\u9884\u8b66\uff1a\u8fd9\u662f\u94c3\u58f0\u6d4b\u8bd5");
				TextView eView = (TextView) AlarmActivity.this.findViewById(R.id.edit_stock_info);
				eView.setText(StockTime.GetTime() + " \u5df2\u89e6\u53d1\u6d4b\u8bd5\u9884\u8b66");
				Toast.makeText(AlarmActivity.this, "\u5df2\u89e6\u53d1\u6d4b\u8bd5\u9884\u8b66", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
        Button btn_help = (Button) this.findViewById(R.id.btn_help);
        btn_help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  Intent intent = new Intent(AlarmActivity.this,Help.class);
			  startActivity(intent);
			  }
        });
		
        Button btn_share = (Button) this.findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "????");
                intent.putExtra(Intent.EXTRA_TEXT, "\u6211\u6b63\u5728\u7528\u4e00\u4e2a\u80a1\u4ef7\u9884\u8b66\u8f6f\u4ef6\uff0c\u540d\u5b57\u53eb\u2018\u58f0\u52a8\u91d1\u6765\u2019\uff0c\u53ef\u4ee5\u5bf9\u80a1\u7968\u8bbe\u5b9a\u597d\u4ef7\u94b1\uff0c\u5230\u76ee\u6807\u4ef7\u4e86\u5c31\u63d0\u9192\u6211\uff0c\u633a\u597d\u7528\u7684\u3002\u7279\u610f\u5206\u4eab\u7ed9\u4f60\u8bd5\u8bd5\u3002\u53ef\u4ee5\u5230\u8fd9\u91cc\u4e0b\u8f7d:http://www.app.example/download/stockalarm/stockalarm.apk");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, getTitle()));
			  }});
		
        // Import stocks from an image
        Button btn_import_image = (Button) this.findViewById(R.id.btn_import_image);
        // Offers the document picker and the gallery in one chooser. If nothing can handle it, a
        // toast explains instead of throwing.
        btn_import_image.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			try {
    				Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
    				pickIntent.setType("image/*");
    				pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
    				
    				Intent chooserIntent = Intent.createChooser(pickIntent, "\u9009\u62e9\u56fe\u7247");
    				
    				// Offer the gallery as an extra choice
    				Intent galleryIntent = new Intent(Intent.ACTION_PICK);
    				galleryIntent.setType("image/*");
    				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});
    				
    				if (chooserIntent.resolveActivity(getPackageManager()) != null) {
    					startActivityForResult(chooserIntent, REQUEST_CODE_PICK_IMAGE);
    				} else {
    					Toast.makeText(AlarmActivity.this, 
    						"\u65e0\u6cd5\u6253\u5f00\u56fe\u7247\u9009\u62e9\u5668\n\u6a21\u62df\u5668\u63d0\u793a\uff1a\u8bf7\u5148\u901a\u8fc7\u62d6\u62fd\u6216ADB\u6dfb\u52a0\u56fe\u7247\u5230\u8bbe\u5907", 
    						Toast.LENGTH_LONG).show();
    				}
    			} catch (Exception e) {
    				Log.e("ImagePicker", "\u6253\u5f00\u56fe\u7247\u9009\u62e9\u5668\u5931\u8d25: " + e.getMessage(), e);
    				Toast.makeText(AlarmActivity.this, 
    					"\u6253\u5f00\u56fe\u7247\u9009\u62e9\u5668\u5931\u8d25: " + e.getMessage(), 
    					Toast.LENGTH_SHORT).show();
    			}
			  }});
        
        Button btn_settings = (Button) this.findViewById(R.id.btn_settings);
        btn_settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  Intent intent = new Intent(AlarmActivity.this, SettingsActivity.class);
			  // The account may be logged in from settings; the result starts sync on this screen
			  startActivityForResult(intent, REQUEST_CODE_SYNC_LOGIN);
			  }
        });

        // Alarm history
        Button btn_history = (Button) this.findViewById(R.id.btn_history);
        btn_history.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  Intent intent = new Intent(AlarmActivity.this, AlarmHistoryActivity.class);
			  startActivity(intent);
			  }
        });
	}

	/** Writes an uncaught exception's stack trace to last_crash.txt, then hands it on */
	private void installCrashCatcher() {
		Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
		// A catcher left by an earlier onCreate is unwrapped to its own next handler, so repeated
		// creation replaces the catcher instead of stacking one per launch.
		if (next instanceof CrashCatcher) next = ((CrashCatcher) next).next;
		Thread.setDefaultUncaughtExceptionHandler(new CrashCatcher(new File(getFilesDir(), "last_crash.txt"), next));
	}

	/**
	 * Writes the stack trace of any uncaught exception to one file, truncating it each time so it
	 * holds only the latest crash, then hands the exception to the previous handler.
	 */
	private static class CrashCatcher implements Thread.UncaughtExceptionHandler {
		private final File file;
		private final Thread.UncaughtExceptionHandler next;

		CrashCatcher(File file, Thread.UncaughtExceptionHandler next) {
			this.file = file;
			this.next = next;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			try (PrintWriter w = new PrintWriter(new FileWriter(file))) {
				e.printStackTrace(w);
			} catch (Exception ignore) {
			}
			// Forwarding happens even if writing failed, so the platform's own crash handling
			// still runs.
			if (next != null) next.uncaughtException(t, e);
		}
	}

	/**
	 * Shows last_crash.txt from the app's files directory, if any, with options to copy or delete it.
	 */
	private void showLastCrashIfAny() {
		try {
			final File f = new File(getFilesDir(), "last_crash.txt");
			// A missing or empty file means there is no crash to show.
			if (!f.exists() || f.length() <= 0) return;
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new FileReader(f));
			try {
				String line;
				while ((line = br.readLine()) != null) sb.append(line).append("\n");
			} finally {
				try { br.close(); } catch (Exception ignore) {}
			}
			final String crashText = sb.toString();
			// The dialog shows at most 4000 characters plus a marker, but the copy button copies
			// the full text. The file is deleted only by the clear button, so any other way of
			// closing the dialog shows it again on the next start.
			new AlertDialog.Builder(this)
				.setTitle("\u4e0a\u6b21\u95ea\u9000\u539f\u56e0")
				.setMessage(crashText.length() > 4000 ? (crashText.substring(0, 4000) + "\n...(\u5185\u5bb9\u8fc7\u957f\u5df2\u622a\u65ad)") : crashText)
				.setPositiveButton("\u590d\u5236", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							if (cm != null) {
								cm.setPrimaryClip(ClipData.newPlainText("crash", crashText));
								Toast.makeText(AlarmActivity.this, "\u5df2\u590d\u5236\u5d29\u6e83\u4fe1\u606f", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							Toast.makeText(AlarmActivity.this, "\u590d\u5236\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton("\u6e05\u9664", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try { f.delete(); } catch (Exception e) {}
					}
				})
				.show();
		} catch (Exception e) {
			Log.e("CrashCatcher", "\u8bfb\u53d6\u5d29\u6e83\u65e5\u5fd7\u5931\u8d25: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Restarts the auto-hide timer, registers the sync receiver and reloads the list. onPause
	 * unregisters the receiver, so each resume must register it again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		scheduleAutoHideHeader();
		// Reload the list when a sync merge has changed the data
		try {
			IntentFilter filter = new IntentFilter(SyncManager.ACTION_SYNC_DATA_CHANGED);
			LocalBroadcastManager.getInstance(this).registerReceiver(syncDataChangedReceiver, filter);
		} catch (Throwable t) {
			Log.e("SyncRefresh", "\u6ce8\u518c\u540c\u6b65\u5e7f\u64ad\u5931\u8d25: " + t.getMessage(), t);
		}
		reloadStockListFromDb();
	}

	/**
	 * Nothing started in onCreate other than the polling loop is stopped here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The polling loop belongs to this activity; a new one starts with the next onCreate
		if (handler != null) handler.removeCallbacks(runnable);
	}

	/**
	 * Cancelling the auto-hide keeps the header from hiding while the screen is not in front. A
	 * failed unregister, such as for a receiver that was never registered, is ignored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		cancelAutoHideHeader();
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(syncDataChangedReceiver);
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Sees every touch before the views do. The event is passed on in every case, so resetting the
	 * timer does not change input handling.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev != null) {
			int action = ev.getAction();
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				// Any touch restarts the auto-hide timer
				scheduleAutoHideHeader();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Removing first leaves exactly one pending hide, so the header hides 15 seconds after the
	 * most recent call.
	 */
	private void scheduleAutoHideHeader() {
		uiHandler.removeCallbacks(autoHideHeaderRunnable);
		uiHandler.postDelayed(autoHideHeaderRunnable, AUTO_HIDE_HEADER_DELAY_MS);
	}
	
	/**
	 * Uploads local stock changes in the background when sync is logged in.
	 */
	private void triggerSyncUpload() {
		// Without a login it only logs and shows a hint, so local edits stay unsent until sync is
		// enabled. Upload errors are logged and shown on the status line.
		if (m_syncManager == null) return;
		if (!m_syncManager.getClient().isLoggedIn()) {
			Log.w("sync", "\u80a1\u7968\u5df2\u4fee\u6539\u4f46\u672a\u4e0a\u4f20\uff1a\u672a\u5f00\u542f\u591a\u7aef\u540c\u6b65\uff08sync_logged_in=false\uff09");
			postSyncMessage("\u672a\u5f00\u542f\u591a\u7aef\u540c\u6b65\uff0c\u672c\u5730\u4fee\u6539\u672a\u4e0a\u4f20\u4e91\u7aef\u3002\u8bf7\u70b9\u51fb\u540c\u6b65\u6309\u94ae\u767b\u5f55\u540e\u751f\u6548");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					m_syncManager.notifyStocksChanged();
				} catch (Exception e) {
					Log.e("sync", "\u4e0a\u4f20\u5931\u8d25: " + e.getMessage(), e);
					postSyncMessage("\u4e0a\u4f20\u4e91\u7aef\u5931\u8d25\uff1a" + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Can be called from worker threads: the text is applied through runOnUiThread, and a missing
	 * view or any failure is dropped without notice.
	 */
	private void postSyncMessage(final String msg) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						TextView eView = (TextView) AlarmActivity.this.findViewById(R.id.edit_stock_info);
						if (eView != null) {
							eView.setText(StockTime.GetTime() + " " + msg);
						}
					} catch (Exception e) {
						// ignore
					}
				}
			});
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Asks for phone number and new password when the sync session has expired.
	 * reloginDialogShowing keeps at most one dialog open.
	 */
	private void promptRelogin(final String message) {
		// The flag is checked and set on the UI thread before the dialog is built, so a second
		// expiry report while the dialog is open returns at once. The dialog cannot be cancelled
		// by back or outside taps; only its two buttons close it.
		if (reloginDialogShowing) return;
		if (isFinishing() || isDestroyed()) return;
		try {
			reloginDialogShowing = true;
			final SyncClient client = m_syncManager.getClient();
			// Phone number, prefilled
			final EditText editPhone = new EditText(this);
			editPhone.setInputType(InputType.TYPE_CLASS_PHONE);
			editPhone.setHint("\u624b\u673a\u53f7");
			String savedPhone = client.getPhone();
			editPhone.setText(savedPhone == null ? "" : savedPhone);
			// New password
			final EditText editPwd = new EditText(this);
			editPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editPwd.setHint("\u8f93\u5165\u65b0\u5bc6\u7801");
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(50, 20, 50, 10);
			layout.addView(editPhone);
			layout.addView(editPwd);

			new AlertDialog.Builder(this)
				.setTitle("\u767b\u5f55\u5df2\u5931\u6548")
				.setMessage("\u4e0e\u670d\u52a1\u5668\u672a\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\uff08\u624b\u673a\u53f7+\u65b0\u5bc6\u7801\uff09\n" + (message != null ? message : ""))
				.setView(layout)
				.setCancelable(false)
				.setPositiveButton("\u91cd\u65b0\u767b\u5f55", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phone = editPhone.getText().toString().trim();
						String pwd = editPwd.getText().toString();
						// The phone must be exactly 11 characters after trimming and the password
						// non-empty. Otherwise the flag is cleared and the dialog is rebuilt with
						// the original message.
						if (phone.length() != 11 || pwd.length() == 0) {
							Toast.makeText(AlarmActivity.this, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u624b\u673a\u53f7\u548c\u65b0\u5bc6\u7801", Toast.LENGTH_SHORT).show();
							reloginDialogShowing = false;
							// Show the dialog again
							promptRelogin(message);
							return;
						}
						// The flag stays true while doRelogin runs, so no further prompt opens
						// until that attempt succeeds or fails.
						doRelogin(phone, pwd);
					}
				})
				.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						reloginDialogShowing = false;
					}
				})
				.show();
		} catch (Exception e) {
			Log.e("sync", "\u91cd\u65b0\u767b\u5f55\u5f15\u5bfc\u5931\u8d25: " + e.getMessage());
		}
	}

	/**
	 * Logs in again with phone number and new password on a background thread.
	 */
	private void doRelogin(final String phone, final String pwd) {
		postSyncMessage("\u6b63\u5728\u91cd\u65b0\u767b\u5f55...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// login throws on failure; the rest of this block is skipped and the catch
					// below opens a new prompt.
					m_syncManager.getClient().login(phone, pwd);
					reloginDialogShowing = false;
					// Retry the operations that failed while the session was expired
					final boolean hadPending = m_syncManager.hasPendingRetry();
					m_syncManager.retryPending();
					try {
						// A failed sync after login is only logged; periodic sync still starts.
						m_syncManager.syncOnLogin();
					} catch (Exception e) {
						Log.w("sync", "\u91cd\u65b0\u767b\u5f55\u540e\u540c\u6b65\u5931\u8d25: " + e.getMessage());
					}
					m_syncManager.startPeriodicSync();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							postSyncMessage(hadPending ? "\u91cd\u65b0\u767b\u5f55\u6210\u529f\uff0c\u5df2\u91cd\u8bd5\u521a\u624d\u7684\u4fee\u6539\u64cd\u4f5c" : "\u91cd\u65b0\u767b\u5f55\u6210\u529f");
							Toast.makeText(AlarmActivity.this, "\u91cd\u65b0\u767b\u5f55\u6210\u529f", Toast.LENGTH_SHORT).show();
							try {
								// The list is rebuilt from the database because the sync may have
								// changed stored stocks; prices come from the cache.
								createListView(m_stockMng.getStocks());
								DisableItems(m_stockMng.getStocks());
							} catch (Exception e) { /* ignore */ }
						}
					});
				} catch (Exception e) {
					Log.w("sync", "\u91cd\u65b0\u767b\u5f55\u5931\u8d25: " + e.getMessage());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reloginDialogShowing = false;
							postSyncMessage("\u91cd\u65b0\u767b\u5f55\u5931\u8d25\uff1a" + e.getMessage());
							Toast.makeText(AlarmActivity.this, "\u91cd\u65b0\u767b\u5f55\u5931\u8d25\uff1a" + e.getMessage(), Toast.LENGTH_LONG).show();
							// A failed attempt opens a new prompt, so the user is asked again
							// until login succeeds or they cancel.
							promptRelogin("\u91cd\u65b0\u767b\u5f55\u5931\u8d25");
						}
					});
				}
			}
		}).start();
	}
	
	/** Sends a stock deletion to the server; does nothing when sync is not logged in */
	private void syncDeleteStock(final String code) {
		// Unlike triggerSyncUpload, a missing login sends nothing and shows no hint. The local
		// delete has already happened by the time this runs.
		if (m_syncManager == null) return;
		
		if (!m_syncManager.getClient().isLoggedIn()) {
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					m_syncManager.notifyStockDeleted(code);
				} catch (Exception e) {
					Log.e("sync", "\u5220\u9664\u540c\u6b65\u5931\u8d25: " + e.getMessage(), e);
				}
			}
		}).start();
	}
	
	private void cancelAutoHideHeader() {
		uiHandler.removeCallbacks(autoHideHeaderRunnable);
	}
	
	private void showHeaderControls() {
		View header = this.findViewById(R.id.header_controls_container);
		if (header != null) header.setVisibility(View.VISIBLE);
	}
	
	/** Hides the header only while the list can still scroll down */
	private void hideHeaderControlsIfNeeded() {
		View header = this.findViewById(R.id.header_controls_container);
		if (header == null) return;
		ListView list = (ListView) this.findViewById(R.id.ListView01);
		if (list == null) return;
		// A missing or empty adapter keeps the header visible.
		if (list.getAdapter() == null || list.getAdapter().getCount() == 0) return;
		boolean canScrollDown = false;
		try {
			// canScrollVertically(1) tests for more content below, so a list that fits on screen
			// keeps its header.
			canScrollDown = list.canScrollVertically(1);
		} catch (Throwable t) {
			// Fall back to the last visible item
			int last = list.getLastVisiblePosition();
			// For example, 8 rows with position 5 as the last visible one means more rows lie
			// below, so the header hides.
			canScrollDown = last < list.getAdapter().getCount() - 1;
		}
		if (canScrollDown) {
			header.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The settings result is judged by login state, not resultCode, and returns before the other
	 * handlers run. The update handler then gets the next chance and consumes its own results
	 * before the image check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result of the sync login
		if (requestCode == REQUEST_CODE_SYNC_LOGIN) {
			if (m_syncManager != null && m_syncManager.getClient().isLoggedIn()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// syncOnLogin runs before periodic sync starts, and the list is
							// rebuilt afterwards even if either of them failed.
							m_syncManager.syncOnLogin();
							m_syncManager.startPeriodicSync();
						} catch (Exception e) {
							Log.e("sync", "\u767b\u5f55\u540c\u6b65\u5931\u8d25: " + e.getMessage(), e);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									createListView(m_stockMng.getStocks());
									DisableItems(m_stockMng.getStocks());
								} catch (Exception e) { /* ignore */ }
							}
						});
					}
				}).start();
			}
			return;
		}
		
		if (m_update != null && m_update.handleInstallActivityResult(requestCode, resultCode, data)) {
			return;
		}
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			if (resultCode == RESULT_OK && data != null) {
				Uri imageUri = data.getData();
				if (imageUri != null) {
					Log.d("ImagePicker", "\u9009\u62e9\u7684\u56fe\u7247URI: " + imageUri.toString());
					processImage(imageUri);
				} else {
					Log.w("ImagePicker", "\u56fe\u7247URI\u4e3a\u7a7a");
					Toast.makeText(AlarmActivity.this, "\u672a\u9009\u62e9\u56fe\u7247", Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Log.d("ImagePicker", "\u7528\u6237\u53d6\u6d88\u4e86\u56fe\u7247\u9009\u62e9");
			} else {
				Log.w("ImagePicker", "\u56fe\u7247\u9009\u62e9\u5931\u8d25\uff0cresultCode: " + resultCode);
				Toast.makeText(AlarmActivity.this, "\u9009\u62e9\u56fe\u7247\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Reads the chosen image and recognizes stock codes in it with OCR
	 */
	private void processImage(Uri imageUri) {
		final TextView eView = (TextView) this.findViewById(R.id.edit_stock_info);
		eView.setText("\u6b63\u5728\u8bc6\u522b\u56fe\u7247\u4e2d\u7684\u80a1\u7968\u4fe1\u606f...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The image is decoded off the UI thread; a null bitmap means the data could
					// not be decoded as an image.
					InputStream inputStream = getContentResolver().openInputStream(imageUri);
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					if (inputStream != null) {
						inputStream.close();
					}
					
					if (bitmap == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								eView.setText("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247\uff0c\u8bf7\u91cd\u8bd5");
								Toast.makeText(AlarmActivity.this, "\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247", Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}
					
					// Text recognition with ML Kit
					InputImage image = InputImage.fromBitmap(bitmap, 0);
					// Rotation 0 treats the bitmap as upright. Listeners added to the returned
					// task without an executor run on the main thread, so extractStockCodes runs
					// there and addStocksFromCodes starts its own worker.
					textRecognizer.process(image)
						.addOnSuccessListener(visionText -> {
							String recognizedText = visionText.getText();
							Log.d("OCR", "\u8bc6\u522b\u5230\u7684\u6587\u672c: " + recognizedText);
							
							List<String> stockCodes = extractStockCodes(recognizedText);
							
							if (stockCodes.isEmpty()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										eView.setText("\u672a\u5728\u56fe\u7247\u4e2d\u627e\u5230\u80a1\u7968\u4ee3\u7801\n\u8bc6\u522b\u5230\u7684\u6587\u672c:\n" + recognizedText);
										Toast.makeText(AlarmActivity.this, "\u672a\u627e\u5230\u80a1\u7968\u4ee3\u7801", Toast.LENGTH_LONG).show();
									}
								});
							} else {
								addStocksFromCodes(stockCodes, recognizedText);
							}
						})
						.addOnFailureListener(e -> {
							Log.e("OCR", "\u8bc6\u522b\u5931\u8d25: " + e.getMessage(), e);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									eView.setText("\u56fe\u7247\u8bc6\u522b\u5931\u8d25: " + e.getMessage());
									Toast.makeText(AlarmActivity.this, "\u8bc6\u522b\u5931\u8d25", Toast.LENGTH_SHORT).show();
								}
							});
						});
					
				} catch (Exception e) {
					Log.e("ImageProcess", "\u5904\u7406\u56fe\u7247\u5931\u8d25: " + e.getMessage(), e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							eView.setText("\u5904\u7406\u56fe\u7247\u5931\u8d25: " + e.getMessage());
							Toast.makeText(AlarmActivity.this, "\u5904\u7406\u56fe\u7247\u5931\u8d25", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Extracts stock codes from OCR text: Hong Kong codes marked with HK, 6-digit A-share codes
	 * (with common OCR misreadings corrected and separators allowed) and loose 5-digit Hong Kong codes.
	 */
	private List<String> extractStockCodes(String text) {
		List<String> codes = new ArrayList<>();
		
		Log.d("OCR", "\u539f\u59cb\u8bc6\u522b\u6587\u672c: " + text);
		
		// Hong Kong codes written as "HK 700"
		Pattern patternHkPrefix = Pattern.compile("(?i)\\bHK\\s*([0-9]{1,5})\\b");
		// Codes are collected in the order the passes find them, and each pass skips a code
		// already present, so the result has no duplicates.
		Matcher matcherHkPrefix = patternHkPrefix.matcher(text);
		while (matcherHkPrefix.find()) {
			String raw = matcherHkPrefix.group(1);
			if (raw == null) continue;
			// Zero-padded to five digits, so "HK 700" gives "00700". At most five digits are
			// captured, so parseInt cannot overflow.
			String code = String.format("%05d", Integer.parseInt(raw));
			if (!codes.contains(code)) {
				codes.add(code);
				Log.d("OCR", "\u627e\u5230\u6e2f\u80a1\u4ee3\u7801(\u65b9\u6cd51): " + code);
			}
		}
		
		// Hong Kong codes written as "700.HK"
		Pattern patternHkSuffix = Pattern.compile("(?i)\\b([0-9]{1,5})\\s*\\.\\s*HK\\b");
		Matcher matcherHkSuffix = patternHkSuffix.matcher(text);
		while (matcherHkSuffix.find()) {
			String raw = matcherHkSuffix.group(1);
			if (raw == null) continue;
			String code = String.format("%05d", Integer.parseInt(raw));
			if (!codes.contains(code)) {
				codes.add(code);
				Log.d("OCR", "\u627e\u5230\u6e2f\u80a1\u4ee3\u7801(\u65b9\u6cd51b): " + code);
			}
		}
		
		// A-share codes on word boundaries
		Pattern patternBounded = Pattern.compile("\\b([036]\\d{5})\\b");
		// A code starts with 0, 3 or 6 and has six digits, such as "600519". The word boundaries
		// skip codes embedded in longer digit runs.
		Matcher matcherBounded = patternBounded.matcher(text);
		while (matcherBounded.find()) {
			String code = matcherBounded.group(1);
			if (code.length() == 6 && !codes.contains(code)) {
				codes.add(code);
				Log.d("OCR", "\u627e\u5230\u80a1\u7968\u4ee3\u7801(A\u80a1-\u65b9\u6cd52): " + code);
			}
		}
		
		// A-share codes anywhere in the text
		Pattern patternAnywhere = Pattern.compile("([036]\\d{5})");
		// Without boundaries a code can be found inside a longer run: in "1600519" the match
		// starts at the 6 and yields "600519".
		Matcher matcherAnywhere = patternAnywhere.matcher(text);
		while (matcherAnywhere.find()) {
			String code = matcherAnywhere.group(1);
			if (code.length() == 6 && !codes.contains(code)) {
				codes.add(code);
				Log.d("OCR", "\u627e\u5230\u80a1\u7968\u4ee3\u7801(A\u80a1-\u65b9\u6cd53): " + code);
			}
		}
		
		// A-share codes after correcting letters commonly misread as digits
		String correctedText = text.replace('O', '0').replace('o', '0')
				.replace('I', '1').replace('l', '1')
				.replace('|', '1').replace('S', '5')
				.replace('s', '5').replace('Z', '2')
				.replace('z', '2');
		// Searches the corrected text, so "6OO5l9" is read as "600519".
		Pattern patternCorrected = Pattern.compile("([036]\\d{5})");
		Matcher matcherCorrected = patternCorrected.matcher(correctedText);
		while (matcherCorrected.find()) {
			String code = matcherCorrected.group(1);
			if (code.length() == 6 && !codes.contains(code)) {
				codes.add(code);
				Log.d("OCR", "\u627e\u5230\u80a1\u7968\u4ee3\u7801(A\u80a1-\u65b9\u6cd54-\u7ea0\u9519\u540e): " + code);
			}
		}
		
		// A-share codes with spaces or dashes between the digits (e.g. "0-0-2-8-3-2"), on one line
		Pattern patternSeparated = Pattern.compile("([036])[\\h\\-]?(\\d)[\\h\\-]?(\\d)[\\h\\-]?(\\d)[\\h\\-]?(\\d)[\\h\\-]?(\\d)");
		// \h matches horizontal whitespace only, so digits split across lines are not joined. At
		// most one space or dash may sit between two digits.
		Matcher matcherSeparated = patternSeparated.matcher(correctedText);
		while (matcherSeparated.find()) {
			String code = matcherSeparated.group(1) + matcherSeparated.group(2) + matcherSeparated.group(3) + matcherSeparated.group(4) + matcherSeparated.group(5) + matcherSeparated.group(6);
			if (code.length() == 6 && !codes.contains(code)) {
				codes.add(code);
				Log.d("OCR", "\u627e\u5230\u80a1\u7968\u4ee3\u7801(A\u80a1-\u65b9\u6cd55-\u5206\u9694\u7b26): " + code);
			}
		}

		// Loose Hong Kong codes: 0 followed by four digits
		Pattern patternHkLoose = Pattern.compile("\\b(0\\d{4})\\b");
		// Five digits starting with 0, such as "09988". The boundaries keep a six-digit code from
		// being cut down to five.
		Matcher matcherHkLoose = patternHkLoose.matcher(correctedText);
		while (matcherHkLoose.find()) {
			String code = matcherHkLoose.group(1);
			if (code != null && !codes.contains(code)) {
				codes.add(code);
				Log.d("OCR", "\u627e\u5230\u6e2f\u80a1\u4ee3\u7801(\u65b9\u6cd56-\u5bbd\u677e): " + code);
			}
		}
		
		Log.d("OCR", "\u603b\u5171\u627e\u5230 " + codes.size() + " \u4e2a\u80a1\u7968\u4ee3\u7801: " + codes.toString());
		return codes;
	}
	
	/**
	 * Adds the given stocks, with alarm prices at +/-10% of the current price
	 */
	private void addStocksFromCodes(final List<String> stockCodes, final String recognizedText) {
		final TextView eView = (TextView) this.findViewById(R.id.edit_stock_info);
		final StringBuilder resultMessage = new StringBuilder();
		
		// Lines are appended on the worker thread and the totals on the UI runnable, which is
		// posted only after the worker's loop has ended.
		resultMessage.append("\u8bc6\u522b\u5230 ").append(stockCodes.size()).append(" \u4e2a\u80a1\u7968\u4ee3\u7801:\n");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				int successCount = 0;
				int failCount = 0;
				
				for (String code : stockCodes) {
					try {
						StockMng stockMng = new StockMng(mySqlite);
						mClient = SinaStockClient.getInstance();
						List<SinaStockInfo> stockinfo = mClient.getStockInfo(new String[]{code});
						
						if (stockinfo != null && stockinfo.size() > 0) {
							SinaStockInfo stock = stockinfo.get(0);
							float currentPrice = stock.getNowPrice();
							// Limits are the current price plus and minus 10 percent, rounded to
							// cents. For a price of 12.34: 13.574 becomes 13.57, and 11.106
							// becomes 11.11.
							float priceH = Math.round(currentPrice * 1.1f * 100) / 100.0f;
							float priceL = Math.round(currentPrice * 0.9f * 100) / 100.0f;
							// Imported stocks get fixed rise and drop values of 5.
							int rise = 5;
							int drop = 5;
							
							stockMng.Set(code, stock.getName(), priceH, priceL, rise, drop, true);
							stockMng.Add();
							if (m_syncManager != null) {
								m_syncManager.markStockModified(code);
							}
							successCount++;
							resultMessage.append("\u2713 ").append(code).append(" ").append(stock.getName()).append("\n");
						} else {
							failCount++;
							resultMessage.append("\u2717 ").append(code).append(" \u67e5\u8be2\u5931\u8d25\n");
						}
					} catch (StockMng.ExceptionAddStock t) {
						// Already present: enable it
						try {
							// An existing stock is only re-enabled and keeps its limits. It counts
							// as neither a success nor a failure, so the two totals can add up to
							// less than the number of codes.
							StockMng stockMng = new StockMng(mySqlite);
							stockMng.Get(code);
							stockMng.Enable(true);
							stockMng.Update();
							if (m_syncManager != null) {
								m_syncManager.markStockModified(code);
							}
							resultMessage.append("\u2192 ").append(code).append(" \u5df2\u5b58\u5728\uff0c\u5df2\u6fc0\u6d3b\n");
						} catch (Exception e) {
							failCount++;
							resultMessage.append("\u2717 ").append(code).append(" \u5df2\u5b58\u5728\u4f46\u66f4\u65b0\u5931\u8d25\n");
						}
					} catch (SinaStockInfo.ParseStockInfoException e) {
						failCount++;
						resultMessage.append("\u2717 ").append(code).append(" \u4ee3\u7801\u4e0d\u5b58\u5728\n");
					} catch (Exception e) {
						failCount++;
						resultMessage.append("\u2717 ").append(code).append(" \u6dfb\u52a0\u5931\u8d25: ").append(e.getMessage()).append("\n");
						Log.e("AddStock", "\u6dfb\u52a0\u80a1\u7968\u5931\u8d25: " + code, e);
					}
				}
				
				// Posted before the result below, so a sync hint does not replace it
				triggerSyncUpload();
				
				// One quote request for all codes after the loop lets the rebuilt list show fresh
				// prices; a failure leaves null and the cache is used.
				List<SinaStockInfo> allStockInfo = null;
				try {
					String[] codes = m_stockMng.GetCodes();
					if (codes.length > 0) {
						allStockInfo = mClient.getStockInfo(codes);
					}
				} catch (Exception e) {
					// keep the cached prices
				}
				final List<SinaStockInfo> finalAllStockInfo = allStockInfo;
				final int finalSuccessCount = successCount;
				final int finalFailCount = failCount;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resultMessage.append("\n\u6210\u529f: ").append(finalSuccessCount).append(" \u4e2a\uff0c\u5931\u8d25: ").append(finalFailCount).append(" \u4e2a");
						eView.setText(resultMessage.toString());
						createListView(m_stockMng.getStocks(), finalAllStockInfo);
						DisableItems(m_stockMng.getStocks());
						
						if (finalSuccessCount > 0) {
							Toast.makeText(AlarmActivity.this, "\u6210\u529f\u6dfb\u52a0 " + finalSuccessCount + " \u4e2a\u80a1\u7968", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Back never just finishes the activity: cancel keeps it open, and confirm starts a device
	 * report and then kills the process.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
		.setTitle("\u9000\u51fa\u540e\u5c06\u4e0d\u80fd\u6536\u5230\u80a1\u4ef7\u9884\u8b66\uff0c\u786e\u8ba4\u9000\u51fa\u5417\uff1f")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton("\u786e\u5b9a",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeviceReporter.reportAsync(AlarmActivity.this);
				// Exit ends the whole process
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		})
		.setNegativeButton("\u53d6\u6d88",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * Posts an alarm that opens this activity when tapped. The channel id encodes the ringtone
	 * URI's hash and the vibration flag, such as "stock_alarm_channel_12345_v1", so changing
	 * either setting creates a new channel rather than editing one whose sound is fixed. The
	 * notify id is the constant 0, so each alarm replaces the previous one.
	 */
	public void Notification(String msg) {
		String app_name = getString(R.string.app_name);
		NotificationManager barmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		Intent appIntent = new Intent("android.intent.action.MAIN");
		appIntent.addCategory("android.intent.category.LAUNCHER");
		appIntent.setComponent(new ComponentName(getPackageName(), getPackageName()+"."+getLocalClassName()));
		appIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Recent Android versions require an explicit mutability flag on every PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);

		Uri ringtoneUri = SettingsActivity.getRingtoneUri(this);
		if (ringtoneUri == null) {
			// Default notification sound when none is configured
			ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		// One channel per ringtone/vibration combination, since channel settings cannot be changed after creation
		boolean vibrateEnabled = SettingsActivity.getVibrateEnabled(this);
		String channelSuffix = (ringtoneUri != null) ? String.valueOf(ringtoneUri.toString().hashCode()) : "default";
		String channelId = "stock_alarm_channel_" + channelSuffix + "_" + (vibrateEnabled ? "v1" : "v0");
		// An existing channel is reused. Calling createNotificationChannel on it again does not
		// change its sound or vibration, which the system keeps as first created.
		NotificationChannel notificationChannel = barmanager.getNotificationChannel(channelId);
		if (notificationChannel == null) {
			notificationChannel = new NotificationChannel(channelId, "\u80a1\u7968\u9884\u8b66",
					NotificationManager.IMPORTANCE_HIGH);
		}
		notificationChannel.enableVibration(vibrateEnabled);
		if (ringtoneUri != null) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			notificationChannel.setSound(ringtoneUri, audioAttributes);
		}
		barmanager.createNotificationChannel(notificationChannel);

		Notification.Builder builder = new Notification.Builder(this, channelId);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(app_name)
				.setContentText(msg)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);

		int defaults = 0;
		if (SettingsActivity.getVibrateEnabled(this)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		builder.setDefaults(defaults);

		Notification notice = builder.build();
		barmanager.notify(0, notice);
	}

	/**
	 * Public entry for moving to a stock from outside the list handlers. The adapter position is
	 * looked up by code because sorting changes row order, and stockIndex is used only when the
	 * code is not found. forceUpdate is false, so the editor is not filled while a field has
	 * focus.
	 */
	public void scrollToAlarmStock(ListView listview, int stockIndex, String stockCode) {
		if (listview == null || stockIndex < 0) {
			return;
		}
		int targetPosition = findAdapterPositionByCode(listview, stockCode);
		if (targetPosition < 0) {
			targetPosition = stockIndex;
		}
		showHeaderControls();
		scheduleAutoHideHeader();
		selectStockAtPosition(listview, targetPosition, stockCode, true, false);
	}

	/**
	 * Linear search by exact, case-sensitive code. It returns -1 for a null or empty code, a
	 * missing adapter, no match or any failure.
	 */
	private int findAdapterPositionByCode(ListView listview, String stockCode) {
		if (listview == null || stockCode == null || stockCode.length() == 0) {
			return -1;
		}
		try {
			ListAdapter adapter = listview.getAdapter();
			if (adapter == null) {
				return -1;
			}
			for (int i = 0; i < adapter.getCount(); i++) {
				Object item = adapter.getItem(i);
				if (item instanceof Map) {
					Map<?, ?> m = (Map<?, ?>) item;
					Object c = m.get("code");
					if (c != null && stockCode.equals(String.valueOf(c))) {
						return i;
					}
				}
			}
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}

	/**
	 * Selects a list item:
	  1) records the highlighted position/code and refreshes the adapter;
	  2) scrolls to the position (smooth or instant);
	  3) fills the editor fields, unless the user is editing them and forceUpdate is false.
	 */
	private void selectStockAtPosition(final ListView listview,
										final int position,
										final String code,
										final boolean smoothScroll,
										final boolean forceUpdate) {
		// Posted to the UI thread so callers on worker threads can use it. The highlight fields
		// are set before notifyDataSetChanged, so getView paints the new row.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					highlightedPosition = position;
					highlightedCode = code;

					ListAdapter adapter = listview.getAdapter();
					if (adapter instanceof BaseAdapter) {
						((BaseAdapter) adapter).notifyDataSetChanged();
					}

					if (smoothScroll) {
						listview.smoothScrollToPosition(position);
					} else {
						listview.setSelection(position);
					}

					boolean hasCode = (code != null && code.length() > 0);
					boolean shouldUpdate = hasCode;
					if (shouldUpdate && !forceUpdate) {
						// Do not overwrite what the user is typing
						shouldUpdate = !isUserEditingHeaderInputs();
					}
					if (shouldUpdate) {
						updateEditorByStockCode(code);
					}
				} catch (Exception e) {
					Log.e("selectStockAtPosition", "\u9009\u4e2d\u80a1\u7968\u5931\u8d25: " + e.getMessage(), e);
				}
			}
		});
	}

	private void highlightStockAfterRefresh(String code) {
		if (code == null || code.length() == 0) return;
		ListView listview = (ListView) this.findViewById(R.id.ListView01);
		if (listview == null) return;
		ListAdapter adapter = listview.getAdapter();
		if (adapter == null) return;
		// Stays -1 when the code has no row. Because highlightedCode is set anyway, getView and
		// DisableItems still match the row by code.
		int targetPosition = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			try {
				Object obj = adapter.getItem(i);
				if (obj instanceof Map) {
					Map<?, ?> m = (Map<?, ?>) obj;
					Object c = m.get("code");
					if (c != null && code.equals(String.valueOf(c))) {
						targetPosition = i;
						break;
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
		// Only record the highlight; the editor fields are left as they are
		highlightedCode = code;
		highlightedPosition = targetPosition;
		try {
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
			if (targetPosition >= 0) {
				listview.smoothScrollToPosition(targetPosition);
			}
			// Recolours the rows already on screen straight away.
			DisableItems(m_stockMng.getStocks());
		} catch (Exception e) {
			Log.w("highlightStockAfterRefresh", "\u9ad8\u4eae\u5b9a\u4f4d\u5931\u8d25: " + e.getMessage());
		}
	}

	/** Fills the editor fields with the settings of the given stock */
	private void updateEditorByStockCode(String code) {
		try {
			EditText e_code = (EditText) this.findViewById(R.id.edit_stock_code);
			EditText e_price_h = (EditText) this.findViewById(R.id.edit_price_h);
			EditText e_price_l = (EditText) this.findViewById(R.id.edit_price_l);
			EditText e_rise = (EditText) this.findViewById(R.id.edit_rise);
			EditText e_drop = (EditText) this.findViewById(R.id.edit_drop);
			Button btn_Add = (Button) this.findViewById(R.id.btn_submit);

			if (e_code != null) e_code.setText(code);

			StockMng stockMng = new StockMng(mySqlite);
			// Get loads the stored settings for the code into this StockMng. Limits are shown with
			// two decimals, so 12.5 appears as "12.50".
			stockMng.Get(code);
			if (e_price_h != null) e_price_h.setText(String.format("%.2f", stockMng.GetHigh()));
			if (e_price_l != null) e_price_l.setText(String.format("%.2f", stockMng.GetLow()));
			if (e_rise != null) e_rise.setText(""+stockMng.GetRise());
			if (e_drop != null) e_drop.setText(""+stockMng.GetDrop());

			// Relabels the submit button. An exception part-way through leaves the fields that
			// were already set.
			if (btn_Add != null) btn_Add.setText("\u66f4\u65b0\u9884\u8b66");
		} catch (Exception e) {
			Log.w("updateEditorByStockCode", "update failed: "+e.getMessage());
		}
	}

	/** Whether one of the editor fields has focus */
	private boolean isUserEditingHeaderInputs() {
		// Any focused field counts as editing, even if nothing was typed; a failed lookup counts
		// as not editing.
		try {
			EditText e_code = (EditText) this.findViewById(R.id.edit_stock_code);
			EditText e_price_h = (EditText) this.findViewById(R.id.edit_price_h);
			EditText e_price_l = (EditText) this.findViewById(R.id.edit_price_l);
			EditText e_rise = (EditText) this.findViewById(R.id.edit_rise);
			EditText e_drop = (EditText) this.findViewById(R.id.edit_drop);
			return (e_code != null && e_code.hasFocus())
					|| (e_price_h != null && e_price_h.hasFocus())
					|| (e_price_l != null && e_price_l.hasFocus())
					|| (e_rise != null && e_rise.hasFocus())
					|| (e_drop != null && e_drop.hasFocus());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Recolours only rows that have views: the highlighted row gets the highlight colour, paused
	 * stocks are dimmed to 60% opacity, and the rest are plain. Each row's stock is found by the
	 * row's code in list_stock, so sorted order does not matter; getView applies the same rules
	 * when rows are bound.
	 */
	void DisableItems(List<StockMng> list_stock)
	{
		ListView list =(ListView)this.findViewById(R.id.ListView01);
		
		if(list.getChildCount() == 0) return;
		
		int firstVisible=list.getFirstVisiblePosition();
		for (int i=0;i<list.getChildCount();i++){
			// Child views exist only for visible rows, and child i shows data position
			// firstVisible + i. Positions past the end of list_stock are skipped. The rows may be
			// sorted, so the stock is found by the row's code.
			int dataPos = firstVisible + i;
			if (dataPos < 0 || dataPos >= list_stock.size()) continue;
			Object rowCode = getStockItemAt(dataPos).get("code");
			StockMng stock = null;
			for (StockMng s : list_stock) {
				if (s.GetCode().equals(rowCode)) stock = s;
			}
			if (stock == null) continue;
			View currentItem = list.getChildAt(i);
			if (currentItem == null) continue;
			// Highlight wins; match by code, otherwise by position
			boolean isHighlighted = false;
			try {
				if (highlightedCode != null && highlightedCode.length() > 0) {
					isHighlighted = highlightedCode.equals(stock.GetCode());
				} else {
					isHighlighted = (dataPos == highlightedPosition);
				}
			} catch (Exception ignore) {}
			if (isHighlighted) {
				boolean colorful = true;
				try { colorful = SettingsActivity.getColorfulListEnabled(currentItem.getContext()); } catch (Exception ignore) {}
				// The colourful setting picks the highlight shade; if reading the setting fails,
				// the colourful shade is used.
				int color = Color.parseColor(colorful ? "#FFF4CC" : "#F0F0F0");
				currentItem.setBackgroundColor(color);
				currentItem.setAlpha(1.0f);
			} else if(!stock.IsValid())
			{
				currentItem.setBackgroundColor(Color.parseColor("#FFFFFF"));
				currentItem.setAlpha(0.6f);
			}
			else
			{
				currentItem.setBackgroundColor(Color.parseColor("#FFFFFF"));
				currentItem.setAlpha(1.0f);
			}
		}
	}
	
	/**
	 * Refreshes the moving-average data of all stocks
	 */
	private void refreshMaDataForAllStocks() {
		// Codes are read on the calling thread, and the worker walks that array. An exception from
		// any download or save ends the loop, so the remaining codes wait for the next refresh.
		// The 500 ms pause follows each code, so 20 stocks take at least 10 seconds.
		String[] codes = m_stockMng.GetCodes();
		if (codes == null || codes.length == 0) {
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String code : codes) {
						if (code == null || code.isEmpty()) {
							continue;
						}
						
						float[] mas = m_maDownloader.downloadAndCalculateMAs(code);
						if (mas != null) {
							m_maMng.saveMaPrices(code, mas);
						}
						
						// Pause between requests
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// ignore
						}
					}
					Log.i("refreshMaData", "\u5747\u7ebf\u6570\u636e\u5237\u65b0\u5b8c\u6210");
				} catch (Exception e) {
					Log.e("refreshMaData", "\u5237\u65b0\u5747\u7ebf\u6570\u636e\u5931\u8d25: " + e.getMessage(), e);
				}
			}
		}).start();
	}
	
	/** Builds the list without fresh prices; cached prices are used */
	void createListView(List<StockMng> list_stock) {
		createListView(list_stock, null);
	}
	
	/**
	 * Rebuilds the rows in database order, then sorts them. A row's price comes from stockInfos
	 * when one matches by code or name, otherwise from lastPriceCache, otherwise "0.0". Fresh
	 * prices are written back to the cache, and the item list becomes both the adapter's data and
	 * the ListView tag, which sorting and ReflashStockPrice rely on.
	 */
	void createListView(List<StockMng> list_stock, List<SinaStockInfo> stockInfos) {
		ListView list =(ListView)this.findViewById(R.id.ListView01);
		// Keep the prices currently shown in case this fetch has none
		snapshotCurrentPricesToCache();
		ArrayList<HashMap<String, Object>> listItem =new ArrayList<HashMap<String, Object>>();
		// An empty list clears the rows and returns.
		if(list_stock.size()==0) { list.setAdapter(null); return; }
		
		// Index the price data by code and by name
		HashMap<String, SinaStockInfo> priceMap = new HashMap<String, SinaStockInfo>();
		if (stockInfos != null) {
			for (SinaStockInfo info : stockInfos) {
				if (info == null) continue;
				String queryCode = info.getCode();
				if (queryCode != null) {
					priceMap.put(queryCode, info);
				}
				// Names are keys too, so a quote whose code form differs from the stored code can
				// still match by name. A later info with the same key replaces an earlier one.
				priceMap.put(info.getName(), info);
			}
		}
		
		for(int i=0;i<list_stock.size();i++)
		{
			StockMng stock=list_stock.get(i);
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("code", stock.GetCode());
			map.put("name", stock.GetName());
			map.put("rise", String.valueOf(stock.GetRise()));
			map.put("drop", String.valueOf(stock.GetDrop()));
			map.put("chg", "0.0");
			// getView reads this back as a Boolean, and the toggle menu item updates it in place.
			map.put("valid", stock.IsValid());
			
			// Match by code first, then by name
			String stockCode = stock.GetCode();
			String stockName = stock.GetName();
			SinaStockInfo stockInfo = null;
			
			if (stockCode != null) {
				stockInfo = priceMap.get(stockCode);
			}
			
			if (stockInfo == null && stockName != null) {
				stockInfo = priceMap.get(stockName);
			}
			
			if(stockInfo != null)
			{
				map.put("price", String.format("%.2f", stockInfo.getNowPrice()));
				map.put("high", String.format("%.2f", stock.GetHigh()));
				map.put("low", String.format("%.2f", stock.GetLow()));
				// Change in percent against yesterday's close
				if (stockInfo.getYestodayPrice() > 0) {
					// For example, 10.50 against 10.00 yesterday gives 5.0. A zero or negative
					// close leaves "0.0".
					float chg = (stockInfo.getNowPrice() - stockInfo.getYestodayPrice()) / stockInfo.getYestodayPrice() * 100;
					map.put("chg", String.format("%.1f", chg));
				}
				if (stockCode != null) {
					lastPriceCache.put(stockCode.toLowerCase(), new String[]{String.valueOf(map.get("price")), String.valueOf(map.get("chg"))});
				}
			}
			else
			{
				// No fresh price: use the last known one
				String[] cached = null;
				if (stock.GetCode()!=null) {
					cached = lastPriceCache.get(stock.GetCode().toLowerCase());
				}
				if (cached != null) {
					map.put("price", cached[0]);
					map.put("chg", cached[1]);
				} else {
					map.put("price", "0.0");
					map.put("chg", "0.0");
				}
				map.put("high", String.format("%.2f", stock.GetHigh()));
				map.put("low", String.format("%.2f", stock.GetLow()));
			}
			
			listItem.add(map);
		}
		// Sorting happens before the adapter exists, and realignment then moves
		// highlightedPosition to the highlighted code's new index.
		applySortIfNeeded(listItem);
		realignHighlightAfterSort(listItem);

		// The item list is kept as the tag so sorting can reorder it in place
		list.setTag(listItem);
		SimpleAdapter listItemAdapter =new SimpleAdapter(this, listItem,
				R.layout.list_items,
				new String[] {"name","price","chg","high","low","rise","drop"},
				new int[] {R.id.list_name, R.id.list_price_now, R.id.list_change_now, R.id.list_high,R.id.list_low, R.id.list_rise, R.id.list_drop}
				) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Colours are set on every bind because recycled views keep the colours of the
				// last row they showed.
				View v = super.getView(position, convertView, parent);
				// Red/green prices only when the colorful list setting is on
				boolean colorful = true;
				try {
					colorful = SettingsActivity.getColorfulListEnabled(v.getContext());
				} catch (Exception ignore) {}
				try {
					TextView tvPrice = (TextView) v.findViewById(R.id.list_price_now);
					TextView tvChg = (TextView) v.findViewById(R.id.list_change_now);
					int color = Color.parseColor("#000000");
					if (!colorful) {
						if (tvPrice != null) tvPrice.setTextColor(color);
						if (tvChg != null) tvChg.setTextColor(color);
					} else {
						float chg = 0f;
						try {
							@SuppressWarnings("unchecked")
							Map<String,Object> item = (Map<String,Object>) getItem(position);
							if (item != null) {
								Object chgObj = item.get("chg");
								if (chgObj != null) {
									chg = Float.parseFloat(String.valueOf(chgObj));
								}
							}
						} catch (Exception ignore) {}
						// A chg such as "-1.3" parses as negative and picks green, a positive one
						// picks red, and zero or unparsable text stays black.
						if (chg > 0f) {
							color = Color.parseColor("#D0021B");
						} else if (chg < 0f) {
							color = Color.parseColor("#1AA260");
						}
						if (tvPrice != null) tvPrice.setTextColor(color);
						if (tvChg != null) tvChg.setTextColor(color);
					}
				} catch (Exception ignore) {
					// ignore
				}
				try {
					// The position test is a fallback; a highlighted code overrides it, so the
					// highlight follows the stock after re-sorting.
					boolean isHighlighted = (position == AlarmActivity.this.highlightedPosition);
					try {
						if (AlarmActivity.this.highlightedCode != null) {
							@SuppressWarnings("unchecked")
							Map<String, Object> m = (Map<String, Object>) getItem(position);
							if (m != null) {
								Object c = m.get("code");
								if (c != null) {
									isHighlighted = AlarmActivity.this.highlightedCode.equals(String.valueOf(c));
								}
							}
						}
					} catch (Exception ignore) {}
					boolean isValid = (Boolean) ((Map<?, ?>) getItem(position)).get("valid");
					if (isHighlighted) {
						v.setBackgroundColor(Color.parseColor(colorful ? "#FFF4CC" : "#F0F0F0"));
						v.setAlpha(1.0f);
					} else if (!isValid) {
						v.setBackgroundColor(Color.parseColor("#FFFFFF"));
						v.setAlpha(0.6f);
					} else {
						v.setBackgroundColor(Color.parseColor("#FFFFFF"));
						v.setAlpha(1.0f);
					}
				} catch (Exception ignore) { }
				return v;
			}
		};
		list.setAdapter(listItemAdapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AlarmActivity.this.showHeaderControls();
				AlarmActivity.this.scheduleAutoHideHeader();
				
				// position is the adapter position, so this reads the row in its sorted place.
				// forceUpdate true fills the editor even if a field has focus.
				String code =AlarmActivity.this.getStockItemAt(position).get("code").toString();
				
				// parent is normally the ListView itself; the lookup by id is the fallback.
				ListView lv = (parent instanceof ListView) ? (ListView) parent : (ListView) AlarmActivity.this.findViewById(R.id.ListView01);
				AlarmActivity.this.selectStockAtPosition(lv, position, code, false, true);
			}
		});
		// Long press menu: delete, or pause/activate the alarm
		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			      menu.setHeaderTitle("\u80a1\u7968\u66f4\u6539");
			      // Item id 0 deletes and id 1 toggles; onContextItemSelected switches on these
			      // ids.
			      menu.add(1, 0, 4, "\u5220\u9664\u8fd9\u652f\u80a1\u7968\u9884\u8b66");
			      try {
			    	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			    	  // For a SimpleAdapter the item id equals the position, so info.id indexes
			    	  // the row in its sorted place.
			    	  int stock_id = (int)info.id;
			    	  String code =AlarmActivity.this.getStockItemAt(stock_id).get("code").toString();
			    	  StockMng stockMng = new StockMng(mySqlite);
			    	  stockMng.Get(code);
			    	  // The toggle item's text depends on whether the stock is enabled in the
			    	  // database at the moment the menu opens.
			    	  if (stockMng.IsValid()) {
			    		  menu.add(2, 1, 5, "\u6682\u505c\u8fd9\u652f\u80a1\u7968\u9884\u8b66");
			    	  } else {
			    		  menu.add(2, 1, 5, "\u6fc0\u6d3b\u8fd9\u652f\u80a1\u7968\u9884\u8b66");
			    	  }
			      } catch (Exception e) { /* ignore */ }
			}
		});
	}
	
	/**
	 * Handles the ids from the menu built in createListView. The row is read from the adapter
	 * before the switch, so it must still sit at the id position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
    	 AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	 int stock_id=(int)info.id;
    	 
    	 String code =AlarmActivity.this.getStockItemAt(stock_id).get("code").toString();
		 StockMng stockMng=new StockMng(mySqlite);
    	 switch(item.getItemId()){
	    	 case 0:
					// The database row is deleted first, then the list is rebuilt from the
					// database, and the deletion is sent to sync, which does nothing without a
					// login.
					stockMng.Delete(code);
					
 					createListView(m_stockMng.getStocks());
	  		     	DisableItems(m_stockMng.getStocks());
					
					syncDeleteStock(code);
					
	        	 	break;
	         case 1:		// toggle the alarm
	            try{
					// Get loads the row, then the flag is inverted and written back, also into the
					// row's item for later repaints. Only DisableItems repaints; the list is not
					// rebuilt.
					stockMng.Get(code);
	 				if(stockMng.IsValid())
	 				{
	 					stockMng.Enable(false);
	 					
	 				}
	 				else
	 				{
	 					stockMng.Enable(true);
	        		}
	 				stockMng.Update();
	 				getStockItemAt(stock_id).put("valid", stockMng.IsValid());
 			        DisableItems(m_stockMng.getStocks());
					
					if (m_syncManager != null) {
						m_syncManager.markStockModified(code);
					}
					triggerSyncUpload();
	 				
	            }
	            catch(Exception e)
	            {
	            	setTitle(AlarmActivity.this.getTitle() + "diable + " + e.toString());
	            }
	            break;
	        }
         return super.onContextItemSelected(item);
	}
	
	/** Updates the prices shown in the list */
	public void ReflashStockPrice(ListView lv,List<SinaStockInfo> stockinfos)
	{
		
		if(lv != null && stockinfos != null){
			// The cast holds because every non-null adapter set in this class is a SimpleAdapter.
			SimpleAdapter adapter = (SimpleAdapter)lv.getAdapter();
			if (adapter == null) {
				Log.e("reflash","Adapter is null");
				return;
			}
			
			// Index the price data by code and by name
			HashMap<String, SinaStockInfo> priceMap = new HashMap<String, SinaStockInfo>();
			for (SinaStockInfo info : stockinfos) {
				String queryCode = info.getCode();
				if (queryCode != null) {
					priceMap.put(queryCode, info);
				}
				priceMap.put(info.getName(), info);
			}
			
			boolean dataChanged = false;
			for (int i = 0; i < adapter.getCount(); i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(i);
				if (item != null) {
					String stockCode = (String) item.get("code");
					String stockName = (String) item.get("name");
					
					// Match by code first, then by name
					SinaStockInfo stockInfo = null;
					if (stockCode != null) {
						stockInfo = priceMap.get(stockCode);
					}
					if (stockInfo == null && stockName != null) {
						stockInfo = priceMap.get(stockName);
					}
					
					if (stockInfo != null) {
						String newPrice = String.format("%.2f", stockInfo.getNowPrice());
						String oldPrice = (String) item.get("price");
						// Only a changed two-decimal price rewrites the row. chg is then
						// recomputed, so 9.90 against 10.00 yesterday gives -1.0, and the cache is
						// updated. An unchanged price leaves chg as it was.
						if (!newPrice.equals(oldPrice)) {
							item.put("price", newPrice);
							float yesPrice = stockInfo.getYestodayPrice();
							float nowPrice = stockInfo.getNowPrice();
							if (yesPrice > 0) {
								float chg = (nowPrice - yesPrice) / yesPrice * 100.0f;
								item.put("chg", String.format("%.1f", chg));
							} else {
								item.put("chg", "0.0");
							}
							if (stockCode != null) {
								lastPriceCache.put(stockCode.toLowerCase(), new String[]{newPrice, String.valueOf(item.get("chg"))});
							}
							dataChanged = true;
						}
					}
				}
			}
			
			if (dataChanged) {
				// Re-sort and realign the highlight before refreshing
				@SuppressWarnings("unchecked")
				List<HashMap<String, Object>> listData = (List<HashMap<String, Object>>) lv.getTag();
				// The tag is the same list the adapter displays, so sorting it reorders the rows
				// on screen.
				if (listData != null) {
					applySortIfNeeded(listData);
					realignHighlightAfterSort(listData);
				}
				// The adapter is notified later on the UI thread through the list's message queue.
				lv.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (lv.getAdapter() instanceof BaseAdapter) {
								((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
							}
						} catch (Exception e) {
							Log.e("reflash","notifyDataSetChanged error: "+e.getMessage(), e);
						}
					}
				});
			}
		}
		else
		Log.e("reflash","ReflashStockPrice para err");
	}
	//To look up the information of the stock at the given list position
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getStockItemAt(int position) {
		// Reads the row at an adapter position, that is, in sorted order. The adapter must be set
		// and the position in range, or this throws.
		ListView list=(ListView)this.findViewById(R.id.ListView01);
		return (HashMap<String, Object>)list.getAdapter().getItem(position);
	}

	// ---------------- Sorting ----------------
	private void bindSortHeaderClicks() {
		// Reads the base texts from the layout before updateSortHeaderUI adds arrows, so this must
		// run before any arrow is shown.
		try {
			TextView hName = (TextView) this.findViewById(R.id.header_sort_name);
			TextView hPrice = (TextView) this.findViewById(R.id.header_sort_price);
			TextView hChg = (TextView) this.findViewById(R.id.header_sort_chg);

			// Remember the header texts without arrows
			if (hName != null) lastHeaderNameBaseText = String.valueOf(hName.getText());
			if (hPrice != null) lastHeaderPriceBaseText = String.valueOf(hPrice.getText());
			if (hChg != null) lastHeaderChgBaseText = String.valueOf(hChg.getText());

			View.OnClickListener nameClick = new View.OnClickListener() {
				@Override public void onClick(View v) { onSortHeaderClicked(SortColumn.NAME); }
			};
			View.OnClickListener priceClick = new View.OnClickListener() {
				@Override public void onClick(View v) { onSortHeaderClicked(SortColumn.PRICE); }
			};
			View.OnClickListener chgClick = new View.OnClickListener() {
				@Override public void onClick(View v) { onSortHeaderClicked(SortColumn.CHG); }
			};

			if (hName != null) {
				hName.setOnClickListener(nameClick);
				// The parent layout is clickable too
				View p = (View) hName.getParent();
				if (p != null) p.setOnClickListener(nameClick);
			}
			if (hPrice != null) {
				hPrice.setOnClickListener(priceClick);
				View p = (View) hPrice.getParent();
				if (p != null) p.setOnClickListener(priceClick);
			}
			if (hChg != null) {
				hChg.setOnClickListener(chgClick);
				View p = (View) hChg.getParent();
				if (p != null) p.setOnClickListener(chgClick);
			}

			updateSortHeaderUI();
		} catch (Exception e) {
			Log.w("bindSortHeaderClicks", "bind failed: " + e.getMessage());
		}
	}

	private void onSortHeaderClicked(SortColumn clicked) {
		if (clicked == null) clicked = SortColumn.NONE;
		// A new column starts with DESC; the same column cycles DESC -> ASC -> NONE
		if (clicked != sortColumn) {
			// Clicking price while name sorts gives price descending; two more price clicks give
			// ascending and then no sorting. With no sorting the rows keep their last sorted order
			// until createListView rebuilds them in database order.
			sortColumn = clicked;
			sortOrder = SortOrder.DESC;
		} else {
			if (sortOrder == SortOrder.DESC) {
				sortOrder = SortOrder.ASC;
			} else if (sortOrder == SortOrder.ASC) {
				sortOrder = SortOrder.NONE;
				sortColumn = SortColumn.NONE;
			} else {
				sortOrder = SortOrder.DESC;
			}
		}

		// The data source is kept as the ListView's tag
		ListView list = (ListView) this.findViewById(R.id.ListView01);
		// The list is sorted in place. If the tag is null nothing is reordered, but the header
		// arrows still update.
		if (list != null) {
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) list.getTag();
			if (data != null) {
				applySortIfNeeded(data);
				realignHighlightAfterSort(data);
				if (list.getAdapter() instanceof BaseAdapter) {
					((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
				}
			}
		}
		updateSortHeaderUI();
	}

	private void updateSortHeaderUI() {
		try {
			TextView hName = (TextView) this.findViewById(R.id.header_sort_name);
			TextView hPrice = (TextView) this.findViewById(R.id.header_sort_price);
			TextView hChg = (TextView) this.findViewById(R.id.header_sort_chg);

			if (hName != null) hName.setText(buildHeaderText(lastHeaderNameBaseText, SortColumn.NAME));
			if (hPrice != null) hPrice.setText(buildHeaderText(lastHeaderPriceBaseText, SortColumn.PRICE));
			if (hChg != null) hChg.setText(buildHeaderText(lastHeaderChgBaseText, SortColumn.CHG));
		} catch (Exception e) {
			// ignore
		}
	}

	private String buildHeaderText(String base, SortColumn col) {
		if (base == null) base = "";
		if (col != sortColumn || sortOrder == SortOrder.NONE) return base;
		// Down arrow for descending, up arrow for ascending
		if (sortOrder == SortOrder.DESC) return base + " \u2193";
		if (sortOrder == SortOrder.ASC) return base + " \u2191";
		return base;
	}

	/**
	 * Lists of 0 or 1 rows, and a missing column or order, are left as they are.
	 */
	private void applySortIfNeeded(List<HashMap<String, Object>> data) {
		if (data == null || data.size() <= 1) return;
		if (sortColumn == SortColumn.NONE || sortOrder == SortOrder.NONE) return;

		// -1 reverses the comparison for descending order, so prices 8 and 12 sort as 12, 8.
		final int direction = (sortOrder == SortOrder.ASC) ? 1 : -1;
		Comparator<HashMap<String, Object>> comp = new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
				// Null rows go last in both directions because these returns are not multiplied by
				// direction.
				if (lhs == null && rhs == null) return 0;
				if (lhs == null) return 1;
				if (rhs == null) return -1;
				int cmp = 0;
				try {
					switch (sortColumn) {
						case NAME:
							String ln = String.valueOf(lhs.get("name"));
							String rn = String.valueOf(rhs.get("name"));
							// Names compare case-insensitively by character, not by any locale
							// collation.
							cmp = ln.compareToIgnoreCase(rn);
							break;
						case PRICE:
							// Unparsable prices count as 0, so they sort together with rows priced
							// "0.0".
							float lp = safeFloat(lhs.get("price"));
							float rp = safeFloat(rhs.get("price"));
							cmp = Float.compare(lp, rp);
							return direction * cmp;
						case CHG:
							float lc = safeFloat(lhs.get("chg"));
							float rc = safeFloat(rhs.get("chg"));
							cmp = Float.compare(lc, rc);
							return direction * cmp;
						default:
							return 0;
					}
				} catch (Exception e) {
					return 0;
				}
				return direction * cmp;
			}
		};
		try {
			// Collections.sort is stable, so rows with equal keys keep their previous relative
			// order.
			Collections.sort(data, comp);
		} catch (Exception e) {
			Log.w("applySortIfNeeded", "sort failed: " + e.getMessage());
		}
	}

	/**
	 * " 12.5 " gives 12.5 after trimming; null, empty or unparsable text gives 0.
	 */
	private float safeFloat(Object v) {
		if (v == null) return 0.0f;
		try {
			String s = String.valueOf(v).trim();
			if (s.length() == 0) return 0.0f;
			return Float.parseFloat(s);
		} catch (Exception e) {
			return 0.0f;
		}
	}

	/**
	 * Only the index moves. If the highlighted code is not in data, highlightedPosition keeps its
	 * old value.
	 */
	private void realignHighlightAfterSort(List<HashMap<String, Object>> data) {
		if (highlightedCode == null || highlightedCode.length() == 0) return;
		if (data == null) return;
		for (int i = 0; i < data.size(); i++) {
			HashMap<String, Object> m = data.get(i);
			if (m == null) continue;
			Object c = m.get("code");
			if (c != null && highlightedCode.equals(String.valueOf(c))) {
				highlightedPosition = i;
				return;
			}
		}
	}
}
