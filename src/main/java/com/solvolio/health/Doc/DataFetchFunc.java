/*
 * Blocking HTTP helpers for the shop server. doHttp performs a GET and returns the body or null,
 * and the fetch and search methods build list addresses, call doHttp and turn the JSON reply into
 * ProductClass or Product objects. fetchProductClasses and fetchProduct return null on a network
 * or JSON failure. searchProduct instead fills a list the caller passes in and reports the outcome
 * with one of the status constants.
 */
package com.solvolio.health.Doc;

import android.util.Log;

import com.solvolio.health.net.HttpRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to fetch info from Server
 */
public class DataFetchFunc {
    public static final String TAG = "DataFetchFunc";

    /**
     * Result codes of searchProduct: more pages available, last page, no response, and a reply
     * that could not be parsed.
     */
    public static final int SUCCESS_MORE = 0;
    public static final int SUCCESS_DONE = 1;
    public static final int ERR_INTERNET = 2;
    public static final int ERR_UNKNOWN = 3;

    /**
     * Items per page requested by fetchProduct, also used to turn an item offset into a page
     * number.
     */
    public static final int PAGE_SIZE = 3;

    /**
     * Any IOException is printed and becomes a null return, which the callers treat as a failed
     * connection.
     */
    public static String doHttp(String url) {
        String ret = null;
        try {
            ret = HttpRequest.sendGet(url);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("DBG", url);
        Log.d("DBG", String.valueOf(ret));
        if (ret == null) {
            Log.v(TAG, "Internet connection failed");
            return null;
        }
        return ret;
    }

    public static List<ProductClass> fetchProductClasses() {
        String url = "http://shop.wellness.example/mobile/goods_class-index.html";
        String ret = doHttp(url);
        if (ret == null)
            return null;

        try
        {
            List<ProductClass> list = new ArrayList<>();

            JSONObject jo = new JSONObject(ret);
            // The list is read from datas.class_list, and any missing level throws and makes the
            // method return null.
            JSONArray jaData = jo.getJSONObject("datas").getJSONArray("class_list");
            for (int i = 0; i < jaData.length(); i++)
            {
                JSONObject joProductClass = jaData.getJSONObject(i);
                ProductClass pc = ProductClass.fromJson(joProductClass);
                list.add(pc);
            }

            return list;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static ProductInfo fetchProduct(Integer key, Integer order,
                                           Integer pid, int start) {
        String url = "http://shop.wellness.example/mobile/goods-goods_list.html";

        String tag;
        if (pid == null && key == null)
            tag = "?";
        else
            tag = "?";

        // Each parameter is joined with tag, which becomes "&" after the first one, so the query
        // reads like ?gc_id=5&key=2&order=1.
        if (pid != null) {
            url = url + tag + "gc_id=" + pid;
            tag = "&";
        }

        if (key != null) {
            url = url + tag + "key=" + key;
            tag = "&";
        }

        if (order != null) {
            url = url + tag + "order=" + order;
            tag = "&";
        }

        // start is an item offset: with PAGE_SIZE 3, start 6 gives curpage 3 (6/3+1) and start 1
        // gives 1, while start 0 leaves curpage out.
        if (start != 0)
        {
            int currentSize = (start / PAGE_SIZE) + 1;
            url = url + tag + "curpage=" + currentSize;
            tag = "&";
        }

        // The page size parameter is always added last, so the query is never empty.
        url = url + tag + "page=" + PAGE_SIZE;

        String ret = doHttp(url);
        if (ret == null)
            return null;
        try
        {
            List<Product> products = new ArrayList<>();

            JSONObject jo = new JSONObject(ret);

            // hasmore is required; a reply without it throws, and the method returns null.
            boolean hasMore = jo.getBoolean("hasmore");

            JSONObject joData = jo.getJSONObject("datas");
            JSONArray jaData = joData.getJSONArray("goods_list");
            for (int i = 0; i < jaData.length(); i++)
            {
                JSONObject joProduct = jaData.getJSONObject(i);
                Product product = Product.fromJson(joProduct);
                products.add(product);
            }

            // start is passed through unchanged together with the parsed page.
            return new ProductInfo(products, hasMore, start);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parsed products are appended to the caller's list, so results build up across calls, and a
     * product that fails to parse ends the call with ERR_UNKNOWN after the earlier ones were
     * already added.
     */
    public static int searchProduct(String keyWord, List<Product> products){
        String url = "http://shop.wellness.example/mobile/goods-goods_list.html";

        String tag = "?";
        if (keyWord != null) {
            try {
                // The keyword is URL-encoded as UTF-8; a null keyword requests the list with no
                // query at all.
                url = url + tag + "keyword=" + URLEncoder.encode(keyWord, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String ret = doHttp(url);
        if (ret == null)
            return ERR_INTERNET;
        try
        {
            JSONObject jo = new JSONObject(ret);

            boolean hasMore = jo.getBoolean("hasmore");

            JSONObject joData = jo.getJSONObject("datas");
            JSONArray jaData = joData.getJSONArray("goods_list");
            for (int i = 0; i < jaData.length(); i++)
            {
                JSONObject joProduct = jaData.getJSONObject(i);
                Product product = Product.fromJson(joProduct);
                products.add(product);
            }

            return hasMore?SUCCESS_MORE:SUCCESS_DONE;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return ERR_UNKNOWN;
        }
    }
}
