/*
 * Fills one row per SyncHistory with its start and end time, a success or failure status, and the
 * add, modify, delete and failed counts for the server and client directions.
 */
package cn.com.nd.momo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.model.SyncHistory;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncReportAdapter extends ArrayAdapter<SyncHistory>{
    private Context mContext;
	public SyncReportAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mContext = context;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if ( v == null ){
			LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.sync_report_row, null);
		}
		TextView txtStartTime = (TextView)v.findViewById( R.id.txt_sync_report_start_time );
		TextView txtEndTime = (TextView)v.findViewById( R.id.txt_sync_report_end_time );
		TextView txtSyncStatus = (TextView)v.findViewById( R.id.txt_sync_report_status );
		ImageView imgSyncStatusIcon = (ImageView)v.findViewById( R.id.img_sync_report_status_icon );
		TextView txtServer = (TextView)v.findViewById( R.id.txt_sync_report_server_mod );
		TextView txtClient = (TextView)v.findViewById( R.id.txt_sync_report_client_mod );
		
		SyncHistory item = getItem( position );
		// Times are formatted in the device's default time zone. mStartTime and mEndTime are read
		// as milliseconds since the epoch, which is what Date(long) expects.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		
		Date startDate = new Date(item.mStartTime);
		String strTime = mContext.getString(R.string.msg_option_sync_start)+formatter.format(startDate);
		txtStartTime.setText(strTime);
		
		Date endDate = new Date(item.mEndTime);
		strTime = mContext.getString(R.string.msg_option_sync_end)+formatter.format(endDate);
		txtEndTime.setText(strTime);
		
		// Visibility and icon are reset to the failure state before the switch, because a recycled
		// row may still show another entry's success state.
		txtSyncStatus.setVisibility(View.VISIBLE);
		imgSyncStatusIcon.setImageResource(R.drawable.icon_failed_complete);
		String strStatus="";
		// Only status 0 counts as success: its status text is hidden and the complete icon is
		// shown. Any other value shows the failure text with the failed icon.
		switch ( item.mSyncStatus ){
		case 0:
			strStatus = mContext.getString(R.string.msg_sync_end);
			txtSyncStatus.setVisibility(View.GONE);
			imgSyncStatusIcon.setImageResource(R.drawable.icon_complete);
			break;
		default:
			strStatus = mContext.getString(R.string.msg_sync_err_complete_failure);
		}
		txtSyncStatus.setText(strStatus);
		
		// The server line uses the S2C counts and the client line below uses the C2S counts. Each
		// value comes straight after its label, for example add label + 3 + space + modify label +
		// 1.
		strStatus = mContext.getString(R.string.msg_option_sync_server)
					+mContext.getString(R.string.msg_option_sync_add)+item.mS2CAdd
					+" "+mContext.getString(R.string.msg_option_sync_mod)+item.mS2CMod
					+" "+mContext.getString(R.string.msg_option_sync_del)+item.mS2CDel
					+" "+mContext.getString(R.string.msg_option_sync_failed)+item.mS2CFailed;
		txtServer.setText(strStatus);
		
		strStatus = mContext.getString(R.string.msg_option_sync_client)
					+mContext.getString(R.string.msg_option_sync_add)+item.mC2SAdd
					+" "+mContext.getString(R.string.msg_option_sync_mod)+item.mC2SMod
					+" "+mContext.getString(R.string.msg_option_sync_del)+item.mC2SDel
					+" "+mContext.getString(R.string.msg_option_sync_failed)+item.mC2SFailed;
		txtClient.setText(strStatus);
		return v;
	}
	@Override
	public long getItemId(int position){
		return position;
	}

}
