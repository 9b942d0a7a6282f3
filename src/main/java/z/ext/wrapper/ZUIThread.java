/*
 * Posts runnables, either at once or after a delay, to one static main-looper handler, so they run
 * on the UI thread.
 */
package z.ext.wrapper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public class ZUIThread {
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static void postRunnable(Runnable r) {
		sHandler.post(r);
	}

	public static void postDelayed(Runnable r, long delayMillis) {
		sHandler.postDelayed(r, delayMillis);
	}
}
