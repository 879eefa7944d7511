package com.jalrito.push.util;

import android.icu.text.Transliterator;

/**
 * 汉字转拼音 (用于按拼音首字母排序和检索好友)
 * <p>
 * Each run of Chinese characters becomes its pinyin, without tones and without spaces, in lower
 * case ("张三" -> "zhangsan"); every other character is kept as it is ("Tom李" -> "Tomli"). The
 * readings come from ICU's Han-Latin transliterator (names variant, so surnames read right, e.g.
 * "单" -> "shan").
 */
public class CharacterParser {

	private static CharacterParser characterParser;

	private final Transliterator transliterator;

	private CharacterParser() {
		transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Lower");
	}

	public static synchronized CharacterParser getInstance() {
		if (characterParser == null) {
			characterParser = new CharacterParser();
		}
		return characterParser;
	}

	/**
	 * 取得字符串的拼音
	 * 
	 * @param chs
	 *            字符串 (如名字)
	 * @return 拼音 (汉字以外的字符不变)
	 */
	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		int i = 0;
		while (i < chs.length()) {
			int start = i;
			boolean han = isHan(chs.codePointAt(i));
			while (i < chs.length() && isHan(chs.codePointAt(i)) == han) {
				i += Character.charCount(chs.codePointAt(i));
			}
			String part = chs.substring(start, i);
			if (han) {
				// 音节之间的空格去掉
				buffer.append(transliterate(part).replaceAll("\\s+", ""));
			} else {
				buffer.append(part);
			}
		}
		return buffer.toString();
	}

	private synchronized String transliterate(String text) {
		return transliterator.transliterate(text);
	}

	private static boolean isHan(int codePoint) {
		return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN;
	}
}
