/*
 * Runs on the UI thread when the code already has a stored alert: it appends the live quote to the
 * info view, fills the four fields from the StockMng that CodeQueryTask passed in, and relabels
 * the button to update.
 */
package alarm.stock;

import android.widget.Button;
import android.widget.EditText;

class StockShowRunnable implements Runnable {
    final CodeQueryTask queryTask;
    final SinaStockInfo stock;
    final StockMng stockMng;

    StockShowRunnable(CodeQueryTask queryTask, SinaStockInfo stock, StockMng stockMng) {
        this.queryTask = queryTask;
        this.stock = stock;
        this.stockMng = stockMng;
    }

    @Override
    public void run() {
        queryTask.focusListener.eView.append("\n" + this.stock.toString());
        EditText e_price_h = (EditText) queryTask.focusListener.activity.findViewById(R.id.edit_price_h);
        EditText e_price_l = (EditText) queryTask.focusListener.activity.findViewById(R.id.edit_price_l);
        EditText e_rise = (EditText) queryTask.focusListener.activity.findViewById(R.id.edit_rise);
        EditText e_drop = (EditText) queryTask.focusListener.activity.findViewById(R.id.edit_drop);
        // High and low are rounded to two decimals, e.g. 12.5 shows as "12.50"; rise and drop are
        // printed by plain string concatenation without rounding.
        e_price_h.setText(String.format("%.2f", this.stockMng.GetHigh()));
        e_price_l.setText(String.format("%.2f", this.stockMng.GetLow()));
        e_rise.setText("" + this.stockMng.GetRise());
        e_drop.setText("" + this.stockMng.GetDrop());
        Button submitButton = (Button) queryTask.focusListener.activity.findViewById(R.id.btn_submit);
        submitButton.setText("更新预警");
    }
}
