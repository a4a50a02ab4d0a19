package alarm.stock;

import android.widget.Button;
import android.widget.EditText;

/**
 * Resets the four threshold fields and relabels the button to add. The info view keeps the text
 * set by the focus listener.
 */
class ClearFieldsRunnable implements Runnable {
    final CodeQueryTask queryTask;

    ClearFieldsRunnable(CodeQueryTask queryTask) {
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
    }
}
