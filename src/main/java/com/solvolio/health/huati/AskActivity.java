/*
 * Shows one question with its answers and lets the user reply to the question or to an answer.
 * onCreate reads the question id and an optional "URL" from the intent and finishes if there is no
 * id. Otherwise it first draws the locally cached question and answers through initHeadView, then
 * FetchQuestionCommentTask reloads both from the network. Pull-down and load-more run
 * QuestionMoreCommentTask, which either replaces or extends mComments. Both tasks write the shared
 * mQuestion and mComments fields and redraw through initHeadView. Replies come back in
 * onActivityResult, dispatched by request code.
 */
package com.solvolio.health.huati;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvolio.health.Doc.Comment;
import com.solvolio.health.Doc.HealthDoc;
import com.solvolio.health.Doc.Question;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.WebViewActivity;
import com.solvolio.health.tools.OnRefreshListener;
import com.solvolio.health.tools.RefreshListView;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.widget.TagLayout;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题详细界面
 *
 */
public class AskActivity extends HuatiModeActivity implements
		OnRefreshListener, View.OnClickListener, AnswerAdapter.AnswerAdapterInterface {

	/**
	 * Sent as the second task parameter to QuestionMoreCommentTask: TYPE_REFRESH replaces the
	 * answer list and TYPE_MORE appends to it.
	 */
	private static final int TYPE_REFRESH = 0;
	private static final int TYPE_MORE = 1;

	/**
	 * Request codes that onActivityResult uses to tell a reply to the question from a reply to an
	 * answer.
	 */
	private static final int RESULT_REPLY = 1;
	private static final int RESULT_REPLY_AGAIN = 2;

	/**
	 * Intent extra for the question id; when it is absent the default of -1 makes onCreate finish.
	 */
	public static final String ID = "ID";

	int qid;

	HealthApplication mApp;
	HealthDoc mDoc;
	private LayoutInflater inflater;
	private View mHeaderView;
	private TextView tv_title ;
	private TextView tv_rtitle ;
	private Question mQuestion;
	private List<Comment> mComments;
	private AnswerAdapter answerAdapter;
	private TagLayout mTagLayout;

	/**
	 * When an "URL" extra was given, leaving this screen opens that page in WebViewActivity first.
	 */
	private String mUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_ask_detail);

		mApp = (HealthApplication) getApplication();
		mDoc = mApp.getHealthDoc();

		tv_rtitle = (TextView) findViewById(R.id.textViewRight);
		tv_rtitle.setText(R.string.comment_item_reply);
		tv_rtitle.setOnClickListener(this);
		
		tv_title = (TextView) findViewById(R.id.textViewTitle);
		tv_title.setText(R.string.question_activity_title);
		
		listView = (RefreshListView) findViewById(R.id.listView);
		mTagLayout = (TagLayout) findViewById(R.id.tag_list);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHeaderView = inflater.inflate(R.layout.askdetail_top, null);
		
		listView.setOnRefreshListener(this);
		
		findViewById(R.id.buttonBack).setOnClickListener(this);
		
		Intent it = getIntent();

		qid = it.getIntExtra(ID, -1);
		mUrl = it.getStringExtra("URL");

		if (-1 != qid) {
			// 初始化question明细
			mQuestion = mDoc.getQuestionByLocal(qid);
			//初始化回答
			mComments = mDoc.getQuestionAnswerByLocal(qid);
			// The local lookup may give a null question, in which case initHeadView draws nothing
			// and the fetch task shows a progress dialog instead.
			initHeadView();

			// 从web获取详细
			new FetchQuestionCommentTask().execute(qid);
		} else {
			finish();
		}
	}

	// 初始化详细信息和回复数据
	private void initHeadView() {
		// Nothing is drawn until a question exists. The adapter and header view are attached only
		// on the first call that has one, so this method can be called again after every load just
		// to rebind the data.
		if (mQuestion != null) {

			if (answerAdapter == null) {
				answerAdapter = new AnswerAdapter(this,this);
				listView.setAdapter(answerAdapter);

				listView.addHeaderView(mHeaderView);
			}
			answerAdapter.setComment(mComments);

			mTagLayout.setTag(mQuestion.topic, mQuestion.tags);

			// 初始化标题
			TextView textViewTitle = (TextView) mHeaderView
					.findViewById(R.id.textViewTitle);
			textViewTitle.setText(mQuestion.title);

			// 初始化内容
			TextView textViewContent = (TextView) mHeaderView
					.findViewById(R.id.textViewContent);
			// %1$s is the description label and %2$s is the question content, each given its own
			// colour.
			String htmlFmt = "<font color=\"#10B8D1\">%1$s</font><font color=\"#767676\">%2$s</font>";
			String htmlStr = String.format(htmlFmt,
					getString(R.string.question_description_label), mQuestion.content);

			textViewContent.setText(Html.fromHtml(htmlStr));

			// 回复数
			TextView textViewNum = (TextView) mHeaderView
					.findViewById(R.id.comment_num);
			
			// Shows whichever is larger: the server's count or the rows held by the adapter. For
			// example, countReply 3 with 5 loaded answers shows 5, so an answer added by
			// parseComment raises the number.
			int countReply = mQuestion.countReply;
			if(countReply < answerAdapter.getCount()){
				countReply = answerAdapter.getCount();
			}
			textViewNum.setText("" + countReply);

			// 创建时间
			TextView textViewTime = (TextView) mHeaderView
					.findViewById(R.id.comment_time);
			textViewTime.setText(Utils.getTimeForDisplay(
					mQuestion.getTimeCreated(), mApp));
		}
	}

	/**
	 * Uses mQuestion.qid, so it relies on a question having been loaded.
	 */
	public void onDownPullRefresh() {
		// 刷新回复数据
		new QuestionMoreCommentTask().execute(mQuestion.qid, TYPE_REFRESH);
	}

	public void onLoadMoring() {
		// 请求更多的回复
		new QuestionMoreCommentTask().execute(mQuestion.qid, TYPE_MORE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			funcBack();
			break;

		case R.id.textViewRight:
			funcAnswer();
			break;
		}
	}

	// 回复问题
	private void funcAnswer() {
		Intent it = new Intent(this, ReplyActivity.class);

		it.putExtra(ReplyActivity.TYPE, ReplyActivity.POST_TYPE_QUESTION);
		it.putExtra("post_id", "" + mQuestion.qid);
		it.putExtra("reply_id", "0");
		it.putExtra("parent_reply_id", "0");
		// With no uid, the same reply intent and request code go through startLoginActivity
		// instead of starting ReplyActivity directly.
		if (mApp.getUid() == null) {
			startLoginActivity(it, RESULT_REPLY);
		} else {
			startActivityForResult(it, RESULT_REPLY);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The reply screen returns the raw server JSON under "result"; after parsing it, the
		// header is redrawn so the reply count updates.
		if (RESULT_REPLY == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				String retStr = intent.getStringExtra("result");
				
				parseComment(retStr);
				initHeadView();
			}
		}else if(RESULT_REPLY_AGAIN == requestCode){
			if (resultCode == Activity.RESULT_OK) {
				// Both values default to -1 when missing; updateCommentNum changes nothing unless
				// some answer has that id.
				int replyId = intent.getIntExtra("REPLY_ID", -1);
				int commentNum = intent.getIntExtra("COMMENT_NUM", -1);
				
				updateCommentNum(replyId,commentNum);
			}
		}
	}

	private void updateCommentNum(int replyId , int commentNum) {
		// Stops at the first answer with a matching id and refreshes the adapter only when one is
		// found.
		for(Comment cmt : mComments){
			if(cmt.id == replyId){
				cmt.setReplyCount(commentNum);
				answerAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	// 解析提交回复返回的结果
	private void parseComment(String jsonStr) {

		// Counts as success only when "code" is 20000 and "datas" yields a comment; any other code
		// or a JSON error shows the failure toast.
		Comment c = null;
		try {
			JSONObject jo = new JSONObject(jsonStr);
			int ret = jo.getInt("code");

			if (20000 == ret) {
				c = Comment.fromJson(jo.getJSONObject("datas"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Utils.writeErrorLog(e);
		}

		if (c != null) {
			// The new answer goes to the top of mComments and is also handed to the adapter.
			mComments.add(0, c);
			answerAdapter.addComment(c);
			ToastUtil.showMessage(this, R.string.commend_success);
		} else {
			ToastUtil.showMessage(this, R.string.reply_failed_unknown);
		}
	}

	// 回退到上一个界面
	private void funcBack() {
		// Same behaviour as onBackPressed, so the toolbar button and the system back key leave the
		// screen the same way.
		if (mUrl != null) {
			Intent it = new Intent(this, WebViewActivity.class);
			it.putExtra("URL", mUrl);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		}

		finish();
	}

	@Override
	public void onBackPressed() {
		if (mUrl != null) {
			Intent it = new Intent(this, WebViewActivity.class);
			it.putExtra("URL", mUrl);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		}

		finish();
	}

	// 从网络获取问题明细
	private class FetchQuestionCommentTask extends
			AsyncTask<Integer, String, Integer> {

		@Override
		protected void onPreExecute() {
			// The spinner shows only when nothing was cached, since cached content is already on
			// screen.
			if (mQuestion == null) {
				showProgress(1);
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int id = params[0];
			try {
				// Both requests share one try block, so an IOException from either returns 0.
				// Results overwrite the shared fields, which onPostExecute then draws.
				mQuestion = mDoc.getQuestionById(id);
				mComments =  mDoc.getQuestionAnswer(id);
			} catch (IOException e) {
				return 0;
			}

			return 1;
		}

		@Override
		public void onPostExecute(Integer ret) {
			dismissProgress();
			// On failure, a screen that has no question at all gets the exit alert; one that
			// already shows a question only gets an offline toast.
			if (1 == ret) {
				initHeadView();
			} else {
				// 第一次显示问题详细,要退出界面
				if (mQuestion == null) {
					exitAlert();
				} else {
					ToastUtil.showMessage(AskActivity.this,
							R.string.webview_offline_alert);
				}
			}
		}

	}
	
	//加载更多的问题回复
	private class QuestionMoreCommentTask extends AsyncTask<Integer, String, Integer> {

				
		@Override
		protected Integer doInBackground(Integer... params) {
			int id = params[0];
			// Parameters are the question id and either TYPE_MORE or TYPE_REFRESH.
			int type = params[1];
			
			try {
				if(type == TYPE_MORE){
					List<Comment> cmts = mDoc.getQuestionAnswerMore(id);
					// A null page keeps the current list; for a refresh, a non-null result
					// replaces the list outright.
					if(cmts != null)mComments.addAll(cmts);
				}else{
					List<Comment> cmts = mDoc.getQuestionAnswerRefresh(id);
					if(cmts != null)mComments = cmts;
				}
				
			} catch (IOException e) {
				return 0;
			}

			return 1;
		}

		@Override
		public void onPostExecute(Integer ret) {
			if (1 == ret) {
				answerAdapter.setComment(mComments);
				
			} else {
				ToastUtil.showMessage(AskActivity.this,
						R.string.common_net_error);
			}
			
			// Both the header and footer are hidden because either a pull-down or a load-more may
			// have started this task; initHeadView then updates the count.
			listView.hideHeaderView();
			listView.hideFooterView();
			
			initHeadView();
		}

	}

	/**
	 * Adapter callback for replying to one answer; the new reply count comes back under
	 * RESULT_REPLY_AGAIN.
	 */
	@Override
	public void reply(int replyId) {
		Intent intent = new Intent(this,AnswerReplyActivity.class);
		intent.putExtra("REPLY_ID", replyId);
		intent.putExtra("QUESTION_ID", mQuestion.qid);
		startActivityForResult(intent, RESULT_REPLY_AGAIN);
		
	}

	@Override
	public void gotoUser(int id) {
		Intent it = new Intent(this, ExpertsDetailActivity.class);
		it.putExtra("ID", id);
		startActivity(it);
	}

	/**
	 * Re-runs the full question-and-answers fetch for the id taken from the intent.
	 */
	@Override
	protected void funcRefresh() {
		new FetchQuestionCommentTask().execute(qid);
	}
}
