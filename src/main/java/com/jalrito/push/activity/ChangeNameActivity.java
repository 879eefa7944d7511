/*
 * Edits the user's name through EditFieldActivity, reading and broadcasting it under the
 * "userName" extra with USERNAMEUPDATE_TYPE.
 */
package com.jalrito.push.activity;

import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;

/**
 * 修改名字：MyInfomationActivity收到USERNAMEUPDATE_TYPE后显示并上传
 */
public class ChangeNameActivity extends EditFieldActivity {
	public ChangeNameActivity() {
		super(R.layout.activity_change_name, R.id.user_name, "userName", PushConst.PUSH_TYPE_CODE.USERNAMEUPDATE_TYPE);
	}
}
