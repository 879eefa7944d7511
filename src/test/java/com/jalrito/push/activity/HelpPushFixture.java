package com.jalrito.push.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrito.push.StandInServer;
import com.jalrito.push.StandInServer.Session;
import com.jalrito.push.server.Store;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** What the help-push and rating tests share: users with push entries and tasks on the stand-in server, waiting, list rows. */
final class HelpPushFixture {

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

	/** The list's own adapter, without XListView's header and footer. */
	static BaseAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	static int count(View parent, int listId) {
		ListView list = (ListView) parent.findViewById(listId);
		return list == null || list.getAdapter() == null ? -1 : rows(list).getCount();
	}

	/** Row i as the list shows it. */
	static View row(ListView list, int i) {
		return rows(list).getView(i, null, list);
	}

	/** Taps row i (XListView's header is position 0). */
	static void tapRow(ListView list, int i) {
		list.performItemClick(row(list, i), i + 1, i);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static JSONObject json(Object... kv) {
		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1]);
			}
			return o;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** POSTs call as who (userId in the body, token in the query), as another device of that user would. */
	static JSONObject post(String call, Session who, JSONObject body) {
		try {
			body.put("userId", who.userId);
			JSONObject answer = StandInServer.post(call + "?token=" + who.token, body);
			assertTrue(call + ": " + answer, answer.getInt("status") == 200);
			return answer;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static void befriend(Session a, Session b) {
		Store store = StandInServer.store();
		synchronized (store) {
			store.befriend(a.id(), b.id());
		}
	}

	/** A new push entry of who. */
	static long newEntry(Session who, String content) {
		try {
			return post("addPushData", who, json("pushDataId", -1, "content", content)).getLong("pushDataId");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Publishes a help-push task for the entry (as PublishHelpPushActivity does) and returns its id. */
	static long publish(Session who, long entry, long point, long total) {
		post("getPublishHelpPush", who, json("pushDataId", entry, "pointChange", point, "pushTotal", total));
		Store store = StandInServer.store();
		synchronized (store) {
			long id = 0;
			for (Store.Task t : store.tasks.values()) {
				if (t.userId == who.id()) {
					id = t.id;
				}
			}
			return id;
		}
	}

	/** The helper pushes the task from his feed (PushTaskActivity: handleCode 3). */
	static void pushTask(Session helper, long taskId) {
		post("handlePushDataDay", helper, json("pushDataId", taskId, "handleCode", 3));
	}

	/** The helper's push of the task (its id is the rating's evaluateId / pushTaskDetailId). */
	static Store.TaskPush pushOf(Session helper, long taskId) {
		Store store = StandInServer.store();
		synchronized (store) {
			for (Store.TaskPush p : store.taskPushes.values()) {
				if (p.taskId == taskId && p.pushUserId == helper.id()) {
					return p;
				}
			}
		}
		return null;
	}

	static Store.Task task(long taskId) {
		Store store = StandInServer.store();
		synchronized (store) {
			return store.tasks.get(taskId);
		}
	}

	static long points(Session who) {
		Store store = StandInServer.store();
		synchronized (store) {
			return who.user().points;
		}
	}

	/** The next activity from started (its intent). */
	static Intent started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	/** Builds and shows the activity the intent names, checking it is cls. */
	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		assertTrue(String.valueOf(intent.getComponent()), cls.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private HelpPushFixture() {
	}
}
