package cn.com.nd.momo.util;

import java.util.Arrays;
import java.util.LinkedHashSet;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Pinyin of names, through pinyin4j.
 */
public class PinyinHelper {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * One array of toneless lower-case spellings per character (several for a polyphone); any
	 * other character stands as itself. Null for null.
	 */
	public static String[][] convertChineseToPinyinArray(String text) {
		if (text == null) {
			return null;
		}
		String[][] result = new String[text.length()][];
		for (int i = 0; i < text.length(); i++) {
			String[] spellings = null;
			try {
				spellings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(text.charAt(i), FORMAT);
			} catch (Exception e) {
				// not a Chinese character
			}
			result[i] = spellings == null || spellings.length == 0 ? new String[] { String.valueOf(text.charAt(i)) }
					: new LinkedHashSet<String>(Arrays.asList(spellings)).toArray(new String[0]);
		}
		return result;
	}
}
