/*
 * Two parallel arrays pair each code with its icon by index. getEmoticons builds a new list from
 * them on every call, so callers may change what they get back without affecting anyone else, and
 * getBuilder wraps that list for the keyboard.
 */
package com.jalrito.push.keyboard.utils;

import android.content.Context;

import com.jalrito.push.R;
import com.jalrito.push.keyboard.bean.EmoticonBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 本应用的表情：代码和图标一一对应。表情在文字里以代码保存和发送，显示时换成图标
 * (EmoticonsRexgexUtils)。
 */
public class EmoticonsUtils {

	/**
	 * CODES and ICONS must keep the same length and order: entry i of one belongs to entry i of
	 * the other.
	 */
	private static final String[] CODES = { "[):]", "[:D]", "[;)]", "[:-o]", "[:p]", "[(H)]",
			"[:@]", "[:s]", "[:$]", "[:(]", "[:'(]", "[:|]" };
	private static final int[] ICONS = { R.drawable.myee_1, R.drawable.myee_2, R.drawable.myee_3,
			R.drawable.myee_4, R.drawable.myee_5, R.drawable.myee_6, R.drawable.myee_7,
			R.drawable.myee_8, R.drawable.myee_9, R.drawable.myee_10, R.drawable.myee_11,
			R.drawable.myee_12 };

	/**
	 * 全部表情，按键盘上的顺序
	 */
	public static List<EmoticonBean> getEmoticons() {
		List<EmoticonBean> list = new ArrayList<EmoticonBean>();
		for (int i = 0; i < CODES.length; i++) {
			list.add(new EmoticonBean(ICONS[i], CODES[i]));
		}
		return list;
	}

	/**
	 * 表情键盘的参数：显示全部表情
	 */
	public static EmoticonsKeyboardBuilder getBuilder(Context context) {
		return new EmoticonsKeyboardBuilder(getEmoticons());
	}
}
