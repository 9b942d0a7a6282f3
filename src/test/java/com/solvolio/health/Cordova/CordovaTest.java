/*
 * Checks two Cordova paths against the test server. CordovaUtil.getRequest returns the response
 * body for a known path and an empty string for an unknown one. A tag picked from TagLayout's
 * popup starts CordovaActivity with the topic URL, and that activity then loads the URL into its
 * web view.
 */
package com.solvolio.health.Cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.solvolio.health.AppTest;
import com.solvolio.health.Doc.Tag;
import com.solvolio.health.Doc.Topic;
import com.solvolio.health.R;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.widget.TagLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CordovaTest extends AppTest {

	@Test
	public void getRequestHandsThePageTheServersBodyOrNothing() {
		CordovaUtil util = new CordovaUtil();
		// The topic list reply must contain a known topic name, which shows that the body came
		// back unchanged.
		assertTrue(util.getRequest("API/topic/list").contains("\"name\":\"养生\""));
		assertEquals("", util.getRequest("API/no/such/list"));
	}

	@Test
	public void tagTapOpensTheTopicPage() throws Exception {
		Activity host = Robolectric.setupActivity(Activity.class);
		TagLayout tags = new TagLayout(host);
		host.setContentView(tags);
		tags.setTag(Topic.fromJson(new JSONObject("{\"id\":2,\"name\":\"减肥\"}")),
				Tag.fromJson(new JSONArray("[{\"tag_id\":5,\"tag_name\":\"运动\"}]")));
		tags.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup menu = (ViewGroup) popup.getContentView().findViewById(R.id.viewGroupMenu);
		// With one tag supplied the menu holds two entries, and the first is expected to open the
		// topic page.
		assertEquals(2, menu.getChildCount());
		menu.getChildAt(0).performClick();

		Intent it = shadowOf(host).getNextStartedActivity();
		assertEquals(CordovaActivity.class.getName(), it.getComponent().getClassName());
		// Topic id 2 from the JSON above must come back as the topic_id query parameter.
		String url = HttpContants.URL_TOPIC + "?topic_id=2";
		assertEquals(url, it.getStringExtra(CordovaActivity.URL));

		// Building the activity from the captured intent checks the receiving side: the same URL
		// must reach the tutorialView web view.
		CordovaActivity page = Robolectric.buildActivity(CordovaActivity.class, it).setup().get();
		assertEquals(url, shadowOf((android.webkit.WebView) page.findViewById(R.id.tutorialView)).getLastLoadedUrl());
	}
}
