package cn.com.nd.momo.service;

// Binder of the message-queue service as held by ServiceManager; no call is made on it.
interface IMQService {
}
