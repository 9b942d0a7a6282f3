package com.solvolio.health.tools;

import android.graphics.Bitmap;

/**
 * One picture of the post being written.
 */
public class ImageItem {
	/**
	 * Null until setBitmap is called.
	 */
	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
