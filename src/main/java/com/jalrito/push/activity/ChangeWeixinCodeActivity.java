/*
 * Edits the WeChat id through EditFieldActivity, reading and broadcasting it under the
 * "weixinCode" extra with WEIXINCODEUPDATE_TYPE.
 */
package com.jalrito.push.activity;

import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;

/**
 * 修改微信号：MyInfomationActivity收到WEIXINCODEUPDATE_TYPE后显示并上传
 */
public class ChangeWeixinCodeActivity extends EditFieldActivity {
	public ChangeWeixinCodeActivity() {
		super(R.layout.activity_change_weixin_code, R.id.weixin_code, "weixinCode", PushConst.PUSH_TYPE_CODE.WEIXINCODEUPDATE_TYPE);
	}
}
