package com.jalrito.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrito.push.activity.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): Robolectric is the host. This does the host's part: the stand-in server runs,
 * the app is created from its manifest (PushApplication), the launcher opens, the guide is tapped through,
 * WeChat sign-in goes through the stand-in, the new account registers and the main screen opens. Each
 * screen's texts are printed. Run with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Rule
	public StandInServer server = new StandInServer();

	@Test
	public void start() throws Exception {
		System.out.println("stand-in server at " + StandInServer.baseUrl());
		Activity login = show(Robolectric.buildActivity(LoginActivity.class).setup().get());
		Activity guide = show(next(login));
		ViewPager pager = guide.findViewById(R.id.guidePages);
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				pager.getChildAt(i).performClick();
			}
		}
		login = show(next(guide));
		login.findViewById(R.id.weixin_login).performClick();
		next(login);
		Activity reg = show(next(login));
		((EditText) reg.findViewById(R.id.user_code)).setText("pushuser1");
		((EditText) reg.findViewById(R.id.user_password)).setText("123456");
		((EditText) reg.findViewById(R.id.user_password_re)).setText("123456");
		reg.findViewById(R.id.commit_push).performClick();
		show(next(reg));
	}

	/** Waits for the screen the activity opens next and starts it. */
	private static Activity next(Activity from) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) {
				return (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup().get();
			}
			Thread.sleep(20);
		}
		throw new AssertionError(from.getLocalClassName() + " opened no screen");
	}

	private static Activity show(Activity activity) throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		System.out.println("== " + activity.getLocalClassName() + ":" + sb);
		return activity;
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(" [").append(((TextView) view).getText()).append("]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
