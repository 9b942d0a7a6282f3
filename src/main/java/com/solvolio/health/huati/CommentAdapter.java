/*
 * Flattens top-level comments and their replies into one list of rows for a ListView, and tags
 * each row with a type that says where it sits in a thread. A comment without replies is a single
 * LONELY row. A comment with replies becomes a HEAD row, then its replies, then a FOOT row that
 * repeats the parent and shows its time. addComment and setComment build the rows from server
 * lists, insertComment patches them for one new comment, and getView draws each row by showing or
 * hiding parts of one shared layout. Clicks on authors, reply buttons and reply text go to the
 * CommentAdapterInterface, with the id held in each view's tag.
 */
package com.solvolio.health.huati;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvolio.health.Doc.Author;
import com.solvolio.health.Doc.Comment;
import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.tools.Utils;
import com.solvolio.health.widget.UserInfoLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Row types. A thread with replies always runs HEAD, then either SUB_LONELY for a single reply
	 * or SUB_HEAD, any SUB_BODY rows and SUB_FOOT, then FOOT. A comment without replies is LONELY.
	 * insertComment relies on this order when it checks the row right after a parent.
	 */
	private static final int TYPE_HEAD = 1;
	private static final int TYPE_SUB_HEAD = 2;
	private static final int TYPE_SUB_BODY = 3;
	private static final int TYPE_SUB_FOOT = 4;
	private static final int TYPE_FOOT = 5;
	private static final int TYPE_LONELY = 6;
	private static final int TYPE_SUB_LONELY = 7;

	/**
	 * One row of the list. A parent with replies yields two rows with the same id: its HEAD and
	 * its FOOT.
	 */
	private static class PostComment
	{
		Author author;
		String content;
		Date time;
		int id;
		int replySize;
		int parentId;
		String name;
		int type;// 样式

		/**
		 * Copies every field of another row but takes its own type. insertComment uses it to make
		 * the FOOT row for a parent that gets its first reply.
		 */
		public PostComment(PostComment c, int type)
		{
			this.type = type;
			this.author = c.author;
			this.content = c.content;
			this.time = c.time;
			this.id = c.id;
			this.replySize = c.replySize;
			this.name = c.name;
			this.parentId = c.parentId;
		}

		/**
		 * name is left null; time and replySize come from the Comment's getters.
		 */
		public PostComment(Comment c, int type)
		{
			this.type = type;
			this.author = c.author;
			this.content = c.content;
			this.time = c.getCreatedTime();
			this.id = c.id;
			this.replySize = c.getReplyCount();
			this.name = null;
			this.parentId = c.parentId;
		}
	}

	/**
	 * Rows in display order. getView reads them by position, and insertComment finds a parent's
	 * neighbours by index.
	 */
	List<PostComment> mComments = new ArrayList<PostComment>();
	private CommentAdapterInterface mCommentAdapterInterface;
	private LayoutInflater mInflater = null;
	Context mContext;
	HealthApplication mApp;

	public CommentAdapter(Context c, CommentAdapterInterface cai)
	{
		mContext = c;
		mCommentAdapterInterface = cai;
		mApp = (HealthApplication) mContext.getApplicationContext();
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Inserts one new comment without reloading. A top-level comment becomes a LONELY row at the
	 * very top. A reply goes directly after its parent's first row, so the newest reply shows
	 * first, and the old first reply is retyped to keep the row order valid. If the parent is not
	 * in the list, or the row after it has an unexpected type, an error is logged and the method
	 * returns with no change and no refresh.
	 */
	public void insertComment(Comment c)
	{
		if (c.parentId != 0)// 是子评论
		{
			// Finds the first row with the parent's id. For a parent with replies that is its HEAD
			// row, which comes before its FOOT row.
			int i;
			for (i = 0; i < mComments.size(); i++)
			{
				PostComment pc = mComments.get(i);
				if (pc.id == c.parentId)
				{
					break;
				}
			}
			if (i >= mComments.size())
			{
				Utils.writeErrorLog("CommentAdapter:	wrong index 67	" + c.toJson());
				return;
			}

			PostComment pc = mComments.get(i);
			// the new reply is always inserted directly below its parent
			int type = TYPE_SUB_HEAD;
			// First reply to comment 5: [LONELY 5] becomes [HEAD 5, FOOT 5], and adding the reply
			// at i+1 then gives [HEAD 5, SUB_LONELY r, FOOT 5]. The FOOT copy keeps replySize 0,
			// because only the parent's first row is counted up below.
			if (pc.replySize == 0)
			{
				pc.type = TYPE_HEAD;
				mComments.add(i + 1, new PostComment(pc, TYPE_FOOT));
				type = TYPE_SUB_LONELY;
			}
			else if (pc.replySize == 1)
			{
				// The only reply must be the SUB_LONELY row right below the parent. It becomes the
				// last reply, and the new reply goes above it as SUB_HEAD: [HEAD, SUB_HEAD new,
				// SUB_FOOT old, FOOT].
				int j = i + 1;
				if (j >= mComments.size())
				{
					Utils.writeErrorLog("CommentAdapter:	wrong index 78	" + c.toJson());
					return;
				}
				PostComment pc2 = mComments.get(j);
				if (pc2.type != TYPE_SUB_LONELY)
				{
					Utils.writeErrorLog("CommentAdapter:	wrong index 86	" + c.toJson());
					return;
				}

				pc2.type = TYPE_SUB_FOOT;
			}
			else
			{
				// With two or more replies, the row below the parent must be SUB_HEAD. It moves to
				// SUB_BODY, and the new reply takes SUB_HEAD.
				int j = i + 1;
				if (j >= mComments.size())
				{
					Utils.writeErrorLog("CommentAdapter:	wrong index 91	" + c.toJson());
					return;
				}
				PostComment pc2 = mComments.get(j);
				if (pc2.type != TYPE_SUB_HEAD)
				{
					Utils.writeErrorLog("CommentAdapter:	wrong index 98	" + c.toJson());
					return;
				}

				pc2.type = TYPE_SUB_BODY;
			}

			PostComment pcAdd = new PostComment(c, type);
			mComments.add(i + 1, pcAdd);
			// Only the parent's first row is counted, and that is the row the next search for this
			// parent finds.
			pc.replySize++;
		}
		else
		{
			PostComment pc = new PostComment(c, TYPE_LONELY);
			mComments.add(0, pc);
		}

		// The rows changed, so the list binds them again.
		notifyDataSetChanged();
	}

	/**
	 * Replaces all rows. A null list leaves the adapter empty, and the view is told of that too.
	 */
	public void setComment(List<Comment> cmts)
	{
		// Clearing first matters because addComment only appends.
		mComments.clear();
		if (cmts != null)
		{
			addComment(cmts);
		}
		else
		{
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends rows for each comment after those already present and refreshes once at the end. A
	 * comment with three replies gives HEAD, SUB_HEAD, SUB_BODY, SUB_FOOT, FOOT; one with a single
	 * reply gives HEAD, SUB_LONELY, FOOT. Each reply's type comes from comparing its index in
	 * getReplys with getReplyCount.
	 */
	public void addComment(List<Comment> cmts)
	{
		for (Comment c : cmts)
		{
			if (c.getReplyCount() > 0)
			{
				PostComment pc = new PostComment(c, TYPE_HEAD);
				mComments.add(pc);

				int idx = 0;
				for (Comment subc : c.getReplys())
				{
					// The first reply is SUB_LONELY when it is also the last one, otherwise
					// SUB_HEAD.
					if (idx == 0)
					{
						if (c.getReplyCount() == 1)
						{
							PostComment pc1 = new PostComment(subc, TYPE_SUB_LONELY);
							mComments.add(pc1);
						}
						else
						{
							PostComment pc1 = new PostComment(subc, TYPE_SUB_HEAD);
							mComments.add(pc1);
						}
					}
					else if (idx == c.getReplyCount() - 1)
					{
						PostComment pc1 = new PostComment(subc, TYPE_SUB_FOOT);
						mComments.add(pc1);
					}
					else
					{
						PostComment pc1 = new PostComment(subc, TYPE_SUB_BODY);
						mComments.add(pc1);
					}
					idx++;
				}
				if (c.getReplyCount() > 0)
				{
					PostComment pc1 = new PostComment(c, TYPE_FOOT);
					mComments.add(pc1);
				}

			}
			else
			{
				PostComment pc = new PostComment(c, TYPE_LONELY);
				mComments.add(pc);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mComments.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View ret;
		// Every row uses the same layout, so any recycled view fits. Each set* method sets the
		// visibility of the sections it needs, which undoes whatever the view's earlier type left.
		if (null == convertView)
		{
			ret = mInflater.inflate(R.layout.comment_post_item, null);
		}
		else
		{
			ret = convertView;
		}
		PostComment pc = (PostComment) getItem(position);

		switch (pc.type)
		{
			case TYPE_HEAD:
				setHeadView(pc, ret);
				break;
			case TYPE_SUB_HEAD:
				setSubHeadView(pc, ret);
				break;
			case TYPE_SUB_BODY:
				setSubBodyView(pc, ret);
				break;
			case TYPE_SUB_FOOT:
				setSubFootView(pc, ret);
				break;
			case TYPE_FOOT:
				setFootView(pc, ret);
				break;
			case TYPE_LONELY:
				setLonelyView(pc, ret);
				break;
			case TYPE_SUB_LONELY:
				setSubLonelyView(pc, ret);
				break;
			// An unknown type is logged, and the view is returned without being bound.
			default:
				Utils.writeErrorLog("Wrong statue:	" + position);
		}

		return ret;
	}

	/**
	 * Builds the reply line as the author's name, a colon, and the content in a second colour, all
	 * inside a format string. Html.fromHtml turns it into styled text.
	 */
	private Spanned createHtml(PostComment pc)
	{
		String htmlFmt = "<font color=\"#000000\">%1$s：</font><font color=\"#767676\">%2$s</font>";
		String htmlStr = String.format(htmlFmt, pc.author.name, pc.content);
		return Html.fromHtml(htmlStr);
	}

	/**
	 * The four reply-row methods differ only in background and in viewSubSep. viewSubSep is shown
	 * for SUB_HEAD and SUB_BODY and hidden for SUB_FOOT and SUB_LONELY, the last or only reply.
	 * The reply text carries the reply's id, so tapping it asks to reply to that reply.
	 */
	public void setSubHeadView(PostComment pc, View ret)
	{
		View viewSub = ret.findViewById(R.id.vgSub);
		viewSub.setVisibility(View.VISIBLE);
		viewSub.setBackgroundResource(R.drawable.comment_item_sub_head_background);
		ret.findViewById(R.id.viewSubSep).setVisibility(View.VISIBLE);
		ret.findViewById(R.id.vgHead).setVisibility(View.GONE);
		ret.findViewById(R.id.vgFoot).setVisibility(View.GONE);

		TextView textViewComment = (TextView) ret.findViewById(R.id.textViewSubComment);
		textViewComment.setText(createHtml(pc));
		textViewComment.setTag(pc.id);
		textViewComment.setOnClickListener(this);

		TextView textViewTime = (TextView) ret.findViewById(R.id.textViewSubTime);
		textViewTime.setText(Utils.getTimeForDisplay(pc.time, this.mContext));
	}

	public void setSubFootView(PostComment pc, View ret)
	{
		View viewSub = ret.findViewById(R.id.vgSub);
		viewSub.setVisibility(View.VISIBLE);
		viewSub.setBackgroundResource(R.drawable.comment_item_sub_foot_background);
		ret.findViewById(R.id.viewSubSep).setVisibility(View.GONE);
		ret.findViewById(R.id.vgHead).setVisibility(View.GONE);
		ret.findViewById(R.id.vgFoot).setVisibility(View.GONE);

		TextView textViewComment = (TextView) ret.findViewById(R.id.textViewSubComment);
		textViewComment.setText(createHtml(pc));
		textViewComment.setTag(pc.id);
		textViewComment.setOnClickListener(this);

		TextView textViewTime = (TextView) ret.findViewById(R.id.textViewSubTime);
		textViewTime.setText(Utils.getTimeForDisplay(pc.time, this.mContext));
	}

	public void setSubBodyView(PostComment pc, View ret)
	{
		View viewSub = ret.findViewById(R.id.vgSub);
		viewSub.setVisibility(View.VISIBLE);
		ret.findViewById(R.id.viewSubSep).setVisibility(View.VISIBLE);
		viewSub.setBackgroundResource(R.drawable.comment_item_sub_body_background);
		ret.findViewById(R.id.vgHead).setVisibility(View.GONE);
		ret.findViewById(R.id.vgFoot).setVisibility(View.GONE);

		TextView textViewComment = (TextView) ret.findViewById(R.id.textViewSubComment);
		textViewComment.setText(createHtml(pc));
		textViewComment.setTag(pc.id);
		textViewComment.setOnClickListener(this);

		TextView textViewTime = (TextView) ret.findViewById(R.id.textViewSubTime);
		textViewTime.setText(Utils.getTimeForDisplay(pc.time, this.mContext));
	}

	public void setSubLonelyView(PostComment pc, View ret)
	{
		View viewSub = ret.findViewById(R.id.vgSub);
		viewSub.setVisibility(View.VISIBLE);
		ret.findViewById(R.id.viewSubSep).setVisibility(View.GONE);
		viewSub.setBackgroundResource(R.drawable.comment_item_sub_lonely_background);
		ret.findViewById(R.id.vgHead).setVisibility(View.GONE);
		ret.findViewById(R.id.vgFoot).setVisibility(View.GONE);

		TextView textViewComment = (TextView) ret.findViewById(R.id.textViewSubComment);
		textViewComment.setText(createHtml(pc));
		textViewComment.setTag(pc.id);
		textViewComment.setOnClickListener(this);

		TextView textViewTime = (TextView) ret.findViewById(R.id.textViewSubTime);
		textViewTime.setText(Utils.getTimeForDisplay(pc.time, this.mContext));
	}

	/**
	 * A top-level comment without replies shows both the head and foot sections, so one row holds
	 * the author, text, time and reply button.
	 */
	public void setLonelyView(PostComment pc, View ret)
	{
		ret.findViewById(R.id.vgSub).setVisibility(View.GONE);
		ret.findViewById(R.id.vgHead).setVisibility(View.VISIBLE);
		ret.findViewById(R.id.vgFoot).setVisibility(View.VISIBLE);

		TextView textViewComment = (TextView) ret.findViewById(R.id.textViewComment);
		textViewComment.setText(pc.content);

		TextView textViewTime = (TextView) ret.findViewById(R.id.textViewFootTime);
		textViewTime.setText(Utils.getTimeForDisplay(pc.time, this.mContext));

		UserInfoLayout userInfoLayout = (UserInfoLayout) ret.findViewById(R.id.vgUserInfo);
		userInfoLayout.setAuthor(pc.author, mApp.getImageLoader());
		// The tag holds the author id, which onClick passes to gotoUser; the listener is set after
		// setAuthor, which sets its own.
		userInfoLayout.setTag(pc.author.id);
		userInfoLayout.setOnClickListener(this);

		View buttonReply = ret.findViewById(R.id.buttonReply);
		buttonReply.setTag(pc.id);
		buttonReply.setOnClickListener(this);
	}

	/**
	 * The first row of a thread is like a lonely row without the foot. Its time is shown in the
	 * thread's FOOT row instead.
	 */
	public void setHeadView(PostComment pc, View ret)
	{
		ret.findViewById(R.id.vgSub).setVisibility(View.GONE);
		ret.findViewById(R.id.vgHead).setVisibility(View.VISIBLE);
		ret.findViewById(R.id.vgFoot).setVisibility(View.GONE);

		TextView textViewComment = (TextView) ret.findViewById(R.id.textViewComment);
		textViewComment.setText(pc.content);

		UserInfoLayout userInfoLayout = (UserInfoLayout) ret.findViewById(R.id.vgUserInfo);
		userInfoLayout.setAuthor(pc.author, mApp.getImageLoader());
		userInfoLayout.setTag(pc.author.id);
		userInfoLayout.setOnClickListener(this);

		View buttonReply = ret.findViewById(R.id.buttonReply);
		buttonReply.setTag(pc.id);
		buttonReply.setOnClickListener(this);
	}

	/**
	 * Closes a thread with only the parent's time and sets no listeners.
	 */
	public void setFootView(PostComment pc, View ret)
	{
		ret.findViewById(R.id.vgSub).setVisibility(View.GONE);
		ret.findViewById(R.id.vgHead).setVisibility(View.GONE);
		ret.findViewById(R.id.vgFoot).setVisibility(View.VISIBLE);

		TextView textViewTime = (TextView) ret.findViewById(R.id.textViewFootTime);
		textViewTime.setText(Utils.getTimeForDisplay(pc.time, this.mContext));
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches by view id and reads the id stored in the tag by the set* methods. That is an
		// author id for the user block, or a comment id for the reply button or a reply's text.
		// Nothing is called when no interface was given.
		int id = v.getId();
		switch (id)
		{
			case R.id.vgUserInfo:
				if (mCommentAdapterInterface != null)
				{
					int userId = (Integer) v.getTag();
					mCommentAdapterInterface.gotoUser(userId);
				}
				break;
			case R.id.buttonReply:
			// Both reply cases fall through into default, which only breaks.
			case R.id.textViewSubComment:
				if (mCommentAdapterInterface != null)
				{
					int replyId = (Integer) v.getTag();
					mCommentAdapterInterface.reply(replyId);
				}
			default:
				break;
		}
	}

	/**
	 * Callbacks supplied by the screen that owns the list.
	 */
	public interface CommentAdapterInterface
	{
		public void gotoUser(int userId);

		public void reply(int replyId);
	}
}
