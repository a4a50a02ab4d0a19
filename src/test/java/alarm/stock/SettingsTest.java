package alarm.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, read back where the app uses each setting, and feedback with its progress. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept so a test can pause and resume the main activity after leaving settings, as a user
     * coming back to it would.
     */
    private ActivityController<AlarmActivity> main;
    /**
     * Kept as a controller, not only the activity, so a test can end the screen's lifecycle, as
     * the feedback test does.
     */
    private ActivityController<SettingsActivity> settings;
    private SettingsActivity s;

    @Before
    public void open() {
        // Set before the main activity starts, so it sees a weekday at 10:00 local time from its
        // first frame.
        StandIn.tradingTime(true);
        main = StandIn.start();
        main.get().findViewById(R.id.btn_settings).performClick();
        // Building the screen from the intent the app really started means any extras the main
        // activity passes reach SettingsActivity as on a phone.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        s = settings.get();
    }

    @Test
    public void vibrateAndColourModeReachNotificationAndList() {
        // The version line carries the version name and, in parentheses, the version code.
        assertEquals("当前版本：1.0 (1)", ((TextView) s.findViewById(R.id.text_version)).getText().toString());
        s.findViewById(R.id.check_vibrate).performClick();
        s.findViewById(R.id.radio_bw).performClick();
        s.findViewById(R.id.btn_back).performClick();
        assertTrue(s.isFinishing());

        // A quote of 1500 against 1490 yesterday is a rise, yet with the black-and-white mode
        // chosen above the row text is expected in opaque black, 0xFF000000.
        StandIn.price("sh600519", "贵州茅台", 1500, 1490);
        StandIn.store("600519", "贵州茅台", 0, 0, 0, 0, true);
        // Pause then resume stands for coming back from the finished settings screen, with the
        // stock stored just before.
        AlarmActivity a = main.pause().resume().get();
        StandIn.until("the price", () -> {
            StandIn.run(200);
            // Each round idles the looper for 200 ms so the price loop can fetch and the row shows
            // the price with two decimals.
            return "1500.00".equals(QuotesTest.row(a, 0).get("price"));
        });
        ListView list = a.findViewById(R.id.ListView01);
        // A null convert view makes the adapter inflate a fresh row, whose text colour is then
        // read.
        TextView price = list.getAdapter().getView(0, null, list).findViewById(R.id.list_price_now);
        assertEquals(0xFF000000, price.getCurrentTextColor());

        a.findViewById(R.id.btn_test).performLongClick();
        Notification n = AlarmLoopTest.notifications().get(0);
        // After the vibrate box was clicked once, the channel id is expected to end in _v0, so the
        // channel id carries the vibrate choice.
        assertTrue(n.getChannelId(), n.getChannelId().endsWith("_v0"));
    }

    @Test
    public void maSwitchIsStoredWithItsTime() {
        s.findViewById(R.id.check_ma_alarm).performClick();
        assertFalse(SettingsActivity.getMaAlarmEnabled(s));
        // The switch's change time is stored beside it; SyncTest compares these times to let the
        // newer side win.
        assertTrue(SettingsActivity.getMaAlarmEnabledTs(s) > 0);
        s.findViewById(R.id.btn_sync_account).performClick();
        assertEquals(SyncLoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedRingtoneIsStoredAndSilentClearsIt() {
        s.findViewById(R.id.btn_select_ringtone).performClick();
        Intent picker = shadowOf(s).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // A picked URI in an OK result is stored as the ringtone.
        assertEquals(tone, SettingsActivity.getRingtoneUri(s));
        // An OK result without a picked URI counts as silent: the label reads 静音 while the getter
        // answers the default notification URI.
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("静音", ((TextView) s.findViewById(R.id.text_ringtone)).getText().toString());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), SettingsActivity.getRingtoneUri(s));
    }

    @Test
    public void feedbackIsSubmittedAndItsProgressShown() {
        ((EditText) s.findViewById(R.id.edit_feedback)).setText("希望支持北交所");
        s.findViewById(R.id.btn_submit_feedback).performClick();
        TextView status = s.findViewById(R.id.text_submit_status);
        StandIn.until("the answer", () -> status.getText().toString().startsWith("✅ 需求已提交"));
        // The control call feedback_last answers the id of the request just submitted.
        String id = String.valueOf(StandIn.control("feedback_last"));
        StandIn.control("feedback?id=" + id + "&status=developing&note=" + StandIn.enc("排期中"));
        // The progress lists one line per stage, ✅ for the stages passed and ⏳ for the one still
        // pending.
        StandIn.until("the progress", () -> status.getText().toString().contains("✅ 审核中\n✅ 开发中\n⏳ 测试中"));
        assertTrue(status.getText().toString(), status.getText().toString().contains("需求ID: " + id));
        assertTrue(status.getText().toString().contains("排期中"));

        settings.pause().stop().destroy(); // leaving the screen ends the polling
        // Moved to done only after the screen is destroyed, so a later change in the text could
        // only come from polling that should have stopped.
        StandIn.control("feedback?id=" + id + "&status=done");
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) StandIn.run(200);
        assertTrue(status.getText().toString(), status.getText().toString().contains("⏳ 测试中"));
    }

    @Test
    public void emptyFeedbackIsRefused() {
        ((EditText) s.findViewById(R.id.edit_feedback)).setText("   ");
        s.findViewById(R.id.btn_submit_feedback).performClick();
        // Text of spaces only is refused like empty text.
        assertEquals("请先输入修改意见", ShadowToast.getTextOfLatestToast());
    }
}
