/*
 * Shows a full-width popup from the bottom with two actions. Taps on the two items go to an
 * OnCancleAttentionListener, and show opens the popup only when it is not already open. The popup
 * does not close itself on a tap, so the listener's owner must call dismiss.
 */
package com.solvolio.health.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.solvolio.health.R;

public class CancleAttentionView extends PopupWindow implements OnClickListener {

	private OnCancleAttentionListener onCancleAttentionListener;

	private View view;

	private Context context;

	public CancleAttentionView(Context context) {
		// The content view is inflated inline because the superclass constructor must come first.
		super(LayoutInflater.from(context).inflate(R.layout.cancle_attention,
				null), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.context = context;
		initView();
	}

	public void initView() {

		view = this.getContentView();
		this.setContentView(view);
		view.findViewById(R.id.item_popupwindows_camera).setOnClickListener(
				this);
		view.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(
				this);
		this.setAnimationStyle(R.style.animation);
		this.setOutsideTouchable(true);
		// A non-null background lets taps outside the popup dismiss it on older platform versions,
		// together with setOutsideTouchable.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
	}

	public void setOnCancleAttentionListener(
			OnCancleAttentionListener onCancleAttentionListener) {
		this.onCancleAttentionListener = onCancleAttentionListener;
	}

	@Override
	public void onClick(View view) {
		// With no listener set, taps on the items do nothing.
		if (onCancleAttentionListener != null) {
			switch (view.getId()) {
			case R.id.item_popupwindows_camera:
				onCancleAttentionListener.onCancleAttention();
				break;
			case R.id.item_popupwindows_cancel:
				onCancleAttentionListener.onCancle();
				break;
			default:
				break;
			}
		}
	}

	public interface OnCancleAttentionListener {

		void onCancleAttention();

		void onCancle();

	}

	public void show(View parent) {
		// Guards against showing the same window twice at once.
		if (!this.isShowing()) {
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
	}

}
