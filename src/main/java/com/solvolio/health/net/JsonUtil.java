/*
 * Turns a JSON response string into a tree of BaseInfo maps: objects become BaseInfo, arrays
 * become Lists, and every other value is stored as its string form.
 */
package com.solvolio.health.net;

import com.solvolio.health.Doc.BaseInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	
	private static String TAG = JsonUtil.class.getSimpleName();
	
	/**
	 * Returns null for null, empty or unparseable input instead of throwing, so callers must check
	 * the result for null.
	 */
	public static JSONObject getJsonObjectFromString(String json){
		JSONObject jObj = null;
		if (json != null && !json.equals("")) {
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jObj;
	}
	
	/**
	 * Null in gives null out. A key named exactly "key" is skipped, and scalars go through
	 * getString, so a number such as 20000 is saved as "20000".
	 */
	public static BaseInfo getBaseInfoFromJSON (JSONObject json){
		BaseInfo baseInfo = null;
		Object value = null;
		if(json != null){
			baseInfo = new BaseInfo();
			Iterator<?> it = json.keys();
			String key;
			while (it.hasNext()) {
				key = it.next().toString();
				if (!key.equals("key")) {
					try {
						if(json.get(key) instanceof JSONArray){
							JSONArray jArr = json.getJSONArray(key);
							value = parseResultListOfJson(jArr);
						}else if(json.get(key) instanceof JSONObject){
							JSONObject jObj = json.getJSONObject(key);
							value = getBaseInfoFromJSON(jObj);
						}else{
							value = json.getString(key);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					baseInfo.saveInfo(key, value);
				}
			}
		}
		return baseInfo;
	}
	
	/**
	 * An empty array yields null rather than an empty list. Only object and string elements are
	 * kept: [1, "a", {}] becomes ["a", BaseInfo].
	 */
	public static List parseResultListOfJson(JSONArray json_arr){
		List resultList = null;
		try{
			if(json_arr.length()>0){
				resultList = new ArrayList();
				for(int i=0;i<json_arr.length();i++){
					if(json_arr.get(i) instanceof JSONObject){
						JSONObject json = json_arr.getJSONObject(i);
						resultList.add(getBaseInfoFromJSON(json));
					}else if(json_arr.get(i) instanceof String){
						resultList.add(json_arr.getString(i));
					}
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return resultList;
	}
}
