package im.momo.service.pushable;

// Callback of an app subscribed to the push service: incoming messages and send results.
interface IMomoCallback {
    void onMessage(String header, in byte[] body);
    void onMessageSendSuccess(String header, in byte[] body);
    void onMessageSendFailure(String header, in byte[] body);
}
