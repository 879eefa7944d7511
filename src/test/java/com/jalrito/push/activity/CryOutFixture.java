package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.newEntry;
import static com.jalrito.push.StandInServer.post;
import static com.jalrito.push.activity.ScreenTestSupport.fragment;
import static com.jalrito.push.activity.ScreenTestSupport.idle;

import android.view.ViewGroup;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer.Session;

import org.robolectric.Robolectric;

/**
 * What the cry-out tests share: what other screens (profile, push entries) would have put on the stand-in server,
 * and the main screen opened on its fans tab.
 */
final class CryOutFixture {

	static void profile(Session s, String name, int gender, String provinceCode, String cityCode, String age) {
		post("updateUserInfo", s, json("name", name, "gender", gender, "province", provinceCode, "city", cityCode,
				"age", age));
	}

	/** A new entry of the user, cried out (the first of the day is free, then points pay). */
	static long cryOut(Session s, String content, String categoryCode) {
		long id = newEntry(s, content, categoryCode);
		post("getYoPublish", s, json("pushDataId", id));
		return id;
	}

	static long freeTimes(Session s) {
		return post("getYoFreeTimes", s, json()).optLong("freeTimes");
	}

	/** Starts the main screen as the signed-in user and shows its fans tab (tab 1); returns the tab. */
	static FragmentMutualFans openFansTab() {
		PushMainActivity main = Robolectric.buildActivity(PushMainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.main_radio)).getChildAt(1).performClick();
		idle();
		return fragment(main.getSupportFragmentManager(), FragmentMutualFans.class);
	}

	private CryOutFixture() {
	}
}
