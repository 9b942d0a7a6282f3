/*
 * Collects a phone and password, posts them with the device serial to the login path through the
 * shared SimpleVolley instance, and waits for the reply in update(). A progress dialog covers the
 * wait, and cancelling it stops listening so a late reply is ignored. Server code 20000 stores the
 * user id on the application, sets RESULT_OK and closes the screen. Any other code opens a bottom
 * popup offering a password reset, and network errors or unparsable JSON show a toast. The
 * forgot-password link and the popup's reset button both open ResetPwdActivity.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.solvolio.health.Doc.HealthDoc;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.views.TitleViewSimple;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener, Observer, TitleViewSimple.OnSimpleTitleActed, DialogInterface.OnCancelListener{

	public static final String TYPE = "TYPE";
	HealthApplication mApp;
	EditText mEditTextUserName;
	EditText mEditTextPassword;
	HealthDoc mDoc;
	/**
	 * Bottom popup with reset and cancel buttons; loginSuccess shows it when the server rejects
	 * the credentials.
	 */
	PopupWindow pop ;
	/**
	 * Modal loading dialog shown from the moment the request is sent until update() or onCancel
	 * dismisses it.
	 */
	Dialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.me_login_layout);

		findViewById(R.id.buttonLogin).setOnClickListener(this);
		TitleViewSimple title = (TitleViewSimple)findViewById(R.id.headTitle);
		title.setOnTitleActed(this);
		title.setTitleInfo(getString(R.string.me_fragment_login), true);

		mEditTextPassword = (EditText)findViewById(R.id.editTextPassword);
		mEditTextUserName = (EditText)findViewById(R.id.editTextUserName);


		mApp = (HealthApplication)getApplication();

		findViewById(R.id.viewForgetPwd).setOnClickListener(this);

		findViewById(R.id.imageViewQq).setOnClickListener(this);
		findViewById(R.id.imageViewWechat).setOnClickListener(this);
		findViewById(R.id.imageViewWeibo).setOnClickListener(this);

		mDoc = mApp.getHealthDoc();

		// Both dialogs are built once here, so funcLogin, update and loginSuccess can show or
		// dismiss them without null checks.
		initProgressDialog();
		initPopDialog();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// One listener serves the login button, the forgot-password link and both popup buttons,
		// dispatched by view id.
		switch (id) {
		case R.id.item_popupwindows_cancel:
			pop.dismiss();
			break;
		case R.id.buttonLogin:
			funcLogin();
			break;
		case R.id.item_popupwindows_reset:
			funcForgetPwd();
			pop.dismiss();
			break;
		case R.id.viewForgetPwd:
			funcForgetPwd();
			break;
		default:
			break;
		}
	}

	private void funcForgetPwd() {
		Intent it = new Intent(this,ResetPwdActivity.class);
		startActivity(it);
	}

	/* 地址：/User/login
	 * type：POST
	 * 传参：
	 *    phone
	 *    pwd
	 *    device_id
	 */
	private void funcLogin(){
		String phone = mEditTextUserName.getText().toString();
		String pwd = mEditTextPassword.getText().toString();
		// Only emptiness is checked, so input of just spaces is sent as typed.
		if(phone.length()==0){
			ToastUtil.showMessage(this, R.string.me_login_mobile_empty_alert);
		}else if(pwd.length()==0){
			ToastUtil.showMessage(this, R.string.me_login_password_empty_alert);
		}else{
			Map<String,String> getMap = new HashMap<String,String>();
			Map<String,String> postMap = new HashMap<String,String>();
			postMap.put("phone", phone);
			postMap.put("pwd", pwd);
			postMap.put("device_id", Utils.getSerial(mApp));
			progressDialog.show();
			// Registering just before the request ensures the reply reaches update(); the observer
			// is removed again in update() or onCancel.
			SimpleVolley.getInstance(mApp).addObserver(this);
			// The event id is the path's hash, the same key update() compares against to pick out
			// this reply.
			SimpleVolley.getInstance(mApp).doRequest(SimpleVolley.POST, "/User/login".hashCode(), HttpContants.getRootUrl()+"/User/login", postMap, getMap);
		}
	}

	private void initPopDialog(){
		pop = new PopupWindow(this);

		View view = getLayoutInflater().inflate(R.layout.login_popupwindows, null);

		LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

		pop.setWidth(LayoutParams.MATCH_PARENT);  
		pop.setHeight(LayoutParams.WRAP_CONTENT);  

		// The background drawable, together with focusable and outside-touchable, lets a tap
		// outside the popup or the back key dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);

		Button buttonReset = (Button) view.findViewById(R.id.item_popupwindows_reset);
		Button buttonCancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
		//绑定事件
		buttonReset.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
	}

	private void initProgressDialog(){
		progressDialog = new Dialog(this, R.style.progress_dialog); 
		progressDialog.setContentView(R.layout.dialog); 
		// A touch outside does not close the loading dialog, but the back key still cancels it,
		// which reaches onCancel.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(this);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg); 
		msg.setText(R.string.xlistview_header_hint_loading); 
	}

	@Override
	public void update(Observable observable, Object data) {
		Evt evt = (Evt)data;
		if(evt.mEvt == "/User/login".hashCode()){
			// This is the reply to this screen's login; it stops listening until the next one.
			SimpleVolley.getInstance(mApp).deleteObserver(this);
			progressDialog.dismiss();
			// Only SUCCESS carries a response body; any other value is handled as a VolleyError.
			if(evt.mArg == SimpleVolley.SUCCESS){
				loginSuccess(evt.mObject.toString());
			}else{
				VolleyError error = (VolleyError)evt.mObject;
				// Any other VolleyError, such as an error status from the server, gets the
				// authentication-failed message; only timeouts and missing connections count as
				// the server being unreachable.
				int toastMsg = R.string.Me_authenticate_false;
				if (error instanceof TimeoutError) { 
					toastMsg = R.string.common_server_unreachable;
				} else if (error instanceof NoConnectionError) {
					toastMsg = R.string.common_server_unreachable;
				} 
				ToastUtil.showMessage(mApp, toastMsg);
			}
		}
	}

	private void loginSuccess(String data){
		try {
			JSONObject jo = new JSONObject(data);
			// Both keys are read before the code is checked, so a reply without "info" fails here
			// even with code 20000. For example {"code":20000,"info":"ok","datas":{"user_id":42}}
			// stores uid "42" and toasts "ok".
			int code = jo.getInt("code");
			String info = jo.getString("info");
			if(20000==code){
				int uid = jo.getJSONObject("datas").getInt("user_id");
				mApp.setUid(""+uid);
				setResult(RESULT_OK);
				ToastUtil.showMessage(mApp, info);
				this.finish();
			}else{
				// update() runs on the work thread, so the popup is shown on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The popup is anchored at the bottom of the activity's root view, full
						// width as set in initPopDialog.
						pop.showAtLocation((View) findViewById(R.id.activityBase), Gravity.BOTTOM, 0, 0);
					}
				});
			}
		} catch (JSONException e) {
			// Any missing key or malformed body ends here, with the same toast as a rejected
			// login.
			e.printStackTrace();
			Utils.writeErrorLog(e);
			ToastUtil.showMessage(mApp, R.string.Me_authenticate_false);
		}
	}

	@Override
	public void onClickLeftButton() {
		this.finish();
	}

	@Override
	public void onClickRightButton() {

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Dismisses the loader and unregisters, so a reply that arrives after the user backs out
		// does not trigger toasts or the popup.
		progressDialog.dismiss();
		SimpleVolley.getInstance(mApp).deleteObserver(this);
	}
}
