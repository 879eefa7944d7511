/*
 * Each test fills server state through StandInServer and CryOutFixture, then opens the mutual-fans
 * tab with openFansTab and drives its filter headers, dialogs and picker screens. Results load
 * asynchronously, so every feed check goes through expect, which polls the list adapter until the
 * wanted texts are present and the others absent. Texts carry System.nanoTime so rows left by
 * other tests cannot match. setUp opens the city database and registers the category table before
 * any screen is built, and tearDown removes exactly those entries again.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.befriend;
import static com.jalrito.push.StandInServer.newEntry;
import static com.jalrito.push.StandInServer.points;
import static com.jalrito.push.activity.CryOutFixture.cryOut;
import static com.jalrito.push.activity.CryOutFixture.freeTimes;
import static com.jalrito.push.activity.CryOutFixture.openFansTab;
import static com.jalrito.push.activity.CryOutFixture.profile;
import static com.jalrito.push.activity.ScreenTestSupport.idle;
import static com.jalrito.push.activity.ScreenTestSupport.openCityDb;
import static com.jalrito.push.activity.ScreenTestSupport.pickProvinceThenCity;
import static com.jalrito.push.activity.ScreenTestSupport.rowShowing;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.jalrito.push.CategoryData;
import com.jalrito.push.CategoryManager;
import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.model.CryOutDataInfo;
import com.jalrito.push.model.PushDataDayInfo;
import com.jalrito.push.server.Store;
import com.jalrito.push.xlistview.XListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's mutual-fans tab (FragmentMutualFans) against the stand-in server: the cry-out feed and its
 * filters, and crying out one of my push entries through DialogSelectCryOut.
 */
@RunWith(RobolectricTestRunner.class)
public class MutualFansTest {

	@Rule
	public StandInServer server = new StandInServer();

	/**
	 * Set by each test from openFansTab; every helper below reads views through it.
	 */
	private FragmentMutualFans fragment;
	/**
	 * The entries added in setUp, kept so tearDown removes only these.
	 */
	private final List<CategoryData> categories = new ArrayList<CategoryData>();

	@Before
	public void setUp() throws Exception {
		openCityDb();
		// The category table the grid titles are matched against (the app itself never fills it).
		for (String[] c : Store.CATEGORIES) {
			CategoryData d = new CategoryData();
			d.categoryCode = c[0];
			d.categoryName = c[1];
			categories.add(d);
			CategoryManager.getInstance().addCategory(d);
		}
	}

	@After
	public void tearDown() {
		// CategoryManager is process-wide: leave it as the other tests expect it.
		CategoryManager.getInstance().getCategoryList().removeAll(categories);
	}

	@Test
	public void feedListsCryOutsAndEachFilterNarrowsIt() throws Exception {
		// The keyword goes only into the first text, so a keyword search can match that row alone.
		String kw = "kw" + System.nanoTime();
		StandInServer.Session alice = StandInServer.signIn("mf-alice");
		StandInServer.Session bob = StandInServer.signInOnServer("mf-bob");
		StandInServer.Session carol = StandInServer.signInOnServer("mf-carol");
		// The number is the gender code the sex filter matches (2 shows as 女 in the profile
		// tests), followed by province and city codes and the age group each filter is checked
		// against.
		profile(alice, "小爱", 2, "440000", "440100", "90后");
		profile(bob, "小波", 1, "110000", "110100", "80后");
		profile(carol, "小卡", 2, "330000", "330100", "90后");
		// Only alice and carol are friends, which is what splits the feed under the relation
		// filter.
		befriend(alice, carol);
		String aliceText = "爱的女装 " + kw;
		String bobText = "波的男装 " + System.nanoTime();
		String carolText = "卡的美食 " + System.nanoTime();
		cryOut(alice, aliceText, "women");
		cryOut(bob, bobText, "men");
		cryOut(carol, carolText, "food");

		fragment = openFansTab();
		// The default relation filter (grid position 0) is "not friends": alice herself and bob, not carol.
		expect(new String[] { aliceText, bobText }, carolText);
		// The row shows the profile name, and the category comes back as its name rather than the
		// code passed to cryOut.
		CryOutDataInfo bobRow = row(bobText);
		assertEquals("小波", bobRow.getUserName());
		assertEquals("男装", bobRow.getCategoryName());

		// Each filter stays set until its 全部 entry is picked, so every narrowing is undone before
		// the next filter is tried; the default relation filter keeps carol's row hidden until the
		// relation filter itself is changed.
		pick(R.id.category_select, R.id.category_grid_layout, 2); // 男装
		expect(new String[] { bobText }, aliceText, carolText);
		assertEquals("男装", text(R.id.category_select));
		pick(R.id.category_select, R.id.category_grid_layout, 12); // 全部
		expect(new String[] { aliceText, bobText }, carolText);

		pick(R.id.sex_select, R.id.sex_grid_layout, 1); // 女
		expect(new String[] { aliceText }, bobText, carolText);
		pick(R.id.sex_select, R.id.sex_grid_layout, 2); // 全部
		expect(new String[] { aliceText, bobText }, carolText);

		pick(R.id.age_select, R.id.age_grid_layout, 2); // 80后
		expect(new String[] { bobText }, aliceText, carolText);
		pick(R.id.age_select, R.id.age_grid_layout, 5); // 全部
		expect(new String[] { aliceText, bobText }, carolText);

		pick(R.id.friend_select, R.id.friend_grid_layout, 1); // 好友
		expect(new String[] { carolText }, aliceText, bobText);
		assertEquals("好友", text(R.id.friend_select));
		pick(R.id.friend_select, R.id.friend_grid_layout, 2); // 全部
		// Relation 全部 lifts the last restriction, so all three rows are expected from here on.
		expect(new String[] { aliceText, bobText, carolText });

		// City: the province picker, then the city picker, hand 广州市 back to the tab.
		view(R.id.station_select).performClick();
		// The picker is only started, not run; its result is handed back by hand with
		// receiveResult, and it must be started with sourceType 1.
		Intent provinceIntent = shadowOf(fragment.getActivity()).getNextStartedActivity();
		assertEquals(AddressProvinceActivity.class.getName(), provinceIntent.getComponent().getClassName());
		assertEquals(1, provinceIntent.getIntExtra("sourceType", -1));
		Intent picked = pickProvinceThenCity(provinceIntent, "广东省", "广州市");
		shadowOf(fragment.getActivity()).receiveResult(provinceIntent, Activity.RESULT_OK, picked);
		assertEquals("广州市", text(R.id.station_select));
		expect(new String[] { aliceText }, bobText, carolText);
		// "Nationwide" clears it.
		view(R.id.station_select).performClick();
		provinceIntent = shadowOf(fragment.getActivity()).getNextStartedActivity();
		// Here the province screen is built for real, so its all_location button produces the
		// result code and intent passed back.
		AddressProvinceActivity province = Robolectric.buildActivity(AddressProvinceActivity.class, provinceIntent).setup().get();
		province.findViewById(R.id.all_location).performClick();
		shadowOf(fragment.getActivity()).receiveResult(provinceIntent, shadowOf(province).getResultCode(),
				shadowOf(province).getResultIntent());
		assertEquals("全国", text(R.id.station_select));
		expect(new String[] { aliceText, bobText, carolText });

		// Keyword: typed into the search box, run by the search icon; the clear button drops it.
		((EditText) view(R.id.query)).setText(kw);
		view(R.id.key_search).performClick();
		expect(new String[] { aliceText }, bobText, carolText);
		view(R.id.search_clear).performClick();
		expect(new String[] { aliceText, bobText, carolText });

		// Find fans: the category picked there narrows the list.
		view(R.id.find_fans).performClick();
		Intent find = shadowOf(fragment.getActivity()).getNextStartedActivity();
		// Position and id 2 select 男装; search_fans must finish the screen, and its result then
		// narrows the feed to bob's row.
		FindFansActivity findFans = Robolectric.buildActivity(FindFansActivity.class, find).setup().get();
		((GridView) findFans.findViewById(R.id.category_grid)).performItemClick(null, 2, 2); // 男装
		findFans.findViewById(R.id.search_fans).performClick();
		assertTrue(findFans.isFinishing());
		shadowOf(fragment.getActivity()).receiveResult(find, shadowOf(findFans).getResultCode(),
				shadowOf(findFans).getResultIntent());
		expect(new String[] { bobText }, aliceText, carolText);

		// A row's push button pushes bob's item and drops the row.
		long bobPoints = points(bob);
		// rowShowing finds the list row whose pushData view shows bob's text; the push button is
		// taken from that row.
		View pushOp = rowShowing((XListView) view(R.id.cry_out_listview), R.id.pushData, bobText).findViewById(R.id.push_op);
		assertTrue("the row's push button shows", pushOp.isShown());
		pushOp.performClick();
		waitForToast("互推成功");
		expect(new String[0], bobText);
		// The pushed user gains exactly Store.BE_PUSHED_POINTS.
		assertEquals(bobPoints + Store.BE_PUSHED_POINTS, points(bob));
		// and a reload leaves it out
		view(R.id.key_search).performClick();
		// With the 男装 filter still set and bob's row gone, the reload returns nothing, which the
		// tab shows through push_friend_notice.
		waitUntil("nothing left", () -> view(R.id.push_friend_notice).getVisibility() == View.VISIBLE);
	}

	@Test
	public void cryOutIsFreeFirstThenCostsPointsAfterConfirming() throws Exception {
		StandInServer.Session me = StandInServer.signIn("mf-crier");
		profile(me, "吆喝者", 1, "440000", "440300", "80后");
		String first = "第一条 " + System.nanoTime();
		String second = "第二条 " + System.nanoTime();
		// Two entries not yet cried out; newEntry returns the server ids used to check yoTime
		// later.
		long firstId = newEntry(me, first, "shoes");
		long secondId = newEntry(me, second, "bags");
		long points = points(me);
		// The account starts with one free cry-out, which the first pick uses up.
		assertEquals(1, freeTimes(me));

		fragment = openFansTab();
		// The tab's private free count is read by reflection (see field); the dialog's path
		// depends on it, so the test waits until it has loaded.
		waitUntil("the free cry-outs known", () -> field("mFreeTimes") == 1);

		// Free: picking an entry cries it out at once.
		pickInDialog(first);
		waitForToast("吃喝成功了");
		// A nonzero yoTime marks the entry as cried out on the server; the store is read while
		// holding its lock.
		synchronized (StandInServer.store()) {
			assertTrue(StandInServer.store().item(firstId).yoTime != 0);
		}
		assertEquals(0, freeTimes(me));
		// A free cry-out leaves the points unchanged.
		assertEquals(points, points(me));
		// key_search reloads the feed, which now lists only the cried-out entry.
		view(R.id.key_search).performClick();
		expect(new String[] { first }, second);

		// No free one left: the cost is confirmed first.
		waitUntil("the free cry-outs reloaded", () -> field("mFreeTimes") == 0 && field("yoPointNeed") == Store.YO_POINT_NEED);
		// The first success toast has the same text, so clearing the toasts keeps it from
		// satisfying the next wait.
		ShadowToast.reset();
		pickInDialog(second);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertTrue(shadowOf(confirm).getMessage().toString().contains(String.valueOf(Store.YO_POINT_NEED)));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("吃喝成功了");
		assertEquals(points - Store.YO_POINT_NEED, points(me));
		synchronized (StandInServer.store()) {
			assertTrue(StandInServer.store().item(secondId).yoTime != 0);
		}
		view(R.id.key_search).performClick();
		expect(new String[] { first, second });
		// The second entry, cried out last, heads the feed.
		assertEquals(second, rows().get(0).getPushData());
	}

	// ---- helpers

	/** Opens the cry-out dialog, waits for my entries and picks the one with this text. */
	private void pickInDialog(String content) {
		// getLatestDialog returns the dialog the cry-out button just opened.
		view(R.id.cryout_op).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		XListView list = dialog.findViewById(R.id.pushDataSetListView);
		// position gives -1 while the adapter is missing or lacks the text, so this waits until
		// the loaded entries reach the list.
		waitUntil("my entries in the dialog", () -> position(list, content) > 0);
		int pos = position(list, content);
		// The adapter position is also passed as the id; after idle the pick must have closed the
		// dialog.
		list.performItemClick(null, pos, pos);
		idle();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Scans the adapter for a PushDataDayInfo with this text, skipping items of other types; a
	 * null adapter or no match gives -1.
	 */
	private static int position(XListView list, String content) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			if (o instanceof PushDataDayInfo && content.equals(((PushDataDayInfo) o).getPushData())) {
				return i;
			}
		}
		return -1;
	}

	/** A view of the tab (the other tabs hold views with the same ids). */
	private View view(int id) {
		return fragment.getView().findViewById(id);
	}

	/** Opens a filter header and taps a grid entry. */
	private void pick(int header, int grid, int position) {
		// The header click must show the grid before an item is tapped; idle lets the pick take
		// effect.
		view(header).performClick();
		GridView g = (GridView) view(grid);
		assertTrue(g.isShown());
		g.performItemClick(null, position, position);
		idle();
	}

	private String text(int id) {
		return ScreenTestSupport.text(fragment.getView(), id);
	}

	/**
	 * Keeps only CryOutDataInfo items from the feed adapter; it assumes the list already has an
	 * adapter, as a null one throws.
	 */
	private List<CryOutDataInfo> rows() {
		List<CryOutDataInfo> out = new ArrayList<CryOutDataInfo>();
		ListAdapter a = ((XListView) view(R.id.cry_out_listview)).getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof CryOutDataInfo) {
				out.add((CryOutDataInfo) a.getItem(i));
			}
		}
		return out;
	}

	/**
	 * The first row with exactly this text, or null when there is none.
	 */
	private CryOutDataInfo row(String content) {
		for (CryOutDataInfo r : rows()) {
			if (content.equals(r.getPushData())) {
				return r;
			}
		}
		return null;
	}

	/** Waits until the feed holds every text of shown and none of hidden. */
	private void expect(String[] shown, String... hidden) {
		// The label names the shown texts so a timeout says which feed was awaited; with an empty
		// shown array it only waits for the hidden texts to disappear.
		waitUntil("feed " + String.join(",", shown), () -> {
			for (String s : shown) {
				if (row(s) == null) {
					return false;
				}
			}
			for (String h : hidden) {
				if (row(h) != null) {
					return false;
				}
			}
			return true;
		});
	}

	/**
	 * Reads a private long field of the fragment; getLong also accepts int fields by widening, and
	 * reflection failures become IllegalStateException so callers need no checked exception.
	 */
	private long field(String name) {
		try {
			Field f = FragmentMutualFans.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getLong(fragment);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
