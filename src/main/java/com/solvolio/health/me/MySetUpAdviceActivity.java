/*
 * Activity with one text box that posts its trimmed text as content to /User/feedback and closes
 * when a reply arrives. The title's right button checks connectivity and empty input, opens a
 * progress dialog, registers with SimpleVolley and sends the POST under an event id computed as
 * the hash code of the path string. update matches that id and shows the server's info text on
 * success or a failure toast otherwise, then dismisses the dialog and finishes the activity.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.android.volley.NoConnectionError;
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

public class MySetUpAdviceActivity extends Activity implements TitleViewSimple.OnSimpleTitleActed,
		Observer {
	private TitleViewSimple title;
	private EditText ed_advice;
	private ProgressDialog progressDialog;
	/**
	 * Application instance passed to SimpleVolley.getInstance when the request is sent.
	 */
	HealthApplication mApp;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mysetup_advice);
		mApp = (HealthApplication) getApplication();
		initView();
		initData();
	}

	private void initView() {
		title = (TitleViewSimple) findViewById(R.id.title);
		title.setOnTitleActed(this);
		ed_advice = (EditText) findViewById(R.id.edit_text);
	}

	private void initData() {
		title.setTitleInfo(getString(R.string.mysetup_advicetitle),
				getString(R.string.advice_submit));

	}

	/**
	 * Creates the dialog lazily on the first submit and reuses it after that.
	 */
	public void initDialog() {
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
		// With no network, nothing is sent and no observer is added.
		if (!NetTools.isNetworkConnected(this)) {
			ToastUtil.showMessage(this, getString(R.string.common_net_error));
		} else {
			// trim means input of only spaces counts as empty and shows the content_tip toast.
			String content = ed_advice.getText().toString().trim();
			if (content == null || content.equals("")) {
				ToastUtil.showMessage(this, getString(R.string.content_tip));
			} else {
				initDialog();
				progressDialog.show();
				Map<String, String> postMap = new HashMap<String, String>();
				Map<String, String> getMap = new HashMap<String, String>();
				postMap.put("content", content);
				SimpleVolley.getInstance(mApp).addObserver(this);
				// The event id is the path's String.hashCode, a fixed int, and update compares
				// against the same expression to find this reply.
				SimpleVolley.getInstance(mApp).doRequest(SimpleVolley.POST,
						"/User/feedback".hashCode(),
						HttpContants.getRootUrl() + "/User/feedback", postMap,
						getMap);
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		Evt evt = (Evt) data;
		if (evt != null) {
			if (evt.mEvt == "/User/feedback".hashCode()) {
				if (evt.mArg == SimpleVolley.SUCCESS) {
					Log.d("DBG", evt.mObject.toString());
					try {
						JSONObject obj = new JSONObject(
								evt.mObject.toString());
						// Both code and info must be present. Bad JSON or a missing key is only
						// printed, and the code below still dismisses the dialog and finishes.
						String code = obj.getString("code");
						String info = obj.getString("info");
						// Code 20000 and any other code are handled alike: the server's info text
						// is shown.
						if (code.equals("20000")) {
							ToastUtil.showMessage(this, info);
							progressDialog.dismiss();
						} else {
							ToastUtil.showMessage(this, info);
							progressDialog.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Any result other than SUCCESS is treated as carrying a VolleyError.
					VolleyError error = (VolleyError) evt.mObject;
					// Timeout and no-connection errors are also logged under DBG. Every error kind
					// shows the same mysetup_fail toast.
					if (error instanceof TimeoutError) {
						Log.d("DBG", "TimeOut");
						ToastUtil.showMessage(this, R.string.mysetup_fail);
					} else if (error instanceof NoConnectionError) {
						Log.d("DBG", "NoConnection");
						ToastUtil.showMessage(this, R.string.mysetup_fail);
					} else {
						ToastUtil.showMessage(this, R.string.mysetup_fail);
					}
				}
				// Reached for every feedback event, after either branch; the screen closes once
				// the reply has been shown.
				progressDialog.dismiss();
				finish();
			}
		} else {
			// A null event shows the failure toast and dismisses the dialog but leaves the screen
			// open.
			ToastUtil.showMessage(this, R.string.mysetup_fail);
			progressDialog.dismiss();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the activity window.
		SimpleVolley.getInstance(this).deleteObserver(this);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	};
}
