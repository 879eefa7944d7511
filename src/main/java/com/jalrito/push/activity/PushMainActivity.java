/*
 * Hosts four fragments as tabs in one container, switched by a bottom bar built in code. addTab
 * inflates a tab button, connects the fragment's count callback to that tab's badge, and adds the
 * fragment. showTab shows one fragment and hides the rest. A receiver for the app's broadcast
 * action updates the first tab's daily count, refreshes the my tab, or refreshes one friend on the
 * mutual fans tab.
 */
package com.jalrito.push.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：微空间、互粉、好友、我四个标签，底部显示各标签的数字
 */
public class PushMainActivity extends FragmentActivity {
	public static Context context;

	/**
	 * fragments, tabs and tabSums share indexes: entry i of each list belongs to the same tab, in
	 * the order addTab was called.
	 */
	private List<FragmentBase> fragments = new ArrayList<FragmentBase>();
	private List<View> tabs = new ArrayList<View>();
	private List<TextView> tabSums = new ArrayList<TextView>();
	private PushBroadcast mPushBroadcast;
	private LinearLayout bar;
	/**
	 * These two are kept in fields because the broadcast receiver calls them directly.
	 */
	private FragmentMy fragmentMy = new FragmentMy();
	private FragmentMutualFans fragmentMutualFans = new FragmentMutualFans();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		setContentView(R.layout.activity_push_main);
		PushApplication.getInstance().addActivity(this);
		if ("login".equals(getIntent().getStringExtra("source"))) {
			PushApplication.loginoutactivity(getLocalClassName()); // the sign-in screens close
		}

		bar = (LinearLayout) findViewById(R.id.main_radio);
		addTab(new FragmentMicroSpace(), R.string.micro_space, R.drawable.tab_push_selector);
		addTab(fragmentMutualFans, R.string.mutual_fans, R.drawable.tab_mutualfans_selector);
		addTab(new FragmentFriend(), R.string.friend, R.drawable.tab_friend_selector);
		addTab(fragmentMy, R.string.my, R.drawable.tab_my_selector);
		// Tabs are added in a fixed order, so index 0 is the micro space tab that updatePushDayNum
		// updates.
		showTab(0);

		mPushBroadcast = new PushBroadcast();
		registerReceiver(mPushBroadcast, new IntentFilter("com.jalrito.push.pushbroadcast"),
				PushConst.BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mPushBroadcast);
	}

	/**
	 * 加一个标签：底部按钮，数字回调，碎片
	 */
	private void addTab(FragmentBase fragment, int title, int icon) {
		// The index is read before the adds below, so it equals this tab's position in all three
		// lists.
		final int index = fragments.size();
		View tab = getLayoutInflater().inflate(R.layout.main_botton_tab, bar, false);
		TextView titleText = (TextView) tab.findViewById(R.id.tab_title);
		titleText.setText(title);
		titleText.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		tabSums.add((TextView) tab.findViewById(R.id.tab_title_sum));
		tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(index);
			}
		});
		// Zero width with weight 1 gives every tab an equal share of the bar.
		bar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tabs.add(tab);

		fragment.setTitle(getString(title));
		fragment.setIconId(icon);
		fragment.setOnBottomMsgCallback(new FragmentBase.OnBottomMsgCallback() {
			public void OnBottomMsg(long bottomValue) {
				showSum(index, bottomValue);
			}
		});
		fragments.add(fragment);
		// Every fragment is added once, at setup. Switching tabs only hides and shows them, so
		// each fragment keeps its state.
		getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
	}

	private void showTab(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			if (i == index) {
				ft.show(fragments.get(i));
			} else {
				ft.hide(fragments.get(i));
			}
			// setSelected switches the selector drawable to the chosen state.
			tabs.get(i).setSelected(i == index);
		}
		ft.commit();
	}

	/**
	 * 标签上的数字，碎片可能在工作线程里设置
	 */
	private void showSum(final int index, final long value) {
		runOnUiThread(new Runnable() {
			public void run() {
				tabSums.get(index).setText(String.valueOf(value));
				// A count of zero or less hides the badge. For example, 3 shows "3" and 0 hides
				// it.
				tabSums.get(index).setVisibility(value > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * 今日互推数更新
	 */
	public void updatePushDayNum(long pushDayNum) {
		showSum(0, pushDayNum);
	}

	private class PushBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			PushConst.PUSH_TYPE_CODE pushType = (PushConst.PUSH_TYPE_CODE) intent.getSerializableExtra("PUSH_TYPE");
			if (pushType == PushConst.PUSH_TYPE_CODE.PUSHDAYNUM_TYPE) {
				updatePushDayNum(intent.getLongExtra("pushDayNum", 0));
			} else if (pushType == PushConst.PUSH_TYPE_CODE.MYPUSHUPDATE_TYPE) {
				fragmentMy.refresh();
			} else if (pushType == PushConst.PUSH_TYPE_CODE.CRYOUTDETAIL_ADDFRIEND_TYPE) {
				// A missing extra defaults to 0.
				fragmentMutualFans.refreshPush(intent.getLongExtra("friendId", 0));
			}
		}
	}
}
