/*
 * Tests the profile screen for a stranger and for a friend. For a stranger it shows details, hides
 * the WeChat id and sends a friend request. For a friend it changes the remark name, reports,
 * opens posts and bad ratings, and deletes the friend. Each test seeds the Store or posts as the
 * other user, then drives the screen. Actions in the "more" popup are reached through the latest
 * popup window. Each follow-up screen is built from the intent the profile started. Deleting
 * finishes the screen, so it comes last.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.befriend;
import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.post;
import static com.jalrito.push.activity.ScreenTestSupport.row;
import static com.jalrito.push.activity.ScreenTestSupport.rows;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.StandInServer.Session;
import com.jalrito.push.server.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendInfoActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	/**
	 * friendStatus tells the screen whether the user is a friend (1) or not (0), which decides the
	 * buttons it shows.
	 */
	private static FriendInfoActivity open(Session who, int friendStatus) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendInfoActivity.class)
				.putExtra("userId", who.userId).putExtra("friendStatus", friendStatus);
		return Robolectric.buildActivity(FriendInfoActivity.class, intent).setup().get();
	}

	/** Taps an entry of the "more" popup. */
	private static void more(FriendInfoActivity screen, int item) {
		screen.findViewById(R.id.more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item)
				.performClick();
	}

	/**
	 * Asserts the started screen's class, then builds and sets it up from that intent.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void strangerProfileShowsTheUserAndSendsARequest() throws Exception {
		Session kim = StandInServer.signInOnServer("infokim");
		Session jon = ScreenTestSupport.signIn("infojon");
		// Status 200 confirms the profile update took effect before the screen loads it.
		assertEquals(200, post("updateUserInfo", kim, json("name", "金小姐", "weixinNbr", "kim_wx", "gender", 2,
				"country", "中国", "province", "440000", "city", "440300", "signature", "天天向上", "age", "90后"))
				.getInt("status"));

		FriendInfoActivity screen = open(kim, 0);
		waitUntil(() -> "金小姐".equals(text(screen, R.id.friend_name)));
		assertEquals(kim.userCode, text(screen, R.id.friend_code));
		assertEquals("广东省 深圳市", text(screen, R.id.friend_address));
		assertEquals("天天向上", text(screen, R.id.friend_signature));
		// The WeChat id set above is hidden from a non-friend, and the add-friend view replaces
		// the send-message button.
		assertEquals("仅好友可见", text(screen, R.id.friend_wx_code));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.add_friend_view).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.send_msg).getVisibility());

		screen.findViewById(R.id.add_friend).performClick();
		// The request is stored as pending from Jon to Kim; no friendship exists until Kim
		// accepts.
		waitForToast("已发送好友请求,等待对方同意");
		Store store = StandInServer.store();
		synchronized (store) {
			assertNotNull(store.pendingRequest(jon.id(), kim.id()));
		}
	}

	@Test
	public void friendProfileRemarkReportPostsBadRatingsAndDelete() throws Exception {
		Session max = StandInServer.signInOnServer("infomax");
		Session liz = ScreenTestSupport.signIn("infoliz");
		befriend(liz, max);
		Store store = StandInServer.store();
		// Builds an item, a one-push task and Max's push of it with a bad rating, which makes the
		// profile's bad-rating count 1.
		synchronized (store) {
			// max pushed a help-push task of liz's, and liz rated the push bad
			Store.Item it = new Store.Item();
			it.id = store.newId();
			it.userId = liz.id();
			it.content = "帮我推一下";
			store.items.put(it.id, it);
			Store.Task t = new Store.Task();
			t.id = store.newId();
			t.userId = liz.id();
			t.itemId = it.id;
			t.pointChange = 1;
			t.pushTotal = 1;
			store.tasks.put(t.id, t);
			Store.TaskPush p = new Store.TaskPush();
			p.id = store.newId();
			p.taskId = t.id;
			p.pushUserId = max.id();
			p.commentType = Store.COMMENT_BAD;
			p.content = "没有推";
			p.commentTime = store.now();
			store.taskPushes.put(p.id, p);
		}

		FriendInfoActivity screen = open(max, 1);
		// The name and bad count load after setup, so both are polled.
		waitUntil(() -> "infomax".equals(text(screen, R.id.friend_name)) && "1".equals(text(screen, R.id.bad_evaluate)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.send_msg).getVisibility());

		// remark name
		more(screen, R.id.set_remark_name);
		FriendNickSetActivity nick = next(screen, FriendNickSetActivity.class);
		((EditText) nick.findViewById(R.id.nick_name)).setText("大麦");
		nick.findViewById(R.id.save).performClick();
		// The nickname screen finishes before the server has saved the remark, so the Store is
		// polled under its lock.
		assertTrue(nick.isFinishing());
		waitUntil(() -> {
			synchronized (store) {
				return "大麦".equals(store.friend(liz.id(), max.id()).remark);
			}
		});

		// report, with the screen's own check first
		more(screen, R.id.jubao);
		InformAgainstActivity report = next(screen, InformAgainstActivity.class);
		// An empty report is refused by the screen itself, before any request.
		report.findViewById(R.id.send).performClick();
		waitForToast("请输入意见信息");
		((EditText) report.findViewById(R.id.feed_back)).setText("  发广告  ");
		report.findViewById(R.id.send).performClick();
		waitForToast("举报成功");
		// The padded text is stored trimmed, as the Report's content check below shows.
		assertTrue(report.isFinishing());
		synchronized (store) {
			Store.Report r = store.reports.get(store.reports.size() - 1);
			assertEquals(liz.id(), r.userId);
			assertEquals(max.id(), r.friendId);
			assertEquals("发广告", r.content);
		}

		// the user's posts and bad ratings
		screen.findViewById(R.id.cryout_layout).performClick();
		// Only the intent for the posts list is checked; that screen is not built here.
		Intent posts = shadowOf(screen).getNextStartedActivity();
		assertEquals(CryOutListActivity.class.getName(), posts.getComponent().getClassName());
		assertEquals(max.userId, posts.getStringExtra("userId"));
		screen.findViewById(R.id.bad_evaluate).performClick();
		UserBadEvaluateListActivity bad = next(screen, UserBadEvaluateListActivity.class);
		ListView list = bad.findViewById(R.id.bad_evaluate_listview);
		// The rater's name and rating text load after the row, so the wait checks them too.
		waitUntil(() -> rows(list).getCount() == 1 && "没有推".equals(text(row(list, 0), R.id.evaluateData))
				&& "infoliz".equals(text(row(list, 0), R.id.userName)));
		assertEquals("帮我推一下", text(row(list, 0), R.id.pushData));

		// delete the friend after the confirm
		more(screen, R.id.delete);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.delFriend).performClick();
		// The screen finishes right after the confirm click, and the toast arrives later. The
		// friendship is removed in both directions.
		assertTrue(screen.isFinishing());
		waitForToast("删除好友成功");
		synchronized (store) {
			assertFalse(store.areFriends(liz.id(), max.id()));
			assertFalse(store.areFriends(max.id(), liz.id()));
		}
	}
}
