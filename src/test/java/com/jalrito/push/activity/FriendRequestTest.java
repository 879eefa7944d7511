package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.post;
import static com.jalrito.push.activity.ScreenTestSupport.row;
import static com.jalrito.push.activity.ScreenTestSupport.rows;
import static com.jalrito.push.activity.ScreenTestSupport.search;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.StandInServer.Session;
import com.jalrito.push.model.User;
import com.jalrito.push.server.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {

	@Rule
	public StandInServer server = new StandInServer();

	@Test
	public void addFriendFindsUsersByCodeNameOrMobileAndSendsARequest() {
		Session bob = StandInServer.signInOnServer("addbob");
		Session cat = StandInServer.signInOnServer("addcat");
		Session amy = ScreenTestSupport.signIn("addamy");
		Store store = StandInServer.store();
		// The mobile number is written straight into the store so that the search by mobile below
		// has something to match.
		synchronized (store) {
			bob.user().mobile = "13900007001";
		}
		AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		EditText box = screen.findViewById(R.id.search_friend);
		ListView list = screen.findViewById(R.id.friendListView);

		// an empty box finds nobody
		screen.findViewById(R.id.search_friend_img).performClick();
		waitForToast("没有查找记录!");
		assertEquals(0, rows(list).getCount());

		// by code, by nickname, by mobile
		String[][] searches = { { bob.userCode, "addbob" }, { "addcat", "addcat" }, { "13900007001", "addbob" } };
		for (String[] q : searches) {
			search(box, q[0]);
			// Waiting for the name as well as the count avoids passing on rows left over from the
			// previous search.
			waitUntil(() -> rows(list).getCount() == 1 && q[1].equals(text(row(list, 0), R.id.userName)));
			assertEquals("添加", text(row(list, 0), R.id.add_name));
		}
		// After the search by mobile, the row's mobile view holds the user's code.
		assertEquals(bob.userCode, text(row(list, 0), R.id.mobile));
		row(list, 0).findViewById(R.id.add_op).performClick();
		waitForToast("已发送好友请求,等待对方同意");
		// Sending a request takes the row off the list.
		assertEquals(0, rows(list).getCount());
		synchronized (store) {
			assertNotNull(store.pendingRequest(amy.id(), bob.id()));
			// Only the tapped user received a request, not the other user found earlier.
			assertNull(store.pendingRequest(amy.id(), cat.id()));
		}

		// oneself is labelled, not offered
		search(box, amy.userCode);
		waitUntil(() -> rows(list).getCount() == 1);
		assertEquals("自己", text(row(list, 0), R.id.add_name));
	}

	@Test
	public void addFriendLoadsTheNextPageOfResults() {
		// Eleven matching users give a full first page of ten and a single row on page two.
		for (int i = 0; i < 11; i++) {
			StandInServer.signInOnServer("pagepal" + i);
		}
		ScreenTestSupport.signIn("page-seeker");
		AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.friendListView);
		search(screen.findViewById(R.id.search_friend), "pagepal");
		waitUntil(() -> rows(list).getCount() == 10);

		// the footer asks for page 2: the one row left, not page 1 again
		((View) list.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
		// The test first waits for more than ten rows, then idles and expects exactly eleven. That
		// tells page 2 apart from a repeat of page 1, which would have given twenty.
		waitUntil(() -> rows(list).getCount() > 10);
		ScreenTestSupport.idle();
		assertEquals(11, rows(list).getCount());
	}

	@Test
	public void requestScreenSearchShowsOneCardAndSendsARequest() {
		Session cid = StandInServer.signInOnServer("reqcid");
		ScreenTestSupport.signIn("reqbea");
		FriendRequestActivity screen = Robolectric.buildActivity(FriendRequestActivity.class).setup().get();
		EditText box = screen.findViewById(R.id.search_friend);
		View card = screen.findViewById(R.id.search_result_layout);

		// This screen shows one card rather than a list. An empty query gives its own toast and
		// keeps the card hidden.
		search(box, "");
		waitForToast("未搜索到记录");
		assertEquals(View.GONE, card.getVisibility());

		search(box, cid.userCode);
		waitUntil(() -> card.getVisibility() == View.VISIBLE);
		assertEquals("reqcid", text(screen, R.id.search_user_name));
		assertEquals(cid.userCode, text(screen, R.id.search_user_code));
		assertEquals("添加", text(screen, R.id.search_user_add_name));
		screen.findViewById(R.id.search_user_add_name).performClick();
		waitForToast("已发送好友请求,等待对方同意");
		assertEquals("已请求", text(screen, R.id.search_user_add_name));
		// Once the request is sent, the button loses its listener and keeps only the changed
		// label.
		assertFalse("a second tap sends nothing", screen.findViewById(R.id.search_user_add_name).hasOnClickListeners());

		// Searching the same user again shows the pending label that the server now returns.
		search(box, cid.userCode);
		waitUntil(() -> "请求中".equals(text(screen, R.id.search_user_add_name)));
	}

	@Test
	public void incomingRequestsAreAcceptedOrIgnored() throws Exception {
		Session dan = StandInServer.signInOnServer("inkdan");
		Session eve = StandInServer.signInOnServer("inkeve");
		Session fay = ScreenTestSupport.signIn("inkfay");
		// Both requests go to the screen's user, so its list starts with two rows.
		post("addFriend", dan, json("friendId", fay.userId));
		post("addFriend", eve, json("friendId", fay.userId));

		FriendRequestActivity screen = Robolectric.buildActivity(FriendRequestActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.friendRequestListView);
		waitUntil(() -> rows(list).getCount() == 2);

		rowOf(list, dan).findViewById(R.id.add_op).performClick();
		waitForToast("已成为好友");
		waitUntil(() -> rows(list).getCount() == 1);
		Store store = StandInServer.store();
		synchronized (store) {
			// An accepted request makes the two users friends in both directions.
			assertTrue(store.areFriends(fay.id(), dan.id()));
			assertTrue(store.areFriends(dan.id(), fay.id()));
		}
		// the new friend is kept in the local contacts too
		waitUntil(() -> {
			// The accepted friend is also added to the application's user list, found there by id.
			for (User u : PushApplication.getInstance().getUserList()) {
				if (u.getUserId() == dan.id()) {
					return true;
				}
			}
			return false;
		});

		rowOf(list, eve).findViewById(R.id.cancel_op).performClick();
		waitForToast("已忽略好友请求");
		waitUntil(() -> rows(list).getCount() == 0);
		synchronized (store) {
			assertFalse(store.areFriends(fay.id(), eve.id()));
			// Ignoring a request removes it without making the users friends.
			assertNull(store.pendingRequest(eve.id(), fay.id()));
		}
	}

	/**
	 * Finds a row by the user id of its adapter item rather than by its position. If no item
	 * matches, the test fails with the user's id.
	 */
	private static View rowOf(ListView list, Session who) {
		for (int i = 0; i < rows(list).getCount(); i++) {
			if (((User) rows(list).getItem(i)).getUserId() == who.id()) {
				return row(list, i);
			}
		}
		throw new AssertionError("no row for " + who.userId);
	}
}
