/*
 * Shows three swipeable tabs of help-push lists (pushing, pushed, mine) under a title indicator,
 * plus badges with counts and a button that opens the publish screen. The ViewPager's page-change
 * callbacks drive the indicator, and its adapter records each fragment it creates into that tab's
 * TabInfo. onActivityResult and updateHelpPushed then reach the live fragments through those
 * TabInfo entries and call loadData on them. Fragments report counts back through
 * updateHelpPushingValue and updateHelpPushedValue. The first of these also arms updatePoint, so
 * that leaving the screen returns RESULT_OK to the caller.
 */
package com.jalrito.push.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.view.TitleIndicator;
import com.jalrito.push.view.TitleIndicator.TabInfo;

import java.util.ArrayList;

public class HelpPushIndexActivity extends BaseActivity {
	private TitleIndicator mIndicator = null;
	private ViewPager mViewPager = null;

	private ImageView back;
	private TextView MyHelpPushTotal;
	private TextView helpPushedTotal;
	private TextView helpPushingTotal;
	private TextView createHelpPush;
	private HelpPushListPagerAdapter myPagerAdapter;
	private TabInfo tab_help_pushing;
	private TabInfo tab_help_pushed;
	private TabInfo tab_my_help_push;
	private int screenWidth = 0;
	protected ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	private int categoryPosition = -1;// 判断是哪个分类
	private int currentIndex = 0;
	protected int mCurrentTab = 0;
	protected int mLastTab = -1;
	/**
	 * Set by updateHelpPushingValue and never cleared, so once any pushing count has been
	 * reported, every later exit through back returns RESULT_OK.
	 */
	private boolean bUpdatePoint = false;

	/**
	 * Builds each page's fragment from the shared TabInfo list, so page index equals position in
	 * mTabs.
	 */
	public class HelpPushListPagerAdapter extends FragmentPagerAdapter {
		ArrayList<TabInfo> tabs = null;

		public HelpPushListPagerAdapter(FragmentManager fm,
				ArrayList<TabInfo> tabs) {
			super(fm);

			this.tabs = tabs;
		}

		@Override
		public Fragment getItem(int pos) {
			Fragment fragment = null;

			// Single-pass loop: each check breaks out, so a null tab list, an index past its end
			// or a null entry yields a null fragment instead of throwing.
			do {
				if (tabs == null)
					break;
				if (pos >= tabs.size())
					break;

				TabInfo tab = tabs.get(pos);
				if (tab == null)
					break;

				fragment = tab.createFragment();

			} while (false);

			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as changed makes the pager destroy and rebuild all fragments
			// whenever the adapter is notified of a data change.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public int getCount() {
			return tabs != null && tabs.size() > 0 ? tabs.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TabInfo tab = tabs.get(position);
			// The superclass may hand back a fragment the FragmentManager already holds instead of
			// calling getItem, so storing the result here keeps tab.fragment pointing at the
			// fragment actually shown.
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			tab.fragment = fragment;
			return fragment;
		}
	}

	private void updatePoint() {
		// The empty Intent carries no data; the caller only learns that counts were reported.
		if (bUpdatePoint) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		}
	}

	@Override
	public void onBackPressed() {
		updatePoint();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_push_index);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				updatePoint();
				finish();
			}
		});
		MyHelpPushTotal = (TextView) findViewById(R.id.MyHelpPushTotal);
		helpPushedTotal = (TextView) findViewById(R.id.helpPushedTotal);
		helpPushingTotal = (TextView) findViewById(R.id.helpPushingTotal);
		createHelpPush = (TextView) findViewById(R.id.create_help_push);
		createHelpPush.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HelpPushIndexActivity.this,
						PublishHelpPushActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Request code 14 is matched in onActivityResult to reload the lists after
				// publishing.
				startActivityForResult(intent, 14);
			}
		});

		mIndicator = (TitleIndicator) findViewById(R.id.pager_indicator);
		mViewPager = (ViewPager) findViewById(R.id.micro_space_viewpager);

		tab_help_pushing = new TabInfo(0,
				getString(R.string.tab_help_pushing),
				FragmentHelpPushing.class);
		tab_help_pushed = new TabInfo(1, getString(R.string.tab_help_pushed),
				FragmentHelpPushed.class);
		tab_my_help_push = new TabInfo(1,
				getString(R.string.tab_my_help_push), FragmentMyHelpPush.class);

		// Insertion order fixes page positions: pushing is 0, pushed is 1, mine is 2.
		mTabs.clear();
		mTabs.add(tab_help_pushing);
		mTabs.add(tab_help_pushed);
		mTabs.add(tab_my_help_push);
		myPagerAdapter = new HelpPushListPagerAdapter(
				getSupportFragmentManager(), mTabs);
		mViewPager.setAdapter(myPagerAdapter);
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				mIndicator.onSwitched(index);
				mCurrentTab = index;
			}

			@Override
			public void onPageScrolled(int index, float arg1, int pixes) {
				// Converts the page index and offset into an absolute scroll position, e.g. width
				// 720, margin 0, index 1, offset 200 gives 920 pixels.
				mIndicator.onScrolled((mViewPager.getWidth() + mViewPager
						.getPageMargin()) * index + pixes);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// The last tab is only committed once scrolling settles, so mid-swipe page
					// changes do not overwrite it.
					mLastTab = mCurrentTab;
				}
			}
		});
		// The indicator is set up with the same tab list and starting tab before the pager is
		// moved to that tab.
		mIndicator.init(mCurrentTab, mTabs, mViewPager);
		mViewPager.setCurrentItem(mCurrentTab);

		mLastTab = mCurrentTab;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("--------------help push requestCode---------"
				+ requestCode + " resultCode=" + resultCode);
		// Cancelled or failed results skip the reload entirely.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 发布求援Push
			case 14:
				// Both lists are reloaded through the fragments that instantiateItem stored in
				// their TabInfo entries.
				if (tab_help_pushing != null) {
					FragmentHelpPushing fragmentPushing = (FragmentHelpPushing) tab_help_pushing.fragment;
					fragmentPushing.loadData();

					FragmentHelpPushed fragmentPushed = (FragmentHelpPushed) tab_help_pushed.fragment;
					fragmentPushed.loadData();
				}

				break;
			case 15:
				if (tab_help_pushing != null) {
					FragmentHelpPushing fragmentPushing = (FragmentHelpPushing) tab_help_pushing.fragment;
					fragmentPushing.loadData();

					FragmentHelpPushed fragmentPushed = (FragmentHelpPushed) tab_help_pushed.fragment;
					fragmentPushed.loadData();
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 被推动已经结束
	public void updateHelpPushed() {
		// Reloads only the pushed list, using the fragment that the adapter stored when it
		// instantiated that page.
		if (tab_help_pushed != null) {
			FragmentHelpPushed fragmentPushed = (FragmentHelpPushed) tab_help_pushed.fragment;
			fragmentPushed.loadData();
		}
	}

	public void updateHelpPushedValue(long num) {
		// A zero or negative count hides the badge instead of showing 0.
		if (num > 0) {
			helpPushedTotal.setVisibility(View.VISIBLE);
			helpPushedTotal.setText(String.valueOf(num));

		} else {
			helpPushedTotal.setVisibility(View.GONE);
		}
	}

	public void updateHelpPushingValue(long num) {
		// Arms updatePoint before the badge is updated, even when the count is zero.
		bUpdatePoint = true;
		if (num > 0) {
			helpPushingTotal.setVisibility(View.VISIBLE);
			helpPushingTotal.setText(String.valueOf(num));
		} else {
			helpPushingTotal.setVisibility(View.GONE);
		}
	}

}
