/*
 * Shows a two-button prompt from the clear-all-messages layout and passes the answer to an
 * optional listener. Both buttons go through Close, which calls the listener first and then
 * dismisses.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrito.push.R;

public class DialogClearAllMsgNotice extends Dialog {
	Context context;
	private TextView commit_clear;
	private TextView cancel_clear;
	private OnCloseClickListener onCloseClickListener;
	/**
	 * Confirm passes 1 and cancel passes 0, whereas the help-push notice uses -1 for cancel.
	 * Callers must check for the right code.
	 */
	public void Close(int button) {
		if (onCloseClickListener != null) {
			onCloseClickListener.onClose(button);
		}
		dismiss();
	}
	public DialogClearAllMsgNotice(Context context) {
		super(context);
		this.context = context;
	}
	public DialogClearAllMsgNotice(Context context, int theme) {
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
		setContentView(R.layout.dialog_clear_allmsg_notice);
		// The lookups use this layout's commit_clear and cancel_clear ids, and they return views
		// only after setContentView.
		commit_clear = (TextView) findViewById(R.id.commit_clear);
		commit_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close(1);
			}
		});
		cancel_clear = (TextView) findViewById(R.id.cancel_clear);
		cancel_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close(0);
			}
		});

	}

}
