// Stand-in for aFinal's net.tsz.afinal.FinalBitmap: only the configuration calls the app makes.
// It hands on to universal-image-loader 1.8.6: the loading/fail images become UIL display options
// for UIL's ImageLoader (its disc cache is set up once, in PushApplication).
package net.tsz.afinal;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图片加载配置，交给UIL的ImageLoader
 */
public class FinalBitmap {
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true);
	private DisplayImageOptions options = builder.build();
	private String diskCachePath;
	private int diskCacheSize;
	private int threadSize;

	private FinalBitmap() {
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	public FinalBitmap configDiskCachePath(String path) {
		this.diskCachePath = path;
		return this;
	}

	public FinalBitmap configLoadingImage(int resId) {
		builder.showStubImage(resId);
		options = builder.build();
		return this;
	}

	public FinalBitmap configLoadfailImage(int resId) {
		builder.showImageOnFail(resId);
		options = builder.build();
		return this;
	}

	public FinalBitmap configDiskCacheSize(int size) {
		this.diskCacheSize = size;
		return this;
	}

	public FinalBitmap configBitmapLoadThreadSize(int size) {
		this.threadSize = size;
		return this;
	}
}
