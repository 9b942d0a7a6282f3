/*
 * A frame holding the progress_bar layout that toggles between GONE and VISIBLE; show() and
 * dismiss() only set visibility, so repeated or out-of-order calls do nothing extra.
 */
package com.solvolio.health.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.solvolio.health.R;

/**
 * An inline loading indicator (layout progress_bar), hidden until show().
 */
public class ProgressView extends FrameLayout {

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.progress_bar, this);
		setVisibility(View.GONE);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void dismiss() {
		setVisibility(View.GONE);
	}
}
