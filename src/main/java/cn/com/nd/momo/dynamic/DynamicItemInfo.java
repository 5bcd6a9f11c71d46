/*
 * Holds one feed status, parsed from the server's JSON into public fields; a missing key leaves
 * optString's "" or optLong/optInt's 0. The constructor runs the text through decodeAT so that
 * each @-mention becomes an HTML user link, and joins the likers into one linked sentence. The
 * static helpers format times relative to now and rewrite image urls to their large form.
 */
package cn.com.nd.momo.dynamic;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One status of the feed. Built from a feed item of the server:
 * {"id", "user":{"id","name","avatar"}, "text", "created_at", "source_name", "images":[url...],
 * "liked", "storaged", "hided", "like_list":[{"id","name"}...], "at_users":[{"id","name"}...],
 * "type_id", "application_id"}.
 * Names in the text and in likeList become links "user://<uid>".
 */
public class DynamicItemInfo {
	public String id = "";
	public long uid;
	public String realname = "";
	public String text = "";
	public String avatar = "";
	public String sourceName = "";
	public long createAt;
	/** 1 sending, 2 failed. */
	public int sendStatus;
	public ArrayList<String> images = new ArrayList<String>();
	/**
	 * Passed with images to the thumbnail loader by DynamicAdapter; the constructor leaves it
	 * empty.
	 */
	public ArrayList<Bitmap> imageBmps = new ArrayList<Bitmap>();
	public int storaged;
	public int hided;
	public int liked;
	public String likeList = "";
	/** "5" and "7" have a details page (with applicationId). */
	public String typeId = "";
	public String applicationId = "";

	public DynamicItemInfo() {
	}

	public DynamicItemInfo(JSONObject item) {
		id = item.optString("id");
		JSONObject user = item.optJSONObject("user");
		if (user != null) {
			uid = user.optLong("id");
			realname = user.optString("name");
			avatar = user.optString("avatar");
		}
		// decodeAT reads "at_users" from this same item, so the links use the ids the server sent
		// with the text.
		text = decodeAT(item, item.optString("text"));
		createAt = item.optLong("created_at");
		sourceName = item.optString("source_name");
		JSONArray pics = item.optJSONArray("images");
		for (int i = 0; pics != null && i < pics.length(); i++) {
			images.add(pics.optString(i));
		}
		storaged = item.optInt("storaged");
		hided = item.optInt("hided");
		liked = item.optInt("liked");
		JSONArray likers = item.optJSONArray("like_list");
		StringBuilder names = new StringBuilder();
		for (int i = 0; likers != null && i < likers.length(); i++) {
			JSONObject liker = likers.optJSONObject(i);
			if (liker != null) {
				names.append(names.length() == 0 ? "" : "、").append(
						userLink(liker.optLong("id"), liker.optString("name")));
			}
		}
		// Without likers, likeList stays "".
		if (names.length() > 0) {
			likeList = names.append("觉得这挺赞的").toString();
		}
		typeId = item.optString("type_id");
		applicationId = item.optString("application_id");
	}

	/** The images at full size (780 px) instead of the list's thumbnails. */
	public ArrayList<String> getBigImages() {
		ArrayList<String> big = new ArrayList<String>();
		for (String url : images) {
			// Example: ".../x_160.jpg" becomes ".../x_780.jpg"; a url with neither marker is kept
			// as it is.
			big.add(url.replace("_160", "_780").replace("_120", "_780"));
		}
		return big;
	}

	/** Time for display: just now, minutes ago, today, this year, or the full date. */
	public static String getTime(long millis) {
		long diff = System.currentTimeMillis() - millis;
		if (diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff < 60 * 60 * 1000L) {
			// Integer division rounds down: a difference of 150000 ms shows "2分钟前".
			return (diff / (60 * 1000L)) + "分钟前";
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			return getTimeFormat("yyyy-MM-dd HH:mm", millis);
		}
		if (now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			return "今天 " + getTimeFormat("HH:mm", millis);
		}
		return getTimeFormat("MM-dd HH:mm", millis);
	}

	public static String getTimeFormat(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/** Turns each "@name" of the item's "at_users" in text into a link to that user. */
	public static String decodeAT(JSONObject item, String text) {
		JSONArray users = item.optJSONArray("at_users");
		if (users == null || text == null) {
			return text;
		}
		boolean[] used = new boolean[users.length()];
		StringBuilder out = new StringBuilder();
		int pos = 0;
		// At each position the longest name whose "@name" starts there wins. Among names of equal
		// length, a user not yet linked is preferred. Example: users {1,"Li"} and {2,"Li"} with
		// text "@Li @Li" link the first to 1 and the second to 2; with {1,"Li"} and {2,"Lisa"},
		// "@Lisa" links to 2.
		while (pos < text.length()) {
			int best = -1;
			String bestName = null;
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.optJSONObject(i);
				String name = user == null ? "" : user.optString("name");
				if (name.length() > 0 && text.startsWith("@" + name, pos)
						&& (bestName == null || name.length() > bestName.length()
						|| (name.length() == bestName.length() && used[best] && !used[i]))) {
					best = i;
					bestName = name;
				}
			}
			// No name starts here, so one character is copied and the scan moves on.
			if (best < 0) {
				out.append(text.charAt(pos));
				pos++;
				continue;
			}
			used[best] = true;
			out.append(userLink(users.optJSONObject(best).optLong("id"), "@" + bestName));
			// Skips the '@' and the name, so the linked text is not scanned again.
			pos += bestName.length() + 1;
		}
		return out.toString();
	}

	private static String userLink(long uid, String name) {
		return "<a href=\"user://" + uid + "\">" + name + "</a>";
	}
}
