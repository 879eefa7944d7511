/*
 * Edits the signature through EditFieldActivity, reading and broadcasting it under the "signature"
 * extra with SIGNATUREUPDATE_TYPE.
 */
package com.jalrito.push.activity;

import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;

/**
 * 修改个性签名：MyInfomationActivity收到SIGNATUREUPDATE_TYPE后显示并上传
 */
public class ChangeSignatureActivity extends EditFieldActivity {
	public ChangeSignatureActivity() {
		super(R.layout.activity_change_signature, R.id.signature, "signature", PushConst.PUSH_TYPE_CODE.SIGNATUREUPDATE_TYPE);
	}
}
