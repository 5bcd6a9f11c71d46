/*
 * Builds and posts the app's status-bar notification under one fixed id, so each new notification
 * replaces the last and clearNotify removes it. showNotifyOnBarIM targets MainActivity with the
 * income action, and showSmsNotify targets MOMOSmsActivity with the chat JSON and message id. Both
 * funnel into showNotifyOnBar, which keeps static state: the NotificationManager and the time of
 * the last alerting notification, used to throttle sound and vibration.
 */
package cn.com.nd.momo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.RemoteViews;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.MainActivity;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.activity.MOMOSmsActivity;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.types.ChatLocal;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMng {
    
    private static final String TAG = "NotificationMng";
    /**
     * Shares its value with MQService.NOTIFY_ID, so either class can cancel the notification the
     * other posted.
     */
    private static final int NOTIFY_ID = 101117;

    public static void clearNotify(Context ctx)
    {
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFY_ID);
    }
    
    public static void showNotifyOnBarIM(Context ctx, String convName, String content, String oid){
        Intent intent = new Intent();
        intent.setClass(ctx, MainActivity.class);
        String action = ctx.getString(R.string.action_message_income);
        intent.setAction(action);
        showNotifyOnBar(ctx, convName+"有新消息："+content, intent);
        
    }

    public static void showSmsNotify(Context ctx, Uri uri, String jChat, String msgId, boolean isLogin){
        Intent intent = new Intent();
        intent.setClass(ctx, MOMOSmsActivity.class);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("cn.com.nd.momo.sms.data", jChat);
        // msgId must be a decimal long or Long.parseLong throws; MQService passes String.valueOf
        // of a long.
        intent.putExtra("cn.com.nd.momo.sms.msmids", Long.parseLong(msgId));
        intent.putExtra("cn.com.nd.momo.sms.islogin",isLogin);
        
        // Nothing is posted when jChat is null or fails to parse, although the intent has already
        // been built.
        if(jChat==null)
        {
        	Log.e(TAG, "jChats NULL Point");
        }
        else
        {
        	ChatLocal chat = parse(jChat);
        	if(chat!=null){
	            String strNotifyOnBar = chat.getSender().getName() + ":" +IMUtil.chatContentToString(ctx, chat);
	            showNotifyOnBar(ctx,  strNotifyOnBar, intent);
        	}
        	
        }
    }

    /**
     * Strips HTML from the text, sets a green LED blinking one second on and one second off, and
     * makes the notification auto-cancel when tapped.
     */
    private static void showNotifyOnBar(Context ctx, String barStatusOrig, Intent intent){

        String barStatus = IMUtil.noHTML(barStatusOrig);
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mNotification = new Notification(R.drawable.icon_notify, barStatus, System.currentTimeMillis());
        mNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        mNotification.ledARGB = 0xff00ff00;
        mNotification.ledOffMS = 1000;
        mNotification.ledOnMS = 1000;
        AudioManager mAudioManager =  (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);


        Date now = new Date();
        boolean periodNotify = true;
        // Throttling: within 3000 ms of the last alerting notification, this one is posted
        // silently and lastNotifyTime is left unchanged. For example, with alerts at 0 and posts
        // at 2000 and 3500, the post at 2000 is silent and the one at 3500 alerts.
        if (lastNotifyTime != null && (now.getTime() - lastNotifyTime.getTime() <= 3000L)) {
            //msg notify period a time : 3 sec
            periodNotify = false;
        }
        if (periodNotify) {
            lastNotifyTime = now;
        }
        // Ring defaults to on and vibrate to off when the settings are absent; ring also requires
        // normal ringer mode.
        boolean enableRing = (periodNotify && ConfigHelper.getInstance(ctx).loadBooleanKey("message_ring", true));
        boolean enableVibrate = (periodNotify && ConfigHelper.getInstance(ctx).loadBooleanKey("message_vibrate", false));

        if(enableRing && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            boolean system = ConfigHelper.getInstance(ctx).loadBooleanKey("message_system_sound", true); 
            if(system){
                mNotification.defaults |= Notification.DEFAULT_SOUND;
            }else{
                mNotification.sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/2131099648");
            }
        }
        if(enableVibrate){
            // Android reads the pattern as alternating off and on durations in ms, starting with
            // an off delay.
            mNotification.vibrate = new long[] { 100, 10, 100, 1000 };
        }

        RemoteViews mNotifyView = new RemoteViews(ctx.getPackageName(), R.layout.service_msg_notify);
        mNotifyView.setTextViewText(R.id.notify_txt, barStatus);
        mNotification.contentView = mNotifyView;

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
        // extras with the latest ones.
        PendingIntent i = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);     
        mNotification.contentIntent = i;
        mNotificationManager.notify(NOTIFY_ID, mNotification);


    }
    private static NotificationManager mNotificationManager = null;
	private static Date lastNotifyTime;

    /**
     * Returns null when the JSON cannot be parsed; the error is logged, not thrown.
     */
    private static ChatLocal parse(String jChat){
    	ChatLocal chat = null;
    	JSONObject jObject;
		try
		{
			jObject = new JSONObject(jChat);
			ChatParser chatParse = new ChatParser();
			chat = new ChatLocal(chatParse.parse(jObject));
		}
		catch (JSONException e)
		{
			Log.e(TAG, "parse error");
		}
    	return chat;
    }
}
