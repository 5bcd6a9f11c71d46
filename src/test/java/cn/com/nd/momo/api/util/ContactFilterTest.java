/*
 * Exercises ContactFilter's static search over four contacts: pinyin initials, full pinyin,
 * Chinese characters, number fragments, and a variant that drops contacts with no usable number.
 * setUp fills the static list and options before each test, because one test switches full pinyin
 * off and that setting would otherwise carry into the next.
 */
package cn.com.nd.momo.api.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.nd.momo.api.types.Contact;

@RunWith(RobolectricTestRunner.class)
public class ContactFilterTest {
	private List<Contact> contacts = new ArrayList<Contact>();

	private Contact add(long id, String name, String... phones) {
		Contact c = new Contact();
		c.setContactId(id);
		c.setFormatName(name);
		// A mutable copy. Contact 2 gets an empty list and contact 4 a list holding one empty
		// string, the two no-number cases.
		c.setPhoneList(new ArrayList<String>(Arrays.asList(phones)));
		contacts.add(c);
		return c;
	}

	private static List<Long> ids(List<Contact> list) {
		List<Long> ids = new ArrayList<Long>();
		for (Contact c : list) {
			ids.add(c.getContactId());
		}
		return ids;
	}

	@Before
	public void setUp() {
		add(1, "张三", "138-0000-0001");
		add(2, "李四");
		add(3, "曾小明", "+86 139 1234 5678");
		add(4, "John Smith", "");
		ContactFilter.setToBeFilteredContactsList(contacts);
		ContactFilter.setHandler(null);
		ContactFilter.setQuanpinSupported(true);
	}

	@Test
	public void pinyinInitialsAndQuanpin() {
		assertEquals(Arrays.asList(1L), ids(ContactFilter.doFilter("zs")));
		assertEquals(Arrays.asList(1L), ids(ContactFilter.doFilter("zhangsan")));
		// Case is ignored, and initials may follow a full syllable, as in "ZhangS".
		assertEquals(Arrays.asList(1L), ids(ContactFilter.doFilter("ZhangS")));
		assertEquals(Arrays.asList(2L), ids(ContactFilter.doFilter("si")));
		// a polyphone matches by each of its spellings
		assertEquals(Arrays.asList(3L), ids(ContactFilter.doFilter("zxm")));
		assertEquals(Arrays.asList(3L), ids(ContactFilter.doFilter("cengxiaoming")));
		assertEquals(Arrays.asList(4L), ids(ContactFilter.doFilter("smith")));
		assertEquals(Arrays.asList(1L), ids(ContactFilter.doFilter("三")));
		// An empty query matches all four contacts.
		assertEquals(4, ContactFilter.doFilter("").size());

		ContactFilter.setQuanpinSupported(false);
		assertEquals(Arrays.asList(1L), ids(ContactFilter.doFilter("zs")));
		// With full pinyin off, initials still match but a full syllable finds nothing.
		assertEquals(0, ContactFilter.doFilter("zhang").size());
	}

	@Test
	public void numberSearch() {
		// Dashes in the stored number don't stop a digit match, and a spaced query matches a
		// spaced number. Results keep list order: 1, then 3.
		assertEquals(Arrays.asList(1L), ids(ContactFilter.doFilter("13800")));
		assertEquals(Arrays.asList(3L), ids(ContactFilter.doFilter("1234 5678")));
		assertEquals(Arrays.asList(1L, 3L), ids(ContactFilter.doFilter("13")));
		assertEquals(0, ContactFilter.doFilter("999").size());
	}

	@Test
	public void emptyNumberVariantLeavesOutContactsWithoutNumber() {
		assertEquals(Arrays.asList(2L), ids(ContactFilter.doFilter("ls")));
		// Contact 2 matches "ls" by name but has no number, so the variant drops it. Contact 4 is
		// dropped the same way for its empty-string number.
		assertEquals(0, ContactFilter.doFilterIgnoreEmptyPhoneNumber("ls").size());
		assertEquals(0, ContactFilter.doFilterIgnoreEmptyPhoneNumber("john").size());
		assertEquals(Arrays.asList(1L, 3L), ids(ContactFilter.doFilterIgnoreEmptyPhoneNumber("")));
		assertEquals(Arrays.asList(3L), ids(ContactFilter.doFilterIgnoreEmptyPhoneNumber("xiaom")));
	}
}
