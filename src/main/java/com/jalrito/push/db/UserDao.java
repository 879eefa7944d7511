/*
 * Gives callers contact and preference storage by forwarding each call to the PushDBManager
 * singleton, after the constructor has passed the context to PushDBManager.onInit. Its constants
 * name the contact table and its columns, and the pref table with its two columns. DbOpenHelper
 * builds those tables from these constants.
 */
package com.jalrito.push.db;

import android.content.Context;

import com.jalrito.push.model.User;

import java.util.List;
import java.util.Map;

public class UserDao {
	/**
	 * This name is also written literally into DbOpenHelper's search triggers, so the two must be
	 * changed together.
	 */
	public static final String TABLE_NAME = "uers";
	public static final String PREF_TABLE_NAME = "pref";	
	public static final String COLUMN_USERNAME = "username";
	/**
	 * This is the contact table's integer primary key, and the search triggers match rows on it.
	 */
	public static final String COLUMN_USERID = "userid";
	public static final String COLUMN_USERIMG = "userimg";
	public static final String COLUMN_CITY = "city";
	public static final String COLUMN_COUNTRY = "country";
	public static final String COLUMN_FRIENDSTATUS = "friendStatus";
	public static final String COLUMN_GENDER = "gender";
	public static final String COLUMN_MOBILE = "mobile";
	public static final String COLUMN_PROVINCE = "province";
	/**
	 * The triggers copy usercode, mobile, username and userimg into the vir_user search table when
	 * a contact row is updated.
	 */
	public static final String COLUMN_USERCODE = "usercode";
	
	public static final String COLUMN_NAME_DISABLED_GROUPS = "disabled_groups";
	public static final String COLUMN_NAME_DISABLED_IDS = "disabled_ids";
	
	public UserDao(Context context) {
		PushDBManager.getInstance().onInit(context);
	}

	/**
	 * 保存好友list
	 * 
	 * @param contactList
	 */
	public void saveContactList(List<User> contactList) {
		PushDBManager.getInstance().saveContactList(contactList);
	}
	
	/**
	 * 获取某条用户记录
	 * 
	 * @param usercode
	 */
	public User getUser(String usercode) {
		return PushDBManager.getInstance().getUser(usercode);
	}
	
	/**
	 * 删除某条用户记录
	 * 
	 * @param usercode
	 */
	public void deleteUser(String usercode) {
		PushDBManager.getInstance().deleteUser(usercode);
	}
	
	/**
	 * 获取好友list
	 */
	public Map<String, User> getContactList() {
		return PushDBManager.getInstance().getContactList();
	}
	
	/**
	 * 获取用户list
	 */
	public List<User> getUserList() {
		return PushDBManager.getInstance().getUserList();
	}
	
	/**
	 * 根据类型获取用户list
	 */
	public List<User> getUserList(String condition, String con) {
		return PushDBManager.getInstance().getUserList(condition, con);
	}

	/**
	 * 删除一个联系人
	 * 
	 * @param username
	 */
	public void deleteContact(String username) {
		// This makes the same deleteUser call as deleteUser does, passing the username as its
		// argument.
		PushDBManager.getInstance().deleteUser(username);
	}

	/**
	 * 保存一个联系人
	 * 
	 * @param user
	 */
	public void saveContact(User user) {
		PushDBManager.getInstance().saveContact(user);
	}
	
	/**
	 * 设置屏蔽的群组
	 * 
	 * @param disabledGroups
	 */
	public void setDisabledGroups(List<String> disabledGroups) {
		PushDBManager.getInstance().setDisabledGroups(disabledGroups);
	}

	public List<String> getDisabledGroups() {
		return PushDBManager.getInstance().getDisabledGroups();
	}
	
	/**
	 * 设置屏蔽的id
	 * 
	 * @param disableIds
	 */
	public void setDisabledIds(List<String> disableIds) {
		PushDBManager.getInstance().setDisabledIds(disableIds);
	}
	
	public List<String> getDisabledIds() {
		return PushDBManager.getInstance().getDisabledIds();
	}
}
