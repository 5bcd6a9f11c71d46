/*
 * Registers a message callback with the MentionMng singleton for a Context and removes it again.
 * bindService stores the type and callback and registers the callback, and unBindService
 * unregisters the stored one. The constructor also prepares an Intent aimed at MQService and a
 * connection object whose disconnect handler clears mService.
 */
package cn.com.nd.momo.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ServiceManager {
	
	private static final String TAG = "ServiceManager";

	private int mType;

	private Context mContext;

	private IMQService mService;

	private MQServiceConnection mServiceConn;

	private Intent mIntent;

	private IMessageReceive mCallback;

	private String mId;

	public ServiceManager(Context context) {

		mContext = context;
		mServiceConn = new MQServiceConnection();
		mIntent = new Intent(mContext, MQService.class);

		mId = "";
	}
	
	public void setId(String id) {
		mId = id;
	}

	/**
	 * Records type and callback and hands the callback to MentionMng, which calls it for each new
	 * mention. A null callback returns false and keeps the earlier values.
	 */
	public boolean bindService(int type, IMessageReceive callback) {
		
		if (callback == null) {
			return false;
		}
		
		mType = type;
		mCallback = callback;
		MentionMng.getInstance(mContext).registerCallback(callback);
		
		return true;
	}

	/**
	 * Does nothing if no bindService call has succeeded. Otherwise it unregisters the last stored
	 * callback with false, and mCallback stays set.
	 */
	public void unBindService() {
		if (mCallback != null) {
			MentionMng.getInstance(mContext).unRegisterCallback(mCallback, false);
		}
	}

	class MQServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			// Drops the binder reference once the connection to the service is lost.
			mService = null;
		}
	}

}
