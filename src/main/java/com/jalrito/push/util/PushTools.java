/*
 * Builds every server endpoint URL and makes synchronous HTTP POST calls to them. The URL builders
 * all go through url(name) or url(name, token), which prepend serverUrl(). HttpPost sends a JSON
 * body and uploadFile sends a multipart form. Both make a fresh client with the timeouts below,
 * pass the response to answer() and shut the client down afterwards. They return null when there
 * is no usable answer, and the callers then map a status to a message with showErrorMsg. The
 * remaining helpers are unrelated one-off tools: MD5, the network check, saving a JPEG and reading
 * the package info.
 */
package com.jalrito.push.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.jalrito.push.PushApplication;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * 工具类：服务器接口地址、HTTP请求、错误提示等
 * <p>
 * The server base address is the manifest meta-data "PUSH_SERVER" (e.g. "http://127.0.0.1:8765/"),
 * read on every call. {@code xxxUrl(token)} is base + "xxx?token=" + token, {@code xxxUrl()} is
 * base + "xxx". Every call is a POST; the answer is a JSON object with "status" (200 = success).
 */
public class PushTools {

	/**
	 * Used both for encoding request bodies and for decoding response bodies, so the two sides
	 * match.
	 */
	private static final String UTF8 = "UTF-8";
	/** ms to wait for the connection and then for the answer. */
	private static final int CONNECT_TIMEOUT = 10000;
	/**
	 * 20 s without data on an open connection ends the call as an IOException, so HttpPost returns
	 * null.
	 */
	private static final int READ_TIMEOUT = 20000;

	/**
	 * 服务器地址 (meta-data PUSH_SERVER, ends with "/")
	 */
	public static String serverUrl() {
		// Needs the application context to be set before the first URL is built; the manifest is
		// read again on each call, with no caching.
		Context context = PushApplication.applicationContext;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// The value is returned as written in the manifest; the builders below append names
			// directly, so it has to end with "/".
			return info.metaData.getString("PUSH_SERVER");
		} catch (NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String url(String name) {
		return serverUrl() + name;
	}

	/**
	 * The token is appended as is, so "getReg" with token "t1" gives base + "getReg?token=t1".
	 */
	private static String url(String name, String token) {
		return serverUrl() + name + "?token=" + token;
	}

	// ---------------------------------------------------------------- 登录、注册、密码

	public static String weixinLoginUrl() {
		// No token, because this call is what the login itself goes through.
		return url("weixinLogin");
	}

	public static String getRegUrl(String token) {
		return url("getReg", token);
	}

	public static String passwordSetUrl(String token) {
		return url("passwordSet", token);
	}

	public static String getSetPasswordUrl(String token) {
		return url("getSetPassword", token);
	}

	public static String getResetPasswordUrl(String token) {
		return url("getResetPassword", token);
	}

	// ---------------------------------------------------------------- 用户信息

	public static String getUserInfoUrl(String token) {
		return url("getUserInfo", token);
	}

	public static String updateUserInfoUrl(String token) {
		return url("updateUserInfo", token);
	}

	public static String getSimpleUserInfoUrl(String token) {
		return url("getSimpleUserInfo", token);
	}

	public static String getFriendInfoUrl(String token) {
		return url("getFriendInfo", token);
	}

	public static String userStatisticUrl(String token) {
		return url("userStatistic", token);
	}

	public static String todayFriendStatisticUrl(String token) {
		return url("todayFriendStatistic", token);
	}

	public static String getUserPointUrl(String token) {
		return url("getUserPoint", token);
	}

	/**
	 * 邀请链接 (放在分享给微信好友的文字里)
	 */
	public static String inviteUrl(String userCode) {
		// The query is put into the name itself, so the result is base + "invite?userCode=" +
		// userCode, with no token.
		return url("invite?userCode=" + userCode);
	}

	// ---------------------------------------------------------------- 好友

	public static String searchUserInfoUrl(String token) {
		return url("searchUserInfo", token);
	}

	public static String findFriendUrl(String token) {
		return url("findFriend", token);
	}

	public static String addFriendUrl(String token) {
		return url("addFriend", token);
	}

	public static String delFriendUrl(String token) {
		return url("delFriend", token);
	}

	public static String friendRequestUrl(String token) {
		return url("friendRequest", token);
	}

	public static String friendRequestDealUrl(String token) {
		return url("friendRequestDeal", token);
	}

	public static String updateFriendRemarkUrl(String token) {
		return url("updateFriendRemark", token);
	}

	public static String getFriendIncrementUrl(String token) {
		return url("getFriendIncrement", token);
	}

	public static String getInviteFriendUrl(String token) {
		return url("getInviteFriend", token);
	}

	public static String friendPushCountDetailUrl(String token) {
		return url("friendPushCountDetail", token);
	}

	public static String yoAddFriendUrl(String token) {
		return url("yoAddFriend", token);
	}

	// ---------------------------------------------------------------- 互推信息

	public static String addPushDataUrl(String token) {
		return url("addPushData", token);
	}

	public static String deletePushDataUrl(String token) {
		return url("deletePushData", token);
	}

	public static String myPushDataListUrl() {
		// Built without a token query, as base + "myPushDataList"; the same holds for every
		// builder here that takes no token.
		return url("myPushDataList");
	}

	public static String publishUrl(String token) {
		return url("publish", token);
	}

	public static String revokePublishUrl(String token) {
		return url("revokePublish", token);
	}

	public static String mypushedDataUrl() {
		return url("mypushedData");
	}

	public static String getFriendPublishListUrl(String token) {
		return url("getFriendPublishList", token);
	}

	public static String handlePushDataDayUrl(String token) {
		return url("handlePushDataDay", token);
	}

	public static String myPushRequestUrl(String token) {
		return url("myPushRequest", token);
	}

	public static String getPushedFriendUrl(String token) {
		return url("getPushedFriend", token);
	}

	public static String getBePushedUrl(String token) {
		return url("getBePushed", token);
	}

	/**
	 * 上传互推信息图片 (uploadFile)
	 */
	public static String uploadpushDataImgUrl() {
		return url("uploadpushDataImg");
	}

	/**
	 * 互推信息图片地址
	 */
	public static String loadpushDataImgUrl(String imgId) {
		// Path form, not query form: imgId "42" gives base + "img/42".
		return url("img/" + imgId);
	}

	// ---------------------------------------------------------------- 吆喝

	public static String getCryOutListUrl(String token) {
		return url("getCryOutList", token);
	}

	public static String getYoFreeTimesUrl(String token) {
		return url("getYoFreeTimes", token);
	}

	public static String getYoPublishUrl(String token) {
		return url("getYoPublish", token);
	}

	public static String getYosByUserUrl() {
		return url("getYosByUser");
	}

	public static String getAdvertImgUrl(String token) {
		return url("getAdvertImg", token);
	}

	// ---------------------------------------------------------------- 积分

	public static String getSendPointUrl(String token) {
		return url("getSendPoint", token);
	}

	public static String getSendPointHistoryUrl(String token) {
		return url("getSendPointHistory", token);
	}

	public static String getMySendPointUrl(String token) {
		return url("getMySendPoint", token);
	}

	public static String getMyRecvPointUrl(String token) {
		return url("getMyRecvPoint", token);
	}

	public static String getBadEvaluatePointListUrl(String token) {
		return url("getBadEvaluatePointList", token);
	}

	public static String getBadToGoodEvaluatePointListUrl(String token) {
		return url("getBadToGoodEvaluatePointList", token);
	}

	public static String getTaskPublishPointChangesUrl() {
		return url("getTaskPublishPointChanges");
	}

	public static String getTaskPushPointChangesUrl() {
		return url("getTaskPushPointChanges");
	}

	public static String getTaskRevokePointChangesUrl() {
		return url("getTaskRevokePointChanges");
	}

	// ---------------------------------------------------------------- 帮推任务

	public static String getPublishHelpPushUrl(String token) {
		return url("getPublishHelpPush", token);
	}

	public static String getRevokeHelpPushUrl(String token) {
		return url("getRevokeHelpPush", token);
	}

	public static String getHelpPushingUrl() {
		return url("getHelpPushing");
	}

	public static String getHelpPushedUrl() {
		return url("getHelpPushed");
	}

	public static String getHelpPushDetailListUrl() {
		return url("getHelpPushDetailList");
	}

	public static String getMyHelpPushListUrl() {
		return url("getMyHelpPushList");
	}

	public static String getHelpPushFriendEvaluateListUrl(String token) {
		return url("getHelpPushFriendEvaluateList", token);
	}

	// ---------------------------------------------------------------- 评价

	public static String getAddEvaluateUrl(String token) {
		return url("getAddEvaluate", token);
	}

	public static String getEvaluateUrl() {
		return url("getEvaluate");
	}

	public static String getGoodEvaluateUrl() {
		return url("getGoodEvaluate");
	}

	public static String getBadEvaluateUrl() {
		return url("getBadEvaluate");
	}

	public static String getEvaluateInfoUrl(String token) {
		return url("getEvaluateInfo", token);
	}

	public static String getChangeBadEvaluateUrl(String token) {
		return url("getChangeBadEvaluate", token);
	}

	public static String getChangeGoodEvaluateUrl(String token) {
		return url("getChangeGoodEvaluate", token);
	}

	public static String getUserEvaluateTotalUrl(String token) {
		return url("getUserEvaluateTotal", token);
	}

	public static String getUserBadEvaluateListUrl(String token) {
		return url("getUserBadEvaluateList", token);
	}

	/**
	 * 上传评价图片 (uploadFile)
	 */
	public static String getUpdateEvaluateImgUrl() {
		return url("getUpdateEvaluateImg");
	}

	// ---------------------------------------------------------------- 反馈、举报

	public static String feedbackUrl(String token) {
		return url("feedback", token);
	}

	public static String getFeedbackHistoryUrl(String token) {
		return url("getFeedbackHistory", token);
	}

	public static String reportUrl(String token) {
		return url("report", token);
	}

	public static String reportUserUrl(String token) {
		return url("reportUser", token);
	}

	// ---------------------------------------------------------------- HTTP

	private static HttpClient newHttpClient() {
		// A new client is made for each request and shut down in that request's finally block, so
		// no connection state carries over between calls.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// The connect timeout bounds the time to connect, and the socket timeout bounds each wait
		// for data once the connection is open.
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		return client;
	}

	/**
	 * POST请求，JSON格式 (同步，在工作线程里调用)
	 * 
	 * @return 服务器返回的JSON；没有回应 (连接失败、超时、HTTP状态不是200) 时为null
	 * @throws JSONException
	 *             返回的内容不是JSON
	 */
	public static JSONObject HttpPost(String url, JSONObject param) throws JSONException {
		HttpClient client = newHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			// The JSON is serialized with param.toString() and encoded as UTF-8; a null param
			// throws NullPointerException, because the catch below only handles IOException.
			StringEntity entity = new StringEntity(param.toString(), UTF8);
			entity.setContentType("application/json;charset=UTF-8");
			post.setEntity(entity);
			// A non-200 status gives null through answer(), and a body that is not JSON throws
			// JSONException to the caller.
			return answer(client.execute(post));
		} catch (IOException e) {
			// Connection failures and timeouts end here, so the caller sees null instead of an
			// exception.
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including a return value or a JSONException, and releases the
			// client's connections.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * 上传文件 (multipart POST，同步，在工作线程里调用)
	 * 
	 * @param url
	 *            上传地址
	 * @param fileKey
	 *            文件的表单字段名
	 * @param params
	 *            其他表单字段
	 * @param filePath
	 *            本地文件
	 * @return 服务器返回的JSON；没有回应时为null
	 */
	public static JSONObject uploadFile(String url, String fileKey, Map<String, String> params,
			String filePath) throws UnsupportedEncodingException, JSONException {
		Charset utf8 = Charset.forName(UTF8);
		// BROWSER_COMPATIBLE mode with a UTF-8 charset keeps non-ASCII field values and file names
		// readable by the server.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, utf8);
		// The file is added under fileKey before the other fields; a null params map just sends
		// the file alone.
		entity.addPart(fileKey, new FileBody(new File(filePath)));
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				entity.addPart(param.getKey(), new StringBody(param.getValue(), utf8));
			}
		}
		HttpClient client = newHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			// Answers are handled the same way as in HttpPost: null for a non-200 status or an
			// IOException, and an exception for a body that is not JSON.
			return answer(client.execute(post));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private static JSONObject answer(HttpResponse response) throws IOException, JSONException {
		// Only exactly 200 counts as an answer; for example 201 or 302 also gives null.
		if (response.getStatusLine().getStatusCode() != 200) {
			System.out.println("-----http status=" + response.getStatusLine());
			// The body is read to the end even though it is not used, so the connection is
			// released properly before shutdown.
			EntityUtils.consume(response.getEntity());
			return null;
		}
		String body = EntityUtils.toString(response.getEntity(), UTF8);
		// A body that is not a JSON object throws JSONException here.
		return new JSONObject(body);
	}

	/**
	 * 根据服务器返回的status提示错误信息
	 */
	public static void showErrorMsg(Context context, int status) {
		// The caller passes the server's "status", or -1 when HttpPost or uploadFile returned
		// null; any code not listed falls to default and is shown with its number.
		String msg;
		switch (status) {
		case -1:
			// 没有回应或者返回的内容不对
			msg = "网络连接失败，请检查网络";
			break;
		case 0:
			msg = "服务器没有返回结果，请稍后再试";
			break;
		case -2004:
			msg = "您的积分不足";
			break;
		case -2011:
			msg = "评价已过期或修改过，不可再修改";
			break;
		default:
			msg = "操作失败，错误码：" + status;
			break;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	// ---------------------------------------------------------------- 其他

	/**
	 * MD5 (32位小写)
	 */
	public static String md5(String text) {
		try {
			// The text is hashed as UTF-8 bytes, so the same text gives the same hash as on a
			// server that uses UTF-8.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// "b & 0xff" turns a negative byte, for example -1, into 255, which prints as
				// "ff". "%02x" pads, so 10 prints as "0a", and 16 bytes always give 32 lowercase
				// hex digits; for example "abc" gives 900150983cd24fb0d6963f7d28e17f72.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both failures are turned into unchecked exceptions, so callers need no try block.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when the service is missing, when there is no active network or when the
		// active one is not connected.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 把图片存成JPEG文件
	 * 
	 * @return 是否成功
	 */
	public static boolean saveBitmap2file(Bitmap bmp, String filename) {
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(filename);
			// The result of compress is returned as the success flag; quality 100 is the highest
			// JPEG quality.
			return bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The stream is closed on every path, and a failure while closing is ignored.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 当前应用的版本信息
	 */
	public static PackageInfo getVersionName(Context context) {
		// Flags 0 asks for the basic package info, which holds versionName and versionCode;
		// callers get null if the lookup fails.
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
