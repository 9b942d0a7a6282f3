/*
 * Robolectric tests cover the question page (AskActivity) and the replies under one answer
 * (AnswerReplyActivity). Answers and replies are completed with send from PostDetailActivityTest,
 * and each result is fed back with receiveResult. The reply count the replies screen returns on
 * back is passed to the question page, which shows it in that answer's row.
 */
package com.solvolio.health.huati;

import static com.solvolio.health.huati.PostDetailActivityTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solvolio.health.AppTest;
import com.solvolio.health.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AskActivityTest extends AppTest {

	/**
	 * Waits for at least one row, meaning the question and its answers have loaded.
	 */
	static AskActivity open(int qid) throws Exception {
		final AskActivity a = Robolectric.buildActivity(AskActivity.class, new Intent().putExtra("ID", qid)).setup().get();
		waitFor("the question", () -> rows(a.listView).size() > 0);
		return a;
	}

	@Test
	public void readsAQuestionAndAnswersIt() throws Exception {
		app().setUid("3");
		AskActivity a = open(2);
		assertTrue(shown(a.getWindow().getDecorView()).contains("晚上几点睡最好"));
		List<String> rows = rows(a.listView);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("|建议十一点前入睡。|"));

		// The answer button starts ReplyActivity with type 102; the new answer goes to row 0,
		// making 2 rows.
		a.findViewById(R.id.textViewRight).performClick();
		Intent reply = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(102, reply.getIntExtra(ReplyActivity.TYPE, -1));
		shadowOf(a).receiveResult(reply, Activity.RESULT_OK, send(reply, "十点半最好"));
		rows = rows(a.listView);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("十点半最好"));
	}

	@Test
	public void answerRepliesAreReadAddedToAndCountedBack() throws Exception {
		app().setUid("3");
		AskActivity a = open(1);
		// reply(1) opens AnswerReplyActivity for a result. Its own reply button uses type 105, and
		// a new reply is added at the end, index 2, not on top.
		a.reply(1);
		Intent it = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AnswerReplyActivity.class.getName(), it.getComponent().getClassName());
		final AnswerReplyActivity replies = Robolectric.buildActivity(AnswerReplyActivity.class, it).setup().get();
		waitFor("the replies", () -> rows(replies.listView).size() == 2);
		assertEquals("小王 谢谢医生！", rows(replies.listView).get(0));

		replies.findViewById(R.id.textViewRight).performClick();
		Intent reply = shadowOf(replies).getNextStartedActivityForResult().intent;
		assertEquals(105, reply.getIntExtra(ReplyActivity.TYPE, -1));
		shadowOf(replies).receiveResult(reply, Activity.RESULT_OK, send(reply, "明白了"));
		assertEquals("小王 明白了", rows(replies.listView).get(2));

		// Going back returns COMMENT_NUM 3, the 2 loaded replies plus the new one. Row 1 on the
		// question page then ends with "|3|回复".
		replies.onBackPressed();
		assertEquals(3, shadowOf(replies).getResultIntent().getIntExtra(AnswerReplyActivity.COMMENT_NUM, -1));
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, shadowOf(replies).getResultIntent());
		String row = rows(a.listView).get(1);
		assertTrue(row, row.contains("少量咖啡") && row.endsWith("|3|回复"));
	}
}
