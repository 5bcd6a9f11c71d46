package cn.com.nd.momo.service;

// Callback for mention pushes (mention JSON).
interface IMessageReceive {
    void onMessage(String json);
}
