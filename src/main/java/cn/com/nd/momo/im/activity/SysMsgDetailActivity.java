/*
 * Detail screen whose setup dispatches on the intent action, with helpers for filling the title,
 * user info and mutual friend count. onCreate passes an empty JSON string to initByAction, and
 * each recognized action returns without further work.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.friends.model.MyFriends;
import cn.com.nd.momo.view.CustomImageView;

import java.util.List;

public class SysMsgDetailActivity extends Activity {
    private static final String TAG = "ConversationDetailActivity";

    /**
     * Action strings compared with equals in initByAction; a launcher must use these exact values.
     */
    public static final String ACTION_REQUEST_ADD_FRIEND = "action.requesy.add.freind";
    public static final String ACTION_REQUEST_ADD_GROUP = "action.requesy.add.group";
    public static final String ACTION_INVITE_ADD_GROUP = "action.invite.add.group";


    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.conversation_detail);
        String jsonInfo = "";
        initByAction(getIntent().getAction(), jsonInfo);
    }

    private void initByAction(String action, String json) {
        // A null action, or one matching none of the constants, falls through and leaves the
        // layout as inflated.
        if (action != null) {
            if (action.equals(ACTION_REQUEST_ADD_FRIEND)) {
                return;
            } else if (action.equals(ACTION_REQUEST_ADD_GROUP)) {
                return;
            } else if (action.equals(ACTION_INVITE_ADD_GROUP)) {
                return;
            }
        }
    }

    private void setTitle(String title) {
        // The title view is looked up on first use and cached in mTitle for later calls.
        if (mTitle == null) {
            mTitle = (TextView) findViewById(R.id.txt_title);
        }
        mTitle.setText(title);
    }

    private void setUserInfo(Object info) {
        // A null info hides the whole friend info section instead of filling it.
        if (info == null) {
            findViewById(R.id.layout_friend_home_page_info).setVisibility(View.GONE);
        } else {
            CustomImageView imgUserLogo = (CustomImageView) findViewById(R.id.txt_friend_home_page_nick_name);
            TextView txtFriendName = (TextView) findViewById(R.id.txt_friend_home_page_nick_name);
            TextView txtFriendSignature = (TextView) findViewById(R.id.txt_friend_home_page_signature);
            TextView txtUserSex = (TextView) findViewById(R.id.txt_user_info_sex);
            TextView txtUserBirthday = (TextView) findViewById(R.id.txt_user_info_birthday);
        }
    }

    private void setWarn(String warn) {
    }

    private void setCommentFriend(List<MyFriends> commonoFriendsList) {
        TextView txtCommonFriend = (TextView) findViewById(R.id.txt_common_friend);
        // Only the list's size is shown, substituted into the home_page_common_friend format
        // string, so the list must be non-null.
        txtCommonFriend.setText(String.format(getResources().getString(R.string.home_page_common_friend),
                commonoFriendsList.size()));
    }

}
