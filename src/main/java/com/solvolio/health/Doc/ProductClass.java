/*
 * Models one product category read from a JSON object with the keys gc_id, gc_name, image and
 * text. fromJson is the only way to build one, through the private constructor, and toString
 * writes the same four keys back out, so a parsed object turns back into JSON of the same shape.
 */
package com.solvolio.health.Doc;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductClass {

    public static final String GC_ID = "gc_id";
    public static final String GC_NAME = "gc_name";
    public static final String IMAGE = "image";
    public static final String TEXT = "text";

    /**
     * A missing key or a gc_id that cannot be read as an int throws JSONException to the caller;
     * nothing is caught here.
     */
    public static ProductClass fromJson(JSONObject jo) throws JSONException {
        return new ProductClass(
                jo.getInt(GC_ID),
                jo.getString(GC_NAME),
                jo.getString(IMAGE),
                jo.getString(TEXT));
    }

    private int mId;
    private String mName;
    private String mImage;
    private String mText;

    private ProductClass(int id, String name, String image, String text) {
        mId = id;
        mName = name;
        mImage = image;
        mText = text;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getImage() {
        return mImage;
    }

    public String getText() {
        return mText;
    }

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(GC_ID, mId);
            jo.put(GC_NAME, mName);
            jo.put(IMAGE, mImage);
            jo.put(TEXT, mText);
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
