/*
 * Shows one of three friend lists tied to the user's points, chosen by the pointType extra:
 * invited friends, friends in the be-pushed list, or friends in the pushed list. onCreate takes
 * the ids for that list from PointDataManager. If that manager already holds a non-empty list
 * under key 0, 1 or 2, it shows that list. Otherwise it starts one FriendInfoThread per id. Each
 * thread fetches one friend's info off the main thread, appends a User to the synchronized
 * mFriendInfoList and messages mHandler, which redraws the adapter on the main thread and stores
 * the finished list back in the manager's cache once every fetch has succeeded.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.jalrito.push.PointDataManager;
import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushPointListActivity extends Activity {

	private String userId = "";
	private String token = "";
	private String pointCount = "";
	private String pointName = "";
	private String pointSingle = "";
	private String pointTotal = "";
	private String pointType = "";
	private String nickName = "";
	private String yoData = "";
	private String remarkName= "";

	/**
	 * Placeholders until onCreate replaces them with the lists held by PointDataManager; the
	 * invite list holds bare ids, the two push lists hold PushData entries carrying friendId and
	 * pushCount.
	 */
	List<Long> mInviteFriendIds = new ArrayList<Long>();
	List<PushPointActivity.PushData> mPushFriendsList = new ArrayList<PushPointActivity.PushData>();
	List<PushPointActivity.PushData> mBePushFriendsList = new ArrayList<PushPointActivity.PushData>();

	private ImageView back;
	private TextView title;
	private ListView listView;
private PointListAdapter mListAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Records each image URI already faded in, so AnimateFirstDisplayListener animates a URI only
	 * the first time it loads.
	 */
	private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private DisplayImageOptions options;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_point_list);

		// Precondition: the intent carries extras with userId, token and pointType; pointType is
		// compared with equals below, so it must be present.
		Bundle bundle = getIntent().getExtras();
		userId = bundle.getString("userId");
		token = bundle.getString("token");
		pointType = bundle.getString("pointType");
		mInviteFriendIds = PointDataManager.getInstance().getInviteFriendIds();
		mPushFriendsList = PointDataManager.getInstance().getPushFriendsList();
		mBePushFriendsList = PointDataManager.getInstance().getBePushFriendsList();
		// Empty or failing avatar URLs fall back to the logo drawable; loaded images are kept in
		// both the memory and disk caches.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.logo_green)
				.showImageOnFail(R.drawable.logo_green)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		initViews();
		// Each pointType maps to a type 0, 1 or 2 that serves as the cache key, the adapter's row
		// switch and, plus one, the handler message sent per reply.
		if(pointType.equals("INVITE_FRIEND")){
			type = 0;
			title.setText("邀请好友成功明细");
			// The adapter is attached with the still-empty list before any cached list or reply
			// arrives, so later refresh calls always have an adapter to update.
			mListAdapter = new PointListAdapter(getApplicationContext(), mFriendInfoList, options, type);
			listView.setAdapter(mListAdapter);
			
			// A non-empty cached list is reused as is and no requests are sent; mFriendInfoList
			// then becomes that same cached list object. An absent or empty entry falls through to
			// fetching.
			if(PointDataManager.getInstance().getFriendInfoListCache().get(0)!= null
					&&PointDataManager.getInstance().getFriendInfoListCache().get(0).size() != 0){
				mFriendInfoList = PointDataManager.getInstance().getFriendInfoListCache().get(0);
				mListAdapter.refresh(mFriendInfoList);
			}else{
				// One thread per id; replies arrive in any order, so rows follow completion order
				// rather than id order.
				for(Long id : mInviteFriendIds){
					new FriendInfoThread(PushPointListActivity.this, id).start();
				}	
			}
		}else if(pointType.equals("PUBLISH_BE_PUSHED")){
			type = 1;
			title.setText("推我的任务");
			mListAdapter = new PointListAdapter(getApplicationContext(), mFriendInfoList, options, type);
			listView.setAdapter(mListAdapter);
			
			if(PointDataManager.getInstance().getFriendInfoListCache().get(1) != null
					&&PointDataManager.getInstance().getFriendInfoListCache().get(1).size() != 0){
				mFriendInfoList = PointDataManager.getInstance().getFriendInfoListCache().get(1);
				mListAdapter.refresh(mFriendInfoList);
			}else{
				// Only friendId is fetched; push counts stay in mBePushFriendsList and are looked
				// up per row in getView.
				for(PushPointActivity.PushData data : mBePushFriendsList){
					new FriendInfoThread(PushPointListActivity.this, data.friendId).start();
				}	
			}
		}else if(pointType.equals("PUSH_FRIEND_PUBLISH")){
			type = 2;
			title.setText("我推的任务");
			mListAdapter = new PointListAdapter(getApplicationContext(), mFriendInfoList, options, type);
			listView.setAdapter(mListAdapter);
			
			if(PointDataManager.getInstance().getFriendInfoListCache().get(2) != null
					&&PointDataManager.getInstance().getFriendInfoListCache().get(2).size() != 0){
				mFriendInfoList = PointDataManager.getInstance().getFriendInfoListCache().get(2);
				mListAdapter.refresh(mFriendInfoList);
			}else{
				for(PushPointActivity.PushData data : mPushFriendsList){
					new FriendInfoThread(PushPointListActivity.this, data.friendId).start();
				}
			}	
		}
	}
	
	/**
	 * Must run after setContentView, since it looks the views up in that layout; the back arrow
	 * just finishes the activity.
	 */
	private void initViews(){
		back = (ImageView) findViewById(R.id.push_point_list_back);
		title = (TextView)findViewById(R.id.push_point_list_title);
		listView = (ListView)findViewById(R.id.push_point_listview);
		
		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}		
		});
	}

	/**
	 * Scratch fields written by worker threads while holding the mFriendInfoList lock; each reply
	 * overwrites them before its User is built.
	 */
	private int gender;
	private String userName;
	private String imgUrl;
	private String mobile;
	private String code;
	private String country;
	private String province;
	private String city;
	private String signature;
	private String weixinNbr;
	private String weixinImageUrl;
	private User friendInfo;
	/**
	 * Set once in onCreate before any thread starts, then read by doGetInfo on worker threads and
	 * by getView.
	 */
	private int type;
	
	/**
	 * Shared between worker threads, which append under its lock, and the main thread, which
	 * copies it into the adapter.
	 */
	List<User> mFriendInfoList = Collections.synchronizedList(new ArrayList<User>());
	/**
	 * Local map that merges the manager's cache with this screen's finished list before handing it
	 * back.
	 */
	private Map<Integer, List<User>> friendInfoListCache = new HashMap<Integer, List<User>>();
	/**
	 * Holds the activity only through a WeakReference so a pending request does not keep a
	 * finished activity alive; if the activity has been collected, run only logs and sends no
	 * request.
	 */
	private static class FriendInfoThread extends Thread{

		WeakReference<PushPointListActivity> mThreadActivityRef;
		long friendId = 0;
		public FriendInfoThread(PushPointListActivity activity, long friendId){
			mThreadActivityRef = new WeakReference<PushPointListActivity>(activity);
			this.friendId = friendId;
		}
		
		@Override 
		public void run(){  
			if(mThreadActivityRef == null){
				System.out.println("--------mThreadActivityRef null----------");
			}else if(mThreadActivityRef.get() != null){
				mThreadActivityRef.get().doGetInfo(friendId);
			}else{
				System.out.println("--------mThreadActivityRef null   2----------");
			}
		}				
	}
	
	/**
	 * count is changed only inside mHandler, so only the main thread touches it; it counts
	 * successful replies.
	 */
	private int count = 0;
	private String refreshDate = "";
	
	/**
	 * Called from FriendInfoThread.run, off the main thread. Posts userId and the friend id as a
	 * string to the friend-info URL built from token. On status 200 it adds a User and messages
	 * mHandler; a null response, any other status or a JSON error falls through to a what 0
	 * message, with status left at -1 when no response came back.
	 */
	private void doGetInfo(long friendId){
		int status = -1;
		String msg = "";
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("friendId", String.valueOf(friendId));
			
			JSONObject response = PushTools.HttpPost(PushTools.getFriendInfoUrl(token), param);
			if(response != null){
				status = response.getInt("status");
				msg = response.getString("message");
				if(status == 200){
					JSONObject friendInfoJson = response.getJSONObject("friendInfo");
					// The lock keeps concurrent threads from interleaving writes to the shared
					// scratch fields and the list; a key missing from friendInfoJson makes
					// getString throw JSONException, so that friend is skipped.
					synchronized (mFriendInfoList) {
						gender = friendInfoJson.getInt("gender");
						userName = friendInfoJson.getString("name");
						imgUrl = friendInfoJson.getString("imageUrl");
						mobile = friendInfoJson.getString("mobile");
						country = friendInfoJson.getString("country");
						province = friendInfoJson.getString("province");
						city = friendInfoJson.getString("city");
						code = friendInfoJson.getString("code");
						signature = friendInfoJson.getString("signature");
						weixinNbr = friendInfoJson.getString("weixinNbr");
						weixinImageUrl = friendInfoJson.getString("weixinImageUrl");
						nickName = friendInfoJson.getString("nickName");
						yoData = friendInfoJson.getString("yoData");
						// Only id, name, gender, image, code and mobile reach the User; the other
						// parsed values remain in fields.
						friendInfo = new User();
						friendInfo.setUserId(friendId);
						friendInfo.setUserName(userName);
						friendInfo.setGender(gender);
						friendInfo.setUserImg(imgUrl);
						friendInfo.setCode(code);
						friendInfo.setMobile(mobile);
						mFriendInfoList.add(friendInfo);
					}
					
					// Example: type 1 sends message 2, which mHandler handles as a be-pushed
					// reply.
					switch(type){
					case 0:
						mHandler.sendEmptyMessage(1);
						break;
						
					case 1:
						mHandler.sendEmptyMessage(2);
						break;
						
					case 2:
						mHandler.sendEmptyMessage(3);
						break;
					}
					
					// Returning here keeps a success from also sending the error message below.
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Message errorMessage = new Message();
		errorMessage.what = 0;
		Bundle errorData = new Bundle();
		errorData.putInt("status", status);
		errorData.putString("message", msg);
		errorMessage.setData(errorData);
		mHandler.sendMessage(errorMessage);
	}

	/**
	 * Linear scan returning the first entry whose friendId matches, or null when none does.
	 */
	private PushPointActivity.PushData findPushData(List<PushPointActivity.PushData> list, long friendId){
		for(PushPointActivity.PushData data : list){
			if(data.friendId == friendId){
				return data;
			}
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's Looper and
	 * may touch the adapter. Message 0, a failed fetch, is ignored and does not advance count.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
				
			// Example: with three invite ids, the third successful reply makes count 3 and the
			// list is cached under key 0; if one fetch fails, count stops at 2 and nothing is
			// cached.
			case 1:
				count++;
				if(count == mInviteFriendIds.size()){
					// Copying the manager's map first keeps the other two keys' entries when this
					// key is replaced.
					friendInfoListCache.putAll(PointDataManager.getInstance().getFriendInfoListCache());
					friendInfoListCache.put(0, mFriendInfoList);
					PointDataManager.getInstance().setFriendInfoListCache(friendInfoListCache);	
				}
				mListAdapter.refresh(mFriendInfoList);
				mListAdapter.notifyDataSetChanged();
				break;
				
			// Like cases 1 and 3, this case redraws the list after each pushing friend arrives.
			case 2:
				count++;
				if(count == mBePushFriendsList.size()){
					friendInfoListCache.putAll(PointDataManager.getInstance().getFriendInfoListCache());
					friendInfoListCache.put(1, mFriendInfoList);
					PointDataManager.getInstance().setFriendInfoListCache(friendInfoListCache);
				}
				mListAdapter.refresh(mFriendInfoList);
				mListAdapter.notifyDataSetChanged();
				break;
				
			case 3:
				count++;
				// Same as case 1, keyed 2 and compared with the size of mPushFriendsList.
				if(count == mPushFriendsList.size()){
					friendInfoListCache.putAll(PointDataManager.getInstance().getFriendInfoListCache());
					friendInfoListCache.put(2, mFriendInfoList);
					PointDataManager.getInstance().setFriendInfoListCache(friendInfoListCache);	
				}
				mListAdapter.refresh(mFriendInfoList);
				mListAdapter.notifyDataSetChanged();
				break;
				
			}
		}
	};

	/**
	 * Holds its own copy of the list, replaced wholesale by refresh; type selects which fields
	 * each row shows.
	 */
	class PointListAdapter extends BaseAdapter{
		private List<User> friendInfoList = new ArrayList<User>();
		/**
		 * Uses the enclosing activity's getSystemService, so the adapter can only be built inside
		 * the activity.
		 */
		private LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private DisplayImageOptions options;
		private int type;
		private Context mContext;

		/**
		 * Copies the given list, so later changes to it show only after refresh.
		 */
		public PointListAdapter(Context context, List<User> friendInfoList, DisplayImageOptions options, int type){
			this.friendInfoList.clear();
			this.friendInfoList.addAll(friendInfoList);
			this.options = options;
			this.type = type;
			this.mContext = context;
		}

		public void refresh(List<User> friendInfoList)
		{
			this.friendInfoList.clear();
			this.friendInfoList.addAll(friendInfoList);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (friendInfoList == null) ? 0 : friendInfoList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return friendInfoList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The position doubles as the item id.
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			View _view = convertView;
			ViewHolder holder = null;
			if (_view == null) {
				_view = mInflater.inflate(R.layout.push_point_list_item, null);
				holder = new ViewHolder();
				holder.point_list_img = (CircleImageView) _view.findViewById(R.id.point_list_img);
				holder.push_count_arrow = (ImageView) _view.findViewById(R.id.push_count_arrow);
				holder.point_list_name = (TextView) _view.findViewById(R.id.point_list_name);
				holder.point_list_account_num = (TextView) _view.findViewById(R.id.point_list_account_num);
				holder.push_count_one = (TextView) _view.findViewById(R.id.push_count_one);
				holder.push_count_two = (TextView) _view.findViewById(R.id.push_count_two);
				holder.point_list_right_layout = (LinearLayout)_view.findViewById(R.id.point_list_right_layout);
				
				_view.setTag(holder);
			}
			else {
				holder = (ViewHolder) _view.getTag();
			}
			
			// The row's User is read from the activity's mFriendInfoList at the same position.
			final User item = mFriendInfoList.get(position);
			switch(type){
			case 0:
				imageLoader.displayImage(item.getUserImg(), holder.point_list_img, options, animateFirstListener);
				holder.point_list_name.setText(item.getUserName());
				holder.point_list_account_num.setText(item.getCode());
				// Invite rows carry no push count, so the right-hand area is hidden.
				holder.point_list_right_layout.setVisibility(View.GONE);
				break;
				
			case 1:
				imageLoader.displayImage(item.getUserImg(), holder.point_list_img, options, animateFirstListener);
				holder.point_list_name.setText(item.getUserName());
				holder.point_list_account_num.setText(item.getCode());
				// The count comes from the entry in mBePushFriendsList with this row's friend id.
				holder.push_count_two.setText("推我"+findPushData(mBePushFriendsList, item.getUserId()).pushCount+"次");
				break;
				
			case 2:
				imageLoader.displayImage(item.getUserImg(), holder.point_list_img, options, animateFirstListener);
				holder.point_list_name.setText(item.getUserName());
				holder.point_list_account_num.setText(item.getCode());
				// The count comes from the entry in mPushFriendsList with this row's friend id.
				holder.push_count_two.setText("我推"+findPushData(mPushFriendsList, item.getUserId()).pushCount+"次");
				break;
			}
			
			//头像点击事件
			holder.point_list_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
						// The Intent is built with the adapter's context, the application context
						// passed in onCreate, but started by the activity; the friend id goes as a
						// string with friendStatus 1.
						Intent intent = new Intent(mContext, FriendInfoActivity.class);
						intent.putExtra("userId", String.valueOf(item.getUserId()));
						intent.putExtra("friendStatus", 1);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
				}
			});
			
			return _view;
		}
	}
	/**
	 * Fades each loaded avatar in over 500 ms the first time its URI finishes loading and leaves
	 * later loads of the same URI unanimated; null bitmaps are ignored.
	 */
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
			}
		}
	}
	
	/**
	 * Caches one row's child views so findViewById runs once per inflated row.
	 */
	public static class ViewHolder{
		CircleImageView point_list_img;
		ImageView push_count_arrow;
		TextView point_list_name;
		TextView point_list_account_num;
		TextView push_count_one;
		TextView push_count_two;
		LinearLayout point_list_right_layout;
	}
}
