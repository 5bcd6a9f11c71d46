/*
 * Holds one process-wide cache of friends and of status targets, filled by the blocking refresh()
 * and read through synchronized getters that hand out copies of the collections. refresh() fetches
 * three server lists, merges friends into the map by id and swaps in a newly built target list
 * under the lock. getAvaterBitmap fetches avatar images through a local file cache, and reset()
 * empties both caches and clears the loaded flag.
 */
package cn.com.nd.momo.dynamic;

import android.graphics.Bitmap;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.PinyinHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache of the user's friends (for @ and avatars) and of the groups and activities a status can
 * go to.
 */
public class DynamicMgr {
	private static final String TAG = "DynamicMgr";
	private static DynamicMgr _instance;

	/**
	 * Keyed by user id in insertion order. refresh() only adds or updates entries, so friends the
	 * server no longer returns stay until reset().
	 */
	private final LinkedHashMap<Long, FriendInfo> mFriends = new LinkedHashMap<Long, FriendInfo>();
	private final ArrayList<GroupInfo> mGroups = new ArrayList<GroupInfo>();
	/**
	 * True only after a refresh in which all three fetches succeeded and parsed.
	 */
	private boolean mLoaded;

	/** A friend: id, name (with its pinyin) and avatar. */
	public static class FriendInfo {
		public long id;
		public String name = "";
		public String avatar = "";
		public Bitmap avatarBmp;
		public boolean isdownloading;
		public String namePinyin = "";
		public String[][] namePinyinList;

		public FriendInfo() {
		}

		public String getUid() {
			return String.valueOf(id);
		}

		public void setUid(String uid) {
			id = Long.parseLong(uid.trim());
		}

		public String getUname() {
			return name;
		}

		public void setUname(String uname) {
			name = uname;
		}
	}

	/** A target of a status: type 3 all, 4 recent, 7 group, 15 activity. */
	public static class GroupInfo {
		public int type;
		public String gname = "";
	}

	public static synchronized DynamicMgr getInstance() {
		if (_instance == null) {
			_instance = new DynamicMgr();
		}
		return _instance;
	}

	public synchronized FriendInfo getItem(long id) {
		return mFriends.get(id);
	}

	public synchronized void addItem(FriendInfo info) {
		mFriends.put(info.id, info);
	}

	public synchronized Collection<FriendInfo> getFriends() {
		return new ArrayList<FriendInfo>(mFriends.values());
	}

	public synchronized boolean isLoaded() {
		return mLoaded;
	}

	public synchronized Collection<GroupInfo> getGroupAndActivity() {
		return new ArrayList<GroupInfo>(mGroups);
	}

	/** Loads friends, groups and activities from the server (blocking). */
	public void refresh() {
		String sid = GlobalUserInfo.getSessionID();
		boolean ok = true;
		ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
		// The "all" target of type 3 always heads the list, even when every fetch fails.
		groups.add(group(3, "全部"));
		try {
			JSONArray friends = fetch(GlobalUserInfo.FRIEND_URL + "?sid=" + sid, "data");
			for (int i = 0; friends != null && i < friends.length(); i++) {
				JSONObject f = friends.getJSONObject(i);
				long id = f.getLong("id");
				// Each friend is updated under the lock on its own, so readers may see a mix of
				// updated and not yet updated friends during a refresh.
				synchronized (this) {
					FriendInfo info = mFriends.get(id);
					if (info == null) {
						info = new FriendInfo();
						info.id = id;
						mFriends.put(id, info);
					}
					info.name = f.optString("name");
					info.avatar = f.optString("avatar");
					info.namePinyinList = PinyinHelper.convertChineseToPinyinArray(info.name);
					StringBuilder py = new StringBuilder();
					// Joins the first entry of each inner array, so {{"a","b"},{"c"}} gives "ac".
					for (String[] spellings : info.namePinyinList) {
						py.append(spellings[0]);
					}
					info.namePinyin = py.toString();
				}
			}
			JSONArray jGroups = fetch(GlobalUserInfo.GROUP_SYNC_URL, null);
			for (int i = 0; jGroups != null && i < jGroups.length(); i++) {
				groups.add(group(7, jGroups.getJSONObject(i).optString("name")));
			}
			JSONArray jActivities = fetch(GlobalUserInfo.ACTIVITY_SYNC_URL + "?filter=me_tab_show", "data");
			for (int i = 0; jActivities != null && i < jActivities.length(); i++) {
				groups.add(group(15, jActivities.getJSONObject(i).optString("title")));
			}
			// A fetch that failed, or whose key held no array, yields null; the loops above skip
			// it, but the refresh then counts as not loaded.
			ok = friends != null && jGroups != null && jActivities != null;
		} catch (JSONException e) {
			Log.e(TAG, "refresh " + e.toString());
			ok = false;
		}
		// The target list is swapped in one locked step, so readers never see it half filled.
		synchronized (this) {
			mGroups.clear();
			mGroups.addAll(groups);
			mLoaded = ok;
		}
	}

	/** The avatar of uid from the local cache or from url (the server's small avatar when empty). */
	public Bitmap getAvaterBitmap(long uid, String url) {
		if (url == null || url.length() == 0) {
			url = GlobalUserInfo.AVATAR_PREV_URL + "/" + uid + "?appid=2&size=small";
		}
		// Checks the local avatar cache for url first, and downloads and stores the image only
		// when nothing is cached; the call blocks on disk and network.
		Bitmap bmp = ImageIOUtil.loadBitampMd5(url, ImageIOUtil.DIR_AVATAR);
		if (bmp == null) {
			bmp = new HttpToolkit(url).DownLoadBitmap();
			ImageIOUtil.saveBitmapMd5(bmp, url, ImageIOUtil.DIR_AVATAR, false);
		}
		return bmp;
	}

	/** Forgets everything (logout). */
	public synchronized void reset() {
		mFriends.clear();
		mGroups.clear();
		mLoaded = false;
	}

	/** The text to show for a failed feed call: the body's "msg" (or "error"), else the status. */
	public static String getErrorCode(AbsSdk.SdkResult result) throws JSONException {
		// With no body, only the status is shown, so ret 500 gives "(500)"; a body that is not a
		// JSON object throws JSONException.
		if (result.response == null || result.response.length() == 0) {
			return "(" + result.ret + ")";
		}
		JSONObject body = new JSONObject(result.response);
		// "msg" wins over "error": {"msg":"a","error":"b"} gives "a", {"error":"b"} gives "b", and
		// {} gives "(ret)".
		return body.has("msg") ? body.getString("msg") : body.optString("error", "(" + result.ret + ")");
	}

	private static GroupInfo group(int type, String name) {
		GroupInfo g = new GroupInfo();
		g.type = type;
		g.gname = name;
		return g;
	}

	/** GET url; the JSON array of the body (under key, or the body itself); null unless 200. */
	private static JSONArray fetch(String url, String key) throws JSONException {
		HttpToolkit http = new HttpToolkit(url);
		int ret = http.DoGet();
		if (ret != HttpToolkit.SERVER_SUCCESS) {
			Log.e(TAG, url + " -> " + ret);
			return null;
		}
		// With a key, a missing or non-array value gives null, the same as a failed request.
		return key == null ? new JSONArray(http.GetResponse()) : new JSONObject(http.GetResponse()).optJSONArray(key);
	}
}
