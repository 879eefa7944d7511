/*
 * Supplies the HuanXin SDK layer with app-specific settings and data access. It turns off the SDK
 * roster, forces debug mode, and reports the package name as the process name. Each data method
 * creates a new UserDao or SysMsgDao on the inherited context and forwards the call, so results
 * come from the local database. closeDB closes the connection of the shared PushDBManager.
 */
package com.jalrito.push;

import android.content.Context;

import com.jalrito.push.applib.model.DefaultHXSDKModel;
import com.jalrito.push.db.PushDBManager;
import com.jalrito.push.db.SysMsgDao;
import com.jalrito.push.db.UserDao;
import com.jalrito.push.model.SysMsgInfo;
import com.jalrito.push.model.User;

import java.util.List;
import java.util.Map;

/**
 * 负责SDK需要的数据的获取，以及需要的一些全局的设置
 */
public class PushHXSDKModel extends DefaultHXSDKModel {

	public PushHXSDKModel(Context ctx) {
		super(ctx);
	}

	/**
	 * 是否使用环信好友体系
	 */
	@Override
	public boolean getUseHXRoster() {
		return false;
	}

	/**
	 * 调试模式
	 */
	@Override
	public boolean isDebugMode() {
		return true;
	}

	/**
	 * 保存好友list
	 *
	 * @param contactList
	 * @return 保存结果
	 */
	public boolean saveContactList(List<User> contactList) {
		UserDao dao = new UserDao(context);
		dao.saveContactList(contactList);
		// Reports true whatever the DAO call did, so callers cannot learn of a failed save from
		// this value.
		return true;
	}

	/**
	 * 获取用户信息
	 * 
	 * @param userId
	 */
	public User getUser(String userId) {
		UserDao dao = new UserDao(context);
		return dao.getUser(userId);

	}

	/**
	 * 删除用户信息
	 * 
	 * @param userId
	 */
	public void deleteUser(String userId) {
		UserDao dao = new UserDao(context);
		dao.deleteUser(userId);

	}

	/**
	 * 获取好友list
	 */
	public Map<String, User> getContactList() {
		UserDao dao = new UserDao(context);
		return dao.getContactList();
	}

	/**
	 * 获取用户list
	 */
	public List<User> getUserList() {
		UserDao dao = new UserDao(context);
		return dao.getUserList();
	}

	/**
	 * 获取系统消息
	 */
	public List<SysMsgInfo> getSysMsgList() {
		SysMsgDao dao = new SysMsgDao(context);
		return dao.getSysMsgList();
	}

	/**
	 * 获取用户list
	 */
	public List<User> getUserList(String filter, String filerCon) {
		UserDao dao = new UserDao(context);
		return dao.getUserList(filter, filerCon);
	}

	public void closeDB() {
		PushDBManager.getInstance().closeDB();
	}

	/**
	 * 获取应用进程名
	 */
	@Override
	public String getAppProcessName() {
		// The package name is also the default name of an app's main process.
		return context.getPackageName();
	}
}
