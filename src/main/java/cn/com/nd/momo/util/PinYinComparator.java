package cn.com.nd.momo.util;

import java.util.Comparator;

import cn.com.nd.momo.api.types.Contact;

/**
 * Orders contacts by the pinyin of their names (first spelling of each character, case
 * ignored); names that do not start with a letter come last.
 */
public class PinYinComparator implements Comparator<Contact> {
	private static final PinYinComparator INSTANCE = new PinYinComparator();

	public static Comparator<Contact> getInstance() {
		return INSTANCE;
	}

	public int compare(Contact a, Contact b) {
		String ka = key(a), kb = key(b);
		boolean la = ka.length() > 0 && ka.charAt(0) >= 'a' && ka.charAt(0) <= 'z';
		boolean lb = kb.length() > 0 && kb.charAt(0) >= 'a' && kb.charAt(0) <= 'z';
		return la != lb ? (la ? -1 : 1) : ka.compareTo(kb);
	}

	private static String key(Contact c) {
		StringBuilder sb = new StringBuilder();
		for (String[] spellings : c.getNamePinyin()) {
			if (spellings != null && spellings.length > 0) {
				sb.append(spellings[0]);
			}
		}
		return sb.toString().toLowerCase();
	}
}
