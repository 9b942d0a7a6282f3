/*
 * Shows a full-width popup from the bottom with three choices: camera, photo and cancel. Each tap
 * goes to the matching OnChoosePhotoListener method when a listener is set. The popup never
 * dismisses itself on a tap, so the caller must close it, and show opens it only when it is not
 * already open.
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

public class ChoosePhotoView extends PopupWindow implements OnClickListener {

	private OnChoosePhotoListener onChoosePhotoListener;

	private View view;

	private Context context;

	public ChoosePhotoView(Context context) {
		// The content view is inflated inline because the superclass constructor must come first.
		super(LayoutInflater.from(context).inflate(R.layout.item_popupwindows,
				null), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.context = context;
		initView();
	}

	public void initView() {

		view = this.getContentView();
		this.setContentView(view);
		view.findViewById(R.id.item_popupwindows_camera).setOnClickListener(
				this);
		view.findViewById(R.id.item_popupwindows_Photo).setOnClickListener(
				this);
		view.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(
				this);
		this.setAnimationStyle(R.style.animation);
		this.setOutsideTouchable(true);
		// A non-null background lets outside taps dismiss the popup on older platform versions,
		// together with setOutsideTouchable.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
	}

	public void setOnChoosePhotoListener(
			OnChoosePhotoListener onChoosePhotoListener) {
		this.onChoosePhotoListener = onChoosePhotoListener;
	}

	@Override
	public void onClick(View view) {
		// Taps are ignored until setOnChoosePhotoListener has supplied a listener.
		if (onChoosePhotoListener != null) {
			switch (view.getId()) {
			case R.id.item_popupwindows_camera:
				onChoosePhotoListener.onCameraClick();
				break;
			case R.id.item_popupwindows_Photo:
				onChoosePhotoListener.onPhotoClick();
				break;
			case R.id.item_popupwindows_cancel:
				onChoosePhotoListener.onCancle();
				break;
			default:
				break;
			}
		}
	}

	public interface OnChoosePhotoListener {

		/**
		 * 拍照
		 */
		void onCameraClick();

		/**
		 * 选择图片
		 */
		void onPhotoClick();

		void onCancle();

	}

	public void show(View parent) {
		// Prevents a second showAtLocation while the popup is already open.
		if (!this.isShowing()) {
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
	}

}
