/*
 * A settings screen that opens the help, about and point-rule screens, checks for a newer app
 * build through PgyUpdateManager, and downloads and installs it. The update listener is registered
 * in onCreate and again in onResume. When the reported versionCode is higher than the installed
 * one, it stores downloadURL and shows the push_version_new badge. Tapping the version row creates
 * pBar and calls downFile. downFile copies the file on a worker thread and posts a what=3 message
 * to settingHandler. On status 200 the handler calls update, which starts the package installer.
 * pBar must exist before downFile runs, because both downFile and the handler use it.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.jalrito.push.R;
import com.jalrito.push.util.DataCleanManager;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AboutPushSettingActivity extends Activity {
	/**
	 * Rows of the settings layout; each one opens another activity brought to the front if it
	 * already exists, except push_version_update, which starts the download.
	 */
	private RelativeLayout push_help;
	private RelativeLayout push_about;
	private RelativeLayout push_point_rule;
	private RelativeLayout push_version_update;
	/**
	 * Update badge; it is visible only after a check reports a higher versionCode than the
	 * installed package.
	 */
	private ImageView push_version_new;
	
	private ImageView back;
	private ProgressDialog pBar;
	/**
	 * Empty until an update check finds a newer build; the version row treats an empty or blank
	 * value as "already up to date".
	 */
	private String downloadURL = "";
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register calls in onCreate and onResume so the listener does not outlive
		// the activity.
		PgyUpdateManager.unregister();
	}
	
	@Override
	protected void onResume() {
		super.onResume();  
		// onCreate assigns push_version_new before onResume runs, so this check passes on every
		// resume, including the first one right after creation.
		if(push_version_new != null){
			PgyUpdateManager.register(AboutPushSettingActivity.this,"YOUR_PGYER_APP_ID",new UpdateManagerListener() {

	    		@Override
	    		public void onUpdateAvailable(String result) {
	    			System.out.println("---------load------rresult="+result);
	    			try {
	    				JSONObject jsonData = new JSONObject(result);
						String code = jsonData.getString("code");
						// Only a "code" of "0" is acted on; any other code leaves the badge and
						// downloadURL unchanged.
						if("0".equals(code)){
							JSONObject jsonObject = jsonData.getJSONObject("data");
							int versionCode = jsonObject.getInt("versionCode");
							PackageInfo packageInfo = PushTools.getVersionName(AboutPushSettingActivity.this);
							System.out.println("---------load------versionCode="+versionCode+" packageInfo.versionCode="+packageInfo.versionCode);
							// Example: remote 12 against installed 11 stores the URL and shows the
							// badge; 11 against 11 hides the badge but leaves any earlier
							// downloadURL in place.
							if(versionCode > packageInfo.versionCode){
								downloadURL = jsonObject.getString("downloadURL");
								push_version_new.setVisibility(View.VISIBLE);
							}else{
								push_version_new.setVisibility(View.GONE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						push_version_new.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
						push_version_new.setVisibility(View.GONE);
					}
	    		}

	    		@Override
	    		public void onNoUpdateAvailable() {
	    			System.out.println("---------no load------rresult=");
	    			push_version_new.setVisibility(View.GONE);
	    		}
	    	});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_about_push_setting);
		
		
		push_help = (RelativeLayout) findViewById(R.id.push_help);
		push_help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AboutPushSettingActivity.this,UseHelpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		push_about = (RelativeLayout) findViewById(R.id.push_about);
		push_about.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AboutPushSettingActivity.this,AboutPushActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		push_point_rule = (RelativeLayout) findViewById(R.id.push_point_rule);
		push_point_rule.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AboutPushSettingActivity.this,PushPointRuleActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		push_version_update = (RelativeLayout) findViewById(R.id.push_version_update);
		push_version_update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Whitespace-only URLs count as empty, so no download starts without a URL from a
				// successful check.
				if(downloadURL != null && !downloadURL.trim().equals("")){
					pBar = new ProgressDialog(
							AboutPushSettingActivity.this);
					pBar.setTitle("正在下载");
					pBar.setMessage("请稍候...");
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					downFile(downloadURL);
				}else{
					Toast.makeText(AboutPushSettingActivity.this, "当前APP已是最新版本", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AboutPushSettingActivity.this.finish();
			}
		});
		
		push_version_new = (ImageView) this.findViewById(R.id.push_version_new);
		// Same listener as in onResume; the badge field is assigned first so the callbacks can use
		// it.
		PgyUpdateManager.register(AboutPushSettingActivity.this,"YOUR_PGYER_APP_ID",new UpdateManagerListener() {

    		@Override
    		public void onUpdateAvailable(String result) {
    			System.out.println("---------load------rresult="+result);
    			try {
    				JSONObject jsonData = new JSONObject(result);
					String code = jsonData.getString("code");
					if("0".equals(code)){
						JSONObject jsonObject = jsonData.getJSONObject("data");
						int versionCode = jsonObject.getInt("versionCode");
						PackageInfo packageInfo = PushTools.getVersionName(AboutPushSettingActivity.this);
						System.out.println("---------load------versionCode="+versionCode+" packageInfo.versionCode="+packageInfo.versionCode);
						if(versionCode > packageInfo.versionCode){
							downloadURL = jsonObject.getString("downloadURL");
							push_version_new.setVisibility(View.VISIBLE);
						}else{
							push_version_new.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					push_version_new.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					push_version_new.setVisibility(View.GONE);
				}
    		}

    		@Override
    		public void onNoUpdateAvailable() {
    			System.out.println("---------no load------rresult=");
    			push_version_new.setVisibility(View.GONE);
    		}
    	});
	}
	// 处理下载结果
	Handler settingHandler = new Handler() {
		@SuppressLint("UseValueOf")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				pBar.cancel();
				// A missing status reads as -1 and so is treated as a failure; only 200, set after
				// the whole copy finishes, leads to installation.
				int status = msg.getData().getInt("status", -1);
				if (status == 200) {
					update();
				}else{
					Toast.makeText(AboutPushSettingActivity.this, "下载失败，请稍后再试！", Toast.LENGTH_SHORT).show();
					finish();
				}
			
				break;
			default:
				break;
			}
		}
	};
	
	void downFile(final String apkUrl) {
		pBar.show();
		new Thread() {
			@Override
			public void run() {
				// 请求内容
				int status = -1;// 判断是否服务器请求数据成功
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(apkUrl);
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() != 200) {
						// A non-200 reply is turned into an IOException so it falls into the same
						// failure path, leaving status at -1.
						throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
					}
					HttpEntity entity = response.getEntity();
					entity.getContentLength();// 获取文件大小
					is = entity.getContent();
					if (is != null) {
						// Kept in the app's own files, where no other app can replace it before
						// the install.
						File file = new File(getFilesDir(), "pushapk");
						if (!file.exists()) {
							file.mkdirs();
						}
						File ApkFile = new File(file, "pushwx.apk");
						// An earlier file is removed before writing so the new download fully
						// replaces it.
						if (ApkFile.exists()) {
							ApkFile.delete();
						}
						fileOutputStream = new FileOutputStream(ApkFile);// 文件下载的位置

						byte[] buf = new byte[1024];
						int ch = -1;
						// Copies in 1024-byte chunks until read returns -1 at the end of the
						// stream.
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					status = 200;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// closeQuietly ignores null and swallows close errors, so the message below is
					// always sent and the dialog is always dismissed, even after an exception.
					closeQuietly(is);
					closeQuietly(fileOutputStream);
					client.getConnectionManager().shutdown();
					Message msg = new Message();
					Bundle data = new Bundle();
					msg.what = 3;
					data.putInt("status", status);
					msg.setData(data);
					settingHandler.sendMessage(msg);
				}
			}
		}.start();

	}
	
	/**
	 * @功能说明 :  安装APK文件
	 * @return void
	 */
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The path must match the directory and file name used in downFile. FileProvider turns the
		// private file into a content URI under the PushConst.FILE_PROVIDER authority.
		intent.setDataAndType(FileProvider.getUriForFile(this, PushConst.FILE_PROVIDER, new File(getFilesDir(), "pushapk/pushwx.apk")), "application/vnd.android.package-archive");
		// Without this grant the installer app could not read a file inside this app's private
		// storage.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
		// Runs right after the installer is launched, then the screen closes.
		DataCleanManager.cleanApplicationData(AboutPushSettingActivity.this, "");
		finish();
	}
	
	/**
	 * Null-safe close used in downFile's finally block; it may run on a stream already closed in
	 * the try block.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
