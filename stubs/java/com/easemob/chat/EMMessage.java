// Stand-in for the EaseMob IM SDK 2.x class com.easemob.chat.EMMessage: one chat message as kept
// on the device.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 一条消息：发送方、接收方、时间、消息体和扩展属性
 */
public class EMMessage {

	/**
	 * Only TXT here; the SDK also has IMAGE, VOICE, VIDEO, LOCATION, FILE and CMD messages.
	 */
	public enum Type {
		TXT
	}

	public enum ChatType {
		Chat
	}

	private final String msgId = UUID.randomUUID().toString();
	private final Type type;
	private ChatType chatType = ChatType.Chat;
	private final String from;
	private String to;
	private final long msgTime = System.currentTimeMillis();
	private MessageBody body;
	private final Map<String, String> attributes = new HashMap<String, String>();

	private EMMessage(Type type, String from) {
		this.type = type;
		this.from = from;
	}

	/**
	 * 新建一条由当前登录用户发出的消息
	 */
	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type, EMChatManager.getInstance().getCurrentUser());
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * 接收方：用户名或群id
	 */
	public void setReceipt(String to) {
		this.to = to;
	}

	public String getMsgId() {
		return msgId;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public MessageBody getBody() {
		return body;
	}

	/**
	 * A missing attribute gives null in this stub, unlike the SDK, which throws EaseMobException.
	 */
	public String getStringAttribute(String name) {
		return attributes.get(name);
	}
}
