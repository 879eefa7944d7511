/*
 * Lazily created singleton whose constructor loads a fixed table of pairs into a map from one code
 * point to another. changeUnicodeSixToFive rebuilds the text code point by code point, writing the
 * mapped value wherever there is one. Code points missing from the table pass through unchanged.
 */
package com.jalrito.push.keyboard.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * emoji编码转换
 */
public class EmojiUtil {

	private static EmojiUtil instance;

	/** Unicode 6的表情脸 -> 旧版 (Unicode 5时代，SoftBank私用区) 的编码，老客户端只认后者 */
	private final Map<Integer, Integer> sixToFive = new HashMap<Integer, Integer>();

	private EmojiUtil() {
		int[][] table = { { 0x1F601, 0xE404 }, { 0x1F602, 0xE412 }, { 0x1F603, 0xE057 },
				{ 0x1F604, 0xE415 }, { 0x1F609, 0xE405 }, { 0x1F60A, 0xE056 }, { 0x1F60C, 0xE40A },
				{ 0x1F60D, 0xE106 }, { 0x1F60F, 0xE402 }, { 0x1F612, 0xE40E }, { 0x1F613, 0xE108 },
				{ 0x1F614, 0xE403 }, { 0x1F616, 0xE407 }, { 0x1F618, 0xE418 }, { 0x1F61A, 0xE417 },
				{ 0x1F61C, 0xE105 }, { 0x1F61D, 0xE409 }, { 0x1F61E, 0xE058 }, { 0x1F620, 0xE059 },
				{ 0x1F621, 0xE416 }, { 0x1F622, 0xE413 }, { 0x1F623, 0xE406 }, { 0x1F625, 0xE401 },
				{ 0x1F628, 0xE40B }, { 0x1F62A, 0xE408 }, { 0x1F62D, 0xE411 }, { 0x1F630, 0xE40F },
				{ 0x1F631, 0xE107 }, { 0x1F632, 0xE410 }, { 0x1F633, 0xE40D }, { 0x1F637, 0xE40C } };
		// In each pair the source comes first and its replacement second; a source listed twice
		// keeps its last pair.
		for (int[] pair : table) {
			sixToFive.put(pair[0], pair[1]);
		}
	}

	public static synchronized EmojiUtil getInstance() {
		if (instance == null) {
			instance = new EmojiUtil();
		}
		return instance;
	}

	/**
	 * 把文字里的Unicode 6表情脸换成旧版编码，其余文字不变
	 */
	public String changeUnicodeSixToFive(String text) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int codePoint = text.codePointAt(i);
			Integer five = sixToFive.get(codePoint);
			// Every replacement is a single char, so a two-char source shrinks to one. Example: a
			// mapped pair at index 0 moves i to 2 and appends one char.
			sb.appendCodePoint(five != null ? five : codePoint);
			i += Character.charCount(codePoint);
		}
		return sb.toString();
	}
}
