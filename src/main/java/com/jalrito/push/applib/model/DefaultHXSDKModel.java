/*
 * Supplies fixed defaults: roster use on, debug off and no process name. It keeps the chat id and
 * password in the app's default SharedPreferences under two keys. Saves commit synchronously and
 * return whether the write succeeded, and reads return null when nothing was saved.
 */
package com.jalrito.push.applib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 环信SDK需要的数据模型的默认实现，子类覆盖需要的设置
 */
public class DefaultHXSDKModel {
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PWD = "pwd";

	protected Context context;

	public DefaultHXSDKModel(Context ctx) {
		context = ctx;
	}

	/**
	 * 是否使用环信好友体系
	 */
	public boolean getUseHXRoster() {
		return true;
	}

	/**
	 * 调试模式
	 */
	public boolean isDebugMode() {
		return false;
	}

	/**
	 * 获取应用进程名
	 */
	public String getAppProcessName() {
		return null;
	}

	public boolean saveHXId(String hxId) {
		return prefs().edit().putString(PREF_USERNAME, hxId).commit();
	}

	public String getHXId() {
		return prefs().getString(PREF_USERNAME, null);
	}

	public boolean savePassword(String pwd) {
		return prefs().edit().putString(PREF_PWD, pwd).commit();
	}

	public String getPwd() {
		return prefs().getString(PREF_PWD, null);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
