/*
 * Turns a press-and-hold into one AMR recording: ACTION_DOWN starts it, and ACTION_UP,
 * ACTION_CANCEL or a direct onRecordEnd call stops it. mRecording keeps starts and stops paired,
 * so repeated downs or ends do nothing. Without setAudioUtil a press records nothing. Both
 * listeners are handed to each new RehearsalAudioRecorder, so set them before a press.
 */
package cn.com.nd.momo.im.view;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import bz.tsung.media.audio.AudioRecorder;
import bz.tsung.media.audio.AudioUtil;
import bz.tsung.media.audio.RehearsalAudioRecorder;
import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.Log;

/**
 * Push-to-talk button: records AMR through the AudioUtil while it is held down and stops when it is
 * released (or onRecordEnd is called). The stages go to the record listener, the recorded data to
 * the audio recorder listener.
 */
public class AmrAudioRecorder extends Button {
	private static final String TAG = "AmrAudioRecorder";

	private AudioUtil mAudioUtil;
	private RehearsalAudioRecorder.IRehearsalAudioRecorderListener mOnRecordListener;
	private AudioRecorder.IAudioRecorderListener mAudioRecorderListener;
	private boolean mRecording;

	public AmrAudioRecorder(Context context) {
		this(context, null);
	}

	public AmrAudioRecorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText(R.string.record_hold_to_talk);
	}

	public void setAudioUtil(AudioUtil audioUtil) {
		mAudioUtil = audioUtil;
	}

	public void setOnRecordListener(RehearsalAudioRecorder.IRehearsalAudioRecorderListener l) {
		mOnRecordListener = l;
	}

	public void setAudioRecorderListener(AudioRecorder.IAudioRecorderListener l) {
		mAudioRecorderListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			startRecord();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			onRecordEnd();
			break;
		}
		// Every event is consumed, so the button keeps receiving the rest of the gesture, up to
		// ACTION_UP, after DOWN.
		return true;
	}

	private void startRecord() {
		if (mRecording || mAudioUtil == null) {
			return;
		}
		File dir = getContext().getCacheDir();
		dir.mkdirs();
		// A new file for each press in the app cache dir, named by the start time in ms, as
		// record_<ms>.amr.
		String path = new File(dir, "record_" + System.currentTimeMillis() + ".amr").getAbsolutePath();
		try {
			mAudioUtil.startRecord(new RehearsalAudioRecorder(path, mAudioRecorderListener, mOnRecordListener));
			// Set only after startRecord succeeds, so a failed start leaves onRecordEnd with
			// nothing to stop.
			mRecording = true;
			setText(R.string.record_release_to_send);
		} catch (IOException e) {
			Log.e(TAG, "start record: " + e.getMessage());
			mAudioRecorderListener.onRecordFail();
		}
	}

	/** Ends a running recording; nothing happens when none runs. */
	public void onRecordEnd() {
		if (!mRecording) {
			return;
		}
		// Cleared before stopping, so a second end, such as UP after an explicit onRecordEnd,
		// returns early.
		mRecording = false;
		setText(R.string.record_hold_to_talk);
		mAudioUtil.stopRecord();
	}
}
