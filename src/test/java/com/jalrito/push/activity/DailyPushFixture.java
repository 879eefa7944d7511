package com.jalrito.push.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrito.push.StandInServer;
import com.jalrito.push.server.Store;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test support for the daily-push tests: waiting for worker threads, and friends with push entries on the
 * stand-in server, made through its calls as the other user's app would.
 */
final class DailyPushFixture {

	/** Runs the main looper until the condition holds (worker threads answer through it), at most 10 s. */
	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for: " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Makes a and b friends: a asks, b accepts. */
	static void befriend(StandInServer.Session a, StandInServer.Session b) throws JSONException {
		ok(StandInServer.post("addFriend?token=" + a.token,
				new JSONObject().put("userId", a.userId).put("friendId", b.userId)));
		ok(StandInServer.post("friendRequestDeal?token=" + b.token,
				new JSONObject().put("userId", b.userId).put("friendId", a.userId).put("accepted", "1")));
	}

	/** A new push entry of the user (with an image when png is not null), published to mutual pushing. */
	static long publish(StandInServer.Session s, String content, String categoryCode, byte[] png)
			throws JSONException {
		long id = ok(StandInServer.post("addPushData?token=" + s.token, new JSONObject().put("userId", s.userId)
				.put("pushDataId", -1).put("content", content).put("categoryCode", categoryCode)))
				.getLong("pushDataId");
		if (png != null) {
			Store store = StandInServer.store();
			synchronized (store) {
				store.item(id).imgId = Long.parseLong(store.putImage(png));
			}
		}
		ok(StandInServer.post("publish?token=" + s.token,
				new JSONObject().put("userId", s.userId).put("pushDataId", id)));
		return id;
	}

	static Store.Item item(long id) {
		Store store = StandInServer.store();
		synchronized (store) {
			return store.items.get(id);
		}
	}

	static long points(StandInServer.Session s) {
		Store store = StandInServer.store();
		synchronized (store) {
			return s.user().points;
		}
	}

	/** A small real PNG. */
	static byte[] png() {
		try {
			BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			img.setRGB(5, 5, 0xff0000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok(JSONObject answer) throws JSONException {
		if (answer.getInt("status") != 200) {
			fail("stand-in server refused: " + answer);
		}
		return answer;
	}

	private DailyPushFixture() {
	}
}
