/*
 * Shows the points rules as one fixed layout handed to the static-page base.
 */
package com.jalrito.push.activity;

import com.jalrito.push.R;

/**
 * 积分规则
 */
public class PushPointRuleActivity extends StaticPageActivity {
	public PushPointRuleActivity() {
		super(R.layout.activity_push_point_rule);
	}
}
