/*
 * Builds the Android view for a single chat message, choosing the body by content type (text, long
 * text, file, location, picture or audio) and wrapping it in a header with the sender's avatar,
 * name and time. Avatars, pictures, map images and audio files that are not yet local are fetched
 * on background threads. The results go back to the views through a Handler created on the calling
 * thread. Fetched bitmaps and audio paths are stored on the ChatLocal so later views of the same
 * message reuse them. All audio views share one static progress Timer and register their stop and
 * completion listeners on the shared AudioUtil.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.api.util.DateFormater;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import bz.tsung.media.audio.AudioUtil;
import bz.tsung.media.audio.AudioUtil.OnStopListener;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.view.CustomImageView;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ChatContentView {
    private static final String TAG = "ChatContentView";

    /**
     * Card is not in this list; createView still accepts it and shows the unknown-type text for
     * it.
     */
    public static boolean isSupportedContent(ChatLocal chat) {
        return chat.getContent() instanceof ChatContent.Audio
            || chat.getContent() instanceof ChatContent.LongText
            || chat.getContent() instanceof ChatContent.Text
            || chat.getContent() instanceof ChatContent.File
            || chat.getContent() instanceof ChatContent.Picture
            || chat.getContent() instanceof ChatContent.Location;
    }

    /**
     * Picks the inner content view by testing the content's runtime type in order, then wraps it
     * with createOuterView. Audio content matches none of the branches here and falls through to
     * the unknown view, so audio needs the overload that takes an AudioUtil.
     */
    public static View createView(Context context, final ChatLocal chat) {
        View contentView;
        ChatContent content = chat.getContent();
        if (content instanceof ChatContent.Text) {
            contentView = createTextView(context, chat);
        } else if (content instanceof ChatContent.LongText) {
            contentView = createLongTextView(context, chat);
        } else if (content instanceof ChatContent.Card) {
            createCardView(context, chat);
            contentView = createUnknownView(context, chat);
        } else if (content instanceof ChatContent.File) {
            contentView = createFileView(context, chat);
        } else if (content instanceof ChatContent.Location) {
            contentView = createLocationView(context, chat);
        } else if (content instanceof ChatContent.Picture) {
            contentView = createPictureView(context, chat);
        } else {
            Log.w(TAG, "unknown type");
            contentView = createUnknownView(context, chat);
        }

        View view = createOuterView(context, chat, contentView);
        return view;
    }

    /**
     * Only Audio uses the AudioUtil; every other type is delegated unchanged to the two-argument
     * createView.
     */
    public static View createView(Context context, final ChatLocal chat, final AudioUtil audioUtil) {
        ChatContent content = chat.getContent();
        if (content instanceof ChatContent.Audio) {
            View contentView = createAudioView(context, chat, audioUtil);
            View view = createOuterView(context, chat, contentView);
            return view;
        } else {
            return createView(context, chat);
        }
    }

    private static View createOuterView(Context context, final ChatLocal chat,
            View content) {
        // The Handler binds to the looper of the calling thread, so this must run on a thread with
        // a Looper (normally the UI thread) for the avatar post below to reach the view.
        final Handler handler = new Handler();

        // Linear vertical
        final LinearLayout linearV = new LinearLayout(context);
        linearV.setOrientation(LinearLayout.VERTICAL);

        // Linear horizontal - for user
        LinearLayout userView = new LinearLayout(context);
        userView.setOrientation(LinearLayout.HORIZONTAL);
        // The view is added before its layout params are read, because getLayoutParams returns
        // null until a parent assigns generated defaults; every cast to a parent's LayoutParams
        // type in this class relies on that order.
        linearV.addView(userView);
        LayoutParams paramsUser = (android.widget.LinearLayout.LayoutParams) userView.getLayoutParams();
        paramsUser.setMargins(0, 0, 0, Utils.dipToPx(context, 10));
        userView.setLayoutParams(paramsUser);

        // User avatar image - for user
        final CustomImageView avatar = new CustomImageView(context);
        userView.addView(avatar);
        // With a null sender both the avatar and the name stay empty; only the time is filled in.
        if(chat.getSender() != null){
        	// Avatar source order: a remote avatar string if present, else a local contact looked
        	// up by mobile number off the UI thread, else setCustomImage with whatever avatar
        	// value the sender has.
        	if(IMUtil.isNotEmptyString(chat.getSender().getAvatar())){
        		try{
        			// Long.valueOf throws on a non-numeric id; the exception is caught and the
        			// avatar is left unset.
        			avatar.setCustomImage(Long.valueOf(chat.getSender().getId()), chat.getSender().getAvatar());
        		}catch(Exception e){
        			
        		}
        	}else if(IMUtil.isNotEmptyString(chat.getSender().getMobile())){
        		// Load the avatar from the local contact in the background
        		new Thread(new Runnable() {
    				public void run() {
    					try{
    						// Any failure in the lookup chain, such as no matching contact or no
    						// stored image, is caught below and leaves the avatar blank without a
    						// fallback.
    						byte[] avatarBytes = MoBcReceiver.getContact(chat.getSender().getMobile()).getAvatar().getMomoAvatarImage();
    						final Bitmap avatarRaw  = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
    						handler.post(new Runnable() {
    							public void run() {
    								// decodeByteArray returns null for bytes it cannot decode; in
    								// that case the code falls back to the id-based custom image.
    								if(avatarRaw!=null){
    									avatar.setImageBitmap(avatarRaw);
    								}else{
    									try{
    			        					avatar.setCustomImage(Long.valueOf(chat.getSender().getId()), chat.getSender().getAvatar());
    			        				}catch(Exception e){
    			        					
    			        				}
    								}
    							}
    						});
    					}catch(Exception e){
    						
    					}
    				}
    			}).start();
        	}else{
        		try{
					avatar.setCustomImage(Long.valueOf(chat.getSender().getId()), chat.getSender().getAvatar());
				}catch(Exception e){
					
				}
        	}
        }
        LayoutParams paramsAvatar = (LayoutParams) avatar.getLayoutParams();
        paramsAvatar.setMargins(0, 0, Utils.dipToPx(context, 10), 0);
        // The dimension resource is already in pixels; the int cast truncates, so 40.7px becomes
        // 40.
        paramsAvatar.width = (int) context.getResources().getDimension(R.dimen.avatar_small_rect);
        paramsAvatar.height = (int) context.getResources().getDimension(R.dimen.avatar_small_rect);
        avatar.setLayoutParams(paramsAvatar);

        // Linear vertical - for user info
        RelativeLayout linearUserInfo = new RelativeLayout(context);
        userView.addView(linearUserInfo);

        LayoutParams paramsInfo = (LayoutParams) linearUserInfo.getLayoutParams();
        paramsInfo.width = LayoutParams.WRAP_CONTENT;
        // Fills the row height so that the name (gravity top) and the time (aligned to parent
        // bottom) sit at opposite ends, level with the avatar's top and bottom edges.
        paramsInfo.height = LayoutParams.FILL_PARENT;
        linearUserInfo.setLayoutParams(paramsInfo);

        // User name - for user info
        TextView name = new TextView(context);
        name.setSingleLine(true);
        name.setIncludeFontPadding(false);
        name.setEllipsize(TruncateAt.END);
        linearUserInfo.addView(name);
        name.setGravity(Gravity.TOP);
        setFillParentBoth(name);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dipToPx(context, 13));
        name.setTextColor(Color.BLACK);
        if(chat.getSender() != null){
        	name.setText(chat.getSender().getName());
        }

        // Time - for user info
        TextView time = new TextView(context);
        time.setSingleLine(true);
        time.setIncludeFontPadding(false);
        linearUserInfo.addView(time);
        time.setGravity(Gravity.BOTTOM);
        RelativeLayout.LayoutParams paramsTime = (RelativeLayout.LayoutParams) time.getLayoutParams();
        // The name fills the whole info area, so the time overlaps it and is kept apart only by
        // top and bottom gravity.
        paramsTime.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        time.setLayoutParams(paramsTime);
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dipToPx(context, 10));
        time.setTextColor(0xff9c9d9d);

        time.setText(DateFormater.getTime(chat.getTimestamp()));

        // Linear horizontal - for content
        LinearLayout linearContent = new LinearLayout(context);
        linearContent.setGravity(Gravity.CENTER);
        linearContent.setPadding(0, 0, 0, 0);

        linearContent.addView(content);
        linearV.addView(linearContent);
        setFillParentBoth(linearContent);

        // Audio and file bodies keep their own wrap-content size; every other body is stretched to
        // fill the content row.
        if (!(chat.getContent() instanceof ChatContent.Audio
                || chat.getContent() instanceof ChatContent.File
                )) {
            setFillParentBoth(content);
        }

        LinearLayout result = new LinearLayout(context);
        // 10dp padding on the left, top and right, and 12dp at the bottom.
        result.setPadding(Utils.dipToPx(context, 10), Utils.dipToPx(context, 10), Utils.dipToPx(context, 10), Utils.dipToPx(context, 12));

        // Only plain and long text are placed in a ScrollView, so text taller than the bubble can
        // scroll; the image and file bodies are added directly.
        if (chat.getContent() instanceof ChatContent.Text
                || chat.getContent() instanceof ChatContent.LongText) {
            ScrollView scroll = new ScrollView(context);
            scroll.addView(linearV);
            result.addView(scroll);
        } else {
            result.addView(linearV);
        }

        setFillParentBoth(linearV);
        return result;
    }

    /**
     * Expects the view to already have a parent; otherwise getLayoutParams is null and this throws
     * a NullPointerException. Each call in this class comes after the matching addView.
     */
    public static void setFillParentBoth(View view) {
        ViewGroup.LayoutParams paramsLC = view.getLayoutParams();
        paramsLC.width = LayoutParams.FILL_PARENT;
        paramsLC.height = LayoutParams.FILL_PARENT;
        view.setLayoutParams(paramsLC);
    }

    private static View createUnknownView(Context context, ChatLocal chat) {
        TextView text = new TextView(context);
        text.setText("暂不支持该数据类型~");
        return text;
    }

    private static View createTextView(Context context, ChatLocal chat) {
        final ChatContent.Text content = (ChatContent.Text) chat.getContent();
        TextView text = new TextView(context);
        text.setTextColor(context.getResources().getColor(R.color.black));
        // TextViewUtil sets the text together with link spans instead of a plain setText.
        TextViewUtil.setLinkSpans(text, content.getText());
        return text;
    }

    private static View createLongTextView(final Context context,
            final ChatLocal chat) {
        // Linear vertical
        LinearLayout linearV = new LinearLayout(context);
        linearV.setOrientation(LinearLayout.VERTICAL);
        linearV.setGravity(Gravity.CENTER_VERTICAL);

        ChatContent.LongText content = (ChatContent.LongText) chat.getContent();
        TextView text = new TextView(context);
        text.setTextColor(context.getResources().getColor(R.color.black));
        TextViewUtil.setLinkSpans(text, content.getText());
        linearV.addView(text);

        // Show whole button
        ImageButton button = new ImageButton(context);
        button.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        button.setImageResource(R.drawable.main_long_btn);
        linearV.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                IMUtil.showLongText(context, chat);
            }
        });

        return linearV;
    }

    private static View createPictureView(final Context context,
            final ChatLocal chat) {
        final ChatContent.Picture picture = (ChatContent.Picture) chat.getContent();
        final Handler handler = new Handler();

        // Picture
        final ImageView image = new ImageView(context);
        image.setScaleType(ScaleType.CENTER_CROP);
        // Shows the bitmap cached on the chat right away; a null cache gives an empty image until
        // the background load posts a result.
        image.setImageBitmap(chat.bitmapImage);

        // Load the picture in the background if not cached yet
        if (chat.bitmapImage == null) {
            new Thread() {
                public void run() {
                    String url = IMUtil.pictureUrl(picture.getUrl(), 780);
                    BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO, url, "", BitmapToolkit.getSuffix(url));
                    bt.mkdirsIfNotExist();
                    // Stores the result on the chat so later views of the same message skip this
                    // download; assigned from a worker thread and read on the UI thread.
                    chat.bitmapImage = bt.loadBitmapNetOrLocal();

					Uri data = Uri.parse("file://" + bt.getAbsolutePath());
					// Asks the media scanner to index the saved file so it shows up in the
					// device's media library.
					context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));

                    // Update image bitmap
                    handler.post(new Runnable() {
                        public void run() {
                            // Runs on the Handler's thread; if loading returned null, the image
                            // simply stays empty.
                            image.setImageBitmap(chat.bitmapImage);
                        }
                    });
                }
            }.start();
        }

        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The tap shows the full picture using the content's own URL, not the cached
                // bitmap.
                IMUtil.showWholeImage(context, picture);
            }
        });

        return image;
    }

    private static View createLocationView(final Context context, final ChatLocal chat) {
        final ChatContent.Location location = (ChatContent.Location) chat.getContent();

        final ImageView image = new ImageView(context);
        image.setScaleType(ScaleType.CENTER_CROP);
        image.setImageBitmap(chat.bitmapImage);

        final Handler handler = new Handler();

        if (chat.bitmapImage == null) {
            new Thread() {
                public void run() {
                    // The map image URL is built from the location and context, and IMUtil
                    // supplies the toolkit that caches it locally.
                    String url = IMUtil.gmapUrl(location, context);
                    BitmapToolkit bt = IMUtil.getLocationBitmapToolkit(url);
                    Bitmap bmp = bt.loadMapBitmapNetOrLocal();

                    // Cached on the chat the same way as pictures, so a rebuilt view of this
                    // message reuses the map bitmap.
                    chat.bitmapImage = bmp;

                    handler.post(new Runnable() {
                        public void run() {
                            image.setImageBitmap(chat.bitmapImage);
                        }
                    });
                }
            }.start();
        }

        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                IMUtil.showLocationDetail(context, chat);
            }
        });

        return image;
    }

    private static View createFileView(Context context, ChatLocal chat) {
        final ChatContent.File file = (ChatContent.File) chat.getContent();

        // Linear horizontal
        LinearLayout linearH = new LinearLayout(context);
        linearH.setOrientation(LinearLayout.HORIZONTAL);
        linearH.setBackgroundResource(R.drawable.main_document_bg);
        int padding = Utils.dipToPx(context, 10);
        // 20dp left padding against 10dp elsewhere leaves extra room on the left inside the
        // document background.
        linearH.setPadding(Utils.dipToPx(context, 20), padding, padding, padding);

        // Image - left
        ImageView image = new ImageView(context);
        image.setImageDrawable(context.getResources().getDrawable(R.drawable.main_document));
        linearH.addView(image);

        // Linear vertical - info - right
        RelativeLayout infoArea = new RelativeLayout(context);
        linearH.addView(infoArea);
        LayoutParams paramsInfo = (android.widget.LinearLayout.LayoutParams) infoArea.getLayoutParams();
        paramsInfo.width = LayoutParams.FILL_PARENT;
        paramsInfo.height = LayoutParams.FILL_PARENT;
        // The info area fills the rest of the row to the right of the icon, separated by a 10dp
        // margin.
        paramsInfo.leftMargin = Utils.dipToPx(context, 10);
        infoArea.setLayoutParams(paramsInfo);

        // Filename
        TextView name = new TextView(context);
        name.setSingleLine(true);
        name.setIncludeFontPadding(false);
        // Middle ellipsizing keeps both the start and the end of a long file name visible.
        name.setEllipsize(TruncateAt.MIDDLE);
        infoArea.addView(name);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dipToPx(context, 9));
        name.setTextColor(Color.BLACK);
        ViewGroup.LayoutParams paramsName = name.getLayoutParams();
        paramsName.width = LayoutParams.FILL_PARENT;
        paramsName.height = LayoutParams.WRAP_CONTENT;
        name.setLayoutParams(paramsName);

        String fileName = file.getName();
        name.setText(fileName);

        // Size
        TextView size = new TextView(context);
        size.setSingleLine(true);
        size.setIncludeFontPadding(false);
        infoArea.addView(size);
        size.setGravity(Gravity.BOTTOM);
        RelativeLayout.LayoutParams paramssize = (RelativeLayout.LayoutParams) size.getLayoutParams();
        // The size line is pinned to the bottom of the info area while the name takes the top.
        paramssize.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        size.setLayoutParams(paramssize);
        size.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dipToPx(context, 9));
        size.setTextColor(0xff9c9d9d);

        // IMUtil turns the raw size value into readable text.
        size.setText(IMUtil.convertToStringRepresentation(file.getSize()));

        linearH.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                IMUtil.showFile(context, file);
            }
        });

        return linearH;
    }

    private static View createCardView(Context context, ChatLocal chat) {
        return null;
    }
    /**
     * Shared by every audio view, so only one progress timer runs at a time; starting playback in
     * any view cancels the timer of the previous one.
     */
    static Timer audioTimer;
    private static View createAudioView(final Context context, final ChatLocal chat,
            final AudioUtil audioUtil) {
        final ChatContent.Audio audio = (ChatContent.Audio) chat.getContent();
        final Handler handler = new Handler();

        // Base
        FrameLayout frameLayout = new FrameLayout(context);

        // Progress
        FrameLayout progressArea = new FrameLayout(context);
        frameLayout.addView(progressArea);

        final ImageView background = new ImageView(context);
        background.setImageDrawable(context.getResources().getDrawable(R.drawable.main_record_play_bg));
        progressArea.addView(background);

        LinearLayout linearH = new LinearLayout(context);
        linearH.setOrientation(LinearLayout.HORIZONTAL);
        progressArea.addView(linearH);

        FrameLayout.LayoutParams paramsH = (FrameLayout.LayoutParams) linearH.getLayoutParams();
        paramsH.width = FrameLayout.LayoutParams.FILL_PARENT;
        paramsH.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        linearH.setLayoutParams(paramsH);

        ImageView imageSpaceLeft = new ImageView(context);
        imageSpaceLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.main_record_empty));

        LinearLayout linearP = new LinearLayout(context);
        linearH.addView(linearP);

        LinearLayout.LayoutParams paramsP = (LinearLayout.LayoutParams) linearP.getLayoutParams();
        paramsP.width = LayoutParams.FILL_PARENT;
        paramsP.height = LayoutParams.FILL_PARENT;
        // Weight 1 lets the progress container take all the horizontal space inside the play
        // background.
        paramsP.weight = 1.0f;
        linearP.setLayoutParams(paramsP);

        final ImageView imageProgress = new ImageView(context);
        imageProgress.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.main_record_progress));
        linearP.addView(imageProgress);

        LinearLayout.LayoutParams paramsProgress = (LinearLayout.LayoutParams) imageProgress.getLayoutParams();
        // Starts at zero width; the timer widens it as playback advances.
        paramsProgress.width = 0;
        imageProgress.setLayoutParams(paramsProgress);

        ImageView imageSpaceRight = new ImageView(context);
        imageSpaceRight.setImageDrawable(context.getResources().getDrawable(R.drawable.main_record_empty));

        final ImageView image = new ImageView(context);
        image.setImageDrawable(context.getResources().getDrawable(R.drawable.main_record_normal));
        frameLayout.addView(image);

        FrameLayout.LayoutParams paramsImage = (FrameLayout.LayoutParams) image.getLayoutParams();
        // The play/stop icon is centered over the progress bar in the same FrameLayout.
        paramsImage.gravity = Gravity.CENTER;
        image.setLayoutParams(paramsImage);

        // Starts progress drawing for this view. It assumes audioUtil is already playing this
        // chat's file, because the timer only draws while that holds.
        OnAudioPlay onAudioPlay = new OnAudioPlay() {
            public void start() {
				imageProgress.setVisibility(View.VISIBLE);
                // Timer.schedule rejects a period that is not positive. audio.getDuration() / 100
                // is 0 for any duration under 100, for example 99 / 100 = 0, so such clips return
                // here before the timer is created and before the icon changes.
                if (audio.getDuration() < 100) {
                    return;
                }

                image.setImageDrawable(context.getResources().getDrawable(R.drawable.main_record_play));

                // Update the progress bar roughly 100 times over the audio duration
                final Date audioBegin = new Date();
                if (audioTimer != null) {
                    audioTimer.cancel();
                }
                audioTimer = new Timer();
                audioTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						handler.post(new Runnable() {

							public void run() {
								Date now = new Date();
								// Width is the elapsed share of the duration times the
								// background's measured width. For a 200px background, a 5000
								// duration and 2500 elapsed, this gives 200 * 0.5 = 100px.
								int width = (int) (background.getMeasuredWidth() * ((now.getTime() - audioBegin.getTime()) / (audio.getDuration() + 0f)));
								// Widths under 20px are skipped, so the bar first appears once
								// that fraction is reached. For a 200px background that is one
								// tenth of the way through.
								if (width < 20) {
									return;
								}
								LayoutParams paramsProgress = (LayoutParams) imageProgress.getLayoutParams();
								// The bar grows only while a timer exists and the shared player is
								// playing this chat's file. Otherwise it is reset to zero, which
								// clears a bar when another message takes over the player.
								if (audioTimer != null
										&& audioUtil.isPlaying()
										&& chat.localFilePath.equals(audioUtil.playingFile)) {
									Log.i(TAG, "setting progress:" + chat.localFilePath);
									paramsProgress.width = width;

								} else {
									paramsProgress.width = 0;
								}
								imageProgress.setLayoutParams(paramsProgress);
							}

						});
					}
				}, 100, audio.getDuration() / 100);
            }
        };

        // An empty local path means the audio has not been fetched yet. The download runs off the
        // UI thread, and until it finishes a tap only shows a toast.
        if (IMUtil.isEmptyString(chat.localFilePath)) {
            new Thread(new Runnable() {
                public void run() {
                    Log.i(TAG, "downloading audio:" + audio.getUrl());
                    BitmapToolkit bt = IMUtil.getAudioBitmapToolkit(audio.getUrl());
                    chat.localFilePath = bt.loadAudioFileNetOrLocal(); // blocking call...
                    handler.post(new Runnable() {
                        public void run() {
                            // After the download, if the player is already playing this exact
                            // path, the view switches to the playing icon and starts progress so
                            // it matches the player.
                            if (audioUtil.isPlaying() && chat.localFilePath.equals(audioUtil.playingFile)) {
                                image.setImageDrawable(context.getResources().getDrawable(R.drawable.main_record_play));
                                onAudioPlay.start();
                            }
                        }
                    });
                }
            }).start();
        } else if (audioUtil.isPlaying() && chat.localFilePath.equals(audioUtil.playingFile)) {
            image.setImageDrawable(context.getResources().getDrawable(R.drawable.main_record_play));
            onAudioPlay.start();
        }
        
        final OnStopListener onStopListener = new OnStopListener() {
            public void onStop(int reason) {
                Log.i(TAG, "onAudioUtil stop: " + chat.localFilePath);
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.main_record_normal));
                // The timer is nulled after cancelling so that the progress check above and the
                // next start() see that no progress timer is active.
                if (audioTimer != null) {
                    audioTimer.cancel();
                    audioTimer.purge();
                    audioTimer = null;
				}
                LayoutParams paramsProgress = (LayoutParams) imageProgress.getLayoutParams();
                paramsProgress.width = 0;
                imageProgress.setLayoutParams(paramsProgress);
				imageProgress.setVisibility(View.GONE);
            }
        };

        // AudioUtil holds these listeners for the view registered last, so each new audio view
        // takes them over. The click handler registers them again before playing so that the
        // tapped view receives the stop.
        audioUtil.setOnStopListener(onStopListener);
        final OnCompletionListener onCompletionListener = new OnCompletionListener() {
            public void onCompletion(MediaPlayer arg0) {
                // Natural completion goes through the same reset path as a stop, with reason 0.
                onStopListener.onStop(0);
            }
        };
        audioUtil.setOnCompletionListener(onCompletionListener);

        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (IMUtil.isNotEmptyString(chat.localFilePath)) {
                    // Tapping the message that is currently playing stops it; tapping any other
                    // message with a local file starts that file.
                    if (audioUtil.isPlaying() && chat.localFilePath.equals(audioUtil.playingFile)) {
                        Log.i(TAG, "stopping self");
                        audioUtil.stopPlay();
                    } else {
                        Log.i(TAG, "playing " + chat.localFilePath);
                        long duration = 0;
                        try {
                            // A duration read from the file replaces the message's stored
                            // duration. A failure or a zero result keeps the stored value, and
                            // that value drives the timer period.
                            duration = audioUtil.getAudioDuration(chat.localFilePath);
                        } catch (Exception e) {
                            Log.w(TAG, "get duration error");
                            e.printStackTrace();
                        }
                        if (duration != 0) {
                            audio.setDuration(duration);
                        }
                        try {
                            // Order matters: whatever is playing is stopped first, then this
                            // view's listeners are registered, then playback starts, and only then
                            // does progress begin, because start() expects the player to be on
                            // this file.
                            audioUtil.stopPlay();
                            audioUtil.setOnStopListener(onStopListener);
                            audioUtil.setOnCompletionListener(onCompletionListener);
                            audioUtil.startPlay(chat.localFilePath);
                            onAudioPlay.start();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The file is still downloading, so the icon changes and a long toast is shown
                    // instead of playing.
                    image.setImageDrawable(context.getResources().getDrawable(R.drawable.player_play));
					Toast.makeText(context, "录音下载中", Toast.LENGTH_LONG).show();
                }
            }
        });

        return frameLayout;
    }

    /**
     * A callback with one method, used to start the icon and progress updates once playback of
     * this chat's file is known to be running.
     */
    interface OnAudioPlay {
        public void start();
    }
}
