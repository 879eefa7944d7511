// Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.WXMediaMessage: the message
// shared to WeChat.
package com.tencent.mm.sdk.modelmsg;

/**
 * 分享的内容：描述、缩略图和媒体对象(文字或图片)
 */
public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}
}
