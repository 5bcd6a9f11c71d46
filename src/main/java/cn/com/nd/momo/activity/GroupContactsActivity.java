/*
 * Lists the user's activities followed by its private-type groups in a list inflated into this
 * layout, and opens a member screen for a tapped row. Construction builds two lists from
 * GroupManager: every item, and only the items whose isHide() is false. mShowHide picks which list
 * the adapter holds, and changeShow() flips that choice. refresh() re-queries and rebuilds both
 * lists in place, then passes the chosen one to the adapter. The adapter keeps its own copy, so
 * each change must go through setGcList followed by notifyDataSetChanged.
 */
package cn.com.nd.momo.activity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.manager.GroupManager;
import cn.com.nd.momo.model.GroupInfo;

import java.util.ArrayList;

public class GroupContactsActivity extends LinearLayout {
	private static String TAG = "GroupContactsActivity";
	private ArrayList<GroupInfo> mItemAllList = new ArrayList<GroupInfo>();
	private ArrayList<GroupInfo> mItemShowList = new ArrayList<GroupInfo>();
	/**
	 * When true the adapter gets every item, hidden ones included; when false it gets only
	 * non-hidden ones. It starts true, so hidden items appear until changeShow() is first called.
	 */
	private boolean mShowHide = true;
	private Context mContext;

	private ListView groupContactsLV;

	public GroupContactsActivity(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.group_member_list, this);
		groupContactsLV = (ListView) view
				.findViewById(R.id.group_contacts_list_all);
		// A cache colour hint of 0 (transparent) stops the list from painting a solid background
		// behind rows while it scrolls.
		groupContactsLV.setCacheColorHint(0);
		// Runs last because it needs groupContactsLV already looked up in the inflated layout.
		initGroup();
	}

	private void initGroup() {
		ArrayList<GroupInfo> groupList = GroupManager.queryAllActivity();

		ArrayList<GroupInfo> gcList1 = GroupManager
				.queryAllGroupsByType(GroupInfo.PRIVATE_TYPE);
		// Activities come first and private groups after, and list positions follow this order.
		groupList.addAll(gcList1);
		// mItemAllList now refers to the list GroupManager returned; refresh() later clears and
		// refills this same object.
		mItemAllList = groupList;
		mItemShowList.clear();
		for (GroupInfo gc : mItemAllList) {
			if (gc.isHide() == false) {
				mItemShowList.add(gc);
			}
		}
		if (mShowHide) {
			adapter = new GroupListAdapter(mContext, mItemAllList);
		} else {
			adapter = new GroupListAdapter(mContext, mItemShowList);
		}

		groupContactsLV.setAdapter(adapter);
		groupContactsLV.setOnItemClickListener(mOnItemClickListener);

		groupContactsLV.setOnScrollListener(mOnScrollListener);
	}

	public void refresh() {
		// Does nothing until initGroup has created the adapter.
		if (adapter != null) {
			ArrayList<GroupInfo> activityList = GroupManager.queryAllActivity();

			ArrayList<GroupInfo> gcList1 = GroupManager
					.queryAllGroupsByType(GroupInfo.PRIVATE_TYPE);
			activityList.addAll(gcList1);
			// Both lists are cleared and refilled in place rather than replaced, so the references
			// this view holds stay the same.
			mItemAllList.clear();
			mItemShowList.clear();
			mItemAllList.addAll(activityList);
			for (GroupInfo gc : mItemAllList) {
				if (gc.isHide() == false) {
					mItemShowList.add(gc);
				}
			}
			if (mShowHide) {
				// setGcList copies the items, so clearing these lists on a later refresh does not
				// empty the adapter.
				adapter.setGcList(mItemAllList);
			} else {
				adapter.setGcList(mItemShowList);
			}
			adapter.notifyDataSetChanged();
		}
	}

	public void changeShow() {
		// Only switches which list the adapter shows; nothing is re-queried, so the data is as
		// fresh as the last initGroup or refresh.
		mShowHide = !mShowHide;
		if (adapter != null) {
			if (mShowHide) {
				adapter.setGcList(mItemAllList);
			} else {
				adapter.setGcList(mItemShowList);
			}
			adapter.notifyDataSetChanged();
		}
	}

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Each change of scroll state rebinds the visible rows.
			adapter.notifyDataSetChanged();
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	};

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			TextView groupIdTV = (TextView) view
					.findViewById(R.id.txt_group_contacts_group_id);
			TextView groupNameTV = (TextView) view
					.findViewById(R.id.txt_group_contacts_group_name);
			TextView groupNoticeTV = (TextView) view
					.findViewById(R.id.txt_group_contacts_group_notice);

			Intent intent = new Intent(mContext,
					GroupContactsListActivity.class);
			// The id is read back from the row's id TextView, which getView filled with
			// String.valueOf(getGroupID()); a row for group 42 sends the int 42.
			intent.putExtra("groupId", Integer.parseInt(groupIdTV.getText()
					.toString()));
			intent.putExtra("groupName", groupNameTV.getText().toString());
			intent.putExtra("groupNotice", groupNoticeTV.getText().toString());
			// position indexes the adapter's own copy, so it matches whichever list, all or shown,
			// was last set.
			GroupInfo gc = adapter.getItem(position);

			ArrayList<Long> manageIds = gc.getManagerId();

			boolean isManager = false;
			// The current user counts as a manager when their UID, boxed as a Long, equals one of
			// the group's manager ids.
			if (manageIds.contains(Long.valueOf(GlobalUserInfo.getUID()))) {
				isManager = true;
			}
			intent.putExtra("isManager", isManager);
			intent.putExtra("isGroup", gc.isGroup());
			mContext.startActivity(intent);
		}
	};

	GroupListAdapter adapter;

	public class GroupListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private ArrayList<GroupInfo> gcList = new ArrayList<GroupInfo>();

		public GroupListAdapter(Context context, ArrayList<GroupInfo> list) {
			gcList.clear();
			gcList.addAll(list);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return gcList.size();
		}

		public GroupInfo getItem(int position) {
			return gcList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public ArrayList<GroupInfo> getGcList() {
			return gcList;
		}

		public void setGcList(ArrayList<GroupInfo> gcList) {
			// Copies the given items instead of keeping the caller's reference, so later changes
			// to the caller's list stay invisible here until the next call.
			this.gcList.clear();
			this.gcList.addAll(gcList);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Creating a new row if not exists
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored as their tag, which skips the findViewById
			// lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.group_list_row, null);
				holder = new ViewHolder();

				holder.groupCounts = (TextView) convertView
						.findViewById(R.id.txt_group_contacts_counts);
				holder.groupId = (TextView) convertView
						.findViewById(R.id.txt_group_contacts_group_id);
				holder.groupNotice = (TextView) convertView
						.findViewById(R.id.txt_group_contacts_group_notice);
				holder.groupName = (TextView) convertView
						.findViewById(R.id.txt_group_contacts_group_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GroupInfo gc = getItem(position);

			// The count field is hidden for every row in this list.
			holder.groupCounts.setVisibility(View.GONE);
			holder.groupId.setText(String.valueOf(gc.getGroupID()));
			holder.groupName.setText(gc.getGroupName());
			holder.groupNotice.setText(gc.getNotice());

			holder.flagImage = (ImageView) convertView
					.findViewById(R.id.img_group_flag);

			// Only items whose isGroup() is false show the flag image; groups hide it.
			if (gc.isGroup() == false) {
				holder.flagImage.setVisibility(View.VISIBLE);
			} else {
				holder.flagImage.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			TextView groupCounts;
			TextView groupId;
			TextView groupNotice;
			TextView groupName;
			ImageView flagImage;
		}
	}

}
