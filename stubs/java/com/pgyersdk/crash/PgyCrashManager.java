// Stand-in for the Pgyer SDK's com.pgyersdk.crash.PgyCrashManager: there is no Pgyer service
// here, so registering for crash reports does nothing.
package com.pgyersdk.crash;

import android.content.Context;

/**
 * 崩溃上报
 */
public class PgyCrashManager {

	private PgyCrashManager() {
	}

	public static void register(Context context, String appId) {
	}
}
