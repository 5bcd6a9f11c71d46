/*
 * Turns server JSON into MentionInfo objects: decodeMentionList and decondePushMention each parse
 * text and pass every mention object to decode, which fills one MentionInfo field by field.
 */
package cn.com.nd.momo.mention;

import cn.com.nd.momo.mention.model.MentionInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes @-mentions from the server. A mention is {"id", "feed_id", "comment_id",
 * "user":{"id","name","avatar"}, "comment", "src_comment", "kind", "dateline" (ms), "group_name"};
 * a list is {"data":[mention...]}.
 */
public class Util {

	public static ArrayList<MentionInfo> decodeMentionList(String json) throws JSONException {
		// Text that is not a JSON object, or a missing "data" array, throws JSONException; one bad
		// element below also throws, so the whole list is lost rather than that element skipped.
		JSONArray array = new JSONObject(json).getJSONArray("data");
		ArrayList<MentionInfo> list = new ArrayList<MentionInfo>();
		for (int i = 0; i < array.length(); i++) {
			list.add(decode(array.getJSONObject(i)));
		}
		return list;
	}

	/** One mention pushed to the user. */
	public static MentionInfo decondePushMention(String json) throws JSONException {
		return decode(new JSONObject(json));
	}

	/**
	 * id, feed_id and user.id are required and throw when absent; the other fields fall back to
	 * empty text or 0 through the opt getters. The read flag is never set here, so every decoded
	 * mention starts unread.
	 */
	private static MentionInfo decode(JSONObject json) throws JSONException {
		MentionInfo info = new MentionInfo();
		info.setId(json.getString("id"));
		info.setFeedId(json.getString("feed_id"));
		info.setCommentId(json.optString("comment_id"));
		JSONObject user = json.getJSONObject("user");
		info.setCommentUserId(user.getLong("id"));
		info.setCommentUserName(user.optString("name"));
		info.setCommentUserAvatar(user.optString("avatar"));
		info.setComment(json.optString("comment"));
		info.setSrcComment(json.optString("src_comment"));
		info.setKind(json.optInt("kind"));
		info.setDateline(json.optLong("dateline"));
		info.setGroupName(json.optString("group_name"));
		return info;
	}
}
