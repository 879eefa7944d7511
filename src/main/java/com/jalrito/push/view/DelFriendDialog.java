/*
 * Asks the user to confirm removing a friend, naming that friend in the prompt. Before showing,
 * the caller sets the friend with setFriendInfo and a callback with setOnCloseCallback. onCreate
 * builds the prompt from the friend's user name and maps the delete button to 1 and cancel to 0.
 * Close passes that code to the callback before dismissing.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.User;

public class DelFriendDialog extends Dialog {
    Context context;
    private OnCloseCallback onCloseCallback;
    private TextView delFriendName;
    private TextView delFriend;
    private TextView cancel;
    /**
     * Read in onCreate, so it must be set before the dialog is first shown; if it is null,
     * building the prompt fails.
     */
    private User friendInfo;

    public DelFriendDialog(Context context) {
        super(context);
        this.context = context;

    }

    public DelFriendDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * With no callback set, a click only dismisses the dialog.
     */
    public void Close(int type) {
        if (onCloseCallback != null) {
            onCloseCallback.onDismiss(type);
        }
        dismiss();
    }

    public void setOnCloseCallback(OnCloseCallback onCloseCallback) {
        this.onCloseCallback = onCloseCallback;
    }

    public void setFriendInfo(User friendInfo){
        this.friendInfo = friendInfo;
    }
    public User getFriendInfo(){
       return this.friendInfo;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_del_friend);

        delFriendName = (TextView) findViewById(R.id.delFriendName);
        // The user name is placed between escaped double quotes inside the fixed Chinese sentence.
        delFriendName.setText("删除好友\""+friendInfo.getUserName()+"\",同时对方将和你解除好友关系");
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

    public interface OnCloseCallback {
        /**
         * @param type 返回一个状态让调用者去处理 0取消 1确定
         */
        void onDismiss(int type);
    }
}
