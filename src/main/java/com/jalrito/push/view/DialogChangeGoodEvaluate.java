/*
 * Shows a two-button dialog and reports the pressed button to an optional listener before
 * dismissing. Only the commit and cancel views are looked up, and both of their clicks go through
 * Close.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.push.R;

public class DialogChangeGoodEvaluate extends Dialog {
	Context context;
	private ImageView picselect;
	private ImageView photoselect;
	private TextView commit;
	private TextView cancel;
	private ImageView evaluate_img;
	private OnCloseClickListener onCloseClickListener;

	/**
	 * Receives 1 from commit and -1 from cancel. The listener is optional, and dismiss runs either
	 * way.
	 */
	public void Close(int button) {
		if (onCloseClickListener != null) {
			onCloseClickListener.onClose(button);
		}
		dismiss();
	}

	public DialogChangeGoodEvaluate(Context context) {
		super(context);
		this.context = context;
	}

	public DialogChangeGoodEvaluate(Context context, int theme) {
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
		// Inflates the same layout as the help-push cancel notice, so the commit and cancel ids
		// resolve to that layout's two buttons.
		setContentView(R.layout.dialog_cancel_help_push_notice);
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
