package cn.com.nd.momo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.nd.momo.api.util.Log;

/**
 * MQService handles app state (action_app_status), read notices (action_message_read) and logout
 * (action_message_destroy) only in onStart, while the screens send them as broadcasts: this
 * receiver (manifest) hands each one to MQService as a start with the same action and extras.
 * The sent status of an SMS ("momo.sms.action.send") also carries the radio's result as "result_code".
 */
public class MQServiceForwarder extends BroadcastReceiver {
	private static final String TAG = "MQServiceForwarder";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "forwarding " + intent.getAction());
		context.startService(new Intent(intent).setClass(context, MQService.class).putExtra("result_code", getResultCode()));
	}
}
