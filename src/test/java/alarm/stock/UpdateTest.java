package alarm.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Update check, download and install; the soft login; the device report. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** Waits for the dialog that the update check at start raises; answers it. */
    static AlertDialog updateDialog() {
        // Each round lets 200 ms of looper time pass so the check started at launch can post its
        // dialog.
        StandIn.until("the update dialog", () -> {
            StandIn.run(200);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && "系统更新".equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Accepts the offered update; answers the package the installer is given. */
    static byte[] installed(AlarmActivity a) throws Exception {
        // FileProvider keeps the files dir of the first test that used it; a phone has only one
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The installer is started for a result; the file is read back from the app's external
        // downloads directory.
        StandIn.until("the installer", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        File saved = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "stock_install.apk");
        return Files.readAllBytes(saved.toPath());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        StandIn.tradingTime(false);
        // 20000 bytes all set to 7, so any truncated or altered download fails the comparison;
        // version 1.1, code 2 is newer than the app's 1.0 (1).
        byte[] apk = new byte[20000];
        Arrays.fill(apk, (byte) 7);
        StandIn.control("update?version=1.1&code=2", apk);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        AlarmActivity a = StandIn.launch();
        assertTrue(shadowOf(updateDialog()).getMessage().toString().startsWith("发现新版本[1.1]，请更新！"));
        assertTrue(Arrays.equals(apk, installed(a)));
        Intent install = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri uri = install.getData();
        // The package is handed over as a content URI of the app's file provider under its
        // download path, with the package-archive MIME type.
        assertEquals("content://alarm.stock.fileprovider/download/stock_install.apk", uri.toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void pageFromTheBlockedUpdateHostIsFetchedAgainFromTheServerAddress() throws Exception {
        StandIn.tradingTime(false);
        byte[] apk = new byte[3000];
        Arrays.fill(apk, (byte) 9);
        StandIn.control("update?version=1.2&code=3&html=www.update-host.example&url="
                + StandIn.enc("https://www.update-host.example:9000/download/app"), apk);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        AlarmActivity a = StandIn.launch();
        assertTrue(Arrays.equals(apk, installed(a)));
    }

    @Test
    public void installsNotAllowedAsksForThePermission() {
        StandIn.tradingTime(false);
        StandIn.control("update?version=1.1&code=2", new byte[100]);
        // With installs not allowed, accepting the update leads to a dialog titled 需要安装权限 instead
        // of the installer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        StandIn.launch();
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until("the permission dialog", () ->
                "需要安装权限".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void sameVersionIsReportedAsLatest() {
        StandIn.tradingTime(false);
        // The same version and code as the app, so the check finds nothing newer.
        StandIn.control("update?version=1.0&code=1", new byte[0]);
        AlarmActivity a = StandIn.launch();
        // A plain click on the test button starts a version check, announced by the toast 正在检测版本.
        a.findViewById(R.id.btn_test).performClick();
        assertEquals("正在检测版本", ShadowToast.getTextOfLatestToast());
        StandIn.until("the answer", () -> QuotesTest.info(a).endsWith("已经是最新版本[1.0]"));
    }

    @Test
    public void softLoginRunsAMinuteAfterStartInTradingTime() throws Exception {
        StandIn.tradingTime(true);
        StandIn.store("000002", "万科A", 0, 0, 0, 0, true);
        StandIn.price("sz000002", "万科A", 10, 10);
        AlarmActivity a = StandIn.launch();
        Field f = AlarmActivity.class.getDeclaredField("m_login");
        f.setAccessible(true);
        Login login = (Login) f.get(a);
        // One second after launch the soft login has not run.
        StandIn.run(1000);
        assertTrue(!login.IsLogin());
        TimeZone tz = TimeZone.getDefault();
        // Moving the default zone 70 s ahead makes the local clock read more than a minute past
        // the start, so the soft login becomes due.
        TimeZone.setDefault(new SimpleTimeZone(tz.getRawOffset() + 70_000, "Test+70s"));
        StandIn.until("the soft login", () -> {
            StandIn.run(1000);
            return login.IsLogin();
        });
        // The soft login's answer gives the package download path.
        assertEquals("download/stockalarm.apk", login.apk_url);
    }

    @Test
    public void softLoginTakesItsSecondAddressWhenTheFirstIsDown() {
        // Takes the first login address down, so the login must fall back to the second.
        StandIn.control("login_down");
        Login login = new Login(new Update(RuntimeEnvironment.getApplication()));
        login.Do();
        StandIn.until("the soft login", login::IsLogin);
        assertEquals("login.example:8080/", login.login_host);
    }

    @Test
    public void startReportsTheDevice() throws Exception {
        StandIn.tradingTime(false);
        StandIn.control("reset");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        StandIn.launch();
        // The reports answer is a JSON array; a length above 2 means it holds more than the empty
        // [].
        StandIn.until("the report", () -> StandIn.control("reports").length() > 2);
        JSONObject r = new JSONArray(StandIn.control("reports")).getJSONObject(0);
        assertEquals("1.0", r.getString("appVersion"));
        assertEquals(DeviceReporter.getModel(), r.getString("model"));
        assertEquals("a1b2c3", r.getString("deviceId"));
    }
}
