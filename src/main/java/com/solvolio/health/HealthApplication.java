/*
 * Sets up app-wide services at process start: a cache-directory marker, an optional root URL
 * override read from a sibling provider, a POST of the device serial, a crash handler, a location
 * client, the HealthDoc, and a Volley ImageLoader. readIpAddress runs before uploadSerial, so the
 * serial is posted to the overridden root URL when one exists. Images go through a two-level
 * cache: a 20-entry memory LRU used while online, and JPEG files in the cache directory used while
 * offline. The uid is read lazily from a content provider and written back to it. The static
 * instance is assigned last, so it stays null until onCreate has finished.
 */
package com.solvolio.health;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.solvolio.health.Doc.HealthDoc;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.NetTools;
import com.solvolio.health.net.PersistentCookieStore;
import com.solvolio.health.tools.CrashHandler;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.tools.WebViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;

public class HealthApplication extends FrontiaApplication {
	public static HealthApplication instance;

	private String mUid = null;
	WebViewUtil mWebViewUtil = new WebViewUtil();
	/**
	 * Created lazily by getCookieStore, so nothing is built until the first HTTP use.
	 */
	private PersistentCookieStore mCookieStore;
	private HealthDoc mHealthDoc;
	private LocationClient mLocationClient;
	ImageLoader mImageLoader;
	private ImageLoader.ImageCache imageCache;

	public void onCreate() {
		super.onCreate();
		// The result is ignored here; the call only plants the marker on first start.
		isCacheCleared();
		readIpAddress();
		// Report the device serial to the server.
		final String serialNum = Utils.getSerial(this);
		uploadSerial(serialNum);

		Utils.setApp(this);
		CrashHandler crash = CrashHandler.getInstance();
		crash.init(this);
		InitLocation();
		mHealthDoc = new HealthDoc(this);
		// Init Volley.
		RequestQueue queue = Volley.newRequestQueue(this);
		imageCache = new TlImageCache();
		mImageLoader = new ImageLoader(queue, imageCache);
		instance = this;
	}

	public CookieStore getCookieStore() {
		if (mCookieStore == null)
			mCookieStore = new PersistentCookieStore(this);
		return mCookieStore;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public ImageLoader.ImageCache getCache() {
		return imageCache;
	}

	/**
	 * Returns true only when the "text.txt" marker is absent, and it creates the marker (as a
	 * directory) at the same time. So only the first call after the cache directory is wiped
	 * reports true.
	 */
	public boolean isCacheCleared() {
		boolean b = false;
		final File textf = new File(getCacheDir(), "text.txt");
		if (textf.exists()) {
			b = false;
		} else {
			textf.mkdir();
			b = true;
		}
		return b;
	}

	@SuppressLint("NewApi")
	public String getUid() {
		// Caches only a non-null result; if the provider has no uid row, each call queries again.
		if (mUid == null) {
			ContentResolver cr = getContentResolver();
			if (cr != null) {
				Uri contentUri = Uri
						.parse("content://com.solvolio.info/UrlProvider");
				Cursor cur = cr.query(contentUri, null, "NAME='uid'", null,
						null);
				if (cur != null) {
					if (cur.moveToNext()) {
						// Column index 2 holds the value, matching the INFO column that setUid
						// writes.
						mUid = cur.getString(2);
					}
					cur.close();
				}
			}
		}
		return mUid;
	}

	@SuppressLint("NewApi")
	public void setUid(String uid) {
		mUid = uid;
		ContentResolver cr = getContentResolver();
		Uri contentUri = Uri.parse("content://com.solvolio.info/UrlProvider");
		// Any existing uid row is removed before the insert, so there is at most one row; passing
		// null only clears it.
		cr.delete(contentUri, "NAME='uid'", null);
		if (null != mUid) {
			ContentValues cv = new ContentValues();
			cv.put("NAME", "uid");
			cv.put("INFO", mUid);
			cr.insert(contentUri, cv);
		}
	}

	public WebViewUtil getWebViewUtil() {
		return mWebViewUtil;
	}

	public LocationClient getBaiduLocationClient() {
		return mLocationClient;
	}

	public void save() {

	}

	public void load() {

	}

	/**
	 * Builds its own RequestQueue per call and sends the serial as the form field device_id. The
	 * response and any error are only logged, never retried.
	 */
	private void uploadSerial(final String serialNum) {
		final String url = HttpContants.getRootUrl() + "User/device/";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					Log.d("DBG", "response -> " + s);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.e("DBG", volleyError.getMessage(), volleyError);

				}
			}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("device_id", serialNum);
				return params;
			}
		};

		RequestQueue requestQueue = Volley.newRequestQueue(this);
		requestQueue.add(stringRequest);
	}

	@SuppressLint("NewApi")
	private void readIpAddress() {

		ContentResolver cr = getContentResolver();
		// The override is read only if the provider resolves and its package is signed with this
		// app's key; otherwise the default root URL stays.
		if (cr != null && isProviderFromSameSigner("com.solvolio.test")) {
			Uri contentUri = Uri.parse("content://com.solvolio.test/UrlProvider");
			Cursor cur = cr.query(contentUri, null, null, null, null);
			if (cur != null) {
				if (cur.moveToNext()) {
					// The first row's column 2 becomes the root URL for all later requests built
					// from HttpContants.
					String ip = cur.getString(2);
					HttpContants.setRootUrl(ip);
				}
				cur.close();
			}
		}
	}

	private boolean isProviderFromSameSigner(String authority) {
		PackageManager pm = getPackageManager();
		// resolveContentProvider gives null when no installed package serves the authority, which
		// makes the check false.
		ProviderInfo info = pm.resolveContentProvider(authority, 0);
		return info != null
				&& pm.checkSignatures(getPackageName(), info.packageName) == PackageManager.SIGNATURE_MATCH;
	}

	/**
	 * Creates the location client and hands it the configured option.
	 */
	private void InitLocation() {
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// Asks for GCJ-02 coordinates and address data; the client is not started here, callers
		// reach it through getBaiduLocationClient.
		option.setCoorType("gcj02");
		option.setScanSpan(100000);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
	}

	public HealthDoc getHealthDoc() {
		return mHealthDoc;
	}

	private class TlImageCache implements ImageLoader.ImageCache {
		/**
		 * LruCache's default size counts entries, so this holds at most 20 bitmaps regardless of
		 * their byte size.
		 */
		final LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(
					20);

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			lruCache.put(url, bitmap);
			Log.d("DBG", "Key:\t" + url);
			// The disk file is named by url.hashCode(), e.g. a URL hashing to 12345 is stored as
			// cacheDir/12345.
			final File localF = new File(getCacheDir(), "" + url.hashCode());
			// An existing file is never overwritten, so the first saved copy of a URL stays on
			// disk.
			if (!localF.exists()) {
				FileOutputStream ostream;
				try {
					ostream = new FileOutputStream(localF);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, ostream);
					ostream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public Bitmap getBitmap(String url) {
			// Online, only memory is checked, and a miss lets Volley fetch from the network.
			// Offline, only the disk copy is checked.
			return NetTools.isNetworkConnected(HealthApplication.this) ? lruCache
					.get(url) : getBitmapFromLocal(url);
		}

		/**
		 * Returns null when no file exists, when decoding fails, or when reading throws.
		 */
		private Bitmap getBitmapFromLocal(String url) {
			Bitmap bitmap = null;
			final File localF = new File(getCacheDir(), "" + url.hashCode());
			if (localF.exists()) {
				FileInputStream istream = null;
				try {
					istream = new FileInputStream(localF);
					bitmap = BitmapFactory.decodeStream(istream);
					istream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}
	}
}
