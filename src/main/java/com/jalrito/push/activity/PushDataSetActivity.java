/*
 * Shows the signed-in user's own push entries in a pull-to-refresh list and lets the user select
 * one to publish, revoke, delete, edit or "yo". Each network action runs on a worker thread that
 * posts a JSON request through PushTools and reports back to mHandler with a message code: 1
 * publish, 2 load, 3 delete, 4 revoke and 6 yo result, while code 5 starts a yo. The adapter
 * renders the shared pushDataSetList and reports the selection through a callback. setPushDataId
 * tracks the published entry and selectPushDataId the chosen one, and together they decide whether
 * the bottom button publishes or revokes.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.adapter.PushDataSetAdapter;
import com.jalrito.push.adapter.PushDataSetAdapter.OnPushSetCallback;
import com.jalrito.push.model.PushDataDayInfo;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushConst.PUSH_TYPE_CODE;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.ShowCustomToast;
import com.jalrito.push.view.WorkingWaitDialog;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataSetActivity extends Activity {
	private ImageView back;
	private ImageView push_data_new;
	private ImageView push_data_del;
	private TextView commit_push;
	private PushDataSetAdapter pushDataSetAdapter;
	private XListView pushDataSetListView;
	private GetPushDataSetThread getPushDataSetThread;
	/**
	 * The same list instance is handed to the adapter. The loader thread replaces or extends its
	 * contents and then posts message 2, and the handler then refreshes the adapter with it.
	 */
	private List<PushDataDayInfo> pushDataSetList = new ArrayList<PushDataDayInfo>();
	/**
	 * Last page loaded. Load-more requests pushDataSetPage + 1, and the counter only advances when
	 * message 2 arrives with result 4. A refresh (result 3) resets it to 1.
	 */
	private int pushDataSetPage = 1;
	/**
	 * Page size sent as "size" on every list request, both for refreshes and for load-more.
	 */
	private int size = 50;

	private MyIXListViewRefreshListener myIXListViewRefreshListener;
	/**
	 * Starts false, so onCreate takes the initial-refresh branch.
	 */
	private boolean isLoad = false;
	private String refreshDate = "";

	private SharedPreferences settings;
	/**
	 * Passed to the adapter on every refresh. It starts true and only the loader writes it,
	 * setting it to false once any entry comes back with status 2.
	 */
	private boolean bCheckWork = true;

	/**
	 * Id of the entry currently published, or -1 when none. The loader sets it from a status-2
	 * row, a successful publish sets it, and a successful revoke clears it.
	 */
	private long setPushDataId = -1;
	/**
	 * Id the user last picked in the adapter, or -1 before any pick. Delete and publish both
	 * refuse to run while it is -1.
	 */
	private long selectPushDataId = -1;

	private PushBroadcast mPushBroadcast;

	// 登录时获取信息
	private String userId = "";
	private String token = "";
	private String userNameText = "";
	private String userImgText = "";

	// wait
	private WorkingWaitDialog workingWaitDialog;
	
	private View mHeadView;//高亮显示
	/**
	 * Id whose content mHeadView shows. A delete compares against it to know whether the header
	 * must be removed too.
	 */
	private long headId = -1;// 头部显示的互推id
	
	/**
	 * Set after a successful publish so finish() returns RESULT_OK to the caller.
	 */
	private boolean isPushedSuccess = false;
	
	/**
	 * Free yo uses left, as last reported by YoFreeTimesThread. Message 5 skips the points dialog
	 * while it is above zero.
	 */
	private long mFreeTimes = 0;
	private long userPointTotal;
	/**
	 * Point cost of a yo. Only its absolute value is shown, so a negative server value still
	 * displays as positive.
	 */
	private long yoPointNeed;
	/**
	 * Row index chosen for a yo. YoPublishThread reads it to find the entry id.
	 */
	private int yohePosition;
	
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that builds the
	 * activity, normally the main thread. Every worker result therefore touches views here rather
	 * than on its own thread.
	 */
	private final Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// Publish result. The wait dialog is closed first, whatever the status.
			case 1:// 发布
			{
				if (workingWaitDialog != null) {
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				Bundle bundle = msg.getData();
				String message = bundle.getString("message");
				int status = bundle.getInt("status", -1);
				System.out.println("message=" + message + " status=" + status);

				if (status == 200) {
					// Local preferences handle that shadows the field. It records that the user
					// now has a published entry.
					SharedPreferences settings = getSharedPreferences("push",Context.MODE_PRIVATE);
					settings.edit().putBoolean("myHasPush", true).commit();
					sendBroadCastMyHasPush();

					long pushDataId = bundle.getLong("pushDataId");

					setPushDataId = pushDataId;
					String pushData = "";//发布的内容
					// Marks the published entry with status 2 and every other entry with status 1,
					// so at most one row shows as published. For example, publishing id 7 in a
					// list of ids 5, 7 and 9 gives statuses 1, 2 and 1. If the id is not in the
					// list, pushData stays empty and the header shows nothing.
					for (int i = 0; i < pushDataSetList.size(); i++) {
						PushDataDayInfo pushDataDayInfo = pushDataSetList.get(i);
						if (pushDataId == pushDataDayInfo.getPushDataId()) {
							pushDataDayInfo.setStatus(2);
							pushData = pushDataDayInfo.getPushData();
						} else {
							pushDataDayInfo.setStatus(1);
						}
					}
					// Drops any earlier header before inflating a new one, so at most one
					// published-content header is attached.
					if(null!=mHeadView){
						pushDataSetListView.removeHeaderView(mHeadView);
					}
					mHeadView = getLayoutInflater().inflate(R.layout.push_data_set_head, null);
					mHeadView.setClickable(false);
					TextView headContent = (TextView) mHeadView.findViewById(R.id.push_data_set_head_content);
					headContent.setText(pushData);
					pushDataSetListView.addHeaderView(mHeadView);
					
					pushDataSetAdapter.refresh(pushDataSetList, bCheckWork);
					pushDataSetAdapter.notifyDataSetChanged();
					
					isPushedSuccess = true;
					commit_push.setBackgroundColor(getResources().getColor(R.color.pushRed));
					commit_push.setText(getResources().getString(R.string.revokePublish));
					
					Toast.makeText(PushDataSetActivity.this, "发布互推成功", Toast.LENGTH_LONG).show();
					headId = pushDataId;
				} else {
					PushTools.showErrorMsg(PushDataSetActivity.this, status);
				}

			}
				break;
			// Load result from doGetPushDataSetThread. The "result" value is 1 for failure, 3 for
			// a replaced first page and 4 for an appended page.
			case 2:// load
			{
				Bundle bundle = msg.getData();
				int status = bundle.getInt("status");
				if (status == 200) {
					int result = bundle.getInt("result", -1);
					//result 1:网络错误；
					pushDataSetAdapter.refresh(pushDataSetList, bCheckWork);
					pushDataSetAdapter.notifyDataSetChanged();

					switch (result) {
					// Also reached with status 200 when the response had status 200 but a later
					// field failed to parse. The fallback message then carries status 200 with
					// result 1.
					case 1: {//网络不佳
						System.out.println("--------网络信号不佳------------");
						pushDataSetListView.stopRefresh(getDate());
						pushDataSetListView.stopLoadMore();
						pushDataSetListView.NotRefreshAtBegin();
						break;
					}
					case 2:
					{
						pushDataSetListView.stopLoadMore();
						break;
					}
					case 3:// refresh
					{
						// A refresh replaced the list with page 1, so the counter restarts there.
						pushDataSetPage = 1;
						
						pushDataSetListView.stopRefresh(getDate());//更新数据
						pushDataSetListView.NotRefreshAtBegin();
						
						break;
					}
					case 4:// add
					{
						pushDataSetListView.stopLoadMore();
						// For example, after page 1, load-more requests page 2, and only this
						// success moves the counter to 2. A failed load-more leaves it at 1, so
						// the next attempt asks for page 2 again.
						pushDataSetPage++;
						break;
					}
					default:
						break;
					}

				} else {
					// A non-200 status arrives with result 1. Both indicators are stopped so the
					// list does not stay in a loading state, then the error is shown.
					pushDataSetListView.stopRefresh(getDate());
					pushDataSetListView.stopLoadMore();
					pushDataSetListView.NotRefreshAtBegin();
					PushTools.showErrorMsg(PushDataSetActivity.this, status);
				}
			}
				break;
			// Delete result. The wait dialog is closed first, whatever the status.
			case 3:// 删除
			{
				if (workingWaitDialog != null) {
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				Bundle bundle = msg.getData();
				String message = bundle.getString("message");
				int status = bundle.getInt("status", -1);
				System.out.println("message=" + message + " status=" + status);

				if (status == 200) {
					long pushDataId = bundle.getLong("pushDataId");
					// Removes only the first row with the matching id. If that row's content was
					// in the header, the header goes too and headId returns to -1.
					for (int i = 0; i < pushDataSetList.size(); i++) {
						if(pushDataId == pushDataSetList.get(i).getPushDataId()){
							pushDataSetList.remove(i);
							if (headId == pushDataId) {
								if (null != mHeadView) {
									pushDataSetListView.removeHeaderView(mHeadView);
									mHeadView = null;
								}
								headId = -1;
							}
							break;
						}
					}
					
					pushDataSetAdapter.refresh(pushDataSetList, bCheckWork);
					pushDataSetAdapter.notifyDataSetChanged();
					Toast.makeText(PushDataSetActivity.this, "删除互推成功", Toast.LENGTH_LONG).show();
				} else {
					PushTools.showErrorMsg(PushDataSetActivity.this, status);
				}

			}
				break;
			// Revoke result. The wait dialog is closed first, whatever the status.
			case 4:// 取消发布
			{
				if (workingWaitDialog != null) {
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				Bundle bundle = msg.getData();
				String message = bundle.getString("message");
				int status = bundle.getInt("status", -1);
				System.out.println("message=" + message + " status=" + status);

				if (status == 200) {
					
					// Clears the "myHasPush" flag and announces the change so other screens can
					// update.
					SharedPreferences settings = getSharedPreferences("push",Context.MODE_PRIVATE);
					settings.edit().putBoolean("myHasPush", false).commit();
					sendBroadCastMyHasPush();
					
					long pushDataId = bundle.getLong("pushDataId");

					// Returns the revoked entry to status 1. With setPushDataId at -1, the next
					// press of the button publishes again.
					for (int i = 0; i < pushDataSetList.size(); i++) {
						if (pushDataId == pushDataSetList.get(i).getPushDataId()) {
							pushDataSetList.get(i).setStatus(1);
							break;
						}
					}
					setPushDataId = -1;
					pushDataSetAdapter.refresh(pushDataSetList, bCheckWork);
					pushDataSetAdapter.notifyDataSetChanged();

					commit_push.setBackgroundColor(getResources().getColor(R.color.pushmaincolor));
					commit_push.setText(getResources().getString(R.string.publish));
					if(null!=mHeadView){
						pushDataSetListView.removeHeaderView(mHeadView);
						mHeadView = null;
						headId = -1;
					}
					Toast.makeText(PushDataSetActivity.this, "取消发布互推成功", Toast.LENGTH_LONG).show();
				} else {
					PushTools.showErrorMsg(PushDataSetActivity.this, status);
				}

			}
				break;
				
			// The adapter receives mHandler at construction, and message 5 carries the row
			// position in "position". When free uses remain the yo starts at once; otherwise a
			// dialog shows the point cost and the yo starts only if the user confirms.
			case 5:
			{// 吆喝
				if (mFreeTimes > 0) {
					Bundle bundle = msg.getData();
					yohePosition = bundle.getInt("position");
					new YoPublishThread().start();
				} else {
					new AlertDialog.Builder(PushDataSetActivity.this)
							.setMessage(String.format(getResources().getString(R.string.dialog_deduction_of_points),Math.abs(yoPointNeed)))
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								/*** 确定 **/
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Bundle bundle = msg.getData();
									yohePosition = bundle.getInt("position");
									new YoPublishThread().start();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					/*** 取消 **/
					@Override
					public void onClick(DialogInterface dialog,int which) {
					}
				}).show();
				}
			}
			break;
			// Yo result. After a success, free uses and points are fetched again so the next
			// message 5 sees current values.
			case 6:
			{// 吆喝结果
				Bundle bundle = msg.getData();
				boolean result = bundle.getBoolean("isSuccess");
				int status = bundle.getInt("status");
				if (result) {
					if (mFreeTimes > 0) {
						// Counts from the values fetched before this yo. For example, mFreeTimes 2
						// shows 3 - 2 + 1 = 2 and 2 - 1 = 1.
						new ShowCustomToast(PushDataSetActivity.this,
								String.format(getResources().getString(R.string.toast_free_times),
										(3L - mFreeTimes + 1), (mFreeTimes - 1)),
								false);
					} else {
						// Shows the cost and the balance left. For example, userPointTotal 100
						// with yoPointNeed -10 shows 10 and 100 - 10 = 90.
						new ShowCustomToast(PushDataSetActivity.this,
								String.format(getResources().getString(R.string.toast_deduction_of_points),
										Math.abs(yoPointNeed), (userPointTotal - Math.abs(yoPointNeed))),
								true);
					}
					// 请求免费次数
					new YoFreeTimesThread().start();
				} else {
					// Status -2004 gets the not-enough-points toast; any other failure, including
					// no response (status -1), gets the generic failure toast.
					if (-2004 == status) {
						new ShowCustomToast(PushDataSetActivity.this, "您的积分不足，请赚取积分再来吆喝吧！", false);
					} else {
						new ShowCustomToast(PushDataSetActivity.this, "吆喝失败！", false);
					}
				}
			}
			default:
				break;
			}
		}
	};

	class MyIXListViewLoadMore implements IXListViewLoadMore {
		@Override
		public void onLoadMore() {
			// Requests the next page with bLoad true, so the rows are appended rather than
			// replacing the list.
			getPushDataSetThread = new GetPushDataSetThread(PushDataSetActivity.this,pushDataSetPage + 1, size, true);
			getPushDataSetThread.start();
		}
		
	}

	class MyIXListViewRefreshListener implements IXListViewRefreshListener {
		@Override
		public void onRefresh() {
			// A refresh always requests page 1 with bLoad false, replacing the list, and reloads
			// the free-yo counts alongside it.
			getPushDataSetThread = new GetPushDataSetThread(PushDataSetActivity.this,1, size, false);
			getPushDataSetThread.start();
			
			new YoFreeTimesThread().start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_data_set);

		// Credentials are read once here and reused by every request this screen sends. Empty
		// strings are used when nothing is stored.
		settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		userNameText = settings.getString("userName", "");
		userImgText = settings.getString("userImg", "");

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 删除
		push_data_del = (ImageView) findViewById(R.id.push_data_del);
		push_data_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Needs a selection from the adapter callback before offering the delete
				// confirmation.
				if (-1 == selectPushDataId) {
					Toast.makeText(PushDataSetActivity.this, "请选择一条记录!",
							Toast.LENGTH_SHORT).show();
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							PushDataSetActivity.this)
							.setMessage("您确定要删除吗?")
							.setPositiveButton(
									"是",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The wait dialog is closed by handler case 3 once the
											// delete thread reports back.
											workingWaitDialog = new WorkingWaitDialog(
													PushDataSetActivity.this,
													R.style.musicFolderDialogstyle);
											workingWaitDialog
													.setWorkInfo("正在发送中...");
											workingWaitDialog
													.setCanceledOnTouchOutside(false);
											final Window window = workingWaitDialog
													.getWindow();
											window.setGravity(Gravity.CENTER);
											window.setLayout(
													LayoutParams.MATCH_PARENT,
													LayoutParams.WRAP_CONTENT);
											workingWaitDialog.show();
											// Passes the id selected at the moment of confirmation
											// to the worker thread.
											new DeletePushDataThread(
													PushDataSetActivity.this,
													selectPushDataId).start();
										}
									})
							.setNegativeButton(
									"否",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}

									});
					dialog.show();
				}
			}

		});

		// 发布/取消发布
		commit_push = (TextView) findViewById(R.id.commit_push);
		commit_push.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 选择位置
				int position = pushDataSetAdapter.getCheckPosition();
				if (-1 == selectPushDataId || -1 == position) {
					Toast.makeText(PushDataSetActivity.this, "请选择一条记录!",
							Toast.LENGTH_SHORT).show();

				} else {
					// A selection equal to the published id revokes, and any other selection
					// publishes. Either way the id sent is read from the checked row in the list.
					if (selectPushDataId != setPushDataId) {
						// 发布
						workingWaitDialog = new WorkingWaitDialog(
								PushDataSetActivity.this,
								R.style.musicFolderDialogstyle);
						workingWaitDialog.setWorkInfo("正在发送中...");
						workingWaitDialog.setCanceledOnTouchOutside(false);
						final Window window = workingWaitDialog.getWindow();
						window.setGravity(Gravity.CENTER);
						window.setLayout(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						workingWaitDialog.show();
						new PublishPushDataThread(
								PushDataSetActivity.this,
								pushDataSetList
										.get(position)
										.getPushDataId()).start();
					} else {
						// 取消发布
						workingWaitDialog = new WorkingWaitDialog(
								PushDataSetActivity.this,
								R.style.musicFolderDialogstyle);
						workingWaitDialog.setWorkInfo("正在发送中...");
						workingWaitDialog.setCanceledOnTouchOutside(false);
						final Window window = workingWaitDialog.getWindow();
						window.setGravity(Gravity.CENTER);
						window.setLayout(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						workingWaitDialog.show();

						new RevokePublishThread(
								PushDataSetActivity.this,
								pushDataSetList
										.get(position)
										.getPushDataId()).start();
					}
				}
			}
		});

		// 新增
		push_data_new = (ImageView) findViewById(R.id.push_data_new);
		push_data_new.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// add=true opens the editor empty. REORDER_TO_FRONT brings an existing editor
				// instance forward instead of stacking a new one.
				Intent i = new Intent(PushDataSetActivity.this,
						PushDataNewActivity.class);
				i.putExtra("add", true);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		});

		// The adapter shares the list instance and receives mHandler, which lets it post message
		// 5.
		pushDataSetAdapter = new PushDataSetAdapter(this, pushDataSetList, bCheckWork, mHandler);

		pushDataSetAdapter.setOnPushSetCallback(new OnPushSetCallback() {
			@Override
			public void onPushSet(long pushDataId) {
				selectPushDataId = pushDataId;

				// Shows "revoke" only when the picked row is the published one; otherwise it shows
				// "publish".
				if (selectPushDataId == setPushDataId&& -1 != setPushDataId) {
					commit_push.setBackgroundColor(getResources().getColor(
							R.color.pushRed));
					commit_push.setText(getResources().getString(
							R.string.revokePublish));
				} else {
					commit_push.setBackgroundColor(getResources().getColor(
							R.color.pushmaincolor));
					commit_push.setText("发布互推");
				}
			}
		});

		pushDataSetListView = (XListView) findViewById(R.id.pushDataSetListView);
		pushDataSetListView.setAdapter(pushDataSetAdapter);
		
		myIXListViewRefreshListener = new MyIXListViewRefreshListener();
		pushDataSetListView .setPullRefreshEnable(myIXListViewRefreshListener);
		pushDataSetListView.setPullLoadEnable(new MyIXListViewLoadMore());

		pushDataSetListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions include header rows. Without mHeadView the data starts at position 1;
				// with it, position 1 is the published-content header and is ignored, and data
				// starts at 2. For example, tapping position 3 with the header opens list item 1.
				if(null!=mHeadView&&1==position){
					
				}else{
					PushDataDayInfo pushDataDayInfo;
					if(null!=mHeadView){
						System.out.println("------------click-----------");
						pushDataDayInfo = (PushDataDayInfo) pushDataSetAdapter.getItem(position - 2);
					}else{
						System.out.println("------------click-----------");
						pushDataDayInfo = (PushDataDayInfo) pushDataSetAdapter.getItem(position - 1);
					}
					
					// Opens the editor in edit mode, passing the entry's id, text, image id, image
					// URL and category.
					Intent i = new Intent(PushDataSetActivity.this,PushDataNewActivity.class);
					i.putExtra("add", false);
					i.putExtra("pushDataImgId",pushDataDayInfo.getPushDataImgId());// long
					i.putExtra("pushDataImgUrl",pushDataDayInfo.getPushDataImg());
					i.putExtra("pushData",pushDataDayInfo.getPushData());// String
					i.putExtra("pushDataId",pushDataDayInfo.getPushDataId());// long
					i.putExtra("categoryName",pushDataDayInfo.getCategoryName());// String

					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
			}
		});
        
		// The first display binds the empty list, stamps the refresh time and starts a refresh,
		// which loads the first page.
		if (!isLoad) {
			isLoad = true;
			refreshDate = getDate();
			pushDataSetListView.setRefreshTime(refreshDate);
			pushDataSetAdapter.addData(pushDataSetList, bCheckWork);
			pushDataSetAdapter.notifyDataSetChanged();
			pushDataSetListView.startRefresh();

		} else
			pushDataSetListView.NotRefreshAtBegin();
		
		// Listens on the shared push action, restricted by the app's broadcast permission, so
		// other screens can ask for a reload. It is unregistered in onDestroy.
		mPushBroadcast = new PushBroadcast();
		IntentFilter filter = new IntentFilter("com.jalrito.push.pushbroadcast"); // 广播名
		registerReceiver(mPushBroadcast, filter, PushConst.BROADCAST_PERMISSION, null);
	}
	
	
	@Override
	public void finish() {
		// Sets RESULT_OK only if a publish succeeded during this visit; otherwise no result is set
		// before finishing.
		if(isPushedSuccess){
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("city", "aaa");
			data.putExtras(bundle);
			this.setResult(Activity.RESULT_OK, data);
		}
		super.finish();
	}

	/**
	 * Runs on a worker thread. It fetches one page, converts each JSON row to a PushDataDayInfo
	 * and reports back with message 2. Any parse failure aborts the whole page and falls through
	 * to the failure message.
	 */
	private void doGetPushDataSetThread(int page, int size, boolean bLoad) {

		int status = -1;
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			JSONObject result = PushTools.HttpPost(PushTools.myPushDataListUrl(), param);
			if (result != null) {

				status = result.getInt("status");

				if (status == 200) {
					JSONArray list = result.getJSONArray("list");
					List<PushDataDayInfo> pushDataTempList = new ArrayList<PushDataDayInfo>();
					for (int i = 0; i < list.length(); i++) {
						JSONObject pushDataJson = (JSONObject) list.get(i);
						PushDataDayInfo pushDataDayInfo = new PushDataDayInfo();
						pushDataDayInfo.setPushDataId(pushDataJson.getLong("id"));
						pushDataDayInfo.setPushData(pushDataJson.getString("pushContent"));
						pushDataDayInfo.setStatus(pushDataJson.getInt("status"));
						// A published row updates setPushDataId and clears bCheckWork. If several
						// rows have status 2, the last one wins.
						if (pushDataDayInfo.getStatus() == 2) {
							setPushDataId = pushDataDayInfo.getPushDataId();
							bCheckWork = false;
						}
						
						pushDataDayInfo.setYoStatus(pushDataJson.getInt("yoStatus"));
						// optString gives "" for a missing key. A literal "null" string is also
						// normalised to "" so it never appears as text.
						String yoTime = pushDataJson.optString("yoTime");
						if(null == yoTime || "null".equalsIgnoreCase(yoTime)){
							yoTime = "";
						}
						pushDataDayInfo.setYoTime(yoTime);
						
						// The category code is stored as the category name, but only when it is
						// non-empty.
						String categoryCode = pushDataJson.getString("categoryCode");
						if (!TextUtils.isEmpty(categoryCode)) {
							pushDataDayInfo.setCategoryName(categoryCode);
						}
						pushDataDayInfo.setPushDataImgId(pushDataJson.getLong("pushDataImgId"));
						pushDataDayInfo.setUserName(userNameText);
						pushDataDayInfo.setUserImg(userImgText);
						pushDataDayInfo.setPushedCount(pushDataJson.getLong("pushedCount"));
						System.out.println("----------getPushDataImgId="+pushDataDayInfo.getPushDataImgId());
						// The image URL is built from the image id through PushTools.
						pushDataDayInfo.setPushDataImg(PushTools.loadpushDataImgUrl(""+pushDataDayInfo.getPushDataImgId()));
						pushDataTempList.add(pushDataDayInfo);
					}

					Message msg = new Message();
					msg.what = 2;
					Bundle bundle = new Bundle();
					// Appends for load-more (result 4) or clears and refills for a refresh (result
					// 3). This happens before the message is posted, so the handler sees the
					// updated list.
					if (bLoad) {
						pushDataSetList.addAll(pushDataTempList);
						bundle.putInt("result", 4);
					} else {
						pushDataSetList.clear();
						pushDataSetList.addAll(pushDataTempList);
						bundle.putInt("result", 3);
					}
					
					bundle.putInt("status", status);
					msg.setData(bundle);
					mHandler.sendMessage(msg);

					// Returning here skips the fallback failure message below.
					return;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached on no response (status -1), a non-200 status, or a JSON error. All three report
		// result 1.
		Message msg = new Message();
		msg.what = 2;
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		bundle.putInt("result", 1);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/** 刷新时间 **/
	public String getDate() {
		// Month, day, hours and minutes in the Chinese locale, shown as the list's last-refresh
		// time.
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",Locale.CHINA);
		return sdf.format(new Date());
	}

	/**
	 * The reply is posted from finally, so handler case 1 always runs and closes the wait dialog,
	 * even after a JSON error. Status stays -1 when there was no response.
	 */
	private void doPublishPushData(long pushDataId) {
		String message = "";
		int status = -1;
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("pushDataId", pushDataId);
			JSONObject result = PushTools.HttpPost(PushTools.publishUrl(token), param);
			if (result != null) {

				status = result.getInt("status");
				if (!result.isNull("message")) {
					message = result.getString("message");
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			msg.what = 1;
			bundle.putString("message", message);
			bundle.putInt("status", status);
			bundle.putLong("pushDataId", pushDataId);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Same pattern as publish, but posts message 3 with the id so the handler can remove that row.
	 */
	private void doDeletePushData(long pushDataId) {
		String message = "";
		int status = -1;
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("pushDataId", pushDataId);
			JSONObject result = PushTools.HttpPost(PushTools.deletePushDataUrl(token), param);
			if (result != null) {

				status = result.getInt("status");
				if (!result.isNull("message")) {
					message = result.getString("message");
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			msg.what = 3;
			bundle.putString("message", message);
			bundle.putInt("status", status);
			bundle.putLong("pushDataId", pushDataId);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Same pattern as publish, but posts message 4 so the handler can reset the row and the
	 * button.
	 */
	private void doRevokePublish(long pushDataId) {
		String message = "";
		int status = -1;
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("pushDataId", pushDataId);
			JSONObject result = PushTools.HttpPost(PushTools.revokePublishUrl(token), param);
			if (result != null) {

				status = result.getInt("status");
				if (!result.isNull("message")) {
					message = result.getString("message");
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			msg.what = 4;
			bundle.putString("message", message);
			bundle.putInt("status", status);
			bundle.putLong("pushDataId", pushDataId);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

	}


	@Override
	public void onDestroy() {
		// Matches the registerReceiver call in onCreate.
		if (mPushBroadcast != null) {
			unregisterReceiver(mPushBroadcast);
		}
		mPushBroadcast = null;
		super.onDestroy();
	}

	/**
	 * The worker keeps only a weak reference to the activity. If the activity has been collected
	 * before run() starts, nothing is requested and no message is posted.
	 */
	private static class GetPushDataSetThread extends Thread {

		WeakReference<PushDataSetActivity> mThreadActivityRef;
		int page;
		int size;
		boolean bLoad = false;

		public GetPushDataSetThread(PushDataSetActivity activity, int page,
				int size, boolean bLoad) {
			mThreadActivityRef = new WeakReference<PushDataSetActivity>(
					activity);
			this.bLoad = bLoad;
			this.page = page;
			this.size = size;
		}

		@Override
		public void run() {

			if (mThreadActivityRef == null) {
				System.out.println("--------mThreadActivityRef null----------");
			} else if (mThreadActivityRef.get() != null) {
				mThreadActivityRef.get().doGetPushDataSetThread(page, size,
						bLoad);
			} else {
				System.out
						.println("--------mThreadActivityRef null   2----------");
			}
		}
	}

	/**
	 * Holds the activity weakly and runs doPublishPushData if it is still reachable.
	 */
	private static class PublishPushDataThread extends Thread {

		WeakReference<PushDataSetActivity> mThreadActivityRef;
		long pushDataId;

		public PublishPushDataThread(PushDataSetActivity activity,
				long pushDataId) {
			mThreadActivityRef = new WeakReference<PushDataSetActivity>(
					activity);
			this.pushDataId = pushDataId;
		}

		@Override
		public void run() {
			super.run();
			if (mThreadActivityRef != null
					&& mThreadActivityRef.get() != null) {
				mThreadActivityRef.get().doPublishPushData(pushDataId);
			}
		}

	}

	/*** 删除 **/
	private static class DeletePushDataThread extends Thread {

		WeakReference<PushDataSetActivity> mThreadActivityRef;
		long pushDataId;

		public DeletePushDataThread(PushDataSetActivity activity,long pushDataId) {
			mThreadActivityRef = new WeakReference<PushDataSetActivity>(
					activity);
			this.pushDataId = pushDataId;
		}

		@Override
		public void run() {
			super.run();
			if (mThreadActivityRef != null
					&& mThreadActivityRef.get() != null) {
				mThreadActivityRef.get().doDeletePushData(pushDataId);
			}
		}

	}

	/*** 取消发布 **/
	private static class RevokePublishThread extends Thread {

		WeakReference<PushDataSetActivity> mThreadActivityRef;
		long pushDataId;

		public RevokePublishThread(PushDataSetActivity activity,long pushDataId) {
			mThreadActivityRef = new WeakReference<PushDataSetActivity>(
					activity);
			this.pushDataId = pushDataId;
		}

		@Override
		public void run() {
			super.run();
			if (mThreadActivityRef != null
					&& mThreadActivityRef.get() != null) {
				mThreadActivityRef.get().doRevokePublish(pushDataId);
			}
		}

	}
	
	/**
	 * Tells listeners on the shared action that this user's published state changed. This screen's
	 * own receiver ignores that type.
	 */
	private void sendBroadCastMyHasPush() {
		Intent intent = new Intent("com.jalrito.push.pushbroadcast");
		intent.putExtra("PUSH_TYPE",PUSH_TYPE_CODE.MYPUSHUPDATE_TYPE);
		intent.putExtra("refresh", true);
		sendBroadcast(intent);
	}
	
	/**
	 * Only PUSHDATANEW_TYPE triggers a list refresh here; every other type is ignored.
	 */
	private class PushBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.jalrito.push.pushbroadcast")) {
				PUSH_TYPE_CODE pushType = (PUSH_TYPE_CODE) intent.getSerializableExtra("PUSH_TYPE");
				switch (pushType) {
	            case PUSHDATANEW_TYPE:
					pushDataSetListView.startRefresh();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Updates the free-use and point fields from a worker thread, and only on status 200. A failed
	 * call leaves the previous values for messages 5 and 6.
	 */
	private class YoFreeTimesThread extends Thread{
		@Override
		public void run() {
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				JSONObject freeTimesResult = PushTools.HttpPost(PushTools.getYoFreeTimesUrl(token),param);
				if (null != freeTimesResult) {
					int status = freeTimesResult.getInt("status");
					if (status == 200) {
						mFreeTimes = freeTimesResult.getLong("freeTimes");
						userPointTotal = freeTimesResult.getLong("userPointTotal");
						yoPointNeed = freeTimesResult.getLong("yoPointNeed");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends a yo for the row at yohePosition. On success it starts a page-1 reload and fetches the
	 * user's point total, then always posts message 6.
	 */
	private class YoPublishThread extends Thread{
		@Override
		public void run() {
			int status = -1;
			String message = "";
			boolean isSuccess = false;
			long pointTotal = 0;

			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				long pushDataId = pushDataSetList.get(yohePosition).getPushDataId();
				param.put("pushDataId", pushDataId);
				JSONObject result = PushTools.HttpPost(PushTools.getYoPublishUrl(token), param);
				if (result != null) {
					status = result.getInt("status");
					// A missing "message" throws here after status has been set. isSuccess then
					// stays false and message 6 reports a failure.
					message = result.getString("message");
					
					if(status == 200){
						//刷新页面
						new GetPushDataSetThread(PushDataSetActivity.this, 1, size, false).start();
						isSuccess = true;
						
						//获取积分
						JSONObject getPointParam = new JSONObject();
						getPointParam.put("userId", userId);
						JSONObject resultPoint = PushTools.HttpPost(PushTools.userStatisticUrl(token),getPointParam);
						if (resultPoint != null) {
							int statusPoint = resultPoint.getInt("status");
							if (statusPoint == 200) {
								pointTotal = resultPoint.getLong("pointTotal");
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Posted after every attempt, success or not, so handler case 6 always gives the user
			// feedback.
			Message msg = new Message();
			Bundle bundle = new Bundle();
			msg.what = 6;
			bundle.putInt("status", status);
			bundle.putString("message", message);
			bundle.putBoolean("isSuccess", isSuccess);
			bundle.putLong("pointTotal", pointTotal);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

	}
}
