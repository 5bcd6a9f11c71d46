/*
 * Runs the background messaging service. On creation it registers a receiver for incoming SMS
 * broadcasts, then initializes the database, conversation manager, mention manager and
 * message-queue manager; onDestroy tears the conversation and queue managers down and unregisters
 * the receiver. Activities drive it in two ways: by startService intents whose action picks a
 * branch in onStart, and by binding with the bind action to obtain mConvBindle. The binder methods
 * forward to ConversationMng or RabbitDB and fan results out to every IMessageTransfer callback
 * held by ConversationMng. The public static flags appAlive and inFront are written from the
 * app-status intent.
 */
package cn.com.nd.momo.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.text.TextUtils;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.api.RequestUrl;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;
import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.activity.MOMOSmsActivity;
import cn.com.nd.momo.im.buss.ChatContentView;
import cn.com.nd.momo.im.buss.ConversationManager;
import cn.com.nd.momo.im.buss.MSConvManager;
import cn.com.nd.momo.im.buss.MessageItem;
import cn.com.nd.momo.im.buss.MessageManager;
import cn.com.nd.momo.im.buss.MoBcReceiver;
import cn.com.nd.momo.im.buss.PendingMoSmsTask;
import cn.com.nd.momo.im.buss.RogerSender;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.manager.AutoLoginManager;
import cn.com.nd.momo.activity.GlobalUserInfo;

import com.android.mms.data.Telephony;
import com.android.mms.exception.MmsException;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MQService extends Service {

    protected static final String TAG = "MQService";
    private NotificationManager mNotificationManager = null;
    /**
     * Same value as NotificationMng's private NOTIFY_ID, so cancelling it here removes the
     * notification that NotificationMng posts.
     */
    public static final int NOTIFY_ID = 101117;
    
    private ConversationMng mConvMng ;
    /**
     * Guards the init call within onCreate; the login action in onStart calls init again without
     * checking this flag.
     */
    private boolean isConvInited = false;
	private MoBcReceiver mMoBCreceiver;
    
    /**
     * Written only by the app-status action; startPopupActivity reads same-named extras from its
     * own intent, not these fields.
     */
    public static boolean appAlive = false;
    public static boolean inFront = false;
    
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        // Paired with unRegisterSmsRecver in onDestroy; unregisterReceiver throws for a receiver
        // that is not registered, so the two must stay balanced.
        registerSmsRecver();
        
        GlobalUserInfo.checkLoginStatus(this);
        // Must come before any RabbitDB.instance() call, and the binder methods make such calls.
        RabbitDB.initInstance(this);
        mConvMng = ConversationMng.getInstance(this);
        if(!isConvInited)
        {
        	isConvInited = true;
        	mConvMng.init();
        }
        // @-mentions arrive through the message queue (exchange momo_feed)
        MentionMng.getInstance(this);
        RabbitMQMng.RabbitMQmpFactory(this).init();
        
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
        if(intent!=null){
        	Log.d(TAG, "onStart, action:" + intent.getAction());
            String action = intent.getAction();
            if(getString(R.string.action_message_destroy).equals(action))
            {
                Log.i(TAG, "going to stop self");
                mConvMng.logout();
                GlobalUserInfo.checkLoginStatus(this);
                if(mNotificationManager==null)
                {
                    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                }
                mNotificationManager.cancel(NOTIFY_ID);
            }
            else if(getString(R.string.action_message_login).equals(action))
            {
                Log.i(TAG, "onStart action login");
            	GlobalUserInfo.checkLoginStatus(this);
            	mConvMng.init();
            }
            else if(getString(R.string.action_message_launch).equals(action)){
                GlobalUserInfo.checkLoginStatus(this);
				// The pending SMS task runs only when RabbitSetting.needSms is set; its completion
				// callback just logs.
				if (RabbitSetting.needSms) {
					PendingMoSmsTask task = PendingMoSmsTask.getInstance(this);
					task.startTask(new PendingMoSmsTask.ParseDone() {
						@Override
						public void done(Group<ChatLocal> group) {
							Log.d(TAG, "DONE");
						}
					});
				}
            }
            else if(getString(R.string.action_message_popup).equals(action)){
            	// it may log in and look the SMS's link up on the server, which the main thread must not
            	new Thread() {
            		public void run() {
            			startPopupActivity(intent);
            		}
            	}.start();
            }
            else if(getString(R.string.action_message_refresh).equals(action)){
            	if(mConvMng!=null)
            	{
            		mConvMng.notifyConvRefresh();
            	}
            }
            else if("momo.sms.action.send".equals(action)){
            	try {
					insertSms(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
            else if(getString(R.string.action_app_status).equals(action)){
            	// Each flag falls back to false when its extra is missing.
            	MQService.appAlive =  intent.getBooleanExtra("appAlive", false);
            	MQService.inFront =  intent.getBooleanExtra("inFront", false);
            }
            else if(getString(R.string.action_message_read).equals(action))
            {
                // Goes through the same binder method a bound client would call, so the read path
                // is identical either way.
                String oid = intent.getStringExtra("oid");
                try
                {
                    mConvBindle.notifyMsgRead(oid);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }      	
           }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // A binder is returned only for the bind action; a null intent, a null action or any other
        // action yields null, and no connection is handed back.
        IConversationService.Stub ret = null;
        Log.i(TAG, "onBind, action:");
        if(intent!=null)
        {
            String action = intent.getAction();
            if(action!=null)
            {
                Log.i(TAG, "onBind, action:" + action);
                if(getString(R.string.action_message_bind).equals(action))
                {
                    ret = mConvBindle;
                }
                else
                {
                	Log.e(TAG, "onbind return null, action not match------------");
                }
             }
        }
        return ret;
    }
    
    @Override
    public void onRebind(Intent intent)
    {
    	Log.i(TAG, "onRebind");
    	super.onRebind(intent);
    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        mConvMng.destroy();
        RabbitMQMng.RabbitMQmpFactory(this).destroy();
        unRegisterSmsRecver();
        super.onDestroy();
        
        FlurryAgent.onEndSession(this);
    }

    /**
     * Binder that bound activities use. Most calls either forward to ConversationMng or walk
     * ConversationMng.getCallbacks() and invoke the same method on each registered
     * IMessageTransfer.
     */
    private final IConversationService.Stub mConvBindle = new IConversationService.Stub() {
        @Override
        public void registerCallback(IMessageTransfer callback, boolean y) throws RemoteException {

        	mConvMng.registerCallback(callback,y);
        }
        
        @Override
        public void unregisterCallback(IMessageTransfer callback, boolean y) throws RemoteException {
        	mConvMng.unRegisterCallback(callback, y);
        }

        @Override
        public void setUserInfo(boolean isDebug, String api_url, String uid, String name, String session_id, int result_code) throws RemoteException {
            RabbitSetting.setDebug(isDebug);
        }

        @Override
        public void setCurrentConv(String talkID, long threadID) throws RemoteException {
        	mConvMng.setCurrentConv(talkID, threadID);
        }
        
        @Override
        public void requestUserInfo() throws RemoteException {
            Log.i(TAG, "get request userinfo from activity");
            // Pushes the current user to every registered callback; nothing is sent while no UID
            // is known.
            setUserInfoForActivity();
        }

        // Called by clients and internally from notifyMsgRead. It tells each callback the
        // conversation was read, then refreshes the unread count shown in the UI.
        public void notifyConvRead(String oid) throws RemoteException {
        	ArrayList<IMessageTransfer> tmp = mConvMng.getCallbacks();
            for (Iterator<IMessageTransfer> itr=tmp.iterator(); itr.hasNext();) {
            	IMessageTransfer imt = itr.next();
            	imt.onConvRead(oid);
            }
            notifyUnreadCount();
        }
        
        // Forwards the conversation JSON unchanged to every callback; notifyMsgDel uses it to
        // publish the new latest message.
        public void notifyConvChange(String convJson)
                throws RemoteException {
        	
        	ArrayList<IMessageTransfer> tmp = mConvMng.getCallbacks();
            for (Iterator<IMessageTransfer> itr=tmp.iterator(); itr.hasNext();) {
            	IMessageTransfer imt = itr.next();
            	imt.onConvChange(convJson);
            }            
        }

        @Override
        public void sendMsg(String msg) throws RemoteException {
        	mConvMng.sendMessage(msg);
        }

        @Override
        public void notifyMsgRead(String oid) throws RemoteException {
        	// Acts only when setTalkRead changed at least one row. The newest message from the
        	// other side supplies the id for the roger receipt; when no such message exists, no
        	// receipt, callback or notification clearing happens.
        	if(RabbitDB.instance().setTalkRead(oid)>0)
        	{
				ChatLocal newest = RabbitDB.instance().getLatestTalkOtherRead(oid);
        		//Send ROGER Msg
				if(newest!=null) {
					RogerSender sender = new RogerSender(oid);
					mConvMng.sendRoger(sender.createRogerMsgReceived(newest.getId()));
					this.notifyConvRead(oid);
					NotificationMng.clearNotify(MQService.this);
				}
        		
        	}
        }

		@Override
		public void notifyConvDel(String oid, long threadId)
				throws RemoteException {
			// Local IM rows are always removed. A positive threadId also deletes the system
			// SMS/MMS conversation, while zero or a negative value means there is no SMS thread.
			RabbitDB.instance().deleteTalk(oid);
			if (threadId > 0) {
				ConversationManager.deleteConversationList(MQService.this,
						threadId, true);
			}

			ArrayList<IMessageTransfer> tmp = mConvMng.getCallbacks();
			for (Iterator<IMessageTransfer> itr = tmp.iterator(); itr
					.hasNext();) {
				IMessageTransfer imt = itr.next();
				imt.onConvDel(oid, threadId);
			}
			notifyUnreadCount();
		}

        @Override
        public void notifyMsgDel(String oid, String other, boolean smsMms, long threadId) throws RemoteException {

            // Only IM messages whose delete removed a row are handled. The conversation's new
            // latest entry is chosen between the newest local IM chat and the last SMS/MMS item of
            // the thread; an item whose msg id is 0 counts as no item.
            if (!smsMms && (RabbitDB.instance().deleteMessage(oid) > 0)) {
                ChatLocal stocalLatestTalk = RabbitDB.instance().getLatestTalk(other);
                MessageItem item = null;
                if (threadId > 0) {
                    try {
                        item = MessageManager.getLastMessageItem(MQService.this, threadId);
                    } catch (MmsException e) {
                        e.printStackTrace();
                    }
                }

                boolean isNull = (item != null && item.getMsgId() == 0);
                // With neither an IM chat nor an SMS item left, the whole conversation is removed
                // through notifyConvDel instead of being updated.
                if ((item == null || isNull) && stocalLatestTalk == null) {
                    notifyConvDel(other, threadId);
                } else {
                    ChatLocal newLatest = null;
                    if (item != null && !isNull) {
                        newLatest = MSConvManager.msgToChat(MQService.this, item);
                    }
                    // An SMS-derived chat in state 0 is published as state 1.
                    if (newLatest != null && newLatest.getState() == 0) {
                        newLatest.setState(1);
                    }
                    try {
                        // The newer of the two candidates wins. For example, an SMS at 100 against
                        // an IM chat at 200 picks the IM chat, while equal timestamps pick the
                        // SMS. With no SMS candidate, the IM chat is used.
                        notifyConvChange(new ChatParser().toJSONObject(
                                (newLatest != null) ? (stocalLatestTalk==null) ? newLatest.getChat() :
                                        (newLatest.getTimestamp() < stocalLatestTalk.getTimestamp())
                                                ? stocalLatestTalk.getChat() : newLatest.getChat()
                                        : stocalLatestTalk.getChat()).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

		@Override
		public void registerGlobalCallback(IMessageGlobal callback)
				throws RemoteException {
			mConvMng.registerGlobalCallback(callback);
		}

		@Override
		public void unregisterGlobalCallback(IMessageGlobal callback)
				throws RemoteException {
			mConvMng.unregisterGlobalCallback(callback);
		}

		@Override
		public void notifyUnreadCount() throws RemoteException {
			mConvMng.showUnReadCountToUI();
		}
		
		@Override
		public void sendAudioFrame(String to, byte[] frame) throws RemoteException
		{
			mConvMng.sendAudioFrame(to, frame);
		}
  };
    

    /**
     * Records the result of an SMS send in the system sent box and reports it to clients. The chat
     * extra is parsed first, so invalid JSON throws before anything is inserted.
     */
    private void insertSms(Intent data) throws JSONException{
    	String phoneNumber = data.getStringExtra("phone_number");
    	String content = data.getStringExtra("content");
    	long threadId = data.getLongExtra("thread_id", 0);
    	String strChat = data.getStringExtra("chat");
    	
    	ChatLocal chat = new ChatLocal(new ChatParser().parse(new JSONObject(strChat)));
    	
        // A missing result_code defaults to RESULT_ERROR_NO_SERVICE, so the message is stored as
        // failed rather than dropped.
        int resuleCode = data.getIntExtra("result_code", SmsManager.RESULT_ERROR_NO_SERVICE);
        
        switch (resuleCode) {
        // Success inserts with -1 and sets state 3; each of the four listed failure codes inserts
        // with the code itself and sets state 6.
        case Activity.RESULT_OK:
        	chat.uri = MessageManager.insertSms(this, Telephony.Sms.Sent.CONTENT_URI, phoneNumber, content, threadId, -1);
        	chat.setState(3);
        	break;
        case SmsManager.RESULT_ERROR_RADIO_OFF:
        case SmsManager.RESULT_ERROR_NO_SERVICE:
        case SmsManager.RESULT_ERROR_NULL_PDU:
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        	chat.uri = MessageManager.insertSms(this, Telephony.Sms.Sent.CONTENT_URI, phoneNumber, content, threadId, resuleCode);
        	chat.setState(6);
            break;
        default:
        	// Any other code returns here, with no insert and no callback.
        	Log.e(TAG, "unkonw result code");
        	return;
        }
        
        if (mConvMng!=null) {
        	ArrayList<IMessageTransfer> tmp = mConvMng.getCallbacks();
        	for (IMessageTransfer imt : tmp) {
        		try {
					// Each callback receives the chat JSON, the inserted SMS uri and the thread
					// id.
					imt.onSmsSendStatus(new ChatParser().toJSONObject(chat.getChat()).toString(), chat.uri.toString(), threadId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
        	}
		}
    }

	/**
	 * Sends the same user data to every callback: debug is always false, and the result code is 1
	 * when logged in, otherwise 0.
	 */
	private void setUserInfoForActivity() throws RemoteException {
		if (GlobalUserInfo.getUID() == null || GlobalUserInfo.getUID().equals("")) {
			return;
		}

		for (Iterator<IMessageTransfer> itr = mConvMng.getCallbacks().iterator(); itr.hasNext();) {
			IMessageTransfer imt = itr.next();
			imt.setUserInfo(false, RequestUrl.URL_API, GlobalUserInfo.getUID(), GlobalUserInfo.getName(), GlobalUserInfo.getSessionID(),
					GlobalUserInfo.hasLogined() ? 1 : 0);
		}
	}
    
    private void registerSmsRecver() {

        // Asks for the highest int priority in the ordered SMS_RECEIVED broadcast, so this
        // receiver is placed ahead of lower-priority ones as far as the platform honours the
        // value.
        IntentFilter localIntentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localIntentFilter.setPriority(Integer.MAX_VALUE);
        Log.v("MyBrocast.onReceive", "onCreate");
        mMoBCreceiver = new MoBcReceiver();
        registerReceiver(mMoBCreceiver, localIntentFilter);     
	}
	
	private void unRegisterSmsRecver() {
		unregisterReceiver(mMoBCreceiver);
		
	}
	
    /**
     * Runs on a worker thread because it can log in and call the server. It resolves an incoming
     * SMS into a chat, plays a sound, may open the popup activity, and then either marks the
     * thread read or posts a notification.
     */
    private void startPopupActivity(Intent intent) {
        String strPhoneNumber = intent.getStringExtra("cn.com.nd.momo.sms.number");
        String strContent = intent.getStringExtra("cn.com.nd.momo.sms.content");
        long lRecvTime = intent.getLongExtra("cn.com.nd.momo.sms.recvtime", 0);
        long lMsgId = intent.getLongExtra("cn.com.nd.momo.sms.msmids", 0);
        boolean duntShow = intent.getBooleanExtra("cn.com.nd.momo.sms.duntshow", false);
        boolean appAlive = intent.getBooleanExtra("cn.com.nd.momo.sms.appAlive", false);
        boolean inFront = intent.getBooleanExtra("cn.com.nd.momo.sms.inFront", false);
        Uri intentUri = intent.getData();
        // A login status of exactly 1 counts as logged in; otherwise a synchronous auto-login is
        // attempted, and its result is what the popup and notification receive.
        boolean isLogin = (GlobalUserInfo.mLoginStatus == 1);
        
        if (!isLogin) {
            isLogin = AutoLoginManager.GetInstance(this, true).startLogin();
            Log.d(TAG, "isLogin:" + isLogin);
        }
        
		// Clients are told about the new SMS/MMS by uri before any server lookup, so lists can
		// update even when that lookup fails.
		if (intentUri != null && mConvMng!=null) {
			ArrayList<IMessageTransfer> tmp = mConvMng.getCallbacks();
			for (Iterator<IMessageTransfer> itr = tmp.iterator(); itr.hasNext();) {
				IMessageTransfer imt = itr.next();
				try {
					imt.onSmsMms(intentUri.toString());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
        
        ChatLocal chat = null;
        // Only content containing the momo.im marker is sent to the server. A MoMoException leaves
        // chat null, which selects the plain-text fallback below.
        if(isMomoMessage(strContent)){
	        try {
				chat = new ChatLocal(MoMoHttpApi.postIMMessageBySms(strContent));
			} catch (MoMoException e) {
				e.printStackTrace();
			}
        }
        Log.d(TAG, "analyze data from net success?" + (chat != null));
        
        String sender_name = strPhoneNumber;
        // The fallback is a text chat whose sender name is the matching contact's formatted name
        // when one is found, or else the raw phone number.
        if(chat==null){
        	chat = new ChatLocal(new Chat());
			User sender = new User();
			Contact contact = getContact(strPhoneNumber);
			if (contact != null && !TextUtils.isEmpty(contact.getFormatName())) {
				sender_name = contact.getFormatName();
			}

			ChatContent.Text chatContent = new ChatContent.Text();
			chatContent.setText(strContent);
			chat.setContent(chatContent);
			chat.setTimestamp(lRecvTime);

			sender.setMobile(strPhoneNumber);
			sender.setName(sender_name);
			chat.setSender(sender);
        } else if (!ChatContentView.isSupportedContent(chat)) {
            ChatContent.Text chatContent = new ChatContent.Text();
            chatContent.setText(strContent);
            chat.setContent(chatContent);
        }

        String jChat = "";
        ChatParser parser = null;
        try {
            parser = new ChatParser();
            // If serialization fails, jChat stays empty, and NotificationMng cannot parse it, so
            // it posts nothing.
            jChat = parser.toJSONObject(chat.getChat()).toString();
        } catch (JSONException e) {
            Log.e(TAG, "parse json error");
        }

        // The sound plays for every SMS handled here, popup or not. MediaPlayer.create returns
        // null on failure, and the completion listener releases the player.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.breeding);
        if (mp != null) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }

		// These are the local values from the intent extras, which shadow the static fields. The
		// popup opens only when none of the three flags is set.
		if (!duntShow && !inFront && !appAlive) {
			Intent startIntent = new Intent(this, MOMOSmsActivity.class);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startIntent.setData(intentUri);
			startIntent.putExtra("cn.com.nd.momo.sms.data", jChat);
			startIntent.putExtra("cn.com.nd.momo.sms.msmids", lMsgId);
			startIntent.putExtra("cn.com.nd.momo.sms.islogin", isLogin);
			Log.d(TAG, "startActivity");
			startActivity(startIntent);
		}

		if (mConvMng != null) {
			/*
			 * 当当前会话是最新SMS/MMS所在的会话，则不需notify，直接markread
			 */
			MessageItem item = MessageManager.getMmsSms(this, intentUri);
			// The thread check requires a positive current thread, so a thread id of 0 never
			// matches when no conversation is open.
			if (item != null && mConvMng.getCurrentTalkingThread() > 0 && mConvMng.getCurrentTalkingThread() == item.getThreadId()) {
				ConversationManager.markRead(this, item.getThreadId());
			} else {
				NotificationMng.showSmsNotify(this, intentUri, jChat, String.valueOf(lMsgId), isLogin);
			}
		} else {
			NotificationMng.showSmsNotify(this, intentUri, jChat, String.valueOf(lMsgId), isLogin);
		}
    }
    
	/**
	 * Looks for the marker anywhere in the text, case-insensitively; for example, "see
	 * x.MOMO.IM/a" matches. The pattern is compiled on every call.
	 */
	private boolean isMomoMessage(String conent) {
		Pattern p = Pattern.compile("\\.momo\\.im", Pattern.CASE_INSENSITIVE);
		Matcher match = p.matcher(conent);
		return match.find();
	}
    
	/**
	 * Stops at the first hit. For example, "+8612345" is tried as "+8612345", then "8612345",
	 * "612345" and "12345", and null is returned if none match.
	 */
	public static Contact getContact(String phoneNumber) {
		// Retry the lookup with up to three leading characters dropped
		Contact contact = null;
		int j = 0;
		while (j < 4 && contact == null) {
			String searchStr = phoneNumber.substring(j);
			Log.d(TAG, "searchStr:" + searchStr);
			contact = MoMoContactsManager.getInstance().getContactByPhoneNumber(searchStr);
			j++;
		}
		return contact;
	}


}
