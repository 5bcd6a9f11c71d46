/*
 * On start, checks the stored login and sends a user who is not logged in to LoginActivity.
 * Otherwise it builds three tabs (contacts, chats, mentions), starts MQService with the login
 * action and loads the first mention list from the server. That list is written through
 * MentionSlideManager, its unread count is shown on the mention tab, and it is handed to every
 * mention page that registered a callback, whether the page registered before or after the list
 * arrived. Intents with the incoming-message action switch to the chats tab, both at creation and
 * when the activity is reused.
 */
package cn.com.nd.momo.activity;

import java.util.ArrayList;

import org.json.JSONException;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.RequestUrl;
import cn.com.nd.momo.mention.Util;
import cn.com.nd.momo.mention.activity.MentionListActivity;
import cn.com.nd.momo.mention.manager.MentionSlideManager;
import cn.com.nd.momo.util.HttpToolkitEx;
import cn.com.nd.momo.im.activity.ConversationListActivity;
import cn.com.nd.momo.service.MQService;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.mention.model.MentionInfo;

/**
 * The launcher: restores the saved login (or opens LoginActivity) and hosts the tab pages, which
 * reach it through getParent().
 */
public class MainActivity extends android.app.TabActivity {
    private static final String TAG = "MainActivity";

    /** Default bound-account name (AccountBindingActivity). */
    public static String MOBILE_ACCOUNT_NAME = "mobile";

    /**
     * Called once with the first mention list, or with an empty list when it could not be read.
     */
    public interface IMentionInitCallback {
        void onMessage(ArrayList<MentionInfo> mentions);
    }

    private final ArrayList<IMentionInitCallback> mMentionCallbacks = new ArrayList<IMentionInitCallback>();
    /**
     * Null until loadMentions finishes and non-null afterwards; registerMentionInitCallback relies
     * on that.
     */
    private ArrayList<MentionInfo> mMentions;
    private int mAboutMeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalUserInfo.setAppContext(getApplicationContext());
        GlobalUserInfo.checkLoginStatus(this);
        // finish and return stop setup here, so no tabs are built and no service is started
        // without a login.
        if (!GlobalUserInfo.hasLogined()) {
            Log.i(TAG, "not logged in, open login");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.main);
        TabHost host = getTabHost();
        // tab pages: each joins here as it comes into the build
        addTab(host, R.string.tab_txt_contacts, ContactsListActivity.class);
        addTab(host, R.string.tab_txt_im, ConversationListActivity.class);
        addTab(host, R.string.tab_txt_mention, MentionListActivity.class);
        startService(new Intent(getString(R.string.action_message_login)).setClass(this, MQService.class));
        showIncome(getIntent());
        loadMentions();
    }

    /** The first mention list from the server: stored, counted on the badge and handed to the mention tab. */
    private void loadMentions() {
        HttpToolkitEx.get(new Handler(), RequestUrl.MENTION_GET_URL, new HttpToolkitEx.HttpResponse() {
            @Override
            public void onResponse(int retCode, String retContent) {
                try {
                    // A non-200 status counts as no mentions, so the waiting callbacks still
                    // receive an empty list.
                    ArrayList<MentionInfo> mentions = retCode == 200 ? Util.decodeMentionList(retContent)
                            : new ArrayList<MentionInfo>();
                    MentionSlideManager mng = MentionSlideManager.getInstance(MainActivity.this);
                    mng.refreshDB(mentions);
                    setAboutMeCount(mng.getUnreadCount());
                    mMentions = mentions;
                    // Callbacks queued before the reply are each served once and then dropped;
                    // later ones get mMentions directly.
                    for (IMentionInitCallback callback : mMentionCallbacks) {
                        callback.onMessage(mentions);
                    }
                    mMentionCallbacks.clear();
                } catch (JSONException e) {
                    Log.e(TAG, "mentions: " + e.getMessage());
                    mMentions = new ArrayList<MentionInfo>();
                    for (IMentionInitCallback callback : mMentionCallbacks) {
                        callback.onMessage(mMentions);
                    }
                    mMentionCallbacks.clear();
                }
            }
        });
    }

    private void addTab(TabHost host, int label, Class<?> page) {
        String tag = getString(label);
        host.addTab(host.newTabSpec(tag).setIndicator(tag).setContent(new Intent(this, page)));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest intent.
        setIntent(intent);
        showIncome(intent);
    }

    /** The chat notification opens the chats tab. */
    private void showIncome(Intent intent) {
        if (intent != null && getString(R.string.action_message_income).equals(intent.getAction())) {
            getTabHost().setCurrentTabByTag(getString(R.string.tab_txt_im));
        }
    }

    /** Hides the tab bar while a page shows its own selection bar. */
    public void hideTab(boolean hide) {
        getTabWidget().setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * A mention page asks to hear when the first mention list is in (loadMentions); until then
     * callbacks wait in mMentionCallbacks.
     */
    public void registerMentionInitCallback(IMentionInitCallback callback) {
        if (mMentions != null) {
            callback.onMessage(mMentions);
        } else {
            mMentionCallbacks.add(callback);
        }
    }

    /** Unread-mention badge on the mention tab. */
    public void setAboutMeCount(int count) {
        // Negative counts are clamped to 0. For example, a count of 3 titles the tab with the
        // mention label plus "(3)", and 0 shows the label alone.
        mAboutMeCount = Math.max(0, count);
        // Index 2 is the mention tab, the third one added in onCreate; changing the tab order
        // changes this.
        View tab = getTabHost().getTabWidget().getChildTabViewAt(2);
        TextView title = tab == null ? null : (TextView) tab.findViewById(android.R.id.title);
        if (title != null) {
            title.setText(getString(R.string.tab_txt_mention)
                    + (mAboutMeCount > 0 ? "(" + mAboutMeCount + ")" : ""));
        }
    }
}
