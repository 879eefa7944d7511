/*
 * Shows a four-page swipeable introduction. Each page background is decoded from a drawable in
 * onCreate and kept in a bitmap field until onDestroy recycles it. GuidePageAdapter feeds the
 * ready-made pages in pageViews to the ViewPager, and GuidePageChangeListener switches the dot
 * images so the selected page's dot stands out. Tapping the last page writes firstflag 0 to the
 * "push" preferences, opens LoginActivity and finishes this screen; the back key is refused, so
 * that tap is how the user leaves.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.jalrito.push.PushApplication;
import com.jalrito.push.R;

import java.util.ArrayList;

/**
 * 介绍界面
 */
public class DescriptionActivity extends Activity {
	// 容器view
	private ViewPager viewPager;
	public int indeximg = 0;
	private ViewGroup main;
	/**
	 * Page indicator dots, one per page; index 0 starts as dot_s to match the pager's first page.
	 */
	private ImageView[] imageViews;
	private ViewGroup group;
	/**
	 * Pages in display order, built once in onCreate; the adapter hands out these same instances
	 * rather than inflating per position.
	 */
	private ArrayList<View> pageViews;
	private SharedPreferences settings;

	/**
	 * The decoded backgrounds are also held here, not only inside their drawables, so onDestroy
	 * can recycle each one.
	 */
	private Bitmap mBgBitmap1 = null;
	private Bitmap mBgBitmap2 = null;
	private Bitmap mBgBitmap3 = null;
	private Bitmap mBgBitmap4 = null;

	@SuppressLint({ "InflateParams", "HandlerLeak" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		setContentView(R.layout.activity_description);

		settings = getSharedPreferences("push", Context.MODE_PRIVATE);

		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();

		View view = inflater.inflate(R.layout.item01, null);
		mBgBitmap1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.splash_publish);
		view.setBackgroundDrawable(new BitmapDrawable(mBgBitmap1));
		pageViews.add(view);
		view = inflater.inflate(R.layout.item02, null);
		mBgBitmap2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.splash_push);
		view.setBackgroundDrawable(new BitmapDrawable(mBgBitmap2));
		pageViews.add(view);
		view = inflater.inflate(R.layout.item03, null);
		mBgBitmap3 = BitmapFactory.decodeResource(getResources(),
				R.drawable.splash_friendrequest);
		view.setBackgroundDrawable(new BitmapDrawable(mBgBitmap3));
		pageViews.add(view);
		view = inflater.inflate(R.layout.item04, null);
		mBgBitmap4 = BitmapFactory.decodeResource(getResources(),
				R.drawable.splash_point);
		view.setBackgroundDrawable(new BitmapDrawable(mBgBitmap4));
		pageViews.add(view);
		// Only the fourth page gets this listener, because view refers to the item04 page at this
		// point.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so firstflag 0 is stored before the next screen
				// starts.
				settings.edit().putInt("firstflag", 0).commit();
				// 引导页跳到登录页面
				Intent intent = new Intent(DescriptionActivity.this,
						LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				// 跳转后销毁本界面
				DescriptionActivity.this.finish();
			}
		});
		// initialize guide elements
		imageViews = new ImageView[4];
		// The pager and dots are looked up in this second inflation of the layout, which
		// setContentView(main) then puts on screen, so the views wired below are the ones shown.
		main = (ViewGroup) inflater.inflate(R.layout.activity_description,
				null);
		group = (ViewGroup) main.findViewById(R.id.viewGroup);
		viewPager = (ViewPager) main.findViewById(R.id.guidePages);

		imageViews[0] = (ImageView) main.findViewById(R.id.descrip_1);
		imageViews[0].setImageResource(R.drawable.dot_s);
		imageViews[1] = (ImageView) main.findViewById(R.id.descrip_2);
		imageViews[2] = (ImageView) main.findViewById(R.id.descrip_3);
		imageViews[3] = (ImageView) main.findViewById(R.id.descrip_4);
		setContentView(main);

		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		PushApplication.getInstance().addActivity(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		settings = null;
		// The isRecycled check skips a bitmap that is already recycled, and nulling the field
		// afterwards makes later checks skip it too.
		if (mBgBitmap1 != null && !mBgBitmap1.isRecycled()) {
			mBgBitmap1.recycle();
			mBgBitmap1 = null;
		}
		if (mBgBitmap2 != null && !mBgBitmap2.isRecycled()) {
			mBgBitmap2.recycle();
			mBgBitmap2 = null;
		}
		if (mBgBitmap3 != null && !mBgBitmap3.isRecycled()) {
			mBgBitmap3.recycle();
			mBgBitmap3 = null;
		}
		if (mBgBitmap4 != null && !mBgBitmap4.isRecycled()) {
			mBgBitmap4.recycle();
			mBgBitmap4 = null;
		}
	}

	/**
	 * 禁用返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without reaching super.onKeyDown, so the activity's default back
		// handling does not run.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 指引页面Adapter
	class GuidePageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key returned by instantiateItem is the page view itself, so an identity
			// comparison matches a page to its key.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		/**
		 * Adds the prebuilt view for this position to the pager and returns it as the key;
		 * destroyItem removes that same instance, so the page can be added again when the user
		 * swipes back.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// The adapter keeps no state of its own, and restoreState ignores what it is given.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	// 指引页面更改事件监听器
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			// Each pass sets the selected dot to dot_s and every other dot to dot; for example,
			// selecting index 2 leaves dots 0, 1 and 3 as dot and dot 2 as dot_s.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[index].setImageResource(R.drawable.dot_s);
				if (index != i) {
					imageViews[i].setImageResource(R.drawable.dot);
				}
			}
		}
	}
}
