/*
 * Keeps one AMQP connection to the broker for the logged-in user, with separate channels for
 * publishing and consuming. init schedules a RestartTask that runs 10 s later and then every 5
 * minutes until it succeeds. Each run connects, opens both channels and starts an InboxThread.
 * That thread binds a per-user queue to three exchanges and hands each delivery to the callback
 * registered for the delivery's exchange. On failure the thread waits and calls init again;
 * destroy stops the thread and closes everything, its cleanup sharing the instance lock with init
 * and RestartTask.
 */
package cn.com.nd.momo.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.im.buss.IMUtil;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class RabbitMQMng {
    private static final String TAG = "RabbitMQMng";
    private  Connection mConnection;
    private  Channel mChannelSend;
    private  Channel mChannelReceive;

    private  RestartTask mRestartTask;
    /**
     * Non-null while a reconnect schedule is pending; RestartTask nulls the timer once it
     * succeeds, which lets a later init schedule a fresh one.
     */
    private  Timer mRestartTimer;

    protected final static int SEND_MESSAGE_TYPE = 0;
    protected final static int RECEIVE_MESSAGE_TYPE = 1;
    /**
     * Bundle keys that messageHandler reads for SEND_MESSAGE_TYPE messages: the exchange used to
     * look up the callback, and the message text.
     */
    private static final String DATA_KEY_EXCHANGE = "echange_name";
    private static final String DATA_KEY_CONTENT = "content";

    ShutdownListener mShutdownListener;
    private Context mContext;
    /**
     * Counts short reconnect waits in delay; reset to 0 whenever a delivery arrives.
     */
    private int mDelayCount = 0;

    private static RabbitMQMng _instance;
    private InboxThread currentInboxThread;

    /**
     * Static, and filled by the constructor with the three exchange names that the receive queue
     * is bound to.
     */
    private static ArrayList<String> arrExchange = new ArrayList<String>();

    private HashMap<String, IReceiveCallback> mReceiveCallback = new HashMap<String, RabbitMQMng.IReceiveCallback>();
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only SEND_MESSAGE_TYPE is handled; any other what value is ignored.
            if (msg.what == SEND_MESSAGE_TYPE) {
                String exchange = msg.getData().getString(DATA_KEY_EXCHANGE);
                String content = msg.getData().getString(DATA_KEY_CONTENT);
                dispatchMsg(exchange, content);
            }

        }

    };
    private RabbitMQMng(Context context) {
        mContext = context;
        // momo_im为消息交换机,momo_sys为通知交换机,momo_feed为mention交换机
        arrExchange.add("momo_im");
        arrExchange.add("momo_sys");
        arrExchange.add("momo_feed");
    }

    /**
     * Lazily creates the shared instance without locking; only the first context is kept.
     */
    public static RabbitMQMng RabbitMQmpFactory(Context context) {
        if (_instance == null) {
            _instance = new RabbitMQMng(context);
        }
        return _instance;
    }
    /**
     * 初始化服务
     */
    public synchronized void init() {
        // Both non-null means a schedule is already pending, so a second call does nothing.
        if (mRestartTask != null && mRestartTimer != null) {
            Log.i(TAG, "init mq cancel as the task has already started");
        } else {
            Log.i(TAG, "init mq with start timer task");
            mRestartTimer = new Timer();
            mRestartTask = new RestartTask();
            // First attempt after 10000 ms, then every 300000 ms (5 minutes) until RestartTask
            // cancels the timer.
            mRestartTimer.schedule(mRestartTask, 10000, 300000);
        }
    }
    /**
     * 关闭服务
     */
    public void destroy() {
        if (currentInboxThread != null) {
            // Set before cancelling so the thread's exception handlers see a requested stop and do
            // not call delay and init to reconnect.
            currentInboxThread.isStopReceive = true;
            try {
                if (mChannelReceive != null && mChannelReceive.isOpen()) {
                    // The literal tag matches the one passed to basicConsume in InboxThread, so
                    // this cancels that consumer.
                    mChannelReceive.basicCancel("consumerTag");
                    Log.i(TAG,
                            "channel receive is :"
                                    + (mChannelReceive.isOpen() ? "open" : "closed"));
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                // the consumer waits in nextDelivery until interrupted
                currentInboxThread.interrupt();
                // Waits for the receive thread to end before its connection is closed below.
                currentInboxThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Same lock as init and RestartTask, so a pending restart cannot start a thread while the
        // timer and connection are torn down.
        synchronized (this) {
            try {
                if (mRestartTask != null) {
                    mRestartTask.cancel();
                    mRestartTask = null;
                }
                if (mRestartTimer != null) {
                    mRestartTimer.cancel();
                    mRestartTimer = null;
                }
                if (mChannelSend != null && mChannelSend.isOpen()) {
                    try {
                        mChannelSend.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (mConnection != null && mConnection.isOpen()) {
                    mConnection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared even if a close threw, so the next connect and createChannel build new
            // objects.
            mChannelReceive = null;
            mChannelSend = null;
            mConnection = null;
        }
    }

    /**
     * Returns true if an open connection already exists or a new one was made; false without
     * network, when checkLoginStatus is not 1, or when the connection attempt throws.
     */
    private boolean connect() {
        boolean success = false;
        if (!isNetworkAvaliable()) {
            Log.w(TAG, "network not available, won't connectAndBind");
        } else if (GlobalUserInfo.checkLoginStatus(mContext) != 1) {
            Log.w(TAG, "nobody logined");
        } else {
            if (mConnection != null && mConnection.isOpen()) {
                success = true;
                Log.w(TAG, "connection is open, won't connectAndBind");
            } else {
                ConnectionFactory factory = new ConnectionFactory();
                Log.i(TAG, "connect username:" + GlobalUserInfo.getOAuthKey());
                // The user's OAuth key and secret serve as the broker username and password.
                factory.setUsername(GlobalUserInfo.getOAuthKey());
                factory.setPassword(GlobalUserInfo.getOAuthSecret());
                factory.setVirtualHost(RabbitSetting.VHOST);
                // Heartbeat of 120 seconds; 5672 is the standard AMQP port.
                factory.setRequestedHeartbeat(120);
                factory.setHost(RabbitSetting.HOSTNAME);
                factory.setPort(5672);

                try {
                    if (mConnection != null && mConnection.isOpen()) {
                        Log.i(TAG, "connection already build!!!");
                    } else {
                        mConnection = factory.newConnection();
                        Log.i(TAG, "connect success!!!");
                    }
                    success = true;
                } catch (Exception e) {

                    Log.d(TAG, "Failed to connect to server!" + e.toString());
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        return success;
    }
    /**
     * 创建长链接聊天通道
     *
     * @return
     */
    private boolean createChannel() {
        boolean isSuccess = false;
        if (mConnection != null && mConnection.isOpen()) {
            try {
                // Each channel is replaced only when missing or closed, so a call with both
                // channels open just returns true.
                if (mChannelReceive == null || !mChannelReceive.isOpen()) {
                    mChannelReceive = mConnection.createChannel();
                    if (mChannelReceive != null) {
                        isSuccess = true;
                        Log.i(TAG, "create channel receive success");
                    } else {
                        isSuccess = false;
                        Log.w(TAG, "create channel receive failure");
                        return false;
                    }
                }
                if (mChannelSend == null || !mChannelSend.isOpen()) {
                    mChannelSend = mConnection.createChannel();
                    if (mChannelSend != null) {
                        Log.i(TAG, "create channel send success");
                        isSuccess = true;
                    } else {
                        isSuccess = false;
                        Log.w(TAG, "create channel receive failure");
                        return false;
                    }
                }
                isSuccess = true;
            } catch (IOException e) {
                Log.e(TAG,
                        "IOException error:" + (e == null ? "error unknow" : e
                                .toString()));
                isSuccess = false;
            }
        } else {
            Log.e(TAG, "the connection is closed when creating channel");
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 发送消息
     *
     * @param msg 会话消息
     * @param routingKey 发送对象
     * @throws IOException
     */
    private void sendMsg(String msg, String exchangeName, String routingKey, IMessageCallback callback) throws IOException {
        // isInit checks only network and the send channel; when it fails the caller gets an
        // IOException.
        if (isInit()) {
            // No message properties are set; the text is encoded with the platform default
            // charset.
            mChannelSend.basicPublish(exchangeName, routingKey, null, msg.getBytes());
        } else {
            throw new IOException("connection or channel have not been created");
        }
    }

    public void sendConvMsg(String convJson, String destId, IMessageCallback callback) throws IOException {
        // Both public send methods publish to the momo_im exchange with the target id as routing
        // key.
        sendMsg(convJson, "momo_im", destId, callback);
    }

    /**
     * 向服务器发送已经以接收消息的信号
     *
     * @param mid
     * @param destId
     * @throws IOException 
     */
    public void sendReceivedMsg(String mid, String destId) throws IOException {
        sendMsg(mid, "momo_im", destId, null);
    }

    /**
     * 注册接受消息回调函数
     *
     * @param callback
     */
    public void registerCallback(String exchangeName, IReceiveCallback callback) {
        // A second registration for the same exchange is ignored; unRegisterCallback must run
        // first to replace it.
        if (!mReceiveCallback.containsKey(exchangeName)) {
            mReceiveCallback.put(exchangeName, callback);
        }
    }

    public void unRegisterCallback(String exchangeName) {
        if (mReceiveCallback.containsKey(exchangeName)) {
            mReceiveCallback.remove(exchangeName);
        }
    }

    private void dispatchMsg(String exchangeName, String msg) {
        // Messages from an exchange with no registered callback are only logged and dropped.
        IReceiveCallback receiveCallback = mReceiveCallback.get(exchangeName);
        Log.i(TAG, "dispatchMsg-exchangeName:" + exchangeName + ";msg:" + msg);
        if (receiveCallback != null) {
            // RemoteException and JSONException from the callback are logged and not rethrown, so
            // the receive loop keeps running.
            try {
                Log.i(TAG, "success dispatch msg");
                receiveCallback.onMessage(msg);
            } catch (RemoteException e) {
                Log.e(TAG,
                        "remoteException error:" + (e == null ? "error unknow"
                                : e.getMessage()));
            } catch (JSONException e) {
                Log.e(TAG,
                        "JSONException error:" + (e == null ? "error unknow"
                                : e.getMessage()));
            }
        }
    }
    /**
     * 网络是否可用
     *
     * @return
     */
    private boolean isNetworkAvaliable() {
        return IMUtil.isNetworkAvaliable(mContext);
    }

    /**
     * 是否已经初始化消息队列
     *
     * @return
     */
    private boolean isInit() {
        if (!isNetworkAvaliable()) {
            return false;
        } else {
            // The receive channel is not checked here; only sending depends on this result.
            return mConnection != null && mConnection.isOpen()
                    && mChannelSend != null && mChannelSend.isOpen();
        }
    }
    /**
     * 延时操作
     *
     */
    private void delay() {
        try {
            // Trace: mDelayCount goes from 0 to 21 over the first 21 calls, each sleeping 4 s;
            // from the 22nd call on it is 21 and each call sleeps 60 s, until a delivery resets
            // it.
            if (mDelayCount > 20) {
                Thread.sleep(60 * 1000);
            } else {
                mDelayCount += 1;
                Thread.sleep(4 * 1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * AMQP消息队列发送消息回调接口
     *
     */
    interface IMessageCallback {
        void onMessage(String message);

    }
    /**
     * AMQP消息队列,接受消息回调接口
     *
     */
    interface IReceiveCallback {
        void onMessage(String message) throws RemoteException, JSONException;
    }
    /**
     * 长链接接收消息线程
     *
     */
    class InboxThread extends BoxTrhead {
        /**
         * Set by destroy; checked by the loop and by each handler before reconnecting.
         */
        public boolean isStopReceive = false;

        @Override
        public void run() {
            // Needs the connection and receive channel opened by RestartTask beforehand; otherwise
            // it exits without scheduling a retry.
            if (mConnection == null || !mConnection.isOpen() || mChannelReceive == null
                    || !mChannelReceive.isOpen()) {
                Log.w(TAG, "Inbox thread return as connection or channel is not open");
                return;
            }
            try {
                String queueName = "momoim_" + GlobalUserInfo.getUID();
                // 用户id限定
                String routingKey = GlobalUserInfo.getUID() + "";

                Log.i(TAG, "the queue name:" + queueName);
                // Non-durable, non-exclusive, not auto-deleted queue named after the user id.
                mChannelReceive.queueDeclare(queueName, false, false, false, null);
                Log.i(TAG, "declare queue:" + queueName);
                // Binding the one queue to all three exchanges with the user id as routing key
                // brings this user's messages from any of them here.
                for (String exchangeName : arrExchange) {
                    mChannelReceive.queueBind(queueName, exchangeName, routingKey);
                    Log.i(TAG,
                            "queue bind to exchange:" + exchangeName
                                    + ", queueName:" + queueName
                                    + ", routingKey:" + routingKey);
                }
                // With auto-acknowledge the broker counts each message as handled once sent, so it
                // is not redelivered if dispatch fails.
                final boolean autoAck = true;
                QueueingConsumer consumer = new QueueingConsumer(mChannelReceive);
                final String consumerTag = consumer.getConsumerTag();

                Log.d(TAG, "consumer tag:" + consumerTag);

                // The fixed string "consumerTag" is used rather than the tag read from the
                // consumer above; destroy cancels by that fixed string.
                mChannelReceive.basicConsume(queueName, autoAck, "consumerTag", consumer);
                QueueingConsumer.Delivery delivery;
                while (!isStopReceive) {
                    Log.i(TAG, "wait for next message");
                    // Blocks until a message arrives; destroy's interrupt makes it throw
                    // InterruptedException.
                    delivery = consumer.nextDelivery();
                    mDelayCount = 0;
                    String message2 = new String(delivery.getBody());
                    Log.i(TAG, "get new message: " + message2);
                    // Routing goes by the exchange the message came through; for example, a
                    // momo_feed delivery reaches the callback MentionMng registers.
                    dispatchMsg(delivery.getEnvelope().getExchange(), message2);
                }
            } catch (IOException e) {
                Log.i(TAG,
                        "receive thread throw error, IOException:"
                                + (e == null ? "" : e.getMessage()));
                Log.i(TAG,
                        "error:" + (e == null ? "" : e.getLocalizedMessage()));
                // After the wait, init schedules a new RestartTask, which reconnects and starts a
                // fresh thread; skipped when destroy requested the stop.
                if (!isStopReceive) {
                    delay();
                    init();
                }
            } catch (InterruptedException e) {
                Log.i(TAG,
                        "receive thread throw error, InterruptedException:"
                                + (e == null ? "" : e.getMessage()));
                // Same wait and reschedule as for IOException.
                if (!isStopReceive) {
                    delay();
                    init();
                }
            } catch (ShutdownSignalException e) {
                Log.i(TAG,
                        "receive thread throw error, ShutdownSignalException:"
                                + (e == null ? "" : e.getMessage()));
                // Same wait and reschedule as for IOException.
                if (!isStopReceive) {
                    delay();
                    init();
                }
            }
        }
    }
    /**
     * 轮询任务,保持长链接
     *
     */
    class RestartTask extends TimerTask {

        @Override
        public void run() {
            // Without network this run ends and the timer tries again at the next period.
            if (!isNetworkAvaliable()) {
                Log.w(TAG, "network is invalid");
                return;
            }
            synchronized (RabbitMQMng.this) {
                Log.d(TAG, "start task");
                // A live receive thread means the link is up, so the schedule is cancelled instead
                // of starting a second thread.
                if (currentInboxThread != null && currentInboxThread.isAlive()) {
                    if (mRestartTimer != null) {
                        mRestartTimer.cancel();
                        mRestartTimer = null;
                        Log.i(TAG, "timer task cancel");
                    }
                    return;
                }
                // createChannel runs only after connect succeeds; if either fails, the timer stays
                // and retries at the next period.
                if (connect() && createChannel()) {
                    currentInboxThread = new InboxThread();
                    // Daemon, so this thread does not keep the process alive.
                    currentInboxThread.setDaemon(true);
                    currentInboxThread.start();
                } else {
                    return;
                }
                // Success ends the periodic schedule; mRestartTask stays set but mRestartTimer
                // becomes null, so a later init schedules again.
                if (mRestartTimer != null) {
                    mRestartTimer.cancel();
                    mRestartTimer = null;
                    Log.i(TAG, "timer task cancel");
                }
            }

        }

    }

    /**
     * Base thread type with an empty run; InboxThread overrides run with the receive loop.
     */
    class BoxTrhead extends Thread {

        @Override
        public void run() {
        }

    }

}
