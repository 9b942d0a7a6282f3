/*
 * Builds a tab bar of up to five radio buttons from a layout, with an optional cursor image that
 * slides under the chosen tab. Callers set the display flags with flagStatus first, then the
 * titles with setBtnString. setBtnString hides tabs with no text, counts the visible ones into
 * pageCount and makes the cursor one slot of the screen width wide. A selection can come from a
 * user tap through onCheckedChanged, or from code through setPosition or pageSelect. Each one
 * slides the cursor from its stored offset to the new slot, recolours the buttons when enabled and
 * calls the matching OnButtonActed method. Both selection paths call the listener without a null
 * check, and the slot arithmetic divides by pageCount, so a listener and at least one non-empty
 * title must be set first.
 */
package com.solvolio.health.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solvolio.health.R;

/**
 * Listens to its own RadioGroup, so a tap that changes the checked button arrives in
 * onCheckedChanged.
 */
public class BtnFiveView extends LinearLayout implements RadioGroup.OnCheckedChangeListener{
	RadioButton btn_left, btn_midRight, btn_midLeft, btn_right,btn_five;
	RadioGroup rg_Layout;

	ImageView mImageView;

	/**
	 * Pixel x offset of the slot the cursor now shows, used as the start of the next slide; it
	 * starts at 0, the first tab's slot.
	 */
	private float mCurrentCheckedRadioLeft; // 当前被选中的RadioButton距离左侧的距离

	/**
	 * Full display width, read in setBtnString and 0 until then; all slot offsets are fractions of
	 * it.
	 */
	private int width; // 屏幕的宽度

	String TAG = "BtnFourView";

	/**
	 * Count of tabs with text, the divisor for cursor width and every slot offset.
	 */
	private int pageCount = 0;

	/**
	 * All three flags default to false, so without flagStatus a selection changes nothing on
	 * screen and only calls the listener.
	 */
	private boolean showImage = false;
	private boolean changeTextView = false;
	private boolean changeBackGround = false;
	
	Context mCtx;
	
	/**
	 * The same two colour resources serve for both the text pair and the background pair.
	 */
	int colval_unsel, colval_select; //按钮背景颜色
	int textview_unsel, textview_select; //按钮字体颜色

	public BtnFiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCtx = context;
		colval_unsel = mCtx.getResources().getColor(R.color.huise);
		colval_select = mCtx.getResources().getColor(R.color.chengse);
		textview_unsel = mCtx.getResources().getColor(R.color.huise);
		textview_select = mCtx.getResources().getColor(R.color.chengse);

		// Inflated with a null root, so the layout's own root size attributes are dropped; the
		// params set just below supply full width and wrapped height instead.
		View title = inflater.inflate(R.layout.view_five_btn, null);
		addView(title);
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		title.setLayoutParams(params);
		InitView(title);
	}

	/**
	 * 初始化控件
	 * 
	 * @param view
	 */
	private void InitView(View view) {
		// Each id must exist in view_five_btn, or the later setText and setTextColor calls fail on
		// a null button.
		btn_left = (RadioButton) view.findViewById(R.id.btn_left);
		btn_midRight = (RadioButton) view.findViewById(R.id.btn_midright);
		btn_midLeft = (RadioButton) view.findViewById(R.id.btn_midleft);
		btn_right = (RadioButton) view.findViewById(R.id.btn_right);
		btn_five = (RadioButton) view.findViewById(R.id.btn_five);
		// Every tab starts in the unselected text colour; none is marked until a selection
		// happens.
		btn_left.setTextColor(textview_unsel);
		btn_midLeft.setTextColor(textview_unsel);
		btn_midRight.setTextColor(textview_unsel);
		btn_right.setTextColor(textview_unsel);
		btn_five.setTextColor(textview_unsel);
		rg_Layout = (RadioGroup) view.findViewById(R.id.btn_rg);
		rg_Layout.setOnCheckedChangeListener(this);
	}

	// 设置标题的文本内容
	public void setBtnString(String left, String midleft, String midright,String right, String five) {
		// Reset on each call, so calling again recounts the tabs and shows each tab given text.
		pageCount = 0;
		if (left != null && !left.equals("")) {
			pageCount++;
			btn_left.setText(left);
			btn_left.setVisibility(View.VISIBLE);
		} else {
			btn_left.setVisibility(View.GONE);
		}
		if (midleft != null && !midleft.equals("")) {
			pageCount++;
			btn_midLeft.setText(midleft);
			btn_midLeft.setVisibility(View.VISIBLE);
		} else {
			btn_midLeft.setVisibility(View.GONE);
		}
		if (midright != null && !midright.equals("")) {
			pageCount++;
			btn_midRight.setText(midright);
			btn_midRight.setVisibility(View.VISIBLE);
		} else {
			btn_midRight.setVisibility(View.GONE);
		}
		if (right != null && !right.equals("")) {
			pageCount++;
			btn_right.setText(right);
			btn_right.setVisibility(View.VISIBLE);
		} else {
			btn_right.setVisibility(View.GONE);
		}
		if (five != null && !five.equals("")) {
			pageCount++;
			btn_five.setText(five);
			btn_five.setVisibility(View.VISIBLE);
		} else {
			btn_five.setVisibility(View.GONE);
		}	
		// Slot math uses the display width, not this view's width, so the cursor lines up only
		// when the bar spans the screen.
		WindowManager wm = (WindowManager) mCtx
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		width = display.getWidth();


		// The cursor image's parent must be a LinearLayout, because its params are cast to
		// LinearLayout.LayoutParams.
		mImageView = (ImageView) findViewById(R.id.img1);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mImageView
				.getLayoutParams();
		// For example, a width of 1080 with three visible tabs gives a 360-pixel cursor; with
		// every title empty, pageCount is 0 and this division throws.
		layoutParams.width = width / pageCount;
		mImageView.setLayoutParams(layoutParams);
		// showImage is read here, so flagStatus must come before this call for the cursor to show.
		if(!showImage)
		{
			mImageView.setVisibility(View.GONE);
		}
		else
		{
			mImageView.setVisibility(View.VISIBLE);
		}
	}

	//参数分别表示是否显示游标，是否改变文本颜色，是否改变按钮背景颜色
	public void flagStatus(boolean flag1, boolean flag2, boolean flag3)
	{
		// The new flags apply only to later selections; colours already set stay as they are.
		showImage = flag1;
		changeTextView = flag2;
		changeBackGround = flag3;
	}
	// Index从0开始编号
	public void setPosition(int Index) {
		// 显示游标
		if (showImage) {
			// The slide goes from the stored offset to Index times one slot; for example, width
			// 1080, pageCount 4 and Index 2 give an end x of 540.
			AnimationSet animationSet = new AnimationSet(true);
			TranslateAnimation translateAnimation = new TranslateAnimation(
					mCurrentCheckedRadioLeft,(width*Index)/pageCount, 0f, 0f);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillBefore(true);
			// Fill-after holds the cursor at the end x, while its layout position stays at slot 0;
			// this is why every slide uses absolute slot offsets.
			animationSet.setFillAfter(true);
			animationSet.setDuration(100);

			mImageView.startAnimation(animationSet);
		}
		// An Index outside 0 to 4 skips recolouring and the callback, but the slide above has
		// already run with that Index.
		switch (Index) {
		case 0:
			if (changeTextView) {
				btn_left.setTextColor(textview_select);
				btn_midLeft.setTextColor(textview_unsel);
				btn_midRight.setTextColor(textview_unsel);
				btn_right.setTextColor(textview_unsel);
				btn_five.setTextColor(textview_unsel);
			}

			if (changeBackGround) {
				btn_left.setBackgroundColor(colval_select);
				btn_midLeft.setBackgroundColor(colval_unsel);
				btn_midRight.setBackgroundColor(colval_unsel);
				btn_right.setBackgroundColor(colval_unsel);
				btn_five.setBackgroundColor(colval_unsel);
			}
			// The listener is called without a null check, so setOnBtnActed must run before any
			// selection.
			onbtnacted.onLeftBtn();
			break;
		case 1:
			if (changeTextView) {
				btn_left.setTextColor(textview_unsel);
				btn_midLeft.setTextColor(textview_select);
				btn_midRight.setTextColor(textview_unsel);
				btn_right.setTextColor(textview_unsel);
				btn_five.setTextColor(textview_unsel);

			}

			if (changeBackGround) {
				btn_left.setBackgroundColor(colval_unsel);
				btn_midLeft.setBackgroundColor(colval_select);
				btn_midRight.setBackgroundColor(colval_unsel);
				btn_right.setBackgroundColor(colval_unsel);
				btn_five.setBackgroundColor(colval_unsel);
			}
			onbtnacted.onMidLeftBtn();
			break;
		case 2:
			if (changeTextView) {
				btn_left.setTextColor(textview_unsel);
				btn_midLeft.setTextColor(textview_unsel);
				btn_midRight.setTextColor(textview_select);
				btn_right.setTextColor(textview_unsel);
				btn_five.setTextColor(textview_unsel);
			}

			if (changeBackGround) {
				btn_left.setBackgroundColor(colval_unsel);
				btn_midLeft.setBackgroundColor(colval_unsel);
				btn_midRight.setBackgroundColor(colval_select);
				btn_right.setBackgroundColor(colval_unsel);
				btn_five.setBackgroundColor(colval_unsel);
			}
			// The boolean result is ignored here, so the tab is recoloured even when it returns
			// false, unlike a tap in onCheckedChanged.
			onbtnacted.onMidRightBtn();
			break;
		case 3:
			if (changeTextView) {
				btn_left.setTextColor(textview_unsel);
				btn_midLeft.setTextColor(textview_unsel);
				btn_midRight.setTextColor(textview_unsel);
				btn_right.setTextColor(textview_select);
				btn_five.setTextColor(textview_unsel);

			}

			if (changeBackGround) {
				btn_left.setBackgroundColor(colval_unsel);
				btn_midLeft.setBackgroundColor(colval_unsel);
				btn_midRight.setBackgroundColor(colval_unsel);
				btn_right.setBackgroundColor(colval_select);
				btn_five.setBackgroundColor(colval_unsel);
			}
			onbtnacted.onRightBtn();
			break;
		case 4:
			if (changeTextView) {
				btn_left.setTextColor(textview_unsel);
				btn_midLeft.setTextColor(textview_unsel);
				btn_midRight.setTextColor(textview_unsel);
				btn_right.setTextColor(textview_unsel);
				btn_five.setTextColor(textview_select);

			}

			if (changeBackGround) {
				btn_left.setBackgroundColor(colval_unsel);
				btn_midLeft.setBackgroundColor(colval_unsel);
				btn_midRight.setBackgroundColor(colval_unsel);
				btn_right.setBackgroundColor(colval_unsel);
				btn_five.setBackgroundColor(colval_select);
			}
			onbtnacted.onFiveBtn();
			break;
		default:
			break;
		}
		// This reads whichever button the group has checked, not Index, so the next slide starts
		// from the checked tab's slot.
		mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();
	}

	// 设置点击事件
	OnButtonActed onbtnacted;
	public void setOnBtnActed(OnButtonActed onbtnActed) {
		onbtnacted = onbtnActed;
	}

	public interface OnButtonActed {
		void onLeftBtn();

		void onMidLeftBtn();

		/**
		 * In onCheckedChanged, true lets the cursor and colours move to this tab; false leaves
		 * them on the previous tab.
		 */
		boolean onMidRightBtn();

		void onRightBtn();
		
		void onFiveBtn();
	}

	// 设置按钮选中后的监听事件
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Created for every change but filled and started only in the branch that shows the
		// cursor.
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation;

		if (checkedId == R.id.btn_left) {
			if (showImage) {
				// Slot 0 is x 0, the left edge.
				translateAnimation = new TranslateAnimation(
						mCurrentCheckedRadioLeft, 0, 0f, 0f);
				animationSet.addAnimation(translateAnimation);
				animationSet.setFillBefore(true);
				animationSet.setFillAfter(true);
				animationSet.setDuration(100);

				mImageView.startAnimation(animationSet);
			}

			if (changeTextView) {
				btn_left.setTextColor(textview_select);
				btn_midLeft.setTextColor(textview_unsel);
				btn_midRight.setTextColor(textview_unsel);
				btn_right.setTextColor(textview_unsel);
				btn_five.setTextColor(textview_unsel);

			}

			if (changeBackGround) {
				btn_left.setBackgroundColor(colval_select);
				btn_midLeft.setBackgroundColor(colval_unsel);
				btn_midRight.setBackgroundColor(colval_unsel);
				btn_right.setBackgroundColor(colval_unsel);
				btn_five.setBackgroundColor(colval_unsel);
			}

			onbtnacted.onLeftBtn();
		} else if (checkedId == R.id.btn_midleft) {
			if (showImage) {
				translateAnimation = new TranslateAnimation(
						mCurrentCheckedRadioLeft,width/pageCount,0f, 0f);
				animationSet.addAnimation(translateAnimation);
				animationSet.setFillBefore(true);
				animationSet.setFillAfter(true);
				animationSet.setDuration(100);

				mImageView.startAnimation(animationSet);
			}

			if (changeTextView) {
				btn_left.setTextColor(textview_unsel);
				btn_midLeft.setTextColor(textview_select);
				btn_midRight.setTextColor(textview_unsel);
				btn_right.setTextColor(textview_unsel);
				btn_five.setTextColor(textview_unsel);

			}

			if (changeBackGround) {
				btn_left.setBackgroundColor(colval_unsel);
				btn_midLeft.setBackgroundColor(colval_select);
				btn_midRight.setBackgroundColor(colval_unsel);
				btn_right.setBackgroundColor(colval_unsel);
				btn_five.setBackgroundColor(colval_unsel);
			}
			onbtnacted.onMidLeftBtn();
		} else if (checkedId == R.id.btn_midright) {
			// The callback runs first and decides the rest; on false the group still shows this
			// button checked, and the stored offset below then points at its slot.
			if(onbtnacted.onMidRightBtn())
			{
				if (showImage) {
					translateAnimation = new TranslateAnimation(
							mCurrentCheckedRadioLeft,
							(width*2)/pageCount, 0f, 0f);
					animationSet.addAnimation(translateAnimation);
					animationSet.setFillBefore(true);
					animationSet.setFillAfter(true);
					animationSet.setDuration(100);
	
					mImageView.startAnimation(animationSet);
				}
	
				if (changeTextView) {
					btn_left.setTextColor(textview_unsel);
					btn_midLeft.setTextColor(textview_unsel);
					btn_midRight.setTextColor(textview_select);
					btn_right.setTextColor(textview_unsel);
					btn_five.setTextColor(textview_unsel);
				}
	
				if (changeBackGround) {
					btn_left.setBackgroundColor(colval_unsel);
					btn_midLeft.setBackgroundColor(colval_unsel);
					btn_midRight.setBackgroundColor(colval_select);
					btn_right.setBackgroundColor(colval_unsel);
					btn_five.setBackgroundColor(colval_unsel);
				}
			}
		} else if (checkedId == R.id.btn_right) {
			if (showImage) {
				translateAnimation = new TranslateAnimation(
						mCurrentCheckedRadioLeft, (width*3)/pageCount, 0f, 0f);
				animationSet.addAnimation(translateAnimation);
				animationSet.setFillBefore(true);
				animationSet.setFillAfter(true);
				animationSet.setDuration(100);

				mImageView.startAnimation(animationSet);
			}

			if (changeTextView) {
				btn_left.setTextColor(textview_unsel);
				btn_midLeft.setTextColor(textview_unsel);
				btn_midRight.setTextColor(textview_unsel);
				btn_right.setTextColor(textview_select);
				btn_five.setTextColor(textview_unsel);

			}

			if (changeBackGround) {
				btn_left.setBackgroundColor(colval_unsel);
				btn_midLeft.setBackgroundColor(colval_unsel);
				btn_midRight.setBackgroundColor(colval_unsel);
				btn_right.setBackgroundColor(colval_select);
				btn_five.setBackgroundColor(colval_unsel);

			}
			onbtnacted.onRightBtn();
		}
		else if (checkedId == R.id.btn_five) {
			if (showImage) {
				translateAnimation = new TranslateAnimation(
						mCurrentCheckedRadioLeft, (width*4)/pageCount, 0f, 0f);
				animationSet.addAnimation(translateAnimation);
				animationSet.setFillBefore(true);
				animationSet.setFillAfter(true);
				animationSet.setDuration(100);

				mImageView.startAnimation(animationSet);
			}

			if (changeTextView) {
				btn_left.setTextColor(textview_unsel);
				btn_midLeft.setTextColor(textview_unsel);
				btn_midRight.setTextColor(textview_unsel);
				btn_right.setTextColor(textview_unsel);
				btn_five.setTextColor(textview_select);

			}

			if (changeBackGround) {
				btn_left.setBackgroundColor(colval_unsel);
				btn_midLeft.setBackgroundColor(colval_unsel);
				btn_midRight.setBackgroundColor(colval_unsel);
				btn_right.setBackgroundColor(colval_unsel);
				btn_five.setBackgroundColor(colval_select);

			}
			onbtnacted.onFiveBtn();
		}

		// Recorded after every change so the next slide starts where this one ended.
		mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();
	}

	/**
	 * 获取当前被选中的RadioButton距离左侧的距离
	 * 
	 * @return
	 */
	private float getCurrentCheckedRadioLeft() {
		// Returns 0 when no button is checked.
		float Left =0;
		if(btn_left.isChecked())
		{
			Left = 0;
		}
		else if(btn_midLeft.isChecked())
		{
			// Integer division runs before the float conversion, so fractions are dropped; for
			// example, 1000 wide with 3 tabs gives 333 and 666.
			Left = width/pageCount;
		}
		else if(btn_midRight.isChecked())
		{
			Left = (width*2 )/pageCount;
		}
		else if(btn_right.isChecked())
		{
			Left = (width*3)/pageCount;
		}
		else if(btn_five.isChecked())
		{
			Left = (width*4)/pageCount;
		}
		return Left;
	}


	/**
	 * performClick checks the button, and the group then fires onCheckedChanged; choosing the tab
	 * that is already checked changes nothing, so no callback runs.
	 */
	public void pageSelect(int index) {
		switch (index) {
		case 0:
			btn_left.performClick();
			break;
		case 1:
			btn_midLeft.performClick();
			break;
		case 2:
			btn_midRight.performClick();
			break;
		case 3:
			btn_right.performClick();
			break;
		case 4:
			btn_five.performClick();
			break;
		default:
			break;
		}
	}
}
