/*
 * A title bar whose controls are shown or hidden by setter calls, with taps forwarded to one
 * OnSimpleTitleActed listener. Every setter first calls InitView, which looks up the children
 * again and sets both images and the right text to INVISIBLE. Because of that reset, only the last
 * setter's visibility choices hold. Taps on the back image, left image or left text reach
 * onClickLeftButton. Taps on the right text or right image reach onClickRightButton. With no
 * listener set, taps are ignored.
 */
package com.solvolio.health.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolio.health.R;

/**
 * Title bar with back image or left text, left image, title, right text and right image. Child
 * views are looked up by InitView on each setter, not in the constructors.
 */
public class TitleViewSimple extends RelativeLayout implements View.OnClickListener {
	/** setType: the left control is the text lefttext instead of the back image. */
	public static final int TYPE_LEFT_TEXT = 3;
	/** setRightType: the right control is the text textViewRight. */
	public static final int RIGHT_TYPE_TEXT = 102;
	private ImageView img_left, img_right, img_back;
	private TextView tv_title;
	private TextView tv_right, tv_left;
	OnSimpleTitleActed ontitleacted;
	/**
	 * Read by InitView: TYPE_LEFT_TEXT shows the left text and hides the back image, and any other
	 * value shows only the back image.
	 */
	private int type;

	public interface OnSimpleTitleActed {
		public void onClickLeftButton();

		public void onClickRightButton();
	}

	// left bg instead of left back button
	public void setLeftBg(int leftid) {
		// img_left is only assigned in InitView, so some other setter must run before this one. A
		// positive id shows the image; zero or less removes it.
		if (leftid > 0) {
			img_left.setVisibility(View.VISIBLE);
			img_left.setBackgroundResource(leftid);
		} else
			img_left.setVisibility(View.GONE);
	}

	public TitleViewSimple(Context context) {
		super(context);
	}

	public TitleViewSimple(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitleViewSimple(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	public void setTitleInfo(String title, String right) {
		InitView();
		// A null or empty title keeps the old one. The right text is shown only when non-empty;
		// otherwise it stays hidden from InitView.
		if ((title != null) && !("".equals(title))) {
			tv_title.setText(title);
		}
		if ((right != null) && !("".equals(right))) {
			tv_right.setText(right);
			tv_right.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The title, the left text (shown with TYPE_LEFT_TEXT) and the right text.
	 */
	public void setTitleInfo(String title, String left, String right) {
		setTitleInfo(title, right);
		tv_left.setText(left);
	}

	public void setType(int type) {
		this.type = type;
		InitView();
	}

	/**
	 * Call this after the other setters, because each later InitView hides the right text again.
	 */
	public void setRightType(int rightType) {
		InitView();
		if (rightType == RIGHT_TYPE_TEXT) {
			tv_right.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Enables or disables the right control with the bar.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		InitView();
		// The right text is made visible even when the bar is disabled.
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setEnabled(enabled);
		img_right.setEnabled(enabled);
	}

	public void setTitleInfo(String title, boolean rightGone) {
		InitView();
		if ((title != null) && !("".equals(title))) {
			tv_title.setText(title);
		}
		if (rightGone) {
			// GONE, unlike the INVISIBLE set by InitView, also frees the space the right text
			// took.
			tv_right.setVisibility(View.GONE);
		}
	}

	public void setTitleInfo(String title, int id) {
		InitView();
		if ((title != null) && !("".equals(title))) {
			tv_title.setText(title);
		}
		// An id of 0 means no right image, so the image stays INVISIBLE.
		if (id != 0) {
			setRightImage(id);
		}
	}

	private void InitView() {
		img_left = (ImageView) findViewById(R.id.imageViewLeft);
		img_left.setVisibility(View.INVISIBLE);
		img_right = (ImageView) findViewById(R.id.imageViewRight);
		img_right.setVisibility(View.INVISIBLE);
		img_right.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.textViewTitle);
		tv_right = (TextView) findViewById(R.id.textViewRight);
		tv_right.setVisibility(View.INVISIBLE);
		img_back = (ImageView) findViewById(R.id.imageViewBack);
		tv_left = (TextView) findViewById(R.id.lefttext);
		// The back image may be missing from the layout. In that case the left text is left as it
		// was and gets no click listener.
		if (img_back != null) {
			tv_left.setVisibility(type == TYPE_LEFT_TEXT ? View.VISIBLE : View.GONE);
			if (type == TYPE_LEFT_TEXT) {
				img_back.setVisibility(View.GONE);
			}
			img_back.setOnClickListener(this);
			tv_left.setOnClickListener(this);
		}

		img_left.setOnClickListener(this);
		tv_right.setOnClickListener(this);
	}

	public void setTitle(String title) {
		InitView();
		// A null or empty title hides the title view instead of showing blank text.
		if (title == null || title.equals("")) {
			tv_title.setVisibility(View.GONE);
			return;
		}
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(title);
	}

	public void setOnTitleActed(OnSimpleTitleActed onTitleActed) {
		ontitleacted = onTitleActed;
	}

	@Override
	public void onClick(View v) {

		if (ontitleacted != null)
			switch (v.getId()) {
			case R.id.imageViewLeft:
			case R.id.imageViewBack:
			case R.id.lefttext:
				ontitleacted.onClickLeftButton();
				break;
			case R.id.textViewRight:
				ontitleacted.onClickRightButton();
				break;
			case R.id.imageViewRight:
				ontitleacted.onClickRightButton();
				break;
			default:
				break;
			}
	}

	public void openSearchOfTitle() {
		InitView();
		findViewById(R.id.searchViewTitle)
				.setVisibility(View.VISIBLE);
		// With search open, the right control is the cancel text. Both it and the search icon call
		// onClickRightButton, so the listener has to track which state it is in.
		setRightText(R.string.common_cancel);
	}

	public void closeSearchOfTitle() {
		InitView();
		findViewById(R.id.searchViewTitle)
				.setVisibility(View.INVISIBLE);
		setRightImage(R.drawable.search_img_icon);
	}

	/**
	 * The right text and right image are kept exclusive: showing one hides the other.
	 */
	private void setRightImage(int resid) {
		tv_right.setVisibility(View.INVISIBLE);
		img_right.setVisibility(View.VISIBLE);
		img_right.setImageResource(resid);
	}

	private void setRightText(int resid) {
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText(resid);
		img_right.setVisibility(View.INVISIBLE);
	}

}
