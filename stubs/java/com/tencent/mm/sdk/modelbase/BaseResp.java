// Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelbase.BaseResp: WeChat's answer to a
// request.
package com.tencent.mm.sdk.modelbase;

/**
 * 微信的应答
 */
public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
	public String transaction;

	public abstract int getType();
}
