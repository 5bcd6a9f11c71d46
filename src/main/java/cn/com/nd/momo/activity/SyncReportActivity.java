/*
 * Shows the stored sync history as a list. onCreate parses each stored string into a SyncHistory,
 * adds entries to the adapter in the order the manager returns them, and sets the adapter. The
 * cancel button only closes the screen.
 */
package cn.com.nd.momo.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cn.com.nd.momo.R;
import cn.com.nd.momo.adapters.SyncReportAdapter;
import cn.com.nd.momo.model.SyncHistory;
import cn.com.nd.momo.sync.manager.SyncHistoryManager;

import java.util.List;

public class SyncReportActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sync_report_activity);
		
		SyncReportAdapter adapter = new SyncReportAdapter(this,
				R.layout.sync_report_row);
		List<String> lstHis = SyncHistoryManager.getInstance().getAllSyncHistory();
		for(String strSyncR : lstHis)
		{
			SyncHistory report = SyncHistory.fromString(strSyncR);
			// Strings that fromString cannot turn into a report are skipped rather than shown.
			if(report != null){
				adapter.add(report);
			}
		}
		
		setListAdapter(adapter);

		Button btnCancel = (Button)findViewById(R.id.btn_sync_report_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
}
