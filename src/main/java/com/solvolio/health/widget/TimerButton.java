/*
 * Disables the button for a number of seconds, showing the remaining count as its label on a gray
 * background, then restores the saved label, an orange background and the click listener. A Timer
 * thread posts the count once a second to a Handler, which updates the view on the thread that
 * called startDisableTime. setOnClickListener is overridden so the listener can be put back after
 * the countdown clears it.
 */
package com.solvolio.health.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.solvolio.health.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class TimerButton extends Button {

	int mDisableTime = -1;
	View.OnClickListener mListener;
	
	public TimerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
		super.setOnClickListener(mListener);
	}
	
	private class DisableTimeTask extends TimerTask {
		int currentTime;
		public DisableTimeTask(int time) {
			super();
			currentTime = time;
		}
		
		@Override
		public void run() {
			// Sends the current count and then lowers it: startDisableTime(3) shows 3, 2 and 1 at
			// 0, 1 and 2 seconds, and the button is re-enabled at 3 seconds.
			mHdl.sendEmptyMessage(currentTime--);
		}
	};
	
	private static class TimerHandler extends Handler {
		/**
		 * The button is held weakly so a pending message does not keep it alive.
		 */
		WeakReference<TimerButton>mBtn;
		public TimerHandler(TimerButton tb) {
			mBtn = new WeakReference<TimerButton>(tb);
		}
		@Override
		public void handleMessage(Message msg) {
			int currentTime = msg.what;
			if (currentTime > 0) {
				mBtn.get().setText("" + currentTime);
			} else {
				mBtn.get().setEnable();
			}
		}
	}
	
	private TimerHandler mHdl;
	Timer mTimer;
	String mText;
	
	public void startDisableTime(int disableTime) {
		this.mDisableTime = disableTime;
		// A second start before the first ends stops the old timer and keeps the saved label.
		if (mTimer != null) {
			mTimer.cancel();
		} else {
			mText = getText().toString();
		}
		super.setOnClickListener(null);
		mTimer = new Timer();
		mHdl = new TimerHandler(this);
		mTimer.schedule(new DisableTimeTask(mDisableTime), 0, 1000);
		final int disableColour = getResources().getColor(R.color.gray);
		this.setBackgroundColor(disableColour);
	}
	
	private void setEnable() {
		mTimer.cancel();
		mTimer = null;
		final int enableColour = getResources().getColor(R.color.orange);
		this.setBackgroundColor(enableColour);
		this.setText(mText);
		super.setOnClickListener(mListener);
	}
	
}
