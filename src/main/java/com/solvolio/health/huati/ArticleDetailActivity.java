/*
 * Shows one article with its comments. The article body, title, tags, author and reply count sit
 * in a list header, and CommentAdapter fills the rows below it. On start it draws whatever article
 * and comments are stored locally for the id, then fetches both from the network and redraws.
 * Pull-down and load-more run a task that replaces or extends the comment list. Posting to the
 * article or replying to a comment goes through ReplyActivity, with login first when no user id is
 * set, and the JSON it returns is merged into the list. Leaving the screen reopens a web view when
 * a URL was passed in.
 */
package com.solvolio.health.huati;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.solvolio.health.Doc.Article;
import com.solvolio.health.Doc.Comment;
import com.solvolio.health.Doc.HealthDoc;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.WebViewActivity;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.tools.OnRefreshListener;
import com.solvolio.health.tools.RefreshListView;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.views.MyWebView;
import com.solvolio.health.views.TitleViewSimple;
import com.solvolio.health.widget.TagLayout;
import com.solvolio.health.widget.UserInfoLayout;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailActivity extends HuatiModeActivity implements
		TitleViewSimple.OnSimpleTitleActed, OnRefreshListener, CommentAdapter.CommentAdapterInterface {

	/**
	 * Request codes for posting to the article and for replying to a comment. Both results are
	 * parsed the same way.
	 */
	public static final int RESULT_REPLY = 1;
	private static final int RESULT_COMMENT_REPLY = 2;

	public static final String ID = "ID";

	private HealthDoc mDoc;
	private HealthApplication mApp;
	private TitleViewSimple title;
	private TextView post_comment_num;
	private TextView article_title;
	private TextView post_comment_time;
	private TagLayout tagList;
	private ImageLoader imgLoader;
	private MyWebView webview;
	private UserInfoLayout userInfoLayout;

	private CommentAdapter adapter;

	private Article article;
	private List<Comment> mComments;

	private int id;
	/**
	 * URL passed in by the caller. When it is set, leaving the screen opens WebViewActivity with
	 * it.
	 */
	private String mUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_detial_layout);
		mApp = (HealthApplication) getApplication();
		mDoc = mApp.getHealthDoc();
		imgLoader = mApp.getImageLoader();
		
		initViews();
		initData();
		initHeadView();
		// initData sets id. A value of -1 means no ID extra was given, and the screen closes
		// without fetching.
		if (-1 != id) {
			new FetchPostCommentTask().execute(id);
		} else {
			finish();
		}
	}
	
	private void initViews(){
		View view = LayoutInflater.from(this).inflate(
				R.layout.article_detial_header_view, null);
		
		listView = (RefreshListView) findViewById(R.id.listView);
		// The article itself lives in this header view, so it scrolls together with the comments.
		listView.addHeaderView(view);
		
		title = (TitleViewSimple) findViewById(R.id.title);
		userInfoLayout = (UserInfoLayout) view
				.findViewById(R.id.vgUserInfo);
		webview = (MyWebView) view.findViewById(R.id.webview);
		tagList = (TagLayout) view.findViewById(R.id.tag_list);
		article_title = (TextView) view.findViewById(R.id.article_title);
		post_comment_num = (TextView) view.findViewById(R.id.post_comment_num);
		post_comment_time = (TextView) view
				.findViewById(R.id.post_comment_time);
	}
	
	private void initData(){
		mApp = (HealthApplication) getApplication();
		title.setTitleInfo(getString(R.string.article_detial_title),
				getString(R.string.reply_hint));
		title.setOnTitleActed(this);
		listView.setOnRefreshListener(this);
		Intent it = getIntent();
		mUrl = it.getStringExtra("URL");
		id = it.getIntExtra(ID, -1);
		if (-1 != id) {
			// The local copies let initHeadView draw at once. If no article is stored,
			// initHeadView returns early and the fetch task shows a progress dialog.
			article = mDoc.getArticleByLocal(id);
			mComments = mDoc.getArticleCommentByLocal(id);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Does nothing until an article is known. The adapter is created only once and is refreshed
	 * after that, so this method can run both from onCreate and after each fetch.
	 */
	private void initHeadView() {
		if (article == null) {
			return;
		}
		if(adapter == null){
			adapter = new CommentAdapter(this, this);
			listView.setAdapter(adapter);
		}
		
		adapter.setComment(mComments);
		tagList.setTag(article.topic, article.tags);
		article_title.setText(article.title);
		int replyCount = article.getCountReply();
		// Appending an empty string keeps setText from treating the int as a resource id.
		post_comment_num.setText(replyCount + "");
		post_comment_time.setText(Utils.getTimeForDisplay(
				article.getTimeCreated(), mApp));
		userInfoLayout.setAuthor(article.author, imgLoader);

		// The content is loaded as HTML with the server root as its base URL, so relative links
		// and images in it resolve against that root.
		webview.loadDataWithBaseURL(HttpContants.getRootUrl(), article.content, "text/html", "utf-8",
				null);
	}

	/**
	 * Runs either the refresh request or the load-more request for the article, chosen by the
	 * second argument, TYPE_REFRESH or TYPE_MORE.
	 */
	private class PostMoreCommentTask extends AsyncTask<Integer, String, Integer> {
		List<Comment> cmts;
		int type;

		@Override
		protected Integer doInBackground(Integer... params) {
			int id = params[0];
			type = params[1];
			try {
				// The fetched comments join mComments in onPostExecute, on the UI thread that
				// reads the list.
				if(type == TYPE_MORE){
					cmts = mDoc.getArticleCommentMore(id);
				} else {
					cmts = mDoc.getArticleCommentRefresh(id);
				}
				return 1;
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public void onPostExecute(final Integer ret) {
			if (1 == ret) {
				// More comments are appended only when a list already exists.
				if (type == TYPE_MORE && mComments != null) {
					if(cmts != null) mComments.addAll(cmts);
				} else {
					// A refresh, or more with no list yet, replaces the list only if the server
					// returned one. A null result keeps the old comments.
					if(cmts != null) mComments = cmts;
				}
				adapter.setComment(mComments);
			} else {
				ToastUtil.showMessage(ArticleDetailActivity.this,
						R.string.common_net_error);
			}
			// Both the header and the footer are hidden because this one task serves both
			// pull-down and load-more.
			listView.hideHeaderView();
			listView.hideFooterView();
		}
	}
	
	private static final int TYPE_REFRESH = 0;
	private static final int TYPE_MORE = 1;
	
	@Override
	public void onDownPullRefresh() {
		// Uses the loaded article's id, not the id from the intent.
		new PostMoreCommentTask().execute(article.id, TYPE_REFRESH);
	}

	@Override
	public void onLoadMoring() {
		new PostMoreCommentTask().execute(article.id, TYPE_MORE);
	}
	
	@Override
	public void onClickLeftButton() {
		if(mUrl != null){
			Intent it = new Intent(this, WebViewActivity.class);
			it.putExtra("URL", mUrl);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		}
		finish();
	}
	
	@Override
	public void onClickRightButton() {
		Intent intent = new Intent(this, ReplyActivity.class);
		intent.putExtra(ReplyActivity.TYPE, ReplyActivity.POST_TYPE_ARTICLE_AGAIN);
		intent.putExtra("post_id", "" + article.id);
		intent.putExtra("reply_id", "0");
		intent.putExtra("parent_reply_id", "0");
		if (mApp.getUid() == null) {
			startLoginActivity(intent, RESULT_REPLY);
		} else {
			startActivityForResult(intent, RESULT_REPLY);
		}
	}
	
	@Override
	public void reply(int replyId) {
		// find the top-level comment the reply belongs to
		int parentReplyId = 0;
		for(Comment cmt : mComments){
			List<Comment> sub = cmt.getReplys();
			for(Comment subCmt : sub){
				if(subCmt.id == replyId){
					parentReplyId = cmt.id;
					break;
				}
			}
			// The inner break leaves only the inner loop, so this check ends the outer loop once a
			// sub-comment has matched.
			if(parentReplyId != 0)break;
			if(cmt.id == replyId){
				parentReplyId = cmt.id;
				break;
			}
		}
		
		Intent intent = new Intent(this, ReplyActivity.class);
		intent.putExtra(ReplyActivity.TYPE, ReplyActivity.POST_TYPE_ARTICLE_AGAIN);
		intent.putExtra("post_id", "" + article.id);
		intent.putExtra("reply_id", replyId+"");
		intent.putExtra("parent_reply_id", parentReplyId+"");
		if (mApp.getUid() == null) {
			startLoginActivity(intent, RESULT_COMMENT_REPLY);
		} else {
			startActivityForResult(intent, RESULT_COMMENT_REPLY);
		}
	}
	
	@Override
	public void gotoUser(int id){
		Intent it = new Intent(this, ExpertsDetailActivity.class);
		it.putExtra("ID", id);
		startActivity(it);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (RESULT_REPLY == requestCode) {
			if(resultCode == Activity.RESULT_OK){
				String retStr = intent.getStringExtra("result");
				parseComment(retStr);
			}
		} else if(RESULT_COMMENT_REPLY == requestCode){
			if(resultCode == Activity.RESULT_OK){
				String retStr = intent.getStringExtra("result");
				parseComment(retStr);
			}
		}
	}
	
	/**
	 * Builds a comment only when code is 20000, as AnswerReplyActivity does. A comment with a
	 * nonzero parentId is offered to each top-level comment until addSubComment accepts it; if
	 * none accepts it, it is dropped. A top-level comment goes to the front of both the adapter
	 * and mComments and raises the displayed reply count by one. setComment then redraws
	 * everything from mComments.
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
			if(c.parentId != 0){
				for(Comment cmt : mComments){
					if(cmt.addSubComment(c)){
						break;
					}
				}
			} else {
				adapter.insertComment(c);
				article.setCountReply(article.getCountReply()+1);
				post_comment_num.setText(article.getCountReply()+"");
				mComments.add(0, c);
			}
			adapter.setComment(mComments);
		} else {
			ToastUtil.showMessage(this, R.string.reply_failed_unknown);
		}
	}
	
	@Override
	public void onBackPressed() {
		if(mUrl != null){
			Intent it = new Intent(this, WebViewActivity.class);
			it.putExtra("URL", mUrl);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		}
		finish();
	}

	private class FetchPostCommentTask extends AsyncTask<Integer, String, Integer> {
		@Override
		protected void onPreExecute() {
			// The progress dialog appears only when no locally stored article was drawn.
			if(article == null){
				showProgress(1);
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int id = params[0];
			try {
				// Both fields are set on the background thread. Result 2 means the server returned
				// no article, which leads to exitAlert.
				article = mDoc.getArticleById(id);
				mComments = mDoc.getArticleComment(id);
				if(article != null)
					return 1;
				else 
					return 2;
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissProgress();
			if (1 == result) {
				initHeadView();
			} else if(2 == result){
				exitAlert();
			} else {
				// A network failure keeps any content already drawn from local data and only shows
				// a toast.
				ToastUtil.showMessage(
						ArticleDetailActivity.this, R.string.webview_offline_alert);
			}
		}

	}

	@Override
	protected void funcRefresh() {
		new FetchPostCommentTask().execute(id);
	}
}
