package com.jalrito.push.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrito.push.StandInServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Helpers of the cry-out tests (MutualFansTest, CryOutDetailActivityTest, AddressPickerTest): waiting for the
 * worker threads, and what other screens (profile, push entries) would have put on the stand-in server.
 */
final class CryOutSupport {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static void profile(StandInServer.Session s, String name, int gender, String provinceCode, String cityCode,
			String age) throws Exception {
		JSONObject a = StandInServer.post("updateUserInfo?token=" + s.token, new JSONObject().put("userId", s.userId)
				.put("name", name).put("gender", gender).put("province", provinceCode).put("city", cityCode)
				.put("age", age));
		assertEquals(a.toString(), 200, a.getInt("status"));
	}

	static long newItem(StandInServer.Session s, String content, String categoryCode) throws Exception {
		JSONObject a = StandInServer.post("addPushData?token=" + s.token, new JSONObject().put("userId", s.userId)
				.put("pushDataId", -1).put("content", content).put("categoryCode", categoryCode));
		assertEquals(a.toString(), 200, a.getInt("status"));
		return a.getLong("pushDataId");
	}

	static long cryOut(StandInServer.Session s, String content, String categoryCode) throws Exception {
		long id = newItem(s, content, categoryCode);
		JSONObject a = StandInServer.post("getYoPublish?token=" + s.token,
				new JSONObject().put("userId", s.userId).put("pushDataId", id));
		assertEquals(a.toString(), 200, a.getInt("status"));
		return id;
	}

	static long freeTimes(StandInServer.Session s) throws Exception {
		return StandInServer.post("getYoFreeTimes?token=" + s.token, new JSONObject().put("userId", s.userId))
				.getLong("freeTimes");
	}

	static long points(StandInServer.Session s) {
		synchronized (StandInServer.store()) {
			return s.user().points;
		}
	}
	private CryOutSupport() {
	}
}
