package com.jalrito.push.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrito.push.StandInServer;
import com.jalrito.push.db.PushDBManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** What the friend screens' tests share: waiting for the worker threads, list rows, making two users friends. */
final class FriendTestSupport {

	/**
	 * Signs in as that user on the server and in the prefs. The local contact database is opened per user and
	 * kept in a static: it is closed first, as logging out does, so that the screens open this user's file.
	 */
	static StandInServer.Session signIn(String wxAccount) {
		PushDBManager.getInstance().closeDB();
		return StandInServer.signIn(wxAccount);
	}

	/** Idles the main looper until cond holds (10 s at most). */
	static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static String toast() {
		CharSequence t = ShadowToast.getTextOfLatestToast();
		return t == null ? null : t.toString();
	}

	static void waitForToast(String text) {
		waitUntil(() -> text.equals(toast()));
	}

	/** The list's own adapter, without the header and footer rows. */
	static BaseAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static View row(ListView list, int i) {
		return rows(list).getView(i, null, list);
	}

	static JSONObject post(String call, StandInServer.Session who, JSONObject body) {
		try {
			body.put("userId", who.userId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return StandInServer.post(call + "?token=" + who.token, body);
	}

	static JSONObject json(Object... kv) {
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
	static void befriend(StandInServer.Session from, StandInServer.Session to) throws JSONException {
		assertEquals(200, post("addFriend", from, json("friendId", to.userId)).getInt("status"));
		assertEquals(200, post("friendRequestDeal", to, json("friendId", from.userId, "accepted", "1")).getInt("status"));
	}

	private FriendTestSupport() {
	}
}
