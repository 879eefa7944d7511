/*
 * Shows a two-button notice whose callback reports only the create choice. Cancel passes 0 and
 * create passes 1 into Close, which drops every code except 1, so a listener can treat any call as
 * confirmation. The dialog dismisses on both buttons.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrito.push.R;

public class DialogPushDayNotice extends Dialog {
	private TextView push_cancel;
	private TextView push_create;
	Context context;
	private OnCloseCallback onCloseCallback;
	public void Close(int button) {
		// Callback fires only when button is 1. Only the create button below passes 1, so cancel
		// closes the dialog without triggering it.
		if (onCloseCallback != null && button == 1) {
			onCloseCallback.onDismiss(button);
		}
		dismiss();
	}
	public DialogPushDayNotice(Context context) {
		super(context);
		this.context = context;
	}
	/**
	 * The theme variant passes a style resource on to Dialog. Both constructors keep the context.
	 */
	public DialogPushDayNotice(Context context, int theme) {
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
		// Views can be found only after the layout is set, so setContentView must come first.
		setContentView(R.layout.dialog_push_day_notice);
		
		push_cancel = (TextView) findViewById(R.id.push_cancel);
		push_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close(0);
			}
		});
		push_create = (TextView) findViewById(R.id.push_create);
		push_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close(1);
			}
		});
	}
}
