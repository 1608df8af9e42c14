/*
 * Turns a JSONObject into a plain map for callers that want to iterate over its members.
 */
package com.obririo.lockscreen.gallery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class JsonHelper {

    private JsonHelper() {
    }

    /**
     * The object's members as a map from name to value; values are kept as JSONObject holds them.
     */
    static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // Only the top level is converted: nested objects and arrays stay as JSONObject and
        // JSONArray, and a JSON null stays JSONObject.NULL.
        Map<String, Object> map = new HashMap<String, Object>(object.length());
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }
}
