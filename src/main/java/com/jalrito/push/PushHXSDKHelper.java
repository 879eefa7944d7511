/*
 * Keeps the signed-in user's chat id, password and contact map in memory, loading each from the
 * PushHXSDKModel that onInit creates the first time it is read. onInit must run before any other
 * method, because every method uses hxModel. The setters save to the model first and change the
 * cached value only when the save reports success. logout clears the password and contacts, closes
 * the model's database and signs out of the chat server.
 */
package com.jalrito.push;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.jalrito.push.model.SysMsgInfo;
import com.jalrito.push.model.User;

import java.util.List;
import java.util.Map;

/**
 * 环信SDK的帮助类：持有数据模型PushHXSDKModel，保存当前用户、好友列表
 */
public class PushHXSDKHelper {
	private PushHXSDKModel hxModel;
	private Map<String, User> contactList;
	private String hxId;
	private String password;

	/**
	 * 初始化，成功返回true
	 */
	public synchronized boolean onInit(Context context) {
		hxModel = new PushHXSDKModel(context);
		return true;
	}

	public List<SysMsgInfo> getSysMsgList() {
		return hxModel.getSysMsgList();
	}

	public List<User> getUserList() {
		return hxModel.getUserList();
	}

	public List<User> getUserList(String filter, String filterCon) {
		return hxModel.getUserList(filter, filterCon);
	}

	/**
	 * 好友列表，第一次从数据库读取
	 */
	public Map<String, User> getContactList() {
		// The map stays cached until setContactList or logout replaces it. If the model returns
		// null, the next call reads from the model again.
		if (contactList == null) {
			contactList = hxModel.getContactList();
		}
		return contactList;
	}

	public void setContactList(Map<String, User> contactList) {
		this.contactList = contactList;
	}

	public User getUser(String userId) {
		return hxModel.getUser(userId);
	}

	public void deleteUser(String userId) {
		hxModel.deleteUser(userId);
		// The cache is trimmed only if it was loaded; otherwise the next getContactList reloads it
		// from the model.
		if (contactList != null) {
			contactList.remove(userId);
		}
	}

	public String getHXId() {
		if (hxId == null) {
			hxId = hxModel.getHXId();
		}
		return hxId;
	}

	public void setHXId(String hxId) {
		// A null id is ignored, and the cached id changes only after the model saves it, so the
		// cache does not get ahead of the store.
		if (hxId != null && hxModel.saveHXId(hxId)) {
			this.hxId = hxId;
		}
	}

	public String getPassword() {
		if (password == null) {
			password = hxModel.getPwd();
		}
		return password;
	}

	public void setPassword(String password) {
		if (hxModel.savePassword(password)) {
			this.password = password;
		}
	}

	/**
	 * 退出登录：清空内存中的好友，关闭当前用户的数据库，退出聊天服务器
	 */
	public void logout(EMCallBack callback) {
		// This goes through setPassword, so the cached password is cleared only if the model
		// accepts the null save.
		setPassword(null);
		contactList = null;
		hxModel.closeDB();
		EMChatManager.getInstance().logout(callback);
	}
}
