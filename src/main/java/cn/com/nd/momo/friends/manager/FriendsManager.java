/*
 * Fetches user profiles, friend lists and suggested people over HTTP, blocking the caller. The
 * first two return a map that result() fills with the status and the raw body; a JSON parse error
 * then overwrites these with -1 and a JSON error text. Parsed data is added only on a 200 that
 * parses. Suggested people are cached in GlobalUserInfo and returned as a plain list, or null on
 * failure.
 */
package cn.com.nd.momo.friends.manager;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.friends.model.MyFriends;
import cn.com.nd.momo.friends.model.UserCard;
import cn.com.nd.momo.util.HttpToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Friend lists and profiles of users, from the server. The map results hold the HTTP status
 * (KEY_RESPONSE_STATUS), the body on failure (KEY_RESPONSE_EXCPETION_TEXT) and the data.
 */
public class FriendsManager {
	private static final String TAG = "FriendsManager";
	public static final String KEY_RESPONSE_STATUS = "status";
	public static final String KEY_RESPONSE_EXCPETION_TEXT = "error";
	public static final String KEY_DATA = "data";
	public static final String KEY_COMMON_DATA = "common_data";
	private static FriendsManager _instance;

	public static synchronized FriendsManager getInstance() {
		if (_instance == null) {
			_instance = new FriendsManager();
		}
		return _instance;
	}

	/** The profile of uid: KEY_DATA is a UserCard. */
	public Map<String, Object> retrieveUserDetails(long uid) {
		HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + "/user/show/" + uid + ".json");
		int ret = http.DoGet();
		// The body is stored as the error text even on success, so only the status tells success
		// from failure.
		Map<String, Object> map = result(ret, http);
		if (ret == HttpToolkit.SERVER_SUCCESS) {
			try {
				JSONObject json = new JSONObject(http.GetResponse());
				UserCard card = new UserCard();
				card.setName(json.optString("name"));
				card.setNickname(json.optString("nickname"));
				card.setSign(json.optString("sign"));
				card.setAvatar(json.optString("avatar"));
				// Missing fields become "" or 0, so an absent gender reads as 0.
				card.setGender(json.optInt("gender"));
				card.setBirthplace(json.optString("birthplace"));
				card.setBirthday(json.optString("birthday"));
				card.setResidence(json.optString("residence"));
				card.setFriendsCount(json.optInt("friends_count"));
				map.put(KEY_DATA, card);
			} catch (JSONException e) {
				parseError(map, e);
			}
		}
		return map;
	}

	/**
	 * The friends of uid (page, count: 0 = all): KEY_DATA all of them, KEY_COMMON_DATA those who
	 * are friends of the user too.
	 */
	public Map<String, Object> retrieveMyFriedsList(long uid, int page, int count) {
		HttpToolkit http = new HttpToolkit(GlobalUserInfo.FRIEND_URL + "?user_id=" + uid + "&page=" + page + "&count="
				+ count + "&sid=" + GlobalUserInfo.getSessionID());
		int ret = http.DoGet();
		Map<String, Object> map = result(ret, http);
		if (ret == HttpToolkit.SERVER_SUCCESS) {
			try {
				// A body without a "data" array throws here and is reported through parseError.
				List<MyFriends> all = parse(new JSONObject(http.GetResponse()).getJSONArray("data"));
				List<MyFriends> common = new ArrayList<MyFriends>();
				// common is a subset of all in the same order, holding the very same objects.
				for (MyFriends f : all) {
					if (f.isCommon()) {
						common.add(f);
					}
				}
				map.put(KEY_DATA, all);
				map.put(KEY_COMMON_DATA, common);
			} catch (JSONException e) {
				parseError(map, e);
			}
		}
		return map;
	}

	/** People the user may know (kept in GlobalUserInfo once loaded); null on failure. */
	public List<MyFriends> getFriendsMayKnow() {
		// Once a list is stored, it is returned with no request. Failures store nothing, so the
		// next call tries again.
		if (GlobalUserInfo.getFriendsMayKnow() != null) {
			return GlobalUserInfo.getFriendsMayKnow();
		}
		HttpToolkit http = new HttpToolkit(GlobalUserInfo.GET_MAY_KNOW_URL);
		int ret = http.DoGet();
		if (ret != HttpToolkit.SERVER_SUCCESS) {
			Log.e(TAG, "getFriendsMayKnow " + ret + " " + http.GetResponse());
			return null;
		}
		try {
			ArrayList<MyFriends> list = parse(new JSONObject(http.GetResponse()).getJSONArray("data"));
			GlobalUserInfo.setFriendsMayKnow(list);
			return list;
		} catch (JSONException e) {
			Log.e(TAG, "getFriendsMayKnow " + e.toString());
			return null;
		}
	}

	private static ArrayList<MyFriends> parse(JSONArray array) throws JSONException {
		ArrayList<MyFriends> list = new ArrayList<MyFriends>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			MyFriends f = new MyFriends();
			// id is required: an entry without it throws and fails the whole parse, while the
			// other fields default to "" or false.
			f.setId(json.getLong("id"));
			f.setName(json.optString("name"));
			f.setAvatarUrl(json.optString("avatar"));
			f.setCommon(json.optInt("is_common") == 1);
			list.add(f);
		}
		return list;
	}

	/** The status, and the body as the error text. */
	private static Map<String, Object> result(int ret, HttpToolkit http) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(KEY_RESPONSE_STATUS, ret);
		map.put(KEY_RESPONSE_EXCPETION_TEXT, http.GetResponse());
		return map;
	}

	private static void parseError(Map<String, Object> map, JSONException e) {
		Log.e(TAG, e.toString());
		// The -1 status tells a parse error apart from an HTTP status, and the text is a JSON
		// object: the message No value for data gives {"error":"No value for data"}.
		map.put(KEY_RESPONSE_STATUS, -1);
		map.put(KEY_RESPONSE_EXCPETION_TEXT, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
	}
}
