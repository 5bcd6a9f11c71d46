package cn.com.nd.momo.mention.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.mention.adapter.MentionDetailListAdapter;
import cn.com.nd.momo.mention.manager.MentionSlideManager;
import cn.com.nd.momo.mention.model.MentionInfo;

/**
 * The mentions of one status ("feed_id"), under its text ("feed_content"). Opening it reads them:
 * the result gives "feed_id" and "read_count", how many were unread.
 */
public class MentionDetailListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mention_detail_list);
		String feedId = getIntent().getStringExtra("feed_id");
		MentionSlideManager mng = MentionSlideManager.getInstance(this);

		// the status's text is the list's header, so rows are one above the adapter's items
		ListView list = (ListView) findViewById(R.id.mention_list);
		TextView content = new TextView(this);
		content.setText(getIntent().getStringExtra("feed_content"));
		list.addHeaderView(content);
		MentionDetailListAdapter adapter = new MentionDetailListAdapter(this);
		int readCount = 0;
		for (MentionInfo info : mng.getMentionList(0)) {
			if (info.getFeedId().equals(feedId)) {
				adapter.addItem(info);
				if (!info.isRead()) {
					readCount++;
					mng.setReadState(info.getId(), feedId);
				}
			}
		}
		list.setAdapter(adapter);
		setResult(RESULT_OK, new Intent().putExtra("feed_id", feedId).putExtra("read_count", readCount));
	}
}
