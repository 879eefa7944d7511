// Stand-in for aFinal's net.tsz.afinal.FinalHttp: only what the app calls. post() does a real
// HTTP POST through Apache httpclient 4.2 (DefaultHttpClient) on a worker thread and answers on
// the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 异步HTTP请求：工作线程里发POST，主线程回调onSuccess(应答正文)或onFailure
 */
public class FinalHttp {
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FinalHttp");
			t.setDaemon(true);
			return t;
		}
	});

	private int retryCount = 5;
	private int timeout = 10 * 1000;

	public FinalHttp() {
	}

	/**
	 * 网络出错(没有拿到应答)时再试的次数
	 */
	public void configRequestExecutionRetryCount(int count) {
		this.retryCount = count;
	}

	/**
	 * 连接和读取的超时时间(毫秒)
	 */
	public void configTimeout(int timeout) {
		this.timeout = timeout;
	}

	public <T> void post(final String url, final HttpEntity entity, final String contentType,
			final AjaxCallBack<T> callBack) {
		final int retries = retryCount;
		final int time = timeout;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				execute(url, entity, contentType, callBack, retries, time);
			}
		});
	}

	private <T> void execute(String url, HttpEntity entity, String contentType,
			AjaxCallBack<T> callBack, int retries, int time) {
		// Each request gets a new client, which is shut down when the request ends. aFinal's
		// FinalHttp keeps one client, and its configTimeout changes that client's params at once.
		// Here the timeout and retry count are fixed when post() is called.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, time);
		HttpConnectionParams.setSoTimeout(params, time);
		try {
			IOException lastError = null;
			for (int attempt = 0; attempt <= retries; attempt++) {
				HttpPost post = new HttpPost(url);
				if (entity != null) {
					post.setEntity(entity);
				}
				if (contentType != null) {
					post.setHeader("Content-Type", contentType);
				}
				HttpResponse response;
				try {
					response = client.execute(post);
				} catch (IOException e) {
					// 没有拿到应答才再试
					lastError = e;
					continue;
				}
				int status = response.getStatusLine().getStatusCode();
				String body;
				try {
					body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (IOException e) {
					failure(callBack, e, status, e.getMessage());
					return;
				}
				if (status >= 300) {
					String reason = response.getStatusLine().getReasonPhrase();
					failure(callBack, new HttpResponseException(status, reason), status, reason);
				} else {
					success(callBack, body);
				}
				return;
			}
			failure(callBack, lastError, 0, lastError == null ? null : lastError.getMessage());
		} catch (RuntimeException e) {
			// 例如地址写错(IllegalArgumentException)
			failure(callBack, e, 0, e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private static <T> void success(final AjaxCallBack<T> callBack, final String body) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				callBack.onSuccess((T) body);
			}
		});
	}

	private static void failure(final AjaxCallBack<?> callBack, final Throwable t, final int code,
			final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(t, code, msg);
			}
		});
	}
}
