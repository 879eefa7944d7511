/*
 * Checks the point manager screen against StandInServer. A friend with only a server session gives
 * me 10 points. The screen must then show the 110 balance and store it in the "push" preferences
 * as pointTotal. Its three buttons must start PushPointActivity, PointSendFriendActivity with an
 * empty friendId, and HelpPushIndexActivity, in that order.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.post;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Point manager (PointManagerActivity, from the Me tab): my balance from the stand-in server, and the three
 * screens it opens. (The point rules page opens in SettingActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class PointManagerActivityTest {

	/**
	 * As a JUnit rule the server wraps each test method, so the sessions and the gift below are
	 * made inside this test.
	 */
	@Rule
	public StandInServer server = new StandInServer();

	@Test
	public void showsMyBalanceAndOpensDetailSendAndHelpPush() throws Exception {
		// me is signed in through StandInServer.signIn while the friend is created with
		// signInOnServer; only the friend's session is used to post the gift.
		StandInServer.Session me = StandInServer.signIn("ptsm_me");
		StandInServer.Session friend = StandInServer.signInOnServer("ptsm_friend");
		// a gift of 10 points to me on the server: 100 + 10
		post("getSendPoint", friend, json("friendId", me.id(), "pointChange", 10));

		PointManagerActivity activity = Robolectric.buildActivity(PointManagerActivity.class).setup().get();
		final TextView myPoint = activity.findViewById(R.id.my_point);
		// waitUntil polls until the label reads 110 instead of reading it once right after setup.
		waitUntil("balance", () -> "110".equals(myPoint.getText().toString()));
		// The -1 default means this passes only if the screen actually wrote pointTotal, not if
		// the key is missing.
		assertEquals(110, RuntimeEnvironment.getApplication().getSharedPreferences("push", 0).getLong("pointTotal", -1));

		activity.findViewById(R.id.point_detail).performClick();
		// getNextStartedActivity takes the oldest started intent off the shadow's queue, so each
		// check must follow its own click in this order.
		assertEquals(PushPointActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.point_send_friend).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(PointSendFriendActivity.class.getName(), send.getComponent().getClassName());
		// The send screen gets friendId as an empty string, the same extra
		// PointSendFriendActivityTest passes when it opens that screen with no friend chosen.
		assertEquals("", send.getStringExtra("friendId"));
		activity.findViewById(R.id.help_push).performClick();
		assertEquals(HelpPushIndexActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
