/*
 * Lazily created singleton holding a fixed map from code points to the app's emoticon codes.
 * parseEmojiMy walks the text one code point at a time and swaps each mapped code point for its
 * code.
 */
package com.jalrito.push.keyboard.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 把系统输入法打出的emoji换成本应用的表情代码 (EmoticonsUtils)，这样保存和显示的都是同一种表情
 */
public class EmojiParser {

	private static EmojiParser instance;

	/** emoji的Unicode码点 -> 表情代码 */
	private final Map<Integer, String> codes = new HashMap<Integer, String>();

	/**
	 * Each value must be one of the codes in EmoticonsUtils, or EmoticonsRexgexUtils will not draw
	 * it as an icon.
	 */
	private EmojiParser() {
		codes.put(0x1F60A, "[):]");
		codes.put(0x1F603, "[:D]");
		codes.put(0x1F609, "[;)]");
		codes.put(0x1F62E, "[:-o]");
		codes.put(0x1F61B, "[:p]");
		codes.put(0x1F60E, "[(H)]");
		codes.put(0x1F620, "[:@]");
		codes.put(0x1F615, "[:s]");
		codes.put(0x1F633, "[:$]");
		codes.put(0x1F61E, "[:(]");
		codes.put(0x1F622, "[:'(]");
		codes.put(0x1F610, "[:|]");
	}

	public static synchronized EmojiParser getInstance(Context context) {
		if (instance == null) {
			instance = new EmojiParser();
		}
		return instance;
	}

	/**
	 * 有对应表情的emoji换成表情代码，其余文字不变
	 */
	public String parseEmojiMy(String text) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// Steps by whole code points, so a surrogate pair is looked up as one value. Example: "a"
		// followed by a mapped two-char emoji moves i through 0, 1 and 3, and gives "a" followed
		// by that emoji's code.
		while (i < text.length()) {
			int codePoint = text.codePointAt(i);
			String code = codes.get(codePoint);
			if (code != null) {
				sb.append(code);
			} else {
				sb.appendCodePoint(codePoint);
			}
			i += Character.charCount(codePoint);
		}
		return sb.toString();
	}
}
