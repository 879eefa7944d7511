/*
 * Checks the point detail summary and each per-type list screen against a history made on
 * StandInServer. seed() runs only while the static me is still null, that is for the first test of
 * the class run. It creates me, a friend and an invitee and makes each kind of point change
 * through the server's own calls. The static sessions and item ids carry that history to later
 * tests, and each test signs me in again first. change() reads the amount the server recorded for
 * a type, so expected task prices are taken from the server rather than written here. list() opens
 * one list screen with my userId and token and waits for its first row's text.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.newEntry;
import static com.jalrito.push.StandInServer.post;
import static com.jalrito.push.activity.ScreenTestSupport.row;
import static com.jalrito.push.activity.ScreenTestSupport.rows;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.model.PushPointInfo;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Point detail (PushPointActivity): the summary per point type, and each type's list screen. The history is
 * made on the stand-in server through its own calls: an invite, pushes both ways, help-push tasks published,
 * pushed and revoked, a bad rating changed to good, and points sent both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPointActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	/**
	 * Static so seed() runs once per class run and later tests reuse the sessions and item ids it
	 * made.
	 */
	private static StandInServer.Session me;
	private static StandInServer.Session friend;
	private static long myItem;
	private static long friendItem;

	@Before
	public void signIn() throws JSONException {
		if (me == null) {
			seed();
		}
		// Signing in again replaces the server-only session from seed() with one from
		// StandInServer.signIn, for every test.
		me = StandInServer.signIn("ptsd_me");
	}

	/**
	 * Creates an entry in category food and publishes it, so the other user can push it.
	 */
	private static long newItem(StandInServer.Session s, String content) {
		long id = newEntry(s, content, "food");
		post("publish", s, json("pushDataId", id));
		return id;
	}

	/**
	 * Asks getHelpPushing for page 1 of size 1 and takes that row's id as the task just published.
	 */
	private static long newestTask(StandInServer.Session s) throws JSONException {
		return post("getHelpPushing", json("userId", s.userId, "page", 1, "size", 1))
				.getJSONArray("list").getJSONObject(0).getLong("id");
	}

	private static void seed() throws JSONException {
		me = StandInServer.signInOnServer("ptsd_me");
		friend = StandInServer.signInOnServer("ptsd_friend");
		// The invitee registers with my userCode as friendUserCode, which gives the +10 invite
		// credit in the balance below.
		StandInServer.Session invitee = StandInServer.signInOnServer("ptsd_invitee");
		// invite: the new user registers with my code
		post("getReg", invitee, json("account", "ptsdinvitee", "password", "x", "name", "被邀请的小明",
				"friendUserCode", me.userCode));
		// pushes both ways
		myItem = newItem(me, "我的推送内容");
		friendItem = newItem(friend, "朋友的推送内容");
		// handleCode 1 pushes a daily item. One push each way gives me +1 for pushing and +1 for
		// being pushed.
		post("handlePushDataDay", me, json("pushDataId", friendItem, "handleCode", 1));
		post("handlePushDataDay", friend, json("pushDataId", myItem, "handleCode", 1));
		// my help-push task: 2 points x 10, pushed once by the friend, then revoked
		post("getPublishHelpPush", me, json("pushDataId", myItem, "pointChange", 2, "pushTotal", 10));
		long myTask = newestTask(me);
		post("handlePushDataDay", friend, json("pushDataId", myTask, "handleCode", 3));
		post("getRevokeHelpPush", me, json("taskId", myTask));
		// the friend's task (3 points a push): I push it, he rates it bad, then changes it to good
		post("getPublishHelpPush", friend, json("pushDataId", friendItem, "pointChange", 3, "pushTotal", 10));
		long friendTask = newestTask(friend);
		post("handlePushDataDay", me, json("pushDataId", friendTask, "handleCode", 3));
		// The push to rate is the first row getEvaluate lists for the friend's task. Its id serves
		// as pushTaskDetailId here and as commentId when the rating is changed.
		long pushId = post("getEvaluate", json("userId", friend.userId, "taskId", String.valueOf(friendTask), "page", 1,
				"size", 10)).getJSONArray("list").getJSONObject(0).getLong("id");
		// This is the bad rating, which costs me 3; getChangeGoodEvaluate then gives the 3 back.
		post("getAddEvaluate", friend, json("taskId", friendTask, "pushTaskDetailId", pushId, "pushUserId", me.userId,
				"content", "", "commentType", 0));
		post("getChangeGoodEvaluate", friend, json("commentId", pushId, "content", "改好评"));
		// points sent both ways
		post("getSendPoint", me, json("friendId", friend.id(), "pointChange", 5));
		post("getSendPoint", friend, json("friendId", me.id(), "pointChange", 4));
	}

	/** The change of my (only) history line of this type, as the server wrote it (task prices are HelpPushHandlers'). */
	private static long change(String type) {
		// Reads the first history entry of that type for me while holding the store's lock; each
		// type read here has one entry for me.
		synchronized (StandInServer.store()) {
			return StandInServer.store().points(me.id(), type).get(0).change;
		}
	}

	/**
	 * These are the extras PushPointActivity passes to its list screens, as the summary test
	 * checks on each started intent.
	 */
	private Intent extras() {
		return new Intent().putExtra("userId", me.userId).putExtra("token", me.token);
	}

	/** Opens a list screen as PushPointActivity does and waits for its first row's text. */
	private <T extends Activity> ListView list(Class<T> screen, int listId, final int textId, final String expected) {
		T activity = Robolectric.buildActivity(screen, extras()).setup().get();
		final ListView list = activity.findViewById(listId);
		waitUntil(screen.getSimpleName() + " row " + expected,
				() -> rows(list).getCount() > 0 && expected.equals(text(row(list, 0), textId)));
		return list;
	}

	@Test
	public void summaryPerTypeAndEachTypeOpensItsList() {
		PushPointActivity activity = Robolectric.buildActivity(PushPointActivity.class).setup().get();
		final ListView list = activity.findViewById(R.id.pushPointListView);
		final TextView total = activity.findViewById(R.id.pointTotal_txt);
		// 100 + 10 invite + 1 push + 1 pushed - task price + refund + 3 task push - 3 bad + 3 good - 6 sent + 4 got
		final long balance = 100 + 10 + 1 + 1 + change("TASK_PUBLISH") + change("TASK_REVOKE") + 3 - 3 + 3 - 6 + 4;
		// The task price and refund come from change(), so the sum follows what the server
		// charged. For example, a price of -20 and a refund of +18 would give 100 + 10 + 1 + 1 -
		// 20 + 18 + 3 - 3 + 3 - 6 + 4 = 111.
		synchronized (StandInServer.store()) {
			assertEquals(balance, StandInServer.store().user(me.id()).points);
		}
		// Eleven summary rows, one per type mapped below, and the total label equal to the
		// balance.
		waitUntil("summary", () -> rows(list).getCount() == 11 && String.valueOf(balance).equals(total.getText().toString()));
		Map<String, String> totals = new LinkedHashMap<String, String>();
		Map<String, Class<?>> screens = new LinkedHashMap<String, Class<?>>();
		screens.put("START", PushPointListActivity.class);
		screens.put("INVITE_FRIEND", PushPointListFriendActivity.class);
		screens.put("PUBLISH_BE_PUSHED", PushPointListFriendPushActivity.class);
		screens.put("PUSH_FRIEND_PUBLISH", PushPointListMePushActivity.class);
		screens.put("TASK", PushPointListPushHelpPushActivity.class);
		screens.put("TASK_PUBLISH", PushPointListPublishHelpPushActivity.class);
		screens.put("TASK_REVOKE", PushPointListRevokeHelpPushActivity.class);
		screens.put("GIVE_POINT", PushPointListMeSendPointActivity.class);
		screens.put("GET_POINT", PushPointListFriendSendPointActivity.class);
		screens.put("BAD_COMMENT", PushPointListBadEvaluateActivity.class);
		screens.put("BAD_TO_GOOD_COMMENT", PushPointListChangeGoodActivity.class);
		// Each row is clicked at i + 1 and must start the screen mapped to its point type with my
		// userId and token; its pointTotal text is kept by type.
		for (int i = 0; i < rows(list).getCount(); i++) {
			PushPointInfo info = (PushPointInfo) rows(list).getItem(i);
			totals.put(info.getPointType(), text(row(list, i), R.id.pointTotal));
			list.performItemClick(null, i + 1, i + 1);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(info.getPointType(), screens.get(info.getPointType()).getName(), started.getComponent().getClassName());
			assertEquals(me.userId, started.getStringExtra("userId"));
			assertEquals(me.token, started.getStringExtra("token"));
		}
		// Eleven rows and eleven distinct keys on both sides prove each type appears exactly once.
		assertEquals(screens.keySet(), totals.keySet());
		assertEquals("+10", totals.get("INVITE_FRIEND"));
		// The publish total shows the recorded change as it is, with no added sign, while the
		// invite total shows +10.
		assertEquals(String.valueOf(change("TASK_PUBLISH")), totals.get("TASK_PUBLISH"));
		assertEquals("-6", totals.get("GIVE_POINT"));
		assertEquals("-3", totals.get("BAD_COMMENT"));
	}

	@Test
	public void invitedFriends() {
		list(PushPointListFriendActivity.class, R.id.push_point_listview, R.id.point_list_name, "被邀请的小明");
	}

	@Test
	public void invitedFriendsFromTheDetailCache() {
		// PushPointActivity hands the invited ids on through PointDataManager to the generic list screen
		PushPointActivity detail = Robolectric.buildActivity(PushPointActivity.class).setup().get();
		// The summary must load first: its invite ids in PointDataManager are what the generic
		// PushPointListActivity reads for INVITE_FRIEND.
		final ListView summary = detail.findViewById(R.id.pushPointListView);
		waitUntil("summary", () -> rows(summary).getCount() == 11);
		waitUntil("invite ids", () -> !com.jalrito.push.PointDataManager.getInstance().getInviteFriendIds().isEmpty());
		PushPointListActivity activity = Robolectric.buildActivity(PushPointListActivity.class,
				extras().putExtra("pointType", "INVITE_FRIEND")).setup().get();
		final ListView list = activity.findViewById(R.id.push_point_listview);
		waitUntil("invited friend", () -> list.getAdapter().getCount() == 1);
		assertEquals("被邀请的小明", text(row(list, 0), R.id.point_list_name));
		// The row shows the name and account the invitee registered with in seed().
		assertEquals("ptsdinvitee", text(row(list, 0), R.id.point_list_account_num));
	}

	@Test
	public void friendsWhoPushedMe() {
		ListView list = list(PushPointListFriendPushActivity.class, R.id.push_point_listview, R.id.point_list_name, "ptsd_friend");
		// One push each way in seed(), so each of the two push lists shows a count of 1.
		assertEquals("推我1次", text(row(list, 0), R.id.push_count_two));
	}

	@Test
	public void friendsIPushed() {
		ListView list = list(PushPointListMePushActivity.class, R.id.push_point_listview, R.id.point_list_name, "ptsd_friend");
		assertEquals("我推1次", text(row(list, 0), R.id.push_count_two));
	}

	@Test
	public void helpPushTasksIPushed() {
		ListView list = list(PushPointListPushHelpPushActivity.class, R.id.push_help_push_listview, R.id.pushData, "朋友的推送内容");
		assertEquals("+3分", text(row(list, 0), R.id.push_help_push_point));
	}

	@Test
	public void helpPushTasksIPublished() {
		ListView list = list(PushPointListPublishHelpPushActivity.class, R.id.publish_helppush_listview, R.id.pushData, "我的推送内容");
		// The published task row shows the recorded change followed by 分, while the revoke row
		// below adds a + sign.
		assertEquals(change("TASK_PUBLISH") + "分", text(row(list, 0), R.id.publish_help_push_point));
	}

	@Test
	public void helpPushTasksIRevoked() {
		ListView list = list(PushPointListRevokeHelpPushActivity.class, R.id.revoke_helppush_listview, R.id.pushData, "我的推送内容");
		// The refund is shown with a + sign in front of the recorded change.
		assertEquals("+" + change("TASK_REVOKE") + "分", text(row(list, 0), R.id.revoke_help_push_point));
	}

	@Test
	public void pointsISent() {
		ListView list = list(PushPointListMeSendPointActivity.class, R.id.me_send_point_listview, R.id.userName, "ptsd_friend");
		// Sending 5 is listed as 6 taken out, the same 1.2 ratio rounded up.
		assertEquals("转出6分", text(row(list, 0), R.id.sendPoint));
	}

	@Test
	public void pointsFriendsSentMe() {
		ListView list = list(PushPointListFriendSendPointActivity.class, R.id.friend_send_point_listview, R.id.userName, "ptsd_friend");
		// The friend's gift is listed as +4, the amount given.
		assertEquals("+4分", text(row(list, 0), R.id.sendPoint));
	}

	@Test
	public void badRatings() {
		ListView list = list(PushPointListBadEvaluateActivity.class, R.id.bad_evaluate_listview, R.id.userName, "ptsd_friend");
		assertEquals("朋友的推送内容", text(row(list, 0), R.id.pushData));
		// The bad rating costs 3 on the friend's task content; the list after this one shows the
		// +3 returned when it was changed to good.
		assertEquals("-3分", text(row(list, 0), R.id.evaluatePoint));
	}

	@Test
	public void badRatingsChangedToGood() {
		ListView list = list(PushPointListChangeGoodActivity.class, R.id.good_evaluate_listview, R.id.userName, "ptsd_friend");
		assertEquals("朋友的推送内容", text(row(list, 0), R.id.pushData));
		assertEquals("+3分", text(row(list, 0), R.id.evaluatePoint));
	}
}
