/*
 * Implements the HTTP client's CookieStore on top of an in-memory BasicCookieStore, and mirrors
 * each cookie into SharedPreferences as Base64 text. The constructor reloads the saved cookies and
 * drops any that have expired. addCookie and clearExpired then keep memory and preferences in
 * step. All public methods are synchronized, so threads sharing the store see one state.
 */
package com.solvolio.health.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * A cookie store that keeps each cookie in SharedPreferences as a serialised SerializableCookie,
 * so the login survives a restart.
 */
public class PersistentCookieStore implements CookieStore {
	private static final String PREFS = "CookiePrefsFile";

	private final SharedPreferences prefs;
	private final BasicCookieStore cookies = new BasicCookieStore();

	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Entries that fail to decode are skipped but stay in the preferences.
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			Cookie cookie = decode((String) e.getValue());
			if (cookie != null) {
				cookies.addCookie(cookie);
			}
		}
		clearExpired(new Date());
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		// BasicCookieStore replaces an existing cookie with the same name, domain and path, and
		// leaves out one that is already expired.
		cookies.addCookie(cookie);
		// The key is name + "@" + domain + path, so it matches the identity BasicCookieStore uses
		// and a newer cookie overwrites the stored one.
		String key = key(cookie);
		// An expired cookie works as a deletion: its saved copy is removed instead of being
		// written.
		if (cookie.isExpired(new Date())) {
			prefs.edit().remove(key).commit();
		} else {
			prefs.edit().putString(key, encode(cookie)).commit();
		}
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return cookies.getCookies();
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		SharedPreferences.Editor editor = prefs.edit();
		boolean cleared = false;
		// The keys are collected before cookies.clearExpired runs; afterwards the expired cookies
		// are gone from the list and their saved entries could not be found.
		for (Cookie cookie : cookies.getCookies()) {
			if (cookie.isExpired(date)) {
				editor.remove(key(cookie));
				cleared = true;
			}
		}
		// A single commit writes all the removals at once.
		editor.commit();
		cookies.clearExpired(date);
		return cleared;
	}

	@Override
	public synchronized void clear() {
		cookies.clear();
		prefs.edit().clear().commit();
	}

	private static String key(Cookie cookie) {
		return cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
	}

	private static String encode(Cookie cookie) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(new SerializableCookie(cookie));
			out.close();
			// NO_WRAP keeps the text on one line, and decode uses the same flag to read it back.
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			return null;
		}
	}

	private static Cookie decode(String text) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
			return ((SerializableCookie) in.readObject()).getCookie();
		} catch (Exception e) {
			return null;
		}
	}
}
