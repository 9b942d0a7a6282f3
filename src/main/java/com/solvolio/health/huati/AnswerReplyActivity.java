/*
 * Shows the replies under one answer. It loads the first page for the reply id from the starting
 * intent and appends further pages when the list asks for more. Pulling down does not reload; it
 * only hides the header. The title bar's right button opens ReplyActivity to post another reply,
 * going through login first when no user id is set, and a successful result is parsed and added to
 * the list. Leaving through the left button or back returns the reply id and the number of
 * comments held as the result.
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvolio.health.Doc.Comment;
import com.solvolio.health.Doc.HealthDoc;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.tools.OnRefreshListener;
import com.solvolio.health.tools.RefreshListView;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.views.TitleViewSimple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerReplyActivity extends HuatiModeActivity implements TitleViewSimple.OnSimpleTitleActed, OnRefreshListener{
	
	/**
	 * Intent keys. QUESTION_ID and REPLY_ID are read on start, and REPLY_ID and COMMENT_NUM are
	 * written into the result.
	 */
	public static final String QUESTION_ID = "QUESTION_ID";
	public static final String REPLY_ID = "REPLY_ID";
	public static final String COMMENT_NUM = "COMMENT_NUM";
	
	/**
	 * Request code used when starting ReplyActivity, and checked again in onActivityResult.
	 */
	private static final int RESULT_REPLY = 1;
	
	HealthApplication mApp;
	HealthDoc mDoc;
	AnswerCommentAdapter ca;
	LayoutInflater inflater;
	/**
	 * Shared by the adapter and both fetch tasks. A successful first-page fetch with a non-null
	 * result replaces this list object, while later pages and new replies are added to it.
	 */
	private List<Comment> mComments = new ArrayList<Comment>();
	private int mQuestionId;
	private int mReplyId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.answer_reply_layout);
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Intent it = getIntent();
		mApp = (HealthApplication)getApplication();
		mDoc = mApp.getHealthDoc();
		// -1 stands for a missing extra and is passed to the fetch unchanged.
		mQuestionId = it.getIntExtra(QUESTION_ID, -1);
		mReplyId = it.getIntExtra(REPLY_ID, -1);
		
		TitleViewSimple tvs = (TitleViewSimple) findViewById(R.id.title);
		tvs.setTitleInfo(getString(R.string.ask_comment_title), getString(R.string.comment_item_reply));
		tvs.setOnTitleActed(this);
		
		listView = (RefreshListView)findViewById(R.id.listView);
		listView.setOnRefreshListener(this);
		
		// ca stays null until this fetch succeeds, and both the load-more task and parseComment
		// call it.
		new FetchQuestionCommentTask().execute(mReplyId);
	}

	@Override
	public void onDownPullRefresh() {
		listView.hideHeaderView();
	}

	@Override
	public void onLoadMoring() {
		new FetchQuestionCommentMoreTask().execute(mReplyId);
	}
	
	@Override
	public void onClickLeftButton() {
		Intent it = new Intent();
		it.putExtra(REPLY_ID, mReplyId);
		// COMMENT_NUM counts only the comments held in memory: the pages fetched plus any replies
		// posted here.
		it.putExtra(COMMENT_NUM, mComments.size());
		setResult(Activity.RESULT_OK, it);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		onClickLeftButton();
	}
	
	@Override
	public void onClickRightButton() {
		Intent intent = new Intent(this, ReplyActivity.class);
		intent.putExtra(ReplyActivity.TYPE, ReplyActivity.POST_TYPE_QUESTION_AGAIN);
		// ReplyActivity receives the ids as strings.
		intent.putExtra("post_id", ""+mQuestionId);
		intent.putExtra("reply_id", ""+mReplyId);
		intent.putExtra("parent_reply_id", "0");
		// When there is no user id, startLoginActivity is given the reply intent and request code
		// instead.
		if (mApp.getUid() == null) {
			startLoginActivity(intent, RESULT_REPLY);
		} else {
			startActivityForResult(intent, RESULT_REPLY);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a reply request that returned RESULT_OK is handled; any other result leaves the
		// list unchanged.
		if (RESULT_REPLY == requestCode && resultCode == Activity.RESULT_OK) {
			String retStr = intent.getStringExtra("result");
			parseComment(retStr);
		}
	}
	
	/**
	 * A comment is built from the datas object only when code is 20000. Any other code, or JSON
	 * that fails to parse, leaves c null and shows a failure toast. A new comment goes to the end
	 * of the list, after the loaded pages.
	 */
	private void parseComment(String jsonStr){
		Comment c = null;
		try {
			JSONObject jo = new JSONObject(jsonStr);
			int code = jo.getInt("code");
			if(code == 20000){
				JSONObject data = jo.getJSONObject("datas");
				c = Comment.fromJson(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.writeErrorLog(e);
		}
		
		if(c != null){
			mComments.add(c);
			ca.notifyDataSetChanged();
		} else {
			ToastUtil.showMessage(this, R.string.reply_failed_unknown);
		}
	}
	
	private class AnswerCommentAdapter extends ArrayAdapter<Comment> {
		public AnswerCommentAdapter() {
			super(AnswerReplyActivity.this, R.layout.answer_reply_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret;
			if (convertView == null) {
				ret = inflater.inflate(R.layout.answer_reply_item, null);
			} else {
				ret = convertView;
			}
			
			Comment pc = getItem(position);
			// The root of the row layout must itself be a TextView for this cast to work.
			TextView txt = (TextView)ret;
			// The author name and content go into font tags unchanged and are rendered by
			// Html.fromHtml: the name in one colour, then a space, then the content in another
			// colour.
			String htmlFmt = "<font color=\"#10B8D1\">%1$s </font><font color=\"#767676\">%2$s</font>";
			String htmlStr = String.format(htmlFmt, pc.author.name, pc.content);
			txt.setText(Html.fromHtml(htmlStr));
			return ret;
		}

		@Override
		public int getCount() {
			return mComments.size();
		}
		
		@Override
		public Comment getItem(int position) {
			return mComments.get(position);
		}
	}
	
	private class FetchQuestionCommentTask extends AsyncTask<Integer, String, Integer>{
		List<Comment> cmts;
		
		@Override
		protected void onPreExecute() {
			showProgress(1);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			int id = params[0];
			try {				
				// The field is set in onPostExecute, on the UI thread that the adapter reads it on.
				cmts = mDoc.getQuestionComment(id);
				return 1;
			} catch (IOException e) {
				return 0;
			}
		}
		
		@Override
		public void onPostExecute(final Integer ret) {
			dismissProgress();
			// On failure a network-error toast is shown and the screen closes.
			if(1 == ret){
				// A null result keeps the current list, but a new adapter is still created and
				// set.
				if (cmts != null) mComments = cmts;
				ca = new AnswerCommentAdapter();
				listView.setAdapter(ca);
			} else {
				ToastUtil.showMessage(AnswerReplyActivity.this, R.string.common_net_error);
				finish();
			}
		}
	}
	
	/**
	 * Shows no progress dialog. The list footer is hidden when the task ends, whether or not it
	 * succeeded.
	 */
	private class FetchQuestionCommentMoreTask extends AsyncTask<Integer, String, Integer>{
		List<Comment> cmts;

		@Override
		protected Integer doInBackground(Integer... params) {
			int id = params[0];
			try {	
				// The page is appended in onPostExecute, on the UI thread that the adapter reads
				// the list on.
				cmts = mDoc.getQuestionCommentMore(id);
				return 1;
			} catch (IOException e) {
				return 0;
			}
		}
		
		@Override
		public void onPostExecute(final Integer ret) {
			if(1 == ret){
				// A reply without a page (a code other than 20000) adds nothing.
				if (cmts != null) mComments.addAll(cmts);
				ca.notifyDataSetChanged();
			} else {
				ToastUtil.showMessage(AnswerReplyActivity.this, R.string.common_net_error);
			}
			listView.hideFooterView();
		}
	}

	@Override
	protected void funcRefresh() {
		new FetchQuestionCommentTask().execute(mReplyId);
	}
}
