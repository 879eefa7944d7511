// Stand-in for the EaseMob IM SDK 2.x class com.easemob.chat.EMConversation: the messages
// exchanged with one user, kept on the device.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * 和一个用户的会话
 */
public class EMConversation {

	public enum EMConversationType {
		Chat
	}

	private final String userName;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public synchronized void addMessage(EMMessage message) {
		if (!messages.contains(message)) {
			messages.add(message);
		}
	}

	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(messages);
	}

	public synchronized int getMsgCount() {
		return messages.size();
	}

	synchronized void clear() {
		messages.clear();
	}
}
