/*
 * Lets a user set a new password by phone: one button asks the server to send an SMS verification
 * code, and the other submits the phone, the code and the new password typed twice. Both actions
 * register the activity as an observer of the shared SimpleVolley singleton and send a POST whose
 * event key is the hashCode of the endpoint path. update then matches each returning Evt against
 * those two keys, dismisses the shared progress dialog and toasts the result. The observer is
 * removed when the dialog is cancelled or the activity is destroyed, and a successful reset closes
 * the screen.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.views.TitleViewSimple;
import com.solvolio.health.widget.TimerButton;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdActivity extends Activity implements View.OnClickListener,Observer,TitleViewSimple.OnSimpleTitleActed,DialogInterface.OnCancelListener{
	HealthApplication mApp;
	EditText editTextPhone;
	EditText editTextSmsCode;
	EditText editTextPwd;
	EditText editTextConfirmPwd;
	TimerButton mTimerButton;
	/**
	 * One modal loading dialog shared by both requests, built once in onCreate; touching outside
	 * doesn't close it, so it goes away only through a response in update or a cancel such as the
	 * back key, which routes to onCancel.
	 */
	Dialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pwd_activity);
		mApp = (HealthApplication) getApplication();
		TitleViewSimple title = (TitleViewSimple) findViewById(R.id.headTitle);
		title.setOnTitleActed(this);
		title.setTitleInfo(getString(R.string.me_reset_pwd_title), true);
		mTimerButton = (TimerButton) findViewById(R.id.buttonGetSmsCode);
		findViewById(R.id.buttonGetSmsCode).setOnClickListener(this);
		findViewById(R.id.buttonLogin).setOnClickListener(this);
		editTextPhone = (EditText) findViewById(R.id.editTextMobile);
		editTextSmsCode = (EditText) findViewById(R.id.editTextSms);
		editTextPwd = (EditText) findViewById(R.id.editTextPwd);
		editTextConfirmPwd = (EditText) findViewById(R.id.editTextConfirmPwd);
		// This must run before any click can happen, because both request methods call
		// progressDialog.show() straight away.
		initProgressDialog();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonLogin:
			funcReset();
			break;
		case R.id.buttonGetSmsCode:
			funcGetCode();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this the singleton would keep a reference to the destroyed activity and go on
		// calling update on it.
		SimpleVolley.getInstance(mApp).deleteObserver(this);
	}

	private void funcGetCode() {
		String phone = editTextPhone.getText().toString();
		// Only the length is checked: exactly 11 characters, e.g. "13800000000", sends the
		// request, while "1380000" (7 characters) shows the mobile error toast and sends nothing.
		if (phone.length() == 11) {
			progressDialog.show();
			// The button timer starts as soon as the request goes out, whatever the request's
			// later outcome.
			mTimerButton.startDisableTime(60);
			Map<String, String> postMap = new HashMap<String, String>();
			postMap.put("phone", phone);
			postMap.put("device_id", Utils.getSerial(mApp));
			// Observable.addObserver ignores an observer that is already registered, so repeated
			// taps don't make update run twice for one event.
			SimpleVolley.getInstance(mApp).addObserver(this);
			// The path's hashCode is the key update compares against; the body carries the phone
			// number and the device serial.
			SimpleVolley.getInstance(mApp).doRequest(
					SimpleVolley.POST,
					HttpContants.VCODE_FORGET.hashCode(),
					HttpContants.getRootUrl()
							+ HttpContants.VCODE_FORGET, postMap, null);
		} else {
			ToastUtil.showMessage(this, R.string.me_reset_pwd_mobile_err);
		}
	}

	private void funcReset() {
		String phone = editTextPhone.getText().toString();
		String smsCode = editTextSmsCode.getText().toString();
		String pwd = editTextPwd.getText().toString();
		String pwdConfirm = editTextConfirmPwd.getText().toString();
		// Checks run in this order and only the first failure is toasted: password "abc" with
		// confirmation "abd" gives the confirm alert even if the code and phone are empty. Unlike
		// funcGetCode, the phone here only has to be non-empty.
		if (pwd.length() == 0) {
			ToastUtil.showMessage(this, R.string.me_login_password_empty_alert);
		} else if (!pwdConfirm.equals(pwd)) {
			ToastUtil.showMessage(this, R.string.me_login_confirm_empty_alert);
		} else if (smsCode.length() == 0) {
			ToastUtil.showMessage(this, R.string.me_login_code_empty_alert);
		} else if (phone.length() == 0) {
			ToastUtil.showMessage(this, R.string.me_login_mobile_empty_alert);
		} else {
			progressDialog.show();
			// getMap stays empty, so doRequest adds no query string to the URL.
			Map<String, String> getMap = new HashMap<String, String>();
			Map<String, String> postMap = new HashMap<String, String>();
			postMap.put("phone", phone);
			postMap.put("code", smsCode);
			postMap.put("new", pwd);
			postMap.put("cfm", pwdConfirm);
			SimpleVolley.getInstance(mApp).addObserver(this);
			SimpleVolley.getInstance(mApp).doRequest(
					SimpleVolley.POST,
					HttpContants.RESET_PWD.hashCode(),
					HttpContants.getRootUrl()
							+ HttpContants.RESET_PWD, postMap, getMap);
		}
	}

	private void initProgressDialog() {
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(this);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText(R.string.xlistview_header_hint_loading);
	}

	@Override
	public void update(Observable observable, Object data) {
		Evt evt = (Evt) data;
		if(evt.mEvt == HttpContants.VCODE_FORGET.hashCode()){
			progressDialog.dismiss();
			if (evt.mArg == SimpleVolley.SUCCESS) {
				JSONObject jo;
				try {
					jo = new JSONObject(evt.mObject.toString());
					int code = jo.getInt("code");
					// For the code request only a failure is reported: a code of 20000 shows
					// nothing, and any other code toasts the server's info text.
					if(code!=20000){
						String info = jo.getString("info");
						ToastUtil.showMessage(mApp, info);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showMessage(mApp, R.string.Me_authenticate_false);
				}
			}
			else {
				// On ERROR events mObject holds the VolleyError; timeouts and lost connections
				// both map to the server-unreachable message, and anything else to the generic
				// failure.
				VolleyError error = (VolleyError) evt.mObject;
				int toastMsg;
				if (error instanceof TimeoutError)
					toastMsg = R.string.common_server_unreachable;
				else if (error instanceof NoConnectionError)
					toastMsg = R.string.common_server_unreachable;
				else
					toastMsg = R.string.Me_authenticate_false;
				ToastUtil.showMessage(mApp, toastMsg);
			}
		} else if(evt.mEvt == HttpContants.RESET_PWD.hashCode()){
			progressDialog.dismiss();
			if (evt.mArg == SimpleVolley.SUCCESS) {
				JSONObject jo;
				try {
					jo = new JSONObject(evt.mObject.toString());
					int code = jo.getInt("code");
					// 20000 marks success: the server's info text is shown and the activity
					// finishes; any other code shows info and keeps the form open for another try.
					if(code==20000){
						String info = jo.getString("info");
						ToastUtil.showMessage(mApp, info);
						finish();
					}else{
						String info = jo.getString("info");
						ToastUtil.showMessage(mApp, info);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showMessage(mApp, R.string.Me_authenticate_false);
				}
			}
			else {
				VolleyError error = (VolleyError) evt.mObject;
				int toastMsg;
				if (error instanceof TimeoutError)
					toastMsg = R.string.common_server_unreachable;
				else if (error instanceof NoConnectionError)
					toastMsg = R.string.common_server_unreachable;
				else
					toastMsg = R.string.Me_authenticate_false;
				ToastUtil.showMessage(mApp, toastMsg);
			}
		}
		
	}

	@Override
	public void onClickLeftButton() {
		finish();
	}

	@Override
	public void onClickRightButton() {
		
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		// After this, a response still in flight no longer reaches this activity; the next request
		// registers it again.
		progressDialog.dismiss();
		SimpleVolley.getInstance(mApp).deleteObserver(this);
	}

}
