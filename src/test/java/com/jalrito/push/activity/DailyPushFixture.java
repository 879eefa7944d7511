package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.newEntry;
import static com.jalrito.push.StandInServer.post;

import com.jalrito.push.StandInServer;
import com.jalrito.push.server.Store;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Test support for the daily-push tests: push entries on the stand-in server, made as the other user's app would. */
final class DailyPushFixture {

	/** A new push entry of the user (with an image when png is not null), published to mutual pushing. */
	static long publish(StandInServer.Session s, String content, String categoryCode, byte[] png) {
		long id = newEntry(s, content, categoryCode);
		if (png != null) {
			Store store = StandInServer.store();
			synchronized (store) {
				store.item(id).imgId = Long.parseLong(store.putImage(png));
			}
		}
		post("publish", s, json("pushDataId", id));
		return id;
	}

	static Store.Item item(long id) {
		Store store = StandInServer.store();
		synchronized (store) {
			return store.items.get(id);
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

	private DailyPushFixture() {
	}
}
