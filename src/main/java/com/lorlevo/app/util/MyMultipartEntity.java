/*
 * Collects request fields in a JSONObject and turns them into multipart string parts when toJson
 * is called. addPart and addArray write only to the JSON map. toJson copies each key as a text
 * part, and getJsonString exposes the same map for logging, so fields must be added before toJson
 * runs.
 */
package com.lorlevo.app.util;

import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.lidroid.xutils.util.LogUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMultipartEntity extends MultipartEntity {

    private JSONObject jsonObject = new JSONObject();

    /**
     * Shadows nothing in the inherited multipart body. It only stores the value in the JSON map,
     * and a repeated key overwrites the earlier value.
     */
    public void addPart(String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addPart(String key, int value) {
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty list stores nothing, so the key is absent rather than holding an empty
     * array.
     */
    public <T> void addArray(String key, List<T> values) {
        if (values != null) {
            int size = values.size();
            if (size > 0) {
                JSONArray array = new JSONArray();
                for (Object object : values) {
                    array.put(object);
                }
                try {
                    jsonObject.put(key, array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Calling this twice adds every key as a part a second time. An exception stops the loop and
     * leaves the keys not yet copied out of the body.
     */
    public void toJson() {
        try {
            LogUtils.w("json=" + jsonObject.toString());
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString returns each value as text, so an int 5 is sent as "5" and an array as
                // its JSON text, such as "[1,2]".
                String value = jsonObject.getString(key);
                addPart(key, new StringBody(value));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the collected fields as JSON text, whether or not toJson has run.
     */
    public String getJsonString() {
        return jsonObject != null ? jsonObject.toString() : "{}";
    }

}
