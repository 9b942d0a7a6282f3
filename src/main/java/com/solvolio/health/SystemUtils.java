/*
 * Holds a process-wide, memory-only image cache of at most 20 bitmaps in a static LruCache, and a
 * main-thread assertion.
 */
package com.solvolio.health;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class SystemUtils {
	
	private static LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(
			20);

	private static ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			lruCache.put(url, bitmap);
		}

		@Override
		public Bitmap getBitmap(String url) {
			return lruCache.get(url);
		}
	};

	public static ImageLoader.ImageCache getImageCache() {
		return imageCache;
	}

	public static void mainThreadEnforce(String checkpoint) {
		// Throws with the checkpoint name and the current looper, which prints null on a thread
		// without one.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException(checkpoint
					+ " accessed from non-main thread" + Looper.myLooper());
		}
	}
}
