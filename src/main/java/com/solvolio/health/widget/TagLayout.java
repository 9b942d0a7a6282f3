/*
 * Shows a topic and its tags as one row of labels, fitting as many as the width allows and turning
 * the first one that overflows into "...". Clicking the row opens a popup listing every entry.
 * setTag builds the list and the labels and registers the click handler, and onLayout places the
 * labels left to right, switching each between its full name (kept in the view tag) and "...".
 * Choosing a popup entry starts the Cordova activity on that entry's topic page and closes the
 * popup held in the shared field.
 */
package com.solvolio.health.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvolio.health.Cordova.CordovaActivity;
import com.solvolio.health.Doc.Tag;
import com.solvolio.health.Doc.Topic;
import com.solvolio.health.R;

import java.util.ArrayList;
import java.util.List;

public class TagLayout extends ViewGroup implements View.OnClickListener{
	
	private Context mContext;
	private LayoutInflater mInflater = null;
	public TagLayout(Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public TagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public TagLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured first so their widths are ready for onLayout; the group's own size
		// comes from ViewGroup's default handling of the same specs.
		measureChildren(widthMeasureSpec, heightMeasureSpec); 
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/*
	 *call back method to arrange the size and position of every child View
	 *@see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int mViewGroupWidth = this.getMeasuredWidth(); 
		int mPainterPosX = l - getLeft();   
		int mPainterPosY = t - getTop();
		
		int mTopSep = 0;
		
		int childCount = this.getChildCount();
		for(int i=0; i<childCount; i++) { 
			View childView = this.getChildAt(i); 
			int width = childView.getMeasuredWidth();
			int height = childView.getMeasuredHeight(); 
			// This offset is computed once from the first child's height and reused for all
			// labels, which centres a row of equal-height labels: a 60 px tall group with 40 px
			// labels puts each one 10 px down.
			if (mTopSep == 0) {
				mTopSep = (getHeight() - height) / 2;
			}
			
			LayoutParams margins = (LayoutParams) childView.getLayoutParams();
			
			final TextView tv = (TextView)childView;
			// The fit test takes the full text's width, so a tag shown as "..." gets the same answer
			// on the next pass; text is set only when it changes, each change measures the tag again.
			int fullWidth = (int) Math.ceil(tv.getPaint().measureText((String) tv.getTag()))
					+ tv.getCompoundPaddingLeft() + tv.getCompoundPaddingRight();
			
			// the first tag that doesn't fit is shown as "..." and ends the row
			if( mPainterPosX + fullWidth + margins.leftMargin + margins.rightMargin > mViewGroupWidth) {
				if (!"...".equals(tv.getText().toString())) {
					tv.setText("...");
					childView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				}
				width = childView.getMeasuredWidth();
				childView.layout(margins.leftMargin + mPainterPosX, 
					margins.topMargin + mPainterPosY + mTopSep, 
					margins.leftMargin + mPainterPosX + width, 
					margins.topMargin + mPainterPosY + height + mTopSep);
				break;
			}
			
			// A label that fits gets its full text back, such as one shown as "..." on an earlier,
			// narrower pass, and is measured again because its width changes.
			if (!tv.getTag().equals(tv.getText().toString())) {
				tv.setText((String) tv.getTag());
				childView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				width = childView.getMeasuredWidth();
			}
			childView.layout(margins.leftMargin + mPainterPosX, 
				margins.topMargin + mPainterPosY + mTopSep, 
				margins.leftMargin + mPainterPosX + width, 
				margins.topMargin + mPainterPosY + height + mTopSep);
			
			mPainterPosX += margins.leftMargin + width + margins.rightMargin;
		} 

	}

	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs); 
	}

	public static class LayoutParams extends MarginLayoutParams {

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int w, int h) {
			super(w, h);
		}

	}
	
	List<Tag> mTags;
	
	/**
	 * The topic goes first, ahead of the tags, in both the row and the popup; calling this again
	 * rebuilds every label from scratch.
	 */
	public void setTag(Topic topic, List<Tag> tags) {
		this.setOnClickListener(this);
		mTags = new ArrayList<Tag>(tags.size()+1);
		mTags.add(topic);
		mTags.addAll(tags);
		removeAllViews();
		for (Tag t : mTags) {
			addTag(t.name);
		}
	}
	
	public View addTag(String tag) {
		// The full name is kept in the view tag so onLayout can restore it after showing "...";
		// each label gets a fixed 10 px left margin and no other margins.
		final TextView tv = (TextView) mInflater.inflate(R.layout.tag_layout_tag_item, null);
		tv.setTag(tag);
		tv.setText(tag);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 10;
		addView(tv, lp);
		return tv;
	}
	
	
	PopupWindow  popupWindow;
	@Override
	public void onClick(View v) {
		LayoutInflater inflater = ((Activity)this.getContext()).getLayoutInflater();
		LinearLayout popupView = (LinearLayout)inflater.inflate(R.layout.class_popup_layout, null);
		
		ViewGroup vgMenu = (ViewGroup) popupView.findViewById(R.id.viewGroupMenu);
		for (Tag tag : mTags) {
			View productClass = inflater.inflate(R.layout.class_popup_layout_item, null);
			TextView textViewTitle = (TextView) productClass.findViewById(R.id.textViewClassName);
			textViewTitle.setText(tag.name);
			vgMenu.addView(productClass);
			productClass.setOnClickListener(new PopupListener(tag.id));
		}
		
		// The last argument makes the popup focusable; outside touches can close it, which on
		// older platform versions also needs a background drawable, here one with no bitmap.
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
		popupWindow.showAsDropDown(v);
	}

	private class PopupListener implements OnClickListener {
		int mId;
		public PopupListener(int id) {
			mId = id;
		}
		@Override
		public void onClick(View v) {
			// With id 42 the bundled topic page gets the query "?topic_id=42", which is passed to
			// the Cordova activity as the URL extra.
			String url = String.format("%1$s?topic_id=%2$d", "file:///android_asset/www/topic.html", mId);
			Intent it = new Intent(getContext(), CordovaActivity.class);
			it.putExtra("URL", url);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(it);
			// popupWindow is the outer field, so this closes the popup most recently opened by
			// onClick.
			popupWindow.dismiss();
		}
		
	}
}
