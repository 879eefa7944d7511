/*
 * Shows one "cry out" post whose author, points, text and image URL arrive as extras on the
 * launching Intent, together with the viewer's relation to that author. onCreate reads the
 * viewer's userId, token and userCode from the private "push" preferences and fills the views from
 * the extras. It then starts two asynchronous JSON POSTs through FinalHttp, one for the mutual
 * push counts and one for the author's account code. The image-load listener keeps the post bitmap
 * in pushDataBitmap for the full-screen dialog and writes a PNG copy to external storage. The
 * delete action's result returns through mHandler, which closes the wait dialog and, on status
 * 200, finishes the activity.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.utils.SmileUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.CircleImageView;
import com.jalrito.push.view.DisplayImgDialog;
import com.jalrito.push.view.WorkingWaitDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CryOutDetailActivity extends Activity {
	private CircleImageView userImg;
	private TextView userName;// 用户名称
	private DisplayImageOptions options;
	private ImageLoader imageLoader  = ImageLoader.getInstance();
	/**
	 * Image URIs that have already faded in, shared with AnimateFirstDisplayListener so that each
	 * URI animates only on its first load.
	 */
	private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private TextView push_data; // 哭一哭内容
	private TextView userPoint; // 用户积分
	private TextView push_me_count,me_push_count;//  用户跟朋友互推次数
	private ImageView back;
	private ImageView push_data_img; // 图片
	private RelativeLayout delete_op;
	private TextView jubao;  
	private WorkingWaitDialog workingWaitDialog;
	private LinearLayout push_info_layout,add_friend_layout;
	private TextView add_friend,friend_info,push_account;
	private long pushUserPoint; // 哭一哭用户积分
	private String pushDataImgUrl,pushUserName,pushUserImg; // 哭一哭用户图片
	private long pushUserId,pushDataId,pushDataImgId; // 哭一哭用户ID，哭一哭ID
	private int friendStatus; // 用户和好友关系
	private DisplayImgDialog displayImgDialog;
	/**
	 * Set by AnimateFirstDisplayListener once the post image has loaded. While it stays null,
	 * tapping the image shows a toast instead of the dialog.
	 */
	private Bitmap pushDataBitmap=null;
	
	/**
	 * Filled from preferences in onCreate and sent as "userId" in every request; it is also parsed
	 * as a long to detect whether the viewer is the post's author.
	 */
	private String userId = "";
	private String token = "";
	private String userCode = "";
	long userPushCount=0;
	long friendPushCount=0;
	private String pushUserCode="";
	// 设置为图片LIFO队列并开启线程
	private com.jalrito.push.util.imgutil.ImageLoader mImageLoader = com.jalrito.push.util.imgutil.ImageLoader.getInstance(3,
			com.jalrito.push.util.imgutil.ImageLoader.Type.LIFO);

	/**
	 * Cancels whichever dialogs were created and drops the reference to the post bitmap.
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if(displayImgDialog!=null){
	    	displayImgDialog.cancel();
	    }
	    if(workingWaitDialog!=null){
	    	workingWaitDialog.cancel();
	    }
	    pushDataBitmap =null;
	}
	
	/**
	 * Returns the root of external storage when its state is MEDIA_MOUNTED; the image listener
	 * calls ExistSDCard before calling this.
	 */
	private String getSDCardPath(){
		// 判断sd卡是否存在
		File sdcardDir = null;
		boolean sdcardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdcardExist) {
			sdcardDir = Environment.getExternalStorageDirectory();//获取跟目录
		} 
		return sdcardDir.toString();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		setContentView(R.layout.activity_cry_out_day_detail);
		// userCode falls back to its field value, so it stays "" when the preference is absent.
		SharedPreferences settings = getSharedPreferences("push",
				Context.MODE_PRIVATE);
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		userCode = settings.getString("userCode",userCode);
		
		// Disables both memory and disk caching and uses RGB_565 (2 bytes per pixel instead of 4
		// for ARGB_8888); empty or failed URIs show the logo drawable.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.logo_green)
		.showImageOnFail(R.drawable.logo_green).cacheInMemory(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisc(false)
		.displayer(new SimpleBitmapDisplayer()) // 设置ImageLoader的配置参数
		.build();
		
		add_friend_layout = (LinearLayout) findViewById(R.id.add_friend_layout);
		push_info_layout = (LinearLayout) findViewById(R.id.push_info_layout);
		push_account = (TextView) findViewById(R.id.push_account);
		
		RelativeLayout user_info = (RelativeLayout) findViewById(R.id.user_info);
		user_info.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The author id is passed as a String, and REORDER_TO_FRONT brings an existing
				// FriendInfoActivity forward instead of stacking a new one.
				Intent intent = new Intent(CryOutDetailActivity.this,FriendInfoActivity.class);
				intent.putExtra("userId", String.valueOf(pushUserId));
				intent.putExtra("friendStatus", friendStatus);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		push_data_img = (ImageView) findViewById(R.id.push_data_img);
		push_data_img.setOnLongClickListener(new OnLongClickListener() {
            @Override 
            public boolean onLongClick(View v) {
            	saveImageToSysAlbum(push_data_img);
                // Returning true consumes the long press, so the click listener below does not
                // also fire.
                return true;
            }
        });
		push_data_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(pushDataBitmap!=null){
					// The dialog is built once and reused. setPushDataBitmap runs only on that
					// first build, so later taps show the bitmap handed over then.
					if (displayImgDialog == null) {
						displayImgDialog = new DisplayImgDialog(CryOutDetailActivity.this, R.style.musicFolderDialogstyle);
						displayImgDialog.setCanceledOnTouchOutside(true);
						displayImgDialog.setPushDataBitmap(pushDataBitmap);
						Window window = displayImgDialog.getWindow();
						window.setGravity(Gravity.CENTER);
						window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						displayImgDialog.show();
					}else{
						displayImgDialog.show();
					}
				}else{
					Toast.makeText(CryOutDetailActivity.this, "暂无图片", Toast.LENGTH_LONG).show();
				}
			}
		});
		jubao = (TextView) findViewById(R.id.jubao);
		jubao.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(CryOutDetailActivity.this, InformAgainstActivity.class);
		    	// The report screen receives the post id and handleCode 2.
		    	intent.putExtra("pushDataId", pushDataId);
		    	intent.putExtra("handleCode", 2);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				CryOutDetailActivity.this.startActivity(intent);
			}
		});
		push_data = (TextView) findViewById(R.id.push_data);
		
		userPoint = (TextView) findViewById(R.id.userPoint);
		me_push_count = (TextView) findViewById(R.id.me_push_count);
		push_me_count = (TextView) findViewById(R.id.push_me_count);
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CryOutDetailActivity.this.finish();
			}
		});
		delete_op = (RelativeLayout) findViewById(R.id.delete_op);
		delete_op.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new wait dialog is made on each tap. It is closed by mHandler case 1 or by the
				// catch blocks in PushDay.
				workingWaitDialog = new WorkingWaitDialog(CryOutDetailActivity.this, R.style.musicFolderDialogstyle);
				workingWaitDialog.setWorkInfo("正在互推中...");
				workingWaitDialog.setCanceledOnTouchOutside(false);
				Window window = workingWaitDialog.getWindow();
				window.setGravity(Gravity.CENTER);
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				workingWaitDialog.show();
				// Sends handleCode 0, so on success mHandler shows the toast for codes other than
				// 1.
				PushDay(pushDataId, 0);
			}
		});
		
		userName = (TextView) findViewById(R.id.userName);
		userImg = (CircleImageView) findViewById(R.id.userImg);
		// Both bundle and the preferences must be read before the friend-state and self checks
		// below, which depend on them.
		final Bundle bundle = this.getIntent().getExtras();
		pushDataImgUrl = bundle.getString("pushDataImgUrl");
		pushUserPoint = bundle.getLong("pushUserPoint");
		// A positive score gets the main color, and zero or a negative score gets red; for example
		// 5 shows "5分" in the main color and -3 shows "-3分" in red.
		if (pushUserPoint > 0) {
			userPoint.setText(pushUserPoint + "分");
			userPoint.setTextColor(getResources().getColor(R.color.pushmaincolor));
		} else {
			userPoint.setText(pushUserPoint + "分");
			userPoint.setTextColor(getResources().getColor(R.color.pushRed));
		}
		if(bundle!=null){
			pushUserId  = bundle.getLong("pushUserId");
			friendStatus = bundle.getInt("friendStatus");
		}
		add_friend = (TextView) findViewById(R.id.add_friend);
		friend_info = (TextView) findViewById(R.id.friend_info);
		// Codes 1 and 10 both hide the add button and show the push info with different texts. Any
		// other code shows the add button and hides the push info.
		if (friendStatus == 1) {
			add_friend.setClickable(false);
			add_friend.setVisibility(View.INVISIBLE);
			friend_info.setText("你和他(她)已经是好友,\n可以到好友互推里进行互推");
			friend_info.setTextColor(getResources().getColor(R.color.pushRed));
			push_info_layout.setVisibility(View.VISIBLE);
		}else if (friendStatus == 10) {
			add_friend.setClickable(false);
			add_friend.setVisibility(View.INVISIBLE);
			friend_info.setText("已发送好友请求，等待验证通过");
			friend_info.setTextColor(getResources().getColor(R.color.pushRed));
			push_info_layout.setVisibility(View.VISIBLE);
		}else {
			push_info_layout.setVisibility(View.INVISIBLE);
			add_friend.setVisibility(View.VISIBLE);
		}
		add_friend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AddFriend(pushUserId+"");
			}
		});
		// When the post is the viewer's own, the add-friend row, the push info and the report link
		// are hidden. This runs after the friend-state block, so it overrides it.
		if (Long.parseLong(userId) == pushUserId) {
			add_friend_layout.setVisibility(View.GONE);
			push_info_layout.setVisibility(View.INVISIBLE);
			jubao.setVisibility(View.GONE);
		}
		pushDataId = bundle.getLong("pushDataId");
		pushDataImgId = bundle.getLong("pushDataImgId");
		pushUserName = bundle.getString("pushUserName");
		userName.setText(pushUserName);
		pushUserImg = bundle.getString("pushUserImg");
		mImageLoader.loadImage(pushUserImg, userImg, true);
		// SmileUtils turns emoticon codes in the text into spans, which is why the SPANNABLE
		// buffer type is requested.
		push_data.setText(SmileUtils.getSmiledText(CryOutDetailActivity.this, bundle.getString("pushData")),
				TextView.BufferType.SPANNABLE);
		// Unlike the avatar, the post image goes through Universal Image Loader so that
		// animateFirstListener can capture the bitmap.
		imageLoader.displayImage(pushDataImgUrl, push_data_img, options, animateFirstListener);
		// These two requests are independent and asynchronous, and each callback updates only its
		// own views, so their order does not matter.
		GetFriendPushInfo();
		GetCryOutUserInfo();
	}
	
	private boolean ExistSDCard() {
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Saves whatever bitmap the ImageView currently shows. A null drawable means loading has not
     * finished, which gets its own toast.
     */
    private void saveImageToSysAlbum(ImageView img){
    	if(img!=null&&ExistSDCard()){
	    	BitmapDrawable bmpDrawable=(BitmapDrawable)img.getDrawable();
	    	if(bmpDrawable!=null){
		    	Bitmap bmp=bmpDrawable.getBitmap();
		    	if(bmp!=null){
		    		try {
						ContentResolver cr= this.getContentResolver();  
						// The title is the current time in milliseconds and the description is
						// empty.
						MediaStore.Images.Media.insertImage(cr, bmp, 
								String.valueOf(System.currentTimeMillis()), "");  
						
						// 最后通知图库更新  
						this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  
								Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
						Toast.makeText(this, getString(R.string.piccry_save_succ), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
					}
		    	}else{
		    		Toast.makeText(this, getString(R.string.no_iamge_save_fail), Toast.LENGTH_SHORT).show();
		    	}
	    	}else{
	    		Toast.makeText(this,"图片未显示完成，请等待", Toast.LENGTH_SHORT).show();
	    	}
    	}else{
    		Toast.makeText(this,getString(R.string.no_sdcard_save_fail), Toast.LENGTH_SHORT).show();
    	}
    }
	
	/**
	 * Posts userId and friendId. On status 200 it writes the returned "code" straight into
	 * push_account inside the callback; other statuses go to showErrorMsg. An empty body, a parse
	 * error or a network failure leaves the field unchanged.
	 */
	private void GetCryOutUserInfo(){
		try {
			JSONObject params = new JSONObject();
			params.put("userId", userId);
			params.put("friendId", pushUserId);
			
			FinalHttp fh = new FinalHttp();
			// Each request in this class allows 3 retries and a 5000 ms timeout.
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getSimpleUserInfoUrl(token),
					new StringEntity(params.toString(), "UTF-8"),
					"application/json", new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							if (t != null && !t.toString().equals("")) {
								System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject resultjson = new JSONObject(t
											.toString());
									int status = resultjson.getInt("status");
									if (status == 200) {
										pushUserCode = resultjson.getString("code");
										push_account.setText(pushUserCode);
									}else{
										PushTools.showErrorMsg(CryOutDetailActivity.this, status);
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
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The pushDataId parameter shadows the field. Every callback path posts a what=1 message, so
	 * mHandler is the single place that closes the wait dialog after the request has been sent.
	 */
	private void PushDay(long pushDataId, final int handleCode) {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("pushDataId", pushDataId);
			param.put("handleCode", handleCode);

			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.handlePushDataDayUrl(token),
					new StringEntity(param.toString(), "UTF-8"), "application/json",
					new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							// These defaults survive an empty or unparsable body, so mHandler then
							// sees status -1 and reports an error.
							String message = "";
							int status = -1;
							if (t != null && !t.toString().equals("")) {
								System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject result = new JSONObject(t.toString());
									status = result.getInt("status");
									// A missing or JSON-null "message" leaves the message as "".
									if(!result.isNull("message")){
										message = result.getString("message");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							Message msg = new Message();
							msg.what = 1;
							Bundle data = new Bundle();
							data.putString("message", message);
							data.putInt("status", status);
							data.putInt("handleCode", handleCode);
							msg.setData(data);
							mHandler.sendMessage(msg);
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							int status = -1;
							Message msg = new Message();
							msg.what = 1;
							Bundle data = new Bundle();
							// On network failure the library's error text becomes the message and
							// the status is -1.
							data.putString("message", strMsg);
							data.putInt("status", status);
							data.putInt("handleCode", handleCode);
							msg.setData(data);
							mHandler.sendMessage(msg);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
			// If building the request throws, no message reaches mHandler, so the dialog must be
			// closed here.
			if (workingWaitDialog != null) {
				workingWaitDialog.cancel();
				workingWaitDialog = null;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if (workingWaitDialog != null) {
				workingWaitDialog.cancel();
				workingWaitDialog = null;
			}
		}
	}
	
	/**
	 * Posts userId and friendId. On status 200 it fills both push counters with the " 次" suffix
	 * and stores pushUserPoint, but it leaves the userPoint label as onCreate set it.
	 */
	private void GetFriendPushInfo() {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("friendId", pushUserId);

			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.friendPushCountDetailUrl(token), new StringEntity(param.toString(), "UTF-8"),
					"application/json", new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							if (t != null && !t.toString().equals("")) {
								System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject result = new JSONObject(t.toString());
									if (result.getInt("status") == 200) {
										pushUserPoint = result.getLong("pushUserPoint");
										userPushCount = result.getLong("userPushCount");
										friendPushCount = result.getLong("friendPushCount");
										me_push_count.setText(userPushCount+" 次");
										me_push_count.setTextColor(getResources().getColor(R.color.pushmaincolor));
										push_me_count.setText(friendPushCount+" 次");
										push_me_count.setTextColor(getResources().getColor(R.color.pushmaincolor));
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
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Also sends pushDataId along with the ids. On status 200 it switches the views to the friend
	 * state, sets friendStatus to 1 and then broadcasts, so the broadcast carries 1.
	 */
	private void AddFriend(String friendId) {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("friendId", friendId);
			param.put("pushDataId", pushDataId);

			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.yoAddFriendUrl(token),
					new StringEntity(param.toString(), "UTF-8"), "application/json",
					new AjaxCallBack<Object>() {

						@Override
						public void onSuccess(Object t) {
							if(t != null && !t.toString().equals("")){
								System.out.println("JsonStr:" + t.toString());
							try {
								JSONObject resultjson = new JSONObject(t.toString());
								int status = resultjson.getInt("status");
								if (status == 200) {
									friend_info.setText("你和他(她)已经是好友,\n可以到好友互推里进行互推");
									friend_info.setTextColor(getResources().getColor(R.color.pushRed));
									push_info_layout.setVisibility(View.VISIBLE);
									add_friend.setVisibility(View.INVISIBLE);
									friendStatus = 1;
									sendBroadAddFriend();
								}else{
									PushTools.showErrorMsg(CryOutDetailActivity.this, status);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							}
							// This method opens no dialog. Each path closes any wait dialog still
							// showing from delete_op.
							if(workingWaitDialog!=null){
								workingWaitDialog.cancel();
								workingWaitDialog = null;
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							if(workingWaitDialog!=null){
								workingWaitDialog.cancel();
								workingWaitDialog = null;
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
			if(workingWaitDialog!=null){
				workingWaitDialog.cancel();
				workingWaitDialog = null;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if(workingWaitDialog!=null){
				workingWaitDialog.cancel();
				workingWaitDialog = null;
			}
		}
	}

	/**
	 * Case 1 carries PushDay results; case 2 redraws push_account from pushUserCode; case 3
	 * switches to the pending-request text on status 200.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1://互推结果
					Bundle data = msg.getData();
					String message = data.getString("message");
					// A missing status reads as -1, which falls into the error branch.
					int status = data.getInt("status", -1);
					if(workingWaitDialog!=null){
						workingWaitDialog.cancel();
						workingWaitDialog=null;
				    }
					System.out.println("message=" + message +" status="+status);
					if(status==200){
						int handleCode = data.getInt("handleCode");
						// The handleCode that PushDay stored in the Bundle picks the toast: 1 gets
						// one text and any other code gets the second text.
						if(handleCode==1){
							Toast.makeText(CryOutDetailActivity.this, "互推成功", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(CryOutDetailActivity.this, "忽略成功", Toast.LENGTH_LONG).show();
						}
						CryOutDetailActivity.this.finish();
					} else {
						PushTools.showErrorMsg(CryOutDetailActivity.this, status);
					}
					break;
				case 2:
					push_account.setText(pushUserCode);
					break;
				case 3:
					Bundle data3 = msg.getData();
					String message3 = data3.getString("message");
					int status3 = data3.getInt("status", -1);
					if(workingWaitDialog!=null){
						workingWaitDialog.cancel();
						workingWaitDialog=null;
				    }
					System.out.println("message=" + message3 +" status="+status3);
					if(status3==200){
						friend_info.setText("已发送好友请求，等待验证通过");
						add_friend.setVisibility(View.INVISIBLE);
					}else{
						PushTools.showErrorMsg(CryOutDetailActivity.this, status3);
					}
					break; 
			}
		}


	};

	/**
	 * Fades each URI in once, then, for the post image only, keeps the bitmap and writes a PNG
	 * copy.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The contains check runs on a synchronized list; the fade lasts 500 ms.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);// 设置图片渐显的时间
					displayedImages.add(imageUri);// 将图片的uri保存到list里
				}
				// Matching against pushDataImgUrl keeps the bitmap only for the post image; it is
				// stored before the storage check, so the dialog works even without external
				// storage.
				if(pushDataImgUrl!=null&&pushDataImgUrl.equals(imageUri)){
					pushDataBitmap = loadedImage;
					if (!ExistSDCard()) {
						return;
					}
					// The file lands at storage root + "/pushimage/images/pushDataImg_<id>.png";
					// for example, id 42 gives pushDataImg_42.png.
					String SaveheadimagePath = getSDCardPath()+"/pushimage/images";
					File path;
					File file;
					try {
						path = new File(SaveheadimagePath);
						String filepath = SaveheadimagePath +"/"+"pushDataImg_"+pushDataImgId+".png";
						file = new File(filepath);
						if(!path.exists())
						{
							path.mkdirs();
						}
						// An existing file is never rewritten, so each image id is saved only
						// once.
						if(!file.exists())
						{
							file.createNewFile();
							FileOutputStream fos = new FileOutputStream(file);
							if(fos != null)
							{
								try {
									// PNG is lossless, and Bitmap.compress ignores the quality
									// argument for this format.
									loadedImage.compress(Bitmap.CompressFormat.PNG, 30, fos);
									fos.flush();
								} finally {
									// The finally block closes the stream even if compress throws.
									// The outer catch then only prints the error.
									fos.close();
								}
							}
						}
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	private int caculateInSampleSize(BitmapFactory.Options options,int rqsW, int rqsH) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if(rqsW == 0 || rqsH == 0){
			return 1;
		}
		// The smaller rounded ratio is chosen. For a 2000x1000 image and a 500x500 request, the
		// height ratio is 2 and the width ratio is 4, so the result is 2. An image within both
		// limits keeps 1.
		if (height > rqsH|| width > rqsW) {
			final int heightRatio = Math.round((float) height/ (float) rqsH);
			final int widthRatio = Math.round((float) width/ (float) rqsW);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/***
	 * 根据计算的inSampleSize，得到压缩后图片
	 * 
	 * @param pathName
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	@SuppressWarnings("unused")
	private Bitmap compressBitmap(String pathName, int reqWidth, int reqHeight) {
		// 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// In bounds-only mode the decoder fills only outWidth and outHeight, so its return value
		// is not kept.
		BitmapFactory.decodeFile(pathName, options);
		// 调用上面定义的方法计算inSampleSize值
		options.inSampleSize = caculateInSampleSize(options, reqWidth,reqHeight);
		// 使用获取到的inSampleSize值再次解析图片
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
		return bitmap;
	}
	
	
	/**
	 * Broadcasts the add-friend event with the author id as a long and the current friendStatus.
	 * AddFriend calls it after setting friendStatus to 1.
	 */
	public void sendBroadAddFriend() {
		Intent intent = new Intent("com.jalrito.push.pushbroadcast");
		intent.putExtra("PUSH_TYPE",PushConst.PUSH_TYPE_CODE.CRYOUTDETAIL_ADDFRIEND_TYPE);
		intent.putExtra("friendId", pushUserId);
		intent.putExtra("friendStatus", friendStatus);
		CryOutDetailActivity.this.sendBroadcast(intent);
	}
	
		
}
