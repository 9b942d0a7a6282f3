/*
 * Converts tags to and from JSON objects keyed by tag_id and tag_name, parsing either one object
 * or a whole array of them. Failures are written to the error log and become a null result instead
 * of being thrown, and Topic reuses the package-private constructor with its own keys.
 */
package com.solvolio.health.Doc;

import com.solvolio.health.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag {

    /**
     * {
     * 	"tag_id":6
     * 	"tag_name":"口腔护理"
     * }
     */
    public final int id;
    public final String name;

    public static List<Tag> fromJson(JSONArray ja) {
        List<Tag> list;
        try {
            list = new ArrayList<Tag>();
            for (int i = 0; i < ja.length(); i++) {
                Tag t = fromJson(ja.getJSONObject(i));
                // An entry missing tag_id or tag_name comes back null and is skipped, so the list
                // can be shorter than the array.
                if (t != null)
                    list.add(t);
            }
        } catch (JSONException e) {
            Utils.writeErrorLog(e);
            e.printStackTrace();
            // A non-object element ends the loop here and discards the tags already collected.
            list = null;
        }
        return list;
    }

    public static Tag fromJson(JSONObject jo) {
        Tag tag;
        try {
            int id = jo.getInt("tag_id");
            String name = jo.getString("tag_name");
            tag = new Tag(id, name);
        } catch (JSONException e) {
            Utils.writeErrorLog(e);
            e.printStackTrace();
            tag = null;
        }
        return tag;
    }

    Tag(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public JSONObject toJson() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("tag_id", id);
            object.put("tag_name", name);
        } catch (JSONException e) {
            Utils.writeErrorLog(e);
            e.printStackTrace();
            object = null;
        }
        return object;
    }

}
