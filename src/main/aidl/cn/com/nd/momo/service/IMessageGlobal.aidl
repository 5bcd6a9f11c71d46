package cn.com.nd.momo.service;

// Callback for the total count of unread conversations.
interface IMessageGlobal {
    void onConvUnreadCount(int count);
}
