/*
 * Extends the Cordova web view with per-view state for its owner. Key events go first to an
 * optional observer and reach Cordova's own handling only when the observer declines them. Load
 * errors are collected as JSON objects until cleared, and a finish time and a lowercased key are
 * stored for later lookup.
 */
package com.solvolio.health.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class SolvolioWebView extends CordovaWebView {

	/**
	 * Each entry holds the keys Code, Description and Url; hasError is true from the first
	 * addError until clearError empties the list.
	 */
	List<JSONObject> mErrorList = new ArrayList<JSONObject>();
	String mKey = null;
	/**
	 * Lets the owner take keys before Cordova sees them; returning true from either method stops
	 * the event there.
	 */
	public interface SolvolioWebViewObserver {
		public boolean onTlKeyUp(int keyCode, KeyEvent event);
		public boolean onTlKeyDown(int keyCode, KeyEvent event);
	}
	
	SolvolioWebViewObserver mObserver;
	public SolvolioWebView(Context context) {
		super(context, null);
	}

	public SolvolioWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Deprecated
	public SolvolioWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Deprecated
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SolvolioWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	public void setObserver(SolvolioWebViewObserver observer) {
		mObserver = observer;
	}
	
    /**
     * Handle the callback keyUp for activity.
     * 
     * @return true if the observer or the webview consumed the event
     */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		// With no observer set, the event goes straight to Cordova's handling.
		if (mObserver != null) {
			if (mObserver.onTlKeyUp(keyCode, event)) {
				return true;
			} else {
				return super.onKeyUp(keyCode, event);
			}
		} else {
			return super.onKeyUp(keyCode, event);
		}
    }
    
    /**
     * Handle the callback keyDown for activity.
     * 
     * @return true if the observer or the webview consumed the event
     */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("DBG", "KeyDown:\t" + keyCode + ", " + this);
		if (mObserver != null) {
			if (mObserver.onTlKeyDown(keyCode, event)) {
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
    }
	
	public void clearError() { mErrorList.clear(); }
	public boolean hasError() { return mErrorList.size() != 0; }
	public void addError(int code, String description, String url) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("Code", code);
			jo.put("Description", description);
			jo.put("Url", url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mErrorList.add(jo);
	}
	
	long mFinishTime = 0;
	public long getFinishTime() {
		return mFinishTime;
	}
	public void setFinishTime(long finishTime) {
		mFinishTime = finishTime;
	}
	
	/**
	 * setKey("ABC") makes getKey return "abc"; a null key throws NullPointerException here, since
	 * toLowerCase is called on it.
	 */
	public void setKey(String key) {
		mKey = key.toLowerCase();
	}
	public String getKey() {
		return mKey;
	}
}
