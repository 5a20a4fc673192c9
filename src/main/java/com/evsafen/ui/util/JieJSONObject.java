/*
 * Wraps one parsed JSON value, an object or an array, with typed getters. The public constructor
 * parses text with JSONTokener; keyed getters assume an object and getJSONArrayList() assumes an
 * array, so asking the wrong kind throws ClassCastException. Array elements come back as a list of
 * new wrappers, one per element.
 */
package com.evsafen.ui.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;

/**
 * A JSON object or a top-level JSON array, read through org.json.
 */
public class JieJSONObject {

    private final Object json;

    public JieJSONObject(String text) throws JSONException {
        // nextValue reads only the first JSON value in the text; anything after it is ignored.
        this(new JSONTokener(text).nextValue());
    }

    private JieJSONObject(Object json) {
        this.json = json;
    }

    public ArrayList<JieJSONObject> getJSONArrayList() throws JSONException {
        // Only for a top-level array, as in the route files.
        return getList((JSONArray) json);
    }

    public ArrayList<JieJSONObject> getJSONArrayList(String key) throws JSONException {
        return getList(((JSONObject) json).getJSONArray(key));
    }

    public JieJSONObject getObject(String key) throws JSONException {
        return new JieJSONObject(((JSONObject) json).getJSONObject(key));
    }

    public String getString(String key) throws JSONException {
        return ((JSONObject) json).getString(key);
    }

    public int getInt(String key) throws JSONException {
        return ((JSONObject) json).getInt(key);
    }

    public double getDouble(String key) throws JSONException {
        return ((JSONObject) json).getDouble(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return ((JSONObject) json).getBoolean(key);
    }

    // 有此欄位且不為null
    public boolean contains(String key) {
        // isNull is true for a missing key as well as for a JSON null.
        return !((JSONObject) json).isNull(key);
    }

    private static ArrayList<JieJSONObject> getList(JSONArray array) throws JSONException {
        ArrayList<JieJSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Elements are wrapped as they are, so a string or number element also becomes a
            // wrapper whose keyed getters would throw.
            list.add(new JieJSONObject(array.get(i)));
        }
        return list;
    }
}
