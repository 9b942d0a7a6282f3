/*
 * Shows modal dialogs that report the user's choice by sending android.os.Message objects to their
 * handlers, not by taking callbacks. The int overloads look up string resources. The short forms
 * build an empty Message on a new Handler. All of these end in the five-argument String overload,
 * which adds a yes button only for a non-null yesMsg and a no button only for a non-null noMsg.
 * The exit/refresh variant uses its own layout and cannot be cancelled.
 */
package com.solvolio.health.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.solvolio.health.R;

public class AlertTools {
	@SuppressWarnings("unused")
	private static final String TAG = "ALertTools";
	
	static public void showAlert(final Activity activity, int title, int msg)
	{
		// An empty message on a fresh Handler still gives the dialog a yes button, and pressing it
		// only closes the dialog; passing null would leave no button at all.
		Message message = new Message();
		message.setTarget(new Handler());
		showAlert(activity, activity.getString(title), activity.getString(msg), message, null);
	}
	
	static public void showAlert(final Activity activity, String title, String msg)
	{
		Message message = new Message();
		message.setTarget(new Handler());
		showAlert(activity, title, msg, message, null);
	}

	static public void showAlert(final Activity activity, int title, int msg, Message yesMsg, Message noMsg)
	{
		showAlert(activity, activity.getString(title), activity.getString(msg), yesMsg, noMsg);
	}
	
	static public void showExitRefresAlert(final Activity activity, final Message backMsg, final Message refreshMsg)
	{
		final Dialog dlg = new Dialog(activity, R.style.dialog_style);
		
		// The back key is ignored, so the dialog closes only through its two buttons, and each
		// button sends its message before dismissing.
		dlg.setCancelable(false);
		dlg.setContentView(R.layout.exit_refresh_dialog_layout);
		dlg.findViewById(R.id.buttonBack).setOnClickListener(new 
				View.OnClickListener () {
					@Override
					public void onClick(View v) {
						backMsg.sendToTarget();
						dlg.dismiss();
					}});
		dlg.findViewById(R.id.buttonReload).setOnClickListener(new 
				View.OnClickListener () {
					@Override
					public void onClick(View v) {
						refreshMsg.sendToTarget();
						dlg.dismiss();
					}});
		dlg.show();
	}
	
	static public void showAlert(final Activity activity, String title, String msg, final Message yesMsg, final Message noMsg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		AlertDialog alerter;

		builder.setIcon(R.drawable.icon);
		builder.setTitle(title);
		builder.setMessage(msg);
		// A button is added only when it has a message to send; with both null the dialog has no
		// buttons and closes only by being cancelled.
		if(yesMsg != null)
		{
			builder.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					yesMsg.sendToTarget();
				}
			});
		}
		if(noMsg != null)
		{
			builder.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
					noMsg.sendToTarget();
			    }
			});
		}
		alerter=builder.create();
		alerter.show();
	}
}
