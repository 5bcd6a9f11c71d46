/*
 * Builds a vertical list of check boxes, one per index of the parallel KEYS, DEFAULTS and LABELS
 * arrays, each showing its stored flag and saving it through ConfigHelper when toggled.
 */
package cn.com.nd.momo.im.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.ConfigHelper;

/**
 * Settings of message notices: ring, vibrate, system sound (read by NotificationMng) and voice
 * auto-play (read by TalkHistoryAdapter).
 */
public class SmsSettingActivity extends Activity {
    /**
     * All three arrays are read by the same index up to KEYS.length, so an added setting needs an
     * entry in each, in the same position.
     */
    public static final String[] KEYS = {"message_ring", "message_vibrate", "message_system_sound", "im_auto_play"};
    /**
     * Used only while a key has never been saved, so vibrate starts unchecked.
     */
    public static final boolean[] DEFAULTS = {true, false, true, true};
    private static final int[] LABELS = {R.string.sms_setting_ring, R.string.sms_setting_vibrate,
            R.string.sms_setting_system_sound, R.string.sms_setting_auto_play};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ConfigHelper config = ConfigHelper.getInstance(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            CheckBox box = new CheckBox(this);
            box.setText(LABELS[i]);
            // The stored value is set before the listener is attached, so loading it does not save
            // it back.
            box.setChecked(config.loadBooleanKey(key, DEFAULTS[i]));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    config.saveBooleanKey(key, checked);
                }
            });
            root.addView(box);
        }
        setContentView(root);
    }
}
