/*
 * Coordinates a two-step sync in which categories are synced before contacts, both driven from the
 * calling thread. A mode decides whether changes flow to local storage and/or the server, either
 * read from the saved "sync_mode" config key by sync() or given directly to sync(String). The two
 * direction flags are exposed through needSyncToLocal and needSyncToServer, and stopSync and
 * isFirstTimeSync expose the stop and first-sync flags. Progress and completion are reported as
 * Messages to an optional Handler set by setHandler.
 */
package cn.com.nd.momo.sync.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.nd.momo.activity.GlobalContactList;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

public class SyncManager {

    private static final String TAG = "SyncManager";

    private static volatile SyncManager instance = null;
    /**
     * Set once, when getInstance first creates the instance.
     */
    private static ContactSyncManager contactSyncManager;
    private static CategorySyncManager categorySyncManager;

    private Handler mHandler;

    public static final int MSG_SYNC_PROCESS_REPORT = 1;
    public static final int MSG_SYNC_PROCESS_BASIC_INFO_FINISHED = 2;
    public static final int MSG_SYNC_PROCESS_FINISHED = 3;
    public static final int MSG_MQ_PROCESS_FINISHED = 4;

    /**
     * Direction flags for the current mode, set by loadSyncMode or sync(String) and read through
     * needSyncToLocal and needSyncToServer.
     */
    private volatile boolean mNeedSyncToLocal = false;
    private volatile boolean mNeedSyncToServer = false;
    private volatile boolean isSyncInProgress = false;
    public volatile boolean needStopSync = false;

    /**
     * True only while mode 4 runs its two passes; read through isFirstTimeSync.
     */
    boolean firstSync = false;

    private SyncManager() {
        loadSyncMode();
    }

    /**
     * The method is synchronized, so concurrent first calls create only one instance. The
     * constructor runs loadSyncMode before the sub-managers are fetched.
     */
    public synchronized static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
            contactSyncManager = ContactSyncManager.getInstance();
            categorySyncManager = CategorySyncManager.getInstance();
        }
        return instance;
    }

    /**
     * The context is not needed; the application context comes from Utils.
     */
    public static SyncManager getInstance(Context context) {
        return getInstance();
    }

    /**
     * Does nothing if no sync mode is saved or no network is active. Otherwise it runs the whole
     * sync synchronously.
     */
    public void sync() {
        if (!loadSyncMode()) {
            return;
        }
        if (HttpToolkit.getActiveNetWorkName(Utils.getContext()) == null) {
            return;
        }
        isSyncInProgress = true;
        needStopSync = false;
        handleSyncByMode();
    }

    /**
     * In finally, the in-progress flag is cleared, the global contact list is marked dirty and
     * MSG_SYNC_PROCESS_FINISHED is sent, even if a sub-sync throws.
     */
    private void handleSyncByMode() {
        try {
            categorySyncManager.syncCategory();
            contactSyncManager.syncContacts();
        } finally {
            isSyncInProgress = false;
            GlobalContactList.setContactDataDirty(true);
            sendMsg(MSG_SYNC_PROCESS_FINISHED);
        }
    }

    /**
     * Sets the direction flags from the given mode without saving it. A non-numeric string throws
     * NumberFormatException, which is caught and logged, and unknown numbers do nothing.
     */
    public void sync(String strMode) {
        if (strMode == null || "".equals(strMode)) {
            return;
        }
        if (HttpToolkit.getActiveNetWorkName(Utils.getContext()) == null) {
            return;
        }
        Log.d(TAG, "SYNC MODE:" + strMode);
        try {
            int syncModeInt = Integer.valueOf(strMode);

            needStopSync = false;
            // 2: local only, 1: local and server, 3: neither, 4: mode 3 followed by mode 1
            if (syncModeInt == 2) {
                mNeedSyncToLocal = true;
                mNeedSyncToServer = false;
                isSyncInProgress = true;
                handleSyncByMode();
            } else if (syncModeInt == 1) {
                mNeedSyncToLocal = true;
                mNeedSyncToServer = true;
                isSyncInProgress = true;
                handleSyncByMode();
            } else if (syncModeInt == 3) {
                mNeedSyncToLocal = false;
                mNeedSyncToServer = false;
                isSyncInProgress = true;
                handleSyncByMode();
            } else if (syncModeInt == 4) {
                isSyncInProgress = true;
                firstSync = true;
                sync("3");
                if (!needStopSync) {
                    sync("1");
                }
                firstSync = false;
            }
        } catch (Exception ex) {
            Log.e("SyncManager", ex.toString());
        }

    }

    /**
     * Clears local contacts first and then categories.
     */
    public void emptyAllMoMoDatabase() {
        MoMoContactsManager.getInstance().deleteAllContacts();
        MoMoCategoryManager.getInstance().delAllCategory();
    }

    public void deleteMoMoDatabaseContacts() {
        emptyAllMoMoDatabase();
    }

    /** Syncs with the server and the phone (mode 1). */
    public void serverSync() {
        sync("1");
    }

    /** Syncs the server's changes to the app and the phone, uploading nothing (mode 2). */
    public void localSync() {
        sync("2");
    }

    public Contact getContactById(long contactId) {
        return MoMoContactsManager.getInstance().getContactById(contactId);
    }

    /**
     * Silently dropped when no Handler is set.
     */
    public void sendMsg(int what) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Returns false when the key is missing or empty. Mode 2 means local only, mode 1 means local
     * and server, and any other number clears both flags. A non-numeric value throws
     * NumberFormatException to the caller.
     */
    private boolean loadSyncMode() {
        String syncMode = ConfigHelper.getInstance(Utils.getContext()).loadKey(
                "sync_mode");
        if (syncMode != null && !"".equals(syncMode)) {
            int syncModeInt = Integer.valueOf(syncMode);
            Log.d(TAG, "SYNC MODE:" + syncModeInt);
            if (syncModeInt == 2) {
                mNeedSyncToLocal = true;
                mNeedSyncToServer = false;
            } else if (syncModeInt == 1) {
                mNeedSyncToLocal = true;
                mNeedSyncToServer = true;
            } else {
                mNeedSyncToLocal = false;
                mNeedSyncToServer = false;
            }
            return true;
        }
        return false;
    }

    public boolean needSyncToLocal() {
        return mNeedSyncToLocal;
    }

    public boolean needSyncToServer() {
        return mNeedSyncToServer;
    }

    public synchronized void setSyncInProgress(boolean bInProgress) {
        isSyncInProgress = bInProgress;
    }

    public boolean isSyncInProgress() {
        return isSyncInProgress;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Sends progress text as MSG_SYNC_PROCESS_REPORT with the string in msg.obj.
     */
    public void sendMsg(String msgStr) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = MSG_SYNC_PROCESS_REPORT;
            msg.obj = msgStr;
            mHandler.sendMessage(msg);
        }
    }

    public boolean isFirstTimeSync() {
        return this.firstSync;
    }

    /**
     * Within this class the flag is checked only between the two passes of mode 4.
     */
    public synchronized void stopSync() {
        this.needStopSync = true;
    }
}
