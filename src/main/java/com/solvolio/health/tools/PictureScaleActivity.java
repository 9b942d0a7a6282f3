/*
 * Shows a picture taken from a URI given as the PIC_PATH extra, decoded near the default size. OK
 * crops and scales it and saves it as a JPEG in the cache directory. Any other button just closes
 * the screen, so the caller sees the default canceled result.
 */
package com.solvolio.health.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solvolio.health.R;

import java.io.File;

/**
 * Shows the picture of PIC_PATH; OK writes its centre square, scaled to at most
 * WebViewUtil.DEFAULT_WIDTH, to cacheDir/defpicname.jpg and returns RESULT_OK.
 */
public class PictureScaleActivity extends Activity implements View.OnClickListener {
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_scale_layout);
		Uri uri = Uri.parse(getIntent().getStringExtra("PIC_PATH"));
		mBitmap = ImageTools.getBitmapFromUri(uri, this, WebViewUtil.DEFAULT_WIDTH, WebViewUtil.DEFAULT_HEIGHT);
		// Without the return, the code below would use a null bitmap when the URI could not be
		// decoded.
		if (mBitmap == null) {
			finish();
			return;
		}
		((ImageView) findViewById(R.id.imageViewPreview)).setImageBitmap(mBitmap);
		findViewById(R.id.btnOK).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnOK) {
			// The crop is centred: for an 800x600 bitmap, side = 600 and the offsets are (100, 0),
			// which keeps columns 100 to 699.
			int side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
			Bitmap square = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - side) / 2,
					(mBitmap.getHeight() - side) / 2, side, side);
			// Only a square larger than the default width is scaled down; a smaller one keeps its
			// size.
			if (side > WebViewUtil.DEFAULT_WIDTH) {
				square = Bitmap.createScaledBitmap(square, WebViewUtil.DEFAULT_WIDTH, WebViewUtil.DEFAULT_WIDTH, true);
			}
			// The quality is 90 on the 0 to 100 JPEG scale.
			ImageTools.compressImage(square, new File(getCacheDir(), WebViewUtil.DEFAULT_PIC_NAME).getPath(), 90);
			setResult(RESULT_OK);
		}
		finish();
	}
}
