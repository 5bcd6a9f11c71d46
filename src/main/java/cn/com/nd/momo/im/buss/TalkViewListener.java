/*
 * Declares what a conversation view asks of its host: editing and scrolling state, resend and send
 * actions, avatar and bubbling caches, and audio playback control through an AudioUtil and an
 * audio task. All caches are ConcurrentHashMaps.
 */
package cn.com.nd.momo.im.buss;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.view.CustomImageView;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 对话框中相关事件的通知接口
 * 
 */
public interface TalkViewListener {

	boolean isEditing();

	void resend(ChatLocal info);

	void onViewSmsSendClick(ChatLocal info);

	ConcurrentHashMap<Long, Bitmap> getAvatarCache();

	boolean isListScrolling();

	CustomImageView.OnAvatarListener getAvatarListener();

	Handler getHandler();

	void notifyListChanged();

	View.OnClickListener getOnClick();

	ChatLocal getCurrentPlaying();

	/**
	 * This is bz.tsung.media.audio.AudioUtil, named in full.
	 */
	bz.tsung.media.audio.AudioUtil getAudioUtil();

	void play(ChatLocal info, boolean goOn);

	TalkHistoryAdapter.AudioTask getAudioTask();

	boolean isCurrentPlaying(ChatLocal info);

	boolean isRobot();

	/**
	 * Unlike getAvatarCache, which is keyed by Long, this avatar cache is keyed by String.
	 */
	ConcurrentHashMap<String, Bitmap> getAvatarCacheMobile();

	ConcurrentHashMap<String, ChatViewInfoSetter.Bubbling> getBubblings();
}
