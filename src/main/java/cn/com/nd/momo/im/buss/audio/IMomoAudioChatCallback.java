/*
 * Callbacks for each sent audio frame, for a finished recording given as a file path with duration
 * or as a stored chat, and for failure by chat id.
 */
package cn.com.nd.momo.im.buss.audio;

import cn.com.nd.momo.im.types.ChatLocal;

public interface IMomoAudioChatCallback {
	public void onAudioFrame(ChatLocal chat);
	public void onRecordComplete(String amr, long length);
	public void onRecordComplete(ChatLocal result);
	public void onRecordFail(String ChatId);
}
