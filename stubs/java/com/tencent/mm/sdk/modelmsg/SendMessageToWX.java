// Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.SendMessageToWX: sharing a
// message into WeChat, and WeChat's answer.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * 分享到微信
 */
public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		/** 分享到朋友圈 */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		public Req() {
		}

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDMESSAGE_TOWX;
		}
	}

	public static class Resp extends BaseResp {

		public Resp() {
		}

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDMESSAGE_TOWX;
		}
	}
}
