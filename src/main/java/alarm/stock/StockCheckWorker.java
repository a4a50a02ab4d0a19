/*
 * Runs as a WorkManager job that asks StockAlertService to start and reports success; it does no
 * checking itself.
 */
package alarm.stock;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * WorkManager 兜底：尝试拉起 StockAlertService。
 */
public class StockCheckWorker extends Worker {
	private static final String TAG = "StockCheckWorker";

	public StockCheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		Log.d(TAG, "WorkManager 兜底检查触发");
		try {
			StockAlertService.start(getApplicationContext());
			return Result.success();
		} catch (Exception e) {
			Log.e(TAG, "兜底检查失败: " + e.getMessage(), e);
			// Because start catches its own failures, the retry branch is reached only if
			// something outside that call throws.
			return Result.retry();
		}
	}
}
