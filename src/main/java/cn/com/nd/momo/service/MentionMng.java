/*
 * Receives mention pushes from the broker manager and passes them on to registered listeners. When
 * built, the single instance registers an inner callback for the momo_feed exchange. Each incoming
 * message is decoded and given to the database's dropOrInsertMention, and only a true result
 * passes the raw text to every listener in registration order.
 */
package cn.com.nd.momo.service;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import cn.com.nd.momo.dynamic.DynamicDB;
import cn.com.nd.momo.mention.Util;
import cn.com.nd.momo.mention.model.MentionInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

public class MentionMng {

    private Context mContext;
    private static MentionMng _instance;

    /**
     * Listeners kept in registration order; the same object can be added more than once.
     */
    private ArrayList<IMessageReceive> mCallbacks;
    private RabbitMQMng MQMng;
    private final static String TAG = "MentionMng ";
    private DynamicDB mDb;

    private MentionMng(Context context) {
        mContext = context;
        mCallbacks = new ArrayList<IMessageReceive>();
        MQMng = RabbitMQMng.RabbitMQmpFactory(mContext);
        MQMng.registerCallback("momo_feed", new MentionCallback());
        mDb = DynamicDB.initInstance(mContext);
    }

    /**
     * Lazily creates one shared instance without locking; the first call's context is kept and
     * later contexts are ignored.
     */
    public static MentionMng getInstance(Context context) {
        if (_instance == null) {
            _instance = new MentionMng(context);
        }
        return _instance;
    }

    /**
     * 注册@回调
     *
     * @param imt
     */
    public void registerCallback(IMessageReceive imt) {
        Log.i(TAG, "register call back");
        mCallbacks.add(imt);
    }

    /**
     * 解除注册回调
     *
     * @param imt
     * @param isClean 是否清空回调队列
     */
    public void unRegisterCallback(IMessageReceive imt, boolean isClean) {
        // When isClean is true the list is emptied first, so the search below finds nothing;
        // otherwise only the first listener equal to imt is removed, and the break ends the
        // iteration right after removal.
        if (isClean) {
            Log.i(TAG, "now unregister a list callback, clean history callbacks");
            mCallbacks.clear();
        }
        Iterator<IMessageReceive> itr = mCallbacks.iterator();
        while (itr.hasNext()) {
            IMessageReceive _imt = itr.next();
            if (_imt.equals(imt)) {
                mCallbacks.remove(_imt);
                break;
            }
        }
        Log.i(TAG, "after unregisterCallback length: " + mCallbacks.size());
    }

    // @消息的接收回调
    private class MentionCallback implements RabbitMQMng.IReceiveCallback {

        @Override
        public void onMessage(final String message) throws RemoteException, JSONException {

            // 消息体解析
            MentionInfo mentionInfo = Util.decondePushMention(message);
            Log.i(TAG, "mentionCallback:" + message);

            // A false result means the mention is treated as already read, and listeners are not
            // told.
            if (!mDb.dropOrInsertMention(mentionInfo)) {
                Log.i(TAG, "have read id:" + mentionInfo.getId());
                return;
            } else {
                Log.i(TAG, "have " + mCallbacks.size() + " callback instance");
                // 此处通知观察者
                for (int i = 0, len = mCallbacks.size(); i < len; i++) {
                    // Listeners get the original message text, not the decoded MentionInfo.
                    mCallbacks.get(i).onMessage(message);
                }
            }

        }

    }

}
