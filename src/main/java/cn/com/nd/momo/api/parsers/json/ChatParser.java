/*
 * Converts a chat message between JSON and Chat, delegating users to UserParser (through
 * GroupParser for the receiver list) and content to ChatContentParser. Optional parts missing from
 * the JSON leave Chat's own defaults; on writing, the sender and content are left out when null.
 */
package cn.com.nd.momo.api.parsers.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.User;

/**
 * A chat message: {"kind", "id", "sender": user, "receiver": [user...], "content" (see
 * ChatContentParser), "timestamp" (ms), "state", "clientid"}; users as UserParser writes them.
 */
public class ChatParser implements Parser<Chat> {
	private final UserParser userParser = new UserParser();

	@Override
	public Chat parse(JSONObject json) throws JSONException {
		Chat chat = new Chat();
		// Falls back to the kind a new Chat already has, so a missing key keeps that default.
		chat.setKind(json.optString("kind", chat.getKind()));
		chat.setId(Parser.str(json, "id"));
		JSONObject sender = json.optJSONObject("sender");
		if (sender != null) {
			chat.setSender(userParser.parse(sender));
		}
		JSONArray receiver = json.optJSONArray("receiver");
		if (receiver != null) {
			// Fills the Chat's existing receiver holder rather than replacing it.
			chat.getReceiver().setList(new GroupParser<User>(userParser).parse(receiver));
		}
		JSONObject content = json.optJSONObject("content");
		if (content != null) {
			chat.setContent(new ChatContentParser().parse(content));
		}
		// Missing numbers read as 0.
		chat.setTimestamp(json.optLong("timestamp"));
		chat.setState(json.optInt("state"));
		chat.setClientid(json.optInt("clientid"));
		return chat;
	}

	@Override
	public JSONObject toJSONObject(Chat chat) throws JSONException {
		JSONObject json = new JSONObject().put("kind", chat.getKind()).put("id", chat.getId());
		if (chat.getSender() != null) {
			json.put("sender", userParser.toJSONObject(chat.getSender()));
		}
		// The receiver list is always written, even when empty, unlike sender and content.
		json.put("receiver", new GroupParser<User>(userParser).toJSONArray(chat.getReceiver().getList()));
		if (chat.getContent() != null) {
			json.put("content", new ChatContentParser().toJSONObject(chat.getContent()));
		}
		return json.put("timestamp", chat.getTimestamp()).put("state", chat.getState())
				.put("clientid", chat.getClientid());
	}
}
