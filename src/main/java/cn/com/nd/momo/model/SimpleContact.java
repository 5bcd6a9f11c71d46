/*
 * Holds a contact's phoneCid and phoneCrc as two longs, both zero until set through plain getters
 * and setters.
 */
package cn.com.nd.momo.model;

/**
 *
 * 简单的联系人信息
 *
 */
public class SimpleContact
{
	
	private long phoneCid = 0;
	private long phoneCrc = 0;


	public long getPhoneCid()
	{
		return phoneCid;
	}


	public void setPhoneCid(long phoneCid)
	{
		this.phoneCid = phoneCid;
	}


	public long getPhoneCrc()
	{
		return phoneCrc;
	}


	public void setPhoneCrc(long phoneCrc)
	{
		this.phoneCrc = phoneCrc;
	}

}
