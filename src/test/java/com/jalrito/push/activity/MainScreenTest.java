package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.befriend;
import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.post;
import static com.jalrito.push.activity.ScreenTestSupport.idle;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.wxapi.WXEntryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public StandInServer server = new StandInServer();

	@Test
	public void fourTabsAndTheMeTab() throws Exception {
		StandInServer.Session me = ScreenTestSupport.signIn("main-dora");
		befriend(StandInServer.signInOnServer("main-eve"), me);
		// setup() drives the activity through create, start and resume, so the bar and the tab
		// fragments exist when it returns.
		PushMainActivity main = Robolectric.buildActivity(PushMainActivity.class).setup().get();
		ViewGroup bar = main.findViewById(R.id.main_radio);
		String[] titles = { "微空间", "互粉", "好友", "我" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(bar.getChildAt(i), R.id.tab_title));
		}
		// The test relies on this list holding the tab fragments in bar order, index 0 for the
		// first tab and index 3 for the me tab.
		List<Fragment> tabs = main.getSupportFragmentManager().getFragments();
		assertTrue(tabs.get(0).isVisible() && !tabs.get(3).isVisible());
		bar.getChildAt(3).performClick();
		// The switch is checked only after idle(), against the same fragment objects fetched
		// before the click.
		idle();
		assertTrue(tabs.get(3).isVisible() && !tabs.get(0).isVisible());

		View meTab = tabs.get(3).getView();
		assertEquals("main-dora", text(meTab, R.id.user_name));
		assertEquals("微宇宙号:" + me.userCode, text(meTab, R.id.user_code));
		// The friend total loads after the tab appears, so it is polled; it should reach 1 from
		// the single friendship made above.
		waitUntil(() -> "1".equals(text(meTab, R.id.pushFriendTotal)));
		assertEquals(String.valueOf(me.user().points), text(meTab, R.id.pushPointTotal));

		// Each row pairs a clickable view id on the me tab with the activity class its click must
		// start.
		Object[][] menu = { { R.id.push_data, PushDataSetActivity.class }, { R.id.my_info, MyInfomationActivity.class },
				{ R.id.push_setting, SettingActivity.class }, { R.id.push_pointmanager, PointManagerActivity.class },
				{ R.id.user_push_help, UseHelpActivity.class }, { R.id.help_push, HelpPushIndexActivity.class },
				{ R.id.send_point, PointSendFriendActivity.class }, { R.id.userPoint_layout, PushPointActivity.class },
				{ R.id.userFriend_layout, UserListActivity.class } };
		for (Object[] row : menu) {
			meTab.findViewById((Integer) row[0]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each click is matched to
			// exactly the intent it started.
			assertEquals(((Class<?>) row[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void friendsTabShowsTotalsAndOpensItsScreens() throws Exception {
		StandInServer.Session me = ScreenTestSupport.signIn("main-alice");
		befriend(StandInServer.signInOnServer("main-carol"), me);
		// A pending request from a third user, with no befriend, gives the request count of 1,
		// separate from the one confirmed friend.
		post("addFriend", StandInServer.signInOnServer("main-bob"), json("friendId", me.userId));

		PushMainActivity main = Robolectric.buildActivity(PushMainActivity.class).setup().get();
		ViewGroup bar = main.findViewById(R.id.main_radio);
		// Bar index of the 好友 tab, as in the titles of the first test.
		int friendTab = 2;
		waitUntil(() -> "1".equals(text(main, R.id.friendRequestTotal)));
		assertEquals("1", text(main, R.id.topFriendTotal));
		assertEquals("1", text(bar.getChildAt(friendTab), R.id.tab_title_sum));

		main.findViewById(R.id.friend_request).performClick();
		assertEquals(FriendRequestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.my_friend).performClick();
		assertEquals(MyFriendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.add_friend).performClick();
		// The add-friend intent is fed to WXEntryActivity, which must answer with the
		// share-success toast.
		Intent wechat = shadowOf(main).getNextStartedActivity();
		Robolectric.buildActivity(WXEntryActivity.class, wechat).setup();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}
}
