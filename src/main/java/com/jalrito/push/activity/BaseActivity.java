/*
 * A FragmentActivity base whose onCreate only calls the superclass and adds no behaviour of its
 * own.
 */
package com.jalrito.push.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 带Fragment支持的界面的基类 (帮推主页、帮推评价主页、聊天文件)
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
