/*
 * Lists stored system messages and keeps the list live by binding to MQService on a background
 * thread. When the service connects, the activity hands it the login details, or asks it for them
 * when no user id is known, and registers a callback. Messages pushed through that callback cross
 * from the binder thread to the main-thread handler, which decodes them and updates the adapter.
 * Tapping a row opens a detail screen chosen by the row's type, and results coming back update
 * that row's state; onDestroy unregisters the callback and unbinds.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.activity.WebViewActivity;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.buss.SysMessageInfo;
import cn.com.nd.momo.im.buss.SysMsgAdapter;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.service.IConversationService;
import cn.com.nd.momo.service.IMessageTransfer;
import cn.com.nd.momo.service.MQService;
import cn.com.nd.momo.service.RabbitSetting;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;

public class SysMsgActivity extends Activity implements AdapterView.OnItemClickListener {

    protected static final String TAG = "SysMsgActivity";

    private static final int REQUEST_CODE = 0x00;

    private static final int REQUEST_FRIEND_APPLY = 10001;

    private static final int REQUEST_GROUP_INVITE = 10002;

    private static final int REQUEST_GROUP_REQUEST = 10003;

    private static final int REQUEST_GROUP_ACVITY = 10004;

    private ListView mListView;

    private SysMsgAdapter mAdapter;

    private Button mBtnClear;

    private RabbitDB mDb;

    /* **********************************************************
     * 服务连接相关
     * **********************************************************/
    private IConversationService mService;

    private ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IConversationService.Stub.asInterface(service);
            mService = IConversationService.Stub.asInterface(service);
            try {
                // A null or empty user id means this process has no login info, so the service is
                // asked to supply it; otherwise the local login details, with 1 or 0 for the login
                // status, are pushed to the service.
                if (GlobalUserInfo.getUID() == null || GlobalUserInfo.getUID().equals("")) {
                    Log.i(TAG, "request userinfo from service");
                    mService.requestUserInfo();
                } else {
                    mService.setUserInfo(RabbitSetting.debug, GlobalUserInfo.API, GlobalUserInfo.getUID(),
                            GlobalUserInfo.getName(), GlobalUserInfo.getSessionID(),
                            GlobalUserInfo.hasLogined() ? 1 : 0);
                }
                // Registration comes after the user info step in both branches, so a
                // RemoteException from that step skips it.
                mService.registerCallback(mCallback, true);

            } catch (RemoteException e) {
                Log.i(TAG, "service register callback error: " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes onDestroy skip the remote calls after the service has
            // gone away.
            mService = null;
        }

    };

    private IMessageTransfer mCallback = new IMessageTransfer.Stub() {

        @Override
        public void onMsgReceive(String content) throws RemoteException {
            // Callbacks arrive on a binder thread, so the content is packed into a Message and
            // handled on the main thread that built mServiceHandler, where touching the adapter is
            // allowed.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("content", content);
            msg.setData(data);
            mServiceHandler.sendMessage(msg);
        }

        // Only onMsgReceive is acted on; the other callback methods have empty bodies.
        @Override
        public void onConvDel(String uid, long threadId) throws RemoteException {

        }

        @Override
        public void onConvChange(String uid) throws RemoteException {

        }

        @Override
        public void onRoger(String rogerJson) throws RemoteException {
        }

        @Override
        public void onSmsMms(String uri) throws RemoteException {
        }

        @Override
        public void onConvRefresh() throws RemoteException {
        }

        @Override
        public void onSmsSendStatus(String chatJson, String uri, long threadId) throws RemoteException {
        }

        @Override
        public void onConvRead(String oid) throws RemoteException {
        }

        @Override
        public void setUserInfo(boolean debug, String api, String uid, String name, String sid, int status)
                throws RemoteException {

        }
    };

    private Handler mServiceHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            SysMessageInfo sysInfo = null;
            try {
                // A decode failure is only logged and leaves sysInfo null, so the message is
                // dropped without touching the list.
                sysInfo = IMUtil.decodeSysMsg(msg.getData().getString("content"));
            } catch (JSONException e) {
                Log.e(TAG, "decode json error:" + (e == null ? "" : e.getMessage()));
            }
            if (sysInfo != null) {
                // A positive extend type marks a state update for an existing message, applied by
                // message id; any other value adds the message or replaces the one it matches.
                if (sysInfo.getExtendType() > 0) {
                    mAdapter.setItemState(sysInfo.getId(), sysInfo.getState());
                } else {
                    mAdapter.addOrReplace(sysInfo);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /* **********************************************************
     * override
     * **********************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sys_msg);
        mDb = RabbitDB.initInstance(this);
        init();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, not only the first, so messages that arrived while the screen was
        // in the background are marked read when it returns.
        mDb.setAllSysMsgBeenRead();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        try {
            if (mService != null) {
                // Clears the service's current conversation with an empty id and zero before
                // dropping the callback; skipped when the service never connected or has
                // disconnected.
                mService.setCurrentConv("", 0);
                mService.unregisterCallback(mCallback, false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Unbinding runs even when mService is null, since the bind request was already issued
        // from init.
        unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        super.onDestroy();
    }

    private void init() {
        mListView = (ListView) findViewById(R.id.sys_msg);
        mAdapter = new SysMsgAdapter(this);
        // Rows are loaded from the database once at creation; later changes come only from service
        // messages, the clear button and detail results.
        ArrayList<SysMessageInfo> lstSysInfo = RabbitDB.initInstance(this).getSysMsgList();
        mAdapter.addItems(lstSysInfo);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mBtnClear = (Button) findViewById(R.id.clean);
        mBtnClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletes stored messages first and then empties the adapter, so the list and the
                // database agree.
                mDb.deleteSysMsg();
                mAdapter.cleraItems();
                mAdapter.notifyDataSetChanged();
            }
        });
        bindService();
    }

    private void bindService() {
        // The bind call runs on a new thread so onCreate does not wait on it; the connection
        // callbacks still arrive on the main thread.
        new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "bindService start");
                Intent bIntent = new Intent(SysMsgActivity.this, MQService.class);
                bIntent.setAction(getString(R.string.action_message_bind));
                bindService(bIntent, mServiceConn, BIND_AUTO_CREATE);
                Log.i(TAG, "bindService end");
            }
        }.start();
    }

    /* **********************************************************
     * 事件 : onClick
     * **********************************************************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int type = mAdapter.getType(position);
        Intent intent = new Intent();
        // Every detail screen gets the adapter's item id and the list position; the position is
        // what getRetIntent in the detail base class echoes back as a result.
        intent.putExtra("msg_id", mAdapter.getItemId(position));
        intent.putExtra("position", position);
        switch (type) {
            case 1:
                intent.setClass(this, SysMsgFriendApplyActivity.class);
                // All result-returning launches share REQUEST_CODE, so onActivityResult tells them
                // apart only by the returned position and state.
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case 4:
                intent.setClass(this, SysMsgSuggestFriendActivity.class);
                // Started without a result, so choices made there never reach onActivityResult.
                startActivity(intent);
                break;
            case 5:
                intent.putExtra("type_id", type);
                intent.setClass(this, SysMsgGroupRequestActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case 7:
            case 12:
            case 16:
                // Three type values share the invite screen, which receives the type through
                // type_id to tell them apart.
                intent.putExtra("type_id", type);
                intent.setClass(this, SysMsgGroupInviteActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case 9:
                SysMessageInfo sysInfo = (SysMessageInfo) mAdapter.getItem(position);
                SysMessageInfo.ActionInfo actionInfo = null;
                try {
                    // Type 9 rows carry an action payload; a JSON failure or a null payload leaves
                    // actionInfo null and the tap does nothing.
                    actionInfo = (SysMessageInfo.ActionInfo) sysInfo.getOptEx();
                } catch (JSONException e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
                if (actionInfo != null) {
                    // A null active network name is taken as offline, which shows the network
                    // dialog instead of opening the web page.
                    if (HttpToolkit.getActiveNetWorkName(this) != null) {
                        String requestUrl = GlobalUserInfo.webReqestUrl(7, actionInfo.id, 2);
                        Intent activityIntent = new Intent(this, WebViewActivity.class);
                        activityIntent.putExtra(WebViewActivity.EXTARS_WEBVIEW_URL, requestUrl);
                        startActivity(activityIntent);
                    } else {
                        Utils.DialogNetWork(this);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CODE is accepted; cancels are logged and leave the list unchanged.
        if (requestCode != REQUEST_CODE) {
            Log.w(TAG, "wrong request code:" + requestCode);
        } else if (resultCode == RESULT_CANCELED) {
            Log.i(TAG, "result canceled:");
        } else if (resultCode == RESULT_OK) {
            Log.i(TAG, "result ok:");
            int position = data.getIntExtra(SysMsgDetailBaseActivity.POSITION, -1);
            int state = data.getIntExtra(SysMsgDetailBaseActivity.STATE, -1);
            // Both extras default to -1, so a result missing either one leaves the row untouched.
            if (position != -1 && state != -1) {
                mAdapter.setItemState(position, state);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
