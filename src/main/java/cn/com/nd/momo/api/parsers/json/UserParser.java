/*
 * Reads and writes a User as a flat JSON object of four string fields, using Parser.str on the way
 * in.
 */
package cn.com.nd.momo.api.parsers.json;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.nd.momo.api.types.User;

/** {"id", "name", "mobile", "avatar"}; missing keys stay null. */
public class UserParser implements Parser<User> {

	@Override
	public User parse(JSONObject json) throws JSONException {
		User user = new User();
		user.setId(Parser.str(json, "id"));
		user.setName(Parser.str(json, "name"));
		user.setMobile(Parser.str(json, "mobile"));
		user.setAvatar(Parser.str(json, "avatar"));
		return user;
	}

	@Override
	public JSONObject toJSONObject(User user) throws JSONException {
		// Writes the same four keys that parse reads, so a User survives a round trip with the
		// same values.
		return new JSONObject().put("id", user.getId()).put("name", user.getName())
				.put("mobile", user.getMobile()).put("avatar", user.getAvatar());
	}
}
