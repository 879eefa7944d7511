/*
 * Exercises help-push tasks across their screens: a user spends points to have friends push one of
 * the user's entries, helpers push it, and the publisher rates pushes or cancels for a refund.
 * Most tests seed the server through HelpPushFixture and direct posts. They then open the hub,
 * publish, detail or user-list screen and compare its labels with the costs and counts the server
 * worked out. When a screen finishes with RESULT_OK, the test hands that result to the hub itself,
 * and that is what makes the hub reload. Points are checked both on the server and in the shared
 * preferences the screens write.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.befriend;
import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.newEntry;
import static com.jalrito.push.StandInServer.points;
import static com.jalrito.push.StandInServer.post;
import static com.jalrito.push.activity.HelpPushFixture.publishTask;
import static com.jalrito.push.activity.HelpPushFixture.pushOf;
import static com.jalrito.push.activity.HelpPushFixture.pushTask;
import static com.jalrito.push.activity.HelpPushFixture.task;
import static com.jalrito.push.activity.ScreenTestSupport.count;
import static com.jalrito.push.activity.ScreenTestSupport.next;
import static com.jalrito.push.activity.ScreenTestSupport.row;
import static com.jalrito.push.activity.ScreenTestSupport.rows;
import static com.jalrito.push.activity.ScreenTestSupport.tapRow;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.StandInServer.Session;
import com.jalrito.push.model.HelpPushInfo;
import com.jalrito.push.model.PushTaskInfo;
import com.jalrito.push.server.Store;
import com.jalrito.push.view.SelectHelpPushDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Help-push tasks: publishing one, the hub's three tabs, a task's detail and cancelling it, the users who pushed it. */
@RunWith(RobolectricTestRunner.class)
public class HelpPushTest {

	@Rule
	public StandInServer server = new StandInServer();

	/**
	 * This is the balance the app keeps in its "push" preferences. It reads -1 until a screen has
	 * stored one.
	 */
	private static long prefsPoints() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("push", 0).getLong("pointTotal", -1);
	}

	/** Waits for the publish screen's balance, then picks the entry in its dialog. */
	private static void pick(PublishHelpPushActivity screen, long balance, String entry) {
		// Waiting for the balance first means the screen has loaded before the dialog is opened.
		waitUntil(() -> prefsPoints() == balance);
		screen.findViewById(R.id.add_helppushdata_layout).performClick();
		// The dialog is the latest one shown. Its list fills asynchronously, so the test waits for
		// rows before tapping the first entry.
		SelectHelpPushDialog dialog = (SelectHelpPushDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.pushDataSetListView);
		waitUntil(() -> rows(list).getCount() > 0);
		tapRow(list, 0);
		assertEquals(entry, text(screen, R.id.helppushdata));
	}

	/**
	 * Fills both inputs. An empty count leaves that field blank for the validation cases.
	 */
	private static void enter(Activity screen, String point, String num) {
		((EditText) screen.findViewById(R.id.push_point)).setText(point);
		((EditText) screen.findViewById(R.id.push_num)).setText(num);
	}

	@Test
	public void publishATaskForMyEntry() throws Exception {
		Session alice = StandInServer.signIn("hpPubAlice");
		Session bob = StandInServer.signInOnServer("hpPubBob");
		befriend(alice, bob);
		newEntry(alice, "帮我推一下新品", "food");

		// from the hub's "publish"
		HelpPushIndexActivity hub = openHub();
		// The hub starts with no running tasks.
		waitUntil(() -> count(hub.getWindow().getDecorView(), R.id.helpPushingListView) == 0);
		hub.findViewById(R.id.create_help_push).performClick();
		PublishHelpPushActivity screen = next(hub, PublishHelpPushActivity.class);
		// The cost checks below are measured against this balance of 100.
		waitUntil(() -> prefsPoints() == 100);
		// Validation runs in this order: a missing entry, then points per push below 2, then a
		// cost above the balance.
		screen.findViewById(R.id.commit).performClick();
		waitForToast("请选择要帮推的信息！");
		pick(screen, 100, "帮我推一下新品");
		enter(screen, "1", "");
		screen.findViewById(R.id.commit).performClick();
		waitForToast("帮推单次积分至少2分！");
		// 100 pushes at 2 points is 200, and 20 % on top makes 240, more than the 100 available.
		enter(screen, "2", "100");
		screen.findViewById(R.id.commit).performClick();
		waitForToast("当前您的积分为100分，不足以抵扣发布全宇宙帮推所需积分240分");

		// 10 pushes at 2 points cost 24 (20 % on top)
		enter(screen, "2", "10");
		// 10 × 2 = 20, and 20 % on top gives 24.
		assertEquals("24分", text(screen, R.id.using_point));
		screen.findViewById(R.id.commit).performClick();
		waitUntil(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// 100 - 24 = 76 on the server.
		assertEquals(76, points(alice));

		// the hub reloads: the task is under "pushing"
		shadowOf(hub).receiveResult(screen.getIntent(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		waitUntil(() -> count(hub.getWindow().getDecorView(), R.id.helpPushingListView) == 1);
		ListView pushing = (ListView) hub.findViewById(R.id.helpPushingListView);
		assertEquals("帮我推一下新品", text(row(pushing, 0), R.id.pushData));
		assertEquals("1", text(hub, R.id.helpPushingTotal));

		// and in bob's feed (FragmentFriendPush) as a task item (type 2) at 2 points a push
		StandInServer.signIn("hpPubBob");
		FriendPushFeedTest.Feed feed = new FriendPushFeedTest.Feed();
		waitUntil(() -> feed.rows().getCount() == 1);
		PushTaskInfo item = feed.row(0);
		assertEquals("帮我推一下新品", item.getPushData());
		// The friend's feed shows the task as a type 2 row paying 2 points per push.
		assertEquals(2, item.getType());
		assertEquals(2, item.getPointChange());

		// not enough points any more: alice gave 50 points away (60 with the fee) from another device meanwhile
		Session aliceAgain = StandInServer.signIn("hpPubAlice");
		PublishHelpPushActivity again = Robolectric.buildActivity(PublishHelpPushActivity.class).setup().get();
		// The new screen shows the 76 left. The gift is posted after the pick, so the screen still
		// expects to pay 24.
		pick(again, 76, "帮我推一下新品");
		enter(again, "2", "10");
		// The gift of 50 costs 60 with its fee, leaving 16, which is below the 24 the task needs.
		post("getSendPoint", aliceAgain, json("friendId", bob.id(), "pointChange", 50));
		again.findViewById(R.id.commit).performClick();
		waitForToast("您的积分不足");
		// The server refuses the publish: the screen stays open and no second task exists.
		assertFalse(again.isFinishing());
		Store store = StandInServer.store();
		synchronized (store) {
			assertEquals(1, store.tasks.values().stream().filter(t -> t.userId == alice.id()).count());
		}
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	/**
	 * Each call builds a fresh hub with setup(), which loads its tabs from the server.
	 */
	private static HelpPushIndexActivity openHub() {
		return Robolectric.buildActivity(HelpPushIndexActivity.class).setup().get();
	}

	@Test
	public void theHubListsRunningAndFinishedTasksAndMyPushesWithTheirRating() throws Exception {
		Session alice = StandInServer.signIn("hpHubAlice");
		Session bob = StandInServer.signInOnServer("hpHubBob");
		befriend(alice, bob);
		// The first task is 2 points × 10 pushes. The second is revoked straight away, so it
		// appears under finished.
		long running = publishTask(alice, newEntry(alice, "春季上新", "food"), 2, 10);
		long revoked = publishTask(alice, newEntry(alice, "旧款清仓", "food"), 3, 10);
		post("getRevokeHelpPush", alice, json("taskId", revoked));
		pushTask(bob, running);
		// commentType 1 is the good rating counted in the helper's hub below. The push's id ties
		// the rating to that push.
		post("getAddEvaluate", alice, json("taskId", running, "pushTaskDetailId", pushOf(bob, running).id,
				"pushUserId", bob.userId, "content", "", "commentType", 1));

		HelpPushIndexActivity hub = openHub();
		waitUntil(() -> count(hub.getWindow().getDecorView(), R.id.helpPushingListView) == 1
				&& count(hub.getWindow().getDecorView(), R.id.helpPushedListView) == 1);
		View row = row(list(hub, R.id.helpPushingListView), 0);
		assertEquals("春季上新", text(row, R.id.pushData));
		// The total is 2 × 10 = 20 points, and one push of ten gives a progress of 10 %.
		assertEquals("20", text(row, R.id.totalPoint));
		assertEquals("10", text(row, R.id.totalPushNum));
		assertEquals("10%", text(row, R.id.pushprogressvalue));
		// A running task hides its status label, while the revoked one shows its cancelled label.
		assertEquals(View.GONE, row.findViewById(R.id.status).getVisibility());
		row = row(list(hub, R.id.helpPushedListView), 0);
		assertEquals("旧款清仓", text(row, R.id.pushData));
		assertEquals("中途取消", text(row, R.id.status));

		// bob's hub: the third tab lists his push of alice's task and the good rating he got
		StandInServer.signIn("hpHubBob");
		HelpPushIndexActivity bobHub = openHub();
		((ViewPager) bobHub.findViewById(R.id.micro_space_viewpager)).setCurrentItem(2);
		waitUntil(() -> count(bobHub.getWindow().getDecorView(), R.id.myHelpPushListView) == 1
				&& "1".equals(text(bobHub, R.id.good_evaluate)));
		assertEquals("我帮推了1次", text(bobHub, R.id.my_help_push_total));
		assertEquals("0", text(bobHub, R.id.bad_evaluate));
		ListView mine = list(bobHub, R.id.myHelpPushListView);
		waitUntil(() -> "hpHubAlice".equals(text(row(mine, 0), R.id.userName)));
		assertEquals("春季上新", text(row(mine, 0), R.id.pushData));
	}

	@Test
	public void aTasksDetailShowsItsProgressAndCancellingRefundsTheRest() throws Exception {
		Session alice = StandInServer.signIn("hpDetAlice");
		Session bob = StandInServer.signInOnServer("hpDetBob");
		long task = publishTask(alice, newEntry(alice, "帮推详情", "food"), 2, 10);
		pushTask(bob, task);
		// The helper's push leaves the publisher's balance at 100 - 24.
		assertEquals(100 - 24, points(alice));

		HelpPushIndexActivity hub = openHub();
		waitUntil(() -> count(hub.getWindow().getDecorView(), R.id.helpPushingListView) == 1);
		tapRow(list(hub, R.id.helpPushingListView), 0);
		HelpPushDetailActivity detail = next(hub, HelpPushDetailActivity.class);
		assertEquals("帮推中", text(detail, R.id.resultName));
		assertEquals("帮推详情", text(detail, R.id.helpPushData));
		assertEquals("2分", text(detail, R.id.pushPoint));
		assertEquals("20分", text(detail, R.id.totalPoint));
		assertEquals("10次", text(detail, R.id.totalNum));
		assertEquals("1次", text(detail, R.id.pushNum));
		assertEquals("10%", text(detail, R.id.help_push_progress_value));
		// The progress bar matches the 10 % label.
		assertEquals(10, ((ProgressBar) detail.findViewById(R.id.help_push_progress)).getProgress());

		// cancel, after the confirm: the 9 pushes not made are paid back (24 - 3 for the one made)
		detail.findViewById(R.id.cancel_help_push).performClick();
		// The first click only opens the confirm dialog; its commit button performs the cancel.
		ShadowDialog.getLatestDialog().findViewById(R.id.commit).performClick();
		waitUntil(detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// 24 was charged and 3 is kept for the one push made, so 21 comes back: 76 + 21 = 97.
		assertEquals(76 + 21, points(alice));
		assertEquals(Store.TASK_REVOKED, task(task).status);
		// back in the hub the task has left "pushing" for "finished"
		shadowOf(hub).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		// The running list is already empty when the result arrives, before the finished tab has
		// reloaded.
		assertEquals(0, count(hub.getWindow().getDecorView(), R.id.helpPushingListView));
		waitUntil(() -> count(hub.getWindow().getDecorView(), R.id.helpPushedListView) == 1);
		assertEquals("中途取消", text(row(list(hub, R.id.helpPushedListView), 0), R.id.status));
		// The finished count only becomes visible once that tab has loaded.
		waitUntil(() -> hub.findViewById(R.id.helpPushedTotal).getVisibility() == View.VISIBLE);
		assertEquals("1", text(hub, R.id.helpPushedTotal));
	}

	@Test
	public void theUsersWhoPushedATask() throws Exception {
		Session alice = StandInServer.signIn("hpListAlice");
		Session bob = StandInServer.signInOnServer("hpListBob");
		Session carol = StandInServer.signInOnServer("hpListCarol");
		long task = publishTask(alice, newEntry(alice, "谁帮我推了", "food"), 2, 10);
		pushTask(bob, task);
		pushTask(carol, task);

		HelpPushInfo info = new HelpPushInfo();
		// The list screen gets the task id in the info's pushDataId field, passed in the
		// "HelpPushInfo" extra.
		info.setPushDataId(task);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpPushListActivity.class);
		intent.putExtra("HelpPushInfo", info);
		HelpPushListActivity screen = Robolectric.buildActivity(HelpPushListActivity.class, intent).setup().get();
		ListView users = list(screen, R.id.help_push_listview);
		waitUntil(() -> rows(users).getCount() == 2);
		// The newest push comes first, so the second helper heads the list.
		assertEquals("hpListCarol", text(row(users, 0), R.id.userName));
		assertEquals("hpListBob", text(row(users, 1), R.id.userName));
		assertFalse(text(row(users, 1), R.id.pushCreateTime).isEmpty());
	}
}
