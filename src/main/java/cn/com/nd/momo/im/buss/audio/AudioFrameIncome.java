/*
 * Collects the bytes of one incoming real-time audio stream in memory behind an AMR header, then
 * saves them as a finished audio chat. The constructor writes the header and the first frame's
 * bytes. Each later append must carry a frame whose offset equals the bytes collected so far. A
 * zero-length frame at the right offset writes the buffer to a file, turns the chat into an Audio
 * item, stores it in the database and calls the listener. A frame at the wrong offset calls onFail
 * instead, and destroy makes every later append a no-op.
 */
package cn.com.nd.momo.im.buss.audio;

import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioFrameIncome {

	private static final String TAG = "AudioFrameIncome";
	
	public ChatLocal chat;
	private ByteArrayOutputStream stream = new ByteArrayOutputStream();
	/**
	 * Written before any payload, so stream.size() is always the payload size plus this header's 6
	 * bytes.
	 */
	private static final byte[] amrPrefix = new String("#!AMR\n").getBytes();
	private OnAudioFrameListener onAudioFrameListener;
	
	public OnAudioFrameListener getOnAudioFrameListener() {
		return onAudioFrameListener;
	}

	public void setOnAudioFrameListener(
			OnAudioFrameListener onAudioFrameListener) {
		this.onAudioFrameListener = onAudioFrameListener;
	}

	/**
	 * A first frame of 320 bytes leaves the stream at 6 + 320 = 326 bytes, so the next frame must
	 * have offset 320.
	 */
	public AudioFrameIncome(ChatLocal chat, byte[] first) {
		this.chat = chat;
		try {
			stream.write(amrPrefix);
			Log.i(TAG, "prefix added: " + stream.size());
			stream.write(first);
			Log.i(TAG, "first added: " + stream.size());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void destroy(){
		chat = null;
		if(stream != null){
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the saved file's path only when the closing frame is handled and the file is
	 * written. In every other case it returns an empty string.
	 */
	public String append(ChatLocal chat, byte[] income) {
		// Set to null by destroy, so appends that arrive after teardown are ignored.
		if (this.chat == null) return "";
		ChatContent.AudioFrame frame = (ChatContent.AudioFrame) chat.getContent();
		// A repeated or skipped frame moves the offset away from the collected size and falls
		// through to the failure branch.
		if(stream.size() == frame.getOffset() + amrPrefix.length){
			if (frame.getLength() > 0) {
				try {
					stream.write(income);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return "";
			} else {
				// The file location comes from the closing frame's chat id.
				BitmapToolkit bt = IMUtil.getAudioBitmapToolkit(chat.getId());
				try {
					final File file = new File(bt.getAbsolutePath());
					file.createNewFile();
					final FileOutputStream fos = new FileOutputStream(file);
					try {
						stream.writeTo(fos);
						stream.close();
					} finally {
						fos.close();
					}
					final ChatContent.Audio audio = new ChatContent.Audio();
					audio.setDuration(frame.getDuration());
					audio.setPlayed(false);
					// The chat kept from the first frame becomes the stored record, taking the
					// Audio content and the closing frame's state.
					this.chat.setContent(audio);
					Log.i(TAG, "writing realtime audio complete to db: " + bt.getAbsolutePath());
					this.chat.setState(chat.getState());
					RabbitDB.instance().addTalk(this.chat);
					if (getOnAudioFrameListener() != null) getOnAudioFrameListener().onComplete(this.chat);
					return bt.getAbsolutePath();
				} catch (IOException e) {
					Log.e(TAG, "writing realtime audio fail: " + e.getMessage());
					e.printStackTrace();
				}
			}
		} else {
			// The listener receives the incoming frame's chat, not the one kept from the first
			// frame.
			Log.e(TAG, "not equal: stream " + stream.size() + " frame: " + frame.getOffset());
			if (getOnAudioFrameListener() != null) getOnAudioFrameListener().onFail(chat);
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An IOException while saving also ends here, with no listener call.
		return "";
	}
	
	public static interface OnAudioFrameListener {
		public void onComplete(ChatLocal chat);
		public void onFail(ChatLocal chat);
	}

}
