/*
 * Base for system message detail screens: it inflates the shared layout, caches its views in a
 * ViewHold, switches the accept and ignore buttons to match a message state and builds the result
 * Intent that SysMsgActivity reads back. Subclasses implement the two response methods and must
 * call createHold after onCreate has set the content view, because every button helper does
 * nothing while mViewHold is null.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.view.CustomImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SysMsgDetailBaseActivity extends Activity {

    private static final String TAG = "SysMsgDetailBaseActivity";

    /**
     * Extra keys shared with SysMsgActivity; POSITION and STATE are read there in
     * onActivityResult.
     */
    public static final String MSG_ID = "msg_id";
    public static final String STATE = "state";
    public static final String POSITION = "position";

    ViewHold mViewHold;

    abstract void positiveRespon();

    abstract void negativeRespon();

    /* **********************************************************
     * override
     * **********************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sys_msg_detail);
    }

    /* **********************************************************
     * 初始化
     * **********************************************************/
    protected ViewHold createHold() {
        mViewHold = new ViewHold();
        mViewHold.imgAvatar = (CustomImageView) findViewById(R.id.img_avatar);
        mViewHold.txtName = (TextView) findViewById(R.id.txt_name);
        mViewHold.txtTime = (TextView) findViewById(R.id.txt_time);
        mViewHold.txtContent = (TextView) findViewById(R.id.txt_content);
        mViewHold.txtWarn = (TextView) findViewById(R.id.txt_warn);
        mViewHold.groupIntroduction = (ViewGroup) findViewById(R.id.layout_introduce);
        mViewHold.txtGroupIntroduction = (TextView) findViewById(R.id.txt_introduce);
        mViewHold.friendInfo = (ViewGroup) findViewById(R.id.layout_friend_info);
        mViewHold.txtUserSex = (TextView) findViewById(R.id.txt_user_sex);
        mViewHold.txtUserLocation = (TextView) findViewById(R.id.txt_user_location);
        mViewHold.txtMutualFriend = (TextView) findViewById(R.id.txt_common_friend);
        mViewHold.btnPosition = (Button) findViewById(R.id.position);
        mViewHold.btnNegative = (Button) findViewById(R.id.negative);
        mViewHold.btnNeutral = (Button) findViewById(R.id.neutral);
        mViewHold.txtAgreed = (TextView) findViewById(R.id.has_agreed);
        return mViewHold;
    }

    /* **********************************************************
     * 辅助
     * **********************************************************/
    Intent getRetIntent(int position, int state) {
        // The position is echoed back unchanged alongside the state so SysMsgActivity can update
        // that row of its list.
        Intent intent = new Intent();
        intent.putExtra(POSITION, position);
        intent.putExtra(STATE, state);
        Log.i(TAG, "result position:" + position + " state:" + state);
        return intent;
    }

    String getMutualFriendDescribed(HashMap<Long, String> friend) {
        String described = "";

        Iterator<Map.Entry<Long, String>> ite = friend.entrySet().iterator();
        // Builds a colon followed by each name and a semicolon, in HashMap iteration order: names
        // A and B give ":A;B;" or ":B;A;", and an empty map gives an empty string.
        if (ite.hasNext()) {
            String mutualFreind = ":";
            mutualFreind = mutualFreind + ite.next().getValue() + ";";
            while (ite.hasNext()) {
                mutualFreind = mutualFreind + ite.next().getValue() + ";";
            }
            described = described + mutualFreind;
            return described;
        }

        return described;
    }

    void setHandleBtnState(int state) {
        // State 1 shows the agreed label, 3 marks the negative button ignored and 4 marks it
        // handled; any other value leaves the buttons as they are.
        if (state == 1) {
            setBtnPositvieState();
        } else if (state == 3) {
            setBtnNegativeState();
        } else if (state == 4) {
            setBtnExcepState();
        }
    }

    void setBtnPositvieState() {
        if (mViewHold != null) {
            mViewHold.txtAgreed.setVisibility(View.VISIBLE);
            // Both action buttons are hidden, not just disabled, once the agreed label is visible.
            mViewHold.btnPosition.setVisibility(View.GONE);
            mViewHold.btnNegative.setVisibility(View.GONE);
        }
    }

    void setBtnNegativeState() {
        if (mViewHold != null) {
            mViewHold.btnNegative.setText("已忽略");
            mViewHold.btnNegative.setEnabled(false);
        }
    }

    void setBtnExcepState() {
        if (mViewHold != null) {
            mViewHold.btnNegative.setText("已处理");
            mViewHold.btnNegative.setEnabled(false);
        }
    }

    void exceptionRespon(int retCode, String retContent) {
        // The button is set to the handled state before parsing, so it changes even when the
        // response is not valid JSON.
        setBtnExcepState();
        try {
            JSONObject json = new JSONObject(retContent);
            // Strips every run of digits followed by a colon, so an error of "403:no access" is
            // shown as "no access"; a missing error key throws JSONException and only the raw
            // content is logged.
            String errContent = json.getString("error").replaceAll("[\\d]+:", "");
            Toast.makeText(this, errContent, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            Log.e(TAG, "JSON EXCPETION:" + retContent);
        }
    }

    class ViewHold {
        CustomImageView imgAvatar;
        TextView txtName;
        TextView txtTime;
        TextView txtContent;
        TextView txtWarn;

        ViewGroup groupIntroduction;
        TextView txtGroupIntroduction;

        ViewGroup friendInfo;
        TextView txtUserSex;
        TextView txtUserLocation;
        TextView txtMutualFriend;

        Button btnPosition;
        Button btnNegative;
        Button btnNeutral;
        TextView txtAgreed;
    }
}
