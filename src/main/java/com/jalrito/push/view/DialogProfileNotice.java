/*
 * Shows a two-button notice from the profile-notice layout and reports the pressed button to an
 * optional listener. Clicks go through Close, which calls the listener before dismissing.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrito.push.R;

public class DialogProfileNotice extends Dialog {
	Context context;
	private TextView commit;
	private TextView cancel;
	private OnCloseClickListener onCloseClickListener;
	/**
	 * Commit passes 1 and cancel passes 0. Without a listener, the dialog only dismisses.
	 */
	public void Close(int button) {
		if (onCloseClickListener != null) {
			onCloseClickListener.onClose(button);
		}
		dismiss();
	}
	public DialogProfileNotice(Context context) {
		super(context);
		this.context = context;
	}
	public DialogProfileNotice(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener) {
		this.onCloseClickListener = onCloseClickListener;
	}

	/** 关闭回调方法 */
	public interface OnCloseClickListener {
		/** 关闭操作 */
		public void onClose(int button);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_profile_notice);

		// Cancel is wired before commit, but that order does not affect the code each button
		// passes.
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close(0);
			}
		});
		commit = (TextView) findViewById(R.id.commit);
		commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close(1);
			}
		});
	}
}
