/*
 * Asks the platform ConnectivityManager whether the active network is connected, optionally
 * requiring it to be Wi-Fi.
 */
package com.ralrevio.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

public class NetworkChecker {

	/**
	 * Check if we are connected to a network of any type.
	 * 
	 */
	public static boolean isNetworkAvailable(@NonNull Context context) {
		return isNetworkAvailable(context, false);
	}

	public static boolean isNetworkAvailable(@NonNull Context context, boolean requireWifi) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;

		NetworkInfo ni = null;

		// An exception here is swallowed and treated as no active network.
		try {
			ni = cm.getActiveNetworkInfo();
		} catch (Exception e) {
		}

		if (ni == null)
			return false;

		if (!ni.isConnected())
			return false;

		// With requireWifi set, only TYPE_WIFI counts; every other network type gives false.
		if (requireWifi) {
			switch (ni.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return true;
			}

			return false;
		}

		else {
			return true;
		}
	}

}
