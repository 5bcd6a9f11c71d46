/*
 * Stores the status feed in SQLite with two tables: "status", keyed by status id and written only
 * by insertDynamic, and "mention", keyed by mention id and indexed on feed_id. One instance is
 * shared: initInstance creates it, and instance() falls back to the application context. Every
 * public method is synchronized on that instance. Mentions go in through dropOrInsertMention, are
 * marked read by the setReadState methods, and come back through queryMentions, or grouped per
 * status by getAggMentionInfo; reset empties both tables.
 */
package cn.com.nd.momo.dynamic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.mention.model.AggregateMentionInfo;
import cn.com.nd.momo.mention.model.MentionInfo;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;

/**
 * Local store of the status feed: statuses the user acted on and the @-mentions received.
 */
public class DynamicDB extends SQLiteOpenHelper {
	private static final String TAG = "DynamicDB";
	private static final String DATABASE_NAME = "dynamic.db";
	private static final int DATABASE_VERSION = 1;
	private static final String T_STATUS = "status";
	private static final String T_MENTION = "mention";
	/** Page size of getAggMentionInfo. */
	private static final int AGG_PAGE = 20;
	/**
	 * queryMentions reads the columns by position 0 to 11, so this order and the getters there
	 * must change together.
	 */
	private static final String MENTION_COLUMNS = "id, feed_id, comment_id, user_id, user_name, user_avatar, comment, src_comment, kind, dateline, group_name, is_read";

	/**
	 * Set by the first initInstance only; instance() uses it later so callers without a Context
	 * reach the same store.
	 */
	private static Context mContext;
	private static DynamicDB _mInstance;

	/** One comment of a status. */
	public static class CommentInfo {
		public String id = "";
		public long uid;
		public String realName = "";
		public String avatar = "";
		public String content = "";
		public String date = "";
		public long createTime;
		public String client = "";
		public String feedId = "";

		public CommentInfo() {
		}
	}

	private DynamicDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Only the first call's context counts; later calls get the existing instance whatever context
	 * they pass. The application context is kept so the helper holds no screen.
	 */
	public static synchronized DynamicDB initInstance(Context context) {
		if (_mInstance == null) {
			mContext = context.getApplicationContext();
			_mInstance = new DynamicDB(mContext);
		}
		return _mInstance;
	}

	/** The store; on the application's context when no screen has opened it yet. */
	public static synchronized DynamicDB instance() {
		return initInstance(mContext != null ? mContext : Utils.getContext());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// is_read defaults to 0, so a mention row without that column counts as unread.
		// mention_feed_idx serves the GROUP BY feed_id of getAggMentionInfo and the feed_id match
		// of setReadState.
		db.execSQL("CREATE TABLE " + T_STATUS + " (id TEXT PRIMARY KEY NOT NULL, uid INTEGER, realname TEXT, text TEXT,"
				+ " avatar TEXT, source_name TEXT, created_at INTEGER, images TEXT, storaged INTEGER, hided INTEGER,"
				+ " liked INTEGER, like_list TEXT, type_id TEXT, application_id TEXT)");
		db.execSQL("CREATE TABLE " + T_MENTION + " (id TEXT PRIMARY KEY NOT NULL, feed_id TEXT, comment_id TEXT,"
				+ " user_id INTEGER, user_name TEXT, user_avatar TEXT, comment TEXT, src_comment TEXT, kind INTEGER,"
				+ " dateline INTEGER, group_name TEXT, is_read INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE INDEX mention_feed_idx ON " + T_MENTION + " (feed_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops both tables, so every stored status and mention is lost.
		db.execSQL("DROP TABLE IF EXISTS " + T_STATUS);
		db.execSQL("DROP TABLE IF EXISTS " + T_MENTION);
		onCreate(db);
	}

	/** Empties the store (logout). */
	public synchronized void reset() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(T_STATUS, null, null);
		db.delete(T_MENTION, null, null);
	}

	/**
	 * Stores a status; with onlyIfAbsent a status already stored is left as it is, otherwise it is
	 * replaced.
	 */
	public synchronized void insertDynamic(DynamicItemInfo info, boolean onlyIfAbsent) {
		ContentValues v = new ContentValues();
		v.put("id", info.id);
		v.put("uid", info.uid);
		v.put("realname", info.realname);
		v.put("text", info.text);
		v.put("avatar", info.avatar);
		v.put("source_name", info.sourceName);
		v.put("created_at", info.createAt);
		// The image urls are stored as one JSON array text, e.g. ["a.jpg","b.jpg"].
		v.put("images", new JSONArray(info.images).toString());
		v.put("storaged", info.storaged);
		v.put("hided", info.hided);
		v.put("liked", info.liked);
		v.put("like_list", info.likeList);
		v.put("type_id", info.typeId);
		v.put("application_id", info.applicationId);
		// The conflict is on the primary key id: IGNORE keeps the stored row untouched, while
		// REPLACE deletes it and inserts the new values.
		getWritableDatabase().insertWithOnConflict(T_STATUS, null, v,
				onlyIfAbsent ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized int getUnreadCount() {
		return count("SELECT COUNT(*) FROM " + T_MENTION + " WHERE is_read = 0");
	}

	public synchronized int getMentionCount() {
		return count("SELECT COUNT(*) FROM " + T_MENTION);
	}

	/**
	 * One row per status with mentions, newest mention first, for the statuses whose last mention
	 * is older than beforeTime (Long.MAX_VALUE for the first page). The content is left empty for
	 * the caller to fetch; the dateline is that of the last mention.
	 */
	public synchronized ArrayList<AggregateMentionInfo> getAggMentionInfo(long beforeTime) {
		ArrayList<AggregateMentionInfo> list = new ArrayList<AggregateMentionInfo>();
		// HAVING tests each status's newest dateline, so a status appears once, at its newest
		// mention. The bound argument is text; the CAST makes the comparison numeric. Example:
		// status A with datelines 100 and 300 and status B with 200 give A(300), B(200) for
		// Long.MAX_VALUE; passing 300 as the next beforeTime gives only B.
		Cursor c = getReadableDatabase().rawQuery("SELECT feed_id, MAX(dateline) AS last FROM " + T_MENTION
				+ " GROUP BY feed_id HAVING last < CAST(? AS INTEGER) ORDER BY last DESC LIMIT " + AGG_PAGE,
				new String[] { String.valueOf(beforeTime) });
		try {
			while (c.moveToNext()) {
				AggregateMentionInfo info = new AggregateMentionInfo();
				info.setFeedId(c.getString(0));
				info.setDateline(c.getLong(1));
				info.setContent("");
				list.add(info);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** The mentions older than beforeTime, newest first; 0 or less means all of them. */
	public synchronized ArrayList<MentionInfo> getMention(long beforeTime) {
		// Replacing 0 or less by Long.MAX_VALUE makes the condition true for every row.
		return new ArrayList<MentionInfo>(queryMentions("dateline < CAST(? AS INTEGER)",
				String.valueOf(beforeTime <= 0 ? Long.MAX_VALUE : beforeTime), "dateline DESC"));
	}

	/** The unread mentions, oldest first. */
	public synchronized LinkedList<MentionInfo> getAllUnreadMention() {
		return queryMentions("is_read = 0", null, "dateline ASC");
	}

	/** The unread mentions but the one with id excludeId, oldest first. */
	public synchronized LinkedList<MentionInfo> getAllUnreadMention(String excludeId) {
		return queryMentions("is_read = 0 AND id <> ?", excludeId, "dateline ASC");
	}

	public synchronized void setReadState(String mentionId, String feedId) {
		// Both ids must match, so a mention id given with another status's id changes nothing.
		getWritableDatabase().update(T_MENTION, readValues(), "id = ? AND feed_id = ?",
				new String[] { mentionId, feedId });
	}

	public synchronized void setReadState(String mentionId) {
		getWritableDatabase().update(T_MENTION, readValues(), "id = ?", new String[] { mentionId });
	}

	public synchronized void setAllReadState() {
		getWritableDatabase().update(T_MENTION, readValues(), "is_read = 0", null);
	}

	/** Stores a new mention; false when a mention with its id is already stored (it is dropped). */
	public synchronized boolean dropOrInsertMention(MentionInfo info) {
		ContentValues v = new ContentValues();
		v.put("id", info.getId());
		v.put("feed_id", info.getFeedId());
		v.put("comment_id", info.getCommentId());
		v.put("user_id", info.getCommentUserId());
		v.put("user_name", info.getCommentUserName());
		v.put("user_avatar", info.getCommentUserAvatar());
		v.put("comment", info.getComment());
		v.put("src_comment", info.getSrcComment());
		v.put("kind", info.getKind());
		v.put("dateline", info.getDateline());
		v.put("group_name", info.getGroupName());
		v.put("is_read", info.isRead() ? 1 : 0);
		// With CONFLICT_IGNORE the insert returns -1 for an existing id, and the stored row, its
		// read state included, stays as it was.
		long row = getWritableDatabase().insertWithOnConflict(T_MENTION, null, v, SQLiteDatabase.CONFLICT_IGNORE);
		Log.i(TAG, "dropOrInsertMention " + info.getId() + " row " + row);
		return row != -1;
	}

	private ContentValues readValues() {
		ContentValues v = new ContentValues();
		v.put("is_read", 1);
		return v;
	}

	private int count(String sql) {
		Cursor c = getReadableDatabase().rawQuery(sql, null);
		try {
			// COUNT(*) yields one row; the guard returns 0 if the cursor is empty anyway.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private LinkedList<MentionInfo> queryMentions(String where, String arg, String order) {
		LinkedList<MentionInfo> list = new LinkedList<MentionInfo>();
		// Only the value goes through the ? placeholder; where and order are the fixed strings
		// passed by the methods of this class.
		Cursor c = getReadableDatabase().rawQuery("SELECT " + MENTION_COLUMNS + " FROM " + T_MENTION + " WHERE "
				+ where + " ORDER BY " + order, arg == null ? null : new String[] { arg });
		try {
			while (c.moveToNext()) {
				MentionInfo m = new MentionInfo();
				m.setId(c.getString(0));
				m.setFeedId(c.getString(1));
				m.setCommentId(c.getString(2));
				m.setCommentUserId(c.getLong(3));
				m.setCommentUserName(c.getString(4));
				m.setCommentUserAvatar(c.getString(5));
				m.setComment(c.getString(6));
				m.setSrcComment(c.getString(7));
				m.setKind(c.getInt(8));
				m.setDateline(c.getLong(9));
				m.setGroupName(c.getString(10));
				// is_read is stored as 0 or 1; any non-zero value reads as read.
				m.setRead(c.getInt(11) != 0);
				list.add(m);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
