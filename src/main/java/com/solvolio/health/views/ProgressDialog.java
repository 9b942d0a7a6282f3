/*
 * Builds a loading dialog with a fixed style, a transparent window and a fixed loading message;
 * outside taps do not close it, and showDialog opens it only when it is hidden.
 */
package com.solvolio.health.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.solvolio.health.R;

public class ProgressDialog extends Dialog{
	
	private static int mTheme = R.style.progress_dialog;
	
	public ProgressDialog(Context context) {
		super(context,mTheme);
		init();
	}
	
	private void init(){
		setContentView(R.layout.dialog);
		setCanceledOnTouchOutside(false);
		// The transparent window background lets only the layout's own drawing show.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView tv = (TextView) findViewById(R.id.id_tv_loadingmsg);
		tv.setText(R.string.xlistview_header_hint_loading);
	}
	
	public void showDialog(){
		if(!isShowing()){
			show();
		}
	}
}
