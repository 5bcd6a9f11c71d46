/*
 * Drives LoginActivity through a full login against a StubServer and checks what the login leaves
 * behind in GlobalUserInfo. startServer makes sure an HTTP stub answers on the port named by the
 * "app.api" system property. When the property is unset it picks a free port so the app's URLs
 * point at the stub. stopServer only stops a server this class started. Each test types
 * credentials through ChatRig.typeLogin and waits for the asynchronous result before asserting:
 * one test covers success (session stored, HttpToolkit authenticated, auto-login renewing the
 * session) and one a refused password.
 */
package cn.com.nd.momo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static cn.com.nd.momo.im.ChatRig.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.manager.AutoLoginManager;
import cn.com.nd.momo.util.HttpToolkit;
import stubserver.StubServer;

/** Log in through LoginActivity against the server stand-in; wrong password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static StubServer server;

    /**
     * GlobalUserInfo's URLs are computed once from "app.api": set it before the class loads. When an
     * earlier test already set it, serve that port (or use the stand-in that still serves it).
     */
    @BeforeClass
    public static void startServer() throws IOException {
        String api = System.getProperty("app.api");
        if (api == null) {
            // Port 0 lets the OS pick a free port; the property is then set from the port actually
            // bound, and it must be in place before GlobalUserInfo is first loaded.
            server = StubServer.start(0);
            System.setProperty("app.api", "http://127.0.0.1:" + server.getPort());
        } else {
            try {
                // Reuse the port from an existing property; if a server from an earlier test class
                // still holds it, the bind fails and that server keeps answering.
                server = StubServer.start(URI.create(api).getPort());
            } catch (BindException e) {
                // null marks that this class does not own the running server, so stopServer leaves
                // it alone.
                server = null;
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static LoginActivity login(String mobile, String password) {
        // setup() takes the activity through create, start and resume before the credentials are
        // typed and submitted.
        return ChatRig.typeLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), mobile, password);
    }

    @Test
    public void loginStoresTheSession() throws Exception {
        LoginActivity a = login("13800000001", "123456");
        // The login completes asynchronously, so the test polls until the activity finishes
        // instead of asserting at once.
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Clearing the in-memory status makes checkLoginStatus rebuild the login from what was
        // persisted, showing the session was stored and not only held in memory.
        GlobalUserInfo.setLoginStatus(GlobalUserInfo.LOGIN_STATUS_UNLOGIN);
        assertEquals(GlobalUserInfo.LOGIN_STATUS_LOGINED, GlobalUserInfo.checkLoginStatus(a));
        assertTrue(GlobalUserInfo.hasLogined());
        assertEquals("10001", GlobalUserInfo.getUID());
        assertEquals("张三", GlobalUserInfo.getName());
        assertEquals("13800000001", GlobalUserInfo.getPhoneNumber());
        String sid = GlobalUserInfo.getSessionID();
        assertFalse(sid.isEmpty());
        assertFalse(GlobalUserInfo.getOAuthKey().isEmpty());

        // The stored login is what HttpToolkit authenticates with.
        HttpToolkit http = new HttpToolkit(GlobalUserInfo.USER_INFO_MYSELF_URL);
        // A successful GET on the own-user URL shows HttpToolkit sends requests with the stored
        // login.
        assertEquals(HttpToolkit.SERVER_SUCCESS, http.DoGet());
        assertEquals("13800000001", new JSONObject(http.GetResponse()).getString("mobile"));

        // Auto-login gets a new session with the stored ticket.
        GlobalUserInfo.setLoginStatus(GlobalUserInfo.LOGIN_STATUS_UNLOGIN);
        // With the status cleared again, startLogin must log in from the saved ticket; a different
        // session id afterwards shows a new session was issued, not the old one reused.
        assertTrue(AutoLoginManager.GetInstance(a, true).startLogin());
        assertTrue(GlobalUserInfo.hasLogined());
        assertNotEquals(sid, GlobalUserInfo.getSessionID());
    }

    @Test
    public void wrongPasswordShowsTheServerText() throws Exception {
        LoginActivity a = login("13800000001", "wrong-password");
        // The server's refusal is shown as a toast; waiting for any toast avoids racing the
        // background request.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A refused login must leave nothing persisted, so the status read back stays unlogged.
        assertEquals(GlobalUserInfo.LOGIN_STATUS_UNLOGIN, GlobalUserInfo.checkLoginStatus(a));
    }
}
