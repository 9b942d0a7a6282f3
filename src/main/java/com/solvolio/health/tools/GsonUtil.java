package com.solvolio.health.tools;

import com.google.gson.Gson;

public class GsonUtil {
	/**
	 * Binds the JSON to the public fields of cls; null when the text is not such JSON.
	 */
	public static <T> T json2bean(String json, Class<T> cls) {
		try {
			// Malformed text throws JsonSyntaxException, a RuntimeException; null json gives null.
			return new Gson().fromJson(json, cls);
		} catch (RuntimeException e) {
			Utils.writeErrorLog(e);
			return null;
		}
	}
}
