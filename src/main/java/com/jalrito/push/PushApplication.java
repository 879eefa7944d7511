/*
 * Application subclass that sets up process-wide services once at startup and offers helpers to
 * finish tracked activities. onCreate starts the HuanXin SDK helper first and ends the process if
 * that fails. It then installs crash reporting, an activity-destroy hook, the image loader, the
 * city database, the category table and a location client. Most account and contact methods
 * forward unchanged to the shared hxSDKHelper. Activities join activityList through addActivity
 * and leave it when destroyed; exit, exitactivity and loginoutactivity walk that list.
 */
package com.jalrito.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.easemob.EMCallBack;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.pgyersdk.crash.PgyCrashManager;
import com.jalrito.push.activity.CrashHandler;
import com.jalrito.push.model.SysMsgInfo;
import com.jalrito.push.model.User;
import com.jalrito.push.util.CityDBManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Application
 * 
 */
public class PushApplication extends Application {

	/**
	 * Assigned in onCreate, so it is null if read before the application object is created.
	 */
	public static Context applicationContext;
	private static PushApplication instance;

	/**
	 * Entries are added by addActivity and removed when the activity is destroyed, so the list
	 * holds no closed screens.
	 */
	private static List<Activity> activityList = new LinkedList<Activity>();

	// login user name
	public final String PREF_USERNAME = "username";

	/**
	 * nickname for current user
	 */
	public static String currentUserNick = "";
	/**
	 * Created when the class loads but only usable after onInit succeeds in onCreate.
	 */
	public static PushHXSDKHelper hxSDKHelper = new PushHXSDKHelper();
	public LocationClient mLocationClient;
	/**
	 * initCategories reads names[i] for each of these 12 codes, so the string array must have at
	 * least 12 entries or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private static final String[] CATEGORY_CODES = { "women", "shoes", "men", "bags", "beauty", "home", "baby",
			"food", "jewelry", "health", "finance", "more" };

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = this;
		instance = this;

		/**
		 * this function will initialize the HuanXin SDK 初始化成功返回true,否则为false
		 */
		if (!hxSDKHelper.onInit(applicationContext)) {
			// Ends the process with status -1 when the helper reports failure, so none of the
			// setup below runs.
			System.exit(-1);
		}

		// 异常捕获
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// Registers the remote crash reporting library in addition to the local CrashHandler
		// installed just above.
		PgyCrashManager.register(this,"YOUR_PGYER_APP_ID");   
		// Only the destroy callback does anything: it drops the activity from activityList, so
		// finished screens are not held or finished again.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity activity) {
				activityList.remove(activity);
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
		// sdcardDir stays null unless external storage is MEDIA_MOUNTED, and that choice selects
		// which image loader configuration is built below.
		File sdcardDir = null;
		boolean sdcardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdcardExist) {
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		if (sdcardDir != null) {
			// Both directories are created, but only imgcache is handed to the image loader as its
			// unlimited disc cache.
			File cacheDir = new File(sdcardDir.toString() + "/push/imgcache/");
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			File usercacheDir = new File(sdcardDir.toString()
					+ "/push/userimgcache/");
			if (!usercacheDir.exists()) {
				usercacheDir.mkdirs();
			}
			// Uses five worker threads just below normal priority, a 2,000,000-byte
			// frequency-limited memory cache holding one size per image, MD5 file names, and LIFO
			// order so the newest requests load first.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext())
					.threadPoolSize(5)
					.threadPriority(Thread.NORM_PRIORITY - 1)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCache(
							new UsingFreqLimitedMemoryCache(2 * 1000 * 1000))
					.discCache(new UnlimitedDiscCache(cacheDir))

					.defaultDisplayImageOptions(
							DisplayImageOptions.createSimple())
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.discCacheFileCount(16 * 1000)
					.tasksProcessingOrder(QueueProcessingType.LIFO).build();
			ImageLoader.getInstance().init(config);

		} else {
			// Same settings as the mounted branch except that no disc cache directory is given.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext())
					.threadPoolSize(5)
					.threadPriority(Thread.NORM_PRIORITY - 1)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCache(
							new UsingFreqLimitedMemoryCache(2 * 1000 * 1000))

					.defaultDisplayImageOptions(
							DisplayImageOptions.createSimple())
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.discCacheFileCount(16 * 1000)
					.tasksProcessingOrder(QueueProcessingType.LIFO).build();
			ImageLoader.getInstance().init(config);

		}

		// 省市数据库和分类表
		CityDBManager.onInit(this);
		initCategories();

		// The client is only created and configured here; nothing in this method starts it.
		mLocationClient = new LocationClient(getApplicationContext());
		setLocationOption();
	}

	// 设置相关参数
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
		option.setCoorType("gcj02"); // 设置返回的坐标类型
		option.setScanSpan(1000); // 设置发起定位请求的间隔时间为1000ms
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		option.setOpenGps(true); // 打开gps
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(true);
		option.setEnableSimulateGps(false);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		mLocationClient.setLocOption(option);
	}

	/**
	 * 分类代码与category_title_array同序，最后的"全部"不是分类
	 */
	private void initCategories() {
		CategoryManager cm = CategoryManager.getInstance();
		// Returns early when the singleton already has entries, so calling this again never adds
		// duplicate categories.
		if (!cm.getCategoryList().isEmpty()) {
			return;
		}
		String[] names = getResources().getStringArray(R.array.category_title_array);
		for (int i = 0; i < CATEGORY_CODES.length; i++) {
			CategoryData data = new CategoryData();
			data.categoryCode = CATEGORY_CODES[i];
			data.categoryName = names[i];
			cm.addCategory(data);
		}
	}

	/**
	 * Null until onCreate has run.
	 */
	public static PushApplication getInstance() {
		return instance;
	}

	/**
	 * 获取系统消息list
	 */
	public List<SysMsgInfo> getSysMsgList() {
		return hxSDKHelper.getSysMsgList();
	}

	/**
	 * 获取内存中好友user list
	 */
	public List<User> getUserList() {
		return hxSDKHelper.getUserList();
	}

	/**
	 * 获取内存中好友user list
	 */
	public List<User> getUserList(String filter, String filterCon) {
		return hxSDKHelper.getUserList(filter, filterCon);
	}

	/**
	 * 获取内存中好友user list
	 */
	public Map<String, User> getContactList() {
		return hxSDKHelper.getContactList();
	}

	/**
	 * 设置好友user list到内存中
	 * 
	 * @param contactList
	 */
	public void setContactList(Map<String, User> contactList) {
		hxSDKHelper.setContactList(contactList);
	}

	/**
	 * 获取用户信息
	 */
	public User getUser(String userId) {
		return hxSDKHelper.getUser(userId);
	}

	/**
	 * 删除用户信息
	 */
	public void deleteUser(String userId) {
		hxSDKHelper.deleteUser(userId);
	}

	/**
	 * 获取当前登陆用户名
	 */
	public String getUserName() {
		return hxSDKHelper.getHXId();
	}

	/**
	 * 获取密码
	 */
	public String getPassword() {
		return hxSDKHelper.getPassword();
	}

	/**
	 * 设置用户名
	 * 
	 * @param username
	 */
	public void setUserName(String username) {
		hxSDKHelper.setHXId(username);
	}

	/**
	 * 设置密码
	 * 
	 * @param pwd
	 */
	public void setPassword(String pwd) {
		hxSDKHelper.setPassword(pwd);
	}

	/**
	 * 退出登录
	 * 
	 * @param emCallBack
	 *            回调函数
	 */
	public void logout(final EMCallBack emCallBack) {
		hxSDKHelper.logout(emCallBack);
	}

	/*
	 * 添加到list中
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/*
	 * 遍历所有Activity并finish，清除缓存图片后结束进程
	 */
	public void exit() {
		// finish() only schedules destruction, so the destroy callback removes entries after this
		// loop rather than while it iterates.
		for (Activity activity : activityList) {
			System.out.println("finish " + activity.getLocalClassName());
			activity.finish();
		}

		File sdcardDir = null;

		boolean sdcardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdcardExist) {
			sdcardDir = Environment.getExternalStorageDirectory();

			// Clears /pushimage/images, a different path from the /push/ cache folders made in
			// onCreate. File.delete removes a subdirectory only if it is empty.
			String SaveheadimagePath = sdcardDir.toString() + "/pushimage/images";

			File directory = new File(SaveheadimagePath);

			// delete the cached images in the directory
			if (directory != null && directory.exists() && directory.isDirectory()) {
				for (File item : directory.listFiles()) {
					item.delete();
				}
			}
		}
		
		// Kills this process at once after the cleanup, without waiting for the finished
		// activities to be destroyed.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/*
	 * 遍历所有Activity并finish
	 */
	public static void exitactivity() {
		// Unlike exit, this finishes the activities without deleting images or killing the
		// process.
		for (Activity activity : activityList) {
			System.out.println("finish " + activity.getLocalClassName());
			activity.finish();
		}
	}

	/*
	 * finish除指定名称外的所有Activity
	 */
	public static void loginoutactivity(String activity) {
		for (Activity act : activityList) {
			System.out.println("finish " + act.getLocalClassName());
			// Compares with getLocalClassName, the name relative to the app package; passing
			// "activity.LoginActivity" keeps com.jalrito.push.activity.LoginActivity open and
			// finishes the rest.
			if (!act.getLocalClassName().equals(activity)) {
				act.finish();
			}
		}
	}

	@Override
	public void onLowMemory() {
		System.out.println("-----------onLowMemory------------");
		super.onLowMemory();
	}
}
