// Part of the stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): plays the WeChat app
// on this device. A sign-in or share request is answered at once, as WeChat would answer it after
// the user confirms: WeChat starts the app's <package>.wxapi.WXEntryActivity with an intent that
// carries the answer, and handleIntent there hands it to the handler. The WeChat account signed in
// is the manifest meta-data "WX_ACCOUNT" (default "wx-user"); each sign-in code is
// "<account>:<fresh nonce>", so the same account can sign in again.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

/**
 * 本机上的“微信”：收到请求即应答
 */
class LocalWXAPI implements IWXAPI {
	private static final String EXTRA_COMMAND = "wxstub_command";
	private static final String EXTRA_ERR_CODE = "wxstub_err_code";
	private static final String EXTRA_TRANSACTION = "wxstub_transaction";
	private static final String EXTRA_CODE = "wxstub_code";
	private static final String EXTRA_STATE = "wxstub_state";

	private final Context context;

	LocalWXAPI(Context context) {
		this.context = context;
	}

	@Override
	public boolean registerApp(String appId) {
		return true;
	}

	@Override
	public boolean isWXAppInstalled() {
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		Intent intent = new Intent();
		if (req instanceof SendAuth.Req) {
			intent.putExtra(EXTRA_COMMAND, ConstantsAPI.COMMAND_SENDAUTH);
			intent.putExtra(EXTRA_CODE, account() + ":" + UUID.randomUUID().toString().replace("-", ""));
			intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
		} else if (req instanceof SendMessageToWX.Req) {
			intent.putExtra(EXTRA_COMMAND, ConstantsAPI.COMMAND_SENDMESSAGE_TOWX);
		} else {
			return false;
		}
		intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
		intent.putExtra(EXTRA_TRANSACTION, req.transaction);
		String packageName = context.getPackageName();
		intent.setComponent(new ComponentName(packageName, packageName + ".wxapi.WXEntryActivity"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_COMMAND)) {
			return false;
		}
		BaseResp resp;
		switch (intent.getIntExtra(EXTRA_COMMAND, 0)) {
		case ConstantsAPI.COMMAND_SENDAUTH:
			SendAuth.Resp authResp = new SendAuth.Resp();
			authResp.code = intent.getStringExtra(EXTRA_CODE);
			authResp.state = intent.getStringExtra(EXTRA_STATE);
			resp = authResp;
			break;
		case ConstantsAPI.COMMAND_SENDMESSAGE_TOWX:
			resp = new SendMessageToWX.Resp();
			break;
		default:
			return false;
		}
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
		resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		handler.onResp(resp);
		return true;
	}

	/**
	 * 登录的微信账号：manifest里的meta-data "WX_ACCOUNT"，没有时为"wx-user"
	 */
	private String account() {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null && metaData.getString("WX_ACCOUNT") != null) {
				return metaData.getString("WX_ACCOUNT");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "wx-user";
	}
}
