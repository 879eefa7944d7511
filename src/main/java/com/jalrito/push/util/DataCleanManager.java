/*
 * Empties the app's storage folders: the internal and external cache, databases, shared
 * preferences, the files folder and any extra folders the caller names. Every path goes through
 * deleteFilesByDirectory, which removes only the files directly inside a folder.
 */
package com.jalrito.push.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 清除本应用的数据
 */
public class DataCleanManager {

	/**
	 * 清除本应用的缓存、数据库、SharedPreference、files目录，以及给出的目录里的文件
	 * 
	 * @param filepath
	 *            其他要清空的目录 (不存在的忽略)
	 */
	public static void cleanApplicationData(Context context, String... filepath) {
		// The caches are cleared first, then the folders under the data directory, then each
		// caller-given path; with no extra paths the loop does nothing.
		cleanInternalCache(context);
		cleanExternalCache(context);
		String dataDir = context.getApplicationInfo().dataDir;
		deleteFilesByDirectory(new File(dataDir, "databases"));
		deleteFilesByDirectory(new File(dataDir, "shared_prefs"));
		deleteFilesByDirectory(context.getFilesDir());
		for (String path : filepath) {
			deleteFilesByDirectory(new File(path));
		}
	}

	/**
	 * 清除本应用内部缓存 (/data/data/com.jalrito.push/cache)
	 */
	public static void cleanInternalCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir());
	}

	/**
	 * 清除外部缓存 (/mnt/sdcard/android/data/com.jalrito.push/cache)，没有sd卡时什么也不做
	 */
	public static void cleanExternalCache(Context context) {
		// The external cache is touched only while external storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteFilesByDirectory(context.getExternalCacheDir());
		}
	}

	/**
	 * 删除目录下的文件 (只删文件，不删子目录)
	 */
	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			// Only direct children are deleted; a subfolder that still holds files cannot be
			// deleted, so its contents stay. The results of delete are ignored.
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}
}
