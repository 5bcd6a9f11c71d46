/*
 * Loads the contact list on a worker thread, then lists only contacts with a uid above zero in a
 * multi-choice ListView. On OK, the checked contacts go into the shared static editing array and
 * become User objects. The intent action decides the outcome: a JSON array result for a user pick,
 * a group or single chat screen for an IM pick, or an @-name string result otherwise. With nothing
 * checked the screen cancels. mContacts and the adapter are filled together, so list position i
 * always names mContacts.get(i).
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.parsers.json.GroupParser;
import cn.com.nd.momo.api.parsers.json.UserParser;
import cn.com.nd.momo.api.types.Contact;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.activity.ConversationGroupActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Picks app users among the contacts. "ACTION_USER_PICK" returns extra "receivers" (JSON array of
 * users); "ACTION_IM_PICK" opens the chat with the picked users; a plain start returns extra
 * "name" ("@n1 @n2 "). The picked users are also kept in the editing array.
 */
public class SelectorActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SelectorActivity";
    public static final String ACTION_USER_PICK = "ACTION_USER_PICK";
    public static final String ACTION_IM_PICK = "ACTION_IM_PICK";

    /**
     * Static, so it outlives each screen instance and is shared with callers through
     * getEditingUserArray and addUser.
     */
    private static final ArrayList<Contact> sEditingUsers = new ArrayList<Contact>();

    private final ArrayList<Contact> mContacts = new ArrayList<Contact>();
    private ArrayAdapter<String> mAdapter;
    private ListView mList;
    private final Handler mHandler = new Handler();

    /** The users picked last, plus those given to addUser. */
    public static ArrayList<Contact> getEditingUserArray() {
        return sEditingUsers;
    }

    /** Records a user (once per id) in the editing array. */
    public static void addUser(long id, String name) {
        // Uniqueness is by uid only; a second call with the same id keeps the first name.
        if (findEditing(id) != null) return;
        Contact c = new Contact();
        c.setUid(id);
        c.setFormatName(name);
        c.setName(name);
        sEditingUsers.add(c);
    }

    private static Contact findEditing(long uid) {
        for (Contact c : sEditingUsers) {
            if (c.getUid() == uid) return c;
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mList = new ListView(this);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        root.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button ok = new Button(this);
        ok.setText(R.string.txt_ok);
        ok.setOnClickListener(this);
        root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
        mList.setAdapter(mAdapter);
        new Thread() {
            @Override
            public void run() {
                GlobalContactList gcl = GlobalContactList.getInstance(SelectorActivity.this);
                // Loads on the worker thread when the cache is empty; the copy gives the UI thread
                // a list of its own.
                if (gcl.getContactList().isEmpty()) gcl.loadDisplayContactList();
                final List<Contact> all = new ArrayList<Contact>(gcl.getContactList());
                mHandler.post(new Runnable() {
                    public void run() {
                        showContacts(all);
                    }
                });
            }
        }.start();
    }

    /** Only contacts that are app users (uid > 0) can be picked. */
    private void showContacts(List<Contact> all) {
        // Both lists are cleared and refilled in step, so adapter positions match mContacts
        // indexes.
        mContacts.clear();
        mAdapter.clear();
        for (Contact c : all) {
            if (c.getUid() > 0) {
                mContacts.add(c);
                mAdapter.add(c.getFormatName());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        ArrayList<Contact> picked = new ArrayList<Contact>();
        SparseBooleanArray checked = mList.getCheckedItemPositions();
        for (int i = 0; i < mContacts.size(); i++) {
            // getCheckedItemPositions can return null, which counts as nothing checked.
            if (checked != null && checked.get(i)) picked.add(mContacts.get(i));
        }
        if (picked.isEmpty()) {
            // Cancelling leaves the editing array untouched.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String action = getIntent().getAction();
        // A chat pick replaces the editing array; an @-pick adds to the users given by addUser.
        if (action != null) sEditingUsers.clear();
        for (Contact c : picked) {
            // Removing any old entry first (remove(null) does nothing when the uid is absent) and
            // then appending means a repicked uid appears once, moved to the end with the newest
            // contact data.
            sEditingUsers.remove(findEditing(c.getUid()));
            sEditingUsers.add(c);
        }
        Group<User> users = new Group<User>();
        StringBuilder names = new StringBuilder();
        for (Contact c : picked) {
            User u = new User();
            u.setId(String.valueOf(c.getUid()));
            u.setName(c.getFormatName());
            // Only the first phone number travels with the user; a contact with no phones gets no
            // mobile.
            if (c.getPhoneList() != null && !c.getPhoneList().isEmpty()) u.setMobile(c.getPhoneList().get(0));
            users.add(u);
            // For example, picking Li and Wang builds "@Li @Wang ", with a trailing space.
            names.append('@').append(c.getFormatName()).append(' ');
        }
        try {
            if (ACTION_USER_PICK.equals(action)) {
                Intent result = new Intent();
                result.putExtra("receivers", new GroupParser<User>(new UserParser()).toJSONArray(users).toString());
                setResult(RESULT_OK, result);
            } else if (ACTION_IM_PICK.equals(action)) {
                Intent intent = new Intent();
                // More than one user opens a group chat with the JSON array; exactly one opens the
                // contact screen's IM action with that user's JSON.
                if (users.size() > 1) {
                    intent.setClass(this, ConversationGroupActivity.class);
                    intent.putExtra("receivers", new GroupParser<User>(new UserParser()).toJSONArray(users).toString());
                } else {
                    intent.setClass(this, ContactFragmentActivity.class);
                    intent.setAction(ContactFragmentActivity.ACTION_IM);
                    intent.putExtra(ContactFragmentActivity.EXTRA_USER, new UserParser().toJSONObject(users.get(0)).toString());
                }
                // An IM pick sets no result; the chat screen is started and this one closes below.
                startActivity(intent);
            } else {
                Intent result = new Intent();
                result.putExtra("name", names.toString());
                setResult(RESULT_OK, result);
            }
        } catch (JSONException e) {
            Log.e(TAG, "pick: " + e.getMessage());
        }
        finish();
    }
}
