/*
 * Holds a category's id and display name. Negative ids mark the built-in all, friend, family,
 * coworkers, favorites and may-know categories, and 0 marks the add entry.
 */
package cn.com.nd.momo.adapters;

public class CategoryItem {
	final static public int CATEGORY_ALL_ID=-1;
	final static public int CATEGORY_FRIEND_ID=-2;
	final static public int CATEGORY_FAMILY_ID=-3;
	final static public int CATEGORY_COWORKERS_ID=-4;
	final static public int CATEGORY_FAVOR_ID=-5;
	final static public int CATEGORY_MAY_KNOW_ID=-6;
	final static public int CATEGORY_ADD_ID=0;
	public CategoryItem(long categoryID, String categoryName) {
		CategoryID = categoryID;
		CategoryName = categoryName;
	}
	public CategoryItem(String categoryName) {
		CategoryName = categoryName;
	}
	public CategoryItem() {
	}
	public long getCategoryID() {
		return CategoryID;
	}
	public void setCategoryID(long categoryID) {
		CategoryID = categoryID;
	}
	public String getCategoryName() {
		return CategoryName;
	}
	public void setCategoryName(String categoryName) {
		CategoryName = categoryName;
	}
	/**
	 * Resets the id to -1, which is the same value as CATEGORY_ALL_ID, and sets the name to null.
	 */
	public void clear() {
		this.CategoryID = -1;
		this.CategoryName = null;
	}
	public long CategoryID;
	public String CategoryName;
}
