/*
 * Wraps each wire Chat in a ChatLocal, or unwraps each ChatLocal, into a new Group; the Chat
 * objects are shared, not copied.
 */
package cn.com.nd.momo.im.parsers;

import cn.com.nd.momo.api.types.Chat;
import cn.com.nd.momo.api.types.Group;
import cn.com.nd.momo.im.types.ChatLocal;

/** Converts lists between wire chats and local chats. */
public class ChatLocalParser {

	public Group<ChatLocal> toLocal(Group<Chat> chats) {
		Group<ChatLocal> result = new Group<ChatLocal>();
		for (Chat chat : chats) {
			result.add(new ChatLocal(chat));
		}
		return result;
	}

	public Group<Chat> toChat(Group<ChatLocal> chats) {
		Group<Chat> result = new Group<Chat>();
		for (ChatLocal chat : chats) {
			// Local-only fields, such as isSms, are dropped.
			result.add(chat.getChat());
		}
		return result;
	}
}
