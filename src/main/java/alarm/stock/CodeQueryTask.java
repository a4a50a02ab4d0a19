/*
 * Looks up one stock code off the main thread: it fetches the quote through SinaStockClient,
 * checks with StockMng whether an alert is stored for that code, and posts one runnable back to
 * AlarmActivity for the outcome. A stored entry leads to StockShowRunnable and a missing one to
 * ClearFieldsRunnable, while an unparseable quote goes to StockNotFoundRunnable. Network and other
 * errors are turned into readable text for NetworkErrorRunnable or QueryErrorRunnable.
 */
package alarm.stock;

import android.util.Log;

import java.io.IOException;
import java.util.List;

class CodeQueryTask implements Runnable {

    final String code;
    final CodeFocusListener focusListener;

    CodeQueryTask(CodeFocusListener focusListener, String code) {
        this.focusListener = focusListener;
        this.code = code;
    }

    @Override

        public void run() {
            try {
                // Also stores the shared client on the activity; only one code is requested, so
                // get(0) below takes its quote, and an empty list ends in the generic catch.
                focusListener.activity.mClient = SinaStockClient.getInstance();
                List<SinaStockInfo> stockinfo = focusListener.activity.mClient.getStockInfo(new String[]{this.code});
                SinaStockInfo stock = stockinfo.get(0);

                StockMng stockMng = new StockMng(focusListener.activity.mySqlite);
                try {
                    // The return value is not kept; the same stockMng instance is handed to
                    // StockShowRunnable, which then reads GetHigh, GetLow, GetRise and GetDrop
                    // from it.
                    stockMng.Get(this.code);
                } catch (StockMng.ExceptionStockNoExist e) {
                    // Stock not found in database - show the quote, clear fields and set button
                    // to "添加预警"
                    focusListener.activity.runOnUiThread(new ClearFieldsRunnable(this, stock));
                    return;
                }
                // update UI on main thread
                focusListener.activity.runOnUiThread(new StockShowRunnable(this, stock, stockMng));
            }
            catch (SinaStockInfo.ParseStockInfoException e)
            {
                focusListener.activity.runOnUiThread(new StockNotFoundRunnable(this));
                // check_inter is set only on this path, and from the background thread.
                focusListener.activity.check_inter = 2;
            }
            catch (IOException e) {
                e.printStackTrace();
                Log.e("input", "network error: " + e.getMessage(), e);
                // Show user-friendly error message
                String userMsg;
                String errorMsg = e.getMessage();
                if (errorMsg != null) {
                    // Matching is by substring of the message, e.g. one containing "Unable to
                    // resolve host" becomes the check-network text; any other non-null message is
                    // shown after the 网络错误 prefix.
                    if (errorMsg.contains("Unable to resolve host")) {
                        userMsg = "网络连接失败，请检查网络设置";
                    } else if (errorMsg.contains("SSLHandshakeException")) {
                        userMsg = "网络连接错误，请重试";
                    } else {
                        userMsg = "网络错误：" + errorMsg;
                    }
                } else {
                    userMsg = "网络错误：未知错误";
                }
                focusListener.activity.runOnUiThread(new NetworkErrorRunnable(this, userMsg));
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e("input", "error: " + e.getMessage(), e);
                // Show user-friendly error message
                String errorMsg = "查询失败：";
                if (e.getMessage() != null) {
                    errorMsg += e.getMessage();
                } else {
                    errorMsg += "未知错误";
                }
                focusListener.activity.runOnUiThread(new QueryErrorRunnable(this, errorMsg));
            }
        }
    }
