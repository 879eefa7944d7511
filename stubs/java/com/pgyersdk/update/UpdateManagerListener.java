// Stand-in for the Pgyer SDK's com.pgyersdk.update.UpdateManagerListener: the answer of an update
// check.
package com.pgyersdk.update;

/**
 * 检查更新的结果
 */
public abstract class UpdateManagerListener {

	/**
	 * 有新版本，result为版本信息的JSON
	 */
	public abstract void onUpdateAvailable(String result);

	public abstract void onNoUpdateAvailable();
}
