/*
 * Shows a friend-suggestion system message loaded from RabbitDB by the "msg_id" extra: the sender
 * header and a list of suggested users read from the message's RecommendFriend payload. The list
 * uses a UserListAdapter. A scroll listener tells the adapter when a fling starts and stops, and
 * refreshes the list once it stops. Tapping a row opens the current user's home page if the row's
 * id matches their UID, and otherwise opens that user's profile.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.activity.MyHomePageActivity;
import cn.com.nd.momo.activity.UserInfoActivity;
import cn.com.nd.momo.adapters.UserListAdapter;
import cn.com.nd.momo.dynamic.DynamicMgr;
import cn.com.nd.momo.friends.model.MyFriends;
import cn.com.nd.momo.im.buss.SysMessageInfo;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.view.CustomImageView;

import java.util.ArrayList;

import org.json.JSONException;

public class SysMsgSuggestFriendActivity extends Activity {
	private static final String TAG = "SysMsgSuggestFriendActivity";

	private CustomImageView mImgAvatar; 
	private TextView mTxtName;
	private TextView mTxtTime;
	private TextView mTxtContent;
	
	private ListView mListView;
	private RabbitDB mDb;
	
	/**
	 * True only while the list is flinging; it is shared with the adapter on every scroll-state
	 * change.
	 */
	private boolean mIsScrolling = false;
	
	private UserListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_msg_sugg_friend);
		init();
	}
	
	private void init() {
		long msgId = getIntent().getLongExtra("msg_id", -1);
		mDb = RabbitDB.initInstance(this);
		SysMessageInfo sysInfo = mDb.getSysMsg(msgId);
		
		mImgAvatar = (CustomImageView)findViewById(R.id.avatar);
		mTxtName = (TextView)findViewById(R.id.name);
		mTxtTime = (TextView)findViewById(R.id.time);
		mTxtContent = (TextView)findViewById(R.id.content);
		mListView = (ListView)findViewById(R.id.sugg_friend_list);
		
		mImgAvatar.setCustomImage(sysInfo.getSrcUid(), sysInfo.getSrcAvatar());
		mTxtName.setText(sysInfo.getSrcName());
		mTxtTime.setText(Utils.formateDateToEasyReadForSecUse(sysInfo.getCreateTime()));
		try {
			mTxtContent.setText(sysInfo.getText(this));
		} catch (JSONException e) {
			// A parse failure leaves the layout's content text in place and only logs.
			Log.e(TAG, "get text error:" + (e == null ? "" : e.getMessage()));
		}
		
		// Starts empty, so if getOptEx throws, the adapter is still created and shows no rows.
		ArrayList<MyFriends> userList = new ArrayList<MyFriends>();
		try {
			SysMessageInfo.RecommendFriend suggFriend = (SysMessageInfo.RecommendFriend)sysInfo.getOptEx();
			ArrayList<MyFriends> lstMyFriend = suggFriend.lstMyFriend;
			int len = lstMyFriend.size();
			// Entries are copied one by one into userList, and the adapter is built from that
			// list, not from the payload's own list.
			for (int i = 0; i < len; ++i) {
				userList.add(lstMyFriend.get(i));
			}
		} catch (JSONException e) {
			Log.e(TAG, "get optEx error:" + (e == null ? "" : e.getMessage()));
		}
		mAdapter = new UserListAdapter(this, userList);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mOnScrollListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
	}
	
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only SCROLL_STATE_FLING counts as scrolling. Touch scrolling and idle both clear the
			// flag, and each clear triggers notifyDataSetChanged so rows are redrawn.
			mIsScrolling = (SCROLL_STATE_FLING == scrollState);
			mAdapter.setIsScrolling(mIsScrolling);
			if (!mIsScrolling) {
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {}
    	
    };
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MyFriends dinfo = mAdapter.getItem(position);

			DynamicMgr.FriendInfo info = new DynamicMgr.FriendInfo();
			info.name = dinfo.getName();
			info.id = dinfo.getId();

			// The stored UID string is parsed with Long.valueOf and compared with the tapped id,
			// so a match routes to the user's own home page.
			if (info.id == Long.valueOf(GlobalUserInfo.getUID())) {
				Intent iHome = new Intent(SysMsgSuggestFriendActivity.this, MyHomePageActivity.class);
				startActivity(iHome);
			}else {
				Intent intent = new Intent(SysMsgSuggestFriendActivity.this, UserInfoActivity.class);
				// The profile screen receives the tapped user's id and name as "user_id" and
				// "user_name".
				intent.putExtra("user_id", info.id);
				intent.putExtra("user_name", info.name);
				startActivity(intent);
			}
		}
    };
}
