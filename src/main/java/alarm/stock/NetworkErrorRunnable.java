/*
 * Runs on the UI thread after a network failure during lookup: it empties the four threshold
 * fields, sets the submit button back to add mode and passes the message prepared in CodeQueryTask
 * to showStatusMessageFor5s. The stock info view is not touched, so it keeps the "正在查询..." text
 * set when the lookup began.
 */
package alarm.stock;

import android.widget.Button;
import android.widget.EditText;

class NetworkErrorRunnable implements Runnable {
    final CodeQueryTask queryTask;
    final String userMsg;

    NetworkErrorRunnable(CodeQueryTask queryTask, String userMsg) {
        this.queryTask = queryTask;
        this.userMsg = userMsg;
    }

    @Override
    public void run() {
        EditText e_price_h = (EditText) queryTask.focusListener.activity.findViewById(R.id.edit_price_h);
        EditText e_price_l = (EditText) queryTask.focusListener.activity.findViewById(R.id.edit_price_l);
        EditText e_rise = (EditText) queryTask.focusListener.activity.findViewById(R.id.edit_rise);
        EditText e_drop = (EditText) queryTask.focusListener.activity.findViewById(R.id.edit_drop);
        e_price_h.setText("");
        e_price_l.setText("");
        e_rise.setText("");
        e_drop.setText("");
        Button submitButton = (Button) queryTask.focusListener.activity.findViewById(R.id.btn_submit);
        submitButton.setText("添加预警");
        queryTask.focusListener.activity.showStatusMessageFor5s(this.userMsg);
    }
}
