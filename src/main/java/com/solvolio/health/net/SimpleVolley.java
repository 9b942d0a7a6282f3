/*
 * Process-wide Volley wrapper that sends string requests and reports the results through
 * java.util.Observable. doRequest appends query parameters to the URL and queues a StringRequest.
 * When Volley answers, the listener hands off to ZWorkThread, which wraps the response or error in
 * an Evt tagged with the caller's key and notifies every registered observer. Observers tell their
 * own events apart by that key and must register before the answer arrives, since an event with no
 * observers is dropped.
 */
package com.solvolio.health.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.solvolio.health.HealthApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import z.ext.wrapper.ZWorkThread;

public class SimpleVolley extends Observable {

	/**
	 * GET and POST equal Volley's Request.Method values 0 and 1, so they pass straight to
	 * StringRequest; SUCCESS and ERROR go into Evt.mArg.
	 */
	public static final int SUCCESS = 2;
	public static final int ERROR = 3;
	public static final int GET = 0;
	public static final int POST = 1;
	private static SimpleVolley instance;

	private RequestQueue mQueue;
	private Map<String, String> mHeaders;
	private String TAG = "SimpleVolley";
	private Context context;

	/**
	 * The first context wins: later calls return the same instance whatever context they pass.
	 */
	public static SimpleVolley getInstance(Context context) {
		if (instance == null)
			instance = new SimpleVolley(context);
		return instance;
	}

	private SimpleVolley(Context context) {
		this.context = context;
		initVolley();
	}

	private void initVolley() {
		// Share the application's cookie store so the session survives across requests; the pooled
		// connection manager lets Volley's dispatcher threads send requests at the same time.
		DefaultHttpClient httpclient = new DefaultHttpClient(new PoolingClientConnectionManager());
		HealthApplication app = (HealthApplication) context
				.getApplicationContext();
		CookieStore cookieStore = app.getCookieStore();
		httpclient.setCookieStore(cookieStore);

		HttpStack httpStack = new HttpClientStack(httpclient);

		mQueue = Volley.newRequestQueue(context, httpStack);
		mHeaders = new HashMap<String, String>();
		// Every request sends this header, because getHeaders returns this one shared map.
		mHeaders.put("X-Requested-With", "XMLHttpRequest");
	}

	/**
	 * setChanged is needed because Observable.notifyObservers does nothing unless the changed flag
	 * is set; it clears the flag again after notifying.
	 */
	void postNotify(Evt event) {
		if (countObservers() > 0) {
			setChanged();
			notifyObservers(event);
		}
	}

	private StringRequest initRequest(int method, String url, final int key,
			final Map<String, String> param) {
		StringRequest stringRequest = new StringRequest(method, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(final String response) {
						Log.d(TAG, response);
						ZWorkThread.postRunnable(new Runnable() {
							@Override
							public void run() {
								Evt event = new Evt();
								event.mEvt = key;
								event.mArg = SUCCESS;
								event.mObject = response;
								// mObject keeps the raw text, while mMapData holds the parsed
								// tree, or null when the body isn't a JSON object.
								event.mMapData = JsonUtil.getBaseInfoFromJSON(JsonUtil.getJsonObjectFromString(response));
								postNotify(event);
							}
						});
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						error.printStackTrace();
						ZWorkThread.postRunnable(new Runnable() {
							@Override
							public void run() {
								if (error != null) {
									Evt event = new Evt();
									event.mEvt = key;
									event.mArg = ERROR;
									event.mObject = error;
									postNotify(event);
								}
							}
						});
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return param;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return mHeaders;
			}
		};
		return stringRequest;
	}

	public void doRequest(int method, int key, String url,
			Map<String, String> postParam, Map<String, String> getParam) {
		// A null or empty URL returns silently, so observers never get an event for it.
		if (url == null || "".equals(url))
			return;

		if (mQueue == null)
			initVolley();
		switch (method) {
		case GET:
		case POST:
			// Example: getParam {q: "a b"} turns ".../search" into ".../search?q=a+b", with pairs
			// in HashMap iteration order. Method values other than GET and POST skip this step but
			// are still queued.
			if (getParam != null && getParam.keySet().size() > 0) {
				url = url + "?";
				Set<String> keySet = getParam.keySet();
				Iterator<String> it = keySet.iterator();
				while (it.hasNext()) {
					String str = it.next();
					try {
						if (it.hasNext())
							url = url + str + "=" + URLEncoder.encode(getParam.get(str), "utf-8") + "&";
						else
							url = url + str + "=" + URLEncoder.encode(getParam.get(str), "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
		Log.i(TAG, url);

		mQueue.add(initRequest(method, url, key, postParam));
	}
}
