/*
 * Reacts only to a broadcast carrying ACTION_RESUME by starting StockAlertService and then calling
 * its tickSchedule; other actions and a null intent are ignored, and any exception is logged
 * instead of escaping onReceive.
 */
package alarm.stock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 省电闹钟唤醒后恢复预警服务。
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";
    public static final String ACTION_RESUME = "alarm.stock.action.RESUME_TRADE";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent != null ? intent.getAction() : null;
            if (!ACTION_RESUME.equals(action)) return;

            Log.d(TAG, "省电闹钟唤醒，恢复预警服务");
            // 启动预警服务
            StockAlertService.start(context);
            StockAlertService.tickSchedule(context);
        } catch (Exception e) {
            Log.e(TAG, "唤醒失败: " + e.getMessage(), e);
        }
    }
}
