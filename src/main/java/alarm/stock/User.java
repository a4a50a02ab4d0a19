/*
 * Holds name and password fields and several methods with empty bodies. The only method with a
 * body returns the device ID reported by the telephony system service.
 */
package alarm.stock;

import android.content.Context;
import android.telephony.TelephonyManager;

public class User {
	private String name;
	private String pwd;

	void Regist() {
	}

	void login() {
	}

	void logout() {
	}

	void Save() {
	}

	void Get() {
	}

	/**
	 * 获得设备号
	 */
	public static String getDeviceid(Context context) {
		TelephonyManager telephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyMgr.getDeviceId();
	}
}
