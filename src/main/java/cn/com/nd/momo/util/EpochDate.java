/*
 * Holds one moment both as a Calendar and as a millisecond count offset by EPOCH_DIFF, and every
 * setter keeps the two in step. A Windows value of 11644473600000 maps to Calendar millis 0.
 */
package cn.com.nd.momo.util;

import java.util.Calendar;

public class EpochDate {
	private static final long EPOCH_DIFF = 11644473600000L;
	private long windwosEpoch;
	private Calendar calendar;
	public EpochDate(long windwosEpoch){
		this.windwosEpoch = windwosEpoch;
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(windwosEpoch - EPOCH_DIFF);
	}
	/**
	 * The Calendar is stored, not copied, so a later setWindowsEpoch changes the caller's object.
	 */
	public EpochDate(Calendar c){
		this.calendar = c;
		this.windwosEpoch = calendar.getTimeInMillis() + EPOCH_DIFF;
	}
	public long getWindowsEpoch(){
		return windwosEpoch;
	}
	public Calendar getCalendar(){
		return calendar;
	}
	public void setWindowsEpoch(long windowsEpoch){
		this.windwosEpoch = windowsEpoch;
		calendar.setTimeInMillis(windwosEpoch - EPOCH_DIFF);
	}
	public void setCalendar(Calendar c){
		this.calendar = c;
		this.windwosEpoch = calendar.getTimeInMillis() + EPOCH_DIFF;
	}
}
