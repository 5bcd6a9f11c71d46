/*
 * Moves contact fields between server JSON and a Contact in both directions. Tels and ims become
 * parallel label, value and protocol or pref lists. Addresses become Address objects and a stored
 * string, and category ids become Category objects. A last test checks the per-character pinyin of
 * the formatted name, including a character with two readings and an override.
 */
package cn.com.nd.momo.api.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.nd.momo.model.Category;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	@Test
	public void fieldListsGoFromServerJsonToContactAndBack() throws Exception {
		Contact contact = new Contact();
		JSONArray tels = new JSONArray("[{\"type\":\"cell\",\"value\":\" 13800000001 \"},{\"type\":\"work\",\"value\":\"010-1234\"}]");
		// Index 0 holds the types and index 1 the values, in array order. The padded number comes
		// back trimmed.
		List<List<String>> fields = contact.convertJsonArrayToFieldList(tels, false);
		assertEquals(Arrays.asList("cell", "work"), fields.get(0));
		assertEquals(Arrays.asList("13800000001", "010-1234"), fields.get(1));
		contact.setPhoneLabelList(fields.get(0));
		contact.setPhoneList(fields.get(1));

		JSONArray ims = new JSONArray("[{\"protocol\":\"QQ\",\"type\":\"home\",\"value\":\"10001\"}]");
		// With true, index 2 holds the protocols, stored here as the im protocol list.
		fields = contact.convertJsonArrayToFieldList(ims, true);
		contact.setImLabelList(fields.get(0));
		contact.setImList(fields.get(1));
		contact.setImProtocolList(fields.get(2));

		// Writing back builds one object per list entry, pairing label i with value i, so the
		// order of the input array is kept.
		JSONArray upTels = contact.convertFieldListToJsonArray(Contact.ListField.PhoneNumber);
		assertEquals(2, upTels.length());
		assertEquals("work", upTels.getJSONObject(1).getString("type"));
		assertEquals("13800000001", upTels.getJSONObject(0).getString("value"));
		JSONObject upIm = contact.convertFieldListToJsonArray(Contact.ListField.IM).getJSONObject(0);
		assertEquals("QQ", upIm.getString("protocol"));
		assertEquals("10001", upIm.getString("value"));
		// No email lists were set, and the result is an empty array, not null.
		assertEquals(0, contact.convertFieldListToJsonArray(Contact.ListField.EMAIL).length());
	}

	@Test
	public void cardJsonGivesPrefFlagsForTelsAndProtocolsForIms() throws Exception {
		Contact contact = new Contact();
		List<List<String>> tels = contact.convertJsonArrayToFieldList(
				new JSONArray("[{\"type\":\"cell\",\"value\":\"1\",\"pref\":true},{\"type\":\"cell\",\"value\":\"2\",\"pref\":\"0\"}]"));
		// The one-argument form turns pref into a string: JSON true gives "1" and the string "0"
		// gives "0".
		assertEquals(Arrays.asList("1", "0"), tels.get(2));
		List<List<String>> ims = contact.convertJsonArrayToFieldList(
				new JSONArray("[{\"protocol\":\"msn\",\"type\":\"other\",\"value\":\"a@b\"}]"));
		assertEquals(Arrays.asList("msn"), ims.get(2));
		// Null input still yields three lists, and the value list is empty.
		List<List<String>> none = contact.convertJsonArrayToFieldList(null);
		assertEquals(3, none.size());
		assertTrue(none.get(1).isEmpty());
	}

	@Test
	public void addressesGoFromJsonToContactAndBackAndThroughTheDatabaseString() throws Exception {
		Contact contact = new Contact();
		JSONArray json = new JSONArray("[{\"country\":\"中国\",\"region\":\"福建\",\"city\":\"福州\","
				+ "\"street\":\"五一路 1号\",\"postal\":\"350001\",\"type\":\"home\"}]");
		// The JSON region maps to the Address state and type maps to its label. Writing back
		// restores all six keys unchanged.
		List<Address> list = contact.convertJsonArrayToAddressList(json);
		assertEquals(1, list.size());
		Address address = list.get(0);
		assertEquals("福建", address.getState());
		assertEquals("home", address.getLabel());
		contact.setAddressList(list);

		JSONObject up = contact.convertFieldListToJsonArray(Contact.ListField.ADDRESS).getJSONObject(0);
		for (String key : new String[] { "country", "region", "city", "street", "postal", "type" }) {
			assertEquals(json.getJSONObject(0).getString(key), up.getString(key));
		}

		// address2String and addressFromString are expected to be inverses; the street with its
		// inner space and the postal code both survive.
		Address stored = Contact.addressFromString(Contact.address2String(address), new Address());
		assertEquals("五一路 1号", stored.getStreet());
		assertEquals("350001", stored.getPostalCode());
		// The printed form joins country, region, city, street and postal code with single spaces
		// and leaves out the label.
		assertEquals("中国 福建 福州 五一路 1号 350001", Contact.getPrintAddrString(address));
	}

	@Test
	public void categoryIdsGoFromServerToCategoriesAndBack() throws Exception {
		Contact contact = new Contact();
		// Ids arrive as a number and as a string, and both parse to the long server ids 3 and 5.
		List<Category> categories = contact.convertCategoryIdToList(new JSONArray("[3,\"5\"]"));
		assertEquals(2, categories.size());
		assertEquals(5L, categories.get(1).getServerCategoryID());
		contact.setCategoryList(categories);
		// Written back, the ids print as numbers, [3,5], and a null array gives an empty list.
		assertEquals("[3,5]", contact.convertCategoryIdListToStrings().toString());
		assertTrue(contact.convertCategoryIdToList(null).isEmpty());
	}

	@Test
	public void pinyinOfAChineseNameIsComputedPerCharacter() {
		Contact contact = new Contact();
		contact.setFormatName("张三A");
		// One array per character; the Latin letter is kept as itself, "A".
		String[][] pinyin = contact.getNamePinyin();
		assertEquals(3, pinyin.length);
		assertArrayEquals(new String[] { "zhang" }, pinyin[0]);
		assertArrayEquals(new String[] { "san" }, pinyin[1]);
		assertArrayEquals(new String[] { "A" }, pinyin[2]);

		contact.setFormatName("长");
		List<String> spellings = Arrays.asList(contact.getNamePinyin()[0]);
		assertTrue(spellings.contains("chang") && spellings.contains("zhang"));

		// setNamePinyin replaces the computed result, and a contact with no name yields a
		// zero-length array.
		contact.setNamePinyin(new String[][] { { "x" } });
		assertEquals("x", contact.getNamePinyin()[0][0]);
		assertEquals(0, new Contact().getNamePinyin().length);
	}
}
