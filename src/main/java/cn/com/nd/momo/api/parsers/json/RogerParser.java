/*
 * Converts Roger acknowledgements to and from JSON. parse ignores the kind key, and toJSONObject
 * always writes it as roger, followed by the sender, receiver and client_id.
 */
package cn.com.nd.momo.api.parsers.json;

import org.json.JSONException;
import org.json.JSONObject;

import cn.com.nd.momo.api.types.Roger;

/** {"kind": "roger", "sender", "receiver", "client_id", "status": {"type", "id"}}. */
public class RogerParser implements Parser<Roger> {

	@Override
	public Roger parse(JSONObject json) throws JSONException {
		Roger roger = new Roger();
		roger.setSender(Parser.str(json, "sender"));
		roger.setReceiver(Parser.str(json, "receiver"));
		roger.setClient_id(json.optInt("client_id"));
		// A missing or non-object status leaves the Roger's status unset. Inside it, optInt turns
		// a missing type into 0.
		JSONObject jStatus = json.optJSONObject("status");
		if (jStatus != null) {
			Roger.Status status = new Roger.Status();
			status.setType(jStatus.optInt("type"));
			status.setId(Parser.str(jStatus, "id"));
			roger.setStatus(status);
		}
		return roger;
	}

	@Override
	public JSONObject toJSONObject(Roger roger) throws JSONException {
		JSONObject json = new JSONObject().put("kind", "roger").put("sender", roger.getSender())
				.put("receiver", roger.getReceiver()).put("client_id", roger.getClient_id());
		// The status is written only when it is set, matching parse, which leaves it null when the
		// key is absent.
		Roger.Status status = roger.getStatus();
		if (status != null) {
			json.put("status", new JSONObject().put("type", status.getType()).put("id", status.getId()));
		}
		return json;
	}
}
