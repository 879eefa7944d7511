/*
 * Lets the user choose a registration method or back out. onCreate wires the weixin_reg row to
 * Close(1) and cancel to Close(0). Close passes the code to the callback from setOnCloseCallback,
 * if one is set, and then dismisses the dialog, so the caller acts on each choice while the dialog
 * is closing.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrito.push.R;

public class RegSelectDialog extends Dialog {
    private OnCloseCallback onCloseCallback;
    Context context;

    private TextView cancel;
    /**
     * Clicks anywhere on this layout row count as choosing option 1.
     */
    private LinearLayout weixin_reg;

    public RegSelectDialog(Context context) {
        super(context);
        this.context = context;
    }

    public RegSelectDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * The callback runs before dismiss, so the dialog is still showing while the caller handles
     * the choice.
     */
    public void Close(int type) {
        if (onCloseCallback != null) {
            onCloseCallback.onDismiss(type);
        }
        dismiss();
    }

    /**
     * Setting it again replaces the earlier callback; passing null means clicks only dismiss.
     */
    public void setOnCloseCallback(OnCloseCallback onCloseCallback) {
        this.onCloseCallback = onCloseCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reg_select);

        weixin_reg = (LinearLayout)findViewById(R.id.weixin_reg);
        weixin_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        /** @param type 返回一个状态让调用者去处理 0取消 1微信注册 */
        void onDismiss(int type);
    }
}
