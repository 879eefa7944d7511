// Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.WXImageObject: an image file to
// share.
package com.tencent.mm.sdk.modelmsg;

/**
 * 图片(本地文件路径)
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imagePath;

	public WXImageObject() {
	}
}
