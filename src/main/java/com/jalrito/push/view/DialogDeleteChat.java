/*
 * Offers one action that deletes the stored friend's chat conversation through the Easemob chat
 * manager and then closes the dialog. The handler reads friendId at click time, so setFriendId
 * must be called before the user taps.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.jalrito.push.R;

public class DialogDeleteChat extends Dialog {
	Context context;
	String friendId;
	public DialogDeleteChat(Context context) {
		super(context);
		this.context = context;
	}

	public DialogDeleteChat(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_delete_chat);
		TextView clear_msg = (TextView) findViewById(R.id.clear_msg);
		clear_msg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EMChatManager.getInstance().deleteConversation(friendId);
				// Using cancel() rather than dismiss() also fires any OnCancelListener registered
				// on the dialog.
				cancel();
			}
		});
	}
}
