package z.ext.wrapper;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs work, one job at a time and in order, on a background thread.
 */
public class ZWorkThread {
	private static Handler sHandler;

	/**
	 * The thread starts on the first post and is never quit; synchronized so only one is created.
	 */
	public static synchronized void postRunnable(Runnable r) {
		if (sHandler == null) {
			HandlerThread thread = new HandlerThread("ZWorkThread");
			thread.start();
			sHandler = new Handler(thread.getLooper());
		}
		sHandler.post(r);
	}
}
