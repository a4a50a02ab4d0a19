/*
 * Checks the secondary screens and dialogs: help with its texts and pictures, share through a
 * chooser around a text/plain intent, the start-up dialog showing last_crash.txt, the
 * battery-optimisation dialog shown only on first launch, and the exit confirmation on the back
 * key. Dialogs are found through Robolectric's ShadowDialog and ShadowAlertDialog, and title()
 * turns a dialog's title into a string for comparison.
 */
package alarm.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Help, share, exit, the battery advice and the last crash. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static String title(AlertDialog d) {
        // String.valueOf makes a missing title "null", so equals comparisons never throw.
        return String.valueOf(shadowOf(d).getTitle());
    }

    @Test
    public void helpShowsItsTextsAndPictures() {
        StandIn.tradingTime(false);
        AlarmActivity a = StandIn.launch();
        a.findViewById(R.id.btn_help).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // Help is built from the very intent the help button started.
        Help h = Robolectric.buildActivity(Help.class, next).setup().get();
        assertTrue(((TextView) h.findViewById(R.id.help_text3)).getText().toString().contains("长按该支股票"));
        assertNotNull(((ImageView) h.findViewById(R.id.help_img)).getDrawable());
        assertNotNull(((ImageView) h.findViewById(R.id.help_img2)).getDrawable());
        h.findViewById(R.id.btn_return).performClick();
        assertTrue(h.isFinishing());
    }

    @Test
    public void shareStartsAChooserWithTheText() {
        StandIn.tradingTime(false);
        AlarmActivity a = StandIn.launch();
        a.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The plain-text send intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("我正在用一个股价预警软件"));
    }

    @Test
    public void lastCrashIsShownAtStartAndClearedAndTheNextOneWritten() throws Exception {
        StandIn.tradingTime(false);
        File crash = new File(RuntimeEnvironment.getApplication().getFilesDir(), "last_crash.txt");
        // Written before launch, so the start-up code finds a previous crash to show.
        Files.write(crash.toPath(), "java.lang.RuntimeException: earlier".getBytes(StandardCharsets.UTF_8));
        StandIn.launch();
        // Filters by title because other dialogs also open at launch; get() fails the test if no
        // crash dialog was shown.
        AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(x -> title((AlertDialog) x).equals("上次闪退原因")).findFirst().get();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("java.lang.RuntimeException: earlier"));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 清除
        StandIn.run(0);
        assertFalse(crash.exists());

        // Calls the installed default handler directly; it must write the new exception's text at
        // the start of the file.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new IllegalStateException("boom"));
        assertTrue(new String(Files.readAllBytes(crash.toPath()), StandardCharsets.UTF_8)
                .startsWith("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void batteryAdviceShowsOnceAndOpensTheSystemRequest() {
        StandIn.tradingTime(false);
        AlarmActivity a = StandIn.launch();
        // On a first launch the latest dialog is the battery advice.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保持预警不中断", title(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.run(0);
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        // The request names this app's package as package:alarm.stock.
        assertEquals("package:alarm.stock", request.getDataString());

        StandIn.launch();
        // A second launch must not show the advice again, so exactly one such dialog exists in
        // total.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(x -> title((AlertDialog) x).equals("保持预警不中断")).count());
    }

    @Test
    public void backKeyAsksBeforeExit() {
        StandIn.tradingTime(false);
        AlarmActivity a = StandIn.launch();
        a.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出后将不能收到股价预警，确认退出吗？", title(d));
        // The negative button must keep the process alive; the positive one below must kill it.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.run(0);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        a.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.run(0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
