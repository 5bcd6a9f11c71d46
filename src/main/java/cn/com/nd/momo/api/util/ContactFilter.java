package cn.com.nd.momo.api.util;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import cn.com.nd.momo.api.types.Contact;

/**
 * Search over one list of contacts, set beforehand. A contact matches when its name contains
 * the query, when the query spells the pinyin of consecutive characters of the name (initials,
 * or with quanpin support also whole or begun spellings, e.g. "zs", "zhangsan", "zhangs" for
 * 张三), or when the query's digits occur in one of its phone numbers.
 */
public class ContactFilter {
	private static List<Contact> sContacts = new ArrayList<Contact>();
	private static boolean sQuanpin = false;

	public static void setQuanpinSupported(boolean supported) {
		sQuanpin = supported;
	}

	public static void setToBeFilteredContactsList(List<Contact> contacts) {
		sContacts = contacts == null ? new ArrayList<Contact>() : contacts;
	}

	/** The search runs synchronously and sends nothing, so the screen's handler is not kept. */
	public static void setHandler(Handler handler) {
	}

	/** The matching contacts in list order; all of them for an empty query. */
	public static List<Contact> doFilter(String query) {
		return filter(query, false);
	}

	/** As doFilter, leaving out contacts without any phone number. */
	public static List<Contact> doFilterIgnoreEmptyPhoneNumber(String query) {
		return filter(query, true);
	}

	private static List<Contact> filter(String query, boolean needPhone) {
		String q = query == null ? "" : query.trim().toLowerCase();
		String letters = q.replace(" ", "");
		String digits = q.matches("[0-9+\\- ]+") ? q.replaceAll("[^0-9]", "") : "";
		List<Contact> result = new ArrayList<Contact>();
		for (Contact c : new ArrayList<Contact>(sContacts)) {
			if (needPhone && !hasPhone(c)) {
				continue;
			}
			if (q.length() == 0 || nameContains(c, q) || matchesPinyin(c, letters)
					|| (digits.length() > 0 && phoneContains(c, digits))) {
				result.add(c);
			}
		}
		return result;
	}

	private static boolean hasPhone(Contact c) {
		for (String p : phones(c)) {
			if (p != null && p.trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

	private static List<String> phones(Contact c) {
		return c.getPhoneList() == null ? new ArrayList<String>() : c.getPhoneList();
	}

	private static boolean nameContains(Contact c, String q) {
		String name = c.getFormatName() != null ? c.getFormatName() : c.getName();
		return name != null && name.toLowerCase().contains(q);
	}

	private static boolean phoneContains(Contact c, String digits) {
		for (String p : phones(c)) {
			if (p != null && p.replaceAll("[^0-9]", "").contains(digits)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesPinyin(Contact c, String q) {
		if (q.length() == 0) {
			return false;
		}
		List<String[]> chars = new ArrayList<String[]>();
		for (String[] spellings : c.getNamePinyin()) {
			if (spellings != null && spellings.length > 0 && spellings[0].trim().length() > 0) {
				chars.add(spellings);
			}
		}
		for (int start = 0; start < chars.size(); start++) {
			if (match(chars, start, q, 0)) {
				return true;
			}
		}
		return false;
	}

	/** Whether q from j on is spelled by the characters from i on. */
	private static boolean match(List<String[]> chars, int i, String q, int j) {
		if (j == q.length()) {
			return true;
		}
		if (i == chars.size()) {
			return false;
		}
		for (String s : chars.get(i)) {
			s = s.toLowerCase();
			int max = sQuanpin ? Math.min(s.length(), q.length() - j) : 1;
			for (int k = max; k >= 1; k--) {
				if (q.regionMatches(j, s, 0, k) && match(chars, i + 1, q, j + k)) {
					return true;
				}
			}
		}
		return false;
	}
}
