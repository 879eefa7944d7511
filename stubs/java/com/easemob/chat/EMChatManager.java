// Stand-in for the EaseMob IM SDK 2.x class com.easemob.chat.EMChatManager. No chat cloud: the
// conversations of each user who logs in are kept in memory in this process, sendMessage stores
// the message and reports success, nothing is delivered to other devices. downloadFile fetches the
// file over HTTP.
package com.easemob.chat;

import com.easemob.EMCallBack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 聊天管理：登录、会话、发送消息、下载文件
 */
public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();

	/** 每个用户的会话，key为对方用户名 */
	private final Map<String, Map<String, EMConversation>> store = new HashMap<String, Map<String, EMConversation>>();
	private String currentUser = "";

	private EMChatManager() {
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	synchronized String getCurrentUser() {
		return currentUser;
	}

	private Map<String, EMConversation> conversations() {
		Map<String, EMConversation> map = store.get(currentUser);
		if (map == null) {
			map = new LinkedHashMap<String, EMConversation>();
			store.put(currentUser, map);
		}
		return map;
	}

	/**
	 * The password is ignored and success is reported at once, unlike the EaseMob SDK, which
	 * checks the account with its server before calling back.
	 */
	public void login(String userName, String password, EMCallBack callback) {
		synchronized (this) {
			currentUser = userName;
		}
		callback.onSuccess();
	}

	public void logout(EMCallBack callback) {
		synchronized (this) {
			currentUser = "";
		}
		if (callback != null) {
			callback.onSuccess();
		}
	}

	/**
	 * 载入当前用户的会话
	 */
	public synchronized void loadAllConversations() {
		conversations();
	}

	public synchronized EMConversation getConversation(String userName) {
		Map<String, EMConversation> map = conversations();
		EMConversation conversation = map.get(userName);
		if (conversation == null) {
			conversation = new EMConversation(userName);
			map.put(userName, conversation);
		}
		return conversation;
	}

	public EMConversation getConversationByType(String userName, EMConversation.EMConversationType type) {
		return getConversation(userName);
	}

	public synchronized boolean deleteConversation(String userName) {
		return conversations().remove(userName) != null;
	}

	/**
	 * 清空会话里的消息，会话本身保留
	 */
	public synchronized boolean clearConversation(String userName) {
		EMConversation conversation = conversations().get(userName);
		if (conversation == null) {
			return false;
		}
		conversation.clear();
		return true;
	}

	/**
	 * 把消息存进与接收方的会话并报告成功
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		// Only stores the message in the sender's own conversation with the recipient and reports
		// success; unlike the EaseMob SDK, nothing is sent to a server or to the recipient.
		getConversation(message.getTo()).addMessage(message);
		callback.onSuccess();
	}

	/**
	 * 在工作线程里下载文件到本地路径，回调也在工作线程
	 */
	public void downloadFile(final String remoteUrl, final String localFilePath,
			final Map<String, String> headers, final EMCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(remoteUrl, localFilePath, headers, callback);
			}
		}, "EMChatManager-download").start();
	}

	private void download(String remoteUrl, String localFilePath, Map<String, String> headers,
			EMCallBack callback) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(remoteUrl);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					get.setHeader(header.getKey(), header.getValue());
				}
			}
			HttpResponse response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (status != 200 || entity == null) {
				callback.onError(status, response.getStatusLine().getReasonPhrase());
				return;
			}
			File file = new File(localFilePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			long total = entity.getContentLength();
			long done = 0;
			InputStream in = entity.getContent();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (total > 0) {
						callback.onProgress((int) (done * 100 / total), null);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			callback.onSuccess();
		} catch (IOException e) {
			callback.onError(-1, e.getMessage());
		} catch (RuntimeException e) {
			callback.onError(-1, e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
