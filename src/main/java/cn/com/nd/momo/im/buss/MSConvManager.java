/*
 * Merges device SMS/MMS conversations with the app's own chat records from RabbitDB into one
 * sorted list of ChatLocal items, both for the conversation overview (getMergedGroupList) and for
 * a single thread's messages (getMergedDetailList). While converting conversations, it records in
 * a static map which message thread belongs to which user id or mobile number.
 * getThreadIDByReceiver reads that map, so it finds a thread only after getMergedGroupList or the
 * public msgToChat has stored one. filte and isContact then split a merged list into contact and
 * stranger groups.
 */
package cn.com.nd.momo.im.buss;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import cn.com.nd.momo.activity.GlobalContactList;
import cn.com.nd.momo.api.sync.LocalContactsManager;
import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;
import cn.com.nd.momo.api.util.Log;
import cn.com.nd.momo.im.db.RabbitDB;
import cn.com.nd.momo.im.types.ChatLocal;
import cn.com.nd.momo.manager.CardManager;
import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.service.RabbitSetting;

import com.android.mms.data.Contact;
import com.android.mms.data.ContactList;
import com.android.mms.data.Conversation;
import com.android.mms.exception.MmsException;
import com.android.mms.model.SlideshowModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class MSConvManager {
    private final static String TAG = "MSConvManager";
    /**
     * Shared by all callers. Keys are either a valid user id or "mobile_" followed by a normalised
     * number, and values are thread ids. This class only adds or overwrites entries and never
     * removes them.
     */
    private static Map<String, Long> mMapUidThreadID;
    static {
        mMapUidThreadID = new HashMap<String, Long>();
    }

    /**
     * Does nothing; every member is static, so an instance carries no state.
     */
    MSConvManager(Context context) {
    }

    /**
     * Ids that User.wrongUid rejects are dropped, so the uid part of the map only ever holds ids
     * that pass that check.
     */
    private static void addMapItem(String uid, Long threadID) {
        if (!User.wrongUid(uid)) {
            mMapUidThreadID.put(uid, threadID);
        }
    }

    public static boolean containUidMapKey(String uid) {
        if (User.wrongUid(uid)) {
            return false;
        }

        return mMapUidThreadID.containsKey(uid);
    }

    /**
     * Returns 0 both for a rejected uid and for an unknown key, so callers read 0 as "no thread
     * found".
     */
    public static Long getUidMapThreadID(String uid) {
        if (User.wrongUid(uid)) {
            return 0l;
        }

        if (mMapUidThreadID.containsKey(uid)) {
            return mMapUidThreadID.get(uid);
        } else {
            return 0l;
        }
    }

    /**
     * Normalises the number exactly as addMapItemMobile does, so a lookup hits the key stored
     * earlier. A number goes through getCutMobile unless it has no "+" and contains "12520". For
     * example, "+8613800000000" is cut, while "12520123" is used as is. A null mobile yields the
     * key "mobile_null".
     */
    private static Long getMobileMapThreadID(Context context, String mobile) {
        if (IMUtil.isNotEmptyString(mobile)
                && (mobile.contains("+") || !mobile.contains("12520") )) {
            mobile = GlobalUserInfo.getCutMobile(context, mobile);
        }

        String key = "mobile_" + mobile;

        Long threadID = 0l;

        if (mMapUidThreadID.containsKey(key)) {
            Log.i(TAG, "got thread id: " + mobile + String.valueOf(mMapUidThreadID.get(key)));
            threadID = mMapUidThreadID.get(key);
        } else {
            threadID = 0l;
        }

        return threadID;
    }

    /**
     * A later call for the same normalised number overwrites the earlier thread id.
     */
    private static void addMapItemMobile(Context context, String mobile, Long threadID) {
        if (IMUtil.isNotEmptyString(mobile)
                && (mobile.contains("+") || !mobile.contains("12520"))) {
            mobile = GlobalUserInfo.getCutMobile(context, mobile);
        }

        Log.i(TAG, "adding thread id: " + mobile + " " + threadID);
        mMapUidThreadID.put("mobile_" + mobile, threadID);
    }

    // 通过接收人列表查找会话ID
    public static long getThreadIDByReceiver(Context context, UserList mReceiver) {
        // Tries the mobile key first and falls back to the uid key only when the mobile lookup
        // gave 0. A null receiver, or one with neither key stored, returns 0.
        long mThreadID = 0;

        if (mReceiver != null) {
            if (IMUtil.isNotEmptyString(mReceiver.getMobile())) {
                mThreadID = MSConvManager.getMobileMapThreadID(context,
                    mReceiver.getMobile());
            }

            if (mThreadID == 0 && MSConvManager.containUidMapKey(mReceiver.getId())) {
                mThreadID = MSConvManager.getUidMapThreadID(mReceiver.getId());
            }
        }
        return mThreadID;
    }

    // 返回短信与IM合集
    public static Group<ChatLocal> getMergedGroupList(Context context) {

        // Fills the shared contact name map from local contacts when it is empty, before
        // conversations are resolved to users.
        Map<String, String> contactNameMap = GlobalContactList.getInstance().getContactNameMap();
        if (contactNameMap.size() < 1) {
            LocalContactsManager.getInstance().cacheAllMobileDisplayName(contactNameMap);
        }
        ArrayList<Conversation> convs = ConversationManager.getConversationList(context);
        ArrayList<ChatLocal> msgs = new ArrayList<ChatLocal>();
        for (Conversation conv : convs) {

            // Conversations without any contact are skipped entirely and get no map entry.
            if (conv.getContactList() == null || conv.getContactList().size() == 0) {
                continue;
            }

            Collection<User> ids = getIDListByPhone(context, conv.getContactList());

            ChatLocal chat = new ChatLocal(new Chat());
            chat.threadID = conv.getId();

            ChatContent.Text content = new ChatContent.Text();
            content.setText(conv.getSnippet());
            chat.setContent(content);
            chat.setId(String.valueOf(conv.getId()));
            chat.setTimestamp(conv.getDate());//便于时间排序
            UserList receiver = new UserList();
            User sender = new User();
            User self = IMUtil.myself();
            // With several resolved users, the chat is treated as sent by self to all of them. The
            // map key is the list's combined id, or its mobile when UserList.wrongUid rejects that
            // id.
            if (ids.size() > 1) {

                sender = self;

                for (User entry : ids) {
                    receiver.add(entry);
                }

                String uid = receiver.getId();

                if (receiver.wrongUid()) {
                    MSConvManager.addMapItemMobile(context, receiver.getMobile(),
                            conv.getId());
                } else {
                    MSConvManager.addMapItem(uid, conv.getId());
                }

            } else if (ids.size() == 1) {
                for (User entry : ids) {
                    sender = entry;
                    String uid = entry.getId();
                    if (User.wrongUid(uid)
                            || (IMUtil.isNotEmptyString(entry.getMobile()) && entry.getMobile().contains("12520"))) {
                        MSConvManager
                                .addMapItemMobile(context, entry.getMobile(),
                                        conv.getId());
                    } else {
                        Log.i(TAG, "adding mapping " + uid);
                        MSConvManager.addMapItem(uid, conv.getId());
                    }
                    break;
                }
                receiver.add(self);
            }

            // State 3 for outgoing, otherwise 1 when the conversation is read and 0 when it is
            // not. An error value of 1 then overrides any of these with 6.
            if (chat.isOut()) {
                chat.setState(3);
            } else {
                if (conv.hasRead()) {
                    chat.setState(1);
                } else {
                    chat.setState(0);
                }
            }
            if (conv.getError() == 1) {
                chat.setState(6);
            }

            chat.setReceiver(receiver);
            chat.setSender(sender);

            msgs.add(chat);
        }

        ArrayList<ChatLocal> list = RabbitDB.instance()
                .getTalkGroupList();
        return merge(list, msgs);
    }

    /**
     * Builds one User per contact, with the name falling back to the number when empty and the
     * mobile set to the number. It returns whatever CardManager.getUserIdList gives for that list.
     */
    private static Collection<User> getIDListByPhone(Context context,
                                                     ContactList contactList) {
        ArrayList<User> pairList = new ArrayList<User>();

        for (Contact contact : contactList) {
            User pair = new User();
            if (IMUtil.isNotEmptyString(contact.getName())) {
                pair.setName(contact.getName());
            } else {
                pair.setName(contact.getNumber());
            }

            pair.setMobile(contact.getNumber());
            pairList.add(pair);
        }

        Collection<User> list = CardManager.getInstance().getUserIdList(
                context, pairList, true);
        return list;
    }

    /**
     * For each SMS item, scans every app record whose other party has the same valid uid. If the
     * SMS item is newer it replaces that record in place. Otherwise the record stays, takes the
     * SMS thread id when that is positive, and copies over any mobile it lacks from a same-index
     * receiver with an equal uid. An SMS item that matched anything is not added again. For
     * example, SMS at time 200 and app record at 100 for one uid leave only the SMS item.
     */
    private static Group<ChatLocal> merge(ArrayList<ChatLocal> momo,
                                          ArrayList<ChatLocal> sms) {
        //New优先级方案
        Group<ChatLocal> result = new Group<ChatLocal>();

        for (ChatLocal msg : sms) {

            ListIterator<ChatLocal> itr = momo.listIterator();
            boolean proccessed = false;
            while (itr.hasNext()) {
                ChatLocal chat = itr.next();
                // 两个列表中都存在记录
                if (!User.wrongUid(msg.getOther().getId()) && msg.getOther().getId().equals(chat.getOther().getId())) {
                    if (msg.getTimestamp() > chat.getTimestamp()) {
                        itr.set(msg);
                    } else {
                        //同个人不同时间,如果SMS的threadID>0，则使用这部分
                        if (msg.threadID > 0) {
                            chat.threadID = msg.threadID;
                        }

                        for (int index = 0; index < msg.getReceiver().size(); index++) {
                            User m = msg.getReceiver().get(index);
                            User c = chat.getReceiver().get(index);

                            String msgUid = m.getId();
                            String chatUid = c.getId();

                            if (!TextUtils.isEmpty(msgUid) && msgUid.equals(chatUid)) {
                                String msgMobile = m.getMobile();
                                String chatMobile = c.getMobile();

                                if (TextUtils.isEmpty(chatMobile)
                                        && !TextUtils.isEmpty(msgMobile)) {
                                    c.setMobile(msgMobile);
                                }
                            }
                        }
                    }

                    proccessed = true;
                }
            }
            if (!proccessed) {
                result.add(msg);
            }
        }
        // App records, including replaced slots, go in after the unmatched SMS items, and the sort
        // then sets the final order.
        result.addAll(momo);


        Collections.sort(result); //已经保证用户不重复
        return result;
    }

    // 返回短信与IM合集详情
    public static Group<ChatLocal> getMergedDetailList(Context context,
                                                       UserList receivers, long threadId) {

        // App records are fetched by the receivers' combined id, while device messages are fetched
        // by threadId, so both keys must describe the same conversation.
        Group<ChatLocal> momo = RabbitDB.instance()
                .getTalkList(receivers.getId());

        ArrayList<ChatLocal> msgs = new ArrayList<ChatLocal>();

        try {
            ArrayList<MessageItem> sms = MessageManager.getMessageList(context,
                    threadId);

            for (MessageItem msg : sms) {
                ChatLocal chat = msgToChat(msg, receivers);
                //没有接收人的收件消息返回 null，这里跳过
                if (chat != null) {
                    msgs.add(chat);
                }
            }
        } catch (MmsException e) {
            // If reading device messages fails, only the unsorted app records are returned, and
            // anything converted so far is discarded.
            return momo;
        }

        momo.addAll(msgs);

        Collections.sort(momo);//已经保证消息不重复
        return momo;
    }

    /**
     * Builds a detail-view item: self sends to receivers when outgoing, and the first receiver
     * sends to self when incoming. Outgoing state is 6 for box id 5 and 3 otherwise, and incoming
     * is 1. SMS carries its body as text, while MMS keeps the slideshow and gets an empty picture
     * content. Returns null for an incoming message with no receivers.
     */
    private static ChatLocal msgToChat(MessageItem msg, UserList receivers) {
        ChatLocal chat = new ChatLocal(new Chat());
        chat.isDetail = true;

        chat.uri = msg.getMessageUri();
        chat.setId(String.valueOf(msg.getMsgId()));

        chat.setTimestamp(msg.getTimeStamp());
        chat.setClientid(12);


        User self = IMUtil.myself();

        //out
        if (msg.isOutgoingMessage()) {
            chat.setSender(self);
            chat.setReceiver(receivers);
            chat.setState(3);

            //是否发送失败
            if (msg.getBoxId() == 5) {
                chat.setState(6);
            } else {
                chat.setState(3);
            }

        } else {
            if (receivers.size() <= 0) {
                return null;
            }

            //in
            chat.setSender(receivers.get(0));
            chat.setReceiver(UserList.createSingle(self));
            chat.setState(1);

        }

        if (msg.isSms()) {
            chat.isSms = true;
            ChatContent.Text text = new ChatContent.Text();
            text.setText(msg.getBody());
            chat.setContent(text);
        } else {
            chat.isMms = true;
            SlideshowModel model = msg.getSlideshow();
            chat.slideShow = model;

            ChatContent.Picture picture = new ChatContent.Picture();
            chat.setContent(picture);
        }

        return chat;
    }


    /**
     * Resolves the message's single contact to users, records the thread in the uid/mobile map as
     * getMergedGroupList does, then converts the message. It also sets threadID and replaces the
     * state msgToChat chose: 3 for outgoing, and 0 or 1 by read flag for incoming.
     */
    public static ChatLocal msgToChat(Context context, MessageItem msgItem) {
        UserList receiver = new UserList();
        ContactList list = new ContactList();
        list.add(msgItem.getContact());
        Collection<User> ids = getIDListByPhone(context, list);
        for (User entry : ids) {
            receiver.add(entry);
        }

        String uid = receiver.getId();

        if (receiver.wrongUid()) {
            MSConvManager.addMapItemMobile(context, receiver.getMobile(),
                    msgItem.getThreadId());
        } else {
            MSConvManager.addMapItem(uid, msgItem.getThreadId());
        }

        ChatLocal chat = msgToChat(msgItem, receiver);
        chat.threadID = msgItem.getThreadId();
        if (msgItem.isOutgoingMessage()) {
            chat.setState(3);
        } else {
            if (!msgItem.isRead()) {
                chat.setState(0);
            } else {
                chat.setState(1);
            }
        }

        return chat;
    }

    /**
     * Returns exactly two groups, contacts at index 0 and strangers at index 1, each keeping the
     * input order.
     */
    public static ArrayList<Group<ChatLocal>> filte(Context context, Group<ChatLocal> list) {
        ArrayList<Group<ChatLocal>> lists = new ArrayList<Group<ChatLocal>>(2);

        Group<ChatLocal> contactItems = new Group<ChatLocal> ();
        Group<ChatLocal> strangeItems = new Group<ChatLocal> ();
        lists.add(contactItems);
        lists.add(strangeItems);
        for (ChatLocal chat : list) {
            if (isContact(context, chat)) {
                contactItems.add(chat);
            } else {
                strangeItems.add(chat);
            }
        }
        return lists;
    }

    /**
     * When RabbitSetting.needSms is off, every chat counts as a contact. Otherwise an empty mobile
     * on the other party makes it a stranger.
     */
    public static boolean isContact(Context context, ChatLocal chat) {
        boolean flag = false;
        if (RabbitSetting.needSms) {

            String number = chat.getOther().getMobile();
            if (TextUtils.isEmpty(number)) {
                Log.d(TAG, "isContact number empty");
                return flag;
            }

            String name = chat.getOther().getName();
            // A name that is all digits after its first character is taken as a raw number, e.g.
            // "+12345" leaves "12345". Such a chat counts as a contact only if its number matches
            // a local phone entry or its thread has entries in MoSmsCache. An empty name is
            // treated the same way. Any other name counts as a contact directly.
            if (TextUtils.isEmpty(name) || TextUtils.isDigitsOnly(name.substring(1))) {


                // PhoneNumberUtils.compare matches loosely, so differently formatted forms of one
                // number count as equal, and the first match ends the scan.
                List<LocalContactsManager.PhoneContact> contacts = LocalContactCache.getInstance(context).getAllPhoneList();
                for (LocalContactsManager.PhoneContact contact : contacts) {
                    String phone = contact.getPhone();
                    if (PhoneNumberUtils.compare(context, number, phone)) {
                        flag = true;
                        Log.d(TAG, "isContact number:" + phone);
                        return flag;
                    }
                }

                MoSmsCache moSmsCache = MoSmsCache.getInstance();
                HashMap<Long, ArrayList<MoSmsCache.MoSms>> moSmsMap = moSmsCache
                        .getMoSmsMap();
                if (moSmsMap.containsKey(chat.threadID)) {
                    flag = true;
                    return flag;
                }


            } else {
                Log.d(TAG, "isContact name:" + chat.getOther().getName());
                // Only a non-empty name that is not all digits after its first character reaches
                // here.
                flag = true;
            }
        } else {
            flag = true;
        }
        return flag;
    }
}
