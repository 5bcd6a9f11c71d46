/*
 * Adds a lookup string array to the two SimpleContact fields; the array stays null until setLookup
 * is called.
 */
package cn.com.nd.momo.model;

public class SwitchContact extends SimpleContact
{

	private String[] lookup;


	public void setLookup(String[] lookup)
	{
		this.lookup = lookup;
	}


	public String[] getLookup()
	{
		return lookup;
	}

}
