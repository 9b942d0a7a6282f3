/*
 * Robolectric tests drive the JavaScript bridge that the application hands out, against a
 * WebViewActivity built before each test with a fixed GPS fix already in place. Calls that wait
 * for the user, such as alerts, WeChat login and picking an avatar, run on their own thread
 * through call. The test thread meanwhile waits for the dialog or started activity, acts on it,
 * and then collects the bridge's JSON string with await. Other calls are made directly and checked
 * through shadows: toasts, the last loaded URL, started intents, the content provider and the
 * application's uid. The WeChat test sets static flags on WXAPIFactory and puts both back to false
 * in finally, so later tests start with them off.
 */
package com.solvolio.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.solvolio.health.tools.PictureScaleActivity;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.tools.WebViewUtil;
import com.solvolio.health.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WebViewUtilTest extends AppTest {
	ActivityController<WebViewActivity> controller;
	WebViewActivity activity;
	WebViewUtil bridge;

	@Before
	public void openBrowser() {
		// The fix and the enabled GPS provider are set up before the activity is built.
		// getLocationInfo later reads back exactly 31.2 and 121.5.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The preference is committed before setup(), so it is already stored when the activity
		// starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("SP", 0).edit().putBoolean("CreateShortCut", false).commit();
		controller = Robolectric.buildActivity(WebViewActivity.class).setup();
		activity = controller.get();
		// The bridge belongs to the application, not the activity, so uid changes made through it
		// land on HealthApplication, where the tests read them back.
		bridge = ((HealthApplication) activity.getApplication()).getWebViewUtil();
	}

	@Test
	public void alertAnswerGoesBackToThePageAndKeepsTheLogin() throws Exception {
		HealthApplication app = (HealthApplication) activity.getApplication();
		app.setUid("3");
		// showAlert only returns after a button is pressed, so it must run off the test thread;
		// called here directly, nothing could click the dialog.
		FutureTask<String> answer = call(new Callable<String>() {
			@Override
			public String call() {
				return bridge.showAlert("删除吗？", 1, 1);
			}
		});
		AlertDialog alert = awaitAlert();
		assertEquals("删除吗？", shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JSONObject jo = new JSONObject(await(answer));
		// The positive button answers Status 1 with Code "1"; the negative button below answers
		// Code "0".
		assertEquals(1, jo.getInt("Status"));
		assertEquals("1", jo.getString("Code"));

		// Clearing the shadow's dialog record stops awaitAlert from returning the first alert,
		// which is already dismissed.
		ShadowDialog.reset();
		answer = call(new Callable<String>() {
			@Override
			public String call() {
				return bridge.showAlert("确定吗？", 1, 1);
			}
		});
		awaitAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("0", new JSONObject(await(answer)).getString("Code"));

		// The uid set above is read back from the provider row whose NAME is "uid", third column
		// (index 2), so answering the alerts must not have cleared it.
		Cursor row = activity.getContentResolver().query(Uri.parse("content://com.solvolio.info/UrlProvider"),
				null, "NAME=?", new String[] { "uid" }, null);
		assertTrue(row.moveToNext());
		assertEquals("3", row.getString(2));
		row.close();
	}

	@Test
	public void toastsAndBackNavigation() throws Exception {
		bridge.showToast("已保存");
		// The toast only appears once idle has run the queued main-looper work.
		idle();
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		bridge.exitAlert();
		idle();
		assertEquals(activity.getString(R.string.comon_back_alert), ShadowToast.getTextOfLatestToast());

		// The argument is written as a quoted, escaped string: a"b becomes "a\"b", loaded as a
		// javascript: URL into the activity's web view, and the activity finishes.
		bridge.backWebViewWithCall("reload.list", "a\"b");
		idle();
		assertTrue(activity.isFinishing());
		assertEquals("javascript:reload.list(\"a\\\"b\")", shadowOf(activity.cwv).getLastLoadedUrl());
	}

	@Test
	public void deviceLocationAndPhoneInfo() throws Exception {
		assertEquals(Utils.getSerial(activity), bridge.getSerial());
		JSONObject loc = new JSONObject(bridge.getLocationInfo());
		assertEquals(31.2, loc.getDouble("Latitude"), 1e-9);
		assertEquals(121.5, loc.getDouble("Longitude"), 1e-9);

		// A 4096-byte file in the cache dir, dated a minute back, so CacheSize must count at least
		// those bytes and clearCache must delete it.
		File junk = new File(activity.getCacheDir(), "junk.bin");
		FileOutputStream out = new FileOutputStream(junk);
		out.write(new byte[4096]);
		out.close();
		junk.setLastModified(System.currentTimeMillis() - 60000);
		JSONObject info = new JSONObject(bridge.getPhoneInfo());
		assertTrue(info.getInt("Width") > 0);
		assertTrue(info.getLong("CacheSize") >= 4096);
		assertTrue(bridge.clearCache());
		assertFalse(junk.exists());
	}

	@Test
	public void loginUidIsSetAndResetWithTheLoginPagesIgnored() throws Exception {
		HealthApplication app = (HealthApplication) activity.getApplication();
		bridge.setLoginUid("7");
		assertEquals("7", app.getUid());
		// An empty uid clears the stored uid to null rather than storing "".
		bridge.setLoginUid("");
		assertNull(app.getUid());

		// resetWebView with a uid also adds the login page to the ignored URL patterns; with an
		// empty uid both the uid and that pattern go away.
		bridge.resetWebView("8");
		idle();
		assertEquals("8", app.getUid());
		String login = com.solvolio.health.net.HttpContants.getRootUrl() + "user/login";
		assertTrue(ignored(login));
		bridge.resetWebView("");
		idle();
		assertNull(app.getUid());
		assertFalse(ignored(login));
	}

	/**
	 * True when any pattern in mIgnoreUrl matches the whole URL; matches() needs a full match, not
	 * a substring.
	 */
	private boolean ignored(String url) {
		for (java.util.regex.Pattern p : activity.mIgnoreUrl) {
			if (p.matcher(url).matches()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void shareQueryAndWechatLogin() throws Exception {
		// The text becomes EXTRA_TEXT of the wrapped send intent, while the subject comes from a
		// string resource, not from the second argument.
		bridge.share("好文", "标题");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("好文", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(activity.getString(R.string.webview_share_label), send.getStringExtra(Intent.EXTRA_SUBJECT));

		// With this check on, Robolectric throws when an intent resolves to no activity;
		// startQuery still answers STATUS 0.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		final JSONObject query = new JSONObject(bridge.startQuery("张三"));
		assertEquals(0, query.getInt("STATUS"));

		ShadowDialog.reset();
		// Both WeChat flags are false here, so loginWechat answers Status 2 and shows the
		// not-installed alert.
		FutureTask<String> login = call(new Callable<String>() {
			@Override
			public String call() {
				return bridge.loginWechat();
			}
		});
		assertEquals(2, new JSONObject(await(login)).getInt("Status"));
		assertEquals(activity.getString(R.string.login_wechat_not_installed), shadowOf(awaitAlert()).getMessage());
	}

	@Test
	public void galleryAvatarIsScaledUploadedAndHandedBack() throws Exception {
		File picture = new File(activity.getCacheDir(), "pick.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "Gallery";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);

		FutureTask<String> upload = call(new Callable<String>() {
			@Override
			public String call() {
				return bridge.avatarPictureFromGallery(200, 200);
			}
		});
		final Intent pick = awaitStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Pausing and resuming around receiveResult follows the lifecycle of an activity getting a
		// result back.
		controller.pause();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		controller.resume();

		// After the pick, the bridge starts PictureScaleActivity. Its OK button writes
		// DEFAULT_PIC_NAME into the cache dir, and its result code is handed back to let the
		// upload finish.
		Intent scale = awaitStarted();
		assertEquals(PictureScaleActivity.class.getName(), scale.getComponent().getClassName());
		PictureScaleActivity scaler = Robolectric.buildActivity(PictureScaleActivity.class, scale).setup().get();
		scaler.findViewById(R.id.btnOK).performClick();
		assertTrue(new File(activity.getCacheDir(), WebViewUtil.DEFAULT_PIC_NAME).exists());
		controller.pause();
		shadowOf(activity).receiveResult(scale, shadowOf(scaler).getResultCode(), null);
		controller.resume();

		JSONObject datas = new JSONObject(await(upload));
		assertTrue(datas.getString("bigImg").startsWith("upload/"));
	}

	@Test
	public void wechatLoginHandsThePageTheCode() throws Exception {
		WXAPIFactory.sAppInstalled = true;
		try {
			// With WeChat installed but unsupported, loginWechat answers Status 3 at once, so it
			// can be called on the test thread.
			assertEquals(3, new JSONObject(bridge.loginWechat()).getInt("Status"));
			assertEquals(activity.getString(R.string.login_wechat_not_supported), shadowOf(awaitAlert()).getMessage());
			WXAPIFactory.sApiSupported = true;
			FutureTask<String> login = call(new Callable<String>() {
				@Override
				public String call() {
					return bridge.loginWechat();
				}
			});
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = BaseResp.ErrCode.ERR_OK;
			resp.code = "wx-code-1";
			WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
			// The app hands its answer to a page that may not be waiting yet: it answers until the
			// page takes it.
			for (int i = 0; i < 30 && !login.isDone(); i++) {
				entry.onResp(resp);
				Thread.sleep(300);
			}
			assertTrue(entry.isFinishing());
			JSONObject jo = new JSONObject(await(login));
			assertEquals(1, jo.getInt("Status"));
			assertEquals("wx-code-1", jo.getString("Code"));
		} finally {
			WXAPIFactory.sAppInstalled = false;
			WXAPIFactory.sApiSupported = false;
		}
	}

	/**
	 * The one-element array lets the anonymous Callable hand the intent out. Each poll takes one
	 * intent off the shadow's queue of activities started for a result.
	 */
	private Intent awaitStarted() throws Exception {
		final Intent[] started = new Intent[1];
		waitFor("an activity to start", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				org.robolectric.shadows.ShadowActivity.IntentForResult it = shadowOf(activity).getNextStartedActivityForResult();
				started[0] = it == null ? null : it.intent;
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Runs a bridge call on its own thread, as the page's JavaScript does. */
	static FutureTask<String> call(Callable<String> js) {
		FutureTask<String> task = new FutureTask<String>(js);
		new Thread(task).start();
		return task;
	}

	/**
	 * Polls until the task is done; get() then returns the bridge's string or rethrows its failure
	 * wrapped in an ExecutionException.
	 */
	static String await(final FutureTask<String> task) throws Exception {
		waitFor("the bridge call", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.isDone();
			}
		});
		return task.get();
	}

	/**
	 * Waits until the latest dialog is a showing AlertDialog. Callers reset ShadowDialog first
	 * when an earlier alert could otherwise satisfy the wait.
	 */
	static AlertDialog awaitAlert() throws Exception {
		waitFor("an alert", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
