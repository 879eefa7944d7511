/*
 * Opens the app's SQLite database through one shared helper whose file name is built from the
 * stored user id and the app's manifest meta-data, so each account gets its own file. getInstance
 * must run before any database work; it builds the helper once and reuses it until closeDB clears
 * it. onCreate builds the system-message, contact, friend-invite and preference tables, plus a
 * full-text search copy of contacts that triggers keep in step. onUpgrade adds the system-message
 * table to files older than version 5.
 */
package com.jalrito.push.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper{

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and onUpgrade only
	 * acts on versions below 5.
	 */
	private static final int DATABASE_VERSION = 5;
	/**
	 * Shared helper, which is null until getInstance runs and null again after closeDB.
	 */
	private static DbOpenHelper instance;
	
	/**
	 * 采用用户id作为db文件名前缀， _demo.db为文件名后缀
	 */
	private DbOpenHelper(Context context,String userName) {
		super(context, getUserDatabaseName(userName), null, DATABASE_VERSION);
	}
	
	/**
	 * 用于获取DbOpenHelper的唯一实例<br/> 
	 * 在调用任何需要操作数据库的方法前，请先用此方法创建DbOpenHelper
	 */
	public static DbOpenHelper getInstance(Context context) {
		//根据userid来创建不同的db，这样方便不同账号的db升级
		if (instance == null) {
			// The file name prefix is the userId from the "push" preferences followed by the
			// EASEMOB_APPKEY meta-data value, so userId 42 and key abc give 42abc_demo.db; if the
			// package lookup throws, only the userId is used.
			String buddyId = context.getSharedPreferences("push",Context.MODE_PRIVATE).getString("userId", "");
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				buddyId=buddyId+ai.metaData.getString("EASEMOB_APPKEY");
				System.out.println("--------------msg="+buddyId);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The application context is passed so the long-lived singleton holds no Activity.
			instance = new DbOpenHelper(context.getApplicationContext(),buddyId);
		}
		return instance;
	}
	
	private static String getUserDatabaseName(String userName) {
		System.out.println("-------------db userId=" + userName);
		return userName + "_demo.db";
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SYSMSG_TABLE_CREATE);
		// The contact table must exist before the triggers below are created. The triggers name it
		// literally as uers, so they must match UserDao.TABLE_NAME, and they mirror updates and
		// deletes to vir_user by userid.
		db.execSQL(USERNAME_TABLE_CREATE);
		db.execSQL(INIVTE_MESSAGE_TABLE_CREATE);
		db.execSQL(CREATE_PREF_TABLE);
		//创建本地用户检索虚拟表
		db.execSQL("create virtual table vir_user using fts3(_id INTEGER PRIMARY KEY, searchkey TEXT, usercode TEXT, mobile TEXT, username TEXT, userimg TEXT, userid INTEGER);");
        //插入更新触发器
		db.execSQL("create trigger vir_user_update after update on uers begin update vir_user "
                    + " set usercode = NEW.usercode" + ", username = NEW.username"
                    + ", mobile = NEW.mobile, userimg = NEW.userimg where (userid=NEW.userid); " +
                " end;");
        //插入删除触发触发器
		db.execSQL("create trigger vir_user_delete after delete on uers begin delete from vir_user "
                    + " where userid=OLD.userid; end;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 5) {
			// This must stay identical to SYSMSG_TABLE_CREATE, because upgraded files get the
			// table here and new files get it from onCreate.
			String CREATE_SYSMSG_TABLE = "CREATE TABLE sysmsg (title TEXT, id INTEGER PRIMARY KEY, imageUrl TEXT, content TEXT, createTime TEXT);";
			db.execSQL(CREATE_SYSMSG_TABLE);
		}
	}

	/**
	 * Closes the shared database and clears the singleton even if closing throws, so the next
	 * getInstance reads the current userId and opens that user's file.
	 */
	public void closeDB() {
		if (instance != null) {
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}
	
	//系统消息表
	private static final String SYSMSG_TABLE_CREATE =
			"CREATE TABLE " + SysMsgDao.TABLE_NAME + " ("
					+ SysMsgDao.COLUMN_TITLE + " TEXT, "
					+ SysMsgDao.COLUMN_ID + " INTEGER PRIMARY KEY, "
					+ SysMsgDao.COLUMN_IMAGEURL + " TEXT, "
					+ SysMsgDao.COLUMN_CONTENT + " TEXT, "
					+ SysMsgDao.COLUMN_CREATETIME + " TEXT);";	
					
	//联系人表
	private static final String USERNAME_TABLE_CREATE = 
			"CREATE TABLE " + UserDao.TABLE_NAME + " ("
					+ UserDao.COLUMN_USERNAME + " TEXT, "
					+ UserDao.COLUMN_USERID + " INTEGER PRIMARY KEY, "
					+ UserDao.COLUMN_USERIMG + " TEXT, "
					+ UserDao.COLUMN_CITY + " TEXT, "
					+ UserDao.COLUMN_COUNTRY + " TEXT, "
					+ UserDao.COLUMN_FRIENDSTATUS + " INTEGER, "
					+ UserDao.COLUMN_GENDER + " INTEGER, "
					+ UserDao.COLUMN_MOBILE + " TEXT, "
					+ UserDao.COLUMN_PROVINCE + " TEXT, "
					+ UserDao.COLUMN_USERCODE + " TEXT);";
	
	// 好友邀请消息表
	private static final String INIVTE_MESSAGE_TABLE_CREATE =
			"CREATE TABLE new_friends_msgs ("
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "username TEXT, "
					+ "usernick TEXT, "
					+ "groupid TEXT, " 
					+ "groupname TEXT, " 
					+ "reason TEXT, " 
					+ "status INTEGER, "
					+ "isInviteFromMe INTEGER, " 
					+ "time TEXT); ";
	
	/**
	 * The preference table has the disabled-groups and disabled-ids text columns, named by UserDao
	 * constants.
	 */
	private static final String CREATE_PREF_TABLE = "CREATE TABLE "
			+ UserDao.PREF_TABLE_NAME + " ("
			+ UserDao.COLUMN_NAME_DISABLED_GROUPS + " TEXT, " + UserDao.COLUMN_NAME_DISABLED_IDS + " TEXT);";
	
	
}
