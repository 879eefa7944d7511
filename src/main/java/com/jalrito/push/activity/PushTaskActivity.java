/*
 * Shows one push task handed in through the launching Intent and lets the user share its text and
 * image to the WeChat timeline, ignore it, report it or drop the poster as a friend. onCreate
 * reads the stored login values, fills the views from the task and starts two background HTTP
 * requests for push counts and the poster's code. The image loader's listener writes the post
 * image to external storage, and the share button reads that file back to build the WeChat
 * request. The share outcome arrives later through the static WXEntryActivity.wxShare, which
 * onResume checks before starting PushDayThread, whose reply reaches mHandler. On status 200 the
 * handler stores pushDayNum minus one, returns it to the caller and closes the screen.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.ComponentName;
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
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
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
import com.jalrito.push.R;
import com.jalrito.push.model.PushTaskInfo;
import com.jalrito.push.model.User;
import com.jalrito.push.util.ImageUtil;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.CircleImageView;
import com.jalrito.push.view.DialogDelFriend;
import com.jalrito.push.view.DialogDelFriend.OnCloseCallback;
import com.jalrito.push.view.DisplayImgDialog;
import com.jalrito.push.view.WorkingWaitDialog;
import com.jalrito.push.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PushTaskActivity extends Activity{
	 private CircleImageView userImg;//用户头像   
	 private LayoutInflater inflater=null;//布局填充器
	 /**
	  * Held so the anonymous listeners and inner classes can build dialogs, toasts and Intents
	  * without qualifying the outer this.
	  */
	 private Context mContext=this;
	 private PushTaskInfo mPushTaskInfo=null;
	 private ImageView back;
	 /**
	  * This field is never decremented; each place that reports usage (the handler and
	  * sendBroadCast) sends pushDayNum - 1 instead.
	  */
	 private long pushDayNum;//积分任务一天可用推送次数
	 private long pushDataId;//动态主键ID
	 private long pushDataImgId;//动态中图片ID
	 private long pushUserPoint;
	 private long userPushCount;
	 private long friendPushCount;
	 private long pushUserId;//用户ID
	 private ImageView personal_info;
	 private TextView push_account;
	 private ImageLoader imageLoader = ImageLoader.getInstance();
	 /**
	  * Records image URIs that have already faded in, so the fade animation runs only the first
	  * time a URI loads while this activity lives.
	  */
	 private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
     private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	 private TextView push_task_point=null;
     private DisplayImageOptions options;
     private DisplayImgDialog displayImgDialog;
     private ImageView more;
     private TextView userName;
     private TextView taskName;
     private TextView push_data;
     private TextView userPoint;
     private TextView me_push_count;
     private TextView push_me_count;
     private RelativeLayout delete_op;
     private TextView commit_push;
     private ImageView push_data_img;
     private String pushDataImgUrl;
     private String pushUserName;
     /**
      * Set only by AnimateFirstDisplayListener once the post image (not the avatar) has loaded;
      * until then a tap on the image shows a "no image" toast.
      */
     private Bitmap pushDataBitmap=null;
     private String userId="";
     private String token="";
     private String userCode="";
     /**
      * Guards the share button so a second tap does nothing while a share is in progress; it is
      * cleared in onResume once WeChat reports back, or at once when the image file cannot be
      * decoded or is not yet saved.
      */
     private boolean bOver=false;
     private RelativeLayout user_info;
     private View circle_task;
     private DialogDelFriend delFriendDialog;
     private WorkingWaitDialog workingWaitDialog;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.activity_push_task);
		 SharedPreferences settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		 userId= settings.getString("userId", "");
		 token= settings.getString("token", "");
		 // Unlike userId and token, the default here is the field's current value, which is the
		 // empty string set at declaration.
		 userCode=settings.getString("userCode", userCode);
	     Bundle data = new Bundle();  
	     Intent intent=getIntent();
	     data=intent.getExtras();
	     // Precondition: the launching Intent must carry extras holding a "PushTaskInfo"
	     // parcelable, since data and mPushTaskInfo are dereferenced without checks.
	     mPushTaskInfo=data.getParcelable("PushTaskInfo");
	     userName=(TextView) findViewById(R.id.userName);
	     userName.setText(mPushTaskInfo.getUserName());
	     push_task_point=(TextView) findViewById(R.id.push_task_point);
         // Both branches produce the same label and background, so a point change of 2 shows "+2"
         // and one of 5 shows "+5".
         if (mPushTaskInfo.getPointChange()==2) {
        	 push_task_point.setText("+2");
        	 push_task_point.setBackgroundResource(R.drawable.img_5);
         }else{
            push_task_point.setText("+"+mPushTaskInfo.getPointChange());
            push_task_point.setBackgroundResource(R.drawable.img_5);	
         }
         // Both caches are off, so each open reloads the images; RGB_565 stores two bytes per
         // pixel instead of four, and the green logo stands in when the URI is empty or loading
         // fails.
         options = new DisplayImageOptions.Builder()
         .showImageForEmptyUri(R.drawable.logo_green)
			.showImageOnFail(R.drawable.logo_green)
			.cacheInMemory(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheOnDisc(false)
			.displayer(new SimpleBitmapDisplayer())
			.build();
         push_account=(TextView) findViewById(R.id.push_account);
         taskName=(TextView) findViewById(R.id.push_account);
         // Only type 2 tasks show this label; the same check later decides between the avatar and
         // the plus icon.
         if (mPushTaskInfo.getType()==2) {
			taskName.setVisibility(View.VISIBLE);
         }else{
        	 taskName.setVisibility(View.GONE);
		 }
         personal_info=(ImageView) findViewById(R.id.personal_info);
         personal_info.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
			    // This opens FriendInfoActivity for the signed-in user's own id, whereas the
			    // user_info row below opens it for the poster.
			    Intent intent = new Intent(mContext,FriendInfoActivity.class);
				intent.putExtra("userId", userId);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				startActivity(intent);	
			}
		});
         push_data_img = (ImageView) findViewById(R.id.push_data_img);
         push_data_img.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the click listener below does not
				// also fire.
				saveImageToSysAlbum(push_data_img);
				return true;
			}
		});
         push_data_img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				  if(pushDataBitmap != null){
					  // The dialog is built once and receives the bitmap only then; later taps
					  // reuse it and show the bitmap captured on the first tap.
					  if(displayImgDialog==null){
							displayImgDialog = new DisplayImgDialog(mContext,R.style.musicFolderDialogstyle);
							displayImgDialog.setCanceledOnTouchOutside(true);
							displayImgDialog.setPushDataBitmap(pushDataBitmap);
							Window dlgwin = displayImgDialog.getWindow();
							dlgwin.setGravity(Gravity.CENTER);
							dlgwin.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							displayImgDialog.show();
					  }
					  else{
						  displayImgDialog.show();
					  }
				  }else{
					  Toast.makeText(mContext, "暂无图片", Toast.LENGTH_LONG).show();
				  }
			}
		});
         inflater = LayoutInflater.from(this);
         more = (ImageView) findViewById(R.id.more);
         more.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				showPopupWindow(v);
			}
		});
         push_data = (TextView) findViewById(R.id.push_data);
         userPoint = (TextView) findViewById(R.id.userPoint);
         me_push_count = (TextView) findViewById(R.id.me_push_count);
         push_me_count = (TextView) findViewById(R.id.push_me_count);
         
         back=(ImageView) findViewById(R.id.back);
         back.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				 finish();
			}
		  });
         delete_op = (RelativeLayout) findViewById(R.id.delete_op);
         delete_op.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The ignore action sends handleCode 4 to the same endpoint as a share; the wait
				// dialog stays up, and outside touches cannot close it, until mHandler cancels it.
				workingWaitDialog=new WorkingWaitDialog(mContext,R.style.musicFolderDialogstyle);
				workingWaitDialog.setWorkInfo("正在互推中...");
				workingWaitDialog.setCanceledOnTouchOutside(false);
				Window dlgwin = workingWaitDialog.getWindow();
				dlgwin.setGravity(Gravity.CENTER);				
				dlgwin.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				workingWaitDialog.show();
				new PushDayThread(pushDataId,4).start();
			}
		});
         commit_push=(TextView) findViewById(R.id.commit_push);
         // The button text comes from a format resource filled with the task's point change.
         commit_push.setText(String.format(getResources().getString(R.string.push_task_point), mPushTaskInfo.getPointChange()));
         commit_push.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {	
				 if (!bOver) {
		        	 bOver=true;	
		        	 wxApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID");
		        	 wxApi.registerApp("YOUR_WX_APP_ID");
				     // The post text plus a suffix naming userCode goes to the clipboard before
				     // sharing, so it can be pasted even though the WeChat timeline request
				     // carries only an image or text object.
				     ClipboardManager c = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);  
				     c.setText(push_data.getText().toString().trim()+"【来自微宇宙号："+userCode+"（ http://share.example/d.html）】");
				     // This path must match the one AnimateFirstDisplayListener writes to, since
				     // the share relies on that saved file rather than on pushDataBitmap.
				     String filepath = getSDCardPath()+"/pushimage/images"+"/pushDataImg_"+pushDataImgId+".png";
				     Log.e("test", "-----------filepath="+filepath);
				     File file=new File(filepath);
				     if (file.exists()) {
				    	  WXImageObject imgObj = new WXImageObject();
					      imgObj.imagePath = filepath;			
					      WXMediaMessage msg = new WXMediaMessage();
					      msg.description=push_data.getText().toString().trim()+"【来自微宇宙号："+userCode+"（ http://share.example/d.html）】";
					      msg.mediaObject = imgObj;
					      // 设置缩略图
					      Bitmap bmp=BitmapFactory.decodeFile(filepath);
					      if(bmp!=null){
					    	  // The source bitmap is recycled as soon as the 100x100 thumbnail is
					    	  // made, unless it is the thumbnail itself; it must not be used after this.
					    	  Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100 , 100, true);

						      if (thumbBmp != bmp) {
						    	  bmp.recycle();
						      }
						      msg.thumbData = ImageUtil.bmpToByteArray(thumbBmp, true);
						      SendMessageToWX.Req req = new SendMessageToWX.Req();
						      // The transaction id is "img" followed by the current milliseconds,
						      // from buildTransaction.
						      req.transaction = buildTransaction("img");
						      req.message = msg;
						      req.scene =  SendMessageToWX.Req.WXSceneTimeline;
						      wxApi.sendReq(req);
					      }else{
					    	  bOver=false;
					    	  Toast.makeText(mContext, "当前图片格式存在问题", Toast.LENGTH_SHORT).show();
					      }
				     }else{
				    	 // An image id of -1 marks a text-only post; any other id with no saved
				    	 // file means the image has not finished loading, so the share is refused
				    	 // and bOver is released for a retry.
				    	 if (pushDataImgId!=-1l) {
				    		 bOver=false;
				    		 Toast.makeText(mContext, "当前图片还未加载完成，请稍后再互推", Toast.LENGTH_SHORT).show();
						 }else{
				    	     WXTextObject wXTextObject = new WXTextObject();			    	     
				    	     wXTextObject.text = push_data.getText().toString().trim()+"【来自微宇宙号："+userCode+"（ http://share.example/d.html）】";
					         WXMediaMessage wXMediaMessage = new WXMediaMessage();
					         wXMediaMessage.mediaObject = wXTextObject;
					         wXMediaMessage.description = "微宇宙";				    
					         SendMessageToWX.Req req = new SendMessageToWX.Req();
					         // The text share uses the bare millisecond time as its transaction
					         // id, without a type prefix.
					         req.transaction = String.valueOf(System.currentTimeMillis());
					         req.scene = SendMessageToWX.Req.WXSceneTimeline;
					         req.message = wXMediaMessage;
					         wxApi.sendReq(req);
						 }
				     }
	        	 }		
			}
		 });
        userName = (TextView) findViewById(R.id.userName);
        userImg = (CircleImageView) findViewById(R.id.userImg);
        circle_task=findViewById(R.id.circle_task);
        // Type 2 tasks load the poster's avatar through the image loader; other types show a fixed
        // plus icon and hide circle_task.
        if (mPushTaskInfo.getType()==2) {
        	circle_task.setVisibility(View.VISIBLE);
        	imageLoader.displayImage(mPushTaskInfo.getUserImg(), userImg,options, animateFirstListener);	
		}else{
			circle_task.setVisibility(View.GONE);
			userImg.setImageResource(R.drawable.icon_plus);
		}
        pushDataImgUrl=mPushTaskInfo.getPushDataImg();
        pushUserPoint=mPushTaskInfo.getPushUserPoint();
	    // A positive score is shown in the main color, while zero or a negative score is shown in
	    // red, e.g. 0 shows "0分" in red.
	    if (pushUserPoint>0) {
	    	userPoint.setText(pushUserPoint+"分");
	    	userPoint.setTextColor(getResources().getColor(R.color.pushmaincolor));
	    }else{
	    	userPoint.setText(pushUserPoint+"分");
	    	userPoint.setTextColor(getResources().getColor(R.color.pushRed));
	    }
	    pushUserId=mPushTaskInfo.getPushUserId();
	    pushDataId=mPushTaskInfo.getPushDataId();
	    pushDataImgId=mPushTaskInfo.getPushDataImgId();
	    pushUserName=mPushTaskInfo.getUserName();
	    userName.setText(pushUserName);
	    pushDayNum = mPushTaskInfo.getPushDayNum();
	    push_data.setText(mPushTaskInfo.getPushData());
	    System.out.println("---------------pushDataImgUrl="+pushDataImgUrl);
	    // Loading the post image also triggers the listener that caches the bitmap and saves it to
	    // storage for sharing.
	    imageLoader.displayImage(pushDataImgUrl, push_data_img,options, animateFirstListener);	
		user_info=(RelativeLayout) findViewById(R.id.user_info);
		user_info.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				 Intent intent = new Intent(mContext,FriendInfoActivity.class);
				 // The poster's id is sent as a String along with friendStatus 1.
				 intent.putExtra("userId", String.valueOf(pushUserId));
				 intent.putExtra("friendStatus", 1);
				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				 startActivity(intent);	
			}
		});
 	    // The two requests run independently and finish in any order; each updates different
 	    // views.
 	    GetFriendPushInfo();
        GetCryOutUserInfo();
	 }
	 
   private void showPopupWindow(View view) {
     
       // The popup is created on each tap of the menu button; the fourth constructor argument
       // makes it focusable.
       View contentView = inflater.inflate(R.layout.dialog_push_op, null);
       final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
       		
       TextView jubao = (TextView) contentView.findViewById(R.id.jubao);
       jubao.setOnClickListener(new OnClickListener() {		
		   @Override
		   public void onClick(View arg0) {
			   Intent intent = new Intent(mContext,InformAgainstActivity.class);
			   intent.putExtra("handleCode", 1);
			   // The report screen receives handleCode 1 and this post's id.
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
       // Returning false lets touches reach the popup's own views instead of being consumed here.
       popupWindow.setTouchInterceptor(new View.OnTouchListener() {            
       	@Override
	       	public boolean onTouch(View arg0, MotionEvent arg1) {      
	       	   return false;
	       	}
       	});      
       // The popup gets a background drawable; it is then shown below the tapped button.
       popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_top_bg));
       popupWindow.showAsDropDown(view);
   }
   
   private void showDeleteDlg() {
	   delFriendDialog = new DialogDelFriend(mContext,R.style.musicFolderDialogstyle);
	   delFriendDialog.setCanceledOnTouchOutside(true);
	   Window dlgwin = delFriendDialog.getWindow();
	   dlgwin.setGravity(Gravity.BOTTOM);
	   dlgwin.setWindowAnimations(R.style.musicFolderDialogstyle);
	   dlgwin.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
	   User u=new User();
	   u.setUserName(userName.getText().toString());
	   u.setUserId(pushUserId);
	   // The dialog gets a User built from the displayed name and the poster's id; that id is read
	   // back when the deletion starts.
	   delFriendDialog.setFriendInfo(u);;
	   delFriendDialog.setOnCloseCallback(new OnCloseCallback() {
			
			@Override
			public void onDismiss(int dialogType) {
				// Dialog type 1 closes this screen first and then starts DelFriendThread, which
				// keeps running after the activity finishes.
				switch (dialogType) {
				case 1:
					finish();
					Toast.makeText(mContext,"正在删除好友，请耐心等候...", Toast.LENGTH_SHORT).show();
	        	    new DelFriendThread(delFriendDialog.getFriendInfo().getUserId()).start();	
					break;
				default:
					break;
				}
			}
		}); 
	   delFriendDialog.show();
    }
   
   
	//获取好友互推次数
    private void GetFriendPushInfo() {
    	// Posts the user and poster ids as JSON, with up to 3 retries and a 5000 ms timeout; on
    	// status 200 it stores the point and both push counts and shows the counts, and any other
    	// status, parse error or failure leaves the views unchanged.
    	try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("friendId", pushUserId);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.friendPushCountDetailUrl(token),
					new StringEntity(param.toString(), "UTF-8"),"application/json",new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					if(t!=null&&!t.toString().equals("")){
						System.out.println("JsonStr:"+t.toString());
						 try {
							JSONObject result = new JSONObject(t.toString());
							int status=result.getInt("status");
							if (status==200) {
								pushUserPoint=result.getLong("pushUserPoint");
								userPushCount=result.getLong("userPushCount");
								friendPushCount=result.getLong("friendPushCount");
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
				public void onFailure(Throwable t, int errorNo,String strMsg) {
				}				
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }

	//获取推送用户的简要信息
    private void GetCryOutUserInfo() {
    	// Posts the same id pair to the simple-user-info endpoint; status 200 puts the returned
    	// "code" into push_account, another status goes to PushTools.showErrorMsg, and a parse
    	// error or request failure shows a toast.
    	try {
			JSONObject params = new JSONObject();
			params.put("userId", userId);
			params.put("friendId", pushUserId);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getSimpleUserInfoUrl(token),
					new StringEntity(params.toString(), "UTF-8"),"application/json",new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					if(t!=null&&!t.toString().equals("")){
						System.out.println("JsonStr:"+t.toString());
						 try {
							JSONObject resultjson = new JSONObject(t.toString());
							int status=resultjson.getInt("status");
							if (status==200) {
								push_account.setText(resultjson.getString("code"));
							}else{
								PushTools.showErrorMsg(mContext, status);
							}
					    } catch (JSONException e) {
						   e.printStackTrace();
						   Toast.makeText(mContext, "调用接口失败", Toast.LENGTH_LONG).show();
					    }
					}
				}				
				@Override
				public void onFailure(Throwable t, int errorNo,String strMsg) {
					Toast.makeText(mContext, "调用接口失败", Toast.LENGTH_LONG).show();
				}				
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
	/**
	 * 
	 * 获取SDCard存储路径
	 *
	 * @return
	 */
	
	private String getSDCardPath() {
		// The path is used with "/pushimage/images" appended, both when saving the post image and
		// when sharing it.
		File sdcardDir = null;
		boolean sdcardExist = Environment.getExternalStorageState()
		.equals(Environment.MEDIA_MOUNTED);
		if (sdcardExist) {
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		// Returns an empty string when external storage is not mounted, because sdcardDir
		// stays null.
		return sdcardDir == null ? "" : sdcardDir.toString();
	}
	
     /**
	 * 发送广播，更新数据
	 * */
	public void sendBroadCast(){
		// Broadcasts the task's remaining daily pushes as one less than pushDayNum, e.g. 5 is sent
		// as 4, together with the post id.
		Intent intent = new Intent("com.jalrito.push.pushbroadcast");
		intent.putExtra("PUSH_TYPE",PushConst.PUSH_TYPE_CODE.PUSHDAYNUM_TYPE);
		intent.putExtra("pushDayNum", pushDayNum-1);
		intent.putExtra("pushDataId", pushDataId);
		sendBroadcast(intent);
	}

	
    private String buildTransaction(String type) {
        // A null type gives only the millisecond time; otherwise the type is prefixed, so "img"
        // becomes "img" followed by the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	private IWXAPI wxApi;
	@Override
	protected void onResume()
	{
		super.onResume();
		// An empty wxShare means no WeChat result is pending; "-1" means the share failed and any
		// other value is taken as success, which starts the server update with handleCode 3.
		if (!WXEntryActivity.wxShare.equals("")) {
			 bOver=false;
			 if (WXEntryActivity.wxShare.equals("-1")) {
				 if (workingWaitDialog!=null) {
					 workingWaitDialog.cancel();
					 workingWaitDialog=null;
				 }
				 Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
			 }else{
				 new PushDayThread(pushDataId,3).start();
			 }
			 // Resetting the shared flag makes each WeChat result handled once, even if the
			 // activity resumes again.
			 WXEntryActivity.wxShare="";
		}
	}
	
	/**
	 * Created in a field initializer on the main thread, so it is bound to the main looper and the
	 * worker threads' messages update views safely.
	 */
	private final Handler mHandler = new Handler() {
        @Override 
         // 定义一个Handler，用于处理网络线程与UI间通讯
        	 public void handleMessage(Message msg) {
        	Bundle data = null;
        	String message="";
        	int status=0;
            switch (msg.what) {
            // Case 1 carries the result of PushDayThread, for either a share (3) or an ignore (4).
            case 1:
            	data = msg.getData();
			    message = data.getString("message");
			    status = data.getInt("status", -1);	
			    if (workingWaitDialog!=null) {
					 workingWaitDialog.cancel();
					 workingWaitDialog=null;
				 }
			    System.out.println("message="+message+" status="+status);
			    if (status == 200) {
			    	// Only a completed share sends the chat message to the poster; an ignore just
			    	// shows its toast, and both then record the used push.
			    	if (data.getInt("handleCode")==3) {
			    		Toast.makeText(mContext, "互推成功",Toast.LENGTH_LONG).show();
			    		sendMsg();
			    	}else{
			    		Toast.makeText(mContext, "忽略成功",Toast.LENGTH_LONG).show();
			    	}	
				    SharedPreferences settings = getSharedPreferences("push", Context.MODE_PRIVATE);
					// commit writes the reduced count before the result Intent is set, so the
					// preference and the caller see the same value.
					settings.edit().putLong("pushDayNum", pushDayNum-1).commit();
					Intent intent = new Intent(); 
					intent.putExtra("pushDayNum", pushDayNum-1);     
					intent.putExtra("pushDataId", pushDataId); 
		            setResult(RESULT_OK, intent); 
		            finish();
			    }else{
			    	PushTools.showErrorMsg(mContext, status);
			    }	
                break;
            // Case 2 redraws the two count labels from the stored fields when its status is 200.
            case 2:
            	data = msg.getData();
			    message = data.getString("message");
			    status = data.getInt("status", -1);
			    System.out.println("message="+message+" status="+status);
			    if(status==200) {
			    	me_push_count.setText(userPushCount+" 次");
	   	    		me_push_count.setTextColor(getResources().getColor(R.color.pushmaincolor));
	   	    		push_me_count.setText(pushUserPoint+" 次");
	   	    		push_me_count.setTextColor(getResources().getColor(R.color.pushmaincolor));
			    }else{
			    	 PushTools.showErrorMsg(mContext,status);
			    }	
				break;
            default:
            	break;
            }
        }      
  };
  /**
   * Sends one push-data action to the server off the main thread and always reports back through
   * mHandler with what 1.
   */
  private class PushDayThread extends  Thread{
		//类变量
		long pushDataId =0;
		int handleCode=0;
		public PushDayThread(long pushDataId,int handleCode){
			this.pushDataId = pushDataId;	
			this.handleCode=handleCode;
		}
		@Override
		public void run() {
			// Status stays -1 when the request returns null or the JSON lacks "status", which the
			// handler passes to showErrorMsg.
			int status=-1;
			String message="";
			JSONObject result=null;
			JSONObject param = new JSONObject();
			    try {
				    param.put("userId", userId);
				    param.put("pushDataId", pushDataId);	
				    param.put("handleCode", handleCode);
				    result = PushTools.HttpPost(PushTools.handlePushDataDayUrl(token), param);
				    if (result != null) {
				        status =result.getInt("status");
				        if (!result.isNull("message")) {
				            message = result.getString("message");
						}		  
			        }
			    } catch (JSONException e) {
				    e.printStackTrace();
			    } finally {
				   // Built in finally so the handler always gets a reply, even after a
				   // JSONException, and the wait dialog is always closed.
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

  @Override
  protected void onDestroy() {
	super.onDestroy();
	// Cancelling the dialogs here keeps them from outliving the activity's window.
	if (displayImgDialog != null) {
		displayImgDialog.cancel();
	}
	if (workingWaitDialog != null) {
		workingWaitDialog.cancel();
	}
	pushDataBitmap=null;
  }
  
  /**
   * 计算图片缩放比例
   */
  private int caculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
       // Picks the smaller of the rounded height and width ratios; for a 2000x1000 image asked to
       // fit 500x500, heightRatio is 2 and widthRatio is 4, so 2 is used.
       int inSampleSize = 1;
       final int height = options.outHeight;
       final int width = options.outWidth;       
       // A zero requested size would divide by zero in the ratios, so it returns 1 and decodes at
       // full size.
       if (reqWidth == 0 || reqHeight == 0){
           inSampleSize = 1;
       } else{
           if (height > reqHeight || width > reqWidth) {
               final int heightRatio = Math.round((float) height / (float) reqHeight);
               final int widthRatio = Math.round((float) width / (float) reqWidth);
               inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
           }
       }
       return inSampleSize;
   }
   /**
    * The first decode reads only the bounds into options, then the second decodes pixels with the
    * sample size computed from them; a missing file yields null.
    */
   private Bitmap compressBitmap(String str, int needWidth, int needHeight) {
       BitmapFactory.Options options = new BitmapFactory.Options();
       options.inJustDecodeBounds = true;
       Bitmap bitmap = BitmapFactory.decodeFile(str, options);
       options.inSampleSize = caculateInSampleSize(options, needWidth, needHeight);
       options.inJustDecodeBounds = false;
       bitmap = BitmapFactory.decodeFile(str, options);
       return bitmap;
   }

   private class  AnimateFirstDisplayListener extends SimpleImageLoadingListener {
	    @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    	   // A null bitmap means the load failed, so nothing is animated or saved.
    	   if (loadedImage != null) {
               ImageView imageView = (ImageView) view;
               boolean firstDisplay = !displayedImages.contains(imageUri);
               if (firstDisplay) {
                   FadeInBitmapDisplayer.animate(imageView, 500);
                   displayedImages.add(imageUri);
               }
               // The avatar uses this same listener, so the URI check keeps it from replacing the
               // post bitmap.
               if (pushDataImgUrl != null && pushDataImgUrl.equals(imageUri)){
                   // 只有是当前图片URL一致的bitmap才进行保存
                   pushDataBitmap = loadedImage;
       		       String SaveheadimagePath = getSDCardPath()+"/pushimage/images";
			       try { 
					     File path=new File(SaveheadimagePath);
					     // The file name is built only from pushDataImgId, so it matches the path
					     // the share button checks.
					     String filepath = SaveheadimagePath+"/pushDataImg_"+pushDataImgId+".png";
					     File file=new File(filepath);
					     if  (!path.exists()) { 
						   path.mkdirs();
					     } 
					     // An existing file is kept as is; the quality value 30 has no effect with
					     // PNG, which is lossless.
					     if (!file.exists()) { 
					    	file.createNewFile();
					    	FileOutputStream fos = new FileOutputStream(file);   
							if (fos != null) {   	
								try {
									loadedImage.compress(Bitmap.CompressFormat.PNG,30, fos);
									fos.flush();
								} finally {
								    fos.close();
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
   /**
	 * 删除好友，解除关系
	 * */
	private class DelFriendThread extends  Thread{
		//类变量
		private long friendId;		
		/**
		 * Posts the user and friend ids to the delete-friend endpoint and sends the status, friend
		 * id and message to mHandler with what 4.
		 */
		DelFriendThread(long friendId){
			this.friendId = friendId;
		}
		@Override
		public void run() {
			int status=-1;
		    String message="";
		    JSONObject result=null;		    
		    JSONObject param = new JSONObject();		    
		    try {
			    param.put("userId", userId);
			    param.put("friendId", friendId);			   
			    result = PushTools.HttpPost(PushTools.delFriendUrl(token), param);			    
			    if (result != null) {
				    status =result.getInt("status");
				    // getString throws when "message" is absent, so the status read just before it
				    // is still sent.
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
	 * 检查sdcard是否存在
	 * 
	 * @return
	 */
	private boolean ExistSDCard() {
		// Reports whether external storage is mounted read-write.
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}
	
	 /**
	 * 保存图片
	 * 
	 * @param img
	 *            显示要保存图片的控件
	 */
	private void saveImageToSysAlbum(ImageView img) {
	    // Requires the view's drawable to be a BitmapDrawable; the bitmap is inserted into
	    // MediaStore with the millisecond time as its title and an empty description.
	    if ((img != null) && ExistSDCard()) {
	          BitmapDrawable bmpDrawable = (BitmapDrawable) img.getDrawable();
		      if(bmpDrawable!=null){
			     Bitmap bmp = bmpDrawable.getBitmap();
			     if (bmp!=null) {
			    	 try {
				    	ContentResolver cr = getContentResolver();			  
				    	MediaStore.Images.Media.insertImage(cr,bmp,String.valueOf(System.currentTimeMillis()),"");			   
				    	Toast.makeText(this, getString(R.string.piccry_save_succ), Toast.LENGTH_SHORT).show();
						// After the insert, a media-scan broadcast is sent for the external
						// storage root.
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.parse("file://"
										+ Environment
												.getExternalStorageDirectory())));
					}catch (Exception e) {
						e.printStackTrace();
					}
				 }else{
		        	 Toast.makeText(this, getString(R.string.no_iamge_save_fail),Toast.LENGTH_SHORT).show();
		         }		 
			  }else{
				  Toast.makeText(this, "图片未显示完成，请等待", Toast.LENGTH_SHORT).show();
			  }
	    } else {
	    	 Toast.makeText(this, getString(R.string.no_sdcard_save_fail),Toast.LENGTH_SHORT).show();
	    }
	}

	
	/**
	 * 分享图片到朋友圈
	 * 
	 * @param sharecontent
	 */
	private void shareToTimeLine(String sharecontent, List<String> imagePathList) {
		
        // Launches WeChat's timeline share screen directly by component name, passing one file URI
        // per path in the list.
        Intent intent = new Intent();

       // 分享到朋友圈的入口
       ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
       intent.setAction(Intent.ACTION_SEND_MULTIPLE);
       intent.setType("image/*");
       ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (int i = 0; i < imagePathList.size(); i++) {
                Uri uri = Uri.fromFile(new File(imagePathList.get(i)));
               imageUris.add(uri);
           }
       intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
       // 分享文本内容
       intent.putExtra("Kdescription", sharecontent);
        startActivity(intent);
   }
	//发送简讯
	private void sendMsg(){
		// Gets the conversation keyed by the poster's id, and the message is added to it
		// before it is sent.
		EMConversation conversation = EMChatManager.getInstance().getConversationByType(pushUserId+"",EMConversation.EMConversationType.Chat);			    
   		// The text message is tagged with msgType "push" and addressed to the poster's id.
   		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
   		message.setChatType(EMMessage.ChatType.Chat);
   		TextMessageBody txtBody = new TextMessageBody("亲，我已帮你推了，你也帮我推吧!");
   		message.addBody(txtBody);
   		message.setAttribute("msgType", "push");
   		message.setReceipt(pushUserId+"");
   		conversation.addMessage(message);
   		// A successful send is only logged; errors and progress are ignored, so the user sees no
   		// outcome.
   		EMChatManager.getInstance().sendMessage(message, new EMCallBack(){
			 			 @Override
			 			 public void onSuccess() {	
			             	  Log.i("PushDayDetailActivity", "发送成功");
			 			 }
			 			 @Override
			 			 public void onError(int code, String error) {				 				 
			 			 }
			 			 @Override
			 			 public void onProgress(int progress, String status) {				 				 
			 		     }		           
			 	    });
	}
}
