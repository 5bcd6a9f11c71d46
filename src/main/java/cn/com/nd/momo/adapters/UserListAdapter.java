/*
 * Lists MyFriends users and sets each row's controls from the mode flags and the user: a selection
 * checkbox, a friend or self label, the add-friend buttons or the ignore button. getView binds
 * rows and, when no avatar is cached, starts a thread that stores the fetched bitmap on the
 * MyFriends object and posts a redraw through mHandler. clickListener either opens
 * UserAddFriendActivity or sends an ignore request from a worker thread, whose result mHandler
 * applies to mUserList. The setters trigger no redraw by themselves.
 */
package cn.com.nd.momo.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.activity.UserAddFriendActivity;
import cn.com.nd.momo.friends.model.MyFriends;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.util.HttpToolkit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserListAdapter extends BaseAdapter{
	
	private String TAG = "UserListAdapter";
	/**
	 * This is the what code of the ignore result, and the only one mHandler acts on.
	 */
	private final int MSG_IGNORED_USER = 1;

	private Context mContext;
	private boolean mSelectFriends = false;
	private boolean mCommonFriends = false;
	private boolean mMayKnowFriends = false;
	private boolean mIsScrolling = false;
	/**
	 * The adapter's own rows. They are filled by copying from the caller, and mHandler removes
	 * ignored users from them.
	 */
	private ArrayList<MyFriends> mUserList = new ArrayList<MyFriends>();
	/**
	 * Uids whose checkbox shows checked in select mode. setCommonFriends stores the caller's list
	 * object itself, so the caller's later edits show on the next redraw.
	 */
	private ArrayList<Long> mSelectedUidList = new ArrayList<Long>();
	
	/**
	 * Copies the entries, so later changes to userList are not seen until setUserListends is
	 * called.
	 */
	public UserListAdapter(Context context, List<MyFriends> userList) {
		this.mContext = context;
		this.mUserList.addAll(userList);
	}
	public void setIsSelectFriends(boolean isSelectFriends) {
		this.mSelectFriends = isSelectFriends;
	}
	public void setIsCommonFriends(boolean isCommonFriends) {
		this.mCommonFriends = isCommonFriends;
	}
	public void setMayKnowFriends(boolean mayKnowFriends) {
		this.mMayKnowFriends = mayKnowFriends;
	}
	public void setUserListends(List<MyFriends> userList) {
		this.mUserList.clear();
		this.mUserList.addAll(userList);
	}
	public void setCommonFriends(ArrayList<Long> selectUidList) {
		this.mSelectedUidList = selectUidList;
	}
	public void setIsScrolling(boolean isScrolling) {
		mIsScrolling = isScrolling;
	}
	@Override
	public int getCount() {
		return mUserList.size();
	}

	@Override
	public MyFriends getItem(int position) {
		return mUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the user's id, or 0 for a null entry. A position equal to the list size also
		// yields 0 instead of throwing.
		long id = 0;
		if (position == mUserList.size()) {
			id = 0;
		} else {
			MyFriends friend = mUserList.get(position);
			id = (friend == null) ? 0 : friend.getId();
		}
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MyFriends friend = getItem(position);
		ViewHold hold;
		// The holder, the listeners and the first button tags are set only when a row is inflated.
		// A recycled row gets its holder back from the view tag.
		if (convertView == null) {
			Log.e(TAG, "getview");
			convertView = View.inflate(mContext, R.layout.user_friend_list_item, null);
			hold = new ViewHold();
			hold.avatar = (ImageView) convertView.findViewById(R.id.img_contact_item_presence);
			hold.name = (TextView) convertView.findViewById(R.id.txt_contact_item_name);
			hold.signature = (TextView) convertView.findViewById(R.id.txt_contact_item_signature);
			hold.checkbox = (CheckBox) convertView.findViewById(R.id.chk_contact_item_select);
			hold.checkbox.setClickable(false);
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(0, 0, 20, 0);
			hold.checkbox.setLayoutParams(layoutParam);
			
			hold.friend = (TextView) convertView.findViewById(R.id.txt_user_is_friend);
			hold.addFriend = (ImageView) convertView.findViewById(R.id.btn_add_friend);
			// These tags hold the id of the first user bound to this row. Below, only the may-know
			// and default branches refresh them.
			hold.addFriend.setTag(Long.valueOf(friend.getId()));
			hold.addFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long userId = Integer.valueOf(v.getTag().toString());
					String userName = "";
					for (MyFriends friend : mUserList) {
						if (friend.getId() == userId) {
							userName = friend.getName();
						}
					}
					Intent intent = new Intent(mContext, UserAddFriendActivity.class);
					intent.putExtra("user_id", userId);
					intent.putExtra("user_name", userName);
					intent.setAction("action_add_friend");
					mContext.startActivity(intent);
				}
			});
			hold.add2Friend = (Button) convertView.findViewById(R.id.btn_add_to_friend);
			hold.add2Friend.setTag(Long.valueOf(friend.getId()));
			hold.add2Friend.setOnClickListener(clickListener);
			hold.uninterestUser = (ImageView) convertView.findViewById(R.id.btn_uninterest);
			hold.uninterestUser.setTag(Long.valueOf(friend.getId()));
			hold.uninterestUser.setOnClickListener(clickListener);
			convertView.setTag(hold);
		} else {
			hold = (ViewHold) convertView.getTag();
		}
		
		if (friend != null) {
			
			// Follows the friend's ignoredEnable flag, so a pending ignore keeps the button
			// disabled even after the row is recycled.
			hold.uninterestUser.setEnabled(friend.getIgnoredEnable());
			
			hold.name.setText(friend.getName());
			// The branch order sets precedence: select mode, common-friends mode, isCommon(),
			// may-know mode, the signed-in user, and otherwise the add button. For example, in
			// may-know mode a user with isCommon() true gets the friend label.
			if (mSelectFriends) {
				hold.signature.setVisibility(View.GONE);
				hold.checkbox.setVisibility(View.VISIBLE);
				hold.friend.setVisibility(View.GONE);
				hold.addFriend.setVisibility(View.GONE);
				hold.add2Friend.setVisibility(View.GONE);
				boolean selected = mSelectedUidList.contains(friend.getId());
				hold.checkbox.setChecked(selected);
			} else if(mCommonFriends) {
				hold.friend.setText(mContext.getString(R.string.home_page_user_is_friend));
				hold.friend.setVisibility(View.VISIBLE);
				hold.addFriend.setVisibility(View.GONE);
				hold.add2Friend.setVisibility(View.GONE);
			} else if(friend.isCommon()) {
				hold.addFriend.setVisibility(View.GONE);
				hold.add2Friend.setVisibility(View.GONE);
				hold.friend.setText(mContext.getString(R.string.home_page_user_is_friend));
				hold.friend.setVisibility(View.VISIBLE);
			} else if(mMayKnowFriends){
				hold.friend.setVisibility(View.GONE);
				hold.add2Friend.setVisibility(View.GONE);
				hold.addFriend.setVisibility(View.VISIBLE);
				hold.uninterestUser.setVisibility(View.VISIBLE);
				hold.addFriend.setTag(Long.valueOf(friend.getId()));
				hold.uninterestUser.setTag(Long.valueOf(friend.getId()));
			} else if(friend.getId() == Long.valueOf(GlobalUserInfo.getUID())) {
				//that is me.
				hold.friend.setText(mContext.getString(R.string.home_page_friend_equals_me));
				hold.friend.setVisibility(View.VISIBLE);
				hold.addFriend.setVisibility(View.GONE);
				hold.add2Friend.setVisibility(View.GONE);
			} else {
				hold.friend.setVisibility(View.GONE);
				hold.addFriend.setVisibility(View.GONE);
				hold.add2Friend.setVisibility(View.VISIBLE);
				hold.add2Friend.setTag(Long.valueOf(friend.getId()));
			}
			// While mIsScrolling is true, rows show only the placeholder picture and no download
			// starts.
			if ( mIsScrolling ){
				hold.avatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_contact_picture));
			}else{
				//load avatar
				boolean avatarDowloaded = (friend.getAvatarBmp() != null) ? true : false;
				if ( avatarDowloaded ){
					Bitmap avatarBitmap=BitmapToolkit.cornerBitmap(
							BitmapToolkit.compress(friend.getAvatarBmp(), 80), 8.0f);
					hold.avatar.setImageBitmap( avatarBitmap );
				}else{
					hold.avatar.setImageDrawable( mContext.getResources().getDrawable(R.drawable.ic_contact_picture) );
					// A download needs a non-empty URL, a logged-in user, an active network and no
					// download already running. isDownloading is set before the thread starts, so
					// repeated binds start no duplicate thread.
					if ( friend.getAvatarUrl()!= null &&
						!"".equals(friend.getAvatarUrl()) &&
						GlobalUserInfo.hasLogined() &&
						( HttpToolkit.getActiveNetWorkName(mContext)!=null) &&
						( !friend.isDownloading() )){
						friend.setIsDownloading(true);
						Thread thread = new Thread() {
							@Override
							public void run() {
								try {
									String imageurl = friend.getAvatarUrl();
									Log.i(TAG, "uid:" + friend.getId() + " image url:" + imageurl);
									BitmapToolkit bt = new BitmapToolkit(BitmapToolkit.DIR_MOMO_PHOTO, imageurl, "", ".small.avatar");
									Bitmap bmp = bt.loadBitmapNetOrLocal();
									// The flag is cleared whether or not a bitmap came back, so a
									// failed load is retried on a later bind.
									friend.setIsDownloading(false);
									if ( bmp!=null ){
										friend.setAvatarBmp(bmp);
										// The redraw runs on mHandler's thread, where the rebind
										// finds getAvatarBmp set and shows it.
										mHandler.post(new Runnable(){
											@Override
											public void run(){
												UserListAdapter.this.notifyDataSetChanged();
											}
										});
									}else{
										Log.e(TAG,"loadBitmapNetOrLocal(" + imageurl + ") return null");
									}
								} catch (Exception e) {
									friend.setIsDownloading(false);
									Log.e("UserListAdapter", String.valueOf(e.getMessage()));
								}
							}
						};
						thread.start();
					}
				}
			}
		}
		return convertView;
	}
	class ViewHold {
		ImageView avatar;
		TextView name;
		TextView signature;
		CheckBox checkbox;
		TextView friend;
		ImageView addFriend;
		Button add2Friend;
		ImageView uninterestUser;
		boolean ignoredEnable = true;
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter. Worker
	 * threads report through it, so mUserList is changed only on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String response = data.getString("response");

			Log.e(TAG, "result:" + msg.arg1 + " " + response);

			switch (msg.what) {
			case MSG_IGNORED_USER:
				long userId = data.getLong("userId");
				Log.e(TAG, "userId : "+userId);
				// On success, the first matching user is removed and the list is passed to
				// GlobalUserInfo.setFriendsMayKnow. The break right after remove stops the
				// for-each loop before it walks the changed list.
				if ( msg.arg1==HttpToolkit.SERVER_SUCCESS) {
					for (MyFriends friend : mUserList) {
						if ( friend.getId() == userId ) {
							mUserList.remove(friend);
							break;
						}
					}
					GlobalUserInfo.setFriendsMayKnow(mUserList);
				}
				Log.e(TAG, "success");
				// The list redraws on failure too, but the user stays listed with ignoredEnable
				// false, so the ignore button stays disabled.
				UserListAdapter.this.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Shared by the ignore button and both add buttons. Each one reads the user id from the
	 * clicked view's tag.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final long userId = Integer.valueOf(v.getTag().toString());
			switch(v.getId()){
			case R.id.btn_uninterest:
				// The view and the friend's flag are disabled together, so the button stays off
				// across rebinds.
				v.setEnabled(false);
				for (MyFriends friend : mUserList) {
					if (friend.getId() == userId) {
						friend.setIgnoredEnable(false);
						break ;
					}
				}
				Thread thread = new Thread() {
					@Override
					public void run() {
						Message msg = new Message();
						try {
							String strURL = GlobalUserInfo.IGNORED_MAY_KNOW_URL;
							HttpToolkit http = null;
							http = new HttpToolkit(strURL);
							JSONObject jsonObj = new JSONObject();
							// Posts {"ids": userId}. The return code goes into arg1, and the user
							// id and response text go into the message data.
							jsonObj.put("ids", userId);
							int nRet = http.DoPost(jsonObj);
							msg.what = MSG_IGNORED_USER;
							msg.arg1 = nRet;
							String strResponse = http.GetResponse();
							Bundle data = new Bundle();
							data.putLong("userId", userId);
							data.putString("response", strResponse);
							msg.setData(data);
							mHandler.sendMessage(msg);
						} catch (Exception e) {
							// An exception skips the message, so the user is not removed; only a
							// redraw is posted.
							Log.e(TAG, String.valueOf(e.getMessage()));
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									UserListAdapter.this.notifyDataSetChanged();
								}
							});
						}
					}
				};
				thread.start();
				break;
			// Both add buttons open UserAddFriendActivity with the user's id and name. An id with
			// no match leaves the name empty.
			case R.id.btn_add_friend:
			case R.id.btn_add_to_friend:
				String userName = "";
				for (MyFriends friend : mUserList) {
					if (friend.getId() == userId) {
						userName = friend.getName();
					}
				}
				Intent intent = new Intent(mContext, UserAddFriendActivity.class);
				intent.putExtra("user_id", userId);
				intent.putExtra("user_name", userName);
				intent.setAction("action_add_friend");
				mContext.startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
}
