package cn.com.nd.momo.activity;

import org.json.JSONObject;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.TextView;
import cn.com.nd.momo.R;
import cn.com.nd.momo.api.parsers.json.GroupInfoParser;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.model.GroupInfo;

/**
 * A group's page, opened from the contacts tab's group list with extra "PARAM" (the group as
 * GroupInfoParser JSON): its name, notice and member count. Without a readable group it closes.
 */
public class Group_Fragment_Activity extends Activity {
	private static final String TAG = "Group_Fragment_Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_details);

		GroupInfo group;
		try {
			group = new GroupInfoParser().parse(new JSONObject(getIntent().getStringExtra("PARAM")));
		} catch (Exception e) {
			Log.e(TAG, "no group: " + e);
			finish();
			return;
		}
		((TextView) findViewById(R.id.txt_group_contacts_group_name)).setText(group.getGroupName());
		TextView notice = (TextView) findViewById(R.id.txt_group_contacts_group_notice);
		notice.setText(group.getNotice());
		notice.setMovementMethod(new ScrollingMovementMethod());
		((TextView) findViewById(R.id.txt_group_contacts_member_counts)).setText(String.valueOf(group.getMemberNum()));
	}
}
