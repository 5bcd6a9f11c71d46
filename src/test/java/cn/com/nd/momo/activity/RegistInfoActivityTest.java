/*
 * Drives the registration form RegistInfoActivity against the shared stub server, which
 * ChatRig.startServer starts once for the class. fill stores the number under "active_number",
 * opens the activity with the number and code as extras, types the name and passwords, and presses
 * OK. The success test requests a code over HTTP and reads it from the server's verifyCodes map.
 * It then follows the confirm dialog into LoginActivity. The refusal test checks local form
 * errors, an already registered number and a wrong code.
 */
package cn.com.nd.momo.activity;

import static cn.com.nd.momo.im.ChatRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.nd.momo.R;
import cn.com.nd.momo.api.util.ConfigHelper;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.util.HttpToolkit;

/** The second registration step creates the account, which then logs in; a bad form, a taken number or a wrong code is refused. */
@RunWith(RobolectricTestRunner.class)
public class RegistInfoActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ChatRig.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ChatRig.server.stop();
    }

    private static RegistInfoActivity fill(String mobile, String code, String name, String pwd) {
        // This overload repeats the same password, so the form's two password fields always match.
        return fill(mobile, code, name, pwd, pwd);
    }

    private static RegistInfoActivity fill(String mobile, String code, String name, String pwd, String repeat) {
        // The number is saved before the activity is built, so it is already present from onCreate
        // on.
        ConfigHelper.getInstance(RuntimeEnvironment.getApplication()).saveKey("active_number", mobile);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RegistInfoActivity.class)
                .putExtra("phone_number", mobile).putExtra("verify_code", code);
        RegistInfoActivity a = Robolectric.buildActivity(RegistInfoActivity.class, i).setup().get();
        ((EditText) a.findViewById(R.id.txt_reg_info_name)).setText(name);
        ((EditText) a.findViewById(R.id.txt_reg_info_pwd)).setText(pwd);
        ((EditText) a.findViewById(R.id.txt_reg_info_pwd_repeat)).setText(repeat);
        a.findViewById(R.id.btn_reg_info_ok).performClick();
        return a;
    }

    @Test
    public void registrationCreatesAnAccountThatLogsIn() throws Exception {
        // the first step (asking for the code) is the server's verifycode call; the code comes by SMS
        new HttpToolkit(GlobalUserInfo.REGIST_URL).DoPost(new JSONObject().put("mobile", "13900000009"));
        String code = ChatRig.server.verifyCodes.get("13900000009");
        RegistInfoActivity a = fill("13900000009", code, "王五", "654321");
        // Account creation completes asynchronously; a non-empty saved uid marks that it has
        // finished.
        waitFor(() -> ConfigHelper.getInstance(a).loadKey("uid").length() > 0);
        String uid = ConfigHelper.getInstance(a).loadKey("uid");
        // The server's account for that uid must carry the name typed into the form.
        assertEquals("王五", ChatRig.server.accounts.get(Long.parseLong(uid)).name);

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog and idling the looper lets the activity finish and start
        // LoginActivity.
        ChatRig.idle();
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The intent from the registration screen is passed on unchanged, so LoginActivity logs in
        // with the new account by itself; its finishing marks success.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        waitFor(login::isFinishing);
        assertEquals(uid, GlobalUserInfo.getUID());
        assertEquals("13900000009", GlobalUserInfo.getPhoneNumber());
    }

    @Test
    public void aTakenNumberOrAWrongCodeIsRefused() throws Exception {
        // the form's own check (no name) asks no server
        fill("13900000007", "123456", "", "654321");
        assertEquals("注册信息有误，请检查", ShadowToast.getTextOfLatestToast());
        // Toasts are reset between cases so each assertion sees only the toast from its own
        // submission.
        ShadowToast.reset();
        // nor two passwords that differ
        fill("13900000007", "123456", "王五", "654321", "654322");
        assertEquals("注册信息有误，请检查", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // This number is already registered on the server, so the refusal comes back
        // asynchronously as a toast.
        RegistInfoActivity a = fill("13800000001", "123456", "张三丰", "654321");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        new HttpToolkit(GlobalUserInfo.REGIST_URL).DoPost(new JSONObject().put("mobile", "13900000008"));
        ShadowToast.reset();
        // The code sent is whichever of two values differs from the server's real code, so it is
        // always wrong.
        fill("13900000008", "000000".equals(ChatRig.server.verifyCodes.get("13900000008")) ? "111111" : "000000",
                "赵六", "654321");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the server's stored code in place.
        assertNotNull(ChatRig.server.verifyCodes.get("13900000008"));
    }
}
