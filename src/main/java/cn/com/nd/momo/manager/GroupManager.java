/*
 * Reads group and activity data from the local SQLite database returned by
 * MyDatabaseHelper.getInstance() and turns rows into GroupInfo and GroupContact objects. Activity
 * rows keep their title, hide flag and organizers as a JSON string in the info column, while
 * group_info rows use plain columns and pack managers into one text column. The member queries
 * build contact lists sorted by pinyin, and the two avatar methods then fill image blobs into a
 * list that has already been loaded. Each query method reassigns the shared static mDB before it
 * runs. Caught exceptions are logged, and the method returns partial results, an empty list, null
 * or false instead of throwing.
 */
package cn.com.nd.momo.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.model.GroupContact;
import cn.com.nd.momo.model.GroupInfo;
import cn.com.nd.momo.util.PinYinComparator;
import cn.com.nd.momo.util.PinyinHelper;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class without an instance; the only mutable state is
 * the shared mDB handle.
 */
public class GroupManager {
	
	private final static String TAG = "GroupManager";
	/**
	 * Reset from MyDatabaseHelper.getInstance() at the start of every query, so callers never need
	 * to set it up first.
	 */
	static SQLiteDatabase mDB = null;
	/**
	 * ACTIVITY_ID names a column of the activity table, while ACTIVITY_ORGANIZER_USER_ID is a key
	 * inside each organizer JSON object; both resolve to "id".
	 */
	public static final String ACTIVITY_ID = "id";
	public static final String ACTIVITY_INFO = "info";
	/**
	 * Used as a key inside the activity info JSON, not as a table column.
	 */
	public static final String ACTIVITY_IS_HIDE = "is_hide";
	public static final String ACTIVITY_ORGANIZER_USER_ID = "id";
	public static final String ACTIVITY_ORGANIZER = "organizer";
	public static final String ACTIVITY_MEMBER = "member";
	public static final String ACTIVITY_MEMBER_USER_ID = "user_id";
	public static final String ACTIVITY_MEMBER_USER_NAME = "user_name";
	public static final String ACTIVITY_MEMBER_USER_MOBILE = "mobile";
	public static final String ACTIVITY_MEMBER_APPLY_TYPE = "apply_type";
	public static final String ACTIVITY_MEMBER_GRADE = "grade";
	public static final String ACTIVITY_MEMBER_USER_AVATAR_IMAGE = "user_avatar_image";
	public static final String ACTIVITY_MEMBER_USER_AVATAR_URL = "user_avatar_url";
	public static final String ACTIVITY_TITLE = "title";

	// group
	public static final String GROUP_ID = "group_id";
	public static final String GROUP_NAME = "group_name";
	public static final String MASTER_ID = "master_id";
	public static final String MASTER_NAME = "master_name";
	/**
	 * Holds the packed manager list that queryGroupsByFilter splits into ids and display names.
	 */
	public static final String GROUP_MANAGER_NAME = "group_manager_name";
	public static final String IMAGE_URL = "image_url";
	public static final String NOTICE = "notice";
	public static final String INTRODUCTION = "introduction";
	public static final String CREATOR_ID = "creator_id";
	public static final String CREATOR_NAME = "creator_name";
	public static final String MEMBER_COUNT = "member_count";
	public static final String CONTACT_COUNT = "contact_count";
	public static final String LAST_UPDATE_TIME = "last_update_time";
	public static final String IS_HIDE = "is_hide";
	public static final String CREATE_STATE = "create_state";
	public static final String UPDATE_STATE = "update_state";
	public static final String DELETE_STATE = "delete_state";
	public static final String CREATE_TIME = "create_time";
	public static final String MODIFY_TIME = "modify_time";

	// group_contact
	public static final String ORGANIZATION_ID = "organization_id";
	/**
	 * Join key shared by group_contact, group_data and group_image.
	 */
	public static final String CONTACT_ID = "contact_id";
	public static final String LAST_NAME = "last_name";
	public static final String FIRST_NAME = "first_name";
	public static final String MIDDLE_NAME = "middle_name";
	public static final String NICK_NAME = "nick_name";
	public static final String SIGNATURE = "signature";
	public static final String STARRED = "starred";
	public static final String UID = "uid";
	public static final String AVATAR = "avatar";
	public static final String BIRTHDAY = "birthday";
	public static final String CREATE_DATE = "create_date";
	public static final String MODIFY_DATE = "modify_date";
	
	// group_data
	public static final String TYPE = "type";
	/**
	 * group_data value is read as a member's phone number in queryGroupMembersByGroupId.
	 */
	public static final String VALUE = "value";
	public static final String LABEL = "label";
	
	// group_image
	public static final String PHONE_CID = "phone_cid";
	/**
	 * Blob column read from both group_info and group_image.
	 */
	public static final String IMAGE = "image";
	public static final String PROPERTY = "property";

	/**
	 * 查询所有minchat活动组
	 *
	 * @return
	 */
	public static ArrayList<GroupInfo> queryAllActivity() {
		String sql = "select * from activity;";
		Cursor cursor = null;
		ArrayList<GroupInfo> gcList = new ArrayList<GroupInfo>();
		try {
			// Fetch the database before querying; the cursor is closed in finally even when
			// parsing fails.
			mDB = MyDatabaseHelper.getInstance();
			cursor = mDB.rawQuery(sql, null);
			int count = cursor.getCount();
			if (count != 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					GroupInfo gc = new GroupInfo();
					gc.setIsGroup(false);
					gc.setGroupID(cursor.getLong(cursor.getColumnIndex(ACTIVITY_ID)));
					// The info column must hold valid JSON. A parse error jumps to the catch,
					// stops the loop and returns only the activities built before that row.
					JSONObject jObjectInfo = new JSONObject(cursor.getString(cursor
							.getColumnIndex(ACTIVITY_INFO)));
					gc.setGroupName(jObjectInfo.optString(ACTIVITY_TITLE));
					// optInt yields 0 when the key is absent, so a missing flag leaves the
					// activity visible.
					int isHide = jObjectInfo.optInt(ACTIVITY_IS_HIDE);
					JSONArray jOrganizer = jObjectInfo.optJSONArray(ACTIVITY_ORGANIZER);
					if (jOrganizer != null) {
						for (int i = 0; i < jOrganizer.length(); i++) {
							JSONObject organizer = jOrganizer.optJSONObject(i);
							gc.getManagerId()
									.add(organizer.optLong(ACTIVITY_ORGANIZER_USER_ID));
						}
					}
					// Only the value 1 marks an activity hidden; 0, 2 or a missing key all give
					// false.
					gc.setIsHide(isHide == 1 ? true : false);
					gcList.add(gc);
					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return gcList;
	}

	/**
	 * 查询所有同步群组
	 *
	 * @return
	 */
	public static ArrayList<GroupInfo> queryAllGroups() {
		String sql = "select * from group_info;";
		ArrayList<GroupInfo> gcList = queryGroupsByFilter(sql);
		return gcList;
	}

	/**
	 * 按类型查询群（公共的群或私有的群），其他类型返回空列表
	 */
	public static ArrayList<GroupInfo> queryAllGroupsByType(int type) {
		ArrayList<GroupInfo> gcList = null;
		// Any other type skips the database and returns an empty list rather than null.
		if (type == GroupInfo.PUBLIC_TYPE || type == GroupInfo.PRIVATE_TYPE) {
			String sql = "select * from group_info where type = " + type + ";";
			gcList = queryGroupsByFilter(sql);
		} else {
			gcList = new ArrayList<GroupInfo>();
		}

		return gcList;
	}

	/**
	 * 根据活动id查询活动
	 *
	 * @param activityId
	 * @return
	 */
	public static GroupInfo queryActivityByActivityId(long activityId) {
		// Unlike queryAllActivity, only the id and title are filled in here; organizers and the
		// hide flag are not read.
		String sql = "select * from activity where id=" + activityId + ";";
		Cursor cursor = null;
		GroupInfo gc;
		try {
			mDB = MyDatabaseHelper.getInstance();
			cursor = mDB.rawQuery(sql, null);
			int count = cursor.getCount();
			if (count == 0) {
				return null;
			}
			cursor.moveToFirst();
			// Defensive second check that a first row really exists before reading columns.
			if (cursor.isAfterLast()) {
				return null;
			}
			gc = new GroupInfo();
			gc.setIsGroup(false);
			gc.setGroupID(cursor.getLong(cursor.getColumnIndex(ACTIVITY_ID)));
			JSONObject jObjectInfo = new JSONObject(cursor.getString(cursor
					.getColumnIndex(ACTIVITY_INFO)));
			gc.setGroupName(jObjectInfo.optString(ACTIVITY_TITLE));
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
			// Any failure yields null, the same result as a missing activity; finally still closes
			// the cursor.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return gc;
	}

	/**
	 * 根据群id查询单个群
	 *
	 * @param groupId
	 * @return
	 */
	public static GroupInfo queryGroupByGroupId(long groupId) {
		String sql = "select * from group_info where group_id=" + groupId + ";";
		ArrayList<GroupInfo> gcList = queryGroupsByFilter(sql);
		// The first matching row wins if the query ever returns several.
		if (gcList != null && gcList.size() != 0) {
			return gcList.get(0);
		}
		return null;
	}

	/**
	 * Maps every row of a group_info select into a GroupInfo. A null or empty SQL string returns
	 * an empty list without touching the database.
	 */
	private static ArrayList<GroupInfo> queryGroupsByFilter(String sql) {
		if (sql == null || "".equals(sql)) {
			return new ArrayList<GroupInfo>();
		}
		Cursor cursor = null;
		ArrayList<GroupInfo> gcList = new ArrayList<GroupInfo>();
		try {
			mDB = MyDatabaseHelper.getInstance();
			cursor = mDB.rawQuery(sql, null);
			int count = cursor.getCount();
			if (count == 0) {
				return gcList;
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				GroupInfo gc = new GroupInfo();
				// A fresh list per row keeps groups from sharing manager ids.
				ArrayList<Long> managerId = new ArrayList<Long>();
				gc.setGroupID(cursor.getLong(cursor.getColumnIndex(GROUP_ID)));
				gc.setGroupName(cursor.getString(cursor.getColumnIndex(GROUP_NAME)));
				gc.setMemberNum(cursor.getInt(cursor.getColumnIndex(MEMBER_COUNT)));
				gc.setContactNum(cursor.getInt(cursor.getColumnIndex(CONTACT_COUNT)));
				gc.setNotice(cursor.getString(cursor.getColumnIndex(NOTICE)));
				gc.setIntroduction(cursor.getString(cursor.getColumnIndex(INTRODUCTION)));
				gc.setCreateTime(cursor.getInt(cursor.getColumnIndex(CREATE_TIME)));
				gc.setModifyTime(cursor.getInt(cursor.getColumnIndex(MODIFY_TIME)));
				gc.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex(LAST_UPDATE_TIME)));
				gc.setCreatorID(cursor.getLong(cursor.getColumnIndex(CREATOR_ID)));
				gc.setCreatorName(cursor.getString(cursor.getColumnIndex(CREATOR_NAME)));
				// 管理员格式："用户id⊙用户名"，多个以逗号分隔
				String[] managerList = cursor.getString(cursor.getColumnIndex(GROUP_MANAGER_NAME))
						.split(",");
				// Example: "12⊙A,34⊙B" becomes managerId [12, 34] and managerName "A,B"; the
				// separator is empty before the first name, so there is no leading comma.
				String managerName = "";
				String separtor = "";
				for (String manager : managerList) {
					// a group without managers stores ""
					if (manager.length() == 0) {
						continue;
					}
					// A non-numeric id or an entry without ⊙ throws. The outer catch then ends the
					// whole query, keeping only earlier groups.
					String[] managerInfo = manager.split("⊙");
					long userId = Long.valueOf(managerInfo[0]);
					managerId.add(userId);
					managerName += separtor + managerInfo[1];
					separtor = ",";
				}
				gc.setManagerId(managerId);
				gc.setManagerName(managerName);
				gc.setImageUrl(cursor.getString(cursor.getColumnIndex(IMAGE_URL)));
				gc.setImage(cursor.getBlob(cursor.getColumnIndex(IMAGE)));
				// Only the value 1 marks a group hidden.
				gc.setIsHide(cursor.getInt(cursor.getColumnIndex(IS_HIDE)) == 1 ? true : false);
				gc.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
				gcList.add(gc);
				cursor.moveToNext();
			}
		} catch (Exception ex) {
			// Rows added before the failure are still returned.
			Log.e(TAG, String.valueOf(ex.getMessage()));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return gcList;
	}

	/**
	 * 查询一个活动组的成员
	 *
	 * @param activityId
	 * @return
	 */
	public static List<GroupContact> queryActivityMembersByGroupId(long activityId) {
		List<GroupContact> cList = new ArrayList<GroupContact>();
		// Ids below 1 are rejected before any query, giving an empty list.
		if (activityId < 1) {
			Log.e(TAG, "活动id非法");
			return cList;
		}

		String sql = "select * from activity_member where activity_id = " + activityId + ";";
		Cursor cursor = null;
		try {
			mDB = MyDatabaseHelper.getInstance();
			cursor = mDB.rawQuery(sql, null);
			int count = cursor.getCount();
			if (count > 0) {
				// The cursor starts before the first row, so moveToNext visits every row,
				// including the first.
				while (cursor.moveToNext()) {
					GroupContact current = new GroupContact();
					long userId = cursor.getLong(cursor.getColumnIndex(ACTIVITY_MEMBER_USER_ID));
					String userName = cursor.getString(cursor
							.getColumnIndex(ACTIVITY_MEMBER_USER_NAME));
					String mobile = cursor
							.getString(cursor.getColumnIndex(ACTIVITY_MEMBER_USER_MOBILE)).trim();
					int applyType = cursor.getInt(cursor
							.getColumnIndex(ACTIVITY_MEMBER_APPLY_TYPE));
					int grade = cursor.getInt(cursor.getColumnIndex(ACTIVITY_MEMBER_GRADE));

					// The user id serves as both contact id and uid;
					// queryActiviyMembersAvatarImage later matches rows by this uid.
					current.setContactId(userId);
					current.setUid(userId);
					current.setFormatName(userName);
					current.setApplyType(applyType);
					current.setGrade(grade);
					current.getPhoneList().add(mobile);
					// Each phone gets a label at the same index, keeping the two lists parallel.
					current.getPhoneLabelList().add("cell");
					current.setNamePinyin(PinyinHelper.convertChineseToPinyinArray(userName));
					cList.add(current);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Sorting runs even after a caught exception, so partial results also come back in pinyin
		// order.
		Collections.sort(cList, PinYinComparator.getInstance());

		return cList;
	}

	/**
	 * 查询一个同步组的成员
	 *
	 * @param groupId
	 * @return
	 */
	public static List<GroupContact> queryGroupMembersByGroupId(long groupId) {
		// The left join gives one row per phone per contact, and a contact without group_data
		// still yields one row with a null value. Ordering by contact_id keeps each contact's rows
		// adjacent, which the merge below relies on.
		String sql = "select distinct gc.contact_id as contact_id,gc.last_name as last_name, gc.uid as uid, "
				+ "gc.middle_name as middle_name,gc.first_name as first_name,gd.label as label,gd.value as value "
				+ "from group_contact as gc left join group_data as gd on (gc.contact_id=gd.contact_id) "
				+ "where gc.group_id=" + groupId + " order by gc.contact_id;";
		Cursor cursor = null;
		List<GroupContact> cList = new ArrayList<GroupContact>();
		// The group record supplies the manager ids. An unknown group returns an empty list
		// without running the member query.
		GroupInfo group=queryGroupByGroupId(groupId);
		if(group==null){
			return cList;
			
		}
		ArrayList<Long> managerId=group.getManagerId();
		try {
			mDB = MyDatabaseHelper.getInstance();
			cursor = mDB.rawQuery(sql, null);
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					GroupContact current = new GroupContact();
					long contactId = cursor.getLong(cursor.getColumnIndex(CONTACT_ID));
					current.setContactId(contactId);
					String phoneNumber = cursor.getString(cursor.getColumnIndex(VALUE));
					// A row for the same contact as the last added entry only appends its phone.
					// Example: rows (5, "111") and (5, "222") produce one contact with phones
					// ["111", "222"].
					if (cList.size() > 0
							&& contactId == cList.get(cList.size() - 1).getContactId()) {
						cList.get(cList.size() - 1).getPhoneList().add(phoneNumber);
					} else {
						String chineseName = Utils.setStringToBlankIfNull(cursor.getString(cursor
								.getColumnIndex(LAST_NAME)))
								+ Utils.setStringToBlankIfNull(cursor.getString(cursor
										.getColumnIndex(MIDDLE_NAME)))
								+ Utils.setStringToBlankIfNull(cursor.getString(cursor
										.getColumnIndex(FIRST_NAME)));
						// Name parts are concatenated with nulls as blanks; a contact whose name
						// comes out empty is skipped entirely.
						if (chineseName.length() > 0) {
							Long userId=cursor.getLong(cursor.getColumnIndex(UID));
							current.setUid(userId);
							// Grade 2 marks a member listed among the group's managers; uids of 0
							// or below are never treated as managers.
							if(userId>0&&managerId.contains(userId)){//判断是否是管理员
								current.setGrade(2);
							}
							current.setFormatName(chineseName);
							// For a contact with no group_data row, this adds the null value from
							// the join.
							current.getPhoneList().add(phoneNumber);
							current.setNamePinyin(PinyinHelper
									.convertChineseToPinyinArray(chineseName));
							cList.add(current);
						}
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Collections.sort(cList, PinYinComparator.getInstance());

		return cList;
	}

	/**
	 * 查询mochat组图片并存入avatar
	 * @param contactList
	 * @return
	 */
	public static boolean queryGroupMembersAvatarImage(List<GroupContact> contactList){
		// A null or empty list counts as success and does nothing.
		if(contactList==null||contactList.size()==0)return true;
		// Parameterised query, run once per contact.
		String sql = "select image from group_image where contact_id = ?;";
		Cursor cursor=null;
		try {
			mDB = MyDatabaseHelper.getInstance();
			for(GroupContact groupContact:contactList){
				cursor = mDB.rawQuery(sql,new String[]{String.valueOf(groupContact.getContactId())});
				// Only the first image row per contact is used; contacts without a row keep their
				// current avatar.
				if(cursor.moveToNext()){
					byte[] avatarImage = cursor.getBlob(cursor.getColumnIndex(IMAGE));
					// The avatar carries only the image blob.
					Avatar avatar = new Avatar(0, "", null, avatarImage);
					groupContact.setAvatar(avatar);
				}
				// Each per-contact cursor is closed before the next query opens another.
				cursor.close();
				cursor=null;
			}
			return true;
		} catch (Exception ex) {
			if(cursor!=null){
				cursor.close();
				cursor=null;
			}
			Log.e(TAG, String.valueOf(ex.getMessage()));
		} finally{
			if(cursor!=null){
				cursor.close();
				cursor=null;
			}
		}
		// Reached only after a caught exception; contacts processed before the failure keep the
		// avatars they were given.
		return false;
	}
	
	/**
	 * 查询mochat活动组成员图片并存入avatar
	 * @param activityId
	 * @param contactList
	 * @return
	 */
	public static boolean queryActiviyMembersAvatarImage(long activityId,List<GroupContact> contactList){
		// An activity id below 1 is also treated as success with nothing to do.
		if(contactList==null||contactList.size()==0||activityId<1)return true;
		String sql = "select user_avatar_image from activity_member where activity_id = ? AND user_id = ?;";
		Cursor cursor=null;
		try {
			mDB = MyDatabaseHelper.getInstance();
			for(GroupContact groupContact:contactList){
				// Members are matched by uid, which queryActivityMembersByGroupId sets to the
				// activity member's user id.
				cursor = mDB.rawQuery(sql,new String[]{String.valueOf(activityId),String.valueOf(groupContact.getUid())});
				if(cursor.moveToNext()){
					byte[] avatarImage = cursor.getBlob(cursor.getColumnIndex(ACTIVITY_MEMBER_USER_AVATAR_IMAGE));
					Avatar avatar = new Avatar(0, "", null, avatarImage);
					groupContact.setAvatar(avatar);
				}
				cursor.close();
				cursor=null;
			}
			return true;
		} catch (Exception ex) {
			if(cursor!=null){
				cursor.close();
				cursor=null;
			}
			Log.e(TAG, String.valueOf(ex.getMessage()));
		} finally{
			if(cursor!=null){
				cursor.close();
				cursor=null;
			}
		}
		return false;
	}
}
