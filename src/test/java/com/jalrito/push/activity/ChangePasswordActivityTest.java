package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.post;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.toast;
import static com.jalrito.push.activity.ScreenTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.StandInServer.Session;
import com.jalrito.push.server.Codes;
import com.jalrito.push.util.PushTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	/**
	 * Fills old, new and repeated password in that order and taps commit. It does not wait for any
	 * answer.
	 */
	private static void commit(ChangePasswordActivity screen, String old, String password, String again) {
		((EditText) screen.findViewById(R.id.old_password)).setText(old);
		((EditText) screen.findViewById(R.id.user_password)).setText(password);
		((EditText) screen.findViewById(R.id.user_password_re)).setText(again);
		screen.findViewById(R.id.commit).performClick();
	}

	@Test
	public void checksThenChangesThePassword() throws Exception {
		Session me = StandInServer.signIn("me2pw");
		// Sets a known old password. The md5 hash is stored because the later checks compare the
		// server's record with PushTools.md5 of the plain text.
		post("passwordSet", me, json("password", PushTools.md5("oldpass1")));
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		assertEquals("微宇宙号：" + me.userCode, text(screen, R.id.user_code));

		// Each input check is tried in turn: empty old password, new password under six
		// characters, then a mismatched repeat.
		commit(screen, "", "newpass1", "newpass1");
		assertEquals("请输入旧密码!", toast());
		commit(screen, "oldpass1", "short", "short");
		assertEquals("输入新密码不足6位!", toast());
		commit(screen, "oldpass1", "newpass1", "newpass2");
		assertEquals("两次输入密码不一致", toast());

		// A wrong old password is refused by the server with the WRONG_OLD_PASSWORD code shown in
		// the toast. The server record is read under the store lock and still holds the old hash.
		commit(screen, "wrongpw1", "newpass1", "newpass1");
		waitForToast("操作失败，错误码：" + Codes.WRONG_OLD_PASSWORD);
		synchronized (StandInServer.store()) {
			assertEquals(PushTools.md5("oldpass1"), me.user().password);
		}

		// On success the screen finishes. The new hash then appears both under userPassword in the
		// "push" preferences and on the server.
		commit(screen, "oldpass1", "newpass1", "newpass1");
		waitForToast("密码修改成功");
		assertTrue(screen.isFinishing());
		assertEquals(PushTools.md5("newpass1"), RuntimeEnvironment.getApplication()
				.getSharedPreferences("push", 0).getString("userPassword", ""));
		synchronized (StandInServer.store()) {
			assertEquals(PushTools.md5("newpass1"), me.user().password);
		}
	}
}
