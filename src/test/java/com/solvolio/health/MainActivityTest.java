package com.solvolio.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.solvolio.health.huati.ArticleDetailActivity;
import com.solvolio.health.huati.AskActivity;
import com.solvolio.health.huati.NewTopicChooseActivity;
import com.solvolio.health.huati.PostDetailActivity;
import com.solvolio.health.huati.SearchActivity;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.widget.BottomView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {
	private static final int[] TABS = { R.id.buttonJingxuan, R.id.buttonShangcheng, R.id.buttonHuati, R.id.buttonWo };

	/**
	 * Fails unless the given tab is selected and every other tab in TABS is not, read from each
	 * BottomView's selected flag, so exactly one tab may be active.
	 */
	private static void assertActive(MainActivity a, int activeTab) {
		for (int id : TABS) {
			assertEquals(id == activeTab, ((BottomView) a.findViewById(id)).isSelected());
		}
	}

	private static void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
		// Fragment transactions and other work posted by the click run on the main looper, so
		// idling makes them finish before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsWithFourTabsAndHomePage() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof HealthApplication);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		for (int id : TABS) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertActive(activity, R.id.buttonJingxuan);
		assertEquals(HttpContants.URL_HOME, shadowOf(activity.cwv).getLastLoadedUrl());
	}

	@Test
	public void tabsSwitchAndFragmentsAreMadeOnce() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		click(a, R.id.buttonHuati);
		assertActive(a, R.id.buttonHuati);
		assertEquals(HttpContants.URL_ESSENCE, shadowOf(a.cwv).getLastLoadedUrl());
		// On a web tab the fragment container is GONE and only cwv shows.
		assertEquals(View.GONE, a.mContainer.getVisibility());

		click(a, R.id.buttonShangcheng);
		assertActive(a, R.id.buttonShangcheng);
		assertEquals(View.GONE, a.cwv.getVisibility());
		assertEquals(View.VISIBLE, a.mContainer.getVisibility());
		assertTrue(a.mShangchengFragment.isVisible());

		click(a, R.id.buttonWo);
		assertTrue(a.mMeFragment.isVisible());
		assertTrue(a.mShangchengFragment.isHidden());

		Object shop = a.mShangchengFragment;
		click(a, R.id.buttonShangcheng);
		assertSame(shop, a.mShangchengFragment);
		assertFalse(a.mShangchengFragment.isHidden());
		assertTrue(a.mMeFragment.isHidden());
		// After going to shop, then me, then shop again, only two fragments exist, so returning to
		// a tab reuses its fragment instead of adding another.
		assertEquals(2, a.getFragmentManager().getFragments().size());

		click(a, R.id.buttonJingxuan);
		assertEquals(HttpContants.URL_HOME, shadowOf(a.cwv).getLastLoadedUrl());
		// Going back to the home tab hides the shop fragment rather than removing it.
		assertTrue(a.mShangchengFragment.isHidden());
	}

	@Test
	public void recreatedScreenWorksAndFindsItsFragments() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		click(c.get(), R.id.buttonShangcheng);
		click(c.get(), R.id.buttonWo);
		// recreate() destroys the activity and rebuilds it from saved state. The fragment manager
		// brings both fragments back, and the new activity must pick them up rather than add
		// copies, which the count of two after another click confirms. Tab selection starts again
		// at home.
		c.recreate();
		MainActivity a = c.get();
		assertNotNull(a.mMeFragment);
		assertNotNull(a.mShangchengFragment);
		assertActive(a, R.id.buttonJingxuan);
		click(a, R.id.buttonWo);
		assertTrue(a.mMeFragment.isVisible());
		assertEquals(2, a.getFragmentManager().getFragments().size());
	}

	@Test
	public void linksFromTheLocalPagesAreRouted() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		WebViewClient client = shadowOf(a.cwv).getWebViewClient();
		String page = "file:///android_asset/www/";

		// Each local link returns true, meaning it was handled, and starts an activity whose id
		// extra is the number in the path: post/3 gives 3.
		assertTrue(client.shouldOverrideUrlLoading(a.cwv, page + "post/3"));
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(PostDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(3, it.getIntExtra(PostDetailActivity.ID, -1));

		assertTrue(client.shouldOverrideUrlLoading(a.cwv, page + "question/5"));
		it = shadowOf(a).getNextStartedActivity();
		assertEquals(AskActivity.class.getName(), it.getComponent().getClassName());
		// The question and article screens read the id under the literal key "ID".
		assertEquals(5, it.getIntExtra("ID", -1));

		assertTrue(client.shouldOverrideUrlLoading(a.cwv, page + "article/7"));
		it = shadowOf(a).getNextStartedActivity();
		assertEquals(ArticleDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(7, it.getIntExtra("ID", -1));

		assertTrue(client.shouldOverrideUrlLoading(a.cwv, page + "choose?topic_id=2"));
		it = shadowOf(a).getNextStartedActivity();
		assertEquals(NewTopicChooseActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(2, it.getIntExtra(NewTopicChooseActivity.ID, -1));

		assertTrue(client.shouldOverrideUrlLoading(a.cwv, page + "search"));
		assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// A topic link stays inside the web view: it loads URL_TOPIC with the same query and
		// selects the topic tab.
		assertTrue(client.shouldOverrideUrlLoading(a.cwv, page + "topic?topic_id=4"));
		assertEquals(HttpContants.URL_TOPIC + "?topic_id=4", shadowOf(a.cwv).getLastLoadedUrl());
		assertActive(a, R.id.buttonHuati);

		// A link outside the local pages is consumed, but no activity starts and nothing loads, so
		// the topic URL stays the last one loaded.
		assertTrue(client.shouldOverrideUrlLoading(a.cwv, "http://elsewhere.example/page"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(HttpContants.URL_TOPIC + "?topic_id=4", shadowOf(a.cwv).getLastLoadedUrl());
	}
}
