/*
 * Works with the launcher's pinned shortcuts through ShortcutManager, using the fixed id "home".
 * hasShortcut scans the pinned shortcuts for that id. addShortcut asks to pin one that opens the
 * app's launch intent with the app's name and icon.
 */
package com.solvolio.health.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import com.solvolio.health.R;

/**
 * The home-screen shortcut that opens the app.
 */
public class ShortCutUtils {
	private static final String ID = "home";

	public static boolean hasShortcut(Activity activity) {
		ShortcutManager sm = activity.getSystemService(ShortcutManager.class);
		for (ShortcutInfo info : sm.getPinnedShortcuts()) {
			if (ID.equals(info.getId())) {
				return true;
			}
		}
		return false;
	}

	public static void addShortcut(Activity activity) {
		ShortcutManager sm = activity.getSystemService(ShortcutManager.class);
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		ShortcutInfo info = new ShortcutInfo.Builder(activity, ID)
				.setShortLabel(activity.getString(R.string.app_name))
				.setIcon(Icon.createWithResource(activity, R.drawable.ic_launcher))
				.setIntent(launch)
				.build();
		// With a null callback, this only asks the launcher to pin; whether the user accepts is
		// not reported back here.
		sm.requestPinShortcut(info, null);
	}
}
