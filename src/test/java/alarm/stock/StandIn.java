package alarm.stock;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: the stand-in servers' control calls, the clock, the looper and the host's start. */
final class StandIn {
    private StandIn() {}

    /** A GET or POST to the stand-in's control path /_stub/... on port 9000. */
    static String control(String call, byte[] body) {
        try {
            waitUp();
            HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:9000/_stub/" + call).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body);
                }
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError("stand-in control " + call, e);
        }
    }

    static String control(String call) {
        return control(call, null);
    }

    /** A call to the sync server as another client makes it; answers the JSON. */
    static org.json.JSONObject api(String method, String path, String json, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:9000/api/sync/" + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (json != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return new org.json.JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError("sync call " + path, e);
        }
    }

    /** A phone number no other test uses. */
    static String newPhone() {
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100_000_000L);
    }

    /** The quote the stand-in serves for a Sina code such as sh600519 or hk00700. */
    static void price(String sinaCode, String name, double now, double yesterday) {
        control("price?code=" + sinaCode + "&name=" + enc(name) + "&now=" + now + "&yest=" + yesterday);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static boolean up;

    /** The stand-in servers start beside the tests; wait until they listen. */
    static void waitUp() throws InterruptedException {
        for (int i = 0; !up && i < 600; i++) {
            try (Socket s = new Socket("127.0.0.1", 9000)) {
                up = true;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    /** Moves the default time zone so that now is a weekday at 10:00 (trading) or 20:00 (not). */
    static void tradingTime(boolean trading) {
        LocalDateTime utc = LocalDateTime.now(ZoneOffset.UTC);
        LocalDateTime target = utc.toLocalDate().atTime(trading ? 10 : 20, 0);
        while (target.getDayOfWeek() == DayOfWeek.SATURDAY || target.getDayOfWeek() == DayOfWeek.SUNDAY) {
            target = target.plusDays(1);
        }
        long offset = Duration.between(utc, target).toMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    /** The host's part: a fresh WorkManager for this test's application. */
    static void workManager() {
        Context app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }

    /** Starts the app as the launcher does. */
    static AlarmActivity launch() {
        return start().get();
    }

    static ActivityController<AlarmActivity> start() {
        workManager();
        return open();
    }

    /** The launcher intent alone, for a host that has already made WorkManager. */
    static ActivityController<AlarmActivity> open() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("alarm.stock", "alarm.stock.AlarmActivity");
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup();
    }

    /** A stock stored as the app stores it, before the app starts. */
    static void store(String code, String name, float high, float low, int rise, int drop, boolean valid) {
        StockMng m = new StockMng(new StockSQLite(RuntimeEnvironment.getApplication()));
        m.Set(code, name, high, low, rise, drop, valid);
        try {
            m.Add();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper run for the given time. */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, and waits for background work, until the condition holds. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }
}
