/*
 * Shows a text block with an image grid and switches between a shortened, collapsed form and the
 * full form on each click. init stores the text, fills the grid with four drawables and registers
 * the click handler. update picks the form from isOpen and the estimated number of characters that
 * fit. It reads the text view's width, which is 0 before layout, so the estimate is only useful
 * once the view has been laid out.
 */
package com.solvolio.health.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolio.health.R;

import java.util.ArrayList;
import java.util.List;

public class TextImageView extends RelativeLayout implements View.OnClickListener {

	String mText = "";
	List<Drawable> mImages = new ArrayList<Drawable>();
	boolean isOpen = false;
	public TextImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init(String text) {
		mText = text;
		mImages.add(getResources().getDrawable(R.drawable.ic_launcher));
		mImages.add(getResources().getDrawable(R.drawable.ic_launcher));
		mImages.add(getResources().getDrawable(R.drawable.ic_launcher));
		mImages.add(getResources().getDrawable(R.drawable.ic_launcher));
		GridLayout gl = (GridLayout) findViewById(R.id.gridLayoutImages);
		gl.setVisibility(View.VISIBLE);
		
		for (Drawable drawable : mImages) {
			ImageView img = new ImageView(getContext());
			img.setImageDrawable(drawable);
			gl.addView(img);
		}
		
		this.setOnClickListener(this);
	}
	
	public void update() {
		TextView textViewText = (TextView) findViewById(R.id.textViewText);
		TextView textViewOpen = (TextView) findViewById(R.id.textViewOpen);
		GridLayout gl = (GridLayout) findViewById(R.id.gridLayoutImages);
		int maxLen = getMaxLen(textViewText);
		// When the text is short enough and there are no images, there is nothing to hide, so the
		// full form is forced even before any click.
		if (mText.length() <= maxLen && mImages.size() == 0) {
			isOpen = true;
		}
		if (!isOpen) {
			String shortenText = mText.substring(0, Math.min(maxLen, mText.length()));
			textViewText.setText(shortenText);
			textViewOpen.setVisibility(View.VISIBLE);
			gl.setVisibility(View.INVISIBLE);
		} else {
			textViewOpen.setVisibility(View.INVISIBLE);
			textViewText.setText(mText);
			if (mImages.size() > 0) {
				gl.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private int getMaxLen(TextView txt) {
		float width = txt.getWidth();
		float txtWidth = txt.getPaint().measureText(mText);
		// Estimates how many characters fit in 1.6 widths of the view, from the average character
		// width: 100 characters measuring 1000 px in a 500 px view give 100 × 1.6 × 500 / 1000 =
		// 80.
		int maxLen = (int) ((double)mText.length() * 1.6 * width / txtWidth);
		Log.d("DBG", "GetMaxLen" + width + ", " + txtWidth + ", " + maxLen + ", " + mText.length());
		return maxLen;
	}

	@Override
	public void onClick(View v) {
		isOpen = !isOpen;
		update();
	}
}
