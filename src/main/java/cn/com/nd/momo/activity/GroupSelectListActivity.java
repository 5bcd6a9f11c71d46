/*
 * Lets the user pick one group or activity from DynamicMgr and returns the choice to the caller.
 * onCreate starts a worker thread. If DynamicMgr has not loaded yet, that thread shows a wait
 * dialog, refreshes DynamicMgr and hides the dialog. It then posts initData to the main thread to
 * fill the adapter. A tap stores the chosen item in the static DynamicPoster.mLastGroupinfo and
 * finishes with RESULT_OK, so the caller reads the choice from that field rather than from result
 * data.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.AbsAdapter;
import cn.com.nd.momo.dynamic.DynamicMgr;
import cn.com.nd.momo.dynamic.DynamicPoster;
import cn.com.nd.momo.util.Utils;

import java.util.Vector;

public class GroupSelectListActivity extends Activity {
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted from the
	 * worker run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private ListView mListView;
	private GroupAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Reuses the search layout: its bottom bar is hidden, its title bar is shown, and onResume
		// hides the search box.
		setContentView(R.layout.dynamic_search);
		findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
		mListView = (ListView) findViewById(R.id.gridview);
		mAdapter = new GroupAdapter(this);
		mListView.setAdapter(mAdapter);
		new Thread() {
			@Override
			public void run() {
				if (!DynamicMgr.getInstance().isLoaded()) {
					alterMsg("读取中请稍后", true);
					// Runs on the worker thread, so the load blocks only that thread and not the
					// UI.
					DynamicMgr.getInstance().refresh();
					alterMsg("", false);
				}
				// Queued after the hide-dialog post, so the dialog closes before the list fills;
				// this post also happens when the data was already loaded.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						initData();
					}
				});
			}
		}.start();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DynamicPoster.mLastGroupinfo = (DynamicMgr.GroupInfo) mAdapter
						.getItem(position);
				setResult(RESULT_OK);
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		EditText edit = (EditText) findViewById(R.id.search);
		// Hidden on every resume, and the keyboard is dismissed, because this screen only lists
		// items.
		edit.setVisibility(View.GONE);
		Utils.hideKeyboard(GroupSelectListActivity.this, edit);
	}

	/**
	 * Called from the worker thread; posting keeps the dialog calls on the UI thread.
	 */
	private void alterMsg(final String msg, final boolean visibile) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (visibile)
					Utils.showWaitDialog(msg, GroupSelectListActivity.this);
				else
					Utils.hideWaitDialog();
			};
		});
	}

	private void initData() {
		// Copies DynamicMgr's list into a new Vector before adding it to the adapter.
		mAdapter.addItems(new Vector(DynamicMgr.getInstance()
				.getGroupAndActivity()));
		mAdapter.notifyDataSetChanged();
	}

	private class GroupAdapter extends AbsAdapter {

		public GroupAdapter(Activity paramContext) {
			super(paramContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder kept in their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dynamic_group_list_row,
						null);
				holder = new ViewHolder();

				holder.groupFlag = (ImageView) convertView
						.findViewById(R.id.img_group_flag);
				holder.groupName = (TextView) convertView
						.findViewById(R.id.txt_group_contacts_group_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DynamicMgr.GroupInfo gc = (DynamicMgr.GroupInfo) getItem(position);
			// Any type other than 3, 4, 7 or 15 leaves resid at 0 when it is passed to
			// setImageResource.
			int resid = 0;
			// icon chosen by group type
			switch (gc.type) {
			case 3:
				resid = R.drawable.choose_group_ic_all;
				break;
			case 4:
				resid = R.drawable.choose_group_ic_recent;
				break;
			case 7:
				resid = R.drawable.choose_group_ic_group;
				break;
			case 15:
				resid = R.drawable.choose_group_ic_activity;
				break;
			}
			holder.groupFlag.setImageResource(resid);
			holder.groupName.setText(gc.gname);

			return convertView;
		}

		class ViewHolder {
			ImageView groupFlag;
			TextView groupName;
		}
	}

}
