/*
 * Converts a group between JSON and GroupInfo. Managers arrive as an array of {"id", "name"} but
 * GroupInfo holds their names as one string; parse builds that string and toJSONObject splits it
 * back into the array. Timestamps are copied as the numbers given, and creator and master are
 * always written even if they were missing when read.
 */
package cn.com.nd.momo.api.parsers.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.com.nd.momo.model.GroupInfo;

/**
 * A group as GET /group.json lists it: {"id", "name", "member_count", "contact_count", "notice",
 * "introduction", "created_at", "modified_at" (seconds), "creator": {"id", "name"}, "master":
 * {"id", "name"}, "manager": [{"id", "name"}], "is_hide" (1 = hidden), "type"}.
 */
public class GroupInfoParser implements Parser<GroupInfo> {
	/** Separates uid and name in GroupInfo's manager names ("uid⊙name,uid⊙name"). */
	private static final String SEP = "\u2299";

	@Override
	public GroupInfo parse(JSONObject json) throws JSONException {
		GroupInfo g = new GroupInfo();
		g.setGroupID(json.optLong("id"));
		g.setGroupName(Parser.str(json, "name"));
		g.setMemberNum(json.optInt("member_count"));
		g.setContactNum(json.optInt("contact_count"));
		g.setNotice(Parser.str(json, "notice"));
		g.setIntroduction(Parser.str(json, "introduction"));
		g.setCreateTime(json.optLong("created_at"));
		g.setModifyTime(json.optLong("modified_at"));
		JSONObject creator = json.optJSONObject("creator");
		if (creator != null) {
			g.setCreatorID(creator.optLong("id"));
			g.setCreatorName(Parser.str(creator, "name"));
		}
		JSONObject master = json.optJSONObject("master");
		if (master != null) {
			g.setMasterID(master.optLong("id"));
			g.setMasterName(Parser.str(master, "name"));
		}
		JSONArray managers = json.optJSONArray("manager");
		if (managers != null) {
			ArrayList<Long> ids = new ArrayList<Long>();
			StringBuilder names = new StringBuilder();
			for (int i = 0; i < managers.length(); i++) {
				JSONObject m = managers.getJSONObject(i);
				ids.add(m.optLong("id"));
				// Each manager becomes "id⊙name", joined by commas: managers 5 "Ann" and 9 " Bo "
				// give "5⊙Ann,9⊙Bo", with names trimmed.
				names.append(i > 0 ? "," : "").append(m.optLong("id")).append(SEP).append(m.optString("name").trim());
			}
			g.setManagerId(ids);
			g.setManagerName(names.toString());
		}
		// Only 1 means hidden; 0, a missing key or any other number reads as shown.
		g.setIsHide(json.optInt("is_hide") == 1);
		g.setType(json.optInt("type"));
		return g;
	}

	@Override
	public JSONObject toJSONObject(GroupInfo g) throws JSONException {
		JSONArray managers = new JSONArray();
		String names = g.getManagerName();
		if (names != null && names.length() > 0) {
			// Splits only at commas followed by an id and the separator, so commas inside names
			// survive: "5⊙A,B,9⊙Bo" gives "5⊙A,B" and "9⊙Bo".
			for (String entry : names.split(",(?=-?\\d+" + SEP + ")")) {
				int at = entry.indexOf(SEP);
				// An entry without the separator is taken whole as the id with an empty name; a
				// non-numeric id makes parseLong throw NumberFormatException.
				managers.put(new JSONObject().put("id", Long.parseLong(at < 0 ? entry : entry.substring(0, at)))
						.put("name", at < 0 ? "" : entry.substring(at + 1)));
			}
		}
		// Manager ids here come from the name string, not from the id list.
		return new JSONObject().put("id", g.getGroupID()).put("name", g.getGroupName())
				.put("member_count", g.getMemberNum()).put("contact_count", g.getContactNum())
				.put("notice", g.getNotice()).put("introduction", g.getIntroduction())
				.put("created_at", g.getCreateTime()).put("modified_at", g.getModifyTime())
				.put("creator", new JSONObject().put("id", g.getCreatorID()).put("name", g.getCreatorName()))
				.put("master", new JSONObject().put("id", g.getMasterID()).put("name", g.getMasterName()))
				.put("manager", managers).put("is_hide", g.isHide() ? 1 : 0).put("type", g.getType());
	}
}
