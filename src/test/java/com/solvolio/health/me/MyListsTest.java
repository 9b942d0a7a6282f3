/*
 * Runs Robolectric tests over the personal lists: my posts and replies, my questions and answers,
 * followed topics and experts with unfollowing, and paging past ten rows on every list. Each
 * screen is an ActivityGroup whose tabs are child activities named "child1" and "child2", and
 * page() reaches a tab's ListView through the LocalActivityManager. Data comes either from
 * accounts already on the server or from post() calls made before the screen opens. Observer-count
 * checks confirm that destroyed screens stop listening on SimpleVolley.
 */
package com.solvolio.health.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolio.health.AppTest;
import com.solvolio.health.R;
import com.solvolio.health.huati.AskActivity;
import com.solvolio.health.huati.PostDetailActivity;
import com.solvolio.health.net.SimpleVolley;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MyListsTest extends AppTest {

	static ListView page(ActivityGroup group, String child) {
		return (ListView) group.getLocalActivityManager().getActivity(child).findViewById(R.id.listView);
	}

	static String joined(ListView list) {
		// Joins all rows into one string, so a single contains check can search every row at once.
		return rows(list).toString();
	}

	@Test
	public void myPostsAndMyReplies() throws Exception {
		signIn("13800000004", "888888");
		int listening = SimpleVolley.getInstance(app()).countObservers();
		ActivityController<MyPostActivity> c = Robolectric.buildActivity(MyPostActivity.class).setup();
		final MyPostActivity a = c.get();
		final ListView posts = page(a, "child1");
		final ListView replies = page(a, "child2");
		waitFor("both tabs", () -> joined(posts).contains("跑步一个月瘦了五斤") && joined(replies).contains("燕麦加牛奶"));
		// Reply rows carry a reply prefix before the quoted text.
		assertTrue(joined(replies).contains("回复：燕麦加牛奶"));
		assertTrue(!joined(posts).contains("早餐吃什么好"));
		// A pull shows the loading header text at once, then the normal text. The row count stays
		// at 1.
		pull(posts);
		final TextView header = (TextView) posts.findViewById(R.id.tv_listview_header_state);
		assertEquals(a.getString(R.string.xlistview_header_hint_loading), header.getText().toString());
		waitFor("the refresh to end", () -> header.getText().toString().equals(a.getString(R.string.xlistview_header_hint_normal)));
		assertEquals("a pull on a short list loads no more", 1, rows(posts).size());

		Activity child = a.getLocalActivityManager().getActivity("child1");
		// The start is captured on the child activity that owns the list; the first post opens
		// with ID 2.
		posts.getAdapter().getView(posts.getHeaderViewsCount(), null, posts).performClick();
		Intent open = shadowOf(child).getNextStartedActivity();
		assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra(PostDetailActivity.ID, -1));
		c.pause().stop().destroy();
		assertEquals("the closed screen stops listening", listening, SimpleVolley.getInstance(app()).countObservers());
	}

	/** The list shows that many rows, the newest first: the word numbered 12, 11, and so on. */
	static void assertNumbered(ListView list, String word, int count) {
		// Takes each row's text before the first '|'. Row i must end with word + (12 - i): ten
		// rows run 12 down to 3, and twelve rows run 12 down to 1. "打卡12" does not end with "打卡2",
		// so the numbers cannot be confused.
		List<String> shown = rows(list);
		assertEquals(shown.toString(), count, shown.size());
		for (int i = 0; i < count; i++) {
			assertTrue(shown.toString(), shown.get(i).split("\\|")[0].endsWith(word + (12 - i)));
		}
	}

	@Test
	public void moreOnEachOfMyListsContinuesAfterItsLastRow() throws Exception {
		// As user 6, creates 12 posts, 12 questions, one reply to each post and one answer to each
		// question, using the ids returned by the create requests.
		post("/User/login", "phone", "13800000006", "pwd", "666666", "device_id", "test");
		for (int i = 1; i <= 12; i++) {
			String pid = post("post/add?topic_id=1", "content", "打卡" + i, "post_img", "").getString("id");
			String qid = post("question/add?target_id=0&topic_id=1", "title", "提问" + i, "content", "内容").getString("qid");
			post("API/post/reply", "user_id", "6", "posts_id", pid, "reply_id", "0", "parent_reply_id", "0", "content", "回帖" + i);
			post("API/v1/question?act=acreate", "uid", "6", "qid", qid, "cont", "回答" + i);
		}
		signIn("13800000006", "666666");
		ActivityGroup[] screens = { Robolectric.buildActivity(MyPostActivity.class).setup().get(),
				Robolectric.buildActivity(MyQuestionActivity.class).setup().get() };
		// words[s][tab] is the text expected on screen s, tab tab.
		String[][] words = { { "打卡", "回帖" }, { "提问", "回答" } };
		for (int s = 0; s < 2; s++) {
			for (int tab = 0; tab < 2; tab++) {
				// Tab 0 is opened with btn_left and tab 1 with btn_midleft.
				screens[s].findViewById(tab == 0 ? R.id.btn_left : R.id.btn_midleft).performClick();
				final ListView list = page(screens[s], "child" + (tab + 1));
				waitFor("the first page", () -> rows(list).size() == 10);
				assertNumbered(list, words[s][tab], 10);
				// Scrolling to the end loads the second page, the remaining 2 rows, for 12 in all.
				scrollToEnd(list);
				waitFor("the second page", () -> rows(list).size() > 10);
				assertNumbered(list, words[s][tab], 12);
			}
		}
	}

	@Test
	public void myQuestionsAndMyAnswers() throws Exception {
		signIn("13800000003", "654321");
		MyQuestionActivity q = Robolectric.buildActivity(MyQuestionActivity.class).setup().get();
		final ListView asked = page(q, "child1");
		waitFor("my questions", () -> joined(asked).contains("高血压能喝咖啡吗"));

		// The observer baseline is taken after switching users, so the first screen's listeners
		// are counted in it.
		signIn("13800000001", "123456");
		int listening = SimpleVolley.getInstance(app()).countObservers();
		ActivityController<MyQuestionActivity> c = Robolectric.buildActivity(MyQuestionActivity.class).setup();
		q = c.get();
		final ListView answered = page(q, "child2");
		waitFor("my answers", () -> joined(answered).contains("建议十一点前入睡。"));
		assertTrue(joined(answered).contains("少量咖啡一般没有问题"));
		Activity child = q.getLocalActivityManager().getActivity("child2");
		// Tapping the first answer starts AskActivity from the child2 activity.
		answered.getAdapter().getView(answered.getHeaderViewsCount(), null, answered).performClick();
		assertEquals(AskActivity.class.getName(), shadowOf(child).getNextStartedActivity().getComponent().getClassName());
		c.pause().stop().destroy();
		assertEquals("the closed screen stops listening", listening, SimpleVolley.getInstance(app()).countObservers());
	}

	@Test
	public void followsAreListedAndUnfollowedFromTheEditScreen() throws Exception {
		signIn("13800000006", "666666");
		int listening = SimpleVolley.getInstance(app()).countObservers();
		ActivityController<MyAttentionActivity> c = Robolectric.buildActivity(MyAttentionActivity.class).setup();
		final MyAttentionActivity a = c.get();
		final ListView topics = page(a, "child1");
		final ListView experts = page(a, "child2");
		// User 6 follows 3 topics and 2 experts; an expert row joins name and title with '|'.
		waitFor("both lists", () -> rows(topics).size() == 3 && rows(experts).size() == 2);
		assertTrue(rows(experts).get(0).contains("张医生|三甲医院内科"));

		a.findViewById(R.id.textViewRight).performClick();
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		// The edit screen is opened for a result, with type 1.
		assertEquals(1, edit.getIntExtra("type", -1));
		ActivityController<MyAttenEditAct> ec = Robolectric.buildActivity(MyAttenEditAct.class, edit).setup();
		final MyAttenEditAct e = ec.get();
		ListView list = (ListView) e.findViewById(R.id.listview);
		((CheckBox) e.findViewById(R.id.cb_select)).setChecked(true);
		((CheckBox) e.findViewById(R.id.cb_select)).setChecked(false);
		// After select-all is turned on and off, rows are tapped in the order 0, 2, 2, 1. The
		// double tap leaves row 2 unchecked, so rows 0 and 1 are selected.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 1, 1);
		assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox)).isChecked());
		e.findViewById(R.id.textViewRight).performClick();
		// The popup's camera item confirms the unfollow. The screen finishes with result code 100,
		// and the server keeps only topic 3.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
		waitFor("the unfollow", () -> e.isFinishing());
		assertEquals(100, shadowOf(e).getResultCode());
		assertEquals("[3]", server.user(6).getJSONArray("follow_topics").toString());

		// Passing the edit result back refreshes the topics list to the one remaining topic; the
		// experts list keeps its two rows.
		shadowOf(a).receiveResult(edit, 100, shadowOf(e).getResultIntent());
		waitFor("the refreshed topics", () -> rows(topics).size() == 1);
		assertTrue(rows(topics).get(0).contains("睡眠"));
		assertEquals(2, rows(experts).size());
		ec.pause().stop().destroy();
		c.pause().stop().destroy();
		assertEquals("the closed screens stop listening", listening, SimpleVolley.getInstance(app()).countObservers());
	}
}
