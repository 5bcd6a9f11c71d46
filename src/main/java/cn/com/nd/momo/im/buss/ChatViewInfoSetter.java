/*
 * Fills a recycled chat-history row with its message, taking the ChatViewHolder stored as the
 * row's tag. setViewInfo dispatches on the holder subclass: time rows get a timestamp and client
 * label, while chatting rows first get shared state (selection mark, delivery state, avatar) and
 * then a content-specific binder for text, image, file, audio or contact card. Click listeners tag
 * the clicked view with its ChatLocal before passing it to TalkViewListener.getOnClick(), so one
 * shared handler can tell messages apart. Image binding may start a background load that writes
 * results back onto the ChatLocal and calls notifyListChanged so the row is bound again. Bubbling
 * separately plays numbered drawables on a timer.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.ChatContent.Contact;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.util.DateFormater;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.im.buss.ChatViewType.ChatViewHolder;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.im.view.LineTextView;

import com.android.mms.model.SlideModel;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ChatViewInfoSetter {

	private static final String TAG = "ChatViewInfoSetter";

	/**
	 * Plays a frame animation by looking up drawables named "bubble" plus an increasing index on a
	 * Timer thread and posting each frame to the thread that built it.
	 */
	static class Bubbling {
		public ChatLocal chat;
		Timer mAnimationTimer;
		int mAnimationIndex = 0;
		public Bitmap mAnimationBitmap;

		public Bubbling(final ImageView view, final ImageView avatar,
				final ChatLocal info) {
			final Context mContext = view.getContext();
			// The Handler is bound to the constructing thread's Looper; the TimerTask runs on the
			// Timer's own thread, so every view change is posted through it.
			final android.os.Handler handler = new Handler();
			chat = info;
			mAnimationTimer = new Timer();
			mAnimationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The index is incremented before the lookup, so the first frame is "bubble1";
					// the task starts at once and repeats every im_animation_duration
					// milliseconds.
					mAnimationIndex++;
					int resID = mContext.getResources().getIdentifier("bubble"
							+ mAnimationIndex, "drawable",
							mContext.getPackageName());
					// getIdentifier returns 0 when no resource has that name; with bubble1 to
					// bubble3 present, the fourth tick ends the run, resets the index and nulls
					// the bitmap.
					if (resID == 0) {
						Log.i(TAG, "dunt found resource "
								+ new Date().toString());
						mAnimationIndex = 0;
						mAnimationTimer.cancel();
						mAnimationBitmap = null;
					} else {
						Log.i(TAG,
								"found resource " + new Date().toString());
						mAnimationBitmap = ((BitmapDrawable) mContext
								.getResources().getDrawable(resID)).getBitmap();
					}
					handler.post(new Runnable() {

						@Override
						public void run() {
							// A null bitmap is the end signal: the avatar is shown again with the
							// plain bubble image instead of another frame.
							if (mAnimationBitmap == null) {
								avatar.setVisibility(View.VISIBLE);
								avatar.setImageResource(R.drawable.bubble);
							} else {
								view.setImageBitmap(mAnimationBitmap);
							}
						}
					});
				}
			}, 0, mContext.getResources().getInteger(
					R.integer.im_animation_duration));
		}

	}

	public static void setViewInfo(final View convertView,
			final TalkViewListener talkViewListener) {
		// Chatting rows get the shared setViewInfoChatting pass before the content binder; a
		// chatting holder matching none of the five subclasses keeps only that shared state.
		ChatViewHolder holder = (ChatViewHolder) convertView.getTag();

		if (holder instanceof ChatViewHolder.Time) {
			setViewInfoTime((ChatViewHolder.Time) holder);
		} else if (holder instanceof ChatViewHolder.Chatting) {
			setViewInfoChatting(convertView, talkViewListener);

			ChatViewHolder.Chatting chattingHolder = (ChatViewHolder.Chatting) holder;

			if (chattingHolder instanceof ChatViewHolder.Text) {
				setViewInfoText(convertView, talkViewListener);
			} else if (chattingHolder instanceof ChatViewHolder.Image) {
				setViewInfoImage(convertView, talkViewListener);
			} else if (chattingHolder instanceof ChatViewHolder.File) {
				setViewInfoFile(convertView, talkViewListener);
			} else if (chattingHolder instanceof ChatViewHolder.Audio) {
				setViewInfoAudio(convertView, talkViewListener);
			} else if (chattingHolder instanceof ChatViewHolder.Contact) {
				setViewInfoContact(convertView, talkViewListener);
			}
		}
	}


	/**
	 * Wraps a value so Html.fromHtml renders it black while the labels around it keep the view's
	 * color.
	 */
	private static String blackString(String orig) {
		return "<font color='black'>" + orig + "</font>";
	}

	/*
	 * header---------------------------------
	 * <sender>发送了名片
	 * 姓名:&nbsp;<name><br/>
	 * 电话:&nbsp;<number>
	 */
	private static void setViewInfoContact(View view,
			final TalkViewListener l) {
		ChatViewHolder.Contact holder = (ChatViewHolder.Contact) view.getTag();
		ChatLocal chat = holder.mInfo;
		Contact contact = (Contact) holder.mInfo.getContent();
		// Outgoing cards use "我" as the sender; incoming ones use the sender's name.
		holder.mTextWho.setText((chat.isOut() ? "我" : chat.getSender().getName())
				+ "发送了名片");
		// An empty formatted name falls back to family name followed by given name, joined with no
		// separator.
		String contactName = Utils.isEmpty(contact.getFormattedName()) ? contact.getFamilyName() + contact.getGivenName() : contact.getFormattedName();
		String text = "姓名:&nbsp;" + blackString( contactName);

		// Each phone number adds its own line; a null list leaves only the name line.
		if (contact.getTels() != null) {
			for (Contact.Tel tel : contact.getTels()) {
				text += "<br/>电话:&nbsp;" + blackString(tel.getValue());
			}
		}
		holder.mTextContent.setText(Html.fromHtml(text),BufferType.SPANNABLE);

		final TextView textView = holder.mTextContent;
		// Adds 0.8 pixels and multiplies line height by 1.3.
		textView.setLineSpacing(0.8f, 1.3f);
		if (textView instanceof LineTextView) {
			LineTextView ltv = (LineTextView) textView;
			// Length is taken from the rendered text, so tags and &nbsp; do not count; 15
			// characters or fewer takes the compact margin on the sender's side.
			int txtLength = textView.getText().length();
			if (txtLength <= 15 && !text.contains("\n")) {
				if (chat.isOut()) {
					ltv.changeMarginRight(true, (chat.getContent() instanceof ChatContent.LongText));
				} else {
					ltv.changeMarginLeft(true, (chat.getContent() instanceof ChatContent.LongText));
				}
			} else {
				if (chat.isOut()) {
					ltv.changeMarginRight(false, (chat.getContent() instanceof ChatContent.LongText));
				} else {
					ltv.changeMarginLeft(false, (chat.getContent() instanceof ChatContent.LongText));
				}
			}
		}

	}

	protected static void setViewInfoTime(ChatViewHolder.Time holder) {
		// Shows the formatted timestamp, two spaces, then "来自" and the client name looked up from
		// the client id.
		holder.mTextTime.setText(DateFormater.getTime(holder.mInfo
				.getTimestamp())
				+ "  " + "来自" + IMUtil.getClientName(holder.mInfo.getClientid()));
	}

	protected static void setViewInfoText(final View view,
			final TalkViewListener l) {
		ChatViewHolder.Text holder = (ChatViewHolder.Text) view.getTag();
		final ChatLocal info = holder.mInfo;
		ChatContent content = info.getContent();

		// Tagging the clicked view with the message lets the shared click handler know which
		// message was hit.
		OnClickListener clk = new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setTag(info);
				l.getOnClick().onClick(v);
			}
		};

		holder.mTextContent.setOnClickListener(clk);
		// The layout's own text colors are kept on the view and restored on every later bind.
		Object defaultColors = holder.mTextContent.getTag(R.color.im_hint);
		if (defaultColors == null) {
			holder.mTextContent.setTag(R.color.im_hint, holder.mTextContent.getTextColors());
		} else {
			holder.mTextContent.setTextColor((ColorStateList) defaultColors);
		}
		// Cards show a fixed tip string in the hint color, not their content.
		if (content instanceof ChatContent.Card) {
			String orig = view.getContext().getResources()
					.getString(R.string.txt_im_card_tip);
			setTextViewContent(info, holder.mTextContent, orig, l);
			holder.mTextContent.setTextColor(view.getContext().getResources()
					.getColor(R.color.im_hint));
		}else if (content instanceof ChatContent.LongText) {
			// Long and plain text get a trailing space appended; MobileModify text does not.
			String orig = ((ChatContent.LongText) content).getText() + " ";
			setTextViewContent(info, holder.mTextContent, orig, l);
		}else if (content instanceof ChatContent.MobileModify) {
			String orig = ((ChatContent.MobileModify) content).getText();
			setTextViewContent(info, holder.mTextContent, orig, l);
		}else {
			String orig;
			if (content instanceof ChatContent.Text) {
				orig = ((ChatContent.Text) content).getText() + " ";
			} else if (content instanceof ChatContent.AudioFrame) {
				// An audio frame still being recorded shows a fixed in-progress label.
				orig = "录音中..";
			} else {
				orig = view.getContext().getString(R.string.im_unsupported);
			}

			setTextViewContent(info, holder.mTextContent, orig, l);
		}
	}
	private static void setTextViewContent(final ChatLocal chat,TextView textView,String orig,TalkViewListener l){
		// Markup is stripped except for smileys, then link spans are applied with the listener's
		// editing flag. The 15-character test uses the resulting text, while the newline test uses
		// orig; for example "hello " (6 characters, no newline) takes the compact margin.
		String noHTML = IMUtil.noHTMLButSmiley(orig);
		TextViewUtil.setLinkSpans(textView, noHTML, l.isEditing());
		if(textView instanceof LineTextView){
			LineTextView ltv = (LineTextView) textView;
			int txtLength = textView.getText().length();
			if (txtLength <= 15 && !orig.contains("\n")) {
				if (chat.isOut()) {
					ltv.changeMarginRight(true, (chat.getContent() instanceof ChatContent.LongText));
				} else {
					ltv.changeMarginLeft(true, (chat.getContent() instanceof ChatContent.LongText));
				}
			} else {
				if (chat.isOut()) {
					ltv.changeMarginRight(false, (chat.getContent() instanceof ChatContent.LongText));
				} else {
					ltv.changeMarginLeft(false, (chat.getContent() instanceof ChatContent.LongText));
				}
			}
		}
	}
	protected static void setViewInfoFile(View view,
			final TalkViewListener l) {
		ChatViewHolder.File holder = (ChatViewHolder.File) view.getTag();
		final ChatLocal info = holder.mInfo;
		ChatContent.File file = (ChatContent.File) holder.mInfo.getContent();
		String fileName = file.getName();
		if (IMUtil.isNotEmptyString(fileName)) {
			// lastIndexOf splits at the final dot, so "report.final.pdf" gives "report.final" and
			// ".pdf", and the suffix keeps its dot; an empty name sets neither view.
			int dotIndex = fileName.lastIndexOf(".");
			if (dotIndex >= 0) {
				holder.mTextFileName.setText(fileName.substring(0, dotIndex));
				holder.mTextFileSuffix.setText(fileName.substring(dotIndex));
			} else {
				holder.mTextFileName.setText(fileName);
				holder.mTextFileSuffix.setText("");
			}
		}
		holder.mTextFileSize.setText(IMUtil.convertToStringRepresentation(file
				.getSize()));
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The whole row is clickable, but the handler receives the file-name view, tagged
				// with the message.
				View fileView = v.findViewById(R.id.conv_file_name);
				fileView.setTag(info);
				l.getOnClick().onClick(fileView);
			}
		});
	}

	/**
	 * image may take a long time to load, so a missing picture or location
	 * map is loaded in a background thread and the list is refreshed
	 * afterwards.
	 * 
	 * @param view
	 * @param l
	 */
	protected static void setViewInfoImage(final View view,
			final TalkViewListener l) {
		ChatViewHolder.Image holder = (ChatViewHolder.Image) view.getTag();
		final ChatLocal info = holder.mInfo;
		// Any bitmap loaded earlier is shown at once; it may be null.
		holder.mImageOnly.setImageBitmap(info.bitmapImage);

		final ChatContent content = holder.mInfo.getContent();

		OnClickListener clk = new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setTag(info);
				l.getOnClick().onClick(v);
			}
		};

		holder.mImageOnly.setOnClickListener(clk);

		// MMS rows use their slideshow: one slide shows its image, or an audio or video icon,
		// several slides show a multimedia icon and no slideshow shows an unknown icon.
		if (info.isMms) {
			view.findViewById(R.id.download_progress).setVisibility(View.GONE);
			holder.mImageOnly.setVisibility(View.VISIBLE);
			if (info.slideShow != null) {
				if (info.slideShow.size() == 1) {
					SlideModel slide = info.slideShow.get(0);
					if (slide.hasImage()) {
						holder.mImageOnly.setImageBitmap(slide.getImage()
								.getBitmap());
					} else if (slide.hasAudio()) {
						holder.mImageOnly
								.setImageResource(R.drawable.default_audio);
					} else if (slide.hasVideo()) {
						holder.mImageOnly
								.setImageResource(R.drawable.default_video);
					}
				} else {
					holder.mImageOnly
							.setImageResource(R.drawable.default_multimedia);
				}
			} else {
				holder.mImageOnly.setImageResource(R.drawable.default_unknown);
			}

		} else if (info.bitmapImage == null && !info.isDownloading
				&& !l.isListScrolling()
				&& !info.isDownloadfail) {
			// The flag is set before the thread starts, so a bind that happens during the load
			// does not start a second one. Because of the conditions above, a failed load is not
			// retried and loads wait while the list scrolls.
			info.isDownloading = true;
			view.findViewById(R.id.download_progress).setVisibility(
					View.VISIBLE);
			holder.mImageOnly.setVisibility(View.GONE);

			new Thread() {
				@Override
				public void run() {
					Bitmap bmp;
					// Location content loads a map image from a URL built from the location; any
					// other content here must be a Picture, since it is cast without a check.
					if (content instanceof ChatContent.Location) {
						String imgUrl = IMUtil
								.gmapUrl((ChatContent.Location) content);
						bmp = IMUtil.getLocationBitmapToolkit(imgUrl)
								.loadMapBitmapNetOrLocal();
					} else {
						ChatContent.Picture picture = ((ChatContent.Picture) content);
						bmp = IMUtil.getPictureBitmapToolkit(picture.getUrl())
								.loadBitmapNetOrLocal();
					}

					// Results are written onto the shared ChatLocal from the worker thread, and
					// notifyListChanged then asks for a refresh so the next bind takes the branch
					// below.
					info.isDownloading = false;
					info.isDownloadfail = bmp == null;
					if (info.isDownloadfail) {
						Log.i(TAG, "download fail");
					} else {
						Log.i(TAG, "download success");
					}
					info.bitmapImage = bmp;

					l.notifyListChanged();
				}
			}.start();
		} else if(info.isDownloadfail || info.bitmapImage != null) {
			view.findViewById(R.id.download_progress).setVisibility(View.GONE);
			holder.mImageOnly.setVisibility(View.VISIBLE);
			if(info.isDownloadfail){
				Log.i(TAG, "download fail set default background");
				if (content instanceof ChatContent.Location) {
					holder.mImageOnly.setImageResource(R.drawable.default_location);
				}else if(content instanceof ChatContent.Picture) {
					holder.mImageOnly.setImageResource(R.drawable.default_photo);
				}
			}
		}
	}

	protected static void setViewInfoAudio(View view,
			final TalkViewListener l) {
		ChatViewHolder.Audio holder = (ChatViewHolder.Audio) view.getTag();
		final ChatLocal info = holder.mInfo;
		ChatContent.Audio audio = (ChatContent.Audio) info.getContent();
		long duration = audio.getDuration();
		WindowManager wm = (WindowManager) view.getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// bubble width grows with the duration, capped at one minute
		int marginAudio = Utils.dipToPx(view.getContext(), 28);
		// Example: on a 720-pixel-wide screen where 80dp is 160px and 28dp is 56px, spaceMax is
		// 200; a 30-second clip adds 100, giving a margin of 156. Clips longer than 60 seconds add
		// the full 200.
		int spaceMax = (int) (dm.widthPixels * 0.5)
				- Utils.dipToPx(view.getContext(), 80);
		int spaceAdded = (int) ((duration > 60 * 1000 ? 60 * 1000 : duration)
				/ (60 * 1000f) * spaceMax);
		int spaceMargin = marginAudio + spaceAdded;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mTextContent
				.getLayoutParams();
		// The margin goes on the bubble's right side for outgoing messages and its left side for
		// incoming ones.
		if (info.isOut()) {
			params.rightMargin = spaceMargin;
		} else {
			params.leftMargin = spaceMargin;
		}

		holder.mTextContent.setLayoutParams(params);
		// The unplayed dot is only updated for incoming audio.
		if (!info.isOut()) {
			if (audio.isPlayed()) {
				ImageView redDot = (ImageView) view
						.findViewById(R.id.record_state);
				redDot.setVisibility(View.GONE);
			} else {
				ImageView redDot = (ImageView) view
						.findViewById(R.id.record_state);
				redDot.setVisibility(View.VISIBLE);
			}
		}

		// When this row's message is playing, the audio task is pointed at this row's image view,
		// so playback visuals follow the reused view.
		if (info.equals(l.getCurrentPlaying())) {
			if (l.getAudioTask() != null)
				l.getAudioTask().setView(holder.mImageOnly);
		}

		// Seconds are rounded down, so 2999 ms shows as 2".
		int floor = (int) Math.floor(duration / 1000f);
		holder.mTextContent.setText("" + floor + "\"");
		Drawable drawable;

		if (l.getAudioUtil().isPlaying()
				&& info.equals(l.getCurrentPlaying())) {
			// While playing, the row shows the current frame stored in bitmapImage, or record_end
			// when none is set.
			if (l.getCurrentPlaying().bitmapImage == null) {
				drawable = view.getContext().getResources()
						.getDrawable(R.drawable.record_end);
				holder.mImageOnly.setImageDrawable(drawable);
			} else {
				holder.mImageOnly.setImageBitmap(l.getCurrentPlaying().bitmapImage);
			}
		} else {
			drawable = view.getContext().getResources()
					.getDrawable(R.drawable.chat_bg_audio_normal);
			holder.mImageOnly.setImageDrawable(drawable);
		}
		// The image's parent layout receives the click, tagged with the message.
		View relativeLayout = (View) holder.mImageOnly.getParent();
		relativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "on audio click" + info.localFilePath);
				v.setTag(info);
				l.getOnClick().onClick(v);
			}
		});
		// Audio download is requested on every bind of an audio row.
		TalkHistoryAdapter.downloadAudio(info, l, false);
	}

	protected static void setViewInfoChatting(View view,
			final TalkViewListener l) {
		ChatViewHolder.Chatting holder = (ChatViewHolder.Chatting) view
				.getTag();
		final ChatLocal info = holder.mInfo;
		// The background is reset on every bind because selected rows switch to the selection
		// color and views are reused.
		view.setBackgroundResource(R.color.background_color);

		if (l.isEditing()) {
			holder.mSelection.setVisibility(View.VISIBLE);
			if (info.isSelected) {
				holder.mSelection
						.setImageResource(R.drawable.chat_circle_choose);
				view.setBackgroundResource(R.color.im_selection);
			} else {
				holder.mSelection.setImageResource(R.drawable.chat_circle);
			}
		} else {
			holder.mSelection.setVisibility(View.GONE);
		}

		// State text and color both come from the message state through IMUtil.
		holder.mTextState.setText((IMUtil
				.getStateLocale(info.getState())));
		holder.mTextState.setTextColor(IMUtil.getStateColor(
				view.getContext(), info.getState()));

		if (l.isRobot()) {
			holder.mTextState.setVisibility(View.GONE);
		}

		OnClickListener clk = new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setTag(info);
				l.getOnClick().onClick(v);
			}
		};

		holder.mImageHead.setVisibility(View.VISIBLE);
		holder.mImageHead.setOnClickListener(clk);
		if (holder.mAnimation != null) {
			holder.mAnimation.setVisibility(View.INVISIBLE);
			holder.mAnimation.setOnClickListener(clk);
		}
		// Messages that IMUtil treats as SMS-capable, and outgoing messages in state 6, show the
		// bubble image. When the other party's id fails User.wrongUid, the avatar is looked up by
		// the first other party's mobile number; otherwise it comes from the sender's id and
		// avatar.
		if (IMUtil.isSmsAble(info)) {
			holder.mImageHead.setImageResource(R.drawable.bubble);
		} else if (info.isOut() && info.getState() == 6) {// 自己已读的
															// 不显示头像
			holder.mImageHead.setImageResource(R.drawable.bubble);
		} else if (User.wrongUid(info.getOther().getId())) {
			holder.mImageHead.setCustomImageByMobile(info.getOther().get(0)
					.getMobile(), l.getAvatarCacheMobile(),
					l.isListScrolling());
		} else {
			holder.mImageHead.setCustomImage(Long.valueOf(info.getSender().getId()), info
					.getSender().getAvatar(), l.getAvatarCache(),
					l.isListScrolling());
		}
		// Robot conversations hide the avatar and animation after they are set, as the state text
		// was hidden above.
		if (l.isRobot()) {
			holder.mImageHead.setVisibility(View.GONE);
			if (holder.mAnimation != null) {
				holder.mAnimation.setVisibility(View.GONE);
			}
		}

	}

}
