/*
 * Converts between a JSON array and a Group, one element at a time through the Parser given to the
 * constructor, keeping element order both ways.
 */
package cn.com.nd.momo.api.parsers.json;

import org.json.JSONArray;
import org.json.JSONException;

import cn.com.nd.momo.api.types.Group;

/** A JSON array whose elements the given parser reads and writes. */
public class GroupParser<T> {
	private final Parser<T> parser;

	public GroupParser(Parser<T> parser) {
		this.parser = parser;
	}

	/**
	 * Each element must be a JSON object, because getJSONObject throws JSONException at the first
	 * element that is not, and no partial group is returned.
	 */
	public Group<T> parse(JSONArray array) throws JSONException {
		Group<T> group = new Group<T>();
		for (int i = 0; i < array.length(); i++) {
			group.add(parser.parse(array.getJSONObject(i)));
		}
		return group;
	}

	public JSONArray toJSONArray(Group<T> group) throws JSONException {
		JSONArray array = new JSONArray();
		for (T element : group) {
			array.put(parser.toJSONObject(element));
		}
		return array;
	}
}
