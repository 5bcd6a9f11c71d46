package cn.com.nd.momo.im.types;

import android.graphics.Bitmap;
import android.net.Uri;

import cn.com.nd.momo.activity.GlobalUserInfo;
import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.ChatContent;
import cn.com.nd.momo.api.types.User;
import cn.com.nd.momo.api.types.UserList;

import com.android.mms.model.SlideshowModel;

/**
 * A chat message as this client keeps it: the wire Chat plus local state (SMS/MMS origin, selection,
 * downloads, cached media). State: 0 incoming unread, 1 read, 3 sent, 4 sending, 5 delivered,
 * 6 failed, 7 in the peer's inbox, 8 SMS sent, 9 SMS failed, 10 SMS sending.
 */
public class ChatLocal implements Comparable<ChatLocal> {
	public boolean isSms, isMms, isDetail, isSelected, isDownloading, isDownloadfail;
	/** Uri of the SMS/MMS this chat shows. */
	public Uri uri;
	public long threadID;
	public String localFilePath;
	public Bitmap bitmapImage;
	/** AMR payload of an audio frame. */
	public byte[] bytes;
	public SlideshowModel slideShow;

	private final Chat chat;

	public ChatLocal(Chat chat) {
		this.chat = chat;
	}

	public Chat getChat() { return chat; }
	public String getId() { return chat.getId(); }
	public void setId(String id) { chat.setId(id); }
	public String getKind() { return chat.getKind(); }
	public ChatContent getContent() { return chat.getContent(); }
	public void setContent(ChatContent content) { chat.setContent(content); }
	public long getTimestamp() { return chat.getTimestamp(); }
	public void setTimestamp(long timestamp) { chat.setTimestamp(timestamp); }
	public int getState() { return chat.getState(); }
	public void setState(int state) { chat.setState(state); }
	public int getClientid() { return chat.getClientid(); }
	public void setClientid(int clientid) { chat.setClientid(clientid); }
	public User getSender() { return chat.getSender(); }
	public void setSender(User sender) { chat.setSender(sender); }
	public UserList getReceiver() { return chat.getReceiver(); }
	public void setReceiver(UserList receiver) { chat.setReceiver(receiver); }

	public boolean isMmsSms() {
		return isSms || isMms;
	}

	/**
	 * Sent by this account. Without a sender id (rows being read back) the state decides: only
	 * incoming chats have state 0 or 1.
	 */
	public boolean isOut() {
		User sender = chat.getSender();
		if (sender != null && sender.getId() != null && sender.getId().length() > 0) {
			return sender.getId().equals(GlobalUserInfo.getUID());
		}
		return chat.getState() != 0 && chat.getState() != 1;
	}

	/** The party that is not this account: the receivers of an outgoing chat, else the sender. */
	public UserList getOther() {
		if (isOut()) return chat.getReceiver();
		return chat.getSender() == null ? new UserList() : UserList.createSingle(chat.getSender());
	}

	/** Oldest first. */
	@Override
	public int compareTo(ChatLocal another) {
		return Long.compare(getTimestamp(), another.getTimestamp());
	}
}
