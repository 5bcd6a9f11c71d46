/*
 * Keeps a log of sync results as single strings in the sync history table. Each method fetches the
 * database from MyDatabaseHelper.getInstance() into the static mDB before using it, so the field
 * holds only the most recently fetched handle. Entries are written by addSyncHistory, read back in
 * bulk by getAllSyncHistory, and cleared together by delAllSyncHistory.
 */
package cn.com.nd.momo.sync.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.com.nd.momo.manager.MyDatabaseHelper;
import cn.com.nd.momo.model.SyncHistory;

import java.util.ArrayList;
import java.util.List;

public class SyncHistoryManager {
    public static String TAG = "SyncHistoryManager";

    /**
     * SQLite table names are case-insensitive, so this matches the sync_history table declared in
     * SQLCreator.SYNC_HISTORY.
     */
    public static String SYNC_HISTORY_TALBE = "SYNC_HISTORY";
    public static String COLUMN_RESULT = "result";

    private static SyncHistoryManager instance = null;
    private static SQLiteDatabase mDB;

    private SyncHistoryManager() {
    };

    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static SyncHistoryManager getInstance() {
        if (instance == null) {
            instance = new SyncHistoryManager();
        }
        return instance;
    }

    /**
     * Returns the result column of every row. The query has no ORDER BY, so the order is whatever
     * SQLite returns. An exception is logged and cuts the loop short, leaving an empty or partial
     * list, and the cursor is closed either way.
     */
    public List<String> getAllSyncHistory() {
        String sql = "select * from " + SYNC_HISTORY_TALBE + " ;";
        List<String> syncList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            mDB = MyDatabaseHelper.getInstance();
            cursor = mDB.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String syncLog = cursor.getString(cursor.getColumnIndex(COLUMN_RESULT));
                syncList.add(syncLog);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return syncList;
    }

    /**
     * Stores syncHistory.toString() as the row's text. The row id returned by insert is not
     * examined, so the method returns true whenever no exception escapes.
     */
    public boolean addSyncHistory(SyncHistory syncHistory) {
        mDB = MyDatabaseHelper.getInstance();
        ContentValues value = new ContentValues();
        value.put(COLUMN_RESULT, syncHistory.toString());
        mDB.insert(SYNC_HISTORY_TALBE, null, value);
        return true;
    }

    /**
     * Deletes all rows inside a transaction. If delete throws, setTransactionSuccessful is
     * skipped, so endTransaction in finally rolls the change back and the method returns false.
     */
    public boolean delAllSyncHistory() {
        try {
            mDB = MyDatabaseHelper.getInstance();
            mDB.beginTransaction();
            mDB.delete(SYNC_HISTORY_TALBE, null, null);
            mDB.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return false;
        } finally {
            mDB.endTransaction();
        }
        return true;
    }
}
