package cn.com.nd.momo.api.parsers.json;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads and writes one kind of object as JSON; the element parser of GroupParser. */
public interface Parser<T> {

	T parse(JSONObject json) throws JSONException;

	JSONObject toJSONObject(T object) throws JSONException;

	/** The string under key, or null when the key is missing or null (a null put leaves the key out). */
	static String str(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}
}
