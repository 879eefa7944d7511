/*
 * Shows the evaluations of one help push in a three-page pager (all, good, bad), with a title
 * indicator that follows the pager and three count badges. onCreate reads the user id, token and
 * HelpPushInfo from the launching intent, builds the tab list and hands that same list to both the
 * adapter and the indicator. The adapter stores each fragment it instantiates into its TabInfo,
 * which is how updateGoodEvaluate and updateBadEvaluate reach the live pages later. The
 * update*Value methods only touch the badges and can be called any time after onCreate.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.HelpPushInfo;
import com.jalrito.push.view.TitleIndicator;
import com.jalrito.push.view.TitleIndicator.TabInfo;

import java.util.ArrayList;

/**
 * 帮助推送的评价页，按全部/好评/差评分页显示
 * 
 */
public class HelpPushedEvaluateIndexActivity extends BaseActivity {
	
	private ImageView back;

	private TextView goodEvaluateTotal;
	private TextView badEvaluateTotal;
	private TextView evaluateTotal;
	
	private int screenWidth = 0;
	
	private TitleIndicator mIndicator;
	private ViewPager mViewPager;
    
    private HelpPushListPagerAdapter myPagerAdapter;
	
	protected ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	private int categoryPosition = -1;
	
	private int currentIndex = 0;
	protected int mCurrentTab = 0;
	protected int mLastTab = -1;
	
	private String userId = "";
	private String token = "";
	private String taskId = "";
	
	private HelpPushInfo helpPushInfo;
	
	private TabInfo tab_evaluate;
	private TabInfo tab_good_evaluate;
	private TabInfo tab_bad_evaluate;
	
	/**
	 * These public accessors return the values set in onCreate; Bundle.getString returns null for
	 * an absent key, so userId and token can be null here.
	 */
	public String getPushDataId(){
		return taskId;
	}
	
	public String getUserId_2(){
		return userId;
	}
	
	public String getToken(){
		return token;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help_pushed_evaluate_index);
		Bundle bundle = new Bundle();
		bundle = getIntent().getExtras();
		userId = bundle.getString("userId");
		token = bundle.getString("token");
		// getExtras() returns null when the intent has no extras, so this screen must be started
		// with userId, token and a parcelable HelpPushInfo; taskId is derived from that
		// HelpPushInfo below.
		helpPushInfo = bundle.getParcelable("HelpPushInfo");
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		goodEvaluateTotal = (TextView)findViewById(R.id.goodEvaluateTotal);
		badEvaluateTotal = (TextView)findViewById(R.id.badEvaluateTotal);
        evaluateTotal = (TextView)findViewById(R.id.evaluateTotal);
        mIndicator = (TitleIndicator)findViewById(R.id.pager_indicator);
        mViewPager = (ViewPager)findViewById(R.id.micro_space_viewpager);
      //初始化页数据
        taskId = String.valueOf(helpPushInfo.getPushDataId());
		// The order these tabs are added to mTabs fixes the page positions: all at 0, good at 1,
		// bad at 2. The update methods reach pages through these three fields, not through the
		// list.
		tab_evaluate = new TabInfo(0,getString(R.string.tab_evalute),FragmentEvalute.class);
		tab_good_evaluate = new TabInfo(1,getString(R.string.tab_good_evalute),FragmentGoodEvaluate.class);
		tab_bad_evaluate = new TabInfo(2,getString(R.string.tab_bad_evalute),FragmentBadEvaluate.class);
        mTabs.clear();
        mTabs.add(tab_evaluate);
        mTabs.add(tab_good_evaluate);
        mTabs.add(tab_bad_evaluate);
        // mTabs is passed by reference, so the adapter and the indicator share one list.
        myPagerAdapter = new HelpPushListPagerAdapter(getSupportFragmentManager(),mTabs);
        mViewPager.setAdapter(myPagerAdapter);
        
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// Selecting a page moves the indicator highlight and records that page as current.
				mIndicator.onSwitched(index);
				mCurrentTab = index;
            }
            

			@Override
			public void onPageScrolled(int index, float positionOffset,
					int positionOffsetPixels) {
				// This turns the pager position into an absolute pixel offset. For a 1080-pixel
				// pager with no margin, index 1 and 300 pixels into a swipe, the indicator gets
				// (1080 + 0) * 1 + 300 = 1380.
				mIndicator.onScrolled((mViewPager.getWidth() + mViewPager
						.getPageMargin()) * index + positionOffsetPixels);
			}


			@Override
			public void onPageScrollStateChanged(int state) {
                // 0 is ViewPager.SCROLL_STATE_IDLE, so mLastTab follows mCurrentTab only once a
                // swipe has settled, not while dragging.
                if (state == 0) {
                	mLastTab = mCurrentTab;
                }					
			}
         }); 

       // This runs after the adapter is attached and starts both the indicator and the pager on
       // tab 0. mLastTab starts equal to it, so no switch is pending.
       mIndicator.init(mCurrentTab, mTabs, mViewPager);
       mViewPager.setCurrentItem(mCurrentTab); 
       mLastTab = mCurrentTab;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 	    // Each result is logged and then passed to the superclass; no request code gets
	 	    // handling of its own here.
	 	    System.out.println("--------------help push requestCode---------"+requestCode+" resultCode="+resultCode);
	 	    if (resultCode == Activity.RESULT_OK) {     
	 	    	switch (requestCode) {

	 	    	default:
	 	    		break;
	 	    	}  	
	 	    }
	 	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 更新评论数
     */
	public void updateEvaluateValue(long total) {
		// Zero or negative totals hide the badge instead of showing 0; total 12 shows "12" and
		// total 0 hides it. The good and bad badge methods below follow the same rule.
		if (total > 0) {
			evaluateTotal.setVisibility(View.VISIBLE);
			evaluateTotal.setText(String.valueOf(total));
		}else{
			evaluateTotal.setVisibility(View.GONE);
		}
	}
	
	/**
     * 更新差评数
     */
	public void updateBadEvaluateValue(long total) {
		if (total > 0) {
			badEvaluateTotal.setVisibility(View.VISIBLE);
			badEvaluateTotal.setText(String.valueOf(total));
		}else{
			badEvaluateTotal.setVisibility(View.GONE);
		}
	}
	
	/**
     * 更新好评数
     */
	public void updateGoodEvaluateValue(long total) {
		if (total > 0) {
			goodEvaluateTotal.setVisibility(View.VISIBLE);
			goodEvaluateTotal.setText(String.valueOf(total));
		}else{
			goodEvaluateTotal.setVisibility(View.GONE);
		}
	}
	
	/**
     * 重新加载好评列表
     */
	public void updateGoodEvaluate() {
		//好评更新数据
		if (tab_good_evaluate != null && tab_good_evaluate.fragment != null) {
			// tab.fragment stays null until the pager has instantiated this page; a page created
			// later loads its list then. The cast holds only while this tab is built with
			// FragmentGoodEvaluate.
			FragmentGoodEvaluate cment = (FragmentGoodEvaluate)tab_good_evaluate.fragment;
			cment.loadData();
		}
	}
	
	/**
     * 重新加载差评列表
     */
	public void updateBadEvaluate() {
		//差评更新数据
		if (tab_bad_evaluate != null && tab_bad_evaluate.fragment != null) {
			// The same rule applies here: page 2 is instantiated only once the pager comes near it
			// (rating bad from the first tab gets here before that), and the tab must be built
			// with FragmentBadEvaluate.
			FragmentBadEvaluate cment = (FragmentBadEvaluate)tab_bad_evaluate.fragment;
			cment.loadData();
		}
	}

	
	/**
	 * FragmentPagerAdapter keeps created fragments in the FragmentManager and reattaches them by
	 * tag, so getItem runs only when no fragment exists yet for a position.
	 */
	public class HelpPushListPagerAdapter extends FragmentPagerAdapter {
	        
	        ArrayList<TabInfo> tabs = null;
	        
			public HelpPushListPagerAdapter(FragmentManager fm,ArrayList<TabInfo> tabs) {
						super(fm);
						this.tabs = tabs;
			}
	
				@Override
				public Fragment getItem(int pos) {

					Fragment fragment = null;
					// A position outside the list, or a null tab, gives a null fragment.
					if (tabs != null && pos < tabs.size()) {
						TabInfo tab = tabs.get(pos);
						if (tab == null) {
							fragment = null;
						} else {
							fragment = tab.createFragment();
						}
					}
					
					return fragment;
				}
				
				@Override
				public int getItemPosition(Object object) {
					// POSITION_NONE makes the pager treat every page as changed on
					// notifyDataSetChanged, so instantiateItem runs again for the pages it keeps.
					return POSITION_NONE;
				}
				
				@Override
				public int getCount() {
					// A null or empty tab list gives zero pages.
					return tabs != null && tabs.size() > 0 ? tabs.size() : 0;
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					TabInfo tab = tabs.get(position);
					// super.instantiateItem either reattaches the fragment the FragmentManager
					// already holds for this position or calls getItem. Storing the result keeps
					// tab.fragment pointing at the instance actually shown, also after the
					// activity is recreated.
					Fragment fm = (Fragment)super.instantiateItem(container, position);
					tab.fragment = fm;
					return fm;
				}
	}
}
