package cn.com.nd.momo.im.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.nd.momo.R;
import cn.com.nd.momo.activity.ContactFragmentActivity;
import cn.com.nd.momo.im.ChatRig;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;

/** J21/J22: a chat page sends through the conversation service and the push channel. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    private ChatRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ChatRig().start();
    }

    @After
    public void tearDown() {
        rig.end();
    }

    @AfterClass
    public static void stop() {
        ChatRig.stopServer();
    }

    @Test
    public void textFromTheChatPageComesBackAsOwnEchoWithState3() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ((EditText) cfa.findViewById(R.id.message_content)).setText("你好");
        cfa.findViewById(R.id.btn_message).performClick();
        ChatRig.waitFor(() -> RabbitDB.instance().getLatestTalk(ChatRig.PEER) != null
                && RabbitDB.instance().getLatestTalk(ChatRig.PEER).getState() == 3);
        ChatLocal sent = RabbitDB.instance().getLatestTalk(ChatRig.PEER);
        assertNotNull(sent);
    }

    @Test
    public void messageFromAnotherAccountShowsInTheOpenChatAndGetsItsReadReceipt() throws Exception {
        ContactFragmentActivity cfa = rig.openChat(ChatRig.PEER, "李四");
        ListView list = (ListView) cfa.findViewById(R.id.talk_history);
        String id = ChatRig.sendAs("13800000002", "在吗", ChatRig.ME).getString("id");
        ChatRig.waitFor(() -> RabbitDB.instance().getTalk(id) != null);
        assertEquals(1, RabbitDB.instance().getTalk(id).getState());
        ChatRig.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()
                && id.equals(((ChatLocal) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getId()));
        ChatRig.waitFor(() -> {
            try {
                return ChatRig.history("13800000002", ChatRig.ME).getJSONObject(0).optInt("state") == 5;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
