package cn.com.nd.momo.mention;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.dynamic.DynamicDB;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.mention.manager.MentionSlideManager;
import cn.com.nd.momo.mention.model.MentionInfo;
import cn.com.nd.momo.util.HttpToolkit;

/** J93 and the mention screens: mentions published on the RabbitMQ broker (momo_feed) by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MentionTest {
    private ChatRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ChatRig().start();
    }

    @After
    public void tearDown() {
        rig.end();
    }

    /** POSTs the body as another account; the stand-in's JSON answer. */
    static JSONObject postAs(String mobile, String path, JSONObject body) throws Exception {
        HttpToolkit http = new HttpToolkit(GlobalUserInfo.API + path + "?sid="
                + ChatRig.login(mobile).getString("session_id"));
        if (http.DoPost(body) != 200) {
            throw new IllegalStateException(http.GetResponse());
        }
        return new JSONObject(http.GetResponse());
    }

    /** 李四 posts, then comments naming 张三 (the app's account); the post's id. */
    static String commentNamingMe(String text) throws Exception {
        String feed = postAs("13800000002", "/record/create.json", new JSONObject().put("text", "周末去爬山")).getString("id");
        postAs("13800000002", "/comment/create.json", new JSONObject().put("statuses_id", feed).put("text", text));
        return feed;
    }

    /** The broker connection starts 10 s after the service: up to 40 s. */
    static void waitLong(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ChatRig.idle();
        }
        ChatRig.waitFor(done);
    }

    /** J93: the service's queue connection stores the pushed mention and hands it to a bound MentionSlideManager. */
    @Test
    public void mentionInACommentArrivesThroughTheBroker() throws Exception {
        ArrayList<MentionInfo> got = new ArrayList<MentionInfo>();
        MentionSlideManager mng = MentionSlideManager.getInstance(rig.app);
        mng.setOnMessageReceiveListener(got::add);
        mng.bindService();
        String feed = commentNamingMe("@张三 一起来吧");
        waitLong(() -> got.size() == 1);
        assertEquals(feed, got.get(0).getFeedId());
        assertEquals("李四", got.get(0).getCommentUserName());
        assertEquals("@张三 一起来吧", got.get(0).getComment());
        assertEquals(1, DynamicDB.instance().getUnreadCount());
        assertEquals("周末去爬山", mng.getMentionList(0).get(0).getSrcComment());
    }
}
