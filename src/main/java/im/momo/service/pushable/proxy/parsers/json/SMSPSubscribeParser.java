/*
 * Turns a subscription into the JSON body of a subscribe frame, with each business reduced to its
 * name.
 */
package im.momo.service.pushable.proxy.parsers.json;

import im.momo.service.pushable.proxy.types.SMSPBusiness;
import im.momo.service.pushable.proxy.types.SMSPSubscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** SMSPSubscribe to JSON: {"appkey", "token", "inclusive", "businesses": [{"name"}]}. */
public class SMSPSubscribeParser {
	public JSONObject toJSONObject(SMSPSubscribe s) throws JSONException {
		JSONArray businesses = new JSONArray();
		// An empty business group still writes the "businesses" key, as an empty array.
		for (SMSPBusiness b : s.getBusinessGroup()) {
			businesses.put(new JSONObject().put("name", b.getName()));
		}
		return new JSONObject().put("appkey", s.getAppkey()).put("token", s.getToken())
				.put("inclusive", s.isInclusive()).put("businesses", businesses);
	}
}
