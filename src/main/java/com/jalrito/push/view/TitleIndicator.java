package com.jalrito.push.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrito.push.R;

import java.util.List;

/**
 * Row of tab titles over a ViewPager, with a bar under the current tab that follows the pager
 * while it scrolls. The owner calls init once, then onScrolled / onSwitched from the pager's
 * OnPageChangeListener; tapping a title turns the pager to that page.
 * Attrs: titlePadding, textColour, textSizeNormal, textSizeSelected, footerLineHeight,
 * footerColor, footerTriangleHeight (the height of the bar under the current tab).
 */
public class TitleIndicator extends LinearLayout implements View.OnClickListener {

	private static final int FOOTER_COLOR = 0xFF2E7D32;
	private static final int TEXT_COLOR = 0xFF666666;

	private List<TabInfo> mTabs;
	private ViewPager mViewPager;
	private int mSelectedTab = 0;
	private int mCurrentScroll = -1;

	private ColorStateList mTextColor;
	private float mTextSizeNormal;
	private float mTextSizeSelected;
	private int mTitlePadding;
	private float mFooterLineHeight;
	private float mFooterTriangleHeight;
	private Paint mPaintFooter = new Paint();

	/**
	 * One tab: its title and the fragment class of its page. fragment holds the page's live
	 * fragment, set by the pager adapter.
	 */
	public static class TabInfo {
		private String name;
		private Class<? extends Fragment> clss;
		public Fragment fragment;

		public TabInfo(int id, String name, Class<? extends Fragment> clss) {
			this.name = name;
			this.clss = clss;
		}

		/**
		 * A new instance of the tab's fragment class (public no-argument constructor).
		 */
		public Fragment createFragment() {
			try {
				fragment = clss.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			return fragment;
		}
	}

	public TitleIndicator(Context context) {
		this(context, null);
	}

	public TitleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleIndicator);
		int footerColor = a.getColor(R.styleable.TitleIndicator_footerColor, FOOTER_COLOR);
		mTextColor = a.getColorStateList(R.styleable.TitleIndicator_textColour);
		if (mTextColor == null) {
			mTextColor = new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
					new int[] { footerColor, TEXT_COLOR });
		}
		mTextSizeNormal = a.getDimension(R.styleable.TitleIndicator_textSizeNormal, 0);
		mTextSizeSelected = a.getDimension(R.styleable.TitleIndicator_textSizeSelected, mTextSizeNormal);
		mTitlePadding = a.getDimensionPixelSize(R.styleable.TitleIndicator_titlePadding, 0);
		mFooterLineHeight = a.getDimension(R.styleable.TitleIndicator_footerLineHeight, 1 * density);
		mFooterTriangleHeight = a.getDimension(R.styleable.TitleIndicator_footerTriangleHeight, 3 * density);
		a.recycle();
		mPaintFooter.setStyle(Paint.Style.FILL);
		mPaintFooter.setColor(footerColor);
	}

	/**
	 * Puts up one title per tab and selects startPos.
	 */
	public void init(int startPos, List<TabInfo> tabs, ViewPager viewPager) {
		removeAllViews();
		mViewPager = viewPager;
		mTabs = tabs;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < tabs.size(); i++) {
			View tab = inflater.inflate(R.layout.title_flow_indicator, this, false);
			TextView title = (TextView) tab.findViewById(R.id.tab_title);
			title.setText(tabs.get(i).name);
			title.setTextColor(mTextColor);
			title.setPadding(mTitlePadding, title.getPaddingTop(), mTitlePadding, title.getPaddingBottom());
			if (mTextSizeNormal > 0) {
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeNormal);
			}
			tab.setTag(Integer.valueOf(i));
			tab.setOnClickListener(this);
			addView(tab);
		}
		mCurrentScroll = -1;
		setCurrentTab(startPos);
	}

	/**
	 * The pager's scroll position: (page width + page margin) * page + pixels into the next page.
	 */
	public void onScrolled(int h) {
		mCurrentScroll = h;
		invalidate();
	}

	/**
	 * The pager has settled on page position.
	 */
	public void onSwitched(int position) {
		if (mSelectedTab == position) {
			return;
		}
		setCurrentTab(position);
	}

	@Override
	public void onClick(View v) {
		int position = ((Integer) v.getTag()).intValue();
		setCurrentTab(position);
		mViewPager.setCurrentItem(position);
	}

	private void setCurrentTab(int index) {
		if (index < 0 || index >= getChildCount()) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			tab.setSelected(i == index);
			if (mTextSizeNormal > 0) {
				TextView title = (TextView) tab.findViewById(R.id.tab_title);
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, i == index ? mTextSizeSelected : mTextSizeNormal);
			}
		}
		mSelectedTab = index;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		float tabWidth = getWidth() / (float) count;
		// where the pager is, in tabs; before it reports a scroll, the selected tab
		float position = mSelectedTab;
		int pageWidth = mViewPager.getWidth() + mViewPager.getPageMargin();
		if (mCurrentScroll >= 0 && pageWidth > 0) {
			position = mCurrentScroll / (float) pageWidth;
		}
		float left = position * tabWidth;
		int height = getHeight();
		canvas.drawRect(0, height - mFooterLineHeight, getWidth(), height, mPaintFooter);
		canvas.drawRect(left, height - mFooterLineHeight - mFooterTriangleHeight, left + tabWidth, height,
				mPaintFooter);
	}
}
