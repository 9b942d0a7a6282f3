/*
 * Robolectric tests cover the post page: reading a post with its pictures and comments, commenting
 * while logged out, replying under a comment, paging, and failures. send, open and
 * postWithComments are static so the other test classes can reuse them. Loading is observed
 * through waitFor on the list or the title. One test holds back the AsyncTasks to see the page
 * before anything has loaded. Another points HttpContants at a local NanoHTTPD server that fails
 * only the comment requests. Tests that change the root URL put it back in finally.
 */
package com.solvolio.health.huati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvolio.health.AppTest;
import com.solvolio.health.R;
import com.solvolio.health.me.LoginActivity;
import com.solvolio.health.net.HttpContants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class PostDetailActivityTest extends AppTest {

	static PostDetailActivity open(int id) throws Exception {
		final PostDetailActivity a = Robolectric.buildActivity(PostDetailActivity.class,
				new Intent().putExtra(PostDetailActivity.ID, id)).setup().get();
		waitFor("the post", () -> rows(a.listView).size() > 0);
		return a;
	}

	/**
	 * Returns "" when the view is missing, so comparisons fail on text rather than with a
	 * NullPointerException.
	 */
	static String text(Activity a, int id) {
		TextView v = (TextView) a.findViewById(id);
		return v == null ? "" : v.getText().toString();
	}

	/** Writes and sends a reply on the ReplyActivity the intent starts; returns its result. */
	static Intent send(Intent replyIntent, String content) throws Exception {
		final ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, replyIntent).setup().get();
		((EditText) reply.findViewById(R.id.edit_text)).setText(content);
		reply.findViewById(R.id.textViewRight).performClick();
		// Sending is asynchronous, so the test waits for the screen to finish before reading
		// RESULT_OK and the result intent.
		waitFor("the reply to be sent", () -> reply.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
		return shadowOf(reply).getResultIntent();
	}

	@Test
	public void readsAPostWithPicturesAndComments() throws Exception {
		PostDetailActivity a = open(1);
		assertEquals("早餐吃什么好", text(a, R.id.postdetail_title));
		assertEquals("3", text(a, R.id.post_comment_num));
		List<String> rows = rows(a.listView);
		assertTrue(rows.get(0), rows.get(0).contains("全麦面包配水果也不错。"));
		assertTrue(rows.get(1), rows.get(1).contains("燕麦加牛奶，简单又快。"));
		assertTrue(rows.get(2), rows.get(2).contains("再加一个鸡蛋更好。"));
		// Walks up from the separator while each view is visible. The walk stops early only if the
		// separator or some ancestor below the row root is hidden.
		View single = a.listView.getAdapter().getView(a.listView.getHeaderViewsCount(), null, a.listView);
		View hidden = single.findViewById(R.id.viewSubSep);
		while (hidden != single && hidden.getVisibility() == View.VISIBLE) {
			hidden = (View) hidden.getParent();
		}
		assertTrue("a single comment shows no separator", hidden != single);

		// The second picture opens the gallery at position 2 of 2.
		a.findViewById(R.id.iv_two).performClick();
		Intent gallery = started(a);
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
		assertEquals("2", ((TextView) g.findViewById(R.id.tv_num)).getText().toString());
		assertEquals("2", ((TextView) g.findViewById(R.id.tv_totalnum)).getText().toString());
	}

	@Test
	public void loggedOutCommentGoesThroughLoginThenAppearsOnTop() throws Exception {
		final List<Runnable> fetching = new ArrayList<Runnable>();
		// While overridden, AsyncTasks are collected instead of run, so the post never loads and
		// the comment button starts nothing.
		ShadowPausedAsyncTask.overrideExecutor(fetching::add);
		ActivityController<PostDetailActivity> c = Robolectric.buildActivity(PostDetailActivity.class,
				new Intent().putExtra(PostDetailActivity.ID, 3)).setup();
		final PostDetailActivity first = c.get();
		first.findViewById(R.id.textViewRight).performClick();
		assertNull("no reply before the post has loaded", shadowOf(first).getNextStartedActivityForResult());
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The default executor is restored and the held tasks are run, letting the post load.
		fetching.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		waitFor("the post", () -> "总是失眠怎么办".equals(text(first, R.id.postdetail_title)));
		first.findViewById(R.id.textViewRight).performClick();
		Intent login = shadowOf(first).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The screen is built again (a rotation) while the login is open.
		c.recreate();
		final PostDetailActivity a = c.get();
		waitFor("the post again", () -> "总是失眠怎么办".equals(text(a, R.id.postdetail_title)));
		app().setUid("3");
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, new Intent());
		Intent reply = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(101, reply.getIntExtra(ReplyActivity.TYPE, -1));

		shadowOf(a).receiveResult(reply, Activity.RESULT_OK, send(reply, "我也每天跑"));
		assertTrue(rows(a.listView).get(0).contains("我也每天跑"));
		assertEquals("the list shows the rows", a.listView.getAdapter().getCount(), a.listView.getCount());
		assertEquals("1", text(a, R.id.post_comment_num));
	}

	@Test
	public void aFailedCommentPageStillTakesANewCommentAndIsFetchedAgain() throws Exception {
		// The post starts with no comments. The server counts each getReplies request and answers
		// code 50000 to it, while forwarding other requests to the real root with their query
		// string.
		final int pid = postWithComments(0);
		final String root = HttpContants.getRootUrl();
		final int[] pages = new int[1];
		// Passes each request on to the stand-in server, except that each comment page fails.
		NanoHTTPD failing = new NanoHTTPD("127.0.0.1", 0) {
			@Override
			public Response serve(IHTTPSession session) {
				if (session.getUri().contains("getReplies")) {
					pages[0]++;
					return newFixedLengthResponse("{\"code\":50000}");
				}
				try {
					// Leading slashes are stripped because the root already ends with "/".
					InputStream in = new URL(root + session.getUri().replaceAll("^/+", "") + "?"
							+ session.getQueryParameterString()).openStream();
					String body = new String(in.readAllBytes(), "UTF-8");
					in.close();
					return newFixedLengthResponse(body);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		failing.start();
		// Port 0 lets the server pick a free port, which is read back here.
		HttpContants.setRootUrl("http://127.0.0.1:" + failing.getListeningPort() + "/");
		try {
			final PostDetailActivity a = Robolectric.buildActivity(PostDetailActivity.class,
					new Intent().putExtra(PostDetailActivity.ID, pid)).setup().get();
			waitFor("the post", () -> "分页".equals(text(a, R.id.postdetail_content)));
			// A second screen for the same post asks for the comments again, bringing pages to 2.
			Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra(PostDetailActivity.ID, pid)).setup();
			waitFor("the comments asked for again", () -> pages[0] == 2);
			// The root is restored before sending, so the new comment goes through and appears
			// even though the comment page failed.
			HttpContants.setRootUrl(root);
			app().setUid("3");
			a.findViewById(R.id.textViewRight).performClick();
			Intent reply = shadowOf(a).getNextStartedActivityForResult().intent;
			shadowOf(a).receiveResult(reply, Activity.RESULT_OK, send(reply, "早点睡"));
			assertTrue(rows(a.listView).get(0).contains("早点睡"));
		} finally {
			HttpContants.setRootUrl(root);
			failing.stop();
		}
	}

	@Test
	public void replyToACommentIsAttachedUnderIt() throws Exception {
		app().setUid("4");
		final PostDetailActivity a = open(2);
		// buttonReply replies to comment 4, with both REPLY_ID and PARENT_REPLY_ID "4". The new
		// reply lands at row 1, under that comment, for 3 rows.
		a.findViewById(R.id.buttonReply).performClick();
		Intent reply = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(104, reply.getIntExtra(ReplyActivity.TYPE, -1));
		assertEquals("4", reply.getStringExtra(ReplyActivity.REPLY_ID));
		assertEquals("4", reply.getStringExtra(ReplyActivity.PARENT_REPLY_ID));
		shadowOf(a).receiveResult(reply, Activity.RESULT_OK, send(reply, "谢谢"));
		List<String> rows = rows(a.listView);
		assertEquals(rows.toString(), 3, rows.size());
		assertTrue(rows.toString(), rows.get(1).contains("谢谢"));
		assertEquals("1", text(a, R.id.post_comment_num));
	}

	@Test
	public void pullFetchesNewerCommentsAndTheEndFetchesOlder() throws Exception {
		// With 11 comments, the first page shows 10, newest first. Reaching the end fetches the
		// 11th, "评论1".
		final String pid = String.valueOf(postWithComments(11));
		final PostDetailActivity a = open(Integer.parseInt(pid));
		assertEquals(10, rows(a.listView).size());
		assertTrue(rows(a.listView).get(0).contains("评论11"));

		scrollToEnd(a.listView);
		waitFor("the older page", () -> rows(a.listView).size() == 11);
		assertTrue(rows(a.listView).get(10).contains("评论1"));

		post("API/post/reply", "user_id", "4", "posts_id", pid, "reply_id", "0", "parent_reply_id", "0", "content", "最新");
		// Pulls up to 5 times while the list is scrolled down; the last pull fetches the comment
		// just posted, which goes on top, for 12 rows.
		for (int i = 0; i < 5 && a.listView.getFirstVisiblePosition() > 0; i++) {
			pull(a.listView);
			idle();
		}
		pull(a.listView);
		waitFor("the newer comment", () -> rows(a.listView).size() == 12);
		assertTrue(rows(a.listView).get(0).contains("最新"));
	}

	/** A new post with n top-level comments, "评论1" the oldest; returns its id. */
	static int postWithComments(int n) throws Exception {
		// Logs in as the user whose id is 3 before adding the post; the comments are posted as
		// that user, numbered oldest first.
		post("User/login", "phone", "13800000003", "pwd", "654321");
		String pid = String.valueOf(post("post/add?topic_id=1", "content", "分页", "post_img", "").getInt("id"));
		for (int i = 1; i <= n; i++) {
			post("API/post/reply", "user_id", "3", "posts_id", pid, "reply_id", "0", "parent_reply_id", "0", "content", "评论" + i);
		}
		return Integer.parseInt(pid);
	}

	@Test
	public void aFailedSendShowsTheFailureAndKeepsTheText() throws Exception {
		app().setUid("3");
		String root = HttpContants.getRootUrl();
		// Nothing answers at this address, so the send fails. The screen shows the commend_fail
		// toast and stays open with the text kept.
		HttpContants.setRootUrl("http://127.0.0.1:1/");
		try {
			final ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, new Intent()
					.putExtra(ReplyActivity.TYPE, 101).putExtra(ReplyActivity.POST_ID, "1")
					.putExtra(ReplyActivity.REPLY_ID, "0").putExtra(ReplyActivity.PARENT_REPLY_ID, "0")).setup().get();
			((EditText) reply.findViewById(R.id.edit_text)).setText("发不出去");
			reply.findViewById(R.id.textViewRight).performClick();
			waitFor("the failure toast", () -> reply.getString(R.string.commend_fail).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(reply.isFinishing());
		} finally {
			HttpContants.setRootUrl(root);
		}
	}
}
