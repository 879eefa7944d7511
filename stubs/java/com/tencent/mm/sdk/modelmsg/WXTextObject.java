// Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.WXTextObject: text to share.
package com.tencent.mm.sdk.modelmsg;

/**
 * 文字
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;

	public WXTextObject() {
	}
}
