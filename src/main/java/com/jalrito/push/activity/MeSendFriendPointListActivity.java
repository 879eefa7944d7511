/*
 * Shows the points the signed-in user has sent to friends as a paged list that supports
 * pull-to-refresh and load-more. Both gestures call GetFriendSendPoint, which posts the user id,
 * page and page size and parses the JSON reply into MeSendPointInfo rows. Each row's friend
 * details come from the local user store; if the friend is missing there, a second request fills
 * them in after the row is already shown. The adapter reads the shared mMeSendPointList directly,
 * so every change to that list must be followed by notifyDataSetChanged.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.model.User;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.UserUtils;
import com.jalrito.push.util.imgutil.ImageLoader;
import com.jalrito.push.view.CircleImageView;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeSendFriendPointListActivity extends Activity {
	private ImageView back;
	private XListView listView;
	private PointListMeSendPointAdapter mListAdapter; 
	/**
	 * Number of the last page merged into the list. A refresh resets it to 1, and each successful
	 * load-more adds one.
	 */
	private int sendFriendPointPage = 1;
	/**
	 * Page size sent with every request, for both refresh and load-more.
	 */
	private int size = 50;

	/**
	 * Assigned only in onCreate. stopLoading passes it back to the list when a refresh brings no
	 * data, so the list shows this time again.
	 */
	private String refreshDate = "";

	private SharedPreferences	settings;
	private String 				userId = "";
	private String              token = ""; 
	/**
	 * Backing list that the adapter reads. A refresh replaces its contents and a load-more appends
	 * to them.
	 */
	List<MeSendPointInfo> mMeSendPointList = new ArrayList<MeSendPointInfo>();

	/**
	 * Shared loader that the adapter uses to fetch each row's avatar into its CircleImageView.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_me_send_friend_point_list);
		
		//读取配置文件信息
		settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		// The user id and token stay empty strings when nothing is stored, and they are sent as
		// they are in the request body and URL.
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		 
		back = (ImageView)findViewById(R.id.back);
		 back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					MeSendFriendPointListActivity.this.finish();
				}
			});
		 listView = (XListView)findViewById(R.id.send_friend_point_listview);
		 listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		 listView.setPullLoadEnable(new MyIXListViewLoadMore());
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				}

			});

		 mListAdapter = new PointListMeSendPointAdapter(getApplicationContext());
		 listView.setAdapter(mListAdapter);
		 
		 //网络请求数据
		 refreshDate = getDate();
		 // Shows the time the screen opened as the refresh time before the first refresh starts.
		 listView.setRefreshTime(refreshDate);
		 listView.startRefresh();
	}
	
	/**
	 * 获取我赠送给好友的点数记录
	 */
	private void GetFriendSendPoint(int page,
								    int size,
								    final boolean bLoad){
		// A reply with status 200 becomes one MeSendPointInfo per list entry and is then merged
		// into mMeSendPointList. An empty reply, any other status, a JSON error or a network
		// failure ends the list's pending state through stopLoading. Every one of those cases
		// except the empty reply also shows a toast.
		try {

			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);

			System.out.println("-----------give url="+PushTools.getMySendPointUrl(token));
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			// Each request is retried up to 3 times, with a 5000 ms timeout.
			fh.configTimeout(5 * 1000);
			fh.post(PushTools.getSendPointHistoryUrl(token), 
					new StringEntity(param.toString(), "UTF-8"),
                    "application/json",
		    		new AjaxCallBack<Object>() {

		    			@Override
		    			public void onSuccess(Object t) {
		    				// A null or empty body skips parsing and goes straight to stopLoading,
		    				// with no toast.
		    				if(null != t && !t.toString().equals(""))
		    				{
								System.out.println("JsonStr:"+t.toString());
			    			    try {
			    				
			    			       JSONObject result = new JSONObject(t.toString());
			    			       int status = result.getInt("status");
			    				   // Any status other than 200 skips the rows, shows the toast and
			    				   // then reaches stopLoading.
			    				   if (status == 200)
			    				   {
			    					   JSONArray list = result.getJSONArray("list");
			    					   List<MeSendPointInfo> meSendPointList = new ArrayList<MeSendPointInfo>();
			    					   for(int i = 0 ; i < list.length() ; i ++){
			    						   
			    						   JSONObject info = list.getJSONObject(i);
			    						   // getLong throws JSONException if friendId is missing,
			    						   // and that aborts the whole page into the toast path.
			    						   final long friendId = info.getLong("friendId");//收款人
			    						   // Looks the friend up in the local store by the id as a
			    						   // decimal string.
			    						   final User friendInfo = UserUtils.getUser(""+friendId);
			    						   final MeSendPointInfo meSendPointInfo = new MeSendPointInfo();
			    						   meSendPointInfo.setSendPoint(info.getLong("pointChange"));
			    						   meSendPointInfo.setSendTime(info.getString("createTime"));
			    						   meSendPointInfo.setSendTotalPoint(info.getLong("pointTotal"));
			    						   meSendPointInfo.setUserId(""+friendId);
			    						 
			    						   
			    						   // An unknown friend's row is added at once with only
			    						   // its points, time and id. Its name, image and code
			    						   // stay null until the nested request below fills them.
			    						   if (null == friendInfo){
			    							   
			    							   meSendPointList.add(meSendPointInfo);
			    							   
			    							   try {

			    							       FinalHttp fh = new FinalHttp();
			    							       fh.configRequestExecutionRetryCount(3);
			    							       fh.configTimeout(5 * 1000);
			    									JSONObject newparam = new JSONObject();
			    								    newparam.put("userId", userId);
			    								    newparam.put("friendId", friendId);
			    							       // This inner request runs on its own. It changes the
			    							       // same MeSendPointInfo object that was added to the
			    							       // page list, so the change shows up in
			    							       // mMeSendPointList after the merge.
			    							       fh.post(PushTools.getFriendInfoUrl(token),
			    									    new StringEntity(newparam.toString(), "UTF-8"),
			    	                                    "application/json",
			    	                                    new AjaxCallBack<Object>() {
			    	    									@Override
			    	    									public void onSuccess(Object t) {
			    	    										if(null != t && !t.toString().equals(""))
			    	    										{
			    	    											System.out.println("JsonStr:"+t.toString());
			    												    try {
			    												        JSONObject resultFriend = new JSONObject(t.toString());		
			    													    int status = resultFriend.getInt("status");
			    													    // A non-200 status here leaves the row without a
			    													    // name, image or code. No error is shown.
			    													    if (status == 200){
			    													    	
			    													    	JSONObject infoObj = resultFriend.getJSONObject("friendInfo");

			    						    						   		meSendPointInfo.setUserId(""+friendId);
			    						    						   		meSendPointInfo.setUserName(infoObj.getString("name"));
			    						    						   		meSendPointInfo.setUserImg(infoObj.getString("imageUrl"));
			    						    						   		meSendPointInfo.setUserCode(infoObj.getString("code"));
				    													    
				    													    // Redraws the list so the row that was just filled
				    													    // in shows its friend's details.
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
			    							   
			    						   }else{//本地已有该好友信息
			    							   System.out.println("getUserName="+friendInfo.getUserName()+" code="+friendInfo.getCode()+" imge="+friendInfo.getUserImg());
			    							   meSendPointInfo.setUserId(""+friendId);
			    							   meSendPointInfo.setUserName(friendInfo.getUserName());
			    							   meSendPointInfo.setUserImg(friendInfo.getUserImg());
			    							   meSendPointInfo.setUserCode(friendInfo.getCode());
			    							   meSendPointList.add(meSendPointInfo);
			    						   }
			    						   
			    						   
			    					   }//end for
			    					   
		    						   // For a load-more, the page is appended and the counter
		    						   // moves up one. For example, with the counter at 1,
		    						   // onLoadMore asks for page 2 and success sets the counter
		    						   // to 2.
		    						   if(bLoad){

		    							   mMeSendPointList.addAll(meSendPointList);
		    							   listView.stopLoadMore();
		    							   
		    							   sendFriendPointPage = sendFriendPointPage + 1;
		    						   }else{
		    							   // A refresh always asks for page 1, so it replaces the
		    							   // whole list and resets the counter.
		    							   mMeSendPointList.clear();
		    							   mMeSendPointList.addAll(meSendPointList);
		    							   sendFriendPointPage = 1;
		    							   // The refresh time shown becomes the current time, but
		    							   // refreshDate itself is not updated.
		    							   listView.stopRefresh(getDate());
		    							   listView.NotRefreshAtBegin();
		    						   } 
		    						   
		    						   mListAdapter.notifyDataSetChanged();
			    					   
			    					   // Returning here skips stopLoading, because the branch
			    					   // above has already ended the list's refresh or load-more.
			    					   return;
			    				   }
			    				   Toast.makeText(MeSendFriendPointListActivity.this, 
			    				       "调用接口失败", Toast.LENGTH_LONG).show();
		    				   }catch (JSONException e) {
			    					e.printStackTrace();
			    		               Toast.makeText(MeSendFriendPointListActivity.this, 
			    				       "调用接口失败", Toast.LENGTH_LONG).show(); 	
			    				}
		    				}
		    				stopLoading(bLoad);
		    			}

		    			@Override
		    			public void onFailure(Throwable t, int errorNo,
		    					String strMsg) {
		    				   Toast.makeText(MeSendFriendPointListActivity.this,
		    						   "调用接口失败",
		    						   Toast.LENGTH_LONG).show();
		    				   stopLoading(bLoad);
		    			}
		                
		    });
			
		} catch (JSONException e1) {
			// The request could not be built, so no reply callback will run for it.
			e1.printStackTrace();
 		    Toast.makeText(this, 
 				       "调用接口失败", Toast.LENGTH_LONG).show(); 	
		} catch (UnsupportedEncodingException e) {
    	    e.printStackTrace();
 		    Toast.makeText(this, 
 				       "调用接口失败", Toast.LENGTH_LONG).show(); 	
		} 
	}
	
	/**
	 * Ends the list's pending refresh or load-more after a request that brought no page.
	 */
	private void stopLoading(boolean bLoad) {
		// Which loading indicator is ended depends on which gesture started the request.
		if (bLoad) {
			listView.stopLoadMore();
		} else {
			listView.stopRefresh(refreshDate);
			listView.NotRefreshAtBegin();
		}
	}
	
	/**
	 * 返回当前时间字符串
	 * @return
	 */
	public String getDate() {	
	    // Formats the time as two-digit month and day followed by 24-hour hours and minutes, in
	    // the Chinese locale.
	    SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
	    Date curDate =  new Date(System.currentTimeMillis());//获取当前时间		
	    String     str   =     sdf.format(curDate); 
	    return str;
	}
	
	/**
	 * 
	 * 赠送点数记录信息
	 *
	 */
	private class MeSendPointInfo {
		
		/**
		 * All the string fields stay null until they are set. Rows for friends not found locally
		 * keep a null name, image and code until the friend lookup succeeds.
		 */
		String userId;
		String userName;
		String userImg;
		String userCode;
		/**
		 * Taken from the reply's pointTotal.
		 */
		long    sendTotalPoint;
		/**
		 * Taken from the reply's pointChange. The adapter shows it negated.
		 */
		long    sendPoint;

		/**
		 * Kept as the raw createTime string from the reply, with no parsing.
		 */
		String  sendTime;
		
		public long getSendTotalPoint() {
			return sendTotalPoint;
		}

		public void setSendTotalPoint(long sendTotalPoint) {
			this.sendTotalPoint = sendTotalPoint;
		}

		public long getSendPoint() {
			return sendPoint;
		}

		public void setSendPoint(long sendPoint) {
			this.sendPoint = sendPoint;
		}
		
		
		public void setUserId(String userId) {
			this.userId = userId;
		}
		
		public String getUserId() {
			return userId;
		}
		
		public void setUserName(String userName) {
			this.userName = userName;
		}
		
		public String getUserName() {
			return userName;
		}
		
		public void setUserCode(String userCode) {
			this.userCode = userCode;
		}
		
		public String getUserCode() {
			return userCode;
		}
		
		public void setUserImg(String userImg) {
			this.userImg = userImg;
		}
		
		public String getUserImg() {
			return userImg;
		}

		public void setSendTime(String sendTime) {
			this.sendTime = sendTime;
		}
		
		public String getSendTime() {
			return sendTime;
		}
		
	}
	
	
	  class MyIXListViewRefreshListener implements IXListViewRefreshListener{

			@Override
			public void onRefresh() {
				// A refresh always requests page 1, whatever page has been loaded so far.
				GetFriendSendPoint(1, size, false);
			}

		}
	  
	  class MyIXListViewLoadMore implements IXListViewLoadMore{

			@Override
			public void onLoadMore() {
				// Asks for the page after the last one merged. The counter is only advanced when
				// that page arrives, so a failed load-more asks for the same page again.
				GetFriendSendPoint(sendFriendPointPage + 1, size, true);
			}

		}
	  
	  
	  
		/**
		 * 
		 * <PointListMeSendPointAdapter>
		 * <我赠送给好友的点数列表>
		 *  
		 */
		class PointListMeSendPointAdapter extends BaseAdapter {
			private Context mContext;
			/**
			 * Gets the inflater from the activity's system service when the adapter is created.
			 */
			private LayoutInflater mInflater = (LayoutInflater)
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			public PointListMeSendPointAdapter(Context context){
				this.mContext = context;	
				
			}

			@Override
			public int getCount() {
				// Returns 0 when the list reference is null, so the list view then shows no rows.
				return mMeSendPointList==null ? 0 : mMeSendPointList.size();
			}


			@Override
			public MeSendPointInfo getItem(int arg0) {
				// Reads straight from the activity's list, so positions match mMeSendPointList
				// indexes.
				return mMeSendPointList.get(arg0);
			}


			@Override
			public long getItemId(int arg0) {
				// The row position is used as the id.
				return arg0;
			}
			
			
			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;  
		        // New rows are inflated once and their six views are cached in a ViewHolder tag.
		        // Recycled rows reuse that holder instead of searching the layout again.
		        if (convertView == null) {  
		           convertView = mInflater.inflate(R.layout.item_pushpointlist_me_send_point, null);  
		           holder = new ViewHolder();  

		           holder.userImg =  (CircleImageView)convertView.findViewById(R.id.userImg);
		           holder.userName = (TextView)convertView.findViewById(R.id.userName);
		           holder.userCode = (TextView)convertView.findViewById(R.id.userCode);
		           holder.sendTime = (TextView)convertView.findViewById(R.id.sendTime);
		           holder.sendPoint = (TextView)convertView.findViewById(R.id.sendPoint);
		           holder.sendTotalPoint = (TextView)convertView.findViewById(R.id.sendTotalPoint);
		           
		           convertView.setTag(holder);  	
				}else{  
		            holder = (ViewHolder)convertView.getTag();  
		        }  
				
				// Every field is set on every call, so a recycled row never keeps text from its
				// previous item.
				MeSendPointInfo item = mMeSendPointList.get(position);
				holder.sendTime.setText(String.format(MeSendFriendPointListActivity.this.getResources().getString(R.string.send_time), item.getSendTime()));
				holder.userName.setText(item.getUserName());
				holder.userCode.setText(item.getUserCode());
				// pointChange is negated before formatting. For example, a value of 20 is shown as
				// -20 and a value of -20 is shown as 20.
				holder.sendPoint.setText(String.format(MeSendFriendPointListActivity.this.getResources().getString(R.string.send_point), (0-item.getSendPoint())));
				// The total is turned into a String by concatenation before it goes into the point
				// format.
				holder.sendTotalPoint.setText(String.format(MeSendFriendPointListActivity.this.getResources().getString(R.string.point), item.getSendTotalPoint()+""));
				// The image URL can still be null while a friend lookup is pending.
				mImageLoader.loadImage(item.getUserImg(), holder.userImg, true);

				return convertView;
			}
		}
		
		/**
		 * Holds the row's child views. It is stored as each row view's tag so getView can reuse
		 * them.
		 */
		public static class  ViewHolder {  
			CircleImageView userImg;
			TextView userName;
			TextView userCode;
			TextView sendTime;
			TextView sendPoint;
			TextView sendTotalPoint;
		}

}
