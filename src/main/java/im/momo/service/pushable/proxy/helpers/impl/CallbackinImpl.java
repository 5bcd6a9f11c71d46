/*
 * Keeps remote callbacks grouped by appkey and subscription acknowledgements keyed by subscribe
 * ID, and routes incoming messages and send results to those callbacks. An incoming header's subID
 * leads to its ack, the ack's appkey leads to the callback list, and a snapshot of that list is
 * handed to a CallbackWorker. Each outgoing frame takes a sequence number and is stored as a task
 * under it, so onMessageSendResponse can report success or failure and then drop the task. A
 * separate map keyed by appkey and token holds raw JSON auth entries, which getSubscribedList
 * returns. Shared state lives in concurrent maps, and each callback list is locked on itself while
 * it is read or changed.
 */
package im.momo.service.pushable.proxy.helpers.impl;

import android.os.RemoteException;
import android.util.Log;

import im.momo.service.pushable.IMomoCallback;
import im.momo.service.pushable.proxy.helpers.Callbackin;
import im.momo.service.pushable.proxy.helpers.CallbackinListener;
import im.momo.service.pushable.proxy.helpers.types.UserOfApp;
import im.momo.service.pushable.proxy.parsers.json.SMSPHeaderParser;
import im.momo.service.pushable.proxy.types.SMSPFrame;
import im.momo.service.pushable.proxy.types.SMSPHeader;
import im.momo.service.pushable.proxy.types.SMSPMessageSubmitACK;
import im.momo.service.pushable.proxy.types.SMSPSubscribeACK;
import im.momo.service.pushable.utils.ByteConvert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallbackinImpl implements Callbackin {
	private static final String TAG = "Callbackin";
	/**
	 * The map is concurrent, but each ArrayList is not, so every access to a list synchronizes on
	 * the list itself.
	 */
	private ConcurrentHashMap<String,ArrayList<IMomoCallback>> callbacks = new ConcurrentHashMap<String,ArrayList<IMomoCallback>>();
	private ConcurrentHashMap<String,SMSPSubscribeACK> subscribes = new ConcurrentHashMap<String,SMSPSubscribeACK>();
	/**
	 * Entries are removed by building a fresh UserOfApp from appkey and token rather than by
	 * keeping a reference to the stored key.
	 */
	private ConcurrentHashMap<UserOfApp, JSONObject>  subscribedList = new ConcurrentHashMap<UserOfApp, JSONObject>();
	/**
	 * Starts at 1 and is only advanced inside the synchronized generateUpPackNumber.
	 */
	private int upPackNumber = 1;
	/**
	 * Keyed by the header's upSeq; an entry lives from createMessageFrame until
	 * onMessageSendResponse.
	 */
	private ConcurrentHashMap<Integer,TaskOnSending> sendingTasks = new ConcurrentHashMap<Integer,TaskOnSending>();
	private CallbackinListener callbackinListener = null;
	
	public CallbackinImpl(CallbackinListener callbackinListener){
		this.callbackinListener = callbackinListener;
	}

	@Override
	public void addCallback(String appkey, IMomoCallback cb) {
		Log.i(TAG, "adding callback: appkey"+appkey+", "+ cb.hashCode());
		ArrayList<IMomoCallback> newOne = new ArrayList<IMomoCallback>();
		// putIfAbsent makes list creation atomic: if another thread already stored a list, that
		// list is used and newOne is discarded.
		ArrayList<IMomoCallback> callbacksOfTheApp = callbacks.putIfAbsent(appkey, newOne);
		if(callbacksOfTheApp==null)callbacksOfTheApp= newOne;
		
		synchronized(callbacksOfTheApp){
			// A callback that is already present by equals is not added twice.
			if(!callbacksOfTheApp.contains(cb)){
				Log.i(TAG, "adding callback");
				callbacksOfTheApp.add(cb);
			}
		}
		Log.i(TAG, "added callback: "+callbacksOfTheApp.size()+  "callbacks count: "+callbacks.size());
	}

	@Override
	public void removeCallback(String appkey, IMomoCallback cb) {
		// An unknown appkey is a no-op, and an emptied list stays in the map.
		if(callbacks.containsKey(appkey)){
			ArrayList<IMomoCallback> callbacksOfTheApp =  callbacks.get(appkey);
			synchronized(callbacksOfTheApp){
				callbacksOfTheApp.remove(cb);
			}
		}
	}
	
	/**
	 * Calls neither worker method when subID is null. Calls onNotFound when the subID is unknown
	 * or its appkey has no callback list. onFound gets a copy of the list held in the map.
	 */
	private void getMeCallbacks(String subID,CallbackWorker worker){
		if(subID!= null){
			if(subscribes.containsKey(subID)){
				SMSPSubscribeACK ack = subscribes.get(subID);
				Log.i(TAG,"ack appkey got");
				if(callbacks.containsKey(ack.getAppkey())){
					ArrayList<IMomoCallback>  callbacksOfTheApp= callbacks.get(ack.getAppkey());
					ArrayList<IMomoCallback>  snapshot;
					synchronized(callbacksOfTheApp){
						// The copy is taken under the lock so callbacks run without holding it,
						// and concurrent add or remove cannot disturb the iteration.
						snapshot = new ArrayList<IMomoCallback>(callbacksOfTheApp);
					}
					Log.i(TAG, "found callbacks count: "+ snapshot.size());
					worker.onFound(snapshot);
					return;
				}
			}
			worker.onNotFound();
		}
	}

	@Override
	public void onMessage(final String header, final byte[] body) {
		Log.i(TAG, "onMessage: "+header);
		try{
			final SMSPHeader h = new SMSPHeaderParser().parse(new JSONObject(header));
			Log.i(TAG,"subID is: "+h.getSubID());
			// A null or empty subID drops the message silently, as does a header that fails JSON
			// parsing.
			if(h.getSubID()!= null && !"".equals(h.getSubID())){
				getMeCallbacks(h.getSubID(),new CallbackWorker(){
					@Override
					public void onFound(ArrayList<IMomoCallback>  callbacks) {
						int failCount= 0;
						for(IMomoCallback cb:  callbacks){
							try {
								cb.onMessage(header, body);
							} catch (Exception e) {
								failCount++;
								Log.e(TAG, "callback exception: "+e.getMessage());
								e.printStackTrace();
							}
						}
						
						//if all callbacks exception. clear myself
						if(failCount==callbacks.size() && failCount>0){
							Log.w(TAG,"all callbacks fail, unsubscribe automatically");
							SMSPSubscribeACK ack = subscribes.get(h.getSubID());
							
							// Each removal has its own try, so a failure in one step still lets
							// the later steps and the listener call run.
							try{
								UserOfApp user = new UserOfApp();
								user.setAppkey(ack.getAppkey());
								user.setToken(ack.getToken());
								subscribedList.remove(user);
							}catch(Exception e){
								Log.w(TAG, "fail to remove from auto subscribe list");
							}
							
							try{
								// This drops the whole list for the appkey, including any callback
								// added after the snapshot was taken.
								CallbackinImpl.this.callbacks.remove(ack.getAppkey());
							}catch(Exception e){
								Log.w(TAG, "fail to remove callbacks of service.");
							}
							try{
								subscribes.remove(h.getSubID());
							}catch(Exception e){
								Log.w(TAG, "fail to remove subscribe success info(subIDs)");
							}
							if(callbackinListener!= null){
								callbackinListener.whenClientIsDead( h.getSubID());
							}
						}
					}

					@Override
					public void onNotFound() {
						
					}});
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void addSubscribe(SMSPSubscribeACK subscribe) {
		Log.i(TAG, "adding subscribe: "+(subscribe!= null ? subscribe.getSubscribeID() : null));
		if(subscribe!= null)
		{
		    // An ack with no ID instead removes the stored auth entry for its appkey and token; an
		    // ack whose ID is already stored does not replace the existing one.
		    if(subscribe.getSubscribeID()!= null )
		    	subscribes.putIfAbsent(subscribe.getSubscribeID(), subscribe);
		    else
		    	this.removeSubscribed(subscribe.getAppkey(),subscribe.getToken());
		}
	}

	@Override
	public String removeSubscribeByAppkeyAndToken(String appkey, String token) {
		String subID = null;
		Log.i(TAG, "removing subscribe: "+appkey+" token: "+token);
		// The auth entry is removed even when no ack matches or when appkey or token is null.
		removeSubscribed(appkey, token);
		if(appkey!= null && token != null){
			Iterator<Map.Entry<String, SMSPSubscribeACK>> it = subscribes.entrySet().iterator();
			SMSPSubscribeACK ack = null;
			// Linear scan that removes only the first matching ack and returns its ID, or null
			// when nothing matches.
			while(it.hasNext()){
				ack = it.next().getValue();
				Log.i(TAG, "subID querying: "+ack.getSubscribeID());
				if(appkey.equals(ack.getAppkey()) &&
						token.equals(ack.getToken())){
					subID = ack.getSubscribeID();
					Log.i(TAG, "Got subID : "+ subID);
					it.remove();
					break;
				}
			}
		}
		return subID;
	}

	@Override
	public SMSPSubscribeACK findSubscribeByAppkeyAndToken(String appkey,
			String token) {
		// Returns the first match in the map's iteration order, or null if either argument is
		// null.
		if(appkey!= null && token != null){
			Iterator<Map.Entry<String, SMSPSubscribeACK>> it = subscribes.entrySet().iterator();
			SMSPSubscribeACK ack = null;
			while(it.hasNext()){
				ack = it.next().getValue();
				if(appkey.equals(ack.getAppkey()) &&
						token.equals(ack.getToken())){

					return ack;
				}
			}
		}
		return null;
	}

	@Override
	public void addSubscribeAuthInfo(JSONArray subs) {
		// An entry lacking appkey or token is skipped, and a later entry with the same pair
		// replaces an earlier one.
		for(int i=0;i<subs.length();i++)
			try {
				JSONObject sub = subs.getJSONObject(i);
				UserOfApp u = new UserOfApp();
				u.setAppkey(sub.getString("appkey")).setToken(sub.getString("token"));
				subscribedList.put(u, sub);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
	}

	@Override
	public JSONArray getSubscribedList() {
		Iterator<Map.Entry<UserOfApp, JSONObject>> it = subscribedList.entrySet().iterator();
		JSONArray subs = new JSONArray();
		while(it.hasNext()){
			JSONObject sub  = null;
			try{
				sub = it.next().getValue();
				
				subs.put(sub);
			}catch(Exception e){
				Log.e("not json object","it's not" + e.getMessage());
			}
		}
		return subs;
	}

	private void removeSubscribed(String appkey, String token) {
		UserOfApp u = new UserOfApp();
		u.setAppkey(appkey).setToken(token);
		subscribedList.remove(u);
		
	}

	/**
	 * Builds a frame from the serialized header and a body of
	 * {2 byte receivers length, receivers, 4 byte message length, message}.
	 */
	@Override
	public SMSPFrame createMessageFrame(String appkey, String token, String header,
			String receivers, byte[] message) {
		//create header
		SMSPFrame frame = new SMSPFrame();
		try {
			SMSPHeader h = new SMSPHeaderParser().parse(new JSONObject(header));
			// The sequence number is taken once the header has parsed, so it is used up even if a
			// later step throws.
			h.setUpSeq(this.generateUpPackNumber());
			SMSPSubscribeACK ack = findSubscribeByAppkeyAndToken(appkey,token);
			// Without a matching ack, the header keeps whatever subID it was parsed with.
			if(ack!= null){
				//use the subscribe ID of the matching subscription
				h.setSubID(ack.getSubscribeID());
			}
			JSONObject json = new SMSPHeaderParser().toJSONObject(h);
			
			frame.setHeader(json.toString().getBytes());
			frame.setHeaderLength((short) frame.getHeader().length);
			
			//body bytes serialization
			byte[] r = receivers.getBytes();
			// For receivers "ab" and a 3-byte message, the body is 2+2+4+3 = 11 bytes: bytes 0-1
			// hold 2, bytes 2-3 the receivers, bytes 4-7 hold 3, and bytes 8-10 the message.
			byte[] body = new byte[2+r.length+4+message.length];
			int index=0;
			System.arraycopy(ByteConvert.shortToBytes((short) r.length), 0, body, index, 2);
			index += 2;
			System.arraycopy(r, 0, body, index, r.length);
			index = index + r.length;
			System.arraycopy(ByteConvert.intToBytes(message.length), 0, body, index, 4);
			index = index+4;
			System.arraycopy(message, 0, body, index, message.length);
			index = index+message.length;
			
			frame.setBody(body);
			frame.setBodyLength(body.length);
			
			//record sending tasks
			TaskOnSending task =  new TaskOnSending();
			task.setAppkey(appkey).setToken(token).setReceivers(receivers).setHeader(header).setMessage(message);
			// The task keeps the caller's original header string, not the rewritten one that
			// carries the sequence number and subID.
			this.sendingTasks.put(h.getUpSeq(), task);
		} catch (JSONException e) {
			// On a JSON error the frame comes back without header or body, and no task is
			// recorded.
			e.printStackTrace();
		}
		//return frame
		return frame;
	}

	@Override
	public void onMessageSendResponse(final SMSPHeader header,
			final SMSPMessageSubmitACK ack) {
		//通知发者
		if(sendingTasks.containsKey(header.getUpSeq())){
			Log.i(TAG,"subID is: "+header.getSubID());
			// Callbacks are looked up by the response header's subID, not by the appkey stored in
			// the task.
			this.getMeCallbacks(header.getSubID(),new CallbackWorker(){
				
				@Override
				public void onFound(ArrayList<IMomoCallback>  callbacks) {
					TaskOnSending task = sendingTasks.get(header.getUpSeq());
					for(IMomoCallback cb : callbacks){
						try {
							// Only result 200 counts as success; any other value is reported
							// through onMessageSendFailure.
							if(ack.getResult()==200){
								String headerSuccess=  task.getHeader(); 
								// A positive timestamp from the response is merged into the
								// original header; if that header fails to parse, it is sent
								// unchanged.
								if(header.getTimestamp()>0){
									try {
										JSONObject json = new JSONObject(task.getHeader());
										json.put("timestamp", header.getTimestamp());
										headerSuccess = json.toString();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								cb.onMessageSendSuccess(headerSuccess,task.getMessage());
							}
							else{
								cb.onMessageSendFailure(task.getHeader(),task.getMessage());
							}
							
						} catch (RemoteException e) {
							Log.e(TAG, "callback ack remote exception: "+ e.getMessage());
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onNotFound() {
				}});
			
			//删除该task;
		}
		// Runs after the callbacks have been notified synchronously, and also for unknown sequence
		// numbers.
		sendingTasks.remove(header.getUpSeq());
	}

	@Override
	public synchronized int generateUpPackNumber() {
		// Post-increment returns 1 first; synchronization gives concurrent callers distinct
		// numbers.
		return this.upPackNumber++;
	}

	/**
	 * getMeCallbacks calls onFound with a copied list or onNotFound, and calls neither when the
	 * subID is null.
	 */
	interface CallbackWorker{
		public void onFound(ArrayList<IMomoCallback> callbacks);
		public void onNotFound();
	}
	/**
	 * Holds what createMessageFrame saw so the send response can be reported with the original
	 * header and message; each setter returns this for chaining.
	 */
	class TaskOnSending{
		private String appkey;
		private String token;
		private String receivers;
		private String header;
		private byte[] message;
		public String getAppkey() {
			return appkey;
		}
		public TaskOnSending setAppkey(String appkey) {
			this.appkey = appkey;
			return this;
		}
		public String getToken() {
			return token;
		}
		public TaskOnSending setToken(String token) {
			this.token = token;
			return this;
		}
		public String getReceivers() {
			return receivers;
		}
		public TaskOnSending setReceivers(String receivers) {
			this.receivers = receivers;
			return this;
		}
		public String getHeader() {
			return header;
		}
		public TaskOnSending setHeader(String header) {
			this.header = header;
			return this;
		}
		public byte[] getMessage() {
			return message;
		}
		public TaskOnSending setMessage(byte[] message) {
			this.message = message;
			return this;
		}
		
	}
	
}
