/*
 * Gives callers system-message storage by forwarding each call to the PushDBManager singleton. It
 * also names the sysmsg table and its columns, which DbOpenHelper uses to build that table.
 * Constructing an instance passes the context to PushDBManager.onInit before any call is
 * forwarded.
 */
package com.jalrito.push.db;

import android.content.Context;

import com.jalrito.push.model.SysMsgInfo;

import java.util.List;

public class SysMsgDao {
	/**
	 * These names are shared with DbOpenHelper's CREATE statement, so renaming one changes the
	 * schema that new databases get.
	 */
	public static final String TABLE_NAME = "sysmsg";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_ID = "id";	
	public static final String COLUMN_IMAGEURL = "imageUrl";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_CREATETIME = "createTime";
		
	public SysMsgDao(Context context) {
		PushDBManager.getInstance().onInit(context);
	}
	
	/**
	 * 保存系统消息list
	 * 
	 * @param sysMsgList
	 */
	public void saveSysMsgList(List<SysMsgInfo> sysMsgList) {
		PushDBManager.getInstance().saveSysMsgList(sysMsgList);
	}
	
	/**
	 * 根据id获取系统消息
	 * 
	 * @param id
	 */
	public SysMsgInfo getSysMsgInfo(long id) {
		return PushDBManager.getInstance().getSysMsgInfo(id);
	}

	public void deleteSysMsg(long id) {
		PushDBManager.getInstance().deleteSysMsg(id);
	}
	
	public List<SysMsgInfo> getSysMsgList() {
		return PushDBManager.getInstance().getSysMsgList();
	}
	
	public void saveSysMsg(SysMsgInfo sysMsgInfo) {
		PushDBManager.getInstance().saveSysMsg(sysMsgInfo);
	}

}
