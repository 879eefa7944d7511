package com.jalrito.push.activity;

import static com.jalrito.push.activity.ScreenTestSupport.idle;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.server.Store;
import com.jalrito.push.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
	@Rule
	public StandInServer server = new StandInServer();

	private SharedPreferences prefs;
	private LoginActivity login;

	@Before
	public void setUp() {
		// Mode 0 is private mode. This is the same preferences file the screens read and write.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("push", 0);
	}

	/** The WeChat account the stand-in signs in (manifest meta-data WX_ACCOUNT). */
	private void wechatAccount(String account) {
		// The value is written into the package info that Robolectric holds for the app, where the
		// manifest's meta-data lives.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.jalrito.push").applicationInfo.metaData.putString("WX_ACCOUNT", account);
	}

	/** Taps WeChat sign-in, lets the stand-in answer through WXEntryActivity, returns the screen opened next. */
	private Intent signInThroughWechat() {
		// The screen is kept in a field so a test can later check that the sign-in screen
		// finished.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.weixin_login).performClick();
		Intent wx = shadowOf(login).getNextStartedActivity();
		Robolectric.buildActivity(WXEntryActivity.class, wx).setup();
		return waitForStart(login);
	}

	private static Intent waitForStart(Activity activity) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the first non-null one is saved
		// in the array. A lambda cannot assign a local variable.
		waitUntil("the next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void firstRunShowsGuideThenSignIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// While the first-run flag is unset, the sign-in screen opens the guide first.
		assertEquals(DescriptionActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		DescriptionActivity guide = Robolectric.buildActivity(DescriptionActivity.class).setup().get();
		ViewPager pager = guide.findViewById(R.id.guidePages);
		// On page 3, clicking whichever child has a listener ends the guide.
		pager.setCurrentItem(3);
		idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				pager.getChildAt(i).performClick();
			}
		}
		// Leaving the guide stores 0, so later starts skip it.
		assertEquals(0, prefs.getInt("firstflag", 1));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newUserRegistersAndReachesMainScreen() throws Exception {
		prefs.edit().putInt("firstflag", 0).commit();
		wechatAccount("login-new");
		Intent reg = signInThroughWechat();
		assertEquals(RegActivity.class.getName(), reg.getComponent().getClassName());

		RegActivity activity = Robolectric.buildActivity(RegActivity.class, reg).setup().get();
		EditText code = activity.findViewById(R.id.user_code);
		EditText password = activity.findViewById(R.id.user_password);
		EditText repeat = activity.findViewById(R.id.user_password_re);
		// Each row holds a code, a password, its repeat and the expected toast. The checks run in
		// this order: code missing, code too short, password too short, passwords that differ.
		// Each toast is read right after the click, with no waiting.
		String[][] refused = { { "", "", "", "请输入账号!" }, { "abc", "", "", "输入账号不足6位" },
				{ "pushnew1", "12345", "12345", "输入密码不足6位!" }, { "pushnew1", "123456", "654321", "两次输入密码不一致" } };
		for (String[] r : refused) {
			code.setText(r[0]);
			password.setText(r[1]);
			repeat.setText(r[2]);
			activity.findViewById(R.id.commit_push).performClick();
			assertEquals(r[3], ShadowToast.getTextOfLatestToast());
		}
		// The code field keeps "pushnew1" from the last refused row, so only the passwords are
		// set, and they match.
		repeat.setText("12345");
		password.setText("123456");
		repeat.setText("123456");
		activity.findViewById(R.id.commit_push).performClick();
		Intent main = waitForStart(activity);
		assertEquals(PushMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("pushnew1", prefs.getString("userCode", ""));
		synchronized (StandInServer.store()) {
			Store.User user = StandInServer.store().user(Long.parseLong(prefs.getString("userId", "")));
			assertEquals("pushnew1", user.code);
			assertEquals("login-new", user.name); // the WeChat name stays
		}
		Robolectric.buildActivity(PushMainActivity.class, main).setup();
		assertTrue(login.isFinishing()); // back from the main screen doesn't return to the sign-in
	}

	@Test
	public void returningUserSignsInStraightToMainScreen() throws Exception {
		prefs.edit().putInt("firstflag", 0).commit();
		StandInServer.Session known = StandInServer.signInOnServer("login-back");
		// Unlike the new user above, who is sent to registration, this account gets a password
		// before signing in.
		StandInServer.post("passwordSet", known, StandInServer.json("password", "e14fcd72fc01736928c70c08a0328de5"));
		wechatAccount("login-back");
		Intent main = signInThroughWechat();
		assertEquals(PushMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(known.userId, prefs.getString("userId", ""));
		// Signing in again issues a token different from the one the earlier server session held.
		assertTrue(!prefs.getString("token", "").equals(known.token));
	}

	@Test
	public void cancelledSignInStaysOnLogin() {
		prefs.edit().putInt("firstflag", 0).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// This WeChat-login broadcast carries the code -1. The screen answers with the failure
		// toast and opens nothing.
		login.sendBroadcast(new Intent("com.jalrito.push.pushbroadcast")
				.putExtra("PUSH_TYPE", com.jalrito.push.util.PushConst.PUSH_TYPE_CODE.WXLOGIN_TYPE).putExtra("wxCode", "-1"));
		idle();
		assertEquals("微信登录失败，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void restartActionOpensLogin() {
		// The restart action is sent to the whole app, and its receiver starts the sign-in screen.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.jalrito.push.restart"));
		idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
