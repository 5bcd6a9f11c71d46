/*
 * Builds the settings screen. Four preference rows each toggle a check box and save its state
 * under the matching key. The other rows open the home page, account binding, sync settings and
 * sync report screens, or log out and return to login. onResume refreshes the logged-in user line
 * and the bound account name each time the screen shows.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.activity.SmsSettingActivity;

/**
 * Settings: the own home page, the message notice and playback preferences (read by
 * NotificationMng and TalkHistoryAdapter), the phone account to sync with, the sync settings,
 * the sync history, and log out.
 */
public class OptionActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "OptionActivity";

	// row and check box of each preference, in the order of SmsSettingActivity.KEYS / DEFAULTS
	private static final int[][] PREF_VIEWS = {
			{R.id.btn_opt_msg_ring, R.id.chk_option_ring},
			{R.id.btn_opt_msg_vibrate, R.id.chk_option_vibrator},
			{R.id.btn_opt_msg_system_sound, R.id.chk_option_system_sound},
			{R.id.btn_opt_im_auto_play, R.id.chk_option_im_auto_play}};

	private ConfigHelper mConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.option_activity);
		mConfig = ConfigHelper.getInstance(this);
		// Index i ties PREF_VIEWS[i] to KEYS[i] and DEFAULTS[i], so those arrays must keep the
		// same order and be at least as long.
		for (int i = 0; i < PREF_VIEWS.length; i++) {
			findViewById(PREF_VIEWS[i][0]).setOnClickListener(this);
			((CheckBox) findViewById(PREF_VIEWS[i][1])).setChecked(mConfig.loadBooleanKey(SmsSettingActivity.KEYS[i], SmsSettingActivity.DEFAULTS[i]));
		}
		int[] rows = {R.id.btn_opt_my_home_page, R.id.btn_opt_account, R.id.layout_sync_mode_check,
				R.id.btn_opt_sync_report, R.id.btn_quit};
		for (int id : rows) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TextView user = (TextView) findViewById(R.id.txt_option_login_user_info);
		if (GlobalUserInfo.hasLogined()) {
			user.setText(GlobalUserInfo.getName() + " " + GlobalUserInfo.getPhoneNumber());
		} else {
			user.setText(R.string.txt_option_status_unlogin);
		}
		String account = mConfig.loadKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_NAME);
		// An empty account name, or the default mobile name, shows the phone label; any other name
		// is shown as saved.
		boolean mobile = account.length() == 0 || account.equals(MainActivity.MOBILE_ACCOUNT_NAME);
		((TextView) findViewById(R.id.txt_opt_account)).setText(mobile ? getString(R.string.txt_phone) : account);
	}

	public void onClick(View v) {
		int id = v.getId();
		// Preference rows are matched first; a hit flips the box, saves its new state and returns
		// before the navigation checks.
		for (int i = 0; i < PREF_VIEWS.length; i++) {
			if (id == PREF_VIEWS[i][0]) {
				CheckBox box = (CheckBox) findViewById(PREF_VIEWS[i][1]);
				// The row, not the box, takes the click, so the box is toggled by hand.
				box.setChecked(!box.isChecked());
				mConfig.saveBooleanKey(SmsSettingActivity.KEYS[i], box.isChecked());
				return;
			}
		}
		if (id == R.id.btn_opt_my_home_page) {
			startActivity(new Intent(this, MyHomePageActivity.class));
		} else if (id == R.id.btn_opt_account) {
			startActivity(new Intent(this, AccountBindingActivity.class));
		} else if (id == R.id.layout_sync_mode_check) {
			startActivity(new Intent(this, OptionSyncActivity.class));
		} else if (id == R.id.btn_opt_sync_report) {
			startActivity(new Intent(this, SyncReportActivity.class));
		} else if (id == R.id.btn_quit) {
			Log.d(TAG, "logout");
			// finish after starting LoginActivity takes the settings screen off the back stack.
			GlobalUserInfo.logout(this);
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}
}
