/*
 * Covers the user's own entries. PushDataSetActivity lists them from StandInServer,
 * PushDataNewActivity adds or edits one, and selecting a row's push_img lets the list screen's
 * buttons publish, revoke or delete that entry. The first test runs add (with a gallery image and
 * a category), edit, publish, revoke and delete. After each step it checks both the list adapter
 * and the server's Store items. The second test checks the camera output uri, a save refused while
 * offline, and that two quick taps on save store a single item. Helpers pick the category through
 * CategoryActivity and feed its result back, and send raw touch events so the view's own touch
 * handling runs.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.newEntry;
import static com.jalrito.push.activity.DailyPushFixture.item;
import static com.jalrito.push.activity.ScreenTestSupport.cameraOutput;
import static com.jalrito.push.activity.ScreenTestSupport.pickFromGallery;
import static com.jalrito.push.activity.ScreenTestSupport.rowShowing;
import static com.jalrito.push.activity.ScreenTestSupport.rows;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.adapter.PushDataSetAdapter;
import com.jalrito.push.model.PushDataDayInfo;
import com.jalrito.push.server.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** My push entries (PushDataSetActivity, PushDataNewActivity): list, add, edit, publish, revoke, delete. */
@RunWith(RobolectricTestRunner.class)
public class PushDataSetActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	@Test
	public void addEditPublishRevokeAndDeleteMyEntries() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
		StandInServer.Session me = StandInServer.signIn("carol-pushset");
		// One entry exists on the server before the list opens, so the first wait expects one row.
		newEntry(me, "老店新开，全场八折", "women");

		ActivityController<PushDataSetActivity> set = Robolectric.buildActivity(PushDataSetActivity.class).setup();
		ListView list = set.get().findViewById(R.id.pushDataSetListView);
		waitUntil("my entry listed", () -> entries(list).getCount() == 1);
		assertEquals("老店新开，全场八折", entry(list, 0).getPushData());

		// add one: text, an image from the gallery, a category
		set.get().findViewById(R.id.push_data_new).performClick();
		Intent addIntent = shadowOf(set.get()).getNextStartedActivity();
		// The add screen is opened with add=true, the same extra the second test passes to open it
		// directly.
		assertTrue(addIntent.getBooleanExtra("add", false));
		PushDataNewActivity add = Robolectric.buildActivity(PushDataNewActivity.class, addIntent).setup().get();
		((TextView) add.findViewById(R.id.push_data_info)).setText("手工水饺，买二送一");
		// The image is written into the app's files directory and handed to the screen as a
		// gallery pick.
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dumpling.png");
		Files.write(photo.toPath(), DailyPushFixture.png());
		pickFromGallery(add, photo);
		// the picker confirmed with nothing picked: the label still asks for one
		add.findViewById(R.id.push_data_new_category).performClick();
		Intent pickNone = shadowOf(add).getNextStartedActivity();
		CategoryActivity none = Robolectric.buildActivity(CategoryActivity.class, pickNone).setup().get();
		// Confirms without tapping any cell; its result code and intent are passed back as the
		// picker set them.
		none.findViewById(R.id.category_confirm).performClick();
		shadowOf(add).receiveResult(pickNone, shadowOf(none).getResultCode(), shadowOf(none).getResultIntent());
		assertEquals(add.getString(R.string.push_data_new_category_default),
				((TextView) add.findViewById(R.id.push_data_new_category)).getText().toString());
		// pickFood taps grid position 7, which shows as 美食 and is saved as categoryCode food.
		pickFood(add);
		assertEquals("美食", ((TextView) add.findViewById(R.id.push_data_new_category)).getText().toString());
		add.findViewById(R.id.save_push_data).performClick();
		waitUntil("saved", add::isFinishing);
		// The result intent must carry newResult = 1; the 0 default makes a missing extra fail.
		assertEquals(1, shadowOf(add).getResultIntent().getIntExtra("newResult", 0));
		// the new entry's broadcast refreshes the list
		waitUntil("new entry listed", () -> entries(list).getCount() == 2);
		// The new entry is at adapter index 0, above the seeded one.
		PushDataDayInfo added = entry(list, 0);
		assertEquals("手工水饺，买二送一", added.getPushData());
		Store.Item saved = item(added.getPushDataId());
		assertEquals("food", saved.categoryCode);
		// A positive imgId with non-empty bytes in the Store shows the gallery image went up with
		// the save.
		assertTrue(saved.imgId > 0);
		assertTrue(StandInServer.store().image(String.valueOf(saved.imgId)).length > 0);

		// edit it: tap the row, change only the text, save
		list.performItemClick(null, 1, 1);
		// Clicking position 1 must open adapter index 0, the new entry, which the pushDataId extra
		// confirms.
		Intent editIntent = shadowOf(set.get()).getNextStartedActivity();
		assertEquals(added.getPushDataId(), editIntent.getLongExtra("pushDataId", -1));
		PushDataNewActivity edit = Robolectric.buildActivity(PushDataNewActivity.class, editIntent).setup().get();
		// The edit screen loads the saved category back, so its label shows 美食 before anything is
		// changed.
		assertEquals("美食", ((TextView) edit.findViewById(R.id.push_data_new_category)).getText().toString());
		((TextView) edit.findViewById(R.id.push_data_info)).setText("手工水饺，买二送二");
		edit.findViewById(R.id.save_push_data).performClick();
		waitUntil("edited", edit::isFinishing);
		assertEquals("手工水饺，买二送二", item(added.getPushDataId()).content);
		waitUntil("edit listed", () -> "手工水饺，买二送二".equals(entry(list, 0).getPushData()));

		// publish it to mutual pushing
		rowShowing(list, R.id.data_info, "手工水饺，买二送二").findViewById(R.id.push_img).performClick();
		// The row is found by its data_info text, and its push_img tap chooses the entry that
		// commit_push acts on.
		TextView commit = set.get().findViewById(R.id.commit_push);
		commit.performClick();
		waitForToast("发布互推成功");
		// Publishing sets ITEM_PUBLISHED and the myHasPush preference, and switches the same
		// button to the revoke label.
		assertEquals(Store.ITEM_PUBLISHED, item(added.getPushDataId()).status);
		assertEquals("取消发布", commit.getText().toString());
		assertTrue(set.get().getSharedPreferences("push", 0).getBoolean("myHasPush", false));

		// revoke it (the same button, now red)
		commit.performClick();
		waitForToast("取消发布互推成功");
		// Revoking returns the item to ITEM_DRAFT and the button to its publish label.
		assertEquals(Store.ITEM_DRAFT, item(added.getPushDataId()).status);
		assertEquals("发布互推", commit.getText().toString());

		// delete the first entry after the confirm
		long first = entry(list, 1).getPushDataId();
		// After the edit, the seeded entry sits at index 1. Its id was kept above so its deleted
		// flag can be checked later.
		rowShowing(list, R.id.data_info, "老店新开，全场八折").findViewById(R.id.push_img).performClick();
		set.get().findViewById(R.id.push_data_del).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要删除吗?", shadowOf(confirm).getMessage().toString());
		// Only the confirm's positive button sends the delete. item(first) still finds the entry
		// afterwards, now flagged deleted rather than gone.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("deleted", () -> entries(list).getCount() == 1);
		assertEquals("删除互推成功", ShadowToast.getTextOfLatestToast());
		assertTrue(item(first).deleted);
	}

	@Test
	public void aNewEntrysCameraOfflineSaveAndSecondTapDuringTheUpload() throws Exception {
		StandInServer.Session me = StandInServer.signIn("carol-pushnew");
		PushDataNewActivity add = Robolectric.buildActivity(PushDataNewActivity.class,
				new Intent().putExtra("add", true)).setup().get();
		((TextView) add.findViewById(R.id.push_data_info)).setText("鲜花包月，送到家");
		pickFood(add);
		// With the SD card mounted, the camera's output uri must use the content scheme.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("content", cameraOutput(add).getScheme());
		ConnectivityManager cm = add.getSystemService(ConnectivityManager.class);
		// The active network is saved so it can be restored after the offline attempt.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the save only toasts and the screen stays open.
		shadowOf(cm).setActiveNetworkInfo(null);
		View save = add.findViewById(R.id.save_push_data);
		tap(save);
		waitForToast("网络不能用，请检查网络");

		shadowOf(cm).setActiveNetworkInfo(online);
		// Two taps in a row while the first save is under way; at most one item with this content
		// may reach the server.
		tap(save);
		tap(save);
		waitUntil("saved", add::isFinishing);
		Thread.sleep(300); // a second post, if one was sent, lands meanwhile
		// Counts this user's items with this content under the store's monitor; a count of 1 means
		// the second tap stored nothing more.
		synchronized (StandInServer.store()) {
			assertEquals(1, StandInServer.store().items.values().stream()
					.filter(i -> i.userId == me.id() && "鲜花包月，送到家".equals(i.content)).count());
		}
	}

	/** Picks 美食 on the new-entry screen's category picker. */
	private static void pickFood(PushDataNewActivity add) {
		add.findViewById(R.id.push_data_new_category).performClick();
		Intent pickCategory = shadowOf(add).getNextStartedActivity();
		CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, pickCategory).setup().get();
		((GridView) category.findViewById(R.id.category_grid)).performItemClick(null, 7, 7); // 美食
		shadowOf(add).receiveResult(pickCategory, shadowOf(category).getResultCode(),
				shadowOf(category).getResultIntent());
	}

	/** A finger's tap: down and up on the view, then the click runs. */
	private static void tap(View view) {
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Each event reuses the down time, as in one real gesture, touches the view at (1, 1),
			// and is recycled after dispatch.
			MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, 1, 0);
			view.dispatchTouchEvent(ev);
			ev.recycle();
		}
		// On ACTION_UP a View posts its click rather than running it, so idle lets that click run
		// before tap returns.
		ScreenTestSupport.idle();
	}

	/**
	 * Casts the adapter from rows() to PushDataSetAdapter so its items can be read as
	 * PushDataDayInfo.
	 */
	private static PushDataSetAdapter entries(ListView list) {
		return (PushDataSetAdapter) rows(list);
	}

	private static PushDataDayInfo entry(ListView list, int i) {
		return (PushDataDayInfo) entries(list).getItem(i);
	}
}
