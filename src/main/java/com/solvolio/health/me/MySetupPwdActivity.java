/*
 * Lets the user change their password. The finish button checks the network, validates the three
 * text fields and posts them to the server. The reply comes back from the shared SimpleVolley
 * observable into update(), which shows the server's message or a failure toast, closes the
 * progress dialog and ends the screen. The activity registers as an observer just before sending
 * and unregisters in onDestroy.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.NetTools;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.views.ProgressDialog;
import com.solvolio.health.views.TitleViewSimple;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MySetupPwdActivity extends Activity implements
		TitleViewSimple.OnSimpleTitleActed,Observer {
	private EditText ed_oldpwd;
	private EditText ed_newpwd;
	private EditText ed_newpwdagain;
	private Button finish;
	private TitleViewSimple title;
	HealthApplication mApp;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.laytou_mysetup_pwd);
		mApp = (HealthApplication) getApplication();
		initViews();
		initData();
	}
	private void initViews() {
		title = (TitleViewSimple) findViewById(R.id.setuppwdtitle);
		title.setOnTitleActed(this);
		finish = (Button) findViewById(R.id.finish);
		ed_oldpwd =(EditText) findViewById(R.id.oldpwd);
		ed_newpwd = (EditText) findViewById(R.id.newpwd);
		ed_newpwdagain = (EditText) findViewById(R.id.newpwdagain);
	}
	private void initData() {
		title.setTitleInfo(getString(R.string.changepwd),true);
		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network check comes before validation, so an offline user gets no feedback
				// about the fields.
				if (!NetTools.isNetworkConnected(MySetupPwdActivity.this)) {
					ToastUtil.showMessage(MySetupPwdActivity.this, getString(R.string.common_net_error));
					return;
				}
				UpPwd();
			}

			private void UpPwd() {
				// Values are trimmed first, so leading or trailing spaces do not count toward the
				// length limits.
				String oldpwd = ed_oldpwd.getText().toString().trim();
				String newpwd = ed_newpwd.getText().toString().trim();
				String newpwdagain = ed_newpwdagain.getText().toString().trim();
				// Checks run in order and stop at the first failure: any empty field, then each
				// length outside 6 to 20 characters, then a mismatch. For example, a 5-character
				// old password stops at the second check even if the new values differ.
				if (TextUtils.isEmpty(oldpwd) || TextUtils.isEmpty(newpwd) || TextUtils.isEmpty(newpwdagain)) {
					ToastUtil.showMessage(MySetupPwdActivity.this, R.string.content_tip);
				} else if (!(oldpwd.length()>=6&&oldpwd.length()<=20)) {
					ToastUtil.showMessage(MySetupPwdActivity.this, R.string.pwdlength);
				} else if (!(newpwd.length()>=6&&newpwd.length()<=20)) {
					ToastUtil.showMessage(MySetupPwdActivity.this, R.string.pwdlength);
				} else if (!(newpwdagain.length()>=6&&newpwdagain.length()<=20)) {
					ToastUtil.showMessage(MySetupPwdActivity.this, R.string.pwdlength);
				} else if (!newpwdagain.equals(newpwd)) {
					ToastUtil.showMessage(MySetupPwdActivity.this, R.string.pwddif);
				} else {
					initDialog();
					progressDialog.show();
					Map<String, String> postMap = new HashMap<String, String>();
					Map<String, String> getMap = new HashMap<String, String>();
					// The confirmation is sent along with the new value, although their equality
					// was already checked above.
					postMap.put("old", oldpwd);
					postMap.put("new", newpwd);
					postMap.put("cfm", newpwdagain);
					SimpleVolley.getInstance(mApp).addObserver(MySetupPwdActivity.this);
					SimpleVolley.getInstance(mApp).doRequest(Request.Method.POST,
							"/User/mpwd".hashCode(),
							HttpContants.getRootUrl() + "/User/mpwd",
							postMap, getMap);
				}
			}
		});
	}
	public void initDialog() {
		// Created on first use and reused on later submissions.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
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
	public void update(Observable observable, Object data) {
		Evt evt = (Evt)data;
		if(evt !=null){
			// Only replies keyed by the hash of "/User/mpwd" are handled; events for other paths
			// fall through with no effect.
			if(evt.mEvt =="/User/mpwd".hashCode()){
				if(evt.mArg == SimpleVolley.SUCCESS){
					Log.d("DBG", evt.mObject.toString());
					try {
						JSONObject object = new JSONObject(evt.mObject.toString());
						String code = object.getString("code");
						String info = object.getString("info");
						// Code 20000 and any other code lead to the same action, showing the
						// server's info text.
						if (code.equals("20000")){
							ToastUtil.showMessage(this, info);
							progressDialog.dismiss();
						}else{
							ToastUtil.showMessage(this, info);
							progressDialog.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// mObject holds a VolleyError when mArg is not SUCCESS, and every error type
					// ends in the same failure toast.
					VolleyError error=(VolleyError)evt.mObject;
					if(error instanceof TimeoutError){
						Log.d("DBG", "TimeOut");
						ToastUtil.showMessage(this, R.string.mysetup_fail);
					}else if(error instanceof NoConnectionError){
						Log.d("DBG", "NoConnection");
						ToastUtil.showMessage(this, R.string.mysetup_fail);
					}else{
						ToastUtil.showMessage(this, R.string.mysetup_fail);
					}
				}
				progressDialog.dismiss();
				// The screen closes once the reply has been shown.
				finish();
			}
		}else{
			ToastUtil.showMessage(this, R.string.mysetup_fail);
			progressDialog.dismiss();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the shared SimpleVolley from delivering later events to this
		// destroyed activity.
		SimpleVolley.getInstance(MySetupPwdActivity.this).deleteObserver(MySetupPwdActivity.this);
		if(progressDialog!=null)
			progressDialog.dismiss();
	}

}
