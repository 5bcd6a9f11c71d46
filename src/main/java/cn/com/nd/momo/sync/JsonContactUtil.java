/*
 * Fills a Contact from one JSON sync item by walking its keys and matching each against known
 * field names; unknown keys are skipped. Scalar keys overwrite one field each. List keys such as
 * tels, emails, urls, relations, events and ims append value and type in step to paired lists, so
 * index i of a value list matches index i of its label list, while addresses become Address
 * objects. Parsing stops with false at the first IM protocol outside the known set or at any JSON
 * error, and the Contact keeps whatever was set before that point.
 */
package cn.com.nd.momo.sync;

import android.util.Log;

import cn.com.nd.momo.api.types.Address;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.api.types.Contact;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* 进行json数据与Contact对象之间的转换
 */
public class JsonContactUtil {
	/**
	 * Log tag for the two error paths.
	 */
	private static String TAG = "JsonContactUtil";

	/**
	 * 用json数据填充联系人对象,遇到非法的im类型或解析出错时返回false.
	 */
	public boolean GetContactFromSyncItem(JSONObject jsonData,
			Contact contactInfo) {

		// Every getter here throws on a missing or wrongly typed member, and the catch below turns
		// that into false; JSONObject key order is not fixed, so which fields are filled before a
		// failure can vary.
		try {
			for (Iterator iter = jsonData.keys(); iter
					.hasNext();) {
				String key = (String) iter.next();
				if ("momo_user_id".equals(key)) {
					contactInfo.setUid(jsonData.getLong(key));
				} else if ("given_name".equals(key)) {
					contactInfo.setFirstName(jsonData.getString(key));
				} else if ("family_name".equals(key)) {
					contactInfo.setLastName(jsonData.getString(key));
				} else if ("nickname".equals(key)) {
					contactInfo.setNickName(jsonData.getString(key));
				} else if ("birthday".equals(key)) {
					contactInfo.setBirthday(jsonData.getString(key));
				} else if ("avatar".equals(key)) {
					// Only the JSON string is taken; the id is fixed at 0 and the last two
					// arguments are null.
					Avatar avatar = new Avatar(0, jsonData.getString(key),
							null, null);
					contactInfo.setAvatar(avatar);
				} else if ("organization".equals(key)) {
					contactInfo.setOrganization(jsonData.getString(key));
				} else if ("department".equals(key)) {
					contactInfo.setDepartment(jsonData.getString(key));
				} else if ("title".equals(key)) {
					contactInfo.setJobTitle(jsonData.getString(key));
				} else if ("note".equals(key)) {
					contactInfo.setNote(jsonData.getString(key));
				} else if ("modified_at".equals(key)) {
					long modeifyTime = jsonData.getLong(key);
					contactInfo.setModifyDate(modeifyTime);
				} else if ("is_friend".equals(key)) {
					// Any positive value means a friend: 1 gives true, while 0 or a negative
					// number gives false.
					int friend = jsonData.getInt(key);
					contactInfo.setFriend(friend > 0);
				} else if ("tels".equals(key)) {
					JSONArray jArray = jsonData.getJSONArray(key);

					// Each entry must carry both value and type; both are trimmed and appended to
					// the phone and label lists together so they stay aligned, after any entries
					// the lists already held.
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = (JSONObject) jArray.get(i);
						contactInfo.getPhoneList().add(
								jObject.getString("value").trim());
						contactInfo.getPhoneLabelList().add(
								jObject.getString("type").trim());
					}

				} else if ("emails".equals(key)) {
					JSONArray jArray = jsonData.getJSONArray(key);
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = (JSONObject) jArray.get(i);
						contactInfo.getEmailList().add(
								jObject.getString("value").trim());
						contactInfo.getEmailLabelList().add(
								jObject.getString("type").trim());
					}

				} else if ("urls".equals(key)) {
					JSONArray jArray = jsonData.getJSONArray(key);
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = (JSONObject) jArray.get(i);
						contactInfo.getWebsiteList().add(
								jObject.getString("value").trim());
						contactInfo.getWebsiteLabelList().add(
								jObject.getString("type").trim());
					}

				} else if ("relations".equals(key)) {
					JSONArray jArray = jsonData.getJSONArray(key);
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = (JSONObject) jArray.get(i);
						contactInfo.getRelationList().add(
								jObject.getString("value").trim());
						contactInfo.getRelationLabelList().add(
								jObject.getString("type").trim());
					}

				} else if ("addresses".equals(key)) {
					JSONArray jArray = jsonData.getJSONArray(key);
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = (JSONObject) jArray.get(i);
						// The JSON field region maps to the address state; only the type label is
						// trimmed, and the other parts are stored as given.
						Address address = new Address();
						address.setCountry(jObject.getString("country"));
						address.setState(jObject.getString("region"));
						address.setCity(jObject.getString("city"));
						address.setStreet(jObject.getString("street"));
						address.setPostalCode(jObject.getString("postal"));
						address.setLabel(jObject.getString("type").trim());
						contactInfo.getAddressList().add(address);
					}

				} else if ("events".equals(key)) {
					JSONArray jArray = jsonData.getJSONArray(key);
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = (JSONObject) jArray.get(i);
						contactInfo.getEventList().add(
								jObject.getString("value").trim());
						contactInfo.getEventLabelList().add(
								jObject.getString("type").trim());
					}

				} else if ("ims".equals(key)) {
					JSONArray jArray = jsonData.getJSONArray(key);
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject = (JSONObject) jArray.get(i);
						// Protocol matching ignores case and rewrites to one spelling: "qq" or
						// "Qq" becomes "QQ", and "91U" becomes "91u". Any other protocol ends the
						// whole parse with false, after earlier IM entries of this array were
						// already appended.
						String strProtocol = jObject.getString("protocol")
								.trim();
						if ("91u".equalsIgnoreCase(strProtocol)) {
							strProtocol = "91u";
						} else if ("qq".equalsIgnoreCase(strProtocol)) {
							strProtocol = "QQ";
						} else if ("icq".equalsIgnoreCase(strProtocol)) {
							strProtocol = "ICQ";
						} else if ("gtalk".equalsIgnoreCase(strProtocol)) {
							strProtocol = "GTALK";
						} else if ("yahoo".equalsIgnoreCase(strProtocol)) {
							strProtocol = "YAHOO";
						} else if ("skype".equalsIgnoreCase(strProtocol)) {
							strProtocol = "SKYPE";
						} else if ("msn".equalsIgnoreCase(strProtocol)) {
							strProtocol = "MSN";
						} else if ("aim".equalsIgnoreCase(strProtocol)) {
							strProtocol = "AIM";
						} else if ("jabber".equalsIgnoreCase(strProtocol)) {
							strProtocol = "JABBER";
						} else {
							Log.e(TAG,
									"GetContactFromSyncItem: illegal im's type!");
							return false;
						}
						contactInfo.getImList().add(
								jObject.getString("value").trim());
						// The IM type label is stored without trimming, unlike the value; all
						// three IM lists grow by one per accepted entry.
						contactInfo.getImLabelList().add(
								jObject.getString("type").toString());
						contactInfo.getImProtocolList().add(strProtocol);

					}

				}
			}

			// Reached only when every key was handled; an empty object returns true and leaves the
			// contact untouched.
			return true;
		} catch (Exception e) {
			Log.e(TAG, "GetContactFromSyncItem: can't get SyncItem content "
					+ e.getMessage());
			return false;
		}

	}

}
