/*
 * Screen for choosing which contact account to bind. It adds one radio button per account from
 * Utils.getAccounts() and preselects the stored bound account, or the mobile account if none is
 * stored. On OK, a changed choice is saved and, unless the caller opts out, local data and sync
 * history are wiped and a background sync is started. Child index i of the radio group is assumed
 * to match index i of mArrayAccount.
 */
package cn.com.nd.momo.activity;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.nd.momo.R;
import cn.com.nd.momo.model.MyAccount;
import cn.com.nd.momo.sync.manager.SyncHistoryManager;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.util.Utils;

import java.util.List;

public class AccountBindingActivity extends Activity implements View.OnClickListener{
	// Boolean extras. NEED_LEAD_TO_SYNC=false: the caller runs the sync itself, so this screen
	// only saves the chosen account and returns RESULT_OK.
	public static final String NEED_LEAD_TO_SYNC = "need_lead_to_sync";
	public static final String FIRST_SYNC_AFTER_LOGIN = "first_sync_after_login";
	private String TAG = "AccountBindingActivity";
	/**
	 * Account bound when the screen opened; onClick compares it by name with the checked button to
	 * detect a change.
	 */
	private Account mCurrAccount;
    private RadioGroup mRGroup = null;
    /**
     * Same order as the radio buttons, so onClick can look up the chosen account by child index.
     */
    private List<MyAccount> mArrayAccount;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除窗口标题
        setContentView(R.layout.account_binding);
        
        mRGroup = (RadioGroup)findViewById(R.id.radio_group_option_account);
        mArrayAccount = Utils.getAccounts();
        ConfigHelper configHelper = ConfigHelper.getInstance((getApplicationContext()));
        String account = configHelper.loadKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_NAME);
        String type = configHelper.loadKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_TYPE);
        // With no stored binding, the mobile account counts as bound, so its button is the one
        // preselected.
        if(account==null||account.length()<1){
        	account= MainActivity.MOBILE_ACCOUNT_NAME;
        	type = "mobile";
        }
        mCurrAccount = new MyAccount(account,type);
        // Used as the insertion position, so child order equals list order.
        int tagID = 0;
        for(MyAccount data : mArrayAccount){
            RadioButton btnAccount = new RadioButton(this); //创建按钮通讯录账号
            btnAccount.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            btnAccount.setTextColor(getResources().getColor(R.color.font_gray));
            String strAccountName;
            if (data.name.equals(MyAccount.ACCOUNT_MOBILE_NAME))
            {
                //如果为手机
                strAccountName = getString(R.string.txt_phone) + "(" + data.getCount() + ")" ;
            }
            else
            {
                strAccountName = data.name + "(" + data.getCount() + ")";
            }
            // The tag keeps the raw name for matching, because the text holds a localized label
            // and a count, e.g. "name(12)".
            btnAccount.setTag(data.name);
            btnAccount.setText(strAccountName);
            mRGroup.addView(btnAccount, tagID);
            tagID ++;
        }

        for(int i=0;i<mRGroup.getChildCount();i++){
              RadioButton rb = (RadioButton)mRGroup.getChildAt(i);
              // Only a button whose tag equals the bound name is checked; if no name matches,
              // nothing is preselected.
              if(rb!=null&&((String)rb.getTag()).equals(mCurrAccount.name)){
                      rb.setChecked(true);
              }
        }
        Button btnOK = (Button)findViewById(R.id.btn_account_binding_ok);
        btnOK.setOnClickListener(this);
        Button btnCancel = (Button)findViewById(R.id.btn_account_binding_cancel);
        btnCancel.setOnClickListener(this);
    }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_account_binding_ok:
			// Defaults to true when the caller passes no extra.
			boolean leadToSync = getIntent().getBooleanExtra(NEED_LEAD_TO_SYNC, true);
			//获取所选中的账号
            for(int i=0;i<mRGroup.getChildCount();i++){
                RadioButton rb = (RadioButton)mRGroup.getChildAt(i);
                if(rb!=null&&rb.isChecked()){
                    // Only a different account is saved; checking the already-bound one just
                    // closes the screen.
                    if(!mArrayAccount.get(i).name.equals(mCurrAccount.name)){
	                    Utils.saveCurrentAccount(mArrayAccount.get(i));
	                    if(!leadToSync){
	                        setResult(RESULT_OK);
	                        finish();
	                        // The break leaves only the loop, not the switch.
	                        break;
	                    }
	                    // Local contacts and history are cleared before syncing, so the new
	                    // account syncs into empty storage.
	                    SyncManager.getInstance().emptyAllMoMoDatabase();
	                    SyncHistoryManager.getInstance().delAllSyncHistory();
	                    // If a sync is already running, no new thread is started, though the data
	                    // above has still been cleared.
	                    if(!SyncManager.getInstance().isSyncInProgress()){
	                        Thread t = new Thread(){
	                                public void run(){
	                                        Log.d(TAG,"sync begin");
	                                        SyncManager.getInstance().sync();
	                                }
	                        };
	                        GlobalUserInfo.startSyncThread(t);
	                    }
                    	Log.d(TAG,"switch account to :"+mArrayAccount.get(i).name);
                    	finish(); 
                    	break;
                    }else{
                        // Unchanged choice: RESULT_OK is set only for callers that sync
                        // themselves; otherwise the default result is returned.
                        if(!leadToSync){
                            setResult(RESULT_OK);
                        }
        		        finish();
                    }
                }
            }  
			break;
		case R.id.btn_account_binding_cancel:
			// Cancel finishes without setting a result or saving anything.
			finish();
			break;
		}
	}
}
