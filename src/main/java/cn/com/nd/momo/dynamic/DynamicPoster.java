package cn.com.nd.momo.dynamic;

import android.content.Context;
import android.content.Intent;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.HttpToolkit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a reply to a status in the background, or a new status. The post is kept as a draft
 * (DraftMgr) until the server has it; the outcome of a reply is broadcast as NotifyProgress.ACTION_COMMENT_SUCCEED or
 * ACTION_COMMENT_FAIL with "commentID" (the draft id) and "commentContent".
 */
public class DynamicPoster {
	private static final String TAG = "DynamicPoster";
	private static final String COMMENT_ID = "commentID";
	private static final String COMMENT_CONTENT = "commentContent";
	/** The target last chosen in the group picker. */
	public static DynamicMgr.GroupInfo mLastGroupinfo;

	private final Context mContext;
	public final DynamicPostInfo mDynamicPostInfo;

	/** What one post is made of; the draft id is the time the draft was made. */
	public static class DynamicPostInfo {
		private final long mDraftId;
		private String mFeedId;
		private String mReplyCommentId;
		private String mText = "";

		DynamicPostInfo(long draftId) {
			mDraftId = draftId;
		}

		/** A reply to the status feedId, answering the comment replyCommentId (null: the status). */
		public void setParamReply(String feedId, String replyCommentId) {
			mFeedId = feedId;
			mReplyCommentId = replyCommentId;
		}

		public long getDraftID() {
			return mDraftId;
		}

		public String getText() {
			return mText;
		}

		/** A status of its own rather than a reply. */
		public boolean isStatus() {
			return mFeedId == null;
		}
	}

	public DynamicPoster(Context context, long draftTime) {
		mContext = context.getApplicationContext();
		mDynamicPostInfo = new DynamicPostInfo(draftTime);
	}

	/** Sends text as the reply set with setParamReply, on a thread of its own. */
	public void postReply(String text) {
		final DynamicPostInfo info = mDynamicPostInfo;
		info.mText = text;
		DraftMgr.instance().save(info);
		broadcast(NotifyProgress.ACTION_PROCESS, info);
		new Thread() {
			public void run() {
				int ret = -1;
				try {
					JSONObject body = new JSONObject();
					body.put("statuses_id", info.mFeedId);
					body.put("text", info.mText);
					body.putOpt("reply_id", info.mReplyCommentId);
					ret = new HttpToolkit(GlobalUserInfo.COMMENT_CREATE_URL + "?sid=" + GlobalUserInfo.getSessionID())
							.DoPost(body);
				} catch (JSONException e) {
					Log.e(TAG, "postReply " + e.toString());
				}
				Log.i(TAG, "postReply " + info.mDraftId + " -> " + ret);
				if (ret == HttpToolkit.SERVER_SUCCESS) {
					DraftMgr.instance().delete(info.mDraftId);
					broadcast(NotifyProgress.ACTION_COMMENT_SUCCEED, info);
				} else {
					broadcast(NotifyProgress.ACTION_COMMENT_FAIL, info);
				}
			}
		}.start();
	}

	/** Sends text as a new status (blocking); it stays a draft until the server has it. */
	public boolean sendStatus(String text) {
		mDynamicPostInfo.mText = text;
		DraftMgr.instance().save(mDynamicPostInfo);
		int ret = -1;
		try {
			ret = new HttpToolkit(GlobalUserInfo.RECORD_URL).DoPost(new JSONObject().put("text", text));
		} catch (JSONException e) {
			Log.e(TAG, "sendStatus " + e.toString());
		}
		Log.i(TAG, "sendStatus " + mDynamicPostInfo.mDraftId + " -> " + ret);
		if (ret == HttpToolkit.SERVER_SUCCESS) {
			DraftMgr.instance().delete(mDynamicPostInfo.mDraftId);
		}
		return ret == HttpToolkit.SERVER_SUCCESS;
	}

	private void broadcast(String action, DynamicPostInfo info) {
		Intent intent = new Intent(action);
		intent.putExtra(COMMENT_ID, info.mDraftId);
		intent.putExtra(COMMENT_CONTENT, info.mText);
		mContext.sendBroadcast(intent);
	}
}
