/*
 * Runs an XListView inside a Robolectric activity and feeds it synthetic touch events, counting
 * how often its refresh and load-more listeners fire. Each test fills the list through show,
 * installs counting listeners through listen, then drags or taps and checks the counters and the
 * header texts. Time moves only when the main looper is idled, so each gesture, and any animation
 * or posted work it starts, runs fully under test control. The counters are plain fields, and
 * JUnit builds a new instance for every test method, so each test starts from zero.
 */
package com.jalrito.push.xlistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrito.push.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives XListView with touches as a user would: pull down and let go to refresh, pull up at
 * the end, scroll to the end or tap the footer to load more.
 */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

	private Activity activity;
	private XListView listView;
	private int refreshCount;
	private int loadMoreCount;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so the list gets attached
		// to a visible window and laid out.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		listView = new XListView(activity);
		activity.setContentView(listView);
	}

	private void show(int rows) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < rows; i++) {
			items.add("row " + i);
		}
		// A new adapter replaces any earlier one, and idling afterwards lets the rows be laid out
		// before any touch arrives.
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
		idle();
	}

	private void listen() {
		// Each callback only increments its counter, so the tests assert how many times XListView
		// asked for work, not what a screen would do with it.
		listView.setPullRefreshEnable(new IXListViewRefreshListener() {
			@Override
			public void onRefresh() {
				refreshCount++;
			}
		});
		listView.setPullLoadEnable(new IXListViewLoadMore() {
			@Override
			public void onLoadMore() {
				loadMoreCount++;
			}
		});
		idle();
	}

	private void idle() {
		// Runs everything posted or scheduled on the main looper within the next second of its
		// clock, such as a header or footer settling back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void touch(long downTime, int action, float y) {
		// Sets x to 100 and uses the current uptime as the event time; passing the same downTime
		// to every call ties down, moves and up into one gesture.
		MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 100, y, 0);
		listView.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** A slow drag from fromY to toY (no fling), then the finger is lifted. */
	private void drag(float fromY, float toY) {
		long downTime = SystemClock.uptimeMillis();
		touch(downTime, MotionEvent.ACTION_DOWN, fromY);
		// Twenty moves 50 ms apart: for drag(100, 450) each step adds 17.5 px, so at i = 10 the
		// finger is at 100 + 350 * 10 / 20 = 275.
		int steps = 20;
		for (int i = 1; i <= steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			touch(downTime, MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / steps);
		}
		// Pausing 200 ms at toY before ACTION_UP makes the release follow a still finger rather
		// than come mid-motion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		touch(downTime, MotionEvent.ACTION_UP, toY);
		idle();
	}

	private String headerHint() {
		return ((TextView) listView.findViewById(R.id.xlistview_header_hint_textview)).getText().toString();
	}

	@Test
	public void pullingDownPastTheHeaderAndLettingGoRefreshes() {
		show(3);
		listen();

		// a short pull springs back without refreshing
		drag(100, 150);
		assertEquals(0, refreshCount);

		// A 350 px pull, well past the 50 px one above, which is what starts a refresh.
		drag(100, 450);
		assertEquals(1, refreshCount);
		assertEquals(0, loadMoreCount);
		assertEquals(activity.getString(R.string.xlistview_header_hint_loading), headerHint());

		// no second refresh while one is running
		drag(100, 450);
		assertEquals(1, refreshCount);

		// Ending the refresh with a time text and then calling NotRefreshAtBegin must show that
		// text under the header and put the hint back to normal.
		listView.stopRefresh("05月01日 10:00");
		listView.NotRefreshAtBegin();
		assertEquals("05月01日 10:00",
				((TextView) listView.findViewById(R.id.xlistview_header_time)).getText().toString());
		assertEquals(activity.getString(R.string.xlistview_header_hint_normal), headerHint());

		drag(100, 450);
		assertEquals(2, refreshCount);

		// the screens' own refresh, as if pulled
		listView.stopRefresh("05月01日 10:01");
		// Calls the refresh listener directly, with no gesture, and shows the loading hint just as
		// a pull does.
		listView.startRefresh();
		assertEquals(3, refreshCount);
		assertEquals(activity.getString(R.string.xlistview_header_hint_loading), headerHint());
	}

	@Test
	public void pullingUpAtTheEndLoadsMore() {
		show(3);
		listen();

		// With only three rows the end is already visible, so a 250 px upward pull acts as pulling
		// past the end rather than scrolling.
		drag(300, 50);
		assertEquals(1, loadMoreCount);
		assertEquals(0, refreshCount);

		// still loading: another pull does not ask again
		drag(300, 50);
		assertEquals(1, loadMoreCount);

		listView.stopLoadMore();
		drag(300, 50);
		assertEquals(2, loadMoreCount);

		// the last page came: load more is switched off
		listView.stopLoadMore();
		// Switched off only after stopLoadMore, and idled so the footer settles; the next pull
		// then leaves the count at 2.
		listView.disablePullLoad();
		idle();
		drag(300, 50);
		assertEquals(2, loadMoreCount);
	}

	@Test
	public void tappingTheFooterLoadsMore() {
		show(3);
		listen();
		// Three short rows fit on screen, so the last child laid out is the footer; the assertion
		// below checks it holds the footer content.
		View footer = listView.getChildAt(listView.getChildCount() - 1);
		assertTrue(footer.findViewById(R.id.xlistview_footer_content) != null);
		float y = (footer.getTop() + footer.getBottom()) / 2f;

		long downTime = SystemClock.uptimeMillis();
		// A down and up at the same point with no move in between counts as a tap on the footer.
		touch(downTime, MotionEvent.ACTION_DOWN, y);
		touch(downTime, MotionEvent.ACTION_UP, y);
		idle();
		assertEquals(1, loadMoreCount);
	}

	@Test
	public void scrollingToTheEndLoadsMore() {
		// Sixty rows are more than one screen, so the first drag scrolls the list instead of
		// pulling past its end.
		show(60);
		listen();

		drag(400, 100);
		assertTrue(listView.getFirstVisiblePosition() > 0);
		assertEquals(0, loadMoreCount);

		// Each 100 px drag scrolls a bit further; the cap of 30 keeps the loop finite if the end
		// is never reached.
		for (int i = 0; i < 30 && listView.getLastVisiblePosition() < listView.getCount() - 1; i++) {
			drag(400, 300);
		}
		assertEquals(listView.getCount() - 1, listView.getLastVisiblePosition());
		// Reaching the last row by scrolling asks for more exactly once.
		assertEquals(1, loadMoreCount);
		assertEquals(0, refreshCount);
	}
}
