/*
 * Builds the alarm history screen entirely in code: a title, three buttons for the moving-average
 * log, the 次高低点 log and clearing, a scrolling text area and a back button. Each tab method runs
 * one database query, builds a single string and replaces the text view's content, so only one log
 * is visible at a time. The clear button's tag follows the last tab pressed and decides whether
 * clearing happens at all. The StockSQLite helper is opened in onCreate, shared by both display
 * methods and the clear handler, and closed in onDestroy.
 */
package alarm.stock;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 报警历史 Activity - 显示报警记录
 */
public class AlarmHistoryActivity extends Activity {

    private static final String TAG = "AlarmHistory";
    /**
     * Created in onCreate and closed in onDestroy; both show methods check it for null before
     * querying.
     */
    private StockSQLite mDb;
    private ScrollView mScrollView;
    private TextView mTvHistory;
    private SimpleDateFormat mTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDb = new StockSQLite(this);

        // 布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);

        // 标题
        TextView title = new TextView(this);
        title.setText("报警历史记录");
        title.setTextSize(20);
        title.setPadding(0, 0, 0, 20);
        layout.addView(title);

        // Tab切换按钮
        LinearLayout tabLayout = new LinearLayout(this);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button btnMa = new Button(this);
        btnMa.setText("均线报警");
        btnMa.setTag("ma");
        tabLayout.addView(btnMa);

        Button btnShl = new Button(this);
        btnShl.setText("次高低点");
        btnShl.setTag("shl");
        tabLayout.addView(btnShl);

        Button btnClear = new Button(this);
        btnClear.setText("清空");
        // Starts as "ma" because the MA list is shown first, so clearing does nothing until the
        // 次高低点 tab has been pressed.
        btnClear.setTag("ma");
        tabLayout.addView(btnClear);

        layout.addView(tabLayout);

        // 历史显示区域
        mScrollView = new ScrollView(this);
        mTvHistory = new TextView(this);
        mTvHistory.setPadding(0, 16, 0, 0);
        mTvHistory.setTextSize(14);
        mScrollView.addView(mTvHistory);
        layout.addView(mScrollView);

        // 返回按钮
        Button btnBack = new Button(this);
        btnBack.setText("← 返回");
        btnBack.setPadding(0, 16, 0, 0);
        layout.addView(btnBack);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setContentView(layout);

        btnMa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies this tab's tag onto the clear button so the next clear acts on the list
                // now on screen.
                btnClear.setTag(v.getTag());
                showMaHistory();
            }
        });

        btnShl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClear.setTag(v.getTag());
                showShlHistory();
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清空按钮的 tag 跟随当前显示的 tab，次高低点 tab 时清空次高低点报警历史
                if (!"ma".equals(v.getTag())) {
                    // Only the 次高低点 table is cleared. The MA log is never touched from here.
                    if (mDb != null) mDb.clearShlAlarmHistory();
                    mTvHistory.setText("已清空");
                }
            }
        });

        // 默认显示均线历史
        showMaHistory();
    }

    /**
     * Reads the newest 100 rows of ma_alarm_log (highest _id first) and writes one line per alarm:
     * name(code), direction, MA label, price, MA value and a time, ending with a row count or an
     * empty-list note. A query error is written into the text instead of being thrown.
     */
    private void showMaHistory() {
        if (mDb == null) {
            mTvHistory.setText("数据库未初始化");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("===== 均线报警历史 =====\n\n");

        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDb.getReadableDatabase();
            // 从 ma_alarm_log 表查询 MA 报警历史
            cursor = db.rawQuery(
                    "SELECT code, name, period, type, now_price, ma_price, alarm_date, alarm_time " +
                    "FROM ma_alarm_log ORDER BY _id DESC LIMIT 100", null);

            // Index i here pairs with MaPriceMng.MA_PERIODS[i]; a period that matches no entry, or
            // whose index lies past this array, is shown as "MA?".
            String[] MA_NAMES = {"MA5", "MA10", "MA20", "MA30", "MA60", "MA120", "MA250"};
            int count = 0;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String code = cursor.getString(0);
                    String name = cursor.getString(1);
                    int period = cursor.getInt(2);
                    int type = cursor.getInt(3);
                    float nowPrice = cursor.getFloat(4);
                    float maPrice = cursor.getFloat(5);
                    String date = cursor.getString(6);
                    long alarmTime = cursor.getLong(7);

                    String maName = "MA?";
                    for (int i = 0; i < MaPriceMng.MA_PERIODS.length; i++) {
                        if (MaPriceMng.MA_PERIODS[i] == period && i < MA_NAMES.length) {
                            maName = MA_NAMES[i];
                            break;
                        }
                    }

                    // Type 1 reads as crossing up; every other value is shown as crossing down.
                    String dirText = type == 1 ? "上穿" : "下穿";
                    // alarm_time is treated as epoch milliseconds and shown as a clock time; zero
                    // or a negative value makes the line fall back to the alarm_date text.
                    String timeStr = alarmTime > 0 ?
                            new SimpleDateFormat("HH:mm:ss").format(
                                    new Date(alarmTime)) : "";

                    sb.append(name).append("(").append(code).append(") ");
                    sb.append(dirText).append(maName);
                    sb.append(" 价").append(String.format("%.2f", nowPrice));
                    sb.append(" MA").append(String.format("%.2f", maPrice));
                    sb.append(" [").append(timeStr.length() > 0 ? timeStr : date).append("]\n");
                    count++;
                } while (cursor.moveToNext());
            }

            if (count == 0) {
                sb.append("暂无均线报警记录\n");
            } else {
                sb.append("\n共 ").append(count).append(" 条记录\n");
            }
        } catch (Exception e) {
            // A failure partway through the loop keeps the rows already appended and adds the
            // error after them.
            sb.append("查询失败: ").append(e.getMessage()).append("\n");
        } finally {
            // Closing in finally releases the cursor on both the success and the error path.
            if (cursor != null) cursor.close();
        }

        mTvHistory.setText(sb.toString());
    }

    /**
     * Asks StockSQLite for up to 100 次高低点 alarm rows and prints a two-line block for each:
     * direction and stock first, then price, amplitude percent, day range, alarm count over its
     * maximum and a time.
     */
    private void showShlHistory() {
        if (mDb == null) {
            mTvHistory.setText("数据库未初始化");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("===== 次高低点报警历史 =====\n\n");

        Cursor cursor = null;
        try {
            // 查询最近 100 条次高低点报警历史
            cursor = mDb.queryShlAlarmHistory(100);
            int count = 0;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Columns are read by position starting at 1, so these indices must follow the
                    // column order queryShlAlarmHistory returns; column 0 is not read.
                    String code = cursor.getString(1);
                    String name = cursor.getString(2);
                    String direction = cursor.getString(3);
                    float price = cursor.getFloat(4);
                    float amplitude = cursor.getFloat(5);
                    float dayLow = cursor.getFloat(6);
                    float dayHigh = cursor.getFloat(7);
                    int alarmCount = cursor.getInt(8);
                    int maxCount = cursor.getInt(9);
                    String date = cursor.getString(10);
                    String time = cursor.getString(11);

                    // 方向标记
                    String dirText;
                    // Only "high" gets the breakout label; any other direction, including null,
                    // gets the breakdown label.
                    if ("high".equals(direction)) {
                        dirText = "\uD83D\uDD34次高突破";  // 红色 + 次高突破
                    } else {
                        dirText = "\uD83D\uDFE2次低跌破";  // 绿色 + 次低跌破
                    }

                    sb.append(dirText).append(" ");
                    sb.append(name).append("(").append(code).append(")\n");
                    sb.append("  价").append(String.format("%.2f", price));
                    // %% prints a literal percent sign, so an amplitude of 4.56 shows as "振幅4.6%".
                    sb.append(" 振幅").append(String.format("%.1f%%", amplitude));
                    sb.append(" 区间").append(String.format("%.2f~%.2f", dayLow, dayHigh));
                    // For example alarmCount 2 and maxCount 3 print as "[2/3]".
                    sb.append(" [").append(alarmCount).append("/").append(maxCount).append("]");
                    // Characters 11 to 18 of the stored time are shown, which for a "yyyy-MM-dd
                    // HH:mm:ss" value is the HH:mm:ss part; a null time shows the date instead,
                    // and a string under 19 characters throws and is reported through the catch
                    // below.
                    sb.append(" ").append(time != null ? time.substring(11, 19) : date);
                    sb.append("\n\n");
                    count++;
                } while (cursor.moveToNext());
            }

            if (count == 0) {
                sb.append("暂无次高低点报警记录\n");
            } else {
                sb.append("共 ").append(count).append(" 条记录\n");
            }

        } catch (Exception e) {
            sb.append("查询失败: ").append(e.getMessage()).append("\n");
        } finally {
            if (cursor != null) cursor.close();
        }

        mTvHistory.setText(sb.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper opened in onCreate; no query runs after this point.
        if (mDb != null) mDb.close();
    }
}
