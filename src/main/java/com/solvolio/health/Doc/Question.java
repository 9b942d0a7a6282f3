/*
 * Parses a question, with its nested topic object and tags array, from JSON into public final
 * fields, and turns the stored creation time into a Date on request. fromJson logs any
 * JSONException it meets and returns null instead of throwing.
 */
package com.solvolio.health.Doc;

import com.solvolio.health.tools.Utils;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Question {

    /**
     * {
     * 	"qid":1,
     * 	"count_reply":4,
     * 	"time_create":1412987031,
     * 	"title":"身体不舒服怎么办?",
     * 	"content":"头疼头晕，晚上睡不着觉怎么办？",
     * 	"topic": {
     * 		"id":12,
     * 		"name":"内科"
     *        },
     *        "tags": [ ]
     * }
     */
    public final int qid;
    public final String title;
    public final int countReply;
    public final String content;
    /**
     * Seconds since the epoch, as read from time_create.
     */
    private final long timeCreated;
    public final Topic topic;
    public final List<Tag> tags;


    public static Question fromJson(JSONObject jo) {
        try {
            // The tag and topic parsers catch their own errors, so a bad tag entry is dropped and
            // a bad topic body gives a null topic; only a missing tags or topic key fails the
            // whole question here.
            List<Tag> tags = Tag.fromJson(jo.getJSONArray("tags"));
            Topic topic = Topic.fromJson(jo.getJSONObject("topic"));
            return new Question(
                    jo.getInt("qid"),
                    jo.getInt("count_reply"),
                    jo.getInt("time_create"),
                    jo.getString("title"),
                    jo.getString("content"),
                    topic,
                    tags);
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.writeErrorLog(e);
        }
        return null;
    }

    private Question(int qid, int countReply, int timeCreated, String title, String content, Topic topic, List<Tag> tags) {
        this.qid = qid;
        this.title = title;
        this.countReply = countReply;
        this.content = content;
        this.timeCreated = timeCreated;
        this.topic = topic;
        this.tags = tags;
    }

    public Date getTimeCreated() {
        // timeCreated is a long, so 1412987031 * 1000 is computed in long and gives 1412987031000
        // ms without int overflow.
        return new Date(timeCreated * 1000);
    }

}
