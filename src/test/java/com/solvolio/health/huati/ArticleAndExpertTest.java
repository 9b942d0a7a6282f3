/*
 * Robolectric tests cover reading an article with its comments, commenting on it, and an expert's
 * profile with its list, more-questions screen and question form. Each screen is built with an
 * "ID" extra, and the test waits through waitFor for content fetched from the server before
 * asserting. Replies are completed with send from PostDetailActivityTest, which fills in the
 * ReplyActivity and returns its result. Two tests build two profiles one after the other and check
 * that the first keeps its own expert after the second one's response arrives. One of them first
 * destroys the first profile.
 */
package com.solvolio.health.huati;

import static com.solvolio.health.huati.PostDetailActivityTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solvolio.health.AppTest;
import com.solvolio.health.R;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.views.MyWebView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class ArticleAndExpertTest extends AppTest {

	/**
	 * Waits until the web view exists and has had HTML loaded through loadDataWithBaseURL.
	 */
	static ArticleDetailActivity open(int id) throws Exception {
		final ArticleDetailActivity a = Robolectric.buildActivity(ArticleDetailActivity.class,
				new Intent().putExtra("ID", id)).setup().get();
		waitFor("the article", () -> a.findViewById(R.id.webview) != null
				&& shadowOf((MyWebView) a.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
		return a;
	}

	@Test
	public void readsAnArticleWithItsCommentsAndOpensTheExpert() throws Exception {
		ArticleDetailActivity a = open(1);
		ShadowWebView.LoadDataWithBaseURL body = shadowOf((MyWebView) a.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
		// The body is loaded against the server root, so relative links in the HTML resolve there.
		assertEquals(HttpContants.getRootUrl(), body.baseUrl);
		assertTrue(body.data.contains("早睡早起"));
		assertTrue(shown(a.getWindow().getDecorView()).contains("秋季养生指南"));
		waitFor("the comments", () -> rows(a.listView).size() == 3);
		assertTrue(rows(a.listView).get(1).contains("谢谢支持。"));

		// Tapping the author block opens the expert of article 1, whose id is 1.
		a.findViewById(R.id.vgUserInfo).performClick();
		Intent expert = shadowOf(a).getNextStartedActivity();
		assertEquals(ExpertsDetailActivity.class.getName(), expert.getComponent().getClassName());
		assertEquals(1, expert.getIntExtra("ID", -1));
	}

	@Test
	public void commentsOnAnArticle() throws Exception {
		app().setUid("4");
		final ArticleDetailActivity a = open(2);
		// The comment button starts ReplyActivity with type 106, and the sent comment becomes row
		// 0.
		a.findViewById(R.id.textViewRight).performClick();
		Intent reply = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(106, reply.getIntExtra(ReplyActivity.TYPE, -1));
		shadowOf(a).receiveResult(reply, Activity.RESULT_OK, send(reply, "受益匪浅"));
		assertTrue(rows(a.listView).get(0).contains("受益匪浅"));
	}

	@Test
	public void expertProfileListsWorkAndOpensMoreAndAsking() throws Exception {
		final ExpertsDetailActivity e = Robolectric.buildActivity(ExpertsDetailActivity.class,
				new Intent().putExtra("ID", 1)).setup().get();
		waitFor("the profile", () -> shown(e.getWindow().getDecorView()).contains("三甲医院内科"));
		assertTrue(shown(e.getWindow().getDecorView()).contains("张医生"));
		ListView list = (ListView) e.findViewById(R.id.listView);
		List<String> rows = rows(list);
		// A second profile is built while the first is alive; the first must keep both its header
		// text and its list rows.
		final ExpertsDetailActivity above = Robolectric.buildActivity(ExpertsDetailActivity.class,
				new Intent().putExtra("ID", 2)).setup().get();
		waitFor("the profile above", () -> shown(above.getWindow().getDecorView()).contains("专注减重与膳食搭配"));
		assertTrue("each profile keeps its own expert", shown(e.getWindow().getDecorView()).contains("三甲医院内科"));
		assertEquals(rows, rows(list));
		assertTrue(rows.toString(), rows.get(1).contains("睡个好觉的五个习惯"));
		// Clicks every more_ask view in the non-header rows; only the next started intent is
		// checked, with type 2.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View more = list.getAdapter().getView(i, null, list).findViewById(R.id.more_ask);
			if (more != null) {
				more.performClick();
			}
		}
		Intent more = shadowOf(e).getNextStartedActivity();
		assertEquals(2, more.getIntExtra("type", -1));
		// The observer count is taken before the more-questions screen opens; destroying it must
		// bring the count back to this value.
		int listening = SimpleVolley.getInstance(app()).countObservers();
		ActivityController<ExpertsMoreActivity> mc = Robolectric.buildActivity(ExpertsMoreActivity.class, more).setup();
		final ExpertsMoreActivity m = mc.get();
		final ListView questions = (ListView) m.findViewById(R.id.listView);
		waitFor("the questions", () -> rows(questions).size() == 2);
		// Scrolling to the end, sleeping and idling must leave exactly 2 rows, so reaching the end
		// adds nothing here.
		scrollToEnd(questions);
		Thread.sleep(500);
		idle();
		assertEquals(2, rows(questions).size());
		mc.pause().stop().destroy();
		assertEquals("the closed list stops listening", listening, SimpleVolley.getInstance(app()).countObservers());

		signIn("13800000003", "654321");
		// consultation is called directly with a null view after signing in; the question sent
		// from the form must then be found by a search request.
		e.consultation(null);
		Intent ask = shadowOf(e).getNextStartedActivity();
		assertEquals(1, ask.getIntExtra("type", -1));
		final ConsultationActivity c = Robolectric.buildActivity(ConsultationActivity.class, ask).setup().get();
		assertTrue(shown(c.getWindow().getDecorView()).contains("向张医生提问"));
		((EditText) c.findViewById(R.id.edit_text_title)).setText("颈椎痛怎么办");
		((EditText) c.findViewById(R.id.edit_text_content)).setText("久坐以后颈椎很痛");
		c.findViewById(R.id.textViewRight).performClick();
		waitFor("the question", () -> new com.solvolio.health.Cordova.CordovaUtil()
				.getRequest("API/search/question?keyword=颈椎&offset=0").contains("颈椎痛怎么办"));
	}

	@Test
	public void aClosedProfileIsNotRewrittenByAnotherExpertsReply() throws Exception {
		ActivityController<ExpertsDetailActivity> first = Robolectric.buildActivity(ExpertsDetailActivity.class,
				new Intent().putExtra("ID", 1)).setup();
		final ExpertsDetailActivity e1 = first.get();
		waitFor("the first profile", () -> shown(e1.getWindow().getDecorView()).contains("三甲医院内科"));
		// The first profile is destroyed before the second loads, and its text must stay
		// unchanged.
		first.pause().stop().destroy();
		final ExpertsDetailActivity e2 = Robolectric.buildActivity(ExpertsDetailActivity.class,
				new Intent().putExtra("ID", 2)).setup().get();
		waitFor("the second profile", () -> shown(e2.getWindow().getDecorView()).contains("专注减重"));
		assertTrue(shown(e1.getWindow().getDecorView()).contains("三甲医院内科"));
	}
}
