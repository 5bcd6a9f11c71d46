package cn.com.nd.momo.api.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times (milliseconds) as shown in chats and lists.
 */
public class DateFormater {

	/** "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm". */
	public static String getTime(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis(millis);
		String pattern;
		if (now.get(Calendar.YEAR) != t.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd HH:mm";
		} else {
			int days = now.get(Calendar.DAY_OF_YEAR) - t.get(Calendar.DAY_OF_YEAR);
			pattern = days == 0 ? "HH:mm" : days == 1 ? "昨天 HH:mm" : "MM-dd HH:mm";
		}
		return format(pattern, millis);
	}

	/** "yyyy-MM-dd HH:mm:ss". */
	public static String GetFullTime(long millis) {
		return format("yyyy-MM-dd HH:mm:ss", millis);
	}

	private static String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
	}
}
