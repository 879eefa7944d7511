/*
 * Shows the user agreement layout through StaticPageActivity, with a back button.
 */
package com.jalrito.push.activity;

import com.jalrito.push.R;

/**
 * 用户协议
 */
public class AgreementActivity extends StaticPageActivity {
	public AgreementActivity() {
		super(R.layout.activity_agreement);
	}
}
