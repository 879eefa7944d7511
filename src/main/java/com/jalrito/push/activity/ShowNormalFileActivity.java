/*
 * Downloads the attachment of a chat file message to its local path, then opens it and closes the
 * screen. The message body arrives as the "msgbody" parcelable extra, and its remote URL, local
 * URL and optional secret drive a downloadFile call. Each callback moves to the UI thread before
 * touching views. Progress updates the bar, success opens the file, and failure removes the
 * partial file and shows the error before finishing.
 */
package com.jalrito.push.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.FileMessageBody;
import com.easemob.util.FileUtils;
import com.jalrito.push.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ShowNormalFileActivity extends BaseActivity {
	private File file;
	private ProgressBar progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_file);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		FileMessageBody messageBody = getIntent().getParcelableExtra("msgbody");
		file = new File(messageBody.getLocalUrl());
		Map<String, String> maps=new HashMap<String,String>();
		// The secret is sent as a "share-secret" header only when the message carries one;
		// otherwise the header map stays empty.
		if (!TextUtils.isEmpty(messageBody.getSecret())) {
			maps.put("share-secret", messageBody.getSecret());
		}
		EMChatManager.getInstance().downloadFile(messageBody.getRemoteUrl(), messageBody.getLocalUrl(), maps,
				new EMCallBack() {

					@Override
					public void onSuccess() {
						ShowNormalFileActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// 打开文件
								FileUtils.openFile(file, ShowNormalFileActivity.this);
								finish();
							}
						});
					}

					@Override
					public void onProgress(final int progress,String status) {
						ShowNormalFileActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								progressBar.setProgress(progress);
							}
						});
					}
					
					@Override
					public void onError(int error, String msg) {
						ShowNormalFileActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Removes whatever the failed download left at the local path
								// before the error is shown.
								if (file != null && file.exists() && file.isFile())
									file.delete();
								String st1 = getResources().getString(R.string.Failed_to_download_file);
								Toast.makeText(ShowNormalFileActivity.this, st1+msg, Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					}
				});
	}

}
