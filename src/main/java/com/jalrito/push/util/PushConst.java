package com.jalrito.push.util;

/**
 * 常量
 */
public class PushConst {

	/**
	 * Signature-level permission declared in the manifest. Receivers of
	 * "com.jalrito.push.pushbroadcast" require it of the sender, so only this app reaches them.
	 */
	public static final String BROADCAST_PERMISSION = "com.jalrito.push.permission.PUSH_BROADCAST";

	/** Authority of the FileProvider that hands photos and the update package to other apps. */
	public static final String FILE_PROVIDER = "com.jalrito.push.fileprovider";

	/**
	 * Kinds of the broadcast "com.jalrito.push.pushbroadcast"; the value travels as the
	 * Serializable extra "PUSH_TYPE".
	 */
	public enum PUSH_TYPE_CODE {
		WXLOGIN_TYPE, // 微信登录结果 (wxCode)
		PUSHDAYNUM_TYPE, // 今日互推数变化 (pushDayNum, pushDataId)
		MYPUSHUPDATE_TYPE, // 我的发布变化 (refresh)
		PUSHDATANEW_TYPE, // 新建/修改了互推信息
		PUSHFRIENDNEW_TYPE, // 好友请求/新好友
		CRYOUTDETAIL_ADDFRIEND_TYPE, // 吆喝详情里加了好友 (friendId, friendStatus)
		ADDRESSUPDATE_TYPE, // 地区 (cityCode, provinceCode, province, city)
		NICKUPDATE_TYPE, // 好友备注名 (friendNick)
		USERNAMEUPDATE_TYPE, // 昵称 (userName)
		WEIXINCODEUPDATE_TYPE, // 微信号 (weixinCode)
		SIGNATUREUPDATE_TYPE // 个性签名 (signature)
	}
}
