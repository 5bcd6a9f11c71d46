/*
 * Implements a chat screen as a LinearLayout that the host activity embeds and drives through
 * onResume, onPause, onDestroy, onActivityResult and onActivityKeyDown. On construction it
 * resolves the thread id, inflates the layout and starts a private looper thread, MsgSendThread,
 * for database and send work. It then picks an input mode (text, audio or SMS-only) and loads
 * local history on a background thread, handing the list to the UI handler iHandler. Outgoing
 * messages go from attemptChat to sendChat, and then to the looper thread or straight to the bound
 * IConversationService. Incoming messages, receipts and deletions arrive on the binder callback
 * mCallback and are posted to mServiceHandler, which updates the TalkHistoryAdapter.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bz.tsung.media.audio.AudioUtil;
import bz.tsung.media.audio.RehearsalAudioRecorder;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.CardSelectActivity;
import cn.com.nd.momo.activity.ContactDetailsActivity;
import cn.com.nd.momo.activity.ContactFragmentActivity;
import cn.com.nd.momo.activity.SelectorActivity;
import cn.com.nd.momo.api.MoMoHttpApi;
import cn.com.nd.momo.api.exception.MoMoException;
import cn.com.nd.momo.api.parsers.json.ChatContactParser;
import cn.com.nd.momo.api.parsers.json.ChatContentParser;
import cn.com.nd.momo.api.parsers.json.ChatParser;
import cn.com.nd.momo.api.parsers.json.GroupParser;
import cn.com.nd.momo.api.parsers.json.RogerParser;
import cn.com.nd.momo.api.parsers.json.UserParser;
import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.types.Robot;
import cn.com.nd.momo.api.types.Roger;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.api.util.gps.MyLocation;
import cn.com.nd.momo.im.buss.ChatBaseAdapter;
import cn.com.nd.momo.im.buss.ChatSender;
import cn.com.nd.momo.im.buss.ConversationManager;
import cn.com.nd.momo.im.buss.ConversationServiceHelper;
import cn.com.nd.momo.im.buss.IMUtil;
import cn.com.nd.momo.im.buss.MSConvManager;
import cn.com.nd.momo.im.buss.MessageItem;
import cn.com.nd.momo.im.buss.MessageManager;
import cn.com.nd.momo.im.buss.TalkHistoryAdapter;
import cn.com.nd.momo.im.buss.TextViewUtil;
import cn.com.nd.momo.im.buss.audio.AudioRecorderHelper;
import cn.com.nd.momo.im.buss.audio.IMomoAudioChatCallback;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.parsers.ChatLocalParser;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.im.view.AmrAudioRecorder;
import cn.com.nd.momo.im.view.ChatItemQuickAction;
import cn.com.nd.momo.im.view.EditTextEx;
import cn.com.nd.momo.im.view.IMQuickAction;
import cn.com.nd.momo.im.view.SmileySelector;
import cn.com.nd.momo.manager.CardManager;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.manager.RobotManager;
import cn.com.nd.momo.service.IConversationService;
import cn.com.nd.momo.service.IMessageTransfer;
import cn.com.nd.momo.service.MQService;
import cn.com.nd.momo.service.RabbitSetting;
import cn.com.nd.momo.util.StartForResults;
import cn.com.nd.momo.view.ConfirmDialog;
import cn.com.nd.momo.view.LoadingDialog;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天对话的页面,显示历史记录以及发送接收消息<br>
 * Conversation View, including ,taking history and saying it.
 */
public class ConversationActivity extends LinearLayout implements View.OnClickListener,
        EditTextEx.OnEditTextListener, AdapterView.OnItemLongClickListener,
        TalkHistoryAdapter.OnTalkHistoryListener, IMQuickAction.OnIMQuickActionListener, View.OnTouchListener,
        IMomoAudioChatCallback, RehearsalAudioRecorder.IRehearsalAudioRecorderListener {
    /**
     * Request codes passed to startActivityForResult by onActionLocation and onActionCard; the
     * host must forward onActivityResult here so the switch can match them.
     */
    public static final int REQUEST_CODE_LOCATION = 891;
    public static final int REQUEST_CODE_CARD = 890;
    /**
     * 私语状态变更
     * Conversation State changed
     */
    public static final int CONV_CHANGE = 102;
    public static final int CONV_DEL = 101;

    /**
     * Callbacks to the host: paging is turned off while a recording runs and on again when it
     * stops, onCardSwitch fires when a card row is clicked, and onCardGot fires when a card
     * arrives from the other side.
     */
    public static interface OnConversationActivityListener {
        public void onSetPagingEnabled(boolean enabled);

        public void onCardSwitch();

        public void onCardGot();
    }

    /**
     * May stay null; every call site in this class checks for null before calling it.
     */
    private OnConversationActivityListener mOnConversationActivityListener;
    /**
     * The users this conversation talks to; init may swap it for a resolved list on a background
     * lookup, and audioRecorderHelper must get the same instance whenever it is replaced.
     */
    private UserList mReceiver = new UserList();
    private ImageButton mBtnLeft;
    private LayoutInflater mInflater;
    private SmileySelector mSmileyChooser;
    private Context mContext;
    private IMQuickAction mIMQuickAction;
    private ListView mList;// to show history
    private TalkHistoryAdapter mAdapter;// to show history
    private TextView mTalkName;// about whom
    // Buttons
    private ImageButton mBtnSend, mBtnMore;
    private ImageButton mBtnSwitch;
    // EditText
    private EditTextEx mETMessage;
    // constants indicating sending modes
    private static final int TEXT = 0, AUDIO = 1, SMS = 2;
    private AudioUtil mAudioUtil;// for audio
    private AmrAudioRecorder mAudioRecorder;
    /**
     * mSendingArea and mEditArea are swapped by setEditing; listTools (a list header) and listPoor
     * (a panel outside the list) are toggled by setHistoryTools.
     */
    private View mSendingArea, mEditArea, listTools, listPoor;
    private Button mBtnDel, mBtnForward;
    /**
     * switchMode(int) only changes views and never writes this field, so the field is assigned
     * separately by showSmsTextOnly, showLastMediaModel and switchMode().
     */
    private int mMediaModel = AUDIO;
    /**
     * Receives recorder events, builds audio chats for mReceiver and reports back through the
     * IMomoAudioChatCallback methods of this class; it also gets iHandler and mAudioUtil in init.
     */
    private AudioRecorderHelper audioRecorderHelper = new AudioRecorderHelper();

    public ConversationActivity(Context context, AttributeSet attrs, UserList ul) {
        super(context, attrs);
        constructing(context, attrs, ul, false);
    }

    /**
     * Loaded only for robot conversations; it stays null when the id is not numeric or the lookup
     * fails, and every later use checks for null first.
     */
    private Robot robot;

    private boolean isRobot = false;

    public ConversationActivity(Context context, AttributeSet attrs, UserList ul, boolean isRobot) {
        super(context, attrs);
        constructing(context, attrs, ul, isRobot);
    }

    /**
     * The order matters: the thread id must be known before init restores the draft and loads
     * history, the layout must be inflated before init looks up views, and RabbitDB must be
     * initialised before any send or refresh uses RabbitDB.instance().
     */
    private void constructing(Context context, AttributeSet attrs, UserList ul, boolean isRobot) {
        this.isRobot = isRobot;
        RobotManager ap = RobotManager.getInstance(context);
        if (isRobot) {
            try {
                // Long.valueOf throws on a non-numeric id; the empty catch leaves robot null, so
                // init falls back to text mode and skips auto queries.
                robot = ap.getRobotFromDatabase(Long.valueOf(ul.getId()));
            } catch (Exception e) {
            }
        }
        mContext = context;
        mReceiver = ul;
        // Values of zero or below mean no message thread exists; drafts, mark-read and SMS status
        // checks all test mThreadID > 0 or != 0.
        mThreadID = MSConvManager.getThreadIDByReceiver(mContext, mReceiver);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.conversation, this);
        // The thread creates its handler inside run(), so mMsgSendThread.mHandler can still be
        // null right after start(); callers check it and fall back to working on the current
        // thread.
        mMsgSendThread = new MsgSendThread();
        mMsgSendThread.start();
        RabbitDB.initInstance(mContext);
        init();
    }

    /**
     * Binds the views and listeners and picks the initial input mode
     * (TEXT, AUDIO or SMS).
     */
    private void init() {
        // 初始化变量
        mAudioUtil = new AudioUtil(mContext);
        mList = (ListView) this.findViewById(R.id.talk_history);
        mList.setOnItemLongClickListener(this);
        listPoor = findViewById(R.id.conversation_poor);
        listPoor.findViewById(R.id.btn_history).setOnClickListener(this);
        // Inflated from the footer layout but added as a list header, so adapter positions are
        // offset by getHeaderViewsCount(), which onItemLongClick subtracts.
        listTools = LayoutInflater.from(mContext).inflate(R.layout.conversation_footer, null);
        // Hidden until setHistoryTools decides, from mode and item count, whether the header or
        // the listPoor panel is shown.
        listTools.setVisibility(GONE);
        View buttonHistory = listTools.findViewById(R.id.btn_history);
        buttonHistory.setOnClickListener(this);
        mList.addHeaderView(listTools);
        // The adapter doubles as the list's scroll listener and needs the ListView reference; its
        // touch, click, resend and SMS callbacks come back to this class through
        // OnTalkHistoryListener.
        mAdapter = new TalkHistoryAdapter(mContext, isRobot);
        mAdapter.setAudioUtil(mAudioUtil);
        // 设置历史消息的所有事件处理,触模（所有成员）,加载,语音,点击
        mAdapter.setOnTalkHistoryListener(this);
        mAdapter.setListView(mList);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(mAdapter);
        mETMessage = (EditTextEx) this.findViewById(R.id.message_content);
        mETMessage.setmOnEditTextListener(this);
        // Touches on the input field reach onTouch, which shows the smiley selector when the
        // finger lifts.
        mETMessage.setOnTouchListener(this);
        // Every edit is saved as a draft; the text is posted to MsgSendThread so the database
        // write happens off the UI thread, and it is written directly only while that thread's
        // handler does not exist yet.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null != mMsgSendThread) {
                    if (null != mMsgSendThread.mHandler) {
                        Message msg = Message.obtain(mMsgSendThread.mHandler, MsgSendThread.WHAT_DRAFT_CHANGE,
                                mETMessage.getText().toString());
                        mMsgSendThread.mHandler.sendMessage(msg);
                    } else {
                        String text = mETMessage.getText().toString();
                        saveDraft(text);
                    }
                }
            }
        };
        mETMessage.addTextChangedListener(watcher);
        mSmileyChooser = (SmileySelector) this.findViewById(R.id.smiley_selector);
        mSendingArea = findViewById(R.id.sending_area);
        mEditArea = findViewById(R.id.editing_area);
        mBtnDel = (Button) findViewById(R.id.btn_del);
        mBtnForward = (Button) findViewById(R.id.btn_forward);
        mBtnDel.setOnClickListener(this);
        mBtnForward.setOnClickListener(this);
        // The recorder reports start, stop and end to this class and raw audio events to
        // audioRecorderHelper; the helper is given the receiver, the UI handler and this callback
        // before it is attached.
        mAudioRecorder = (AmrAudioRecorder) findViewById(R.id.btn_record);
        mAudioRecorder.setAudioUtil(mAudioUtil);
        mAudioRecorder.setOnRecordListener(this);
        audioRecorderHelper.setReceiver(mReceiver);
        audioRecorderHelper.setHandler(iHandler);
        audioRecorderHelper.setAudioUtil(mAudioUtil);
        audioRecorderHelper.setMomoAudioChatCallback(this);
        mAudioRecorder.setAudioRecorderListener(audioRecorderHelper);

        mTalkName = (TextView) this.findViewById(R.id.txt_user_name);
        mBtnSwitch = (ImageButton) this.findViewById(R.id.sms_text_audio_switcher);
        mBtnSwitch.setOnClickListener(this);
        mBtnSend = (ImageButton) this.findViewById(R.id.btn_message);
        mBtnSend.setOnClickListener(this);
        mBtnMore = (ImageButton) this.findViewById(R.id.sms_more_media);
        mBtnMore.setOnClickListener(this);

        // Touching the history list hides the keyboard and brings back the mode switcher through
        // onTouch.
        findViewById(R.id.talk_history).setOnTouchListener(this);
        // Robot chats never take the SMS branch: the input mode comes from the robot's command
        // type, with "audio" giving audio and anything else, or a missing robot, giving text.
        if (isRobot) {
            if (robot != null && "audio".equals(robot.getCommandType())) {
                switchMode(AUDIO);
            } else {
                switchMode(TEXT);
            }
            // The auto-query command is a JSON array, and only its first entry runs, one second
            // after construction. For example, [{"type":"location"},{"type":"text","value":"hi"}]
            // requests the location, sends it if found, and otherwise sends "hi" as text.
            if (null != robot && !TextUtils.isEmpty(robot.getAutoQueryCommand())) {
                try {
                    final JSONArray commands = new JSONArray(robot.getAutoQueryCommand());
                    if (commands.length() > 0) {
                        final Timer autoQueryTimer = new Timer();
                        autoQueryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // Cancelling inside the task ends the Timer's thread after
                                    // this single run.
                                    autoQueryTimer.cancel();
                                    JSONObject cmd = commands.getJSONObject(0);
                                    String type = cmd.getString("type");
                                    if ("location".equals(type)) {
                                        // The location request is posted to iHandler so it runs on
                                        // the UI thread instead of the Timer thread.
                                        iHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyLocation myLocation = new MyLocation();
                                                myLocation.getLocation(mContext, new MyLocation.LocationResult() {
                                                    @Override
                                                    public void gotLocation(Location loc) {
                                                    }

                                                    @Override
                                                    public void momoLocation(ChatContent.Location location) {
                                                        if (null == location) {
                                                            Log.e(TAG, "location not found!");
                                                            // The second entry is used only as a fallback when
                                                            // no location is found, and only if its type is
                                                            // "text".
                                                            if (commands.length() > 1) {
                                                                try {
                                                                    JSONObject cmd = commands.getJSONObject(1);
                                                                    String type = cmd.getString("type");
                                                                    if ("text".equals(type)) {
                                                                        // sendChat is called directly, so robot auto queries
                                                                        // skip the name check and the SMS path in
                                                                        // attemptChat.
                                                                        sendChat(new ChatSender(mReceiver)
                                                                                .createText(cmd.getString("value")));
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        } else {
                                                            sendChat(new ChatSender(mReceiver)
                                                                    .createLocation(location));
                                                        }
                                                    }
                                                }, true);
                                            }
                                        });
                                    } else if ("text".equals(type)) {
                                        sendChat(new ChatSender(mReceiver).createText(cmd.getString("value")));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1000);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The order of the checks decides the mode. An invalid uid is SMS-only. With needSms
            // set and no network, a known mobile gives SMS, a wrong uid gives the last mode, and
            // otherwise mobiles are read from the database and checked again. An uncached uid
            // starts as SMS while the ids are resolved in the background. All other receivers
            // restore the last mode.
            if (mReceiver.invalidUid()) {
                showSmsTextOnly();
            } else if (RabbitSetting.needSms && !IMUtil.isNetworkAvaliable(mContext)) {
                if (mReceiver.isMobileAvaible()) {
                    showSmsTextOnly();
                } else if (mReceiver.wrongUid()) {
                    showLastMediaModel();
                } else {
                    // Reads the receivers' mobile numbers from the database, after which
                    // isMobileAvaible is checked a second time to choose between SMS and the last
                    // mode.
                    CardManager.getInstance().getMobileListFromDababase(mReceiver.getList());
                    if (mReceiver.isMobileAvaible()) {
                        showSmsTextOnly();
                    } else {
                        showLastMediaModel();
                    }
                }
            } else if (mReceiver.unCachedUid()) {
                // SMS-only is shown at once so the screen is usable while the lookup below runs;
                // the result may switch the mode back afterwards.
                showSmsTextOnly();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Collection<User> ids = CardManager.getInstance().getUserIdList(mContext, mReceiver.getList(),
                                false);
                        final UserList resolved = new UserList();
                        for (User u : ids) {
                            resolved.add(u);
                        }
                        // Results go back through mServiceHandler, which was created on the thread
                        // that built this view, so views and mReceiver are only changed there.
                        mServiceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The helper must get the resolved list too, or recordings would
                                // still be addressed to the unresolved receiver.
                                mReceiver = resolved;
                                audioRecorderHelper.setReceiver(mReceiver);
                                if (mReceiver.wrongUid()) {
                                    showSmsTextOnly();
                                } else {
                                    showLastMediaModel();
                                }
                            }
                        });
                    }
                }).start();
            } else {
                showLastMediaModel();
            }
        }

        // A draft is restored only for an existing thread and only when it is a non-empty SMS
        // draft; the cursor goes to the end, and audio mode is switched to text so the draft is
        // visible.
        if (mThreadID > 0) {
            try {
                MessageItem item = MessageManager.getDraftItem(mContext, mThreadID);
                if (null != item && item.isSms() && IMUtil.isNotEmptyString(item.getBody())) {

                    // Keeping the uri makes later saveDraft calls update this draft instead of
                    // creating a second one.
                    mUriDraft = item.getMessageUri();

                    mETMessage.setText(item.getBody());
                    mETMessage.setSelection(mETMessage.getText().length());
                    // Only the views change here; mMediaModel keeps its value, so a later toggle
                    // uses the stored mode.
                    if (mMediaModel != SMS && mMediaModel != TEXT) {
                        switchMode(TEXT);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mIMQuickAction = new IMQuickAction(mContext);
        mIMQuickAction.setOnIMQuickActionListeneristener(this);
        setInitInfo();
        initDataFromDB();
        // Created last; the connection callbacks in mServiceConn store the service, mark this
        // conversation as current and register mCallback.
        mConvService = new ConversationServiceHelper(mContext, mServiceConn);
    }

    private static final String TAG = "ConversationActivity";

    /**
     * Called by the host when pages change; the host's right button is hidden in SMS mode and
     * shown otherwise.
     */
    public void onCardSwitched() {
        if (mMediaModel == SMS) {
            ((Activity) mContext).findViewById(R.id.img_btn_right).setVisibility(View.INVISIBLE);
            Log.e("MyFragmentPager", "conversation mBtnRight visibility:INVISIBLE");
        } else {
            ((Activity) mContext).findViewById(R.id.img_btn_right).setVisibility(View.VISIBLE);
            Log.e("MyFragmentPager", "conversation mBtnRight visibility:VISIBLE");
        }
    }

    /**
     * Looks in the host activity first and falls back to this view's own tree when the activity
     * has no such button.
     */
    private View getBtnRight() {
        View btnRight = ((Activity) mContext).findViewById(R.id.img_btn_right);
        if (null == btnRight) {
            btnRight = findViewById(R.id.img_btn_right);
        }
        return btnRight;
    }

    private Uri mUriDraft = null;

    /**
     * Non-empty text updates the existing draft, or creates one when a thread exists; with no
     * thread and no draft uri nothing is stored. Empty text deletes the draft and forgets its uri,
     * so clearing the field after sending removes the draft. Runs on MsgSendThread or, early on,
     * on the UI thread.
     */
    private void saveDraft(String text) {
        if (text.length() > 0) {
            if (null != mUriDraft) {
                MessageManager.updateSmsDraftItem(mContext, mUriDraft, text);
            } else if (mThreadID > 0) {
                mUriDraft = MessageManager.createSmsDraftItem(mContext, mThreadID, text);
            }
        } else {
            if (null != mUriDraft) {
                MessageManager.deleteDraftItem(mContext, mUriDraft);
                mUriDraft = null;
            }
        }
    }

    /**
     * mMediaModel is set to SMS only at the end, because switchMode, showSmiley and showSwitcher
     * all return early once the mode is SMS; setting it first would skip the view changes.
     */
    private void showSmsTextOnly() {
        switchMode(TEXT);
        showSwitcher();
        // 非momo用户，隐藏模式切换按钮
        mBtnSwitch.setVisibility(GONE);
        // 非momo用户，隐藏ParentActivity中的mBtnRight
        View btnRight = getBtnRight();
        // Defaults to true, so when the host is not a ContactFragmentActivity the failed cast is
        // only logged and the right button is still hidden.
        boolean isImView = true;
        try {
            ContactFragmentActivity cf = (ContactFragmentActivity) mContext;
            isImView = cf.currentItemIsIm();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isImView && null != btnRight) {
            btnRight.setVisibility(View.INVISIBLE);
            Log.e("MyFragmentPager", "conversation mBtnRight visibility:INVISIBLE");
        }
        // A robot keeps the normal grey hint and send icon even in SMS mode; onClick also never
        // flags robot chats as SMS, so they still go through the service.
        if (!isRobot) {
            mETMessage.setHint(R.string.im_hint_text_sms);
            mETMessage.setHintTextColor(Color.RED);
            mBtnSend.setImageResource(R.drawable.main_ic_msg);
        } else {
            mETMessage.setHint(R.string.im_hint_text_send);
            mETMessage.setHintTextColor(Color.GRAY);
            mBtnSend.setImageResource(R.drawable.btn_about_me_send);
        }
        mMediaModel = SMS;
        setHistoryTools();
    }

    /**
     * Restores the mode saved under "im_last_editor" by switchMode(), defaulting to AUDIO. In TEXT
     * mode showSwitcher runs after switchMode, undoing the smiley-selector display that
     * switchMode(TEXT) triggers, so the mode switcher is what the user sees.
     */
    private void showLastMediaModel() {
        mETMessage.setHint(R.string.im_hint_text_send);
        mETMessage.setHintTextColor(Color.GRAY);
        mBtnSend.setImageResource(R.drawable.btn_about_me_send);
        int last = AUDIO;
        mMediaModel = ConfigHelper.getInstance(mContext).loadIntKey("im_last_editor", AUDIO);
        last = mMediaModel;
        // 恢复编辑模式，可以是text或者audio
        switchMode(last);
        // 显示模式切换按钮
        mBtnSwitch.setVisibility(VISIBLE);
        if (last == TEXT) {
            showSwitcher();
        }
        // 显示ParentActivity中的mBtnRight
        View btnRight = getBtnRight();
        boolean isImView = true;
        try {
            ContactFragmentActivity cf = (ContactFragmentActivity) mContext;
            isImView = cf.currentItemIsIm();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isImView && null != btnRight) {
            btnRight.setVisibility(View.VISIBLE);
        }
        setHistoryTools();
    }

    /**
     * 初始化 讨论名称 Init the title name of the conversation
     */
    private void setInitInfo() {
        // 讨论发送控制模式
        findViewById(R.id.sending_area).setVisibility(View.VISIBLE);
        mTalkName.setText(mReceiver.getName());
    }

    /**
     * SMS and robot chats show neither control. Otherwise more than six rows (for example seven)
     * show the history button as a list header, and six or fewer show the separate listPoor panel.
     * Called again after each history load.
     */
    private void setHistoryTools() {
        if (mMediaModel == SMS || isRobot) {
            listTools.setVisibility(GONE);
            listPoor.setVisibility(GONE);
        } else if (mAdapter.getCount() > 6) {
            listTools.setVisibility(VISIBLE);
            listPoor.setVisibility(GONE);
        } else {
            listPoor.setVisibility(VISIBLE);
            listTools.setVisibility(GONE);
        }
    }

    private ConversationServiceHelper mConvService;

    /**
     * Loads the local history on a background thread, inserts a time entry
     * when more than five minutes pass between messages and marks the thread
     * as read.
     */
    private void initDataFromDB() {
        // History is read off the UI thread: local and SMS rows are merged for this thread, the
        // thread is marked read, time rows are inserted, and the list is handed to iHandler.
        new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "loading local data ing");
                Group<ChatLocal> result;
                // The merged list depends on both mReceiver and mThreadID, so it must run after
                // the constructor has set them.
                result = MSConvManager.getMergedDetailList(mContext, mReceiver, mThreadID);
                if (mThreadID != 0) {
                    ConversationManager.markRead(mContext, mThreadID);
                }
                mAddtime = 0;
                long latetime = 0;
                boolean latetimeNeed = false;
                Group<ChatLocal> list = new Group<ChatLocal>();
                for (Iterator<ChatLocal> itr = result.iterator(); itr.hasNext();) {
                    ChatLocal item = itr.next();
                    // Rows with a zero timestamp get no time row and do not move latetime.
                    if (item.getTimestamp() != 0) {
                        // 5 minutes
                        if (item.getTimestamp() - latetime > 300000L) {
                            latetime = item.getTimestamp();
                            latetimeNeed = true;
                        }
                        if (latetimeNeed) {

                            latetimeNeed = false;
                            // The time row is a synthetic ChatLocal carrying Time content plus the
                            // message's timestamp and client id; onItemLongClick ignores rows with
                            // Time content.
                            Chat chat = new Chat();
                            ChatLocal timeInfo = new ChatLocal((chat));
                            ChatContent.Time content = new ChatContent.Time();
                            timeInfo.setTimestamp(item.getTimestamp());
                            timeInfo.setContent(content);
                            timeInfo.setClientid(item.getClientid());
                            list.add(timeInfo);
                        }
                    }
                    list.add(item);
                }
                // Delivered through iHandler so the adapter is only changed on the UI thread.
                Message msg = new Message();
                msg.what = MSG_NEW_INCOME;
                msg.obj = list;
                iHandler.sendMessage(msg);
                // MQService is started only when mAddtime is positive; sendReceivedMsg resets it
                // to 0 afterwards.
                if (mAddtime > 0) {
                    Log.i(TAG, "start service to send message received ..");
                    sendReceivedMsg(mAddtime);
                }
            }

        }.start();
    }

    /**
     * Sends the chat as SMS to every receiver's mobile in SMS mode, otherwise
     * checks the sender name first and then sends it through the service.
     */
    private void attemptChat(final ChatLocal chat) {
        // The SMS path needs both SMS mode and a chat flagged isSms, which onClick sets only for
        // non-robot text. Only Text content is handled here: one SMS goes to each receiver's
        // mobile, and the first exception shows a toast and stops the remaining sends.
        if (mMediaModel == SMS && chat.isSms) {

            if (null != chat && chat.getContent() instanceof ChatContent.Text) {
                try {
                    // The row is added to the adapter once before the loop, not once per receiver.
                    mAdapter.addItem(chat);
                    for (User u : mReceiver.getList()) {
                        chat.isSms = true;
                        MessageManager.sendSMs(mContext, u.getMobile(),
                                ((ChatContent.Text) chat.getContent()).getText(), mThreadID, chat);
                    }
                } catch (Exception e) {
                    Utils.displayToast("短信发送失败，可能号码非法");
                }
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // 如果不自定义名字，在发送重要消息时进行一次警告
            beforeSending(new IMUtil.CheckNameListener() {
                @Override
                public void onComplete() {
                    chat.getSender().setName(GlobalUserInfo.getName());
                    sendChat(chat);
                }

                @Override
                public void onCancel() {
                    chat.setState(6);
                    sendChat(chat);// Save Message
                    // Also to update UI
                    mAdapter.notifyDataSetChanged();
                    setListSelection();
                    FlurryAgent.logEvent(FLURRY_IM_NAME_CANCEL);
                }
            });
        }

    }

    /**
     * Scrolls to the last row; with no rows the index is -1.
     */
    private void setListSelection() {
        mList.setSelection(mAdapter.getCount() - 1);
    }

    /**
     * Audio chats are marked unplayed before sending. AudioFrame chunks go straight to the service
     * with their raw bytes on the calling thread, while everything else is stored and sent by
     * sendAndSaveMsg on MsgSendThread, or on a new thread while that looper is not ready.
     */
    private void sendChat(final ChatLocal chat) {
        if (null != chat) {
            ChatContent content = chat.getContent();
            if (content instanceof ChatContent.Audio) {
                ((ChatContent.Audio) chat.getContent()).setPlayed(false);
            }
            // 判断是否是语音片段，如果是就发送bytes数据，否则使用json片段
            if (content instanceof ChatContent.AudioFrame) {

                try {
                    IConversationService service = mConvService.getService();
                    if (null != service) {
                        service.sendAudioFrame(new ChatParser().toJSONObject(chat.getChat()).toString(),
                                chat.bytes);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (null != mMsgSendThread && null != mMsgSendThread.mHandler) {
                    Message msg = mMsgSendThread.mHandler.obtainMessage(MsgSendThread.WHAT_SEND_MSG, chat);
                    mMsgSendThread.mHandler.sendMessage(msg);
                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            sendAndSaveMsg(chat);

                        }
                    }).start();

                }

            }
            // A row is added for a non-frame chat or for the first frame (offset 0) only, so a
            // streamed recording appears once. Rows appear only when the chat's receiver id equals
            // this conversation's id, so forwards to other users are not listed here.
            if (!(content instanceof ChatContent.AudioFrame) || ((ChatContent.AudioFrame) content).getOffset() == 0) {
                iHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 判断消息是否是在当前页面。
                        if (chat.getReceiver().getId() != null && chat.getReceiver().getId().equals(mReceiver.getId())) {
                            try {
                                // The adapter gets a new ChatLocal parsed back from the chat's
                                // JSON form rather than the instance being sent.
                                mAdapter.addItem(new ChatLocal(new ChatParser().parse(new ChatParser().toJSONObject(chat
                                        .getChat()))));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mAdapter.notifyDataSetChanged();
                            setListSelection();
                        }
                    }
                });

            }
        }
    }

    /**
     * Non-frame chats are written to RabbitDB before any send attempt, so with no bound service
     * the message is stored but not sent. JSON and remote errors are only logged.
     */
    private void sendAndSaveMsg(ChatLocal chat) {
        ChatContent content = chat.getContent();
        if (!(content instanceof ChatContent.AudioFrame)) {
            RabbitDB.instance().addTalk(chat);
        }
        IConversationService service = mConvService.getService();
        try {
            if (null != service) {
                try {
                    // 判断是否是语音片段，如果是就发送bytes数据，否则使用json片段
                    if (content instanceof ChatContent.AudioFrame) {

                        mConvService.getService().sendAudioFrame(
                                new ChatParser().toJSONObject(chat.getChat()).toString(), chat.bytes);
                    } else {
                        // Text and other non-frame content travel to the service as the chat's
                        // JSON string.
                        mConvService.getService().sendMsg(new ChatParser().toJSONObject(chat.getChat()).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** 接收到的消息时间戳，用来在MQService中处理 */
    private long mAddtime = 0;

    /**
     * Starts MQService with the message-received action for the current
     * receiver and the given timestamp.
     */
    private void sendReceivedMsg(long addtime) {
        Intent intent = new Intent(mContext.getApplicationContext(), MQService.class);
        Bundle extras = new Bundle();
        extras.putLong(RabbitSetting.timesent, addtime);
        extras.putString("typeid", mReceiver.getId());// about friend
        intent.putExtras(extras);
        intent.setAction(mContext.getString(R.string.action_message_received));
        mContext.startService(intent);
        // Reset after reporting so the same timestamp is not reported twice.
        mAddtime = 0;
    }

    /**
     * Tells the service which receiver and thread are on screen and that its messages are read;
     * called from onResume and again on connect, since the service may not be bound when onResume
     * runs.
     */
    private void setConvState() {
        try {
            if (null != mConvService.getService()) {
                mConvService.getService().setCurrentConv(mReceiver.getId(), mThreadID);
                mConvService.getService().notifyMsgRead(mReceiver.getId());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The host must call this on resume; it marks the app as in front and cancels the notification
     * posted under the fixed id below.
     */
    public void onResume() {
        Log.i(TAG, "onResume");
        GlobalUserInfo.inFront = true;
        setConvState();
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(101117);
    }

    /**
     * Clearing the current conversation with an empty id and thread 0 lets the service treat
     * incoming messages as background ones while paused; any recording is ended and adapter
     * playback stops.
     */
    public void onPause() {
        Log.i(TAG, "onPause");
        GlobalUserInfo.inFront = false;
        try {
            if (null != mConvService.getService()) {
                mConvService.getService().setCurrentConv("", 0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mAudioUtil != null) {
            mAudioRecorder.onRecordEnd();
        }

        if (mAdapter != null)
            mAdapter.stopPlay();
    }

    /**
     * Stops audio when back is pressed while the recorder is shown.
     */
    public void onActivityKeyDown(int keyCode, KeyEvent event) {
        // The recorder is looked up in the host activity, and audio stops only while it is
        // visible; with no such view nothing happens.
        if (keyCode == KeyEvent.KEYCODE_BACK && null != mContext) {
            View record = ((Activity) mContext).findViewById(R.id.btn_record);
            if(null == record){
            	return;
            }
            int visibility = record.getVisibility();
            if (visibility == VISIBLE) {
                stopAudio();
            }
        }
    }

    /**
     * Stops playback and recording and releases AudioUtil; called on back, on destroy and by the
     * host.
     */
    public void stopAudio() {
        if (mAudioUtil != null) {
            Log.i(TAG, "stop playing and recording while destroy");
            mAudioUtil.stopPlay();
            mAudioUtil.stopRecord();
            mAudioUtil.release();
        }
    }

    /**
     * The callback is unregistered before unbinding, and unbind errors are only logged. Quitting
     * the looper ends MsgSendThread; Looper.quit drops messages still queued, such as a pending
     * draft save.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        try {
            if (null != mConvService.getService()) {
                mConvService.getService().setCurrentConv("", 0);
                mConvService.getService().unregisterCallback(mCallback, false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            mContext.unbindService(mServiceConn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mServiceConn = null;
        mConvService.setService(null);
        stopAudio();
        if (null != mMsgSendThread && null != mMsgSendThread.mCurrentLooper) {
            mMsgSendThread.mCurrentLooper.quit();
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent paramIntent) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 111:
            case 222:
                // The picture is processed off the UI thread; the path comes back through
                // mServiceHandler, and an empty path shows a toast instead of sending.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String path = IMUtil.onPhotoData((Activity) mContext, requestCode, resultCode,
                                paramIntent);
                        mServiceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (IMUtil.isEmptyString(path)) {
                                    Toast.makeText(mContext, "图片创建出问题了", 3000).show();
                                } else {
                                    ChatLocal chat = new ChatSender(mReceiver).createPicture(path);
                                    attemptChat(chat);
                                }
                            }
                        });
                    }
                }).start();
                break;
            case REQUEST_CODE_CARD:
                // A picked contact arrives as a JSON string and is sent as a contact chat, and
                // malformed JSON only shows a toast. Without the is_contact flag, the receiver's
                // own card is offered through onCardSend.
                boolean isContact = paramIntent.getBooleanExtra("is_contact", false);
                if (isContact) {
                    try {
                        String jStr = paramIntent.getStringExtra("contact");
                        Log.i(TAG, "contact: " + jStr);
                        ChatLocal chat = new ChatSender(mReceiver).createContact(jStr);
                        attemptChat(chat);
                    } catch (JSONException e) {
                        Utils.displayToast("联系人数据不合法");
                        Log.e(TAG, null == e ? "invalid contact" : e.getMessage());
                    }
                } else {
                    onCardSend();
                }
                break;
            case REQUEST_CODE_LOCATION:
                // The picker returns the location as JSON, parsed with ChatContentParser; a parse
                // failure is only logged and nothing is sent.
                String jstr = paramIntent.getStringExtra("location");
                try {
                    ChatContent.Location location = (ChatContent.Location) new ChatContentParser()
                            .parse(new JSONObject(jstr));
                    attemptChat(new ChatSender(mReceiver).createLocation(location));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 916:
                String smiley = paramIntent.getExtras().getString("smiley");
                onSelect(smiley);
                break;
            // The receivers come back as a JSON array of users. Each selected message is wrapped
            // in a new chat to those users with this client's id and the original content. Since
            // mResenders is not mReceiver, sendChat lists the copy here only when the ids match.
            case 788:
                String extras = paramIntent.getStringExtra("receivers");
                try {
                    mResenders
                            .setList(new GroupParser<User>(new UserParser()).parse(new JSONArray(extras)));
                    for (ChatLocal resend : mResendContents) {
                        // The empty text only builds the envelope; its content is replaced on the
                        // next lines.
                        ChatLocal chat = new ChatSender(mResenders).createText("");
                        chat.setClientid(RabbitSetting.CLIENT_ID);
                        chat.setContent(resend.getContent());
                        attemptChat(chat);
                    }
                    // After every copy has been queued, the selection is cleared and edit mode
                    // left; a JSON error skips both.
                    mResendContents.clear();
                    setEditing(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
            Log.i(TAG, "onActivityResult begin");

        }
    }

    /**
     * 发送对方名片
     * Sending the card of the other side after confirming.
     */
    private void onCardSend() {
        if (mReceiver.size() == 1) {
            String confirmMsg = String.format(mContext.getResources().getString(R.string.txt_im_card_confirm),
                    mReceiver.getName());
            new ConfirmDialog(mContext, confirmMsg, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirmYes() {
                    ChatLocal chat = new ChatSender(mReceiver).createCard();
                    attemptChat(chat);
                }

                @Override
                public void onConfirmNo() {

                }
            });
        }
    }

    /**
     * 切换模式
     * Switch the mode of input or the mode of yuying
     */
    private void switchMode() {

        if (mMediaModel == SMS) {
            return;
        }
        switch (mMediaModel) {
        case TEXT:
            mMediaModel = AUDIO;
            break;
        case AUDIO:
            mMediaModel = TEXT;
            break;
        default:
            break;
        }
        switchMode(mMediaModel);
        ConfigHelper.getInstance(mContext).saveIntKey("im_last_editor", mMediaModel);
    }

    /**
     * 切换模式
     * Switch the mode of input or the mode of yuying
     * 
     * @param currentMode
     *            =AUDIO or TEXT
     */
    private void switchMode(int currentMode) {
        if (currentMode == AUDIO) {
            mBtnSwitch.setImageResource(R.drawable.sms_text_mode);
            mETMessage.setVisibility(GONE);
            mBtnSend.setVisibility(GONE);
            mAudioRecorder.setVisibility(VISIBLE);
            mBtnMore.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mETMessage.getWindowToken(), 0);
        } else if (currentMode == TEXT) {
            mBtnSwitch.setImageResource(R.drawable.sms_audio_mode);
            mETMessage.setVisibility(VISIBLE);
            mETMessage.requestFocus();
            mBtnSend.setVisibility(VISIBLE);
            mAudioRecorder.setVisibility(GONE);

            mBtnMore.setVisibility(View.GONE);
            showSmiley();
        }
    }

    /**
     * Hides the smiley selector and shows the mode switcher
     */
    private void showSwitcher() {
        // SMS mode keeps the switcher hidden by showSmsTextOnly, so nothing changes there.
        if (mMediaModel == SMS) {
            return;
        }
        mSmileyChooser.setVisibility(GONE);
        mBtnSwitch.setVisibility(VISIBLE);
    }

    /**
     * Used when the history list or an item is touched: the switcher comes back and the keyboard
     * closes, except in SMS mode.
     */
    private void showSwitcherAndHideIME() {
        if (mMediaModel == SMS) {
            return;
        }
        showSwitcher();

        InputMethodManager imm2 = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm2.hideSoftInputFromWindow(mETMessage.getWindowToken(), 0);
    }

    /**
     * Shows the smiley selector and the soft keyboard
     */
    private void showSmiley() {
        if (mMediaModel == SMS) {
            return;
        }
        mSmileyChooser.setVisibility(VISIBLE);
        mBtnSwitch.setVisibility(GONE);
        // Asks for the soft keyboard on the message field along with the selector; in SMS mode
        // none of this happens.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mETMessage, 0);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        // 语音按钮 change from yu or yin mode
        case R.id.sms_text_audio_switcher:
            switchMode();
            break;
        // Text of only spaces is refused with a toast. Non-robot chats in SMS mode are flagged
        // isSms so attemptChat sends them as SMS. Clearing the field fires the TextWatcher with
        // empty text, which deletes the draft.
        case R.id.btn_message: {
            // 消息按钮
            String msg = mETMessage.getText().toString();
            if (IMUtil.isNotEmptyString(msg.trim())) {
                ChatLocal chat = new ChatSender(mReceiver).createText(msg);
                if (mMediaModel == SMS && !isRobot) {
                    chat.isSms = true;
                }
                attemptChat(chat);
                mETMessage.setText("");
            } else {
                Toast.makeText(mContext, "请不要输入纯空格字符", 5000).show();
            }
            break;
        }
        // Group chats get the menu without the card option, matching onCardSend, which only works
        // for one receiver.
        case R.id.img_btn_right:
        case R.id.sms_more_media:
            // 显示更多的发送选项
            if (mReceiver.size() > 1) {
                mIMQuickAction.showMoreWithoutCard(v);
            } else {
                mIMQuickAction.showMore(v);
            }
            break;
        // The adapter's selection becomes the shared list that the delete message on MsgSendThread
        // reads.
        case R.id.btn_del:
            mResendContents.clear();
            mResendContents = mAdapter.getSelected();
            delete();
            break;
        case R.id.btn_forward: {
            mResendContents.clear();
            mResendContents = mAdapter.getSelected();
            forward();
            break;
        }
        // Opens the web history with the user's OAuth token. A group is addressed by the MD5 of
        // its id and a single user by the id itself, and the server is chosen by
        // MoMoHttpApi.configType.
        case R.id.btn_history:
            String uid = mReceiver.getId();
            if (mReceiver.getList().size() > 1) {
                uid = Utils.stringToMD5(mReceiver.getId());
            }
            if (MoMoHttpApi.configType == MoMoHttpApi.MOMO_CONFIG_TYPE.SIMULATE){
                GlobalUserInfo.openMoMoUrl(mContext, "https://m.simulate.chat-app.example/t/chats/" + uid + "?token="+GlobalUserInfo.getOAuthKey(),
                		true);
            } else{            
                GlobalUserInfo.openMoMoUrl(mContext, "https://m.chat-app.example/t/chats/" + uid + "?token="+GlobalUserInfo.getOAuthKey(),
                		true);
            }
            break;
        case R.id.btn_location: {
            onActionLocation();
            break;
        }
        case R.id.btn_card: {
            onActionCard();
            break;
        }
        case R.id.btn_refresh: {
            onActionRefresh();
            break;
        }
        case R.id.btn_camera: {
            onActionCamera();
            break;
        }
        case R.id.btn_album: {
            onActionAlbum();
            break;
        }
        // The left title button belongs to the host; it is kept on first click so setEditing can
        // change its icon, and setEditing does nothing until then.
        case R.id.img_btn_left:
            if (null == mBtnLeft) {
                mBtnLeft = (ImageButton) v;
            }
            setEditing(!mAdapter.isEditing());
            break;
        case R.id.btn_delete:
            onActionDel();
            break;
        default:
            break;
        }
    }

    /**
     * Edit mode swaps the send area for the delete and forward bar and closes the keyboard;
     * leaving it restores the send area.
     */
    private void setEditing(boolean isEditing) {
        if (null != mBtnLeft) {
            mAdapter.setEditing(isEditing);
            if (mAdapter.isEditing()) {
                // 编辑模式
                mBtnLeft.setImageResource(R.drawable.chat_edit_cancel);
                mEditArea.setVisibility(VISIBLE);
                mSendingArea.setVisibility(GONE);
                // 收缩键盘
                InputMethodManager imm2 = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm2.hideSoftInputFromWindow(mETMessage.getWindowToken(), 0);
            } else {
                mBtnLeft.setImageResource(R.drawable.chat_edit);
                mEditArea.setVisibility(GONE);
                mSendingArea.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        Log.i(TAG, "onKeyUp" + event.getRepeatCount());
        // Back leaves edit mode and returns true to mark the key as handled; in any other case the
        // key is not handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK && mAdapter.isEditing()) {
            setEditing(false);
            result = true;
        }
        return result;
    }

    @Override
    public void onIMEClose() {
        showSwitcher();
    }

    /**
     * 取选中的列表项
     * Get the selected items list from the method <code>getSelected</code>
     */
    private Group<ChatLocal> mResendContents = new Group<ChatLocal>();

    private UserList mResenders = new UserList();// 用来临时存储将要转发的对象

    /**
     * Inserts the smiley after the selection end without replacing the selection, then redraws
     * emoji spans. For "abc" with the cursor at 1 and smiley "[x]", the text becomes "a[x]bc" and
     * the cursor goes to 4. An empty field or a cursor at the end goes to the new end, and a
     * selected range keeps its old offsets.
     */
    private void onSelect(String smiley) {
        String current = mETMessage.getText().toString();

        final int nowSelectStart = mETMessage.getSelectionStart();
        final int nowSelectEnd = mETMessage.getSelectionEnd();

        String pre = current.substring(0, mETMessage.getSelectionEnd());
        String last;
        if (current.length() > 0) {
            last = current.substring(mETMessage.getSelectionEnd(), current.length());
        } else {
            last = "";
        }

        String result = pre + smiley + last;
        SpannableStringBuilder emojiStr = TextViewUtil.addEmojiSmileySpans(mContext, result, 1);
        // Setting the text fires the TextWatcher, so the smiley is saved in the draft too.
        mETMessage.setText(emojiStr);
        if ((nowSelectStart == nowSelectEnd && nowSelectEnd == current.length()) || current.equals("")) {
            mETMessage.setSelection(result.length());
        } else if (nowSelectEnd != nowSelectStart) {
            mETMessage.setSelection(nowSelectStart, nowSelectEnd);
        } else {
            mETMessage.setSelection(smiley.length() + nowSelectStart);
        }

        Log.i(TAG, "onSmiley select" + mETMessage.getText().toString());
    }

    /**
     * One-to-one chats send each streamed AudioFrame as it arrives; group chats ignore frames and
     * send only the finished Audio.
     */
    @Override
    public void onAudioFrame(ChatLocal audioFrame) {

        Log.i(TAG, "on audio frame: " + audioFrame.getId());
        ChatContent content = audioFrame.getContent();
        if (mReceiver.size() == 1) {
            if (content instanceof ChatContent.AudioFrame) {
                attemptChat(audioFrame);
                Log.i(TAG, "on audio frame: " + audioFrame.getId() + " is frame.");
            }
        } else {
            if (content instanceof ChatContent.Audio) {
                attemptChat(audioFrame);
            }
        }
    }

    @Override
    public void onRecordComplete(String url, long duration) {
        Log.i(TAG, "onRecordComplete");
        FlurryAgent.logEvent(FLURRY_IM_AUDIO);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
        // Positions include the header view, so the header itself and out-of-range positions fall
        // into the empty branch.
        int position = pos - mList.getHeaderViewsCount();
        if (position < 0 || position >= mAdapter.getCount()) {

        } else {
            final ChatLocal chat = (ChatLocal) mAdapter.getItem(position);
            // Time rows and edit mode get no menu.
            if (chat.getContent() instanceof ChatContent.Time || mAdapter.isEditing()) {

            } else {
                ArrayList<ChatItemQuickAction.ChatQuickAction> actions = new ArrayList<ChatItemQuickAction.ChatQuickAction>();
                // Chats in state 6 (set when the name check is cancelled) or state 4 (set on
                // resend) offer RESEND; all others offer FORWARD. COPY appears only for text, and
                // DELETE always.
                if (chat.getState() == 6 || chat.getState() == 4) {
                    actions.add(ChatItemQuickAction.ChatQuickAction.RESEND);
                } else {
                    actions.add(ChatItemQuickAction.ChatQuickAction.FORWARD);
                }
                if (chat.getContent() instanceof ChatContent.Text) {
                    actions.add(ChatItemQuickAction.ChatQuickAction.COPY);
                }
                actions.add(ChatItemQuickAction.ChatQuickAction.DELETE);
                ChatItemQuickAction.showAction(mContext,
                        actions.toArray(new ChatItemQuickAction.ChatQuickAction[actions.size()]),
                        new ChatItemQuickAction.ChatQuickActionResult() {

                            @Override
                            public void onSelect(ChatItemQuickAction.ChatQuickAction action) {
                                switch (action) {
                                case DELETE:
                                    mResendContents.clear();
                                    mResendContents.add(chat);
                                    delete();
                                    break;
                                case COPY:
                                    ClipboardManager clipboard = (ClipboardManager) mContext
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(((ChatContent.Text) chat.getContent()).getText());
                                    break;
                                case FORWARD: {
                                    mResendContents.clear();
                                    mResendContents.add(chat);
                                    forward();
                                    break;
                                }
                                case RESEND:
                                    onResend(chat);
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
            }
        }
        // Returns false, so the long click is not marked as handled.
        return false;
    }

    public void setOnConversationActivityListener(OnConversationActivityListener mOnConversationActivityListener) {
        this.mOnConversationActivityListener = mOnConversationActivityListener;
    }

    public OnConversationActivityListener getOnConversationActivityListener() {
        return mOnConversationActivityListener;
    }

    /**
     * The only message iHandler handles; it carries the list built by initDataFromDB.
     */
    private static final int MSG_NEW_INCOME = 201;
    /**
     * Handler() binds to the looper of the thread that constructed this view; besides history
     * loads, it carries posted runnables from timers, the refresh thread and audioRecorderHelper.
     */
    private Handler iHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_NEW_INCOME:
                Group<ChatLocal> list = (Group<ChatLocal>) msg.obj;
                // setItems replaces the whole list, so a reload after refresh does not duplicate
                // rows.
                mAdapter.setItems(list);
                mAdapter.notifyDataSetChanged();
                setHistoryTools();
                setListSelection();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Replaces the local history with the server's copy and reloads it.
     * <p/>
     * On a MoMoException its error code is kept and nothing is reloaded.
     */
    private void refreshAndClearLocalData() {

        // Runs with a loading dialog. On success the local talk for this receiver is deleted and
        // the server copy is written back; after a MoMoException (code other than 200) the dialog
        // closes and nothing reloads.
        final LoadingDialog dialog = new LoadingDialog(mContext);
        dialog.show();
        new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "refreshing conversation detail list");
                int code = 200;

                try {

                    Group<ChatLocal> chats = new ChatLocalParser().toLocal(MoMoHttpApi.getIMMore(mReceiver));// 调用http请求并返回结果
                    RabbitDB.instance().deleteTalk(mReceiver.getId());

                    // Walks from the end of the server list to its start, so the last element is
                    // written first. Incoming chats are saved with state 1 and outgoing ones keep
                    // their state.
                    for (ListIterator<ChatLocal> itr = chats.listIterator(chats.size()); itr
                            .hasPrevious();) {
                        ChatLocal chat = itr.previous();
                        if (!chat.isOut()) {
                            chat.setState(1);
                        }
                        RabbitDB.instance().addTalk(chat);
                    }

                } catch (MoMoException e) {
                    code = e.getCode();
                    e.printStackTrace();
                }
                final int ret = code;
                iHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (ret == 200) {
                            initDataFromDB();// 重新获取数据
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * 名片点击
     * Card clicked
     */
    @Override
    public void onCardClick() {
        // Card clicks are passed to the host through onCardSwitch when a listener is set.
        if (null != getOnConversationActivityListener()) {
            getOnConversationActivityListener().onCardSwitch();
        }
    }

    // 离线短信发送
    @Override
    public void onSmsSendClick(final ChatLocal chat) {
        // A missing service is turned into a RemoteException so both cases take the same failure
        // path: the talk with the other party is marked as a failed SMS on a background thread. A
        // JSON error from createMobileSms is only logged.
        try {
            try {
                IConversationService service = mConvService.getService();
                if (null == service) {
                    throw new RemoteException();
                }
                service.sendMsg(IMUtil.createMobileSms(chat));
            } catch (RemoteException e) {
                e.printStackTrace();
                new Thread() {
                    @Override
                    public void run() {
                        // 设置状态为失败
                        RabbitDB.instance().setTalkStateSmsFail(chat.getOther().getId(), 0);
                    }
                }.start();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Analytics event names logged through FlurryAgent for each quick action.
     */
    private static final String FLURRY_IM_CAMERA = "按拍照";

    @Override
    public void onActionCamera() {
        // The picture result comes back through onActivityResult on the host.
        StartForResults.getPicFromCamera((Activity) mContext);
        FlurryAgent.logEvent(FLURRY_IM_CAMERA);
    }

    private static final String FLURRY_IM_ALBUM = "按选照片";

    @Override
    public void onActionAlbum() {
        StartForResults.getPicFromAlbum((Activity) mContext);
        FlurryAgent.logEvent(FLURRY_IM_ALBUM);
    }

    private static final String FLURRY_IM_REFRESH = "刷新私聊";

    @Override
    public void onActionRefresh() {
        refreshAndClearLocalData();
        FlurryAgent.logEvent(FLURRY_IM_REFRESH);
    }

    private final static String FLURRY_IM_DEL = "删除私聊";

    @Override
    public void onActionDel() {
        // Queues a delete-all with the local-only argument, so MsgSendThread skips the server call
        // and only notifies the service before leaving edit mode.
        FlurryAgent.logEvent(FLURRY_IM_DEL);
        if (null != mMsgSendThread && null != mMsgSendThread.mHandler) {
            Message msg = mMsgSendThread.mHandler.obtainMessage(MsgSendThread.WHAT_IM_DEL_ALL);
            msg.arg1 = MsgSendThread.ARG1_IM_DEL_LOCAL;
            mMsgSendThread.mHandler.sendMessage(msg);
        }
    }

    private final static String FLURRY_IM_LOCATION = "发送地图";

    @Override
    public void onActionLocation() {
        ((Activity) mContext).startActivityForResult(new Intent(mContext, LocationPickerActivity.class),
                REQUEST_CODE_LOCATION);
        FlurryAgent.logEvent(FLURRY_IM_LOCATION);
    }

    private final static String FLURRY_IM_CARD = "发送名片";

    @Override
    public void onActionCard() {
        FlurryAgent.logEvent(FLURRY_IM_CARD);
        ((Activity) mContext).startActivityForResult(new Intent(mContext, CardSelectActivity.class), REQUEST_CODE_CARD);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only when the finger lifts and returns false, so the list still scrolls and the
        // field still places its cursor.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            int id_ = v.getId();
            switch (id_) {
            case R.id.talk_history:
                showSwitcherAndHideIME();
                break;
            case R.id.message_content:
                showSmiley();
                break;
            default:
                break;
            }
        }
        return false;
    }

    @Override
    public void onRecordStart() {
        Log.i(TAG, "onRecordStart");
        if (null != mOnConversationActivityListener) {
            mOnConversationActivityListener.onSetPagingEnabled(false);
        }
        audioRecorderHelper.onReset();
    }

    @Override
    public void onRecordStop() {
        Log.i(TAG, "onRecordStop");
        if (null != mOnConversationActivityListener) {
            mOnConversationActivityListener.onSetPagingEnabled(true);
        }
    }

    @Override
    public void onRecordPrepared() {

    }

    @Override
    public void onRecordBuffer(byte[] buffer) {

    }

    /**
     * Lets the host end a recording in progress; it does nothing before the recorder view exists.
     */
    public void onRecordEnd() {
        if (null != mAudioRecorder) {
            mAudioRecorder.onRecordEnd();
        }
    }

    /**
     * Set once in constructing from the receiver; 0 or below means no thread yet.
     */
    private long mThreadID = 0;

    private void beforeSending(IMUtil.CheckNameListener l) {
        // The check runs through IMUtil with mServiceHandler passed along; the listener decides
        // whether the chat is sent normally or saved with state 6.
        IMUtil.checkNameOfExperiences(mContext, l, mServiceHandler);
    }

    @Override
    public void onRecordFail(String which) {
        Log.i(TAG, "onRecordFail: " + which);
        mAdapter.removeItemByID(which);
    }

    @Override
    public void onRecordComplete(ChatLocal chat) {
        mAdapter.setItemState(chat);
        mAdapter.notifyDataSetChanged();
        mAdapter.tryToPlay();
    }

    @Override
    public void onResend(final ChatLocal chat) {
        if (!chat.isMms) {
            if (chat.isMmsSms()) {
                if (null != chat.uri && chat.isSms) {
                    MessageManager.deleteMessage(mContext, chat.uri, true);
                }
            } else {
                RabbitDB.instance().deleteMessage(chat.getId());
            }
            mAdapter.removeItem(chat);
            chat.setState(4);
            attemptChat(chat);
        }
    }

    @Override
    public void onItemClick(ChatLocal chat) {
        showSwitcherAndHideIME();
        if(null == chat){
        	return;
        }
		ChatContent content = chat.getContent();
		if(content instanceof ChatContent.Contact){
			ChatContent.Contact contact = (ChatContent.Contact)chat.getContent();
			Intent intent = new Intent(mContext, ContactDetailsActivity.class);
			try {
				intent.putExtra("contact", (new ChatContactParser().toJSONObject(contact).toString()));
				mContext.startActivity(intent);
			} catch (JSONException e) {
				Utils.displayToast("联系人数据解析失败");
				e.printStackTrace();
			}
		}
    }

    @Override
    public void onSelectionChanged(int count, int mms) {
        if (count <= 0) {
            mBtnForward.setEnabled(false);
            mBtnDel.setEnabled(false);
        } else {
            mBtnForward.setEnabled(mms <= 0);
            mBtnDel.setEnabled(true);
        }
    }

    /**
     * 删除，一般由确认之后执行
     * Delete the parcels that selected from the method <code>getSelected</code>
     */
    private void delete() {
        // Always local-only, so no server deletion is requested; when the send thread is not ready
        // the request is dropped.
        if (null != mMsgSendThread && null != mMsgSendThread.mHandler) {
            Message msg = mMsgSendThread.mHandler.obtainMessage(MsgSendThread.WHAT_IM_DEL);
            msg.arg1 = MsgSendThread.ARG1_IM_DEL_LOCAL;
            mMsgSendThread.mHandler.sendMessage(msg);
        }
    }

    /**
     * Forwarding the parcels that selected from the method <code>getSelected</code>
     */
    private void forward() {
        // The result comes back in onActivityResult under request code 788.
        final Intent uIntent = new Intent(mContext, SelectorActivity.class);
        uIntent.setAction("ACTION_USER_PICK");
        ((Activity) mContext).startActivityForResult(uIntent, 788);
    }

    private static final String FLURRY_IM_NAME_CANCEL = "取消输入名字";
    MsgSendThread mMsgSendThread;

    /**
     * A looper thread for work kept off the UI thread: drafts, sends and deletions. mHandler and
     * mCurrentLooper are set inside run(), so they are null until the thread starts, and callers
     * check for that.
     */
    private class MsgSendThread extends Thread {
        public static final int WHAT_SEND_MSG = 1;
        public static final int WHAT_IM_DEL = 2;
        public static final int WHAT_IM_DEL_ALL = 3;
        public static final int WHAT_DRAFT_CHANGE = 4;
        /**
         * BOTH also deletes on the server through MoMoHttpApi; LOCAL skips the server call. All
         * callers shown pass LOCAL.
         */
        public static final int ARG1_IM_DEL_BOTH = 1;
        public static final int ARG1_IM_DEL_LOCAL = 2;
        public Handler mHandler;
        public Looper mCurrentLooper;

        @Override
        public void run() {
            Looper.prepare();
            mCurrentLooper = Looper.myLooper();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case WHAT_DRAFT_CHANGE: {
                        String text = (String) msg.obj;
                        saveDraft(text);
                    }
                        break;
                    case WHAT_SEND_MSG:
                        // Anything other than a ChatLocal is ignored.
                        if (msg.obj instanceof ChatLocal) {
                            final ChatLocal chat = (ChatLocal) msg.obj;
                            sendAndSaveMsg(chat);
                        }
                        break;
                    // The server delete runs only for BOTH, and failure only flips the result. The
                    // UI part then runs on mServiceHandler: SMS and MMS rows with a uri are
                    // deleted from the message store, other rows are reported to the service, and
                    // each row is removed from the adapter before the list is cleared and edit
                    // mode left.
                    case WHAT_IM_DEL: {
                        boolean result = true;
                        if (ARG1_IM_DEL_BOTH == msg.arg1) {
                            try {
                                MoMoHttpApi.postIMDelete(new ChatLocalParser().toChat(mResendContents));
                            } catch (MoMoException e) {
                                result = false;
                            }
                        }
                        final boolean success = result;
                        mServiceHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!success) {
                                    Toast.makeText(mContext, "消息删除失败", 5000);
                                }

                                for (ChatLocal del : mResendContents) {
                                    if (del.isMmsSms()) {
                                        if (null != del.uri) {
                                            MessageManager.deleteMessage(mContext, del.uri, true);
                                        }
                                    } else if (null != mConvService.getService()) {
                                        try {
                                            mConvService.getService().notifyMsgDel(del.getId(),
                                                    del.getOther().getId(), del.isMmsSms(), mThreadID);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    mAdapter.removeItem(del);
                                }
                                mResendContents.clear();
                                setEditing(false);

                            }
                        });
                    }
                        break;
                    // For BOTH, all messages with the receiver are deleted on the server; in every
                    // case the service is told the conversation was deleted, from this thread, and
                    // edit mode is left on the UI thread.
                    case WHAT_IM_DEL_ALL: {
                        boolean result = true;
                        if (ARG1_IM_DEL_BOTH == msg.arg1) {
                            try {
                                MoMoHttpApi.postIMDeleteAll(mReceiver);
                            } catch (MoMoException e) {
                                result = false;
                                e.printStackTrace();
                            }
                        }

                        final boolean success = result;
                        try {
                            mConvService.getService().notifyConvDel(mReceiver.getId(), mThreadID);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        mServiceHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!success) {
                                    Toast.makeText(mContext, "消息删除失败", 5000);
                                }
                                setEditing(false);

                            }
                        });
                    }
                        break;
                    default:
                        break;
                    }
                }

            };
            Looper.loop();
        }
    }

    interface OnDelConfirm {
        void onBoth();

        void onLocal(boolean delServer);
    }

    private static final String FLURRY_IM_AUDIO = "发送录音";

    /**
     * Bound to the constructing thread's looper and fed by mCallback from binder threads. After
     * each case except a returned incoming row, the adapter is notified at the bottom of the
     * method.
     */
    private Handler mServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_CHAT_RECEIVE: {
                final ChatLocal chat = (ChatLocal) msg.obj;
                // A card from the other side is reported to the host even when it belongs to
                // another conversation.
                if (chat.getContent() instanceof ChatContent.Card && !chat.isOut()) {
                    if (null != getOnConversationActivityListener()) {
                        Log.i(TAG, "onCardGot");
                        getOnConversationActivityListener().onCardGot();
                    }
                }
                if (chat.getOther().getId().equals(mReceiver.getId())) {
                    // An echo of a message this client sent updates the existing row's state
                    // instead of adding a new one; state 6 also tells the helper that sending
                    // failed.
                    if (chat.isOut() && chat.getClientid() == RabbitSetting.CLIENT_ID) {
                        if (chat.getState() == 6) {
                            audioRecorderHelper.setFailSent(true);
                        }
                        // 对本机当前客户端发来的消息，用sent状态更新
                        mAdapter.setItemState(chat);
                    } else {
                        // Other rows (not audio frames) are added with the transcript mode set to
                        // always scroll. A 200 ms timer, switching back through iHandler, then
                        // disables it again; ChatBaseAdapter.addingItem is raised and lowered
                        // around that window.
                        if (!(chat.getContent() instanceof ChatContent.AudioFrame)) {
                            ChatBaseAdapter.addingItem++;
                            mList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            mAdapter.addItem(chat);
                            mAdapter.notifyDataSetChanged();
                            setListSelection();
                            final Timer idleTimer = new Timer();
                            TimerTask t = new TimerTask() {
                                @Override
                                public void run() {
                                    idleTimer.cancel();
                                    iHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatBaseAdapter.addingItem--;
                                            mList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                                        }
                                    });
                                }
                            };
                            idleTimer.schedule(t, 200);
                            Log.i(TAG, "setting selection");
                        }
                        // Returns early because the adapter was already notified above.
                        return;
                    }
                }
            }
                break;
            case WHAT_CHAT_ROGER: {
                // Receipts update row states only when the sender is this conversation's receiver.
                Roger roger = (Roger) msg.obj;
                if (mReceiver.getId().equals(roger.getSender())) {
                    mAdapter.setItemState(roger);
                }
            }
                break;
            case WHAT_CONV_DEL:
                // Sent by onConvDel when the deleted conversation matches this one.
                mAdapter.clear();
                break;
            default:
                break;
            }
            mAdapter.notifyDataSetChanged();
        }

    };

    private ServiceConnection mServiceConn = new ServiceConnection() {
        // Runs when the service goes away unexpectedly: the current conversation is cleared and
        // the callback unregistered if the binder still answers, then the reference is dropped.
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "onServiceDisconnected");

            try {
                if (null != mConvService.getService()) {
                    mConvService.getService().setCurrentConv("", 0);
                    mConvService.getService().unregisterCallback(mCallback, false);

                }
            } catch (final RemoteException re) {
                Log.w(TAG, "service unbind error:" + re.getMessage());
                re.printStackTrace();
            }

            mConvService.setService(null);
        }

        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.i(TAG, "onServiceConnected");
            // The conversation is marked current and read before the callback is registered, so
            // the service knows which messages are on screen.
            mConvService.setService(IConversationService.Stub.asInterface(service));
            try {
                if (null != mConvService.getService()) {

                    setConvState();
                    mConvService.getService().registerCallback(mCallback, false);
                }

            } catch (final RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Called by the service on binder threads; every UI change is handed to mServiceHandler or
     * posted to it.
     */
    private IMessageTransfer mCallback = new IMessageTransfer.Stub() {
        @Override
        public void setUserInfo(boolean isWifi, String email, String authToken, String DBName, String screen_name,
                int upsetEnabled) throws RemoteException {
        }

        /**
         * 新消息到来时调用
         * On the new message coming to the application.
         */
        @Override
        public void onMsgReceive(String content) throws RemoteException {
            Log.i(TAG, "Message on Activity: " + content);
            // For kinds other than "sms" and "group_sms", or bad JSON, the message goes out with
            // what 0, which mServiceHandler treats by only refreshing the adapter.
            Message message = new Message();
            try {
                JSONObject json = new JSONObject(content);
                String kind = json.getString("kind");
                if ("sms".equals(kind) || "group_sms".equals(kind)) {
                    message.what = WHAT_CHAT_RECEIVE;

                    ChatLocal chat = new ChatLocal(new ChatParser().parse(json));
                    message.obj = (chat);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mServiceHandler.sendMessage(message);
        }

        /**
         * 对方完成reciver接收消息时调用
         * On the talker finish receiving the message.
         */
        @Override
        public void onRoger(String json) throws RemoteException {
            Log.i(TAG, "Roger on Activity: " + json);
            Message message = new Message();
            message.what = WHAT_CHAT_ROGER;
            try {
                JSONObject j = new JSONObject(json);
                // A parse failure skips sending, so no state change reaches the list.
                message.obj = (new RogerParser().parse(j));
                mServiceHandler.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConvChange(String convStringjson) throws RemoteException {
        }

        @Override
        public void onSmsMms(String uri) throws RemoteException {
            Log.i(TAG, "got new sms or mms: " + uri);
            Uri u = Uri.parse(uri);
            // Loads the message behind the uri from the system store and converts it to a
            // ChatLocal before matching it to this conversation.
            final ChatLocal chat = MSConvManager.msgToChat(mContext, MessageManager.getMmsSms(mContext, u));
            if ((!chat.getOther().unCachedUid() && null != chat.getOther().getId() && chat.getOther().getId()
                    .equals(mReceiver.getId()))
                    || (null != chat.getOther().getMobile() && chat.getOther().getMobile()
                            .equals(chat.getOther().getMobile()))) {
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }

        @Override
        public void onConvRefresh() throws RemoteException {

        }

        @Override
        public void onSmsSendStatus(final String chat, String uri, final long threadID) throws RemoteException {
            // Applies only when the status belongs to this conversation's thread and that thread
            // exists; the row is matched with its uri and the SMS flag set.
            if (threadID == mThreadID && mThreadID > 0) {
                try {
                    final ChatLocal hey = new ChatLocal((new ChatParser().parse(new JSONObject(chat))));
                    hey.uri = (Uri.parse(uri));
                    hey.isSms = (true);
                    mServiceHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mAdapter.setItemState(hey);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onConvDel(String receiver, long threadID) throws RemoteException {

            // && binds tighter than ||, so the check is: a valid receiver id equal to this one, or
            // a positive thread id equal to this thread.
            if ((!User.wrongUid(receiver) && mReceiver.getId().equals(receiver)) || mThreadID > 0
                    && mThreadID == threadID) {

                Message message = new Message();
                message.what = WHAT_CONV_DEL;
                mServiceHandler.sendMessage(message);
            }
        }

        @Override
        public void onConvRead(String receiver) throws RemoteException {

        }
    };

    /**
     * What-codes for mServiceHandler only; they may overlap MsgSendThread's codes because the two
     * handlers are separate.
     */
    private static final int WHAT_CONV_DEL = 6;
    private static final int WHAT_CHAT_ROGER = 2;
    private static final int WHAT_CHAT_RECEIVE = 1;
}
