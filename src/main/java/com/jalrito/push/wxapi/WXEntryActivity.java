/*
 * Receives the WeChat SDK's callbacks after a login or share request, records the outcome in
 * static fields that other code can read, and reports login results through a broadcast. onCreate
 * and onNewIntent pass the launching intent to IWXAPI.handleIntent, which calls back onReq or
 * onResp. Both of those finish the activity, so it only shows briefly.
 */
package com.jalrito.push.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalrito.push.applib.utils.PushPreferenceUtils;
import com.jalrito.push.util.PushConst;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	/**
	 * Holds the auth code from a successful login, or "-1" after any failed response.
	 */
	public static String wxCode = "";
	/**
	 * Set to "1" after a successful share and to "-1" after any failed response.
	 */
	public static String wxShare = "";
	public static boolean bLogin=false;
    /**
     * Created in onCreate, so onNewIntent depends on onCreate having run first.
     */
    private IWXAPI api;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.handleIntent(getIntent(), this);
        wxCode = "";
    }

	@Override
	public void onReq(BaseReq req) {
		finish();
	}
	@Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	System.out.println("-------onNewIntent------");
    	// setIntent makes later getIntent calls return the new intent rather than the first one.
    	setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }	
	@Override
	public void onResp(BaseResp resp) {
		Intent intent;
		// Every failure case does the same thing: it sets both fields to "-1" and broadcasts "-1"
		// as a login result. Receivers therefore see a failure even when the request was a share.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// type 2 is a share response, anything else is a login response
			if (2 == resp.getType()) {
				wxShare = "1";
				Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			}else {
				// The cast to SendAuth.Resp assumes that every non-share response is a login
				// response.
				wxCode=((SendAuth.Resp) resp).code;
				intent = new Intent("com.jalrito.push.pushbroadcast");
				// setPackage limits delivery to receivers inside this app.
				intent.setPackage(getPackageName());
				intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.WXLOGIN_TYPE);
				intent.putExtra("wxCode", wxCode);
				sendBroadcast(intent);
				Toast.makeText(this, "正在登录服务器...", Toast.LENGTH_LONG).show();
				System.out.println("微信确认登录返回的code");
				// Saves the code in preferences, so it outlasts the static field.
				PushPreferenceUtils.getInstance().setWxCode(wxCode);
			}
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			wxCode = "-1";
			wxShare = "-1";
			intent = new Intent("com.jalrito.push.pushbroadcast");
			intent.setPackage(getPackageName());
			intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.WXLOGIN_TYPE);
			intent.putExtra("wxCode", wxCode);
			sendBroadcast(intent);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			wxCode = "-1";
			wxShare = "-1";
			intent = new Intent("com.jalrito.push.pushbroadcast");
			intent.setPackage(getPackageName());
			intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.WXLOGIN_TYPE);
			intent.putExtra("wxCode", wxCode);
			sendBroadcast(intent);
			break;
		default:
			wxCode = "-1";
			wxShare = "-1";
			intent = new Intent("com.jalrito.push.pushbroadcast");
			intent.setPackage(getPackageName());
			intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.WXLOGIN_TYPE);
			intent.putExtra("wxCode", wxCode);
			sendBroadcast(intent);
			break;
		}

		finish();
	}
}
