/*
 * Launching in trading time with no stored stocks must show the "您还没有添加股票" intro in the info text,
 * and the stop button must read "开始".
 */
package alarm.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    @Test
    public void startOnEmptyDatabaseShowsIntroAndStartButton() {
        StandIn.tradingTime(true);
        AlarmActivity a = StandIn.launch();
        StandIn.run(1500);
        TextView info = a.findViewById(R.id.edit_stock_info);
        assertTrue(info.getText().toString(), info.getText().toString().contains("您还没有添加股票"));
        assertEquals("开始", ((Button) a.findViewById(R.id.btn_stop)).getText().toString());
    }
}
