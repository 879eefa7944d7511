/*
 * Carries the emoticon list to MyXhsEmoticonsKeyBoardBar.setBuilder, which keeps the returned list
 * itself as its data.
 */
package com.jalrito.push.keyboard.utils;

import com.jalrito.push.keyboard.bean.EmoticonBean;

import java.util.List;

/**
 * 表情键盘的参数：键盘上显示的表情
 */
public class EmoticonsKeyboardBuilder {

	private List<EmoticonBean> emoticonBeans;

	public EmoticonsKeyboardBuilder(List<EmoticonBean> emoticonBeans) {
		this.emoticonBeans = emoticonBeans;
	}

	public List<EmoticonBean> getEmoticonBeans() {
		return emoticonBeans;
	}
}
