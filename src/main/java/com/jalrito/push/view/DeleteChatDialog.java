/*
 * Offers a single action that deletes the chat conversation with one friend through the Easemob
 * chat manager and then closes. setFriendId must be called before the user taps, since the click
 * handler reads friendId only at that moment.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.jalrito.push.R;

public class DeleteChatDialog extends Dialog {
    Context context;
    String friendId;
    public DeleteChatDialog(Context context) {
        super(context);
        this.context = context;

    }

    public DeleteChatDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public void setFriendId(String friendId){
        this.friendId = friendId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete_chat);
        TextView clear_msg = (TextView)findViewById(R.id.clear_msg);
        clear_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the conversation keyed by the stored friend id. Because the id is read
                // at click time, a later setFriendId still takes effect.
                EMChatManager.getInstance().deleteConversation(friendId);
                // cancel() rather than dismiss() also fires any OnCancelListener set on the dialog
                // before it is dismissed.
                cancel();
            }
        });
    }
}
