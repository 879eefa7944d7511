// Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelbase.BaseReq: a request to WeChat.
package com.tencent.mm.sdk.modelbase;

/**
 * 发给微信的请求
 */
public abstract class BaseReq {
	/** 请求的标识，原样带回应答 */
	public String transaction;

	public abstract int getType();
}
