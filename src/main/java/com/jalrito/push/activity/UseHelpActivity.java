/*
 * Shows the use-help page by passing its layout resource to the StaticPageActivity superclass.
 */
package com.jalrito.push.activity;

import com.jalrito.push.R;

/**
 * 使用帮助
 */
public class UseHelpActivity extends StaticPageActivity {
	public UseHelpActivity() {
		super(R.layout.activity_use_help);
	}
}
