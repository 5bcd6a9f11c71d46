/*
 * Shows details for one item named by the Intent extras groupId and isGroup. When isGroup is
 * false, the web view is made visible and the info panel is hidden. Otherwise the group is looked
 * up by id, and its name, notice, creator, creation date, member count, contact count and manager
 * name fill the info panel. If the lookup returns null, the panel keeps its layout defaults.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.manager.GroupManager;
import cn.com.nd.momo.model.GroupInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GroupDetailsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_details);

		WebView webView = (WebView) findViewById(R.id.webview_activity_info);

		View infoView = findViewById(R.id.layout_group_details_info);
		Bundle b = getIntent().getExtras();
		// Read as a long; if the key is absent, the result is 0.
		long groupId = b.getLong("groupId");

		boolean isGroup = getIntent().getExtras().getBoolean("isGroup");
		if (!isGroup) {
			webView.setVisibility(View.VISIBLE);
			infoView.setVisibility(View.GONE);
		} else {
			GroupInfo gc = GroupManager.queryGroupByGroupId(groupId);

			if (gc != null) {
				TextView groupNameTV = (TextView) findViewById(R.id.txt_group_contacts_group_name);
				groupNameTV.setText(gc.getGroupName());
				TextView noticeTV = (TextView) findViewById(R.id.txt_group_contacts_group_notice);
				noticeTV.setText(gc.getNotice());
				// Lets a long notice scroll inside its own TextView.
				noticeTV.setMovementMethod(new ScrollingMovementMethod());

				TextView groupCreatorTV = (TextView) findViewById(R.id.txt_group_contacts_group_creator);
				groupCreatorTV.setText(gc.getCreatorName());
				groupCreatorTV = (TextView) findViewById(R.id.txt_group_contacts_group_creator);
				groupCreatorTV.setText(gc.getCreatorName());

				TextView createDateTV = (TextView) findViewById(R.id.txt_group_contacts_group_create_date);
				// Formats in the device's default locale and time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				String result = sdf
						.format(new Date(gc.getCreateTime() * 1000L));
				createDateTV.setText(result);

				TextView memberCountsTV = (TextView) findViewById(R.id.txt_group_contacts_member_counts);
				memberCountsTV.setText(String.valueOf(gc.getMemberNum()));

				TextView groupTotalCountTV = (TextView) findViewById(R.id.txt_group_contacts_group_total_count);
				groupTotalCountTV.setText(String.valueOf(gc.getContactNum()));

				TextView groupManagerTV = (TextView) findViewById(R.id.txt_group_contacts_group_manager);
				groupManagerTV.setText(String.valueOf(gc.getManagerName()));
			}
		}
	}
}
