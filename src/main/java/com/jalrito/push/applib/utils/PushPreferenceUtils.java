/*
 * Lazily created singleton whose one method writes the WeChat login code into the private "push"
 * preferences file.
 */
package com.jalrito.push.applib.utils;

import android.content.Context;

import com.jalrito.push.PushApplication;

/**
 * 保存在"push"配置中的登录数据
 */
public class PushPreferenceUtils {
	private static PushPreferenceUtils instance;

	public static synchronized PushPreferenceUtils getInstance() {
		if (instance == null) {
			instance = new PushPreferenceUtils();
		}
		return instance;
	}

	/**
	 * 微信登录返回的code
	 */
	public void setWxCode(String wxCode) {
		// commit writes the value before returning; its result is dropped.
		PushApplication.applicationContext.getSharedPreferences("push", Context.MODE_PRIVATE)
				.edit().putString("wxCode", wxCode).commit();
	}
}
