/*
 * Exercises PushTools without any screens. showErrorMsg is checked through ShadowToast; the URL
 * builders through the PUSH_SERVER meta-data; HttpPost and uploadFile against the StandInServer
 * rule. A one-off JDK HttpServer gives non-JSON and non-200 answers, and a closed loopback port
 * gives no answer at all. The md5 test checks one fixed digest.
 */
package com.jalrito.push.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.jalrito.push.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * PushTools: the error toasts per status, the server address from the manifest meta-data, and the HTTP calls
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushToolsTest {

	@Rule
	public StandInServer server = new StandInServer();

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Resets ShadowToast first so an earlier toast cannot be read, and idles the main looper in
	 * case the toast is posted through it. The result is null if no toast was shown.
	 */
	private String toastFor(int status) {
		ShadowToast.reset();
		PushTools.showErrorMsg(app, status);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** An address on this machine where nothing listens. */
	private static String closedPort() throws Exception {
		// Port 0 lets the system pick a free port on loopback; try-with-resources closes the
		// socket before returning, so connecting to the address is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
	}

	// ---------------------------------------------------------------- showErrorMsg

	@Test
	public void errorToastsNameTheKnownStatusesAndShowOthersCode() {
		// -1, 0, -2004 and -2011 each have their own text; -1001 gets the generic message with the
		// code appended.
		assertEquals("网络连接失败，请检查网络", toastFor(-1));
		assertEquals("服务器没有返回结果，请稍后再试", toastFor(0));
		assertEquals("您的积分不足", toastFor(-2004));
		assertEquals("评价已过期或修改过，不可再修改", toastFor(-2011));
		assertEquals("操作失败，错误码：-1001", toastFor(-1001));
	}

	// ---------------------------------------------------------------- server address

	@Test
	public void urlsAreBuiltFromTheManifestAddressReadOnEveryCall() throws Exception {
		String base = StandInServer.baseUrl();
		// Each URL is the manifest's base address plus the call's path and query.
		assertEquals(base + "getUserInfo?token=abc", PushTools.getUserInfoUrl("abc"));
		assertEquals(base + "myPushDataList", PushTools.myPushDataListUrl());
		assertEquals(base + "img/42", PushTools.loadpushDataImgUrl("42"));
		assertTrue(PushTools.inviteUrl("U123").startsWith(base));
		assertTrue(PushTools.inviteUrl("U123").contains("U123"));

		setServer("http://10.0.0.9:1234/");
		// Once the meta-data changes, the very next URL uses the new address, so the address is
		// read again on each call and not cached.
		assertEquals("http://10.0.0.9:1234/getUserInfo?token=t", PushTools.getUserInfoUrl("t"));
	}

	private void setServer(String url) throws Exception {
		// Writes the address both into the package manager's copy of the package info and into the
		// application's ApplicationInfo, so either lookup sees the new value.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("PUSH_SERVER", url);
		app.getApplicationInfo().metaData.putString("PUSH_SERVER", url);
	}

	// ---------------------------------------------------------------- HttpPost

	@Test
	public void httpPostSendsUtf8JsonAndReturnsTheServersAnswer() throws JSONException {
		StandInServer.Session me = StandInServer.signInOnServer("pushtools-utf8");
		// The name's Chinese characters check that the UTF-8 JSON body survives the trip;
		// me.user() reads the server's stored record to confirm it.
		JSONObject answer = PushTools.HttpPost(PushTools.updateUserInfoUrl(me.token),
				new JSONObject().put("userId", me.userId).put("name", "张三"));
		assertNotNull(answer);
		assertEquals(200, answer.getInt("status"));
		assertEquals("张三", me.user().name);

		// a refused call still answers JSON, with the server's status
		JSONObject refused = PushTools.HttpPost(PushTools.getUserInfoUrl("no-such-token"),
				new JSONObject().put("userId", "1"));
		// An unknown token still gets a JSON body back, holding a non-200 status instead of null.
		assertNotNull(refused);
		assertTrue(refused.getInt("status") != 200);
	}

	@Test
	public void httpPostGivesNullWhenNothingAnswers() throws Exception {
		// A refused connection gives null, not an exception.
		assertNull(PushTools.HttpPost(closedPort() + "weixinLogin", new JSONObject()));
	}

	@Test
	public void httpPostThrowsJSONExceptionWhenTheAnswerIsNotJson() throws Exception {
		HttpServer http = plainServer(200, "<html>not json</html>");
		try {
			// A 200 answer with an HTML body makes HttpPost throw JSONException; fail runs only if
			// it returns.
			PushTools.HttpPost("http://127.0.0.1:" + http.getAddress().getPort() + "/page", new JSONObject());
			fail("JSONException expected");
		} catch (JSONException expected) {
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void httpPostGivesNullWhenTheHttpStatusIsNotOk() throws Exception {
		HttpServer http = plainServer(500, "oops");
		try {
			// A 500 answer gives null even though it has a body.
			assertNull(PushTools.HttpPost("http://127.0.0.1:" + http.getAddress().getPort() + "/x", new JSONObject()));
		} finally {
			http.stop(0);
		}
	}

	private static HttpServer plainServer(final int code, final String text) throws Exception {
		// The server binds a free loopback port and answers every path with the same code and
		// text; the caller must stop it.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			// Reads the whole posted body before replying.
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().set("Content-Type", "text/html");
			// The length given is b.length, the UTF-8 byte count, not the number of characters.
			ex.sendResponseHeaders(code, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		http.start();
		return http;
	}

	// ---------------------------------------------------------------- uploadFile

	@Test
	public void uploadFileSendsTheFileAndFields() throws Exception {
		// The (byte) 0xff byte checks that a value above 127 comes through the multipart upload
		// unchanged.
		byte[] bytes = new byte[] { 1, 2, 3, 4, 5, (byte) 0xff };
		File file = File.createTempFile("upload", ".bin");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		StandInServer.Session me = StandInServer.signIn("upload-user");
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("userId", me.userId);
		// newEntry makes an entry for this user, and its id becomes the pushDataId field the image
		// is attached to.
		fields.put("pushDataId", String.valueOf(StandInServer.newEntry(me, "带图的互推", "food")));
		JSONObject answer = PushTools.uploadFile(PushTools.uploadpushDataImgUrl(), "pushImg", fields, file.getPath());
		assertNotNull(answer);
		assertEquals(200, answer.getInt("status"));

		// Fetches the stored image by the id in the answer and compares it byte for byte with the
		// file that was sent.
		HttpURLConnection c = (HttpURLConnection) new URL(PushTools.loadpushDataImgUrl(answer.getString("pushDataImgId")))
				.openConnection();
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
	}

	@Test
	public void uploadFileGivesNullWithoutAServer() throws Exception {
		File file = File.createTempFile("upload", ".bin");
		// An empty temp file and no fields, sent to the closed port, give null.
		assertNull(PushTools.uploadFile(closedPort() + "uploadpushDataImg", "pushImg", new HashMap<String, String>(),
				file.getPath()));
	}

	// ---------------------------------------------------------------- others

	@Test
	public void md5IsLowerCaseHex() {
		// The digest is expected in lowercase hex, 32 characters for its 16 bytes.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", PushTools.md5("123456"));
	}
}
