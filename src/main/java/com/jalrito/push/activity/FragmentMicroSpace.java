/*
 * Hosts a title bar and a ViewPager whose pages are FragmentBase subclasses built from TabInfo
 * entries, with a TitleIndicator following the pager. initViews builds the tabs, adapter and
 * listeners once the activity exists. The adapter records each live page fragment in its TabInfo
 * and hooks its callbacks, so pages can update the main activity's push-day count and this
 * fragment's own total. Results from screens opened by the title button, and calls from the host
 * activity, are then routed to those recorded fragments, so they depend on instantiateItem having
 * run for that tab.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.view.TitleIndicator;
import com.jalrito.push.view.TitleIndicator.TabInfo;

import java.util.ArrayList;

public class FragmentMicroSpace extends FragmentBase{
	/**
	 * Reused across view recreations and detached from any old parent, as in onCreateView below.
	 */
	private View mRootView;
	private TextView mTitleRight;
	private TitleIndicator mIndicator;
	private ViewPager mViewPager; 
	private MicroSpacePagerAdapter myPagerAdapter;
	protected ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    private TabInfo tab_friend_push;
    private TabInfo tab_cry_out;
    /**
     * Category last picked in CategoryActivity; it is -1 until a result arrives and is sent back
     * when the picker opens again.
     */
    private int categoryPosition= -1;
    protected int mCurrentTab = 0;
    /**
     * Follows mCurrentTab only once scrolling has settled.
     */
    protected int mLastTab = -1;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(mRootView == null){
			mRootView = inflater.inflate(R.layout.fragment_micro_space, null);
		}		
		ViewGroup parent = (ViewGroup)mRootView.getParent();
		if(parent != null){
			parent.removeView(mRootView);			
		}
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}
	
	private void initViews(){
		mTitleRight = (TextView)mRootView.findViewById(R.id.micro_space_title_right);
		mTitleRight.setText(getResources().getString(R.string.quick_release));
		mIndicator = (TitleIndicator)mRootView.findViewById(R.id.pager_indicator);
        mViewPager = (ViewPager)mRootView.findViewById(R.id.micro_space_viewpager);
        // Two tabs are created, but only the friend-push tab is added to mTabs, so the pager shows
        // one page at index 0.
        tab_cry_out = new TabInfo(0, getString(R.string.tab_cry_out_square), FragmentCryOutSquare.class);        
        tab_friend_push = new TabInfo(1, getString(R.string.tab_friend_push), FragmentFriendPush.class);
        mTabs.clear();
        mTabs.add(tab_friend_push);
        myPagerAdapter = new MicroSpacePagerAdapter(getChildFragmentManager(),mTabs);
        mViewPager.setAdapter(myPagerAdapter);	
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int index) {
				mIndicator.onSwitched(index);
				mCurrentTab = index;
				// Page 0 shows the quick-release label and any other page shows the sort-selection
				// label.
				if(mCurrentTab == 0){
					mTitleRight.setText(getResources().getString(R.string.quick_release));
					System.out.println("----------show friend push------------------------");
				}else{
					System.out.println("----------show cry------------------------");
					mTitleRight.setText(getResources().getString(R.string.sort_selection));
				}
			}

			@Override
			public void onPageScrolled(int index, float offset,
					int pixels) {
				// Converts the page index plus pixel offset to an absolute scroll position.
				// Example: width 1080, margin 0, index 0, pixels 540 gives 540, halfway to page 1.
				mIndicator.onScrolled((mViewPager.getWidth() + mViewPager.getPageMargin()) * index + pixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					mLastTab = mCurrentTab;
				}
			}        	
        });
        // The indicator is given the tabs and the pager before the first page is selected.
        mIndicator.init(mCurrentTab, mTabs, mViewPager);
        mViewPager.setCurrentItem(mCurrentTab);
        mLastTab = mCurrentTab;
        
        onTitleRightClick();
	}
	
	private void onTitleRightClick(){
		mTitleRight.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Page 0 opens the publish screen (result 12). Other pages open the category
				// picker (result 11) with the current choice.
				if(mViewPager.getCurrentItem() == 0){
					Intent intent = new Intent(PushMainActivity.context, PushDataSetActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent,12);
				}else{
					Intent intent = new Intent(PushMainActivity.context, CategoryActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("categoryPosition", categoryPosition);
					startActivityForResult(intent,11);
				}
			}
		});
	}
	
	public class MicroSpacePagerAdapter extends FragmentPagerAdapter{
		ArrayList<TabInfo> tabs = null;
        public MicroSpacePagerAdapter(FragmentManager fm, ArrayList<TabInfo> tabs) {
            super(fm);
            this.tabs = tabs;
        }
        
        @Override
        public Fragment getItem(int pos) {
        	Fragment fragment = null;
	    	// Returns null for a position past the list or for a null tab entry.
	    	if(tabs!=null&&pos<tabs.size()){
		    	TabInfo tab = tabs.get(pos);
		    	if(tab == null){
		    		fragment = null;
		    	}else{
		    		fragment = tab.createFragment();		        	
		    	}
	    	}
	    	return fragment;
        }
        @Override
        public int getItemPosition(Object object) {
            //这里有个优化，如果要更新 mFragments的界面， 强制返回  POSITION_NONE.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return (tabs != null && tabs.size() > 0) ? tabs.size() : 0 ;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	// super.instantiateItem reuses a fragment the FragmentManager already holds for this
        	// position and calls getItem only otherwise, so TabInfo.fragment points at the live
        	// instance even after recreation. The casts below need every tab fragment to extend
        	// FragmentBase.
        	TabInfo tab = tabs.get(position);
            Fragment fragment = (Fragment) super.instantiateItem(container,position);
            tab.fragment = fragment;
            ((FragmentBase) fragment).setOnUpdatePushDayCallback(new FragmentBase.OnUpdatePushDayCallback() {
            	public void onUpdatePushDay(long tempValue) {
            		((PushMainActivity) getActivity()).updatePushDayNum(tempValue);
            	}
            });
            ((FragmentBase) fragment).setOnBottomMsgCallback(new FragmentBase.OnBottomMsgCallback() {
            	public void OnBottomMsg(long bottomValue) {
            		// Page totals are reported through this fragment's own total.
            		FragmentMicroSpace.this.setTotalValue(bottomValue);
            	}
            });
            return fragment;
        }
		
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		System.out.println("--------------fragment push requestCode---------"+requestCode+" resultCode="+resultCode);
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
			case 11:
				// The chosen category is kept for the next picker launch and applied to the
				// cry-out page.
				categoryPosition = data.getExtras().getInt("category_position");
				FragmentCryOutSquare cryment = (FragmentCryOutSquare)tab_cry_out.fragment;
				cryment.setCategory(categoryPosition);
				break;
			case 12:{
				FragmentFriendPush fment = (FragmentFriendPush)tab_friend_push.fragment;
				// After publishing, the friend-push page reloads its list.
				fment.refreshFriendPush();
			}break;
			case 13:{
				FragmentFriendPush fment = (FragmentFriendPush)tab_friend_push.fragment;
				long pushDataId = data.getLongExtra("pushDataId", -1);
				System.out.println("----------------pushDataId="+pushDataId);
				// -1 means no id came back, and then no refresh is made.
				if(pushDataId != -1){
					fment.refreshPush(pushDataId);
				}
				
			}break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void updateFriendPushFragment(){
		// tab_friend_push stays null until initViews runs, so calls made before onActivityCreated
		// do nothing.
		if(tab_friend_push != null){
			FragmentFriendPush fment = (FragmentFriendPush)tab_friend_push.fragment;
			fment.refreshFriendPush();
		}
	}
	
	public void updateFriendPush(long pushDataId){
		if(tab_friend_push != null){
			FragmentFriendPush fment = (FragmentFriendPush)tab_friend_push.fragment;
			fment.refreshPush(pushDataId);
		}
	}
	
	public void updateFriendPush(){
		if(tab_friend_push != null){
			FragmentFriendPush fment = (FragmentFriendPush)tab_friend_push.fragment;
			fment.refreshPush();
		}
	}
	
	public void updateCryOutFragment(long friendId){
		
	}
	
	public void updateConnect(int type,String msg){	
		// type 0: connected, type 1: disconnected
		switch(type){
		// Other type values are ignored. The error text is set only while the fragment is attached
		// to an activity.
		case 0:
			if(tab_friend_push != null){
				FragmentFriendPush fment = (FragmentFriendPush)tab_friend_push.fragment;
				if(fment != null && fment.errorItem != null){
					fment.errorItem.setVisibility(View.GONE);					
				}
			}
			break;	
		case 1:
			if(tab_friend_push != null){
				FragmentFriendPush fment = (FragmentFriendPush)tab_friend_push.fragment;
				if(fment != null && fment.errorItem != null){
					fment.errorItem.setVisibility(View.VISIBLE);
				}
				if(fment != null && fment.errorText != null && getActivity() != null){
					fment.errorText.setText(msg);
				}
			}
			break;		
		}
	}
}
