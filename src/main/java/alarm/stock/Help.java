/*
 * Shows a fixed help screen. onCreate inflates the help layout and fills it in the order text,
 * image, text, image, text, using the three strings below and two drawables, then wires the return
 * button to close the screen.
 */
package alarm.stock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Help  extends Activity{

	private final static CharSequence help_str = "    比如您要对万科A设置预警，假设万科A现价为11.91元，您想在它的股价达到13元，"+
										 "或跌到11.5元，或者当涨幅为5%，或者跌幅为4%时通知您，"+
										 "那么您可做如下设置。";
	private final static CharSequence help_str2 = "输入完成股票代码和设定值后点击'添加预警'。\n    这些条件可以同时设置，也可以只设置其中一部分，不要的条件设置为0即可。\n    "+
												  "股票添加完毕后点击'开始'，程序运行时如下图。";
	private final static CharSequence help_str3 = "    如果您想删除或临时暂停某支股票预警，可以长按该支股票不放，在弹出菜单中选择相应操作。\n    "+
												  "软件智能检测：只在周一至周五的股票交易时间检测，非交易时间不检测。所以您无需退出软件。";
								
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, or those lookups return null and
		// the setText calls below fail.
		setContentView(R.layout.help); 		
        TextView helpText = (TextView)findViewById(R.id.help_text);
		helpText.setText(help_str);
		ImageView helpImage = (ImageView)findViewById(R.id.help_img);
		helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help));
		helpText = (TextView)findViewById(R.id.help_text2);
		helpText.setText(help_str2);
		helpImage = (ImageView)findViewById(R.id.help_img2);
		helpImage.setImageDrawable(getResources().getDrawable(R.drawable.help2));
		helpText = (TextView)findViewById(R.id.help_text3);
		helpText.setText(help_str3);		
        Button btn_ret = (Button)findViewById(R.id.btn_return);
        btn_ret.setOnClickListener(new Button.OnClickListener()
        {	
        	public void onClick(View v) {
	        // finish closes this activity and returns to the one beneath it on the back stack,
	        // with no result set.
	        finish();
	    	}			
        });		

	}

}
