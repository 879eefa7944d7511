/*
 * Presents a registration choice and reports it through an optional OnCloseCallback. Tapping the
 * weixin_reg row passes 1 and the cancel text passes 0 into Close, which notifies the callback and
 * then dismisses.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrito.push.R;

public class DialogRegSelect extends Dialog {
	Context context;
	private LinearLayout weixin_reg;
	private TextView cancel;
	private OnCloseCallback onCloseCallback;
	/**
	 * Unlike the push-day notice, every code reaches the callback here, including 0 for cancel.
	 */
	public void Close(int button) {
		if (onCloseCallback != null) {
			onCloseCallback.onDismiss(button);
		}
		dismiss();
	}
	public DialogRegSelect(Context context) {
		super(context);
		this.context = context;
	}
	public DialogRegSelect(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public void setOnCloseCallback(OnCloseCallback onCloseCallback) {
		this.onCloseCallback = onCloseCallback;
	}

	/** 关闭回调方法 */
	public interface OnCloseCallback {
		/** 关闭操作 */
		public void onDismiss(int button);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reg_select);
		
		// The choice is a LinearLayout, so the whole row, not just its text, takes the click.
		weixin_reg = (LinearLayout) findViewById(R.id.weixin_reg);
		weixin_reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close(1);
			}
		});
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close(0);
			}
		});
	}
}
