package com.obririo.lockscreen.gallery;
// SKELETON: replace with the real class.
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
class JsonHelper { static Map<String, Object> toMap(JSONObject o) throws JSONException { return null; } }
