/*
 * Stores the chat client's local data in one SQLite database: chat history, a cache of known
 * users, imported SMS rows and per-user system messages. Callers run initInstance once with a
 * context, then use instance(), which reopens the helper's writable handle when needed. Nearly
 * every chat and system-message method first calls tryToGetUid and does nothing, or returns an
 * empty result, when no logged-in user id is available. Rows are always scoped to
 * GlobalUserInfo.getUID(). Read paths turn cursors into ChatLocal, User, MoSms or SysMessageInfo
 * objects, and every returned cursor is closed.
 */
package cn.com.nd.momo.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.nd.momo.api.parsers.json.ChatContentParser;
import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.buss.MoSmsCache;
import cn.com.nd.momo.im.buss.SysMessageInfo;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.activity.GlobalUserInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as a process-wide singleton held in static fields, and every data method goes through the
 * single mDB handle.
 */
public class RabbitDB extends SQLiteOpenHelper {
    final private static String TAG="RabbitDB";
    /**
     * Holds the application context so instance() can rebuild the helper; it is set only by
     * initInstance.
     */
    private static Context mContext = null;
    private static RabbitDB _mInstance = null;
    /**
     * Stays null until openDB succeeds, and openDB uses it to tell whether the handle is already
     * open.
     */
    private SQLiteDatabase mDB = null;
    /**
     * A stored version below 20 is dropped and rebuilt by onUpgrade, so raising this number
     * affects which branch existing installs take.
     */
    private static final int DATABASE_VERSION = 21;

    public RabbitDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first call does any work: it keeps the application context, opens the database and
     * tries to load the user id. Later calls ignore their argument and return the same helper.
     */
    public static RabbitDB initInstance(Context context) {
        if (_mInstance == null) {
            mContext = context.getApplicationContext();
            _mInstance = new RabbitDB(context.getApplicationContext());
            _mInstance.openDB();
            tryToGetUid();
        }
        return _mInstance;
    }
    
    /**
     * Builds the helper from mContext when none exists, so initInstance must have run first.
     * Otherwise the helper gets a null context. openDB returns at once when the handle is already
     * open.
     */
    public synchronized static RabbitDB instance() {
        if (_mInstance == null) {
            _mInstance = new RabbitDB(mContext);
        }
        _mInstance.openDB();
        return _mInstance;
    }

    /**
     * Opens at most once per helper; a failure is logged and thrown, leaving mDB null so a later
     * call tries again.
     */
    private void openDB(){
    	if (mDB != null) return;
    	try {
    		mDB = super.getWritableDatabase();
    		Log.i(TAG, "openDB" + mDB.toString());
    	} catch(Exception e) {
			Log.e(TAG, "openDB " + e.toString());
			throw new IllegalStateException("openDB failed", e);
		}
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	createDB(db);
    }

    /**
     * The system-message table came after version 21, so it is made on every open when missing.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A read-only handle cannot run DDL, so the table is created only on writable opens.
        if (!db.isReadOnly()) db.execSQL(CREATE_TABLES_SYS_MSG);
    }

    private final static String T_SYS_MSG = "rabbit_sys_msg";
    /**
     * cursorToSysMsg reads columns by position in exactly this order (id 0, state 6, is_new 15),
     * so adding or moving an entry here requires changing that method too.
     */
    private final static String[] C_SYS_MSG = {"id", "user_id", "type", "extend_type", "extend",
            "server_text", "state", "create_time", "process_time", "src_uid", "src_name",
            "src_avatar", "opt", "need_handle", "handled", "is_new"};
    /**
     * The composite key (id, user_id) lets two users hold the same message id, and addSysMsg's
     * replace-on-conflict relies on this key.
     */
    private final static String CREATE_TABLES_SYS_MSG = "CREATE TABLE IF NOT EXISTS " + T_SYS_MSG
            + " (id INTEGER NOT NULL, user_id INTEGER NOT NULL, type INTEGER, extend_type INTEGER,"
            + " extend TEXT, server_text TEXT, state INTEGER, create_time INTEGER, process_time INTEGER,"
            + " src_uid INTEGER, src_name TEXT, src_avatar TEXT, opt TEXT, need_handle INTEGER,"
            + " handled INTEGER, is_new INTEGER, PRIMARY KEY (id, user_id));";
    
    private final static String DATABASE_NAME = "RabbitDroid.db";
    
    private final static String T_USER = "rabbit_user";
    final private static String C_USER_ID = "id";
    final private static String C_USER_NAME = "name";
    final private static String C_USER_AVATAR = "avatar";

    private final static String T_TALK = "rabbit_talk_history";
    final private static String C_CHAT_ROWID = "row_id";
    final private static String C_CHAT_ID = "id";
    final private static String C_CHAT_UID = "user_id";
    final private static String C_CHAT_OID = "other_id";
    final private static String C_CHAT_CONTENT = "content";
    final private static String C_CHAT_TIMESTAMP = "timestamp";
    final private static String C_CHAT_STATE = "state";
    final private static String C_CHAT_CLIENTID = "client_id";
    private final static String T_MOMO_SMS = "momo_sms";
    final private static String C_MOMO_SMS_THREAD_ID = "thread_id";
    final private static String C_MOMO_SMS_UID = "uid";
    final private static String C_MOMO_SMS_MSG_ID = "message_id";
    final private static String C_MOMO_SMS_CONTENT = "content";
    final private static String C_MOMO_SMS_PHONE_NUMBER = "phone_number";
    final private static String C_MOMO_SMS_TIMESTAMP = "time_stamp";
    final private static String C_MOMO_SMS_IS_PARSED = "is_parsed";
    
    private final static String CREATE_TABLES_USER =
        "CREATE TABLE " + T_USER +
		"("+
		    C_USER_ID+" INT(64) NOT NULL PRIMARY KEY,"+		
		    C_USER_NAME + " VARCHAR(30),"+
		    C_USER_AVATAR + " VARCHAR(200)"+
		");";
    
    /**
     * Rows are keyed both by an autoincrement row_id, which sets insertion order, and by the
     * unique message id that addTalk uses to decide between insert and update.
     */
    private final static String CREATE_TABLES_TALK =
    		"CREATE TABLE "+T_TALK+
    		"("+
		    C_CHAT_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    		C_CHAT_ID + " VARCHAR(36) NOT NULL UNIQUE,"+
    		C_CHAT_UID +" INT(64) NOT NULL,"+
    		C_CHAT_OID +" INT(64) NOT NULL,"+
    		C_CHAT_CONTENT+" VARCHAR(1024),"+
    		C_CHAT_CLIENTID+" INTEGER,"+
    		C_CHAT_TIMESTAMP+" INTEGER DEFAULT (0),"+
    		C_CHAT_STATE+" INTEGER"+
    		");";

    /**
     * thread_id is the primary key, so the table holds at most one row per thread.
     */
    private static final String CREATE_TABLES_MOMO_SMS =
            "CREATE TABLE " + T_MOMO_SMS + " ( " + C_MOMO_SMS_THREAD_ID + " INTEGER NOT NULL PRIMARY KEY, " +
                    C_MOMO_SMS_UID + " INTEGER, " +
                    C_MOMO_SMS_MSG_ID + " INTEGER, " +
                    C_MOMO_SMS_CONTENT + " TEXT, " +
                    C_MOMO_SMS_PHONE_NUMBER + " TEXT, " +
                    C_MOMO_SMS_TIMESTAMP + " INTEGER, " +
                    C_MOMO_SMS_IS_PARSED + " INTEGER );";

    private static final String CREATE_INDEX_MOMO_SMS =
            "CREATE INDEX " + T_MOMO_SMS + "_index ON " + T_MOMO_SMS + " (" + C_MOMO_SMS_THREAD_ID + ");";

    private final static String CREATE_INDEX_TALK_HISTORY = "CREATE INDEX [history_index] ON [" + T_TALK + "] ([" + C_CHAT_UID + "], ["
            + C_CHAT_OID + "]);";

    private final static String CREATE_INDEX_TALK_MSGID = "CREATE UNIQUE INDEX [conv_index] ON [" + T_TALK + "] ([" + C_CHAT_ID + "]);";

    /**
     * Creates the tables before the indexes that refer to them. A SQLException is logged and
     * swallowed, so a failure leaves every statement after it unrun.
     */
    private void createDB(SQLiteDatabase db){
    	try{
        	Log.i(TAG, "createDB");
        	db.execSQL(CREATE_TABLES_USER);
        	db.execSQL(CREATE_TABLES_TALK);
            db.execSQL(CREATE_TABLES_MOMO_SMS);
        	db.execSQL(CREATE_INDEX_TALK_HISTORY);
        	db.execSQL(CREATE_INDEX_TALK_MSGID);
            db.execSQL(CREATE_INDEX_MOMO_SMS);
        }catch(SQLException ex){
        	Log.e(TAG,"createDB:" + ex.getMessage());
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // A stored version of 20 or above only gets the SMS table added when it was exactly 20. A
        // downgrade, or any version below 20, drops the data and recreates the schema.
        if(newVersion >= oldVersion && oldVersion >= 20){
            // from version 20 on, upgrade in place instead of dropping the tables
            if (oldVersion == 20) {
                db.execSQL(CREATE_TABLES_MOMO_SMS);
                db.execSQL(CREATE_INDEX_MOMO_SMS);
            }
        } else {
            dropDB(db);
            onCreate(db);
        }
    }

    /**
     * Drops only the three tables that createDB makes. The system-message table survives, and
     * onOpen recreates it if it is missing.
     */
    private void dropDB(SQLiteDatabase db){
    	Log.i(TAG, "dropDB");
        db.execSQL("drop table if exists "+T_TALK+";");
        db.execSQL("drop table if exists "+T_USER+";");
        db.execSQL("drop table if exists "+T_MOMO_SMS+";");
    }
    
    /**
     * Returns true when the user id is still missing after one login check. That makes "if
     * (tryToGetUid()) return" mean "give up without a user".
     */
    private static boolean tryToGetUid() {
        if (nullUid()) {
            GlobalUserInfo.checkLoginStatus(mContext);
        }
        return nullUid();
    }
    /**
     * Treats both null and "" as no user.
     */
    private static boolean nullUid() {
    	String uid = GlobalUserInfo.getUID();
    	return (null == uid || 0 == uid.length());
    }

	/**
	 * Stores a chat, or updates the row that has its message id, and returns the same object,
	 * possibly with its state changed. Audio frames are returned without being stored, and so is
	 * every chat when there is no user.
	 */
	public ChatLocal addTalk(ChatLocal chat){
	    if(null != chat && chat.getContent() instanceof ChatContent.AudioFrame){
	        return chat;
	    }
		if(tryToGetUid()) return chat;
		
		// Caches every receiver and the sender first, so cursorToList can later rebuild names and
		// avatars from the user table.
		for(User u:chat.getReceiver().getList()){
			addUser(u);
		}
		addUser(chat.getSender());

		ContentValues values = new ContentValues();
		values.put(C_CHAT_UID, GlobalUserInfo.getUID());
		values.put(C_CHAT_ID, chat.getId());
		values.put(C_CHAT_OID, chat.getOther().getId());
		
		// When the content cannot be serialized, the content column is left out: a new row stores
		// NULL and an update keeps the old content.
		try {
			String content = new ChatContentParser().toJSONObject(chat.getContent()).toString();
			values.put(C_CHAT_CONTENT, content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		values.put(C_CHAT_CLIENTID, chat.getClientid());
		// Normalizes state before saving. Example: an outgoing chat with state 0 or 1 is saved as
		// 3, and an incoming chat with state 5 is saved as 1. Incoming 0 and 1 are kept.
		if(chat.isOut() && (1 == chat.getState() || chat.getState() == 0 )){
		    chat.setState(3);
		} else if(!chat.isOut() && chat.getState() != 0 && chat.getState() != 1){
		    chat.setState(1);
		}
		values.put(C_CHAT_STATE, chat.getState());
		// A zero timestamp is not written, so an insert takes the column default of 0 and an
		// update keeps the stored time.
		if(chat.getTimestamp() != 0){
		    values.put(C_CHAT_TIMESTAMP, chat.getTimestamp());
		}
		
		String[] idArgs = new String[]{String.valueOf(chat.getId())};
		// An empty column array selects every column, which makes the state column readable below.
		Cursor cursor = mDB.query(T_TALK, new String[]{}, C_CHAT_ID+"=?", idArgs, "", "", null, "1");
		if(cursor.getCount() >0){
			cursor.moveToFirst();
		    int oldState = cursor.getInt(cursor.getColumnIndexOrThrow(C_CHAT_STATE));
		    // When an existing row is at 3, an incoming 4 or 6 is dropped: the chat object is
		    // reset to 3 and no update runs.
		    if((6 == chat.getState() || 4 == chat.getState())
		    		&& oldState == 3){
		        chat.setState(oldState);
		    }else{
                // State 0 does not overwrite the stored state on update, so re-saving a chat
                // cannot reset its stored state to 0.
                if (0 == chat.getState()) {
                    values.remove(C_CHAT_STATE);
                }
                mDB.update(T_TALK, values, C_CHAT_ID+"=?", idArgs);
		    }
		}else{
            if (mDB.insert(T_TALK, null, values) == -1) {
                Log.e(TAG, "addTalk failure");
            }
		}
        cursor.close();
		
		return chat;
	}

	public Group<ChatLocal> cursorToList(Group<ChatLocal> result, Cursor cursor){
	    return cursorToList(result, cursor, true, false);
	}
	
    /**
     * Turns talk rows into ChatLocal objects and always closes the cursor. Each row is inserted at
     * index 0, so the list comes out in reverse cursor order: rows with row_id 9, 8, 7 become 7,
     * 8, 9. A null result makes a new group, and a null cursor leaves the result unchanged.
     */
    public Group<ChatLocal> cursorToList(Group<ChatLocal> result, Cursor cursor, boolean detail, boolean needSecretary) {
        if(null == result) result = new Group<ChatLocal>();
        if(null != cursor){
            Log.i(TAG, "cursorToList total got:" + cursor.getCount());
            
            int idxId = cursor.getColumnIndexOrThrow(C_CHAT_ID);
            int idxContent = cursor.getColumnIndexOrThrow(C_CHAT_CONTENT);
            int idxOid = cursor.getColumnIndexOrThrow(C_CHAT_OID);
            int idxState = cursor.getColumnIndexOrThrow(C_CHAT_STATE);
            int idxTimestamp = cursor.getColumnIndexOrThrow(C_CHAT_TIMESTAMP);
            int idxClientID = cursor.getColumnIndexOrThrow(C_CHAT_CLIENTID);

            boolean hasSecretary = false;
            // getUser returns a User without an id when the current user is not cached, so the id
            // and name are then filled from GlobalUserInfo.
            User self = getUser(GlobalUserInfo.getUID());
            if (IMUtil.isEmptyString(self.getId())) {
                self.setId(GlobalUserInfo.getUID());
                self.setName(GlobalUserInfo.getName());
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChatLocal info = new ChatLocal(new Chat());
                info.isDetail = detail;
                info.setId(cursor.getString(idxId));
                info.setState(cursor.getInt(idxState));
                info.setTimestamp(cursor.getLong(idxTimestamp));
                UserList other = new UserList();
                // other_id may hold several ids separated by commas, and each one is looked up in
                // the user table. An uncached id gives a User with no id or name.
                for(String tmp:cursor.getString(idxOid).split(",")){
                    User u = getUser(tmp);
                    other.add(u);
                }
                if(other.isSecretary()) hasSecretary = true;
                // For outgoing rows the whole other list is the receiver. For incoming rows only
                // the first id in the list becomes the sender.
                if (info.isOut()) {
                    info.setSender(self);
                    info.setReceiver(other);
                } else {
                    info.setReceiver(UserList.createSingle(self));
                    info.setSender(other.get(0));
                }
                String sContent = cursor.getString(idxContent);
                JSONObject json;
                try {
                    json = new JSONObject(sContent);
                    info.setContent(new ChatContentParser().parse(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                info.setClientid(cursor.getInt(idxClientID));
                result.add(0, info);
                cursor.moveToNext();
            }
            // When asked, and no row's other list reported isSecretary, a synthetic incoming entry
            // with sender id 353 and empty text content is added at the end of the list.
            if(needSecretary && !hasSecretary){
                ChatLocal secretary = new ChatLocal(new Chat());
                User sender = new User();
                sender.setId(String.valueOf(353));
                sender.setName("小秘");
                secretary.setReceiver(UserList.createSingle(self));
                secretary.setSender(sender);
                secretary.setState(1);
                secretary.setContent(new ChatContent.Text());
                result.add(secretary);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns up to the 100 newest messages of one conversation. cursorToList reverses the DESC
     * cursor, so the list runs oldest to newest.
     */
    public Group<ChatLocal> getTalkList(String oid) {

        Group<ChatLocal> result = new Group<ChatLocal>();
        if(tryToGetUid()) return result;
        final String sql =
                "SELECT * FROM " + T_TALK + " WHERE "
                + C_CHAT_UID + " = " + GlobalUserInfo.getUID()
                + " AND " + C_CHAT_OID + "=?"
                + " ORDER BY " + C_CHAT_ROWID +" DESC"
                + " LIMIT 100"
        ;
        Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(oid)});
        
        return cursorToList(result, cursor);
    }
    	
    /**
     * Removes every talk row of the current user, across all conversations.
     */
    public void deleteAllTalk(){
    	if(tryToGetUid()) return;
    	mDB.delete(T_TALK, C_CHAT_UID+"="+GlobalUserInfo.getUID(), new String[]{});
    }
    
    public void deleteTalk(String oid){
    	if(tryToGetUid()) return;
    	mDB.delete(T_TALK, C_CHAT_UID+"="+GlobalUserInfo.getUID()
    			+" and ("+C_CHAT_OID+"=?)", new String[]{String.valueOf(oid)});
    }

    /**
     * Returns the number of deleted rows: 0 without a user or when the id is not found, and at
     * most 1 because message ids are unique.
     */
    public int deleteMessage(String id) {
        int result = 0;
        if (!tryToGetUid()) {
            result = mDB.delete(T_TALK, C_CHAT_UID+"="+GlobalUserInfo.getUID()
                + " and (" + C_CHAT_ID + "=?)", new String[]{String.valueOf(id)});
        }
        return result;
    }

    /**
     * Changes only the rows at 0 in this conversation to 1 and returns how many changed. Rows in
     * any other state are left alone.
     */
    public int setTalkRead(String oid){
        int howmany = 0;
        if(tryToGetUid()) return howmany;
        ContentValues values = new ContentValues();
        values.put(C_CHAT_STATE, 1);
        howmany = mDB.update(T_TALK, values, 
                C_CHAT_UID+"="+GlobalUserInfo.getUID()+" AND "
                +C_CHAT_OID+"=? AND "
                +C_CHAT_STATE+"=0", new String[]{String.valueOf(oid)});
        Log.i(TAG, "setTalkRead " + howmany);
        return howmany;
    }
    
    /**
     * Same 0 to 1 change as setTalkRead, but across every conversation of the user.
     */
    public int markAllTalkRead(){
        int howmany = 0;
        if(tryToGetUid()) return howmany;
        ContentValues values = new ContentValues();
        values.put(C_CHAT_STATE, 1);
        howmany = mDB.update(T_TALK, values, 
                C_CHAT_UID+"="+GlobalUserInfo.getUID()+" AND "
                +C_CHAT_STATE+"=0", null);
        Log.i(TAG, "setTalkRead " + howmany);
        return howmany;
    }
   
    /**
     * Moves every row of the user at state 4 to 6 and returns the count, for example after rows
     * were left at 4 from an earlier run.
     */
    public int setSendingTalkFail(){
        int howmany = 0;
        if(tryToGetUid()) return howmany;
        ContentValues values = new ContentValues();
        values.put(C_CHAT_STATE, 6);
        howmany = mDB.update(T_TALK, values,
        		C_CHAT_UID+"="+GlobalUserInfo.getUID()+" AND "+
        		C_CHAT_STATE+"=4", null);
        Log.i(TAG, "setSendingTalkFail " + howmany);
        return howmany;
    }
    
    /**
     * Sets the conversation's rows to 5, except those at 0, 1 or 6. Example: rows at 3 and 4
     * become 5, and a row at 6 stays 6.
     */
    public void setTalkReceived(String oid){
        if(tryToGetUid()) return;
        ContentValues values = new ContentValues();
        values.put(C_CHAT_STATE, 5);
        int howmany = mDB.update(T_TALK, values,
                C_CHAT_UID+"="+GlobalUserInfo.getUID()
                +" AND "+C_CHAT_OID+"=? AND "
                + C_CHAT_STATE + "<>0 AND "
                + C_CHAT_STATE + "<>1 AND "
                + C_CHAT_STATE + "<>6", new String[]{String.valueOf(oid)});
        Log.i(TAG, "setTalkReceived " + howmany);
    }
    
    /**
     * Updates one message by id. For targets 7 and 5 the extra condition keeps rows at 0 or 1
     * unchanged. Example: setTalkState(id, 5) on a row at 1 does nothing, while setTalkState(id,
     * 3) always applies.
     */
    public void setTalkState(String msgid, int state){
        if(tryToGetUid()) return;
        final ContentValues values = new ContentValues();
        values.put(C_CHAT_STATE, state);
        String where = C_CHAT_UID+"="+GlobalUserInfo.getUID()
                +" AND "+C_CHAT_ID+"=?" +
                (state == 7 || state == 5 ? 
                        " AND "+C_CHAT_STATE+"!=0"
                        +" AND "+C_CHAT_STATE+"!=1"
                     : "");
        Log.i(TAG, "setTalkState where :" + where);
        mDB.update(T_TALK, values, where, new String[]{String.valueOf(msgid)});
    }

    /**
     * Moves the conversation's rows to 10, except those in the states excluded by
     * getSetTalkStateSmsExclude. setTalkStateSmsSent and setTalkStateSmsFail then act only on rows
     * at 10.
     */
    public void setTalkStateSmsSending(String other) {
        if(tryToGetUid()) return;
        final ContentValues values = new ContentValues();
        values.put(C_CHAT_STATE, 10);
        int howmany = mDB.update(T_TALK, values, C_CHAT_UID + "=" + GlobalUserInfo .getUID()
                + " AND " + C_CHAT_OID + "=? AND "
                + getSetTalkStateSmsExclude(), new String[]{String.valueOf(other)});
        Log.i(TAG, "setTalkStateSmsSending: " + howmany);
    }

    /**
     * Moves the conversation's rows at 10 to 8. Rows in other states are untouched.
     */
    public void setTalkStateSmsSent(String other, long timestamp) {
       if(tryToGetUid()) return;
       final ContentValues values = new ContentValues();
       values.put(C_CHAT_STATE, 8);
       String time = "";
       int howmany = mDB.update(T_TALK, values, C_CHAT_UID + "=" + GlobalUserInfo
               .getUID() + " AND " + C_CHAT_OID + "=?"
               + " AND " + C_CHAT_STATE + "=10"
               + time, new String[]{String.valueOf(other)});
       Log.i(TAG, "setTalkStateSmsFail: " + howmany);
    }
    
    /**
     * Moves the conversation's rows at 10 to 9. Rows in other states are untouched.
     */
    public void setTalkStateSmsFail(String other, long timestamp) {
        if(tryToGetUid()) return;
        final ContentValues values = new ContentValues();
        values.put(C_CHAT_STATE, 9);
        String time = "";
        int howmany = mDB.update(T_TALK, values, C_CHAT_UID + "=" + GlobalUserInfo
                .getUID() + " AND " + C_CHAT_OID + "=?"
                + " AND " + C_CHAT_STATE + " = 10"
                + time, new String[]{String.valueOf(other)});
        Log.i(TAG, "setTalkStateSmsFail: " + howmany);
    }

    /**
     * Builds a WHERE fragment that leaves out states 8, 5, 6, 1 and 0, and is meant to be joined
     * after other conditions with AND.
     */
    private String getSetTalkStateSmsExclude() {
        String defExclude = C_CHAT_STATE + "<>8 AND "
                + C_CHAT_STATE + "<>5 AND "
                + C_CHAT_STATE + "<>6 AND "
                + C_CHAT_STATE + "<>1 AND "
                + C_CHAT_STATE + "<>0";
        return defExclude;
    }
    
    /**
     * Returns the user's message with this id, built without the detail flag, or null when it is
     * missing or there is no user.
     */
    public ChatLocal getTalk(String id) {
    	ChatLocal chat = null;
    	if(tryToGetUid()) return chat;
        Group<ChatLocal> result = new Group<ChatLocal>();
    	
        final String sql = 
                "SELECT * FROM " + T_TALK + " WHERE "
                + C_CHAT_UID + " = " + GlobalUserInfo.getUID()
                + " AND " + C_CHAT_ID + "=?"
        ;
        Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(id)});
        cursorToList(result, cursor, false, false);
        if(result.size()>0) chat = result.get(0);
        
        return chat;
    }

    public Group<ChatLocal> getTalkGroupList() {
        return getTalkGroupList(true);
    }

    /**
     * Returns one row per other_id of the user. The outer query orders these rows by ascending
     * row_id, and cursorToList then reverses them, so the conversation with the highest row_id
     * comes first. needSecretary may append the synthetic entry.
     */
    public Group<ChatLocal> getTalkGroupList(boolean needSecretary) {
        Group<ChatLocal> result = new Group<ChatLocal>();
        if(tryToGetUid()) return result;
        // latest message of each conversation
        final String sql =
                "SELECT * FROM( SELECT * FROM " + T_TALK + " WHERE "
                + C_CHAT_UID + " = " + GlobalUserInfo.getUID() + " ORDER BY row_id ASC )"
                + " GROUP BY " + C_CHAT_OID
                + " ORDER BY row_id ASC"
        ;
        Cursor cursor = mDB.rawQuery(sql, new String[]{});
        cursorToList(result, cursor, false, needSecretary);
        return result;
    }

    /**
     * Returns the conversation's row with the highest row_id, or null.
     */
    public ChatLocal getLatestTalk(String other) {
        ChatLocal result = null;
        if(tryToGetUid()) return result;
        Group<ChatLocal> temp = new Group<ChatLocal>();
        final String sql = 
                "SELECT * FROM "+T_TALK+" WHERE "+C_CHAT_UID+" = "+GlobalUserInfo.getUID()
                +" AND "+C_CHAT_OID+"=?"
                +" ORDER BY " + C_CHAT_ROWID +" DESC"
                + " LIMIT 1"
                ;
        Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(other)});
        cursorToList(temp, cursor, false, false);
        if(temp.size() > 0) result = temp.get(0);
        return result;
    }
    
    /**
     * Like getLatestTalk, but only among rows at state 1.
     */
    public ChatLocal getLatestTalkOtherRead(String other) {
        ChatLocal result = null;
        if(tryToGetUid()) return result;
        Group<ChatLocal> temp = new Group<ChatLocal>();
        final String sql = 
                "SELECT * FROM "+T_TALK+" WHERE "+C_CHAT_UID+" = "+GlobalUserInfo.getUID()
                +" AND "+C_CHAT_OID+"=?"
                +" AND "+C_CHAT_STATE+"=1"
                +" ORDER BY " + C_CHAT_ROWID +" DESC"
                + " LIMIT 1"
                ;
        Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(other)});
        cursorToList(temp, cursor, false, false);
        if(temp.size() > 0) result = temp.get(0);
        return result;
    }    

    /**
     * Counts rows at state 0 over every conversation of the user. The count comes from the cursor,
     * not from SQL COUNT.
     */
    public int getUnreadCount() {
        int result = 0;
        if(tryToGetUid()) return result;
        final String sql =
                "SELECT * FROM "+T_TALK+" WHERE "+C_CHAT_UID+" = "+GlobalUserInfo.getUID()
                +" AND "+C_CHAT_STATE+"=0"
        ;
        Cursor cursor = mDB.rawQuery(sql, new String[]{});
        result = cursor.getCount();
        cursor.close();
        return result;
    }
    

    /**
     * Always returns a User. When no row matches, isAfterLast is true on the empty cursor and the
     * User keeps no id. addUser and cursorToList use that missing id as the "not cached" signal.
     */
    public User getUser(String id) {
        Cursor cursor = mDB.query(T_USER, new String[]{}, C_USER_ID+"=?", new String[]{String.valueOf(id)}, "", "", null, "1");
        int idxName = cursor.getColumnIndexOrThrow(C_USER_NAME);
        int idxAvatar = cursor.getColumnIndexOrThrow(C_USER_AVATAR);
        User user = new User();
        if (!cursor.isAfterLast()) {
            user.setId(id);
            cursor.moveToFirst();
            String name = cursor.getString(idxName);
            user.setName(name);
            String avatar = cursor.getString(idxAvatar);
            user.setAvatar(avatar);
        }
        cursor.close();
        return user;
    }
    

    public User addUser(String id, String name, String avatar) {
        User user = new User();
        user.setId(id);
        user.setName(name);
        user.setAvatar(avatar);
        return addUser(user);
    }
    
    /**
     * Inserts or updates one cached user. Users with an empty id are returned without being
     * stored.
     */
    public User addUser(User user){
        if(IMUtil.isEmptyString(user.getId())) return user;
        
        ContentValues values = new ContentValues();
        values.put(C_USER_ID, user.getId());
        // Empty names and avatars are left out, so an update never wipes a value that is already
        // stored.
        if(IMUtil.isNotEmptyString(user.getName())) values.put(C_USER_NAME, user.getName());
        if(IMUtil.isNotEmptyString(user.getAvatar())) values.put(C_USER_AVATAR, user.getAvatar());
        
        // A match means the user exists, found through getUser's id, and is updated. Otherwise it
        // is inserted.
        User tmp = getUser(user.getId());
		if (user.getId().equals(tmp.getId())){
			mDB.update(T_USER, values, C_USER_ID+"=?", new String[]{user.getId()});
		}else{
            if (mDB.insert(T_USER, null, values) == -1) {
                Log.e(TAG, "addUser failure, try to update info.");
            }
		}
        return user;
    }

    /**
     * Groups the SMS rows into lists keyed by thread id. A new list starts each time the thread id
     * differs from the previous row. Because thread_id is the primary key, each list holds one row
     * in practice.
     */
    public HashMap<Long, ArrayList<MoSmsCache.MoSms>> getMomoSmsMap() {
        final Cursor cursor = mDB.query(T_MOMO_SMS, null, null, null, null, null, "");
        final HashMap<Long, ArrayList<MoSmsCache.MoSms>> momoSmsMap = new HashMap<Long, ArrayList<MoSmsCache.MoSms>>();
        ArrayList<MoSmsCache.MoSms> lstMoSms = new ArrayList<MoSmsCache.MoSms>();
        long tmpThreadId = 0;
        while (cursor.moveToNext()) {
            final long threadId = cursor.getLong(cursor.getColumnIndex(C_MOMO_SMS_THREAD_ID));
            // tmpThreadId 0 means no row has been seen yet, so the first row does not flush an
            // empty list.
            if (tmpThreadId != 0 && tmpThreadId != threadId) {
                momoSmsMap.put(tmpThreadId, lstMoSms);
                lstMoSms = new ArrayList<MoSmsCache.MoSms>();
            }
            final MoSmsCache.MoSms moSms = new MoSmsCache.MoSms();
            moSms.setThreadId(threadId);
            moSms.setUid(String.valueOf(cursor.getLong(cursor.getColumnIndex(C_MOMO_SMS_UID))));
            moSms.setMessageId(cursor.getLong(cursor.getColumnIndex(C_MOMO_SMS_MSG_ID)));
            moSms.setBody(cursor.getString(cursor.getColumnIndex(C_MOMO_SMS_CONTENT)));
            moSms.setDate(cursor.getLong(cursor.getColumnIndex(C_MOMO_SMS_TIMESTAMP)));
            moSms.setParse(cursor.getInt(cursor.getColumnIndex(C_MOMO_SMS_IS_PARSED)) == 1);
            lstMoSms.add(moSms);
            tmpThreadId = threadId;
        }
        // Stores the list still being built for the last thread. An empty table returns an empty
        // map.
        if (tmpThreadId != 0) {
            momoSmsMap.put(tmpThreadId, lstMoSms);
        }
        if (null != cursor && !cursor.isClosed()) {
            cursor.close();
        }
        return momoSmsMap;
    }

    /**
     * Inserts only the items whose thread id is not stored yet, all inside one transaction. Ids
     * are collected before the transaction starts.
     */
    public void insertMomoSms(ArrayList<MoSmsCache.MoSms> lstMoSms) {
        final Cursor cursor = mDB.query(T_MOMO_SMS, new String[]{C_MOMO_SMS_THREAD_ID}, null, null, null, null, null);
        final ArrayList<Long> threadIds = new ArrayList<Long>();
        while (cursor.moveToNext()) {
            final long threadId = cursor.getLong(0);
            threadIds.add(threadId);
        }
        cursor.close();
        mDB.beginTransaction();
        try {
            for (MoSmsCache.MoSms item : lstMoSms) {
                // threadIds is not updated in the loop, so an item whose thread id repeats in the
                // list still reaches insert. The primary key then makes that insert fail and
                // return -1.
                if (!threadIds.contains(item.getThreadId())) {
                    ContentValues values = new ContentValues();
                    values.put(C_MOMO_SMS_THREAD_ID, item.getThreadId());
                    values.put(C_MOMO_SMS_UID, Long.valueOf(item.getUid()));
                    values.put(C_MOMO_SMS_MSG_ID, item.getMessageId());
                    values.put(C_MOMO_SMS_CONTENT, item.getBody());
                    values.put(C_MOMO_SMS_PHONE_NUMBER, item.getPhoneNumber());
                    values.put(C_MOMO_SMS_TIMESTAMP, item.getDate());
                    values.put(C_MOMO_SMS_IS_PARSED, item.isParse() ? 1 : 0);
                    mDB.insert(T_MOMO_SMS, null, values);
                }
            }
            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            // the transaction is rolled back
        } finally {
            mDB.endTransaction();
        }
    }

    /** The current user's system messages, newest first; empty without a user. */
    public ArrayList<SysMessageInfo> getSysMsgList() {
        ArrayList<SysMessageInfo> list = new ArrayList<SysMessageInfo>();
        // The query binds the user id as an argument, and the order clause breaks ties on
        // create_time by higher id first.
        if (tryToGetUid()) return list;
        Cursor cursor = mDB.query(T_SYS_MSG, C_SYS_MSG, "user_id=?",
                new String[]{GlobalUserInfo.getUID()}, null, null, "create_time DESC, id DESC");
        while (cursor.moveToNext()) list.add(cursorToSysMsg(cursor));
        cursor.close();
        return list;
    }

    /** The stored system message with this id, or null. */
    public SysMessageInfo getSysMsg(long msgId) {
        if (tryToGetUid()) return null;
        Cursor cursor = mDB.query(T_SYS_MSG, C_SYS_MSG, "id=? AND user_id=?",
                new String[]{String.valueOf(msgId), GlobalUserInfo.getUID()}, null, null, null);
        // Returns null when no row matches or there is no user.
        SysMessageInfo info = cursor.moveToFirst() ? cursorToSysMsg(cursor) : null;
        cursor.close();
        return info;
    }

    /** Stores a pushed system message for the current user, replacing one with its id. */
    public void addSysMsg(SysMessageInfo info) {
        if (tryToGetUid()) return;
        ContentValues values = new ContentValues();
        values.put("id", info.getId());
        values.put("user_id", GlobalUserInfo.getUID());
        values.put("type", info.getType());
        values.put("extend_type", info.getExtendType());
        values.put("extend", info.getExtend());
        values.put("server_text", info.getServerText());
        values.put("state", info.getState());
        values.put("create_time", info.getCreateTime());
        values.put("process_time", info.getPorcessTime());
        values.put("src_uid", info.getSrcUid());
        values.put("src_name", info.getSrcName());
        values.put("src_avatar", info.getSrcAvatar());
        values.put("opt", info.getOpt());
        values.put("need_handle", info.isNeedHandle() ? 1 : 0);
        values.put("handled", info.isHandle() ? 1 : 0);
        values.put("is_new", info.isNew() ? 1 : 0);
        // CONFLICT_REPLACE overwrites a row with the same (id, user_id), so a repeated push
        // replaces the stored message.
        mDB.insertWithOnConflict(T_SYS_MSG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes only the current user's system messages.
     */
    public void deleteSysMsg() {
        if (tryToGetUid()) return;
        mDB.delete(T_SYS_MSG, "user_id=?", new String[]{GlobalUserInfo.getUID()});
    }

    /**
     * Clears is_new on every system message of the user. Rows already at 0 are skipped by the
     * WHERE clause.
     */
    public void setAllSysMsgBeenRead() {
        if (tryToGetUid()) return;
        ContentValues values = new ContentValues();
        values.put("is_new", 0);
        mDB.update(T_SYS_MSG, values, "user_id=? AND is_new<>0", new String[]{GlobalUserInfo.getUID()});
    }

    /** Records the answer to a system message: its new state and when it was handled. */
    public void setSystemMessageState(long msgId, int state, long timeMillis) {
        // Marks handled as 1 together with the new state and time. A message id that is not stored
        // changes nothing.
        if (tryToGetUid()) return;
        ContentValues values = new ContentValues();
        values.put("state", state);
        values.put("process_time", timeMillis);
        values.put("handled", 1);
        mDB.update(T_SYS_MSG, values, "id=? AND user_id=?",
                new String[]{String.valueOf(msgId), GlobalUserInfo.getUID()});
    }

    /**
     * Reads by column position and depends on the cursor using the C_SYS_MSG projection. user_id
     * (position 1) is not read, and state (position 6) goes to the constructor rather than to a
     * setter.
     */
    private static SysMessageInfo cursorToSysMsg(Cursor c) {
        SysMessageInfo info = new SysMessageInfo(c.getInt(6));
        info.setId(c.getLong(0));
        info.setType(c.getInt(2));
        info.setExtendType(c.getInt(3));
        info.setExtend(c.getString(4));
        info.setServerText(c.getString(5));
        info.setCreateTime(c.getLong(7));
        info.setPorcessTime(c.getLong(8));
        info.setSrcUid(c.getLong(9));
        info.setSrcName(c.getString(10));
        info.setSrcAvatar(c.getString(11));
        info.setOpt(c.getString(12));
        info.setNeedHandle(c.getInt(13) != 0);
        info.setHandle(c.getInt(14) != 0);
        info.setNew(c.getInt(15) != 0);
        return info;
    }
}
