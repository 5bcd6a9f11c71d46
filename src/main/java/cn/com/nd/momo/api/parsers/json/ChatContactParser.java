/*
 * Converts a contact card between JSON and Contact in both directions. parse fills the name
 * fields, then builds each list of value/type fields through fields(JSONObject, ...), giving Tel
 * and Im their extra keys, and handles addresses separately. toJSONObject mirrors this through
 * fields(Group) and the address loop, so a card read and written back keeps the same keys. A
 * missing array reads as null rather than an empty group, and a null group is omitted on writing.
 */
package cn.com.nd.momo.api.parsers.json;

import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.com.nd.momo.api.types.ChatContent.Contact;
import cn.com.nd.momo.api.types.Group;

/**
 * A contact card in the keys of the server's contacts (what ContactDetailsActivity reads):
 * strings "formatted_name", "family_name", "given_name", "prefix", "suffix", "middle_name", "sort",
 * "phonetic", "nickname", "birthday", "avatar", "organization", "department", "title", "note";
 * arrays "emails", "urls", "events", "relations" of {"value", "type"}, "tels" of {"value", "type",
 * "pref" ("1" or "0"), "city", "search"}, "ims" of {"value", "type", "protocol"}, "addresses" of
 * {"country", "region", "city", "street", "postal", "type"}.
 */
public class ChatContactParser implements Parser<Contact> {

	@Override
	public Contact parse(JSONObject json) throws JSONException {
		Contact c = new Contact();
		c.setFormattedName(Parser.str(json, "formatted_name"));
		c.setFamilyName(Parser.str(json, "family_name"));
		c.setGivenName(Parser.str(json, "given_name"));
		c.setPrefix(Parser.str(json, "prefix"));
		c.setSuffix(Parser.str(json, "suffix"));
		c.setMiddleName(Parser.str(json, "middle_name"));
		c.setSort(Parser.str(json, "sort"));
		c.setPhonetic(Parser.str(json, "phonetic"));
		c.setNickName(Parser.str(json, "nickname"));
		c.setBirthday(Parser.str(json, "birthday"));
		c.setAvatar(Parser.str(json, "avatar"));
		c.setOrganization(Parser.str(json, "organization"));
		c.setDepartment(Parser.str(json, "department"));
		c.setTitle(Parser.str(json, "title"));
		c.setNote(Parser.str(json, "note"));
		// Each list gets a factory for its own field type, so one loop fills emails, tels, urls,
		// ims, events and relations alike.
		c.setEmails(fields(json, "emails", Contact.Email::new));
		c.setTels(fields(json, "tels", Contact.Tel::new));
		c.setUrls(fields(json, "urls", Contact.Url::new));
		c.setIms(fields(json, "ims", Contact.Im::new));
		c.setEvents(fields(json, "events", Contact.Event::new));
		c.setRelations(fields(json, "relations", Contact.Relation::new));
		// Addresses have no "value"/"type" pair with extras, so they are built here rather than
		// through fields().
		JSONArray array = json.optJSONArray("addresses");
		if (array != null) {
			Group<Contact.Address> addresses = new Group<Contact.Address>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Contact.Address a = new Contact.Address();
				a.setCountry(Parser.str(item, "country"));
				a.setRegion(Parser.str(item, "region"));
				a.setCity(Parser.str(item, "city"));
				a.setStreet(Parser.str(item, "street"));
				a.setPostal(Parser.str(item, "postal"));
				a.setType(Parser.str(item, "type"));
				addresses.add(a);
			}
			c.setAddresses(addresses);
		}
		return c;
	}

	/** The items under key (null when the key is missing), Tel and Im with their extra keys. */
	private static <T extends Contact.Field> Group<T> fields(JSONObject json, String key, Supplier<T> create)
			throws JSONException {
		JSONArray array = json.optJSONArray(key);
		// A missing key gives null, not an empty group, so "absent" and "present but empty" stay
		// distinct; toJSONObject writes the first as no key and the second as [].
		if (array == null) return null;
		Group<T> group = new Group<T>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			T field = create.get();
			field.setValue(Parser.str(item, "value"));
			field.setType(Parser.str(item, "type"));
			if (field instanceof Contact.Tel) {
				Contact.Tel tel = (Contact.Tel) field;
				// Only the string "1" counts as preferred; "0", a missing key or any other value
				// reads as false.
				tel.setPref("1".equals(item.optString("pref")));
				tel.setCity(Parser.str(item, "city"));
				tel.setSearch(Parser.str(item, "search"));
			} else if (field instanceof Contact.Im) {
				((Contact.Im) field).setProtocol(Parser.str(item, "protocol"));
			}
			group.add(field);
		}
		return group;
	}

	@Override
	public JSONObject toJSONObject(Contact c) throws JSONException {
		// In org.json, putting a null value removes the key, so any null name field is left out of
		// the output instead of written as null.
		JSONObject json = new JSONObject().put("formatted_name", c.getFormattedName())
				.put("family_name", c.getFamilyName()).put("given_name", c.getGivenName())
				.put("prefix", c.getPrefix()).put("suffix", c.getSuffix()).put("middle_name", c.getMiddleName())
				.put("sort", c.getSort()).put("phonetic", c.getPhonetic()).put("nickname", c.getNickName())
				.put("birthday", c.getBirthday()).put("avatar", c.getAvatar())
				.put("organization", c.getOrganization()).put("department", c.getDepartment())
				.put("title", c.getTitle()).put("note", c.getNote());
		// fields() returns null for a null group, so lists that were missing when parsed are again
		// left out here.
		json.put("emails", fields(c.getEmails())).put("tels", fields(c.getTels())).put("urls", fields(c.getUrls()))
				.put("ims", fields(c.getIms())).put("events", fields(c.getEvents()))
				.put("relations", fields(c.getRelations()));
		if (c.getAddresses() != null) {
			JSONArray array = new JSONArray();
			for (Contact.Address a : c.getAddresses()) {
				array.put(new JSONObject().put("country", a.getCountry()).put("region", a.getRegion())
						.put("city", a.getCity()).put("street", a.getStreet()).put("postal", a.getPostal())
						.put("type", a.getType()));
			}
			json.put("addresses", array);
		}
		return json;
	}

	private static JSONArray fields(Group<? extends Contact.Field> group) throws JSONException {
		// Null in, null out, which makes the put in toJSONObject drop the key.
		if (group == null) return null;
		JSONArray array = new JSONArray();
		for (Contact.Field field : group) {
			JSONObject item = new JSONObject().put("value", field.getValue()).put("type", field.getType());
			if (field instanceof Contact.Tel) {
				Contact.Tel tel = (Contact.Tel) field;
				// pref is written back as "1" or "0", the same form parse accepts.
				item.put("pref", tel.isPref() ? "1" : "0").put("city", tel.getCity()).put("search", tel.getSearch());
			} else if (field instanceof Contact.Im) {
				item.put("protocol", ((Contact.Im) field).getProtocol());
			}
			array.put(item);
		}
		return array;
	}
}
