package cn.com.nd.momo.mention.activity;

import android.text.TextUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.DynamicActivity;
import cn.com.nd.momo.activity.DynamicHomePageActivity;
import cn.com.nd.momo.activity.DynamicSearchActivity;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.activity.MainActivity;
import cn.com.nd.momo.activity.MainActivity.IMentionInitCallback;
import cn.com.nd.momo.activity.TabActivity;
import cn.com.nd.momo.dynamic.DynamicPoster;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.mention.Util;
import cn.com.nd.momo.mention.adapter.MentionSlideAdapter;
import cn.com.nd.momo.mention.manager.MentionSlideManager;
import cn.com.nd.momo.mention.manager.MentionSlideManager.OnMessageReceiveListener;
import cn.com.nd.momo.mention.model.AggregateMentionInfo;
import cn.com.nd.momo.mention.model.MentionInfo;
import cn.com.nd.momo.ui.DrawView;
import cn.com.nd.momo.util.HttpToolkitEx;
import cn.com.nd.momo.util.HttpToolkitEx.HttpResponse;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.view.CustomImageView;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Queue;

import org.json.JSONException;

public class MentionSlideActivity extends TabActivity implements OnTouchListener, OnClickListener,
		OnScrollListener, OnItemClickListener, OnMessageReceiveListener, AnimationListener {
	private static final int REQUEST_PICK = 100;
	private static final int REQUEST_MENTION_DETAIL = 101;

	private static final int VIEW_ITEM = 0;
	private static final int VIEW_LIST = 1;

	private ImageView mBtnChangeView;
	private DrawView mBtnRefresh;
	private ViewFlipper mViewFlipper;
	private ViewGroup mSlideGroup;
	private Animation mAnimation;
	private int mUnReadCount = 0;

	private Queue<MentionInfo> mQueueMention;
	private MentionInfo mCurrentMentionInfo;

	// the flag of slide view
	private boolean mFrontView;
	private EditText mEdtReply;

	private ListView mAggMentionList;
	private MentionSlideAdapter mAdapter;

	private int mViewState = VIEW_ITEM;

	private Button mBtnSend;

	private MentionSlideManager mMentionMng;

	private boolean mIsDisableSlideArea;

	private ImageButton mBtnAt;

	private static final String TAG = "MemtionSlideActivity";
	private GestureDetector myGestDete;
	private MyGestureListener myGesListener = new MyGestureListener();

	boolean ret;

	private ListHandler mHandler = new ListHandler();

	private boolean mIsLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mention_slide_page);

		mMentionMng = MentionSlideManager.getInstance(this);
		myGestDete = new GestureDetector(myGesListener);

		initView();
		initData();
		
		Activity final_parent = getParent();
		if (final_parent != null) {
			((MainActivity) final_parent).registerMentionInitCallback(new IMentionInitCallback() {

				@Override
				public void onMessage(ArrayList<MentionInfo> lstMentionInfo) {
					refreshData();
				}
			});
		}
	}

	
	@Override
	protected void onResume() {

		Log.i(TAG, "onResume");
		if (mUnReadCount > 0 && mViewState == VIEW_LIST) {
			Log.i(TAG, "onResume to change view");
			changeView();
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
	}

	@Override
	protected void onPause() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mMentionMng.removeOnMessageReceiveListener(this);
		super.onDestroy();
	}

	private void sendReply(String reply) {

		if (!TextUtils.isEmpty(reply)) {
			DynamicPoster dp = new DynamicPoster(this, System.currentTimeMillis());
			dp.mDynamicPostInfo.setParamReply(mCurrentMentionInfo.getFeedId(), mCurrentMentionInfo.getCommentId());
			mFrontSlideView.replyComment.setText(reply);
			mFrontSlideView.replyComment.setVisibility(View.VISIBLE);

			dp.postReply(reply);
			mEdtReply.setText("");

		}
	}

	private void startAddAtActivity() {
		Intent i = new Intent(this, DynamicSearchActivity.class);
		startActivityForResult(i, REQUEST_PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult" + requestCode + "; resultCode:" + resultCode);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICK:
				String name = data.getStringExtra("name");
				mEdtReply.append(name);
				break;
			case REQUEST_MENTION_DETAIL:
				String feedId = data.getStringExtra("feed_id");
				int readCount = data.getIntExtra("read_count", 0);
				Log.i(TAG, "REQUEST_MENTION_DETAIL, feedId:" + feedId + "; readCount:" + readCount);

				if (readCount != 0) {
					mAdapter.setMentionRead(feedId);
					removeQueueItmeRead(feedId);

					mUnReadCount = mUnReadCount - readCount;
					setTabUnreadCount(mUnReadCount);
				}
				mAdapter.notifyDataSetChanged();
				break;
			default:
				Log.w(TAG, "ERROR request code:" + requestCode);
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void addMention(MentionInfo mentionInfo) {
		mQueueMention.offer(mentionInfo);
	}

	private void initView() {
		mBtnChangeView = (ImageView) findViewById(R.id.change_view);
		mBtnRefresh = (DrawView) findViewById(R.id.refresh);

		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		mSlideGroup = (ViewGroup) findViewById(R.id.slide_group);

		// slide 1
		mSlideView.layout = (RelativeLayout) findViewById(R.id.slide);
		mSlideView.lp = (RelativeLayout.LayoutParams) mSlideView.layout.getLayoutParams();

		mSlideView.avatar = (CustomImageView) findViewById(R.id.avatar);
		mSlideView.name = (TextView) findViewById(R.id.avatar_name);
		mSlideView.Comment = (TextView) findViewById(R.id.comment);
		mSlideView.dateLine = (TextView) findViewById(R.id.time);
		mSlideView.SrcComment = (TextView) findViewById(R.id.src_comment);
		mSlideView.replyComment = (TextView) findViewById(R.id.reply_comment);
		mSlideView.skip2Feed = (ImageButton) findViewById(R.id.skip_to_feed);
		mSlideView.skip2Feed.setOnClickListener(this);

		// slide2
		mSlideViewTmp.layout = (RelativeLayout) findViewById(R.id.slide_tmp);
		mSlideViewTmp.lp = (RelativeLayout.LayoutParams) mSlideViewTmp.layout.getLayoutParams();

		mSlideViewTmp.avatar = (CustomImageView) findViewById(R.id.avatar_tmp);
		mSlideViewTmp.Comment = (TextView) findViewById(R.id.comment_tmp);
		mSlideViewTmp.name = (TextView) findViewById(R.id.avatar_name_temp);
		mSlideViewTmp.dateLine = (TextView) findViewById(R.id.time_tmp);
		mSlideViewTmp.SrcComment = (TextView) findViewById(R.id.src_comment_tmp);
		mSlideViewTmp.replyComment = (TextView) findViewById(R.id.reply_comment_tmp);
		mSlideViewTmp.skip2Feed = (ImageButton) findViewById(R.id.skip_to_feed_tmp);
		mSlideViewTmp.skip2Feed.setOnClickListener(this);

		mBtnSend = (Button) findViewById(R.id.mention_relay_send);

		mBtnAt = (ImageButton) findViewById(R.id.at);

		mEdtReply = (EditText) findViewById(R.id.reply);

		// List
		mAggMentionList = (ListView) findViewById(R.id.agg_list);
		mAdapter = new MentionSlideAdapter(this);
		mAggMentionList.setAdapter(mAdapter);

		mAggMentionList.setOnScrollListener(this);
		mAggMentionList.setOnItemClickListener(this);

		mBtnChangeView.setOnClickListener(this);
		mBtnRefresh.setOnClickListener(this);
		mSlideView.layout.setOnTouchListener(this);

		mBtnSend.setOnClickListener(this);
		mBtnAt.setOnClickListener(this);

		MentionSlideManager.getInstance(this).bindService();
		mMentionMng.setOnMessageReceiveListener(this);
	}

	private void initData() {

		mQueueMention = mMentionMng.getAllUnreadMention();

		if (mQueueMention.isEmpty()) {

			mIsDisableSlideArea = true;

			disableSlideArea();

			setTabUnreadCount(0);

			mViewState = VIEW_LIST;

		} else {
			mFrontSlideView = mSlideView;
			mFrontView = true;

			mIsDisableSlideArea = false;

			enableSlideArea();

			mUnReadCount = mMentionMng.getUnreadCount();

			setTabUnreadCount(mUnReadCount);

			mCurrentMentionInfo = mQueueMention.poll();

			buildView(mSlideView, mCurrentMentionInfo);

			buildView(mSlideViewTmp, mQueueMention.poll());

			findViewById(R.id.slide).bringToFront();

			resetReplayArea();
		}

		mBtnRefresh.setStart(true);

		new Thread(new Runnable() {
			public void run() {
				ArrayList<AggregateMentionInfo> lstAggMention = mMentionMng
						.getAggregateList();
				Message msg = mHandler.obtainMessage();
				msg.what = ListHandler.INIT_DATA;
				msg.obj = lstAggMention;
				mHandler.sendMessage(msg);
			}
		}).start();

	}

	private void refreshData() {
		initData();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh:
			Log.i(TAG, "refresh");
			refresh();
			break;
		case R.id.at:
			startAddAtActivity();
			break;
		case R.id.change_view:
			changeView();
			break;
		case R.id.skip_to_feed:
		case R.id.skip_to_feed_tmp:

			skip2Feed();
			break;
		case R.id.mention_relay_send:
			sendReply(mEdtReply.getText().toString());
			break;

		default:
			Log.e(TAG, "error view onClick event");
			break;
		}

	}

	public boolean onTouch(View v, MotionEvent event) {
		if (mViewState == VIEW_LIST) {
			return false;
		}
		ret = myGestDete.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!ret) {
				myGesListener.onUpWithoutFling(event);
			}
		}
		return true;
	}

	private void loadData() {

		if (mIsLoading) {
			return;
		}
		mIsLoading = true;

		new Thread() {
			public void run() {
				Message msg = mHandler.obtainMessage();
				msg.what = ListHandler.LOAD_DATA;
				msg.obj = mMentionMng.getAggregateList(mAdapter
						.getLastTimeline());
				mHandler.sendMessage(msg);
			}
		}.start();

	}

	private class ListHandler extends Handler {
		public static final int INIT_DATA = 0;
		public static final int LOAD_DATA = 1;

		@Override
		public void handleMessage(Message msg) {

			ArrayList<AggregateMentionInfo> lstAggMention = (ArrayList<AggregateMentionInfo>) msg.obj;
			switch (msg.what) {
			case INIT_DATA:
				mAdapter.addAll(lstAggMention);
				mAdapter.notifyDataSetChanged();
				mBtnRefresh.setStart(false);
				break;
			case LOAD_DATA:
				mIsLoading = false;
				mAdapter.addItems(lstAggMention);
				mAdapter.notifyDataSetChanged();
				break;
			default:
				Log.e(TAG, "error message type");
				return;
			}
			mAdapter.notifyDataSetChanged();

		}

	}

	private class MyGestureListener implements OnGestureListener {

		MotionEvent currentDownEvent;

		static final float VALUE_DISTANCE = 50.0f;

		private float oldLeftMargin = 0;
		private float oldRightMargin = 0;

		@Override
		public boolean onDown(MotionEvent e) {
			oldLeftMargin = 0;
			oldRightMargin = 0;

			currentDownEvent = MotionEvent.obtain(e);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			if (mIsDisableSlideArea) {
				changeView();

				new Thread(new Runnable() {
					public void run() {
						mMentionMng.setReadState(
								mCurrentMentionInfo.getId(),
								mCurrentMentionInfo.getFeedId());
					}
				}).start();
				notifyListData();

				setTabUnreadCount(--mUnReadCount);

			} else {
				slideNext();
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {

			if (!mIsDisableSlideArea) {

				RelativeLayout view = mFrontSlideView.layout;
				RelativeLayout.LayoutParams lp = mFrontSlideView.lp;

				if (e2.getRawX() - e1.getRawX() < 0) {
					Log.i(TAG, "onScroll END by move to left");
				} else {

					lp.leftMargin = (int) (oldLeftMargin
							+ (e2.getRawX() - e1.getRawX()));

					lp.rightMargin = (int) (oldRightMargin
							- (e2.getRawX() - e1.getRawX()));

					Log.i(TAG, "left margin" + lp.leftMargin);

					ViewGroup parent = (ViewGroup) view.getParent();

					parent.updateViewLayout(view, lp);

				}
			}

			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return true;
		}

		public boolean onUpWithoutFling(MotionEvent e) {

			RelativeLayout view = mFrontSlideView.layout;
			RelativeLayout.LayoutParams lp = mFrontSlideView.lp;

			if (currentDownEvent == null) {
				return false;
			}

			if (Math.abs(currentDownEvent.getRawX() - e.getRawX()) > VALUE_DISTANCE) {
				if (mIsDisableSlideArea) {
					changeView();
					new Thread(new Runnable() {
						public void run() {
							mMentionMng.setReadState(
									mCurrentMentionInfo.getId(),
									mCurrentMentionInfo.getFeedId());
						}
					}).start();
					notifyListData();

					setTabUnreadCount(--mUnReadCount);

					return true;
				}
				slideNext();

			} else {
				lp.leftMargin = 0;
				lp.rightMargin = 0;
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.updateViewLayout(view, lp);
			}

			return true;

		}
	}

	private SlideView mSlideViewTmp = new SlideView();
	private SlideView mSlideView = new SlideView();
	private SlideView mFrontSlideView;

	class SlideView {
		RelativeLayout layout;
		RelativeLayout.LayoutParams lp;
		TextView name;
		TextView Comment;
		CustomImageView avatar;
		TextView dateLine;
		TextView SrcComment;
		TextView replyComment;
		ImageButton skip2Feed;
	}

	private void buildView(SlideView slide, MentionInfo info) {

		if (slide == null) {
			return;
		}

		if (info == null) {
			mIsDisableSlideArea = true;
			return;
		}

		String log = "comment:" + info.getComment();
		Log.i(TAG, log);
		log = "SrcComment:" + info.getSrcComment();
		Log.i(TAG, log);

		slide.layout.setTag(info);

		Spanned formatSrcComment = Html.fromHtml(info.getSrcComment());

		if ((info.getKind() != 4 && info.getKind() != 1 && info
				.getKind() != 3)
				|| formatSrcComment.length() <= 20) {
			slide.SrcComment.setText(Html.fromHtml(info.getSrcComment()));
		} else {
			slide.SrcComment.setText(formatSrcComment.subSequence(0, 20)
					+ ".....");
		}

		slide.name.setText(info.getCommentUserName());
		slide.Comment.setText(Html.fromHtml(info.getComment()));
		slide.avatar.setCustomImage(info.getCommentUserId(),
				info.getCommentUserAvatar());

		slide.dateLine.setText(Utils.formateDateToEasyReadForSecUse(info
				.getDateline()));

		slide.replyComment.setVisibility(View.GONE);
		DynamicSearchActivity.addUser(info.getCommentUserId(),
				info.getCommentUserName());
	}

	private void resetReplayArea() {
		if (mCurrentMentionInfo.getKind() == 4) {
			mEdtReply.setEnabled(false);
			mBtnAt.setEnabled(false);
			mBtnSend.setEnabled(false);
			mEdtReply.setText("");
		} else {
			mEdtReply.setEnabled(true);
			mBtnAt.setEnabled(true);
			mBtnSend.setEnabled(true);
			mEdtReply.setText("");
			mEdtReply.append("@" + mCurrentMentionInfo.getCommentUserName()
					+ " ");
		}
	}

	private void notifyListData() {
		if (mCurrentMentionInfo != null) {
			Log.i(TAG, "minus unread count:" + mCurrentMentionInfo.getFeedId());
			if (mAdapter.minusUnreadCount(mCurrentMentionInfo.getFeedId())) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private void refresh() {

		if (IMUtil.isNetworkAvaliable(this, true)) {
			mBtnRefresh.setStart(true);

			HttpToolkitEx.get(new Handler(), GlobalUserInfo.MENTION_GET_URL,
					new HttpResponse() {

						public void onResponse(int retCode, String retContent) {
							if (retCode == 200) {
								try {
									ArrayList<MentionInfo> lstMentionInfo = Util
											.decodeMentionList(retContent);

									if (lstMentionInfo == null
											|| lstMentionInfo.size() == 0) {
										mBtnRefresh.setStart(false);
										return;
									}

									mMentionMng.refreshDB(lstMentionInfo);
									refreshData();

								} catch (JSONException e) {
									String log = "decode mentions error:"
											+ e.getMessage();
									Log.e(TAG, log);
								}
							} else {
								String log = "refresh mention data form net error, code:"
										+ retCode + ";content:" + retContent;
								Log.e(TAG, log);
							}
							mBtnRefresh.setStart(false);
						}
					});
		}
	}

	private void slideNext() {

		RelativeLayout view = mFrontSlideView.layout;

		mAnimation = new TranslateAnimation(0f, view.getWidth(), 0f, 0f);
		mAnimation.setDuration(100);

		mAnimation.setAnimationListener(this);

		mMentionMng.setReadState(mCurrentMentionInfo.getId(),
				mCurrentMentionInfo.getFeedId());

		notifyListData();

		view.startAnimation(mAnimation);
	}

	private void changeView() {
		if (mViewState == VIEW_ITEM) {
			// enable view flipper animation
			mViewFlipper.setInAnimation(this, R.anim.in_lefttoright);
			mViewFlipper.setOutAnimation(this, R.anim.out_lefttoright);
			mViewFlipper.showNext();
			mViewState = VIEW_LIST;
		} else {
			// enable view flipper animation
			mViewFlipper.setInAnimation(this, R.anim.in_righttoleft);
			mViewFlipper.setOutAnimation(this, R.anim.out_righttoleft);
			mViewFlipper.showPrevious();
			mViewState = VIEW_ITEM;
		}
	}

	private void skip2Feed() {
		String id = mCurrentMentionInfo.getFeedId();
		if (id != null) {
			DynamicActivity.mDynamicItemInfo.id = id;

			Intent intent = new Intent(this, DynamicHomePageActivity.class);
			startActivity(intent);
		}
	}

	public void onAnimationEnd(Animation animation) {
		Log.i(TAG, "onAnimationEnd");
		RelativeLayout view = mFrontSlideView.layout;
		RelativeLayout.LayoutParams lp = mFrontSlideView.lp;
		
		lp.leftMargin = 0;
		lp.rightMargin = 0;

		if (mFrontView) {
			mFrontSlideView = mSlideViewTmp;
			mCurrentMentionInfo = (MentionInfo) mFrontSlideView.layout.getTag();

			findViewById(R.id.slide_tmp).bringToFront();

			buildView(mSlideView, mQueueMention.poll());

		} else {
			mFrontSlideView = mSlideView;
			mCurrentMentionInfo = (MentionInfo) mFrontSlideView.layout.getTag();

			findViewById(R.id.slide).bringToFront();

			buildView(mSlideViewTmp, mQueueMention.poll());
		}

		resetReplayArea();

		String log = "current mentionInfo" + mCurrentMentionInfo.getSrcComment();
		Log.i(TAG, log);

		mFrontView = !mFrontView;

		ViewGroup parent = (ViewGroup) view.getParent();
		parent.updateViewLayout(view, lp);

		view.setOnTouchListener(this);

		setTabUnreadCount(--mUnReadCount);

		
	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {
		mFrontSlideView.layout.setOnTouchListener(null);

	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (mAdapter != null && mAdapter.getCount() > 20) {

			if ((firstVisibleItem + visibleItemCount) >= (mAdapter.getCount())) {
				loadData();
			}
		}

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		AggregateMentionInfo aggInfo = (AggregateMentionInfo) mAdapter
				.getItem(position);

		Intent intent = new Intent(this, MentionDetailListActivity.class);

		intent.putExtra("feed_id", aggInfo.getFeedId());
		intent.putExtra("feed_content", aggInfo.getContent());

		startActivityForResult(intent, REQUEST_MENTION_DETAIL);
	}

	// remove the queued mentions that belong to the given feed
	private void removeQueueItmeRead(String feedId) {
		ListIterator<MentionInfo> ite = (ListIterator<MentionInfo>) mQueueMention
				.iterator();
		while (ite.hasNext()) {
			MentionInfo info = ite.next();
			if (info.getFeedId().equals(feedId)) {
				Log.i(TAG, "remove itme:" + info.getId());
				ite.remove();
			}
		}
	}

	private void setTabUnreadCount(int count) {
		Activity parent = getParent();
		if (count < 0) {
			// never show a negative count
			count = 0;
		}
		Log.i(TAG, "the unread count:" + count);
		if (parent != null) {
			((MainActivity) parent).setAboutMeCount(count);
		}

	}

	private void disableSlideArea() {
		mViewFlipper.removeView(mSlideGroup);
		mBtnChangeView.setEnabled(false);
	}

	private void enableSlideArea() {
		if (mViewFlipper.getChildCount() == 1) {
			mViewFlipper.addView(mSlideGroup, 1);
		}
		mBtnChangeView.setEnabled(true);
	}

	@Override
	public void onMessage(MentionInfo info) {
		refreshData();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		menu.add(0, 1, 1, getResources().getString(
				R.string.mention_set_all_read)).setIcon(
				R.drawable.ic_have_read);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			mMentionMng.setAllReadState();
			refreshData();
			break;
		default:
			break;
		}
		return true;
	}

}
