/*
 * Runs SettingActivity under Robolectric with the StandInServer rule, after signing in a fresh
 * account so the screens find a session. One test taps each settings row and checks which activity
 * each one starts, then checks the update check's toast and that clearing the cache deletes a
 * file. The other test logs out and checks that the login screen replaces the task and that the
 * stored token is emptied.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.activity.ScreenTestSupport.next;
import static com.jalrito.push.activity.ScreenTestSupport.toast;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	/**
	 * Clicks the view with that id, then next takes the next started intent, asserts that it names
	 * type, and builds that activity through setup, so the screen comes back created, started and
	 * resumed. Each call uses up one started intent, which is why every click is followed at once
	 * by its own check.
	 */
	private static <T extends Activity> T open(Activity from, int row, Class<T> type) {
		from.findViewById(row).performClick();
		return next(from, type);
	}

	@Test
	public void pagesUpdateCheckAndCache() throws Exception {
		StandInServer.signIn("me2set");
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();

		open(screen, R.id.rl_switch_notification, MessageSettingActivity.class);
		open(screen, R.id.change_password, ChangePasswordActivity.class);
		open(screen, R.id.push_feedback, FeedBackActivity.class);

		// about: the Pgyer stand-in finds no update
		AboutPushSettingActivity about = open(screen, R.id.aboutpush, AboutPushSettingActivity.class);
		// Lets the update check answer through the main looper before the button is tapped; the
		// toast asserted below depends on that answer having arrived.
		waitUntil(() -> about.findViewById(R.id.push_version_new).getVisibility() == View.GONE);
		about.findViewById(R.id.push_version_update).performClick();
		assertEquals("当前APP已是最新版本", toast());
		// The help screen is opened and its back view tapped in one chain, since the screen itself
		// is not kept.
		open(about, R.id.push_help, UseHelpActivity.class).findViewById(R.id.back).performClick();
		open(about, R.id.push_about, AboutPushActivity.class);
		open(about, R.id.push_point_rule, PushPointRuleActivity.class);

		// clear the cache
		File cached = new File(screen.getCacheDir(), "me2set.tmp");
		// Leaves an empty file, named after the user, in the cache dir so that clearing has
		// something to delete; waitForToast polls because the answer comes through the main
		// looper.
		new FileOutputStream(cached).close();
		screen.findViewById(R.id.push_clearmsg).performClick();
		waitForToast("缓存已清除");
		assertFalse(cached.exists());
	}

	@Test
	public void logOutBackToLogin() {
		StandInServer.signIn("me2out");
		// Mode 0 is MODE_PRIVATE; the prefs are fetched before logging out so the token can be
		// read afterwards.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("push", 0);
		SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
		screen.findViewById(R.id.push_exit).performClick();
		waitUntil(screen::isFinishing);
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// CLEAR_TASK means the login screen replaces the whole task, so back cannot lead to
		// settings again.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// With "" as the default, both a removed key and an emptied token pass.
		assertEquals("", prefs.getString("token", ""));
	}
}
