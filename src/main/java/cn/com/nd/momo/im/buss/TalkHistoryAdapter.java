/*
 * Backs a chat conversation list: it builds and recycles row views, routes taps by message content
 * type, applies delivery acknowledgements to message states, and runs voice-message playback with
 * a drawn progress ring. Playback goes through play(int), which either starts a background
 * download through downloadAudio or starts the player. A finished download posts back to
 * play(ChatLocal, boolean). A started clip schedules an AudioTask that repaints the audio icon
 * about a hundred times per clip through mHTTPHandler. The field playingIndex is shared: addItem
 * seeds it, and playNext advances it on completion to the next unplayed incoming clip when the
 * im_auto_play setting is on. setAudioUtil has to run before stopPlay, play or addItem, which all
 * dereference audioUtil.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import bz.tsung.media.audio.AudioUtil;
import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.ChangeMobileActivity;
import cn.com.nd.momo.api.parsers.json.ChatContentParser;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Roger;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.buss.ChatBaseAdapter.OnChatSelectListener;
import cn.com.nd.momo.im.buss.ChatViewInfoSetter.Bubbling;
import cn.com.nd.momo.im.buss.TextViewUtil.Hit;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.im.view.SmileyAdapter;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.view.CustomImageView.OnAvatarListener;

import com.android.mms.model.SlideModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The adapter is its own TalkViewListener, avatar listener and selection listener, so row binding
 * in ChatViewInfoSetter reaches the caches, the child click listener and the playback state
 * through this one object.
 */
public class TalkHistoryAdapter extends ChatBaseAdapter implements OnAvatarListener, TalkViewListener, OnChatSelectListener {
	public final static String TAG = "TalkHistoryAdapter";

	/**
	 * These what codes are handled by mHTTPHandler; besides 200 and 409, any code not listed here
	 * is toasted as a request error carrying the code itself.
	 */
	private final static int MSG_AVATAR_DOWNLOADED = 102;
	private final static int MSG_RELOGIN_SUCCESS = 101;
    private final static int MSG_REMOTE_DOWNLOADED = 104;
    private final static int MSG_REQUEST_ERROR = 103;

	private Context mContext;
	/**
	 * Avatar bitmaps keyed by numeric id, handed out through getAvatarCache; the next map does the
	 * same keyed by a string, through getAvatarCacheMobile.
	 */
	private ConcurrentHashMap<Long, Bitmap> mapCache = new ConcurrentHashMap<Long, Bitmap>();
	private ConcurrentHashMap<String, Bitmap> mapCacheMobile = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * Keyed by chat id; a failed message's entry is dropped before it is resent.
	 */
	private ConcurrentHashMap<String, Bubbling> bubblings = new ConcurrentHashMap<String, Bubbling>();
	private AudioUtil audioUtil;
	private Timer mAudioTimer;
	private AudioTask mAudioTask;
	private ChatLocal mCurrentPlaying;
	private boolean isRobot = false;
	/**
	 * Index in mItems of the clip playing or next in line; -1 until the first addItem, and
	 * playNext can leave it at mItems.size().
	 */
	private int playingIndex = -1;
	private Bitmap mAudioBitmapPlay;  
	private Bitmap mAudioBitmapPlayEmpty;
	/**
	 * Set when a clip with a progress timer starts; AudioTask.draw measures the elapsed time from
	 * it.
	 */
	private Date mAudioBegin;

	/**
	 * Shared by the child views of every row; each must carry its ChatLocal as tag, other tags are
	 * ignored.
	 */
	private View.OnClickListener mChildrenClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object o = v.getTag();
			if (o instanceof ChatLocal) {
				final ChatLocal chat = (ChatLocal) o;
				if (isEditing()) {
					select(chat);
				} else {
					// a tap on the avatar or the state icon of a failed outgoing message resends it
					if (v != null && (v.getId() == R.id.avatar || v.getId() == R.id.history_animation)
							&& chat.isOut() && chat.getState() == 6) {
                        // The chat's bubbling entry is cleared so the resent message starts
                        // without it.
                        if (getBubblings().containsKey(chat.getId())){
                            getBubblings().remove(chat.getId());
                        }
						resend(chat);
					} else {
						ChatContent content = chat.getContent();
						if (content instanceof ChatContent.Card) {
							ChatContent.Card card = (ChatContent.Card) content;
							Log.i(TAG, "on contact click:" + card.getUid());
							// A card carrying the user's own id only gets a toast chosen by the
							// chat state (6, 4, anything else); any other card goes to
							// onCardClick.
							if (GlobalUserInfo.getUID().equals(card.getUid())) {
								String s;
								if (chat.getState() == 6)
									s = "发送名片给对方失败，长按重发";
								else if (chat.getState() == 4)
									s = "发送名片给对方中，请稍候";
								else
									s = "已将您的名片发送给对方";
								Toast.makeText(v.getContext(), s, 5000).show();
							} else {
                                if (getOnTalkHistoryListener() != null)
                                    getOnTalkHistoryListener().onCardClick();
							}
						} 
						
						else if (content instanceof ChatContent.LongText) {
							IMUtil.showLongText(v.getContext(), chat);
						}
						
						else if (content instanceof ChatContent.File) {
							IMUtil.showFile(v.getContext(), (ChatContent.File) content);
						}
						
						else if (content instanceof ChatContent.Location) {
							 IMUtil.showLocationDetail(v.getContext(), chat);
						}
						
						else if (content instanceof ChatContent.Picture) {
							// For MMS, a slideshow of more than one slide opens whole; a single
							// slide plays its audio, else its video, if not DRM protected; with no
							// slideshow downloadMMS is called instead.
							if (chat.isMms){
								if (chat.slideShow != null) {
									if (chat.slideShow.size() > 1) {
										IMUtil.showSlideShowH(mContext, chat.uri);
									} else {
										SlideModel slide = chat.slideShow.get(0);
										if (slide.hasAudio() && !slide.getAudio().isDrmProtected()) {
											IMUtil.playVideoOrAudio(mContext, slide.getAudio().getUri());
										} else if (slide.hasVideo() && !slide.getVideo().isDrmProtected()) {
											IMUtil.playVideoOrAudio(mContext, slide.getVideo().getUri());
										}
									}
								} else {
					                IMUtil.downloadMMS(v.getContext(), chat);
								}
							} else{
								IMUtil.showWholeImage(v.getContext(), (ChatContent.Picture) content);
							}
						}
						
						else if (content instanceof ChatContent.Audio) {
							// Forced, so a tap plays even when auto-play is turned off.
							play(chat, true);
						}
						
						else if (content instanceof ChatContent.MobileModify) {
							// The content is serialized to JSON and passed as the mobile_exchange
							// extra; if serializing throws, the exception is swallowed and no
							// activity starts.
							String content2json;
	                        try {
	                            content2json = new ChatContentParser().toJSONObject(content).toString();
	                            Intent intent = new Intent(mContext, ChangeMobileActivity.class);
	                            intent.putExtra("mobile_exchange", content2json);
	                            mContext.startActivity(intent);
	                        } catch (Exception e) {
	                        }
						}
					}
				}

			}
		}
	};

	/**
	 * Runs on the Timer's own thread: it draws a progress frame there and posts only the view
	 * update to mHTTPHandler.
	 */
	class AudioTask extends TimerTask {
		private View v;
		private ChatLocal chat;

		public AudioTask(View v, ChatLocal chat) {
			this.v = v;
			this.chat = chat;
		}
		/**
		 * Points the task at another ImageView; a null view means frames are kept on the chat but
		 * not shown.
		 */
		public void setView(View v) {
			Log.i(TAG, "setting view of task");
			this.v = v;
		}

		@Override
		public void run() {
			// The two drawables are loaded once and then kept in adapter fields shared by all
			// later tasks.
			if (mCurrentPlaying != null) {
				if (mAudioBitmapPlay == null) {
					mAudioBitmapPlay = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.record_end)).getBitmap();
				}
				if (mAudioBitmapPlayEmpty == null) {
					mAudioBitmapPlayEmpty = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.record_empty)).getBitmap();
				}
				
				final Bitmap bmp = draw(mAudioBitmapPlay, mAudioBitmapPlayEmpty);
				// Checked again inside the posted Runnable, because between posting and running
				// playback may stop or a new task may replace this one; stopTask nulls mAudioTask,
				// so a stale task's posts do nothing.
				if (chat.equals(mCurrentPlaying)) {
					mHTTPHandler.post(new Runnable() {
						@Override
						public void run() {
							if (chat.equals(mCurrentPlaying) && mAudioTask == AudioTask.this) {
								chat.bitmapImage = bmp;
								// A null frame (nothing playing or drawing failed) falls back to
								// refreshing the whole list.
								if (chat.bitmapImage == null) {
									notifyDataSetChanged();
								} else if (v != null) {ImageView iv = (ImageView) v;
									// The view may have been recycled for another chat, so only a
									// view still tagged with the playing chat gets the frame; any
									// other is reset to the plain audio background.
									if (iv.getTag().equals(mCurrentPlaying)) {
										iv.setImageBitmap(chat.bitmapImage);
									} else {
										iv.setImageResource(R.drawable.chat_bg_audio_normal);
									}
								}
							}
						}
					});
				}
			}
		}

		/**
		 * Copies in onto a fresh bitmap and strokes a clockwise arc from 0 degrees whose sweep is
		 * elapsed*360/duration + 36. Example: a 10000 ms clip after 2500 ms gives 2500*360/10000 =
		 * 90, so 126 degrees. Any exception returns null.
		 */
		private Bitmap draw(Bitmap in, Bitmap empty) {
			try {
				Bitmap bitmap = Bitmap.createBitmap(in.getWidth(), in.getHeight(), in.getConfig());
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				paint.setColor(0xff6fcdf7);
				paint.setStyle(Paint.Style.STROKE);
				paint.setAntiAlias(true);
				// Half the size gap between the two images is used both as the arc inset and as
				// the stroke width; images 60 and 40 px wide give a 10 px inset and stroke.
				int between = (in.getWidth() - empty.getWidth()) / 2;
				paint.setStrokeWidth(between);
				canvas.drawBitmap(in, new Matrix(), null);
				Date now = new Date();
				if (mCurrentPlaying != null) {
					long duration = ((ChatContent.Audio) mCurrentPlaying.getContent()).getDuration();
					canvas.drawArc(new RectF(between, between, in.getWidth() - between, in.getHeight() - between), 0f, (now.getTime() - mAudioBegin.getTime())*360/duration + 36, false, paint);
					return bitmap;
				}
				return null;
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created the adapter; download completions, AudioTask frames and notifyListChanged are all
	 * posted here.
	 */
	private Handler mHTTPHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_AVATAR_DOWNLOADED:
			case MSG_REMOTE_DOWNLOADED:
				notifyDataSetChanged();
				break;
			case MSG_RELOGIN_SUCCESS:
				break;
			case MSG_REQUEST_ERROR:
		        Toast.makeText(mInflater.getContext(), "请求发生错误："+("代码"+msg.arg1),5000).show();
		        break;
			// 返回成功
			case 200:
				break;
			case 409:
				break;

			default:
				Log.w(TAG, "http error: " + msg.what);
		        Toast.makeText(mInflater.getContext(), "请求发生错误："+("代码"+msg.what),5000).show();
				break;
			}
		}
	};

	/**
	 * Optional; every call site checks it for null first.
	 */
	private OnTalkHistoryListener mOnTalkHistoryListener;

	public static interface OnTalkHistoryListener {
		public void onSmsSendClick(ChatLocal chat);
		
		public void onItemClick(ChatLocal chat);
		
		public void onCardClick();
		
		public void onResend(ChatLocal chat);
		
        public void onSelectionChanged(int selected, int totalSMS);
	}
	
	/**
	 * Registering itself means selection changes reported by the base class reach
	 * onChatSelectChange and then the listener's onSelectionChanged.
	 */
	public TalkHistoryAdapter(Context context, boolean isrobot) {
		super(context);
		mContext = context;
		isRobot = isrobot;
		setOnChatSelectListener(this);
	}

	/**
	 * Count and per-item type both come from ChatViewType, so a recycled convertView always has
	 * the layout of its item's type.
	 */
	public int getViewTypeCount() {
		return ChatViewType.getTypeCount();
	}

	public int getItemViewType(int position) {
		ChatLocal chat = mItems.get(position);
		return ChatViewType.getItemViewType(chat);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		final ChatLocal info = (ChatLocal) getItem(position);

		if (convertView == null) {
			// Views from createView carry their ChatViewHolder as tag, which the next line depends
			// on.
			convertView = ChatViewType.createView(mInflater, viewType);
		}
		
		// An audio row's inner image is tagged with its chat so AudioTask can tell whether that
		// view still shows the playing clip.
		ChatViewType.ChatViewHolder holder = (ChatViewType.ChatViewHolder) convertView.getTag();
		if (holder instanceof ChatViewType.ChatViewHolder.Audio) {
			((ChatViewType.ChatViewHolder.Audio) holder).mImageOnly.setTag(info);
		}
		holder.mInfo = info;

		// Long press is only offered outside editing mode; a plain row tap toggles selection while
		// editing, otherwise it goes to onItemClick.
		convertView.setLongClickable(!isEditing());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isEditing()) {
					select(info);
				} else {
					if (getOnTalkHistoryListener() != null)
						getOnTalkHistoryListener().onItemClick(info);
				}
			}
		});
		ChatViewInfoSetter.setViewInfo(convertView, this);
		return convertView;
	}
	
	/**
	 * Relies on play(int) toggling: when the item at playingIndex is the current chat and is
	 * playing, play(int) stops it.
	 */
	public void stopPlay(){
		if (audioUtil.isPlaying())
			play(playingIndex);
	}

	/**
	 * Positions out of range or without audio are ignored. With no local file a download starts,
	 * and it posts playback back when done. Tapping the clip already playing stops it. Otherwise
	 * any previous clip is stopped, the duration is refreshed from the file, playback starts and a
	 * progress timer is scheduled.
	 */
	private void play(int position) {
		if (position >= 0 && position < mItems.size()) {
			playingIndex = position;
			final ChatLocal info = mItems.get(position);
			if (info.getContent() instanceof ChatContent.Audio) {
				final ChatContent.Audio audio = (ChatContent.Audio) info.getContent();
				if (IMUtil.isEmptyString(info.localFilePath)) {
					Log.i(TAG, "audio is not loaded try to download.");
					downloadAudio(info, this, true);
					
					if (info.isOut())
						Toast.makeText(mContext, "录音下载中", Toast.LENGTH_LONG).show();
				} else {
					if (info.equals(mCurrentPlaying) && audioUtil.isPlaying()) {
						Log.i(TAG, "now stoping" + info.getId());
						stopAudioAndTask();
					} else {
						View v = null;
						try {
							// A new row is inflated only to get its conv_imageview for the
							// AudioTask; any failure leaves v null.
							v = getView(position, null, null);
						} catch (Exception e) {
						}
						if (mCurrentPlaying != null) {
							Log.i(TAG, "now stoping before playing " + mCurrentPlaying.getId());
							stopAudioAndTask();
						}
						try {
							Log.i(TAG, "now playing " + info.getId());
							// A duration read from the file replaces the stored one only when
							// nonzero; if reading fails, the stored value stays.
							long duration = 0;
							try {
								duration = AudioUtil.getAudioDuration(info.localFilePath);
							} catch (Exception e) {
								Log.w(TAG, "get duration error");
								e.printStackTrace();
							}
							if (duration != 0) {
								audio.setDuration(duration);
								Log.i(TAG, "audio duration: " + duration);
							}
							mCurrentPlaying = info;
							try {
								Log.i(TAG, "startPlay audio");
								audioUtil.startPlay(info.localFilePath);
								duration = audio.getDuration();
								// The timer period is duration/100 ms, so roughly 100 frames per
								// clip; the 100 ms floor keeps the period at least 1, since Timer
								// rejects a period of zero. Example: 8000 ms gives an 80 ms
								// period.
								if (duration >= 100) {
									mAudioBegin = new Date();
									if (mAudioTimer != null)
										mAudioTimer.cancel();
									if (mAudioTask != null)
										mAudioTask.cancel();
									mAudioTimer = new Timer(info.getId());
									mAudioTask = new AudioTask(v == null ? null : v.findViewById(R.id.conv_imageview), info);
									mAudioTimer.schedule(mAudioTask, 0, duration / 100);
								}
							} catch (IOException e) {
								Log.e(TAG, "playinging error");
								e.printStackTrace();
							}
						} catch (IllegalStateException e) {
							Log.e(TAG, "playinging error: " + (e != null ? e.toString() : ""));
							e.printStackTrace();
						}

						// Incoming clips are marked played and written back through
						// RabbitDB.addTalk, so playNext skips them later.
						if (!info.isOut()) {
							audio.setPlayed(true);
							RabbitDB.instance().addTalk(info);
						}
					}

					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Does nothing if the file is already local or a download is running, nor, unless forcePlay is
	 * set, after a failed download. While the list scrolls, only the item at the playing index is
	 * fetched.
	 */
	public static void downloadAudio(final ChatLocal info, final TalkViewListener l, final boolean forcePlay) {
		if (info.getContent() instanceof ChatContent.Audio) {
	        final ChatContent.Audio audio = (ChatContent.Audio) info.getContent();
			if (IMUtil.isEmptyString(info.localFilePath) && !info.isDownloading && (forcePlay || !info.isDownloadfail)) {
                if (l.isListScrolling() && !l.isCurrentPlaying(info))
					return;
				// The flag is set on the calling thread before the thread starts, so a second call
				// made meanwhile returns early instead of starting a second download.
				info.isDownloading = true;
				new Thread() {
					@Override
					public void run() {
						// A file already stored under the chat id is used as is; only without one
						// is the clip fetched by URL.
						BitmapToolkit bt = IMUtil.getAudioBitmapToolkit(info.getId());
						File idFile = new File(bt.getAbsolutePath());
						if (idFile.exists()){
							Log.i(TAG, "realtime audio got: " + bt.getAbsolutePath());
							info.localFilePath = bt.getAbsolutePath();
						} else {
		                    bt = IMUtil.getAudioBitmapToolkit(audio.getUrl());
		                    info.localFilePath = bt.loadAudioFileNetOrLocal();
						}
						// An empty path marks the download as failed, and later calls then skip it
						// unless forcePlay is set.
						info.isDownloading = false;
						info.isDownloadfail = IMUtil.isEmptyString(info.localFilePath);

						// Refreshes the list through the listener, which for this adapter posts
						// notifyDataSetChanged to mHTTPHandler.
						l.notifyListChanged();
                        // Posted so playback starts on the handler's thread. Only the current item
                        // plays: incoming audio, or any audio when forcePlay is set, and
                        // play(info, forcePlay) honours the auto-play setting unless forced.
                        l.getHandler().post(new Runnable(){
                            public void run(){
                                if ((forcePlay || !info.isOut()) && l.isCurrentPlaying(info)){
                                    Log.i(TAG, "download audio complete, play it");
                                    l.play(info, forcePlay);
                                }
                            }
                        });
					}
				}.start();
			}
		}
	}


	/**
	 * Walks from the newest item back, moving items in state 3 with timestamp at or before addtime
	 * to state 5, and stops at the first item already in state 5. Example, newest first: states 3,
	 * 3, 5, 3 all within addtime become 5, 5, then stop, and the oldest 3 is left.
	 */
	public void refreshStateIfOthersReceived(long addtime) {
		ListIterator<ChatLocal> itr = mItems.listIterator(mItems.size());
		while (itr.hasPrevious()) {
			ChatLocal item = itr.previous();
			if (item.getState() == 5)
				break;
			if (item.getTimestamp() <= addtime)// other has receive it too
			{
				if (item.getState() == 3)
					item.setState(5);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the newest item with the same id; an audio item is not replaced by an AudioFrame of
	 * that id. An id not found is appended; no refresh is triggered here.
	 */
	public void setItemState(ChatLocal chat) {
		Log.i(TAG, "setItemState: " + IMUtil.getStateLocaleEn(chat.getState()));

		ListIterator<ChatLocal> itr = mItems.listIterator(mItems.size());
		while (itr.hasPrevious()) {
			ChatLocal item = itr.previous();
			if (chat.getId().equals(item.getId())) {
				if ((item.getContent() instanceof ChatContent.Audio) && (chat.getContent() instanceof ChatContent.AudioFrame)) {
					// audio complete now. do ignore audio frame
				} else {
					itr.set(chat);
				}
				return;
			}
		}

		// not found, append it
		mItems.add(chat);
	}

	/**
	 * A null status is ignored. SMS error and SMS sent go to the mark methods below. Otherwise the
	 * walk runs newest first.
	 */
	public void setItemState(Roger roger) {
		if (roger.getStatus() != null) {
			if (roger.getStatus().isSmsError()) {
				markAllItemSmsFail(roger);
			} else if (roger.getStatus().isSmsSend()) {
				markAllItemSmsSent(roger);
			} else {
				ListIterator<ChatLocal> itr = mItems.listIterator(mItems.size());
				while (itr.hasPrevious()) {
					ChatLocal item = itr.previous();
					// For a received status, outgoing items in states 3, 7, 8 or 9 become 5; the
					// first outgoing item in any other state ends the walk, and incoming items are
					// passed over.
					if (roger.getStatus().isMsgReceived()) {
						if (item.isOut()) {
							if (item.getState() == 3
									|| item.getState() == 8
									|| item.getState() == 9
									|| item.getState() == 7) {
								item.setState(5);
							} else {
								break;
							}
						}
					} else {
						// Any other status touches only the item with its id: inboxed sets state
						// 7, and the walk ends at that item either way.
						if (roger.getStatus().getId().equals(item.getId())) {
							if (roger.getStatus().isMsgInboxed()) {
								item.setState(7);
							}
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * A null or empty id does nothing, not even a refresh; otherwise only the newest match is
	 * removed.
	 */
	public void removeItemByID(String which) {
		if (!IMUtil.isEmptyString(which)) {
			ListIterator<ChatLocal> itr = mItems.listIterator(mItems.size());
			while (itr.hasPrevious()) {
				ChatLocal item = itr.previous();
				if (which.equals(item.getId())) {
					Log.i(TAG, "found item to remove.");
					mItems.remove(item);
					break;
				} else
					Log.i(TAG, "not this one: " + item.getId());
			}
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void removeItem(ChatLocal chat){
	    int index = mItems.indexOf(chat);
        if (index >= 0){
            mItems.remove(index);
            while (--index >= 0 && index < mItems.size()) {
                ChatLocal item = mItems.get(index);
                if (item.getContent() instanceof ChatContent.Time) {
                    mItems.remove(index);
                } else {
                    break;
                }
            }
        }
        notifyDataSetChanged();
	}

	@Override
	public void clear() {
		mItems.clear();
	}

	/**
	 * Newest first, state 10 becomes 8; incoming items are passed over, and the first outgoing
	 * item in another state ends the walk.
	 */
	private void markAllItemSmsSent(Roger roger) {
		ListIterator<ChatLocal> itr = mItems.listIterator(mItems.size());
		while (itr.hasPrevious()) {
			ChatLocal item = itr.previous();
			if (item.getState() == 10) {
				item.setState(8);
			} else if (item.isOut()){
			    break;
			}
		}
	}

	/**
	 * Same walk as markAllItemSmsSent, except that state 10 becomes 9.
	 */
	private void markAllItemSmsFail(Roger roger) {
		ListIterator<ChatLocal> itr = mItems.listIterator(mItems.size());
		while (itr.hasPrevious()) {
			ChatLocal item = itr.previous();
			if (item.getState() == 10) {
				item.setState(9);
			} else if (item.isOut()){
                break;
			}
		}
	}

	/**
	 * Each step has its own try, so a player that fails to stop still gets its progress task
	 * cancelled.
	 */
	private void stopAudioAndTask() {
		try {
			audioUtil.stopPlay();
		} catch (Exception e) {
			Log.w(TAG, "audioUtil stopPlay failed before start playing");
			e.printStackTrace();
		}
		try {
			stopAudio();
		} catch (Exception e) {
			Log.w(TAG, "audioUtil stopTask failed before start playing");
			e.printStackTrace();
		}
	}
	
	/**
	 * Nulling both fields makes the mAudioTask == AudioTask.this check fail for frames already
	 * posted.
	 */
	private void stopTask(){
		Log.i(TAG, "stop task");
		if (mAudioTimer != null) {
			Log.i(TAG, "stop audio timer");
			mAudioTimer.cancel();
		}
		if (mAudioTask != null) {
			Log.i(TAG, "stop audio task");
			mAudioTask.cancel();
		}
		mAudioTask = null;
		mAudioTimer = null;
	}
	
	/**
	 * Recycles and clears the current chat's progress frame, then refreshes so the row shows its
	 * normal image; mCurrentPlaying itself is kept.
	 */
	private void stopAudio() {
		Log.i(TAG, "stop audio");
		stopTask();

		if (mCurrentPlaying != null) {
			Log.i(TAG, "stop audio set bitmap null " + mCurrentPlaying.getId());
			if (mCurrentPlaying.bitmapImage != null) {
				mCurrentPlaying.bitmapImage.recycle();
				mCurrentPlaying.bitmapImage = null;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Stop cause 0 stops the progress display, and other causes are ignored; natural completion
	 * also stops it and, when im_auto_play (default true) is on, moves on to playNext.
	 */
	public void setAudioUtil(AudioUtil audioUtil) {
		this.audioUtil = audioUtil;
		this.audioUtil.setOnStopListener(new AudioUtil.OnStopListener() {
			@Override
			public void onStop(int cause) {
				if (cause == 0) {
					Log.i(TAG, "on audio play stopped");
					stopAudio();
				}
			}
		});
		this.audioUtil.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				Log.i(TAG, "on audio play complete");
				stopAudio();
				boolean autoPlay = ConfigHelper.getInstance(mContext).loadBooleanKey("im_auto_play", true);
				if (autoPlay)
					playNext();
			}
		});
	}

	/**
	 * Advances playingIndex recursively past outgoing, non-audio and already played items and
	 * plays the first unplayed incoming clip. Example: with five items and index 2, an outgoing
	 * item 3 is skipped and an unplayed incoming clip at 4 plays. Running off the end leaves the
	 * index at mItems.size(), where an item added at the end will sit.
	 */
	private void playNext() {
		if (playingIndex != -1) {
			if (++playingIndex < mItems.size()) {
				final ChatLocal chat = mItems.get(playingIndex);
				if (!chat.isOut() && chat.getContent() instanceof ChatContent.Audio) {
					ChatContent.Audio audio = (ChatContent.Audio) chat.getContent();
					if (audio.isPlayed()) {
						playNext();
					} else {
						Log.i(TAG, "audio auto playing");
						play(playingIndex);
					}
				} else {
					playNext();
				}
			}
		}
	}

	@Override
	public boolean addItem(ChatLocal chat) {
		// The first item added seeds playingIndex with the last position. An incoming audio item
		// that was accepted auto-plays only while nothing is playing or recording.
		boolean result = super.addItem(chat);
		if (playingIndex == -1)
			playingIndex = mItems.size() - 1;
		if (!chat.isOut() && result  ) {
			if (!audioUtil.isPlaying() && !audioUtil.isRecording()){
				if (chat.getContent() instanceof ChatContent.Audio)
					tryToPlay();
			}
		}
		return result;
	}

	public void tryToPlay() {
		// Plays the item at playingIndex if it is incoming audio, otherwise searches onward with
		// playNext; nothing happens with auto-play off or the index out of range.
		boolean autoPlay = ConfigHelper.getInstance(mContext).loadBooleanKey("im_auto_play", true);
		if (autoPlay && playingIndex >= 0 && playingIndex < mItems.size()) {
			final ChatLocal lastWill = mItems.get(playingIndex);
			if (!lastWill.isOut() && lastWill.getContent() instanceof ChatContent.Audio) {
				play(playingIndex);
			} else {
				playNext();
			}
		}
	}
	public AudioUtil getAudioUtil() {
		return audioUtil;
	}

	public void setOnTalkHistoryListener(OnTalkHistoryListener l)
	{
		mOnTalkHistoryListener = l;
	}

	public OnTalkHistoryListener getOnTalkHistoryListener()
	{
		return mOnTalkHistoryListener;
	}

	@Override
	public void onAvatarDownload() {
		notifyDataSetChanged();
	}

	@Override
	public void onViewSmsSendClick(ChatLocal chat) {
        if (getOnTalkHistoryListener() != null)
            getOnTalkHistoryListener().onSmsSendClick(chat);
	}

	@Override
    public boolean isListScrolling(){
		return isScrolling();
	}

	/**
	 * Posted so the refresh runs on the handler's thread even when called from the download
	 * thread.
	 */
	@Override
    public void notifyListChanged(){
        mHTTPHandler.post(new Runnable(){
            public void run(){
        		notifyDataSetChanged();
            }
        });
	}

	@Override
	public ConcurrentHashMap<Long, Bitmap> getAvatarCache() {
		return mapCache;
	}

	@Override
	public OnAvatarListener getAvatarListener() {
		return this;
	}

	@Override
	public ChatLocal getCurrentPlaying() {
		return mCurrentPlaying;
	}

	@Override
	public AudioTask getAudioTask() {
		return mAudioTask;
	}

    @Override
    public void play(ChatLocal info, boolean forcePlay){
        // Found through indexOf, so matching follows ChatLocal.equals. A chat not in the list is
        // ignored, and without forcePlay the auto-play setting can veto it.
        int index = mItems.indexOf(info);
        if (index != -1){
            if (!forcePlay) {
                boolean autoPlay = ConfigHelper.getInstance(mContext).loadBooleanKey("im_auto_play", true);
                if (!autoPlay)
                    return;
            }
            play(index);
        }
    }

	@Override
	public boolean isCurrentPlaying(ChatLocal info) {
		// Compares by reference with the item at playingIndex; it says which item is next in line,
		// not whether audio is sounding.
		return playingIndex >= 0 && playingIndex < mItems.size() && (mItems.get(playingIndex) == info);
	}

	@Override
	public Handler getHandler() {
		return mHTTPHandler;
	}

	@Override
	public ConcurrentHashMap<String, Bubbling> getBubblings() {
		return bubblings;
	}

	@Override
	public void resend(ChatLocal chat) {
        if (getOnTalkHistoryListener() != null)
            getOnTalkHistoryListener().onResend(chat);
	}

	@Override
	public View.OnClickListener getOnClick() {
		return mChildrenClick;
	}

	@Override
	public ConcurrentHashMap<String, Bitmap> getAvatarCacheMobile() {
		return mapCacheMobile;
	}

    @Override
    public void onChatSelectChange(int selected, int totalSMS){
        if (getOnTalkHistoryListener() != null)
            getOnTalkHistoryListener().onSelectionChanged(selected, totalSMS);    
    }
    
    @Override
    public boolean isRobot(){
    	return isRobot;
    }

    /**
     * A hit counts as taken when its start lies in an earlier match's [start, end); only the start
     * is checked.
     */
    private static boolean inMatches(ArrayList<Hit> matches, Hit hit) {
        boolean result = false;
        Iterator<Hit> itr = matches.iterator();
        while (itr.hasNext()) {
            Hit curr = itr.next();
            if (hit.start >= curr.start && hit.start < curr.end) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Each FilterUbbs row gives the code, used inside escaped brackets as a regex, and a resource
     * id parsed from column 0. Earlier rows win on overlaps: if row 0 matched 3 to 7, a later hit
     * starting at 5 is dropped but one starting at 7 is kept. Regex characters in a code keep
     * their regex meaning.
     */
    public static CharSequence addSmileySpans(Context mContext, CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        ArrayList<Hit> matches = new ArrayList<Hit>();

        for (int i = 0; i < SmileyAdapter.FilterUbbs.length; i++) {
            String pattern = "\\[" + SmileyAdapter.FilterUbbs[i][1] + "\\]";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(text);
            while (m.find()) {
                Hit hit = new Hit(m.start(), m.end());
                if (!inMatches(matches, hit)) {
                    matches.add(hit);
                    int id = Integer.parseInt(SmileyAdapter.FilterUbbs[i][0]);
                    builder.setSpan(new ImageSpan(mContext, id, ImageSpan.ALIGN_BASELINE), m.start(), m.end(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        
        return builder;
    }
}
