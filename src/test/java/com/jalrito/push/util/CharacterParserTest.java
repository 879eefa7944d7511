package com.jalrito.push.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CharacterParser.getSelling: the pinyin the friend lists sort and search by (FriendRequestAdapter,
 * UserListActivity, SelectUserActivity take its first letter as a user's head char).
 */
@RunWith(RobolectricTestRunner.class)
public class CharacterParserTest {

	private final CharacterParser parser = CharacterParser.getInstance();

	@Test
	public void chineseBecomesPinyinWithoutTonesOrSpacesAndSurnamesReadAsSurnames() {
		assertEquals("zhangsan", parser.getSelling("张三"));
		assertEquals("ouyangfeng", parser.getSelling("欧阳锋"));
		assertEquals("shantianfang", parser.getSelling("单田芳"));
		assertEquals("zengxiaoxian", parser.getSelling("曾小贤"));
	}

	@Test
	public void otherCharactersStayAsTheyAre() {
		assertEquals("Tomli", parser.getSelling("Tom李"));
		assertEquals("a b", parser.getSelling("a b"));
		assertEquals("", parser.getSelling(""));
	}
}
