/*
 * A Tag read from and written to JSON with the keys id and name instead of tag_id and tag_name.
 * Its static fromJson hides Tag's, so the declared type at the call picks the parser, while toJson
 * overrides Tag's, so a Topic held as a Tag still writes its own keys; errors are logged and give
 * null.
 */
package com.solvolio.health.Doc;

import com.solvolio.health.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 {
    "id":1,
    "name":"内科",
 * }
 */

public class Topic extends Tag {

    public static Topic fromJson(JSONObject jo) {
        Topic topic;
        try {
            int id = jo.getInt("id");
            String name = jo.getString("name");
            topic = new Topic(id, name);
        } catch (JSONException e) {
            Utils.writeErrorLog(e);
            e.printStackTrace();
            topic = null;
        }
        return topic;
    }

    private Topic(int id, String name) {
        super(id, name);
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("id", id);
            object.put("name", name);
        } catch (JSONException e) {
            Utils.writeErrorLog(e);
            e.printStackTrace();
            object = null;
        }
        return object;
    }
}
