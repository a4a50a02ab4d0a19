package alarm.stock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

/**
 * AlarmNotifier - builds notifications from the app icon and friendly name.
 * Uses per-ringtone channels so users can switch notification sounds.
 */
public class AlarmNotifier {
    // Use a single (constant) notification id so new alarms replace previous notifications
    private static final int NOTIFICATION_ID_ALARM = 0;

    /**
     * Every failure is logged and swallowed, so callers never receive an exception from here.
     */
    public static void notifyAlarm(Context context, String message) {
        try {
                Context app = context.getApplicationContext();
                String name = app.getString(R.string.app_name);
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

                // Content intent
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(new ComponentName(app.getPackageName(), AlarmActivity.class.getName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every alarm reuse one
                // PendingIntent. FLAG_IMMUTABLE is required on Android 12 and later.
                PendingIntent pi = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Read user notification preferences
                Uri ringtone = SettingsActivity.getRingtoneUri(app);
                // getDefaultUri can itself return null, which the null checks below cover.
                if (ringtone == null) ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                boolean vibrate = SettingsActivity.getVibrateEnabled(app);

                // Build a per-ringtone channel id so we can change sound on the user's side
                String ringtoneHash = ringtone != null ? String.valueOf(ringtone.toString().hashCode()) : "default";
                // Sound and vibration of a created channel cannot be changed by the app, so each
                // ringtone and vibrate pair gets its own id, e.g. "stock_alarm_channel_<hash>_v1".
                // Channels for earlier choices stay registered.
                String channelId = "stock_alarm_channel_" + ringtoneHash + "_" + (vibrate ? "v1" : "v0");

                // Ensure channel exists
                NotificationChannel chan = nm.getNotificationChannel(channelId);
                if (chan == null) {
                    chan = new NotificationChannel(channelId, "股票预警", NotificationManager.IMPORTANCE_HIGH);
                }
                // apply attributes/sound/vibration to channel (best-effort)
                chan.enableVibration(vibrate);
                if (ringtone != null) {
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    chan.setSound(ringtone, attrs);
                }
                nm.createNotificationChannel(chan);

                Notification.Builder b = new Notification.Builder(app, channelId);
                b.setSmallIcon(R.drawable.ic_launcher)
                 .setContentTitle(name)
                 .setContentText(message)
                 .setContentIntent(pi)
                 .setAutoCancel(true);

                // Set vibrate flag if enabled; the sound comes from the channel
                int defaults = 0;
                // On Android 8 and later the channel decides vibration and these defaults are
                // ignored.
                if (vibrate) defaults |= Notification.DEFAULT_VIBRATE;
                b.setDefaults(defaults);

                nm.notify(NOTIFICATION_ID_ALARM, b.build());
        } catch (Exception ex) {
            // log and swallow
            Log.e("AlarmNotifier", "notify error: " + ex.getMessage(), ex);
        }
    }
}
