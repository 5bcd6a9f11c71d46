package cn.com.nd.momo.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.Weibo;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

/**
 * Users' cards from the server, cached in the app database by mobile number: one row per number
 * with the user's uid (-1: the number belongs to no user), the card JSON and when it was fetched
 * (the Contact's modify date, ms). Server card JSON: {"id", "name", "mobile", "avatar", "gender",
 * "birthday", "hide_year", "lunar_birthday", "need_lunar", "animal_sign", "zodiac", "residence",
 * "organization", "note", "tels": [{"type", "value", "pref"}], "emails", "urls": [{"type",
 * "value"}], "status" (Contact.UserStatus ordinal), "link" (Contact.UserLink ordinal),
 * "in_my_contacts", "send_card_count", "completed"}.
 */
public class CardManager {
	private static final String TAG = "CardManager";

	public static final String KEY_RESPONSE_STATUS = "status";
	public static final String KEY_RESPONSE_EXCPETION_TEXT = "exception_text";
	public static final String KEY_RESPONSE_CONTENT = "content";
	public static final String KEY_DATA = "data";

	/** what of the message sent to setHandler's Handler when cached cards changed. */
	private static final int MSG_CARD_CACHE_CHANGED = 1986;
	private static final int BATCH_COUNT = 100;

	private static final String TABLE = "user_card";
	/** Made by MyDatabaseHelper with the app's other tables. */
	static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS user_card (mobile VARCHAR PRIMARY KEY NOT NULL, "
			+ "uid INTEGER NOT NULL, card TEXT, cached_at INTEGER NOT NULL)";

	private static final String CARD_BY_MOBILE_URL = GlobalUserInfo.API + "/card/mobile.json";
	private static final String CARD_BATCH_URL = GlobalUserInfo.API + "/card/show_batch.json";
	private static final String CARD_SHOW_URL = GlobalUserInfo.API + "/card/show/";
	private static final String CARD_UPDATE_URL = GlobalUserInfo.API + "/card/update.json";

	private static CardManager sInstance;

	private Handler mHandler;

	private CardManager() {
	}

	public static synchronized CardManager getInstance() {
		if (sInstance == null) {
			sInstance = new CardManager();
		}
		return sInstance;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/** Tells the handler that cached users (cards, robots) changed. */
	void notifyCacheChanged() {
		Handler handler = mHandler;
		if (handler != null) {
			handler.sendEmptyMessage(MSG_CARD_CACHE_CHANGED);
		}
	}

	/** The cached card of the number: uid -1 when it is known to be no user; null when not cached. */
	public Contact getCardFromDababase(String mobile) {
		return query("mobile = ?", cut(mobile));
	}

	/** The cached card of the user, null when there is none. */
	public Contact getCardFromDababaseByUserId(long uid) {
		return uid < 1 ? null : query("uid = ?", String.valueOf(uid));
	}

	/** Blocking: the card of the number's user (KEY_RESPONSE_CONTENT), cached; 404 when the number is no user. */
	public Map<String, Object> getUserCardByMobile(Context context, String name, String mobile) {
		JSONObject body = new JSONObject();
		try {
			body.put("name", name).put("mobile", cut(mobile));
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		Map<String, Object> result = call(CARD_BY_MOBILE_URL, body, KEY_RESPONSE_CONTENT, cut(mobile));
		if (Integer.valueOf(404).equals(result.get(KEY_RESPONSE_STATUS))) {
			save(cut(mobile), new JSONObject());
		}
		return result;
	}

	/** Blocking: the user's card (KEY_DATA), cached. */
	public Map<String, Object> retrieveUserCard(long uid) {
		return call(CARD_SHOW_URL + uid + ".json", null, KEY_DATA, "");
	}

	/** Blocking: sends the user's own card fields; the new card is cached. */
	public Map<String, Object> updateUserCard(Contact contact) {
		JSONObject body = new JSONObject();
		try {
			body.put("name", contact.getName()).put("gender", contact.getGender()).put("birthday", contact.getBirthday())
					.put("hide_year", contact.isHideYear()).put("need_lunar", contact.isNeedLunarBirthDay())
					.put("residence", contact.getResidence()).put("organization", contact.getOrganization())
					.put("note", contact.getNote())
					.put("tels", fields(contact.getPhoneList(), contact.getPhoneLabelList(), contact.getPrefPhoneList()))
					.put("emails", fields(contact.getEmailList(), contact.getEmailLabelList(), null));
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return call(CARD_UPDATE_URL, body, KEY_DATA, "");
	}

	/**
	 * Blocking: fetches the cards of every number in the app's contacts again and tells the
	 * handler when a number's user changed.
	 */
	public void batchGetCard(Context context) {
		LinkedHashSet<String> mobiles = new LinkedHashSet<String>();
		try {
			Cursor c = MyDatabaseHelper.getInstance().rawQuery("SELECT DISTINCT value FROM data WHERE property = ?",
					new String[] { "1" });
			try {
				while (c.moveToNext()) {
					String mobile = cut(c.getString(0));
					if (mobile.length() > 0) {
						mobiles.add(mobile);
					}
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "batchGetCard: " + e);
			return;
		}
		int changed = fetch(new ArrayList<String>(mobiles));
		Log.d(TAG, "batchGetCard: " + mobiles.size() + " numbers, changed " + changed);
		if (changed > 0) {
			notifyCacheChanged();
		}
	}

	/**
	 * Sets the uid of each user that has a mobile but no uid: "-1" when the number is no user.
	 * With cacheOnly only the cache is read and a number not cached keeps its id; otherwise the
	 * rest are looked up on the server (blocking). Returns the same users.
	 */
	public Collection<User> getUserIdList(Context context, Collection<User> users, boolean cacheOnly) {
		List<String> unknown = new ArrayList<String>();
		for (int pass = 0; pass < 2; pass++) {
			for (User user : users) {
				String mobile = cut(user.getMobile());
				if (mobile.length() == 0 || !User.wrongUid(user.getId())) {
					continue;
				}
				Contact card = getCardFromDababase(mobile);
				if (card != null) {
					user.setId(String.valueOf(card.getUid()));
				} else if (!unknown.contains(mobile)) {
					unknown.add(mobile);
				}
			}
			if (pass > 0 || cacheOnly || unknown.isEmpty() || fetch(unknown) < 0) {
				break;
			}
		}
		return users;
	}

	/** Fills in the mobile of each user with a uid and no mobile, from the cache. */
	public void getMobileListFromDababase(Collection<User> users) {
		for (User user : users) {
			if ((user.getMobile() == null || user.getMobile().length() == 0) && !User.wrongUid(user.getId())) {
				Cursor c = MyDatabaseHelper.getInstance().query(TABLE, new String[] { "mobile" }, "uid = ?",
						new String[] { user.getId() }, null, null, null, "1");
				try {
					if (c.moveToFirst()) {
						user.setMobile(c.getString(0));
					}
				} finally {
					c.close();
				}
			}
		}
	}

	private static String cut(String mobile) {
		return GlobalUserInfo.getCutMobile(Utils.getContext(), mobile);
	}

	private Contact query(String where, String arg) {
		Cursor c = MyDatabaseHelper.getInstance().query(TABLE, new String[] { "uid", "card", "cached_at" }, where,
				new String[] { arg }, null, null, "cached_at DESC", "1");
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Contact contact = c.isNull(1) ? new Contact() : parse(new JSONObject(c.getString(1)));
			contact.setUid(c.getLong(0));
			contact.setModifyDate(c.getLong(2));
			return contact;
		} catch (JSONException e) {
			Log.e(TAG, "cached card: " + e);
			return null;
		} finally {
			c.close();
		}
	}

	/** Caches a card (json without an id: the number is no user) under the number; returns it. */
	private Contact save(String mobile, JSONObject json) {
		long uid = json.optLong("id", Contact.DEFAULT_USER_ID_NOT_EXIST);
		Contact contact = uid > 0 ? parse(json) : new Contact();
		contact.setUid(uid > 0 ? uid : Contact.DEFAULT_USER_ID_NOT_EXIST);
		contact.setModifyDate(System.currentTimeMillis());
		if (mobile.length() > 0) {
			ContentValues values = new ContentValues();
			values.put("mobile", mobile);
			values.put("uid", contact.getUid());
			values.put("card", uid > 0 ? json.toString() : null);
			values.put("cached_at", contact.getModifyDate());
			MyDatabaseHelper.getInstance().replace(TABLE, null, values);
		}
		return contact;
	}

	/** Looks the numbers up on the server and caches the answers: how many users changed, -1 on failure. */
	private int fetch(List<String> mobiles) {
		int changed = 0;
		for (int from = 0; from < mobiles.size(); from += BATCH_COUNT) {
			List<String> part = mobiles.subList(from, Math.min(from + BATCH_COUNT, mobiles.size()));
			HttpToolkit http = new HttpToolkit(CARD_BATCH_URL);
			try {
				int status = http.DoPost(new JSONObject().put("mobiles", new JSONArray(part)));
				if (status != HttpToolkit.SERVER_SUCCESS) {
					Log.e(TAG, "card batch: " + status + " " + http.GetResponse());
					return -1;
				}
				JSONArray cards = new JSONArray(http.GetResponse());
				for (int i = 0; i < cards.length() && i < part.size(); i++) {
					Contact old = getCardFromDababase(part.get(i));
					Contact card = save(part.get(i), cards.getJSONObject(i));
					if (old == null || old.getUid() != card.getUid()) {
						changed++;
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "card batch: " + e);
				return -1;
			}
		}
		return changed;
	}

	/** GET (body null) or POST; the map the screens read, the cached card under key on success. */
	private Map<String, Object> call(String url, JSONObject body, String key, String mobile) {
		HttpToolkit http = new HttpToolkit(url);
		int status = body == null ? http.DoGet() : http.DoPost(body);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(KEY_RESPONSE_STATUS, status);
		result.put(KEY_RESPONSE_EXCPETION_TEXT, status == HttpToolkit.SERVER_SUCCESS ? "" : http.GetResponse());
		if (status == HttpToolkit.SERVER_SUCCESS) {
			try {
				JSONObject json = new JSONObject(http.GetResponse());
				result.put(key, save(cut(json.optString("mobile", mobile)), json));
			} catch (JSONException e) {
				Log.e(TAG, url + ": " + e);
			}
		} else {
			Log.e(TAG, url + ": " + status + " " + http.GetResponse());
		}
		return result;
	}

	private static JSONArray fields(List<String> values, List<String> labels, List<Boolean> prefs) throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0; values != null && i < values.size(); i++) {
			JSONObject item = new JSONObject().put("value", values.get(i))
					.put("type", labels != null && i < labels.size() ? labels.get(i) : "");
			if (prefs != null) {
				item.put("pref", i < prefs.size() && Boolean.TRUE.equals(prefs.get(i)));
			}
			array.put(item);
		}
		return array;
	}

	private static Contact parse(JSONObject json) {
		Contact c = new Contact();
		c.setUid(json.optLong("id", Contact.DEFAULT_USER_ID_NOT_EXIST));
		c.setName(json.optString("name"));
		c.setFormatName(c.getName());
		c.setGender(json.optInt("gender"));
		c.setBirthday(json.optString("birthday"));
		c.setIsHideYear(json.optBoolean("hide_year"));
		c.setLunarBirthDay(json.optString("lunar_birthday"));
		c.setNeedLunarBirthDay(json.optBoolean("need_lunar"));
		c.setAnimalSign(json.optString("animal_sign"));
		c.setZodiac(json.optString("zodiac"));
		c.setResidence(json.optString("residence"));
		c.setOrganization(json.optString("organization"));
		c.setNote(json.optString("note"));
		c.setAvatar(new Avatar(0, json.optString("avatar"), null));
		c.setUserStatus(json.optInt("status"));
		c.setUserLink(json.optInt("link"));
		c.setInMyContacts(json.optBoolean("in_my_contacts"));
		c.setSendCardCount(json.optInt("send_card_count"));
		c.setCompleted(json.optInt("completed", -1));
		JSONArray tels = json.optJSONArray("tels");
		List<List<String>> list = c.convertJsonArrayToFieldList(tels, false);
		c.setPhoneLabelList(list.get(0));
		c.setPhoneList(list.get(1));
		List<Boolean> prefs = new ArrayList<Boolean>();
		for (int i = 0; tels != null && i < tels.length(); i++) {
			if (tels.optJSONObject(i) != null) {
				prefs.add(tels.optJSONObject(i).optBoolean("pref"));
			}
		}
		c.setPrefPhoneList(prefs);
		list = c.convertJsonArrayToFieldList(json.optJSONArray("emails"), false);
		c.setEmailLabelList(list.get(0));
		c.setEmailList(list.get(1));
		list = c.convertJsonArrayToFieldList(json.optJSONArray("urls"), false);
		c.setWebsiteLabelList(list.get(0));
		c.setWebsiteList(list.get(1));
		for (int i = 0; i < list.get(0).size(); i++) {
			String type = list.get(0).get(i);
			if (Weibo.SINA_WEIBO.equalsIgnoreCase(type) || Weibo.TENCENT_WEIBO.equalsIgnoreCase(type)) {
				c.getWeiboList().add(new Weibo(type, list.get(1).get(i)));
			}
		}
		return c;
	}
}
