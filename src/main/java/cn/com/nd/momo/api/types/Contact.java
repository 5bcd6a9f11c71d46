package cn.com.nd.momo.api.types;

import cn.com.nd.momo.model.Category;
import cn.com.nd.momo.model.GroupInfo;
import cn.com.nd.momo.util.PinyinHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact of the address book, or a user's card. Field lists run in pairs (values and their
 * labels at the same index); in the JSON of the server each entry is {"type", "value"}, IMs add
 * "protocol", phones may carry "pref", addresses are {"country", "region", "city", "street",
 * "postal", "type"}.
 */
public class Contact {
	public static final long DEFAULT_USER_ID_NOT_EXIST = -1;

	/** Ordinals are compared: 0 none, below MOMO not a member, MOMO and above a member. */
	public enum UserStatus { NONE, NOT_MOMO, MOMO, ACTIVATED }

	public enum UserLink { STRANGER, FRIEND }

	public enum ListField { EMAIL, PhoneNumber, ADDRESS, IM, EVENTS, WEBSITE, RELATIONS }

	private long id, contactId, phoneCid, uid, modifyDate;
	private int role, userStatus, userLink, gender, sendCardCount, completed = -1;
	private String contactCRC;
	private boolean friend, favorited, savedToLocal, inMyContacts, needDownloadAvatar;
	private String formatName, name, firstName, lastName, nickName;
	private String[][] namePinyin, pinyinCache;
	private String pinyinSource;
	private String birthday, lunarBirthDay, animalSign, zodiac, residence;
	private boolean hideYear, needLunarBirthDay;
	private String organization, department, jobTitle, note;
	private Avatar avatar;
	private GroupInfo groupInfo;
	private List<Weibo> weiboList = new ArrayList<Weibo>();
	private List<String> phoneList = new ArrayList<String>(), phoneLabelList = new ArrayList<String>();
	private List<Boolean> prefPhoneList = new ArrayList<Boolean>();
	private List<String> emailList = new ArrayList<String>(), emailLabelList = new ArrayList<String>();
	private List<String> websiteList = new ArrayList<String>(), websiteLabelList = new ArrayList<String>();
	private List<String> imList = new ArrayList<String>(), imLabelList = new ArrayList<String>();
	private List<String> imProtocolList = new ArrayList<String>();
	private List<String> eventList = new ArrayList<String>(), eventLabelList = new ArrayList<String>();
	private List<String> relationList = new ArrayList<String>(), relationLabelList = new ArrayList<String>();
	private List<Address> addressList = new ArrayList<Address>();
	private List<Category> categoryList = new ArrayList<Category>();

	public Contact() {
	}

	public Contact(long id, long contactId, long phoneCid, long uid, String firstName, String lastName,
			String organization, String department, String note, String birthday, String jobTitle,
			String nickName, long modifyDate, String formatName, boolean starred) {
		this.id = id;
		this.contactId = contactId;
		this.phoneCid = phoneCid;
		this.uid = uid;
		this.firstName = firstName;
		this.lastName = lastName;
		this.organization = organization;
		this.department = department;
		this.note = note;
		this.birthday = birthday;
		this.jobTitle = jobTitle;
		this.nickName = nickName;
		this.modifyDate = modifyDate;
		this.formatName = formatName;
		this.favorited = starred;
	}

	// identity and state
	public long getContactId() { return contactId; }
	public void setContactId(long contactId) { this.contactId = contactId; }
	public long getPhoneCid() { return phoneCid; }
	public void setPhoneCid(long phoneCid) { this.phoneCid = phoneCid; }
	public long getUid() { return uid; }
	public void setUid(long uid) { this.uid = uid; }
	public int getRole() { return role; }
	public void setRole(int role) { this.role = role; }
	public int getUserStatus() { return userStatus; }
	public void setUserStatus(int userStatus) { this.userStatus = userStatus; }
	public int getUserLink() { return userLink; }
	public void setUserLink(int userLink) { this.userLink = userLink; }
	public long getModifyDate() { return modifyDate; }
	public void setModifyDate(long modifyDate) { this.modifyDate = modifyDate; }
	public String getContactCRC() { return contactCRC; }
	public void setContactCRC(String contactCRC) { this.contactCRC = contactCRC; }
	public boolean isFriend() { return friend; }
	public void setFriend(boolean friend) { this.friend = friend; }
	public boolean isFavoried() { return favorited; }
	public boolean isSavedToLocal() { return savedToLocal; }
	public void setSavedToLocal(boolean savedToLocal) { this.savedToLocal = savedToLocal; }
	public boolean isInMyContacts() { return inMyContacts; }
	public void setInMyContacts(boolean inMyContacts) { this.inMyContacts = inMyContacts; }
	public boolean isNeedDownloadAvatar() { return needDownloadAvatar; }
	public void setNeedDownloadAvatar(boolean need) { this.needDownloadAvatar = need; }
	public int getSendCardCount() { return sendCardCount; }
	public void setSendCardCount(int count) { this.sendCardCount = count; }
	public int getCompleted() { return completed; }
	public void setCompleted(int completed) { this.completed = completed; }

	// names
	public String getFormatName() { return formatName; }
	public void setFormatName(String formatName) { this.formatName = formatName; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getNickName() { return nickName; }
	public void setNickName(String nickName) { this.nickName = nickName; }
	public void setNamePinyin(String[][] namePinyin) { this.namePinyin = namePinyin; }

	/**
	 * The pinyin set with setNamePinyin, else that of the shown name: one array of toneless
	 * spellings per character, a non-Chinese character standing as itself. Never null.
	 */
	public String[][] getNamePinyin() {
		if (namePinyin != null) {
			return namePinyin;
		}
		String n = formatName != null && formatName.length() > 0 ? formatName
				: name != null && name.length() > 0 ? name
				: (lastName == null ? "" : lastName) + (firstName == null ? "" : firstName);
		if (!n.equals(pinyinSource)) {
			pinyinCache = PinyinHelper.convertChineseToPinyinArray(n);
			pinyinSource = n;
		}
		return pinyinCache;
	}

	// card fields
	public String getBirthday() { return birthday; }
	public void setBirthday(String birthday) { this.birthday = birthday; }
	public boolean isHideYear() { return hideYear; }
	public void setIsHideYear(boolean hideYear) { this.hideYear = hideYear; }
	public String getLunarBirthDay() { return lunarBirthDay; }
	public void setLunarBirthDay(String lunarBirthDay) { this.lunarBirthDay = lunarBirthDay; }
	public boolean isNeedLunarBirthDay() { return needLunarBirthDay; }
	public void setNeedLunarBirthDay(boolean need) { this.needLunarBirthDay = need; }
	public int getGender() { return gender; }
	public void setGender(int gender) { this.gender = gender; }
	public String getAnimalSign() { return animalSign; }
	public void setAnimalSign(String animalSign) { this.animalSign = animalSign; }
	public String getZodiac() { return zodiac; }
	public void setZodiac(String zodiac) { this.zodiac = zodiac; }
	public String getResidence() { return residence; }
	public void setResidence(String residence) { this.residence = residence; }
	public String getOrganization() { return organization; }
	public void setOrganization(String organization) { this.organization = organization; }
	public String getDepartment() { return department; }
	public void setDepartment(String department) { this.department = department; }
	public String getJobTitle() { return jobTitle; }
	public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public List<Weibo> getWeiboList() { return weiboList; }
	public Avatar getAvatar() { return avatar; }
	public void setAvatar(Avatar avatar) { this.avatar = avatar; }
	public GroupInfo getGroupInfo() { return groupInfo; }
	public void setGroupInfo(GroupInfo groupInfo) { this.groupInfo = groupInfo; }

	// lists
	public List<String> getPhoneList() { return phoneList; }
	public void setPhoneList(List<String> l) { phoneList = l; }
	public List<String> getPhoneLabelList() { return phoneLabelList; }
	public void setPhoneLabelList(List<String> l) { phoneLabelList = l; }
	public List<Boolean> getPrefPhoneList() { return prefPhoneList; }
	public void setPrefPhoneList(List<Boolean> l) { prefPhoneList = l; }
	public List<String> getEmailList() { return emailList; }
	public void setEmailList(List<String> l) { emailList = l; }
	public List<String> getEmailLabelList() { return emailLabelList; }
	public void setEmailLabelList(List<String> l) { emailLabelList = l; }
	public List<String> getWebsiteList() { return websiteList; }
	public void setWebsiteList(List<String> l) { websiteList = l; }
	public List<String> getWebsiteLabelList() { return websiteLabelList; }
	public void setWebsiteLabelList(List<String> l) { websiteLabelList = l; }
	public List<String> getImList() { return imList; }
	public void setImList(List<String> l) { imList = l; }
	public List<String> getImLabelList() { return imLabelList; }
	public void setImLabelList(List<String> l) { imLabelList = l; }
	public List<String> getImProtocolList() { return imProtocolList; }
	public void setImProtocolList(List<String> l) { imProtocolList = l; }
	public List<String> getEventList() { return eventList; }
	public void setEventList(List<String> l) { eventList = l; }
	public List<String> getEventLabelList() { return eventLabelList; }
	public void setEventLabelList(List<String> l) { eventLabelList = l; }
	public List<String> getRelationList() { return relationList; }
	public void setRelationList(List<String> l) { relationList = l; }
	public List<String> getRelationLabelList() { return relationLabelList; }
	public void setRelationLabelList(List<String> l) { relationLabelList = l; }
	public List<Address> getAddressList() { return addressList; }
	public void setAddressList(List<Address> l) { addressList = l; }
	public List<Category> getCategoryList() { return categoryList; }
	public void setCategoryList(List<Category> l) { categoryList = l; }

	/**
	 * CRC32 over what the phone and the app both store: names, work fields, note, birthday, every
	 * value list with its labels, the addresses and the avatar image. Categories are compared
	 * apart.
	 */
	public long generateCRC() {
		StringBuilder sb = new StringBuilder();
		for (Object o : new Object[] { lastName, firstName, nickName, birthday, organization, department,
				jobTitle, note, phoneList, phoneLabelList, emailList, emailLabelList, websiteList,
				websiteLabelList, imList, imLabelList, imProtocolList, eventList, eventLabelList,
				relationList, relationLabelList }) {
			sb.append(o == null ? "" : o).append('\u0001');
		}
		for (Address a : addressList) {
			sb.append(address2String(a)).append(a.getLabel()).append('\u0001');
		}
		CRC32 crc = new CRC32();
		try {
			crc.update(sb.toString().getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			crc.update(sb.toString().getBytes());
		}
		if (avatar != null) {
			byte[] image = avatar.getMomoAvatarImage() != null ? avatar.getMomoAvatarImage()
					: avatar.getLocalAvatarImage();
			if (image != null) {
				crc.update(image);
			}
		}
		return crc.getValue();
	}

	// JSON conversions

	/** Labels (index 0), values (1) and pref flags "1"/"0" or IM protocols (2); null gives three empty lists. */
	public List<List<String>> convertJsonArrayToFieldList(JSONArray array) {
		return convertJsonArrayToFieldList(array, array != null && array.optJSONObject(0) != null
				&& array.optJSONObject(0).has("protocol"));
	}

	/** Labels (index 0), values (1) and, with withProtocol, IM protocols, else pref flags (2). */
	public List<List<String>> convertJsonArrayToFieldList(JSONArray array, boolean withProtocol) {
		List<List<String>> result = new ArrayList<List<String>>();
		for (int i = 0; i < 3; i++) {
			result.add(new ArrayList<String>());
		}
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item == null) {
				continue;
			}
			result.get(0).add(item.optString("type").trim());
			result.get(1).add(item.optString("value").trim());
			if (withProtocol) {
				result.get(2).add(item.optString("protocol").trim());
			} else {
				String pref = item.optString("pref");
				result.get(2).add("1".equals(pref) || "true".equalsIgnoreCase(pref) ? "1" : "0");
			}
		}
		return result;
	}

	public List<Address> convertJsonArrayToAddressList(JSONArray array) {
		List<Address> result = new ArrayList<Address>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				Address address = readAddress(item, new Address());
				address.setLabel(item.optString("type").trim());
				result.add(address);
			}
		}
		return result;
	}

	/** Server category ids (numbers or numeric strings) as categories not yet tied to a phone group. */
	public List<Category> convertCategoryIdToList(JSONArray ids) {
		List<Category> result = new ArrayList<Category>();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			long serverId = ids.optLong(i, -1);
			if (serverId > 0) {
				result.add(new Category(serverId, -1, ""));
			}
		}
		return result;
	}

	/** The server ids of the contact's categories. */
	public JSONArray convertCategoryIdListToStrings() {
		JSONArray ids = new JSONArray();
		for (int i = 0; categoryList != null && i < categoryList.size(); i++) {
			if (categoryList.get(i).getServerCategoryID() > 0) {
				ids.put(categoryList.get(i).getServerCategoryID());
			}
		}
		return ids;
	}

	public JSONArray convertFieldListToJsonArray(ListField field) throws JSONException {
		JSONArray array = new JSONArray();
		if (field == ListField.ADDRESS) {
			for (Address a : addressList) {
				array.put(addressJson(a).put("type", label(a.getLabel())));
			}
			return array;
		}
		List<String> values = field == ListField.EMAIL ? emailList : field == ListField.PhoneNumber ? phoneList
				: field == ListField.IM ? imList : field == ListField.EVENTS ? eventList
				: field == ListField.WEBSITE ? websiteList : relationList;
		List<String> labels = field == ListField.EMAIL ? emailLabelList : field == ListField.PhoneNumber ? phoneLabelList
				: field == ListField.IM ? imLabelList : field == ListField.EVENTS ? eventLabelList
				: field == ListField.WEBSITE ? websiteLabelList : relationLabelList;
		for (int i = 0; i < values.size(); i++) {
			JSONObject item = new JSONObject().put("type", label(i < labels.size() ? labels.get(i) : null))
					.put("value", empty(values.get(i)));
			if (field == ListField.IM) {
				item.put("protocol", i < imProtocolList.size() ? empty(imProtocolList.get(i)) : "");
			}
			array.put(item);
		}
		return array;
	}

	private static String empty(String s) {
		return s == null ? "" : s;
	}

	private static String label(String s) {
		return s == null || s.length() == 0 ? "other" : s;
	}

	// addresses as text

	/** The address as one line for display: country, region, city, street, postal code. */
	public static String getPrintAddrString(Address a) {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { a.getCountry(), a.getState(), a.getCity(), a.getStreet(), a.getPostalCode() }) {
			if (part != null && part.trim().length() > 0) {
				sb.append(sb.length() > 0 ? " " : "").append(part.trim());
			}
		}
		return sb.toString();
	}

	/** The address fields (not the label) as one stored string; addressFromString reads it back. */
	public static String address2String(Address a) {
		try {
			return addressJson(a).toString();
		} catch (JSONException e) {
			return "";
		}
	}

	private static JSONObject addressJson(Address a) throws JSONException {
		return new JSONObject().put("country", empty(a.getCountry())).put("region", empty(a.getState()))
				.put("city", empty(a.getCity())).put("street", empty(a.getStreet()))
				.put("postal", empty(a.getPostalCode()));
	}

	/** Fills the address from a string of address2String; any other text becomes the street. */
	public static Address addressFromString(String text, Address address) {
		try {
			return readAddress(new JSONObject(text), address);
		} catch (Exception e) {
			address.setStreet(text);
		}
		return address;
	}

	private static Address readAddress(JSONObject o, Address address) {
		address.setCountry(o.optString("country"));
		address.setState(o.optString("region"));
		address.setCity(o.optString("city"));
		address.setStreet(o.optString("street"));
		address.setPostalCode(o.optString("postal"));
		return address;
	}
}
