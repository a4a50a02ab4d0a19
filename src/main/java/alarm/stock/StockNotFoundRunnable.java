/*
 * Runs on the UI thread when the quote for the entered code cannot be parsed. It clears the four
 * threshold fields, sets the button to add mode and appends a not-found line to the info view
 * after the "正在查询..." text.
 */
package alarm.stock;

import android.widget.Button;
import android.widget.EditText;

class StockNotFoundRunnable implements Runnable {
    final CodeQueryTask queryTask;

    StockNotFoundRunnable(CodeQueryTask queryTask) {
        this.queryTask = queryTask;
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
        // The code follows the label with no space, e.g. "股票代码不存在123456".
        queryTask.focusListener.eView.append("\n股票代码不存在" + queryTask.code);
    }
}
