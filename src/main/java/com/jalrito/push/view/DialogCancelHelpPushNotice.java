/*
 * Shows a two-button confirmation and reports which button closed it. Each click goes through
 * Close, which notifies the optional listener before dismissing, so the listener runs while the
 * dialog is still showing.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrito.push.R;

public class DialogCancelHelpPushNotice extends Dialog {
	Context context;
	private TextView commit;
	private TextView cancel;
	private OnCloseClickListener onCloseClickListener;
	/**
	 * Receives 1 from the commit button and -1 from cancel. With no listener set, the dialog only
	 * dismisses.
	 */
	public void Close(int button) {
		if (onCloseClickListener != null) {
			onCloseClickListener.onClose(button);
		}
		dismiss();
	}
	public DialogCancelHelpPushNotice(Context context) {
		super(context);
		this.context = context;
	}
	public DialogCancelHelpPushNotice(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener) {
		this.onCloseClickListener = onCloseClickListener;
	}
	public interface OnCloseClickListener {
		public void onClose(int button);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_cancel_help_push_notice);
		// The views exist only after setContentView, so these lookups must follow it.
		commit = (TextView) findViewById(R.id.commit);
		commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close(1);
			}
		});
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close(-1);
			}
		});
	}

}
