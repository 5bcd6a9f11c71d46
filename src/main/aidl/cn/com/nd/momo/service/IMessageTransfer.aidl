package cn.com.nd.momo.service;

// Callback of a screen registered with the conversation service.
interface IMessageTransfer {
    void setUserInfo(boolean isDebug, String apiUrl, String uid, String name, String sessionId, int logined);
    void onMsgReceive(String chatJson);
    void onRoger(String rogerJson);
    void onConvChange(String chatJson);
    void onSmsMms(String uri);
    void onConvRefresh();
    void onSmsSendStatus(String chatJson, String uri, long threadId);
    void onConvDel(String oid, long threadId);
    void onConvRead(String oid);
}
