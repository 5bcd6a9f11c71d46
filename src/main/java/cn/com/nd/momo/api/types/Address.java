/*
 * Holds one postal address of a contact as plain fields. LocalContactsManager reads and writes it
 * as a structured postal row, matching the label against its place types.
 */
package cn.com.nd.momo.api.types;

/**
 * A postal address of a contact; the label is its type ("home", "work", ...).
 */
public class Address {
	/**
	 * Every field may be null; nothing here checks or trims the values.
	 */
	private String country, state, city, street, postalCode, label;

	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getStreet() { return street; }
	public void setStreet(String street) { this.street = street; }
	public String getPostalCode() { return postalCode; }
	public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
}
