/*
 * Drives the import-from-picture button end to end. picture() draws the given lines into a PNG
 * temp file; pick() makes the chooser resolvable, clicks the import button and returns the file's
 * Uri as the chooser's result. Each test then waits on the info text for the import summary.
 * Cases: two codes on one line, including "HK 700"; a price on the line above a code; upload after
 * login; and a picture holding no code.
 */
package alarm.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Importing stocks from a picture: picker, text recognition (tesseract behind the ML Kit stand-in), codes, stocks. */
@RunWith(RobolectricTestRunner.class)
public class ImportImageTest {
    private AlarmActivity a;

    @Before
    public void start() {
        StandIn.tradingTime(false);
        // Quotes for the two codes the pictures contain; any other code would have no quote.
        StandIn.price("sh600519", "贵州茅台", 1500, 1490);
        StandIn.price("hk00700", "腾讯控股", 400, 410);
        a = StandIn.launch();
    }

    /** A picture of the text's lines, as a file the picker hands back. */
    static Uri picture(String text) throws Exception {
        String[] lines = text.split("\n");
        // 900 pixels wide and 120 per line, so "231.50\n600519" becomes a 900x240 image.
        BufferedImage img = new BufferedImage(900, 120 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        // A TYPE_INT_RGB image starts all black, so the background is filled white before the text
        // is drawn in black.
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font("DejaVu Sans", Font.PLAIN, 56));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 30, 85 + 120 * i);
        g.dispose();
        File f = File.createTempFile("pick", ".png");
        // The file is removed when the test JVM exits.
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return Uri.fromFile(f);
    }

    private void pick(Uri uri) {
        // the host's part: the system's chooser answers ACTION_CHOOSER
        ResolveInfo chooserActivity = new ResolveInfo();
        chooserActivity.activityInfo = new ActivityInfo();
        chooserActivity.activityInfo.packageName = "android";
        chooserActivity.activityInfo.name = "com.android.internal.app.ChooserActivity";
        // Registers a resolver for ACTION_CHOOSER in Robolectric's package manager so the chooser
        // intent the button starts can resolve.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooserActivity);
        a.findViewById(R.id.btn_import_image).performClick();
        // The button must start the chooser for a result; its intent is then used to route the
        // answer back.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Answers as a picker would: RESULT_OK with the picture's Uri as data.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void codesInThePictureAreAddedAtTenPercent() throws Exception {
        // "HK 700" must come out as 00700, the code the 400 quote is stored under.
        pick(picture("600519  HK 700"));
        StandIn.until("the import", () -> QuotesTest.info(a).contains("成功: 2 个，失败: 0 个"));
        assertTrue(QuotesTest.info(a), QuotesTest.info(a).contains("✓ 600519 贵州茅台"));
        assertTrue(QuotesTest.info(a).contains("✓ 00700 腾讯控股"));
        StockMng m = QuotesTest.stored(a, "600519");
        // From the 1500 quote: high 1500 × 1.1 = 1650, low 1500 × 0.9 = 1350, plus a rise of 5.
        assertEquals(1650f, m.GetHigh(), 0.001);
        assertEquals(1350f, m.GetLow(), 0.001);
        assertEquals(5, m.GetRise());
        // Both stocks must be in the database and in the list adapter.
        assertEquals(2, new StockMng(a.mySqlite).getStocks().size());
        assertEquals(2, ((android.widget.ListView) a.findViewById(R.id.ListView01)).getAdapter().getCount());
    }

    @Test
    public void priceOnTheLineAboveDoesNotJoinTheCode() throws Exception {
        // Exactly one success shows the digits of 231.50 are not joined with 600519 into one code.
        pick(picture("231.50\n600519"));
        StandIn.until("the import", () -> QuotesTest.info(a).contains("成功: 1 个，失败: 0 个"));
    }

    @Test
    public void importedStocksAreUploadedWhenLoggedIn() throws Exception {
        String phone = StandIn.newPhone();
        // A fresh phone number registers on the sync server; the returned token is used later to
        // read that account's stocks.
        String token = StandIn.api("POST", "register", "{\"phone\":\"" + phone + "\"}", null).getString("token");
        new SyncClient(a).login(phone, "123456");
        pick(picture("600519"));
        // Polls the server's stock list for this account until the imported code arrives.
        StandIn.until("the upload", () -> StandIn.api("GET", "stocks", null, token).toString().contains("600519"));
    }

    @Test
    public void pictureWithoutCodeShowsTheText() throws Exception {
        pick(picture("HELLO WORLD"));
        // With no code found, the info text starts with the notice and includes the recognised
        // text.
        StandIn.until("the answer", () -> QuotesTest.info(a).startsWith("未在图片中找到股票代码"));
        assertTrue(QuotesTest.info(a), QuotesTest.info(a).contains("HELLO WORLD"));
    }
}
