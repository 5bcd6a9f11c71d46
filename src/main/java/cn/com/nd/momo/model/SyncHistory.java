/*
 * Records one sync run's start and end times, its status, and the add, modify, delete and failed
 * counts reported on the server and client sides. toString writes these eleven values in a fixed
 * order, joined by colons, and fromString reads them back by position, so the two methods must
 * keep the same field order.
 */
package cn.com.nd.momo.model;

public class SyncHistory
{

	public static final int SYNC_SUCCESS = 0;
	/**
	 * Field separator for toString and fromString; split treats it as a regular expression, where
	 * a colon has no special meaning.
	 */
	private static String mSplitString = ":";
	
	public static String mSplitItem = ",";

	public long mStartTime = 0;
	public long mEndTime = 0;
	public int mSyncStatus = SYNC_SUCCESS;
	
	public int mS2CAdd = 0;
	public int mS2CMod = 0;
	public int mS2CDel = 0;
	public int mS2CFailed = 0;
	
	public int mC2SAdd = 0;
	public int mC2SMod = 0;
	public int mC2SDel = 0;
	public int mC2SFailed = 0;

	public void setStartTime(long lSTime)
	{
		this.mStartTime = lSTime;
	}


	public void setEndTime(long lETime)
	{
		this.mEndTime = lETime;
	}

	public void setSyncStatus(int nStatus)
	{
		this.mSyncStatus = nStatus;
	}

	public void setServerReport(int sAdd, int sMod, int sDel, int failed)
	{
		mS2CAdd = sAdd;
		mS2CMod = sMod;
		mS2CDel = sDel;
		mS2CFailed = failed;
	}

	public void setClientReport(int cAdd, int cMod, int cDel, int failed)
	{
		mC2SAdd = cAdd;
		mC2SMod = cMod;
		mC2SDel = cDel;
		mC2SFailed = failed;
	}
	
	/**
	 * 从已经格式化的字符串构造
	 */
	public static SyncHistory fromString(String strConfig)
	{
		// Null input, and any string that does not split into exactly eleven fields, yield null
		// rather than a partly filled report.
		if(strConfig == null)
			return null;

		// split drops trailing empty strings, so a string ending in a colon gives fewer than
		// eleven fields and is rejected; a non-numeric field makes valueOf throw
		// NumberFormatException instead of returning null.
		String[] arrReport = strConfig.split(mSplitString);
		if(arrReport.length != 11)
			return null;
		
		SyncHistory report = new SyncHistory();
		// Positions must match toString: times at 0 and 1, status at 2, server counts at 3 to 6,
		// client counts at 7 to 10.
		report.mStartTime = Long.valueOf(arrReport[0]);
		report.mEndTime = Long.valueOf(arrReport[1]);
		report.mSyncStatus = Integer.valueOf(arrReport[2]);
		
		report.mS2CAdd = Integer.valueOf(arrReport[3]);
		report.mS2CMod = Integer.valueOf(arrReport[4]);
		report.mS2CDel = Integer.valueOf(arrReport[5]);
		report.mS2CFailed = Integer.valueOf(arrReport[6]);
		
		report.mC2SAdd = Integer.valueOf(arrReport[7]);
		report.mC2SMod = Integer.valueOf(arrReport[8]);
		report.mC2SDel = Integer.valueOf(arrReport[9]);
		report.mC2SFailed = Integer.valueOf(arrReport[10]);
		
		return report;
	}
	
	@Override
	public String toString()
	{
		// For example, start 100, end 200 and all other values zero give
		// 100:200:0:0:0:0:0:0:0:0:0, which fromString accepts.
		return new StringBuilder(String.valueOf(this.mStartTime))
				.append(mSplitString)
				.append(this.mEndTime)
				.append(mSplitString)
				.append(this.mSyncStatus)
				.append(mSplitString)
				.append(this.mS2CAdd)
				.append(mSplitString)
				.append(this.mS2CMod)
				.append(mSplitString)
				.append(this.mS2CDel)
				.append(mSplitString)
				.append(this.mS2CFailed)
				.append(mSplitString)
				.append(this.mC2SAdd)
				.append(mSplitString)
				.append(this.mC2SMod)
				.append(mSplitString)
				.append(this.mC2SDel)
				.append(mSplitString)
				.append(this.mC2SFailed)
				.toString();
	}
}
