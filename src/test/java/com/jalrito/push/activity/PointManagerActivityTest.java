package com.jalrito.push.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Point manager (PointManagerActivity, from the Me tab): my balance from the stand-in server, and the three
 * screens it opens. Also the point rules page (PushPointRuleActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PointManagerActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	private static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out: " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void showsMyBalanceAndOpensDetailSendAndHelpPush() throws Exception {
		StandInServer.Session me = StandInServer.signIn("ptsm_me");
		StandInServer.Session friend = StandInServer.signInOnServer("ptsm_friend");
		// a gift of 10 points to me on the server: 100 + 10
		StandInServer.post("getSendPoint?token=" + friend.token, new JSONObject().put("userId", friend.userId)
				.put("friendId", me.id()).put("pointChange", 10));

		PointManagerActivity activity = Robolectric.buildActivity(PointManagerActivity.class).setup().get();
		final TextView myPoint = activity.findViewById(R.id.my_point);
		waitFor("balance", () -> "110".equals(myPoint.getText().toString()));
		assertEquals(110, RuntimeEnvironment.getApplication().getSharedPreferences("push", 0).getLong("pointTotal", -1));

		activity.findViewById(R.id.point_detail).performClick();
		assertEquals(PushPointActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.point_send_friend).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(PointSendFriendActivity.class.getName(), send.getComponent().getClassName());
		assertEquals("", send.getStringExtra("friendId"));
		activity.findViewById(R.id.help_push).performClick();
		assertEquals(HelpPushIndexActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pointRulesOpenFromSettingsAbout() {
		StandInServer.signIn("ptsm_rules");
		AboutPushSettingActivity about = Robolectric.buildActivity(AboutPushSettingActivity.class).setup().get();
		about.findViewById(R.id.push_point_rule).performClick();
		Intent rules = shadowOf(about).getNextStartedActivity();
		assertEquals(PushPointRuleActivity.class.getName(), rules.getComponent().getClassName());
		PushPointRuleActivity activity = Robolectric.buildActivity(PushPointRuleActivity.class, rules).setup().get();
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
	}
}
