/*
 * The display width in pixels from the context's resources.
 */
package com.solvolio.health.tools;

import android.content.Context;

public class ScreenUtil {
	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
