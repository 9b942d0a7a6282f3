/*
 * Shows one post with its tags, author, up to nine image thumbnails and a refreshable list of
 * comments, and lets the user reply to the post or to a comment. onCreate reads the post id and an
 * optional URL from the intent and fills the header from locally cached data through initHeadView.
 * It then starts FetchPostCommentTask, which reloads the post and comments by id and runs
 * initHeadView again. Pull-down and load-more go through PostMoreCommentTask, which replaces or
 * extends mComments and passes them to the CommentAdapter. Replies open ReplyActivity, or the
 * login flow when there is no uid, and the JSON it returns is parsed into a Comment and merged
 * into the list.
 */
package com.solvolio.health.huati;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.solvolio.health.Doc.Comment;
import com.solvolio.health.Doc.HealthDoc;
import com.solvolio.health.Doc.Post;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.WebViewActivity;
import com.solvolio.health.tools.OnRefreshListener;
import com.solvolio.health.tools.RefreshListView;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.widget.TagLayout;
import com.solvolio.health.widget.UserInfoLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailActivity extends HuatiModeActivity implements
		OnRefreshListener, View.OnClickListener, CommentAdapter.CommentAdapterInterface {

	/**
	 * Second parameter for PostMoreCommentTask: TYPE_MORE appends the next page, and any other
	 * value replaces the list.
	 */
	private static final int TYPE_REFRESH = 0;
	private static final int TYPE_MORE = 1;

	/**
	 * Intent extra key for the post id, read in onCreate; a missing value yields -1, which logs an
	 * error and closes the activity.
	 */
	public static String ID = "ID";
    private TextView tv_title,tv_rtitle;
    /**
     * Request codes for startActivityForResult; onActivityResult handles both the same way, by
     * parsing the returned comment JSON.
     */
    public static final int RESULT_REPLY = 1;
    private static final int RESULT_COMMENT_REPLY = 2;
	/**
	 * Returned by getCancelMessage; nothing in this class changes it from 0.
	 */
	private int mCurrentCancelMsg = 0;
	private TagLayout mTagLayout;
	private View mHeaderView;
	private List<Comment> mComments;
	private Post mPost;
	private ImageLoader imgLoader;
	/**
	 * Optional "URL" extra; when it is set, going back opens it in WebViewActivity before
	 * finishing.
	 */
	private String mUrl = null;
	private int id = -1;
	HealthApplication mApp;
	HealthDoc mDoc;
	private LayoutInflater inflater;
	private CommentAdapter ca;
	/**
	 * Full-size image URLs of the post, rebuilt by imageloader and shared by every thumbnail click
	 * listener.
	 */
	private List<String> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_post_detail);

		mApp = (HealthApplication) getApplication();
		mDoc = mApp.getHealthDoc();
        tv_rtitle=(TextView) findViewById(R.id.textViewRight) ;
        tv_rtitle.setText(R.string.comment_item_reply);
        tv_rtitle.setOnClickListener(this);
        findViewById(R.id.buttonBack).setOnClickListener(this);
        tv_title=(TextView) findViewById(R.id.textViewTitle);
        tv_title.setText(R.string.post_activity_title);

        listView = (RefreshListView) findViewById(R.id.postlistView);
		mTagLayout = (TagLayout) findViewById(R.id.tag_list);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHeaderView = inflater.inflate(R.layout.postdetail_top, null);
		listView.setOnRefreshListener(this);
		imgLoader = mApp.getImageLoader();

		Intent it = getIntent();
		mUrl = it.getStringExtra("URL");

		id = it.getIntExtra(ID, -1);

		// Cached data is read first so the screen can show something before the network task ends;
		// either value may be null.
		mPost = mDoc.getPostByLocal(id);
		mComments = mDoc.getPostCommentByLocal(id);

		initHeadView();

		// request qid
		if (-1 != id) {
			new FetchPostCommentTask().execute(id);
		} else {
			Utils.writeErrorLog("PostDeatilActivity wrong qid:\t" + id);
			finish();
		}

	}

	public int getCancelMessage() {
		return mCurrentCancelMsg;
	}

	/**
	 * Does nothing while mPost is null. The adapter is created and the header attached only on the
	 * first call that has a post, so a later call after a fetch just rebinds the same views.
	 */
	private void initHeadView() {
		if (mPost != null) {
			if (ca == null) {
				ca = new CommentAdapter(this, this);
				listView.setAdapter(ca);
				listView.addHeaderView(mHeaderView);
			}
			ca.setComment(mComments);
			mTagLayout.setTag(mPost.topic, mPost.tags);

			TextView textViewTitle = (TextView) mHeaderView
					.findViewById(R.id.postdetail_title);
			textViewTitle.setText(mPost.title);

			TextView textViewContent = (TextView) mHeaderView
					.findViewById(R.id.postdetail_content);
			textViewContent.setText(mPost.content);
			
			int replyCount = mPost.getCountReply();
			TextView textViewNum = (TextView) mHeaderView.findViewById(R.id.post_comment_num);
			// Concatenating with "" passes a String, so setText shows the number rather than
			// looking up a string resource with that id.
			textViewNum.setText(""+replyCount);
			
			TextView textViewTime = (TextView) mHeaderView.findViewById(R.id.post_comment_time);
			textViewTime.setText(Utils.getTimeForDisplay(mPost.getTimeCreated(),mApp));
			
			UserInfoLayout uil = (UserInfoLayout) mHeaderView.findViewById(R.id.vgUserInfo);
			uil.setAuthor(mPost.author, imgLoader);

			imageloader();

		}
	}

	@Override
	public void onDownPullRefresh() {
		// Pull-down reloads the first page of comments, which replaces mComments in
		// PostMoreCommentTask.
		new PostMoreCommentTask().execute(mPost.id, TYPE_REFRESH);
	}

	@Override
	public void onLoadMoring() {
		new PostMoreCommentTask().execute(mPost.id, TYPE_MORE);
	}

	@Override
	public void reply(int replyId) {
		int parentReplyId = 0; 
		for(Comment cmt:mComments){
			List<Comment> cmts = cmt.getReplys();
			for(Comment subCmt:cmts){
				if(subCmt.id==replyId){
					parentReplyId = cmt.id;
					break;
				}
			}
			// The inner break only leaves the sub-comment loop, so this check stops the outer loop
			// once a parent has been found.
			if(parentReplyId!=0){
				break;
			}else{
				if(cmt.id==replyId){
					parentReplyId = cmt.id;
					break;
				}
			}
		}
		Intent it = new Intent(this, ReplyActivity.class);
		it.putExtra(ReplyActivity.TYPE, ReplyActivity.POST_TYPE_REPLY_AGAIN);
		it.putExtra("post_id", ""+mPost.id);
		it.putExtra("reply_id", ""+replyId);
		it.putExtra("parent_reply_id", ""+parentReplyId);
		// With no uid, the same intent and request code go to startLoginActivity instead of
		// starting ReplyActivity directly.
		if (mApp.getUid() == null) {
			startLoginActivity(it, RESULT_COMMENT_REPLY);
		} else {
			startActivityForResult(it, RESULT_COMMENT_REPLY);
		}
	}

	@Override
	public void gotoUser(int id){
		Intent it = new Intent(this, ExpertsDetailActivity.class);
		it.putExtra("ID", id);
		startActivity(it);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.buttonBack:
			funcBack();
            break;
        case R.id.textViewRight:
        	funcAnswer();
            break;
        }
	}

    /**
     * Starts a top-level reply to the post. Both reply ids are "0", and the result comes back
     * under RESULT_REPLY.
     */
    private void funcAnswer() {
		// Before the post has loaded there is nothing to reply to.
		if (mPost == null) {
			return;
		}
		Intent it = new Intent(this, ReplyActivity.class);
		it.putExtra(ReplyActivity.TYPE, ReplyActivity.POST_TYPE_REPLY);
		it.putExtra("post_id", ""+mPost.id);
		it.putExtra("reply_id", "0");
		it.putExtra("parent_reply_id", "0");
		if (mApp.getUid() == null) {
			startLoginActivity(it, RESULT_REPLY);
		} else {
			startActivityForResult(it, RESULT_REPLY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Both request codes end in the same parsing; the returned comment's parentId decides
		// where it is placed.
		if(RESULT_REPLY==requestCode){
			if(resultCode==RESULT_OK){
				String retStr = intent.getStringExtra("result");
				parseComment(retStr);
			}
		}else if(RESULT_COMMENT_REPLY==requestCode){
			if(resultCode==RESULT_OK){
				String retStr = intent.getStringExtra("result");
				parseComment(retStr);
			}
		}
	}
	
	/**
	 * Expects JSON with "code" and "datas". Only code 20000 yields a Comment, and any other code
	 * or malformed JSON ends in the failure toast.
	 */
	private void parseComment(String jsonStr){
		Comment c = null;
		try {
			JSONObject jo = new JSONObject(jsonStr);
			if(jo.getInt("code")==20000){
				c = Comment.fromJson(jo.getJSONObject("datas"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.writeErrorLog(e);
		}
		if(c!=null){
			// A non-zero parentId marks a sub-reply. It is offered to each top-level comment until
			// one addSubComment call accepts it, and then the whole list is rebound. The post's
			// reply count is not changed in this case.
			if(c.parentId!=0){
				for(Comment cmt:mComments){
					if(cmt.addSubComment(c)){
						break;
					}
				}
				ca.setComment(mComments);
				return;
			}
			// A top-level reply goes to the top of the adapter and the front of mComments, and the
			// header count rises by one, for example from 5 to 6.
			ca.insertComment(c);
			int replyCount = mPost.getCountReply();
			mPost.setCountReply(++replyCount);
			TextView textViewNum = (TextView) mHeaderView.findViewById(R.id.post_comment_num);
			textViewNum.setText(""+replyCount);
			mComments.add(0, c);
		}else{
			ToastUtil.showMessage(this, R.string.reply_failed_unknown);
		}
	}
	
	/**
	 * When mUrl is set, WebViewActivity is started in a new task with that URL before this
	 * activity finishes. Otherwise it just finishes.
	 */
	private void funcBack() {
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
		funcBack();
	}

	/**
	 * Binds the nine thumbnail views to mPost.imageList in order. With 3 images, slots 0 to 2 show
	 * thumbnails with loading and error drawables and open the gallery on a tap, and slots 3 to 8
	 * are hidden. Images past the ninth stay in list for the gallery but get no thumbnail.
	 */
	private void imageloader() {
		NetworkImageView imgOne = (NetworkImageView) mHeaderView
				.findViewById(R.id.iv_one);
		NetworkImageView imgTwo = (NetworkImageView) mHeaderView
				.findViewById(R.id.iv_two);
		NetworkImageView imgThree = (NetworkImageView) mHeaderView
				.findViewById(R.id.iv_three);
		NetworkImageView imgFour = (NetworkImageView) mHeaderView
				.findViewById(R.id.iv_four);
		NetworkImageView imgFive = (NetworkImageView) mHeaderView
				.findViewById(R.id.iv_five);
		NetworkImageView imgSix = (NetworkImageView) mHeaderView
				.findViewById(R.id.iv_six);
		NetworkImageView imgSeven = (NetworkImageView) mHeaderView
				.findViewById(R.id.iv_seven);
		NetworkImageView imgEight = (NetworkImageView) mHeaderView
				.findViewById(R.id.iv_eight);
		NetworkImageView imgNine = (NetworkImageView) mHeaderView
				.findViewById(R.id.iv_nine);

		LinearLayout layout = (LinearLayout) findViewById(R.id.ll_tow);
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.ll_three);

		NetworkImageView[] nums = { imgOne, imgTwo, imgThree, imgFour, imgFive,
				imgSix, imgSeven, imgEight, imgNine };

		list = new ArrayList<String>();
		for (int j = 0; j < mPost.imageList.size(); j++) {
			list.add(mPost.imageList.get(j).getFullPic());
		}

		for (int i = 0; i < nums.length; i++) {
			if (i < mPost.imageList.size()) {
				nums[i].setVisibility(View.VISIBLE);
				nums[i].setImageUrl(mPost.imageList.get(i).getThumbPic(),
						imgLoader);
				nums[i].setErrorImageResId(R.drawable.post_picture_failed);
				nums[i].setDefaultImageResId(R.drawable.post_picture_loading);
				nums[i].setOnClickListener(new transferurl(i, list));

			} else {
				nums[i].setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void funcRefresh() {
		new FetchPostCommentTask().execute(id);
	}

	/**
	 * Click handler for one thumbnail. It opens GalleryActivity with the tapped index, the total
	 * image count, that image's full URL and the list of all full URLs.
	 */
	public class transferurl implements View.OnClickListener {
		public int position;
		private ArrayList<String> imagelist;

		public transferurl(int index, List<String> list) {
			position = index;
			// The cast holds because imageloader always passes an ArrayList, which is the type
			// putStringArrayList needs.
			imagelist = (ArrayList<String>) list;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle mbundle = new Bundle();
			mbundle.putString("mpicurl", mPost.imageList.get(position)
					.getFullPic());
			mbundle.putInt("picposition", position);
			mbundle.putInt("totalsize", mPost.imageList.size());
			mbundle.putStringArrayList("image", imagelist);
			intent.setClass(PostDetailActivity.this, GalleryActivity.class);
			intent.putExtras(mbundle);
			startActivity(intent);

		}
	}
	
	/**
	 * Reloads the post and its comments by id off the UI thread and returns 1 on success or 0 on
	 * IOException.
	 */
	private class FetchPostCommentTask extends
			AsyncTask<Integer, String, Integer> {

		@Override
		protected void onPreExecute() {
			// The progress indicator appears only when there is no cached post to show.
			if (mPost == null) {
				showProgress(1);
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int id = params[0];
			try {
				mPost = mDoc.getPostById(id);
				mComments = mDoc.getPostComment(id);
				return 1;
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissProgress();
			if (1 == result.intValue()) {
				initHeadView();
			} else {
				// If the fetch fails and there is no post at all, exitAlert is shown. Otherwise
				// the cached content stays and an offline toast appears.
				if (mPost == null) {
					exitAlert();
				} else {
					ToastUtil.showMessage(PostDetailActivity.this,
							R.string.webview_offline_alert);
				}
			}
		}

	}

	/**
	 * Takes the post id and a TYPE_ value, and loads either the next page or a fresh first page of
	 * comments.
	 */
	private class PostMoreCommentTask extends
			AsyncTask<Integer, String, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			int id = params[0];
			int type = params[1];
			try {
				if(type==TYPE_MORE){
					List<Comment> cmts = mDoc.getPostCommentMore(id);
					// A null page leaves the list unchanged but still counts as success.
					if(cmts!=null){
						mComments.addAll(cmts);
					}
				}else{
					List<Comment> cmts = mDoc.getPostCommentRefresh(id);
					if(cmts!=null){
						mComments = cmts;
					}
				}
				return 1;
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public void onPostExecute(Integer ret) {
			if (1 == ret.intValue()) {
				ca.setComment(mComments);
				ca.notifyDataSetChanged();
			} else {
				ToastUtil.showMessage(PostDetailActivity.this,
						R.string.common_net_error);
			}
			// Both the header and footer indicators are hidden whatever the type or outcome, which
			// ends whichever pull gesture started the task.
			listView.hideHeaderView();
			listView.hideFooterView();
		}
	}

}
