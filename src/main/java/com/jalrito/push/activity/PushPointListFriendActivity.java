/*
 * Shows a pull-to-refresh, load-more list of the friends returned for the user whose id and token
 * arrive in the launching intent. onCreate wires the XListView's refresh and load-more listeners
 * to GetInvitedFriend, which posts a paged JSON request and gets back friend ids. Each id is
 * resolved from UserUtils or by a second request that fills a placeholder User in place. Results
 * replace or extend mFriendInfoList, the list that PointListAdapter reads directly, while
 * friendPage tracks the last page loaded. Rows show avatar, name and code, and each avatar URI
 * fades in the first time it loads.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.UserUtils;
import com.jalrito.push.view.CircleImageView;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPointListFriendActivity extends Activity {

	private ImageView back;
	private XListView listView;
	private PointListAdapter mListAdapter;
	private DisplayImageOptions options;
	/**
	 * Both come from intent extras in onCreate; userId goes into every request body and token is
	 * passed to the URL builders.
	 */
	private String userId = "";
	private String token = "";
	/**
	 * Last formatted timestamp shown as the list's refresh time.
	 */
	private String refreshDate = "";
	/**
	 * Last page loaded. A refresh sets it to 1 and each successful load-more adds one, so
	 * load-more asks for friendPage + 1; after a refresh and two load-mores it is 3 and the next
	 * request is page 4.
	 */
	private int friendPage = 1;
	/**
	 * Page size sent with both refresh and load-more requests.
	 */
	private int size = 50;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * URIs that have already faded in once. The synchronized wrapper serializes each contains and
     * add call on it.
     */
    private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Backing data shared with the adapter, which reads it by position; every change here must be
     * followed by notifyDataSetChanged so the list view stays in step.
     */
    List<User> mFriendInfoList = new ArrayList<User>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// The launching intent must carry both the userId and token extras.
    	Bundle bundle = getIntent().getExtras();
    	userId = bundle.getString("userId");
    	token = bundle.getString("token");
    	setContentView(R.layout.activity_push_point_list_friend);
    	back = (ImageView) findViewById(R.id.back);
    	back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
    	});
    	// Empty or failing image URIs fall back to the logo drawable; loaded images are kept in
    	// the memory and disc caches.
    	options = new DisplayImageOptions.Builder().
                showImageForEmptyUri(R.drawable.logo_green).
                showImageOnFail(R.drawable.logo_green)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    	listView = (XListView) findViewById(R.id.push_point_listview);
    	listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
    	listView.setPullLoadEnable(new MyIXListViewLoadMore());
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(PushPointListFriendActivity.this, FriendInfoActivity.class);
				// The clicked position is reduced by one before indexing the adapter, so position
				// 1 opens the first friend in mFriendInfoList.
				intent.putExtra("userId", String.valueOf(mListAdapter.getItem(position-1).getUserId()));
				intent.putExtra("friendStatus", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}});
    	// The adapter is attached before the refresh starts, so a response has an adapter to
    	// notify.
    	mListAdapter = new PointListAdapter(getApplicationContext(), options);
    	listView.setAdapter(mListAdapter);
    	refreshDate = getDate();
    	listView.setRefreshTime(refreshDate);
		listView.startRefresh();
		
	}
    
    class MyIXListViewRefreshListener implements IXListViewRefreshListener{

		@Override
		public void onRefresh() {
			// Refresh requests page 1 with bLoad false, so the reply replaces the whole list.
			GetInvitedFriend(1, size, false);
		}
    }
    
    class MyIXListViewLoadMore implements IXListViewLoadMore{

		@Override
		public void onLoadMore() {
			// friendPage only advances when a load-more reply succeeds, so a failed load-more
			// retries the same page next time.
			GetInvitedFriend(friendPage + 1, size, true);
		}
    	
    }
    
    /**
     * Posts the userId, page and size request, turns each returned id into a User and merges them
     * into mFriendInfoList; bLoad true appends and advances friendPage, false replaces and resets
     * it. Every failure path stops both the refresh and the load-more indicators.
     */
    private void GetInvitedFriend(final int page, final int size, final boolean bLoad){
    	try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			FinalHttp fh = new FinalHttp();  
			// Up to 3 retries with a 5000 ms timeout per request.
			fh.configRequestExecutionRetryCount(3);
	        fh.configTimeout(5000);
	        fh.post(PushTools.getInviteFriendUrl(token), new StringEntity(param.toString(),"UTF-8"), "application/json", new AjaxCallBack<Object>(){
				public void onSuccess(Object t) {
					// A null or empty body is handled like a failed call: only the indicators are
					// reset.
					if(t != null && !(t.toString().equals(""))){
						System.out.println("JsonStr:"+t.toString());
						try {
							JSONObject result = new JSONObject(t.toString());
							// Only status 200 touches the list; any other status leaves the
							// current rows unchanged.
							if(200 == result.getInt("status")){
								JSONArray list = result.getJSONArray("list");
								List<User> friendInfoList = new ArrayList<User>();
								for(int i = 0; i < list.length(); i++) {
									final long friendId = Long.parseLong(list.get(i).toString()) ;
									// A known user is added directly. Otherwise a blank User is
									// added now, so the row keeps its place in server order, and
									// the nested request fills it in later.
									User friendInfo = UserUtils.getUser(""+friendId);
									if(null == friendInfo) {
										Log.i("PushPointListFriendActivity", "通过网络获取="+friendId);
										final User newFriendInfo = new User();
										friendInfoList.add(newFriendInfo);
										//获取好友信息
								        try {
											FinalHttp fh = new FinalHttp();  
									        fh.configRequestExecutionRetryCount(3);
									        fh.configTimeout(5000);
									        JSONObject newparam = new JSONObject();
									        newparam.put("userId", userId);
									        newparam.put("friendId", list.get(i).toString());
									        // This request is asynchronous and the loop does not
									        // wait for it, so the list can first show blank rows
									        // that fill in as each reply calls
									        // notifyDataSetChanged.
									        fh.post(PushTools.getFriendInfoUrl(token), new StringEntity(newparam.toString(),"UTF-8"), "application/json", new AjaxCallBack<Object>(){
									        	public void onSuccess(Object t) {
													if(t != null && !(t.toString().equals(""))){
														System.out.println("JsonStr:"+t.toString());
														try {
															JSONObject resultFriend = new JSONObject(t.toString());
															if(200 == resultFriend.getInt("status")){
																JSONObject infoObj = resultFriend.getJSONObject("friendInfo");
																// The fields are set on the object already in the
																// list, so no reinsertion is needed; a failed or
																// non-200 reply leaves the row blank.
																newFriendInfo.setUserId(friendId);
											                	newFriendInfo.setUserName(infoObj.getString("name"));
											                	newFriendInfo.setGender(infoObj.getInt("gender"));
											                	newFriendInfo.setUserImg(infoObj.getString("imageUrl"));
											                	newFriendInfo.setCode(infoObj.getString("code"));
											                	newFriendInfo.setCity(infoObj.getString("city"));
											                	newFriendInfo.setProvince(infoObj.getString("province"));
											                	newFriendInfo.setCountry(infoObj.getString("country"));
											                	newFriendInfo.setMobile(infoObj.getString("mobile"));
											                	mListAdapter.notifyDataSetChanged();
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
									        	}
									        });
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										} 
								        //获取好友信息结束
									}else {
										friendInfoList.add(friendInfo);
									}
								}
								// Load-more appends and advances the page. Refresh clears and
								// replaces the list and resets the page to 1.
								if(bLoad){
									mFriendInfoList.addAll(friendInfoList);
								    listView.stopLoadMore();
								    friendPage++;
								}else{
									mFriendInfoList.clear();
						        	mFriendInfoList.addAll(friendInfoList);
						        	friendPage = 1;
						        	listView.stopRefresh(getDate());
						        	listView.NotRefreshAtBegin();
								}
								mListAdapter.notifyDataSetChanged();
							}else{
								listView.stopRefresh(getDate());
								listView.stopLoadMore();
								listView.NotRefreshAtBegin();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(PushPointListFriendActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
							listView.stopRefresh(getDate());
							listView.stopLoadMore();
							listView.NotRefreshAtBegin();
						}
					}else{
						listView.stopRefresh(getDate());
						listView.stopLoadMore();
						listView.NotRefreshAtBegin();
					}
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Toast.makeText(PushPointListFriendActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
					listView.stopRefresh(getDate());
					listView.stopLoadMore();
					listView.NotRefreshAtBegin();
				}
			});
			// Runs right after the post is queued, before any response arrives.
			System.out.println("-----------------------------over--------------------------------");
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListFriendActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
			listView.stopRefresh(getDate());
			listView.stopLoadMore();
			listView.NotRefreshAtBegin();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(PushPointListFriendActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
			listView.stopRefresh(getDate());
			listView.stopLoadMore();
			listView.NotRefreshAtBegin();
		} 
    }
    
	/**
	 * Binds mFriendInfoList of the enclosing activity to rows, so its count and items always
	 * reflect that shared list.
	 */
	class PointListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private Context mContext;
		private DisplayImageOptions options;
		public PointListAdapter(Context context, DisplayImageOptions options) {
			// The inflater comes from the activity's system service, not from the context
			// argument.
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.options = options;
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return mFriendInfoList == null ? 0 : mFriendInfoList.size();
		}

		@Override
		public User getItem(int arg0) {
			return mFriendInfoList.get(arg0);
			
		}

		@Override
		public long getItemId(int arg0) {
			// The row id is just its position.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A fresh row is inflated and its child views cached in a ViewHolder tag; recycled
			// rows reuse that tag and skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.push_point_list_item, null);
				holder = new ViewHolder();
				holder.point_list_img = (CircleImageView) convertView.findViewById(R.id.point_list_img);
				holder.push_count_arrow = (ImageView) convertView.findViewById(R.id.push_count_arrow);
				holder.point_list_name = (TextView) convertView.findViewById(R.id.point_list_name);
				holder.point_list_account_num = (TextView) convertView.findViewById(R.id.point_list_account_num);
				holder.push_count_one = (TextView) convertView.findViewById(R.id.push_count_one);
				holder.push_count_two = (TextView) convertView.findViewById(R.id.push_count_two);
				holder.point_list_right_layout = (LinearLayout) convertView.findViewById(R.id.point_list_right_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			User item = mFriendInfoList.get(position);
			// The shared listener fades the avatar in only on its first load.
			imageLoader.displayImage(item.getUserImg(), holder.point_list_img, options, animateFirstListener);
			holder.point_list_name.setText(item.getUserName());
			holder.point_list_account_num.setText(item.getCode());
			// The right-hand section is hidden on every row of this list.
			holder.point_list_right_layout.setVisibility(View.GONE);
			return convertView;
		}
		
	}
	
	/**
	 * Holds a row's child views so they are looked up once per inflated row.
	 */
	public static class ViewHolder {
		CircleImageView point_list_img;
		ImageView push_count_arrow;
		TextView point_list_name;
		TextView point_list_account_num;
		TextView push_count_one;
		TextView push_count_two;
		LinearLayout point_list_right_layout;
	}
	
	/**
	 * Formats the current time as month, day, hour and minute with the CHINA locale, used as the
	 * refresh timestamp.
	 */
	@SuppressLint("SimpleDateFormat") public String getDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		return sdf.format(new Date());
	}
	
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Fades in over 500 ms only the first time a URI finishes loading; later loads of
                // the same URI display without animation. A null bitmap skips both the fade and
                // the record.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
