/*
 * Serves as the access point for mention data. It reads counts, plain mention lists and aggregated
 * mention lists from the local DynamicDB, fills missing feed text from the network, and writes
 * read state back to the database. It also relays pushed mentions to one listener at a time.
 * getInstance creates a single shared instance on first use and builds its collections then.
 * Pushed text arrives through the callback registered by bindService, is decoded from JSON, and is
 * passed through a Handler to the listener.
 */
package cn.com.nd.momo.mention.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.dynamic.AbsSdk;
import cn.com.nd.momo.dynamic.DynamicDB;
import cn.com.nd.momo.dynamic.DynamicItemInfo;
import cn.com.nd.momo.dynamic.DynamicSdk;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.mention.Util;
import cn.com.nd.momo.mention.model.AggregateMentionInfo;
import cn.com.nd.momo.mention.model.MentionInfo;
import cn.com.nd.momo.service.IMessageReceive;
import cn.com.nd.momo.service.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;

/**
 * @ 列表浮标类
 */
public class MentionSlideManager {
	private static MentionSlideManager instance;
	private HashMap<String, AggregateMentionInfo> datas;
	private ArrayList<String> items;
	private DynamicDB mDynamicDb;
	private Context mContext;
	private DynamicSdk mDynamicSdk;
	private ServiceManager mServiceMng;
	private OnMessageReceiveListener mOnMessageReceiveListener;
	private Queue<MentionInfo> mQueueMention;
	@SuppressWarnings("static-access")
	public static MentionSlideManager getInstance(Context context) {
		if (instance == null) {
			instance = new MentionSlideManager(context);
			instance.datas = new HashMap<String, AggregateMentionInfo>();
			instance.items = new ArrayList<String>();
			 instance.mQueueMention = new LinkedList<MentionInfo>();
		}
		return instance;
	}
	
	public int getUnreadCount() {
		return mDynamicDb.getUnreadCount();
	}
	
	public int getCount() {
		return mDynamicDb.getMentionCount();
	}

	/**
	 * Sets up the database, the network SDK and the service manager; the collections are set only
	 * by getInstance.
	 */
	public MentionSlideManager(Context context) {
		mContext = context;
		mDynamicDb = DynamicDB.initInstance(mContext);
		mDynamicSdk = new DynamicSdk();
		mServiceMng = new ServiceManager(mContext);
	}

	public ArrayList<AggregateMentionInfo> getAggregateList() {
		// Behaves the same as the overload below, with Long.MAX_VALUE as the time argument.
		ArrayList<AggregateMentionInfo> lstAggMenInfo = mDynamicDb.getAggMentionInfo(Long.MAX_VALUE);
		return setFeedContent(lstAggMenInfo);
	}
	
	public ArrayList<MentionInfo> getMentionList(long lastCommentTime) {
		return mDynamicDb.getMention(lastCommentTime);
	}
	
	public ArrayList<AggregateMentionInfo> getAggregateList(long lastCommentTime) {
		ArrayList<AggregateMentionInfo> lstAggMenInfo =  mDynamicDb.getAggMentionInfo(lastCommentTime);
		return setFeedContent(lstAggMenInfo);
	}
	
	public LinkedList<MentionInfo> getAllUnreadMention() {
		return mDynamicDb.getAllUnreadMention();
	}
	
	public LinkedList<MentionInfo> getAllUnreadMention(String excludeId) {
		return mDynamicDb.getAllUnreadMention(excludeId);
	}
	
	/**
	 * Receives each pushed mention that decoded without a JSON error.
	 */
	public interface OnMessageReceiveListener {
		public void onMessage(MentionInfo info);
	}
	
	/**
	 * Holds a single listener, and a new one replaces the old.
	 */
	public void setOnMessageReceiveListener(OnMessageReceiveListener l) {
		mOnMessageReceiveListener = l;
	}

	/** Clears the listener only while it is still l, so a newer screen's listener stays. */
	public void removeOnMessageReceiveListener(OnMessageReceiveListener l) {
		if (mOnMessageReceiveListener == l) {
			mOnMessageReceiveListener = null;
		}
	}
	
	public void bindService() {
		// Registers mCallback so that content pushed by the service reaches its onMessage.
		mServiceMng.bindService(1, mCallback);
	}
	
	public void unBindService() {
		mServiceMng.unBindService();
	}
	
	/**
	 * The Handler below was bound to the Looper of the thread that built this manager, so the
	 * listener runs on that thread and not on the one calling onMessage.
	 */
	private IMessageReceive mCallback = new IMessageReceive.Stub() {
		@Override
		public void onMessage(String content) throws RemoteException {
			Log.i("IMessageReceive content:" + content);
			Message msg = Message.obtain();
			try {
			// If decoding throws, msg.obj stays null and the message is still sent; the handler
			// then ignores it.
			MentionInfo mentionInfo = Util.decondePushMention(content);
			msg.obj = mentionInfo;
			} catch (JSONException e) {
				Log.e("JSONEXception:" + e.getMessage());
			}
			
			mMsgRecvHandler.sendMessage(msg);
		}
	};
	
	private Handler mMsgRecvHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		
			// A push is dropped silently when decoding failed or when no listener is set at that
			// moment.
			if (msg.obj != null) {
				MentionInfo mentionInfo = (MentionInfo) msg.obj;
				
				if (mOnMessageReceiveListener != null)
				mOnMessageReceiveListener.onMessage(mentionInfo);
			}

		};
	};
	
	/**
	 * Fills in feed fields in place for each entry whose content is empty, making one network call
	 * per such entry. It returns the same list, or null for null input.
	 */
	private ArrayList<AggregateMentionInfo> setFeedContent(ArrayList<AggregateMentionInfo> lstAggMenInfo) {
		if (lstAggMenInfo == null) {
			return null;
		}
		Iterator<AggregateMentionInfo> ite = lstAggMenInfo.iterator();
		while (ite.hasNext()) {
			AggregateMentionInfo aggMenInfo = ite.next();
			if(TextUtils.isEmpty(aggMenInfo.getContent())) {
				AbsSdk.SdkResult result;
				try {
					result = mDynamicSdk.getDynamicContentOpt(GlobalUserInfo.getSessionID(), aggMenInfo.getFeedId());
					// Any non-200 status skips the entry and leaves its content empty, so the next
					// call to this method requests it again.
					if (result.ret != 200) {
						Log.e("获取网络数据失败:" + result.ret);
						continue;
					}
					DynamicItemInfo item = (DynamicItemInfo) result.object;
					Log.i("从网络上获取feed，content："+item.text);
					aggMenInfo.setRealName(item.realname);
					aggMenInfo.setDateline(item.createAt);
				    aggMenInfo.setContent(item.text);
				    aggMenInfo.setClient(item.sourceName);
				    aggMenInfo.setFeedUid(item.uid);
				    aggMenInfo.setFeedUrl(item.avatar);
				} catch (JSONException e) {
					Log.e("获取动态时网络json数据解析错误");
					// Content set to "" still counts as empty, so this entry is also retried on
					// the next call.
					aggMenInfo.setContent("");
				}
			}
		}
		return lstAggMenInfo;
	}
	
	/**
	 * Returns "" when the status is not 200 or the JSON fails to parse. A non-200 status also
	 * shows a toast with the status code.
	 */
	public String getFeedContent(String feedId) {
		String content="";
		AbsSdk.SdkResult result;
		try {
			result = mDynamicSdk.getDynamicContentOpt(GlobalUserInfo.getSessionID(), feedId);
			if (result.ret != 200) {
				Toast.makeText(mContext, "获取网络数据失败:" + result.ret, Toast.LENGTH_LONG).show();
			}
			else {
				DynamicItemInfo item = (DynamicItemInfo) result.object;
				content = item.text;
			}
		} catch (JSONException e) {
			Log.e("获取动态时网络json数据解析错误");
		}
		return content;
	}
	
	public void setReadState(String mentionId, String feedId) {
		mDynamicDb.setReadState(mentionId, feedId);
	}
	
	public void setReadState(String mentionId) {
		Log.i("setReadState");
		mDynamicDb.setReadState(mentionId);
	}
	
	public void setAllReadState() {
		Log.i("setAllReadState");
		mDynamicDb.setAllReadState();
	}

	public void refreshDB(ArrayList<MentionInfo> lstMentionInfo) {
		// Null or empty input is a no-op.
		if (lstMentionInfo == null || lstMentionInfo.size() == 0) {
			Log.i("there is not data for refresh");
			return;
		}
		
		int len = lstMentionInfo.size();
		// Items are handed to the database one at a time, in list order.
		for (int i=0; i<len; ++i) {
			mDynamicDb.dropOrInsertMention(lstMentionInfo.get(i));
		}
	}
}
