/*
 * Installs itself as the process-wide uncaught exception handler, logs each crash through Utils,
 * then hands the exception on to the handler that was in place before.
 */
package com.solvolio.health.tools;

import android.content.Context;

/**
 * Logs every uncaught exception before the default handler ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefault;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		// Without this check, a second init would record this handler as its own default and call
		// itself endlessly on a crash.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefault = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Utils.writeErrorLog(ex);
		// When no earlier handler existed, the crash is only logged.
		if (mDefault != null) {
			mDefault.uncaughtException(thread, ex);
		}
	}
}
