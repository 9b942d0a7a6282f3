/*
 * Author of a post, article or comment, read from the JSON keys id, v_status, gender, user_name,
 * user_job_area and avatar; toJson writes the same keys back, so the two round-trip. fromJson logs
 * the error and returns null when any of these keys is missing or has the wrong type.
 */
package com.solvolio.health.Doc;

import com.solvolio.health.net.HttpContants;
import com.solvolio.health.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Author {
    /**
     * Values stored in gender.
     */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int STATUS_V = 4;

    public final int id;
    public final String name;
    public final int status;
    public final int gender;
    public final String description;
    private final String avatar;

    public static Author fromJson(JSONObject jo) {
        Author author = null;
        try
        {
            author = new Author(jo.getInt("id"),jo.getInt("v_status"),
                    jo.getInt("gender"),jo.getString("user_name"),
                    jo.getString("user_job_area"),jo.getString("avatar"));
        }
        catch (JSONException e) {
            Utils.writeErrorLog(e);
            e.printStackTrace();
        }
        return author;
    }

    private Author(int id, int status, int gender, String name, String description, String avatar)
    {
        this.id = id;
        this.name = name;
        this.status = status;
        this.gender = gender;
        this.description = description;
        this.avatar = avatar;
    }

    public String getAvatar() {
        // Addresses already starting with "http" pass through; anything else is treated as a path
        // under the server root, e.g. "/img/a.png" becomes the root followed by "/img/a.png".
        return avatar.startsWith("http") ? avatar : HttpContants.getRootUrl() + avatar;
    }

    public JSONObject toJson() {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("id", id);
            jo.put("v_status", status);
            jo.put("gender", gender);
            jo.put("user_name", name);
            // Writes the raw avatar value rather than the resolved address from getAvatar, so
            // parsing the result again gives the same Author.
            jo.put("avatar", avatar);
            jo.put("user_job_area", description);
        }
        catch (JSONException e) {
            Utils.writeErrorLog(e);
            e.printStackTrace();
        }
        return jo;
    }
}
