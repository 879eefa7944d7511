/*
 * Builds one ImageView per page only when the pager asks for it. instantiateItem picks the advert,
 * adds the view to the container and starts its image load. It returns that same view as the page
 * key, which isViewFromObject compares and destroyItem removes. The advert list is read live on
 * every call.
 */
package com.jalrito.push.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrito.push.model.AdvertImgInfo;
import com.jalrito.push.util.imgutil.ImageLoader;

import java.util.List;

/**
 * Endless banner of advert images: page n shows image n % count, so the pager can be turned
 * either way from a page far from 0. Tapping an image opens its detail address.
 */
public class AdvertPagerAdapter extends PagerAdapter {

	private Context mContext;
	private List<AdvertImgInfo> mList;
	private ImageLoader mImageLoader;

	public AdvertPagerAdapter(Context context, List<AdvertImgInfo> list) {
		mContext = context;
		mList = list;
		mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
	}

	@Override
	public int getCount() {
		// An empty list gives no pages at all, so instantiateItem is never asked for one and its
		// modulo never divides by zero.
		return mList.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Example: with 3 adverts, position 7 shows advert 1, because 7 % 3 is 1.
		final AdvertImgInfo info = mList.get(position % mList.size());
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adverts with no detail address ignore taps.
				if (!TextUtils.isEmpty(info.detailUrl)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.detailUrl));
					// NEW_TASK lets the start work even when mContext is not an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			}
		});
		container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mImageLoader.loadImage(info.imgUrl, imageView, true);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
