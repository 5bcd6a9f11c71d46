/*
 * Shows the members of one group or one activity in a list. Members are first loaded from local
 * storage on a background thread and handed to the UI thread through mHandler under a message
 * code. onCreate reads the id, name, notice and the isGroup/isManager flags from the launching
 * intent, starts that load, and wires up the member list, the letter indexer (groups only) and the
 * sync button. A sync runs GroupContactManager on another thread; the handler then reloads members
 * from GroupManager into groupMemberlist, hands them to the adapter and starts an avatar fetch,
 * whose result redraws the list again. For activities, tapping the title opens a filter by apply
 * type that changes only the adapter's copy of the list.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.adapters.IndexerListAdapter;
import cn.com.nd.momo.manager.GroupContactManager;
import cn.com.nd.momo.manager.GroupManager;
import cn.com.nd.momo.model.GroupContact;
import cn.com.nd.momo.model.GroupInfo;
import cn.com.nd.momo.api.util.BitmapToolkit;
import cn.com.nd.momo.util.HttpToolkit;
import cn.com.nd.momo.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Every background thread here reports back only by posting a Message to mHandler, so all view and
 * list changes happen on the UI thread.
 */
public class GroupContactsListActivity extends Activity {

    private static String TAG = "GroupContactsListActivity";

    private GroupContactsListAdapter adapter;
    private long groupId;
    private String groupName;
    private boolean isGroup;

    /**
     * Dialog ids for showDialog/onCreateDialog. They are a separate channel from the MSG_ handler
     * codes, so the equal numbers never meet.
     */
    private static final int SHOW_GROUP_DISMISS_MSG = 1;
    private static final int SHOW_ACTIVITY_APPLY_TYPE = 2;

    /**
     * Taken from the intent, default false. It decides whether the group SMS menu item exists and,
     * for activities, whether tapping an ordinary member opens the full contact info.
     */
    private boolean isManager;

    private TextView groupNameTV;

    private ListView memberLV;
    /**
     * Made unclickable when a sync starts and clickable again only when the handler gets a sync
     * result, so only one sync runs from this button at a time.
     */
    private ImageButton syncLayout;
    //活动报名类型
    private String[] applyType = null;
    /**
     * Parallel to applyType by index: all, join, not join, interest, unconfirmed map to -1, 1, 2,
     * 3, 0. -1 means no filter. Both arrays stay null in group mode.
     */
    private Integer[] applyTypeId = null;

    /**
     * Codes for mHandler. Each background thread picks one so the handler knows which result it
     * carries.
     */
    private final int MSG_SYNC_SINGLE_GROUP = 1;
    private final int MSG_SYNC_SINGLE_ACTIVITY = 2;
    private final int MSG_SYNC_GET_AVATAR = 3;
    private final int MSG_GET_GROUP_CONTACT = 4;
    private final int MSG_GET_ACTIVITY_CONTACT = 5;

    /**
     * Set when a sync starts. It is dismissed on a sync result, in finishActivity and in
     * onDestroy.
     */
    ProgressDialog progressDlg = null;

    /**
     * The full, unfiltered member set. It is cleared and refilled on every load or successful
     * sync. The apply-type filter builds separate lists from it, and the avatar thread works on a
     * copy of it.
     */
    private List < GroupContact > groupMemberlist = new ArrayList < GroupContact >();
    /**
     * The apply type currently shown; -1 means all. It is reset to -1 whenever the adapter is
     * reloaded with the full list, so the filter dialog does not wrongly skip a later choice of
     * the same type.
     */
    private int mApplyTypeId = -1;
    /**
     * True only during a fling. getView then shows the placeholder avatar instead of decoding
     * images. The scroll listener redraws when the fling ends.
     */
    private boolean mIsScrolling = false;

    private ListView mListIndexer = null;
    private TextView mTxtIndexerView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_group_contacts_layout);

        Intent intent = getIntent();
        // The launching intent must carry extras, with groupId stored as an int. The value is
        // widened into the long field.
        groupId = intent.getExtras().getInt("groupId");
        groupName = intent.getExtras().getString("groupName");

        String groupNotice = intent.getExtras().getString("groupNotice");
        // A missing isGroup extra means group mode.
        isGroup = intent.getBooleanExtra("isGroup", true);

        isManager = intent.getBooleanExtra("isManager", false);
        groupNameTV = (TextView) findViewById(R.id.txt_group_contacts_group_name);
        groupNameTV.setText(groupName);
        // Activity mode only: the title is styled like a button, and a tap opens the apply-type
        // dialog (SHOW_ACTIVITY_APPLY_TYPE) to filter the members.
        if (!isGroup) {
            groupNameTV.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_friend_bg));
            groupNameTV.setClickable(true);

            int padding = (int) getResources().getDimension(R.dimen.padding_in_dip);
            groupNameTV.setPadding(padding, padding, padding, padding);

            applyType = new String[] {
                    getString(R.string.activity_apply_type_all),
                    getString(R.string.activity_apply_type_join),
                    getString(R.string.activity_apply_type_not_join),
                    getString(R.string.activity_apply_type_interest),
                    getString(R.string.activity_apply_type_unconfirm)};
            applyTypeId = new Integer[] {
                    -1, 1, 2, 3, 0
            };

            groupNameTV.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDialog(SHOW_ACTIVITY_APPLY_TYPE);
                }

            });
        }

        TextView groupNoticeTV = (TextView) findViewById(R.id.txt_group_contacts_group_notice);
        groupNoticeTV.setText(groupNotice);
        memberLV = (ListView) findViewById(R.id.group_contacts_list_all_expandableLV);

        memberLV.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView <?> parentView, View view, int position, long id) {
                // The row's hidden contact-id TextView and its tag (the first phone number, or "")
                // are filled by getView. The click handler reads them back from the row view
                // instead of from the model.
                TextView contactIdTV = (TextView) view.findViewById(R.id.txt_group_contacts_member_contact_id);
                String contactId = contactIdTV.getText().toString();
                TextView contactNameTV = (TextView) view.findViewById(R.id.txt_group_contacts_member_name);
                if (contactId.length() > 0) {
                    Intent i = new Intent();
                    if (isGroup) {
                        i.setClass(getBaseContext(), ContactInfoActivity.class);
                        i.putExtra("starting_flag", "show_group_user");
                        i.putExtra("group_id", groupId);
                        i.putExtra("contact_id", Long.parseLong(contactId));
                    } else {
                        // The click position counts list header views, so they are subtracted. The
                        // index then addresses the adapter's current, possibly filtered list,
                        // which is what is on screen.
                        GroupContact groupContact = adapter.getItem(position - memberLV.getHeaderViewsCount());
                        long userId = groupContact.getUid();

                        // An ordinary activity member (grade 1 or lower) seen by a non-manager
                        // opens the public user profile by uid. Anyone else opens the full contact
                        // info, with the phone number from the row tag.
                        if (groupContact.getGrade() <= 1 && !isManager) {
                            i.setClass(getBaseContext(), UserInfoActivity.class);
                            i.putExtra("user_name", contactNameTV.getText());
                            i.putExtra("user_id", userId);
                        } else {
                            i.setClass(getBaseContext(), ContactInfoActivity.class);
                            i.putExtra("starting_flag", "show_activity_user");
                            i.putExtra("activity_id", groupId);
                            i.putExtra("contactPhoneNumber", contactIdTV.getTag().toString());
                            i.putExtra("userName", contactNameTV.getText());
                            i.putExtra("contact_id", Long.parseLong(contactId));
                        }

                    }

                    startActivity(i);

                }
            }
        });

        //从本地获取群组（活动）成员，显示list界面
        mListIndexer = (ListView)findViewById(R.id.list_letter_index);
        // Group mode loads group members and turns on the letter indexer. Activity mode loads
        // activity members and hides the indexer. syncResult is always true here, and the MSG_GET_
        // cases do not read it.
        if (isGroup) {
            new Thread() {
                public void run() {
                    boolean syncResult = true;
                    List < GroupContact > list = GroupManager.queryGroupMembersByGroupId(groupId);

                    Message msg = new Message();
                    msg.what = MSG_GET_GROUP_CONTACT;
                    msg.obj = list;
                    Bundle b = new Bundle();
                    b.putBoolean("syncResult", syncResult);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                }
            }.start();

            // The touch listener does all indexer work. With the divider removed and focus off,
            // the letter column acts as a touch strip and not as a selectable list.
            mListIndexer.setOnTouchListener(mListIndexListener);
            mListIndexer.setDivider(null);
            mListIndexer.setFocusable(false);
            IndexerListAdapter indexerAdapter = new IndexerListAdapter(this, R.layout.indexer_list_item, 0);
            indexerAdapter.fillParentHeight(true);
            mListIndexer.setAdapter(indexerAdapter);
        } else {
            new Thread() {
                public void run() {
                    boolean syncResult = true;
                    List < GroupContact > list = GroupManager.queryActivityMembersByGroupId(groupId);

                    Message msg = new Message();
                    msg.what = MSG_GET_ACTIVITY_CONTACT;
                    msg.obj = list;
                    Bundle b = new Bundle();
                    b.putBoolean("syncResult", syncResult);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                }
            }.start();

            mListIndexer.setVisibility(View.GONE);
        }

        mTxtIndexerView = (TextView)findViewById(R.id.txt_letter_index);
        mTxtIndexerView.setVisibility(View.GONE);

        // The adapter starts with an empty list. The first real data comes when
        // MSG_GET_GROUP_CONTACT or MSG_GET_ACTIVITY_CONTACT is handled.
        adapter = new GroupContactsListAdapter(GroupContactsListActivity.this, groupMemberlist);
        memberLV.setAdapter(adapter);
        // The scroll listener switches avatar decoding off while flinging and redraws once
        // scrolling settles.
        memberLV.setOnScrollListener(mOnScrollListener);

        //点击同步按钮，开始同步群
        syncLayout = (ImageButton) findViewById(R.id.btn_sync_group_layout);
        syncLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //同步单个群
                syncSingleGroup();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.clear();
        if (isManager) {
            MenuItem mi1 = menu.add(0, 0, 0, R.string.group_contacts_menu_item_sms_group);
            mi1.setAlphabeticShortcut('q');
            mi1.setIcon(R.drawable.ic_menu_group_sms);
        }
        MenuItem mi2 = menu.add(0, 1, 1, R.string.group_contacts_menu_item_see_group_details);
        mi2.setAlphabeticShortcut('c');
        mi2.setIcon(R.drawable.ic_menu_detail);
        if (!isGroup) {
            mi2.setTitle(getString(R.string.group_contacts_menu_item_see_activty_details));
        }

        MenuItem mi3 = menu.add(0, 2, 2, R.string.group_contacts_menu_item_sync_this_group);
        mi3.setAlphabeticShortcut('s');
        mi3.setIcon(R.drawable.ic_menu_sync);
        if (!isGroup) {
            mi3.setTitle(getString(R.string.group_contacts_menu_item_sync_this_activity));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not in 0..2 return false so the framework can go on handling them.
        int key = item.getItemId();
        switch (key) {
        case 0: {
            Intent intent = new Intent(this, SmsActivity.class);
            intent.putExtra(SmsActivity.IS_GROUP, isGroup);
            intent.putExtra(SmsActivity.GROUP_OR_ACTIVITY_ID, this.groupId);
            intent.putExtra(SmsActivity.GROUP_OR_ACTIVITY_NAME, this.groupName);
            // The counts always cover the full groupMemberlist, whatever filter is on screen. For
            // example, apply types 1, 1, 0, 3 give join 2, not join 0, interest 1, unconfirmed 1.
            // A type outside 0..3 is not counted.
            if (!isGroup) {
                int joinCount = 0,
                notJoinCount = 0,
                interestCount = 0,
                unconfirmedCount = 0;
                for (GroupContact contact : this.groupMemberlist) {
                    if (contact.getApplyType() == applyTypeId[1]) {
                        joinCount++;
                    } else if (contact.getApplyType() == applyTypeId[2]) {
                        notJoinCount++;
                    } else if (contact.getApplyType() == applyTypeId[3]) {
                        interestCount++;
                    } else if (contact.getApplyType() == applyTypeId[4]) {
                        unconfirmedCount++;
                    }
                }
                intent.putExtra(SmsActivity.ACTIIVITY_JOIN_COUNT, joinCount);
                intent.putExtra(SmsActivity.ACTIVITY_NOT_JOIN_COUNT, notJoinCount);
                intent.putExtra(SmsActivity.ACTIVITY_INTEREST_COUNT, interestCount);
                intent.putExtra(SmsActivity.ACTIVITY_UNCONFIRMED_COUNT, unconfirmedCount);
            } else {
                // Groups pass only the total member count; the per-type counts are for activities.
                intent.putExtra(SmsActivity.GROUP_MEMBER_COUNT, this.groupMemberlist.size());
            }
            this.startActivity(intent);
            return true;
        }

        case 1:
            if (isGroup) {
                Intent intent = new Intent(getBaseContext(), GroupDetailsActivity.class);
                intent.putExtra("isGroup", isGroup);
                intent.putExtra("groupId", groupId);
                startActivity(intent);
            } else {

                // A null network name means no active connection, so the activity details page is
                // not opened.
                String netWorkName = HttpToolkit.getActiveNetWorkName(this);
                if (netWorkName == null) {
                    Utils.DialogNetWork(this);
                } else {
                    String requestUrl = GlobalUserInfo.webReqestUrl(7, groupId, 1);
                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra(WebViewActivity.EXTARS_WEBVIEW_URL, requestUrl);
                    startActivity(intent);
                }
            }

            return true;
        case 2:

            syncSingleGroup();

            return true;
        }

        return false;
    }

    /**
     * Three outcomes: not logged in, so offer the login screen; no network, so show a toast;
     * otherwise lock the sync button, show the progress dialog and sync on a worker thread. Each
     * later step (dialog dismissal, unlocking, reloading) happens in mHandler on
     * MSG_SYNC_SINGLE_GROUP or MSG_SYNC_SINGLE_ACTIVITY.
     */
    private void syncSingleGroup() {
        // 判断用户是否已经登陆
        if (GlobalUserInfo.hasLogined() == false) {
            // 用户尚未登陆：提示用户去登陆
            new AlertDialog.Builder(this)
            .setTitle(getString(R.string.btn_login))
            .setMessage(getString(R.string.msg_group_sync_not_login))
            .setPositiveButton(getString(R.string.btn_contact_list_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    Intent i = new Intent(GroupContactsListActivity.this, LoginActivity.class);
                    startActivity(i);

                }
            })
            .setNegativeButton(getString(R.string.btn_contact_list_cancel), null)
            .show ();
        } else {
            // 检查当前是否有可用的网络，如果没有，则提示
            String netWorkName = HttpToolkit.getActiveNetWorkName(this);
            if (netWorkName == null) {
                // 没有可用网络：弹出提示信息框
                Utils.displayToast(this, getString(R.string.msg_group_sync_no_connection_found), Toast.LENGTH_SHORT);
            } else {

                // Unlocked again only by mHandler when the sync result arrives.
                syncLayout.setClickable(false);

                String syncTitle = getResources().getText(R.string.msg_sync_progress_title).toString();
                String syncTip = getResources().getText(R.string.msg_sync_progress_info).toString();

                //根据群或者活动初始化同步标题和同步提示
                if (!isGroup) {
                    syncTitle = getResources().getText(R.string.msg_sync_activity_progress_title).toString();
                    syncTip = getResources().getText(R.string.msg_sync_activity_progress_info).toString();
                }

                //同步活动和群组等待框
                progressDlg = ProgressDialog.show(
                        GroupContactsListActivity.this,
                        syncTitle,
                        syncTip);

                //将联系人同步放在另外的线程处理：同步当前群或者活动
                new Thread() {
                    public void run() {

                        boolean syncResult;
                        // The returned instance is not kept; the sync itself goes through the
                        // static methods below.
                        GroupContactManager.getInstance(GroupContactsListActivity.this);
                        if (isGroup) {
                            syncResult = GroupContactManager.syncSingleGroup(groupId);
                        } else {
                            syncResult = GroupContactManager.syncSingleActivity(groupId);
                        }
                        Message msg = new Message();

                        // The code tells the handler which table to reload from: groups or
                        // activities.
                        if (isGroup) {
                            msg.what = MSG_SYNC_SINGLE_GROUP;
                        } else {
                            msg.what = MSG_SYNC_SINGLE_ACTIVITY;
                        }

                        Bundle b = new Bundle();
                        b.putBoolean("syncResult", syncResult);
                        msg.setData(b);
                        mHandler.sendMessage(msg);

                    }
                }.start();
            }
        }
    }

    // 定义handler类，当收联系人同步完成时处理界面刷新
    private Handler mHandler = new Handler() {
        // All of these messages come from this class's worker threads. MSG_SYNC_ results reload
        // from the database and replace the list. MSG_SYNC_GET_AVATAR only redraws. MSG_GET_
        // results fill the list for the first time from msg.obj.
        public void handleMessage(Message msg) {
            //获取联系人同步结果
            Bundle b = msg.getData();
            boolean syncResult = b.getBoolean("syncResult");

            // Only sync results dismiss the progress dialog and enable the sync button again.
            // The reference is not cleared, so later dismiss calls hit an already dismissed dialog.
            if (msg.what == MSG_SYNC_SINGLE_GROUP || msg.what == MSG_SYNC_SINGLE_ACTIVITY) {
                if (progressDlg != null) {
                    //关闭掉同步进度对话框
                    progressDlg.dismiss();
                }
                syncLayout.setClickable(true);
            }

            switch (msg.what) {
            case MSG_SYNC_SINGLE_GROUP:
                if (syncResult) {
                    // After a successful sync, finding no local record for the id is taken to mean
                    // the group is gone. The dismissal dialog then offers only a button that
                    // closes this screen.
                    GroupInfo group = GroupManager.queryGroupByGroupId(groupId);
                    if (group == null) {
                        showDismissDialog();
                    } else {
                        Utils.displayToast(getBaseContext(), getBaseContext().getString(R.string.group_contacts_msg_sync_success), Toast.LENGTH_SHORT);

                        String groupName = group.getGroupName();
                        groupNameTV.setText(groupName);

                        List < GroupContact > list = GroupManager.queryGroupMembersByGroupId(groupId);
                        // An empty reload keeps the list already shown and only asks the user to
                        // sync.
                        if (list == null || list.size() == 0) {
                            Utils.displayToast(getBaseContext(), getResources().getString(R.string.please_click_sync_btn_to_update), Toast.LENGTH_SHORT);
                        } else {
                            // The adapter gets the full list again, so the filter is reset to
                            // "all" to match what is displayed.
                            mApplyTypeId = -1;
                            groupMemberlist.clear();
                            groupMemberlist.addAll(list);
                            adapter.setGroupContactsList(groupMemberlist);
                            adapter.notifyDataSetChanged();

                            //同步完成之后刷新联系人列表中联系人头像
                            getGroupContactAvatar();
                        }
                    }

                } else {
                    Utils.displayToast(getBaseContext(), getBaseContext().getString(R.string.group_contacts_msg_sync_fail), Toast.LENGTH_SHORT);
                }
                break;
            case MSG_SYNC_SINGLE_ACTIVITY:
                if (syncResult) {
                    // Same flow as the group case, but it reads the activity record and activity
                    // members and uses the activity messages.
                    GroupInfo group = GroupManager.queryActivityByActivityId(groupId);
                    if (group == null) {
                        showDismissDialog();
                    } else {
                        Utils.displayToast(getBaseContext(), getBaseContext().getString(R.string.activity_contacts_msg_sync_success), Toast.LENGTH_SHORT);

                        String groupName = group.getGroupName();
                        groupNameTV.setText(groupName);

                        List < GroupContact > list = GroupManager.queryActivityMembersByGroupId(groupId);
                        if (list == null || list.size() == 0) {
                            Utils.displayToast(getBaseContext(), getResources().getString(R.string.please_click_sync_btn_to_update_activity_member), Toast.LENGTH_SHORT);
                        } else {
                            mApplyTypeId = -1;
                            groupMemberlist.clear();
                            groupMemberlist.addAll(list);
                            adapter.setGroupContactsList(groupMemberlist);
                            adapter.notifyDataSetChanged();

                            //同步完成之后刷新联系人列表中联系人头像
                            getGroupContactAvatar();
                        }
                    }

                } else {
                    Utils.displayToast(getBaseContext(), getBaseContext().getString(R.string.activity_contacts_msg_sync_fail), Toast.LENGTH_SHORT);
                }
                break;

            // Resets the filter and redraws from the full groupMemberlist, so any filter chosen
            // before the avatars arrived is dropped.
            case MSG_SYNC_GET_AVATAR:
                if (syncResult) {
                    //更新联系人列表中联系人头像
                    mApplyTypeId = -1;
                    adapter.setGroupContactsList(groupMemberlist);
                    adapter.notifyDataSetChanged();
                } else {
                    Log.e(TAG, "get avatar image fialed!");
                }
                break;
            // The first local load. msg.obj holds the list that the onCreate thread queried. An
            // empty result leaves the adapter as it is and prompts a sync; otherwise the avatar
            // fetch follows.
            case MSG_GET_GROUP_CONTACT:
                groupMemberlist.clear();
                groupMemberlist.addAll((List < GroupContact >) msg.obj);
                if (groupMemberlist == null || groupMemberlist.size() == 0) {
                    Utils.displayToast(
                            GroupContactsListActivity.this,
                            getResources().getString(R.string.please_click_sync_btn_to_update),
                            Toast.LENGTH_SHORT);
                } else {
                    adapter.setGroupContactsList(groupMemberlist);
                    adapter.notifyDataSetChanged();

                    //同步完成之后刷新联系人列表中联系人头像
                    getGroupContactAvatar();
                }
                break;
            case MSG_GET_ACTIVITY_CONTACT:
                groupMemberlist.clear();
                groupMemberlist.addAll((List < GroupContact >) msg.obj);
                if (groupMemberlist == null || groupMemberlist.size() == 0) {
                    Utils.displayToast(
                            GroupContactsListActivity.this,
                            getResources().getString(R.string.please_click_sync_btn_to_update_activity_member),
                            Toast.LENGTH_SHORT);
                } else {
                    adapter.setGroupContactsList(groupMemberlist);
                    adapter.notifyDataSetChanged();

                    //同步完成之后刷新联系人列表中联系人头像
                    getGroupContactAvatar();
                }
                break;
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case SHOW_GROUP_DISMISS_MSG:
            dialog = new AlertDialog.Builder(this)
            .setTitle(groupName)
            .setMessage(getResources().getString(R.string.the_group_has_been_dismiss))
            .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    finishActivity();
                }
            })
            .create();
            break;
        case SHOW_ACTIVITY_APPLY_TYPE:
            new AlertDialog.Builder(this).setTitle(getString(R.string.activity_apply_type)).setItems(
                    applyType, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // whichButton indexes applyTypeId directly, so the order of
                                // applyType and applyTypeId must stay aligned. Choosing the filter
                                // already active does nothing.
                                if (mApplyTypeId != applyTypeId[whichButton]) {
                                    mApplyTypeId = applyTypeId[whichButton];

                                    List < GroupContact > list = new ArrayList < GroupContact >();
                                    // For example, whichButton 2 gives type 2, so only contacts
                                    // with apply type 2 are copied. Index 0 gives -1, which copies
                                    // everyone. Only the adapter gets the new list;
                                    // groupMemberlist stays complete.
                                    if (mApplyTypeId == -1) {
                                        list.addAll(groupMemberlist);
                                    } else {
                                        for (GroupContact contact : groupMemberlist) {
                                            if (contact.getApplyType() == mApplyTypeId) {
                                                list.add(contact);
                                            }
                                        }
                                    }
                                    adapter.setGroupContactsList(list);
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                // String.valueOf keeps a null exception message from being passed
                                // to Log.e as a null string.
                                Log.e(TAG, String.valueOf(e.getMessage()));
                            }
                        }
                    }).create().show();
        default:
            break;
        }
        return dialog;
    }

    /**
     * Goes through showDialog, so onCreateDialog builds the dismissal dialog once and reuses it.
     */
    public void showDismissDialog() {
        showDialog(SHOW_GROUP_DISMISS_MSG);
    }

    /**
     * The worker thread gets a snapshot copy of the list, so clearing and refilling
     * groupMemberlist on the UI thread cannot change the list while the worker walks it. When it
     * finishes, it posts MSG_SYNC_GET_AVATAR with its success flag.
     */
    private void getGroupContactAvatar() {
        final List < GroupContact > members = new ArrayList < GroupContact >(groupMemberlist);
        new Thread() {
            public void run() {

                boolean syncResult;

                if (isGroup) {
                    syncResult = GroupManager.queryGroupMembersAvatarImage(members);
                } else {
                    syncResult = GroupManager.queryActiviyMembersAvatarImage(groupId, members);
                }

                Message msg = new Message();
                msg.what = MSG_SYNC_GET_AVATAR;
                Bundle b = new Bundle();
                b.putBoolean("syncResult", syncResult);
                msg.setData(b);
                mHandler.sendMessage(msg);

            }
        }.start();
    }

    /**
     * Runs from the dismissal dialog's button. It closes any progress dialog before finishing so
     * no dialog outlives the screen.
     */
    private void finishActivity() {
        // finish the activity
        if (progressDlg != null) {
            progressDlg.dismiss();
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a progress dialog still showing from holding a window of a
        // destroyed activity.
        if (progressDlg != null) {
            progressDlg.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Holds its own copy (cList) of whatever list it is given, filtered or full. It also keeps
     * mPositions, a table of 27 slots (slot 0 for "#", slots 1..26 for a..z) giving the first row
     * for each index letter.
     */
    public class GroupContactsListAdapter extends BaseAdapter {

        private List < GroupContact > cList = new ArrayList < GroupContact >();
        private LayoutInflater mInflater;
        private ArrayList<Integer> mPositions;
        /**
         * Labels in the same order as the mPositions slots. They are upper case, while
         * refreshIndexer works with lower-case headers; lookups go by the label string.
         */
        private final String[] mIndexer =
            { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
                "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
                "Z" };
            /**
             * The given list is copied, not kept, so later changes to the caller's list are seen
             * only through setGroupContactsList.
             */
            public GroupContactsListAdapter(Context context, List < GroupContact > list) {
                mPositions = new ArrayList<Integer>();

                cList.clear();
                cList.addAll(list);
                refreshIndexer();

                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            /**
             * Counts members with a uid above 0. Contacts with no uid are left out.
             */
            public int getMoMoMemberCount() {
                int count = 0;
                for (GroupContact contact : cList) {
                    if (contact.getUid() > 0) {
                        count++;
                    }
                }
                return count;
            }

            @Override
            public int getCount() {
                return cList.size();
            }

            @Override
            public GroupContact getItem(int position) {
                return cList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.group_member_list_row, null);

                    holder = new ViewHolder();
                    holder.avatr = (ImageView) convertView.findViewById(R.id.img_contact_item_presence);
                    holder.contactId = (TextView) convertView.findViewById(R.id.txt_group_contacts_member_contact_id);
                    holder.contactName = (TextView) convertView.findViewById(R.id.txt_group_contacts_member_name);
                    holder.status = (TextView) convertView.findViewById(R.id.txt_group_contacts_member_status);
                    holder.grade = (ImageView) convertView.findViewById(R.id.img_group_contacts_member_grade);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                GroupContact item = getItem(position);
                // The click listener reads these two values back from the row: the contact id
                // text, and the tag holding the first phone number or "".
                holder.contactId.setText(String.valueOf(item.getContactId()));

                String contactPhoneNumber = "";
                if (item.getPhoneList().size() > 0) {
                    contactPhoneNumber = item.getPhoneList().get(0);
                }
                holder.contactId.setTag(contactPhoneNumber);
                holder.contactName.setText(Utils.setStringToBlankIfNull(item.getFormatName()));
                // Activity rows show a grade icon for grades above 1 and otherwise a colored
                // status label. Apply types 0 to 3 use the colors named unconfirmed, join, not
                // join and interest. Any other type gets empty status text. Group rows show only
                // the grade icon.
                if (!isGroup) {
                    if (item.getGrade() > 1) {
                        holder.grade.setVisibility(View.VISIBLE);
                        holder.grade.setPadding(0, 0, 5, 0);
                        holder.status.setVisibility(View.GONE);
                    } else {
                        holder.grade.setVisibility(View.GONE);
                        holder.status.setVisibility(View.VISIBLE);
                        int applyType = item.getApplyType();
                        String strStatus = "";
                        if (applyType == 0) {
                            strStatus = "未确认";
                            holder.status.setTextColor(getResources().getColor(R.color.orangle_unconfirmed));
                        } else if (1 == applyType) {
                            strStatus = "参加";
                            holder.status.setTextColor(getResources().getColor(R.color.blue_join));
                        } else if (2 == applyType) {
                            strStatus = "不参加";
                            holder.status.setTextColor(getResources().getColor(R.color.rad_not_join));
                        } else if (3 == applyType) {
                            strStatus = "感兴趣";
                            holder.status.setTextColor(getResources().getColor(R.color.green_interest));
                        }

                        holder.status.setText(strStatus);
                        holder.status.setGravity(Gravity.CENTER_VERTICAL);
                    }

                } else {
                    if (item.getGrade() > 1) {
                        holder.grade.setVisibility(View.VISIBLE);
                    } else {
                        holder.grade.setVisibility(View.GONE);
                    }
                }

                // While flinging, or when there are no local avatar bytes, the placeholder is
                // shown and nothing is decoded. Bytes that fail to decode also fall back to the
                // placeholder.
                if (mIsScrolling || item.getAvatar() == null || item.getAvatar().getLocalAvatarImage() == null) {
                    holder.avatr.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_picture));
                } else {
                    Bitmap avatar = BitmapFactory.decodeByteArray(item.getAvatar().getLocalAvatarImage(), 0, item.getAvatar().getLocalAvatarImage().length);
                    if (avatar != null) {
                        avatar = BitmapToolkit.compress(avatar, 80);
                        avatar = BitmapToolkit.cornerBitmap(avatar, 8.0F);
                        holder.avatr.setImageBitmap(avatar);
                    } else {
                        holder.avatr.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_picture));
                    }
                }
                return convertView;
            }

            class ViewHolder {
                ImageView avatr;
                TextView contactId;
                TextView contactName;
                TextView status;
                ImageView grade;
            } ;

            /**
             * Replaces the contents and rebuilds the letter table. Callers must still call
             * notifyDataSetChanged for the list to redraw.
             */
            public void setGroupContactsList(List < GroupContact > list) {
                cList.clear();
                cList.addAll(list);
                refreshIndexer();
            }

            /**
             * Sets all 27 slots to -1, then scans the rows. Each header is the lower-cased first
             * character of the contact's first pinyin syllable, or "#" if that is empty.
             * Characters outside a..z go to slot 0. Each slot keeps its first row. Empty slots
             * then take the value of the slot before them. Example: headers a, a, c, 1 give slot 0
             * = 3, a = 0, b = 0, c = 2, and d..z = 2.
             */
            private void refreshIndexer()
            {
                if (null != this.cList)
                {
                    this.mPositions.clear();

                    for (int inx = 0; inx < 27; inx++) {
                        this.mPositions.add(new Integer(-1));
                    }

                    String prevHeaderText = null;

                    if (cList.size() == 0) {
                        return;
                    }

                    int inx = 0;
                    for (inx = 0; inx < cList.size(); inx++) {
                        GroupContact contact = cList.get(inx);
                        String header = "";
                        String tempString = "";
                        String[][] tempArray = contact.getNamePinyin();
                        // When getNamePinyin returns rows, the first row must have at least one
                        // non-null element, since its first element is read and measured.
                        if (tempArray.length > 0) {
                            tempString = contact.getNamePinyin()[0][0];
                        }

                        if (tempString.length() >= 1) {
                            header = tempString.substring(0, 1);
                            header = header.toLowerCase();
                        }

                        if (header.length() == 0) {
                            header = "#";
                        }

                        // Repeated runs of the same header are skipped cheaply. The -1 checks
                        // below still keep the first row for a letter if its contacts are not next
                        // to each other.
                        if (false == header.equals(prevHeaderText))
                        {
                            prevHeaderText = header;

                            int nCharPos = header.charAt(0) - 'a';
                            if (nCharPos >= 0 && nCharPos < 26) {
                                if (this.mPositions.get(nCharPos + 1) == -1) {
                                    this.mPositions.set(nCharPos + 1, new Integer(inx));
                                }
                            } else {
                                if (this.mPositions.get(0) == -1) {
                                    this.mPositions.set(0, new Integer(inx));
                                }
                            }
                        }
                    }

                    // Runs from slot 1 upward, so a missing letter jumps to the nearest earlier
                    // letter that has rows. Slots before the first present letter stay -1. For
                    // example, if the rows start at "c" and there is no "#", then "#", A and B
                    // stay -1.
                    for (inx = 1; inx < this.mPositions.size(); inx++) {
                        if (this.mPositions.get(inx) == -1) {
                            this.mPositions.set(inx, this.mPositions.get(inx - 1));
                        }
                    }
                }
                else
                {
                    Log.e(TAG, "refreshIndexer: find group contact list not initialize");
                }
            }

            /**
             * The label must match one of the 27 mIndexer strings exactly, case included. The
             * result is a row in cList, or -1 when no earlier letter has rows.
             */
            public int getPositionByIndexerLetter(String indexer)
            {
                int nIndex = 0;

                for (nIndex = 0; nIndex < this.mIndexer.length; nIndex++)
                {
                    if (this.mIndexer[nIndex].equals(indexer)) {
                        break;
                    }
                }

                return this.mPositions.get(nIndex);
            }
        }

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only a fling suppresses avatar decoding. Going to idle or to touch scrolling redraws
            // the list so the placeholder rows get their real avatars.
            mIsScrolling = (scrollState == SCROLL_STATE_FLING);
            if (!mIsScrolling) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Finds which letter row is under the finger. Down and move show the letter overlay, highlight
     * the strip and jump the member list. Up, cancel, or touching outside any row hides the
     * overlay and restores the strip color.
     */
    private class OnIndexerTouchListener implements OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int mX = (int)event.getX();
            int mY = (int)event.getY();

            if (GroupContactsListActivity.this.mListIndexer == null || GroupContactsListActivity.this.mTxtIndexerView == null)
            {
                return false;
            }

            // pointToPosition works in the strip's own coordinates, which are what event.getX/getY
            // return for the view this listener is attached to.
            int itemPos = GroupContactsListActivity.this.mListIndexer.pointToPosition(mX, mY);

            if (itemPos == AdapterView.INVALID_POSITION)
            {
                GroupContactsListActivity.this.mTxtIndexerView.setVisibility(View.GONE);
                GroupContactsListActivity.this.mListIndexer.setBackgroundColor(getResources()
                        .getColor(R.color.list_indexer_normal));
                return true;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // The strip's adapter item is cast to String and used as the lookup key into the
                // member adapter's letter table.
                String strIndexerName = (String)GroupContactsListActivity.this.mListIndexer.getAdapter().getItem(itemPos);
                GroupContactsListActivity.this.mTxtIndexerView.setText(strIndexerName);
                GroupContactsListActivity.this.mTxtIndexerView.setVisibility(View.VISIBLE);
                GroupContactsListActivity.this.mListIndexer.setBackgroundColor(getResources()
                        .getColor(R.color.list_indexer_moving));

                int nPos = GroupContactsListActivity.this.adapter.getPositionByIndexerLetter(strIndexerName);

                // AdapterView.INVALID_POSITION is -1, the same value refreshIndexer leaves in
                // slots for which no row exists, so such letters do not move the list.
                if (nPos != AdapterView.INVALID_POSITION)
                {
                    // Header views are added back because setSelection counts them, while the
                    // letter table holds adapter rows.
                    GroupContactsListActivity.this.memberLV.setSelection(memberLV.getHeaderViewsCount()+nPos);
                }
            }
            else
            {
                GroupContactsListActivity.this.mTxtIndexerView.setVisibility(View.GONE);
                GroupContactsListActivity.this.mListIndexer.setBackgroundColor(getResources()
                        .getColor(R.color.list_indexer_normal));
            }

            return true;
        }
    }

    /**
     * Created at field initialization, before onCreate runs, so it is already set when onCreate
     * attaches it to the strip.
     */
    private OnIndexerTouchListener mListIndexListener = new OnIndexerTouchListener();

}
