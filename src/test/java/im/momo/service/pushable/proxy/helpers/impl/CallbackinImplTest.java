/*
 * Tests CallbackinImpl, the push service's record of client callbacks per appkey, of
 * subscriptions, and of message frames waiting for an answer. A subscribe ack plus matching auth
 * info (appkey, token) makes a subscription listed. createMessageFrame then addresses a frame to
 * that subscription's id. A send response is delivered to the client once, and incoming messages
 * are routed by the header's sub_id. When a client's callback throws, the registry drops the
 * subscription and reports its id to the constructor's listener.
 */
package im.momo.service.pushable.proxy.helpers.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.momo.service.pushable.IMomoCallback;
import im.momo.service.pushable.proxy.parsers.json.SMSPHeaderParser;
import im.momo.service.pushable.proxy.types.SMSPFrame;
import im.momo.service.pushable.proxy.types.SMSPHeader;
import im.momo.service.pushable.proxy.types.SMSPMessageSubmitACK;
import im.momo.service.pushable.proxy.types.SMSPSubscribeACK;

/** The push service's registry of client callbacks, subscriptions and frames being sent. */
@RunWith(RobolectricTestRunner.class)
public class CallbackinImplTest {
    /** A client that records what it is told, or fails every call. */
    static class Client extends IMomoCallback.Stub {
        /**
         * What the client was told, in order; record prefixes each entry with the kind of call.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * When set, every callback throws, as a client whose process is gone would.
         */
        boolean dead;

        public void onMessage(String header, byte[] body) {
            record("message " + new String(body));
        }

        public void onMessageSendSuccess(String header, byte[] body) {
            record("sent " + header);
        }

        public void onMessageSendFailure(String header, byte[] body) {
            record("failed " + new String(body));
        }

        private void record(String s) {
            if (dead) {
                throw new IllegalStateException("client gone");
            }
            calls.add(s);
        }
    }

    @Test
    public void framesAcksMessagesAndDeadClients() throws Exception {
        final List<String> deadSubs = new ArrayList<String>();
        // The listener collects the ids of subscriptions that the registry drops.
        CallbackinImpl registry = new CallbackinImpl(deadSubs::add);
        Client client = new Client();
        registry.addCallback("momo", client);
        // Registering the same client twice must not double delivery; the two calls counted below
        // prove it.
        registry.addCallback("momo", client);
        SMSPSubscribeACK ack = new SMSPSubscribeACK();
        ack.setAppkey("momo");
        ack.setToken("t1");
        ack.setSubscribeID("s1");
        registry.addSubscribe(ack);
        registry.addSubscribeAuthInfo(new JSONArray().put(new JSONObject().put("appkey", "momo").put("token", "t1")));
        // A subscription is listed only once both the ack and the matching auth info have been
        // added.
        assertEquals(1, registry.getSubscribedList().length());

        SMSPFrame frame = registry.createMessageFrame("momo", "t1", "{\"business_id\":\"momo_im\"}", "10002", "hi".getBytes());
        JSONObject header = new JSONObject(new String(frame.getHeader()));
        assertEquals("s1", header.getString("sub_id"));
        // The body holds a 2-byte receivers length, the receivers, then a 4-byte message length
        // and the message. For "10002" and "hi" that is 2+5+4+2 = 13 bytes.
        ByteBuffer body = ByteBuffer.wrap(frame.getBody());
        byte[] receivers = new byte[body.getShort()];
        body.get(receivers);
        byte[] message = new byte[body.getInt()];
        body.get(message);
        assertEquals("10002", new String(receivers));
        assertEquals("hi", new String(message));

        SMSPHeader sent = new SMSPHeaderParser().parse(header);
        // The response is matched by the parsed header; the timestamp set here is what the client
        // must receive back.
        sent.setTimestamp(1234);
        SMSPMessageSubmitACK ok = new SMSPMessageSubmitACK();
        ok.setResult(200);
        registry.onMessageSendResponse(sent, ok);
        // A second response for the same frame reaches nobody, because the frame was settled by
        // the first.
        registry.onMessageSendResponse(sent, ok); // answered once
        registry.onMessage("{\"sub_id\":\"s1\"}", "hello".getBytes());
        // An unknown sub_id reaches no client, so only two calls are recorded.
        registry.onMessage("{\"sub_id\":\"other\"}", "lost".getBytes());
        assertEquals(2, client.calls.size());
        // substring(5) strips the "sent " prefix, leaving the header JSON whose timestamp is 1234.
        assertEquals(1234, new JSONObject(client.calls.get(0).substring(5)).getLong("timestamp"));
        assertEquals("message hello", client.calls.get(1));

        client.dead = true;
        // Delivery throws inside the client, and the registry responds by dropping subscription
        // s1.
        registry.onMessage("{\"sub_id\":\"s1\"}", "again".getBytes());
        assertEquals("[s1]", deadSubs.toString());
        assertNull(registry.findSubscribeByAppkeyAndToken("momo", "t1"));
        // The dropped subscription can no longer be found by appkey and token and is no longer
        // listed.
        assertEquals(0, registry.getSubscribedList().length());
    }
}
