/*
 * Shows one contact with its name, phone numbers and the matching user cards, and offers
 * conversation, SMS, call, system-contact view and delete actions. onCreate loads the contact from
 * a group, an event or the main contact list, depending on the starting_flag extra, and builds the
 * phone rows once. Each onResume runs initCardList, which reads a cached card per phone and asks
 * the server on a worker thread for the missing or stale ones. It then posts MSG_GET_CARD_COMPLETE
 * to mHandler, which installs that pass's list and map as mCardList and mCardMap and builds the
 * card rows. The click handlers read those two collections to match numbers to users, and deletion
 * runs on its own thread and reports back through the same handler.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.api.parsers.json.UserParser;
import cn.com.nd.momo.sync.manager.ContactSyncManager;
import cn.com.nd.momo.api.sync.LocalContactsManager;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;
import cn.com.nd.momo.api.types.Avatar;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.util.Utils;
import cn.com.nd.momo.manager.CardManager;
import cn.com.nd.momo.manager.GroupContactManager;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.view.CustomImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfoActivity extends Activity implements View.OnClickListener {
    private final String TAG = "ContactInfoAcitivity";
    private LayoutInflater mInflater;

    /**
     * Intent extra that holds the contact id; when the extra is missing, the id reads as 0.
     */
    public final static String CONTACT_ID = "contact_id";
    private long mContactId = 0;
    private Contact mContact = null;

    private ProgressDialog mProgressDlg = null;
    private Button mBtnSms = null;
    private Button mBtnDetails = null;
    private Button mBtnDelete = null;

    private LinearLayout mCardLayoutContainer = null;
    private LinearLayout mCardLayout = null;
    private LinearLayout mCardWaitingLayout = null;

    private LinearLayout mConversationLayout = null;
    private TextView mConversationText = null;
    /**
     * The cards currently shown, which the click handlers read. Only the handler replaces this
     * list, swapping in a whole new one; nothing adds to it in place.
     */
    private List<Contact> mCardList = new ArrayList<Contact>();
    /**
     * Maps a card's user id to the phone number it was found through. Only the first number seen
     * for an id is kept, and the card rows and the conversation chooser resolve numbers through
     * this map.
     */
    private Map<Long, String> mCardMap = new HashMap<Long, String>();
    // The collections the latest pass fills; the handler makes them the two above once it completes.
    private List<Contact> mPassCardList = null;
    private Map<Long, String> mPassCardMap = null;

    // 标记是否无网络连接
    private boolean mNoNetwork = false;
    /**
     * Set when a cached card has a status below MOMO. After the card list completes, the handler
     * then starts upateCardFromServer.
     */
    private boolean mHaveUnActivated = false;

    /**
     * Codes handled by mHandler. The delete codes come from deleteContact's thread and the
     * completion code from initCardList.
     */
    public final static int MSG_DELETE_CONTACT_SUCCESS = 11;
    public final static int MSG_DELETE_CONTACT_FAILED = 12;
    public final static int MSG_GET_CARD_SUCCESS = 13;
    public final static int MSG_GET_CARD_COMPLETE = 14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_info_activity);

        Intent intent = getIntent();
        mContactId = intent.getLongExtra(CONTACT_ID, 0);
        // A group's or an event's member (GroupContactsListActivity) comes from the group tables.
        String startingFlag = intent.getStringExtra("starting_flag");
        // Calling equals on the constant keeps a missing starting_flag, which is null, on the
        // default branch.
        if ("show_group_user".equals(startingFlag)) {
            mContact = GroupContactManager.getGroupMember(intent.getLongExtra("group_id", 0), mContactId);
        } else if ("show_activity_user".equals(startingFlag)) {
            mContact = GroupContactManager.getActivityMember(intent.getLongExtra("activity_id", 0), mContactId);
        } else {
            mContact = MoMoContactsManager.getInstance().getContactById(mContactId);
        }

        // With no contact, finish() is called inside onCreate, so the system skips onResume and
        // initCardList never reads a null mContact.
        if (mContact == null) {
            if (SyncManager.getInstance(getApplicationContext()).isSyncInProgress()) {
                Utils.displayToast("正在进行同步，请稍候……",
                        Toast.LENGTH_SHORT);
            } else {
                Utils.displayToast("获取联系人信息失败",
                        Toast.LENGTH_SHORT);
            }
            finish();
        } else {
            TextView nameView = (TextView) findViewById(R.id.txt_name);
            nameView.setText(mContact.getFormatName());

            mConversationLayout = (LinearLayout)findViewById(R.id.layout_begin_conversation);
            mConversationLayout.setOnClickListener(this);
            mConversationText = (TextView)findViewById(R.id.txt_conversation);

            // The inflater must exist before initPhoneList below and before any card row is
            // inflated.
            mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            mBtnSms = (Button) findViewById(R.id.btn_sms);
            mBtnDetails = (Button) findViewById(R.id.btn_details);
            mBtnDelete = (Button) findViewById(R.id.btn_delete);
            mBtnSms.setOnClickListener(this);
            mBtnDetails.setOnClickListener(this);
            mBtnDelete.setOnClickListener(this);

            // The phone rows are built only once here, while the card section is rebuilt on every
            // onResume.
            initPhoneList();
        }

    }

    private void initCardList() {
        // initCardList runs on every onResume. Each pass fills new collections of its own, so a
        // lookup thread of an earlier pass never writes those shown or iterated by the Wi-Fi refresh.
        final List<Contact> cardList = mPassCardList = new ArrayList<Contact>();
        final Map<Long, String> cardMap = mPassCardMap = new HashMap<Long, String>();

        // The card views are looked up again on each pass, because initCardLayout and initCardItem
        // use these fields.
        mCardLayout = (LinearLayout) findViewById(R.id.layout_card_list);
        mCardLayoutContainer = (LinearLayout) findViewById(R.id.layout_card_list_container);
        mCardWaitingLayout = (LinearLayout) findViewById(R.id.layout_card_waiting);
        List<String> phoneList = mContact.getPhoneList();

        // 电话号码个数少于1时不显示手机名片
        if (phoneList.size() < 1) {
            // No message is posted on this path, so the handler does not run and the conversation
            // button keeps its layout state.
            mCardLayoutContainer.setVisibility(View.GONE);
        } else {
            final List<String> mobileList = new ArrayList<String>();
            List<String> phoneList2 = mContact.getPhoneList();
            final String name = mContact.getFormatName();
            Contact contact = null;
            CardManager manager = CardManager.getInstance();

            // Each phone is sent to the server, added from the cache, or skipped. The result
            // depends on the cached card's uid and age, and the request list is filled in
            // phone-list order.
            for (String phone : phoneList2) {
                // 从缓存中获取
                contact = manager.getCardFromDababase(phone);
                long nowTime = System.currentTimeMillis();

                if (contact != null) {
                    // A cached uid of -1 matches none of these branches, so that phone is neither
                    // requested nor shown, while any other uid below 1, such as 0, is requested.
                    // 1296000000 ms is 15 × 86,400,000, that is fifteen days. For example, a card
                    // stamped 16 days ago gives a sum one day before now, so it is re-requested
                    // and, until the server answers, it is not taken from the cache.
                    if (contact.getUid() < 1 && contact.getUid() != -1) {
                        // 系统中无此用户本地名片，向服务器请求
                        mobileList.add(phone);
                    } else if (contact.getUid() > 0 && contact.getModifyDate() + 1296000000L < nowTime) {
                        // 有本地名片，距离上次向服务器更新超过十五天，再次请求服务器
                        mobileList.add(phone);
                    } else if (contact.getUid() > 0) {
                        long userId = contact.getUid();
                        // If two numbers resolve to the same user, only the first number in
                        // phone-list order goes into cardMap, and the card appears once.
                        if (!cardMap.containsKey(userId)) {
                            cardMap.put(userId, phone);
                            cardList.add(contact);
                        }
                        // Unactivated cards still join the list and the map, but initCardLayout
                        // leaves them out of the visible rows.
                        if (contact.getUserStatus() < Contact.UserStatus.MOMO.ordinal()) {
                            mHaveUnActivated = true;
                        }
                    }
                } else {
                    mobileList.add(phone);
                }
            }

            // When every card came from the cache, the completion message is queued at once. Since
            // this runs on the main thread, the handler still runs only after this call returns.
            // msg.obj carries this pass's list so the handler can tell passes apart.
            if (mobileList.size() < 1) {
                // 无需向服务器请求名片
                Message msg = new Message();
                msg.what = MSG_GET_CARD_COMPLETE;
                msg.obj = cardList;
                mHandler.sendMessage(msg);
            } else {
                // The waiting frame stays visible until initCardLayout hides it.
                mCardWaitingLayout.setVisibility(View.VISIBLE);
                mCardWaitingLayout.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.mm_frame_set_whole));
                mCardLayoutContainer.setVisibility(View.VISIBLE);
                // The lookups run one phone at a time on this thread and write only the
                // collections captured above, never mCardList or mCardMap.
                new Thread() {
                    @Override
                    public void run() {
                        Contact contact = null;
                        for (String phone : mobileList) {
                            // 从服务器获取
                            contact = getCardFromServer(name, phone);
                            // Null results (no network or a non-200 status) and non-positive ids
                            // are dropped. A stale cached card whose refresh fails is therefore
                            // not shown in this pass.
                            if (contact != null && contact.getUid() > 0) {
                                long userId = contact.getUid();
                                if (!cardMap.containsKey(userId)) {
                                    cardMap.put(userId, phone);
                                    cardList.add(contact);
                                }
                            }
                        }
                        // Posted even when every lookup failed, so the waiting frame is cleared
                        // and the network dialog can be shown.
                        Message msg = new Message();
                        msg.what = MSG_GET_CARD_COMPLETE;
                        msg.obj = cardList;
                        mHandler.sendMessage(msg);
                    }
                }.start();
            }
        }
    }

    /**
     * Returns the response content only when the status parses to 200, and null otherwise. The
     * network is checked on each call, so if the connection drops partway through, the remaining
     * phones set mNoNetwork.
     */
    private Contact getCardFromServer(String name, String phone) {
        Contact contact = null;
        CardManager manager = CardManager.getInstance();
        if (Utils.getActiveNetWorkName(this) != null) {
            Map<String, Object> response = manager.getUserCardByMobile(getApplicationContext(),
                    name, phone);
            if (Integer.valueOf(response.get(CardManager.KEY_RESPONSE_STATUS).toString()) == 200) {
                contact = (Contact) response.get(CardManager.KEY_RESPONSE_CONTENT);
            }
        } else {
            // 标记无网络连接
            mNoNetwork = true;
        }
        return contact;
    }
    
    /**
     * Runs only when there is an active network and Wi-Fi is enabled. It re-requests each
     * unactivated card through the phone recorded for it in mCardMap. The responses are not read
     * here, and the card rows are not rebuilt from them.
     */
    private void upateCardFromServer() {
        String networkName = Utils.getActiveNetWorkName(this);
        Log.d(TAG, "Wifi:" + Utils.isWifiEnable(this));
        if (networkName != null && Utils.isWifiEnable(this)) {
            Log.d(TAG, "get user(unactivated) card from server");
            new Thread() {
                @Override
                public void run() {
                    // Iterates the mCardList the handler has just installed. Later passes install
                    // new lists instead of changing this one, so this loop is not disturbed by
                    // them.
                    for (Contact contact : mCardList) {
                        long userId = contact.getUid();
                        if (contact.getUserStatus() < Contact.UserStatus.MOMO.ordinal() && userId > 0 && mCardMap.containsKey(userId)) {
                            // 从服务器获取
                            String phone = mCardMap.get(userId);
                            String name = contact.getName();
                            CardManager.getInstance().getUserCardByMobile(getApplicationContext(),
                                    name, phone);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Called only from the handler, on the main thread, after the pass's list and map have been
     * installed.
     */
    private void initCardLayout() {
        mCardWaitingLayout.setVisibility(View.GONE);
        if (mCardList.size() > 0) {
            mCardLayout.removeAllViews();

            // Collections.copy needs a destination at least as long as its source, which is why
            // the list is pre-sized with nulls. The loop then iterates this copy rather than
            // mCardList.
            final List<Contact> list = new ArrayList<Contact>(Arrays.asList(new Contact[mCardList.size()]));
            Collections.copy(list, mCardList);

            mCardLayoutContainer.setVisibility(View.VISIBLE);

            for (Contact contact : list) {
                if (contact.getUserStatus() >= Contact.UserStatus.MOMO.ordinal()) {
                    // 排除不显示未激活联系人
                    initCardItem(contact);
                }
            }

            // initCardItem gives every row the middle frame, and this step resets the first row to
            // the top frame and the last to the bottom. With 3 rows, row 0 is up, row 1 middle and
            // row 2 down. With 2 rows the middle call is skipped and the rows are up, down.
            int childCount = mCardLayout.getChildCount();

            if (childCount > 1) {
                mCardLayout.getChildAt(0).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.mm_frame_set_up));
                if (childCount > 2) {
                    mCardLayout.getChildAt(childCount - 2).setBackgroundDrawable(
                            getResources().getDrawable(R.drawable.mm_frame_set_middle));
                }
                mCardLayout.getChildAt(childCount - 1).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.mm_frame_set_down));
            } else if (childCount == 1) {
                mCardLayout.getChildAt(0).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.mm_frame_set_whole));
            } else {
                // Every card was unactivated, so the section is hidden after its old rows were
                // removed.
                mCardLayoutContainer.setVisibility(View.GONE);
            }
        } else {
            // An empty list hides the section without removing earlier rows; they stay inside the
            // hidden container.
            mCardLayoutContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one card row with the avatar, the name and the number from mCardMap, and tags it
     * with the user id that onClick reads back.
     */
    @SuppressWarnings("deprecation")
    private void initCardItem(Contact contact) {
        View itemView = mInflater.inflate(R.layout.contact_card_item, null);
        CustomImageView avataView = (CustomImageView) itemView.findViewById(R.id.img_user_avatar);
        Avatar avatar = contact.getAvatar();
        
        // The avatar is set only for a non-empty server URL; otherwise the view keeps its layout
        // default.
        if (avatar !=null && avatar.getServerAvatarURL() != null && avatar.getServerAvatarURL().length() > 0)
        {
        	String avatarUrl = avatar.getServerAvatarURL();
            String avatarUrlTemp = avatarUrl;
            // Replaces a _48.jpg suffix with _130.jpg; a URL without that text passes through
            // unchanged.
            avatarUrl = avatarUrlTemp.replace("_48.jpg", "_130.jpg");
            avataView.setCustomImage(contact.getUid(), avatarUrl);
        }
        
        TextView cardNameView = (TextView) itemView.findViewById(R.id.txt_card_name);
        cardNameView.setText(contact.getName());
        TextView cardMobileView = (TextView) itemView.findViewById(R.id.txt_card_register_mobile);
        // Read from mCardMap, so this must run after the handler has installed the pass's map. A
        // missing entry gives null, which goes through setStringToBlankIfNull.
        String phoneNumber = mCardMap.get(contact.getUid());
        cardMobileView.setText("注册手机号：" + Utils.setStringToBlankIfNull(phoneNumber));
        itemView.setBackgroundDrawable(getResources().getDrawable(R.drawable.mm_frame_set_middle));
        itemView.setTag(contact.getUid());
        itemView.setOnClickListener(this);
        mCardLayout.addView(itemView);
    }

    /**
     * The first row gets the top frame and later rows the middle frame, then the last row is reset
     * to the bottom frame, and a single row gets the whole frame. For example, 2 phones give up,
     * down and 3 give up, middle, down. With no phones the list is hidden.
     */
    private void initPhoneList() {
        LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.layout_phone_list);
        phoneLayout.removeAllViews();
        List<String> phoneList = mContact.getPhoneList();
        int drawableId = R.drawable.mm_frame_set_up;
        for (String phone : phoneList) {
            View itemView = mInflater.inflate(R.layout.contact_phone_item, null);
            TextView mPhoneView = (TextView) itemView.findViewById(R.id.txt_phone_value);
            mPhoneView.setText(phone);
            itemView.setBackgroundDrawable(getResources().getDrawable(drawableId));
            // The tag is the number that the layout_phone_item case in onClick dials.
            itemView.setTag(phone);
            itemView.setOnClickListener(this);
            phoneLayout.addView(itemView);
            drawableId = R.drawable.mm_frame_set_middle;
        }
        int childCount = phoneLayout.getChildCount();
        if (childCount > 1) {
            drawableId = R.drawable.mm_frame_set_down;
            phoneLayout.getChildAt(childCount - 1).setBackgroundDrawable(
                    getResources().getDrawable(drawableId));
        } else if (childCount == 1) {
            drawableId = R.drawable.mm_frame_set_whole;
            phoneLayout.getChildAt(0).setBackgroundDrawable(
                    getResources().getDrawable(drawableId));
        } else {
            phoneLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Runs on every return to the screen, so the cards are re-read from the cache, and from
        // the server where needed, each time.
        initCardList();
    }

    @Override
    public void onClick(View v) {
        long userId = 0;
        String name = "";
        // The phone cid used by both the details case and the delete case.
        long phoneId = mContact.getPhoneCid();

        Intent intent = null;

        switch (v.getId()) {
            // The chosen number is matched to a card user id by scanning mCardMap's values. With
            // no match the id stays 0 and the contact's formatted name is used. Because mCardMap
            // keeps one number per user, a user's second number also resolves to 0.
            case R.id.layout_begin_conversation: {
                int phoneNumCount = mContact.getPhoneList().size();
                if (phoneNumCount > 1) {
                    // The chooser array holds the numbers in phone-list order, so whichButton
                    // indexes straight into it.
                    final String[] selectItems = new String[phoneNumCount];
                    int index = 0;
                    List<String> phoneList = mContact.getPhoneList();
                    for (String phone : phoneList) {
                        selectItems[index] = phone;
                        index++;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.txt_select_phone_number));
                    builder.setItems(selectItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            long userId = 0;
                            String name = mContact.getFormatName();
                            String selectPhone = selectItems[whichButton];
                            for (Long id : mCardMap.keySet()) {
                                if (selectPhone.equals(mCardMap.get(id))) {
                                    userId = id;
                                    break;
                                }
                            }
                            // When a card matches, the card's name replaces the contact's
                            // formatted name.
                            if (userId > 0) {
                                for (Contact contact : mCardList) {
                                    if (contact.getUid() == userId) {
                                        name = contact.getName();
                                        break;
                                    }
                                }
                            }
                            User user = new User();
                            user.setId(String.valueOf(userId));
                            user.setName(name);
                            user.setMobile(selectPhone);
                            intent2ContactFragement(user, true);
                        }
                    });
                    builder.create().show();
                } else if (phoneNumCount == 1) {
                    name = mContact.getFormatName();
                    String selectPhone = mContact.getPhoneList().get(0);
                    for (Long id : mCardMap.keySet()) {
                        if (selectPhone.equals(mCardMap.get(id))) {
                            userId = id;
                            break;
                        }
                    }
                    if (userId > 0) {
                        for (Contact contact : mCardList) {
                            if (contact.getUid() == userId) {
                                name = contact.getName();
                                break;
                            }
                        }
                    }
                    User user = new User();
                    user.setId(String.valueOf(userId));
                    user.setName(name);
                    user.setMobile(selectPhone);
                    intent2ContactFragement(user, true);
                } else {
                    Utils.displayToast(getString(R.string.txt_no_user_to_conversation),
                            Toast.LENGTH_SHORT);
                }
            }
                break;
            case R.id.btn_sms: {
                // 获取当前联系人的手机号，选择其中一个发送短信
                List<String> phoneList = mContact.getPhoneList();
                int phoneNumCount = phoneList.size();
                // Same chooser as the conversation case, but the chosen number goes straight to
                // Utils.sendMsg with no card lookup.
                if (phoneNumCount > 1) {
                    final String[] selectItems = new String[phoneNumCount];
                    int index = 0;
                    for (String phone : phoneList) {
                        selectItems[index] = phone;
                        index++;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.txt_select_phone_number));
                    builder.setItems(selectItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Utils.sendMsg(selectItems[whichButton]);
                        }
                    });
                    builder.create().show();
                } else if (phoneNumCount == 1) {
                    Utils.sendMsg(phoneList.get(0));
                } else {
                    Utils.displayToast("该联系人没有手机号码",
                            Toast.LENGTH_SHORT);
                }
            }
                break;
            case R.id.btn_details: {
                // Maps the phone cid to a system contact id. A value below 1 means no matching
                // system contact, and the case stops before building the view intent.
                long phoneContactId = LocalContactsManager.getInstance().getContactId(phoneId);
                Log.d(TAG, "phoneContactId:" + phoneContactId);

                if (phoneContactId < 1) {
                    Utils.displayToast("未找到手机对应联系人，请同步后再试试...",
                            Toast.LENGTH_SHORT);
                    break;
                }

                // Opens the system contacts viewer on that contact through its content URI.
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, phoneContactId);
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
                break;

            case R.id.btn_delete: {
                // This case returns rather than breaks; since nothing follows the switch, the
                // effect is the same.
                if (phoneId < 1) {
                    Utils.displayToast("未找到手机对应联系人，请同步后再试试...",
                            Toast.LENGTH_SHORT);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.deleteConfirmation_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.txt_contact_delete_confirm);
                builder.setNegativeButton(android.R.string.cancel, null).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The checks and the deletion happen in deleteContact, only after
                                // the user confirms.
                                deleteContact();

                            }
                        });
                builder.show();
            }
                break;
            case R.id.layout_phone_item: {
                // The case matches the root id of an inflated phone row, and its tag is the number
                // set in initPhoneList.
                String phoneNumber = v.getTag().toString();
                cn.com.nd.momo.util.Utils.placeCall(phoneNumber, this);
            }
                break;
            case R.id.layout_card_item: {
                // The tag is the user id set in initCardItem. No mobile is set on this User and
                // the IM action is not requested.
                userId = Long.valueOf(v.getTag().toString());
                User user = new User();
                for (Contact contact : mCardList) {
                    if (contact.getUid() == userId) {
                        name = contact.getName();
                        break;
                    }
                }
                user.setId(String.valueOf(userId));
                user.setName(name);
                intent2ContactFragement(user, false);
            }
                break;
        }
    }

    /**
     * Serializes the user with UserParser and passes it as a JSON string extra; if serialization
     * throws, an empty string is sent. isIM adds ACTION_IM.
     */
    private void intent2ContactFragement(User user, boolean isIM) {
        Intent intent = new Intent(this, ContactFragmentActivity.class);

        UserParser userParser = new UserParser();
        String userJson = "";
        try {
        	
        	JSONObject json = userParser.toJSONObject(user); 
        	userJson = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra(ContactFragmentActivity.EXTRA_USER, userJson);
        if(isIM) {
            intent.setAction(ContactFragmentActivity.ACTION_IM);
        }
        startActivity(intent);
    }

    /**
     * Checks in order that the contact exists, that a network is active, that the sync mode equals
     * "1" ignoring case, and that no sync is running. The first failing check shows its toast, and
     * nothing is deleted.
     */
    public void deleteContact() {
        if (mContact == null) {
            Utils.displayToast(getString(R.string.msg_delete_contact_fail),
                    Toast.LENGTH_SHORT);
        } else {
            String syncMode = GlobalUserInfo.getSyncMode(this);

            if (Utils.getActiveNetWorkName(getApplicationContext()) == null) {
                Utils.displayToast("请检查网络连接",
                        Toast.LENGTH_SHORT);
            } else if (!"1".equalsIgnoreCase(syncMode)) {
                Utils.displayToast(getString(R.string.txt_edit_contact_wait_for_sync_select),
                        Toast.LENGTH_SHORT);
            } else if (SyncManager.getInstance(getApplicationContext()).isSyncInProgress()) {
                Utils.displayToast(getString(R.string.txt_edit_contact_wait_for_sync),
                        Toast.LENGTH_SHORT);
            } else {
                mProgressDlg = ProgressDialog.show(this, "",
                        getText(R.string.txt_delete_contact_waitting));

                // The server and local delete runs off the main thread. On success the contact id
                // is also removed from the GlobalContactList map before the result is posted.
                new Thread() {
                    public void run() {
                        Message msg = new Message();
                        ContactSyncManager csManager = ContactSyncManager.getInstance();
                        boolean result = csManager.deleteServerMoMoAndLocalContact(mContact);
                        if (result) {
                            GlobalContactList.getInstance().getContactMap()
                                    .remove(Long.valueOf(mContactId));
                            msg.what = MSG_DELETE_CONTACT_SUCCESS;
                        } else {
                            msg.what = MSG_DELETE_CONTACT_FAILED;
                        }

                        mHandler.sendMessage(msg);
                        if (mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                    }
                }.start();
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Dismisses the delete progress dialog if it is still showing when the activity is
        // destroyed.
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
    }

    /**
     * Created during construction on the main thread, so the no-argument constructor binds it to
     * the main looper, and its cases may touch views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // After a successful delete the contact no longer exists, so the screen is closed.
                case MSG_DELETE_CONTACT_SUCCESS: {
                    Utils.displayToast(getString(R.string.txt_delete_contact_success),
                            Toast.LENGTH_SHORT);
                    // 联系人删除后关闭当前页面
                    finish();
                }
                    break;
                case MSG_DELETE_CONTACT_FAILED: {
                    Utils.displayToast(getString(R.string.msg_delete_contact_fail),
                            Toast.LENGTH_SHORT);
                }
                    break;
                case MSG_GET_CARD_COMPLETE: {
                    // A pass that a later onResume replaced is not shown.
                    if (msg.obj != mPassCardList) {
                        break;
                    }
                    // Installing the pass's list and map here, on the main thread, is what the
                    // click handlers and upateCardFromServer read afterwards.
                    mCardList = mPassCardList;
                    mCardMap = mPassCardMap;
                    initCardLayout();
                    String networkName = Utils.getActiveNetWorkName(ContactInfoActivity.this);
                    // The dialog needs both conditions: a lookup found no network, and there is
                    // still none now.
                    if (networkName == null && mNoNetwork) {
                        cn.com.nd.momo.util.Utils.DialogNetWork(ContactInfoActivity.this);
                    }
                    
                    // The conversation button is enabled and clickable only when the contact has
                    // at least one phone number.
                    if(mContact.getPhoneList().size() < 1) {
                        mConversationLayout.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.btn_bg_red_normal));
                        mConversationText.setText(getString(R.string.txt_no_user_to_conversation));
                        mConversationLayout.setClickable(false);
                    } else {
                        mConversationLayout.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.btn_bg_green));
                        mConversationText.setText(getString(R.string.txt_begin_conversation));
                        mConversationLayout.setClickable(true);
                    }
                    // mHaveUnActivated comes from the cache step of initCardList, so only cached
                    // unactivated cards trigger this refresh.
                    if (mHaveUnActivated) {
                        upateCardFromServer();
                    }
                }
                    break;
                // This code is accepted but nothing is done for it.
                case MSG_GET_CARD_SUCCESS:
                    break;
            }
        };
    };
}
