/*
 * Answers each connectivity broadcast by asking ConnectivityManager for the active network and
 * sending the handler a message whose "net" flag is true when one exists and false when none does.
 */
package com.solvolio.health.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class NetMonitorReceiver extends BroadcastReceiver {
	private boolean isHome = false;
	private Handler handler;

	public NetMonitorReceiver(Handler handler) {
		super();
		this.handler = handler;
	}

	public boolean getHome() {
		return isHome;
	}

	public void setHome(boolean isHome) {
		this.isHome = isHome;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ConnectivityManager mConnMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnMgr.getActiveNetworkInfo();
			// A fresh Message per broadcast, since a sent Message belongs to the queue.
			Message message = new Message();
			// A null active network means no connection at all and yields false.
			if (info == null) {
				if (isHome) {
					if (handler != null) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("net", false);
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}else{
					if (handler != null) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("net", false);
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}
			} else {
				if (handler != null) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("net", true);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		} catch (SecurityException e) {}
	}
}
