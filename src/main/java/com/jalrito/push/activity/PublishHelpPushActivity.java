/*
 * Lets a user publish a help push: they pick an existing push entry in a selection dialog, enter
 * points per push and a push count, and submit to a server endpoint. On start, a background thread
 * fetches the user's point balance and passes it through a main-looper handler into pointTotal.
 * The text watchers use that balance to show the cost and the largest affordable count.
 * publishHelpPush runs the checks in order and posts a JSON request. The dialog's "new data"
 * button starts PushDataNewActivity with request code 17, and onActivityResult reloads and reshows
 * the dialog when a new entry comes back.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.model.PushDataDayInfo;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.SelectHelpPushDialog;

import java.io.UnsupportedEncodingException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishHelpPushActivity extends Activity {

	private ImageView back;
	private TextView commit,helpPushNumNotice;
	private RelativeLayout add_helppushdata_layout, helppushdata_layout;
	private TextView  helppushdata,using_point,maxPushNum;
	private EditText push_point, push_num;
	private SelectHelpPushDialog selectHelpPushDialog = null;
	/**
	 * The entry chosen in the dialog; publishHelpPush refuses to submit while this is null, and
	 * its pushDataId is what gets sent.
	 */
	private PushDataDayInfo selectPushDataDayInfo = null;

	private SharedPreferences settings;
	private String userId = "";
	private String token = "";
	/**
	 * Stays -1 until the statistics request returns; until then every maximum computed from it is
	 * 0 or negative, e.g. -1*10/24 truncates to 0.
	 */
	private long pointTotal = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_publish_help_push);
		// userId and token default to empty strings when the preferences file holds no login.
		settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		helpPushNumNotice = (TextView)findViewById(R.id.helpPushNumNotice);
		
		commit = (TextView) findViewById(R.id.commit);
		commit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				publishHelpPush();
			}
		});

		helppushdata = (TextView) findViewById(R.id.helppushdata);
		using_point = (TextView) findViewById(R.id.using_point);

		push_point = (EditText) findViewById(R.id.push_point);
		push_point.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		push_point.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Cost is ceil(points × count × 1.2); e.g. 3 points and 10 pushes give ceil(36.0)
				// = 36.
				if(s.length() > 0){
					if (!push_num.getText().toString().trim().equals("")) {
						using_point.setText(String
								.format(getResources().getString(R.string.point),
										(long) Math.ceil(Long.parseLong(s.toString())
												* Long.parseLong(push_num
														.getText().toString())*1.2)));
					}
					// 计算单次积分够不够10次
					if (Long.parseLong(s.toString()) > 1) {
						// The affordable count is pointTotal*10/(12*points), which is
						// floor(pointTotal / (1.2*points)) in integer arithmetic; e.g. 500 points
						// at 3 per push gives 5000/36 = 138.
						maxPushNum.setText(String.format(getResources()
								.getString(R.string.set_help_push_totalnum),
								pointTotal*10/(12 * Long.parseLong(s.toString()))));
						helpPushNumNotice.setVisibility(View.GONE);
					}else{
						// Values of 0 or 1 keep the notice shown, matching the minimum of 2 points
						// that publishHelpPush enforces.
						helpPushNumNotice.setVisibility(View.VISIBLE);
					}
				}else{
					// With the points field empty, the maximum is worked out as if 2 points were
					// entered (12*2 = 24), and the cost shown resets to zero.
					helpPushNumNotice.setVisibility(View.VISIBLE);
					maxPushNum.setText(String.format(getResources()
							.getString(R.string.set_help_push_totalnum),
							pointTotal*10 / 24));
					using_point.setText("0分");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		push_num = (EditText) findViewById(R.id.push_num);
		push_num.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Focusing the count field sends focus back to the points field while points
					// is empty or below 2, so a count is only typed after a valid per-push value.
					if (push_point.getText().toString().trim().equals("") || 
							Long.parseLong(push_point.getText().toString()) < 2) {
						helpPushNumNotice.setVisibility(View.VISIBLE);
						push_point.setFocusable(true);
						push_point.setFocusableInTouchMode(true);
						push_point.requestFocus();
					}
				}
			}
		});
		push_num.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s.length() > 0){
					// Reads the points field as a number here, so it is parsed on every change to
					// the count.
					using_point
					.setText(String.format(getResources().getString(R.string.point),
							(long)Math.ceil(Long.parseLong(s.toString())
							* Long.parseLong(push_point.getText().toString())*1.2)));
					// The hint is hidden only when the count is at least 10 and within the
					// affordable maximum; e.g. with a maximum of 138, a count of 9 or 139 shows
					// it.
					if (Long.parseLong(s.toString()) > 9
							&& (Long.parseLong(s.toString())  <=  pointTotal*10 
							/ (12 * Long.parseLong(push_point.getText().toString())))) {
						maxPushNum.setVisibility(View.GONE);
					} else {
						maxPushNum.setText(String.format(getResources()
								.getString(R.string.set_help_push_totalnum),
								pointTotal*10 
								/ (12 * Long.parseLong(push_point
										.getText().toString()) )));
						maxPushNum.setVisibility(View.VISIBLE);
					}
				}else{
					// Clearing the count shows the maximum again, resets the cost display and
					// keeps focus in this field.
					maxPushNum.setText(String.format(getResources()
							.getString(R.string.set_help_push_totalnum),
							pointTotal*10 
							/ (12 * Long.parseLong(push_point
									.getText().toString()) )));
					maxPushNum.setVisibility(View.VISIBLE);
					using_point.setText("0分");
					push_num.setFocusable(true);
					push_num.setFocusableInTouchMode(true);
					push_num.requestFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		add_helppushdata_layout = (RelativeLayout) findViewById(R.id.add_helppushdata_layout);
		add_helppushdata_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog is built once and kept; later clicks only pass the current selection
				// to it before showing it again.
				if (selectHelpPushDialog == null) {
					selectHelpPushDialog = new SelectHelpPushDialog(
							PublishHelpPushActivity.this,
							R.style.musicFolderDialogstyle);
					selectHelpPushDialog.setCanceledOnTouchOutside(false);
					selectHelpPushDialog
							.setOnCloseClickListener(new SelectHelpPushDialog.OnCloseClickListener() {
								@Override
								public void onClose(
										PushDataDayInfo pushDataDayInfo) {
									// A null result, which is what the dialog passes when nothing
									// was picked, leaves the current selection and layouts as they
									// are; a real pick swaps the "add" row for the row showing the
									// chosen text.
									if (pushDataDayInfo != null) {
										add_helppushdata_layout
												.setVisibility(RelativeLayout.GONE);
										helppushdata_layout
												.setVisibility(RelativeLayout.VISIBLE);
										helppushdata
												.setText(pushDataDayInfo
														.getPushData());
										selectPushDataDayInfo = pushDataDayInfo;
									}
								}
							});
					selectHelpPushDialog
							.setOnNewPushDataClickListener(new SelectHelpPushDialog.OnNewPushDataClickListener() {
								@Override
								public void onNewPushData() {
									Intent newPushDataIntent = new Intent(PublishHelpPushActivity.this, PushDataNewActivity.class);
									newPushDataIntent.putExtra("add", true);
									newPushDataIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									// Request code 17 must match the case in onActivityResult,
									// which refreshes this dialog.
									startActivityForResult(newPushDataIntent, 17);			
								}

							});
					// 设置window属性
					Window dialogWindow = selectHelpPushDialog.getWindow();
					dialogWindow.setGravity(Gravity.CENTER); // 显示的位置
					WindowManager.LayoutParams lp = dialogWindow
							.getAttributes();
					lp.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
					lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
					dialogWindow.setLayout(lp.width, lp.height);
				} else {
					selectHelpPushDialog
							.updatePushDataDayInfo(selectPushDataDayInfo);
				}
				selectHelpPushDialog.show();
			}
		});
		// Shares the same dialog field as the "add" row, so whichever row is tapped first creates
		// the dialog and both reuse it afterwards.
		helppushdata_layout = (RelativeLayout) findViewById(R.id.helppushdata_layout);
		helppushdata_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (selectHelpPushDialog == null) {
					selectHelpPushDialog = new SelectHelpPushDialog(
							PublishHelpPushActivity.this,
							R.style.musicFolderDialogstyle);
					selectHelpPushDialog.setCanceledOnTouchOutside(false);
					selectHelpPushDialog
							.setOnCloseClickListener(new SelectHelpPushDialog.OnCloseClickListener() {
								@Override
								public void onClose(
										PushDataDayInfo pushDataDayInfo) {
									if (pushDataDayInfo != null) {
										add_helppushdata_layout
												.setVisibility(RelativeLayout.GONE);
										helppushdata_layout
												.setVisibility(RelativeLayout.VISIBLE);
										helppushdata
												.setText(pushDataDayInfo
														.getPushData());
										selectPushDataDayInfo = pushDataDayInfo;
									}
								}
							});
					selectHelpPushDialog
							.setOnNewPushDataClickListener(new SelectHelpPushDialog.OnNewPushDataClickListener() {
								@Override
								public void onNewPushData() {
									Intent newPushDataIntent = new Intent(PublishHelpPushActivity.this, PushDataNewActivity.class);
									newPushDataIntent.putExtra("add", true);
									newPushDataIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivityForResult(newPushDataIntent, 17);							
								}
							});
					// 设置window属性
					Window dialogWindow = selectHelpPushDialog.getWindow();
					dialogWindow.setGravity(Gravity.CENTER); // 显示的位置
					WindowManager.LayoutParams lp = dialogWindow
							.getAttributes();
					lp.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
					lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
					dialogWindow.setLayout(lp.width, lp.height);
				} else {
					selectHelpPushDialog
							.updatePushDataDayInfo(selectPushDataDayInfo);
				}
				selectHelpPushDialog.show();
			}
		});

		maxPushNum = (TextView) findViewById(R.id.maxPushNum);

		// 获取用户推送数据信息
		new MyPushDataTotalThread().start();
	}

	private void publishHelpPush() {
		// 校验合法性
		if (selectPushDataDayInfo == null) {
			// The checks run in a fixed order, and each failure shows a toast and returns before
			// any request is built.
			Toast.makeText(this, "请选择要帮推的信息！", Toast.LENGTH_LONG).show();
			return;
		}
		if (push_point.getText().toString().trim().equals("")) {
			Toast.makeText(this, "请填写帮推单次积分！", Toast.LENGTH_LONG).show();
			return;
		}
		// Minimum of 2 points per push; focus is moved back to the points field so the user can
		// correct it.
		if (Long.parseLong(push_point.getText().toString()) < 2) {
			Toast.makeText(this, "帮推单次积分至少2分！", Toast.LENGTH_LONG).show();
			helpPushNumNotice.setVisibility(View.VISIBLE);
			push_point.setFocusable(true);
			push_point.setFocusableInTouchMode(true);
			push_point.requestFocus();
			return;
		}
		if (push_num.getText().toString().trim().equals("")) {
			Toast.makeText(this, "请填写帮推次数！", Toast.LENGTH_LONG).show();
			return;
		}
		if (Long.parseLong(push_num.getText().toString()) < 10
				&& (Long.parseLong(push_num.getText().toString()) <=  pointTotal*10 
						/ (12 * Long.parseLong(push_point.getText().toString())))
						) {
			Toast.makeText(
					this,
					String.format(
							getResources().getString(
									R.string.set_help_push_totalnum),
									pointTotal*10 
							/ (12 * Long.parseLong(push_point
									.getText().toString()) )),
					Toast.LENGTH_LONG).show();
			// Besides the toast, the inline hint is refreshed with the same maximum and focus is
			// moved to the count field.
			maxPushNum.setText(String.format(
					getResources().getString(
							R.string.set_help_push_totalnum),
							pointTotal*10 
					/ (12 * Long.parseLong(push_point.getText()
							.toString()))));
			maxPushNum.setVisibility(View.VISIBLE);
			push_num.setFocusable(true);
			push_num.setFocusableInTouchMode(true);
			push_num.requestFocus();
			return;
		}
		// Total cost uses the same formula as the live display, e.g. 3 points × 10 pushes × 1.2 =
		// 36; submission stops if that exceeds the last fetched balance.
		if ( (long)Math.ceil(Long.parseLong(push_point.getText()
				.toString())
				* Long.parseLong(push_num.getText()
						.toString())*1.2) > pointTotal) {
			Toast.makeText(
					this,
					"当前您的积分为" + pointTotal+ "分，不足以抵扣发布全宇宙帮推所需积分" + (long)Math.ceil(Long.parseLong(push_point.getText()
							.toString())
							* Long.parseLong(push_num.getText()
									.toString())*1.2)+"分",
					Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, "正在提交数据中...,请耐心等待", Toast.LENGTH_LONG).show();
		try {
			// The body carries the user, the chosen entry's id, the points per push as pointChange
			// and the count as pushTotal, all parsed from the fields the checks above have already
			// passed.
			JSONObject params = new JSONObject();
			params.put("userId", userId);
			params.put("pushDataId",
					selectPushDataDayInfo.getPushDataId());
			params.put("pointChange",
					Long.parseLong(push_point.getText().toString()));
			params.put("pushTotal",
					Long.parseLong(push_num.getText().toString()));

			FinalHttp fh = new FinalHttp();
			// Up to 3 retries, with a 15000 ms timeout.
			fh.configRequestExecutionRetryCount(3);// 尝试次数
			fh.configTimeout(15000);
			fh.post(PushTools.getPublishHelpPushUrl(token),
					new StringEntity(params.toString(), "UTF-8"),
					"application/json", new AjaxCallBack<Object>() {
						public void onSuccess(Object t) {
							// An empty or null response body is ignored without any message to the
							// user.
							if (t != null && !t.toString().equals("")) {
								System.out.println("JsonStr:"
										+ t.toString());
								try {
									JSONObject jsonObj = new JSONObject(
											t.toString());
									int status = jsonObj.getInt("status");

									// Only status 200 closes the screen with RESULT_OK; any other
									// status is passed to PushTools.showErrorMsg and the screen
									// stays open.
									if (status == 200) {
										Intent intent = new Intent();
										PublishHelpPushActivity.this
												.setResult(
														Activity.RESULT_OK,
														intent);
										finish();
									} else {
										PushTools.showErrorMsg(
												PublishHelpPushActivity.this,
												status);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(
											PublishHelpPushActivity.this,
											"发布全宇宙帮推失败", Toast.LENGTH_LONG)
											.show();
								}
							}
						}

						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							// Checks network availability to choose between a retry message and a
							// network-settings message.
							if (PushTools.isNetworkAvailable(PublishHelpPushActivity.this)) {
								Toast.makeText(PublishHelpPushActivity.this,
										"发布全宇宙帮推失败,请重试!", Toast.LENGTH_LONG)
										.show();
							} else {
								Toast.makeText(
										PublishHelpPushActivity.this,
										"网络异常，请检查你的网络配置",
										Toast.LENGTH_LONG).show();
							}
						}
					});

		} catch (JSONException e) {
			// Either a JSON build error or an unsupported encoding in StringEntity ends with the
			// same failure toast and no request sent.
			e.printStackTrace();
			Toast.makeText(PublishHelpPushActivity.this, "发布全宇宙帮推失败",
					Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(PublishHelpPushActivity.this, "发布全宇宙帮推失败",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		System.out.println("--------------publish help push requestCode---------"
				+ requestCode + " resultCode=" + resultCode);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 17:
					// This relies on the child activity returning an Intent together with
					// RESULT_OK; newResult equal to 1 marks that a new entry was added.
					int newPushDataResult = data.getIntExtra("newResult", 0);
					if(newPushDataResult == 1){
						//返回的是新增加的推送信息
						if (selectHelpPushDialog != null ) {
							//刷新推送列表数据
							selectHelpPushDialog.updatePushData();
							// The dialog is only refreshed if it already exists, which it does
							// whenever the request came from its "new data" button.
							selectHelpPushDialog.show();
						}
					}
				break;
		
				default:
					break;
			}			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 1:
				String message = data.getString("message");
				int status = data.getInt("status", -1);
				System.out.println("message=" + message + " status="
						+ status);
				switch (status) {
				case 200:
					// Overwrites the balance with the value carried in the message; the thread has
					// already written the same field directly.
					pointTotal = data.getLong("pointTotal");
					String.format(
							getResources().getString(R.string.point),
							pointTotal);
					// 缓存更新相关数据
					SharedPreferences.Editor editor = settings.edit();
					// Caches the balance under "pointTotal" in the same preferences file used for
					// userId and token.
					editor.putLong("pointTotal", pointTotal);
					editor.commit();
					break;
				default:
					PushTools.showErrorMsg(PublishHelpPushActivity.this,
							status);
					// Any status other than 200, including -1 for no response or a parse error,
					// shows an error and closes the screen, because no limits can be computed
					// without a balance.
					finish();
					break;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 获取用户积分信息线程
	 */
	private class MyPushDataTotalThread extends Thread {
		@Override
		public void run() {
			// These defaults are sent when the request fails, so the handler receives status -1.
			int status = -1;
			String message = "";
			int todayPushTotal = 0;
			int pushTotal = 0;
			int friendTotal = 0;

			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				// Blocking HTTP call, which is why it runs on this thread rather than the UI
				// thread.
				JSONObject result = PushTools.HttpPost(
						PushTools.userStatisticUrl(token), param);
				if (result != null) {
					status = result.getInt("status");
					message = result.getString("message");
					if (status == 200) {
						friendTotal = result.getInt("friendTotal");
						// Written from this background thread before the message is sent; the
						// handler then sets it again on the main thread.
						pointTotal = result.getLong("pointTotal");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Message msg = new Message();
			Bundle data = new Bundle();
			msg.what = 1;
			data.putInt("status", status);
			data.putString("message", message);
			data.putInt("todayPushTotal", todayPushTotal);
			data.putInt("pushTotal", pushTotal);
			data.putInt("friendTotal", friendTotal);
			data.putLong("pointTotal", pointTotal);
			msg.setData(data);
			// Message what=1 is the only case the handler acts on.
			mHandler.sendMessage(msg);
		};
	}

}
