package cn.com.nd.momo.mention.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.MainActivity;
import cn.com.nd.momo.activity.SelectorActivity;
import cn.com.nd.momo.activity.DynamicActivity;
import cn.com.nd.momo.activity.DynamicHomePageActivity;
import cn.com.nd.momo.api.RequestUrl;
import cn.com.nd.momo.util.HttpToolkitEx;
import cn.com.nd.momo.api.util.DateFormater;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.dynamic.DynamicPoster;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.buss.TextViewUtil;
import cn.com.nd.momo.im.view.SmileySelector;
import cn.com.nd.momo.mention.Util;
import cn.com.nd.momo.mention.adapter.MentionDetailListAdapter;
import cn.com.nd.momo.mention.manager.MentionSlideManager;
import cn.com.nd.momo.mention.model.MentionInfo;
import cn.com.nd.momo.view.PullToRefreshListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

public class MentionListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener,
		MentionSlideManager.OnMessageReceiveListener,
		PullToRefreshListView.OnRefreshListener,
		AdapterView.OnItemLongClickListener{

	private static final String TAG = "MentionListView";
	private static final int REQUEST_LIST_PICK = 100;
	private TextView mTxtNotifyAvatarSet;
	private PullToRefreshListView mMentionListView;
	private MentionSlideManager mMentionMng;
	private ImageButton mBtnSetAllMentionRead;
	private ImageButton mBtnLstAt;
	private ImageButton mBtnLstSend;
	private EditText mEdtLstReply;
	private SmileySelector mBtnLstSSor;
	private MentionInfo mItemSelMentionInfo;
	private ViewGroup mSendArea;
	private InputMethodManager mInputMng;

	boolean ret;
	private MentionDetailListAdapter mAdapter;

	/**
	 * Created on the main thread at construction, so messages from the loader threads are handled
	 * on the UI thread.
	 */
	private Handler mHandler = new ListHandler();

	private class ListHandler extends Handler {
		public static final int INIT_DATA = 0;
		public static final int LOAD_DATA = 1;

		@Override
		public void handleMessage(Message msg) {
			// The cast runs before the switch, so a message without obj yields null here. Only
			// INIT_DATA uses the list.
			ArrayList<MentionInfo> lstMentionInfo = (ArrayList<MentionInfo>) msg.obj;
			switch (msg.what) {
			case ListHandler.INIT_DATA: {
				Bundle data = msg.getData();
				int unReadCount = data.getInt("unread_count");
				setTabUnreadCount(unReadCount);

				boolean isNeedStopAnimation = data.getBoolean("is_need_stop_animation");
				// The timestamped onRefreshComplete is called only when a pull-refresh animation
				// has to end. The plain call below always runs afterwards.
				if (isNeedStopAnimation) {
					mMentionListView
							.onRefreshComplete("最后更新时间"
									+ DateFormater.GetFullTime(Calendar.getInstance().getTimeInMillis()));
				}
				// Replaces what the adapter holds with the fresh list.
				mAdapter.addAll(lstMentionInfo);
				mAdapter.notifyDataSetChanged();
				mMentionListView.onRefreshComplete();
				break;
			}
			case ListHandler.LOAD_DATA:
				break;
			default:
				Log.e(TAG, "error message type");
				break;

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.mention_list_activity);
		mMentionMng = MentionSlideManager.getInstance(this);
		mInputMng = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initView();

		// A parent exists only when hosted inside MainActivity, which then triggers a reload that
		// stops the refresh animation.
		Activity parent = getParent();
		if (parent != null) {
			((MainActivity) parent)
					.registerMentionInitCallback(new MainActivity.IMentionInitCallback() {

						@Override
						public void onMessage(ArrayList<MentionInfo> lstMentionInfo) {
							refreshData(true);
						}
					});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unBindService in onStop, so the service is bound only while the activity is
		// visible.
		MentionSlideManager.getInstance(this).bindService();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
		MentionSlideManager.getInstance(this).unBindService();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		FlurryAgent.logEvent("MentionListView");

		mTxtNotifyAvatarSet.setVisibility(View.GONE);

		mMentionListView.forceRefresh(false);

		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");

		// Leaving the screen marks everything read in the store, the tab badge and the adapter. -1
		// clears the adapter's selected row.
		mMentionMng.setAllReadState();
		this.setTabUnreadCount(0);
		mAdapter.setAllItemRead();
		mAdapter.onItemClick(-1);
		mAdapter.notifyDataSetChanged();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		mMentionMng.removeOnMessageReceiveListener(this);
		super.onDestroy();
	}

	private void sendLstReply(String reply) {
		// An empty reply posts nothing, but the send area is still hidden below.
		if (!TextUtils.isEmpty(reply)) {
			DynamicPoster dp = new DynamicPoster(this, System.currentTimeMillis());
			// Relies on mItemSelMentionInfo, which is set by onItemClick. The send area is only
			// shown after an item click.
			dp.mDynamicPostInfo.setParamReply(mItemSelMentionInfo.getFeedId(),
					mItemSelMentionInfo.getCommentId());
			dp.postReply(reply);
		}
	}

	private void startAddAtActivity(int requestCode) {
		Intent i = new Intent(this, SelectorActivity.class);

		startActivityForResult(i, requestCode);
	}

	private void initView() {
		mTxtNotifyAvatarSet = (TextView) findViewById(R.id.notify_set_avatar);
		mMentionListView = (PullToRefreshListView) findViewById(R.id.mention_list);

		mAdapter = new MentionDetailListAdapter(this);

		mSendArea = (ViewGroup) findViewById(R.id.sending_area);
		mEdtLstReply = (EditText) findViewById(R.id.message_content);
		mBtnLstAt = (ImageButton) findViewById(R.id.friend_at);
		mBtnLstSSor = (SmileySelector) findViewById(R.id.smiley_selector);
		mBtnLstSend = (ImageButton) findViewById(R.id.message_send_btn);

		mMentionListView.setAdapter(mAdapter);
		mMentionListView.setOnItemClickListener(this);
		mMentionListView.setonRefreshListener(this);
		mMentionListView.setOnItemLongClickListener(this);

		mBtnLstAt.setOnClickListener(this);
		mBtnLstSend.setOnClickListener(this);

		mMentionMng.setOnMessageReceiveListener(this);

		initEmotionAndAt();
	}

	private void initEmotionAndAt() {
		mBtnLstAt.setVisibility(View.GONE);
		final TextView friendAT = new TextView(this);
		friendAT.setText("@好友");
		friendAT.setTextSize(16);
		friendAT.setGravity(Gravity.CENTER);
		friendAT.setTextColor(Color.BLACK);

		mBtnLstSSor.setFooterView(friendAT);
		friendAT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAddAtActivity(REQUEST_LIST_PICK);
				// The tag, when set, holds the dialog to close once the picker is launched.
				if (friendAT.getTag() != null) {
					AlertDialog dialog = (AlertDialog) friendAT.getTag();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Reads the manager off the UI thread and hands the list and unread count to mHandler, which
	 * updates the views.
	 */
	private void initData(final boolean isNeedStopAnimation) {
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						int unReadCount = mMentionMng.getUnreadCount();
						ArrayList<MentionInfo> lstMentionInfo = mMentionMng.getMentionList(0);
						Message msg = mHandler.obtainMessage();
						msg.what = ListHandler.INIT_DATA;
						msg.obj = lstMentionInfo;
						Bundle data = new Bundle();
						data.putBoolean("is_need_stop_animation", isNeedStopAnimation);
						data.putInt("unread_count", unReadCount);
						msg.setData(data);
						mHandler.sendMessage(msg);
					}
				}).start();
	}

	private void refreshData(boolean isAnimationStart) {
		initData(isAnimationStart);
	}

	/**
	 * Same as initData, except it never stops the refresh animation. It is used when a pushed
	 * message arrives rather than after a pull.
	 */
	private void refreshData4Mq() {
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						ArrayList<MentionInfo> lstMention = mMentionMng.getMentionList(0);
						int unReadCount = mMentionMng.getUnreadCount();
						Message msg = mHandler.obtainMessage();
						msg.what = ListHandler.INIT_DATA;
						msg.obj = lstMention;

						Bundle data = new Bundle();
						data.putBoolean("is_need_stop_animation", false);
						data.putInt("unread_count", unReadCount);
						msg.setData(data);

						mHandler.sendMessage(msg);
					}
				}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.friend_at:
			startAddAtActivity(REQUEST_LIST_PICK);
			break;
		case R.id.message_send_btn:
			sendLstReply(mEdtLstReply.getText().toString());
			mSendArea.setVisibility(View.GONE);
			mInputMng.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		default:
			Log.e(TAG, "error view onClick event");
			break;

		}
	}

	private void loadData() {
		new Thread() {
			public void run() {

			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i(TAG, "onItemClick");
		mSendArea.setVisibility(View.VISIBLE);

		// The list reports positions one ahead of the adapter's index, so row 1 maps to adapter
		// item 0. The read-state check and onItemClick below take the unshifted position.
		MentionInfo info = (MentionInfo) mAdapter.getItem(position - 1);

		mEdtLstReply.setText("");
		mEdtLstReply.append("@" + info.getCommentUserName() + " ");

		mItemSelMentionInfo = info;

		SelectorActivity.addUser(info.getCommentUserId(), info.getCommentUserName());

		// Read the count before setReadState marks this item, so the stored count still includes
		// it and the decrement removes it. setTabUnreadCount clamps a negative result to 0.
		if (!mAdapter.getItemReadState(position)) {
			int unReadCount = mMentionMng.getUnreadCount();
			unReadCount--;
			setTabUnreadCount(unReadCount);
		}
		mAdapter.onItemClick(position);
		mAdapter.notifyDataSetChanged();

		mMentionMng.setReadState(info.getId());

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final MentionInfo info = (MentionInfo) mAdapter.getItem(position - 1);

		String[] items = { "查看分享详情" };
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int index) {
					switch (index) {
					case 0: {
						String feedId = info.getFeedId();
						if (null != feedId) {
							// the status and its comments (as the slide tab opens them)
							DynamicActivity.mDynamicItemInfo.id = feedId;
							Intent intent = new Intent(MentionListActivity.this,
									DynamicHomePageActivity.class);
							startActivity(intent);
						}
						break;
					}

					}
				}
			}).show();
		// Reports the long press as consumed.
		return true;
	}

	private void setTabUnreadCount(int count) {
		Activity parent = getParent();
		// Clamped so decrements past zero never show a negative badge.
		count = count < 0 ? 0 : count;
		Log.i(TAG, "the unread count:" + count);
		if (parent != null) {
			((MainActivity) parent).setAboutMeCount(count);
		}
	}

	@Override
	public void onMessage(MentionInfo info) {
		refreshData4Mq();
	}

	/**
	 * 动态创建menu时调用
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is shown, so clearing first avoids duplicate items. Item id
		// 1 is matched in onOptionsItemSelected.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		menu.add(0, 1, 1, getResources().getString(R.string.mention_set_all_read));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			mMentionMng.setAllReadState();
			refreshData(false);
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult" + requestCode);

		// The extras are read only for RESULT_OK. Results with code 916 carry the chosen smiley
		// under "smiley".
		if (resultCode == RESULT_OK) {
			String name = data.getStringExtra("name");

			switch (requestCode) {
			case REQUEST_LIST_PICK:
				mEdtLstReply.append(name);
				break;
			case 916:
				onSelect(data.getExtras().getString("smiley"));
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inserts the smiley after the selection end, re-applies emoji spans to the whole text and
	 * restores the cursor. Example: "ab|cd" with the caret at 2 and a 2-char smiley gives "ab" +
	 * smiley + "cd", with the caret at 4.
	 */
	private void onSelect(String smiley) {
		String current = mEdtLstReply.getText().toString();

		int nowSelectStart = mEdtLstReply.getSelectionStart();
		int nowSelectEnd = mEdtLstReply.getSelectionEnd();
		String pre = current.substring(0, mEdtLstReply.getSelectionEnd());
		String last;
		if (current.length() > 0) {
			last = current.substring(mEdtLstReply.getSelectionEnd(), current.length());
		} else {
			last = "";
		}

		String result = pre + smiley + last;

		SpannableStringBuilder emojiStr = TextViewUtil.addEmojiSmileySpans(this, result, 1);
		mEdtLstReply.setText(emojiStr);

		// A caret at the end, or an empty field, goes to the new end. A range selection keeps its
		// old bounds, and a mid-text caret moves past the smiley.
		if ((nowSelectStart == nowSelectEnd && nowSelectEnd == current.length())
				|| current.equals("")) {
			mEdtLstReply.setSelection(result.length());
		} else if (nowSelectEnd != nowSelectStart) {
			mEdtLstReply.setSelection(nowSelectStart, nowSelectEnd);
		} else {
			mEdtLstReply.setSelection(nowSelectStart + smiley.length());
		}

		Log.i(TAG, "onSmiley select" + mEdtLstReply.getText().toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		// Back first closes an open reply area. Only a second press reaches the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode && mSendArea.getVisibility() == View.VISIBLE) {
			mSendArea.setVisibility(View.GONE);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onRefresh(boolean needToast) {
		if (IMUtil.isNetworkAvaliable(this, true)) {
			Log.i(TAG, "refresh");
			HttpToolkitEx.get(new Handler(), RequestUrl.MENTION_GET_URL, new HttpToolkitEx.HttpResponse() {

				@Override
				public void onResponse(int retCode, String retContent) {
					if (retCode == 200) {
						try {
							ArrayList<MentionInfo> lstMentionInfo = Util
									.decodeMentionList(retContent);
							// An empty response just ends the spinner. Otherwise the data is
							// stored in the DB and the list is reloaded from it.
							if (lstMentionInfo == null || lstMentionInfo.size() == 0) {
								mMentionListView.onRefreshComplete();
							} else {
								mMentionMng.refreshDB(lstMentionInfo);
								refreshData(true);
							}
						} catch (JSONException e) {
							Log.e(TAG, "decode mentions error:" + e.getMessage());
							mMentionListView.onRefreshComplete();
						}
					} else {
						Log.e(TAG, "refresh mention data form net error, code:" + retCode
								+ ";content:" + retContent);
						mMentionListView.onRefreshComplete();
					}
				}
			});
		}
	}
}
