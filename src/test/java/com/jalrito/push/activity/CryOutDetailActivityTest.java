package com.jalrito.push.activity;

import static com.jalrito.push.activity.CryOutFixture.cryOut;
import static com.jalrito.push.activity.CryOutFixture.openFansTab;
import static com.jalrito.push.activity.CryOutFixture.profile;
import static com.jalrito.push.activity.ScreenTestSupport.idle;
import static com.jalrito.push.activity.ScreenTestSupport.openCityDb;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.model.CryOutDataInfo;
import com.jalrito.push.server.Store;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.xlistview.XListView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A cry-out's detail (CryOutDetailActivity), opened from the fans feed, and one user's cry-outs (CryOutListActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class CryOutDetailActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		// The detail screen and the profile set up through CryOutFixture use province and city
		// codes, so the city database is opened before every test.
		openCityDb();
	}

	@Test
	public void detailAddsThePosterReportsOpensHisProfileAndIgnores() throws Exception {
		// signIn makes the viewer the user the screens act as, while signInOnServer only creates
		// the poster on the server so fixtures can post for him.
		StandInServer.Session me = StandInServer.signIn("cod-viewer");
		StandInServer.Session poster = StandInServer.signInOnServer("cod-poster");
		profile(poster, "吆喝王", 1, "440000", "440100", "80后");
		// The nanoTime suffix keeps the text unique, so position() matches this cry-out and not
		// one left by another test.
		String text = "来看看我的新品 " + System.nanoTime();
		long itemId = cryOut(poster, text, "shoes");

		FragmentMutualFans fans = openFansTab();
		Intent open = openFromFeed(fans, text);
		// The feed passes the item id, the poster's id and friendStatus 0 (not yet friends); later
		// steps expect this status to become 1.
		assertEquals(itemId, open.getLongExtra("pushDataId", -1));
		assertEquals(poster.id(), open.getLongExtra("pushUserId", -1));
		assertEquals(0, open.getIntExtra("friendStatus", -1));
		CryOutDetailActivity detail = Robolectric.buildActivity(CryOutDetailActivity.class, open).setup().get();
		assertEquals("吆喝王", text(detail, R.id.userName));
		assertEquals(text, text(detail, R.id.push_data));
		// The poster's code arrives after a separate request, so the test polls for it rather than
		// reading it right after setup.
		waitUntil("the poster's code", () -> poster.userCode.equals(text(detail, R.id.push_account)));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.add_friend).getVisibility());

		// Add the poster as a friend.
		detail.findViewById(R.id.add_friend).performClick();
		// Adding succeeds when the add button turns INVISIBLE, not GONE; the wait is on that exact
		// state.
		waitUntil("friends", () -> detail.findViewById(R.id.add_friend).getVisibility() == View.INVISIBLE);
		assertTrue(text(detail, R.id.friend_info).startsWith("你和他(她)已经是好友"));
		// The Store is read while holding its own monitor, the same lock the fixtures take when
		// they change it.
		synchronized (StandInServer.store()) {
			assertTrue(StandInServer.store().areFriends(me.id(), poster.id()));
		}
		// The most recent broadcast is the one the add triggered; it carries the push type and
		// friendId, and the fans tab updates its row from it.
		Intent broadcast = last(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		assertEquals(PushConst.PUSH_TYPE_CODE.CRYOUTDETAIL_ADDFRIEND_TYPE, broadcast.getSerializableExtra("PUSH_TYPE"));
		assertEquals(poster.id(), broadcast.getLongExtra("friendId", -1));
		// idle() lets the fans fragment process the broadcast before its row is read.
		idle();
		assertEquals(1, row(fans, text).getFriendStatus()); // the fans list no longer offers to add him

		// Report it.
		detail.findViewById(R.id.jubao).performClick();
		// The report screen is not launched by Robolectric, so it is built by hand from the
		// captured intent.
		Intent report = shadowOf(detail).getNextStartedActivity();
		assertEquals(InformAgainstActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(itemId, report.getLongExtra("pushDataId", -1));
		// handleCode 2 marks this as a report of the cry-out, and the stored Report must carry the
		// same code.
		assertEquals(2, report.getIntExtra("handleCode", -1));
		InformAgainstActivity inform = Robolectric.buildActivity(InformAgainstActivity.class, report).setup().get();
		((EditText) inform.findViewById(R.id.feed_back)).setText("虚假宣传");
		inform.findViewById(R.id.send).performClick();
		waitForToast("举报成功");
		synchronized (StandInServer.store()) {
			Store.Report r = last(StandInServer.store().reports);
			assertEquals(itemId, r.pushDataId);
			assertEquals(poster.id(), r.friendId);
			assertEquals(2, r.handleCode);
			assertEquals("虚假宣传", r.content);
		}

		// The poster's profile.
		detail.findViewById(R.id.user_info).performClick();
		Intent profile = shadowOf(detail).getNextStartedActivity();
		assertEquals(FriendInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(String.valueOf(poster.id()), profile.getStringExtra("userId"));
		// The profile intent already says friendStatus 1, showing that the detail screen kept the
		// status it got from the add.
		assertEquals(1, profile.getIntExtra("friendStatus", -1));

		// Ignore it (the screen's only push/ignore control sends handleCode 0).
		detail.findViewById(R.id.delete_op).performClick();
		// Ignoring calls the server, then finishes the screen, so the toast is awaited before
		// isFinishing is checked.
		waitForToast("忽略成功");
		assertTrue(detail.isFinishing());
		synchronized (StandInServer.store()) {
			assertTrue(StandInServer.store().handled(me.id(), itemId, true, Store.HANDLE_IGNORE));
		}
	}

	@Test
	public void oneUsersCryOutsOpenTheirDetail() throws Exception {
		StandInServer.signIn("col-viewer");
		StandInServer.Session poster = StandInServer.signInOnServer("col-poster");
		String older = "旧吆喝 " + System.nanoTime();
		String newer = "新吆喝 " + System.nanoTime();
		cryOut(poster, older, "home");
		// (the second cry-out of the day is paid with points)
		long newerId = cryOut(poster, newer, "baby");

		// This test never starts PushMainActivity, so its static context is filled with a bare
		// activity before the list screen is built.
		PushMainActivity.context = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CryOutListActivity.class)
				.putExtra("userId", poster.userId).putExtra("imgUrl", "").putExtra("userName", "吆喝的人")
				.putExtra("friendStatus", 0);
		CryOutListActivity list = Robolectric.buildActivity(CryOutListActivity.class, in).setup().get();
		XListView view = list.findViewById(R.id.cryoutListView);
		// rows() counts only CryOutDataInfo items, so the wait ends once both of the poster's
		// cry-outs have loaded.
		waitUntil("two cry-outs", () -> rows(view) == 2);
		// Adapter position 1 holds the newest cry-out, so the newer one is listed first; its
		// "baby" category is shown by name.
		CryOutDataInfo first = (CryOutDataInfo) view.getAdapter().getItem(1);
		assertEquals(newer, first.getPushData());
		assertEquals("母婴", first.getCategoryName());
		assertEquals("吆喝的人", first.getUserName());

		// Tapping position 1 opens the newer cry-out. Its pushDayNum of 2 reflects that it was the
		// poster's second cry-out of the day.
		view.performItemClick(null, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(CryOutDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(newerId, open.getLongExtra("pushDataId", -1));
		assertEquals(poster.id(), open.getLongExtra("pushUserId", -1));
		assertEquals(2, open.getLongExtra("pushDayNum", -1));
	}

	/** Taps the row with this text in the fans tab; returns the detail intent. */
	private static Intent openFromFeed(FragmentMutualFans fans, String text) {
		// Waits for a match above position 0: position() returns -1 until the feed has loaded the
		// row, and in this list rows start at position 1.
		XListView feed = fans.getView().findViewById(R.id.cry_out_listview);
		waitUntil("the cry-out in the feed", () -> position(feed, text) > 0);
		int pos = position(feed, text);
		feed.performItemClick(null, pos, pos);
		Intent open = shadowOf(fans.getActivity()).getNextStartedActivity();
		assertEquals(CryOutDetailActivity.class.getName(), open.getComponent().getClassName());
		return open;
	}

	/**
	 * Returns null when the text is not in the feed; the caller then fails on the null
	 * dereference.
	 */
	private static CryOutDataInfo row(FragmentMutualFans fans, String text) {
		XListView feed = fans.getView().findViewById(R.id.cry_out_listview);
		int pos = position(feed, text);
		return pos < 0 ? null : (CryOutDataInfo) feed.getAdapter().getItem(pos);
	}

	/**
	 * Scans the adapter in order and returns the first position whose cry-out text equals text,
	 * skipping non-cry-out items. A missing adapter or no match gives -1.
	 */
	private static int position(XListView list, String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof CryOutDataInfo && text.equals(((CryOutDataInfo) a.getItem(i)).getPushData())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Counts only CryOutDataInfo items, so any other items the adapter returns are not counted.
	 */
	private static int rows(XListView list) {
		ListAdapter a = list.getAdapter();
		int n = 0;
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof CryOutDataInfo) {
				n++;
			}
		}
		return n;
	}

	private static <T> T last(List<T> list) {
		// Asserting first makes an empty list fail as a test assertion instead of an index
		// exception.
		assertFalse(list.isEmpty());
		return list.get(list.size() - 1);
	}
}
