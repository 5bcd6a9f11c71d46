/*
 * Shows the shared friend list adapter and, when a friend is tapped, opens the contact activity in
 * its IM action with that friend's id and name, then closes itself.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.ContactFragmentActivity;
import cn.com.nd.momo.dynamic.DynamicMgr.FriendInfo;
import cn.com.nd.momo.im.buss.FriendListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendSelectorActivity extends Activity {

    private static final String TAG = "FriendSelectorActivity";

    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_selector);
        init();
    }

    /**
     * Called from onCreate after setContentView, because the list view lookup needs the inflated
     * layout.
     */
    private void init() {

        mList = (ListView) findViewById(R.id.friend_selector);
        mList.setAdapter(FriendListAdapter.initInstance(this));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "onItemClick" + position);
                // Reads the tapped row back from the same adapter instance the list was given, so
                // the position indexes the data on screen.
                FriendInfo info = (FriendInfo) FriendListAdapter.instance().getItem(position);
                // The chat is the person's pager on its chat page (ConversationActivity is its view).
                Intent iResult = new Intent(FriendSelectorActivity.this, ContactFragmentActivity.class)
                        .setAction(ContactFragmentActivity.ACTION_IM);
                Bundle extras = new Bundle();
                // The pager reads the user extra; these older keys are kept beside it.
                extras.putString("otherid", info.getUid());
                extras.putString("othername", info.getUname());
                try {
                    // The user extra is a JSON string with id and name keys; if building it fails,
                    // the stack trace is printed and the activity still starts with only the two
                    // plain keys.
                    extras.putString(ContactFragmentActivity.EXTRA_USER, new JSONObject().put("id", info.getUid())
                            .put("name", info.getUname()).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                iResult.putExtras(extras);
                FriendSelectorActivity.this.startActivity(iResult);
                // Finishing removes the selector from the back stack, so pressing back from the
                // chat does not return here.
                FriendSelectorActivity.this.finish();
            }
        });
    }
}
