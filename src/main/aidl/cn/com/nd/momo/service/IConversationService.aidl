package cn.com.nd.momo.service;

import cn.com.nd.momo.service.IMessageTransfer;
import cn.com.nd.momo.service.IMessageGlobal;

// Conversation service returned by MQService.onBind for action_message_bind.
interface IConversationService {
    void registerCallback(IMessageTransfer cb, boolean list);
    void unregisterCallback(IMessageTransfer cb, boolean list);
    void setUserInfo(boolean isDebug, String apiUrl, String uid, String name, String sessionId, int logined);
    void setCurrentConv(String talkId, long threadId);
    void requestUserInfo();
    void notifyConvRead(String oid);
    void notifyConvChange(String convJson);
    void sendMsg(String chatJson);
    void notifyMsgRead(String oid);
    void notifyConvDel(String oid, long threadId);
    void notifyMsgDel(String msgId, String otherId, boolean smsMms, long threadId);
    void registerGlobalCallback(IMessageGlobal cb);
    void unregisterGlobalCallback(IMessageGlobal cb);
    void notifyUnreadCount();
    void sendAudioFrame(String chatJson, in byte[] amr);
}
