/*
 * Model of an article parsed from a server JSON object that nests the article's own fields under
 * "article", next to sibling "topic", "tags" and "author" objects. fromJson builds the Topic, the
 * Tag list and the Author first and then the Article; a missing key or wrong type anywhere is
 * logged and yields null. Only the reply count can change after construction, and times are kept
 * as Unix seconds and turned into Date objects on request.
 */
package com.solvolio.health.Doc;

import com.solvolio.health.tools.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article {
    public final int id;
    public final String title;
    public final String content;
    private int countReply;
    private final long timeCreated;
    private final long timeReply;
    public final Topic topic;
    public final List<Tag> tags;
    public final Author author;

    private Article(int id, String title, String content,
                int countReply,
                int timeCreated, int timeReply, Topic topic,
                List<Tag> tagList, Author author) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.countReply = countReply;
        this.timeCreated = timeCreated;
        this.timeReply = timeReply;
        this.topic = topic;
        this.tags = tagList;
        this.author = author;
    }

    public static Article fromJson(JSONObject jo) {
        Article article = null;
        try
        {
            // Nested objects are parsed before the article, so a JSONException in any of them
            // aborts the whole build and fromJson returns null.
            Topic topic = Topic.fromJson(jo.getJSONObject("topic"));

            JSONArray ja = jo.getJSONArray("tags");
            List<Tag> tagList = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++)
            {
                Tag tag = Tag.fromJson(ja.getJSONObject(i));
                // A tag that fails to parse is skipped instead of failing the article.
                if (tag != null)
                    tagList.add(tag);
            }

            Author author = Author.fromJson(jo.getJSONObject("author"));

            JSONObject joArticle = jo.getJSONObject("article");
            article = new Article(joArticle.getInt("id"), joArticle.getString("title"), joArticle.getString("content"),
                    joArticle.getInt("count_reply"), joArticle.getInt("time_create"),
                    joArticle.getInt("time_reply"), topic, tagList, author);

        }
        catch (JSONException e) {
            Utils.writeErrorLog(e);
            e.printStackTrace();
        }
        return article;
    }

    public int getCountReply() {
        return countReply;
    }

    public void setCountReply(int cr) {
        countReply = cr;
    }

    public Date getTimeCreated() {
        // Stored seconds times 1000 give the milliseconds Date expects; the long field keeps the
        // product from overflowing int, e.g. 1600000000 becomes 1600000000000.
        return new Date(timeCreated * 1000);
    }

    public Date getTimeReply() {
        return new Date(timeReply * 1000);
    }
}
