/*
 * Routes chat traffic between the screens and a push service, with an HTTP fallback for sends. A
 * lazily created singleton subscribes to three push businesses, and onMessage sends each incoming
 * packet either to onTextMessage or, for "audio/amr" headers, to onAudioFrame; both store to
 * RabbitDB and fan out to the registered IMessageTransfer and IMessageGlobal callbacks. Outgoing
 * chats pass ChatSender.prepareChat, then the push; a per-chat timer in mMsgSendingFailTimers
 * posts them over HTTP unless this account's own copy comes back first. The shared state is the
 * two callback lists, the current conversation id, the timer map and the partial incoming audio in
 * mAudioFrames.
 */
package cn.com.nd.momo.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.parsers.json.RogerParser;
import cn.com.nd.momo.sync.manager.ContactSyncManager;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Roger;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.buss.ChatSender;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.buss.RogerSender;
import cn.com.nd.momo.im.buss.audio.AudioFrameIncome;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.activity.GlobalUserInfo;

import com.flurry.android.FlurryAgent;

import im.momo.service.pushable.helpers.IPushServiceCallback;
import im.momo.service.pushable.helpers.PushServiceBinder;
import im.momo.service.pushable.proxy.parsers.json.SMSPSubscribeParser;
import im.momo.service.pushable.proxy.types.Group;
import im.momo.service.pushable.proxy.types.SMSPBusiness;
import im.momo.service.pushable.proxy.types.SMSPSubscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMng
{

	private final static String TAG = "ConversationMng";

	/**
	 * Created by the first getInstance call; later calls return it and ignore their Context.
	 */
	private static ConversationMng _instance;

	/**
	 * Screens that receive messages, rogers and refresh events; guarded by its own monitor, and
	 * read only through copies from getCallbacks when events are dispatched.
	 */
	private ArrayList<IMessageTransfer> mCallbacks = new ArrayList<IMessageTransfer>();

	/**
	 * Listeners for the total unread count; each is told the count on registration and after each
	 * updateToUI(String) that completes.
	 */
	private ArrayList<IMessageGlobal> mGlobalCallbacks = new ArrayList<IMessageGlobal>();

	/**
	 * Instance field initializers, pushServiceCallback among them, run before this body, so the
	 * started thread always sees a non-null callback to register.
	 */
	private ConversationMng(Context context){
		mContext = context;
		
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// Gives this thread its own message queue; Looper.loop() at the end keeps it
				// running after the subscription is made.
				Looper.prepare();
				PushServiceBinder ssb = PushServiceBinder.prepare(
						mContext, SERVER_KEY );
    			ssb.registerCallback(pushServiceCallback);
    			PushServiceBinder.instance().subscribe(getMomoSubscribe());
    			Looper.loop();
			}
		}).start();
	}

	/**
	 * Builds a single subscription for this app key and the current OAuth token, covering the
	 * momo_im, momo_sys and momo_audio businesses, and wraps it in a one-element array. The token
	 * is read at call time, so calls made after a login carry the new token.
	 */
	private JSONArray getMomoSubscribe(){
    	SMSPSubscribe subscribe = new SMSPSubscribe();
    	subscribe.setAppkey(SERVER_KEY);
    	subscribe.setToken(GlobalUserInfo.getOAuthKey());
    	subscribe.setInclusive(false);

    	Group<SMSPBusiness> businessGroup = new Group<SMSPBusiness>();
    	
    	SMSPBusiness momoim = new SMSPBusiness();
    	momoim.setName("momo_im");
    	
    	businessGroup.add(momoim);
    	
    	SMSPBusiness momosys = new SMSPBusiness();
    	momosys.setName("momo_sys");
    	
    	businessGroup.add(momosys);
    	
    	SMSPBusiness momoaudio = new SMSPBusiness();
    	momoaudio.setName("momo_audio");
    	
    	businessGroup.add(momoaudio);
    	
    	subscribe.setBusinessGroup(businessGroup);

    	JSONObject json = new JSONObject();
    	// If serialization fails, an empty JSON object is still put in the array, so the caller
    	// always gets one element.
    	try {
    		json = new SMSPSubscribeParser().toJSONObject(subscribe);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	JSONArray subs = new JSONArray();
    	subs.put(json);
    	// Kept so logout unsubscribes exactly what was last subscribed; init and the constructor
    	// thread both overwrite it.
    	lastMomoSubscribe = subs;
    	return subs;
    }    

	/**
	 * No synchronization: two threads calling this at once on the first use could each build an
	 * instance.
	 */
	public static ConversationMng getInstance(Context context)
	{
		if (_instance == null)
		{
			_instance = new ConversationMng(context);
		}
		return _instance;
	}

	/**
	 * Id of the conversation on screen, compared with sender and other-party ids to choose the
	 * read state 1 over 0 and a "received" roger over an "inboxed" one.
	 */
	private String mCurrentTalking = "";

	/**
	 * Stored by setCurrentConv and returned as is; nothing else in this class reads it.
	 */
	private long mCurrentTalkingThread = 0;

	/**
	 * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
	 * posted toasts and refreshes run there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * When an outgoing message from a client other than this one was last seen; cleared by an
	 * outgoing message from this client.
	 */
	private Date otherClientMsgSentTime = null;

	/**
	 * Five minutes in milliseconds (300000): incoming notifications stay quiet for this long after
	 * another client sent.
	 */
	private long currentClientMsgNotifyResumeTime = 1000 * 60 * 5;

	/**
	 * Entry point for every push packet. The header is JSON; a missing "timestamp" becomes 0. Any
	 * header other than contentType "audio/amr" goes to onTextMessage, and audio frames carry no
	 * timestamp.
	 */
	private IPushServiceCallback pushServiceCallback = new IPushServiceCallback() {
		
		@Override
		public void onMessage(String header, byte[] content) {
			Log.i(TAG, "onMessage from push: " + header);
			try {
				JSONObject json = new JSONObject(header);
				if (!json.has("contentType")) {
					
					long timestamp = 0;
					
                    if(json.has("timestamp")){
                        timestamp = json.getLong("timestamp");
                    }
                    
					onTextMessage(content, timestamp);
					
				} else if ("audio/amr".equals(json.get("contentType"))) {
					onAudioFrame(content);
				} else {
					long timestamp = 0;
					
                    if(json.has("timestamp")){
                        timestamp = json.getLong("timestamp");
                    }
                    
					onTextMessage(content, timestamp);
				}
			} catch (JSONException ex) {
				// A header that is not valid JSON drops the whole packet.
				ex.printStackTrace();
			}
			
		}
		
		@Override
		public void onMessageSendSuccess(String header, byte[] conetnt) {
			
		}
		
		@Override
		public void onMessageSendFailure(String header, byte []msg) {
			
		}
	};

	private JSONArray lastMomoSubscribe = null;

	/**
	 * Receives the outcome of ChatSender.prepareChat started by sendMessage(String). On success
	 * the prepared chat is serialized again and pushed through sendChat.
	 */
	private ChatSender.OnPreparedListener mOnUploadResultListener = new ChatSender.OnPreparedListener(){

		@Override
		public void onSuccess(ChatLocal chat) {
			sendChat(chat);
			Log.i(TAG, "upload result chat success");
		}

		// Marks the chat with state 6, the state every failure path here sets, then tells the
		// screens and stores it before showing why.
		@Override
		public void onFail(ChatLocal chat, final int why) {
			try {
                chat.setState(6);
				JSONObject json = new ChatParser().toJSONObject(chat.getChat());
				updateToUI(json, 6, 0);
				RabbitDB.instance().addTalk(chat);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// prepareChat runs on a background thread, so the toast is posted to mHandler's thread
			// instead of being shown from here.
			mHandler.post(new Runnable()
	        {
	            public void run()
	            {
	            	Toast.makeText(mContext, "失败，可能服务器在做调整：" + why, 5000).show();
	            }
	        });
		}
		
	};

	/**
	 * Call after login. The background part first marks leftover sending chats as failed, then
	 * refreshes the conversation list; only on result 200 are the screens and the unread count
	 * refreshed, on mHandler's thread. The subscription below runs at once on the calling thread,
	 * not after the refresh.
	 */
	public void init(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "init");
                RabbitDB.instance().setSendingTalkFail();
                if(IMUtil.refreshIMList()==200){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyConvRefresh();
                            showUnReadCountToUI();
                        }
                    });
                }
            }
        }).start();
		
		// prepare is called with the context and key again before subscribing, in case the
		// constructor thread has not yet done so.
		PushServiceBinder ssb = PushServiceBinder.prepare(
				mContext, SERVER_KEY );
		
        ssb.subscribe(getMomoSubscribe());
    }

	public void destroy(){
		logout();
	}

	/**
	 * Unsubscribes with the array saved by the last getMomoSubscribe call, so the same businesses
	 * and token are removed.
	 */
	public void logout(){
		Log.i(TAG, "Loogout");
		PushServiceBinder.instance().unsubscribe(lastMomoSubscribe);
	}

	/**
	 * Works on a copy from getCallbacks; a RemoteException from one screen is logged and the rest
	 * are still told.
	 */
	public void notifyConvRefresh()
	{
		Iterator<IMessageTransfer> itr = getCallbacks().iterator();
		while (itr.hasNext())
		{
			IMessageTransfer imt = itr.next();
			try
			{
				imt.onConvRefresh();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A copy taken under the list's lock, so a caller can iterate it while screens register or
	 * unregister.
	 */
	public ArrayList<IMessageTransfer> getCallbacks()
	{
		synchronized (mCallbacks)
		{
			return new ArrayList<IMessageTransfer>(mCallbacks);
		}
	}

	/**
	 * Same database step as in init, without the list refresh; the screens are refreshed only when
	 * at least one chat changed state.
	 */
	public void setSendingTalkFail(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "setSendingTalkFail");
				int count = RabbitDB.instance().setSendingTalkFail();
				if(count>0){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ConversationMng.this.notifyConvRefresh();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Duplicates are accepted, and the new listener gets the current unread count right away. This
	 * list is not locked, unlike mCallbacks.
	 */
	public void registerGlobalCallback(IMessageGlobal callback)
	{
		mGlobalCallbacks.add(callback);
		showUnReadCountToUI();
	}

	public void unregisterGlobalCallback(IMessageGlobal callback)
	{
		Iterator<IMessageGlobal> itr = mGlobalCallbacks.iterator();
		while (itr.hasNext())
		{
			IMessageGlobal imt = itr.next();
			// Removes only the first equal listener; breaking right after the removal keeps the
			// iterator from being advanced over a changed list.
			if (imt.equals(callback))
			{
				mGlobalCallbacks.remove(imt);
				break;
			}
		}
	}

	/**
	 * Reads the size without taking the list's lock.
	 */
	public boolean hasCallbacks()
	{
		return mCallbacks.size() > 0;
	}

	/**
	 * The list flag is ignored here; the same callback registered twice gets each event twice.
	 */
	public void registerCallback(IMessageTransfer callback, boolean list)
	{
		synchronized (mCallbacks)
		{
			Log.d(TAG, "register call back" + mCallbacks.toString());
			mCallbacks.add(callback);
		}
	}

	public void unRegisterCallback(IMessageTransfer callback, boolean list)
	{
		synchronized (mCallbacks)
		{
		// With list set, every registered callback is dropped, so the search below finds nothing
		// and the given callback goes with the rest.
		if (list)
		{
			Log.i(TAG, "now unregister a list callback, clean history callbacks");
			mCallbacks.clear();
		}
		
		Iterator<IMessageTransfer> itr = mCallbacks.iterator();
		while (itr.hasNext())
		{
			IMessageTransfer imt = itr.next();
			if (imt.equals(callback))
			{
				// The break after removing keeps the iterator from running on over the changed
				// list.
				mCallbacks.remove(imt);
				break;
			}
		}
		}

		Log.i(TAG, "after unregisterCallback length: " + mCallbacks.size());
	}

	/**
	 * Pass the id of the open conversation; incoming messages whose sender matches it are stored
	 * as read (state 1).
	 */
	public void setCurrentConv(String conv, long threadID)
	{
		mCurrentTalking = conv;
		mCurrentTalkingThread = threadID;
	}
	
	public long getCurrentTalkingThread(){
		return mCurrentTalkingThread;
	}

	/**
	 * Takes a chat as JSON from a screen. A missing "kind" throws JSONException, which is only
	 * printed; "mobile_sms" goes to sendMobileSms.
	 */
	public void sendMessage(final String msgJson)
	{
		JSONObject json;
		try
		{
			json = new JSONObject(msgJson);
			if ("mobile_sms".equals(json.getString("kind")))
			{
				sendMobileSms(json);
			}
			else
			{
				final ChatLocal chat = new ChatLocal(new ChatParser().parse(json));
				// A chat already at state 6 skips prepareChat; sendChat passes it to
				// sendMessage(JSONObject), which reports state 6 to the screens and returns
				// RESULT_FAIL while the parsed state is still 6.
				if (chat.getState() == 6)
				{
					sendChat(chat);
				}
				else
				{
	                // prepareChat may upload content, so it runs off the calling thread;
	                // mOnUploadResultListener continues the send.
	                new Thread(new Runnable()
	                {
	                    @Override
	                    public void run()
	                    {
                            ChatSender.prepareChat(chat, mOnUploadResultListener);
                        }
	                }).start();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serializes the prepared chat again so the pushed JSON carries whatever prepareChat changed.
	 */
	private void sendChat(ChatLocal chat)
	{
		try
		{
			JSONObject json = new ChatParser().toJSONObject(chat.getChat());
			sendMessage(json);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * In the senders shown, onSuccess runs just before the push and onFail after a push throws or
	 * after a later HTTP fallback fails.
	 */
	interface IMessageCallback
	{

		void onSuccess();

		void onFail();

	}


	/**
	 * Sends a chat JSON through the push with the fallback timer below, unless it already carries
	 * state 6.
	 */
	private int sendMessage(final JSONObject json_all) throws JSONException
	{
		ChatLocal chat = new ChatLocal(new ChatParser().parse(json_all));
		if(chat.getState()==6){
			updateToUI(json_all, 6, 0);
			return RESULT_FAIL;
		}else{
			final ChatLocal chatL = chat;
			return sendMessage(json_all, new IMessageCallback() {
				@Override
				public void onSuccess() {
					// Called just before the push: starts a 10-second timer keyed by chat id, which a
					// push that throws cancels. If this account's own copy of the message arrives
					// first, onTextMessage cancels it; otherwise the message is posted again over HTTP.
					Timer t = new Timer();
					mMsgSendingFailTimers.put(chatL.getId(), t);
					Log.i(TAG, "trying put timer sms: " + chatL.getId());
					t.schedule(new TimerTask() {
						// Runs on the Timer's own thread 10000 ms after scheduling. A
						// MoMoException leaves got null, which takes the same path as a failed
						// post.
						@Override
						public void run() {
							Log.w(TAG, "timeout sending fail: " + chatL.getId());
							mMsgSendingFailTimers.remove(chatL.getId());
							ChatLocal got = null;
							try {
								got = new ChatLocal(MoMoHttpApi.postIMSendMessage(chatL.getChat()));
							} catch (MoMoException e) {
								e.printStackTrace();
							}
							final ChatLocal result = got;
							if (result == null) {
								onFail();
							} else {
								// A successful HTTP post marks the chat with state 3, the same
								// state onTextMessage gives this account's own copies.
								chatL.setState(3);
								RabbitDB.instance().addTalk(chatL);
								updateToUI(json_all, chatL.getState(), 0);
							}
						}
					}, 10000);
				}
				
				// Reached when the push throws or the HTTP fallback fails: logs the analytics
				// event, stores the chat with state 6 and tells the screens.
				@Override
				public void onFail() {
					FlurryAgent.logEvent(FLURRY_IM_MQ_SEND_FAIL);
		    		//发送失败
					chatL.setState(6);
					RabbitDB.instance().addTalk(chatL);
					updateToUI(json_all, chatL.getState(), 0);
					Log.w(TAG, "sending error");
				}
			});
		}
	}

	/**
	 * Chat id to pending fallback timer. Written and read by the calling thread, the push thread
	 * and the timer threads, so a concurrent map is used. An entry leaves the map when its timer
	 * fires, when the push throws, or when the own copy arrives.
	 */
	private Map<String, Timer> mMsgSendingFailTimers = new ConcurrentHashMap<String, Timer>();

	/**
	 * Does nothing when no timer is kept for the id, as for non-last audio frames or a timer that
	 * has already fired.
	 */
	private void cancelSendingFailTimer(String chatId)
	{
		Timer t = mMsgSendingFailTimers.remove(chatId);
		if (t != null)
		{
			t.cancel();
		}
	}

	private Context mContext;

	/**
	 * Chat id to the audio being assembled from incoming frames; an entry is made by the first
	 * data frame and removed when the last frame arrives.
	 */
	private Map<String, AudioFrameIncome> mAudioFrames = new ConcurrentHashMap<String, AudioFrameIncome>();

	/**
	 * Sends a roger on the momo_audio business to its single receiver; errors are printed and
	 * nothing is retried.
	 */
	public void sendAudioRoger(Roger roger){
		try {
			JSONObject json_all = new RogerParser().toJSONObject(roger);
			
			String content = json_all.toString();
			
			JSONObject jReceivers = new JSONObject();
	        JSONArray jIDs = new JSONArray();
	        jIDs.put(roger.getReceiver());
	        jReceivers.put("id", jIDs);
	        
	        JSONObject header = new JSONObject();
	        // noack 1 is set on rogers and audio frames here, but not on chat messages.
	        header.put("noack", 1);
	        header.put("business_id", "momo_audio");
	        
	        try
	        {
	            PushServiceBinder.instance().sendMessage(
	                    SERVER_KEY, GlobalUserInfo.getOAuthKey(), header.toString(), jReceivers.toString(),
	                    IMUtil.convertToUnicode(content).getBytes());
	            
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one outgoing voice frame: jstr is the frame's chat JSON and bytes its audio data,
	 * which may be null. The chat content must be an AudioFrame; otherwise the cast in onSuccess
	 * throws inside the push try block and the frame goes to the failure path.
	 */
	public void sendAudioFrame(String jstr, byte []bytes){
		try {
			
			// The same convertToUnicode form is used for all pushed JSON, and the receiver's
			// onAudioFrame reads these bytes back with new String.
			byte [] json = IMUtil.convertToUnicode(jstr).getBytes();
			
			Log.i(TAG, "pre send json length: " + json.length);
			Log.i(TAG, "pre send json: " + new String(json));
			
			ChatLocal chat = new ChatLocal(new ChatParser().parse(
					new JSONObject(jstr)));
			
			// A single zero byte, since new arrays are zero-filled, separates the JSON from the
			// audio; onAudioFrame splits at the first zero byte.
			byte [] split = new byte[1];
			
			// Example: 120 JSON bytes and 32 audio bytes give a 153-byte packet, with the zero at
			// index 120 and audio from 121; with null bytes the packet is 121 bytes ending in the
			// zero.
			byte []all = new byte[json.length+
			                      (bytes!=null?bytes.length:0)+
			                      split.length];
			
			System.arraycopy(json , 0, all, 0, json.length); 
			System.arraycopy(split , 0, all, json.length, split.length); 
			if(bytes != null && bytes.length>0){
				System.arraycopy(bytes , 0, all, json.length+split.length, bytes.length); 
			}
			
			IMessageCallback callback = new IMessageCallback() 
			{
				@Override
				public void onSuccess()
				{
					// Only a frame with length 0, the last one, gets a fallback timer; earlier
					// frames have none, so an own echo or a failed push leaves nothing to cancel.
					ChatContent.AudioFrame frame = (ChatContent.AudioFrame) chat.getContent();
					// Only the last frame starts a timer. After 10 seconds the chat becomes a
					// complete Audio with the frame's duration and the file joined under its id,
					// is prepared again (the file uploaded) and posted over HTTP.
					if (frame.getLength() == 0)
					{
						//最后一帧正常发送，发done
						Timer t = new Timer();
						mMsgSendingFailTimers.put(chat.getId(), t);
						t.schedule(new TimerTask()
						{
							public void run()
							{
								Log.w(TAG, "timeout sending fail");
								mMsgSendingFailTimers.remove(chat.getId());
								ChatContent.Audio audio = new ChatContent.Audio();
								audio.setDuration(frame.getDuration());
								// The audio file is looked up by chat id, so its frames must have
								// been saved under that id before this fires.
								audio.setUrl(IMUtil.getAudioBitmapToolkit(chat.getId()).getAbsolutePath());
								chat.setContent(audio);
								// prepareChat runs on the timer thread, and this listener's
								// onSuccess posts over HTTP on whatever thread prepareChat calls
								// it from.
								ChatSender.OnPreparedListener l = new ChatSender.OnPreparedListener()
								{
									@Override
									public void onSuccess(final ChatLocal chat)
									{
										ChatLocal result = null;
										try {
											result = new ChatLocal(MoMoHttpApi.postIMSendMessage(chat.getChat()));
										} catch (MoMoException e1) {
											e1.printStackTrace();
										}
										// A MoMoException leaves result null and the voice message
										// goes to onAudioFrameSendFail; on success it is stored
										// with state 3 and shown.
										if (result == null) {
											onAudioFrameSendFail(chat);
										} else {
	    									chat.setState(3);
											RabbitDB.instance().addTalk(chat);
											try
						                    {
						                        updateToUI(new ChatParser().toJSONObject(chat.getChat()).toString());
						                    }
						                    catch (JSONException e)
						                    {
						                        e.printStackTrace();
						                    }
											
										}											
									}

									@Override
									public void onFail(ChatLocal chat, final int why)
									{
										onAudioFrameSendFail(chat);
									}									
								};								
				                ChatSender.prepareChat(chat, l);
							}
						}, 10000);
					}
				}

				@Override
				public void onFail()
				{
					onAudioFrameSendFail(chat);
				}
				
			};
			
			// Audio frames go to exactly one receiver, the chat's receiver id, with no own copy
			// added.
			JSONObject jReceivers = new JSONObject();
	        JSONArray jIDs = new JSONArray();
	        jIDs.put(chat.getReceiver().getId());
	        jReceivers.put("id", jIDs);
	        
	        JSONObject header = new JSONObject();
	        header.put("noack", 1);
	        header.put("business_id", "momo_audio");
	        // This header is what makes the receiving side's onMessage route the packet to
	        // onAudioFrame.
	        header.put("contentType", "audio/amr");
	        
	        try
	        {
	            // The last frame's timer is kept before the push, so an own echo that comes back at
	            // once finds and cancels it.
	            callback.onSuccess();
	            PushServiceBinder.instance().sendMessage(
	                    SERVER_KEY, GlobalUserInfo.getOAuthKey(), header.toString(), jReceivers.toString(),
	                    all);
	            
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	            // A push failure cancels that timer and goes straight to the failure path; a
	            // successful non-last frame needs nothing further.
	            cancelSendingFailTimer(chat.getId());
	            callback.onFail();
	        }
		} catch (JSONException e) {
		}
	}

	/**
	 * Marks a voice chat failed with state 6. A last frame is turned into a plain Audio with its
	 * duration but no url and stored; an earlier frame is not stored and only the screens hear of
	 * it. Content that is already Audio, as after the timer path, is stored with its url.
	 */
	private void onAudioFrameSendFail(final ChatLocal chat)
	{
		chat.setState(6);
		if (chat.getContent() instanceof ChatContent.AudioFrame)
		{
			ChatContent.AudioFrame frame = (ChatContent.AudioFrame) chat.getContent();
			if (frame.getLength() == 0)
			{
				//最后一帧超时发送失败
				ChatContent.Audio audio = new ChatContent.Audio();
				audio.setDuration(frame.getDuration());
				chat.setContent(audio);
				RabbitDB.instance().addTalk(chat);
			}
		}
		else
		{
			//普通帧失败
			RabbitDB.instance().addTalk(chat);
		}
		
		// The screens get the JSON of the chat as it stands after any content change above.
		try
        {
            updateToUI(new ChatParser().toJSONObject(chat.getChat()).toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
		
		Log.e(TAG, "audio frame send fail!");
	}
	
	private int sendMobileSms(JSONObject json)  throws JSONException{
		return 0;
	}

	/**
	 * Return codes of the private send methods.
	 */
	private final static int RESULT_OK = 0;

	private final static int RESULT_FAIL = 1;

	/**
	 * Analytics event name logged by the send-failure callback.
	 */
	private static final String FLURRY_IM_MQ_SEND_FAIL = "MQ发送消息失败";
    
    /**
     * App key passed to PushServiceBinder for preparing, subscribing and every send.
     */
    private static final String SERVER_KEY = "YOUR_PUSH_APP_KEY";
	
	/**
	 * Pushes a chat by its kind; any kind other than "sms" or "group_sms" sends nothing, calls
	 * neither callback method and returns RESULT_OK.
	 */
	private int sendMessage(final JSONObject json_all, final IMessageCallback callback) throws JSONException
	{
		
        try
        {
        	// The pushed body is the JSON text after convertToUnicode, turned into bytes with the
        	// platform default charset.
        	final String content = IMUtil.convertToUnicode(json_all.toString());
        	Log.i(TAG, "sending content: " + content);

			
			ChatLocal chat = new ChatLocal(new ChatParser().parse(json_all));
			
			if("sms".equals(chat.getKind())){
				JSONObject jReceivers = new JSONObject();
		        JSONArray jIDs = new JSONArray();
		        for (User who : chat.getReceiver().getList()) {
					jIDs.put(who.getId());
				}
		        // This account's own uid is added to the receivers so its own copy comes back
		        // through onTextMessage, which cancels the fallback timer. Example: receivers 11
		        // and 12 give ids [11, 12, own uid].
		        jIDs.put(GlobalUserInfo.getUID());
		        jReceivers.put("id", jIDs);
		        
		        JSONObject header = new JSONObject();
		        header.put("business_id", "momo_im");
		        
		        try
		        {
		            // The timer is kept before the push, so an own echo that comes back at once
		            // finds and cancels it.
		            callback.onSuccess();
		            PushServiceBinder.instance().sendMessage(
		                    SERVER_KEY, GlobalUserInfo.getOAuthKey(), header.toString(), jReceivers.toString(),
		                    content.getBytes());
		            return RESULT_OK;
		        }
		        catch (Exception e)
		        {
		            e.printStackTrace();
		            // A throwing push cancels the timer kept by onSuccess before onFail marks the
		            // chat failed, so it is not also posted by the timer.
		            cancelSendingFailTimer(chat.getId());
		            callback.onFail();
		            return RESULT_OK;
		        }		        
			}
			else if("group_sms".equals(chat.getKind())){
				
				// Group messages go to "sys" on the momo_sys business, plus this account's own uid
				// for the copy that cancels the timer.
				JSONObject jReceivers = new JSONObject();
		        JSONArray jIDs = new JSONArray();
		        jIDs.put("sys");
		        jIDs.put(GlobalUserInfo.getUID());
		        jReceivers.put("id", jIDs);
		        
		        JSONObject header = new JSONObject();
		        header.put("business_id", "momo_sys");
		        
		        try
		        {
		            // The timer is kept before the push, so an own echo that comes back at once
		            // finds and cancels it.
		            callback.onSuccess();
		            PushServiceBinder.instance().sendMessage(
		                    SERVER_KEY, GlobalUserInfo.getOAuthKey(), header.toString(), jReceivers.toString(),
		                    content.getBytes());
		        }
		        catch (Exception e)
		        {
		            e.printStackTrace();
		            cancelSendingFailTimer(chat.getId());
		            callback.onFail();
		        }		        
				
			}
		}
        catch (NumberFormatException e)
        {
            // Only a NumberFormatException from parsing or building the packet returns
            // RESULT_FAIL, without calling either callback method.
            Log.e(TAG, "some number format error");
            e.printStackTrace();
            return RESULT_FAIL;
        }
        return RESULT_OK;
	}

	/**
	 * Splits a packet made by sendAudioFrame at its first zero byte into JSON and audio; a packet
	 * with no zero byte is ignored.
	 */
	private void onAudioFrame(byte[] content)
	{
		Log.i(TAG, "now receiving amr audio");
		for (int i=0; i<content.length; i++)
		{
			if (content[i] == 0)
			{
				//之前是json，之后是amr数据
				Log.i(TAG, "get json and amr split index: " + i);
				byte []jsonBytes = new byte[i];
				System.arraycopy(content, 0, jsonBytes, 0, i);
				try
				{
					String jsonString = new String(jsonBytes);
					
					Log.i(TAG, "json string:" + jsonString);
					
					JSONObject jsonFrame = new JSONObject(jsonString);
					ChatLocal chatFrame = new ChatLocal(new ChatParser().parse(jsonFrame));
					ChatContent.AudioFrame audioFrame = (ChatContent.AudioFrame) chatFrame.getContent();
					Log.i(TAG, "on amr frame, length: " + audioFrame.getLength()
							+ " offset: " + audioFrame.getOffset());
					// A length of 0 marks the last frame, which carries no audio; it is used only
					// if an earlier data frame started an entry, and is dropped otherwise.
					if (audioFrame.getLength() == 0)
					{
						//最后一帧
						Log.i(TAG, "on amr data complete");
						if (mAudioFrames.containsKey(chatFrame.getId()))
						{
							AudioFrameIncome income = mAudioFrames.get(chatFrame.getId());

							// An incoming voice message is read (state 1) if the open conversation
							// matches the sender recorded by the first frame or by this one,
							// otherwise unread (0).
							if (!chatFrame.isOut())
							{
	                            if (mCurrentTalking != null
	                                    && ((income.chat != null && income.chat.getSender() != null && mCurrentTalking.equals(income.chat.getSender().getId())) || (chatFrame.getSender() != null && mCurrentTalking.equals(chatFrame.getSender().getId()))))
	                            {
	                                chatFrame.setState(1);
	                            }
	                            else
	                            {
	                                chatFrame.setState(0);
	                            }
							}
							// Appending with null data ends the assembly; the entry is then
							// removed, so a later frame with the same id starts a new one.
							income.append(chatFrame, null);
							mAudioFrames.remove(chatFrame.getId());
						}
					}
					else
					{
						// Audio data starts one byte after the zero; example: a 153-byte packet
						// with the zero at 120 gives 32 audio bytes.
						byte []amrBytes = new byte[content.length - i - 1];
						System.arraycopy(content, i+1, amrBytes, 0, amrBytes.length);
						Log.i(TAG, "on amr data real size: " + amrBytes.length);
						if (mAudioFrames.containsKey(chatFrame.getId()))
						{
							AudioFrameIncome income = mAudioFrames.get(chatFrame.getId());
							income.append(chatFrame, amrBytes);
						}
						else
						{
							// The first data frame creates the assembler and its listener; later
							// frames only append.
							AudioFrameIncome income = new AudioFrameIncome(chatFrame, amrBytes);
							mAudioFrames.put(chatFrame.getId(), income);
							income.setOnAudioFrameListener(new AudioFrameIncome.OnAudioFrameListener()
							{
                                @Override
                                public void onFail(ChatLocal chat)
                                {
                                }

								@Override
								public void onComplete(ChatLocal chat)
								{
									try
									{
										// When the assembled message is complete, the sender gets
										// a "received" roger if it was stored as read (state 1),
										// otherwise an "inboxed" one, and the screens get the chat
										// JSON.
										if(chat.getState() == 1)
										{
											sendAudioRoger(new RogerSender(chat.getOther().getId()).createRogerMsgReceived(chat.getId()));
										}
										else
										{											
											sendAudioRoger(new RogerSender(chat.getOther().getId()).createRogerMsgInboxed(chat.getId()));
										}
										updateToUI(new ChatParser().toJSONObject(chat.getChat()).toString());
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}
								}								
								
							});
						}
					}

				}
				catch (JSONException e)
				{
					Log.e(TAG, "amr json error: " + e.getMessage());
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	/**
	 * Handles every non-audio push body by its "kind"; bodies without a kind are ignored.
	 * timestamp is the header's value, or 0.
	 */
	private void onTextMessage(final byte[] content, final long timestamp)
	{
		
		// The body is decoded with the platform default charset, matching how the senders here
		// turn text into bytes.
		String message = new String(content);

		Log.i(TAG, "onTextMessage: " + content[0] + "after: " + message);

		try
		{
			Log.i(TAG, "convcallback message:");
			JSONObject json_all = new JSONObject(message);
			
			if(!json_all.has("kind")){
				return;
			}
			String kind = json_all.getString("kind");
			
			if(kind.equals("sms")){
				ChatLocal chat = new ChatLocal(
						new ChatParser().parse(json_all));
				
				// Only incoming messages are acknowledged; outgoing copies send no roger.
				if (!chat.isOut())
				{
				    // 如果聊天界面是开的，而且当前是和这个sender聊
                    if (mCurrentTalking != null
                            && mCurrentTalking.equals(chat.getOther().getId()))
                    {
                        // 发给对方说已读了
                        sendRoger(new RogerSender(chat.getOther().getId())
                                .createRogerMsgReceived(chat.getId()));
                    }
                    else
                    {
                        // 发给对方说已收到了
                        sendRoger(new RogerSender(chat.getOther().getId())
                                .createRogerMsgInboxed(chat.getId()));
                    }
				}
				
				// 1 when the sender is the open conversation, else 0; example: with "123" open, a
				// message from 123 is stored with 1 and raises no notification.
				int state;
                if (chat.getSender().getId().equals(mCurrentTalking))
                {
                    state = 1;
                }
                else
                {
                    state = 0;
                }

                // A message sent by this account, on any client, is stored with state 3, and a
                // pending fallback timer for its id is cancelled so it is not also posted over
                // HTTP.
                if (GlobalUserInfo.getUID().equals(chat.getSender().getId()))
                {
                    state = 3;
                    final Timer t = mMsgSendingFailTimers.get(chat.getId());
                    if (t != null)
                    {
                        mMsgSendingFailTimers.remove(chat.getId());
                        t.cancel();
                        Log.i(TAG, "sending fail canceld: " + chat.getId());
                    }
                }
                
                // Outgoing copies from another client start a quiet period; one from this client
                // ends it. Example: another client sends at time t; an incoming message at t+3 min
                // is silent, one at t+6 min notifies.
                boolean duntAlert = false;
                
                Date now = new Date();
                
                if (chat.isOut()) {
					if (chat.getClientid() != RabbitSetting.CLIENT_ID) {
						otherClientMsgSentTime = now;
					} else {
						otherClientMsgSentTime = null;
					}
				} else {
					if (otherClientMsgSentTime!=null &&
							now.getTime()-otherClientMsgSentTime.getTime()<currentClientMsgNotifyResumeTime) {
						duntAlert = true;
					} else {
						duntAlert = false;
					}
				}

				// A notification needs all four: not in a quiet period, incoming, not the open
				// conversation, and not an audio frame.
				if (!duntAlert && !chat.isOut() && state == 0 && ! (chat.getContent() instanceof ChatContent.AudioFrame))
				{
					NotificationMng.showNotifyOnBarIM(mContext, chat.getSender().getName(), IMUtil.chatContentToString(mContext, chat), chat.getSender().getId());
				}
				
				Log.i(TAG, "writing im message");
				// The push header's timestamp replaces whatever the body carried; it is 0 when the
				// header had none.
				chat.setTimestamp(timestamp);
				chat.setState(state);
				// Incoming voice messages start as not yet played.
				if(!chat.isOut() && chat.getContent() instanceof ChatContent.Audio){
					((ChatContent.Audio)chat.getContent()).setPlayed(false);
				}
				RabbitDB.instance().addTalk(chat);
				// Sending from any client marks the conversation with that party as read.
				if (chat.isOut())
				{
					RabbitDB.instance().setTalkRead(chat.getOther().getId());
				}
				else
				{
					final ChatContent audio = chat.getContent();
					// An incoming Audio that did not arrive frame by frame has no file under its
					// chat id, so it is fetched by its url; this happens after the chat is stored.
					if(audio instanceof ChatContent.Audio && !(new File(IMUtil.getAudioBitmapToolkit(chat.getId()).getAbsolutePath()).exists())){
	                    Log.w(TAG, "not realtime transfered. downloading.");
	                    chat.localFilePath = IMUtil.getAudioBitmapToolkit(((ChatContent.Audio)audio).getUrl()).loadAudioFileNetOrLocal();
					}					
				}
				// The screens get the JSON with the chosen state and timestamp added by
				// IMUtil.addInfoToMQMessage.
				updateToUI(json_all, state, timestamp, chat.isOut());
			}else if(kind.equals("group_sms")){
				final ChatLocal chat = new ChatLocal(
						new ChatParser().parse(json_all));
				// Only this account's own group messages are handled here; a group_sms from anyone
				// else is dropped. Own copies are stored with state 3 and cancel the fallback
				// timer.
				if(GlobalUserInfo.getUID().equals(chat.getSender().getId()))
				{
					int state = 3;
					chat.setState(state);
					Timer t = mMsgSendingFailTimers.get(chat.getId());
					Log.i(TAG, "trying get timer of grouop sms: " + chat.getId());
					if (t != null)
					{
						mMsgSendingFailTimers.remove(chat.getId());
						t.cancel();
						Log.i(TAG, "sending fail canceld: " + chat.getId());
					}
					else
					{
						Log.i(TAG, "trying get timer of grouop sms fail: " + chat.getId());
					}
					updateToUI(json_all, state, timestamp);
					RabbitDB.instance().addTalk(chat);
				}
			}else if(kind.equals("roger")){
				// Screens get the raw roger before the database is updated.
				updateToUIRoger(message);
				JSONObject r = new JSONObject(message);
				Roger roger = new RogerParser().parse(r);
				
				// Rogers sent by this account or without a status change nothing in the database;
				// the first matching status check wins.
				if(!GlobalUserInfo.getUID().equals(roger.getSender())&&roger.getStatus()!=null){
					if (roger.getStatus().isMsgReceived()) {
						RabbitDB.instance().setTalkReceived(roger.getSender());
					} else if (roger.getStatus().isMsgInboxed()) {
						// An "inboxed" roger sets state 7 on the one talk whose id the status
						// carries, while "received" updates talks by sender.
						RabbitDB.instance().setTalkState(roger.getStatus().getId(), 7);
					}else if (roger.getStatus().isSmsError()) {
			            IMUtil.clearSmsTime(mContext, roger.getSender());
						RabbitDB.instance().setTalkStateSmsFail(roger.getSender(), timestamp);
					}else if (roger.getStatus().isSmsSend()) {
						RabbitDB.instance().setTalkStateSmsSent(roger.getSender(), timestamp);
					}
				}
			}
			else if (kind.equals("contact"))
			{
				// Contact changes are applied only when no full sync is running; see
				// doSyncContact.
				doSyncContact(message);
			}
			else if (kind.equals("contact_group"))
			{
				doSyncCategory(message);
			}
			else if (kind.equals(RabbitSetting.KIND_SYSTEM_MESSAGE))
			{
				// stored, then handed to the screens (SysMsgActivity decodes it)
				RabbitDB.instance().addSysMsg(IMUtil.decodeSysMsg(message));
				updateToUI(message);
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "receive error: " + e.toString());
		}

	}

	/**
	 * Adds state and timestamp to the message JSON before handing it to the screens; self does not
	 * change the result.
	 */
	private void updateToUI(JSONObject json, int state, long timestamp, boolean self)
	{
		String will = IMUtil.addInfoToMQMessage(json, state, timestamp).toString();
		updateToUI(will);
	}

	private void updateToUI(JSONObject json, int state, long timestamp)
	{
		updateToUI(IMUtil.addInfoToMQMessage(json, state, timestamp).toString());
	}

	/**
	 * Dispatches to a copy of the screen list, then refreshes the unread count. A RemoteException
	 * from one screen ends the loop, so later screens and the unread refresh are skipped for that
	 * message.
	 */
	private void updateToUI(String msg)
	{
		try
		{
			if (mCallbacks != null)
			{
				ArrayList<IMessageTransfer> callbacks = getCallbacks();
				Log.d(TAG, "updateUIStatus callback: " + callbacks.toString());
				Log.i(TAG, "updateUIStatus callback count: " + callbacks.size());
				Iterator<IMessageTransfer> itr = callbacks.iterator();
				while (itr.hasNext())
				{
					Log.i(TAG, "update ui of callback ing");
					IMessageTransfer imt = itr.next();
					imt.onMsgReceive(msg);
				}
				
				showUnReadCountToUI();
			}
			else
			{
				Log.i(TAG, "updateUIStatus but callback is null");
			}
		}
		catch (RemoteException e)
		{
			Log.i(TAG, "callback error " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the unread count once and gives the same value to every global listener; a failing
	 * listener is logged and the rest are still told.
	 */
	public void showUnReadCountToUI()
	{
	    final int count = RabbitDB.instance().getUnreadCount();
        Iterator<IMessageGlobal> itr = mGlobalCallbacks.iterator();
        while (itr.hasNext())
        {
            Log.i(TAG, "update ui of callback ing");
            IMessageGlobal imt = itr.next();
            try
            {
                imt.onConvUnreadCount(count);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Like updateToUI(String), but calls onRoger and does not refresh the unread count.
	 */
	private void updateToUIRoger(String msg)
	{
		try
		{
			if (mCallbacks != null)
			{
				ArrayList<IMessageTransfer> callbacks = getCallbacks();
				Log.d(TAG, "updateUIStatus callback: " + callbacks.toString());
				Log.i(TAG, "updateUIStatus callback count: " + callbacks.size());
				Iterator<IMessageTransfer> itr = callbacks.iterator();
				while (itr.hasNext())
				{
					Log.i(TAG, "update ui of callback ing");
					IMessageTransfer imt = itr.next();
					imt.onRoger(msg);
				}
			}
			else
			{
				Log.i(TAG, "updateUIStatus but callback is null");
			}
		}
		catch (RemoteException e)
		{
			Log.i(TAG, "callback error " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Values of "type" in a contact sync message's data entries.
	 */
	private static final String SYNC_ACTION_ADD = "add";

	private static final String SYNC_ACTION_UPDATE = "update";

	private static final String SYNC_ACTION_DELETE = "delete";

	/**
	 * Applies a pushed contact change list of the form
	 * {"data":[{"type":..,"id":..,"modified_at":..}]}. It is skipped when a full sync is running
	 * or none is needed. Each entry must carry modified_at, even add and delete, or getLong throws
	 * and no change is applied; unknown types are ignored.
	 */
	private void doSyncContact(String content) throws JSONException
	{
		Log.i(TAG, "decode MQ's sync contact message:" + content);
		SyncManager syncManager = SyncManager.getInstance();
		// 只有当前没有在同步主流程才进行同步
		if (!syncManager.isSyncInProgress() && syncManager.needSyncToServer())
		{
			ContactSyncManager contactSyncManager = ContactSyncManager.getInstance();
			JSONObject jsonObj = new JSONObject(content);
			JSONArray arrData = jsonObj.getJSONArray("data");
			List<Long> mqAddList = new ArrayList<Long>();
			List<Long> mqModifyIdList = new ArrayList<Long>();
			List<Long> mqModifyTimeList = new ArrayList<Long>();
			List<Long> mqDeleteList = new ArrayList<Long>();

			int len = arrData.length();
			for (int i = 0; i < len; i++)
			{
				JSONObject data = arrData.getJSONObject(i);
				String type = data.getString("type");
				long id = data.getLong("id");
				long modTime = data.getLong("modified_at");
				if (type.equals(SYNC_ACTION_ADD))
				{
					mqAddList.add(id);
				}
				else if (type.equals(SYNC_ACTION_UPDATE))
				{
					mqModifyIdList.add(id);
					// The id and time lists grow together, so index i in one matches index i in
					// the other.
					mqModifyTimeList.add(modTime);
				}
				else if (type.equals(SYNC_ACTION_DELETE))
				{
					mqDeleteList.add(id);
				}
			}

			// 通知contactSyncManager
			if (mqModifyIdList.size() > 0)
			{
				// Updates are handed over before additions, and deletions last.
				contactSyncManager.mqUpdateContact(mqModifyIdList, mqModifyTimeList);
			}

			if (mqAddList.size() > 0)
			{
				contactSyncManager.mqAddContact(mqAddList);
			}

			if (mqDeleteList.size() > 0)
			{
				contactSyncManager.mqDeleteContact(mqDeleteList);
			}
		}
	}

	private void doSyncCategory(String content) throws JSONException
	{
	}

	/**
	 * Sends a read or delivery roger on momo_im to its single receiver with noack set; errors are
	 * only logged and nothing is retried.
	 */
	public void sendRoger(Roger roger){
		try {
			JSONObject json_all = new RogerParser().toJSONObject(roger);
			final String content = IMUtil.convertToUnicode(json_all.toString());
			
			Log.i(TAG, "sendRoger: " + content);
			
			JSONObject jReceivers = new JSONObject();
	        JSONArray jIDs = new JSONArray();
	        jIDs.put(roger.getReceiver());
	        jReceivers.put("id", jIDs);
	        
	        JSONObject header = new JSONObject();
	        header.put("noack", 1);
	        header.put("business_id", "momo_im");
	        
	        try
	        {
	            PushServiceBinder.instance().sendMessage(
	                    SERVER_KEY, GlobalUserInfo.getOAuthKey(), header.toString(), jReceivers.toString(),
	                    content.getBytes());
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
		}
		catch (NumberFormatException e)
		{
			Log.e(TAG, "sendRoger some number format error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
