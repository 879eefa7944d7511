/*
 * Shows the profile of the user whose id arrives in the launching intent, whether that is a
 * contact, a stranger or the signed-in user. onCreate reads the intent extras and the "push"
 * preferences, then sets which views are visible from the friend status. It fills the screen from
 * locally cached user data, starts an async request for evaluation counts, and starts three worker
 * threads that POST to the server. The worker threads write results into shared fields and post
 * what-codes 0 to 5 to mHandler, which updates the views on the main thread. A popup menu offers
 * remark naming, reporting and deletion, and a registered receiver uploads a new remark name when
 * one is broadcast.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.model.AddressInfo;
import com.jalrito.push.model.User;
import com.jalrito.push.util.CityDBManager;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.UserUtils;
import com.jalrito.push.util.imgutil.ImageLoader;
import com.jalrito.push.view.CircleImageView;
import com.jalrito.push.view.DialogDelFriend;
import com.jalrito.push.view.WorkingWaitDialog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看好友资料
 * 
 */
public class FriendInfoActivity extends Activity {

	/**
	 * Created in onCreate before any click can reach showPopupWindow, which inflates the menu
	 * layout with it.
	 */
	private LayoutInflater inflater;

	private TextView friend_name;
	private TextView push_me_count;
	private TextView me_push_count;
	private TextView friend_yh;
	private TextView friend_signature;
	private TextView friend_code;
	private TextView friend_code_img_notsee;
	private TextView friend_address;
	private LinearLayout add_friend_view;
	private TextView add_friend_msg;
	private TextView bad_evaluate;
	private TextView good_evaluate;
	private ImageView friend_code_img;
	/**
	 * Id of the profile being shown, taken from the "userId" extra; every request sends it as
	 * friendId, and comparing it with myId decides the own-profile layout.
	 */
	private String userId;
	/**
	 * Read from the "friendStatus" extra, defaulting to 0 when absent; the values 1 and 10 select
	 * different view layouts, and any other value takes the last branch.
	 */
	private int mFriendStatus = 0;
	private CircleImageView friend_img;
	private ImageView back;
	private ImageView more;
	private RelativeLayout friend_code_img_layout;
	private RelativeLayout friend_wx_code_layout;
	private TextView friend_wx_code;

	/**
	 * The fields from here through weixinImageUrl are written by doGetFriendInfo on a worker
	 * thread and read by mHandler case 1 after message 1 is posted.
	 */
	private String code;
	private String token;
	private String myId;
	private CityDBManager cityDBManager;
	private WorkingWaitDialog workingWaitDialog;
	private String userName;
	private String imgUrl;
	private String mobile;
	private String country;
	private String province;
	private String city;
	private String signature;
	private String weixinNbr;
	private String weixinImageUrl;
	/**
	 * Start as empty strings, and are overwritten with the server's strings before handler case 1
	 * reads them.
	 */
	private String nickName = "";
	private String yoData = "";
	private TextView send_msg;
	/**
	 * Filled by GetFriendRemarkThread, handed to FriendNickSetActivity, replaced by PushBroadcast
	 * and uploaded by updateFriendInfo.
	 */
	private String remarkName = "";
	private RelativeLayout cryout_layout;
	
	private TextView friend_point,friend_nick;

	private int gender;
	/**
	 * Starts as the cached user from UserUtils and is replaced by the User built in
	 * doGetFriendInfo; the bad-evaluation intent and the delete dialog read it at click time.
	 */
	private User friendInfo;
	private DialogDelFriend delFriendDialog;

	private TextView add_friend;
	/**
	 * Both counts stay 0 until the evaluation-total callback sets them, so a click on bad_evaluate
	 * before that forwards zeros.
	 */
	private long userBadEvaluateCount;
	private long userGoodEvaluateCount;
	
	private PushBroadcast mPushBroadcast;
	
	/**
	 * A single loader obtained with arguments 3 and LIFO, used for the avatar and the QR image.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance(3,
			ImageLoader.Type.LIFO);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_friend_info);

		// getExtras() must be non-null and carry "userId", because userId.equals(...) later runs
		// unguarded.
		Bundle bundle = getIntent().getExtras();
		userId = bundle.getString("userId");
		mFriendStatus = bundle.getInt("friendStatus");

		cityDBManager = CityDBManager.getInstance();

		// A missing token or id falls back to "", so on that path userId.equals(myId) is true only
		// if userId is also "".
		SharedPreferences settings = getSharedPreferences("push",
				Context.MODE_PRIVATE);
		token = settings.getString("token", "");
		myId = settings.getString("userId", "");
		System.out.println("---------userId=" + userId + " myId=" + myId);

		friend_code_img = (ImageView) findViewById(R.id.friend_code_img);
		friend_show_layout = (LinearLayout) findViewById(R.id.friend_show_layout);
		friend_img = (CircleImageView) findViewById(R.id.friend_img);
		send_msg = (TextView) findViewById(R.id.send_msg);
		// The chat intent reads userName and imgUrl at click time; these stay null until
		// doGetFriendInfo has succeeded.
		send_msg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FriendInfoActivity.this,
						ChatActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("userName", userName);
				intent.putExtra("userImg", imgUrl);
				intent.putExtra("chatType", 1);
				startActivity(intent);

			}
		});
		friend_name = (TextView) findViewById(R.id.friend_name);
		me_push_count = (TextView) findViewById(R.id.me_push_count);
		push_me_count = (TextView) findViewById(R.id.push_me_count);
		friend_yh = (TextView) findViewById(R.id.friend_yh);
		friend_signature = (TextView) findViewById(R.id.friend_signature);
		friend_code = (TextView) findViewById(R.id.friend_code);
		friend_address = (TextView) findViewById(R.id.friend_address);
		friend_nick = (TextView) findViewById(R.id.friend_nick);
		cryout_layout = (RelativeLayout) findViewById(R.id.cryout_layout);
		// Forwards the current status and profile values so the list screen can act on them;
		// REORDER_TO_FRONT reuses an existing instance of that screen instead of stacking a new
		// one.
		cryout_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FriendInfoActivity.this,
						CryOutListActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("imgUrl", imgUrl);
				intent.putExtra("userName", userName);
				intent.putExtra("friendStatus", mFriendStatus);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		friend_code_img_layout = (RelativeLayout) findViewById(R.id.friend_code_img_layout);
		// Saving the QR image is allowed only for status 1 or for the own profile, the same
		// condition under which handler case 1 shows the image.
		friend_code_img_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mFriendStatus == 1
						|| userId.equals(myId)) {
					saveImageToSysAlbum(friend_code_img);
				}

			}
		});

		friend_wx_code_layout = (RelativeLayout) findViewById(R.id.friend_wx_code_layout);
		// Copying follows the same status-1-or-self condition; under that condition handler case 1
		// puts plain weixinNbr text in friend_wx_code.
		friend_wx_code_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mFriendStatus == 1
						|| userId.equals(myId)) {
					String str = (String) friend_wx_code.getText();
					// Text that is blank after trimming is not copied, so an empty WeChat id gives
					// no toast.
					if (!str.trim().equals("")) {
						copyStr(str, FriendInfoActivity.this);
						Toast.makeText(FriendInfoActivity.this, "微信号已保存至剪贴板",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		friend_point = (TextView) findViewById(R.id.friend_point);
		friend_wx_code = (TextView) findViewById(R.id.friend_wx_code);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		inflater = LayoutInflater.from(this);
		more = (ImageView) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showPopupWindow(arg0);
			}
		});

		friend_code_img_notsee = (TextView) findViewById(R.id.friend_code_img_notsee);

		add_friend_view = (LinearLayout) findViewById(R.id.add_friend_view);
		add_friend = (TextView) findViewById(R.id.add_friend);
		// Each tap starts a new request thread, and its result comes back as handler message 5.
		add_friend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AddFriendThread().start();

			}
		});
		add_friend_msg = (TextView) findViewById(R.id.add_friend_msg);

		// Initial visibility table. Own profile: hide friend_show_layout, the menu and send_msg,
		// and show the QR image. Status 1: show the layout, the QR image and send_msg. Status 10:
		// show the layout, hide the QR image, show the pending text and hide the add button.
		// Anything else: hide the layout and the QR image. Handler case 1 sets several of these
		// again once server data arrives.
		if (userId.equals(myId)) {
			friend_show_layout.setVisibility(View.GONE);
			friend_code_img.setVisibility(View.VISIBLE);
			friend_code_img_notsee.setVisibility(View.GONE);

			more.setVisibility(View.GONE);
			send_msg.setVisibility(View.GONE);
		} else {
			if (mFriendStatus == 1) {
				friend_show_layout.setVisibility(View.VISIBLE);
				friend_code_img.setVisibility(View.VISIBLE);
				friend_code_img_notsee.setVisibility(View.GONE);
				send_msg.setVisibility(View.VISIBLE);
			} else {
				if (mFriendStatus == 10) {
					friend_show_layout.setVisibility(View.VISIBLE);
					friend_code_img.setVisibility(View.GONE);
					friend_code_img_notsee.setVisibility(View.VISIBLE);

					add_friend_msg.setText("已发送好友请求，等待验证通过");
					add_friend.setVisibility(View.GONE);
				} else {
					friend_show_layout.setVisibility(View.GONE);
					friend_code_img.setVisibility(View.GONE);
					friend_code_img_notsee.setVisibility(View.VISIBLE);

				}

			}
		}

		// Shown before the requests start; handler case 0 or 1 cancels it, and onDestroy cancels
		// it if the activity closes first.
		workingWaitDialog = new WorkingWaitDialog(this,
				R.style.musicFolderDialogstyle);
		workingWaitDialog.setWorkInfo("正加载信息中...");
		workingWaitDialog.setCanceledOnTouchOutside(false);
		Window window = workingWaitDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		workingWaitDialog.show();

		// The cached entry fills the screen at once only when its user name is non-empty, so a
		// known user appears before the network answers.
		friendInfo = UserUtils.getUserInfo(userId);
		if (!friendInfo.getUserName().equals("")) {
			friend_name.setText(friendInfo.getUserName());
			friend_code.setText(friendInfo.getCode());

			// The cached province and city values are passed to queryAddress, and the returned
			// AddressInfo name replaces them only when the lookup finds a match.
			AddressInfo info = cityDBManager
					.queryAddress(friendInfo.getProvince());
			if (null != info) {
				province = info.getName();
			}

			info = cityDBManager.queryAddress(friendInfo.getCity());
			if (null != info) {
				city = info.getName();
			}
			String strAddress = province + " " + city;
			friend_address.setText(strAddress);

			// Gender 1 attaches icon_man and 2 attaches icon_woman to the right of the name, and 0
			// or any other value attaches nothing; setBounds is required because
			// setCompoundDrawables draws with whatever bounds the drawable already has.
			switch (friendInfo.getGender()) {
			case 0:
				break;
			case 1:// 男
				Drawable drawable = getResources()
						.getDrawable(R.drawable.icon_man);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				friend_name.setCompoundDrawables(null, null, drawable, null);
				break;
			case 2:// 女
				Drawable drawable1 = getResources().getDrawable(
						R.drawable.icon_woman);
				drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
						drawable1.getMinimumHeight());
				friend_name.setCompoundDrawables(null, null, drawable1, null);
				break;
			}

			mImageLoader.loadImage(friendInfo.getUserImg(), friend_img, true);
		}

		good_evaluate = (TextView) findViewById(R.id.good_evaluate);
		bad_evaluate = (TextView) findViewById(R.id.bad_evaluate);
		bad_evaluate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FriendInfoActivity.this,
						UserBadEvaluateListActivity.class);

				// userId must parse as a long here; the intent carries both evaluation counts as
				// they stand at click time.
				intent.putExtra("userId", Long.parseLong(userId));
				intent.putExtra("token", token);
				intent.putExtra("userCode", friendInfo.getCode());
				intent.putExtra("userImg", friendInfo.getUserImg());
				intent.putExtra("userName", friendInfo.getUserName());
				intent.putExtra("userBadEvaluateCount", userBadEvaluateCount);
				intent.putExtra("userGoodEvaluateCount", userGoodEvaluateCount);
				startActivity(intent);
			}
		});
		
		// The request retries up to 3 times with a 5000 ms timeout; the response handler changes
		// the two counters only when the JSON status is 200.
		try {
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			
			JSONObject newparam = new JSONObject();
			// The id is sent as a JSON number, not a string, unlike the friend-info requests,
			// which send it as given.
			newparam.put("userId", Long.parseLong(userId) );
			
			fh.post(PushTools.getUserEvaluateTotalUrl(token),new StringEntity(newparam.toString(), "UTF-8"),"application/json",new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					if (null != t && !t.toString().equals("")) {
						System.out.println("JsonStr:" + t.toString());
						try {
							JSONObject resultFriend = new JSONObject(
									t.toString());
							int status = resultFriend.getInt("status");
							if (status == 200) {
								
								userGoodEvaluateCount = resultFriend.getLong("goodCommentCount");
								good_evaluate.setText(userGoodEvaluateCount+"");
								
								userBadEvaluateCount = resultFriend.getLong("badCommentCount");
			
								bad_evaluate.setText(userBadEvaluateCount+"");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The three threads run concurrently and may finish in any order; each posts its own
		// what-code, and their handler cases update separate views.
		new GetFriendInfoThread(this).start();
		new GetFriendPushInfoThread(this).start();
		new GetFriendRemarkThread().start();
		
		// The action string must match the one checked in PushBroadcast.onReceive; the receiver is
		// unregistered in onDestroy.
		mPushBroadcast = new PushBroadcast();
		IntentFilter filter = new IntentFilter("com.jalrito.push.pushbroadcast");
		// RECEIVER_NOT_EXPORTED exists from API 33, so older versions require the app's
		// signature permission of the sender instead; either way only this app's broadcasts arrive.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mPushBroadcast, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPushBroadcast, filter, PushConst.BROADCAST_PERMISSION, null);
		}
	}

	/**
	 * Assigned in onCreate and used only there for the initial visibility.
	 */
	private LinearLayout friend_show_layout;

	@SuppressLint("NewApi")
	private void copyStr(String str, Context context) {
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(str.trim());
	}

	/**
	 * Only the state MEDIA_MOUNTED returns true; a read-only mount or no storage returns false.
	 */
	private boolean ExistSDCard() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}

	/**
	 * Requires a drawable that is a BitmapDrawable or null. A success toast appears only when
	 * insertImage returns a URI; the title is the current time in milliseconds and the description
	 * is empty. A missing SD card or a null bitmap gives a failure toast. The media-scan broadcast
	 * at the end runs on every path.
	 */
	private void saveImageToSysAlbum(ImageView img) {
		if (img != null && ExistSDCard()) {

			BitmapDrawable bmpDrawable = (BitmapDrawable) img.getDrawable();
			if (bmpDrawable != null) {
				Bitmap bmp = bmpDrawable.getBitmap();
				if (bmp != null) {
					try {
						ContentResolver cr = getContentResolver();
						String savedUrl = MediaStore.Images.Media.insertImage(cr, bmp,
								String.valueOf(System.currentTimeMillis()), "");
						if (savedUrl != null) {
							Toast.makeText(this,
									getString(R.string.pic_save_succ),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this,
							getString(R.string.no_iamge_save_fail),
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.no_sdcard_save_fail),
					Toast.LENGTH_SHORT).show();
		}
		// 更新媒体库
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.parse("file://" + Environment.getExternalStorageDirectory())));
	}

	/** 显示提示弹出框 **/
	@SuppressWarnings("deprecation")
	private void showPopupWindow(View view) {
		// 一个自定义的布局，作为显示的内容
		View contentView = inflater.inflate(R.layout.dialog_friend_opt, null);
		// 创建并显示popWindow
		final PopupWindow popupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		// The remark entry is always shown, whatever the friend status.
		View set_remark_line = (View) contentView
				.findViewById(R.id.set_remark_line);
		set_remark_line.setVisibility(View.VISIBLE);
		TextView set_remark_name = (TextView) contentView
				.findViewById(R.id.set_remark_name);
		set_remark_name.setVisibility(View.VISIBLE);
		// Passes the current remark name for editing; in this class a new name arrives only
		// through PushBroadcast on a NICKUPDATE_TYPE broadcast.
		set_remark_name.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FriendInfoActivity.this,
						FriendNickSetActivity.class);
				intent.putExtra("friendNick", remarkName);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				popupWindow.dismiss();

			}
		});
		TextView jubao = (TextView) contentView.findViewById(R.id.jubao);
		// Opens the report screen with this profile's id, then closes the menu.
		jubao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FriendInfoActivity.this,
						InformAgainstActivity.class);
				intent.putExtra("friendId", userId);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				popupWindow.dismiss();

			}
		});
		TextView delete = (TextView) contentView.findViewById(R.id.delete);
		// The delete dialog is built and shown before the popup is dismissed.
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDeleteDlg();
				popupWindow.dismiss();
			}
		});
		// Deleting is offered only when the status is 1.
		if (mFriendStatus == 1) {
			delete.setVisibility(View.VISIBLE);
		} else {
			delete.setVisibility(View.GONE);
		}

		popupWindow.setTouchable(true);
		// Returning false lets every touch continue to the popup's normal handling, so nothing is
		// consumed here.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				return false;
			}
		});
		
		// The background drawable, together with the focusable flag passed to the constructor,
		// lets a touch outside the popup close it.
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_top_bg));
		popupWindow.showAsDropDown(view);
	}

	/** 显示删除好友窗体 **/
	@SuppressWarnings("deprecation")
	private void showDeleteDlg() {
		// Full-width dialog anchored to the bottom of the screen; it receives friendInfo as it
		// stands when the menu item is tapped.
		delFriendDialog = new DialogDelFriend(this,
				R.style.musicFolderDialogstyle);
		delFriendDialog.setCanceledOnTouchOutside(true);
		Window window = delFriendDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.musicFolderDialogstyle);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		delFriendDialog.setFriendInfo(friendInfo);
		delFriendDialog.setOnCloseCallback(new DialogDelFriend.OnCloseCallback() {

			@Override
			public void onDismiss(int dismissType) {
				// Type 1 finishes this screen first and then starts the delete request; any other
				// type does nothing. The inner thread keeps the activity reachable, so message 4
				// still reaches mHandler after finish().
				switch (dismissType) {
				case 1:
					finish();
					Toast.makeText(FriendInfoActivity.this, "正在删除好友，请耐心等候...",
							Toast.LENGTH_SHORT).show();
					new DelFriendThread(delFriendDialog.getFriendInfo()
							.getUserId()).start();
					break;

				default:
					break;
				}
			}
		});
		delFriendDialog.show();
	}

	/**
	 * Runs on GetFriendInfoThread and POSTs myId and userId. On status 200 it copies the friend
	 * fields, builds a User and posts message 1. A null result, a non-200 status or a JSON error
	 * falls through and posts message 0. Example: when the post returns null, status stays -1 and
	 * message stays "", so handler case 0 shows the error for -1.
	 */
	private void doGetFriendInfo() {
		int status = -1;
		String message = "";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", myId);
			param.put("friendId", userId);
			JSONObject result = PushTools.HttpPost(
					PushTools.getFriendInfoUrl(token), param);
			if (null != result) {
				status = result.getInt("status");
				message = result.getString("message");
				if (status == 200) {
					JSONObject infoObj = result.getJSONObject("friendInfo");

					gender = infoObj.getInt("gender");
					userName = infoObj.getString("name");
					imgUrl = infoObj.getString("imageUrl");
					mobile = infoObj.getString("mobile");
					country = infoObj.getString("country");
					province = infoObj.getString("province");
					city = infoObj.getString("city");
					code = infoObj.getString("code");
					signature = infoObj.getString("signature");
					weixinNbr = infoObj.getString("weixinNbr");
					weixinImageUrl = infoObj.getString("weixinImageUrl");
					nickName = infoObj.getString("nickName");
					yoData = infoObj.getString("yoData");

					User user = new User();
					// userId must parse as a long here, or the thread ends with an uncaught
					// NumberFormatException and no message.
					user.setUserId(Long.parseLong(userId));
					user.setUserName(userName);
					user.setGender(gender);
					user.setUserImg(imgUrl);
					user.setCode(code);
					user.setCity(city);
					user.setProvince(province);
					user.setCountry(country);
					user.setMobile(mobile);
					// Only the fields set above are stored in the new User; signature and the
					// WeChat values live only in this activity's fields.
					friendInfo = user;
					mHandler.sendEmptyMessage(1);
					return;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		msg.what = 0;
		Bundle data = new Bundle();
		data.putInt("status", status);
		data.putString("message", message);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	
	/**
	 * Same request pattern as doGetFriendInfo: on status 200 the three counters are set and
	 * message 2 is posted; every other outcome posts message 0 with the status, or -1 when no
	 * status was read.
	 */
	private void doGetFriendPushInfo() {

		int status = -1;
		String message = "";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", myId);
			param.put("friendId", userId);
			JSONObject result = PushTools.HttpPost(
					PushTools.friendPushCountDetailUrl(token), param);
			
			if (null != result) {
				status = result.getInt("status");
				message = result.getString("message");
				if (status == 200) {

					pushUserPoint = result.getLong("pushUserPoint");
					
					userPushCount = result.getLong("userPushCount");
					
					friendPushCount = result.getLong("friendPushCount");

					mHandler.sendEmptyMessage(2);

					return;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		msg.what = 0;
		Bundle data = new Bundle();
		data.putInt("status", status);
		data.putString("message", message);
		msg.setData(data);
		mHandler.sendMessage(msg);

	
	}
	
	/**
	 * Carries the id as a long taken from the dialog's User. Message 4 is posted whether or not
	 * the request worked; status stays -1 when no response or no status field was read.
	 */
	private class DelFriendThread extends Thread {
		private long friendId;

		DelFriendThread(long friendId) {
			this.friendId = friendId;
		}

		@Override
		public void run() {
			int status = -1;
			String message = "";
			JSONObject param = new JSONObject();
			try {
				param.put("userId", myId);
				param.put("friendId", friendId);
				JSONObject result = PushTools.HttpPost(
						PushTools.delFriendUrl(token), param);
				if (null != result) {
					status = result.getInt("status");
					message = result.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 4;
			Bundle data = new Bundle();
			data.putInt("status", status);
			data.putLong("friendId", friendId);
			data.putString("message", message);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * The finally block posts message 5 even when building or parsing throws, so every tap yields
	 * a toast or an error message.
	 */
	private class AddFriendThread extends Thread {

		@Override
		public void run() {
			int status = -1;
			String message = "";
			JSONObject param = new JSONObject();
			try {
				param.put("userId", myId);
				param.put("friendId", userId);
				JSONObject result = PushTools.HttpPost(
						PushTools.addFriendUrl(token), param);
				if (null != result) {
					status = result.getInt("status");
					message = result.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				Message msg = new Message();
				msg.what = 5;
				Bundle data = new Bundle();
				data.putInt("status", status);
				data.putString("message", message);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}

	}

	
	// 获取好友备注名
	private class GetFriendRemarkThread extends Thread {
		/**
		 * Only remarkName changes, and only on status 200; message 3 is a no-op in the handler.
		 */
		@Override
		public void run() {
			int status = -1;
			String message = "";
			JSONObject param = new JSONObject();
			try {
				param.put("userId", myId);
				param.put("friendId", userId);
				JSONObject result = PushTools.HttpPost(
						PushTools.getSimpleUserInfoUrl(token),param);

				if (null != result) {
					status = result.getInt("status");
					message = result.getString("message");
					if (status == 200) {
						remarkName = result.getString("name");
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			Bundle data =new Bundle();
			msg.what = 3;
			data.putInt("status", status);
			data.putString("message", message);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}

	 
	/**
	 * Static, with a weak reference, so the waiting thread alone does not keep the activity
	 * reachable. If the activity has been collected, it logs and skips the request.
	 */
	private static class GetFriendInfoThread extends Thread {
		WeakReference<FriendInfoActivity> mThreadActivityRef;

		public GetFriendInfoThread(FriendInfoActivity activity) {
			mThreadActivityRef = new WeakReference<FriendInfoActivity>(activity);
		}

		@Override
		public void run() {
			if (null == mThreadActivityRef) {
				System.out.println("--------mThreadActivityRef null----------");
				return;
			}
			// get() is called twice; the strong reference returned by the second call keeps the
			// activity alive for the length of doGetFriendInfo.
			if (null != mThreadActivityRef.get()) {
				mThreadActivityRef.get().doGetFriendInfo();
			} else {
				System.out
						.println("--------mThreadActivityRef null   2----------");
			}
		}
	}

	/**
	 * Same weak-reference pattern as GetFriendInfoThread, running doGetFriendPushInfo.
	 */
	private static class GetFriendPushInfoThread extends Thread {
		WeakReference<FriendInfoActivity> mThreadActivityRef;

		public GetFriendPushInfoThread(FriendInfoActivity activity) {
			mThreadActivityRef = new WeakReference<FriendInfoActivity>(activity);
		}

		@Override
		public void run() {
			if (null == mThreadActivityRef) {
				System.out.println("--------mThreadActivityRef null----------");
				return;
			}
			if (null != mThreadActivityRef.get()) {
				mThreadActivityRef.get().doGetFriendPushInfo();
			} else {
				System.out
						.println("--------mThreadActivityRef null   2----------");
			}
		}
	}

	/**
	 * Written by doGetFriendPushInfo on a worker thread and shown by handler case 2.
	 */
	long userPushCount = 0;
	long friendPushCount = 0;

	// 上传好友备注名
	private void updateFriendInfo() {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", myId);
			param.put("friendId", userId);
			param.put("remarkName", remarkName);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.updateFriendRemarkUrl(token),
					new StringEntity(param.toString(), "UTF-8"),
					"application/json", new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							if (null != t && !t.toString().equals("")) {
								System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject resultFriend = new JSONObject(
											t.toString());
									int status = resultFriend.getInt("status");
									if (status != 200) {
										PushTools.showErrorMsg(
												FriendInfoActivity.this, status);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Written by doGetFriendPushInfo before message 2 and read by handler case 2; 0 is also what
	 * shows if a message 2 arrives without a value set.
	 */
	long pushUserPoint = 0;

	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * main looper and every case may touch views.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Both fetch methods can post 0; nulling the field after cancel keeps a second
				// message from cancelling again.
				if (null != workingWaitDialog) {
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				int status = msg.getData().getInt("status", -1);
				PushTools.showErrorMsg(FriendInfoActivity.this, status);
				return;
			case 1:
				// 获取界面信息
				if (null != workingWaitDialog) {
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				
				// replaceAll strips the literal text "null", which org.json's getString returns
				// for a JSON null; it also removes the substring anywhere, so "nullable" becomes
				// "able".
				friend_name.setText(userName.replaceAll("null", ""));
				friend_signature.setText(signature.replaceAll("null", ""));
				friend_code.setText(code);

				// The server's province and city values are looked up and replaced by names when a
				// match exists; otherwise the raw value is shown.
				AddressInfo info = cityDBManager.queryAddress(province);
				if (null != info) {
					province = info.getName();
				}

				info = cityDBManager.queryAddress(city);
				if (null != info) {
					city = info.getName();
				}

				// Example: province "Guangdong" with a JSON-null city gives "Guangdong null",
				// which is shown as "Guangdong ".
				String strAddress = province + " " + city;
				friend_address.setText(strAddress.replaceAll("null", ""));

				friend_wx_code.setText(weixinNbr.replaceAll("null", ""));
				friend_nick.setText(nickName.replaceAll("null", ""));
				friend_yh.setText(yoData.replaceAll("null", ""));

				// 性别图标
				switch (gender) {
				case 0:
					break;
				case 1:// 男
					Drawable drawable = getResources().getDrawable(
							R.drawable.icon_man);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					friend_name
							.setCompoundDrawables(null, null, drawable, null);
					break;
				case 2:// 女
					Drawable drawable1 = getResources().getDrawable(
							R.drawable.icon_woman);
					drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
							drawable1.getMinimumHeight());
					friend_name
							.setCompoundDrawables(null, null, drawable1, null);
					break;
				}

				// 获取好友的头像
				mImageLoader.loadImage(imgUrl, friend_img, true);

				// The red colour is applied only to the "仅好友可见" notice below.
				int color = getResources().getColor(R.color.pushRed);

				// Not a contact and not self: hide chat and the QR image, show the add-friend row
				// and put the red notice where the WeChat id was. Otherwise the QR image is loaded
				// from weixinImageUrl, and chat is hidden only on the own profile.
				if ((mFriendStatus != 1 && !userId.equals(myId))) {
					send_msg.setVisibility(View.GONE);
					friend_code_img_notsee.setVisibility(View.VISIBLE);
					friend_code_img.setVisibility(View.GONE);
					add_friend_view.setVisibility(View.VISIBLE);

					String strWeicode = "仅好友可见";
					// 文字颜色设置
					SpannableString msp = new SpannableString(strWeicode);
					msp.setSpan(new ForegroundColorSpan(color), 0,
							strWeicode.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					friend_wx_code.setText(msp);
				} else {
					friend_code_img_notsee.setVisibility(View.GONE);
					friend_code_img.setVisibility(View.VISIBLE);
					// 获取二维码
					mImageLoader.loadImage(weixinImageUrl, friend_code_img,
							true);
					if (userId.equals(myId)) {
						send_msg.setVisibility(View.GONE);
					} else {
						send_msg.setVisibility(View.VISIBLE);
					}
					add_friend_view.setVisibility(View.GONE);
				}
				break;
			case 2:
				 
				// A positive score is drawn in the main colour, and 0 or a negative score in red;
				// for example 15 shows "15分".
				if (pushUserPoint>0) {
					friend_point.setText(pushUserPoint+"分");
					friend_point.setTextColor(getResources().getColor(R.color.pushmaincolor));
				} else {
					friend_point.setText(pushUserPoint+"分");
					friend_point.setTextColor(getResources().getColor(R.color.pushRed));
				}
				

				// friendPushCount fills push_me_count and userPushCount fills me_push_count, each
				// with the suffix "次".
				push_me_count.setText(friendPushCount+"次");

				me_push_count.setText(userPushCount+"次");
				break;
			case 3:
				// 获取备注名完成，无需更新界面
				break;
			case 4:
				// On status 200 the chat conversation and the app's user entry are removed by this
				// activity's userId; other statuses, including -1 for no response, show an error.
				int status_del = msg.getData().getInt("status", -1);
				if (status_del == 200) {
					EMChatManager.getInstance().clearConversation(userId);
					PushApplication.getInstance().deleteUser(userId);

					Toast.makeText(FriendInfoActivity.this, "删除好友成功",
							Toast.LENGTH_SHORT).show();
				} else {
					PushTools.showErrorMsg(FriendInfoActivity.this, status_del);
				}
				return;
			case 5:
				// The message string is read but not used; only the status decides between the
				// toast and the error display.
				Bundle data = msg.getData();
				int status_add_friend = data.getInt("status", -1);
				data.getString("message");
				if (status_add_friend == 200) {
					Toast.makeText(FriendInfoActivity.this, "已发送好友请求,等待对方同意",
							Toast.LENGTH_SHORT).show();
				} else {
					PushTools.showErrorMsg(FriendInfoActivity.this,
							status_add_friend);
				}
			default:
				break;
			}
		}
	};

	/**
	 * Cancelling the wait dialog here keeps its window from outliving the activity, and
	 * unregistering matches the registration in onCreate. Worker threads are not stopped, so their
	 * messages can still arrive later.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != workingWaitDialog) {
			workingWaitDialog.cancel();
			workingWaitDialog = null;
		}

		if(mPushBroadcast!=null)
			unregisterReceiver(mPushBroadcast);
		mPushBroadcast = null;
	}

	private class PushBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// PUSH_TYPE must be a PushConst.PUSH_TYPE_CODE; only NICKUPDATE_TYPE is acted on,
			// storing "friendNick" as the remark name and uploading it at once.
			if (intent.getAction().equals("com.jalrito.push.pushbroadcast")) {
				PushConst.PUSH_TYPE_CODE pushType = (PushConst.PUSH_TYPE_CODE) intent
						.getSerializableExtra("PUSH_TYPE");
				switch (pushType) {
				case NICKUPDATE_TYPE:
					String strNick = intent.getStringExtra("friendNick");
					remarkName = strNick;
					updateFriendInfo();
					break;
				default:
					break;
				}
			}
		}

	}
}
