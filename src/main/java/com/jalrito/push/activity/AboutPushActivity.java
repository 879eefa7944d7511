/*
 * Shows the about page layout through StaticPageActivity, with a back button.
 */
package com.jalrito.push.activity;

import com.jalrito.push.R;

/**
 * 关于我们
 */
public class AboutPushActivity extends StaticPageActivity {
	public AboutPushActivity() {
		super(R.layout.activity_about_push);
	}
}
