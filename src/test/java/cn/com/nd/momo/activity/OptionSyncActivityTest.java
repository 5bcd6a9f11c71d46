/*
 * Covers OptionSyncActivity's sync-mode choice and manual sync, the large-avatar download and
 * upload paths, and AccountBindingActivity's switch to another phone account. Each test signs in
 * through ChatRig, and tearDown stops the stub server. Background sync work is awaited with
 * ChatRig.joinSync, and dialogs are driven through Robolectric shadows. The test then reads
 * results from ConfigHelper, the local contact and history managers, the app database and the
 * server.
 */
package cn.com.nd.momo.activity;

import static cn.com.nd.momo.im.ChatRig.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.sync.LocalContactsManager;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.dynamic.ImageIOUtil;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.manager.ImageManager;
import cn.com.nd.momo.manager.MyDatabaseHelper;
import cn.com.nd.momo.sync.manager.MoMoContactsManager;
import cn.com.nd.momo.sync.manager.SyncHistoryManager;
import cn.com.nd.momo.sync.manager.SyncManager;
import cn.com.nd.momo.util.HttpToolkit;

/** The sync settings screen, its photo row, and the choice of the phone account to sync with. */
@RunWith(RobolectricTestRunner.class)
public class OptionSyncActivityTest {
    private Application app;
    private ConfigHelper config;

    @Before
    public void setUp() throws Exception {
        app = ChatRig.signIn("13800000001");
        config = ConfigHelper.getInstance(app);
    }

    @After
    public void tearDown() {
        ChatRig.server.stop();
    }

    @Test
    public void modeAutoSyncAndBegin() throws Exception {
        OptionSyncActivity a = Robolectric.buildActivity(OptionSyncActivity.class).setup().get();
        TextView mode = (TextView) a.findViewById(R.id.txt_sync_mode);
        // Before any choice is saved, the mode label shows the no-sync text.
        assertEquals("不同步", mode.getText().toString());
        a.findViewById(R.id.layout_sync_mode_normal).performClick();
        AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Picking the second list item and confirming stores mode "2"; ChatRig.idle lets the main
        // looper apply the choice to the label.
        shadowOf(choose).clickOnItem(1);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatRig.idle();
        assertEquals("2", config.loadKey("sync_mode"));
        assertEquals("单向同步", mode.getText().toString());

        // Clicking the check row switches the stored mode to "1" and ticks the auto-sync box.
        a.findViewById(R.id.layout_sync_mode_check).performClick();
        assertEquals("1", config.loadKey("sync_mode"));
        assertTrue(((CheckBox) a.findViewById(R.id.chk_auto_sync)).isChecked());

        a.findViewById(R.id.layout_sync_begin).performClick();
        // The sync started by the begin row runs in the background; joinSync waits for it before
        // anything is counted.
        ChatRig.joinSync();
        assertEquals("开始同步", ChatRig.text(a, R.id.txt_sync_progress));
        // After this one sync, two contacts exist locally and exactly one history entry is
        // recorded.
        assertEquals(2, LocalContactsManager.getInstance().getAllContactsList().size());
        assertEquals(1, SyncHistoryManager.getInstance().getAllSyncHistory().size());
    }

    @Test
    public void photoRowDownloadsTheLargeAvatars() throws Exception {
        // Avatars are written to external storage, so the test mounts it and registers free space
        // for its directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 1024, 1024);
        // a server contact with an avatar
        byte[] jpeg = ChatRig.jpeg(20, 20);
        HttpToolkit up = new HttpToolkit(GlobalUserInfo.IMAGE_URL);
        // A non-null result means the image was stored; the "src" it returns becomes the new
        // contact's avatar.
        assertTrue(up.uploadBitmap(jpeg) != null);
        String src = new JSONObject(up.GetResponse()).getString("src");
        HttpToolkit add = new HttpToolkit(GlobalUserInfo.API + "/contact/create_batch.json");
        // The batch-create body maps an index key to one contact with a name, that avatar and one
        // mobile number.
        add.DoPost(new JSONObject().put("data", new JSONObject().put("1", new JSONObject().put("given_name", "赵六")
                .put("avatar", src).put("tels", new JSONArray().put(new JSONObject().put("type", "cell").put("value", "13700000004"))))));
        // A mode "2" sync brings the server contact onto the phone, but its 480-pixel avatar is
        // not yet on disk.
        SyncManager.getInstance().sync("2");
        long phoneCid = MoMoContactsManager.getInstance().getContactByPhoneNumber("13700000004").getPhoneCid();
        assertFalse(ImageIOUtil.isExist(phoneCid, 480, ImageIOUtil.DIR_AVATAR));

        OptionSyncActivity a = Robolectric.buildActivity(OptionSyncActivity.class).setup().get();
        // The photo row downloads the large avatars while a progress dialog shows; the dialog
        // closing marks the end of the work.
        a.findViewById(R.id.btn_option_sync_photo).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !progress.isShowing());
        assertTrue(ImageIOUtil.isExist(phoneCid, 480, ImageIOUtil.DIR_AVATAR));

        // a local avatar not yet on the server (as the app database keeps it) goes up
        ContentValues local = new ContentValues();
        // Only contact_id and the image bytes are set, so server_avatar_url stays unset until the
        // upload fills it.
        local.put("contact_id", 99);
        local.put("momo_avatar_image", jpeg);
        long row = MyDatabaseHelper.getInstance().insert("image", null, local);
        assertTrue(new ImageManager().UploadImagesToServer());
        // The row is found by the id insert returned; the URL stored there must download exactly
        // the bytes that were inserted.
        Cursor c = MyDatabaseHelper.getInstance().rawQuery("SELECT server_avatar_url FROM image WHERE image_id=?",
                new String[] {String.valueOf(row)});
        assertTrue(c.moveToFirst());
        String url = c.getString(0);
        c.close();
        assertArrayEquals(jpeg, new HttpToolkit(url).DownLoadBytes());
    }

    @Test
    public void anotherAccountEmptiesTheAppDataAndSyncsAgain() throws Exception {
        // A second phone account gives AccountBindingActivity two choices to list.
        shadowOf(AccountManager.get(app)).addAccount(new Account("zs@mail.example", "com.google"));
        config.saveKey("sync_mode", "2");
        config.commit();
        SyncManager.getInstance().sync("2");
        assertEquals(2, MoMoContactsManager.getInstance().getAllContactsList().size());
        // An extra history entry is added so the test can see the account switch remove the old
        // history.
        SyncHistoryManager.getInstance().addSyncHistory(new cn.com.nd.momo.model.SyncHistory());

        AccountBindingActivity a = Robolectric.buildActivity(AccountBindingActivity.class).setup().get();
        RadioGroup accounts = (RadioGroup) a.findViewById(R.id.radio_group_option_account);
        assertEquals(2, accounts.getChildCount());
        // The first radio button, checked by default, stands for the phone's own contacts; its
        // label carries the local count, 2 here.
        assertTrue(((RadioButton) accounts.getChildAt(0)).isChecked());
        assertEquals("手机(2)", ((RadioButton) accounts.getChildAt(0)).getText().toString());
        ((RadioButton) accounts.getChildAt(1)).setChecked(true);
        // Confirming another account saves its name and type in the config and starts a fresh sync
        // in the background.
        a.findViewById(R.id.btn_account_binding_ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals("zs@mail.example", config.loadKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_NAME));
        assertEquals("com.google", config.loadKey(ConfigHelper.CONFIG_KEY_BINDED_ACCOUNT_TYPE));
        ChatRig.joinSync();
        // the old history is gone; the new sync brought the server's contacts again
        assertEquals(1, SyncHistoryManager.getInstance().getAllSyncHistory().size());
        assertEquals(2, MoMoContactsManager.getInstance().getAllContactsList().size());
    }
}
