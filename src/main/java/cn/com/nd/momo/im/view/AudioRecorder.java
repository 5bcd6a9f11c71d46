package cn.com.nd.momo.im.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import bz.tsung.media.audio.AudioUtil;
import bz.tsung.media.audio.RehearsalAudioRecorder;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.im.buss.audio.AudioRecorderHelper;
import cn.com.nd.momo.im.buss.audio.IMomoAudioChatCallback;

/**
 * The older push-to-talk button: an AmrAudioRecorder with its own AudioRecorderHelper that turns
 * the recording into chats to the receiver, all reported to one OnRecordListener.
 */
public class AudioRecorder extends AmrAudioRecorder implements RehearsalAudioRecorder.IRehearsalAudioRecorderListener {

	/** The chat callbacks come from AudioRecorderHelper (frames, the finished audio chat, failures). */
	public interface OnRecordListener extends IMomoAudioChatCallback {
		void onBuffer(byte[] buffer);

		/** The receiver is to be set here (setReceiver), before the first buffer. */
		void onRecordStart();

		void onStreamEnd();

		void onSetPagingEnabled(boolean enabled);
	}

	private final AudioRecorderHelper mHelper = new AudioRecorderHelper();
	private OnRecordListener mListener;

	public AudioRecorder(Context context) {
		this(context, null);
	}

	public AudioRecorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHelper.setHandler(new Handler(Looper.getMainLooper()));
		setOnRecordListener((RehearsalAudioRecorder.IRehearsalAudioRecorderListener) this);
		setAudioRecorderListener(mHelper);
	}

	public void setOnRecordListener(OnRecordListener l) {
		mListener = l;
		mHelper.setMomoAudioChatCallback(l);
	}

	@Override
	public void setAudioUtil(AudioUtil audioUtil) {
		super.setAudioUtil(audioUtil);
		mHelper.setAudioUtil(audioUtil);
	}

	public void setReceiver(UserList receiver) {
		mHelper.setReceiver(receiver);
	}

	@Override
	public void onRecordStart() {
		mHelper.onReset();
		if (mListener != null) {
			mListener.onSetPagingEnabled(false);
			mListener.onRecordStart();
		}
	}

	@Override
	public void onRecordStop() {
		if (mListener != null) {
			mListener.onStreamEnd();
			mListener.onSetPagingEnabled(true);
		}
	}

	@Override
	public void onRecordPrepared() {
	}

	@Override
	public void onRecordBuffer(byte[] buffer) {
		if (mListener != null) {
			mListener.onBuffer(buffer);
		}
	}
}
