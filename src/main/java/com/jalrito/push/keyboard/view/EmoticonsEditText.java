/*
 * Shows emoticon codes in the typed text as icons: after every text change it strips all image
 * spans and lets EmoticonsRexgexUtils.setTextFace set them again from the current text.
 */
package com.jalrito.push.keyboard.view;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jalrito.push.keyboard.utils.EmoticonsRexgexUtils;

/**
 * 输入框：文字里的表情代码显示成表情图标
 */
public class EmoticonsEditText extends EditText {

	public EmoticonsEditText(Context context) {
		super(context);
	}

	public EmoticonsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmoticonsEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Spans can only be removed from and attached to Spannable text, so other text is left as
		// it is.
		if (!(text instanceof Spannable)) {
			return;
		}
		Spannable editable = (Spannable) text;
		// 表情代码可能被改动过，图标全部重放
		for (ImageSpan span : editable.getSpans(0, editable.length(), ImageSpan.class)) {
			editable.removeSpan(span);
		}
		EmoticonsRexgexUtils.setTextFace(getContext(), this, editable.toString(), editable, -2, -2);
	}
}
