package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.befriend;
import static com.jalrito.push.activity.ScreenTestSupport.row;
import static com.jalrito.push.activity.ScreenTestSupport.rows;
import static com.jalrito.push.activity.ScreenTestSupport.search;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFriendActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	@Test
	public void listsSearchesAndDeletesFriends() throws Exception {
		Session gus = StandInServer.signInOnServer("myfgus");
		Session hal = StandInServer.signInOnServer("myfhal");
		// Only this session is signed in on the device; the other two exist only on the server.
		Session fox = ScreenTestSupport.signIn("myffox");
		befriend(gus, fox);
		befriend(fox, hal);

		MyFriendActivity screen = Robolectric.buildActivity(MyFriendActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.friendListView);
		waitUntil(() -> rows(list).getCount() == 2);

		// search by name, then a search that finds nobody keeps the list
		EditText box = screen.findViewById(R.id.search_friend);
		search(box, "myfhal");
		waitUntil(() -> rows(list).getCount() == 1);
		assertEquals("myfhal", text(row(list, 0), R.id.userName));
		assertEquals(hal.userCode, text(row(list, 0), R.id.mobile));
		// A search with no match shows a toast and leaves the previous single-row result in place.
		box.setText("nobody-here");
		screen.findViewById(R.id.search_friend_img).performClick();
		waitForToast("未找到相关好友记录");
		assertEquals(1, rows(list).getCount());

		// a row opens the friend's profile
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(FriendInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(hal.userId, open.getStringExtra("userId"));
		assertEquals(1, open.getIntExtra("friendStatus", 0));

		// all friends again, then delete one after the confirm
		box.setText("");
		screen.findViewById(R.id.search_friend_img).performClick();
		waitUntil(() -> rows(list).getCount() == 2);
		// editName toggles edit mode: its label reads 确定 while editing and 编辑 again after the
		// deletion.
		screen.findViewById(R.id.editName).performClick();
		assertEquals("确定", text(screen, R.id.editName));
		// Row order is not fixed, so gus's row index is worked out from the adapter's first item.
		int g = ((User) rows(list).getItem(0)).getUserId() == gus.id() ? 0 : 1;
		View del = row(list, g).findViewById(R.id.delOp);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.delFriend).performClick();
		waitForToast("删除好友成功");
		assertEquals(1, rows(list).getCount());
		assertEquals("myfhal", text(row(list, 0), R.id.userName));
		assertEquals("编辑", text(screen, R.id.editName));
		// The deletion must remove the friendship in both directions and leave the other
		// friendship intact.
		Store store = StandInServer.store();
		synchronized (store) {
			assertFalse(store.areFriends(fox.id(), gus.id()));
			assertFalse(store.areFriends(gus.id(), fox.id()));
			assertTrue(store.areFriends(fox.id(), hal.id()));
		}
	}
}
