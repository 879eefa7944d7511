/*
 * Receiver that checks the mobile and Wi-Fi networks each time it fires. It shows a long toast
 * about a lost connection only when neither of the two is connected.
 */
package com.jalrito.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetStateReceiver extends BroadcastReceiver {
	// 自定义广播接收器

	@Override
	public void onReceive(Context context, Intent intent) {

		// Only these two network types are checked, so a device connected some other way still
		// gets the warning.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // gprs联网模式
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // wifi联网模式
		// A network type the device lacks counts as not connected.
		if (gprs == null || !gprs.isConnected()) {
			if (wifi == null || !wifi.isConnected()) {
				// 提醒用户网络连接不可用，请先设置网络
				Toast.makeText(context, "网络连接断开，请检查网络", Toast.LENGTH_LONG)
				.show();
			}
		}

	}
}
