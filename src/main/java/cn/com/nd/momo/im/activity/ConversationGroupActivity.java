/*
 * Builds a group chat screen in code. The "receivers" extra is parsed into a UserList, and a title
 * bar with two image buttons and the receivers' name is laid over a ConversationActivity used as a
 * view. The activity forwards clicks, lifecycle calls, keys and activity results to that view. An
 * unreadable or empty receiver list ends the activity before any view is made, which is why the
 * callbacks check mConversation for null.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.parsers.json.GroupParser;
import cn.com.nd.momo.api.parsers.json.UserParser;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.util.Log;

import org.json.JSONArray;

/**
 * A chat with several receivers (extra "receivers" = JSON array of users): a title bar (edit and
 * more buttons, as ContactFragmentActivity has) above the conversation view.
 */
public class ConversationGroupActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "ConversationGroupActivity";
    private ConversationActivity mConversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android refuses window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        UserList receivers = new UserList();
        try {
            receivers.setList(new GroupParser<User>(new UserParser())
                    .parse(new JSONArray(getIntent().getStringExtra("receivers"))));
        } catch (Exception e) {
            Log.e(TAG, "bad receivers: " + e.getMessage());
        }
        if (receivers.size() == 0) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.addView(titleButton(R.id.img_btn_left, R.drawable.chat_edit));
        TextView title = new TextView(this);
        title.setText(receivers.getName());
        // Zero width with weight 1 lets the title take the space left between the two buttons.
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(titleButton(R.id.img_btn_right, R.drawable.topbar_ic_more));
        root.addView(bar);
        mConversation = new ConversationActivity(this, null, receivers);
        // Zero height with weight 1 gives the conversation all the height below the bar.
        root.addView(mConversation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private ImageButton titleButton(int id, int image) {
        ImageButton button = new ImageButton(this);
        button.setId(id);
        button.setImageResource(image);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        // Both title buttons land here and are passed on with their ids, img_btn_left or
        // img_btn_right.
        mConversation.onClick(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mConversation != null) mConversation.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mConversation != null) mConversation.onPause();
    }

    @Override
    protected void onDestroy() {
        // The conversation is torn down before the activity's own onDestroy.
        if (mConversation != null) mConversation.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mConversation != null) mConversation.onActivityKeyDown(keyCode, event);
        // The conversation sees every key, but the result always comes from super.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mConversation != null) mConversation.onActivityResult(requestCode, resultCode, data);
    }
}
