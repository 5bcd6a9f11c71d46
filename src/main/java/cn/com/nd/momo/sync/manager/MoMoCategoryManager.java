/*
 * Stores the app's own categories in the local SQLite tables category and category_member, using
 * the database from MyDatabaseHelper.getInstance(). Read methods build a SELECT by string
 * concatenation and hand it to retrieveCategoryBySQL, which maps rows to Category objects and
 * never returns null. Write methods insert, update or delete category rows keyed on category_id,
 * which holds the category's server id. batchUpdateCategory and delAllCategory group their writes
 * in one transaction.
 */
package cn.com.nd.momo.sync.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.com.nd.momo.manager.MyDatabaseHelper;
import cn.com.nd.momo.model.Category;

import java.util.ArrayList;
import java.util.List;

public class MoMoCategoryManager {

	private static MoMoCategoryManager instance = null;
	/**
	 * Shared static handle, reassigned from MyDatabaseHelper.getInstance() at the start of each
	 * method that touches the database.
	 */
	private static SQLiteDatabase mDB;
	private MoMoCategoryManager() {
	}
	private static final String TAG = "momocategorymanager";// the tag
	private static final String CATE_TABLE_NAME = "category";// table name
	private static final String CATEGORY_CONTACT_TABLE_NAME = "category_member";

	/**
	 * These names must match the table schema: retrieveCategoryBySQL looks up the first four by
	 * name, and the writes use them as keys.
	 */
	public static final String COLUMN_CATEGORY_ID = "category_id";
	public static final String COLUMN_PHONE_CATEGORY_ID = "phone_category_id";
	public static final String COLUMN_CATEGORY_NAME = "category_name";
	public static final String COLUMN_IS_SAVED_TO_LOCAL = "is_saved_to_local";
	public static final String COLUMN_CATEGORY_CONTACT_COUNT = "contact_count";
	public static final String COLUMN_CONTACT_ID = "contact_id";

	public static MoMoCategoryManager getInstance() {
		if (instance == null) {
			instance = new MoMoCategoryManager();
		}
		return instance;
	}

	/**
	 * The id is concatenated into the SQL. The method returns the first matching row, or null if
	 * none matches or the query fails.
	 */
	public Category getCategoryById(long cateID) {
		String sql = "select * from " + CATE_TABLE_NAME + " where "
				+ COLUMN_CATEGORY_ID + " = " + cateID + ";";
		List<Category> categoryList = retrieveCategoryBySQL(sql);
		return categoryList.size() > 0 ? categoryList.get(0) : null;
	}

	/**
	 * Finds app categories whose phone_category_id is among the given categories' phone ids.
	 * Results are ordered by category_id, not by input order, and each row appears once even if
	 * its id is repeated in the input.
	 */
	public List<Category> getCategoryListByPhoneCategoryId(
			List<Category> categoryList) {
		if (categoryList == null || categoryList.size() < 1) {
			return new ArrayList<Category>();
		}
		StringBuilder sb = new StringBuilder();
		int size = categoryList.size();
		Log.d(TAG, "this contacts has local category :" + size);
		for (int i = 0; i < size; i++) {
			Category category = categoryList.get(i);
			long phoneCategoryId = category.getPhoneCategoryID();
			// The last id gets no trailing comma, so ids 3, 7 and 9 give "in ( 3,7,9 )". The size
			// check above ensures the list is never empty.
			if (i == size - 1) {
				sb.append(phoneCategoryId);
			} else {
				sb.append(phoneCategoryId).append(',');
			}
		}
		String sql = "select * from " + CATE_TABLE_NAME + " where "
				+ COLUMN_PHONE_CATEGORY_ID + " in ( " + sb.toString()
				+ " ) order by " + COLUMN_CATEGORY_ID + ";";
		List<Category> resultList = retrieveCategoryBySQL(sql);
		Log.d(TAG, "result momo category :" + size);
		return resultList;
	}

	/**
	 * Matches getServerCategoryID against category_id, the column where addCategory stores the
	 * server id.
	 */
	public List<Category> getCategoryListByServerCategoryId(
			List<Category> categoryList) {
		if (categoryList == null || categoryList.size() < 1) {
			return new ArrayList<Category>();
		}
		StringBuilder sb = new StringBuilder();
		int size = categoryList.size();
		Log.d(TAG, "this contacts has local category :" + size);
		for (int i = 0; i < size; i++) {
			Category category = categoryList.get(i);
			long serverCategoryId = category.getServerCategoryID();
			if (i == size - 1) {
				sb.append(serverCategoryId);
			} else {
				sb.append(serverCategoryId).append(',');
			}
		}
		String sql = "select * from " + CATE_TABLE_NAME + " where "
				+ COLUMN_CATEGORY_ID + " in ( " + sb + " ) order by "
				+ COLUMN_CATEGORY_ID + ";";
		List<Category> resultList = retrieveCategoryBySQL(sql);
		Log.d(TAG, "result local category :" + size);
		return resultList;
	}

	public List<Category> getCategoryList() {
		String sql = "select * from " + CATE_TABLE_NAME + ";";
		return retrieveCategoryBySQL(sql);
	}
	
	/**
	 * put(Boolean) stores the flag as 1 or 0, so =0 selects the categories not yet written to the
	 * phone.
	 */
	public List<Category> getAllNotSavedToLocalCategoryList(){
		String sql = "select * from " + CATE_TABLE_NAME + " where " + COLUMN_IS_SAVED_TO_LOCAL + " =0;";
		return retrieveCategoryBySQL(sql);
	}

	/**
	 * The subquery takes the category ids linked to this contact in category_member.
	 */
	public List<Category> getCategoryListByContactId(long contactId) {
		String sql = "select * from " + CATE_TABLE_NAME + " where "
				+ COLUMN_CATEGORY_ID + " in (select " + COLUMN_CATEGORY_ID
				+ " from " + CATEGORY_CONTACT_TABLE_NAME + " where "
				+ COLUMN_CONTACT_ID + " = " + contactId + ") order by "
				+ COLUMN_CATEGORY_ID + ";";
		return retrieveCategoryBySQL(sql);
	}

	/**
	 * Reads each column by name, maps is_saved_to_local to true for any non-zero value, and
	 * returns a new list. On an exception, including a missing column, it logs and returns the
	 * rows read so far, possibly none.
	 */
	private List<Category> retrieveCategoryBySQL(String sql) {
		List<Category> categoryList = new ArrayList<Category>();
		Cursor cursor = null;
		try {
			mDB = MyDatabaseHelper.getInstance();
			cursor = mDB.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				int categoryId = cursor.getInt(cursor
						.getColumnIndex(COLUMN_CATEGORY_ID));
				int phoneCategoryId = cursor.getInt(cursor.getColumnIndex(COLUMN_PHONE_CATEGORY_ID));
				String categoryName = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY_NAME));
				int savedToLocal = cursor.getInt((cursor.getColumnIndex(COLUMN_IS_SAVED_TO_LOCAL)));
				
				boolean isSaved = savedToLocal == 0 ? false : true;
				
				Category category = new Category(
						categoryId,phoneCategoryId,categoryName);
				category.setSavedToLocal(isSaved);
				categoryList.add(category);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return categoryList;
	}
	
	
	/**
	 * Updates the name, phone id, count and saved flag of the row whose category_id equals the
	 * server id; category_id itself is not changed. The category must not be null. Ids below -1, a
	 * null name or the starred-group title return false. Otherwise the result is true unless
	 * update throws, even when no row matched.
	 */
	public boolean updateCategory(Category category){
		long categoryId = category.getServerCategoryID();
		String categoryName = category.getCategoryName();
		long count = category.getCount();
		long phoneCategoryId = category.getPhoneCategoryID();
		
		if (categoryId < -1 || categoryName == null || categoryName.equalsIgnoreCase("Starred in Android")) {
			return false;
		}

		boolean result = false;
		try {
			mDB = MyDatabaseHelper.getInstance();
			ContentValues values = new ContentValues();
			values.put(COLUMN_CATEGORY_NAME, categoryName);
			values.put(COLUMN_PHONE_CATEGORY_ID,Long.valueOf(phoneCategoryId));
			values.put(COLUMN_CATEGORY_CONTACT_COUNT, Long.valueOf(count));
			values.put(COLUMN_IS_SAVED_TO_LOCAL, Boolean.valueOf(category.isSavedToLocal()));

			mDB.update(CATE_TABLE_NAME, values,COLUMN_CATEGORY_ID + " = ?", new String[] { String.valueOf(categoryId) });
			result = true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			result = false;
		}

		return result;
	}
	
	
	/**
	 * Sets the same saved flag on every item, writes each one through updateCategory inside one
	 * transaction, and returns the same list. updateCategory catches its own errors, so one failed
	 * row does not stop the others or block the commit.
	 */
	public List<Category> batchUpdateCategory(List<Category> categoryList,boolean isSavedToLocal){
		
		if (categoryList == null) {
			return categoryList;
		}
		
		mDB = MyDatabaseHelper.getInstance();
		
		mDB.beginTransaction();
		try {
			for (Category category : categoryList) {
				category.setSavedToLocal(isSavedToLocal);
				updateCategory(category);
			}
			mDB.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		} finally {
			mDB.endTransaction();
		}
		return categoryList;
	}
	

	/**
	 * Inserts the category with its server id as category_id and the three state columns set to 0.
	 * It returns the new row id cast to int, or -1 if insert reports failure or throws. The
	 * category must not be null.
	 */
	public int addCategory(Category category,boolean isSavedToLocal) {
		long categoryID = category.getServerCategoryID();
		String categoryName = category.getCategoryName();
		long phoneCategoryId = category.getPhoneCategoryID();
		long count = category.getCount();

		Log.d(TAG,"add category to momo:" + categoryName);
		
		int resultRowId = -1;
		try {
			mDB = MyDatabaseHelper.getInstance();
			ContentValues values = new ContentValues();
			values.put(COLUMN_CATEGORY_NAME, categoryName);
			values.put(COLUMN_CATEGORY_ID, Long.valueOf(categoryID));
			values.put(COLUMN_PHONE_CATEGORY_ID,Long.valueOf(phoneCategoryId));
			values.put(COLUMN_CATEGORY_CONTACT_COUNT, Long.valueOf(count));
			values.put(COLUMN_IS_SAVED_TO_LOCAL, Boolean.valueOf(isSavedToLocal));
			
			values.put("create_state", Integer.valueOf(0));
			values.put("update_state", Integer.valueOf(0));
			values.put("delete_state", Integer.valueOf(0));

			resultRowId = (int) mDB.insert(CATE_TABLE_NAME, null, values);

			if (resultRowId < 0) {
				Log.e(TAG,"AddCategory: error occur when excute insert");
			}
		} catch (Exception ex) {
			Log.e(TAG, "GetCategoryListByContactID: " + ex.toString());
		}
		return resultRowId;
	}


	/**
	 * Deletes by category_id and returns true unless delete throws, even if no row matched. Links
	 * to this category in category_member are left in place.
	 */
	public boolean delCategory(long categoryID) {
		boolean result = false;
		try {
			mDB = MyDatabaseHelper.getInstance();
			result = true;
			int resultId = mDB.delete(CATE_TABLE_NAME, COLUMN_CATEGORY_ID
					+ " = ?", new String[] { String.valueOf(categoryID) });

			if (resultId < 0) {
				result = false;
				Log.e(TAG, "AddCategory: error occur when excute insert");
			}
		} catch (Exception ex) {
			result = false;
			Log.e(TAG, "GetCategoryListByContactID: " + ex.toString());
		}
		return result;
	}


	/**
	 * Deletes member links before categories in one transaction. An exception skips
	 * setTransactionSuccessful, so endTransaction rolls back both deletes and the method returns
	 * false.
	 */
	public boolean delAllCategory() {
		try {
			mDB = MyDatabaseHelper.getInstance();
			mDB.beginTransaction();
			mDB.delete(CATEGORY_CONTACT_TABLE_NAME, null, null);
			mDB.delete(CATE_TABLE_NAME, null, null);
			mDB.setTransactionSuccessful();			
		} catch (Exception ex) {
			Log.e(TAG,ex.toString());
			return false;
		} finally {
			mDB.endTransaction();
		}
		return true;
	}

	/**
	 * Ids below 1 return null rather than an empty list. Otherwise the method returns the contact
	 * ids linked to the category, with an empty or partial list if the query fails.
	 */
	public List<Long> getCategoryMemberByCategoryId(long cateID) {
		if (cateID < 1) {
			return null;
		}
		String sql = "select * from " + CATEGORY_CONTACT_TABLE_NAME
				+ " where " + COLUMN_CATEGORY_ID + " = " + cateID + ";";
		List<Long> Ids = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			mDB = MyDatabaseHelper.getInstance();
			cursor = mDB.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				long contactId = cursor.getLong(cursor
						.getColumnIndex(COLUMN_CONTACT_ID));
				Ids.add(Long.valueOf(contactId));
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return Ids;
	}
}
