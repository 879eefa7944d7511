/*
 * Shows the details of one help-push task passed in the launching intent and lets the user cancel
 * it while it is still running. onCreate reads the user id and token from the "push" preferences.
 * It then takes the "over" flag and the HelpPushInfo parcel from the extras and fills the text
 * views, the percentage and the progress bar from that parcel. The "over" flag picks between the
 * finished layout and the running layout, and only the running layout shows the cancel button.
 * Confirming the cancel dialog calls cancelHelpPush, which posts the revoke request and, on status
 * 200, returns RESULT_OK with the task id and closes the screen.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.model.HelpPushInfo;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.DialogCancelHelpPushNotice;

import java.io.UnsupportedEncodingException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpPushDetailActivity extends Activity {

	private ImageView back;
	private TextView helpPushData;
	private TextView totalPoint;
	private TextView totalNum;
	private TextView pushNum;
	private TextView cancel_help_push;
	private TextView resultName;
	private TextView push_no_all;
	private TextView pushPoint;
	private TextView help_push_createtime;
	private TextView help_push_progress_value;
	private ProgressBar help_push_progress;
	private TextView help_push_list;
	
	/**
	 * True when the task has ended, read from the "over" extra; it decides which layout branch
	 * onCreate takes.
	 */
	private boolean bOver;
	private SharedPreferences settings;
	private String userId="";
	/**
	 * userId and token default to empty strings when the preferences hold no value; both are
	 * forwarded to the evaluation screen and used by the revoke request.
	 */
	private String token="";
	/**
	 * Task data from the launching intent; every view and the revoke request read from it.
	 */
	private HelpPushInfo helpPushInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help_push_detail);
		
		settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		
		Bundle bundle = new Bundle();
		// The new Bundle is replaced at once by the intent's extras, which must carry "over" and
		// "HelpPushInfo".
		bundle = getIntent().getExtras();
		bOver = bundle.getBoolean("over");
		helpPushInfo = bundle.getParcelable("HelpPushInfo");
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		help_push_list = (TextView) findViewById(R.id.help_push_list);
		help_push_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = null;
				// Passes the same task parcel plus the credentials, so the evaluation screen works
				// on this task for this user.
				intent = new Intent(HelpPushDetailActivity.this, HelpPushedEvaluateIndexActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("HelpPushInfo", helpPushInfo);
				intent.putExtras(bundle);
				intent.putExtra("userId", userId);
				intent.putExtra("token", token);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);// 已存在则移到前台
				startActivity(intent);
			}
		});
		help_push_createtime = (TextView) findViewById(R.id.help_push_createtime);
		help_push_createtime.setText(String.format(getResources().getString(R.string.help_push_createtime), helpPushInfo.getCreateTime()));
		pushPoint = (TextView) findViewById(R.id.pushPoint);
		System.out.println("-------pushpoint="+helpPushInfo.getPushPoint());
		pushPoint.setText(String.format(getResources().getString(R.string.point), helpPushInfo.getPushPoint()));
		helpPushData = (TextView) findViewById(R.id.helpPushData);
		helpPushData.setText(helpPushInfo.getPushData());
		helpPushData.setOnClickListener(new View.OnClickListener() {
			// Holds the next action: true means the next click expands the text, false means it
			// collapses it back to two ellipsized lines, so the first click expands.
			Boolean flag = true;
			@Override
			public void onClick(View v) {
				if (flag) {
					flag = false;
					helpPushData.setEllipsize(null);
					// flag was just cleared, so this turns single-line mode off and lets the text
					// wrap over as many lines as it needs.
					helpPushData.setSingleLine(flag);
				} else {
					flag = true;
					helpPushData.setEllipsize(TextUtils.TruncateAt.END);
					helpPushData.setLines(2);
				}
			}
		});
		totalPoint = (TextView) findViewById(R.id.totalPoint);
		totalPoint.setText(String.format(getResources().getString(R.string.point), helpPushInfo.getTotalPoint()));
		totalNum = (TextView) findViewById(R.id.totalNum);
		totalNum.setText(String.format(getResources().getString(R.string.help_push_num),helpPushInfo.getTotalPushNum()));
		pushNum = (TextView) findViewById(R.id.pushNum);
		pushNum.setText(String.format(getResources().getString(R.string.help_push_num),helpPushInfo.getPushNum()));
		
		//帮推进度和进度条
		help_push_progress_value = (TextView) findViewById(R.id.help_push_progress_value);
		// Whole-number percentage, truncated rather than rounded; the 100L literal makes the
		// product long arithmetic before the division. For example, 37 pushed of 120 gives 3700 /
		// 120 = 30, shown as "30%".
		help_push_progress_value.setText(helpPushInfo.getPushNum()*100L/helpPushInfo.getTotalPushNum()+"%");
		help_push_progress = (ProgressBar) findViewById(R.id.help_push_progress);
		// Same value as the label, cast to int for the bar; 37 of 120 sets progress 30.
		help_push_progress.setProgress((int)(helpPushInfo.getPushNum()*100L/helpPushInfo.getTotalPushNum()));
		//中途取消帮推
		cancel_help_push = (TextView) findViewById(R.id.cancel_help_push);
		cancel_help_push.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DialogCancelHelpPushNotice cancelHelpPushNoticeDialog = new DialogCancelHelpPushNotice (HelpPushDetailActivity.this, R.style.musicFolderDialogstyle);
				// The dialog closes only through its own buttons, so a tap outside cannot skip the
				// choice.
				cancelHelpPushNoticeDialog.setCanceledOnTouchOutside(false);
				cancelHelpPushNoticeDialog.setOnCloseClickListener(new DialogCancelHelpPushNotice.OnCloseClickListener() {
					@Override
					public void onClose(int nType) {
						// Only type 1, the confirm button, sends the revoke request; any other
						// close type does nothing here.
						switch (nType) {
						case 1://确定
							cancelHelpPush();
							break;
						default:
							break;
						}
					}
				});
				// Centres the dialog and stretches it to full width; this is set before show.
				Window window = cancelHelpPushNoticeDialog.getWindow();
				window.setGravity(Gravity.CENTER);
				window.setLayout(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				cancelHelpPushNoticeDialog.show();
			}
		});
		push_no_all = (TextView) findViewById(R.id.push_no_all);
		resultName = (TextView) findViewById(R.id.resultName);
		if (bOver) {
			resultName.setText(getResources().getString(R.string.help_pushed));
			cancel_help_push.setVisibility(View.GONE);
			push_no_all.setVisibility(View.VISIBLE);
			// An ended task with fewer pushes than planned was cancelled partway, so the note
			// gives the end time as a cancellation; otherwise it gives it as completion. Both
			// notes give three days to rate.
			if (helpPushInfo.getTotalPushNum()>helpPushInfo.getPushNum()) {
				// Html.fromHtml renders the font tags, so the end time and the three-day limit
				// appear in red.
				push_no_all.setText(Html.fromHtml("该帮推已于<font color=\"#ff0000\">"+helpPushInfo.getEndTime()+"</font>中途取消，您可以在取消后<font color=\"#ff0000\">3天内</font>点击右上角帮推明细进行评价，若超时未评价则系统默认好评。"));
			}else{
				push_no_all.setText(Html.fromHtml("该帮推已于<font color=\"#ff0000\">"+helpPushInfo.getEndTime()+"</font>完成，您可以在完成后<font color=\"#ff0000\">3天内</font>点击右上角帮推明细进行评价，若超时未评价则系统默认好评。"));
			}
		}else{
			resultName.setText(getResources().getString(R.string.help_pushing));
			cancel_help_push.setVisibility(View.VISIBLE);
			push_no_all.setVisibility(View.VISIBLE);
			push_no_all.setText(Html.fromHtml("说明：点击右上角帮推明细，您可以对推该帮推任务的微友进行评价，超过<font color=\"#ff0000\">3天</font>未评价则系统默认好评。"));
		}
	}
	
	/**
	 * Builds a body with the user id and the task id, while the token goes into the URL built by
	 * PushTools.
	 */
	private void cancelHelpPush() {
		try {
			JSONObject params = new JSONObject();
			params.put("userId", userId);
			params.put("taskId", helpPushInfo.getPushDataId());
			
			FinalHttp fh = new FinalHttp();
			// Up to 3 retries and a 15-second timeout (1000 * 15 ms).
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(1000 * 15);
			fh.post(PushTools.getRevokeHelpPushUrl(token), new StringEntity(params.toString(),
			"UTF-8"), "application/json", new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					// A null or empty reply is ignored: no toast, no result, and the screen stays
					// open.
					if (t != null && !t.toString().equals("")) {
						System.out.println("JsonStr:" + t.toString());
						JSONObject result;
						try {
							result = new JSONObject(t.toString());
							int status = result.getInt("status");
							// Status 200 means the task was revoked; the caller gets RESULT_OK
							// with the task id under "pushDataId" so it can update its own view,
							// and this screen closes.
							if (status==200) {
								Intent intent = new Intent();
								intent.putExtra("pushDataId", helpPushInfo.getPushDataId());
								setResult(RESULT_OK, intent);
								finish();
							}else {
								// Any other status is turned into a message by
								// PushTools.showErrorMsg.
								PushTools.showErrorMsg(HelpPushDetailActivity.this, status);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Reached when the reply is not a JSON object or has no int "status".
							Toast.makeText(HelpPushDetailActivity.this, "取消全宇宙帮推失败", Toast.LENGTH_LONG).show();
						}
					}
				}
	
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// On a transport failure the toast depends on connectivity: a retry prompt
					// when a network is available, otherwise a prompt to check the network
					// settings.
					if (PushTools.isNetworkAvailable(HelpPushDetailActivity.this)) {
						Toast.makeText(HelpPushDetailActivity.this, "取消全宇宙帮推失败,请重试!", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(HelpPushDetailActivity.this, "网络异常，请检查你的网络配置", Toast.LENGTH_LONG).show();
					}
				}
			});
		} catch (JSONException e1) {
			// Thrown while building the request body, so no request is sent.
			e1.printStackTrace();
			Toast.makeText(HelpPushDetailActivity.this, "取消全宇宙帮推失败", Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			// StringEntity declares this for the "UTF-8" charset name; no request is sent in this
			// case either.
			e.printStackTrace();
			Toast.makeText(HelpPushDetailActivity.this, "取消全宇宙帮推失败", Toast.LENGTH_LONG).show();
		}
	}
}
