// Stand-in for aFinal's net.tsz.afinal.http.AjaxCallBack (aFinal 0.5.x callback shape):
// the answer of a FinalHttp request, delivered on the main thread.
package net.tsz.afinal.http;

/**
 * 请求结果回调：成功时给出应答正文，失败时给出异常、HTTP状态码(无应答为0)和说明
 */
public abstract class AjaxCallBack<T> {

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
