package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.jalrito.push.R;

/**
 * "Loading" dialog shown while a request runs; the caller cancels it when the answer is in.
 */
public class DialogLoading extends Dialog {

	public DialogLoading(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
	}
}
