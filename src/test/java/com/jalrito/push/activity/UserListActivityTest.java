/*
 * Covers the contacts list, its search screen and the friend picker against the StandInServer
 * rule. The other accounts exist only on the server through signInOnServer. The user whose screens
 * run signs in last through ScreenTestSupport.signIn, which also closes the per-user contact
 * database so that this user's file is opened. Friendships come from befriend and raw posts, and
 * each pull to refresh is awaited with waitUntil until the ids shown match. Three helpers turn the
 * list, a set of sessions and the app's user list into sorted id lists, so comparisons do not
 * depend on row order.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.StandInServer.Session;
import com.jalrito.push.model.User;
import com.jalrito.push.xlistview.XListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	/** The ids the list shows, sorted. */
	private static List<Long> shown(ListView list) {
		// Reads the wrapped adapter, which rows takes from behind XListView's header and footer,
		// and casts each item to User. An empty list gives an empty result.
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < rows(list).getCount(); i++) {
			ids.add(((User) rows(list).getItem(i)).getUserId());
		}
		Collections.sort(ids);
		return ids;
	}

	/**
	 * Sorted like shown so the two compare with equals; no sessions gives an empty list.
	 */
	private static List<Long> ids(Session... who) {
		List<Long> ids = new ArrayList<Long>();
		for (Session s : who) {
			ids.add(s.id());
		}
		Collections.sort(ids);
		return ids;
	}

	/**
	 * The contacts the application holds after a sync, used to check what the refresh stored and
	 * not only what it shows.
	 */
	private static List<Long> local() {
		List<Long> ids = new ArrayList<Long>();
		for (User u : PushApplication.getInstance().getUserList()) {
			ids.add(u.getUserId());
		}
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void contactsSyncIncrementallySearchAndInvite() throws Exception {
		Session oscar = StandInServer.signInOnServer("oscarul");
		Session paul = StandInServer.signInOnServer("paulul");
		Session quin = StandInServer.signInOnServer("quinul");
		Session nina = ScreenTestSupport.signIn("ninaul");
		// Quin only posts addFriend to nina, so there is one pending request; that request is the
		// badge's "1" below and does not appear among the contacts.
		befriend(nina, oscar);
		post("addFriend", quin, json("friendId", nina.userId));

		UserListActivity screen = Robolectric.buildActivity(UserListActivity.class).setup().get();
		XListView list = screen.findViewById(R.id.list);
		// the pending request shows as a badge
		waitUntil(() -> screen.findViewById(R.id.friendRequestTotal).getVisibility() == View.VISIBLE);
		assertEquals("1", text(screen, R.id.friendRequestTotal));

		// pull to refresh: the friends come into the local database, then only what changed
		list.startRefresh();
		// The first refresh brings in oscar alone; quin is still only a request.
		waitUntil(() -> shown(list).equals(ids(oscar)));
		assertEquals("1位联系人", text(screen, R.id.friendTotalName));
		befriend(paul, nina);
		list.startRefresh();
		// The second refresh adds paul, and the app's user list matches the screen.
		waitUntil(() -> shown(list).equals(ids(oscar, paul)));
		assertEquals(ids(oscar, paul), local());
		post("delFriend", oscar, json("friendId", nina.userId));
		list.startRefresh();
		// After oscar removes nina, the refresh drops him, so a sync removes contacts as well as
		// adding them.
		waitUntil(() -> shown(list).equals(ids(paul)));
		assertEquals(ids(paul), local());
		// The sync leaves a nonzero latestTime in the "push" prefs.
		assertTrue(screen.getSharedPreferences("push", 0).getLong("latestTime", 0) > 0);

		// search among the contacts
		befriend(oscar, nina);
		list.startRefresh();
		// Oscar is made a friend again so that the search has two names to tell apart.
		waitUntil(() -> shown(list).equals(ids(oscar, paul)));
		EditText query = screen.findViewById(R.id.query);
		query.setText("pa");
		// Filtering happens as the text is set, so no waiting is needed; the count label follows
		// the filtered rows.
		assertEquals(ids(paul), shown(list));
		assertEquals("1位联系人", text(screen, R.id.friendTotalName));
		query.setText("ul"); // inside both names, at the head of neither
		assertEquals(ids(oscar, paul), shown(list));
		query.setText("");
		assertEquals(ids(oscar, paul), shown(list));

		// a contact opens the profile
		list.performItemClick(null, 2, 0);
		// Position 2 is the second data row, because XListView's header takes position 0;
		// friendStatus is 1 for someone who is already a friend.
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(FriendInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(1, profile.getIntExtra("friendStatus", 0));

		// the search screen finds contacts by name or code
		screen.findViewById(R.id.search_user_layout).performClick();
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals(SearchUserActivity.class.getName(), search.getComponent().getClassName());
		SearchUserActivity finder = Robolectric.buildActivity(SearchUserActivity.class, search).setup().get();
		ListView found = finder.findViewById(R.id.list);
		((EditText) finder.findViewById(R.id.query)).setText("oscar");
		// Found by part of the name.
		assertEquals(ids(oscar), shown(found));
		((EditText) finder.findViewById(R.id.query)).setText(paul.userCode);
		// Found by the user code; the row's userName view shows the account name.
		assertEquals(ids(paul), shown(found));
		assertEquals("paulul", text(row(found, 0), R.id.userName));
		found.performItemClick(null, 0, 0);
		Intent fromSearch = shadowOf(finder).getNextStartedActivity();
		// This screen passes userId as a String extra, while the picker returns it as a long.
		assertEquals(paul.userId, fromSearch.getStringExtra("userId"));

		// invite through WeChat
		screen.findViewById(R.id.iv_new_contact).performClick();
		Intent wx = shadowOf(screen).getNextStartedActivity();
		// Only the end of the class name is checked; the command extra must be 2.
		assertTrue(wx.getComponent().getClassName().endsWith(".wxapi.WXEntryActivity"));
		assertEquals(2, wx.getIntExtra("wxstub_command", 0));
	}

	@Test
	public void pickAFriendReturnsIt() throws Exception {
		Session rex = StandInServer.signInOnServer("rexpick");
		Session sam = StandInServer.signInOnServer("sampick");
		// Ted signs in last, so his session and contact database are the ones the picker uses.
		Session ted = ScreenTestSupport.signIn("tedpick");
		befriend(ted, rex);
		befriend(sam, ted);

		SelectUserActivity picker = Robolectric.buildActivity(SelectUserActivity.class).setup().get();
		XListView list = picker.findViewById(R.id.list);
		list.startRefresh();
		waitUntil(() -> shown(list).equals(ids(rex, sam)));

		picker.findViewById(R.id.commit).performClick();
		// Commit with nothing selected shows a toast and leaves the picker open.
		waitForToast("请选择要转赠的对象！");
		assertFalse(picker.isFinishing());

		((EditText) picker.findViewById(R.id.query)).setText("sam");
		assertEquals(ids(sam), shown(list));
		// After the filter, row 0 is sam; tapping its select_img marks the row, and commit then
		// returns RESULT_OK with sam's id as a long, his name and his code.
		row(list, 0).findViewById(R.id.select_img).performClick();
		picker.findViewById(R.id.commit).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(sam.id(), result.getLongExtra("userId", 0));
		assertEquals("sampick", result.getStringExtra("userName"));
		assertEquals(sam.userCode, result.getStringExtra("code"));

		// a tap on a row returns at once
		SelectUserActivity again = Robolectric.buildActivity(SelectUserActivity.class).setup().get();
		ListView list2 = again.findViewById(R.id.list);
		// This picker gets no refresh call, yet its two rows still arrive; waitUntil polls for
		// them.
		waitUntil(() -> rows(list2).getCount() == 2);
		// The row order is not fixed, so r becomes rex's list position with the header counted.
		// For example, with rows [sam, rex] item 0 is not rex, so r = 2.
		int r = ((User) rows(list2).getItem(0)).getUserId() == rex.id() ? 1 : 2;
		// A single tap finishes the picker with that friend, with no commit needed.
		list2.performItemClick(null, r, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals(rex.id(), shadowOf(again).getResultIntent().getLongExtra("userId", 0));
	}
}
