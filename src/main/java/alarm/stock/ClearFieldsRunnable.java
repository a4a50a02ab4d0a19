package alarm.stock;

import android.widget.Button;
import android.widget.EditText;

/**
 * Runs on the UI thread for a quoted code with no stored entry. It appends the quote, resets the
 * four threshold fields and relabels the button to add.
 */
class ClearFieldsRunnable implements Runnable {
    final CodeQueryTask queryTask;
    final SinaStockInfo stock;

    ClearFieldsRunnable(CodeQueryTask queryTask, SinaStockInfo stock) {
        this.queryTask = queryTask;
        this.stock = stock;
    }

    @Override
    public void run() {
        queryTask.focusListener.eView.append("\n" + this.stock.toString());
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
    }
}
