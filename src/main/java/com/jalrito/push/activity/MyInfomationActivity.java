/*
 * Shows and edits the stored user's profile: name, weixin number and weixin code image, avatar,
 * gender, age band, address and signature. onCreate reads cached values from the "push"
 * preferences, wires each row to a dialog or editor screen, and starts a background fetch. The
 * fetch result reaches the main thread through mHandler, which either redraws the views or closes
 * the screen. Edits come back two ways: onActivityResult for the image, address and age pickers,
 * and PushBroadcast for name, weixin number, signature and address pushes. Each non-image edit
 * redraws and then posts the whole profile with updateUserInfo, while images go through camera or
 * gallery, then crop, then a background upload thread.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.model.AddressInfo;
import com.jalrito.push.util.CityDBManager;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.imgutil.ImageLoader;
import com.jalrito.push.view.SelectSexDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile is kept twice: in loose fields such as gender, provinceCode and weixinNbr, and in
 * the mMyInfoData snapshot that updateMyInfoView reads. The edit paths set both copies before
 * redrawing.
 */
public class MyInfomationActivity extends Activity {
	private TextView my_name;
	private TextView weixin_code;
	private TextView my_code;
	private TextView my_sex;
	private TextView my_age;
	private TextView my_address;	
	private TextView my_signature;
	private ImageView my_img;
	private ImageView weixin_code_img;
	private ImageView back;
	
	private RelativeLayout my_name_layout;
	private RelativeLayout weixin_code_layout;
	private RelativeLayout weixin_code_img_layout;
	private RelativeLayout my_img_layout;
	private RelativeLayout my_sex_layout;
	private RelativeLayout my_age_layout;
	private RelativeLayout my_address_layout;
	private RelativeLayout my_signature_layout;
	
	private TextView my_info_nocomplete_remind;
	private TextView my_signature_nodata;
	private TextView my_name_nodata;
	private TextView weixin_code_nodata;
	private TextView my_address_nodata;
	
	private SelectSexDialog selectSexDialog;	
	Intent intentp;
	private int gender;
	private int ageType = -1;//0-其他 1-00后 2-90后 3-80后 4-70后 -1默认
	private String userName;
	private String imgUrl;
	private String weixinImageUrl;
	private String mobile;
	private String country;
	/**
	 * province and city hold display names shown in my_address, while provinceCode and cityCode
	 * hold the codes that updateUserInfo sends. The empty defaults keep the concatenation in
	 * updateMyInfoView from printing null before any data arrives.
	 */
	private String province = "";
	private String city = "";
	private String provinceCode = "";
	private String cityCode = "";
	private String code;
	private String signature;
	private String weixinNbr;
	/**
	 * userId and token come from preferences in onCreate. userId keys the profile fetch, the
	 * upload file names and the weixin image URL, and token goes into the fetch and update URLs.
	 */
	private String userId = "";
	private String token = "";
	private int imgType = -1;//1-个人头像 2 微信二维码
	private CityDBManager cityDBManager;
	
	private SharedPreferences settings;
	
	private PushBroadcast mPushBroadcast;
	
    /**
     * One shared loader serves both the avatar and the weixin code image.
     */
    private ImageLoader mImageLoader = ImageLoader.getInstance(3,ImageLoader.Type.LIFO);
    
    /**
     * Filled by doGetMyInfo and by the edit paths; updateMyInfoView reads the name, signature,
     * weixinNbr and address keys from here.
     */
    private MyInfoData mMyInfoData = new MyInfoData();
		
	/**
	 * Runs doGetMyInfo off the main thread, because that method waits for PushTools.HttpPost to
	 * return. The activity is held only through a WeakReference, so a thread still waiting on the
	 * network does not keep a closed activity alive. If the activity is already gone when run
	 * starts, it only logs.
	 */
	private static class GetMyInfoThread extends Thread {
		WeakReference<MyInfomationActivity> mThreadActivityRef;
		public GetMyInfoThread(MyInfomationActivity activity) {
			mThreadActivityRef = new WeakReference<MyInfomationActivity>(
					activity);
		}
		
        @Override
        public void run() {
        	if(mThreadActivityRef == null) {
        		System.out.println("--------mThreadActivityRef null----------");
        	} else if(mThreadActivityRef.get() == null) {
        		System.out.println("--------mThreadActivityRef null   2----------");
        	} else {
        		mThreadActivityRef.get().doGetMyInfo();
        	}       	       	
        }
    };
    
    /**
     * Bound to the main looper so that worker threads and HTTP callbacks can hand results to code
     * that touches views. what 0 comes from a failed fetch and closes the screen; what 1 comes
     * from a successful fetch and redraws the profile.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
    	@Override
    	public void handleMessage(Message msg) {
    		System.out.println("-------------update my info--------------msg.what=" + msg.what);
    		int status;
    		switch(msg.what) {
    		case 0:
    			status = msg.getData().getInt("status", -1);
    			finish();
    			break;
    		case 1:
    			System.out.println("-------------update my info--------------");
    			updateMyInfoView();
    			break;
    		}
    	};
    };
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(mPushBroadcast != null) {
    		unregisterReceiver(mPushBroadcast);
    	}
    	mPushBroadcast = null;
    }
    
    /**
     * Returns the external storage root; the upload methods place their temporary files under it.
     */
    private String getSDCardPath() { 
        File sdcardDir = null; 
        boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
        if (sdcardExist) { 
            sdcardDir = Environment.getExternalStorageDirectory(); 
        } 
        return sdcardDir.toString(); 
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_infomation);		
		cityDBManager = CityDBManager.getInstance();
				
		// The cached values let the name and avatar show before the network fetch returns. finish
		// writes userName and imgUrl back to these same keys.
		settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		userName = settings.getString("userName", "");
		userId = settings.getString("userId", "");
		imgUrl = settings.getString("userImg", "");
		token = settings.getString("token", "");
		mMyInfoData.hasFinishProfile = settings.getBoolean("hasFinishProfile", false);
		// initView finds only the placeholder and reminder views; the value views are found one by
		// one below.
		initView();
		
		my_name = (TextView)findViewById(R.id.my_name);
		my_name.setText(userName);
		
		weixin_code = (TextView)findViewById(R.id.weixin_code);
		
		my_code = (TextView)findViewById(R.id.my_code);	
		
		my_sex = (TextView)findViewById(R.id.my_sex);
		
		my_age = (TextView)findViewById(R.id.my_age);
		
		my_address = (TextView)findViewById(R.id.my_address);
		
		my_signature = (TextView)findViewById(R.id.my_signature);
		
		my_img = (ImageView)findViewById(R.id.my_img);
		
		System.out.println("imgUrl=" + imgUrl);
		mImageLoader.loadImage(imgUrl, my_img, true);
		
		back = (ImageView)findViewById(R.id.back);
		// Back reports RESULT_OK with an empty intent, the same as onBackPressed, and finish then
		// saves the name and avatar URL.
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// Built from userId so the weixin code image can load at once. doGetMyInfo later replaces
		// the field with the server's weixinImageUrl, and a successful weixin upload rebuilds this
		// same form.
		weixinImageUrl = PushTools.serverUrl() + "image/weixin/" + userId;
		weixin_code_img = (ImageView)findViewById(R.id.weixin_code_img);
		mImageLoader.loadImage(weixinImageUrl, weixin_code_img, true);
		
		my_img_layout = (RelativeLayout)findViewById(R.id.my_img_layout);
		// Both buttons set imgType to 1 first, because setPicToView reads it after the crop
		// returns to know that the bitmap is the avatar. The positive button opens the camera with
		// selectImg(1), and the negative button opens the gallery with selectImg(2).
		my_img_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Builder dialog = new Builder(MyInfomationActivity.this);
				dialog.setMessage("上传头像")
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								imgType = 1;
								selectImg(1);
							}
						}

				)
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								imgType = 1;
								selectImg(2);
							}
						}

				);
				dialog.show();
			}
		});
		
		my_name_layout = (RelativeLayout)findViewById(R.id.my_name_layout);
		// The editor is started without a request code, so no result comes back here. This screen
		// can learn a new name only through PushBroadcast's USERNAMEUPDATE_TYPE case.
		my_name_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyInfomationActivity.this, ChangeNameActivity.class);
				intent.putExtra("userName", my_name.getText().toString().trim());
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		weixin_code_layout = (RelativeLayout)findViewById(R.id.weixin_code_layout);
		// As with the name, the edited number returns only through the WEIXINCODEUPDATE_TYPE
		// broadcast.
		weixin_code_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyInfomationActivity.this, ChangeWeixinCodeActivity.class);
				intent.putExtra("weixinCode", weixin_code.getText().toString().trim());
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		weixin_code_img_layout = (RelativeLayout)findViewById(R.id.weixin_code_img_layout);
		// Same flow as the avatar dialog, but imgType 2 makes setPicToView treat the cropped
		// bitmap as the weixin code image.
		weixin_code_img_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Builder dialog = new Builder(MyInfomationActivity.this);
				dialog.setMessage("上传微信二维码")
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								imgType = 2;
								selectImg(1);
							}
						}

				)
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								imgType = 2;
								selectImg(2);
							}
						}

				);
				dialog.show();
				
			}
		});
		
		my_sex_layout = (RelativeLayout)findViewById(R.id.my_sex_layout);
		// A fresh dialog is built on each tap and seeded with the current gender. On close, gender
		// takes the chosen value. Only 1 and 2 change the label; any other value leaves the old
		// text. updateUserInfo then sends the new gender at once.
		my_sex_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				selectSexDialog = new SelectSexDialog(MyInfomationActivity.this,R.style.musicFolderDialogstyle);	
				selectSexDialog.setSex(gender);			
				selectSexDialog.setCanceledOnTouchOutside(false);
				Window window = selectSexDialog.getWindow();		
				window.setGravity(Gravity.CENTER);
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				
				selectSexDialog.setOnCloseClickListener(new SelectSexDialog.OnCloseClickListener() {
					@Override
					public void onClose(int selectType) {
						gender = selectType;
						switch(gender) {
						case 1:
							my_sex.setText("男");
							break;
						case 2:
							my_sex.setText("女");
							break;
						}
						updateUserInfo();
					}
					
				});
				selectSexDialog.show();
			}
		});
		
		
		my_age_layout = (RelativeLayout)findViewById(R.id.my_age_layout);
		my_age_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The current ageType is passed along, and request code 26 routes the chosen value
				// back to onActivityResult.
				Intent intent = new Intent(MyInfomationActivity.this, SelectAgeActivity.class);			
				intent.putExtra("ageType", ageType);			
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent,26);	
			}
		});
		
		my_address_layout = (RelativeLayout)findViewById(R.id.my_address_layout);
		my_address_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Both the codes and the names of the current address are passed, and request code
				// 25 brings the choice back to onActivityResult.
				Log.e("MyInfomationActivity", province + " " + city);
				Intent intent = new Intent(MyInfomationActivity.this, AddressProvinceActivity.class);
				intent.putExtra("provinceCode", provinceCode);
				intent.putExtra("cityCode", cityCode);
				intent.putExtra("province", province);			
				intent.putExtra("city", city);
				intent.putExtra("sourceType", 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent, 25);
			}
		});		
		
		my_signature_layout = (RelativeLayout)findViewById(R.id.my_signature_layout);
		// No result comes back from this editor; new text arrives as a SIGNATUREUPDATE_TYPE
		// broadcast.
		my_signature_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyInfomationActivity.this, ChangeSignatureActivity.class);
				intent.putExtra("signature", my_signature.getText().toString().trim());
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		// Started only after every view is found. Its result is handled on the main looper, which
		// cannot run before onCreate returns, so updateMyInfoView never meets an unset view.
		GetMyInfoThread th = new GetMyInfoThread(this);	
		th.start();
		
		mPushBroadcast = new PushBroadcast();
		IntentFilter filter = new IntentFilter("com.jalrito.push.pushbroadcast");
		// From API 33 a receiver must state whether it is exported. Here it is not, so broadcasts
		// from other apps are not delivered. Older versions instead require senders to hold
		// PushConst.BROADCAST_PERMISSION.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mPushBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mPushBroadcast, filter, PushConst.BROADCAST_PERMISSION, null);
		}
		
		PushApplication.getInstance().addActivity(this);
	}
	
	@Override
	public void finish() {
		if(settings == null) {
			settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		}
		settings.edit().putString("userName", userName).commit();
		settings.edit().putString("userImg", imgUrl).commit();
		super.finish();
	}
	
	private void initView() {
		my_info_nocomplete_remind = (TextView)findViewById(R.id.my_info_nocomplete_remind);
		my_signature_nodata = (TextView)findViewById(R.id.my_signature_nodata);
		my_name_nodata = (TextView)findViewById(R.id.my_name_nodata);
		weixin_code_nodata = (TextView)findViewById(R.id.weixin_code_nodata);
		my_address_nodata = (TextView)findViewById(R.id.my_address_nodata);
	}
	
	/**
	 * type 1 launches the camera and type 2 the gallery. Their request codes (2 for camera, 1 for
	 * gallery) tell onActivityResult which next step to take.
	 */
	private void selectImg(int type){	
		switch(type){
		case 1://启用拍照
			System.out.println("启用拍照！！！！");
			intentp = null;
			intentp = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to my_push_img.png in external storage through a
			// FileProvider URI. onActivityResult rebuilds the same path to find the photo, so the
			// file name must match in both places.
			intentp.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(this, PushConst.FILE_PROVIDER, new File(Environment
							.getExternalStorageDirectory(),
							"my_push_img.png")));
			System.out.println("相机第二部");
			startActivityForResult(intentp, 2);
			System.out.println("相机第三部");
			break;
		case 2:// 从相册中去获取
			// A gallery pick returns the chosen image's URI in the result intent, which case 1 of
			// onActivityResult passes to the crop.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(intent, 1);				
			break;			
		}		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 System.out.println("*****************requestCode" + requestCode);
		 System.out.println("data:"+data);	
		 File temp1 = null;
		 // temp1 is set only when no intent came back, and that is how the camera case is
		 // recognised: with EXTRA_OUTPUT the photo lands in the file rather than in data. If the
		 // camera does return an intent, case 2 starts no crop.
		 if(data==null){
			 System.out.println(Environment.getExternalStorageDirectory()+"/my_push_img.png");
			 temp1 = new File(Environment.getExternalStorageDirectory()+"/my_push_img.png");
		 }
		 
       switch (requestCode) {
       
		case 1://要裁剪的图片不需要拍照 
			if(data!=null){
				startPhotoZoom(data.getData());	
			}
			break;
		case 2:	   //拍照
			if(temp1!=null && resultCode == RESULT_OK){
				startPhotoZoom(FileProvider.getUriForFile(this, PushConst.FILE_PROVIDER, temp1));    
			}
			break;
		case 3:   //取得裁剪后的图片
			if(data != null){
				setPicToView(data);
			}	            
            break;
       case 25:
    	   // The picker returns both names and codes. The names go into mMyInfoData, so when the
    	   // cityDBManager lookups in updateMyInfoView find no match, the names already set here
    	   // stay on screen. updateUserInfo then sends the codes.
    	   if(data != null) {
    		   provinceCode = data.getStringExtra("provinceCode");
       		cityCode = data.getStringExtra("cityCode");
       		province = data.getStringExtra("province");			
       		city = data.getStringExtra("city");
       		System.out.println("------------new province=" + province + " city=" + city + " cityCode=" + cityCode + " provinceCode=" + provinceCode);
       		mMyInfoData.province = province;
       		mMyInfoData.city = city;
       		updateMyInfoView();
       		updateUserInfo();
    	   }       		
       		break;
       case 26:
    	   // Example: ageType 2 shows the 90后 label. The label is set before updateUserInfo
    	   // because that method sends my_age's text, not ageType. A missing extra gives -1 and an
    	   // empty label.
    	   if(data != null) {
    		   ageType = data.getIntExtra("ageType", -1);
    		   switch(ageType) {
    		   case 0:
    			   my_age.setText("其他");
    			   break;
    		   case 1:
    			   my_age.setText("00后");
    			   break;
    		   case 2:
    			   my_age.setText("90后");
    			   break;
    		   case 3:
    			   my_age.setText("80后");
    			   break;
    		   case 4:
    			   my_age.setText("70后");
    			   break;
    		   default:
    			   my_age.setText("");
    			   break;
    		   }
    		   updateUserInfo();
    	   }
    	   break;
        }
       
       super.onActivityResult(requestCode, resultCode, data);
     
   
    }
	
	/**
	 * Asks a crop activity for a square 150x150 result returned inline as a bitmap (return-data),
	 * which setPicToView reads from the "data" extra. The read grant lets the crop app open the
	 * FileProvider URI from the camera path. The result arrives as request code 3.
	 */
	public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");       
        intent.putExtra("crop", "true");// 设置裁剪
        intent.putExtra("aspectX", 1); // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);  // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 3);
    }
	
	/**
     * 保存裁剪之后的图片数据
     * 
     * @param picdata
     */
    private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
        	 Bitmap photo = extras.getParcelable("data");
        	 System.out.println("照片更新了++++++++++++++++++++++");
        	 // imgType picks the target: 1 shows the bitmap as the avatar and 2 as the weixin code
        	 // image, while -1 does nothing. The bitmap goes on the ImageView first because each
        	 // upload method reads it back from that view's drawable. The upload runs on a new
        	 // thread since it waits on the network.
        	 switch(imgType) {
        	 case 1:
        		 my_img.setImageBitmap(photo);
	       		 (new Thread(new Runnable() {
					
					@Override
					public void run() {
						uploadUserImage();
					}
	       		 })).start();
	       		 break;
        	 case 2:
        		 weixin_code_img.setImageBitmap(photo);
        		 (new Thread(new Runnable() {
					
					@Override
					public void run() {
						uploadWeixinCodeImage();
					}
        		 })).start();
        		 break;
        	 }	
        	 
        }
    }	
    

    /**
     * Runs on GetMyInfoThread. On status 200 it copies the profile into the loose fields and
     * mMyInfoData, stores hasFinishProfile in preferences and posts what 1. Any other outcome
     * posts what 0 with the status and message, which closes the screen. That includes no result,
     * a non-200 status, or a JSONException from a missing key.
     */
    private void doGetMyInfo() {//获取用户信息
    	int status = -1;
		String message = "";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			
			JSONObject result = PushTools.HttpPost(PushTools.getUserInfoUrl(token), param);
			if(result != null) {
				status = result.getInt("status");
				message = result.getString("message");
				if(status == 200) {
					gender =result.getInt("gender");
					userName = result.getString("name");
					imgUrl = result.getString("imageUrl");
					
					mobile = result.getString("mobile");				
					country = result.getString("country");
					// The server sends codes for province and city. They go into
					// mMyInfoData.province and .city, which updateMyInfoView turns into names
					// through cityDBManager.
					provinceCode = result.getString("province");
					cityCode = result.getString("city");
					code = result.getString("code");
					signature = result.getString("signature");
					weixinNbr = result.getString("weixinNbr");
					weixinImageUrl = result.getString("weixinImageUrl");
					String age = result.getString("age");
					// Age arrives as its label and is mapped back to the ageType codes. An unknown
					// non-empty label leaves ageType as it was, which is -1 on first load.
					if(age == null || age.toString().equals("")) {
						ageType = -1;
					} else {
						if(age.equals("00后")) {
							ageType = 1;
						} else if(age.equals("90后")) {
							ageType = 2;
						} else if(age.equals("80后")) {
							ageType = 3;
						} else if(age.equals("70后")) {
							ageType = 4;
						} else if(age.equals("其他")) {
							ageType = 0;
						}
					}
				
				// optBoolean yields false when the key is missing, so an absent flag shows the
				// incomplete-profile reminder.
				mMyInfoData.hasFinishProfile = result.optBoolean("hasFinishProfile");
				settings.edit().putBoolean("hasFinishProfile", mMyInfoData.hasFinishProfile).commit();
					
				mMyInfoData.gender = gender;
				mMyInfoData.name= userName;
				mMyInfoData.imageUrl= imgUrl;			
				mMyInfoData.mobile = mobile;				
				mMyInfoData.country = country;
				mMyInfoData.province = provinceCode;
				mMyInfoData.city = cityCode;
				mMyInfoData.signature = signature;
				mMyInfoData.weixinNbr = weixinNbr;
				mMyInfoData.weixinImageUrl = weixinImageUrl;			
				
				mHandler.sendEmptyMessage(1);
				return;
				}
			}
		} catch(JSONException e) {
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
     * Runs on a worker thread started by setPicToView. It saves the avatar's current bitmap to a
     * temp file named with userId and uploads it as the userImage part, with userId as a form
     * field. The finally block always posts what 2 with the server status, or -1 when saving fails
     * or an exception comes before a status is read.
     */
    private void uploadUserImage() {
    	int status = -1;
    	String message = "";
    	String url = PushTools.serverUrl() + "image/uploadUserImage";
    	try {
    	Bitmap image = ((BitmapDrawable)my_img.getDrawable()).getBitmap();
		String fileName = getSDCardPath() + "/Temp_pushuserimg_" + userId;
		if(PushTools.saveBitmap2file(image, fileName)) {
			System.out.println("-------save file ----------------userId=" + userId);
			Map<String, String> paramMap = new HashMap<String,String>();
			paramMap.put("userId", userId);
			JSONObject result = PushTools.uploadFile(url, "userImage", paramMap, fileName);
			if(result != null) {
				status = result.getInt("status");
				if(!result.isNull("message")) {
					message = result.getString("message");
				}
			}
		} else {
			System.out.println("-------save file fail----------------");
			status = -1;
		}
    	} catch(JSONException e) {
			e.printStackTrace();
	    } catch(UnsupportedEncodingException e) {
			e.printStackTrace();
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }finally {
	    	Message msg = new Message();
	    	Bundle data = new Bundle();
	    	msg.what = 2;
	    	data.putString("message", message);
	    	data.putInt("status", status);
	    	msg.setData(data);
	    	mHandler.sendMessage(msg);
	    }
    }
    
    /**
     * Same steps as uploadUserImage for the weixin code image, with part name weixinImage and
     * message what 3. On status 200 it resets weixinImageUrl to the per-user form that onCreate
     * loads.
     */
    private void uploadWeixinCodeImage() {
    	int status = -1;
    	String message = "";
    	String url = PushTools.serverUrl() + "image/uploadWeixinImage";
    	try {
    	Bitmap image = ((BitmapDrawable)weixin_code_img.getDrawable()).getBitmap();
		String fileName = getSDCardPath() + "/Temp_pushuserweixinimg_" + userId;
		if(PushTools.saveBitmap2file(image, fileName)) {
			System.out.println("-------save file ----------------userId=" + userId);
			Map<String, String> paramMap = new HashMap<String,String>();
			paramMap.put("userId", userId);
			JSONObject result = PushTools.uploadFile(url, "weixinImage", paramMap, fileName);
			if(result != null) {
				status = result.getInt("status");
				if(!result.isNull("message")) {
					message = result.getString("message");
				}
				if(status == 200) {
					weixinImageUrl = PushTools.serverUrl() + "image/weixin/" + userId;
				}
			}
		} else {
			System.out.println("-------save file fail----------------");
			status = -1;
		}
    	} catch(JSONException e) {
			e.printStackTrace();
	    } catch(UnsupportedEncodingException e) {
			e.printStackTrace();
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }finally {
	    	Message msg = new Message();
	    	Bundle data = new Bundle();
	    	msg.what = 3;
	    	data.putString("message", message);
	    	data.putInt("status", status);
	    	msg.setData(data);
	    	mHandler.sendMessage(msg);
	    }
    }
    
	/**
	 * Posts the whole profile as JSON, not just the changed field. name, weixinNbr, signature and
	 * age are read from the text views, so callers must set those views first. gender, country and
	 * the address codes come from fields. FinalHttp sends asynchronously with up to 3 retries and
	 * a 5000 ms timeout, and a parsable reply is posted to mHandler as what 4.
	 */
	private void updateUserInfo() {
		try {			
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("name", my_name.getText().toString().trim());
			param.put("weixinNbr", weixin_code.getText().toString().trim());
			param.put("gender", gender);
			param.put("country", country);
			param.put("province", provinceCode);
			param.put("city", cityCode);
			param.put("signature", my_signature.getText().toString().trim());
			param.put("age", my_age.getText().toString().trim());
			FinalHttp fh = new FinalHttp();
	        fh.configRequestExecutionRetryCount(3);
	        fh.configTimeout(5000);
	        fh.post(PushTools.updateUserInfoUrl(token), (new StringEntity(param.toString(), "UTF-8")), "application/json",
	                new AjaxCallBack<Object>() {
	                    @Override
	                    public void onSuccess(Object t) {
	                    	String message = "";
	                    	// A null or empty reply ends the callback with nothing posted.
	                    	if(t == null || t.toString().equals("")) return;
	                    	
	                    	System.out.println("JsonStr:" + t.toString());
	                    	try {
	                    		JSONObject result = new JSONObject(t.toString());
	                    		int status = result.getInt("status");
	                    		if(!result.isNull("message")) {
	                    			message = result.getString("message");
	                    		}
	                    		Message msg = new Message();
	                    		Bundle data = new Bundle();
	                    		msg.what = 4;
	                    		data.putString("message", message);
	                    		data.putInt("status", status);
	                    		msg.setData(data);
	                    		mHandler.sendMessage(msg);
	                    	} catch(JSONException e) {
	                    		e.printStackTrace();
	                    		return;
	                    	}
                    	
	                    }
	                    @Override
	                    public void onFailure(Throwable t, int errorNo, String strMsg) {	                    	
	                    }
	                });

	    } catch (JSONException e1) {
	        e1.printStackTrace();  
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Complete when name, signature and weixinNbr are all non-empty and at least one of province
	 * or city is. Example: name "a", signature "b", weixinNbr "c", province "" and city "x" give
	 * true; clearing the signature gives false.
	 */
	private boolean isMyInfoDataComplete(MyInfoData myInfoData) {
		boolean isComplete = false;
		if(!myInfoData.name.isEmpty() && !myInfoData.signature.isEmpty() && 
				!myInfoData.weixinNbr.isEmpty() && 
				(!myInfoData.province.isEmpty() || !myInfoData.city.isEmpty())) {
			isComplete = true;
		}
		return isComplete;
	}
    
   /**
    * The empty-string defaults let updateMyInfoView and isMyInfoDataComplete call isEmpty before
    * the first fetch has filled anything.
    */
   private class MyInfoData {
	   boolean hasFinishProfile = false;
	   String name = "";
	   String imageUrl = "";
	   int gender;
	   String mobile = "";
	   String country = "";
	   String province = "";
	   String city = "";
	   String code = "";
	   String signature = "";
	   String weixinNbr = "";
	   String weixinImageUrl = "";
   }

   /**
    * Redraws every row from mMyInfoData and the loose fields. Each text row has a paired
    * placeholder: when the value is empty the value view is hidden and the placeholder shown, and
    * the reverse otherwise.
    */
   private void updateMyInfoView() {
	   my_code.setText(code);
	   // mMyInfoData.province and .city may hold a code (from the fetch) or a name (from the
	   // picker or a broadcast). A match in cityDBManager replaces the display name; no match
	   // keeps the current province or city field.
	   AddressInfo info = cityDBManager.queryAddress(mMyInfoData.province);
	   if(info != null) {
		   province = info.getName();
	   }
	   info = cityDBManager.queryAddress(mMyInfoData.city);
	   if(info != null) {
		   city = info.getName();
	   }
	   my_address.setText(province + " " + city);
	   if(gender == 1){
		   my_sex.setText("男");
       }else if(gender == 2){
    	   my_sex.setText("女");
       }else{
    	   my_sex.setText("");
       }
	   if(mMyInfoData.hasFinishProfile) {
		   my_info_nocomplete_remind.setVisibility(View.GONE);
	   } else {
		   my_info_nocomplete_remind.setVisibility(View.VISIBLE);
	   }
	   if(mMyInfoData.name.isEmpty()) {
		   my_name.setVisibility(View.GONE);
		   my_name_nodata.setVisibility(View.VISIBLE);
	   } else {	
		   my_name.setText(mMyInfoData.name);
		   my_name.setVisibility(View.VISIBLE);
		   my_name_nodata.setVisibility(View.GONE);
	   }
	   
	   if(mMyInfoData.weixinNbr.isEmpty()) {
		   weixin_code.setVisibility(View.GONE);
		   weixin_code_nodata.setVisibility(View.VISIBLE);
	   } else {
		   weixin_code.setText(mMyInfoData.weixinNbr);
		   weixin_code.setVisibility(View.VISIBLE);
		   weixin_code_nodata.setVisibility(View.GONE);
	   }
	   
	   // The address text is always province + " " + city, so it is never truly empty. Trimming
	   // handles the empty case: "" + " " + "" is " ", which trims to empty and shows the
	   // placeholder.
	   if(my_address.getText().toString().trim().isEmpty()) {
		   my_address.setVisibility(View.GONE);
		   my_address_nodata.setVisibility(View.VISIBLE);
	   } else {
		   my_address.setText(province + " " + city);
		   my_address.setVisibility(View.VISIBLE);
		   my_address_nodata.setVisibility(View.GONE);
	   }
	   if(mMyInfoData.signature.isEmpty()) {
		   my_signature.setVisibility(View.GONE);
		   my_signature_nodata.setVisibility(View.VISIBLE);
	   } else {
		   my_signature.setText(mMyInfoData.signature);
		   my_signature.setVisibility(View.VISIBLE);
		   my_signature_nodata.setVisibility(View.GONE);
	   }
	   // Same label mapping as the age picker result in onActivityResult; -1 or any unknown code
	   // shows nothing.
	   switch(ageType) {
	   case 0:
		   my_age.setText("其他");
		   break;
	   case 1:
		   my_age.setText("00后");
		   break;
	   case 2:
		   my_age.setText("90后");
		   break;
	   case 3:
		   my_age.setText("80后");
		   break;
	   case 4:
		   my_age.setText("70后");
		   break;
	   default:
		   my_age.setText("");
		   break;
	   }
   }
   
   /**
    * Receives in-app pushes on the action registered in onCreate and reads the PUSH_TYPE extra.
    * Each handled type updates both the loose field and mMyInfoData, redraws, and then sends the
    * whole profile to the server. Other push types pass through the switch with no effect.
    */
   private class PushBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.jalrito.push.pushbroadcast")) {
				PushConst.PUSH_TYPE_CODE pushType = (PushConst.PUSH_TYPE_CODE)intent.getSerializableExtra("PUSH_TYPE");
				switch(pushType) {
				case USERNAMEUPDATE_TYPE:
					userName = intent.getStringExtra("userName");					
					mMyInfoData.name = userName;
					updateMyInfoView();
					updateUserInfo();
					break;
				case WEIXINCODEUPDATE_TYPE:
					weixinNbr = intent.getStringExtra("weixinCode");
					mMyInfoData.weixinNbr = weixinNbr;
					updateMyInfoView();
					updateUserInfo();
					break;
				case SIGNATUREUPDATE_TYPE:
					String strSignature = intent.getStringExtra("signature");
					mMyInfoData.signature = strSignature;
					signature = strSignature;
					updateMyInfoView();
					updateUserInfo();
					break;
				case ADDRESSUPDATE_TYPE:
					// Like request code 25, this case stores names into mMyInfoData, so the
					// cityDBManager lookups in updateMyInfoView keep these names when they match
					// nothing.
					province = intent.getStringExtra("province");
					provinceCode = intent.getStringExtra("provinceCode");
					city = intent.getStringExtra("city");
					cityCode = intent.getStringExtra("cityCode");
					my_address.setText(province + " " + city);
					System.out.println("--province=" + province + " city=" + city);
					mMyInfoData.province = province;
					mMyInfoData.city = city;
					updateMyInfoView();
					updateUserInfo();
					break;
				}
			}
		}   	
   }
   
   @Override
	public void onBackPressed() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}
}
