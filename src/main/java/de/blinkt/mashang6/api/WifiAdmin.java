/*
 * Thin wrapper over the system WifiManager that turns Wi-Fi on or off only when it is not already
 * in that state.
 */
package de.blinkt.mashang6.api;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * WiFi管理：打开、关闭WiFi
 */
public class WifiAdmin {
	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		// The application context is used, so the wrapper holds no reference to the activity that
		// made it.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	// 打开WiFi
	public void OpenWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	// 关闭WiFi
	public void closeWifi() {
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}
}
