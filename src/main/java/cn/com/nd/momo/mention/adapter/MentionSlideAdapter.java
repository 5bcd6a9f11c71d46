package cn.com.nd.momo.mention.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.im.buss.TalkHistoryAdapter;
import cn.com.nd.momo.mention.manager.MentionSlideManager;
import cn.com.nd.momo.mention.model.AggregateMentionInfo;
import cn.com.nd.momo.mention.model.MentionInfo;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.view.CustomImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The mentions grouped by status (MentionSlideActivity's list view): the status's writer, text and
 * last mention time, and how many of its mentions are unread.
 */
public class MentionSlideAdapter extends BaseAdapter {
	private final ArrayList<AggregateMentionInfo> mItems = new ArrayList<AggregateMentionInfo>();
	/** Unread mentions per status id. */
	private final HashMap<String, Integer> mUnread = new HashMap<String, Integer>();
	private final Context mContext;
	private final LayoutInflater mInflater;

	public MentionSlideAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/** Replaces the items. */
	public void addAll(ArrayList<AggregateMentionInfo> items) {
		mItems.clear();
		addItems(items);
	}

	/** Appends a further page; the unread counts are read again from the store. */
	public void addItems(ArrayList<AggregateMentionInfo> items) {
		if (items != null) {
			mItems.addAll(items);
		}
		mUnread.clear();
		for (MentionInfo info : MentionSlideManager.getInstance(mContext).getAllUnreadMention()) {
			Integer n = mUnread.get(info.getFeedId());
			mUnread.put(info.getFeedId(), n == null ? 1 : n + 1);
		}
	}

	/** The last mention time of the last item, where the next page starts (Long.MAX_VALUE: the first). */
	public long getLastTimeline() {
		return mItems.isEmpty() ? Long.MAX_VALUE : mItems.get(mItems.size() - 1).getDateline();
	}

	/** All mentions of the status are read. */
	public void setMentionRead(String feedId) {
		mUnread.remove(feedId);
	}

	/** One mention of the status less is unread; false when none was. */
	public boolean minusUnreadCount(String feedId) {
		Integer n = mUnread.get(feedId);
		if (n == null) {
			return false;
		}
		if (n > 1) {
			mUnread.put(feedId, n - 1);
		} else {
			mUnread.remove(feedId);
		}
		return true;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mention_agg_list_item, null);
		}
		AggregateMentionInfo info = mItems.get(position);
		CustomImageView avatar = (CustomImageView) convertView.findViewById(R.id.mention_item_avatar);
		avatar.setImageResource(R.drawable.ic_contact_picture);
		avatar.setCustomImage(info.getFeedUid(), info.getFeedUrl());
		((TextView) convertView.findViewById(R.id.name)).setText(info.getRealName());
		((TextView) convertView.findViewById(R.id.timeline)).setText(Utils.formateDateToEasyReadForSecUse(info.getDateline()));
		((TextView) convertView.findViewById(R.id.mention_content)).setText(TalkHistoryAdapter.addSmileySpans(mContext, Html.fromHtml(info.getContent())));
		Integer n = mUnread.get(info.getFeedId());
		((TextView) convertView.findViewById(R.id.unread_count)).setText(n == null ? "" : String.valueOf(n));
		return convertView;
	}
}
