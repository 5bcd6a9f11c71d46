/*
 * Plain holder for a contact group under both its server id and its phone id, with a name, a
 * contact count and whether it has been saved to the phone.
 */
package cn.com.nd.momo.model;

/**
 * A contact group, known by its id on the server and its id on the phone.
 */
public class Category {
	private long serverCategoryID;
	private long phoneCategoryID;
	private String categoryName;
	/**
	 * No setter exists, so the count is fixed when the object is built.
	 */
	private long count;
	/**
	 * Starts false and changes only through setSavedToLocal.
	 */
	private boolean savedToLocal;

	/**
	 * This form fixes the count at 0.
	 */
	public Category(long serverCategoryId, long phoneCategoryId, String name) {
		this(serverCategoryId, phoneCategoryId, name, 0);
	}

	public Category(long serverCategoryId, long phoneCategoryId, String name, long contactCount) {
		this.serverCategoryID = serverCategoryId;
		this.phoneCategoryID = phoneCategoryId;
		this.categoryName = name;
		this.count = contactCount;
	}

	public long getServerCategoryID() { return serverCategoryID; }
	public void setServerCategoryID(long id) { this.serverCategoryID = id; }
	public long getPhoneCategoryID() { return phoneCategoryID; }
	public void setPhoneCategoryID(long id) { this.phoneCategoryID = id; }
	public String getCategoryName() { return categoryName; }
	public void setCategoryName(String name) { this.categoryName = name; }
	public long getCount() { return count; }
	public boolean isSavedToLocal() { return savedToLocal; }
	public void setSavedToLocal(boolean saved) { this.savedToLocal = saved; }
}
