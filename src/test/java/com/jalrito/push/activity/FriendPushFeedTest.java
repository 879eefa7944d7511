package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.befriend;
import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.points;
import static com.jalrito.push.StandInServer.post;
import static com.jalrito.push.activity.DailyPushFixture.publish;
import static com.jalrito.push.activity.ScreenTestSupport.fragment;
import static com.jalrito.push.activity.ScreenTestSupport.rowShowing;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.adapter.PushDataDayAdapter;
import com.jalrito.push.model.PushTaskInfo;
import com.jalrito.push.server.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The friends' push feed (FragmentFriendPush, page 0 of the main screen's micro-space tab): entries, my card,
 * points, the tab's badge, refresh, load more, row buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendPushFeedTest {

	@Rule
	public StandInServer server = new StandInServer();

	/** The main screen as the signed-in user opens it: the feed is the micro-space tab's first page. */
	static class Feed {
		/**
		 * setup() takes the activity through create, start, resume and visible, so the fragments
		 * are attached and their views exist by the time the constructor looks them up.
		 */
		final PushMainActivity host = Robolectric.buildActivity(PushMainActivity.class).setup().get();
		final FragmentFriendPush page;
		final ListView list;

		Feed() {
			// The feed fragment is nested: it is found first among the activity's fragments, then
			// in the micro-space fragment's child manager.
			FragmentMicroSpace space = fragment(host.getSupportFragmentManager(), FragmentMicroSpace.class);
			page = fragment(space.getChildFragmentManager(), FragmentFriendPush.class);
			list = page.getView().findViewById(R.id.pushDataDayListView);
		}

		PushDataDayAdapter rows() {
			return (PushDataDayAdapter) ScreenTestSupport.rows(list);
		}

		PushTaskInfo row(int i) {
			return (PushTaskInfo) rows().getItem(i);
		}

		String text(int id) {
			return ScreenTestSupport.text(page.getView(), id);
		}

		/** The micro-space tab's number on the main screen's bottom bar. */
		String badge() {
			return ScreenTestSupport.text(((ViewGroup) host.findViewById(R.id.main_radio)).getChildAt(0), R.id.tab_title_sum);
		}
	}

	/** A finger pulls the list down from its top and lets go. */
	static void pullDown(ListView list) {
		// Every event shares one down time, as a single gesture needs. The finger goes from y=100
		// through 20 moves of 20 px to y=500, a 400 px pull in all.
		long down = SystemClock.uptimeMillis();
		touch(list, down, MotionEvent.ACTION_DOWN, 100);
		for (int i = 1; i <= 20; i++) {
			// Advancing the main looper 50 ms before each move gives every event a later time and
			// runs any posted work, so the list sees a gradual drag rather than a jump.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			touch(list, down, MotionEvent.ACTION_MOVE, 100 + 20 * i);
		}
		touch(list, down, MotionEvent.ACTION_UP, 500);
	}

	private static void touch(ListView list, long down, int action, float y) {
		// x stays at 100 and the meta state is 0. The event is recycled once dispatched because
		// obtain hands it out from a shared pool.
		MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100, y, 0);
		list.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void friendsEntriesMyCardPointsBadgeRefreshAndLoadMore() throws Exception {
		// The feed shows entries from this user's friends, while the user's own entry goes to the
		// "my card" section.
		StandInServer.Session me = StandInServer.signIn("dora-feed");
		long mine = publish(me, "我的小店今天上新", "women", null);
		List<StandInServer.Session> friends = new ArrayList<StandInServer.Session>();
		// Eleven friends is one more than the first page holds, so load more has exactly one row
		// to add.
		for (int i = 0; i < 11; i++) {
			StandInServer.Session f = StandInServer.signInOnServer("feedfriend" + i);
			befriend(f, me);
			publish(f, "好友" + i + "的互推", "food", null);
			friends.add(f);
		}
		// one friend pushed my entry today
		StandInServer.Session fan = friends.get(0);
		// handleCode 1 records a push of my entry, which the card later shows as one push worth
		// one point.
		post("handlePushDataDay", fan, json("pushDataId", mine, "handleCode", 1));

		Feed feed = new Feed();
		// Rows come newest first: ten of the eleven entries load, and the last friend's entry
		// (friend 10) heads the page.
		waitUntil("first page", () -> feed.rows().getCount() == 10);
		assertEquals("好友10的互推", feed.row(0).getPushData());
		assertEquals("feedfriend10", feed.row(0).getUserName());
		// The badge counts all eleven unhandled friend entries on the server, not just the ten
		// rows loaded.
		waitUntil("the tab's badge", () -> "11".equals(feed.badge()));
		waitUntil("my card", () -> feed.page.getView().findViewById(R.id.my_push_data).getVisibility() == View.VISIBLE);
		assertEquals("我的小店今天上新", feed.text(R.id.push_data));
		assertEquals("1次", feed.text(R.id.this_pushed_count));
		assertEquals("女装", feed.text(R.id.category_text));
		// The expected total is read from the server when the check runs, so it matches whatever
		// points the seeding left.
		waitUntil("point total", () -> (points(me) + "分").equals(feed.text(R.id.user_point)));
		waitUntil("pushed counters", () -> "1次".equals(feed.text(R.id.pushed_count)));
		assertEquals("1分", feed.text(R.id.pushed_point));

		// load more: the footer
		((View) feed.list.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
		waitUntil("second page", () -> feed.rows().getCount() == 11);
		// The oldest friend entry fills the added row at index 10.
		assertEquals("好友0的互推", feed.row(10).getPushData());

		// a new friend's entry comes with a pull to refresh
		StandInServer.Session late = StandInServer.signInOnServer("feedfriend-late");
		befriend(late, me);
		publish(late, "刚发布的互推", "shoes", null);
		// The list is scrolled back to its top so that the pull starts from there.
		feed.list.setSelection(0);
		pullDown(feed.list);
		waitUntil("refreshed", () -> "刚发布的互推".equals(feed.row(0).getPushData()));
		// A refresh reloads only the first page. Twelve entries on the server give ten rows again,
		// with the late one first.
		assertEquals(10, feed.rows().getCount());
		// a row push while the second page is unloaded: the badge takes the server's 12, less one
		rowShowing(feed.list, R.id.pushData, "刚发布的互推").findViewById(R.id.push_op).performClick();
		waitUntil("pushed", () -> feed.rows().getCount() == 9);
		assertEquals("11", feed.badge());
	}

	@Test
	public void pushOrIgnoreStraightFromARow() throws Exception {
		StandInServer.Session me = StandInServer.signIn("ema-feed");
		StandInServer.Session pushed = StandInServer.signInOnServer("ema-friend-a");
		StandInServer.Session ignored = StandInServer.signInOnServer("ema-friend-b");
		befriend(pushed, me);
		befriend(ignored, me);
		long a = publish(pushed, "推我一下[:D]", "food", null);
		long b = publish(ignored, "忽略我吧", "food", null);
		// The balance is read before the push, so the later check measures only the push's reward.
		long myPoints = points(me);

		Feed feed = new Feed();
		waitUntil("feed", () -> feed.rows().getCount() == 2);
		waitUntil("the tab's badge", () -> "2".equals(feed.badge()));
		// the emoticon's code shows as its image
		TextView text = rowShowing(feed.list, R.id.pushData, "推我一下[:D]").findViewById(R.id.pushData);
		// The [:D] code in the text is rendered as exactly one ImageSpan in the row's TextView.
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);

		rowShowing(feed.list, R.id.pushData, "推我一下[:D]").findViewById(R.id.push_op).performClick();
		waitUntil("pushed", () -> feed.rows().getCount() == 1);
		assertEquals("1", feed.badge());
		assertEquals("互推成功", ShadowToast.getTextOfLatestToast());
		// The store records the push for this user and entry under the push handle code.
		assertTrue(StandInServer.store().handled(me.id(), a, true, Store.HANDLE_PUSH));
		assertEquals(myPoints + Store.PUSH_POINTS, points(me));

		// Ignoring the other row empties the list. No point change is checked for an ignore.
		rowShowing(feed.list, R.id.pushData, "忽略我吧").findViewById(R.id.delete_op).performClick();
		waitUntil("ignored", () -> feed.rows().getCount() == 0);
		assertEquals("忽略成功", ShadowToast.getTextOfLatestToast());
		assertTrue(StandInServer.store().handled(me.id(), b, true, Store.HANDLE_IGNORE));
	}

	@Test
	public void aPinnedTaskRowDrawnInAFriendsTaskRowShowsItsOwnTaskName() {
		// Type 2 is a friend's task and type 1 the pinned one. Both rows get the same label, each
		// with its own point change.
		PushTaskInfo friendsTask = new PushTaskInfo();
		friendsTask.setType(2);
		friendsTask.setPointChange(5);
		friendsTask.setPushData("帮我推新店");
		PushTaskInfo pinned = new PushTaskInfo();
		pinned.setType(1);
		pinned.setPointChange(3);
		pinned.setPushData("每日任务");
		PushDataDayAdapter rows = new PushDataDayAdapter(RuntimeEnvironment.getApplication(),
				Arrays.asList(friendsTask, pinned), null);
		View row = rows.getView(0, null, null);
		assertEquals("帮推任务 +5分", ScreenTestSupport.text(row, R.id.taskName));
		// The first row is passed back as the recycled view, so binding position 1 must replace
		// "+5" with "+3" rather than keep the old text.
		assertEquals("帮推任务 +3分", ScreenTestSupport.text(rows.getView(1, row, null), R.id.taskName));
	}
}
