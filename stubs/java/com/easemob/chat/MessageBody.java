// Stand-in for the EaseMob IM SDK 2.x class com.easemob.chat.MessageBody: the common type of
// message bodies.
package com.easemob.chat;

/**
 * 消息体
 */
public abstract class MessageBody {
}
