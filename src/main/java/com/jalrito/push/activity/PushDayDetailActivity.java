/*
 * Shows one recommended post from a friend (emoticon text, an image, the friend's avatar, name and
 * points) and lets the user repost it to WeChat Moments, skip it, report it or delete the friend.
 * onCreate fills the screen from the starting intent's extras and starts two async requests for
 * push counts and the friend's account code. Sharing goes through the WeChat SDK; the outcome
 * comes back through the static WXEntryActivity.wxShare, which onResume reads before starting
 * PushDayThread with handleCode 1, while the skip button starts it with handleCode 0. Worker
 * threads report to mHandler by message code (1 handle result, 2 counts, 4 friend deleted), which
 * updates the views on the main thread and finishes with RESULT_OK. When the post image loads it
 * is also written as a PNG keyed by pushDataImgId, and the share path looks for that same file.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.utils.SmileUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.util.ImageUtil;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.imgutil.ImageLoader.Type;
import com.jalrito.push.view.CircleImageView;
import com.jalrito.push.view.DialogDelFriend;
import com.jalrito.push.view.DialogDelFriend.OnCloseCallback;
import com.jalrito.push.view.DisplayImgDialog;
import com.jalrito.push.view.WorkingWaitDialog;
import com.jalrito.push.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDayDetailActivity extends Activity {

	private TextView push_account;
	private ImageView personal_info,push_data_img;
	private TextView commit_push,push_data,userPoint,me_push_count,push_me_count;
	private RelativeLayout delete_op,user_info;
	private TextView userName;
	private CircleImageView userImg;
	
	private ImageView more,back;
	private LayoutInflater inflater;
	private DialogDelFriend delFriendDialog;
	private WorkingWaitDialog workingWaitDialog;
	private DisplayImgDialog displayImgDialog;  //显示大图dialog
	
	/**
	 * Universal image loader singleton, used only for the post image with options and
	 * animateFirstListener; the avatar goes through mImageLoader instead.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * URIs that have already faded in; AnimateFirstDisplayListener checks this list so the 500 ms
	 * fade runs once per URI for this activity instance.
	 */
	private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	private long pushUserId = 0;
	private String pushUserImg;
	private String pushUserName;
	private long pushUserPoint = 0;
	/**
	 * Set only in AnimateFirstDisplayListener, once the loaded URI equals pushDataImgUrl; until
	 * then a tap on the image shows a toast instead of the large-image dialog.
	 */
	private Bitmap pushDataBitmap = null;  //互推图片
	private long pushDataId; //推荐信息Id
	private String pushDataImgUrl;  //互推图片路径
	/**
	 * Forms the cached file name pushDataImg_<id>.png; the value -1 means the post has no image,
	 * and sharing then falls back to text.
	 */
	private long pushDataImgId; //推荐图片id
	/**
	 * After a successful handle, pushDayNum-1 is stored in preferences and returned to the caller.
	 */
	private long pushDayNum = 0;  //用户登陆时所获得的推荐信息数量
	
	private String userId = "";
	private String token = "";
	private String userCode = "";
	/**
	 * Guards the share button against a second tap while a share is pending; it is cleared on each
	 * failure path in the share handler and in onResume when a share result arrives.
	 */
	private boolean bOver = false;
	
	
	/**
	 * Written by both count-fetch paths: the async callback on the main thread and
	 * doGetFriendPushInfo on a worker thread.
	 */
	long userPushCount = 0, friendPushCount = 0;
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(displayImgDialog != null){
			displayImgDialog.cancel();
		}
		if(workingWaitDialog != null){
			workingWaitDialog.cancel();
		}
		pushDataBitmap = null;
	}

	/**
	 * The app's own loader, obtained with 3 and Type.LIFO; onCreate uses it only to load the
	 * friend's avatar.
	 */
	private com.jalrito.push.util.imgutil.ImageLoader mImageLoader = com.jalrito.push.util.imgutil.ImageLoader.getInstance(3, Type.LIFO);

	
	/**
	 * Created and registered again on every share tap, in both the image branch and the text
	 * branch.
	 */
	private IWXAPI wxApi;
	
	/**
	 * Returns the external storage root. It is only valid while storage is mounted; otherwise
	 * an empty string is returned.
	 */
	private String getSDCardPath(){
		File sdcardDir = null;   
		//判断SDCard是否存在   
		boolean sdcardExist = Environment.getExternalStorageState().equals(   
				android.os.Environment.MEDIA_MOUNTED);   
		if(sdcardExist) {   
			//获取根目录
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		return sdcardDir == null ? "" : sdcardDir.toString();
	}
    
    // 构造一个唯一标识
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())	: type + System.currentTimeMillis();
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!WXEntryActivity.wxShare.equals("")){
				// Any share result, success or failure, re-enables the share button.
				bOver = false;
			if(WXEntryActivity.wxShare.equals("-1")){
				if(workingWaitDialog != null){
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
			}else{
				//执行数据处理
				new PushDayThread(this.pushDataId,1).start();
			}
			WXEntryActivity.wxShare = "";
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_day_detail);
		
		SharedPreferences settings = getSharedPreferences("push",MODE_PRIVATE);
		this.userId = settings.getString("userId","");
		this.token = settings.getString("token","");
		// The default here is the field's own initial value, the empty string.
		this.userCode = settings.getString("userCode", userCode);
		
		//图片配置
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.logo_green)
		.showImageOnFail(R.drawable.logo_green)
		.cacheInMemory(false)
		.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheOnDisc(false).displayer(new SimpleBitmapDisplayer())
		.build();

		// The post image options turn off both memory and disc caching and decode as RGB_565,
		// which takes 2 bytes per pixel instead of the 4 of ARGB_8888.
		this.push_account = (TextView) findViewById(R.id.push_account);
		this.personal_info = (ImageView) findViewById(R.id.personal_info);
		personal_info.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens the profile screen for the logged-in user's own id; REORDER_TO_FRONT
				// brings an existing instance of that activity forward instead of stacking a new
				// one.
				Intent intent = new Intent(PushDayDetailActivity.this,
						FriendInfoActivity.class);
				intent.putExtra("userId", userId);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);	
			}
		});
		
		
		
		this.push_data_img = (ImageView) findViewById(R.id.push_data_img);
		
		/**如果是长按图片，则是保存当前图片*/
		push_data_img.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Saves whatever bitmap the view currently shows to the system gallery; returning
				// true consumes the long press, so the short-press handler does not also fire.
				saveImageToSysAlbum(PushDayDetailActivity.this.push_data_img);
				return true;
			}
		});		
		
		/**短按图片是则是显示大图*/
		this.push_data_img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(PushDayDetailActivity.this.pushDataBitmap != null){
					// The dialog is created once and then reused, so it keeps the bitmap it was
					// given on its first creation.
					if(PushDayDetailActivity.this.displayImgDialog == null){
						PushDayDetailActivity.this.displayImgDialog = new DisplayImgDialog(PushDayDetailActivity.this, R.style.musicFolderDialogstyle);
						PushDayDetailActivity.this.displayImgDialog.setCanceledOnTouchOutside(true);
						PushDayDetailActivity.this.displayImgDialog.setPushDataBitmap(PushDayDetailActivity.this.pushDataBitmap);
						
						Window window = PushDayDetailActivity.this.displayImgDialog.getWindow();
						window.setGravity(Gravity.CENTER);
						window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						PushDayDetailActivity.this.displayImgDialog.show();
					}else{
						PushDayDetailActivity.this.displayImgDialog.show();	
					}
				}else{
					Toast.makeText(PushDayDetailActivity.this, "暂无图片", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		
		this.inflater = LayoutInflater.from(this);
		this.more = (ImageView) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupWindow(v);
			}
		});
		
		this.push_data = (TextView) findViewById(R.id.push_data);
		this.userPoint = (TextView) findViewById(R.id.userPoint);
		
		this.me_push_count = (TextView) findViewById(R.id.me_push_count);
		this.push_me_count = (TextView) findViewById(R.id.push_me_count);
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		
		this.delete_op = (RelativeLayout) findViewById(R.id.delete_op);
		delete_op.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This dialog cannot be closed by an outside touch; mHandler case 1 cancels it
				// when PushDayThread reports back.
				workingWaitDialog = new WorkingWaitDialog(PushDayDetailActivity.this, R.style.musicFolderDialogstyle);
				workingWaitDialog.setWorkInfo("正在互推中...");
				workingWaitDialog.setCanceledOnTouchOutside(false);
				Window window = workingWaitDialog.getWindow();
				window.setGravity(Gravity.CENTER);
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				workingWaitDialog.show();
				
				//执行数据处理
				new PushDayThread(pushDataId,0).start();
			}
		});
		
		//互推
		this.commit_push = (TextView) findViewById(R.id.commit_push);
		commit_push.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Flow: copy the text plus the user's code to the clipboard; share the cached PNG
				// if it exists; if it is missing but the post has an image, ask the user to wait;
				// if the post has no image (id -1), share the text only. The outcome comes back
				// through onResume.
				if (!bOver) {
					bOver = true;
					ClipboardManager c = (ClipboardManager) PushDayDetailActivity.this
							.getSystemService(CLIPBOARD_SERVICE);
					c.setText(push_data.getText().toString().trim()
							+ "【来自微宇宙号："
							+ userCode +"（ http://app.example/d.html）】");

					// Must match the path written in AnimateFirstDisplayListener; for
					// pushDataImgId 42 it is <root>/pushimage/images/pushDataImg_42.png.
					String saveImgPath = getSDCardPath() + "/pushimage/images"
							+ "/pushDataImg_" + pushDataImgId + ".png";
					Log.e("test", "-----------filepath=" + saveImgPath);
					File file = new File(saveImgPath);
					if (file.exists()) {
						//img
						wxApi = WXAPIFactory.createWXAPI(PushDayDetailActivity.this,	"WX_APP_ID_PLACEHOLDER");
						wxApi.registerApp("WX_APP_ID_PLACEHOLDER");

						WXImageObject imgObj = new WXImageObject();
						imgObj.imagePath = saveImgPath;

						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = imgObj;
						// decodeFile returns null when the file cannot be decoded, and that case
						// takes the else branch, which re-enables the button.
						Bitmap bmp = BitmapFactory.decodeFile(saveImgPath);

						if (bmp != null) {
							// WeChat takes a small thumbnail as bytes next to the full image path.
							// The decoded original is recycled right after scaling because only
							// the 100x100 copy is kept, unless it is that copy itself.
							Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100,100, true);
							if (thumbBmp != bmp) {
								bmp.recycle();
							}
							msg.thumbData = ImageUtil.bmpToByteArray(thumbBmp, true);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("img");
							req.message = msg;
							// WXSceneTimeline posts to Moments rather than to a single chat.
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
							wxApi.sendReq(req);
						} else {
							bOver = false;
							Toast.makeText(PushDayDetailActivity.this,"当前图片格式存在问题",Toast.LENGTH_SHORT).show();
						}
					} else {
						
						// A post with an image whose PNG has not been written yet blocks the share
						// until the image load completes.
						if(PushDayDetailActivity.this.pushDataImgId != -1){
							bOver = false;
							Toast.makeText(PushDayDetailActivity.this,"当前图片还未加载完成，请稍后再互推",Toast.LENGTH_SHORT).show();
						}else{
							//文本分享
							wxApi = WXAPIFactory
									.createWXAPI(PushDayDetailActivity.this,
											"WX_APP_ID_PLACEHOLDER");
							wxApi.registerApp("WX_APP_ID_PLACEHOLDER");

							String wechat_msg = push_data.getText().toString()
									.trim()
									+ "【来自微宇宙号："
									+ userCode + "（ http://app.example/d.html）】";

							WXTextObject wXTextObject = new WXTextObject();
							wXTextObject.text = wechat_msg;

							WXMediaMessage wXMediaMsg = new WXMediaMessage();
							wXMediaMsg.mediaObject = wXTextObject;
							wXMediaMsg.description = "微宇宙";

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							// The text share uses the bare millisecond count as its transaction
							// id, unlike the image share, which uses buildTransaction("img").
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
							req.message = wXMediaMsg;
							wxApi.sendReq(req);
						}
					}
				}
			}
		});
		this.userName = (TextView) findViewById(R.id.userName);
		this.userImg = (CircleImageView) findViewById(R.id.userImg);
		
		
		// Requires the starting intent to carry an extras Bundle; long keys that are absent read
		// as 0 and string keys as null.
		Bundle bundle = getIntent().getExtras();
		pushDataImgUrl = bundle.getString("pushDataImgUrl");  //互推图片路径
		pushUserPoint = bundle.getLong("pushUserPoint");   //好友互推积分
		// Only positive points show in the main color; zero and negative points show in red. The
		// text is the same in both branches, for example "15分" or "-3分".
		if(pushUserPoint > 0){
			userPoint.setText(pushUserPoint+"分");
			userPoint.setTextColor(getResources().getColor(R.color.pushmaincolor));
		}else{
			userPoint.setText(pushUserPoint+"分");
			userPoint.setTextColor(getResources().getColor(R.color.pushRed));
		}
		
		pushUserId = bundle.getLong("pushUserId");
		pushDataId = bundle.getLong("pushDataId");
		pushDataImgId = bundle.getLong("pushDataImgId");
		pushUserName = bundle.getString("pushUserName");
		userName.setText(pushUserName);
		pushUserImg  = bundle.getString("pushUserImg");
		pushDayNum = bundle.getLong("pushDayNum");
		
		mImageLoader.loadImage(pushUserImg, userImg,true);

		// SmileUtils.getSmiledText returns a Spannable, and it is set with BufferType.SPANNABLE so
		// the spans are kept.
		Spannable span = SmileUtils.getSmiledText(this,
				bundle.getString("pushData"));
		push_data.setText(span, BufferType.SPANNABLE);  //推荐信息内容
		System.out.println("---------------pushDataImgUrl=" + pushDataImgUrl);
		// When loading completes, AnimateFirstDisplayListener stores the bitmap and writes the PNG
		// that the share button needs.
		imageLoader.displayImage(pushDataImgUrl, push_data_img, options, animateFirstListener);//推荐图片
		
		
		user_info = (RelativeLayout) findViewById(R.id.user_info);
		user_info.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens the friend's profile; the numeric pushUserId is passed as a String, with
				// friendStatus 1.
				Intent intent = new Intent(PushDayDetailActivity.this, FriendInfoActivity.class);
				intent.putExtra("userId", String.valueOf(pushUserId));
				intent.putExtra("friendStatus", 1);		
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		// The two requests run independently, and each callback updates its own views.
		GetFriendPushInfo();
		GetCryOutUserInfo();
	}

	/**
	 * 发送环信消息
	 */
	private void sendMsg(){
		//接收方的环信id值
		EMConversation conversation = EMChatManager.getInstance().getConversationByType(
				String.valueOf(pushUserId), EMConversation.EMConversationType.Chat);
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(ChatType.Chat);
		TextMessageBody txtBody = new TextMessageBody("亲，我已帮你推了，你也帮我推吧!");
		// 设置消息body
		message.addBody(txtBody);
		message.setAttribute("msgType",
				"push");
		// 设置要发给谁,用户username或者群聊groupid
		message.setReceipt(String.valueOf(pushUserId));
		// 把messgage加到conversation中
		conversation.addMessage(message);
		EMChatManager.getInstance().sendMessage(message,
				new EMCallBack(){
					@Override
					public void onError(int arg0, String arg1) {
					}
					@Override
					public void onProgress(int arg0, String arg1) {
					}
					@Override
					public void onSuccess() {
						Log.i("PushDayDetailActivity", "发送成功");
					}
				});
	}
	
	/**
	 * 显示popwindow
	 * @param view
	 */
	private void showPopupWindow(View view) {
		// 一个自定义的布局，作为显示的内容
		View contentView = inflater.inflate(R.layout.dialog_push_op, null);
		PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// 设置按钮的点击事件
		TextView  jubao = (TextView) contentView.findViewById(R.id.jubao);
		jubao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// handleCode 1 here asks InformAgainstActivity for a complaint about this
				// pushDataId.
				Intent intent = new Intent(PushDayDetailActivity.this, InformAgainstActivity.class);
				intent.putExtra("handleCode", 1);  //投诉
				intent.putExtra("pushDataId", pushDataId);		
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		TextView delete = (TextView) contentView.findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				    // The friend is deleted only from the dialog's confirm path, which starts its own
				    // DelFriendThread.
				    showDeleteDlg();
			}
		});
		
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// 这里如果返回true的话，touch事件将被拦截，点击popwindow后其他view不能收到onclick
				return false;
			}
		});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_top_bg));
		popupWindow.showAsDropDown(view);
	}
	
	
	/**
	 * 显示确定删除好友dialog
	 */
	private void showDeleteDlg(){
		delFriendDialog = new DialogDelFriend(this, R.style.musicFolderDialogstyle);
		delFriendDialog.setCanceledOnTouchOutside(true);
		Window window = delFriendDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.musicFolderDialogstyle);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		User friendInfo = new User();
		friendInfo.setUserName(userName.getText().toString());
		friendInfo.setUserId(pushUserId);
		delFriendDialog.setFriendInfo(friendInfo);
		
		delFriendDialog.setOnCloseCallback(new OnCloseCallback() {
			@Override
			public void onDismiss(int dismissType) {
				// Only dismissType 1 (confirm) acts: it finishes this screen and starts
				// DelFriendThread. mHandler case 4 still receives the thread's result after
				// finish(), because the queued message keeps the handler and the activity
				// reachable.
				switch(dismissType){
					case 1:
						finish();
						Toast.makeText(PushDayDetailActivity.this, "正在删除好友，请耐心等候...", Toast.LENGTH_SHORT).show();
						new DelFriendThread(PushDayDetailActivity.this.delFriendDialog.getFriendInfo().getUserId()).start();
					break;
				}
			}
		});
		delFriendDialog.show();
	}
	

	/**
	 * Holds only a weak reference, so a pending request does not keep a destroyed activity alive;
	 * if the activity has already been collected, run() returns without requesting anything.
	 */
	private static class GetFriendPushInfoThread extends Thread {
		
		WeakReference<PushDayDetailActivity> mThreadActivityRef;
		public GetFriendPushInfoThread(PushDayDetailActivity activity) {
			mThreadActivityRef = new WeakReference<PushDayDetailActivity>(activity);
		}

		@Override
		public void run() {
			if(mThreadActivityRef == null){
				System.out.println("--------mThreadActivityRef null----------");
				return;
			}
			if(mThreadActivityRef.get() != null){
				mThreadActivityRef.get().doGetFriendPushInfo();
			}else{
				System.out.println("--------mThreadActivityRef null   2----------");
				return;
			}
		}
		
	}
	
	/**
	 * 好友互推情况
	 */
	private void GetFriendPushInfo(){
		JSONObject param = new JSONObject();
		try {
			param.put("userId",userId);
			param.put("friendId",pushUserId);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.friendPushCountDetailUrl(token), new StringEntity(param.toString(),
					"UTF-8"), "application/json",new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							if (t != null && !t.toString().equals("")) {
								System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject result = new JSONObject(t.toString());
									int status = result.getInt("status");
									if(status == 200){
										pushUserPoint = result.getLong("pushUserPoint");
										userPushCount = result.getLong("userPushCount");
										friendPushCount = result.getLong("friendPushCount");
										me_push_count.setText(userPushCount + " 次");
										me_push_count.setTextColor(getResources().getColor(R.color.pushmaincolor));
										push_me_count.setText(friendPushCount + " 次");
										push_me_count.setTextColor(getResources().getColor(R.color.pushmaincolor));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						@Override
						public void onFailure(Throwable t, int errorNo,String strMsg) {
						}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls the blocking PushTools.HttpPost, so it has to run off the main thread. It always posts
	 * message 2, with status -1 when there is no response, and leaves the view updates to
	 * mHandler.
	 */
	private void doGetFriendPushInfo(){
		JSONObject param = new JSONObject();
		int status = -1;
		String message = "";
		try {
			param.put("userId", userId);
			param.put("friendId", userId);
			JSONObject result = PushTools.HttpPost(
					PushTools.friendPushCountDetailUrl(token), param);
			if(result != null){
				status = result.getInt("status");
				message = result.getString("message");
				if (status == 200) {
					// These fields are written on the worker thread and read by mHandler case 2
					// after the message arrives.
					pushUserPoint = result
							.getLong("pushUserPoint");   //用户互推积分
					userPushCount = result
							.getLong("userPushCount");  //用户互推好友数量
					friendPushCount = result
							.getLong("friendPushCount"); //好友互推用户数量
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		data.putInt("status", status);
		data.putString("message", message);
		msg.setData(data);
		mHandler.sendMessage(msg);
		
	}
	
	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data;
			String message;
			int status;
			switch (msg.what) {
			case 1:
				data = msg.getData();
				message = data.getString("message");
				status = data.getInt("status",-1);
				
				// The wait dialog is cancelled whatever the outcome; it is null when this result
				// follows a share, since no dialog is shown on that path.
				if (workingWaitDialog != null) {
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				
				System.out.println("message=" + message + " status=" + status);
				if (status == 200) {
					
					int handleCode = data.getInt("handleCode");
					// A repost also sends the friend a chat message through sendMsg; a skip only
					// shows a toast.
					if(handleCode == 1){
						Toast.makeText(PushDayDetailActivity.this, "互推成功", Toast.LENGTH_LONG).show();
						
						//如果是互推，则立即向好友发送一条消息
						sendMsg();
					} else{
						Toast.makeText(PushDayDetailActivity.this, "忽略成功", Toast.LENGTH_LONG).show();
					}
					
					SharedPreferences settings = getSharedPreferences("push",MODE_PRIVATE);
					//存储推广客户数量
					settings.edit().putLong("pushDayNum", pushDayNum-1).commit();
					
					Intent intent = new Intent();
					intent.putExtra("pushDayNum", pushDayNum-1);  //用户未推荐信息数
					intent.putExtra("pushDataId", pushDataId);   //推荐信息id
					setResult(Activity.RESULT_OK, intent);
					finish();
				}else{
					PushTools.showErrorMsg(PushDayDetailActivity.this, status);
				}
			break;
			
			case 2:
				data = msg.getData();
				message = data.getString("message");
				status = data.getInt("status",-1);
				System.out.println("message=" + message + " status=" + status);
				if(status == 200){
 					me_push_count.setText(userPushCount+" 次");
					me_push_count.setTextColor(getResources().getColor(R.color.pushmaincolor));
					push_me_count.setText(pushUserPoint+" 次");
					push_me_count.setTextColor(getResources().getColor(R.color.pushmaincolor));
				}else{
					PushTools.showErrorMsg(PushDayDetailActivity.this, status);
				}
				break;
			case 4:
				data = msg.getData();
				message = data.getString("message");
				status = data.getInt("status",-1);
				System.out.println("message=" + message + " status=" + status);
				if(status == 200){
					//删除该好友及其会话
					long friendId = data.getLong("friendId");
					PushApplication.getInstance().deleteUser(String.valueOf(friendId));
					EMChatManager.getInstance().deleteConversation(String.valueOf(friendId));
		 		}else{
					PushTools.showErrorMsg(PushDayDetailActivity.this, status);
				}
				break;
				
			}
		}
		
	};
		
	/**
	 * Posts userId and friendId to delFriendUrl and always sends message 4 carrying the status, -1
	 * when there is no response or parsing fails, together with the friendId.
	 */
	private class DelFriendThread extends Thread{
		private long friendId;
		DelFriendThread(long friendId){
			this.friendId = friendId;
		}
		@Override
		public void run() {
			int status = -1;
			String message = "";
			JSONObject param = new JSONObject();
			try {
				param.put("userId",PushDayDetailActivity.this.userId);
				param.put("friendId",friendId);
				JSONObject result = PushTools.HttpPost(
						PushTools.delFriendUrl(PushDayDetailActivity.this.token), param);
				if(result != null){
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
	 * Copies pushDataId at construction, so later changes to the activity field do not affect a
	 * running request.
	 */
	private class PushDayThread extends Thread {
		int handleCode;   //0:忽略  1：互推
		long pushDataId;
		
		public PushDayThread(long pushDataId,int handleCode){
			this.pushDataId = pushDataId;
			this.handleCode = handleCode;
		}
		@Override
		public void run() {
			String message = "";
			int status = -1;
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				param.put("pushDataId", pushDataId); // 推荐信息id
				param.put("handleCode", handleCode);   // 0：忽略  1 ：互推

				JSONObject result = PushTools.HttpPost(
						PushTools.handlePushDataDayUrl(token), param);
				
				if(result != null){
					status = result.getInt("status");
					// A missing or JSON-null "message" leaves the message as "".
					if(!result.isNull("message")){
						message = result.getString("message");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}finally{
				// The finally block runs even after the catch block's return, so the handler
				// always gets message 1 and the wait dialog is always dismissed.
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.what = 1;
				data.putString("message", message);
				data.putInt("status", status);
				data.putInt("handleCode", handleCode);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Chooses the smaller of the two rounded ratios, the milder reduction. For example, height
	 * 1000 and width 800 with a 200x200 request give a height ratio of 5 and a width ratio of 4,
	 * so the result is 4. An image that is not larger than the request, or a request of 0, gives
	 * 1.
	 */
	private int caculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;
		if (reqWidth == 0 || reqHeight == 0) {
			return 1;
		}

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * 压缩图片
	 */
	private Bitmap compressBitmap(String image, int reqWidth, int reqHeight) {
		Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image, options);

		options.inSampleSize = caculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(image, options);
		return bitmap;
	}
	
	
	/**
	 * 获取好友信息，显示好友的微宇宙号
	 */
	private void GetCryOutUserInfo(){
		JSONObject params = new JSONObject();
		try {
			params.put("userId", userId);
			params.put("friendId",pushUserId);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(
					PushTools.getSimpleUserInfoUrl(token),
					new StringEntity(params.toString(), "UTF-8"),
					"application/json", new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							if (t != null && !t.toString().equals("")) {
								System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject resultjson = new JSONObject(t.toString());
									int status = resultjson.getInt("status");
									if (status == 200) {
										push_account.setText(resultjson.getString("code"));
									} else {
										PushTools.showErrorMsg(PushDayDetailActivity.this,status);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						@Override
						public void onFailure(Throwable t, int errorNo,String strMsg) {
						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the same mounted check as getSDCardPath.
	 */
	private boolean ExistSDCard() {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}
	/**
	 * 保存图片到相册中
	 */
	private void saveImageToSysAlbum(ImageView img) {
		if (img == null || !ExistSDCard()) {
			Toast.makeText(this, getString(R.string.no_sdcard_save_fail),Toast.LENGTH_SHORT).show();
			return;
		}

		// A null drawable means nothing has been displayed yet.
		BitmapDrawable bmpDrawable = (BitmapDrawable) img.getDrawable();
		if (bmpDrawable != null) {
			Bitmap bmp = bmpDrawable.getBitmap();
			if (bmp == null) {
				Toast.makeText(this, getString(R.string.no_iamge_save_fail), Toast.LENGTH_SHORT).show();
				return;
			}

			try {
				ContentResolver cr = getContentResolver();
				MediaStore.Images.Media.insertImage(cr, bmp,String.valueOf(System.currentTimeMillis()), "");
				Toast.makeText(this, getString(R.string.piccry_save_succ),Toast.LENGTH_SHORT).show();

				// 通知媒体库扫描存储目录
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "图片未显示完成，请等待", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Broadcasts the same decremented count and post id that mHandler returns through setResult,
	 * under the app's push broadcast action.
	 */
	public void sendBroadCast(){
		Intent intent  = new Intent("com.jalrito.push.pushbroadcast");  //发送广播
		intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.PUSHDAYNUM_TYPE);
		intent.putExtra("pushDayNum", pushDayNum-1);
		intent.putExtra("pushDataId", pushDataId);
		sendBroadcast(intent);
	}
	
	
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
					if(PushDayDetailActivity.this.pushDataImgUrl != null && PushDayDetailActivity.this.pushDataImgUrl.equals(imageUri)){
						PushDayDetailActivity.this.pushDataBitmap = loadedImage;
						
						String SaveheadimagePath = getSDCardPath()
								+ "/pushimage/images";
						try {
							File path = new File(SaveheadimagePath);
							String filepath = SaveheadimagePath + "/pushDataImg_"
									+ pushDataImgId + ".png";
							File file = new File(filepath);
							if (!path.exists()) {
								path.mkdirs();
							}
							// An existing file is left as it is, so each pushDataImgId is written
							// only once.
							if (!file.exists()) {
								file.createNewFile();
								FileOutputStream fos = new FileOutputStream(file);
								if (fos != null) {
									boolean written = false;
									try {
										// PNG is lossless, so the quality value 30 has no effect
										// on the output.
										loadedImage.compress(Bitmap.CompressFormat.PNG, 30,fos);
										fos.flush();
										written = true;
									} finally {
										fos.close();
										// If compress or flush throws, the partial file is
										// deleted, so the share button's exists() check does not
										// find a broken file.
										if (!written) {
											file.delete();
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			}
		}
	}
}
