package alarm.stock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app in its host as a user would. The stand-in servers are given a
 * few quotes and the current version; the manifest's InitializationProvider is created as a phone
 * creates it, the app is launched through its launcher intent, its start-up and polling loop run
 * for -Dstart.seconds, then the status line and the list rows are printed and the screen is
 * written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIn.price("sh600519", "贵州茅台", 1500, 1490);
        StandIn.price("sz000002", "万科A", 10, 10.2);
        StandIn.price("hk00700", "腾讯控股", 400, 410);
        StandIn.control("update?version=1.0&code=1", new byte[0]);
        // The host's part, as a phone does at the app's start: the manifest's startup provider
        // initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "alarm.stock.androidx-startup");
        AlarmActivity a = StandIn.open().get();
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "20"));
        for (int i = 0; i < seconds * 10; i++) {
            StandIn.run(100);
            Thread.sleep(10);
        }
        System.out.println("status: " + QuotesTest.info(a));
        ListAdapter rows = ((ListView) a.findViewById(R.id.ListView01)).getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) System.out.println("row " + i + ": " + rows.getItem(i));

        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        root.draw(new Canvas(shot));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
