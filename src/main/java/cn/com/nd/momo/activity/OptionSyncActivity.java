/*
 * Lets the user pick how contacts sync (two-way, one-way or none), start a sync by hand, and
 * download every stored avatar at large size. The chosen mode is saved under the "sync_mode"
 * config key, and its label, checkbox and dialog index are kept in step by changeSyncMode. A sync
 * runs on a background thread through the SyncManager singleton, which reports back through
 * mHSyncListener so the progress text is updated on the UI thread. The mode buttons and photo
 * download only respond while the user is logged in. Leaving with Back after entering in no-sync
 * mode starts one sync.
 */
package cn.com.nd.momo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.nd.momo.R;
import cn.com.nd.momo.dynamic.ImageIOUtil;
import cn.com.nd.momo.manager.ImageManager;
import cn.com.nd.momo.model.Image;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.api.util.ConfigHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class OptionSyncActivity extends Activity implements View.OnClickListener{

    private CheckBox mChkAutoSync;
    
    private ViewGroup mBtnSyncNormal;
    private ViewGroup mBtnSyncBegin;
    private ViewGroup mBtnSyncSlow;
    private ViewGroup mBtnAutoSync;
    private ViewGroup   m_btnSyncPhoto;
    
    private TextView mTxtSyncMode;
    private TextView mTxtBeginSync;
    private TextView mTxtClickSync;
    
    private ProgressDialog mPDlg;
    /**
     * Set by the sync thread once SyncManager.sync returns, so that Back does not start a second
     * sync after one has already run.
     */
    private boolean mSyncDoneOnce = false;
    
    /**
     * Mode key found when the screen opened, or "1" after a manual sync; onBackPressed reads it to
     * decide whether to sync on exit.
     */
    private String  mStrInitSyncMode;
    
    private static final String TAG = "OptionSyncActivity";
    
    private UpdateAvailableSourcesUIThread SourcesUIThread = new UpdateAvailableSourcesUIThread(this);
    
    /**
     * Receives sync progress from SyncManager and from beginSync's worker thread, and applies it
     * to the views on the main thread.
     */
    private Handler mHSyncListener = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what)
            {
            // what == 1 carries a status string in obj; it replaces the progress text and hides
            // the "click to sync" hint while a sync runs.
            case 1:
                String str = (String)msg.obj;
                
                mTxtBeginSync.setText(str);
                Log.d(TAG, str);
                if(mTxtClickSync.getVisibility() == View.VISIBLE)
                    mTxtClickSync.setVisibility(View.GONE);
                break;
            
            // what == 3 marks the end of a sync: the button label goes back to its idle text and
            // the hint is shown again.
            case 3:
                Log.d(TAG, "sync finish");
                mTxtBeginSync.setText(getString(R.string.btn_option_sync_main_type_two_way));
                mTxtClickSync.setVisibility(View.VISIBLE);
                break;
            
            }
            
        }
        
    };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.sync_main_activity);
            mBtnSyncNormal = (ViewGroup)findViewById(R.id.layout_sync_mode_normal);
            
            mBtnSyncBegin = (ViewGroup)findViewById(R.id.layout_sync_begin);
            mBtnSyncBegin.setOnClickListener(this);
            
            mBtnSyncSlow = (ViewGroup)findViewById(R.id.layout_sync_mode_slow);
            
            mBtnAutoSync = (ViewGroup)findViewById(R.id.layout_sync_mode_check);
            mBtnAutoSync.setOnClickListener(this);
            
            mChkAutoSync = (CheckBox)findViewById(R.id.chk_auto_sync);
            
            m_btnSyncPhoto = (ViewGroup) findViewById(R.id.btn_option_sync_photo);
            
            Button btnCancel = (Button)findViewById(R.id.btn_sync_main_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    OptionSyncActivity.this.finish();
                }
            });
            
            mTxtSyncMode = (TextView)findViewById(R.id.txt_sync_mode);
            mTxtBeginSync = (TextView)findViewById(R.id.txt_sync_progress);
            mTxtClickSync = (TextView)findViewById(R.id.txt_sync_click_sync);
            
            // A missing or empty key counts as "3" (no sync), so a fresh install opens in no-sync
            // mode.
            String strKey = ConfigHelper.getInstance(
                    getApplicationContext()).loadKey(
                    "sync_mode");
            
            if(strKey == null || "".equals(strKey))
                strKey = "3";   //不同步
            
            // Also writes the resolved key back to config, so the "3" default is stored the first
            // time the screen opens.
            changeSyncMode(strKey);
            
            // Kept after changeSyncMode so that onBackPressed can compare it with the mode the
            // screen opened in.
            mStrInitSyncMode = strKey;
        }
        
        @Override
        protected void onResume(){
            super.onResume();
            // Checked on each resume, so the mode buttons come back to life after the user logs in
            // elsewhere and returns.
            if(GlobalUserInfo.hasLogined()){
                setLoginStatus(true);
            }else{
                setLoginStatus(false);
            }
        }
        
        @Override
        protected void onDestroy() {
            if (mPDlg != null && mPDlg.isShowing()) {
                mPDlg.dismiss();
            }
            // The handler is cleared only if it is still this screen's, so a handler that another
            // screen registered later is left alone.
            if (SyncManager.getInstance().getHandler() == mHSyncListener) {
                SyncManager.getInstance().setHandler(null);
            }
            super.onDestroy();
        }
        
        @Override
        public void onBackPressed() {
            // super.onBackPressed finishes the activity first; the sync below still runs on its
            // own thread afterwards.
            super.onBackPressed();
            
            if("3".equals(mStrInitSyncMode) && !mSyncDoneOnce)
            {
                //点击后退键时，如果为不同步，则同步，再进入上一个activity
                beginSync();
            }
            
        }

        
    /**
     * Only the normal/slow mode buttons and the photo button depend on login. The sync-begin and
     * auto-sync rows keep their listeners, and onClick turns them away when the user is logged
     * out.
     */
    private void setLoginStatus(boolean blogined) {
        if (blogined) {
            mBtnSyncNormal.setOnClickListener(this);
            mBtnSyncSlow.setOnClickListener(this);
            m_btnSyncPhoto.setOnClickListener(new onDowloadPhotoClick());
            m_btnSyncPhoto.setEnabled(true);
        } else {
            mBtnSyncNormal.setOnClickListener(null);
            mBtnSyncSlow.setOnClickListener(null);
            m_btnSyncPhoto.setOnClickListener(null);
            m_btnSyncPhoto.setEnabled(false);
        }
    }
    
    /**
     * 在UI线程中执行一次 SourcesUIThread
     */
    private void initSync() {
        runOnUiThread(SourcesUIThread);
    }
    
    /**
     * Runnable that initSync posts to the UI thread; it holds the activity it was built for.
     */
    private class UpdateAvailableSourcesUIThread implements Runnable {
        private Activity m_act;

        public UpdateAvailableSourcesUIThread(Activity activity) {
            m_act = activity;
        }

        @Override
        public void run() {
        }
    }
        
        private void beginSync()
        {
            // The handler is registered before the progress check, so a sync already in progress
            // also reports to this screen.
            SyncManager.getInstance().setHandler(mHSyncListener);
            if(!SyncManager.getInstance().isSyncInProgress()){
                // SyncManager.sync("1") blocks, so it runs on a worker thread; the "sync started"
                // text is posted first through the handler as what == 1.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Log.d(TAG, "sync begin");
                        Message m = new Message();
                        m.what = 1;
                        m.obj = "开始同步...";
                        mHSyncListener.sendMessage(m);
                        SyncManager.getInstance().sync("1");
                        mSyncDoneOnce = true;
                        
                    }
                };

                // The thread is handed to GlobalUserInfo to start rather than started here.
                GlobalUserInfo.startSyncThread(t);
            }
        }
        
        @Override
        public void onClick(View v) {

            // Every row click is ignored while a network sync is running or the user is not logged
            // in.
            if(GlobalUserInfo.isNetSyncDoing()
                    || !GlobalUserInfo.hasLogined()){
                //正在同步，或者未登录,则退出
                return ;
            }
            
            switch(v.getId()){
            case R.id.layout_sync_mode_normal:
                showChooseMode(true);
                break;
            case R.id.layout_sync_begin:
                beginSync();
                // After a manual sync the stored initial mode becomes "1", so Back will not
                // trigger another sync.
                mStrInitSyncMode = "1";
                break;
            case R.id.layout_sync_mode_check:
                // The row acts as a toggle: a checked box switches to no-sync ("3") and unchecks
                // it, and an unchecked box switches to two-way ("1") and checks it.
                if(mChkAutoSync.isChecked())
                    changeSyncMode("3");
                else 
                    changeSyncMode("1");
                break;
            case R.id.layout_sync_mode_slow:
                // Shows a confirmation dialog for slow sync; Cancel just closes it.
                new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.btn_option_sync_main_type_slow))
                .setMessage(R.string.msg_option_sync_main_confirm_slow)
                .setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        
                    }
                })
                .setNegativeButton(getResources().getString(R.string.txt_cancel), null)
                .show();
                break;
            default:
                break;
            }
        }

        
        /**
         * mSelectIndex mirrors the saved mode (0 = "1", 1 = "2", 2 = "3"); mCurrIndex is the
         * choice pending in an open dialog.
         */
        private int mSelectIndex = 0;
        private int mCurrIndex = 0;
        private void showChooseMode(boolean hasNoSync){
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            // The dialog starts on the saved mode, e.g. a saved "2" gives mSelectIndex 1 and
            // preselects one-way.
            mCurrIndex = mSelectIndex;
            
            String arrSelectItems[];
            if(hasNoSync){
                arrSelectItems = new String[]{getString(R.string.sync_mode_two_way)
                                , getString(R.string.sync_mode_one_way)
                                , getString(R.string.sync_mode_no_sync)};
                b.setTitle(R.string.sync_mode_choose_title);
            }else{
                // Without the no-sync item only indexes 0 and 1 exist, so the preselection is
                // reset to two-way to stay in range.
                mCurrIndex = 0;
                arrSelectItems = new String[]{getString(R.string.sync_mode_two_way)
                    , getString(R.string.sync_mode_one_way)};
                b.setTitle(R.string.sync_mode_msg);
                
            }
            
            b.setSingleChoiceItems(arrSelectItems
                    , mCurrIndex
                    , new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Only records the tap; nothing is saved until OK is pressed.
                    mCurrIndex = which;
                }
            });
            
            b.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Maps the list position back to a mode key: 0 -> "1", 1 -> "2", 2 -> "3".
                    if(mCurrIndex == 0)
                        changeSyncMode("1");
                    else if(mCurrIndex == 1)
                        changeSyncMode("2");
                    else if(mCurrIndex == 2)
                        changeSyncMode("3");
                }
            });
            
            // Cancel leaves the saved mode and mSelectIndex unchanged.
            b.setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    
                }
            });
            
            b.show();
        }
        
        /**
         * Saves the key and commits it before updating the UI, so the stored mode and the label
         * always change together.
         */
        private void changeSyncMode(String strModeKey){
            
            ConfigHelper.getInstance(getApplicationContext()).saveKey(
                    "sync_mode",
                    strModeKey);
            
            ConfigHelper.getInstance(getApplicationContext()).commit();
            
            if("1".equals(strModeKey)){
                
                // Two-way also checks the auto-sync box, which keeps the toggle row consistent
                // with the mode.
                mTxtSyncMode.setText(getString(R.string.sync_mode_two_way));
                mSelectIndex = 0;
                mChkAutoSync.setChecked(true);
                
            }else if("2".equals(strModeKey)){
                
                // One-way leaves the checkbox as it was.
                mTxtSyncMode.setText(getString(R.string.sync_mode_one_way));
                mSelectIndex = 1;
                
                
            }else{
                // Any key other than "1" or "2", including "3" or an unknown value, is shown as
                // no-sync and unchecks the box.
                mTxtSyncMode.setText(getString(R.string.sync_mode_no_sync));
                mSelectIndex = 2;
                mChkAutoSync.setChecked(false);
            }
        }
        /**
         * Downloads the large version of every avatar that ImageManager knows about, with a
         * cancellable horizontal progress dialog.
         */
        private class onDowloadPhotoClick implements View.OnClickListener
        {

            @Override
            public void onClick(View v) {
               //检测是在同步中, 还没有登陆
               if(GlobalUserInfo.isNetSyncDoing()
                       || !GlobalUserInfo.hasLogined())
               {
                   return;
               }
               
               //显示进度
               mPDlg = new ProgressDialog(OptionSyncActivity.this);
               mPDlg.setTitle(R.string.txt_option_sync_main_photo);
               mPDlg.setMessage(new StringBuilder(getString(
                       R.string.btn_option_sync_main_photo)).append("...").toString());
               mPDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
               // Cancelling hides the dialog, and the download loop stops when it sees the dialog
               // is no longer showing.
               mPDlg.setCancelable(true);
               
               mPDlg.show();
               
                // The network work runs off the UI thread; progress goes straight to the
                // ProgressDialog, which is not routed through a Handler here.
                Thread tDownLoad = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The target DPI is read once and reused for every avatar.
                            int nDPI = ImageIOUtil
                                    .getBigImageDpi(OptionSyncActivity.this);
                            ImageManager iMng = new ImageManager();
                            // 获取所有头像
                            HashMap<Long, Image> mapImageList = iMng
                                    .getAllImageList();

                            // The keys are copied into a list so that keyIDs.size() gives a fixed
                            // total for the percentage.
                            ArrayList<Long> keyIDs = new ArrayList<Long>();
                            keyIDs.addAll(mapImageList.keySet());

                            int nProgress = 0;
                            int nCurrCount = 0;
                            for (Long lID : keyIDs) {
                                // 进度条是否被取消
                                if (!mPDlg.isShowing())
                                    break;

                                // Entries with no URL are skipped and do not count toward
                                // progress.
                                String strUrl = mapImageList.get(lID).getUrl();
                                if (strUrl == null) {
                                    Log.e(TAG, "get a null image url");
                                    continue;
                                }

                                // 下载头像
                                if (!iMng.dowloadBigAvatar(lID, strUrl, nDPI,
                                        "avatar/"))
                                    Log.e(TAG, "dowloadBigAvatar return false");

                                // 设置进度
                                nCurrCount++;
                                // Integer percentage of processed avatars, e.g. with 3 avatars the
                                // counts 1, 2, 3 give 33, 66 and 100.
                                int nCurrPro = (nCurrCount * (100))
                                        / keyIDs.size();
                                
                                // The bar is updated only when the whole percentage rises, so many
                                // small lists of avatars do not flood it with identical updates;
                                // the value is capped at 100.
                                if (nCurrPro > nProgress) {
                                    nProgress = nCurrPro; 
                                    nProgress = nProgress>= 100 ? 100: nProgress;
                                    mPDlg.setProgress(nProgress);
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure in listing or downloading ends the loop and is only
                            // logged.
                            Log.e(TAG, String.valueOf(ex.getMessage()), ex);
                        }
                        finally{
                            // The dialog is always closed at the end, whether the loop finished,
                            // broke on cancel or threw.
                            if(mPDlg.isShowing())
                                mPDlg.dismiss();
                        }

                    }
                };

                tDownLoad.start();
            }
            
        }
}
