// Stand-in for the WeChat open SDK's com.tencent.mm.sdk.openapi.WXAPIFactory.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * 创建IWXAPI
 */
public class WXAPIFactory {

	private WXAPIFactory() {
	}

	/**
	 * Unlike the WeChat SDK, appId is ignored.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new LocalWXAPI(context);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new LocalWXAPI(context);
	}
}
