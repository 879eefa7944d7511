/*
 * Tests rating the helpers of a help-push task and changing those ratings, then a rating's detail
 * and the list of a friend's help-pushes to rate. Each test builds users and tasks through
 * StandInServer and HelpPushFixture, then walks the screens from the hub onward. Each next screen
 * is built from the intent the previous one started (ScreenTestSupport.next). Results are checked
 * on the screens and in the Store's TaskPush records. The private helpers find rows by user name,
 * which loads after the list itself. They also switch ViewPager tabs and reach a screen's decor
 * view for ScreenTestSupport.count. Ratings change the helper's points, and the test checks the
 * exact totals after each change.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.befriend;
import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.newEntry;
import static com.jalrito.push.StandInServer.points;
import static com.jalrito.push.StandInServer.post;
import static com.jalrito.push.activity.HelpPushFixture.publishTask;
import static com.jalrito.push.activity.HelpPushFixture.pushOf;
import static com.jalrito.push.activity.HelpPushFixture.pushTask;
import static com.jalrito.push.activity.ScreenTestSupport.cameraOutput;
import static com.jalrito.push.activity.ScreenTestSupport.count;
import static com.jalrito.push.activity.ScreenTestSupport.next;
import static com.jalrito.push.activity.ScreenTestSupport.pickFromGallery;
import static com.jalrito.push.activity.ScreenTestSupport.row;
import static com.jalrito.push.activity.ScreenTestSupport.rows;
import static com.jalrito.push.activity.ScreenTestSupport.started;
import static com.jalrito.push.activity.ScreenTestSupport.tapRow;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.toast;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Rating the helpers of a help-push task, changing ratings, a rating's detail, and a friend's help-pushes to rate. */
@RunWith(RobolectricTestRunner.class)
public class EvaluateTest {

	@Rule
	public StandInServer server = new StandInServer();

	/** Picks a picture for the screen from the gallery. */
	private static void pickPicture(Activity screen) throws Exception {
		// Writes a real 8x8 PNG to a temporary file so the gallery pick has an image to decode;
		// the file is removed when the JVM exits.
		File picture = File.createTempFile("evaluate", ".png");
		picture.deleteOnExit();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
		pickFromGallery(screen, picture);
		// A non-null drawable proves the screen decoded and showed the picked picture.
		assertNotNull(((ImageView) screen.findViewById(R.id.evaluate_img)).getDrawable());
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	/** Index of the row showing the name (names come from getFriendInfo, after the list). */
	private static int rowOf(ListView list, String name) {
		// Names arrive after the rows, so the test first polls until some row shows the name, then
		// scans again for its index.
		waitUntil(() -> {
			for (int i = 0; i < rows(list).getCount(); i++) {
				if (name.equals(text(row(list, i), R.id.userName))) {
					return true;
				}
			}
			return false;
		});
		// This loop has no upper bound and relies on the wait above having seen the name in the
		// list.
		for (int i = 0;; i++) {
			if (name.equals(text(row(list, i), R.id.userName))) {
				return i;
			}
		}
	}

	/**
	 * Page indices as used here: 1 is the good-rating tab and 2 is the bad-rating tab on the
	 * rating screen; on the hub, 2 is the third tab.
	 */
	private static void tab(Activity screen, int index) {
		((ViewPager) screen.findViewById(R.id.micro_space_viewpager)).setCurrentItem(index);
	}

	private static View decor(Activity screen) {
		return screen.getWindow().getDecorView();
	}

	@Test
	public void rateTheHelpersAndChangeTheRatings() throws Exception {
		Session alice = StandInServer.signIn("evAlice");
		Session bob = StandInServer.signInOnServer("evBob");
		Session carol = StandInServer.signInOnServer("evCarol");
		Session dave = StandInServer.signInOnServer("evDave");
		// In publishTask the first number is the points each push earns; the point checks below
		// start from 100 and add or take back this 2.
		long task = publishTask(alice, newEntry(alice, "请评价帮推", "food"), 2, 10);
		pushTask(bob, task);
		pushTask(carol, task);
		pushTask(dave, task);

		// hub -> the task's detail -> "帮推明细": the helpers to rate
		HelpPushIndexActivity hub = Robolectric.buildActivity(HelpPushIndexActivity.class).setup().get();
		// With one published task the hub's help-pushing list is expected to count 1 before row 0
		// is tapped.
		waitUntil(() -> count(decor(hub), R.id.helpPushingListView) == 1);
		tapRow(list(hub, R.id.helpPushingListView), 0);
		HelpPushDetailActivity detail = next(hub, HelpPushDetailActivity.class);
		detail.findViewById(R.id.help_push_list).performClick();
		HelpPushedEvaluateIndexActivity rating = next(detail, HelpPushedEvaluateIndexActivity.class);
		ListView all = list(rating, R.id.evaluteListView);
		// Bob, Carol and Dave each pushed the task, so three helpers await a rating.
		waitUntil(() -> rows(all).getCount() == 3);

		// good in one tap
		row(all, rowOf(all, "evBob")).findViewById(R.id.evaluate_good_img).performClick();
		waitForToast("提交评价成功");
		// A rated helper leaves the unrated list (3 becomes 2) and appears on the good tab, which
		// rowOf confirms.
		assertEquals(2, rows(all).getCount());
		assertEquals(Store.COMMENT_GOOD, pushOf(bob, task).commentType);
		ListView good = list(rating, R.id.goodEvaluteListView);
		rowOf(good, "evBob");

		// bad, with text (required) and a photo
		row(all, rowOf(all, "evCarol")).findViewById(R.id.evaluate_bad_img).performClick();
		AddEvaluateActivity add = next(rating, AddEvaluateActivity.class);
		add.findViewById(R.id.commit_evaluate).performClick();
		// Committing with no text is refused with a toast and the screen stays open.
		waitForToast("请输入评价信息，谢谢！");
		((EditText) add.findViewById(R.id.evaluate_data)).setText("根本没有推");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the camera's photo goes there
		// The camera intent must write its photo to a content URI.
		assertEquals("content", cameraOutput(add).getScheme());
		pickPicture(add);
		add.findViewById(R.id.commit_evaluate).performClick();
		// The screen finishes only after the server accepts the rating, so the toast is read after
		// the screen is finishing.
		waitUntil(add::isFinishing);
		assertEquals("成功提交评价", toast());
		Store.TaskPush carols = pushOf(carol, task);
		assertEquals(Store.COMMENT_BAD, carols.commentType);
		assertEquals("根本没有推", carols.content);
		assertTrue(carols.imageUrl, carols.imageUrl.contains("/img/"));
		// Carol earned 2 for her push and the bad rating takes it back: 100 + 2 - 2 = 100.
		assertEquals(100 + 2 - 2, points(carol));
		// Robolectric does not deliver results between screens built by hand, so the add screen's
		// result is passed to the rating screen. The unrated list then drops to 1.
		shadowOf(rating).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals(1, rows(all).getCount());

		// the bad tab lists carol; change her rating to good
		tab(rating, 2);
		waitUntil(() -> count(decor(rating), R.id.badEvaluteListView) == 1);
		ListView bad = list(rating, R.id.badEvaluteListView);
		row(bad, rowOf(bad, "evCarol")).findViewById(R.id.evaluate_img).performClick();
		ChangeGoodEvaluateActivity toGood = next(rating, ChangeGoodEvaluateActivity.class);
		// The change screen loads the existing bad rating; waiting for its text ensures the edit
		// replaces loaded content.
		waitUntil(() -> "根本没有推".equals(text(toGood, R.id.evaluate_data)));
		((EditText) toGood.findViewById(R.id.evaluate_data)).setText("是我看错了");
		assertEquals("content", cameraOutput(toGood).getScheme());
		toGood.findViewById(R.id.commit_evaluate).performClick();
		waitUntil(toGood::isFinishing);
		assertEquals("成功更改差评", toast());
		assertEquals(Store.COMMENT_GOOD, pushOf(carol, task).commentType);
		// Changing to good gives back the 2 points: 100 + 2.
		assertEquals(100 + 2, points(carol));

		// change bob's good rating to bad
		tab(rating, 1);
		row(good, rowOf(good, "evBob")).findViewById(R.id.evaluate_img).performClick();
		ChangeBadEvaluateActivity toBad = next(rating, ChangeBadEvaluateActivity.class);
		waitUntil(() -> toBad.findViewById(R.id.evaluate_img).getTag() != null); // its rating is loaded
		((EditText) toBad.findViewById(R.id.evaluate_data)).setText("其实没推");
		assertEquals("content", cameraOutput(toBad).getScheme());
		toBad.findViewById(R.id.commit_evaluate).performClick();
		waitUntil(toBad::isFinishing);
		assertEquals("成功更改好评", toast());
		assertEquals(Store.COMMENT_BAD, pushOf(bob, task).commentType);

		// dave: rated good, and by the time alice changes it the day to change it has passed
		row(all, rowOf(all, "evDave")).findViewById(R.id.evaluate_good_img).performClick();
		waitForToast("提交评价成功");
		row(good, rowOf(good, "evDave")).findViewById(R.id.evaluate_img).performClick();
		ChangeBadEvaluateActivity late = next(rating, ChangeBadEvaluateActivity.class);
		waitUntil(() -> late.findViewById(R.id.evaluate_img).getTag() != null);
		Store store = StandInServer.store();
		synchronized (store) {
			// Moving the rating time back by more than RATING_CHANGE_MS puts it outside the change
			// window. This happens after the change screen has loaded, so only the commit sees it.
			pushOf(dave, task).commentTime -= Store.RATING_CHANGE_MS + 1000;
		}
		((EditText) late.findViewById(R.id.evaluate_data)).setText("改成差评");
		late.findViewById(R.id.commit_evaluate).performClick();
		waitForToast("评价已过期或修改过，不可再修改");
		// The refused change leaves the screen open and the stored rating still good.
		assertFalse(late.isFinishing());
		assertEquals(Store.COMMENT_GOOD, pushOf(dave, task).commentType);
	}

	@Test
	public void aRatingsDetailAndAFriendsHelpPushesToRate() throws Exception {
		Session alice = StandInServer.signIn("evDetAlice");
		Session bob = StandInServer.signInOnServer("evDetBob");
		// Befriending lets Bob's help-pushes for Alice appear in the friend rating list later.
		befriend(alice, bob);
		long first = publishTask(alice, newEntry(alice, "第一条", "food"), 2, 10);
		long second = publishTask(alice, newEntry(alice, "第二条", "food"), 2, 10);
		pushTask(bob, first);
		pushTask(bob, second);
		// Rates Bob's push on the first task straight on the server; commentType 0 gives the bad
		// rating the later screens show.
		post("getAddEvaluate", alice, json("taskId", first, "pushTaskDetailId",
				pushOf(bob, first).id, "pushUserId", bob.userId, "content", "没推到位", "commentType", 0));

		// bob: his hub's third tab -> the bad rating he got
		Session bobHere = StandInServer.signIn("evDetBob");
		HelpPushIndexActivity hub = Robolectric.buildActivity(HelpPushIndexActivity.class).setup().get();
		tab(hub, 2);
		// Bob pushed both tasks, so his tab's list is expected to count 2.
		waitUntil(() -> count(decor(hub), R.id.myHelpPushListView) == 2);
		ListView mine = list(hub, R.id.myHelpPushListView);
		// Row order is not fixed, so the bad-rated task's row is chosen by its text.
		int badRow = "第一条".equals(text(row(mine, 0), R.id.pushData)) ? 0 : 1;
		waitUntil(() -> "evDetAlice".equals(text(row(mine, badRow), R.id.userName)));
		tapRow(mine, badRow);
		EvaluateDetailActivity detail = next(hub, EvaluateDetailActivity.class);
		waitUntil(() -> "没推到位".equals(text(detail, R.id.evaluate_data)));
		assertTrue(text(detail, R.id.evaluate_time).startsWith("评价时间："));
		assertTrue(text(detail, R.id.change_notice).endsWith("前可修改评价"));
		// The talk button opens a chat with the rater, so the intent must name Alice's userId.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.talk).getVisibility());
		detail.findViewById(R.id.talk).performClick();
		Intent chat = started(detail);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(alice.userId, chat.getStringExtra("userId"));

		// alice looks at bob's bad ratings (FriendInfoActivity's list) and opens the one she gave
		Session aliceHere = StandInServer.signIn("evDetAlice");
		Intent badList = new Intent(RuntimeEnvironment.getApplication(), UserBadEvaluateListActivity.class);
		badList.putExtra("userId", bob.id());
		badList.putExtra("token", aliceHere.token);
		badList.putExtra("userCode", bob.userCode);
		badList.putExtra("userName", "evDetBob");
		badList.putExtra("userImg", "");
		// The counts are passed as long extras, matching what the profile screen sends.
		badList.putExtra("userBadEvaluateCount", 1L);
		badList.putExtra("userGoodEvaluateCount", 0L);
		UserBadEvaluateListActivity bads = Robolectric.buildActivity(UserBadEvaluateListActivity.class, badList).setup().get();
		ListView badRows = list(bads, R.id.bad_evaluate_listview);
		// The wait also checks the rater's name and rating text, because both load after the row
		// appears.
		waitUntil(() -> rows(badRows).getCount() == 1 && "evDetAlice".equals(text(row(badRows, 0), R.id.userName))
				&& "没推到位".equals(text(row(badRows, 0), R.id.evaluateData)));
		tapRow(badRows, 0);
		BadEvaluationDetailActivity badDetail = next(bads, BadEvaluationDetailActivity.class);
		assertEquals("evDetBob", text(badDetail, R.id.user_name));
		assertEquals("evDetAlice", text(badDetail, R.id.commentUser_name));
		assertEquals("第一条", text(badDetail, R.id.push_data));
		assertEquals("没推到位", text(badDetail, R.id.evaluate_data));

		// bob's help-pushes for alice, to rate: the second one good in place; the first (bad) can still be changed
		Intent friendList = new Intent(RuntimeEnvironment.getApplication(), HelpPushFriendEvaluateListActivity.class);
		friendList.putExtra("userId", aliceHere.userId);
		friendList.putExtra("friendId", bob.userId);
		friendList.putExtra("token", aliceHere.token);
		HelpPushFriendEvaluateListActivity toRate = Robolectric.buildActivity(HelpPushFriendEvaluateListActivity.class,
				friendList).setup().get();
		ListView pushes = list(toRate, R.id.helppush_evaluate_listview);
		waitUntil(() -> rows(pushes).getCount() == 2);
		// The unrated second task comes first; the bad-rated first task is in row 1.
		assertEquals("第二条", text(row(pushes, 0), R.id.pushData));
		assertEquals(View.VISIBLE, row(pushes, 0).findViewById(R.id.evaluate_good_img).getVisibility());
		row(pushes, 0).findViewById(R.id.evaluate_good_img).performClick();
		waitForToast("提交评价成功");
		assertEquals(Store.COMMENT_GOOD, pushOf(bob, second).commentType);
		// After a good rating the row shows its rated status image instead of staying unrated.
		assertEquals(View.VISIBLE, row(pushes, 0).findViewById(R.id.evaluate_status_img).getVisibility());
		row(pushes, 1).findViewById(R.id.evaluate_img).performClick();
		Intent change = started(toRate);
		assertEquals(ChangeGoodEvaluateActivity.class.getName(), change.getComponent().getClassName());
		// Changing the first task's rating opens ChangeGoodEvaluateActivity with the push's id as
		// the evaluateId string.
		assertEquals(String.valueOf(pushOf(bob, first).id), change.getStringExtra("evaluateId"));
	}
}
