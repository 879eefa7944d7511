/*
 * Loads images for ImageViews off the main thread through a single shared instance. loadImage
 * first checks the LRU cache. On a miss it queues a task on a fixed-size pool, and the newest
 * request runs first. The task downloads the image or decodes a local file, scales it to the
 * view's size, caches it and posts it back to the main thread. The view's tag holds the path it
 * currently wants, so a reused view only ever shows its latest image.
 */
package com.jalrito.push.util.imgutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图片加载器：在后台线程下载 (或从本地文件读取) 并缩小图片，内存里用LruCache缓存，
 * 完成后在主线程里显示到ImageView上 (ImageView的tag记着它现在要显示的地址，列表里复用的ImageView不会显示错图)
 */
public class ImageLoader {

	/**
	 * 任务的调度方式
	 */
	public enum Type {
		/** 后进先出：最后请求的图片先加载 */
		LIFO
	}

	private static ImageLoader mInstance;

	private final LruCache<String, Bitmap> mLruCache;
	private final ThreadPoolExecutor mThreadPool;

	private ImageLoader(int threadCount, Type type) {
		// 缓存最多用可用内存的1/8
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Row bytes times height is the pixel memory the bitmap holds.
				return value.getRowBytes() * value.getHeight();
			}
		};
		// LIFO: 新任务放在队列头
		LinkedBlockingDeque<Runnable> taskQueue = new LinkedBlockingDeque<Runnable>() {
			@Override
			public boolean offer(Runnable r) {
				// The executor queues a task with offer() once all threads are busy; redirecting
				// it to the head makes the most recent request run next, so visible list rows come
				// before scrolled-past ones.
				return offerFirst(r);
			}
		};
		// Core and maximum sizes are equal, so the pool keeps exactly threadCount threads, and the
		// unbounded deque never rejects a task.
		mThreadPool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, taskQueue,
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "ImageLoader");
						// 不阻止进程退出
						t.setDaemon(true);
						return t;
					}
				});
	}

	/**
	 * 单例，参数只在第一次调用时有用
	 * 
	 * @param threadCount
	 *            后台线程数
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		// Later calls return the existing instance, whatever threadCount they pass.
		if (mInstance == null) {
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}

	/**
	 * 加载图片显示到imageView上 (在主线程调用)
	 * 
	 * @param path
	 *            图片地址 (isFromNet) 或本地文件路径
	 * @param isFromNet
	 *            是否从网络下载
	 */
	public void loadImage(final String path, final ImageView imageView, final boolean isFromNet) {
		// The tag is set before any early return, so an empty path also cancels a pending image
		// for a reused view.
		imageView.setTag(path);
		if (path == null || path.length() == 0) {
			return;
		}
		// The cache key is the path string itself, so the same file under two different path
		// strings is cached twice.
		Bitmap bm = mLruCache.get(path);
		if (bm != null) {
			imageView.setImageBitmap(bm);
			return;
		}
		// The handler is bound to the main looper, so the result is set on the UI thread even
		// though the work runs on a pool thread.
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap;
				if (isFromNet) {
					bitmap = DownloadImgUtils.downloadImgByUrl(path, imageView);
				} else {
					bitmap = loadImageFromLocal(path, imageView);
				}
				// A failed load leaves the view as it is and caches nothing.
				if (bitmap == null) {
					return;
				}
				// The image is cached even if the view no longer wants it, so a later request for
				// that path hits the cache.
				mLruCache.put(path, bitmap);
				final Bitmap result = bitmap;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// 只有ImageView还在等这张图时才显示
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private Bitmap loadImageFromLocal(String path, ImageView imageView) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the width and height into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		ImageSizeUtil.ImageSize imageSize = ImageSizeUtil.getImageViewSize(imageView);
		// For example a 4000x3000 photo shown in a 1080x1920 view gives inSampleSize 4, so it is
		// decoded at about 1000x750.
		options.inSampleSize = ImageSizeUtil.caculateInSampleSize(options, imageSize.width, imageSize.height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
