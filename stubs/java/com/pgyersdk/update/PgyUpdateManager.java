// Stand-in for the Pgyer SDK's com.pgyersdk.update.PgyUpdateManager: there is no Pgyer service
// here, so every update check answers "no update" (onNoUpdateAvailable on the main thread);
// unregister() drops an answer not yet delivered.
package com.pgyersdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 检查更新
 */
public class PgyUpdateManager {
	private static Handler handler;
	private static Runnable pending;

	private PgyUpdateManager() {
	}

	public static void register(Activity activity, String appId, final UpdateManagerListener listener) {
		unregister();
		handler = new Handler(Looper.getMainLooper());
		pending = new Runnable() {
			@Override
			public void run() {
				pending = null;
				listener.onNoUpdateAvailable();
			}
		};
		handler.post(pending);
	}

	public static void unregister() {
		if (pending != null) {
			handler.removeCallbacks(pending);
			pending = null;
		}
	}
}
