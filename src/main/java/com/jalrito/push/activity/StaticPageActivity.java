/*
 * Base for text-only screens: each subclass passes its layout to the constructor. onCreate shows
 * that layout without a title bar and closes the screen when the back view is tapped. Every layout
 * passed in must contain a view with the id back.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.jalrito.push.R;

/**
 * 只有文字的页面，返回键关闭
 */
public abstract class StaticPageActivity extends Activity {
	private final int layoutId;

	protected StaticPageActivity(int layoutId) {
		this.layoutId = layoutId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
