// Stand-in for the EaseMob (HuanXin) IM SDK 2.x interface com.easemob.EMCallBack.
package com.easemob;

/**
 * 异步操作的回调
 */
public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
