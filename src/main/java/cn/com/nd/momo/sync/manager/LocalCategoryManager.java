/*
 * Keeps the phone's contact groups (the ContactsContract Groups table) in step with app
 * categories, through the ContentResolver of a context taken once by the singleton. Writes either
 * run a one-operation applyBatch or a direct insert, and they return the group's provider id or a
 * success flag. Reads look groups up by title or _ID and skip rows flagged DELETED. addCategory
 * and batchAddCategory first look the name up with getCategoryIdByName and reuse an existing
 * group's id, so a title that already exists is not inserted again.
 */
package cn.com.nd.momo.sync.manager;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import cn.com.nd.momo.model.Category;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LocalCategoryManager {
	
	private static LocalCategoryManager instance = null;
	private static final String TAG = "LocalCategoryManager";
	/**
	 * Set only on the first getInstance call, from Utils.getContext(); every provider call in this
	 * class goes through this context.
	 */
	private static Context mContext;

	private LocalCategoryManager() {
	}
	
	/**
	 * The first call creates the instance and captures the context; later calls return the same
	 * object.
	 */
	public static LocalCategoryManager getInstance(){
		if (instance == null) {
			instance = new LocalCategoryManager();
			mContext = Utils.getContext();
		}
		return instance;
	}
	
	/**
	 * Returns the phone group id for the category's name. It returns -1 for a null category, a
	 * null name, or a batch that throws or yields no result. If a group with that exact title
	 * already exists, its id is returned and nothing is inserted.
	 */
	public long addCategory(Category category){
		
		
		long result = -1;
		if(category == null){
			return result;
		}
		
		String momoCategoryName = category.getCategoryName();
		if(momoCategoryName == null){
			return result;
		}
		
		// Reuse by title: with an existing group "Friends" of _ID 12, the method returns 12 here.
		Category cate = getCategoryIdByName(momoCategoryName);
		if(cate != null && cate.getPhoneCategoryID() > 0){
			result = cate.getPhoneCategoryID();
			return result;
		}
		
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		if(!ops.add(ContentProviderOperation.newInsert(Groups.CONTENT_URI)
				.withValue(Groups.TITLE, momoCategoryName)
				.build())){			
			return result;
		}	
		
		ContentProviderResult[] res = null;
		
		try {
			// Either exception is only logged, so res stays null and the method falls through to
			// -1.
			res = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			Log.e(TAG,e.toString());
		} catch (OperationApplicationException e) {
			Log.e(TAG,e.toString());
		}
		
		if(res != null && res.length >= 1){
			// The first result's uri points at the inserted row, and parseId reads its trailing
			// number, for example .../groups/17 gives 17.
			result = ContentUris.parseId(res[0].uri);
		}else {
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Fills in phone ids on the given list's own Category objects and returns that same list, with
	 * null or empty returned unchanged. One try wraps the whole loop, so an exception on one item,
	 * such as a null uri from insert, stops the remaining items while the earlier ones keep their
	 * updates.
	 */
	public List<Category> batchAddCategory(List<Category> categoryList) {
		if (categoryList == null || categoryList.size() < 1) {
			return categoryList;
		}
		try {
			int size = categoryList.size();
			for (int i = 0; i < size; i++) {
				Category category = categoryList.get(i);
				String categoryName = category.getCategoryName();
				Category cate = getCategoryIdByName(categoryName);
				if(cate != null && cate.getPhoneCategoryID()>0){
					category.setSavedToLocal(true);
					category.setPhoneCategoryID(cate.getPhoneCategoryID());
				}else {
					ContentValues values = new ContentValues();
					values.put(Groups.TITLE, categoryName);
					// Unlike addCategory, each new group is inserted directly rather than through
					// applyBatch.
					Uri uri = mContext.getContentResolver().insert(Groups.CONTENT_URI, values);
					// The new _ID is the last path segment of the returned URI, for example
					// ".../groups/42" gives 42.
					String id = uri.getLastPathSegment();
					category.setSavedToLocal(true);
					category.setPhoneCategoryID(Long.valueOf(id));
				}
			}
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		}
		return categoryList;
	}
	
	
	/**
	 * Renames the group whose _ID equals the category's phone id. It returns true whenever
	 * applyBatch does not throw, including when the selection matches no row.
	 */
	public boolean updateCategory(Category category) {
		
		if(category == null) {
			return false;
		}
		
		long categoryId = category.getPhoneCategoryID();
		String momoCategoryName = category.getCategoryName();
		
		boolean result = false;
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		ops
		.add(ContentProviderOperation.newUpdate(Groups.CONTENT_URI)
				.withSelection(Groups._ID + " = ?",
					new String[] { Long.toString(categoryId) })
				.withValue(Groups.TITLE,
					momoCategoryName).build());
		
		
		try {
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			result = true;
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			result = false;
		} catch (OperationApplicationException e) {
			Log.e(TAG, e.toString());
			result = false;
		} catch (Exception e){
			Log.e(TAG, e.toString());
			result = false;
		}
		
		return result;
	}
	
	
	/**
	 * Returns true only if at least one non-deleted group has exactly this title. A null or empty
	 * name, or a query that fails, gives false.
	 */
	public boolean checkCategoryNameExist(String categoryName){
		boolean result = false;
		
		if (categoryName == null || categoryName.length() < 1) {
			return false;
		}
		
		Cursor groupCursor = null;
		try {
			String[] groupProjection = new String[] { Groups._ID, Groups.TITLE, "system_id" };
            // Groups.DELETED marks rows the provider has flagged for deletion but still keeps, so
            // the filter hides them from every lookup in this class.
            String selection = Groups.DELETED + " = 0 AND " + Groups.TITLE + " = ?";
			groupCursor = mContext.getContentResolver().query(
					Groups.CONTENT_URI,
					groupProjection,
					selection,
					new String[]{categoryName},
					null);

			int count = groupCursor.getCount();
			if (count > 0) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (groupCursor != null && !groupCursor.isClosed()) {
				groupCursor.close();
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns the first non-deleted group with this exact title as a Category holding its _ID and
	 * title, with -1 as the first constructor argument. It returns null for a null or empty name,
	 * for no match and on any query error.
	 */
	public Category getCategoryIdByName(String categoryName){
		Category category = null;
		
		if (categoryName == null || categoryName.length() < 1) {
			return category;
		}
		
		Cursor groupCursor = null;
		try {
			String[] groupProjection = new String[] { Groups._ID, Groups.TITLE, "system_id" };
            String selection = Groups.DELETED + " = 0 AND " + Groups.TITLE + " = ?";
			groupCursor = mContext.getContentResolver().query(
					Groups.CONTENT_URI,
					groupProjection,
					selection,
					new String[]{categoryName},
					null);

			// An early return here still runs the finally block, so the cursor is closed.
			if (!groupCursor.moveToNext()) {
				return null;
			}

			long categoryId = groupCursor.getLong(groupCursor
					.getColumnIndex(Groups._ID));
			String CategoryName = groupCursor.getString(groupCursor
					.getColumnIndex(Groups.TITLE));

			category = new Category(-1, categoryId, CategoryName);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			category = null;
		} finally {
			if (groupCursor != null && !groupCursor.isClosed()) {
				groupCursor.close();
			}
		}
		
		return category;
		
	}

	
	
	/**
	 * Same lookup as getCategoryIdByName but keyed on _ID. Ids below 1 return null without
	 * querying.
	 */
	public Category getCategoryIdById(long categoryId){
		Category category = null;
		
		if (categoryId < 1) {
			return category;
		}
		
		Cursor groupCursor = null;
		try {
			String[] groupProjection = new String[] { Groups._ID, Groups.TITLE, "system_id" };
            String selection = Groups.DELETED + " = 0 AND " + Groups._ID + " = ?";
			groupCursor = mContext.getContentResolver().query(
					Groups.CONTENT_URI,
					groupProjection,
					selection,
					new String[]{String.valueOf(categoryId)},
					null);

			
			if(!groupCursor.moveToNext()) {
				return null;
			}
			
			String CategoryName = groupCursor.getString(groupCursor.getColumnIndex(Groups.TITLE));
			
			category = new Category(-1, categoryId, CategoryName);
			
		} catch (Exception e) {
			Log.e(TAG,e.toString());
			category = null;
		} finally {
			if (groupCursor != null && !groupCursor.isClosed()) {
				groupCursor.close();
			}
		}
		
		return category;
	}
	

	/**
	 * Lists every non-deleted group except those with a null title or the title "Starred in
	 * Android" in any letter case. A failure part-way is logged and returns whatever was collected
	 * so far.
	 */
	public List<Category> getCategoryList() {
		List<Category> categoryList = new ArrayList<Category>();
		Cursor groupCursor = null;
		try {
			String[] groupProjection = new String[] { Groups._ID, Groups.TITLE, "system_id" };
            String selection = Groups.DELETED + " = 0 ";
			groupCursor = mContext.getContentResolver().query(
					Groups.CONTENT_URI, groupProjection, selection, null, null);

			while (groupCursor.moveToNext()) {
				String name = groupCursor.getString(1);
				if (name == null || name.equalsIgnoreCase("Starred in Android"))
					continue;
				// Positions 0 and 1 follow the projection order above (_ID, TITLE), so reordering
				// that array would misread columns here.
				Category category = new Category(-1, groupCursor.getInt(0), name);
				categoryList.add(category);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (groupCursor != null && !groupCursor.isClosed()) {
				groupCursor.close();
			}
		}
		return categoryList;
	}


	/**
	 * Deletes the group by _ID through the provider. It returns true unless applyBatch throws,
	 * even if no row matched, and ids below 1 return false at once.
	 */
	public boolean delCategory(long categoryId) {

		if(categoryId < 1){
			return false;
		}

		boolean result;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation.newDelete(Groups.CONTENT_URI)
				.withSelection(Groups._ID + " =?",
						new String[]{String.valueOf(categoryId)})
				.build());
		
		try {
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			result = true;
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			result = false;
		} catch (OperationApplicationException e) {
			Log.e(TAG, e.toString());
			result = false;
		} catch (Exception e){
			Log.e(TAG, e.toString());
			result = false;
		}

		return result;
	}
	
}
