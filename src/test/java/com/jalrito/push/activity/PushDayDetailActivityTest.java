/*
 * Opens a friend's push item and a help-push task from the feed that FriendPushFeedTest.Feed
 * builds, and checks each action against StandInServer's Store. open finds a feed row by its text,
 * clicks it at position i + 1 and builds the started screen from that intent. shareThroughWeChat
 * plays the share round trip: it pauses the screen, runs WXEntryActivity on the share intent and
 * resumes the screen, after which the screen reports the push to the server. The detail test
 * covers the image dialog and its kept file, report, push, ignore and delete-friend; the task test
 * covers push and ignore. stillFriendsAfterASecond holds for a second so that the delete menu item
 * is shown to only ask.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.befriend;
import static com.jalrito.push.StandInServer.points;
import static com.jalrito.push.activity.DailyPushFixture.publish;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.server.Store;
import com.jalrito.push.view.DialogDelFriend;
import com.jalrito.push.view.DisplayImgDialog;
import com.jalrito.push.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * A push item's detail (PushDayDetailActivity) and a task item (PushTaskActivity), opened from the feed:
 * push (WeChat timeline share, then the report to the server), ignore, report, delete the friend, the image.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDayDetailActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	@Before
	public void sdCard() {
		// External storage must be mounted because the detail screen keeps the loaded image under
		// the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
	}

	/** Taps the feed row showing this entry and opens the screen the app starts for it. */
	private static <T extends Activity> ActivityController<T> open(FriendPushFeedTest.Feed feed, String pushData,
			Class<T> screen) {
		// feed.rows() indexes the adapter while the list's click positions start one higher, hence
		// the click at i + 1.
		for (int i = 0; i < feed.rows().getCount(); i++) {
			if (pushData.equals(feed.row(i).getPushData())) {
				feed.list.performItemClick(null, i + 1, i + 1);
				Intent intent = shadowOf(feed.host).getNextStartedActivity();
				assertEquals(screen.getName(), intent.getComponent().getClassName());
				return Robolectric.buildActivity(screen, intent).setup();
			}
		}
		throw new AssertionError("not in the feed: " + pushData);
	}

	/** Plays WeChat: the share request the screen sent comes back through WXEntryActivity, then the screen resumes. */
	private static void shareThroughWeChat(ActivityController<?> screen) {
		// The push button starts WXEntryActivity with the share request. The screen is paused
		// while that runs and resumed after, the order in which the screen returns from a share.
		Intent wx = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
		screen.pause();
		Robolectric.buildActivity(WXEntryActivity.class, wx).setup();
		screen.resume();
	}

	private static PopupWindow more(Activity screen) {
		screen.findViewById(R.id.more).performClick();
		// The more button shows a PopupWindow. The application shadow returns the latest one,
		// whose content view holds the jubao and delete items.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void pushIgnoreReportDeleteTheFriendAndViewTheImage() throws Exception {
		StandInServer.Session me = StandInServer.signIn("fay-detail");
		StandInServer.Session bob = StandInServer.signInOnServer("fay-friend-img");
		StandInServer.Session ann = StandInServer.signInOnServer("fay-friend-ignore");
		StandInServer.Session gus = StandInServer.signInOnServer("fay-friend-delete");
		// Three friends each publish one entry, so the feed has three rows; only bob's has an
		// image.
		befriend(bob, me);
		befriend(ann, me);
		befriend(gus, me);
		long pic = publish(bob, "图文互推", "beauty", DailyPushFixture.png());
		long plain = publish(ann, "可以忽略", "food", null);
		publish(gus, "删了我吧", "food", null);
		// Balances before the push, compared after it with Store.PUSH_POINTS and
		// Store.BE_PUSHED_POINTS.
		long myPoints = points(me);
		long bobPoints = points(bob);

		FriendPushFeedTest.Feed feed = new FriendPushFeedTest.Feed();
		waitUntil("feed", () -> feed.rows().getCount() == 3);

		ActivityController<PushDayDetailActivity> detail = open(feed, "图文互推", PushDayDetailActivity.class);
		PushDayDetailActivity screen = detail.get();
		assertEquals("图文互推", ((TextView) screen.findViewById(R.id.push_data)).getText().toString());
		// Polls until push_account shows bob's userCode.
		waitUntil("friend's code", () -> bob.userCode.equals(text(screen, R.id.push_account)));

		// view the image (loaded from the server, kept for the share)
		File kept = new File(Environment.getExternalStorageDirectory(),
				"pushimage/images/pushDataImg_" + DailyPushFixture.item(pic).imgId + ".png");
		// The kept file is named by the item's imgId under pushimage/images, and it must exist
		// before the image is tapped.
		waitUntil("image loaded", kept::exists);
		screen.findViewById(R.id.push_data_img).performClick();
		Dialog big = ShadowDialog.getLatestDialog();
		assertTrue(big instanceof DisplayImgDialog);
		// A drawable on pushDataImg shows the enlarged dialog holds the image.
		assertNotNull(((ImageView) big.findViewById(R.id.pushDataImg)).getDrawable());
		big.dismiss();

		// report it
		more(screen).getContentView().findViewById(R.id.jubao).performClick();
		Intent report = shadowOf(screen).getNextStartedActivity();
		assertEquals(InformAgainstActivity.class.getName(), report.getComponent().getClassName());
		// handleCode 1 is the code PushPointActivityTest's seed uses to push a daily item, while a
		// task push there uses 3.
		assertEquals(pic, report.getLongExtra("pushDataId", -1));
		assertEquals(1, report.getIntExtra("handleCode", -1));

		// push it: the WeChat timeline share, then the server moves points
		screen.findViewById(R.id.commit_push).performClick();
		shareThroughWeChat(detail);
		waitUntil("pushed", screen::isFinishing);
		assertEquals("互推成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(pic, shadowOf(screen).getResultIntent().getLongExtra("pushDataId", -1));
		// The pusher gains Store.PUSH_POINTS and the entry's owner Store.BE_PUSHED_POINTS.
		assertEquals(myPoints + Store.PUSH_POINTS, points(me));
		assertEquals(bobPoints + Store.BE_PUSHED_POINTS, points(bob));
		// ... and the thank-you note is in bob's chat
		List<CharSequence> chat = ChatActivityTest.rows(ChatActivityTest.openChat(bob.userId).get());
		// The last line of bob's chat must be the note the push leaves.
		assertEquals("亲，我已帮你推了，你也帮我推吧!", chat.get(chat.size() - 1).toString());
		// ... and it leaves the feed
		feed.list.setSelection(0);
		// setSelection(0) puts the list at its top before the pull-down. The pushed item then
		// drops out, leaving two rows.
		FriendPushFeedTest.pullDown(feed.list);
		waitUntil("feed without it", () -> feed.rows().getCount() == 2);

		// ignore one
		ActivityController<PushDayDetailActivity> ignore = open(feed, "可以忽略", PushDayDetailActivity.class);
		// delete_op ignores the item. The Store records HANDLE_IGNORE for it with the flag true,
		// while the task case below uses false with HANDLE_TASK_IGNORE.
		ignore.get().findViewById(R.id.delete_op).performClick();
		waitUntil("ignored", ignore.get()::isFinishing);
		assertEquals("忽略成功", ShadowToast.getTextOfLatestToast());
		assertTrue(StandInServer.store().handled(me.id(), plain, true, Store.HANDLE_IGNORE));

		// delete the friend
		ActivityController<PushDayDetailActivity> delete = open(feed, "删了我吧", PushDayDetailActivity.class);
		more(delete.get()).getContentView().findViewById(R.id.delete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof DialogDelFriend);
		// Before the confirm, the friendship must hold for a full second.
		stillFriendsAfterASecond(me, gus);
		confirm.findViewById(R.id.delFriend).performClick();
		// The screen finishes at once on the confirm, while the server-side delete is polled for
		// after.
		assertTrue(delete.get().isFinishing());
		waitUntil("friend deleted", () -> !StandInServer.store().areFriends(me.id(), gus.id()));
	}

	@Test
	public void pushAndIgnoreATaskItem() throws Exception {
		StandInServer.Session me = StandInServer.signIn("gil-task");
		StandInServer.Session hal = StandInServer.signInOnServer("gil-friend-push");
		StandInServer.Session ivy = StandInServer.signInOnServer("gil-friend-ignore");
		befriend(hal, me);
		befriend(ivy, me);
		long halTask = task(hal, "帮我推推新品", 3);
		long ivyTask = task(ivy, "帮我推推旧货", 2);
		long myPoints = points(me);

		FriendPushFeedTest.Feed feed = new FriendPushFeedTest.Feed();
		waitUntil("feed", () -> feed.rows().getCount() == 2);
		assertEquals(2, feed.row(0).getType());

		ActivityController<PushTaskActivity> push = open(feed, "帮我推推新品", PushTaskActivity.class);
		// The task screen shows the task's pointChange per push, 3 for hal's task.
		assertEquals("+3", text(push.get(), R.id.push_task_point));
		push.get().findViewById(R.id.commit_push).performClick();
		shareThroughWeChat(push);
		waitUntil("task pushed", push.get()::isFinishing);
		assertEquals("互推成功", ShadowToast.getTextOfLatestToast());
		assertEquals(halTask, shadowOf(push.get()).getResultIntent().getLongExtra("pushDataId", -1));
		// Pushing the task pays me its 3 points and raises its pushedCount to 1.
		assertEquals(myPoints + 3, points(me));
		assertEquals(1, StandInServer.store().tasks.get(halTask).pushedCount);
		List<CharSequence> chat = ChatActivityTest.rows(ChatActivityTest.openChat(hal.userId).get());
		assertEquals("亲，我已帮你推了，你也帮我推吧!", chat.get(chat.size() - 1).toString());

		ActivityController<PushTaskActivity> ignore = open(feed, "帮我推推旧货", PushTaskActivity.class);
		// On the task screen the more menu's delete also opens DialogDelFriend. Cancelling it
		// keeps the friendship, and then delete_op ignores the task.
		more(ignore.get()).getContentView().findViewById(R.id.delete).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof DialogDelFriend);
		stillFriendsAfterASecond(me, ivy);
		ask.findViewById(R.id.cancel).performClick();
		ignore.get().findViewById(R.id.delete_op).performClick();
		waitUntil("task ignored", ignore.get()::isFinishing);
		assertEquals("忽略成功", ShadowToast.getTextOfLatestToast());
		assertTrue(StandInServer.store().handled(me.id(), ivyTask, false, Store.HANDLE_TASK_IGNORE));
	}

	/** The delete item only asks: for a second (time enough for a request to this machine) the two stay friends. */
	private static void stillFriendsAfterASecond(StandInServer.Session me, StandInServer.Session friend)
			throws InterruptedException {
		// Loops for 1000 ms, running pending work and sleeping 20 ms each pass, so a request sent
		// by the tap would land while the friendship is still being checked.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			ScreenTestSupport.idle();
			assertTrue("nothing is deleted before the confirm", StandInServer.store().areFriends(me.id(), friend.id()));
			Thread.sleep(20);
		}
	}

	/** A running help-push task for a new entry of the user: points per push, 10 pushes. */
	private static long task(StandInServer.Session s, String content, long points) throws Exception {
		// Creates the item with pushDataId -1 through addPushData, then publishes a task for it
		// with pushTotal 10.
		long item = StandInServer.post("addPushData?token=" + s.token, new JSONObject().put("userId", s.userId)
				.put("pushDataId", -1).put("content", content).put("categoryCode", "food")).getLong("pushDataId");
		StandInServer.post("getPublishHelpPush?token=" + s.token, new JSONObject().put("userId", s.userId)
				.put("pushDataId", item).put("pointChange", points).put("pushTotal", 10));
		// The task id is not taken from the publish reply. It is found by scanning Store.tasks for
		// this item id while holding the store's lock.
		Store store = StandInServer.store();
		synchronized (store) {
			for (Store.Task t : store.tasks.values()) {
				if (t.itemId == item) {
					return t.id;
				}
			}
		}
		throw new AssertionError("no task");
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
