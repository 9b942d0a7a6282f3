/*
 * Builds the settings screen: rows that open the password, feedback, service-agreement and about
 * screens, a message-reminder toggle, a sign-out row and a label that shows the user's masked
 * phone number. All network work goes through the shared SimpleVolley instance. The activity
 * registers itself as an observer before each request, each request is keyed by the hashCode of
 * its path, and update() sorts the incoming Evt objects by that key. One progress dialog, created
 * by initDialog(), is shown when the toggle or sign-out row is tapped and is dismissed in
 * update(). The observer is removed in onDestroy so no more events reach a closed screen.
 */
package com.solvolio.health.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.solvolio.health.tools.Utils;
import com.solvolio.health.views.ProgressDialog;
import com.solvolio.health.views.TitleViewSimple;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the title-bar listener, where the left button closes the screen, and as the observer
 * that receives replies from SimpleVolley.
 */
public class MySetupActivity extends Activity implements TitleViewSimple.OnSimpleTitleActed,Observer{
	
	private TitleViewSimple title;
	private RelativeLayout mobile;
	private RelativeLayout pwd;
	private RelativeLayout message;
	private RelativeLayout advice;
	private RelativeLayout service;
	private RelativeLayout aboutus;
	private RelativeLayout signout;
	private TextView phonenum;
	private TextView line;
	HealthApplication mApp;
	/**
	 * Masked number from the last userinfo reply, kept in a field so the UI-thread runnable in
	 * update() can read it.
	 */
	private String phone_hidden;
	private ProgressDialog progressDialog;
	/**
	 * Local state of the message-reminder toggle, 0 or 1. It starts at 0 each time the screen is
	 * created and is not read from the server, so the first tap always sends "enable".
	 */
	private  int status=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mysetup);
		mApp = (HealthApplication) getApplication();
		// Views must be looked up before initData, which sets listeners on them.
		initViews();
		initData();
	}

	private void initViews() {
		title = (TitleViewSimple) findViewById(R.id.setuptitle);
		title.setOnTitleActed(this);
		mobile = (RelativeLayout) findViewById(R.id.rl_mobile);
		pwd = (RelativeLayout) findViewById(R.id.rl_pwd);
		message = (RelativeLayout) findViewById(R.id.rl_message);
		advice = (RelativeLayout) findViewById(R.id.rl_feedback);
		service = (RelativeLayout) findViewById(R.id.rl_service);
		aboutus =(RelativeLayout) findViewById(R.id.rl_aboutus);
		signout = (RelativeLayout) findViewById(R.id.rl_signout);
		phonenum = (TextView) findViewById(R.id.getmobile);
		line = (TextView) findViewById(R.id.line);
	}

	private void initData() {
		// Without a connection the method returns here, so the title is not set, no row gets a
		// click listener and the phone number is never fetched.
		if (!NetTools.isNetworkConnected(this)) {
			ToastUtil.showMessage(this, getString(R.string.common_net_error));
			return;
		}
		title.setTitleInfo(getString(R.string.MySetup), true);
		// A null uid hides the rows that apply only to a signed-in user; the other rows stay
		// usable.
		if (mApp.getUid() == null) {
			mobile.setVisibility(View.GONE);
			pwd.setVisibility(View.GONE);
			signout.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		/**
		 * 密码设置
		 */
		pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MySetupActivity.this, MySetupPwdActivity.class);
				startActivity(intent);
			}
		});
		/**
		 * 消息提醒
		 */
		message.setOnClickListener(new View.OnClickListener() {
			// Both maps live on the listener so the "disable" branch can reuse the postMap built
			// by the "enable" branch. Status only reaches 1 after case 0 has run, so both maps
			// exist by then.
			private Map<String, String> getMap;
			private Map<String, String> postMap;

			@Override 
			public void onClick(View v) {
				ImageView press = (ImageView) findViewById(R.id.messagepreup);
				ImageView unpress = (ImageView) findViewById(R.id.messagepre);
				// The same dialog instance is reused on every tap; update() dismisses it when the
				// cfgmsg reply arrives.
				initDialog();
				progressDialog.show();
				switch (status) {
				case 0:
					// The two images swap at once, before the server answers, so the icon shows
					// the requested state.
					unpress.setVisibility(View.INVISIBLE);
					press.setVisibility(View.VISIBLE);
					postMap =new HashMap<String,String>();
					getMap = new HashMap<String, String>();
					String enable = "enable";
					postMap.put("act", enable);
					SimpleVolley.getInstance(mApp).addObserver(
							MySetupActivity.this);
					// The event id is the path's hashCode; update() compares against the same
					// expression to pick out this reply.
					SimpleVolley.getInstance(mApp).doRequest(
							Request.Method.POST, "/user/cfgmsg".hashCode(),
							HttpContants.getRootUrl() + "/user/cfgmsg", postMap,getMap);
					ToastUtil.showMessage(MySetupActivity.this,"关");
					status = 1;
					break;
				case 1:
					 unpress.setVisibility(View.VISIBLE);
					 press.setVisibility(View.INVISIBLE);
					 String disable = "disable";
					 // put replaces the "act" value left by the previous tap, so the map still
					 // holds a single key.
					 postMap.put("act", disable);
						SimpleVolley.getInstance(mApp).addObserver(
								MySetupActivity.this);
						SimpleVolley.getInstance(mApp).doRequest(
								Request.Method.POST, "/user/cfgmsg".hashCode(),
								HttpContants.getRootUrl() + "/user/cfgmsg", postMap,getMap);
					 ToastUtil.showMessage(MySetupActivity.this,"开");
					 status=0;
					break;

				default:
					break;
				}
			}
		});
		/**
		 * 用户反馈
		 */
		advice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MySetupActivity.this, MySetUpAdviceActivity.class);
				startActivity(intent);
			}
		});
		/**
		 * 服务协议
		 */
		service.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MySetupActivity.this, MySetUpServiceActivity.class);
				startActivity(intent);
			}
		});
		/**
		 * 关于我们
		 */
		aboutus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MySetupActivity.this, MySetUpUsActivity.class);
				startActivity(intent);
			}
		});
		
		/**
		 * 退出登录
		 */
		signout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shown before the network check so the user sees a response to the tap either
				// way.
				initDialog();
				progressDialog.show();
				// With no connection the dialog closes again at once.
				if (!NetTools.isNetworkConnected(MySetupActivity.this)) {
					progressDialog.dismiss();
					ToastUtil.showMessage(MySetupActivity.this, getString(R.string.common_net_error));
					return;
				}
				// Logout sends no parameters, so both maps stay empty.
				Map<String, String> getMap = new HashMap<String, String>();
				Map<String, String> postMap = new HashMap<String, String>();
				SimpleVolley.getInstance(mApp).addObserver(MySetupActivity.this);
				SimpleVolley.getInstance(mApp).doRequest(Request.Method.POST,
						"/user/logout".hashCode(),
						HttpContants.getRootUrl() + "/user/logout",
						postMap, getMap);
			}
		});
		// Runs after all listeners are set; its reply fills the phone label in update().
		fetchPhone();
	}
	private void fetchPhone() {
		Map<String, String> getMap = new HashMap<String, String>();
		Map<String, String> postMap = new HashMap<String, String>();
		// The body carries the user id and a device serial, and the action name goes in the query
		// map.
		postMap.put("uid",mApp.getUid());
		postMap.put("did", Utils.getSerial(mApp));
		getMap.put("act","getphone");
		SimpleVolley.getInstance(mApp).addObserver(MySetupActivity.this);
		SimpleVolley.getInstance(mApp).doRequest(Request.Method.POST,
				"/API/v1/userinfo".hashCode(),
				HttpContants.getRootUrl() + "/API/v1/userinfo",
				postMap, getMap);
	}
	
	public void initDialog(){
		// Creates the dialog on first use so the toggle and sign-out share one instance.
		if(progressDialog==null){
			progressDialog = new ProgressDialog(this);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the observer stops the shared SimpleVolley from calling update() on this
		// destroyed activity.
		SimpleVolley.getInstance(MySetupActivity.this).deleteObserver(MySetupActivity.this);
		if(progressDialog!=null)
		progressDialog.dismiss();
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
		// Each event carries the request key in mEvt, a result flag in mArg, and either the
		// response body or a VolleyError in mObject. The three if blocks below each test one path
		// hash and do not exclude each other.
		Evt evt = (Evt)data;
		if(evt!=null){
			if(evt.mEvt == "/API/v1/userinfo".hashCode())
			{
				if(evt.mArg == SimpleVolley.SUCCESS){
					Log.d("DBG", evt.mObject.toString());
					try {
						JSONObject object = new JSONObject(evt.mObject.toString());
						String code = object.getString("code");
						String info = object.getString("info");
						// "datas" holds a nested object, read as a string and parsed again, e.g.
						// {"code":"20000","info":...,"datas":{"phone":...,"phone_hidden":...}}.
						String datas = object.getString("datas");
						JSONObject phoneobject = new JSONObject(datas);
						String phone = phoneobject.getString("phone");
						phone_hidden = phoneobject.getString("phone_hidden");
						// Only code 20000 fills the label; any other code shows the server's info
						// text instead.
						if(code.equals("20000")){
							System.out.println("获得的号码是"+phone+phone_hidden);
							new Thread(new Runnable() {
							@Override
								public void run() {
									// The label is set through runOnUiThread because view changes
									// must run on the main thread.
									runOnUiThread(new Runnable(){
										@Override
										public void run() {
											phonenum.setText(phone_hidden);
										}	
									});
								}

							}).start(); 
						}else {
							ToastUtil.showMessage(this, info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else{
				  // For this request only timeouts and lost connections show a toast; other error
				  // types only skip the label update.
				  VolleyError error = (VolleyError)evt.mObject;
				  if(error instanceof TimeoutError){
					Log.d("DBG", "TimeOut");
					ToastUtil.showMessage(this, R.string.mysetup_fail);
				  }else if(error instanceof NoConnectionError){
					Log.d("DBG", "NoConnection");
					ToastUtil.showMessage(this,R.string.mysetup_fail);
				  }
				}
			}
			if (evt.mEvt == "/user/logout".hashCode()) {
				if (evt.mArg == SimpleVolley.SUCCESS) {
					handleLogout(evt);
				} else {
					showRequestError(evt);
				}
				// The dialog is dismissed after either outcome of the logout request.
				progressDialog.dismiss();
			}
			
			if (evt.mEvt == "/user/cfgmsg".hashCode()) {
				if (evt.mArg == SimpleVolley.SUCCESS) {
					Log.d("DBG", evt.mObject.toString());
					try {
						JSONObject object = new JSONObject(evt.mObject.toString());
						String code = object.getString("code");
						String info = object.getString("info");
						// Both codes show the server's info text; only the number of toasts
						// differs.
						if (code.equals("20000")) {
							ToastUtil.showMessage(this, info);
							progressDialog.dismiss();
							ToastUtil.showMessage(this, info);
						} else {
							progressDialog.dismiss();
							ToastUtil.showMessage(this, info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					showRequestError(evt);
				}
				progressDialog.dismiss();
			}
		}else{
			// A null event still shows the failure message and closes the dialog.
			ToastUtil.showMessage(this,R.string.mysetup_fail);
			progressDialog.dismiss();
		}
		
	}

	/**
	 * On code 20000 it clears the cached user info and the uid, then closes this screen. Any other
	 * code only shows the server's message. A JSON parse error is printed, and update() then
	 * closes the dialog.
	 */
	private void handleLogout(Evt evt) {
		Log.d("DBG", evt.mObject.toString());
		try {
			JSONObject object = new JSONObject(evt.mObject.toString());
			String code = object.getString("code");
			String info = object.getString("info");
			if (code.equals("20000")) {
				ToastUtil.showMessage(this, info);
				this.mApp.getHealthDoc().setUserInfo(null);
				mApp.setUid(null);
				finish();
				progressDialog.dismiss();
				ToastUtil.showMessage(this, info);
			} else {
				progressDialog.dismiss();
				ToastUtil.showMessage(this, info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Timeouts and lost connections also write a log tag, but every branch shows the same failure
	 * toast.
	 */
	private void showRequestError(Evt evt) {
		VolleyError error = (VolleyError) evt.mObject;
		if (error instanceof TimeoutError) {
			Log.d("DBG", "TimeOut");
			ToastUtil.showMessage(this, R.string.mysetup_fail);
		} else if (error instanceof NoConnectionError) {
			Log.d("DBG", "NoConnection");
			ToastUtil.showMessage(this, R.string.mysetup_fail);
		}else{
			ToastUtil.showMessage(this, R.string.mysetup_fail);
		}
	}
	
}
