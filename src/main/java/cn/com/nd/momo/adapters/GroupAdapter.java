/*
 * Feeds the group list with one row per group, holding its own copy of the groups so later changes
 * to the caller's list do not affect it. SetDataArray refills that copy, and getView fills each
 * recycled or new row from it.
 */
package cn.com.nd.momo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import cn.com.nd.momo.R;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.model.GroupInfo;

/** The contacts tab's group list: one row per group (name, notice, member count), in the list's order. */
public class GroupAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	/**
	 * A separate copy owned by the adapter; the list passed to SetDataArray is never kept.
	 */
	private final Group<GroupInfo> mGroups = new Group<GroupInfo>();

	public GroupAdapter(Activity activity) {
		mInflater = LayoutInflater.from(activity);
	}

	/** Shows a copy of the groups; null shows none. */
	public void SetDataArray(Group<GroupInfo> groups) {
		// Cleared first, so a call replaces the rows rather than adding to them. The caller must
		// still call notifyDataSetChanged for the list to redraw.
		mGroups.clear();
		if (groups != null) {
			mGroups.addAll(groups);
		}
	}

	public int getCount() {
		return mGroups.size();
	}

	public GroupInfo getItem(int position) {
		return mGroups.get(position);
	}

	public long getItemId(int position) {
		// The group's own ID, so a clicked row's id can be used directly as the group ID.
		return mGroups.get(position).getGroupID();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against the parent for its layout params but not attached, as the ListView
			// attaches rows itself.
			convertView = mInflater.inflate(R.layout.group_list_row, parent, false);
		}
		GroupInfo group = getItem(position);
		((TextView) convertView.findViewById(R.id.txt_group_contacts_group_name)).setText(group.getGroupName());
		((TextView) convertView.findViewById(R.id.txt_group_contacts_group_notice)).setText(group.getNotice());
		((TextView) convertView.findViewById(R.id.txt_group_contacts_counts)).setText(String.valueOf(group.getMemberNum()));
		((TextView) convertView.findViewById(R.id.txt_group_contacts_group_id)).setText(String.valueOf(group.getGroupID()));
		return convertView;
	}
}
