/*
 * A tab button that inflates bottom_view into itself, keeps an active and an inactive icon
 * resource, and swaps the icon and background colour whenever setActive changes the selected
 * state.
 */
package com.solvolio.health.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvolio.health.R;

/**
 * A tab button of the main screen: icon over label, with an active and an inactive look.
 */
public class BottomView extends LinearLayout {
	private final ImageView mIcon;
	private final TextView mLabel;
	/**
	 * Both resource ids are kept so setActive can switch icons later without the caller passing
	 * them again; both are zero until setIcon is called.
	 */
	private int mActiveIcon;
	private int mInactiveIcon;

	public BottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.bottom_view, this);
		mIcon = (ImageView) findViewById(R.id.imageViewIcon);
		mLabel = (TextView) findViewById(R.id.textViewLabel);
	}

	public void setLabel(int stringRes) {
		mLabel.setText(stringRes);
	}

	public void setIcon(int activeDrawable, int inactiveDrawable) {
		mActiveIcon = activeDrawable;
		mInactiveIcon = inactiveDrawable;
		// Reading the current selected state lets setIcon be called before or after setActive and
		// still show the matching icon.
		mIcon.setImageResource(isSelected() ? activeDrawable : inactiveDrawable);
	}

	public void setActive(boolean active) {
		// The selected flag is what isSelected() reports back to setIcon and to callers; the icon
		// and background are then set to match it.
		setSelected(active);
		mIcon.setImageResource(active ? mActiveIcon : mInactiveIcon);
		setBackgroundResource(active ? R.color.active_background : R.color.in_active_background);
	}
}
