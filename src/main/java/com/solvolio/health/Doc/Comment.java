/*
 * Threaded comment model parsed from server JSON: each comment holds its author, text, creation
 * time in Unix seconds, the id of the comment it answers and a mutable list of replies. fromJson
 * recurses through "reply_data" arrays, so replies are full Comment objects, and the array
 * overload drops entries that fail to parse. addSubComment attaches a reply to this comment when
 * it answers this comment or one of its direct replies, which keeps the thread two levels deep
 * under the top comment.
 */
package com.solvolio.health.Doc;

import com.solvolio.health.tools.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    public final int id;
    public final int parentId;
    private List<Comment> mReplys;
    private final long mCreatedTime;
    public final Author author;
    public final String content;
    /**
     * Reply count from the server; getReplyCount uses it only while the reply list is empty.
     */
    int mReplyCount;

    public static Comment fromJson(JSONObject jo) {
        Comment ret = null;
        try
        {
            Author author = Author.fromJson(jo.getJSONObject("author"));

            // Without reply_data the list stays empty but mutable, so addComment still works on
            // it.
            List<Comment> comments = new ArrayList<>();
            if(jo.has("reply_data"))
                comments = fromJson(jo.getJSONArray("reply_data"));


            // A missing reply_id leaves parentId at 0.
            int replyId = 0;
            if (jo.has("reply_id"))
                replyId = jo.getInt("reply_id");

            int id;
            // When both keys exist, aid is used and id is ignored.
            if (jo.has("aid"))
                id = jo.getInt("aid");
            else
                id = jo.getInt("id");


            // Falls back to the number of parsed replies when count_reply is missing, e.g. three
            // entries in reply_data and no count_reply give 3.
            int countReply = comments.size();
            if (jo.has("count_reply"))
                countReply = jo.getInt("count_reply");

            ret = new Comment(id, replyId, author,
                    jo.getString("content"), comments,
                    countReply, jo.getInt("time_create"));
        }
        catch (JSONException e)
        {
            Utils.writeErrorLog(e);
            e.printStackTrace();
        }
        return ret;
    }

    public static List<Comment> fromJson(JSONArray ja) {
        List<Comment> ret = new ArrayList<>();
        for (int i=0; i < ja.length(); i++)
        {
            try
            {
                // A comment that fails inside fromJson has already been logged there and comes
                // back as null, so it is skipped here.
                Comment c = Comment.fromJson(ja.getJSONObject(i));
                if (c != null)
                    ret.add(c);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private Comment(int id, int parentId, Author author, String content, List<Comment> comments,
                    int countReply, int timeCreated)
    {
        this.id = id;
        this.parentId = parentId;
        this.author = author;
        this.content = content;
        this.mReplys = comments;
        this.mCreatedTime = timeCreated;
        this.mReplyCount = countReply;
    }

    public Date getCreatedTime() {
        return new Date(mCreatedTime * 1000);
    }

    public void addComment(Comment cmt) {
        mReplys.add(cmt);
    }

    public final List<Comment> getReplys() {
        return mReplys;
    }

    public int getReplyCount() {
        // Once any reply is in the list, the list size wins over the server count, e.g. a server
        // count of 10 with 2 replies added gives 2.
        return mReplys.size() == 0 ? mReplyCount : mReplys.size();
    }

    public void setReplyCount(int rc) {
        mReplyCount = rc;
    }

    /**
     * Replies are not written; only the author and the scalar fields are, with the time left in
     * seconds as stored.
     */
    public String toJson() {
        String ret = null;
        try {
            JSONObject jo = new JSONObject();
            jo.put("id", id);
            jo.put("reply_id", parentId);
            jo.put("count_reply", mReplyCount);
            jo.put("content", content);
            jo.put("time_create", mCreatedTime);
            jo.put("author", author.toJson());
            ret = jo.toString();
        }
        catch (JSONException e) {
            Utils.writeErrorLog(e);
        }
        return ret;
    }

    /**
     * Matches the reply against this comment's id or the ids of its direct replies, and in both
     * cases appends it to this comment's own list rather than under the matched reply. Returns
     * false when neither matches, leaving the thread unchanged.
     */
    public boolean addSubComment(Comment c) {
        if (c.parentId == this.id) {
            this.addComment(c);
            return true;
        } else {
            for (Comment subCmt : this.getReplys()) {
                if (subCmt.id == c.parentId) {
                    this.addComment(c);
                    return true;
                }
            }
        }
        return false;
    }
}
