/*
 * Shows a custom dialog with a text message and a continuously animated image while work runs. The
 * constructor inflates the layout and starts the animation. The static ShowDialog helpers build a
 * dialog, set its text and show it, then return it so the caller can dismiss it.
 */
package com.solvolio.health.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolio.health.R;

public class ProgressDialog extends Dialog {
	TextView msg = null;
	ImageView image = null;

	public ProgressDialog(Context context) {
		super(context, R.style.progress_dialog_style);
		setContentView(R.layout.tool_progress_dialog_layout);

		msg = (TextView) findViewById(R.id.progress_msg);
		image = (ImageView) findViewById(R.id.progress_image);

		// Touches outside never close the dialog, even when it can be cancelled.
		setCanceledOnTouchOutside(false);
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.tool_progress_dialog_anim);
		image.startAnimation(anim);
	}

	public void setDialogMsg(String strMsg) {
		msg.setText(strMsg);
	}
	
	/**
	 * With a message, the dialog can be cancelled by the back key and sends msg when cancelled;
	 * with null, it cannot be cancelled and the caller must dismiss it.
	 */
	public static ProgressDialog ShowDialog(String info, Context base, Message msg) {
		ProgressDialog dialog = new ProgressDialog(base);  
	    dialog.setDialogMsg(info);
	    if (null != msg) {
	    	dialog.setCancelMessage(msg);
		} else {
			dialog.setCancelable(false);
		}
	    
	    dialog.show();
	    Log.d("DBG", "Progress dialog show");
	    return dialog;
	}
	
	public static ProgressDialog ShowDialog(int info, Context base, Message msg) {
		return ShowDialog(base.getString(info), base, msg);
	}
}
