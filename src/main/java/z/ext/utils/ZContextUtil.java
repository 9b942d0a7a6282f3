/*
 * Resolves strings and resources through the application context registered under "app" in
 * ZGlobalMgr.
 */
package z.ext.utils;

import android.content.Context;
import android.content.res.Resources;

import z.ext.base.ZGlobalMgr;

public class ZContextUtil {
	/**
	 * A String is returned unchanged and an Integer is read as a string resource id; null or any
	 * other type yields null.
	 */
	public static String getRealString(Context ctx, Object oStr) {
		if (oStr instanceof String) {
			return (String) oStr;
		} else if (oStr instanceof Integer) {
			return ctx.getString(((Integer) oStr).intValue());
		}
		return null;
	}
	
	public static Context getApp() {
		return (Context)ZGlobalMgr.getGlobalObj("app");
	}
	
	public static String getString(Object oStr) {
		return getRealString(getApp(), oStr);
	}
	
	public static Resources getResource() {
		return getApp().getResources();
	}
}
