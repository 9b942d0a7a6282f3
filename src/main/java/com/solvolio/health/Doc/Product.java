/*
 * Serializable shop item built from one goods_list JSON entry. fromJson throws JSONException when
 * any of its nine keys is missing or mistyped instead of returning null. toString writes the same
 * keys back as a JSON string, so a product can travel as text and be parsed again with fromJson.
 * Getters expose the parsed values, while detail and readme return fixed text.
 */
package com.solvolio.health.Doc;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable{
    /**
     * A fixed serial id keeps Product streams readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -7267705836140387747L;

    /**
     * Key names shared by fromJson and toString, so reading and writing stay in step.
     */
    public static final String GOODS_NAME = "goods_name";
    public static final String GOODS_PRICE = "goods_price";
    public static final String GOODS_ID = "goods_id";
    public static final String GOODS_MARKETPRICE = "goods_marketprice";
    public static final String GOODS_IMAGEURL = "goods_image_url";
    public static final String STORE_NAME = "store_name";
    public static final String GOODS_IMAGE = "goods_image";
    public static final String GOODS_SALENUM = "goods_salenum";
    public static final String EVALUATION_START = "evaluation_good_star";
    public static final String EVALUATION_COUNT = "evaluation_count";

    private int mId;
    private String mName;
    private double mPrice;
    /**
     * Market price, read from goods_marketprice.
     */
    private double mBargin;
    private int mSaleNum;
    /**
     * Rating from evaluation_good_star; mStarCount holds evaluation_count.
     */
    private double mStar;
    private int mStarCount;
    private String mImageUrl;
    private String mShopName;

    private Product(int id, String name, double price, double bargin, String url, int saleNum,
        double star, int count, String shop) {
        this.mId = id;
        this.mName = name;
        this.mPrice = price;
        this.mBargin = bargin;
        this.mImageUrl = url;
        this.mSaleNum = saleNum;
        this.mStar = star;
        this.mStarCount = count;
        this.mShopName = shop;
    }

    public static Product fromJson(JSONObject jo) throws JSONException {
        return new Product(jo.getInt(GOODS_ID), jo.getString(GOODS_NAME),
            jo.getDouble(GOODS_PRICE), jo.getDouble(GOODS_MARKETPRICE),
            jo.getString(GOODS_IMAGEURL), jo.getInt(GOODS_SALENUM), jo.getDouble(EVALUATION_START),
            jo.getInt(EVALUATION_COUNT), jo.getString(STORE_NAME));
    }

    /**
     * Returns null only when put throws, which for the double fields happens if a price or rating
     * is NaN or infinite.
     */
    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(GOODS_ID, mId);
            jo.put(GOODS_NAME, mName);
            jo.put(GOODS_PRICE, mPrice);
            jo.put(GOODS_MARKETPRICE, mBargin);
            jo.put(GOODS_IMAGEURL, mImageUrl);
            jo.put(GOODS_SALENUM, mSaleNum);
            jo.put(EVALUATION_START, mStar);
            jo.put(EVALUATION_COUNT, mStarCount);
            jo.put(STORE_NAME, mShopName);
            return jo.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getTitle() {
        return mName;
    }

    public String getPicture() {
        return mImageUrl;
    }

    public double getPrice() {
        return mPrice;
    }

    public double getBargin() {
        return mBargin;
    }

    /**
     * Returns the evaluation count, not the rating; getStar returns the rating.
     */
    public int getStartCount() {
        return mStarCount;
    }

    /**
     * Fixed Chinese label meaning product details, the same for every product.
     */
    public String getDetail() {
        return "商品详情";
    }

    /**
     * Fixed Chinese label meaning purchase notes, the same for every product.
     */
    public String getReadme() {
        return "购买须知";
    }

    public int getProductId() {
        return mId;
    }

    public double getStar() {
        return mStar;
    }

    public String getShopName() {
        return mShopName;
    }
}
