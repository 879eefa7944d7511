// Stand-in for the EaseMob IM SDK 2.x class com.easemob.chat.TextMessageBody.
package com.easemob.chat;

/**
 * 文字消息体
 */
public class TextMessageBody extends MessageBody {
	private final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
