/*
 * Keeps one process-wide handle to a region SQLite database that ships as a raw resource. onInit
 * must run before getInstance returns anything. On first use the constructor copies the resource
 * into the app's data directory and then opens it. The insert methods and the code, name and
 * parent queries all work on one table whose code, parentCode, level, pinying and value columns
 * map onto AddressInfo. queryAddressList instead runs whatever SQL it is given.
 */
package com.jalrito.push.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalrito.push.R;
import com.jalrito.push.model.AddressInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CityDBManager {
	/**
	 * Used by every insert and by the code, name and parentCode queries.
	 */
	private static final String TABLE_NAME_PROVINCE = "ProvinceDBModelTable"; // 省表
	public static final String PACKAGE_NAME = "com.jalrito.push";
	public static final String DB_NAME = "city.db";

	private Context mContext;
	/**
	 * Null if openDatabase failed; only insertAddress checks for this, so the other methods assume
	 * it is open.
	 */
	private SQLiteDatabase mDB;

	// 复制数据库文件时的缓冲区大小
	private static final int BUFFER_SIZE = 400000;

	private static CityDBManager self;

	/**
	 * Only the first call creates the instance; later contexts are ignored.
	 */
	public static synchronized void onInit(Context context) {
		if (self == null) {
			self = new CityDBManager(context);
		}
	}

	/**
	 * 取得DbManager实例 未调用onInit时返回null
	 */
	public static synchronized CityDBManager getInstance() {
		return self;
	}

	public CityDBManager(Context context) {
		this.mContext = context;
		openDatabase();
	}

	/**
	 * 打开数据库
	 */
	private void openDatabase() {
		// The app's data directory: /data/data/com.jalrito.push on a device (the path this class
		// used to build from Environment.getDataDirectory()); under Robolectric a temporary
		// directory, since the host has no /data.
		String dbPath = mContext.getApplicationInfo().dataDir;
		System.out.println(dbPath + "/" + DB_NAME);
		this.mDB = this.openDatabase(dbPath + "/" + DB_NAME);
	}

	/**
	 * 打开数据库
	 */
	private SQLiteDatabase openDatabase(String dbfile) {
		SQLiteDatabase db = null;
		try {
			// Copying to a .tmp file and then renaming it means an interrupted copy never leaves a
			// partial city.db that the next launch would take as existing.
			if (!(new File(dbfile).exists())) {
				InputStream is = this.mContext.getResources().openRawResource(R.raw.city); 
				FileOutputStream fos = new FileOutputStream(dbfile + ".tmp");
				byte[] buffer = new byte[BUFFER_SIZE];
				int count = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
				if (!new File(dbfile + ".tmp").renameTo(new File(dbfile))) {
					throw new IOException("Could not move copied database into place");
				}
			}
			db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
			return db;
		} catch (FileNotFoundException e) {
			Log.e("Database", "File not found");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("Database", "IO exception");
			e.printStackTrace();
		}
		// Null after an IO failure, so mDB stays null.
		return db;
	}

	/**
	 * 关闭数据库
	 */
	public void closeDatabase() {
		this.mDB.close();
	}

	/**
	 * 保存一个省信息
	 */
	public long insertAddress(AddressInfo addressInfo) {
		// Returns -1 for null input or an unopened database, the same code as a failed insert.
		if (addressInfo == null || mDB == null)
			return -1;
		ContentValues contentValues = new ContentValues();
		contentValues.put("code", addressInfo.getCode());
		contentValues.put("parentCode", addressInfo.getParentCode());
		contentValues.put("level", addressInfo.getLevel());
		contentValues.put("pinying", addressInfo.getNamePy());
		contentValues.put("value", addressInfo.getName());

		long resultCode = -1;
		try {
			resultCode = mDB.insert(TABLE_NAME_PROVINCE, null, contentValues);
		} catch (SQLiteConstraintException e) {

		}
		return resultCode;
	}

	/**
	 * 创建省表ContentValues以备插入
	 */
	public ContentValues createAddressContentValues(AddressInfo addressInfo) {
		// Produces the same five columns insertAddress writes, ready for insertAddressList.
		if (addressInfo == null) {
			return null;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("code", addressInfo.getCode());
		contentValues.put("parentCode", addressInfo.getParentCode());
		contentValues.put("value", addressInfo.getName());
		contentValues.put("pinying", addressInfo.getNamePy());
		contentValues.put("level", addressInfo.getLevel());
		return contentValues;
	}

	/**
	 * 保存省集合
	 */
	public long insertAddressList(ContentValues[] addressInfoList) {
		// All rows go in one transaction. The count starts at the array length and drops once for
		// each insert that returns -1; for example, 5 values with one rejected row return 4. An
		// exception skips setTransactionSuccessful, so endTransaction rolls back every row.
		mDB.beginTransaction();
		int insertSuccessCount = addressInfoList.length;
		try {
			for (ContentValues contentValues : addressInfoList) {
				if (mDB.insert(TABLE_NAME_PROVINCE, null, contentValues) < 0) {
					insertSuccessCount--;
				}
			}
			mDB.setTransactionSuccessful();
		} catch (SQLiteConstraintException e) {

		} catch (Exception e) {

		} finally {
			mDB.endTransaction();
		}
		return insertSuccessCount;
	}

	/**
	 * 根据code查询相应的省
	 */
	public AddressInfo queryAddress(String code) {
		AddressInfo addressInfo = null;
		// The code is bound as a parameter rather than spliced into the SQL.
		String sql = "select * from " + TABLE_NAME_PROVINCE + " where code = ?";
		Cursor cursor = mDB.rawQuery(sql, new String[] { String.valueOf(code) });
		try {
			int totalCount = cursor.getCount();
			// No match returns null; the finally block still closes the cursor.
			if (totalCount <= 0) {
				return addressInfo;
			}
			// Only the first matching row is read, even if several rows share the code.
			cursor.moveToFirst();
			addressInfo = new AddressInfo();
			addressInfo.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
			addressInfo.setCode(cursor.getString(cursor.getColumnIndex("code")));
			addressInfo.setParentCode(cursor.getString(cursor
					.getColumnIndex("parentCode")));
			addressInfo.setNamePy(cursor.getString(cursor
					.getColumnIndex("pinying")));
			addressInfo.setName(cursor.getString(cursor
					.getColumnIndex("value")));
		} finally {
			cursor.close();
		}
		return addressInfo;
	}
	
	public AddressInfo queryAddressByName(String name) {
		AddressInfo addressInfo = null;
		String sql = "select * from " + TABLE_NAME_PROVINCE + " where value like ?";
		// Substring match: a name "X" becomes "%X%". Only the first match, in the order the
		// database returns rows, is used.
		Cursor cursor = mDB.rawQuery(sql, new String[] { "%" + name + "%" });
		try {
			int totalCount = cursor.getCount();
			if (totalCount <= 0) {
				return addressInfo;
			}
			cursor.moveToFirst();
			addressInfo = new AddressInfo();
			addressInfo.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
			addressInfo.setCode(cursor.getString(cursor.getColumnIndex("code")));
			addressInfo.setParentCode(cursor.getString(cursor
					.getColumnIndex("parentCode")));
			addressInfo.setNamePy(cursor.getString(cursor
					.getColumnIndex("pinying")));
			addressInfo.setName(cursor.getString(cursor
					.getColumnIndex("value")));
		} finally {
			cursor.close();
		}
		return addressInfo;
	}

	public ArrayList<AddressInfo> queryAddressListByParentCode(String parentCode) {
		AddressInfo addressInfo = null;
		String sql = "select * from " + TABLE_NAME_PROVINCE
				+ " where parentCode = ?";
		Cursor cursor = mDB.rawQuery(sql, new String[] { String.valueOf(parentCode) });
		try {
			int totalCount = cursor.getCount();
			ArrayList<AddressInfo> dataList = new ArrayList<AddressInfo>();
			// No children gives null rather than an empty list, so callers must check for null.
			if (totalCount > 0) {
				cursor.moveToFirst();
				// Each pass reads the current row and then advances the cursor, so it visits
				// exactly totalCount rows.
				for (int i = 0; i < totalCount; i++) {
					addressInfo = new AddressInfo();
					addressInfo.setLevel(cursor.getInt(cursor
							.getColumnIndex("level")));
					addressInfo.setCode(cursor.getString(cursor
							.getColumnIndex("code")));
					addressInfo.setParentCode(cursor.getString(cursor
							.getColumnIndex("parentCode")));
					addressInfo.setNamePy(cursor.getString(cursor
							.getColumnIndex("pinying")));
					addressInfo.setName(cursor.getString(cursor
							.getColumnIndex("value")));
					dataList.add(addressInfo);
					cursor.moveToNext();
				}
				return dataList;
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Runs the caller's SQL unchanged. Each row must supply the five columns read below, and an
	 * empty result returns null.
	 */
	public ArrayList<AddressInfo> queryAddressList(String sql) {
		AddressInfo addressInfo = null;
		Cursor cursor = mDB.rawQuery(sql, null);
		try {
			int totalCount = cursor.getCount();
			ArrayList<AddressInfo> dataList = new ArrayList<AddressInfo>();
			if (totalCount > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < totalCount; i++) {
					addressInfo = new AddressInfo();
					addressInfo.setLevel(cursor.getInt(cursor
							.getColumnIndex("level")));
					addressInfo.setCode(cursor.getString(cursor
							.getColumnIndex("code")));
					addressInfo.setParentCode(cursor.getString(cursor
							.getColumnIndex("parentCode")));
					addressInfo.setNamePy(cursor.getString(cursor
							.getColumnIndex("pinying")));
					addressInfo.setName(cursor.getString(cursor
							.getColumnIndex("value")));
					dataList.add(addressInfo);
					cursor.moveToNext();
				}
				return dataList;
			}
		} finally {
			cursor.close();
		}
		return null;
	}
}
