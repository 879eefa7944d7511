package com.jalrito.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.jalrito.push.server.PushServer;
import com.jalrito.push.server.Store;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test support: the stand-in backend (stubs/server, the app's backend is not in this repository), started once
 * on a free loopback port, and the app pointed at it.
 *
 * <pre>
 * &#64;Rule public StandInServer server = new StandInServer();   // points PUSH_SERVER at the server before each test
 * ...
 * StandInServer.Session me = StandInServer.signIn("alice");  // signs in on the server, writes the "push" prefs
 * post("addFriend", bob, json("friendId", me.userId));       // a call as another user's app makes it
 * synchronized (StandInServer.store()) { ... }               // seed or check data
 * </pre>
 *
 * The server lives in a static field, so there is one per class loader: Robolectric runs all tests of one
 * configuration (sdk=35) in one sandbox, hence one per JVM. Data stays between tests; call
 * {@code store().clear()} in a test that needs an empty server, or use names no other test uses.
 */
public class StandInServer extends ExternalResource {

	private static PushServer server;
	private static final AtomicLong nonce = new AtomicLong();

	/** The running server (started on first use, stopped when the JVM exits). */
	public static synchronized PushServer server() {
		if (server == null) {
			PushServer s = new PushServer();
			try {
				s.start(0);
			} catch (IOException e) {
				throw new IllegalStateException("stand-in server did not start", e);
			}
			Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
			server = s;
		}
		return server;
	}

	public static Store store() {
		return server().store();
	}

	/** "http://127.0.0.1:port/", the value the app's PUSH_SERVER meta-data gets. */
	public static String baseUrl() {
		return server().baseUrl();
	}

	@Override
	protected void before() {
		pointApp();
		// FileProvider keeps each authority's folders in a static map, but every test has its own
		// storage folders: forget the last test's.
		try {
			Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Points the app's manifest meta-data PUSH_SERVER at the stand-in server (under Robolectric). */
	public static void pointApp() {
		Application app = RuntimeEnvironment.getApplication();
		String url = baseUrl();
		ApplicationInfo info = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		putMetaData(info, url);
		putMetaData(app.getApplicationInfo(), url);
	}

	private static void putMetaData(ApplicationInfo info, String url) {
		if (info.metaData == null) {
			info.metaData = new Bundle();
		}
		info.metaData.putString("PUSH_SERVER", url);
	}

	/** A signed-in user: the answer of POST weixinLogin. */
	public static class Session {
		public final String userId;
		public final String token;
		public final String userCode;
		public final String userName;
		public final String userImg;
		public final boolean isNew;

		Session(JSONObject answer) throws JSONException {
			userId = answer.getString("userId");
			token = answer.getString("token");
			userCode = answer.getString("userCode");
			userName = answer.getString("userName");
			userImg = answer.getString("userImg");
			isNew = answer.optBoolean("isNew");
		}

		public long id() {
			return Long.parseLong(userId);
		}

		/** The server's record of this user. */
		public Store.User user() {
			return store().user(id());
		}
	}

	/**
	 * Signs in the WeChat account on the server (creating the user the first time), as the login screen does,
	 * and writes userId, token, userCode, userName and userImg into the app's "push" preferences, so screens
	 * started afterwards run as that user.
	 */
	public static Session signIn(String wxAccount) {
		Session s = signInOnServer(wxAccount);
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("push", 0).edit();
		e.putString("userId", s.userId)
				.putString("token", s.token)
				.putString("userCode", s.userCode)
				.putString("userName", s.userName)
				.putString("userImg", s.userImg)
				.commit();
		return s;
	}

	/** Signs in the WeChat account on the server only (another user the test needs a token for). */
	public static Session signInOnServer(String wxAccount) {
		try {
			JSONObject answer = post("weixinLogin",
					new JSONObject().put("code", wxAccount + ":" + nonce.incrementAndGet()));
			if (answer.getInt("status") != 200) {
				throw new IllegalStateException("weixinLogin failed: " + answer);
			}
			return new Session(answer);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** POSTs call as who (userId in the body, token in the query), as that user's app would; fails unless answered 200. */
	public static JSONObject post(String call, Session who, JSONObject body) {
		try {
			JSONObject answer = post(call + "?token=" + who.token, body.put("userId", who.userId));
			if (answer.getInt("status") != 200) {
				throw new AssertionError(call + ": " + answer);
			}
			return answer;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A JSON object of the key, value pairs. */
	public static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	/** from asks to, to accepts (on the server). */
	public static void befriend(Session from, Session to) {
		post("addFriend", from, json("friendId", to.userId));
		post("friendRequestDeal", to, json("friendId", from.userId, "accepted", "1"));
	}

	/** A new push entry of who (not published); its id. */
	public static long newEntry(Session who, String content, String categoryCode) {
		return post("addPushData", who, json("pushDataId", -1, "content", content, "categoryCode", categoryCode))
				.optLong("pushDataId");
	}

	/** who's point balance on the server. */
	public static long points(Session who) {
		synchronized (store()) {
			return who.user().points;
		}
	}

	/** POSTs a JSON body to base + path (path may carry "?token=...") and returns the JSON answer. */
	public static JSONObject post(String path, JSONObject body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} finally {
				c.disconnect();
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("POST " + path + " failed", e);
		}
	}
}
