/*
 * Shows a list of comments as list rows, with a newly added comment placed first, and sends taps
 * on a row's author block or header to a listener supplied by the caller. Each row is bound by
 * setLonelyView, which stores the author id or the comment id as the tag of the view that can be
 * tapped. onClick reads that tag back, so it never needs to look up the row's position.
 */
package com.solvolio.health.huati;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvolio.health.Doc.Comment;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.widget.UserInfoLayout;

import java.util.ArrayList;
import java.util.List;

public class AnswerAdapter extends BaseAdapter implements View.OnClickListener{
	
	/**
	 * Callback for row taps. gotoUser receives the author id and reply receives the comment id,
	 * each read from the tapped view's tag.
	 */
	public interface AnswerAdapterInterface{
		public void gotoUser(int id);
		public void reply(int id);
	}
	
	List<Comment> mComments = new ArrayList<Comment>();
	Context mContext;
	HealthApplication mApp;
	private LayoutInflater mInflater = null;
	private AnswerAdapterInterface mAnswerAdapterInterface = null;
	
	public AnswerAdapter(Context c, AnswerAdapterInterface aai){
		mContext = c;
		mApp = (HealthApplication)mContext.getApplicationContext();
		mInflater = LayoutInflater.from(mContext);
		mAnswerAdapterInterface = aai;
	}
	
	/**
	 * Copies the entries instead of keeping the caller's list, so later changes to that list do
	 * not show until setComment is called again. A null list makes addAll throw.
	 */
	public void setComment(List<Comment> cmts){
		mComments.clear();
		mComments.addAll(cmts);
		notifyDataSetChanged();
	}
	
	/**
	 * Inserting at index 0 makes a newly posted comment the first row.
	 */
	public void addComment(Comment cmt){
		mComments.add(0, cmt);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the comment's own id, so an id stays with its comment when the rows shift.
		Comment c = (Comment)getItem(position);
		return c.id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret;
		if (convertView == null) {
			ret = mInflater.inflate(R.layout.comment_post_item, null);
		} else {
			ret = convertView;
		}
		
		Comment pc = (Comment)getItem(position);
		setLonelyView(pc, ret);
		
		return ret;
	}
	
	/**
	 * Each bind hides the sub-reply group and shows the head and foot, so a recycled row always
	 * has this layout whatever it showed before.
	 */
	public void setLonelyView(Comment pc, View ret){
		ret.findViewById(R.id.vgSub).setVisibility(View.GONE);
		ret.findViewById(R.id.vgHead).setVisibility(View.VISIBLE);
		ret.findViewById(R.id.vgFoot).setVisibility(View.VISIBLE);
		
		TextView textViewComment = (TextView)ret.findViewById(R.id.textViewComment);
		textViewComment.setText(pc.content);
		TextView textViewTime = (TextView)ret.findViewById(R.id.textViewFootTime);
		textViewTime.setText(Utils.getTimeForDisplay(pc.getCreatedTime(), mContext));
		UserInfoLayout userInfoLayout = (UserInfoLayout)ret.findViewById(R.id.vgUserInfo);
		userInfoLayout.setAuthor(pc.author, mApp.getImageLoader());
		// onClick casts this tag back to an Integer for gotoUser. pc.author must be non-null here.
		userInfoLayout.setTag(pc.author.id);
		userInfoLayout.setOnClickListener(this);
		View head = ret.findViewById(R.id.vgHead);
		head.setTag(pc.id);
		head.setOnClickListener(this);
		
		TextView textViewCmtNum = (TextView)ret.findViewById(R.id.textViewCommentNum);
		textViewCmtNum.setVisibility(View.VISIBLE);
		// Appending an empty string turns the count into text. Passing a bare int to setText would
		// make it look up a string resource with that id.
		textViewCmtNum.setText(pc.getReplyCount()+"");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Dispatches on the view's layout id, and taps on any other view do nothing. When no
		// listener was given, taps are ignored.
		switch(id){
		case R.id.vgUserInfo:
			if(mAnswerAdapterInterface != null){
				int userId = (Integer)v.getTag();
				mAnswerAdapterInterface.gotoUser(userId);
			}
			break;
		case R.id.vgHead:
			if(mAnswerAdapterInterface != null){
				int replyId = (Integer)v.getTag();
				mAnswerAdapterInterface.reply(replyId);
			}
			break;
		}
	}

}
