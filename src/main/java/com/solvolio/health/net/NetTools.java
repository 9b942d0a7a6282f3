/*
 * Reports whether the active network exists and is connected; it returns false when the device has
 * no active network.
 */
package com.solvolio.health.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetTools {
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager mConnMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnMgr.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
