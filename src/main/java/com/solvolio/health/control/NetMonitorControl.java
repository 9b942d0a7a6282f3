/*
 * Registers a connectivity receiver on creation and relays its results to Observers through a
 * Handler; setIsHome forwards a flag to the receiver and unregist detaches it.
 */
package com.solvolio.health.control;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvolio.health.net.Evt;
import com.solvolio.health.net.MsgKey;

import java.util.Observable;

/**
 * Turns connectivity broadcasts into Evt notifications for Observers: STATUS_NET_CONNECT when a
 * network is active, STATUS_NET_NOT_CONNECT when none is.
 */
public class NetMonitorControl extends Observable {
	private NetMonitorReceiver receiver;
	private Context context;
	/**
	 * Built with the no-argument constructor, so messages are handled on the thread whose Looper
	 * was current when this control was created.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			if (bundle != null) {
				boolean isNet = bundle.getBoolean("net");
				Evt evt = new Evt();
				if (isNet) {
					evt.mEvt = MsgKey.STATUS_NET_CONNECT;
				} else {
					evt.mEvt = MsgKey.STATUS_NET_NOT_CONNECT;
				}
				postNotify(evt);
			}
		}
	};

	void postNotify(Evt evt) {
		// setChanged is needed because Observable ignores notifyObservers otherwise; with no
		// observers the event is simply dropped.
		if (countObservers() > 0) {
			setChanged();
			notifyObservers(evt);
		}
	}

	public NetMonitorControl(Context con) {
		context = con;
		receiver = new NetMonitorReceiver(handler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver stays registered from here until unregist.
		context.registerReceiver(receiver, filter);
	}

	public void setIsHome(boolean isHome) {
		if (receiver != null) {
			receiver.setHome(isHome);
		}
	}

	public void unregist() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			// Clearing the field makes later unregist and setIsHome calls do nothing.
			receiver = null;
		}
	}
}
