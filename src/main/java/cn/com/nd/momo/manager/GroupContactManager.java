/*
 * Keeps a local SQLite copy of the signed-in user's groups and activities in step with the server,
 * and reads group members and activity members back out as Contact objects. Sync methods fetch
 * JSON over HTTP through HttpToolkit, parse it, and write it with replace, insert and delete calls
 * on the database handle from MyDatabaseHelper, which most methods fetch again into the shared
 * static mDB. A group member's data is spread over group_contact, group_data (one row per phone,
 * email, website, relation, address or IM value, tagged by a numeric property) and group_image,
 * all keyed by contact_id; activities live in activity and activity_member. Avatar bytes are
 * downloaded only after member rows are written, because the download step needs the avatar ids or
 * row ids those writes produce, and only when a config flag allows it. getInstance must have run
 * once first, since it is the only place the Context used for those config lookups is stored.
 */
package cn.com.nd.momo.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.types.Address;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.Data;
import cn.com.nd.momo.model.GroupInfo;
import cn.com.nd.momo.sync.JsonContactUtil;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All fields and nearly all methods are static; the instance returned by getInstance holds no
 * state of its own.
 */
public class GroupContactManager {
	private static final String TAG = "GroupContactManager";
	/**
	 * Assigned only by the first getInstance call; later calls keep the original Context even if a
	 * different one is passed. syncSingleGroup and syncSingleActivity read their config flags
	 * through it.
	 */
	private static Context mContext = null;
    private static GroupContactManager instance = null;
	/**
	 * Shared handle that many methods reassign from MyDatabaseHelper.getInstance() before use; the
	 * error path of syncSingleActivity ends its transaction on whichever handle this holds at that
	 * moment.
	 */
	private static SQLiteDatabase mDB = null;
	/**
	 * Column names of group_data, used by getGroupContactDatas to look up column indexes by name.
	 */
	public static final String COLUMN_IDENTIFIER = "identifier";
	public static final String COLUMN_PROPERTY = "property";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_VALUE = "value";
	private static final int HTTP_OK = 200;
	// group_data table's name
	private static final String DATA_TABLE_NAME = "group_data";
	/**
	 * Avatar URLs containing this text are treated as the default picture: they are never
	 * downloaded, and writeImageData does not store them.
	 */
	private static final String CONTACT_DEFFULT_AVATAR_KEY_WORDS = "head_default";

	// how many contacts that an id string contained 
	private static final int MAX_BATCH_GET_CONTACT_NUM = 100;
	
	
	/**
	 * Lazy singleton with no synchronization; the Context is captured only when the instance is
	 * first created.
	 */
	public static GroupContactManager getInstance(Context context){
		if (instance == null) {
			mContext = context;
			instance = new GroupContactManager();
		}
		return instance;
	}
	
	
	/**
	 * Modes for getGroupMemberListFromServer: ALL requests every member the server lists, MODIFIED
	 * requests only new or newer members and also reports deleted ones. syncSingleGroup passes
	 * MODIFIED.
	 */
	private static final int FLAG_DOWNLOAD_ALL = 1;
	private static final int FLAG_DOWNLOAD_MODIFIED = 2;
	
	/**
	 * Refreshes the activity list, then makes group_info match the server's group list: every
	 * server group is written with replace, and every local group whose id is not in the server
	 * list is removed together with its members. Returns false with no group changes if the user
	 * is not logged in or the local read or server fetch fails. A server group skipped while
	 * parsing counts as absent, so its local copy is deleted. Member lists are not fetched here.
	 */
	public static boolean syncAllGroup(boolean bWithMembers){
		//update activity
		getActivityListFromServer(bWithMembers);
		
		ArrayList<GroupInfo> arrayOldGroup = new ArrayList<GroupInfo>();
		ArrayList<GroupInfo> arrayNewGroup;
		ArrayList<GroupInfo> arrayExistedGroup;
		ArrayList<GroupInfo> arrayDeleteGroup;
		
		// The activity refresh above runs before this check, so it is attempted even when logged
		// out, and its result does not affect the return value.
		if (!GlobalUserInfo.hasLogined()){
			return false;
		}
		if (!getGroupInfoListFromDB(arrayOldGroup)){
			return false;
		}
		
		ArrayList<GroupInfo> arrayGroupList = new ArrayList<GroupInfo>();
		
		if (!getGroupListFromServer(arrayGroupList)){
			return false;
		}
		
		arrayNewGroup = new ArrayList<GroupInfo>();
		arrayExistedGroup = new ArrayList<GroupInfo>();
		
		for (GroupInfo groupItem : arrayGroupList){
			boolean bFind = false;
			for (GroupInfo oldItem : arrayOldGroup){
				if (groupItem.getGroupID() == oldItem.getGroupID()){
					bFind = true;
					arrayExistedGroup.add(groupItem);
					break;
				}
			}
			
			if (!bFind){
				arrayNewGroup.add(groupItem);
			}
		}
		
		//Replace for new ONES.
		for (GroupInfo newItem : arrayGroupList){
			// replace overwrites the row with the same key or inserts a new one, so new and
			// already known groups take the same path; replaceIntoGroup also writes the resulting
			// row id back into the GroupInfo.
			replaceIntoGroup(newItem);
		}

		arrayDeleteGroup = new ArrayList<GroupInfo>();
		
		// Reverse pass: local groups with no matching id in the server list are collected for
		// deletion. Example: local ids 1, 2, 3 and server ids 2, 3, 4 mean group 1 is deleted and
		// 2, 3, 4 are replaced.
		for (GroupInfo groupOld : arrayOldGroup){
			boolean bFind = false;
			for (GroupInfo groupItem : arrayGroupList){
				if (groupItem.getGroupID() == groupOld.getGroupID()){
					bFind = true;
					break;
				}
			}
			
			if (!bFind){
				arrayDeleteGroup.add(groupOld);
			}
		}
		
		// Each deleteGroup call runs its own transaction and also removes the group's members from
		// group_contact, group_data and group_image.
		for (GroupInfo deleteGroup : arrayDeleteGroup){
			deleteGroup(deleteGroup.getGroupID());
		}
		
		return true;
	}

	/**
	 * Fetches one activity's details and member list, stores both in a single transaction, then
	 * optionally downloads member avatars. Details are requested first so that an activity deleted
	 * on the server can be purged locally before members are asked for. Returns true on success
	 * and also when the activity was deleted; false on any HTTP error, parse error or write
	 * failure.
	 */
	public static boolean syncSingleActivity(long activityId) {
		// True only between beginTransaction and the normal endTransaction, so the catch block
		// ends the transaction exactly once and never ends one that was not begun.
		boolean inTransaction = false;
		try {
			String strURL = GlobalUserInfo.ACTIVITY_DETAILS_SYNC_URL
					+ activityId + ".json";
			HttpToolkit http = new HttpToolkit(strURL);
			int nRet = http.DoGet();
			String strActivityDetails = http.GetResponse();
			// On a non-200 reply the body is parsed as a JSON object whose error string has the
			// form code:message, and only the part before the first colon is compared. A body that
			// is not JSON throws and lands in the catch, returning false.
			if (nRet != HTTP_OK) {
				JSONObject jActivity = new JSONObject(strActivityDetails);
				String err = jActivity.optString("error");
				String errCode = err.split(":")[0];
				// This code is treated as a deleted activity: the local activity row and its
				// members are removed and the sync counts as successful.
				if ("400502".equals(errCode)){
					Log.i(TAG, "syncSingleActivity: activity was deleted!");
					GroupContactManager.truncateActivity(activityId);
					return true;
				} else{
					Log.e(TAG, "syncSingleActivity http get fail, code: " + nRet + " response: " + strActivityDetails);
					return false;
				}
			}

			strURL = GlobalUserInfo.ACTIVITY_MEMBER_SYNC_URL + activityId
					+ ".json";
			http = new HttpToolkit(strURL);
			nRet = http.DoGet();
			String strActivityMember = http.GetResponse();

			if (nRet != HTTP_OK) {
				Log.e(TAG, "syncSingleActivity http get memberlist fail, code: " + nRet + " response: " + strActivityMember);
				return false;
			}

			// Both writes share one transaction so an activity's info and its member list commit
			// together; because replaceIntoActivityMember first deletes the old members, a failure
			// midway rolls back to the previous list instead of leaving it empty.
			mDB = MyDatabaseHelper.getInstance();
			mDB.beginTransaction();
			inTransaction = true;
			
			// Stores the details response text unchanged in the info column.
			replaceIntoActivityInfo(activityId, strActivityDetails);
			List<Contact> memberList = new ArrayList<Contact>();
			// Also fills memberList with each inserted row's id and avatar URL, which the avatar
			// download needs after the commit.
			replaceIntoActivityMember(activityId, strActivityMember, memberList);
			
			mDB.setTransactionSuccessful();
			// The transaction is closed before any avatar download, so downloads never hold it
			// open and the member rows are already committed when their images are written.
			mDB.endTransaction();
			inTransaction = false;
			
			ConfigHelper configHelper = ConfigHelper.getInstance(mContext);
			// Avatar download stays off unless this config flag has been set to true.
			boolean isDownloadAvatar = configHelper.loadBooleanKey("download_activity_member_avatar", false);
			
			if (!isDownloadAvatar){
				return true;
			}
			
			//start download avatar
			downloadActivityMemberAvatar(memberList);
			// The first pass downloads from the fresh member list; this pass queries rows of the
			// same activity that still have a URL but no image and downloads those again.
			updateActivityMemberAvatar(activityId);
			
		} catch (Exception e) {
			// only end a transaction that is still open
			if (inTransaction) {
				mDB.endTransaction();
			}
			Log.e(TAG, "syncSingleActivity http get error:" + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Brings one locally known group up to date: confirms it still exists on the server, fetches
	 * only new or changed members, removes members the server no longer lists, then rewrites the
	 * group row. Returns false if the server list cannot be fetched or the group is not in the
	 * local database; a group missing from the server is deleted locally and reported as success.
	 */
	public static boolean syncSingleGroup(long groupID) {
		try {
			ArrayList<GroupInfo> arrServerGroup = new ArrayList<GroupInfo>();
			// The whole group list is fetched and searched, and the matching entry supplies the
			// fresh group fields written at the end.
			if (getGroupListFromServer(arrServerGroup) == false) {
				Log.e(TAG, "getGroupListFromServer failed");
				return false;
			}

			// The local row must exist, since the member comparison works against what this device
			// already stores for the group.
			GroupInfo gInfo = getGroupInfoFromDB(groupID);
			if (gInfo == null) {
				Log.e(TAG, "no group find in DB groupID: " + groupID);
				return false;
			}

			GroupInfo gSInfo = null;
			for (GroupInfo gServerInfo : arrServerGroup) {
				if (groupID == gServerInfo.getGroupID()) {
					gSInfo = gServerInfo;
					break;
				}
			}
			if (gSInfo == null) {
				// the group no longer exists on the server
				GroupContactManager.deleteGroup(groupID);
				return true;
			}

			ArrayList<Contact> arrayMembers = new ArrayList<Contact>();
			List<Long> delCidList = new ArrayList<Long>();
			
			// MODIFIED mode compares server modified_at values with the local modify_date to
			// choose which members to fetch, and fills delCidList with local contact ids the
			// server no longer lists.
			getGroupMemberListFromServer(gInfo, arrayMembers, delCidList, FLAG_DOWNLOAD_MODIFIED);
			
			//set new members list
			for (Contact item : arrayMembers){
				// Each member is written in its own transaction; a failure is only logged and the
				// remaining members are still processed.
				if (false == replaceIntoGroupMember(item))
				{
					Log.e(TAG, "syncSingleGroup fail to replace group member");
				}
			}
			
			// Removes each listed member's rows from group_contact, group_data and group_image by
			// contact_id.
			for (long cid : delCidList){
				if (false == deleteGroupMember(cid))
				{
					Log.e(TAG, "syncSingleGroup fail to delete group member");
				}
			}
			
			
			// Overwrites the local group row with the server's fields for this group.
			replaceIntoGroup(gSInfo);

			ConfigHelper configHelper = ConfigHelper.getInstance(mContext);
			// Avatar download stays off unless this config flag is true.
			boolean isDownloadAvatar = configHelper.loadBooleanKey("download_group_contact_avatar", false);
			
			if (!isDownloadAvatar){
				return true;
			}
			
			//start download avatar
			downloadGroupConactAvatar(arrayMembers);
			// downloadGroupConactAvatar relies on the avatar ids that replaceIntoGroupMember set
			// on each Contact above, so members must be written first; this call then re-queries
			// the group's image rows that have a URL but still no bytes.
			updateGroupContactAvatar(groupID);
			
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
			return false;
		}

		return true;
	}
	
	/**
	 * download avatar
	 */
	public static void downloadGroupConactAvatar(List<Contact> contactList){
		// Each contact is downloaded only when its avatar id is at least 1, which
		// replaceIntoGroupMember sets once a group_image row exists, and its URL is non-empty and
		// not a default picture; the bytes go into the row with that avatar_id.
		for(Contact item : contactList){
			
			//the avatar id
			int avatarId = item.getAvatar().getAvatarId();
			
			//the avatar url
			String avatarUrl = item.getAvatar().getServerAvatarURL();
			
			Log.e(TAG, "avatarId:" + avatarId);
			Log.e(TAG, "url:" + avatarUrl);
			
			// Example: avatar id 12 with an ordinary picture URL is downloaded and written to
			// avatar_id 12; an id of 0 or -1, or a URL containing head_default, is skipped.
			if(avatarId >= 1 && !"".equals(avatarUrl) && !avatarUrl.contains(CONTACT_DEFFULT_AVATAR_KEY_WORDS)){
				//download the group contact's avatar
				HttpToolkit httpToolkit = new HttpToolkit(avatarUrl);
				byte[] avatarByte = httpToolkit.DownLoadBytes();
				Log.e(TAG, "avatar size:" + avatarByte.length);
				// Writes URL and bytes into the existing group_image row; no row is inserted if
				// none has this avatar_id.
				updateImageData(avatarId, avatarUrl, avatarByte);
			}
		}	
	}
	
	/**
	 * Activity counterpart of the group download: there is no avatar id, so the bytes are written
	 * to the activity_member row whose id equals the contact id.
	 */
	public static void downloadActivityMemberAvatar(List<Contact> contactList){
		for(Contact contact : contactList){
			String avatarUrl = contact.getAvatar().getServerAvatarURL();
			if(!"".equals(avatarUrl) && !avatarUrl.contains(CONTACT_DEFFULT_AVATAR_KEY_WORDS)){
				HttpToolkit httpToolkit = new HttpToolkit(avatarUrl);
				byte[] avatarByte = httpToolkit.DownLoadBytes();
				// updateActivityMemberAvatarData ignores ids below 1 and null images.
				updateActivityMemberAvatarData(contact.getContactId(), avatarByte);
			}
		}
	}
	
	/**
	 * download the missing activity member avatars by activity id
	 */
	public static boolean updateActivityMemberAvatar(long activityId){
		// Selects members of this activity that have an avatar URL but no stored image; the
		// condition on b.id makes the left join act as an inner join, so members of other
		// activities never match.
		String sql = "select a.id, a.user_avatar_url from activity_member as a "
			+ "left join activity as b on a.activity_id = b.id where b.id = ? "
			+ "AND a.user_avatar_url IS NOT NULL AND a.user_avatar_image IS NULL;";
		
		Cursor cursor = null;
		try {
			List<Contact> contactList = new ArrayList<Contact>();
							
			mDB = MyDatabaseHelper.getInstance();
			cursor = mDB.rawQuery(sql, new String[] {String.valueOf(activityId)});
			
			while(cursor.moveToNext()){
				long contactId = cursor.getLong(cursor.getColumnIndex("id"));
				String url = cursor.getString(cursor.getColumnIndex("user_avatar_url"));
				// Only the URL is needed for the download; the row id goes into the contact id,
				// which is what the later update matches against.
				Avatar avatar = new Avatar(0, url, null, null);
				
				Contact contact = new Contact();
				contact.setContactId(contactId);
				contact.setAvatar(avatar);
				
				contactList.add(contact);
			}
			
			// An exception from the downloads lands in the catch and returns false; rows already
			// updated keep their images.
			downloadActivityMemberAvatar(contactList);
			
			
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			return false;
		} finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return true;
	}
	
	
	
	/**
	 * download the missing group contact avatars by group id
	 */
	public static boolean updateGroupContactAvatar(long groupId){
		Log.e(TAG, "download avatar");
		// Finds image rows of this group's members that have a URL but no bytes; because
		// replaceIntoGroupMember stores only a URL when a member is first written, this is where
		// such rows receive their images.
		String sql = "select a.contact_id, a.avatar_id, a.url from group_image as a "
				+ "left join group_contact as b on a.contact_id = b.contact_id "
				+ "where b.group_id = ? AND a.url IS NOT NULL "
				+ "AND a.image IS NULL;";

		Cursor cursor = null;
		try {
			List<Contact> contactList = new ArrayList<Contact>();
							
			mDB = MyDatabaseHelper.getInstance();
			cursor = mDB.rawQuery(sql, new String[] {String.valueOf(groupId)});
			
			while(cursor.moveToNext()){
				long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
				int avatarId = cursor.getInt(cursor.getColumnIndex("avatar_id"));
				String url = cursor.getString(cursor.getColumnIndex("url"));
				
				Log.e(TAG, "avatarId:" + avatarId);
				Log.e(TAG, "download url:" + url);
				
				// The avatar id is copied from the row because downloadGroupConactAvatar skips
				// avatars with an id below 1 and updates by avatar_id.
				Avatar avatar = new Avatar(contactId, url, null, null);
				avatar.setAvatarId(avatarId);
				
				Contact contact = new Contact();
				contact.setContactId(contactId);
				contact.setAvatar(avatar);
				
				contactList.add(contact);
			}
			
			//start download avatar
			downloadGroupConactAvatar(contactList);
			
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			return false;
		} finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return true;
	}
	
	public static boolean getGroupInfoListFromDB(
			ArrayList<GroupInfo> arrayGroupInfo) {
		// Appends every group_info row to the caller's list and returns true; returns false for a
		// null list or a null cursor. Entries already in the list are kept.
		boolean flag = false;
		if (arrayGroupInfo == null) {
			flag = false;
		} else {
			// Column order must match the positions writeGroupInfo reads: fifteen columns, with
			// image at index 12 and is_hide at index 14.
			String sqlClause = "SELECT group_id, group_name, contact_count, member_count, "
					+ "\tnotice, introduction, create_time, modify_time, last_update_time, "
					+ " creator_id, creator_name, group_manager_name,image, delete_state, is_hide "
					+ " FROM group_info";
			Cursor cursor = MyDatabaseHelper.getInstance().rawQuery(sqlClause, null);
			if (cursor == null) {
				flag = false;
			} else {
				try {
					while (cursor.moveToNext()) {
						GroupInfo gInfo = writeGroupInfo(cursor);
						if (gInfo != null) {
							arrayGroupInfo.add(gInfo);
						}
					}// end of while
					flag = true;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}// end of finally
			}// end of if
		}// end of else

		return flag;
	}
	

	/**
	 * @param groupID 群组ID
	 * @return GroupInfo
	 */
	public static GroupInfo getGroupInfoFromDB(long groupID) {
		// Same column list as getGroupInfoListFromDB, so writeGroupInfo reads the same positions;
		// groupID is a long, so the concatenation yields a plain number in the SQL.
		String sqlClause = "SELECT group_id, group_name, contact_count, member_count, "
				+ "\tnotice, introduction, create_time, modify_time, last_update_time, "
				+ " creator_id, creator_name, group_manager_name,image, delete_state, is_hide "
				+ " FROM group_info WHERE group_id="
				+ groupID;
		SQLiteDatabase db = MyDatabaseHelper.getInstance();
		Cursor cursor = db.rawQuery(sqlClause, null);
		try {
			if (cursor == null) {
				Log.e(TAG, "no group found in this id: " + groupID);
				return null;
			}
			// No row with this id returns null, which syncSingleGroup treats as a group it cannot
			// sync.
			if (cursor.moveToFirst() == false) {
				Log.e(TAG, "cursor.moveToFirst return false");
				return null;
			}
			GroupInfo gInfo = writeGroupInfo(cursor);
			if (gInfo != null) {
				return gInfo;
			} else {
				Log.e(TAG, "writeGroupInfo return null");
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * contact include all information of a group member
	 * 
	 * @param gid ：groupID
	 * @param contactId ：contactID
	 * @return contact
	 */
	public static Contact getGroupMember(long gid, long contactId) {
		// Combines the single-valued fields from group_contact and group_image with the
		// multi-valued fields from group_data. Ids below 1 return null; otherwise a Contact is
		// returned even when no row matched, with no group or uid set.
		Contact contact = null;
		if (gid < 1 || contactId < 1) {
			return null;
		}

		contact = getGroupMemberBase(gid, contactId);
		getGroupContactDatas(contactId, contact);

		return contact;
	}

	/**
	 * Get activity member from db
	 * @param activityId ：activityId
	 * @param userId ：id of user
	 * @return activity member
	 */
	public static Contact getActivityMember(long activityId, long userId) {
		// Ids below 1 return null without touching the database.
		if (activityId < 1 || userId < 1) {
			return null;
		}
		
		String sqlClause = "SELECT user_name, mobile, user_avatar_url, user_avatar_image FROM activity_member "
				+ "WHERE activity_id = ? AND user_id= ?";
		Contact contact = new Contact();
		
		Cursor cursor = null;

		try {
			// Every friend's uid is collected on each call so the member can be flagged as a
			// friend if its uid is in this list.
			List<Contact> friendList = MoMoContactsManager.getInstance().getAllContactFriendsList();
			ArrayList<Long> friendIdList = new ArrayList<Long>();
			for (Contact c : friendList){
				friendIdList.add(c.getUid());
			}
			
			SQLiteDatabase db = MyDatabaseHelper.getInstance();
			cursor = db.rawQuery(sqlClause, new String[] {
					String.valueOf(activityId), String.valueOf(userId) });
			
			// If no row matches, the empty Contact created above is returned; null is returned
			// only after an exception.
			if (cursor.moveToNext()){
				contact.setUid(userId);
				if (contact.getUid() > 0 && friendIdList.contains(contact.getUid())){
					contact.setFriend(true);
				}
				
				GroupInfo groupInfo = new GroupInfo();
				// The activity id is stored as the group id of the attached GroupInfo.
				groupInfo.setGroupID(activityId);
				contact.setGroupInfo(groupInfo);
				
				String avatarUrl = cursor.getString(cursor.getColumnIndex("user_avatar_url"));
				byte[] avatarImage = cursor.getBlob(cursor.getColumnIndex("user_avatar_image"));				
				// An Avatar is attached when either a URL or stored bytes exist; with neither, the
				// contact keeps whatever avatar a new Contact has.
				if ((avatarUrl != null && avatarUrl.length() > 0) || avatarImage != null) {
					//初始化头像
					Avatar avatar = new Avatar(0, avatarUrl, avatarImage, null);
					contact.setAvatar(avatar);
				}
				
				String name = cursor.getString(cursor.getColumnIndex("user_name"));
				contact.setFormatName(name);
				
				String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
				if(mobile != null && mobile.length() > 0){
					// The single mobile number becomes a one-entry phone list labelled cell,
					// keeping the phone and label lists the same length.
					contact.getPhoneList().add(mobile);
					contact.getPhoneLabelList().add("cell");
				}
			}
			
			return contact;
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * delete an activity in table activity and the activity member in table of activity member  
	 * @param activityid
	 */
	public static void truncateActivity(long activityid) {
		// Removes the activity row and its members in one transaction so neither is left without
		// the other.
		String delActiviyClause = "DELETE FROM activity WHERE id = " + activityid;

		String delActivityMemberClause = "DELETE FROM activity_member WHERE activity_id = " + activityid;

		mDB = MyDatabaseHelper.getInstance();
		try {
			mDB.beginTransaction();
			mDB.execSQL(delActiviyClause);
			mDB.execSQL(delActivityMemberClause);
			mDB.setTransactionSuccessful();
			mDB.endTransaction();
		} catch (Exception e) {
			mDB.endTransaction();
			mDB.close();
			Log.e(TAG, "truncateActivity failure: " + e.getMessage());
		}
	}

	/**
	 * delete all records of activity 
	 */
	public static void truncateAllActivity() {
		// Only the activity table is cleared; activity_member rows stay until an activity is
		// synced again or truncated on its own.
		String delActiviyClause = "DELETE FROM activity";
		SQLiteDatabase db = MyDatabaseHelper.getInstance();
		try {
			db.execSQL(delActiviyClause);
		} catch (Exception ex) {
			db.close();
			Log.d(TAG, "truncateAllActivity failure: " + ex.getMessage());
		}
	}
	
	/**
	 * delete all records in our local database about the group
	 */
	public static void truncateAllGroup() {
		// The four deletes run as separate statements with no surrounding transaction; a failure
		// is logged at debug level.
		String delGroupInfoClause = "DELETE FROM group_info";
		String delGroupContactClause = "DELETE FROM group_contact";
		String delGroupDataClause = "DELETE FROM group_data";
		String delGroupImageClause = "DELETE FROM group_image";
		
		SQLiteDatabase db = MyDatabaseHelper.getInstance();
		try {
			db.execSQL(delGroupInfoClause);
			db.execSQL(delGroupContactClause);
			db.execSQL(delGroupDataClause);
			db.execSQL(delGroupImageClause);
		} catch (Exception ex) {
			db.close();
			Log.d(TAG, "truncateAllGroup failure: " + ex.getMessage());
		}
	}

	/**
	 * Stores one activity's JSON text under its id, replacing any existing row with that key. Ids
	 * below 1 and database errors are thrown rather than returned as false: in syncSingleActivity
	 * that ends the transaction without marking it successful, and in getActivityListFromServer it
	 * stops the loop.
	 */
	private static boolean replaceIntoActivityInfo(Long activityId,
			String activityInfo) throws Exception {
		if (activityId < 1) {
			Log.d(TAG, "replaceIntoActivity failure: activity id error");
			throw new Exception("activity id error");
		} else {
			try {
				ContentValues values = new ContentValues();

				values.put("id", activityId);
				values.put("info", activityInfo);

				mDB = MyDatabaseHelper.getInstance();
				mDB.replace("activity", null, values);

			} catch (Exception e) {
				Log.d(TAG, String.valueOf(e.getMessage()));
				throw e;
			}
			return true;
		}
	}

	/**
	 * Replaces an activity's whole member list: existing activity_member rows for the activity are
	 * deleted, then one row is inserted per element of the JSON array. Each insert's row id, user
	 * id and avatar URL are also appended to memberList for the avatar download. Meant to run
	 * inside the caller's transaction so the delete and the inserts commit together.
	 */
	private static boolean replaceIntoActivityMember(Long activityId,
			String activityMember, List<Contact> memberList) throws Exception {
		if (activityId < 1) {
			Log.d(TAG, "replaceIntoActivity failure: activity id error");
			throw new Exception("activity id error");
		} else {
			try {
				JSONArray jArrayMember = new JSONArray(activityMember);

				mDB = MyDatabaseHelper.getInstance();
				mDB.delete("activity_member", "activity_id=?",
						new String[] { Long.toString(activityId) });
				for (int i = 0; i < jArrayMember.length(); i++) {
					Contact contact = new Contact();
					ContentValues values = new ContentValues();
					JSONObject jObjectMember = jArrayMember.optJSONObject(i);
					// Missing fields fall back to the opt defaults, 0 for ids and numbers and an
					// empty string for text; the mobile number is trimmed before it is stored.
					JSONObject jObjectUser = jObjectMember.optJSONObject("user");
					long userId = jObjectUser.optLong("id");
					String userName = jObjectUser.optString("name");
					String mobile = jObjectUser.optString("mobile").trim();
					String userAvatarUrl = jObjectUser.optString("avatar");
					int applyType = jObjectMember.optInt("apply_type");
					int grade = jObjectMember.optInt("grade");

					values.put("activity_id", activityId);
					values.put("user_id", userId);
					values.put("user_name", userName);
					values.put("mobile", mobile);
					values.put("user_avatar_url", userAvatarUrl);
					values.put("apply_type", applyType);
					values.put("grade", grade);

					// insert returns -1 instead of throwing when it fails, and that value becomes
					// the contact id; updateActivityMemberAvatarData later ignores ids below 1.
					long contactId = mDB.insert("activity_member", null, values);
					contact.setContactId(contactId);
					contact.setUid(userId);
					Avatar avatar = new Avatar(0, userAvatarUrl, null, null);
					contact.setAvatar(avatar);
					memberList.add(contact); // 仅提取必要信息后面调用写头像图片
				}
			} catch (Exception e) {
				Log.d(TAG, String.valueOf(e.getMessage()));
				throw e;
			}
			return true;
		}
	}

	/**
	 * Writes downloaded bytes into the activity_member row with this id; returns false for ids
	 * below 1, a null image or a database error, and true even if no row matched.
	 */
	private static boolean updateActivityMemberAvatarData(long id, byte[] image) {
		if (id < 1) {
			return false;
		}
		try {
			mDB = MyDatabaseHelper.getInstance();
			ContentValues values = new ContentValues();
			if (image == null) {
				return false;
			}
			values.put("user_avatar_image", image);
			mDB.update("activity_member", values, "id = ?", new String[] { String.valueOf(id) });
			values.clear();
			return true;
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
			return false;
		}
	}
	

	/**
	 * Add a new group to local data base, existing group will be replaced
	 */
	private static boolean replaceIntoGroup(GroupInfo newGroup) {
		// A group id of 0 or less is left out of the row so the database assigns one.
		if (newGroup == null) {
			return false;
		}

		ContentValues values = new ContentValues();
		if (newGroup.getGroupID() > 0) {
			values.put("group_id", newGroup.getGroupID());
		}
		values.put("group_name", newGroup.getGroupName());
		values.put("member_count", newGroup.getMemberNum());
		values.put("contact_count", newGroup.getContactNum());
		values.put("notice", newGroup.getNotice());
		values.put("introduction", newGroup.getIntroduction());
		values.put("create_time", newGroup.getCreateTime());
		values.put("modify_time", newGroup.getModifyTime());
		values.put("last_update_time", newGroup.getLastUpdateTime());
		values.put("creator_id", newGroup.getCreatorID());
		values.put("creator_name", newGroup.getCreatorName());
		values.put("group_manager_name", newGroup.getManagerName());
		values.put("image_url", newGroup.getImageUrl());
		values.put("image", newGroup.getImage());
		values.put("create_state", newGroup.getCreatorID());
		values.put("creator_id", newGroup.getCreatorID());
		values.put("master_id", newGroup.getMasterID());
		values.put("master_name", newGroup.getMasterName());
		values.put("is_hide", newGroup.isHide() ? 1 : 0);
		values.put("type", newGroup.getType());
		
		// replace removes any row that conflicts on a unique key and inserts the new one; the row
		// id it returns, -1 on failure, overwrites the GroupInfo's id.
		long id = MyDatabaseHelper.getInstance().replace("group_info", null, values);
		newGroup.setGroupID(id);

		return true;
	}
	
	/**
	 * Writes one member: reuses or creates its group_image row, replaces its group_contact row,
	 * then rewrites its group_data rows, all in one transaction that commits only when writeData
	 * returns true. Returns false for a null member, a writeData failure or any exception; after a
	 * failure none of this member's changes are kept.
	 */
	private static boolean replaceIntoGroupMember(Contact newMember){
		if (newMember == null){
			return false;
		}
		boolean flag;
		try {
			mDB = MyDatabaseHelper.getInstance();
			mDB.beginTransaction();
			ContentValues values = new ContentValues();

			// A contact id of -1 is left out so the database assigns one; any other id makes
			// replace overwrite the existing member row.
			if (newMember.getContactId() != -1) {
				values.put("contact_id", newMember.getContactId());
			}
			values.put("is_friend", newMember.isFriend() ? 1 : 0);
			values.put("group_id", newMember.getGroupInfo().getGroupID());
			values.put("uid", newMember.getUid());
			// insert into img table
			int avatarId = getImageAvatarId(newMember.getContactId());
			// An existing image row is reused so repeated syncs do not add a row each time;
			// otherwise a new row gets only the URL, and bytes come later from the avatar
			// download. An empty or default-picture URL creates no row and leaves the id at -1.
			if (avatarId == -1) {
				// insert new avatar
				avatarId = writeImageData(newMember.getContactId(), newMember
						.getAvatar().getServerAvatarURL(), null);
			}
			// The avatar id is also put on the Contact because downloadGroupConactAvatar uses it
			// to find the row to update.
			if (avatarId > 0) {
				newMember.getAvatar().setAvatarId(avatarId);
				values.put("avatar_id", avatarId);
			}

			values.put("first_name", newMember.getFirstName());
			values.put("last_name", newMember.getLastName());

			values.put("organization", newMember.getOrganization());
			values.put("department", newMember.getDepartment());
			values.put("job_title", newMember.getJobTitle());
			values.put("note", newMember.getNote());
			values.put("birthday", newMember.getBirthday());
			values.put("nick_name", newMember.getNickName());

			// The row id returned by replace becomes the contact_id of the group_data rows, cast
			// to int because writeData and deleteData take an int.
			int contactId = (int) mDB.replace("group_contact", null, values);
			flag = writeData(contactId, newMember);

			// Without setTransactionSuccessful, endTransaction rolls back the image insert, the
			// member row and the data rows together.
			if (flag) {
				mDB.setTransactionSuccessful();
			}
			mDB.endTransaction();

		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			mDB.endTransaction();
			flag = false;
		}
		return flag;
	}
	/**
	 * Delete a group with groupID
	 */
	private static boolean deleteGroup(final long groupId) {
		// Removes a group row and every member in it. Member ids are read before the transaction
		// starts; the group delete and all member deletes then commit together, and a failed
		// member delete rolls all of them back. Ids below 1 return false.
		if (groupId < 1) {
			return false;
		}

		ArrayList<Long> lstContactId = new ArrayList<Long>();
		mDB = MyDatabaseHelper.getInstance();
		Cursor cursorContact = mDB.query("group_contact",
				new String[] { "contact_id" }, "group_id=?",
				new String[] { Long.toString(groupId) }, null, null, null);
		if (cursorContact == null) {
			mDB.endTransaction();
			if (cursorContact != null) {
				cursorContact.close();
			}
			return false;
		}
		try {
			// The ids are copied out first because deleteGroupMember deletes from group_contact,
			// the table this cursor reads.
			while (cursorContact.moveToNext()) {
				lstContactId.add(cursorContact.getLong(0));
			}
			mDB.beginTransaction();
			mDB.delete("group_info", "group_id=?",
					new String[] { Long.toString(groupId) });
			int length = lstContactId.size();

			boolean flag;
			for (int i = 0; i < length; i++) {
				// deleteGroupMember returns false only for ids below 1.
				flag = deleteGroupMember(lstContactId.get(i));
				if (!flag) {
					mDB.endTransaction();
					return false;
				}
			}
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
			if (cursorContact != null) {
				cursorContact.close();
			}
		}

		return true;
	}
	
	/**
	 * Deletes a member's rows from group_contact, group_data and group_image by contact_id alone,
	 * so rows with this id go whichever group they belong to. Returns false only for ids below 1;
	 * delete errors are not caught here.
	 */
	private static boolean deleteGroupMember(final long contactId){
		if ( contactId < 1){
			return false;
		}
		
		SQLiteDatabase db = MyDatabaseHelper.getInstance();
		db.delete("group_contact", "contact_id=?", 
				new String[]{Long.toString(contactId)});
		db.delete("group_data", "contact_id=?", 
				new String[]{Long.toString(contactId)});
		db.delete("group_image", "contact_id=?", 
				new String[]{Long.toString(contactId)});
		return true;
	}

	/**
	 * get all activity from server
	 */
	private static boolean getActivityListFromServer(boolean bWithMembers) {
		// Rebuilds the local activity table from the server's activity list, requested with the
		// me_tab_show filter.
		String strURL = GlobalUserInfo.ACTIVITY_SYNC_URL + "?filter=me_tab_show";
		HttpToolkit http = new HttpToolkit(strURL);
		
		int nRet = http.DoGet();
		String strResponse = http.GetResponse();
		if (nRet != HTTP_OK) {
			Log.e(TAG, "getActivityListFromServer http get fail, code: " + nRet + " response: " + strResponse);
			return false;
		}

		// The table is emptied only after a 200 reply, so a failed request keeps the old list; a
		// parse failure after this leaves the table empty or partly filled.
		truncateAllActivity();
		
		try {
			JSONObject jObject = new JSONObject(strResponse);
			JSONArray jArrayActivity = jObject.optJSONArray("data");
			// Each item is stored as its full JSON text; a missing id makes getLong throw, which
			// stops at that item and keeps those already written.
			for (int i = 0; i < jArrayActivity.length(); i++){
				JSONObject jObjectActivity = jArrayActivity.optJSONObject(i);
				long activityId = jObjectActivity.getLong("id");
				String strActivityInfo = jObjectActivity.toString();
				replaceIntoActivityInfo(activityId, strActivityInfo);
			}
		} catch (Exception e) {
			Log.e(TAG, "getActivityListFromServer http get error:" + e.getMessage());
			return false;
		}

		return true;
		
	}

	/**
	 * Get group list from server and add it to arrayGroup; the last update
	 * time is not included
	 * 
	 * @param arrayGroup
	 */
	private static boolean getGroupListFromServer(
			ArrayList<GroupInfo> arrayGroup) {
		// Parses the server's group array into GroupInfo objects appended to arrayGroup. A group
		// missing its id, name, member count, contact count, creation or modification time,
		// creator object or creator id is skipped; a field that throws, such as a missing notice,
		// introduction or master, is caught for that group alone and also skips it. A null array
		// element or an unparsable response returns false, leaving groups already added in the
		// list.
		if (arrayGroup == null) {
			return false;
		}

		String strURL = GlobalUserInfo.GROUP_SYNC_URL;
		HttpToolkit http = new HttpToolkit(strURL);

		int nRet = http.DoGet();
		if (nRet != HTTP_OK) {
			Log.e(TAG, "getGroupListFromServer http get fail, code: " + nRet);
			return false;
		}

		String strResponse = http.GetResponse();
		try {

			JSONArray jGroupArray = new JSONArray(strResponse);
			for (int i = 0; i < jGroupArray.length(); i++) {
				JSONObject jGroupItem = jGroupArray.optJSONObject(i);
				if (jGroupItem == null) {
					Log.e(TAG, "getGroupListFromServer error when get one group from array");
					return false;
				}
				try {
					GroupInfo groupInfo = new GroupInfo();

					// groupId
					String strTemp = jGroupItem.optString("id");
					if ("".equals(strTemp))
					{
						Log.e(TAG, "getGroupListFromServer: get gid from JSON fail");
						continue;
					}
					groupInfo.setGroupID(Long.valueOf(strTemp));

					
					// groupName
					String strTemp1 = jGroupItem.optString("name");
					if ("".equals(strTemp1))
					{
						Log.e(TAG, "getGroupListFromServer: get gname from JSON fail");
						continue;
					}
					groupInfo.setGroupName(strTemp1);

					strTemp = jGroupItem.optString("member_count");
					if ("".equals(strTemp))
					{
						Log.e(TAG, "getGroupListFromServer: get member count from JSON fail");
						continue;
					}
					groupInfo.setMemberNum(Integer.valueOf(strTemp));

					strTemp = jGroupItem.optString("contact_count");
					if ("".equals(strTemp))
					{
						Log.e(TAG, "getGroupListFromServer: get contact number count from JSON fail");
						continue;
					}
					groupInfo.setContactNum(Integer.valueOf(strTemp));

					// getString throws when the key is absent, unlike optString, so a group
					// without notice or introduction is dropped by the inner catch.
					strTemp = jGroupItem.getString("notice");
					groupInfo.setNotice(strTemp);

					strTemp = jGroupItem.getString("introduction");
					groupInfo.setIntroduction(strTemp);

					strTemp = jGroupItem.optString("created_at");
					if ("".equals(strTemp))
					{
						Log.e(TAG, "getGroupListFromServer: get create time from JSON fail");
						continue;
					}
					groupInfo.setCreateTime(Long.valueOf(strTemp));

					strTemp = jGroupItem.optString("modified_at");
					if ("".equals(strTemp))
					{
						Log.e(TAG, "getGroupListFromServer: get modify time from JSON fail");
						continue;
					}
					groupInfo.setModifyTime(Long.valueOf(strTemp));

					JSONObject jCreator = jGroupItem.optJSONObject("creator");
					if (jCreator == null){
						Log.e(TAG, "getGroupListFromServer: get creator from JSON fail");
						continue;
					}
					strTemp = jCreator.optString("id");
					if ("".equals(strTemp))
					{
						Log.e(TAG, "getGroupListFromServer: get creator id from JSON fail");
						continue;
					}
					groupInfo.setCreatorID(Long.valueOf(strTemp));

					strTemp = jCreator.optString("name");
					groupInfo.setCreatorName(strTemp);
					
					// A group without a master object throws here and is dropped by the inner
					// catch.
					JSONObject jMaster = jGroupItem.optJSONObject("master");
					strTemp = jMaster.optString("id");
					groupInfo.setMasterID(Long.valueOf(strTemp));
					strTemp = jMaster.optString("name");
					groupInfo.setMasterName(strTemp);
					
					// Managers are joined as id, a separator character and the trimmed name, with
					// commas between entries; for ids 5 and 9 the result is 5, separator, first
					// name, comma, 9, separator, second name. An empty array gives an empty
					// string.
					JSONArray jManagerArray = jGroupItem.optJSONArray("manager");
					strTemp = "";
					String strFlag = "";
					for (int j = 0; j < jManagerArray.length(); j++){
						JSONObject manager = jManagerArray.getJSONObject(j);
						strTemp += strFlag + manager.optLong("id") + "\u2299" + manager.optString("name").trim();
						strFlag = ",";
					}
					groupInfo.setManagerName(strTemp);
					
					int isHide = jGroupItem.optInt("is_hide");
					// Only the value 1 marks a group hidden; a missing field reads as 0.
					groupInfo.setIsHide(isHide == 1);
					
					int type = jGroupItem.optInt("type");
					groupInfo.setType(type);

					arrayGroup.add(groupInfo);
				} catch (Exception ex) {
					Log.e(TAG, String.valueOf(ex.getMessage()));
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
			return false;
		}

		return true;
	}

	/**
	 * get member of a group and store to arrayMembers
	 * 
	 * @param group
	 * @param arrayMembers
	 * @param delCidList receives the ids of local members no longer on the server
	 * @param flag FLAG_DOWNLOAD_ALL or FLAG_DOWNLOAD_MODIFIED
	 */
	private static boolean getGroupMemberListFromServer(GroupInfo group,
			ArrayList<Contact> arrayMembers, List<Long> delCidList, int flag) {
		// Reads the server's member list for the group and fetches full details in batches of at
		// most MAX_BATCH_GET_CONTACT_NUM ids through batchGetMemberListFromServer, which appends
		// Contacts to arrayMembers. In MODIFIED mode delCidList receives deleted member ids; in
		// ALL mode it is not touched.
		if (group == null || arrayMembers == null) {
			return false;
		}

		if (!GlobalUserInfo.hasLogined()) {
			return false;
		}

		String strURL = GlobalUserInfo.GROUP_SYNC_MEMBER_URL
				+ group.getGroupID() + ".json";
		HttpToolkit http = new HttpToolkit(strURL);

		int nRet = http.DoGet();
		if (nRet != HTTP_OK) {
			Log.e(TAG, "getGroupMemberListFromServer http get fail, code: " + nRet);
			return false;
		}

		String strResponse = http.GetResponse();

		try {

			JSONArray jMemberArray = new JSONArray(strResponse);

			long lMemberID;
			StringBuilder idsBuilder = new StringBuilder();
			String strFlag = "";

			int nCouter = 0;
			
			if( FLAG_DOWNLOAD_MODIFIED == flag){				
					
				List<Long> newCidList = new ArrayList<Long>();
				long lModifyTime;
				
				// Local contact_id to modify_date for this group: members missing from this map
				// are new, and map keys missing from the server list are deleted members.
				HashMap<Long, Long> contactsModifyTime = getContactsModifyTime(group.getGroupID());
				
				for (int i = 0; i < jMemberArray.length(); i++) {
					
					JSONObject jMemItem = jMemberArray.optJSONObject(i);
					if (jMemItem != null) {
						String strTemp = jMemItem.optString("id");
						// A member without an id aborts the whole fetch; contacts from batches
						// already sent stay in arrayMembers.
						if (strTemp.equals("")){
							Log.e(TAG, "getGroupMemberListFromServer: get member id failed");
							return false;
						}
						lMemberID = Long.valueOf(strTemp);
						newCidList.add(lMemberID);
	
						// A member without modified_at gets time 0, so it is fetched only when no
						// local copy exists.
						lModifyTime = 0;
						String strTemp1 = jMemItem.optString("modified_at");
						if (!strTemp1.equals("")) {
							lModifyTime = Long.valueOf(strTemp1);
						}
	
						if (contactsModifyTime.containsKey(lMemberID)) {
							long modifyTimeInDB = contactsModifyTime.get(lMemberID);
							// Example: local modify_date 1000 and server modified_at 1200 mean the
							// member is fetched again; equal values keep the local copy.
							if (modifyTimeInDB < lModifyTime) {
								// member item in DB is out of date, download it
								// again
								idsBuilder.append(strFlag);
								idsBuilder.append(String.valueOf(lMemberID));
								strFlag = ",";
								nCouter ++; 
							}
						} else {
							// not exist in this group, download this member
							idsBuilder.append(strFlag);
							idsBuilder.append(String.valueOf(lMemberID));
							strFlag = ",";
							nCouter ++;
						}
					}
					
					// A batch is sent when 100 ids are queued or at the last array index. Example:
					// 250 new members are sent as 100, 100 and 50 ids, the last batch at index
					// 249. If nothing is queued at the last index, the loop just ends.
					if ((nCouter == MAX_BATCH_GET_CONTACT_NUM)
							|| (i == jMemberArray.length() - 1 )) {
						//divide the id string 
						String ids = idsBuilder.toString();
						if ("".equals(ids)){
							break;
						}
						boolean BatchGetFlag = batchGetMemberListFromServer(
								group.getGroupID(), ids, arrayMembers);
						if (!BatchGetFlag) {
							Log.e(TAG, "getGroupMemberListFromServer error");
							return false;
						}
						// Resets the builder, separator and counter so the next batch starts with
						// no leading comma.
						idsBuilder.setLength(0);
						strFlag = "";
						nCouter = 0;
						continue;
					}
				}// end of for
				
				// Every local member id not seen in the server list is reported for deletion;
				// newCidList is a list, so each lookup scans it.
				Set<Long> set = contactsModifyTime.keySet();
				Iterator<Long> iterator = set.iterator();
				while(iterator.hasNext()){
					long cid = iterator.next();
					if (!newCidList.contains(cid)){
						//注意！ 过程中 遍历while容易出错 请倍加小心！！！
						delCidList.add(cid);
					}
				}
				
			} else if (FLAG_DOWNLOAD_ALL == flag){
				// ALL mode queues every listed id without looking at local modify dates and
				// reports no deletions.
				for (int i = 0; i < jMemberArray.length(); i++) {
					
					JSONObject jMemItem = jMemberArray.optJSONObject(i);
					if (jMemItem != null) {
						String strTemp = jMemItem.optString("id");
						if (strTemp.equals("")){
							Log.e(TAG, "getGroupMemberListFromServer: get member id failed");
							return false;
						}
						lMemberID = Long.valueOf(strTemp);
						
						idsBuilder.append(strFlag);
						idsBuilder.append(String.valueOf(lMemberID));
						strFlag = ",";
						nCouter ++;
					}
					
					if ((nCouter == MAX_BATCH_GET_CONTACT_NUM) 
							|| (i == jMemberArray.length() - 1)) {
						String ids = idsBuilder.toString();
						if ("".equals(ids)){
							break;
						}
						boolean BatchGetFlag = batchGetMemberListFromServer(
								group.getGroupID(), ids, arrayMembers);
						if (!BatchGetFlag) {
							Log.e(TAG, "getGroupMemberListFromServer error");
							return false;
						}
						idsBuilder.setLength(0);
						strFlag = "";
						nCouter = 0;
						continue;
					}
				}// end of for
			} else{
				Log.e(TAG, "getGroupListFromServer illegal flag");
				return false;
				
			}//end of if else

		} catch (Exception ex) {
			Log.e(TAG, "getGroupMemberListFromServer: " + ex.getMessage());
			Log.e(TAG, "response:" + strResponse);
			return false;
		}

		return true;
	}

	/**
	 * fetch a batch of group members from server
	 * 
	 * @param groupId
	 *            ：group Id
	 * @param ids
	 *            : comma separated member ids
	 * @param arrayMembers
	 */
	private static boolean batchGetMemberListFromServer(long groupId,
			String ids, ArrayList<Contact> arrayMembers) {
		// Posts the comma-separated ids as a JSON object under the key ids and turns each returned
		// object into a Contact through JsonContactUtil, attaching the group id. One item that
		// cannot be converted fails the whole batch, though contacts already appended remain in
		// arrayMembers.
		try {

			String strURL = GlobalUserInfo.GROUP_SYNC_BATCH_CONTACTS_INFO_URL
					+ groupId + ".json";
			HttpToolkit http = new HttpToolkit(strURL);
			JSONObject jIds = new JSONObject();
			jIds.put("ids", ids);
			int nRet = http.DoPost(jIds);

			if (nRet != HTTP_OK) {
				Log.e(TAG, "batchGetMemberListFromServer http post fail, code: " + nRet
								+ " ids=" + ids
								+ " response=" + http.GetResponse());
				return false;
			}

			String strResponse = http.GetResponse();
			JSONArray jContactArray = new JSONArray(strResponse);

			for (int i = 0; i < jContactArray.length(); i++) {
				JSONObject jContactItem = jContactArray.optJSONObject(i);
				if (jContactItem != null) {
					Contact contact = new Contact();
					// The server id is set as the contact id before conversion;
					// replaceIntoGroupMember writes it as contact_id, which is the key later
					// matched against server ids in MODIFIED mode.
					contact.setContactId(jContactItem.optLong("id"));
					JsonContactUtil jsonUtil = new JsonContactUtil();
					if (!jsonUtil.GetContactFromSyncItem(jContactItem, contact)) {
						Log.e(TAG,
								"batchGetMemberListFromServer: error in GetContactFromSyncItem");
						return false;
					}

					GroupInfo groupInfo = new GroupInfo();
					groupInfo.setGroupID(groupId);
					contact.setGroupInfo(groupInfo);

					arrayMembers.add(contact); // 仅提取必要信息后面调用写头像图片
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
			return false;
		}

		return true;
	}

	/**
	 * It is used by GroupContactManager
	 * 
	 * @param currentCursor
	 */
	private static GroupInfo writeGroupInfo(Cursor currentCursor) {
		// Reads one group row by column position, so the caller's SELECT must use the column order
		// of the two group_info queries. Returns null only for a null cursor.
		GroupInfo gInfo = new GroupInfo();
		if (gInfo == null || currentCursor == null) {
			return null;
		}
		// After the twelve reads below i is 12, so image is read at index 12 and is_hide at index
		// 14.
		int i = 0;
		gInfo.setGroupID(currentCursor.getLong(i++));
		gInfo.setGroupName(currentCursor.getString(i++));
		gInfo.setContactNum(currentCursor.getInt(i++));
		gInfo.setMemberNum(currentCursor.getInt(i++));
		gInfo.setNotice(currentCursor.getString(i++));
		gInfo.setIntroduction(currentCursor.getString(i++));
		gInfo.setCreateTime(currentCursor.getLong(i++));
		gInfo.setModifyTime(currentCursor.getLong(i++));
		gInfo.setLastUpdateTime(currentCursor.getLong(i++));
		gInfo.setCreatorID(currentCursor.getLong(i++));
		gInfo.setCreatorName(currentCursor.getString(i++));
		gInfo.setManagerName(currentCursor.getString(i++));
		// is_hide comes after image and delete_state in the caller's SELECT
		gInfo.setIsHide(currentCursor.getInt(i + 2) == 1);
		
		byte[] groupPhoto = null;
		// A failure to read the image column as a blob is logged, and the group is still returned
		// without an image.
		try{
			groupPhoto = currentCursor.getBlob(i++);
			gInfo.setImage(groupPhoto);
		} catch (Exception ex) {
			Log.e(TAG, "failure to get blob");
		}

		return gInfo;
	}

	/**
	 * It is used by GroupContactManager
	 * 
	 * @param phoneCid
	 * @param contact
	 * @throws Exception
	 */
	private static boolean writeData(int phoneCid, Contact contact)
			throws Exception {
		// Replaces all group_data rows of one member: old rows are deleted, then one row is
		// inserted per phone (property 1), email (2), website (3), relation (4), address (5) and
		// IM entry (7). Returns false for ids below 1, when a value list and its label list differ
		// in length, or for an unknown IM protocol; replaceIntoGroupMember then leaves its
		// transaction unmarked, discarding rows already inserted.
		if (phoneCid < 1) {
			return false;
		}
		try {
			// Deleting first keeps a member that is synced again from collecting duplicate rows.
			boolean flag = deleteData(phoneCid);
			if (!flag) {
				return false;
			}

			mDB = MyDatabaseHelper.getInstance();
			List<String> phoneList = contact.getPhoneList();
			List<String> phoneLabelList = contact.getPhoneLabelList();
			ContentValues data;
			if (phoneList.size() == phoneLabelList.size()) {
				for (int i = 0; i < phoneList.size(); i++) {

					// property 1: phone
					data = getDataContactValues(phoneCid,
							phoneLabelList.get(i), phoneList.get(i),
							1, 0);

					mDB.insert(DATA_TABLE_NAME, null, data);
				}
			} else {
				Log.e(TAG, "phoneList's size not equals phoneLabelList's size.");
				return false;
			}

			List<String> emailList = contact.getEmailList();
			List<String> emailLabelList = contact.getEmailLabelList();

			if (emailList.size() == emailLabelList.size()) {
				for (int i = 0; i < emailList.size(); i++) {
					// property 2: email
					data = getDataContactValues(phoneCid,
							emailLabelList.get(i), emailList.get(i),
							2, 0);
					mDB.insert(DATA_TABLE_NAME, null, data);
				}
			} else {
				Log.e(TAG, "emailList's size not equals emailLabelList's size.");
				return false;
			}

			List<String> websiteList = contact.getWebsiteList();
			List<String> websiteLabelList = contact.getWebsiteLabelList();
			if (websiteList.size() == websiteLabelList.size()) {
				for (int i = 0; i < websiteList.size(); i++) {
					// property 3: website
					data = getDataContactValues(phoneCid,
							websiteLabelList.get(i), websiteList.get(i),
							3, 0);
					mDB.insert(DATA_TABLE_NAME, null, data);
				}
			} else {
				Log.e(TAG,
						"websiteList's size not equals websiteLabelList's size.");
				return false;
			}

			List<String> relationList = contact.getRelationList();
			List<String> relationLabelList = contact.getRelationLabelList();
			if (relationList.size() == relationLabelList.size()) {
				for (int i = 0; i < relationList.size(); i++) {
					// property 4: relation
					data = getDataContactValues(phoneCid,
							relationLabelList.get(i), relationList.get(i),
							4, 0);
					mDB.insert(DATA_TABLE_NAME, null, data);
				}
			} else {
				Log.e(TAG,
						"relationList's size not equals relationLabelList's size.");
				return false;
			}

			List<Address> addressList = contact.getAddressList();
			for (int i = 0; i < addressList.size(); i++) {
				// An address is stored as the single string from Contact.address2String and
				// rebuilt with Contact.addressFromString when read back.
				String value = Contact.address2String(addressList.get(i));
				// property 5: address
				data = getDataContactValues(phoneCid, addressList.get(i)
						.getLabel(), value, 5, 0);
				mDB.insert(DATA_TABLE_NAME, null, data);
			}

			List<String> imList = contact.getImList();
			List<String> imProtocolList = contact.getImProtocolList();
			List<String> imLabelList = contact.getImLabelList();
			// A size mismatch among the three IM lists is only logged here, unlike the other
			// lists, where a mismatch returns false.
			if (imList.size() != imProtocolList.size()
					|| imList.size() != imLabelList.size()) {
				Log.e(TAG, "imList's size(" + imList.size()
						+ ") unsuitably matched imProtocolList's size("
						+ imProtocolList.size() + ") or imLabelList's size("
						+ imLabelList.size() + ").");
			}
			for (int i = 0; i < imList.size(); i++) {
				String protocol = imProtocolList.get(i).trim();
				int target = -2; // -2 means protocol type is wrong
				// Scans every key of Data.IM_PROTOCOL_LABEL for a label equal to the protocol,
				// ignoring case; the matching key becomes the identifier column. With no match,
				// target stays -2.
				for (Object key : Data.IM_PROTOCOL_LABEL.keySet()) {
					if (Data.IM_PROTOCOL_LABEL.get(key).equalsIgnoreCase(
							protocol)) {
						target = Integer.valueOf(key.toString());
					}
				}
				// An identifier outside -1 to 7, including the -2 no-match value, fails the whole
				// member write.
				if (target < -1 || target > 7) {
					Log.e(TAG, "illegal im protocol label(" + protocol + ")");
					return false;
				}
				// property 7: im
				data = getDataContactValues(phoneCid, imLabelList.get(i),
						imList.get(i), 7, target);
				mDB.insert(DATA_TABLE_NAME, null, data);
			}

			return true;

		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds one group_data row; identifier is 0 except in IM rows, where it holds the protocol
	 * key.
	 */
	private static ContentValues getDataContactValues(int contactId, 
			String label, String value, int property, int identifier) {
		ContentValues data = new ContentValues();
		data.put("contact_id", contactId);
		data.put("label", label);
		data.put("value", value);
		data.put("property", property);
		data.put("identifier", identifier);
		
		return data;
	}
	
	/**
	 * It is used by GroupContactManager
	 * 
	 * @throws Exception
	 */
	private static int writeImageData(long contactId, String url, byte[] image)
			throws Exception {
		// Inserts a group_image row for the contact and returns its row id, used as the avatar id.
		// Returns -1 when the URL is null or empty, and also when it is a default-picture URL and
		// no image is given, since that URL is dropped and nothing remains to insert.
		if (contactId < 1 || url == null || "".equals(url)) {
			return -1;
		}
		try {
			mDB = MyDatabaseHelper.getInstance();
			ContentValues values = new ContentValues();

			if ((url != null) && (url.length() > 0) && !url.contains(CONTACT_DEFFULT_AVATAR_KEY_WORDS)) {
				values.put("url", url);
			}
			if (image != null) {
				values.put("image", image);
			}

			int rowid;
			if (values.size() == 0) {
				rowid = -1;
			} else {
				values.put("contact_id", contactId);
				rowid = (int) mDB.insert("group_image", null, values);
				values.clear();
			}

			return rowid;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * update the avatar's url and image
	 * @param avatarId
	 * @param url
	 * @param image
	 */
	private static boolean updateImageData(long avatarId, String url, byte[] image){
		// Overwrites the URL and image of the group_image row with this avatar_id; returns false
		// for ids below 1, nothing to write, no matching row or a database error.
		if (avatarId < 1) {
			return false;
		}
		try {
			mDB = MyDatabaseHelper.getInstance();
			ContentValues values = new ContentValues();
			
			if ((url != null) && (url.length() > 0)) {
				values.put("url", url);
			}
			
			if (image != null) {
				values.put("image", image);
			}
			
			if (values.size() == 0) {
				return false;
			} else{
				// update returns the number of rows affected
				int id = mDB.update("group_image", values, "avatar_id = ?", new String[]{String.valueOf(avatarId)});
				if (id < 1) {
					return false;
				}
				values.clear();
			}
	
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
			return false;
		}
		
		return true;
			
	}
		
	/**
	 * get the group contact's avatar id 
	 * @param contactId
	 * @throws Exception
	 */
	private static int getImageAvatarId(long contactId) throws Exception {
		// Returns the avatar_id of the first group_image row for the contact, or -1 when there is
		// none or the id is below 1. Query errors are logged and rethrown so
		// replaceIntoGroupMember abandons its transaction.
		if (contactId < 1) {
			return -1;
		}
		
		Cursor cursor = null;
		
		try {
			int avatarId;
			String sql = "select avatar_id from group_image where contact_id = ?;";
			mDB = MyDatabaseHelper.getInstance();
			
			cursor = mDB.rawQuery(sql, new String[]{String.valueOf(contactId)});
			
			avatarId = -1;
			if(cursor.moveToNext()){
				avatarId = cursor.getInt(cursor.getColumnIndex("avatar_id"));
			}
			
			cursor.close();
			
			return avatarId;
	
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			cursor.close();
			throw e;
		}
		
	}
	
	
	/**
     * delete the rows with the given url in group_image
     * @param contactId
     * @param url
     */
	private static boolean deleteImageData(long contactId, String url) {
		// Deletes every group_image row with this URL, whichever contact it belongs to; contactId
		// is only checked to be at least 1.
		if (contactId < 1 || url == null || "".equals(url)) {
			return false;
		}

		SQLiteDatabase db = MyDatabaseHelper.getInstance();
		db.delete("group_image", "url=?", new String[] { url });
		return true;
	}

	private static boolean deleteData(int phoneCid)
			throws Exception {
		// Returns true after deleting the member's group_data rows and false for ids below 1
		// without touching the database; delete errors propagate to the caller.
		boolean flag = false;
		if (phoneCid >= 1) {
			try {
				mDB = MyDatabaseHelper.getInstance();
				mDB.delete(DATA_TABLE_NAME, "contact_id=?",
						new String[] { Integer.toString(phoneCid) });
				flag = true;
			} catch (Exception e) {
				throw e;
			}

		}
		return flag;
	}

	private static HashMap<Long, Long> getContactsModifyTime(long gid) {
		// Maps each contact_id in the group to its modify_date. Returns null for ids below 1, and
		// an empty or partly filled map when the query fails, since errors are only logged.
		if (gid < 1) {
			return null;
		}

		HashMap<Long, Long> contactMap = new HashMap<Long, Long>();
		String sqlClause = "SELECT contact_id, modify_date FROM group_contact "
				+ "WHERE group_id = ?";
		Cursor cursor = null;
		try {
			SQLiteDatabase db = MyDatabaseHelper.getInstance();
			cursor = db.rawQuery(sqlClause, new String[] { String
					.valueOf(gid) });
			while (cursor.moveToNext()) {
				long contactId = cursor.getLong(cursor
						.getColumnIndex("contact_id"));
				long modifyTime = cursor.getLong(cursor
						.getColumnIndex("modify_date"));
				contactMap.put(contactId, modifyTime);
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return contactMap;
	}

	/**
	 * get basic information of a group member
	 * 
	 * @param gid
	 * @param contactId
	 * @return contact base
	 */
	private static Contact getGroupMemberBase(long gid, long contactId) {
		// Reads one member's single-valued fields, joining group_image on avatar_id for the
		// avatar. Ids below 1 return null; no matching row or a query error returns a Contact with
		// nothing set.
		if (gid < 1 || contactId < 1) {
			return null;
		}

		Contact contact = new Contact();
		String sqlClause = "SELECT group_id, uid,  first_name, middle_name, "
				+ "last_name, organization,  department, note, birthday, job_title, nick_name,"
				+ " b.avatar_id, b.url, b.image "
				+ "FROM group_contact as a " 
				+ "LEFT JOIN group_image as b "
				+ "ON a.avatar_id = b.avatar_id "
				+ "WHERE group_id = ? AND a.contact_id = ?";
		Cursor cursor = null;

		try {
			// Friend uids are gathered so the member can be flagged as a friend when its uid
			// appears among them.
			List<Contact> friendList = MoMoContactsManager.getInstance().getAllContactFriendsList();
			ArrayList<Long> friendIdList = new ArrayList<Long>();
			for (Contact c : friendList){
				friendIdList.add(c.getUid());
			}
			
			
			SQLiteDatabase db = MyDatabaseHelper.getInstance();
			cursor = db.rawQuery(sqlClause, new String[] {
					String.valueOf(gid), String.valueOf(contactId) });
			if (cursor.moveToNext()) {
				contact.setContactId(contactId);
				GroupInfo groupInfo = new GroupInfo();
				groupInfo.setGroupID(cursor.getLong(cursor
						.getColumnIndex("group_id")));
				contact.setGroupInfo(groupInfo);
				contact.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
				if (contact.getUid() > 0 && friendIdList.contains(contact.getUid())){
					contact.setFriend(true);
				}
				
				String avatarUrl;
				int avatarId = cursor.getInt(cursor.getColumnIndex("avatar_id"));
				byte[] avatarImage = cursor.getBlob(cursor
						.getColumnIndex("image"));
				// A member with no image row gets avatar_id 0 from the left join, and no Avatar is
				// attached.
				if (avatarId > 0) {
					avatarUrl = cursor.getString(cursor.getColumnIndex("url"));
					Avatar avatar = new Avatar(contactId, avatarUrl,
							avatarImage, null);
					avatar.setAvatarId(avatarId);
					contact.setAvatar(avatar);
				}

				String name = cursor.getString(cursor
						.getColumnIndex("first_name"));
				String middle = cursor.getString(cursor
						.getColumnIndex("middle_name"));
				if (name == null) {
					name = "";
				}
				// Example: last name A, middle name B and first name C give first name BC and
				// display name ABC; null parts count as empty.
				if (middle != null) {
					name = middle + name;
				}
				contact.setFirstName(name);

				String lastName = cursor
						.getString(cursor.getColumnIndex("last_name"));
				contact.setLastName(lastName);
				name = Utils.setStringToBlankIfNull(lastName) + name;
				contact.setFormatName(name);

				name = cursor.getString(cursor.getColumnIndex("organization"));
				contact.setOrganization(name);

				name = cursor.getString(cursor.getColumnIndex("department"));
				contact.setDepartment(name);

				name = cursor.getString(cursor.getColumnIndex("job_title"));
				contact.setJobTitle(name);

				name = cursor.getString(cursor.getColumnIndex("note"));
				contact.setNote(name);

				name = cursor.getString(cursor.getColumnIndex("birthday"));
				contact.setBirthday(name);

				name = cursor.getString(cursor.getColumnIndex("nick_name"));
				contact.setNickName(name);
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return contact;
	}

	/**
	 * private method!! method used for getting a single member's data and store
	 * to contact
	 * 
	 * @return true on success
	 */
	private static boolean getGroupContactDatas(long contactId,
			Contact contact) {
		// Appends each group_data row of the member to the matching lists on the contact; a value
		// and its label are added for the same row, which keeps the lists aligned. Returns true
		// once all rows are read, false for ids below 1, a null cursor or an error.
		if (contactId < 1){
			return false;
		}	
		
		int identifier;
		int property;
		String label;
		String value;
		String sqlClause = "SELECT property, identifier, label, value "
				+ "FROM group_data WHERE contact_id=? ORDER BY property";
		Cursor cursor = null;
		try {
			SQLiteDatabase db = MyDatabaseHelper.getInstance();
			cursor = db.rawQuery(sqlClause,
					new String[] { String.valueOf(contactId) });
			if (cursor == null) {
				return false;
			}
			while (cursor.moveToNext()) {
				identifier = cursor.getInt(cursor
						.getColumnIndex(COLUMN_IDENTIFIER));
				property = cursor.getInt(cursor.getColumnIndex(COLUMN_PROPERTY));
				label = cursor.getString(cursor.getColumnIndex(COLUMN_LABEL));
				value = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));

				// Rows come back ordered by property, so entries of one kind arrive together;
				// property values with no case are ignored.
				switch (property) {
				case 1: // phone
					List<String> phoneList = contact.getPhoneList();
					phoneList.add(value);

					List<String> phoneLabelList = contact.getPhoneLabelList();
					phoneLabelList.add(label);
					break;
				case 2: // email
					List<String> emailList = contact.getEmailList();
					emailList.add(value);

					List<String> emailLabelList = contact.getEmailLabelList();
					emailLabelList.add(label);
					break;
				case 7: // im
					List<String> imList = contact.getImList();
					imList.add(value);

					List<String> imLabelList = contact.getImLabelList();
					imLabelList.add(label);
					String protocal = "";
					// The stored identifier is turned back into a protocol label; an unknown
					// identifier adds an empty protocol so the protocol list stays aligned with
					// the IM values.
					if (Data.IM_PROTOCOL_LABEL.containsKey(identifier)) {
						protocal = Data.IM_PROTOCOL_LABEL.get(identifier);
					}
					List<String> protocalList = contact.getImProtocolList();
					protocalList.add(protocal);
					break;
				case 3: // website
					List<String> websiteList = contact.getWebsiteList();
					websiteList.add(value);

					List<String> websiteLabelList = contact
							.getWebsiteLabelList();
					websiteLabelList.add(label);
					break;
				case 4: // relation
					List<String> relationList = contact.getRelationList();
					relationList.add(value);

					List<String> relationLabelList = contact
							.getRelationLabelList();
					relationLabelList.add(label);
					break;
				case 5: // address
					List<Address> addressList = contact.getAddressList();
					Address address = new Address();
					Contact.addressFromString(value, address);
					address.setLabel(label);
					addressList.add(address);
					break;
				// Property 6 rows fill the event lists, although writeData in this class writes no
				// such rows.
				case 6: // event
					List<String> eventList = contact.getEventList();
					eventList.add(value);

					List<String> eventLabelList = contact.getEventLabelList();
					eventLabelList.add(label);
					break;
				}
			}
			return true;

		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return false;
	}
}
