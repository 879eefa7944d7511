package com.jalrito.push.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CharacterParser.getSelling: the pinyin the friend lists sort and search by. Its first letter, upper-cased,
 * is a user's head char (A-Z, anything else "#"), as FriendRequestAdapter, UserListActivity and
 * SelectUserActivity work it out.
 */
@RunWith(RobolectricTestRunner.class)
public class CharacterParserTest {

	private final CharacterParser parser = CharacterParser.getInstance();

	/** The rule the callers apply to getSelling's result (FriendRequestAdapter: length > 1). */
	private String headChar(String name) {
		String pinyin = parser.getSelling(name);
		if (pinyin != null && pinyin.length() > 1) {
			String sortString = pinyin.substring(0, 1).toUpperCase();
			return sortString.matches("[A-Z]") ? sortString : "#";
		}
		return "#";
	}

	@Test
	public void singleton() {
		assertSame(parser, CharacterParser.getInstance());
	}

	@Test
	public void chineseNamesBecomePinyinWithoutTonesOrSpaces() {
		assertEquals("zhangsan", parser.getSelling("张三"));
		assertEquals("li", parser.getSelling("李"));
		assertEquals("ouyangfeng", parser.getSelling("欧阳锋"));
		assertEquals("weiyuzhou", parser.getSelling("微宇宙"));
	}

	@Test
	public void surnamesReadAsSurnames() {
		assertEquals("shantianfang", parser.getSelling("单田芳"));
		assertEquals("zengxiaoxian", parser.getSelling("曾小贤"));
	}

	@Test
	public void otherCharactersStayAsTheyAre() {
		assertEquals("Tomli", parser.getSelling("Tom李"));
		assertEquals("9x", parser.getSelling("9x"));
		assertEquals("a b", parser.getSelling("a b"));
		assertEquals("", parser.getSelling(""));
	}

	@Test
	public void sortLetters() {
		assertEquals("Z", headChar("张三"));
		assertEquals("L", headChar("李"));
		assertEquals("L", headChar("吕布"));
		assertEquals("O", headChar("欧阳锋"));
		assertEquals("A", headChar("阿强"));
		assertEquals("S", headChar("单田芳"));
		assertEquals("T", headChar("tom"));
		assertEquals("#", headChar("9x"));
		assertEquals("#", headChar("_小明"));
		assertEquals("#", headChar("x"));
	}

	@Test
	public void searchByTypedPinyin() {
		// UserListActivity / SelectUserActivity: getSelling(name).startsWith(typed text)
		String selling = parser.getSelling("张小明");
		assertEquals(true, selling.startsWith("zhang"));
		assertEquals(true, selling.startsWith("zhangxiao"));
		assertEquals(false, selling.startsWith("li"));
	}
}
