package alarm.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The sync account screen and multi-device sync against the sync stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * A fresh number per test from StandIn.newPhone.
     */
    private String phone;

    @Before
    public void setUp() {
        StandIn.tradingTime(false);
        StandIn.price("sh600519", "贵州茅台", 1500, 1490);
        phone = StandIn.newPhone();
    }

    /**
     * A one-stock upload body with zero low, rise and drop, valid and not deleted; the tests give
     * the newer version the larger last_modified.
     */
    private static String stock(String code, String name, int high, long lastModified) {
        return "{\"stocks\":[{\"code\":\"" + code + "\",\"name\":\"" + name + "\",\"price_h\":" + high + ",\"price_l\":0,"
                + "\"rise\":0,\"drop\":0,\"valid\":1,\"deleted\":false,\"last_modified\":" + lastModified + "}]}";
    }

    /** Another client registers the phone; this app logs in with it. Answers the other client's token. */
    private String loggedInElsewhereAndHere() throws Exception {
        // Registering answers a token; the account's initial password is 123456, which this app
        // then logs in with.
        String other = StandIn.api("POST", "register", "{\"phone\":\"" + phone + "\"}", null).getString("token");
        new SyncClient(RuntimeEnvironment.getApplication()).login(phone, "123456");
        return other;
    }

    @Test
    public void registerLogOutLogInAndChangePassword() {
        // Built without an intent.
        SyncLoginActivity s = Robolectric.buildActivity(SyncLoginActivity.class).setup().get();
        SyncClient client = new SyncClient(s);
        ((EditText) s.findViewById(R.id.sync_edit_phone)).setText(phone);
        s.findViewById(R.id.sync_btn_register).performClick();
        // Registration answers asynchronously, so the test polls until the client reports a login.
        StandIn.until("the registration", client::isLoggedIn);
        StandIn.until("the toast", () -> "注册成功，初始密码 123456".equals(ShadowToast.getTextOfLatestToast()));

        // While logged in, this same button logs out.
        s.findViewById(R.id.sync_btn_login).performClick(); // 退出登录
        assertFalse(client.isLoggedIn());

        ((EditText) s.findViewById(R.id.sync_edit_password)).setText("wrong");
        s.findViewById(R.id.sync_btn_login).performClick();
        StandIn.until("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("登录失败："));
        assertFalse(client.isLoggedIn());

        ((EditText) s.findViewById(R.id.sync_edit_password)).setText("123456");
        s.findViewById(R.id.sync_btn_login).performClick();
        StandIn.until("the login", client::isLoggedIn);

        ((EditText) s.findViewById(R.id.sync_edit_password)).setText("abcdef");
        s.findViewById(R.id.sync_btn_change_pwd).performClick();
        StandIn.until("the old password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("123456");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until("the change", () -> "修改成功，请用新密码重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // After the change the client is logged out, and the server accepts the new password only.
        assertFalse(client.isLoggedIn());
        assertFalse(StandIn.api("POST", "login", "{\"phone\":\"" + phone + "\",\"password\":\"123456\"}", null).optBoolean("success"));
        assertTrue(StandIn.api("POST", "login", "{\"phone\":\"" + phone + "\",\"password\":\"abcdef\"}", null).optBoolean("success"));
    }

    @Test
    public void stockUploadedElsewhereShowsAfterPullAndDeleteReachesServer() throws Exception {
        String other = loggedInElsewhereAndHere();
        AlarmActivity a = StandIn.launch();
        // Uploaded after launch, so the stock can only arrive through a later pull.
        StandIn.api("POST", "stocks", stock("600519", "贵州茅台", 1600, System.currentTimeMillis()), other);
        ListView list = a.findViewById(R.id.ListView01);
        StandIn.until("the pull", () -> {
            // Each round lets 500 ms of looper time pass so the pull's scheduled work can run.
            StandIn.run(500);
            return list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        assertEquals("贵州茅台", QuotesTest.row(a, 0).get("name"));
        // One second newer, with a high of 1700; the newer record replaces the row's high, shown
        // as 1700.00.
        StandIn.api("POST", "stocks", stock("600519", "贵州茅台", 1700, System.currentTimeMillis() + 1000), other);
        StandIn.until("the changed high", () -> {
            StandIn.run(500);
            return "1700.00".equals(QuotesTest.row(a, 0).get("high"));
        });

        StockListTest.menu(a, 0, 0); // delete
        // The delete stays on the server as a record marked deleted:true rather than vanishing.
        StandIn.until("the tombstone", () -> StandIn.control("stocks?phone=" + phone).contains("\"deleted\":true"));
    }

    /** Starts a pull whose settings call, after the merge, waits; the pull holds the sync meanwhile. */
    private static void pullWaitingOnSettings(SyncManager m) throws Exception {
        StandIn.control("delay?op=settings&ms=1500");
        new Thread(m::pullAndMerge).start();
        Thread.sleep(500);
    }

    @Test
    public void changeAndDeleteDuringAPullReachTheServerAfterIt() throws Exception {
        String other = loggedInElsewhereAndHere();
        SyncManager m = new SyncManager(RuntimeEnvironment.getApplication());
        pullWaitingOnSettings(m);
        StandIn.store("600519", "贵州茅台", 1600, 0, 0, 0, true);
        // The check follows at once, so notifyStocksChanged must wait out the running pull and
        // upload before it returns.
        m.notifyStocksChanged();
        assertTrue(StandIn.api("GET", "stocks", null, other).toString().contains("600519"));
        pullWaitingOnSettings(m);
        // As with the change above, the deletion must have reached the server by the time
        // notifyStockDeleted returns.
        m.notifyStockDeleted("600519");
        assertTrue(StandIn.control("stocks?phone=" + phone).contains("\"deleted\":true"));
    }

    @Test
    public void clearFromAnotherClientEmptiesThisOne() throws Exception {
        String other = loggedInElsewhereAndHere();
        StandIn.api("POST", "stocks", stock("600519", "贵州茅台", 1600, System.currentTimeMillis()), other);
        SyncManager m = new SyncManager(RuntimeEnvironment.getApplication());
        // Pulls the uploaded stock into the local database before the app starts, so the list
        // opens with one row.
        m.syncOnLogin();
        ListView list = StandIn.launch().findViewById(R.id.ListView01);
        assertEquals(1, list.getAdapter().getCount());
        StandIn.api("POST", "clear_stock", "{}", other);
        // After the other client's clear, the pull answers true and empties the local store; 100
        // ms of looper time lets the list follow.
        assertTrue(m.pullAndMerge());
        assertEquals(0, new StockMng(new StockSQLite(RuntimeEnvironment.getApplication())).getStocks().size());
        StandIn.run(100);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void newerMaSwitchWinsOnEitherSide() throws Exception {
        String other = loggedInElsewhereAndHere();
        // Local true at 1000 against server false at 2000: the server is newer and wins, so the
        // local switch becomes false.
        SettingsActivity.setMaAlarmEnabled(RuntimeEnvironment.getApplication(), true, 1000);
        StandIn.api("POST", "settings", "{\"ma_alarm_enabled\":false,\"last_modified\":2000}", other);
        SyncManager m = new SyncManager(RuntimeEnvironment.getApplication());
        m.pullAndMerge();
        assertFalse(SettingsActivity.getMaAlarmEnabled(RuntimeEnvironment.getApplication()));
        // Local true at 3000 is now newer than the server's 2000, so the next pull sends it up.
        SettingsActivity.setMaAlarmEnabled(RuntimeEnvironment.getApplication(), true, 3000);
        m.pullAndMerge();
        JSONObject server = StandIn.api("GET", "settings", null, other).getJSONObject("settings");
        assertTrue(server.getBoolean("ma_alarm_enabled"));
    }

    @Test
    public void loginFromSettingsGetsTheReloginDialogWhenItExpires() throws Exception {
        AlarmActivity a = StandIn.launch();
        a.findViewById(R.id.btn_settings).performClick();
        // Settings are opened for a result, and the login happens while that screen is open.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        String other = loggedInElsewhereAndHere();
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Changing the password from the other client ends this client's login, which the main
        // screen must notice and answer with a dialog titled 登录已失效.
        StandIn.api("POST", "change-password", "{\"oldPassword\":\"123456\",\"newPassword\":\"abcdef\"}", other);
        StandIn.until("the relogin dialog", () -> {
            StandIn.run(500);
            return ShadowAlertDialog.getLatestAlertDialog() != null
                    && "登录已失效".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        });
    }

    @Test
    public void expiredLoginPromptsReloginAndRetriesTheUpload() throws Exception {
        String other = StandIn.api("POST", "register", "{\"phone\":\"" + phone + "\"}", null).getString("token");
        // An account exists, but this app holds a token the server does not know.
        new SyncClient(RuntimeEnvironment.getApplication()).saveToken(phone, "expired");
        AlarmActivity a = StandIn.launch();
        // Submitting a stock starts an upload that is refused and raises the relogin dialog.
        QuotesTest.submit(a, "600519", "1600", "", "", "");
        StandIn.until("the relogin dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "登录已失效".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the phone field first and the password field second.
        LinearLayout fields = (LinearLayout) shadowOf(d).getView();
        ((EditText) fields.getChildAt(0)).setText(phone);
        ((EditText) fields.getChildAt(1)).setText("123456");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After logging in again, the upload that failed is sent again and the other client sees
        // 600519.
        StandIn.until("the retried upload", () -> StandIn.api("GET", "stocks", null, other).toString().contains("600519"));
    }
}
