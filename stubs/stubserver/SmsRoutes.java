// Stands in for the HTTP API's IM-by-SMS call (MoMoHttpApi.postIMMessageBySms): an
// SMS the server sent for a chat carries that chat's id; the receiver's app posts the SMS text and gets the chat.
package stubserver;

import org.json.JSONObject;

class SmsRoutes {
    static void install(StubServer s) {
        // POST /im/sms.json {"text"}: the stored chat of the caller whose id the text holds
        s.auth("POST /im/sms.json", req -> {
            String text = req.json().optString("text");
            synchronized (s.chats) {
                for (JSONObject c : s.chats) {
                    if (text.contains(c.optString("id")) && StubServer.members(c).contains(String.valueOf(req.user.uid))) {
                        return StubServer.Reply.json(200, c);
                    }
                }
            }
            return StubServer.Reply.error(404, 404010, "消息不存在");
        });
    }
}
