/*
 * Each model is serialised with its JSON parser, parsed back and serialised again, and the two
 * texts must match, so a field that one direction writes and the other drops fails the test. Chat
 * content of every kind goes through ChatParser. The contact card also goes through Contact's
 * field-list readers. Users, rogers, user groups and group info go through their own parsers.
 */
package cn.com.nd.momo.api.parsers.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.types.Roger;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.model.GroupInfo;

/** JSON round trips of the chat, contact card, user, roger and group parsers. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/**
	 * Builds a User from the three fields the parsers carry. A null mobile is passed as it is, so
	 * the tests can check that it stays null after a round trip.
	 */
	private static User user(String id, String name, String mobile) {
		User u = new User();
		u.setId(id);
		u.setName(name);
		u.setMobile(mobile);
		return u;
	}

	@Test
	public void chatOfEachContentKindRoundTrips() throws Exception {
		ChatContent.Text text = new ChatContent.Text();
		text.setText("hello");
		ChatContent.LongText longText = new ChatContent.LongText();
		longText.setText("a long text");
		ChatContent.MobileModify modify = new ChatContent.MobileModify();
		modify.setText("13800000000");
		ChatContent.Picture picture = new ChatContent.Picture();
		picture.setUrl("http://img.example/p_780.jpg");
		ChatContent.Location location = new ChatContent.Location();
		location.setLatitude(26.08);
		location.setLongitude(119.3);
		location.setAddress("Fuzhou");
		location.setCorrect(true);
		ChatContent.File file = new ChatContent.File();
		file.setUrl("http://f.example/a.pdf");
		file.setMime("application/pdf");
		file.setSize(1024);
		file.setName("a.pdf");
		ChatContent.Audio audio = new ChatContent.Audio();
		audio.setUrl("http://f.example/a.amr");
		audio.setDuration(3500);
		audio.setPlayed(true);
		ChatContent.AudioFrame frame = new ChatContent.AudioFrame();
		frame.setLength(0);
		frame.setOffset(640);
		frame.setDuration(2000);
		ChatContent.Card card = new ChatContent.Card();
		card.setUid("7");
		// One instance of each content subclass set up above, plus a Time with no fields set and
		// the contact card. Each is wrapped in the same chat and must come back as the same
		// subclass.
		ChatContent[] contents = { text, longText, modify, new ChatContent.Time(), picture, location, file, audio,
				frame, card, contact() };

		ChatParser parser = new ChatParser();
		for (ChatContent content : contents) {
			Chat chat = new Chat();
			chat.setId("0f8fad5b-d9cb-469f-a165-70867728950e");
			chat.setSender(user("1", "Me", null));
			chat.getReceiver().add(user("2", "Two", "13900000002"));
			chat.getReceiver().add(user("3", "Three", null));
			chat.setContent(content);
			chat.setTimestamp(1300000000000L);
			chat.setState(4);
			chat.setClientid(12);
			JSONObject json = parser.toJSONObject(chat);
			assertEquals("sms", json.getString("kind"));
			// Parsing from the printed text rather than from the JSONObject itself means the
			// written object and the parsed one share nothing.
			Chat back = parser.parse(new JSONObject(json.toString()));
			// Comparing the two printed forms checks every key the writer emits at once. The
			// asserts after it single out the fields read most.
			assertEquals(json.toString(), parser.toJSONObject(back).toString());
			assertSame(content.getClass(), back.getContent().getClass());
			// The receiver list's id joins member ids with commas in insertion order: users 2 then
			// 3 give "2,3".
			assertEquals("2,3", back.getReceiver().getId());
			assertEquals("Me", back.getSender().getName());
			assertEquals(1300000000000L, back.getTimestamp());
			assertEquals(4, back.getState());
			assertEquals(12, back.getClientid());
		}
		// The content parser is also used on its own, outside a chat, and its typed getters are
		// read back: longitude 119.3 exactly, the correct flag, and the frame's offset and
		// duration.
		ChatContentParser contentParser = new ChatContentParser();
		ChatContent.Location l = (ChatContent.Location) contentParser.parse(contentParser.toJSONObject(location));
		assertEquals(119.3, l.getLongitude(), 0);
		assertTrue(l.isCorrect());
		ChatContent.AudioFrame f = (ChatContent.AudioFrame) contentParser.parse(contentParser.toJSONObject(frame));
		assertEquals(640, f.getOffset());
		assertEquals(2000, f.getDuration());
	}

	/**
	 * The card has one preferred tel, one qq im and one address, but no emails and no tel type, so
	 * the round trip shows which defaults the parser fills in.
	 */
	private static ChatContent.Contact contact() {
		ChatContent.Contact c = new ChatContent.Contact();
		c.setFormattedName("Li Lei");
		c.setFamilyName("Li");
		c.setGivenName("Lei");
		c.setOrganization("Example");
		Group<ChatContent.Contact.Tel> tels = new Group<ChatContent.Contact.Tel>();
		ChatContent.Contact.Tel tel = new ChatContent.Contact.Tel();
		tel.setValue("13800000001");
		tel.setPref(true);
		tels.add(tel);
		c.setTels(tels);
		Group<ChatContent.Contact.Im> ims = new Group<ChatContent.Contact.Im>();
		ChatContent.Contact.Im im = new ChatContent.Contact.Im();
		im.setValue("12345");
		im.setProtocol("qq");
		ims.add(im);
		c.setIms(ims);
		Group<ChatContent.Contact.Address> addresses = new Group<ChatContent.Contact.Address>();
		ChatContent.Contact.Address address = new ChatContent.Contact.Address();
		address.setRegion("Fujian");
		address.setCity("Fuzhou");
		addresses.add(address);
		c.setAddresses(addresses);
		return c;
	}

	@Test
	public void contactCardRoundTripsInTheKeysContactDetailsReads() throws Exception {
		ChatContactParser parser = new ChatContactParser();
		JSONObject json = parser.toJSONObject(contact());
		ChatContent.Contact back = parser.parse(json);
		assertEquals(json.toString(), parser.toJSONObject(back).toString());
		assertEquals("Li Lei", json.getString("formatted_name"));
		assertEquals("Lei", back.getGivenName());
		assertTrue(back.getTels().get(0).isPref());
		// No type was set on the tel, yet "cell" comes back, so the parser supplies it.
		assertEquals("cell", back.getTels().get(0).getType());
		// Emails were never set and stay null rather than becoming an empty group.
		assertNull(back.getEmails());

		// Contact reads the same card JSON into parallel lists. Index 1 holds the values, and
		// index 2 holds the pref flag as "1" for tels or the protocol for ims. The region lands in
		// the Address state.
		Contact reader = new Contact();
		List<List<String>> tels = reader.convertJsonArrayToFieldList(json.getJSONArray("tels"));
		assertEquals("13800000001", tels.get(1).get(0));
		assertEquals("1", tels.get(2).get(0));
		assertEquals("qq", reader.convertJsonArrayToFieldList(json.getJSONArray("ims")).get(2).get(0));
		assertEquals("Fujian", reader.convertJsonArrayToAddressList(json.getJSONArray("addresses")).get(0).getState());
	}

	@Test
	public void userRogerAndUserGroupRoundTrip() throws Exception {
		UserParser userParser = new UserParser();
		// A null mobile survives the round trip as null.
		User back = userParser.parse(userParser.toJSONObject(user("353", "Assistant", null)));
		assertEquals("353", back.getId());
		assertEquals("Assistant", back.getName());
		assertNull(back.getMobile());

		Roger roger = new Roger();
		roger.setSender("2");
		roger.setReceiver("1");
		roger.setClient_id(12);
		Roger.Status status = new Roger.Status();
		// Status type 3 is expected to read back as inboxed.
		status.setType(3);
		status.setId("msg-1");
		roger.setStatus(status);
		RogerParser rogerParser = new RogerParser();
		JSONObject json = rogerParser.toJSONObject(roger);
		assertEquals("roger", json.getString("kind"));
		Roger rogerBack = rogerParser.parse(json);
		assertEquals(json.toString(), rogerParser.toJSONObject(rogerBack).toString());
		assertTrue(rogerBack.getStatus().isMsgInboxed());
		assertEquals("msg-1", rogerBack.getStatus().getId());

		UserList users = new UserList();
		users.add(user("5", "Five", "13900000005"));
		users.add(user("6", "Six", null));
		// GroupParser applies the user parser to each element, so the array round trips the same
		// way a single user does. The list id joins to "5,6".
		GroupParser<User> groupParser = new GroupParser<User>(userParser);
		JSONArray array = groupParser.toJSONArray(users.getList());
		UserList usersBack = new UserList();
		usersBack.setList(groupParser.parse(new JSONArray(array.toString())));
		assertEquals(array.toString(), groupParser.toJSONArray(usersBack.getList()).toString());
		assertEquals("5,6", usersBack.getId());
		assertEquals("13900000005", usersBack.get(0).getMobile());
	}

	/** A group of the group list goes to its page as this JSON; a manager's name may hold commas. */
	@Test
	public void groupInfoRoundTripsWithCommasInManagersNames() throws Exception {
		// Both names hold a comma, so the manager array written back must equal this one entry for
		// entry, with the names intact.
		JSONArray managers = new JSONArray("[{\"id\":7,\"name\":\"Li, Lei\"},{\"id\":8,\"name\":\"Room 1,2\"}]");
		GroupInfoParser parser = new GroupInfoParser();
		GroupInfo group = parser.parse(new JSONObject().put("id", 3).put("name", "Hikers").put("manager", managers));
		assertEquals(managers.toString(), parser.toJSONObject(group).getJSONArray("manager").toString());
	}
}
