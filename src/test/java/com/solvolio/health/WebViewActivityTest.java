/*
 * Exercises WebViewActivity's page stack. Each in-app link opens a new SolvolioWebView and its URL
 * joins mUrls, back returns to the previous entry or finishes the activity, and an outside link
 * becomes a browser intent. Pages are moved along by calling the web view client's callbacks by
 * hand, because Robolectric's web view loads nothing. Other tests cover archives in the external
 * cache dir named by the URL's hash, the WebFailedActivity answers (back and reload), and the
 * one-time shortcut prompt stored in the "SP" preferences.
 */
package com.solvolio.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvolio.health.net.HttpContants;
import com.solvolio.health.widget.SolvolioWebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class WebViewActivityTest extends AppTest {

	/** A web view whose page has loaded completely and that can archive it. */
	@Implements(WebView.class)
	public static class LoadedWebView extends ShadowWebView {
		@Implementation
		protected int getProgress() {
			return 100;
		}

		@Implementation
		protected void saveWebArchive(String filename) {
			try {
				// Creates an empty file at the requested path so later code finds an archive
				// there; an IOException becomes an unchecked failure because the overridden method
				// declares no checked exceptions.
				new FileOutputStream(filename).close();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the page-load callbacks the browser would for the current web view. */
	static void finishLoading(WebViewActivity a, String url) {
		// The client is looked up again on every call because navigation can replace a.cwv with a
		// new web view.
		WebViewClient client = shadowOf(a.cwv).getWebViewClient();
		client.onPageStarted(a.cwv, url, null);
		client.onPageFinished(a.cwv, url);
		// Work posted by the callbacks runs before the test goes on.
		idle();
	}

	static WebViewActivity open(String url) {
		// The URL extra picks the first page; without it the activity loads the root URL, as the
		// next test shows.
		Intent it = new Intent().putExtra(WebViewActivity.URL, url);
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, it).setup().get();
		finishLoading(a, url);
		return a;
	}

	@Test
	public void browsesWithAUrlStackAndGoesBack() {
		String root = HttpContants.getRootUrl();
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		assertEquals(root, shadowOf(a.cwv).getLastLoadedUrl());
		finishLoading(a, root);
		// The current web view is expected as the first child of mVgWebView.
		assertSame(a.cwv, a.mVgWebView.getChildAt(0));

		SolvolioWebView home = a.cwv;
		String outside = "http://outside.example/page";
		// Returning true together with a VIEW intent hands the outside URL to another app, while
		// the current web view and the one-entry stack stay as they were.
		assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, outside));
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(outside, browser.getDataString());
		assertSame(home, a.cwv);
		assertEquals(1, a.mUrls.size());

		assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, root + "post/1"));
		// An in-app link creates a fresh web view instead of reusing home, and back later returns
		// to the earlier one.
		assertNotSame(home, a.cwv);
		assertEquals(root + "post/1", shadowOf(a.cwv).getLastLoadedUrl());
		finishLoading(a, root + "post/1");
		assertEquals(2, a.mUrls.size());

		// Back reloads the root page and leaves one entry; back again with one entry finishes the
		// activity.
		a.onBackPressed();
		assertEquals(root, shadowOf(a.cwv).getLastLoadedUrl());
		finishLoading(a, root);
		assertEquals(1, a.mUrls.size());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void backSkipsIgnoredPages() {
		String root = HttpContants.getRootUrl();
		ActivityController<WebViewActivity> c = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra(WebViewActivity.URL, root + "topic/1")).setup();
		for (int turn = 0; turn < 2; turn++) {
			if (turn == 1) {
				// A rotation builds the screen again from its saved state.
				c.recreate();
			}
			WebViewActivity a = c.get();
			finishLoading(a, root + "topic/1");
			// A logout URL and a post are pushed by hand; back from post/2 must skip the logout
			// entry and land on topic/1, leaving one entry, both before and after the recreate.
			a.mUrls.add(root + "user/logout");
			a.mUrls.add(root + "post/2");
			a.onBackPressed();
			assertEquals(root + "topic/1", shadowOf(a.cwv).getLastLoadedUrl());
			finishLoading(a, root + "topic/1");
			assertEquals(1, a.mUrls.size());
		}
	}

	@Test
	@Config(shadows = LoadedWebView.class)
	public void loadedPagesAreCachedAndReusedUnderOneKey() {
		String root = HttpContants.getRootUrl();
		String topicUrl = root + "Topic/1";
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra(WebViewActivity.URL, topicUrl)).setup().get();
		SolvolioWebView topic = a.cwv;
		WebViewClient client = shadowOf(topic).getWebViewClient();
		client.onPageStarted(topic, topicUrl, null);
		// Three sub-resource loads arrive between start and finish, as a real page's images would,
		// and must not split the page's cache entry.
		for (int i = 0; i < 3; i++) {
			client.onLoadResource(topic, topicUrl + "/img" + i + ".png");
		}
		client.onPageFinished(topic, topicUrl);
		idle();

		client.shouldOverrideUrlLoading(topic, root + "post/1");
		finishLoading(a, root + "post/1");
		a.onBackPressed();
		// Back returns the very same topic web view instead of rebuilding it, and the page is
		// refreshed by running the refreshTopicAttention JavaScript rather than by reloading its
		// URL.
		assertSame(topic, a.cwv);
		assertEquals("javascript:refreshTopicAttention()", shadowOf(topic).getLastLoadedUrl());
	}

	/** Opens the url from the current page and lets it fail; returns the failure screen's intent. */
	static Intent fail(WebViewActivity a, String url) {
		// The link is followed first so the failure lands on the newly created web view, and the
		// client is looked up after that for the same reason.
		shadowOf(a.cwv).getWebViewClient().shouldOverrideUrlLoading(a.cwv, url);
		WebViewClient client = shadowOf(a.cwv).getWebViewClient();
		client.onPageStarted(a.cwv, url, null);
		client.onPageFinished(a.cwv, url);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP.
		client.onReceivedError(a.cwv, -2, "host lookup", url);
		// The failure screen is started for a result, so its answer comes back through the
		// activity result.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	static void answer(WebViewActivity a, Intent failed, int button) {
		WebFailedActivity screen = Robolectric.buildActivity(WebFailedActivity.class, failed).setup().get();
		screen.findViewById(button).performClick();
		assertTrue(screen.isFinishing());
		// Hands the failure screen's result intent to the web activity the way the system would
		// deliver it.
		shadowOf(a).receiveResult(failed, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
	}

	@Test
	public void failedPageOpensTheFailureScreenWhichGoesBackOrReloads() {
		String root = HttpContants.getRootUrl();
		String bad = root + "post/99";
		WebViewActivity a = open(root);
		Intent failed = fail(a, bad);
		assertEquals(WebFailedActivity.class.getName(), failed.getComponent().getClassName());
		assertEquals(bad, failed.getStringExtra(WebFailedActivity.URL));
		// Back from the failure screen returns to the root page; reload loads the failed URL again
		// and keeps the activity open.
		answer(a, failed, R.id.buttonBack);
		assertEquals(root, shadowOf(a.cwv).getLastLoadedUrl());
		finishLoading(a, root);

		answer(a, fail(a, bad), R.id.buttonReload);
		assertEquals(bad, shadowOf(a.cwv).getLastLoadedUrl());
		assertFalse(a.isFinishing());
	}

	@Test
	public void failedPageWithAnArchiveShowsTheArchive() throws Exception {
		String root = HttpContants.getRootUrl();
		WebViewActivity a = open(root);
		String url = root + "post/1";
		// The archive's name is the URL's hashCode plus .mht in the external cache dir; an
		// existing file there makes a failed load show the archive instead of starting
		// WebFailedActivity.
		File archive = new File(a.getExternalCacheDir(), url.hashCode() + ".mht");
		archive.getParentFile().mkdirs();
		new FileOutputStream(archive).close();
		shadowOf(a.cwv).getWebViewClient().shouldOverrideUrlLoading(a.cwv, url);
		WebViewClient client = shadowOf(a.cwv).getWebViewClient();
		client.onPageStarted(a.cwv, url, null);
		client.onPageFinished(a.cwv, url);
		client.onReceivedError(a.cwv, -2, "host lookup", url);
		// The archive is loaded as a file URL in place of the failed page.
		assertEquals("file://" + archive.getAbsolutePath(), shadowOf(a.cwv).getLastLoadedUrl());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void shortcutPromptIsAskedUntilAnsweredNo() {
		ActivityController<WebViewActivity> c = Robolectric.buildActivity(WebViewActivity.class).setup();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(c.get().getString(R.string.CreateShortCut), shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Answering no stores CreateShortCut as false in the "SP" preferences, and a later
		// activity reads it and shows no prompt.
		assertFalse(c.get().getSharedPreferences("SP", 0).getBoolean("CreateShortCut", true));

		// Clears the recorded dialog so the null check below only sees dialogs from the second
		// activity.
		ShadowDialog.reset();
		Robolectric.buildActivity(WebViewActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
