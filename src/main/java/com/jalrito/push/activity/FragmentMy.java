/*
 * Shows the signed-in user's profile summary: name, account code, avatar, friend and point totals,
 * and reminders about today's post and an unfinished profile. Cached values come from the "push"
 * SharedPreferences, which are read in onActivityCreated, onResume and loadData. initComponent
 * binds the views and click listeners and starts two worker threads. Each thread POSTs the userId
 * to a server URL built from the token and always posts one Message to mHandler on the main
 * looper: what 1 for totals, what 4 for profile info. The handler updates the views and writes
 * pointTotal back to the preferences; GetMyInfoThread writes hasFinishProfile itself.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.CircleImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMy extends FragmentBase{
	/**
	 * Inflated once per fragment instance and reused by onCreateView, so texts and visibilities
	 * set earlier are still there when the view is shown again.
	 */
	private View rootView;//缓存Fragment view  

	private RelativeLayout my_info,//个人信息页面  
	push_data,//数据设置页面
	push_setting,//设置页面
	push_pointmanager, // 微宇宙管家
	user_push_help;// 使用帮助
	private RelativeLayout help_push;//帮助信宇人
	private RelativeLayout send_point;//赠送微宇宙
	private LinearLayout userPoint_layout, userFriend_layout;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * URIs that have already faded in, read and extended by AnimateFirstDisplayListener so that
	 * each URI animates only on its first successful load.
	 */
	private List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * These five strings start empty and are filled from preferences; userId and token form the
	 * request body and URL of both worker threads, so they must be read before a thread starts.
	 */
	private String userNameText = "";// 用户名称
	private String userImgText = "";// 用户头像
	private String userCode = "";// 用户号码
	private String userId = "";
	private String token = "";
	
	private TextView user_name, // 用户名称
	user_code, // 用户号码
	has_push, // 今天是否发布过信息
	my_info_remind,//完善资料提醒
	pushPointTotal, pushFriendTotal;

	/**
	 * Loads the avatar from the cached URL in onResume, loadData and initComponent; the handler's
	 * what-4 branch then loads it again into the same view through the library loader and options.
	 */
	private com.jalrito.push.util.imgutil.ImageLoader mImageLoader = com.jalrito.push.util.imgutil.ImageLoader.getInstance(3,
			com.jalrito.push.util.imgutil.ImageLoader.Type.LIFO);// 图片下载器

	private CircleImageView user_img;// 用户头像

	private DisplayImageOptions options;

	/**
	 * Written by GetMyInfoThread on its worker thread before it posts what 4, so the handler reads
	 * the value the server just returned.
	 */
	private boolean hasFinishProfile = false;//记录用户是否完善了资料

	@Override
	public void loadData() {
		// push_data is assigned only in initComponent, so this guard skips the view updates until
		// the views are bound; the two threads below start either way.
		if(push_data != null){
			if (getActivity() != null) {
				SharedPreferences settings = getActivity().getSharedPreferences(
						"push", 0);
				userNameText = settings.getString("userName", "");
				userId = settings.getString("userId", "");
				userImgText = settings.getString("userImg", "");
                hasFinishProfile = settings.getBoolean("hasFinishProfile",
                        false);
			}
			user_name.setText(userNameText);
			mImageLoader.loadImage(userImgText, user_img,
					true);
		}
		
		new GetMyPushDataTotalThread().start();//获取用户推送统计数据
		new GetMyInfoThread().start();//获取用户详细信息，主要是为了判断用户是否设置了资料
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	@Override
	public void onResume() {
		// Rereads name, avatar and profile flag on every resume, so changes made in
		// MyInfomationActivity appear on return; user_name is bound in onActivityCreated, which
		// runs before the first resume.
		super.onResume();
		if (getActivity() != null) {
			SharedPreferences settings = getActivity().getSharedPreferences(
					"push", 0);
			userNameText = settings.getString("userName", "");
			userImgText = settings.getString("userImg", "");
            hasFinishProfile = settings.getBoolean("hasFinishProfile",false);
		}
		user_name.setText(userNameText);
		mImageLoader.loadImage(userImgText, user_img,
				true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops results still queued for the handler, so those no longer touch views after the
		// fragment is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// userCode and token are read only here and in no other refresh path, so a changed token
		// is picked up only when the activity is created again.
		if (getActivity() != null) {
			SharedPreferences settings = getActivity().getSharedPreferences(
					"push", 0);
			userNameText = settings.getString("userName", "");
			userId = settings.getString("userId", "");
			userImgText = settings.getString("userImg", "");
			userCode = settings.getString("userCode", "");
			token = settings.getString("token", "");
            hasFinishProfile = settings.getBoolean("hasFinishProfile", false);
		}
		// With both caches off, every display downloads the image again; an empty userImgText
		// shows logo_green instead of loading, and 20 is the corner radius passed to
		// RoundedBitmapDisplayer.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.logo_green) // 设置图片Uri为空时显示的图片
				.showImageOnFail(R.drawable.logo_green) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(false) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(false) // 设置下载的图片是否缓存在SD卡中
				.displayer(new RoundedBitmapDisplayer(20)) // 设置成圆角图片
				.build(); // 创建配置过得DisplayImageOption对象
		// Must come after onCreateView, because initComponent finds every view through getView().
		initComponent();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {  
        // The first call inflates the layout; later calls, for example after the view is torn down
        // and rebuilt, return the same rootView.
        if (rootView == null) {  
        	Log.e("NewsFrag", "MyFragment        onCreateView");
            rootView = inflater.inflate(R.layout.fragment_my, null);  
        }  

        // 缓存的rootView需要判断是否已经被加过parent，  
        // 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。  
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;  
    }  
	@SuppressLint("HandlerLeak") 
	private final Handler mHandler = new Handler(Looper
			.getMainLooper()) {

		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String message;
			int status;
			// msg.what selects the worker result: 1 for totals from GetMyPushDataTotalThread, 4
			// for profile info from GetMyInfoThread, and 2 for a pushFlag result.
			switch (msg.what) {
			case 1:

				message = data.getString("message");
				// -1 is the thread's starting status, which is still there when the POST returns
				// null or JSON parsing fails before "status" is read; such results go to
				// PushTools.showErrorMsg.
				status = data.getInt("status", -1);
				System.out.println("message=" + message + " status=" + status);
				if (status == 200) {

					// A failed read after status 200 still arrives here as 200. For example, if
					// "friendTotal" is missing, getInt throws and the totals stay 0, so "0" is
					// shown and 0 is stored as pointTotal.
					pushFriendTotal.setText(data.getInt("friendTotal") + "");
					long pointTotal = data.getLong("pointTotal");
					pushPointTotal.setText(pointTotal + "");
					if(getActivity() != null){
						SharedPreferences settings = getActivity()
								.getSharedPreferences("push", Context.MODE_PRIVATE);
						// commit() writes synchronously on the main thread, so other screens
						// reading "pointTotal" from preferences see the new value at once.
						settings.edit().putLong("pointTotal", pointTotal)
								.commit();
					}

				} else {
					if(getActivity() != null){
						PushTools.showErrorMsg(getActivity(),status);
					}
				}

				break;
			case 2:
				message = data.getString("message");
				status = data.getInt("status", -1);
				System.out.println("myHasPush   message=" + message + " status="
						+ status
						+ " pushFlag="+data.getInt("pushFlag"));
				if (status == 200) {
					SharedPreferences settings = getActivity().getSharedPreferences(
							"push", 0);
					// pushFlag 0 means nothing was posted today: myHasPush is stored as false and
					// the has_push reminder is shown; any other value stores true and hides it,
					// which is the flag refresh() reads later.
					if(data.getInt("pushFlag") == 0){
						settings.edit().putBoolean("myHasPush", false).commit();
						has_push.setVisibility(View.VISIBLE);
					}else{
						settings.edit().putBoolean("myHasPush", true).commit();
						has_push.setVisibility(View.GONE);
					}
					sendBroadCast(PushConst.PUSH_TYPE_CODE.MYPUSHUPDATE_TYPE);
				} else {
					if(getActivity() != null){
						PushTools.showErrorMsg(getActivity(),status);
					}
				}
				break;
			case 4:
				message = data.getString("message");
				status = data.getInt("status", -1);
				System.out.println("message=" + message + " status=" + status);
				if (status == 200) {
					//判断用户是否设置了资料
					//此处如果此变量的值是true，就隐藏掉完善资料的提示。
					if(hasFinishProfile){
						my_info_remind.setVisibility(View.GONE);
					}else{
						my_info_remind.setVisibility(View.VISIBLE);
					}

					// userImgText holds the server's "imageUrl" if GetMyInfoThread parsed it;
					// otherwise it holds the cached URL.
					imageLoader.displayImage(userImgText, user_img, options,
							animateFirstListener);
				} else {
					if(getActivity() != null){
						PushTools.showErrorMsg(getActivity(),status);
					}
				}
				break;

			}
		}
	};
	private void init(){
		
	}
	/**
	 * 初始化组件
	 */
	private void initComponent() {
		// Each setOnClickListener call below needs its view id in fragment_my, or findViewById
		// returns null and the call throws.
		my_info_remind = (TextView) getView().findViewById(
				R.id.my_info_remind);// 提示完善资料的TextView
		push_data = (RelativeLayout) getView().findViewById(R.id.push_data);// 数据设置页面
		push_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					Intent intent = new Intent(getActivity(),
							PushDataSetActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		});
		my_info = (RelativeLayout) getView().findViewById(R.id.my_info);
		my_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					Intent intent = new Intent(getActivity(),
							MyInfomationActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		});
		push_setting = (RelativeLayout) getView().findViewById(R.id.push_setting);// 设置
		push_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					Intent intent = new Intent(getActivity(), SettingActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}

			}
		});
		
		push_pointmanager = (RelativeLayout)getView().findViewById(
				R.id.push_pointmanager);
		// 微宇宙管家
		push_pointmanager
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(getActivity(),
								PointManagerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					}
				});
		user_push_help = (RelativeLayout)getView()
				.findViewById(R.id.user_push_help);
		// 使用帮助
		user_push_help
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								UseHelpActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					}
				});
		
		//帮助信宇人按钮
		help_push = (RelativeLayout)getView().findViewById(R.id.help_push);
		help_push.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						HelpPushIndexActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Request code 19 is shared with send_point; onActivityResult reloads the totals
				// when either activity returns RESULT_OK.
				startActivityForResult(intent, 19);
			}
		});

		//赠送微宇宙按钮
		send_point = (RelativeLayout)getView().findViewById(R.id.send_point);
		send_point.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						PointSendFriendActivity.class);
				// An empty friendId is passed, leaving PointSendFriendActivity without a
				// preselected friend.
				intent.putExtra("friendId", "");
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent, 19);
			}
		});
		
		pushPointTotal = (TextView)getView().findViewById(R.id.pushPointTotal);
		pushFriendTotal= (TextView)getView().findViewById(R.id.pushFriendTotal);
		has_push = (TextView) getView().findViewById(R.id.has_push);
		userPoint_layout = (LinearLayout) getView()
				.findViewById(R.id.userPoint_layout);
		userPoint_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds the intent from the static PushMainActivity.context rather than
				// getActivity(), so this click does not depend on the fragment still being
				// attached.
				Intent intent = new Intent(PushMainActivity.context,
						PushPointActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		userFriend_layout = (LinearLayout) getView()
				.findViewById(R.id.userFriend_layout);
		userFriend_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PushMainActivity.context,
						UserListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		user_name = (TextView) getView().findViewById(R.id.user_name);
		user_name.setText(userNameText);

		user_code = (TextView) getView().findViewById(R.id.user_code);
		// userCode comes only from onActivityCreated, so this label changes only when the
		// fragment's activity is created again.
		user_code.setText("微宇宙号:" + userCode);

		user_img = (CircleImageView) getView().findViewById(R.id.user_img);
		System.out.println("-------------PushApplication.userImg="
				+ userImgText);
		mImageLoader.loadImage(userImgText, user_img,
				true);
		user_img.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					Intent intent = new Intent(getActivity(),
							MyInfomationActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
		});
		
		// Both requests run at the same time and report back separately, so the totals and the
		// profile reminder can update in either order.
		new GetMyPushDataTotalThread().start();
		new GetMyInfoThread().start();
	}

	/**
	 * 刷新今日是否发布消息 *
	 */
	public void refresh() {
		System.out.println("----myfragment 刷新今日未发布消息--------------");
		if (getActivity() != null) {
			SharedPreferences settings = getActivity().getSharedPreferences(
					"push", 0);
			if (settings.getBoolean("myHasPush", false)) {
				has_push.setVisibility(View.GONE);
			} else {
				has_push.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * 构建与信息人fragment交互的广播Intent（当前并未发出）
	 */
	private void sendBroadCast(PushConst.PUSH_TYPE_CODE code) {
		Intent intent = new Intent("com.jalrito.push.pushbroadcast");
		intent.putExtra("PUSH_TYPE", code);
		intent.putExtra("refresh", false);
	}
	
		@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
	        System.out.println("--------------fragment my requestCode---------"+requestCode+" resultCode="+resultCode);  
	        // Results other than RESULT_OK, and request codes other than 19, refresh nothing and
	        // only reach super.
	        if (resultCode == Activity.RESULT_OK) {  
	                switch (requestCode) {  
	                case 19: {  
	                	new GetMyPushDataTotalThread().start();
	                    break;  
	                }  
	                }  
	  
	        }  
	        super.onActivityResult(requestCode, resultCode, data);  
	}  

	/**
	 * 获取个人信息总值的线程
	 * 
	 */
	private class GetMyPushDataTotalThread extends Thread {

		public void run() {

			String message = "";
			int status = -1;
			// todayPushTotal and pushTotal are put into the message but keep their starting 0
			// here.
			int  todayPushTotal= 0, pushTotal= 0, friendTotal= 0;
			long pointTotal = 0l;
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);

				JSONObject result = PushTools.HttpPost(
						PushTools.userStatisticUrl(token), param);
				if (result != null) {
					status = result.getInt("status");
					message = result.getString("message");
					if (status == 200) {
						friendTotal = result.getInt("friendTotal");
						pointTotal = result.getLong("pointTotal");
						// Runs on the worker thread with the parsed point total, before the
						// handler shows that total.
						setTotalValue(pointTotal);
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
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 获取个人信息的线程
	 * 
	 */
	private class GetMyInfoThread extends Thread {

		public void run() {

			String message = "";
			int status = -1;
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);

				JSONObject result = PushTools.HttpPost(
						PushTools.getUserInfoUrl(token), param);
				if (result != null) {
					status = result.getInt("status");
					message = result.getString("message");
					if (status == 200) {
						// optBoolean gives false when the key is absent, so a response without
						// "hasFinishProfile" shows the completion reminder.
						hasFinishProfile = result.optBoolean("hasFinishProfile");
						// Fragment可能已脱离Activity
						Activity activity = getActivity();
						if (activity != null) {
							SharedPreferences settings = activity
									.getSharedPreferences("push", Context.MODE_PRIVATE);
							settings.edit()
									.putBoolean("hasFinishProfile", hasFinishProfile)
									.commit();
						}

						// getString throws when "imageUrl" is missing; the catch below keeps
						// status 200, so the handler redisplays the previous URL.
						userImgText = result.getString("imageUrl");

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			Message msg = new Message();
			msg.what = 4;
			Bundle data = new Bundle();
			data.putInt("status", status);
			data.putString("message", message);

			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * Fades an image in over 500 ms only the first time its URI loads successfully; failed loads
	 * (null bitmap) are not recorded and can still animate on a later success.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
