package alarm.stock;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Reacts to focus changes on the stock code field. Losing focus with a non-empty code starts a
 * background lookup, and gaining focus shows the input hint.
 */
class CodeFocusListener implements View.OnFocusChangeListener {
    final AlarmActivity activity;
    final EditText codeEdit;

    final TextView eView;
    CodeFocusListener(final AlarmActivity activity, EditText e_code) {
        this.activity = activity;
        this.codeEdit = e_code;
        // Looked up once, so the activity's content view must already be set when this listener is
        // constructed.
        this.eView = (TextView) this.activity.findViewById(R.id.edit_stock_info);
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // This handler is triggered on both focus gain and loss.
        // The lookup only runs when the field loses focus (hasFocus == false).
        String code = codeEdit.getText().toString();
        if(!hasFocus) {

            // An empty code starts no lookup and leaves the info text as it was.
            if (code.length() != 0) {
                // Run the lookup on a background thread to avoid NetworkOnMainThreadException
                eView.setText("正在查询...");
                Thread t = new Thread(new CodeQueryTask(this, code));
                t.start();
            }
        } else {
            eView.setText("请输入股票代码：A股6位数字；港股可输入5位数字(如00700)或hk00700/00700.HK");
        }
    }
}
