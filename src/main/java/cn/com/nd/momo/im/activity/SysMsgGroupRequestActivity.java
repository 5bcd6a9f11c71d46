/*
 * Shows one request to join a group, loaded from RabbitDB by the "msg_id" extra: sender, time,
 * text and the mutual-friends-in-group line. The warning, introduction and friend-info sections
 * are hidden. The two buttons post {"id": msgId} to the group-admin agree or ignore endpoint. The
 * callback sends 200 to positiveRespon or negativeRespon and other codes to exceptionRespon. Each
 * of these stores state 1, 3 or 4 with the current time in RabbitDB and returns the code with the
 * list position through setResult.
 */
package cn.com.nd.momo.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.im.buss.SysMessageInfo;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.util.HttpToolkitEx;
import cn.com.nd.momo.util.Utils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgGroupRequestActivity extends SysMsgDetailBaseActivity implements View.OnClickListener {
	private static final String TAG = "SysMsgGroupRequestActivity";
	
	/**
	 * Both values come from intent extras and default to -1. The id keys the database and every
	 * request; the position is only echoed back in the result.
	 */
	private long mMsgId;
	private int  mPosition;
	
	ViewHold mViewHold;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init() {
		mMsgId = getIntent().getLongExtra("msg_id", -1);
		mPosition = getIntent().getIntExtra("position", -1);
		RabbitDB db = RabbitDB.initInstance(this);
		SysMessageInfo sysInfo = db.getSysMsg(mMsgId);
		
		mViewHold = createHold();
		
		mViewHold.imgAvatar.setCustomImage(sysInfo.getSrcUid(), sysInfo.getSrcAvatar());
		mViewHold.txtName.setText(sysInfo.getSrcName());
		mViewHold.txtTime.setText(Utils.formateDateToEasyReadForSecUse(sysInfo.getCreateTime()));
		// A join request has no warning, introduction or friend details, so those three sections
		// are hidden before any content is filled.
		mViewHold.txtWarn.setVisibility(View.GONE);
		mViewHold.groupIntroduction.setVisibility(View.GONE);
		mViewHold.friendInfo.setVisibility(View.GONE);
		
		// If getText or getOptEx throws JSONException, the content and mutual-friend lines keep
		// their layout text. The buttons are still wired below.
		try {
			mViewHold.txtContent.setText(sysInfo.getText(this));
			SysMessageInfo.GroupApply groupApply = (SysMessageInfo.GroupApply)sysInfo.getOptEx();
			// For a mutualCount of 2 this becomes "已有2个共同好友在群里" followed by the
			// getMutualFriendDescribed text.
			String mutualFriendDescribed = "已有" + groupApply.mutualCount + "个共同好友在群里";
			mutualFriendDescribed = mutualFriendDescribed + getMutualFriendDescribed(groupApply.mutualFriend);
			
			mViewHold.txtMutualFriend.setText(mutualFriendDescribed);
		} catch (JSONException e) {
			Log.e(TAG, "error:" + e.getMessage());
		}
		
		// The buttons are drawn from the state already stored for this message.
		setHandleBtnState(sysInfo.getState());
		
		mViewHold.btnPosition.setOnClickListener(this);
		mViewHold.btnNegative.setOnClickListener(this);
		mViewHold.txtGroupIntroduction.setVisibility(View.GONE);
	}
	
	private void agree() {
		final String strUrl = GlobalUserInfo.AGREE_GROUP_ADMIN;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("id", mMsgId);
		} catch (JSONException e1) {
			Log.e(TAG, "error:" + e1.getMessage());
		}
		HttpToolkitEx.HttpResponse resp = new HttpToolkitEx.HttpResponse() {

			@Override
			public void onResponse(int retCode, String retContent) {
				if (200 == retCode) {
					positiveRespon();
				} else {
					exceptionRespon(retCode, retContent);
				}
			}
			
		};
		
		// The Handler is created on the clicking UI thread and is passed with the callback to the
		// post call.
		HttpToolkitEx.post(new Handler(), strUrl, jsonObj, resp);
	}
	
	private void cancel () {
		final String strUrl = GlobalUserInfo.IGNORE_GROUP_ADMIN;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("id", mMsgId);
		} catch (JSONException e1) {
			Log.e(TAG, "error:" + e1.getMessage());
		}
		HttpToolkitEx.HttpResponse resp = new HttpToolkitEx.HttpResponse() {

			@Override
			public void onResponse(int retCode, String retContent) {
				if (200 == retCode) {
					negativeRespon();
				} else {
					exceptionRespon(retCode, retContent);
				}
			}
			
		};
		
		HttpToolkitEx.post(new Handler(), strUrl, jsonObj, resp);
	}
	
	@Override
	void positiveRespon() {
		setBtnPositvieState();
		// The new state and time are written to the database before the result is set.
		RabbitDB.instance().setSystemMessageState(mMsgId, 
				1, 
				Calendar.getInstance().getTimeInMillis());
		
		Intent retIntent = getRetIntent(mPosition, 1);
		setResult(RESULT_OK, retIntent);
	}
	
	@Override
	void negativeRespon() {
		setBtnNegativeState();
		RabbitDB.instance().setSystemMessageState(mMsgId, 
				3, 
				Calendar.getInstance().getTimeInMillis());
		
		Intent retIntent = getRetIntent(mPosition, 3);
		setResult(RESULT_OK, retIntent);
	}
	
	@Override
	void exceptionRespon(int retCode, String retContent) {
		super.exceptionRespon(retCode, retContent);
		// On a non-200 reply the base handling runs first, then state 4 is stored and returned
		// with RESULT_OK.
		RabbitDB.instance().setSystemMessageState(mMsgId, 
				4, 
				Calendar.getInstance().getTimeInMillis());
		
		Intent retIntent = getRetIntent(mPosition, 4);
		setResult(RESULT_OK, retIntent);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Any other view id falls through to default and is ignored.
		case R.id.position:
			agree();
			break;
		case R.id.negative:
			cancel();
			break;
		default:
			break;
		}
	}
}
