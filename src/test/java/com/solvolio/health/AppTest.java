package com.solvolio.health;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolio.health.control.UploadControl;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.server.StandInServer;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Base of the app's tests: the stand-in server runs and the app points at it before the
 * Application starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.NoSdkSandbox.class)
public abstract class AppTest {
	/**
	 * Robolectric's ActivityThread has no context for the SDK-sandbox check that
	 * LocalActivityManager's embedded activities (ActivityGroup screens) go through; no
	 * activity of this app is a sandbox activity.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(android.content.Context context, Intent intent) {
			return false;
		}
	}

	protected static StandInServer server;

	@BeforeClass
	public static void launchServer() {
		// One server for each test class, started before any test in it.
		server = StandInServer.launch();
	}

	/**
	 * The app's shared observables outlive a test's screens, and so would the frames its windows
	 * queued: each test ends with them run and starts with no observers.
	 */
	@After
	public void forgetObservers() {
		// Queued tasks run first, since they may still notify the observers removed below.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		SimpleVolley.getInstance(RuntimeEnvironment.getApplication()).deleteObservers();
		UploadControl.getInstance().deleteObservers();
	}

	protected static HealthApplication app() {
		return (HealthApplication) RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper along with real time (so delayed posts run too) until the condition
	 * holds, failing after ten seconds.
	 */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Ten-second limit measured on the real clock.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			// The looper clock advances by the same 20 ms as the sleep, so delayed posts come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Logs in through SimpleVolley, so its cookie store holds the session, and stores the uid. */
	protected static void signIn(String phone, String pwd) throws Exception {
		final Evt[] reply = new Evt[1];
		Observer catcher = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// mEvt is the id passed to doRequest below, the path's hashCode; other replies on
				// the shared instance are ignored.
				if (((Evt) arg).mEvt == "/User/login".hashCode()) {
					reply[0] = (Evt) arg;
				}
			}
		};
		SimpleVolley volley = SimpleVolley.getInstance(app());
		volley.addObserver(catcher);
		Map<String, String> form = new HashMap<String, String>();
		form.put("phone", phone);
		form.put("pwd", pwd);
		form.put("device_id", "test");
		volley.doRequest(SimpleVolley.POST, "/User/login".hashCode(), HttpContants.getRootUrl() + "/User/login", form, null);
		waitFor("the login reply", () -> reply[0] != null);
		volley.deleteObserver(catcher);
		// With no map data the stored uid is the text "null".
		app().setUid(String.valueOf(reply[0].mMapData == null ? null
				: ((com.solvolio.health.Doc.BaseInfo) reply[0].mMapData.getInfo("datas")).getInfo("user_id")));
	}

	/**
	 * Static, so the session from one post call is reused by later ones; it is separate from
	 * SimpleVolley's cookie store.
	 */
	private static String cookie;

	/**
	 * POSTs a form to the stand-in server as another client would, keeping the session cookie it
	 * sets; returns the reply's datas.
	 */
	protected static JSONObject post(String path, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		// pairs alternate name and value; an odd count throws on the last name.
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(HttpContants.getRootUrl() + path).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		// The "\\A" delimiter makes the whole body one token.
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		JSONObject reply = new JSONObject(in.next());
		in.close();
		if (c.getHeaderField("Set-Cookie") != null) {
			// Only name=value before the first ';' is kept; the cookie's attributes are dropped.
			cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		}
		return reply.optJSONObject("datas");
	}

	/** The text a list row shows: its visible TextViews' texts joined by "|". */
	protected static String shown(View v) {
		// A hidden subtree adds nothing, and empty children are skipped so no "|" is doubled.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = shown(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0) {
					sb.append(sb.length() > 0 ? "|" : "").append(t);
				}
			}
		}
		return sb.toString();
	}

	/** What each row of the list shows, headers and footers left out. */
	protected static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		if (lv == null) {
			return out;
		}
		ListAdapter adapter = lv.getAdapter();
		// The adapter's positions include header and footer views, so both ends are trimmed.
		for (int i = lv.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - lv.getFooterViewsCount(); i++) {
			out.add(shown(adapter.getView(i, null, lv)));
		}
		return out;
	}

	/** A finger dragged down the list from its top and released: the pull that refreshes. */
	protected static void pull(ListView list) {
		// The 5 px insets keep both ends of the drag inside the list.
		drag(list, 5, list.getHeight() - 5);
	}

	/**
	 * Fingers dragged up the list and released, until its last row (the footer) shows or a page
	 * comes in.
	 */
	protected static void scrollToEnd(ListView list) {
		int count = list.getCount();
		// At most 20 drags, each followed by two seconds of looper time for a page to arrive.
		for (int i = 0; i < 20; i++) {
			drag(list, list.getHeight() - 5, 5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			if (list.getCount() != count || list.getLastVisiblePosition() == count - 1) {
				return;
			}
		}
	}

	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		// Ten moves 20 ms apart, so each drag spans 200 ms.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 10, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, toY, 0));
	}

	/** The intent of the next activity the given one started, waiting for it. */
	protected static Intent started(final Activity from) throws Exception {
		final Intent[] it = new Intent[1];
		// The assignment inside the condition keeps the intent that ended the wait.
		waitFor("a started activity", () -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
		return it[0];
	}
}
