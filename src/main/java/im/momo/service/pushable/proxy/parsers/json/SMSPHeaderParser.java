package im.momo.service.pushable.proxy.parsers.json;

import im.momo.service.pushable.proxy.types.SMSPHeader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMSPHeader to and from JSON: {"type", "sub_id", "up_seq", "timestamp", "business_id",
 * "contentType", "noack"}. A header without "type" is a message submit (the app's own headers
 * carry none); unset keys are left out.
 */
public class SMSPHeaderParser {
	public SMSPHeader parse(JSONObject json) throws JSONException {
		SMSPHeader h = new SMSPHeader();
		h.setType(json.optString("type", SMSPHeader.SUBMIT));
		h.setSubID(json.optString("sub_id", null));
		h.setUpSeq(json.optInt("up_seq", 0));
		h.setTimestamp(json.optLong("timestamp", 0));
		h.setBusinessId(json.optString("business_id", null));
		h.setContentType(json.optString("contentType", null));
		h.setNoack(json.optInt("noack", 0));
		return h;
	}

	public JSONObject toJSONObject(SMSPHeader h) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", h.getType());
		if (h.getSubID() != null) {
			json.put("sub_id", h.getSubID());
		}
		if (h.getUpSeq() > 0) {
			json.put("up_seq", h.getUpSeq());
		}
		if (h.getTimestamp() > 0) {
			json.put("timestamp", h.getTimestamp());
		}
		if (h.getBusinessId() != null) {
			json.put("business_id", h.getBusinessId());
		}
		if (h.getContentType() != null) {
			json.put("contentType", h.getContentType());
		}
		if (h.getNoack() != 0) {
			json.put("noack", h.getNoack());
		}
		return json;
	}
}
