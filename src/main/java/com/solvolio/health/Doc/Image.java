/*
 * Picture reference holding full-size and thumbnail paths from the JSON keys location and
 * small_location. fromJson returns null if either key is missing, toJson writes the same keys
 * back, and the getters prefix the server root to build full addresses.
 */
package com.solvolio.health.Doc;

import com.solvolio.health.net.HttpContants;
import com.solvolio.health.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Image {
    public final String fullSize;
    public final String thumbSize;

    public static Image fromJson(JSONObject jo){
        Image image = null;
        try
        {
            String full = jo.getString("location");
            String thumb = jo.getString("small_location");

            image = new Image(full, thumb);
        }
        catch (JSONException e)
        {
            Utils.writeErrorLog(e);
            e.printStackTrace();
        }
        return image;
    }

    private Image(String full, String thumb) {
        this.fullSize = full;
        this.thumbSize = thumb;
    }

    public JSONObject toJson() {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("location", fullSize);
            jo.put("small_location", thumbSize);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Unlike Author.getAvatar, the root is always prepended, so the stored paths must be relative.
     */
    public String getFullPic() {
        return HttpContants.getRootUrl() + fullSize;
    }

    public String getThumbPic() {
        return HttpContants.getRootUrl() + thumbSize;
    }
}
