/*
 * Looks up a locally saved user through the application instance, with a variant that never
 * returns null.
 */
package com.jalrito.push.util;

import com.jalrito.push.PushApplication;
import com.jalrito.push.model.User;

/**
 * 本地保存的好友信息
 */
public class UserUtils {

	/**
	 * 取本地保存的好友
	 * 
	 * @return 没有时为null
	 */
	public static User getUser(String userId) {
		return PushApplication.getInstance().getUser(userId);
	}

	/**
	 * 取本地保存的好友；没有时返回一个名字为""的User (只有userId)
	 */
	public static User getUserInfo(String userId) {
		User user = getUser(userId);
		if (user == null) {
			user = new User();
			user.setUserId(Long.parseLong(userId));
			user.setUserName("");
		}
		return user;
	}
}
