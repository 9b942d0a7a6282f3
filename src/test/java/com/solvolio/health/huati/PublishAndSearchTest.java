/*
 * Runs Robolectric tests over the topic screens: choosing between a new post and a new question,
 * searching before asking, asking in a chosen topic, posting with a picture, the four-kind search
 * with highlighting, and loading results page by page on scroll. Each test drives activities by
 * hand and waits for the asynchronous network result. It then checks the outcome both on screen
 * and by querying the server through search and CordovaUtil requests. Several tests record
 * SimpleVolley's observer count before a screen opens and compare it after the screen is
 * destroyed, so each screen must drop its listeners on teardown.
 */
package com.solvolio.health.huati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolio.health.AppTest;
import com.solvolio.health.Cordova.CordovaUtil;
import com.solvolio.health.R;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.Bimp;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PublishAndSearchTest extends AppTest {

	/**
	 * Requests the first 50 results, from offset 0, for the given kind and keyword, and returns
	 * the array under "datas". The "posts" kind is read from the key "post" and any other kind
	 * from a key equal to the kind, so search("question", k) reads datas.question.
	 */
	static JSONArray search(String kind, String keyword) throws Exception {
		return new JSONObject(new CordovaUtil().getRequest("API/search/" + kind + "?keyword=" + keyword + "&offset=0&limit=50"))
				.getJSONObject("datas").getJSONArray(kind.equals("posts") ? "post" : kind);
	}

	@Test
	public void chooserOpensPostOrQuestionForTheTopic() throws Exception {
		// Topic id 3 goes in as the chooser's ID extra, and the next assertions check that it is
		// passed on as TOPIC_ID.
		NewTopicChooseActivity c = Robolectric.buildActivity(NewTopicChooseActivity.class,
				new Intent().putExtra(NewTopicChooseActivity.ID, 3)).setup().get();
		c.findViewById(R.id.buttonNewPost).performClick();
		Intent post = shadowOf(c).getNextStartedActivity();
		assertEquals(ReleasePostActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(3, post.getIntExtra(ReleasePostActivity.TOPIC_ID, -1));
		// The chooser finishes itself once the post screen is started.
		assertTrue(c.isFinishing());

		// A fresh chooser is built because the first one is already finishing.
		c = Robolectric.buildActivity(NewTopicChooseActivity.class, new Intent().putExtra(NewTopicChooseActivity.ID, 3)).setup().get();
		c.findViewById(R.id.buttonNewQuestion).performClick();
		assertEquals(AskSearchActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchQuestionsBeforeAskingThenAskInAChosenTopic() throws Exception {
		// This baseline is compared after the search screen is destroyed.
		int listening = SimpleVolley.getInstance(app()).countObservers();
		ActivityController<AskSearchActivity> sc = Robolectric.buildActivity(AskSearchActivity.class).setup();
		final AskSearchActivity s = sc.get();
		((EditText) s.findViewById(R.id.edittext)).setText("咖啡");
		// search is called directly with a null view instead of tapping a button.
		s.search(null);
		final ListView list = (ListView) s.findViewById(R.id.listView);
		waitFor("the questions", () -> rows(list).size() == 1);
		assertTrue(rows(list).get(0).contains("高血压能喝咖啡吗"));
		((EditText) s.findViewById(R.id.edittext)).setText("没有这个词");
		s.search(null);
		// A keyword with no match must show the no-data text, drop the earlier result and reveal
		// the add-question entry.
		waitFor("nothing found", () -> shown(s.getWindow().getDecorView()).contains(s.getString(R.string.search_no_data)));
		assertTrue(!shown(s.getWindow().getDecorView()).contains("高血压能喝咖啡吗"));
		assertTrue(s.findViewById(R.id.addask).isShown());
		s.findViewById(R.id.addask).performClick();
		Intent ask = shadowOf(s).getNextStartedActivity();
		// The add-question intent carries type 2 and is then used as-is to open
		// ConsultationActivity.
		assertEquals(2, ask.getIntExtra("type", -1));
		sc.pause().stop().destroy();
		assertEquals("the closed search stops listening", listening, SimpleVolley.getInstance(app()).countObservers());

		// Asking a question needs a signed-in user, so sign-in happens only after the anonymous
		// search part.
		signIn("13800000004", "888888");
		ConsultationActivity c = Robolectric.buildActivity(ConsultationActivity.class, ask).setup().get();
		// chooseTab starts TabActivity for a result. Robolectric does not run that activity, so
		// the test builds it from the captured intent and hands its result back by hand.
		c.chooseTab(null);
		Intent tabs = shadowOf(c).getNextStartedActivityForResult().intent;
		final TabActivity t = Robolectric.buildActivity(TabActivity.class, tabs).setup().get();
		final ListView topics = (ListView) t.findViewById(R.id.listView);
		waitFor("the topics", () -> rows(topics).size() == 3);
		// Position 1 is the second topic; it comes back as the string extras tab_id "2" and
		// tab_name.
		topics.performItemClick(null, 1, 1);
		Intent chosen = shadowOf(t).getResultIntent();
		assertEquals("2", chosen.getStringExtra("tab_id"));
		assertEquals("减肥", chosen.getStringExtra("tab_name"));
		// Delivering the result makes the consultation screen show the chosen topic's name.
		shadowOf(c).receiveResult(tabs, Activity.RESULT_OK, chosen);
		assertEquals("减肥", ((TextView) c.findViewById(R.id.tab)).getText().toString());

		((EditText) c.findViewById(R.id.edit_text_title)).setText("晚饭不吃能瘦吗");
		((EditText) c.findViewById(R.id.edit_text_content)).setText("想知道效果");
		// textViewRight submits the question. Success is then checked on the server: a search for
		// part of the title finds exactly one question, and reading it by qid shows the chosen
		// topic.
		c.findViewById(R.id.textViewRight).performClick();
		waitFor("the question", () -> search("question", "晚饭不吃").length() == 1);
		int qid = search("question", "晚饭不吃").getJSONObject(0).getInt("qid");
		JSONObject read = new JSONObject(new CordovaUtil().getRequest("API/v1/question?act=read&qid=" + qid));
		assertEquals("减肥", read.getJSONObject("datas").getJSONObject("topic").getString("name"));
	}

	@Test
	public void publishesAPostWithAPictureInItsTopic() throws Exception {
		signIn("13800000003", "654321");
		ActivityController<ReleasePostActivity> rc = Robolectric.buildActivity(ReleasePostActivity.class,
				new Intent().putExtra(ReleasePostActivity.TOPIC_ID, 3)).setup();
		final ReleasePostActivity r = rc.get();
		// A real 60x40 PNG in the cache directory serves as the picked image.
		File picture = new File(r.getCacheDir(), "post.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// onPhotoClick starts a GET_CONTENT picker for a result, and the file's Uri is returned to
		// it as the result data.
		r.onPhotoClick();
		Intent pick = shadowOf(r).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(r).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Bimp.tempSelectBitmap is static; one entry means the picked picture was accepted.
		waitFor("the picture in the grid", () -> Bimp.tempSelectBitmap.size() == 1);
		// A fixed 1.5-second sleep, followed by idle(), gives pending work time to run before the
		// post is submitted.
		Thread.sleep(1500);
		idle();

		((EditText) r.findViewById(R.id.edit_text_content)).setText("今天的晨跑");
		r.findViewById(R.id.textViewRight).performClick();
		// The "posts" kind is read from the key "post" by search.
		waitFor("the post", () -> search("posts", "晨跑").length() == 1);
		int pid = search("posts", "晨跑").getJSONObject(0).getInt("pid");
		JSONObject post = new JSONObject(new CordovaUtil().getRequest("API/post/getDetails?id=" + pid)).getJSONObject("datas");
		assertEquals(3, post.getJSONObject("topic").getInt("id"));
		assertEquals(1, post.getJSONArray("images").length());
		// The uploaded image's stored location is expected to begin with "upload/".
		assertTrue(post.getJSONArray("images").getJSONObject(0).getString("location").startsWith("upload/"));

		// Destroying the screen must empty the static picture list, so a later test starts with no
		// picture selected.
		rc.pause().stop().destroy();
		assertEquals(0, Bimp.tempSelectBitmap.size());
	}

	@Test
	public void searchesAllFourKindsAndHighlightsTheMatch() throws Exception {
		int listening = SimpleVolley.getInstance(app()).countObservers();
		ActivityController<SearchActivity> sc = Robolectric.buildActivity(SearchActivity.class).setup();
		final SearchActivity s = sc.get();
		((EditText) s.findViewById(R.id.edittext)).setText("睡");
		s.search(null);
		// SearchActivity hosts four child activities, reached through its LocalActivityManager by
		// TAG[i]; each child has its own listView.
		final ListView[] pages = new ListView[4];
		for (int i = 0; i < 4; i++) {
			pages[i] = (ListView) s.getLocalActivityManager().getActivity(s.TAG[i]).findViewById(R.id.listView);
		}
		// The keyword yields 2, 1 and 1 rows on the first three pages. The fourth page is checked
		// to be empty only after the other three have loaded.
		waitFor("the four pages", () -> rows(pages[0]).size() == 2 && rows(pages[1]).size() == 1
				&& rows(pages[2]).size() == 1);
		assertEquals(0, rows(pages[3]).size());
		assertTrue(rows(pages[1]).get(0).contains("总是失眠怎么办"));
		// Asking the adapter for position getHeaderViewsCount() returns the first data row, past
		// any header views.
		View row = pages[2].getAdapter().getView(pages[2].getHeaderViewsCount(), null, pages[2]);
		Spanned title = (Spanned) ((TextView) row.findViewById(R.id.tv_1)).getText();
		// Exactly one ForegroundColorSpan must start where the keyword sits in the title; this
		// span is the highlight.
		Object[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals("晚上几点睡最好".indexOf("睡"), title.getSpanStart(spans[0]));
		row.performClick();
		// The start is captured on the questions child activity, not on the host, and it opens
		// AskActivity with ID 2.
		Intent open = shadowOf(s.getLocalActivityManager().getActivity(s.TAG[2])).getNextStartedActivity();
		assertEquals(AskActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("ID", -1));

		((EditText) s.findViewById(R.id.edittext)).setText("咖啡");
		s.search(null);
		// The wait requires the new keyword in the row, so results left from the previous keyword
		// cannot satisfy it.
		waitFor("the new keyword's results", () -> rows(pages[2]).size() == 1 && rows(pages[2]).get(0).contains("咖啡"));
		assertTrue(rows(pages[2]).get(0).contains("高血压能喝咖啡吗"));
		sc.pause().stop().destroy();
		assertEquals("the closed pages stop listening", listening, SimpleVolley.getInstance(app()).countObservers());
	}

	@Test
	public void scrollingToTheEndOfResultsLoadsEachNextPage() throws Exception {
		// Logs in with a raw request and adds 21 questions sharing one title prefix, so the
		// results fill three pages: 10, 10 and 1.
		post("/User/login", "phone", "13800000002", "pwd", "abcdef", "device_id", "test");
		for (int i = 1; i <= 21; i++) {
			post("question/add?target_id=0&topic_id=1", "title", "喝水问题" + i, "content", "内容");
		}
		final SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) s.findViewById(R.id.edittext)).setText("喝水问题");
		s.search(null);
		// btn_midright switches to the questions page, TAG[2].
		s.findViewById(R.id.btn_midright).performClick();
		final ListView questions = (ListView) s.getLocalActivityManager().getActivity(s.TAG[2]).findViewById(R.id.listView);
		waitFor("the first page", () -> rows(questions).size() == 10);
		// Each scroll to the end loads one more page: 10 rows become 20, then 21.
		for (final int count : new int[] { 20, 21 }) {
			scrollToEnd(questions);
			waitFor(count + " results", () -> rows(questions).size() == count);
		}
		// Row index 20 is the 21st row and must be the question numbered 21.
		assertTrue(rows(questions).get(20).startsWith("喝水问题21"));
		final View progress = s.getLocalActivityManager().getActivity(s.TAG[2]).findViewById(R.id.progress);
		// Scrolling past the last page fetches an empty page. The progress view must then be
		// hidden, the list must stay visible and the count must stay at 21.
		scrollToEnd(questions);
		waitFor("the empty page after the last", () -> progress.getVisibility() == View.GONE);
		// Idling the main looper runs any posted UI work before visibility is checked.
		shadowOf(getMainLooper()).idle();
		assertEquals(View.VISIBLE, questions.getVisibility());
		assertEquals(21, rows(questions).size());
	}
}
