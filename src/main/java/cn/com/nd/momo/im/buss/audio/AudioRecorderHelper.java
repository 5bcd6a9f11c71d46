/*
 * Turns the recorder's converted buffers into a numbered stream of audio frame chats and forwards
 * each one through a wrapper callback. One recording chat carries the running offset and length.
 * Each buffer is sent as a fresh ChatLocal rebuilt from that chat's JSON. An AudioFrameIncome
 * collects the same buffers locally, so the finished audio is saved and reported. When recording
 * completes, an end frame with length 0 closes the local copy and the final duration is reported.
 * The receiver, audioUtil and handler are used without null checks, so the setters must run before
 * recording. onReset must run between recordings.
 */
package cn.com.nd.momo.im.buss.audio;

import android.os.Handler;

import bz.tsung.media.audio.AudioRecorder;
import bz.tsung.media.audio.AudioUtil;

import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.buss.ChatSender;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class AudioRecorderHelper implements AudioRecorder.IAudioRecorderListener, IMomoAudioBasicInfo {
	
	private static final String TAG = "AudioRecorderHelper";
	
	/**
	 * Posts the delayed failure report and the stored-chat completion onto its thread.
	 */
	private Handler handler;
	
	/**
	 * Passed to ChatSender. A size of exactly one also makes onRecordComplete send the end frame
	 * with its duration.
	 */
	private UserList receiver;
	private IMomoAudioChatCallback momoAudioChatCallback;
	private AudioUtil audioUtil;
	
	/**
	 * 表示是否需要发送失败
	 */
	private boolean isFailSent = false;
	
	/**
	 * 当前录制ID
	 */
	private ChatLocal mRecordingChat;
	/**
	 * Length of the most recent buffer, used by onRecordComplete to move the offset past it.
	 */
	private long mLastBufferLength = 0;
	
	/**
	 * Null before the first buffer and again once the end frame has been handed to it.
	 */
	private AudioFrameIncome income;
	
	public AudioRecorderHelper(){
		
	}
	
	/**
	 * Lets the rest of the class call callbacks freely, since each call is dropped while no outer
	 * callback is set.
	 */
	private IMomoAudioChatCallback momoAudioChatCallbackIndie = new IMomoAudioChatCallback(){

		@Override
		public void onAudioFrame(ChatLocal chat) {
			if (momoAudioChatCallback != null) momoAudioChatCallback.onAudioFrame(chat);
		}

		@Override
		public void onRecordComplete(String amr, long length) {
			if (momoAudioChatCallback != null) momoAudioChatCallback.onRecordComplete(amr, length);
		}

		@Override
		public void onRecordFail(String ChatId) {
			if (momoAudioChatCallback != null) momoAudioChatCallback.onRecordFail(ChatId);
		}
		
		@Override
		public void onRecordComplete(ChatLocal result){
			if (momoAudioChatCallback != null) momoAudioChatCallback.onRecordComplete(result);
		}
	};
	
	/**
	 * Throws away the local copy. With a recording chat, the failure is reported with that chat's
	 * id 500 ms later on the handler thread, and the timer cancels itself once the report runs.
	 * Without a recording chat, the failure is reported at once with a null id.
	 */
	@Override
	public void onRecordFail() {
		if(income != null)income.destroy();
		income = null;
		if(mRecordingChat != null){
			Log.i(TAG, "onRecordFail: " + mRecordingChat.getId());
			final String which = mRecordingChat.getId();
			final Timer t = new Timer();
			t.schedule(new TimerTask(){
				@Override
				public void run() {
					handler.post(new Runnable(){
						@Override
						public void run() {
							momoAudioChatCallbackIndie.onRecordFail(which);
							t.cancel();
						}				
					});
				}
			}, 500);
		}else{
			momoAudioChatCallbackIndie.onRecordFail(null);
		}
		
	}

	/**
	 * Example: after buffers of 320 and 200 bytes the frame has offset 320 and length 200.
	 * Completion sets offset 520 and length 0, and the 0 is the end marker that
	 * AudioFrameIncome.append and onRecordConvertedBuffer test for.
	 */
	@Override
	public void onRecordComplete(final String url, long dur) {
		Log.i(TAG, "onRecordComplete:" + url);
		final File file = new File(url);
		final String oPath =  IMUtil.getAudioBitmapToolkit(url).getAbsolutePath();
		final File remoteCacheFile = new File(oPath);
		file.renameTo(remoteCacheFile);
		long duration = dur;
		if (mRecordingChat != null) {
			ChatContent.AudioFrame frame = (ChatContent.AudioFrame) mRecordingChat.getContent();
			frame.setOffset(frame.getOffset() + mLastBufferLength);
			frame.setLength(0); // mark end
			mRecordingChat.setContent(frame);
			try {
				final ChatLocal sending = new ChatLocal(new ChatParser().parse(new ChatParser().toJSONObject(mRecordingChat.getChat())));
				if (income != null) {
					// A null payload is fine here because the end frame does not write any bytes.
					// The returned path points to the assembled file, and its duration replaces
					// the recorder's when it can be read.
					String path = income.append(sending, null);
					try {
						duration = AudioUtil.getAudioDuration(path);
						Log.i(TAG, "audio duration is: " + duration);
					}catch(Exception e){
						Log.w(TAG, "get amr duration fail");
						e.printStackTrace();
					}
					if(momoAudioChatCallbackIndie != null){
						// A full audio chat for the saved file takes the frame stream's id, so it
						// is tied to the frames already sent.
						final ChatLocal chat = new ChatSender(receiver).createAudio(path, duration);
						chat.setId(sending.getId());
						momoAudioChatCallbackIndie.onAudioFrame(chat);
					}
					ChatContent.AudioFrame frameEnd = (ChatContent.AudioFrame) sending.getContent();
					frameEnd.setDuration(duration);
					sending.setContent(frameEnd);
					
					// The end frame, now carrying the duration, is forwarded only for a single
					// receiver.
					if(receiver.size() == 1)momoAudioChatCallbackIndie.onAudioFrame(sending);
				}
				income = null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even when the JSON rebuild fails, with the recorder's duration in that case.
			momoAudioChatCallbackIndie.onRecordComplete(url, duration);
			new File(url).delete();
		}
		// Removes the renamed recorder file in every case.
		remoteCacheFile.delete();
	}

	/**
	 * The first buffer after a reset creates a recording chat with offset 0 and length 0.
	 */
	@Override
	public void onRecordConvertedBuffer(byte[] buffer) {
		if (mRecordingChat == null) {
			mRecordingChat = new ChatSender(receiver).createAudioFrame(0, 0);
		}
		if (mRecordingChat != null) {
			ChatContent.AudioFrame frame = (ChatContent.AudioFrame) mRecordingChat.getContent();
			// Length 0 with a positive offset means onRecordComplete has already marked the end,
			// so later buffers are dropped.
			if (frame.getLength() == 0 && frame.getOffset() > 0) {
				Log.w(TAG, "already end recording.");
			} else {
				// Keeps this buffer's length, which onRecordComplete adds to the offset.
				mLastBufferLength = buffer.length;
				// The first buffer keeps offset 0. Later buffers advance the offset by the previous
				// buffer's length.
				if (frame.getLength() == 0 && frame.getOffset() == 0) {
					frame.setLength(buffer.length);
				} else {
					frame.setOffset(frame.getOffset() + frame.getLength());
					frame.setLength(buffer.length);
				}
				mRecordingChat.setContent(frame);
				try {
					final ChatLocal sending = new ChatLocal(new ChatParser().parse(new ChatParser().toJSONObject(mRecordingChat.getChat())));
					sending.bytes = buffer;
					Log.i(TAG, "on buffer sending: " + frame.getOffset());
					momoAudioChatCallbackIndie.onAudioFrame(sending);
					// Only an empty buffer gives length 0 here. It is treated as the end frame:
					// the local copy is closed with it and then dropped.
					if (frame.getLength() == 0) {
						if (income != null) {
							income.append(sending, null);
						}
						income = null;
					} else {
						if (income == null) {
							// The local copy starts only while audioUtil reports recording, seeded
							// with this first frame's bytes.
							if(audioUtil.isRecording()){
								income = new AudioFrameIncome(sending, sending.bytes);
								
								income.setOnAudioFrameListener(new AudioFrameIncome.OnAudioFrameListener(){
									@Override
									public void onComplete(final ChatLocal chat) {
										final ChatContent.Audio audio = (ChatContent.Audio) chat.getContent();
										BitmapToolkit bt = IMUtil.getAudioBitmapToolkit(chat.getId());
										try {
											audio.setDuration(AudioUtil.getAudioDuration(bt.getAbsolutePath()));
											chat.setContent(audio);
										} catch (IOException e) {
											e.printStackTrace();
										}
										if(isFailSent){
											chat.setState(6);
										}
										RabbitDB.instance().addTalk(chat);
										handler.post(new Runnable(){
											@Override
											public void run() {
												try {
													momoAudioChatCallbackIndie.onRecordComplete(new ChatLocal(new ChatParser().parse(new ChatParser().toJSONObject(chat.getChat()))));
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
									}
									
									@Override
									public void onFail(ChatLocal chat) {
									}
								});
							}
						} else {
							// The offset check inside append catches buffers that arrive out of
							// order.
							income.append(sending, sending.bytes);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "on buffer chat: " + e.getMessage());
					e.printStackTrace();
				}	
			}
		} else {
			Log.w(TAG, "not recording");
		}
	}
	
	@Override
	public void setReceiver(UserList receiver) {
		this.receiver = receiver;
	}

	@Override
	public void setFailSent(boolean isFailSent){
		this.isFailSent = isFailSent;
	}
	
	public void setMomoAudioChatCallback(
			IMomoAudioChatCallback momoAudioChatCallback) {
		this.momoAudioChatCallback = momoAudioChatCallback;
	}

	@Override
	public void setAudioUtil(AudioUtil audioUtil) {
		this.audioUtil = audioUtil;
	}
	
	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Clears the recording chat so the next buffer starts a new frame stream at offset 0. The
	 * income and mLastBufferLength fields are left as they are.
	 */
	@Override
	public void onReset(){
		isFailSent = false;
		mRecordingChat = null;
	}
}
