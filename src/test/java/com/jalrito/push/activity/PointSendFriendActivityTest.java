/*
 * Walks the give-points flow from picking the friend to both histories. The friend is picked in
 * SelectUserActivity, and its result is handed back by hand with receiveResult. The amount field
 * is then tried empty, at zero, above the balance and at 10, against the toasts, notice and totals
 * the screen shows. The confirm dialog sends the 10 points. Both balances are then read from the
 * server's Store under its lock. Finally the sender's and the receiver's history screens are
 * opened to see the gift from each side.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.befriend;
import static com.jalrito.push.activity.ScreenTestSupport.row;
import static com.jalrito.push.activity.ScreenTestSupport.rows;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.server.Store;
import com.jalrito.push.xlistview.XListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Give points to a friend (PointSendFriendActivity): the friend is picked in SelectUserActivity, the amount is
 * checked as the screen checks it, the confirm dialog sends it; then both balances on the stand-in server, my
 * gift history (MeSendFriendPointListActivity) and the friend's received points.
 */
@RunWith(RobolectricTestRunner.class)
public class PointSendFriendActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	/**
	 * Taps commit and asserts that the newest toast carries the given text.
	 */
	private static void commit(Activity activity, String toast) {
		activity.findViewById(R.id.commit).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkSendAndHistories() {
		StandInServer.Session friend = StandInServer.signInOnServer("ptss_friend");
		StandInServer.Session me = ScreenTestSupport.signIn("ptss_me");
		// befriend makes the friend the one row the picker's list must show after its refresh.
		befriend(me, friend);
		PointSendFriendActivity activity = Robolectric.buildActivity(PointSendFriendActivity.class,
				new Intent().putExtra("friendId", "")).setup().get();
		final TextView myPoint = activity.findViewById(R.id.my_point);
		// The balance label carries the 分 unit and starts at 100 for a new user.
		waitUntil("balance", () -> "100分".equals(myPoint.getText().toString()));

		// Committing before any recipient is chosen only toasts.
		commit(activity, "请选择要转赠的对象！");

		// pick the friend in SelectUserActivity
		activity.findViewById(R.id.add_send_friend_layout).performClick();
		// The picker is started for a result. The test builds SelectUserActivity from that same
		// intent and later returns its result through receiveResult, because Robolectric does not
		// pass results between activities on its own.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SelectUserActivity.class.getName(), pick.getComponent().getClassName());
		SelectUserActivity select = Robolectric.buildActivity(SelectUserActivity.class, pick).setup().get();
		final XListView friends = select.findViewById(R.id.list);
		friends.startRefresh(); // pull down: the friends come from the server
		waitUntil("friend list", () -> rows(friends).getCount() == 1);
		// The list's click positions run one ahead of the adapter's indexes, so position 1 is the
		// only friend.
		friends.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("ptss_friend", ((TextView) activity.findViewById(R.id.send_friend_name)).getText().toString());

		EditText amount = activity.findViewById(R.id.send_point);
		// An empty field and "0" give the same minimum toast, so at least 1 point must be entered.
		commit(activity, "转赠积分至少1分！");
		amount.setText("0");
		commit(activity, "转赠积分至少1分！");
		// 90 costs ceil(90 x 1.2) = 108 > 100; the most that can be given is 100 x 10 / 12 = 83
		amount.setText("90");
		// The notice appears as soon as the text changes, before any commit.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sendPointNotice).getVisibility());
		assertEquals("最多可转赠83分", ((TextView) activity.findViewById(R.id.sendPointNotice)).getText().toString());
		commit(activity, "转赠积分不足，快去赚取积分吧！");
		// A short balance stops at the toast; no confirm dialog is shown.
		assertEquals(null, ShadowDialog.getLatestDialog());

		// 10 costs 12
		amount.setText("10");
		// The cost is 10 x 1.2 = 12, and the balance label already shows 100 - 12 = 88 before
		// anything is sent.
		assertEquals("12分", ((TextView) activity.findViewById(R.id.send_total_point)).getText().toString());
		assertEquals("88分", myPoint.getText().toString());
		activity.findViewById(R.id.commit).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定赠送给ptss_friend 10积分吗？",
				((TextView) confirm.findViewById(R.id.send_point_data)).getText().toString());
		confirm.findViewById(R.id.commit_send).performClick();
		// Polls until the screen finishes, then checks its success toast and RESULT_OK.
		waitUntil("sent", () -> activity.isFinishing());
		assertEquals("转增成功(转增积分10)", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Both balances are read while holding the store's monitor. Me is 100 - 12 = 88 and the
		// friend is 100 + 10 = 110, so the extra 2 points are charged to me but not passed on.
		synchronized (StandInServer.store()) {
			Store store = StandInServer.store();
			assertEquals(88, store.user(me.id()).points);
			assertEquals(110, store.user(friend.id()).points);
		}

		// my history: the gift opens from the send screen
		activity.findViewById(R.id.send_point_list).performClick();
		// send_point_list starts the history screen; the test builds it from that started intent.
		Intent history = shadowOf(activity).getNextStartedActivity();
		assertEquals(MeSendFriendPointListActivity.class.getName(), history.getComponent().getClassName());
		MeSendFriendPointListActivity mine = Robolectric.buildActivity(MeSendFriendPointListActivity.class, history).setup().get();
		final ListView sent = mine.findViewById(R.id.send_friend_point_listview);
		// Waits until exactly one row shows the friend's name. The row must show the 12 spent as
		// its amount and 88 as the balance left.
		waitUntil("my history", () -> rows(sent).getCount() == 1 && "ptss_friend".equals(text(row(sent, 0), R.id.userName)));
		assertEquals("转出12分", text(row(sent, 0), R.id.sendPoint));
		assertEquals("88分", text(row(sent, 0), R.id.sendTotalPoint));

		// the friend's history: points friends gave him
		StandInServer.Session friendNow = StandInServer.signIn("ptss_friend");
		// Signing in as the friend gives a userId and token that are passed as extras, the way the
		// point detail screens receive them.
		PushPointListFriendSendPointActivity his = Robolectric.buildActivity(PushPointListFriendSendPointActivity.class,
				new Intent().putExtra("userId", friendNow.userId).putExtra("token", friendNow.token)).setup().get();
		final ListView got = his.findViewById(R.id.friend_send_point_listview);
		waitUntil("friend's history", () -> rows(got).getCount() == 1 && "ptss_me".equals(text(row(got, 0), R.id.userName)));
		// The receiver sees +10, the amount given, not the 12 the sender paid.
		assertEquals("+10分", text(row(got, 0), R.id.sendPoint));
		assertTrue(text(row(got, 0), R.id.sendTime).startsWith("获赠时间："));
	}
}
