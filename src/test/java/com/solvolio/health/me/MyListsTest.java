package com.solvolio.health.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.solvolio.health.AppTest;
import com.solvolio.health.R;
import com.solvolio.health.huati.AskActivity;
import com.solvolio.health.huati.PostDetailActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MyListsTest extends AppTest {

	static ListView page(ActivityGroup group, String child) {
		return (ListView) group.getLocalActivityManager().getActivity(child).findViewById(R.id.listView);
	}

	static String joined(ListView list) {
		return rows(list).toString();
	}

	@Test
	public void myPostsAndMyReplies() throws Exception {
		signIn("13800000004", "888888");
		MyPostActivity a = Robolectric.buildActivity(MyPostActivity.class).setup().get();
		final ListView posts = page(a, "child1");
		final ListView replies = page(a, "child2");
		waitFor("both tabs", () -> joined(posts).contains("跑步一个月瘦了五斤") && joined(replies).contains("燕麦加牛奶"));
		assertTrue(joined(replies).contains("回复：燕麦加牛奶"));
		assertTrue(!joined(posts).contains("早餐吃什么好"));

		Activity child = a.getLocalActivityManager().getActivity("child1");
		posts.getAdapter().getView(posts.getHeaderViewsCount(), null, posts).performClick();
		Intent open = shadowOf(child).getNextStartedActivity();
		assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra(PostDetailActivity.ID, -1));
	}

	@Test
	public void myQuestionsAndMyAnswers() throws Exception {
		signIn("13800000003", "654321");
		MyQuestionActivity q = Robolectric.buildActivity(MyQuestionActivity.class).setup().get();
		final ListView asked = page(q, "child1");
		waitFor("my questions", () -> joined(asked).contains("高血压能喝咖啡吗"));

		signIn("13800000001", "123456");
		q = Robolectric.buildActivity(MyQuestionActivity.class).setup().get();
		final ListView answered = page(q, "child2");
		waitFor("my answers", () -> joined(answered).contains("建议十一点前入睡。"));
		assertTrue(joined(answered).contains("少量咖啡一般没有问题"));
		Activity child = q.getLocalActivityManager().getActivity("child2");
		answered.getAdapter().getView(answered.getHeaderViewsCount(), null, answered).performClick();
		assertEquals(AskActivity.class.getName(), shadowOf(child).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void followsAreListedAndUnfollowedFromTheEditScreen() throws Exception {
		signIn("13800000006", "666666");
		final MyAttentionActivity a = Robolectric.buildActivity(MyAttentionActivity.class).setup().get();
		final ListView topics = page(a, "child1");
		final ListView experts = page(a, "child2");
		waitFor("both lists", () -> rows(topics).size() == 3 && rows(experts).size() == 2);
		assertTrue(rows(experts).get(0).contains("张医生|三甲医院内科"));

		a.findViewById(R.id.textViewRight).performClick();
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(1, edit.getIntExtra("type", -1));
		ActivityController<MyAttenEditAct> ec = Robolectric.buildActivity(MyAttenEditAct.class, edit).setup();
		final MyAttenEditAct e = ec.get();
		ListView list = (ListView) e.findViewById(R.id.listview);
		((CheckBox) e.findViewById(R.id.cb_select)).setChecked(true);
		((CheckBox) e.findViewById(R.id.cb_select)).setChecked(false);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 1, 1);
		assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox)).isChecked());
		e.findViewById(R.id.textViewRight).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
		waitFor("the unfollow", () -> e.isFinishing());
		assertEquals(100, shadowOf(e).getResultCode());
		assertEquals("[3]", server.user(6).getJSONArray("follow_topics").toString());

		shadowOf(a).receiveResult(edit, 100, shadowOf(e).getResultIntent());
		waitFor("the refreshed topics", () -> rows(topics).size() == 1);
		assertTrue(rows(topics).get(0).contains("睡眠"));
		assertEquals(2, rows(experts).size());
	}
}
