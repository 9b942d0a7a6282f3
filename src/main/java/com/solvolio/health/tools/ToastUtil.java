package com.solvolio.health.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from any thread: the toast is posted to the main thread.
 */
public class ToastUtil {
	/**
	 * Bound to the main looper at class load, so callers may be on any thread.
	 */
	private static final Handler sMain = new Handler(Looper.getMainLooper());

	public static void showMessage(Context context, int resId) {
		// The string is resolved on the calling thread; only the toast is posted.
		showMessage(context, context.getString(resId));
	}

	public static void showMessage(final Context context, final String msg) {
		sMain.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
