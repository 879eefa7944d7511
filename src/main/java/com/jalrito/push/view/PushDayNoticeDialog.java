/*
 * Shows a notice with two buttons and tells a callback when it closes. Both push_cancel and
 * push_create call Close(1), and Close forwards only type 1 to the callback from
 * setOnCloseCallback. The caller therefore cannot tell which button was pressed, and the dialog is
 * dismissed in every case.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrito.push.R;

public class PushDayNoticeDialog extends Dialog {
    Context context;
    private OnCloseCallback onCloseCallback;
    private TextView push_create;
    private TextView push_cancel;

    public PushDayNoticeDialog(Context context) {
        super(context);
        this.context = context;

    }

    public PushDayNoticeDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public void Close(int type) {
        // Any other type, such as 0, skips the callback and only dismisses.
        if (onCloseCallback != null && type == 1) {//只有类型1才通知回调
            onCloseCallback.onDismiss(type);
        }
        dismiss();
    }

    public void setOnCloseCallback(OnCloseCallback onCloseCallback) {
        this.onCloseCallback = onCloseCallback;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_push_day_notice);

        // Passes the same code as the create button below, so either button notifies the callback
        // in the same way.
        push_cancel= (TextView)findViewById(R.id.push_cancel);
        push_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Close(1);
            }
        });

        push_create = (TextView)findViewById(R.id.push_create);
        push_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Close(1);
            }
        });
    }
    public interface OnCloseCallback {
        /**
         * @param type 返回一个状态让调用者去处理 目前只会是1
         */
        void onDismiss(int type);
    }
}
