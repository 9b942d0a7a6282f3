package com.solvolio.health.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageTools {

	/**
	 * Decodes the picture, sampled down by powers of two while it stays at least reqWidth x
	 * reqHeight; null when it cannot be read.
	 */
	public static Bitmap getBitmapFromUri(Uri uri, Context context, int reqWidth, int reqHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// The first pass reads only the size; a picture that cannot be read leaves a non-positive
		// size and returns null.
		decode(context, uri, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = 1;
		// Example: 4000x3000 with 1000x750 requested. Sample size 2 gives 2000x1500 and 4 gives
		// 1000x750, but 8 would give 500, so 4 is used.
		while (opts.outWidth / (opts.inSampleSize * 2) >= reqWidth
				&& opts.outHeight / (opts.inSampleSize * 2) >= reqHeight) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		// Decoded again from a fresh stream because the bounds pass consumed the first.
		return decode(context, uri, opts);
	}

	/**
	 * Decodes the whole picture and scales it to fit within reqWidth x reqHeight; null when it
	 * cannot be read.
	 */
	public static Bitmap getimage(Context context, Uri uri, int reqWidth, int reqHeight) {
		Bitmap bmp = decode(context, uri, null);
		if (bmp == null) {
			return null;
		}
		// Example: 2000x1000 into 500x500 gives min(0.25, 0.5) = 0.25, so 500x250. A scale of 1 or
		// more returns the bitmap unscaled; it is never enlarged.
		float scale = Math.min((float) reqWidth / bmp.getWidth(), (float) reqHeight / bmp.getHeight());
		if (scale >= 1) {
			return bmp;
		}
		// Math.max keeps each side at least one pixel for very thin pictures.
		return Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)),
				Math.max(1, (int) (bmp.getHeight() * scale)), true);
	}

	public static Bitmap rotate(Bitmap bmp, int degrees) {
		// Any multiple of 360, including 0, returns the same bitmap object.
		if (bmp == null || degrees % 360 == 0) {
			return bmp;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}

	/**
	 * The EXIF rotation of the picture at path: 0, 90, 180 or 270.
	 */
	public static int readPictureDegree(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Flipped and transposed orientations count as 0.
			default:
				return 0;
			}
		} catch (IOException e) {
			// A file without readable EXIF counts as unrotated.
			return 0;
		}
	}

	/**
	 * Writes the bitmap as a JPEG of the given quality at outPath and returns outPath.
	 */
	public static String compressImage(Bitmap bmp, String outPath, int quality) {
		try {
			FileOutputStream out = new FileOutputStream(outPath);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Utils.writeErrorLog(e);
		}
		// outPath is returned even when writing failed.
		return outPath;
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options opts) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, including a Uri that cannot be opened, gives null.
			return null;
		}
	}
}
