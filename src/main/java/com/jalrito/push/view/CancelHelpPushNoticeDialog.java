/*
 * Shows a two-button confirmation dialog and reports which button closed it. onCreate inflates the
 * layout, then wires commit to Close(1) and cancel to Close(-1). Close hands that code to the
 * listener from setOnCloseClickListener first and only then dismisses, so the listener runs while
 * the dialog is still on screen.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrito.push.R;

public class CancelHelpPushNoticeDialog  extends Dialog{
    private OnCloseClickListener onCloseClickListener;
    private TextView commit;
    private TextView cancel;

    Context context;//存一个上下文先

    public CancelHelpPushNoticeDialog(Context context) {
        super(context);
        this.context = context;
    }

    public CancelHelpPushNoticeDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    //通知监听者点击类型并关闭对话框
    public void Close(int clickType) {
        if (onCloseClickListener != null) {
            onCloseClickListener.onClose(clickType );
        }
        dismiss();
    }

    //设置关闭监听
    public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener) {
        this.onCloseClickListener = onCloseClickListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cancel_help_push_notice);//先创建View

        // Views exist only after setContentView, so every lookup has to follow it.
        commit = (TextView) findViewById(R.id.commit);//创建View中需要被点击的东西
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//设置点击事件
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

    public interface OnCloseClickListener {
        /**
         * @param type 返回一个状态让调用者去处理 -1取消 1确定
         */
        void onClose(int type);
    }
}
