/*
 * Shows incoming SMS and MOMO chat messages as pages of a popup pager and lets the user reply,
 * delete, call back or mark them read. Each launching or new intent carries a JSON chat, an
 * optional content URI (set for SMS, absent for MOMO chats) and a message id. The chat is parsed
 * into a ChatLocal and appended as a page, and the id goes into a list that deletion reads by page
 * position. Replies go through MOMO (text, audio frames, pictures, location) when logged in and
 * online, otherwise as a device SMS to the first other user. Network sends run on a worker thread
 * and report back through a main-thread Handler.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.util.Log;
import bz.tsung.media.audio.AudioUtil;
import cn.com.nd.momo.im.buss.ChatSender;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.buss.MessageManager;
import cn.com.nd.momo.im.buss.SmsViewPagerAdapter;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.im.view.AudioRecorder;
import cn.com.nd.momo.im.view.IMQuickAction;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.util.StartForResults;
import cn.com.nd.momo.view.LoadingDialog;

import com.android.mms.data.Telephony;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MOMOSmsActivity extends Activity implements View.OnClickListener,
		AudioRecorder.OnRecordListener, IMQuickAction.OnIMQuickActionListener {
	private static final String FLURRY_IM_POPUP_SMS = "弹出短信";
	private static final String FLURRY_IM_POPUP_MOMO = "弹出私聊";
	private static final String TAG = "MOMOSmsActivity";
	/**
	 * Request code for the wireless settings screen; when it returns with RESULT_OK,
	 * onActivityResult resends the chat held in mSendChat.
	 */
	private static final int NETWORK_SETTING_RESULT = 0;
	/**
	 * Reply modes stored in mMediaModel; switchMode treats its argument as the mode being left,
	 * not the one being entered.
	 */
	private static final int TEXT = 0;
	private static final int AUDIO = 1;
	private ImageButton mIBtnClose;
	private ViewPager mViewPager;
	private TextView mTxtIndex;
	private TextView mTxtTip;
	private ImageButton mTxtAudioSwitcher;
	private AudioUtil mAudioUtil;
	private AudioRecorder mIBtnAudioReply;
	private EditText mEdtReply;
	private ImageButton mIBtnMoreMedia;
	private Button mBtnDelete;
	private SmsViewPagerAdapter mAdapter;
	private IMQuickAction mIMQuickAction;
	private ImageButton mIBtnSend;
	/**
	 * Page chat captured on each click, and the pending chat held back by sendMsg while offline,
	 * which the network dialog and settings return read.
	 */
	private ChatLocal mSendChat;
	/**
	 * Created during construction on the main thread, so runnables posted from worker threads and
	 * callbacks touch views on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private int mMediaModel = AUDIO;
	/**
	 * Message ids in the order intents arrived; deleteSms reads and removes entries by page
	 * position, so it relies on ids and pages being appended in the same order.
	 */
	private ArrayList<Long> mMsgIds = new ArrayList<Long>();
	/**
	 * Starts from the launching intent's extra and is raised in onNewIntent once GlobalUserInfo
	 * reports a login; it gates MOMO sending against SMS fallback.
	 */
	private boolean mIsLogin = false;
	private Button mBtnMoreSetting;
	private int mCurrentPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Views are bound and listeners set before the intent is read, because initData and
		// disableArea use the pager and the reply controls.
		setContentView(R.layout.sms_popup_layout);
		mIBtnClose = (ImageButton) findViewById(R.id.sms_close);
		mIBtnClose.setOnClickListener(this);
		mViewPager = (ViewPager) findViewById(R.id.sms_view_pager);
		mViewPager.setOnPageChangeListener(pageListener);
		findViewById(R.id.sms_before).setOnClickListener(this);
		findViewById(R.id.sms_next).setOnClickListener(this);
		mTxtIndex = (TextView) findViewById(R.id.sms_index);
		mTxtTip = (TextView) findViewById(R.id.sms_tip);
		mTxtAudioSwitcher = (ImageButton) findViewById(R.id.sms_text_audio_switcher);
		mTxtAudioSwitcher.setOnClickListener(this);
		mAudioUtil = new AudioUtil(this);
		mIBtnAudioReply = (AudioRecorder) findViewById(R.id.sms_audio_reply);
		mIBtnAudioReply.setOnRecordListener(this);
		mIBtnAudioReply.setAudioUtil(mAudioUtil);
		mEdtReply = (EditText) findViewById(R.id.sms_text_reply);
		mIBtnMoreMedia = (ImageButton) findViewById(R.id.sms_more_media);
		mIBtnMoreMedia.setOnClickListener(this);
		mIMQuickAction = new IMQuickAction(this);
		mIMQuickAction.setOnIMQuickActionListeneristener(this);
		mIBtnSend = (ImageButton) findViewById(R.id.sms_text_send);
		mIBtnSend.setOnClickListener(this);
		mBtnDelete = (Button) findViewById(R.id.sms_delete);
		mBtnDelete.setOnClickListener(this);
		mBtnMoreSetting = (Button) findViewById(R.id.sms_more_setting);
		mBtnMoreSetting.setOnClickListener(this);

		Intent intent = getIntent();
		if (intent != null) {
			Log.d(TAG, "intent is not null");
			// Without a login the mode switcher is hidden and the hint says the reply goes out as
			// a plain SMS.
			mIsLogin = intent.getBooleanExtra("cn.com.nd.momo.sms.islogin", false);
			if (mIsLogin == false) {
				disableArea();
				mTxtTip.setText(getString(R.string.sms_tip_send_by_users));
			}
			Long msgId = intent.getLongExtra("cn.com.nd.momo.sms.msmids", -1);
			mMsgIds.add(msgId);
			String jChat = intent.getStringExtra("cn.com.nd.momo.sms.data");
			// A null data URI marks a MOMO private chat and a non-null one an SMS, which picks the
			// Flurry event below and, later, how close and delete behave.
			Uri uri = intent.getData();
			initData(uri, jChat);
			if (uri == null) {
				FlurryAgent.logEvent(FLURRY_IM_POPUP_MOMO);
			} else {
				FlurryAgent.logEvent(FLURRY_IM_POPUP_SMS);
			}
		} else {
			Log.d(TAG, "intent is null");
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdtReply.getWindowToken(), 0);
	}
	
	/**
	 * Keeps mCurrentPosition in step with swipes so the index text and every per-page action use
	 * the visible page.
	 */
	ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			Log.d(TAG, "onPageSelected" + position);
			mCurrentPosition = position;
			updateIndex();
			super.onPageSelected(position);
		}
		
	};

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		if (intent != null) {
			Long msgId = intent.getLongExtra("cn.com.nd.momo.sms.msmids", -1);
			// An id already seen means the same message was delivered again (for example on
			// returning from the home screen), so no duplicate page is added.
			if (mMsgIds.contains(msgId)) {
				Log.d(TAG, "return from HOME:");
				return;
			} else {
				mMsgIds.add(msgId);
			}
			// A login made while the popup was open turns MOMO replies on for later messages.
			if (mIsLogin == false
					&& GlobalUserInfo.hasLogined() == true) {
				enableArea();
				mTxtTip.setText(getString(R.string.sms_tip_send_by_momo));
				mIsLogin = true;
			}
			String jChat = intent.getStringExtra("cn.com.nd.momo.sms.data");
			Uri uri = intent.getData();
			updateData(uri, jChat);
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		if (mAudioUtil != null) {
			mAudioUtil.registerSensorListener();
		}
		// Rechecked on every resume, as the network or login may have changed while the popup was
		// hidden; both must hold to offer MOMO replies.
		if (IMUtil.isNetworkAvaliable(this) == true && mIsLogin == true) {
			enableArea();
			mTxtTip.setText(getString(R.string.sms_tip_send_by_momo));
		} else {
			disableArea();
			mTxtTip.setText(getString(R.string.sms_tip_send_by_users));
		}

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		if (mAudioUtil != null) {
			mAudioUtil.unregisterSensorListener();
			// Ends any recording in progress so audio is not captured while the popup is not in
			// front.
			mIBtnAudioReply.onRecordEnd();
		}
	}

	/**
	 * Builds the adapter from the first chat; a null or unparsable payload leaves mAdapter null,
	 * and onClick then only honours the close button.
	 */
	private void initData(Uri uri, String jChat) {
		Log.d(TAG, "initData");
		if (jChat == null) {
			Log.e(TAG, "jChats NULL Point");
			return;
		}
		ChatLocal chat = parse(jChat);
		if (chat != null) {
			chat.uri = uri;
			mAdapter = new SmsViewPagerAdapter(this, chat, mAudioUtil);
			mViewPager.setAdapter(mAdapter);
			updateIndex();
		}
	}

	/**
	 * Appends to the adapter created by initData; the page count in the index grows while the
	 * current position stays the same.
	 */
	private void updateData(Uri uri, String jChat) {
		Log.d(TAG, "updateData");
		if (jChat == null) {
			Log.e(TAG, "jChats NULL Point");
			return;
		}
		ChatLocal chat = parse(jChat);
		if (chat != null) {
			chat.uri = uri;
			mAdapter.addItem(chat);
			mAdapter.notifyDataSetChanged();
			updateIndex();
		}
	}

	private void disableArea() {
		mTxtAudioSwitcher.setVisibility(View.GONE);
		// Passing AUDIO runs the branch that shows the text box and send button, so an offline or
		// logged-out user still has a box for the SMS reply.
		switchMode(AUDIO);
	}

	private void enableArea() {
		mTxtAudioSwitcher.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns null when the string is not valid JSON, and both callers then skip adding a page.
	 */
	private ChatLocal parse(String jChat) {
		ChatLocal chat = null;
		JSONObject jObject;
		try {
			jObject = new JSONObject(jChat);
			ChatParser parse = new ChatParser();
			chat = new ChatLocal(parse.parse(jObject));
		} catch (JSONException e) {
			Log.e(TAG, "parse error");
		}
		return chat;
	}

	private void updateIndex() {
		// Example: the second of five pages, mCurrentPosition 1, shows "(2/5)".
		int count = mAdapter.getCount();
		String strIndex = new String("(" + String.valueOf(mCurrentPosition + 1)
				+ "/" + String.valueOf(count) + ")");
		mTxtIndex.setText(strIndex);
	}

	/**
	 * Passing the current mode toggles it: from AUDIO this shows the text box, from TEXT it shows
	 * the recorder.
	 */
	private void switchMode() {
		switchMode(mMediaModel);
	}
	
	private void switchMode(int currentMode) {
		if (currentMode == TEXT) {
			mTxtAudioSwitcher.setImageResource(R.drawable.sms_text_mode);
			mEdtReply.setVisibility(View.GONE);
			mIBtnAudioReply.setVisibility(View.VISIBLE);
			mIBtnMoreMedia.setVisibility(View.VISIBLE);
			mIBtnSend.setVisibility(View.GONE);
			mMediaModel = AUDIO;
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEdtReply.getWindowToken(), 0);
		} else {
			mTxtAudioSwitcher.setImageResource(R.drawable.sms_audio_mode);
			mEdtReply.setVisibility(View.VISIBLE);
			mEdtReply.requestFocus();
			mIBtnAudioReply.setVisibility(View.GONE);
			mIBtnMoreMedia.setVisibility(View.GONE);
			mIBtnSend.setVisibility(View.VISIBLE);
			mMediaModel = TEXT;
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEdtReply, 0);
		}
	}

	private void createMoreDialog() {
		// Item order is the dialog index handled below: 0 calls back, 1 adds or edits the contact,
		// 2 opens SmsSettingActivity.
		final String[] strings = { "回拨", "", "设置" };
		ChatLocal chat = (ChatLocal) mAdapter.getItem(mCurrentPosition);
		final User sender = chat.getSender();
		// A name equal to the mobile number is taken to mean no saved contact, so the add-contact
		// label and action are used.
		if (sender.getName().equals(sender.getMobile())) {
			strings[1] = "添加到\"联系人\"";
		} else {
			strings[1] = "编辑联系人(暂不可用)";
		}
		new AlertDialog.Builder(this).setItems(strings,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							makeCall();
							break;
						case 1:
							if (sender.getName().equals(sender.getMobile())) {
								launchNewContactActivity(sender);
							} else {
								launchEditContactActivity(sender);
							}
							break;
						case 2:
							Intent intent = new Intent(MOMOSmsActivity.this,
									SmsSettingActivity.class);
							startActivity(intent);
							break;
						}
					}
				}).show();
	}

	@Override
	public void onClick(View v) {
		// mSendChat is refreshed on every click so that close and delete act on the page
		// currently shown.
		if (mAdapter == null) {
			if (v.getId() == R.id.sms_close) {
				finish();
			}
			return;
		}
		mSendChat = (ChatLocal) mAdapter.getItem(mCurrentPosition);
		switch (v.getId()) {
		case R.id.sms_text_audio_switcher:
			switchMode();
			break;
		case R.id.sms_more_media:
			mIMQuickAction.showMoreWithoutCard(mIBtnMoreMedia,
					findViewById(R.id.sms_popup_activity));
			break;
		// Decrements unless already at the first page; onPageSelected then sets the same position
		// again.
		case R.id.sms_before:
			Log.d(TAG,"showing previous");
			mViewPager
					.setCurrentItem(mCurrentPosition == 0 ? 0 : --mCurrentPosition);
			break;
		case R.id.sms_next:
			Log.d(TAG,"showing next");
			// Example: with 3 pages at position 2 the position stays 2; at position 0 it becomes
			// 1.
			mViewPager
					.setCurrentItem(mCurrentPosition == mAdapter
							.getCount() - 1 ? mCurrentPosition
							: ++mCurrentPosition);
			break;
		case R.id.sms_text_send:
			sendMoTextMsg();
			break;
		case R.id.sms_delete:
			deleteSms();
			break;
		case R.id.sms_more_setting:
			createMoreDialog();
			break;
		case R.id.sms_close:
			// SMS pages are marked read through the message store; MOMO chats instead broadcast
			// the read action with the other party's id.
			if (mSendChat.uri != null) {
				MessageManager.markRead(getApplicationContext(), mSendChat.uri);
			} else {
				// broadcast that the message was read
				Intent intent = new Intent(getString(R.string.action_message_read));
				intent.putExtra("oid", mSendChat.getOther().getId());
				sendBroadcast(intent);
			}
			finish();
			break;
		}
	}

	private void launchNewContactActivity(User user) {
		Intent intent = new Intent("android.intent.action.INSERT");
		intent.setType("vnd.android.cursor.dir/contact");
		intent.putExtra("phone", user.getMobile());
		startActivity(intent);
	}

	private void launchEditContactActivity(User user) {
		
	}

	private void sendSms() {
		String replyText = mEdtReply.getText().toString();
		ChatLocal chat = (ChatLocal) mAdapter.getItem(mCurrentPosition);
		// The reply goes to the first other user's mobile number; the box is cleared only after
		// the send call returns.
		User user = chat.getOther().get(0);
		MessageManager.sendSMs(this, user.getMobile(), replyText, 0L,
				new ChatLocal(new Chat()));
		mEdtReply.setText("");
	}

	private void makeCall() {
		ChatLocal chat = (ChatLocal) mAdapter.getItem(mCurrentPosition);
		User user = chat.getOther().get(0);
		String phoneNumber = user.getMobile();
		Intent intentDial = new Intent(Intent.ACTION_CALL, Uri
				.parse("tel:" + phoneNumber));
		startActivity(intentDial);
	}

	private void deleteSms() {
		if (mSendChat.uri != null) {
			// For SMS pages the stored message id, not the chat id, is combined with the SMS
			// content URI to delete the row.
			long id = mMsgIds.get(mCurrentPosition);
			Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
			getContentResolver().delete(uri, null, null);
		} else {
			RabbitDB.instance().deleteMessage(mSendChat.getId());
		}
		// finish() does not stop this method, so the last page is still removed from the list and
		// adapter below.
		if (mAdapter.getCount() == 1) {
			finish();
		}
		mMsgIds.remove(mCurrentPosition);
		mAdapter.deleteItem(mCurrentPosition);
		mAdapter.notifyDataSetChanged();
		// Clamps to the new last page. Example: 3 pages at position 2, delete, 2 pages remain, so
		// position becomes 1.
		mCurrentPosition = mCurrentPosition > mAdapter.getCount() - 1 ? mAdapter
				.getCount() - 1 : mCurrentPosition;
		updateIndex();
	}

	private void sendMoTextMsg() {
		Log.d(TAG, "sendMoTextMsg");
		String replyText = mEdtReply.getText().toString();
		if (IMUtil.isEmptyString(replyText)) {
			Toast.makeText(this, "请输入内容", 3000).show();
		} else {
			// Logged in and online sends through MOMO to the current page's sender; any other case
			// falls back to a device SMS.
			if (mIsLogin == true && IMUtil.isNetworkAvaliable(this) == true) {
				ChatLocal currentChat = (ChatLocal) mAdapter
						.getItem(mCurrentPosition);
				UserList receiver = new UserList();
				receiver.add(currentChat.getSender());
				ChatLocal chat = new ChatSender(receiver).createText(replyText);
				sendMsg(chat);
				// The box is kept when the send was held back offline, so the SMS option can
				// still read it.
				if (mSendChat != chat) {
					mEdtReply.setText("");
				}
			} else {
				sendSms();
			}
		}
	}

	private void sendMsg(final ChatLocal chat) {
		// Offline, the chat is parked in mSendChat so the dialog options and the settings return
		// can still use it.
		if (IMUtil.isNetworkAvaliable(this) == false) {
			mSendChat = chat;
			showNetWorkInvalid();
			return;
		}
		// The send starts only after the name check completes, and is posted to mHandler so
		// sendChat creates its dialog on the UI thread; a cancel drops the message.
		IMUtil.checkNameOfExperiences(this, new IMUtil.CheckNameListener() {
			@Override
			public void onComplete() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						sendChat(chat);
					}
				});
			}

			@Override
			public void onCancel() {
			}
		}, mHandler);
	}

	private void showNetWorkInvalid() {
		String[] items = new String[] { "设置网络", "使用本机短信回复", "取消" };
		new AlertDialog.Builder(MOMOSmsActivity.this).setTitle(
				"目前网络不可用，发送失败，你可以选择").setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent intent = new Intent(
									"android.settings.WIRELESS_SETTINGS");
							startActivityForResult(intent,
									NETWORK_SETTING_RESULT);
							break;
						case 1:
							// The SMS fallback uses the text box, so it is offered only when the
							// parked chat is a text message.
							if (mSendChat != null
									&& mSendChat.getContent() instanceof ChatContent.Text) {
								sendSms();
							}
							break;
						case 2:
							break;
						}
					}
				}).show();
	}

	private void sendChat(final ChatLocal chat) {
		final LoadingDialog dialog = new LoadingDialog(this);
		dialog.show();
		// Preparing and posting go off the main thread; every result is posted back through
		// mHandler, which also dismisses the loading dialog.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ChatSender.prepareChat(chat, new ChatSender.OnPreparedListener() {
					@Override
					public void onSuccess(ChatLocal c) {
						ChatLocal got = null;
						try {
							// A MoMoException leaves got null, which the posted runnable reports
							// as a send failure.
							got = new ChatLocal(MoMoHttpApi
									.postIMSendMessage(c.getChat()));
						} catch (MoMoException e) {
							e.printStackTrace();
						}
						final ChatLocal result = got;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								if (result == null) {
									Toast.makeText(MOMOSmsActivity.this,
											"消息发送失败", 3000)
											.show();
								}
							}
						});
					}

					@Override
					public void onFail(ChatLocal c, final int state) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								Toast.makeText(MOMOSmsActivity.this,
										"消息准备失败： " + state, 3000)
										.show();
							}
						});
					}
				});
			}
		}).start();
	}

	// 目前都是单个发送
	private UserList getReceiver() {
		final ChatLocal current = (ChatLocal) mAdapter
				.getItem(mCurrentPosition);
		UserList receiver = new UserList();
		receiver.add(current.getSender());

		return receiver;
	}

	@Override
	public void onBuffer(byte[] buffer) {
	}

	@Override
	public void onRecordStart() {
		// The recorder is given the current page's sender before recording, so its frames are
		// addressed to that user.
		mIBtnAudioReply.setReceiver(getReceiver());
	}

	@Override
	public void onRecordComplete(String url, long duration) {

	}

	@Override
	public void onRecordComplete(ChatLocal audioFrame) {

	}

	@Override
	public void onAudioFrame(ChatLocal audioFrame) {
		// Only audio content is sent; other frames from the recorder are ignored.
		if (!(audioFrame.getContent() instanceof ChatContent.Audio)) {
			return;
		}

		sendMsg(audioFrame);
	}

	@Override
	public void onStreamEnd() {

	}

	@Override
	public void onRecordFail(String which) {

	}

	@Override
	public void onSetPagingEnabled(boolean enabled) {

	}

	@Override
	public void onActionCamera() {
		StartForResults.getPicFromCamera(this);
	}

	@Override
	public void onActionAlbum() {
		StartForResults.getPicFromAlbum(this);
	}

	@Override
	public void onActionRefresh() {
	}

	@Override
	public void onActionDel() {
	}

	@Override
	public void onActionLocation() {
		final LoadingDialog dialog = new LoadingDialog(this);
		dialog.show();
		// This Handler is bound to the calling thread, which here is the UI thread, so the result
		// post below may update views.
		final Handler handler = new Handler();
		ChatSender sender = new ChatSender(getReceiver());
		sender.createLocation(this, handler, new ChatSender.ChatResult() {
			@Override
			public void chatCreated(final ChatLocal chat) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null chat or non-location content counts as a failure; the loading
						// dialog is dismissed on both paths.
						if (chat == null
								|| !(chat.getContent() instanceof ChatContent.Location)) {
							Toast.makeText(MOMOSmsActivity.this, "地理位置获取失败",
									3000).show();
						} else {
							sendMsg(chat);
						}
						dialog.dismiss();
					}
				});
			}
		});
	}

	@Override
	public void onActionCard() {
		
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Request codes 111 and 222 are both treated as photo results and passed to
			// IMUtil.onPhotoData on a worker thread, since it returns a file path from the result
			// data.
			case 111:
			case 222:
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String path = IMUtil.onPhotoData(
								MOMOSmsActivity.this, requestCode, resultCode,
								data);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// An empty path shows an error toast; otherwise a picture chat for
								// the current page's sender is built and sent on the UI thread.
								if (IMUtil.isEmptyString(path)) {
									Toast.makeText(MOMOSmsActivity.this,
											"图片创建出问题了", 3000)
											.show();
								} else {
									ChatSender sender = new ChatSender(
											getReceiver());
									ChatLocal chat = sender.createPicture(path);
									sendMsg(chat);
								}
							}
						});
					}
				}).start();
				break;
			case NETWORK_SETTING_RESULT:
				// Retries the chat parked when the send was attempted offline; sendMsg checks the
				// network again and re-shows the dialog if it is still down.
				sendMsg(mSendChat);
				break;
			}
		}
	}
}
