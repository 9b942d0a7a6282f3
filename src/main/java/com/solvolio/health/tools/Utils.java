/*
 * Shared helpers: a stable device id, error and debug logging under the "Health" tag, reading a
 * file as UTF-8 text, and turning a date into a relative display string.
 */
package com.solvolio.health.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ConsoleMessage;

import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Utils {
	private static final String TAG = "Health";
	private static HealthApplication sApp;

	public static void setApp(HealthApplication app) {
		sApp = app;
	}

	/**
	 * The device id sent as device_id/did: ANDROID_ID, or a random id kept in the preferences when
	 * the device has none. Never null.
	 */
	public static String getSerial(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing or empty ANDROID_ID falls back to a saved id, so the value stays the same
		// across launches.
		if (id == null || id.length() == 0) {
			SharedPreferences sp = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
			id = sp.getString("serial", null);
			if (id == null) {
				// This gives 32 hex characters, since the four dashes of the 36-character UUID are
				// removed.
				id = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString("serial", id).commit();
			}
		}
		return id;
	}

	public static void writeErrorLog(Throwable e) {
		// String.valueOf turns a null exception message into the text "null" before it is logged.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void writeErrorLog(String msg) {
		Log.e(TAG, msg);
	}

	public static void writeErrorLogD(String msg) {
		Log.d(TAG, msg);
	}

	public static void writeJSLog(ConsoleMessage cm) {
		Log.d(TAG, "JS " + cm.messageLevel() + ":\t" + cm.message() + " (" + cm.sourceId() + ":"
				+ cm.lineNumber() + ")");
	}

	public static String readFileAsString(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			// The bytes are decoded as a whole once the read ends, so a multi-byte character split
			// across two 8192-byte chunks is still read correctly.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Minutes ago within the hour, hours ago within the day, else the date in time_fmt_common.
	 */
	public static String getTimeForDisplay(Date date, Context context) {
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes >= 0 && minutes < 60) {
			// Anything under a minute shows as 1 minute: 30 s ago gives 0 minutes, and max(0, 1) =
			// 1.
			return context.getString(R.string.time_fmt_ago_minutes, Math.max(minutes, 1));
		}
		if (minutes >= 0 && minutes < 24 * 60) {
			// The hours are rounded down: for example, 150 minutes gives 150 / 60 = 2 hours.
			return context.getString(R.string.time_fmt_ago_hour, minutes / 60);
		}
		// A future date makes minutes negative and falls through to the full date, as does
		// anything 24 hours old or more.
		return new SimpleDateFormat(context.getString(R.string.time_fmt_common)).format(date);
	}
}
