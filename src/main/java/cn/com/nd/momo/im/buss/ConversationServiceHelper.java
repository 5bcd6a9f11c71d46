/*
 * Binds to MQService for a caller and holds the resulting IConversationService together with a
 * Handler. Binding starts in the constructor using the caller's ServiceConnection, which receives
 * the connect callbacks. The service field stays null until setService is called. unbind releases
 * that same connection when the caller is done.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.service.IConversationService;
import cn.com.nd.momo.service.MQService;

public class ConversationServiceHelper {

    private static final String TAG = "ConversationService";

    private IConversationService service = null;

    private Context mContext = null;
    private ServiceConnection mConnection = null;
    /**
     * Created on the constructing thread, so it posts to that thread's Looper; constructing on a
     * thread without a Looper throws.
     */
    private Handler handler = new Handler();
    
    public ConversationServiceHelper(Context context, final ServiceConnection connection) {
        mContext = context;
        mConnection = connection;
        start();
    }

    private void start() {
        Log.i(TAG, "bindService start");
        try {
            Intent bIntent = new Intent(mContext, MQService.class);
            bIntent.setAction(mContext.getString(R.string.action_message_bind));
            // BIND_AUTO_CREATE starts the service if it is not running; a bind failure is only
            // logged and leaves service null.
            mContext.bindService(bIntent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e(TAG, "service bind failed " + (e != null ? e.getMessage():""));
        }
        Log.i(TAG, "bindService end");
    }

    public void unbind() {
        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound;
            // catching it means a second unbind only prints a stack trace.
            mContext.unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setService(IConversationService service) {
        this.service = service;
    }
    public IConversationService getService() {
        return this.service;
    }
    
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    public Handler getHandler() {
        return this.handler;
    }
}
