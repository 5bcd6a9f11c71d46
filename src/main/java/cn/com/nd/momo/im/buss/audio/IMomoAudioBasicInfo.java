/*
 * Setup a recorder listener needs before use: receivers, a failed-send flag, the audio utility, a
 * handler, and a reset between recordings.
 */
package cn.com.nd.momo.im.buss.audio;

import android.os.Handler;

import bz.tsung.media.audio.AudioUtil;

import cn.com.nd.momo.api.types.UserList;

public interface IMomoAudioBasicInfo {
	public void setReceiver(UserList receiver);
	public void setFailSent(boolean isFailSent);
	public void setAudioUtil(AudioUtil audioUtil);
	public void setHandler(Handler handler);
	public void onReset();
}
