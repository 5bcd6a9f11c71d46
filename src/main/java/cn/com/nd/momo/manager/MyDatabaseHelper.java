package cn.com.nd.momo.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.sync.manager.SQLCreator;
import cn.com.nd.momo.util.Utils;

/**
 * The app's own database: contacts, their data rows and avatars, categories, sync history, groups
 * and activities, the card and robot caches. Its tables are the DDL strings of SQLCreator and of
 * CardManager and RobotManager. One open database is shared by all managers; it is opened again
 * when the application context changes.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "MyDatabaseHelper";
	private static final String DB_NAME = "contacts.db";
	private static final int DB_VERSION = 1;

	/** Tables before the indexes that name them. */
	private static final String[] DDL = { SQLCreator.CONTACT, SQLCreator.CONTACT_PHONE_CID_IDX,
			SQLCreator.CONTACT_UID_IDX, SQLCreator.CONTACT_AVATAR_IDX, SQLCreator.IMAGE, SQLCreator.DATA,
			SQLCreator.DATA_CONTACT_ID_IDX, SQLCreator.DATA_PROPERTY_IDX, SQLCreator.DATA_CONTACT_ID_PROPERTY_IDX,
			SQLCreator.CATEGORY, SQLCreator.CATEGORY_MEMBER, SQLCreator.PROFILE, SQLCreator.PROFILE_KEY_IDX,
			SQLCreator.SYNC_HISTORY, SQLCreator.GROUP_CONTACT, SQLCreator.GROUP_CONTACT_AVATAR_IDX,
			SQLCreator.GROUP_CONTACT_GROUP_ID_IDX, SQLCreator.GROUP_CONTACT_CREATE_STATE_IDX,
			SQLCreator.GROUP_CONTACT_UPDATE_STATE_IDX, SQLCreator.GROUP_CONTACT_DELETE_STATE_IDX,
			SQLCreator.GROUP_CONTACT_NAME_PHONETIC_KEY_IDX, SQLCreator.GROUP_CONTACT_NAME_ABBR_KEY_IDX,
			SQLCreator.GROUP_CONTACT_DELETE_STATE_NAME_PHONETIC_IDX, SQLCreator.GROUP_CONTACT_NAME_PHONETIC_IDX,
			SQLCreator.GROUP_IMAGE, SQLCreator.GROUP_DATA, SQLCreator.GROUP_DATA_PROPERTY_IDX,
			SQLCreator.GROUP_DATA_CONTACT_ID_IDX, SQLCreator.GROUP_INFO, SQLCreator.ACTIVITY,
			SQLCreator.ACTIVITY_MEMBER, SQLCreator.ACTIVITY_MEMBER_CREATE_ACTIVITY_ID_IDX,
			SQLCreator.ACTIVITY_MEMBER_CREATE_USER_ID_IDX, SQLCreator.CALL_HISTORY, CardManager.CREATE_TABLE,
			RobotManager.CREATE_TABLE };

	private static SQLiteDatabase sDatabase;
	private static Context sContext;

	private MyDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/** The shared writable database, opened on first use with the application context. */
	public static synchronized SQLiteDatabase getInstance() {
		Context context = Utils.getContext();
		if (sDatabase == null || !sDatabase.isOpen() || sContext != context) {
			sContext = context;
			sDatabase = new MyDatabaseHelper(context).getWritableDatabase();
		}
		return sDatabase;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : DDL) {
			db.execSQL(sql);
		}
		Log.d(TAG, "created " + DDL.length + " tables and indexes");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one version exists so far.
	}
}
