/*
 * Model of a forum post parsed from one flat JSON object with nested "images", "topic", "tags" and
 * "author" entries. fromJson builds the Image list, the Topic, the Tag list and the Author first
 * and then the post; a missing key or wrong type is logged and the result is null, while single
 * images or tags that fail to parse are dropped. Only the reply count is mutable, and creation and
 * last-reply times are Unix seconds turned into Date objects on request.
 */
package com.solvolio.health.Doc;

import com.solvolio.health.tools.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post {
    /**
     * Values of statusContent.
     */
    public static final int STATUS_CONTENT_NORMAL = 0;
    public static final int STATUS_CONTENT_HIDE = 1;
    /**
     * Values of statusAudit; STATUS_AUDIT_OTHER shares 0 with STATUS_CONTENT_NORMAL but applies to
     * a different field.
     */
    public static final int STATUS_AUDIT_PASS = 4;
    public static final int STATUS_AUDIT_OTHER = 0;

    public final int id;
    public final String title;
    public final String content;
    private int countReply;
    public final int statusAudit;
    public final int statusContent;
    private final long timeCreated;
    private final long timeReply;
    public final List<Image> imageList;
    public final Topic topic;
    public final List<Tag> tags;
    public final Author author;

    private Post(int id, String title, String content,
                int countReply, int statusAudit, int statusContent,
                int timeCreated, int timeReply, List<Image> imageList,
                Topic topic, List<Tag> tagList, Author author) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.countReply = countReply;
        this.statusAudit = statusAudit;
        this.statusContent = statusContent;
        this.timeCreated = timeCreated;
        this.timeReply = timeReply;
        this.imageList = imageList;
        this.topic = topic;
        this.tags = tagList;
        this.author = author;
    }

    public static Post fromJson(JSONObject jo) {
        Post post = null;
        try
        {
            JSONArray ja = jo.getJSONArray("images");

            List<Image> imageList = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++)
            {
                Image img = Image.fromJson(ja.getJSONObject(i));
                // An image whose location keys are missing comes back as null and is left out of
                // the list.
                if (img != null)
                    imageList.add(img);
            }

            Topic topic = Topic.fromJson(jo.getJSONObject("topic"));

            ja = jo.getJSONArray("tags");
            List<Tag> tagList = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++)
            {
                Tag tag = Tag.fromJson(ja.getJSONObject(i));
                if (tag != null)
                    tagList.add(tag);
            }

            Author author = Author.fromJson(jo.getJSONObject("author"));

            // The post's own fields are read from the top-level object, whereas Article reads its
            // fields from a nested "article" object.
            post = new Post(jo.getInt("id"), jo.getString("title"), jo.getString("content"),
                    jo.getInt("count_reply"), jo.getInt("status_audit"), jo.getInt("status_content"),
                    jo.getInt("time_create"), jo.getInt("time_reply"), imageList,
                    topic, tagList, author);

        }
        catch (JSONException e)
        {
            Utils.writeErrorLog(e);
            e.printStackTrace();
        }
        return post;
    }

    public int getCountReply() {
        return countReply;
    }

    public void setCountReply(int cr) {
        countReply = cr;
    }

    public Date getTimeCreated() {
        // Seconds times 1000 as a long, e.g. a time_create of 1500000000 gives 1500000000000
        // milliseconds.
        return new Date(timeCreated * 1000);
    }

    public Date getTimeReply() {
        return new Date(timeReply * 1000);
    }

}
