/*
 * Base for post and question screens, giving a shared loading dialog, an exit or refresh alert,
 * login-then-continue and scroll-to-top on title tap. Subclasses assign listView and implement
 * funcRefresh. showProgress records a message code; if the user cancels the dialog, onCancel sends
 * that code to ComHandler, which either finishes the screen (MSG_EXIT) or calls funcRefresh
 * (MSG_REFRESH). startLoginActivity stores a pending intent and request code, kept in the saved
 * state, and starts that intent once login returns RESULT_OK.
 */
package com.solvolio.health.huati;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.solvolio.health.R;
import com.solvolio.health.me.LoginActivity;
import com.solvolio.health.tools.AlertTools;
import com.solvolio.health.tools.RefreshListView;

import java.lang.ref.WeakReference;

/**
 * 帖子、问题 基类
 */
public abstract class HuatiModeActivity extends Activity implements DialogInterface.OnCancelListener {
	
	/**
	 * Assigned by the subclass; the title tap handler scrolls it.
	 */
	protected RefreshListView listView;
	
	protected static final int MSG_NONE = 0;
	private static final int RESULT_LOGIN = 100;
	private Intent mPendIntent;
	private int mCode;
	private static final String PEND_INTENT = "PEND_INTENT";
	private static final String PEND_CODE = "PEND_CODE";

	private Dialog progressDialog;
	/**
	 * Message to send if the dialog is cancelled; MSG_NONE means nothing is sent.
	 */
	private int mCurrentMsg = MSG_NONE;
	
	protected static final int MSG_EXIT = 1;
	protected static final int MSG_REFRESH = 2;
	
	/**
	 * True only between onResume and onPause; gates the dialog and the exit alert.
	 */
	protected boolean isResume;
	protected ComHandler mHdl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initProgressDialog();
		mHdl = new ComHandler(this);
		// A screen built again keeps the screen that waits for the login.
		if (savedInstanceState != null) {
			mPendIntent = savedInstanceState.getParcelable(PEND_INTENT);
			mCode = savedInstanceState.getInt(PEND_CODE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(PEND_INTENT, mPendIntent);
		outState.putInt(PEND_CODE, mCode);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		isResume = true;
		// The subclass layout must contain R.id.textViewTitle; the listener is set again on each
		// resume.
		findViewById(R.id.textViewTitle).setOnClickListener(new ScorllBackListener());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		isResume = false;
	}

	@Override
	protected void onDestroy() {
		// A fetch that ends after the screen is gone finds its dialog already closed.
		progressDialog.dismiss();
		super.onDestroy();
	}
	
	//退出警告
	protected void exitAlert() {
		if(isResume) {
			Message msg = new Message();
			msg.what = MSG_EXIT;
			// Both messages target mHdl, so whichever is sent is handled by ComHandler.
			msg.setTarget(mHdl);
			Message msgRefresh = new Message();
			msgRefresh.what = MSG_REFRESH;
			msgRefresh.setTarget(mHdl);
			AlertTools.showExitRefresAlert(this, msg, msgRefresh);
		}
	}
	
	//启动登录并启动功能
	protected void startLoginActivity(Intent pendIntent, int code) {
		mPendIntent = pendIntent;
		mCode = code;
		Intent it = new Intent(this, LoginActivity.class);
		startActivityForResult(it, RESULT_LOGIN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Starts the stored screen for a result with the stored code, so the subclass receives
		// that code in its own onActivityResult.
		if(RESULT_LOGIN == requestCode && resultCode==RESULT_OK) {
			startActivityForResult(mPendIntent, mCode);
		}
	}
	
	private void initProgressDialog() {
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog);
		// Touches outside do not cancel, so only a cancel such as the back key reaches onCancel.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(this);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText(R.string.xlistview_header_hint_loading);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Example: after showProgress(MSG_REFRESH) a cancel runs funcRefresh once; the reset makes
		// a second cancel do nothing.
		int msg = mCurrentMsg;
		if(msg != MSG_NONE) {
			mHdl.sendEmptyMessage(msg);
			mCurrentMsg = MSG_NONE;
		}
	}
	
	protected void showProgress(int msg) {
		mCurrentMsg = msg;
		// When paused the code is still recorded but the dialog is not shown.
		if(isResume) {
			progressDialog.show();
		}
	}
	
	protected void dismissProgress() {
		// Clears the code so a later cancel cannot deliver an old message.
		mCurrentMsg = MSG_NONE;
		progressDialog.dismiss();
	}
	
	private static class ComHandler extends Handler {

		/**
		 * Weak, so queued messages do not hold the activity in memory.
		 */
		WeakReference<HuatiModeActivity> mAct;
		
		ComHandler(HuatiModeActivity act) {
			mAct = new WeakReference<HuatiModeActivity>(act);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_EXIT:
				funcExit();
				break;
			case MSG_REFRESH:
				mAct.get().funcRefresh();
				break;
			}
		}
		
		private void funcExit() {
			mAct.get().finish();
		}
	}
	
	protected abstract void funcRefresh();
	
	private class ScorllBackListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			listView.setSelection(0);
		}
		
	}
	
}
