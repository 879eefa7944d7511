/*
 * Singleton over DbOpenHelper, and onInit must run before any other call, since every method goes
 * through dbHelper. Each contact is kept twice: a full row in UserDao's table, and a search row in
 * the full-text vir_user table. getUserList(condition, con) matches by prefix in vir_user and then
 * loads the full rows by id. System messages are stored by id and read highest id first. The two
 * block lists share a single-row pref table as $-joined strings. Every public method is
 * synchronized on the instance, so calls from different threads run one at a time.
 */
package com.jalrito.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrito.push.model.SysMsgInfo;
import com.jalrito.push.model.User;
import com.jalrito.push.util.CharacterParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库操作：好友、系统消息、屏蔽设置，文件由DbOpenHelper按用户打开
 */
public class PushDBManager {
	/**
	 * Created eagerly, so getInstance needs no null check.
	 */
	private static PushDBManager dbMgr = new PushDBManager();
	private DbOpenHelper dbHelper;

	public static synchronized PushDBManager getInstance() {
		return dbMgr;
	}

	public void onInit(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
	}

	/**
	 * 保存好友list，已有的更新
	 */
	public synchronized void saveContactList(List<User> contactList) {
		for (User user : contactList) {
			saveContact(user);
		}
	}

	/**
	 * 保存一个好友，已有的更新
	 */
	public synchronized void saveContact(User user) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(UserDao.COLUMN_USERID, user.getUserId());
		values.put(UserDao.COLUMN_USERNAME, user.getUserName());
		values.put(UserDao.COLUMN_USERIMG, user.getUserImg());
		values.put(UserDao.COLUMN_CITY, user.getCity());
		values.put(UserDao.COLUMN_COUNTRY, user.getCountry());
		values.put(UserDao.COLUMN_FRIENDSTATUS, user.getFriendStatus());
		values.put(UserDao.COLUMN_GENDER, user.getGender());
		values.put(UserDao.COLUMN_MOBILE, user.getMobile());
		values.put(UserDao.COLUMN_PROVINCE, user.getProvince());
		values.put(UserDao.COLUMN_USERCODE, user.getCode());
		// The same id is the where argument for both the main table and vir_user.
		String[] id = { String.valueOf(user.getUserId()) };
		ContentValues search = new ContentValues();
		search.put("userid", user.getUserId());
		// searchkey joins name, code and mobile with spaces, so one MATCH on it can hit any of the
		// three. Example: name Li, code 1001, mobile 138 gives "Li 1001 138".
		search.put("searchkey", user.getUserName() + " " + user.getCode() + " " + user.getMobile());
		search.put("usercode", user.getCode());
		search.put("mobile", user.getMobile());
		search.put("username", user.getUserName());
		search.put("userimg", user.getUserImg());
		// Update first; zero changed rows means the user is new, so both tables get an insert. A
		// known user only has its vir_user row updated.
		if (db.update(UserDao.TABLE_NAME, values, UserDao.COLUMN_USERID + " = ?", id) == 0) {
			db.insert(UserDao.TABLE_NAME, null, values);
			db.insert("vir_user", null, search);
		} else {
			db.update("vir_user", search, "userid = ?", id);
		}
	}

	public synchronized Map<String, User> getContactList() {
		Map<String, User> users = new HashMap<String, User>();
		for (User user : getUserList()) {
			// Keyed by the user id in decimal text; if two rows share an id, the later one wins.
			users.put(String.valueOf(user.getUserId()), user);
		}
		return users;
	}

	public synchronized List<User> getUserList() {
		return queryUsers("select * from " + UserDao.TABLE_NAME, null);
	}

	/**
	 * 按检索列(searchkey、usercode、mobile、username)全文检索好友
	 */
	public synchronized List<User> getUserList(String condition, String con) {
		// The match argument has the form column:prefix*. condition names a vir_user column and
		// con gives the start of the value. Example: condition mobile and con 138 give
		// mobile:138*, which matches mobiles beginning with 138.
		return queryUsers("select * from " + UserDao.TABLE_NAME + " where " + UserDao.COLUMN_USERID
				+ " in (select userid from vir_user where vir_user match ?)", new String[] { condition + ":" + con + "*" });
	}

	public synchronized User getUser(String userId) {
		List<User> users = queryUsers("select * from " + UserDao.TABLE_NAME + " where " + UserDao.COLUMN_USERID + " = ?",
				new String[] { userId });
		// null when no row has this id.
		return users.isEmpty() ? null : users.get(0);
	}

	public synchronized void deleteUser(String userId) {
		dbHelper.getWritableDatabase().delete(UserDao.TABLE_NAME, UserDao.COLUMN_USERID + " = ?", new String[] { userId });
	}

	private List<User> queryUsers(String sql, String[] args) {
		List<User> users = new ArrayList<User>();
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
		while (cursor.moveToNext()) {
			User user = new User();
			user.setUserId(cursor.getLong(cursor.getColumnIndex(UserDao.COLUMN_USERID)));
			user.setUserName(cursor.getString(cursor.getColumnIndex(UserDao.COLUMN_USERNAME)));
			user.setUserImg(cursor.getString(cursor.getColumnIndex(UserDao.COLUMN_USERIMG)));
			user.setCity(cursor.getString(cursor.getColumnIndex(UserDao.COLUMN_CITY)));
			user.setCountry(cursor.getString(cursor.getColumnIndex(UserDao.COLUMN_COUNTRY)));
			user.setFriendStatus(cursor.getInt(cursor.getColumnIndex(UserDao.COLUMN_FRIENDSTATUS)));
			user.setGender(cursor.getInt(cursor.getColumnIndex(UserDao.COLUMN_GENDER)));
			user.setMobile(cursor.getString(cursor.getColumnIndex(UserDao.COLUMN_MOBILE)));
			user.setProvince(cursor.getString(cursor.getColumnIndex(UserDao.COLUMN_PROVINCE)));
			user.setCode(cursor.getString(cursor.getColumnIndex(UserDao.COLUMN_USERCODE)));
			// 按名字拼音首字母分组，不是字母的归到"#"
			String pinyin = CharacterParser.getInstance().getSelling(user.getUserName());
			// Example: if getSelling returns "zhang" the head is Z. A null or empty result gives
			// #, and a first character outside A-Z, such as a digit, becomes # in the next line.
			String head = pinyin == null || pinyin.length() == 0 ? "#" : pinyin.substring(0, 1).toUpperCase();
			user.setHeadChar(head.matches("[A-Z]") ? head : "#");
			users.add(user);
		}
		cursor.close();
		return users;
	}

	public synchronized void setDisabledGroups(List<String> groups) {
		setList(UserDao.COLUMN_NAME_DISABLED_GROUPS, groups);
	}

	public synchronized List<String> getDisabledGroups() {
		return getList(UserDao.COLUMN_NAME_DISABLED_GROUPS);
	}

	public synchronized void setDisabledIds(List<String> ids) {
		setList(UserDao.COLUMN_NAME_DISABLED_IDS, ids);
	}

	public synchronized List<String> getDisabledIds() {
		return getList(UserDao.COLUMN_NAME_DISABLED_IDS);
	}

	/**
	 * pref表只有一行，列表以$分隔保存
	 */
	private void setList(String column, List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			// Every item, the last one too, is followed by $; example: [a, b] is stored as a$b$.
			sb.append(s).append("$");
		}
		ContentValues values = new ContentValues();
		values.put(column, sb.toString());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// With no where clause the update touches every row of the pref table. A row is inserted
		// only when there is none, which keeps the table at one row.
		if (db.update(UserDao.PREF_TABLE_NAME, values, null, null) == 0) {
			db.insert(UserDao.PREF_TABLE_NAME, null, values);
		}
	}

	private List<String> getList(String column) {
		List<String> list = new ArrayList<String>();
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select " + column + " from " + UserDao.PREF_TABLE_NAME, null);
		// Empty pieces are skipped, so a$$b reads as [a, b]; no row or a null column gives an
		// empty list.
		if (cursor.moveToFirst() && cursor.getString(0) != null) {
			for (String s : cursor.getString(0).split("\\$")) {
				if (s.length() > 0) {
					list.add(s);
				}
			}
		}
		cursor.close();
		return list;
	}

	public synchronized void saveSysMsgList(List<SysMsgInfo> sysMsgList) {
		for (SysMsgInfo info : sysMsgList) {
			saveSysMsg(info);
		}
	}

	public synchronized void saveSysMsg(SysMsgInfo info) {
		ContentValues values = new ContentValues();
		values.put(SysMsgDao.COLUMN_ID, info.getId());
		values.put(SysMsgDao.COLUMN_TITLE, info.getTitle());
		values.put(SysMsgDao.COLUMN_IMAGEURL, info.getImageUrl());
		values.put(SysMsgDao.COLUMN_CONTENT, info.getContent());
		values.put(SysMsgDao.COLUMN_CREATETIME, info.getCreateTime());
		// replace inserts the row, or swaps out any row that clashes with it on a unique key, so
		// saving a message again overwrites its stored copy when id is that key.
		dbHelper.getWritableDatabase().replace(SysMsgDao.TABLE_NAME, null, values);
	}

	public synchronized SysMsgInfo getSysMsgInfo(long id) {
		List<SysMsgInfo> list = querySysMsg(SysMsgDao.COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
		// null when no message has this id.
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized List<SysMsgInfo> getSysMsgList() {
		return querySysMsg(null, null);
	}

	public synchronized void deleteSysMsg(long id) {
		dbHelper.getWritableDatabase().delete(SysMsgDao.TABLE_NAME, SysMsgDao.COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
	}

	private List<SysMsgInfo> querySysMsg(String selection, String[] args) {
		List<SysMsgInfo> list = new ArrayList<SysMsgInfo>();
		Cursor cursor = dbHelper.getReadableDatabase().query(SysMsgDao.TABLE_NAME, null, selection, args, null, null,
				SysMsgDao.COLUMN_ID + " desc");
		while (cursor.moveToNext()) {
			SysMsgInfo info = new SysMsgInfo();
			info.setId(cursor.getLong(cursor.getColumnIndex(SysMsgDao.COLUMN_ID)));
			info.setTitle(cursor.getString(cursor.getColumnIndex(SysMsgDao.COLUMN_TITLE)));
			info.setImageUrl(cursor.getString(cursor.getColumnIndex(SysMsgDao.COLUMN_IMAGEURL)));
			info.setContent(cursor.getString(cursor.getColumnIndex(SysMsgDao.COLUMN_CONTENT)));
			info.setCreateTime(cursor.getString(cursor.getColumnIndex(SysMsgDao.COLUMN_CREATETIME)));
			list.add(info);
		}
		cursor.close();
		return list;
	}

	/**
	 * 关闭数据库，下次按当前用户重新打开
	 */
	public synchronized void closeDB() {
		// Does nothing if onInit was never called.
		if (dbHelper != null) {
			dbHelper.closeDB();
		}
	}
}
