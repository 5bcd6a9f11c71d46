/*
 * Shows one user's statuses in a list whose footer both reports the load state and, when tapped,
 * fetches the next older page. loadData runs the DynamicSdk request and the JSON parsing on a new
 * thread, then posts the result to mHandler, so mItems, mHasMore, mIsLoading and the footer are
 * only changed on the thread that built the view. Pages are keyed by "downtime": refreshData
 * passes Long.MAX_VALUE and replaces the list, while the footer passes the oldest shown createAt
 * and appends. mIsLoading allows one request at a time; a call made while one runs is dropped, not
 * queued.
 */
package cn.com.nd.momo.activity;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.dynamic.AbsSdk;
import cn.com.nd.momo.dynamic.DynamicItemInfo;
import cn.com.nd.momo.dynamic.DynamicSdk;
import cn.com.nd.momo.util.HttpToolkit;

/**
 * Page 2 of ContactFragmentActivity: the user's status feed, newest first. The footer loads the
 * next older page; refreshData() reloads from the newest. Robots have no feed.
 */
public class UserStatusesView extends LinearLayout {
	private static final String TAG = "UserStatusesView";
	private static final int PAGE_SIZE = 20;

	private final Context mContext;
	private final User mUser;
	private final boolean mIsRobot;
	/**
	 * Bound to the looper of the thread running the constructor, so the posted result runs there,
	 * not on the worker thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * The adapter is built over this same list, so any change here appears once
	 * notifyDataSetChanged is called.
	 */
	private final List<DynamicItemInfo> mItems = new ArrayList<DynamicItemInfo>();
	private final StatusAdapter mAdapter;
	private final TextView mFooter;
	private boolean mIsLoading = false;
	private boolean mHasMore = true;

	public UserStatusesView(Context context, AttributeSet attrs, User user, boolean isRobot) {
		super(context, attrs);
		mContext = context;
		mUser = user;
		mIsRobot = isRobot;
		mAdapter = new StatusAdapter();
		setOrientation(VERTICAL);
		ListView list = new ListView(context);
		mFooter = new TextView(context);
		mFooter.setPadding(10, 20, 10, 20);
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The createAt of the last, oldest item is the cursor for the next page; nothing
				// happens after a short page or before the first page has arrived.
				if (mHasMore && !mItems.isEmpty()) {
					loadData(mItems.get(mItems.size() - 1).createAt, false);
				}
			}
		});
		list.addFooterView(mFooter);
		list.setAdapter(mAdapter);
		addView(list, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// The first page is requested as soon as the view exists, so the list fills without the
		// caller asking.
		refreshData();
	}

	/** Reloads the newest page, replacing what is shown. */
	public void refreshData() {
		loadData(Long.MAX_VALUE, true);
	}

	private void loadData(final long downtime, final boolean replace) {
		// Robots and a missing user get the "no more" footer and no request; mIsLoading stays
		// false.
		if (mIsRobot || mUser == null) {
			mFooter.setText(R.string.dynamic_no_more_data);
			return;
		}
		// A refresh or footer tap during a running load is ignored, so two pages can never be
		// appended out of order.
		if (mIsLoading) {
			return;
		}
		mIsLoading = true;
		mFooter.setText(R.string.home_page_person_dynamic_loading);
		new Thread() {
			public void run() {
				AbsSdk.SdkResult result = new DynamicSdk().getDynamic("?user_id=" + mUser.getId(), PAGE_SIZE,
						"downtime", downtime);
				final List<DynamicItemInfo> page = new ArrayList<DynamicItemInfo>();
				// Only a success code with parseable JSON counts; a parse error sets ok to false,
				// so the footer then shows the error text followed by the success code itself.
				boolean ok = result.ret == HttpToolkit.SERVER_SUCCESS;
				if (ok) {
					try {
						JSONArray data = new JSONObject(result.response).optJSONArray("data");
						for (int i = 0; data != null && i < data.length(); i++) {
							page.add(new DynamicItemInfo(data.getJSONObject(i)));
						}
					} catch (Exception e) {
						Log.e(TAG, "loadData " + e.toString());
						ok = false;
					}
				}
				final boolean success = ok;
				final int ret = result.ret;
				mHandler.post(new Runnable() {
					public void run() {
						// Cleared before the failure check, so a failed load does not block the
						// next tap or refresh.
						mIsLoading = false;
						if (!success) {
							mFooter.setText(mContext.getString(R.string.dynamic_errorcode) + ret);
							return;
						}
						if (replace) {
							mItems.clear();
						}
						mItems.addAll(page);
						// A full page means there may be more: 20 items leaves the footer
						// tappable, 7 ends paging. An empty page on refresh clears the list.
						mHasMore = page.size() >= PAGE_SIZE;
						mFooter.setText(mHasMore ? R.string.dynamic_more : R.string.dynamic_no_more_data);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	/** The rows of mItems. */
	private class StatusAdapter extends ArrayAdapter<DynamicItemInfo> {
		StatusAdapter() {
			super(mContext, 0, mItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is refilled in place; only a new row is inflated.
			View row = convertView != null ? convertView : View.inflate(mContext, R.layout.dynamic_list_item, null);
			DynamicItemInfo item = mItems.get(position);
			((TextView) row.findViewById(R.id.dynamic_list_item_name)).setText(item.realname);
			((TextView) row.findViewById(R.id.dynamic_list_item_time)).setText(DynamicItemInfo.getTime(item.createAt));
			((TextView) row.findViewById(R.id.dynamic_list_item_content)).setText(Html.fromHtml(item.text));
			((TextView) row.findViewById(R.id.dynamic_list_item_likecount)).setText(Html.fromHtml(item.likeList));
			return row;
		}
	}
}
