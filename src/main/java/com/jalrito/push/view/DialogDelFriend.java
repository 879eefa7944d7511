/*
 * Shows a confirmation that names a friend and reports the choice through OnCloseCallback. The
 * caller stores the User with setFriendInfo, and onCreate reads it to build the prompt text, so
 * the friend must be set before the dialog is shown.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.User;

public class DialogDelFriend extends Dialog {
	Context context;
	private TextView delFriendName;
	private TextView delFriend;
	private TextView cancel;
	private User friendInfo;
	private OnCloseCallback onCloseCallback;
	/**
	 * The delete button passes 1 and cancel passes 0 to onDismiss. The callback is optional, and
	 * the dialog dismisses in both cases.
	 */
	public void Close(int button) {
		if (onCloseCallback != null) {
			onCloseCallback.onDismiss(button);
		}
		dismiss();
	}
	public DialogDelFriend(Context context) {
		super(context);
		this.context = context;
	}
	public DialogDelFriend(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	public void setOnCloseCallback(OnCloseCallback onCloseCallback) {
		this.onCloseCallback = onCloseCallback;
	}

	/**
	 * Must be called before the dialog is first shown, because onCreate dereferences friendInfo; a
	 * null value there throws a NullPointerException.
	 */
	public void setFriendInfo(User friendInfo) {
		this.friendInfo = friendInfo;
	}

	public User getFriendInfo() {
		return friendInfo;
	}

	/** 关闭回调方法 */
	public interface OnCloseCallback {
		/** 关闭操作 */
		public void onDismiss(int status);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_del_friend);
		delFriendName = (TextView) findViewById(R.id.delFriendName);
		// Quotes the friend's user name inside the prompt. The text is built once at creation, so
		// a later setFriendInfo does not change what is shown.
		delFriendName.setText("删除好友\"" + friendInfo.getUserName() + "\",同时对方将和你解除好友关系");
		delFriend = (TextView) findViewById(R.id.delFriend);
		delFriend.setOnClickListener(new View.OnClickListener() {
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
