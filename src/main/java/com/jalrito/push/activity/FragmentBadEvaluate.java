/*
 * Shows a paged, pull-to-refresh list of bad evaluations for one task inside
 * HelpPushedEvaluateIndexActivity, which supplies the user id, token and task id.
 * onActivityCreated builds the adapter, reads those ids and wires the XListView, whose refresh and
 * load-more listeners call GetBadEvalute. That method posts a JSON request and fills
 * mBadEvaluteList, the single list BadEvaluteAdapter renders. Rows whose user is not known locally
 * are shown at once and completed later by a second request for friend info. Tapping a changeable
 * row opens ChangeGoodEvaluateActivity with request code 20, and onActivityResult then drops that
 * row and tells the host activity to update its good evaluations.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FragmentBadEvaluate extends FragmentBase 
{
	/**
	 * Last page merged into the list: a refresh resets it to 1 and each successful load-more
	 * advances it by one, so the next load-more asks for the following page. Example: after a
	 * refresh it is 1, load-more requests page 2, and on success it becomes 2.
	 */
	private int badEvalutePage=1;
    /**
     * Rows per request, sent as size with every page.
     */
    private int size=10;
	/**
	 * Text for the list's last-refresh label, produced by getDate.
	 */
	private String refreshDate="";
	/**
	 * Request identifiers copied from the host activity in onActivityCreated; userId and token are
	 * also passed to the activities opened from a row.
	 */
	private String userId="";
	private String token="";
	private String taskId="";
	
	/**
	 * Backing list shared by the adapter, the request callbacks and onActivityResult;
	 * GetBadEvalute replaces or extends it and onActivityResult removes from it.
	 */
	List<BadEvaluteInfo> mBadEvaluteList=new ArrayList<BadEvaluteInfo>();
	private View rootView; // 缓存Fragment view
	private XListView listView;
	private BadEvaluteAdapter mListAdapter;
	private ImageLoader mImageLoader;
	
	/**
	 * Hook from FragmentBase; it triggers a refresh only once initComponent has found the list
	 * view, so a call before the view exists does nothing.
	 */
	@Override  
    public void loadData() 
	{ 
        if(listView!= null)
        {
        	listView.startRefresh();
        } 
    } 
	
	
	public FragmentBadEvaluate()
	{
		// The avatar loader is fetched when the fragment is constructed and used by getView for
		// every row.
		mImageLoader=ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		restoreStateFromArguments();
		// init must run before initComponent, which attaches mListAdapter to the list view.
		init();
		// The casts require the host to be HelpPushedEvaluateIndexActivity; the ids are read
		// before initComponent so they are already set when it starts the first refresh.
		userId=((HelpPushedEvaluateIndexActivity)getActivity()).getUserId_2();
		token=((HelpPushedEvaluateIndexActivity)getActivity()).getToken();
		taskId=((HelpPushedEvaluateIndexActivity)getActivity()).getPushDataId();
		
		initComponent();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// The layout is inflated only on the first call; later calls reuse the cached view.
		if(rootView==null)
		{
			rootView=inflater.inflate(R.layout.fragment_bad_evalute, null);
		}
		
		// A view can have only one parent, so the cached view is detached from any earlier
		// container before being returned; adding a still-attached view again would throw.
		ViewGroup parent = (ViewGroup)rootView.getParent();  
		if (parent != null)
		{  
			parent.removeView(rootView);  
		}  
		
		return rootView;
	}
	
	private void init()
	{
		mListAdapter = new BadEvaluteAdapter(this.getActivity()); 
	}
	private void initComponent()
	{
		// getView() is only non-null after onCreateView, which is why this runs from
		// onActivityCreated.
		listView=(XListView)getView().findViewById(R.id.badEvaluteListView);	
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				
			}
			
		});
		listView.setAdapter(mListAdapter);
		
		// The label is stamped before the first refresh so the header shows the current time.
		refreshDate=getDate();
		listView.setRefreshTime(refreshDate);
		listView.startRefresh();
	}
	
	/**
	 * Posts {userId, taskId, page, size} as JSON. With bLoad true the rows are appended and the
	 * page counter advances. With bLoad false the rows replace the list and the counter resets to
	 * 1. Encoding errors only show a toast. JSON errors, other statuses and network failures also
	 * stop the refresh or load indicator. A null or empty response changes nothing.
	 */
	private void GetBadEvalute(int page,int size, final boolean bLoad)
	{
		try {
					JSONObject param=new JSONObject();
					param.put("userId", userId);
					param.put("taskId", taskId);
					param.put("page", page);
					param.put("size", size);
					FinalHttp fh = new FinalHttp();
	                fh.configRequestExecutionRetryCount(3);//重新链接3次
	                fh.configTimeout(5000);
	                // The callbacks run after the response arrives; bLoad is final so they can
	                // tell a load-more from a refresh.
	                fh.post(PushTools.getBadEvaluateUrl(),
	                						new StringEntity(param.toString(),"UTF-8"),
	                						"application/json", 
	                						new AjaxCallBack<Object>() {
	                	      
							@Override
							public void onSuccess(Object t) {
								if(t!=null && !t.toString().equals(""))
								{
									System.out.println("JsonStr:"+t.toString());
														
									 JSONObject result;
									 
									 // 分析json字符串,并转换成model
									try {
											result=new JSONObject(t.toString());
					                    	int status=result.getInt("status");
					                    	// Only status 200 changes the list. Any other status
					                    	// only stops the refresh or load indicator.
					                    	if(status==200)
					                    	{
					                    		// Rows are collected into a new list first, so a
					                    		// JSONException on any row leaves mBadEvaluteList as
					                    		// it was.
					                    		JSONArray list=result.getJSONArray("list");
					                    		List<BadEvaluteInfo> badEvaluateList=new ArrayList<BadEvaluteInfo>();
					                    		
					                    		for(int i=0;i<list.length();i++)
						                		{				                    			
					                    			final JSONObject info=list.getJSONObject(i);
					                    			// The pushing user's id is looked up through
					                    			// UserUtils to decide how the row's name, code and
					                    			// image are filled.
					                    			final long friendId=info.getLong("pushUserId");
					                    			
					                    			final User friendInfo=UserUtils.getUser(String.valueOf(friendId));
						                  	        final BadEvaluteInfo badEvaluateInfo=new BadEvaluteInfo();
						                  	      
						                  	        badEvaluateInfo.setGoodEvaluateCount(info.getLong("goodCommentCount"));
						                  	        badEvaluateInfo.setPushTime(info.getString("createTime"));
						                  	        badEvaluateInfo.setExpireTime(info.getString("expireTime"));
						                  			badEvaluateInfo.setBadEvaluateCount(info.getLong("badCommentCount"));
						                  			badEvaluateInfo.setUserId(String .valueOf(friendId));	
						                  			
						                  			long evaluateId=info.getLong("id");
						                  			badEvaluateInfo.setEvaluateId(evaluateId);
						                  			
						                  			int badStatus=info.getInt("status");
						                  			badEvaluateInfo.setStatus(badStatus);
						                  	        
						                  			// An unknown user gets friendStatus 0 and is added
						                  			// at once without name, code or image; a second
						                  			// request fills those fields in place when its
						                  			// answer arrives. The row keeps its position because
						                  			// the same object was added before that request was
						                  			// sent.
						                  			if(friendInfo==null)
						                  			{					
						                  				badEvaluateInfo.setFriendStatus(0);
						                  				badEvaluateList.add(badEvaluateInfo);
						                  				
						                  				try 
						                  				{
						                  					FinalHttp fh = new FinalHttp();
						                  					fh.configRequestExecutionRetryCount(3);//重新链接3次
						                  					fh.configTimeout(5000);
						                  					JSONObject newparam=new JSONObject();
						                  					newparam.put("userId", userId);
						                  					newparam.put("friendId", friendId);
						                  					fh.post(PushTools.getFriendInfoUrl(token),
			                							    new StringEntity(newparam.toString(), "UTF-8"), "application/json",
			                							          new AjaxCallBack<Object>()
			                							          {
														                				@Override
														                				public void onSuccess(Object t) 
														                				{
														                					if(t!=null && !t.toString().equals(""))
														                					{
														                					System.out.println("JsonStr:"+t.toString());
								        																			
								        														    JSONObject resultFriend;
						        																			
						        															try {
									        																resultFriend=new JSONObject(t.toString());
									        						                    					
																				                    	int statusFriend=resultFriend.getInt("status");
																				                    	
																				                    	// A non-200 answer or a JSON error leaves the row
																				                    	// with its user fields empty.
																				                    	if(statusFriend==200)
																				                    	{
																				                    		JSONObject infoObj=resultFriend.getJSONObject("friendInfo");
																				                    								                    							 
																				                    		badEvaluateInfo.setUserId(String.valueOf(friendId));
																				                    		badEvaluateInfo.setUserName(infoObj.getString("name"));
																				                    		badEvaluateInfo.setUserImg(infoObj.getString("imageUrl"));
																				                    		badEvaluateInfo.setUserCode(infoObj.getString("code"));
																				                    		
																				                    		// The item object is the one held in the list, so a
																				                    		// redraw shows the new fields without replacing
																				                    		// anything.
																				                    		mListAdapter.notifyDataSetChanged();
																				                    	}
						        									
							        														} 
						        															catch (JSONException e) {
							        																e.printStackTrace();
							        															}
														                					}
														                				}
							                							  });
			                                             			}
				                  										catch (UnsupportedEncodingException e) 
				                  										{
				                  											e.printStackTrace();
				                  										}
						                  										}
						                  										else
						                  										{
						                  											System.out.println(
							                  										"getUserName="+friendInfo.getUserName()+
							                  										" code="+friendInfo.getCode()+
							                  										" imge="+friendInfo.getUserImg()
							                  										);
						                  											
						                  											// A locally known user is marked friendStatus 1 and
						                  											// filled from the local record, with no further
						                  											// request.
						                  											badEvaluateInfo.setFriendStatus(1);
						                  											badEvaluateInfo.setUserId(String .valueOf(friendId));
						                  											badEvaluateInfo.setUserName(friendInfo.getUserName());							                  															
						                  											badEvaluateInfo.setUserImg(friendInfo.getUserImg());							                  															
						                  											badEvaluateInfo.setUserCode(friendInfo.getCode());
						                  											
						                  											badEvaluateList.add(badEvaluateInfo);
						                  										}
						                    								}
						                    							
						                    							// Load-more appends and moves the page counter on;
						                    							// refresh replaces the list and resets it. The
						                    							// counter advances only here, on a 200 answer, so a
						                    							// failed load-more asks for the same page next time.
						                    							if(bLoad)
						    			            					{
						    			                					mBadEvaluteList.addAll(badEvaluateList);
						    			                					listView.stopLoadMore();
						    			     							   
						    			                					badEvalutePage++;
						    			            					}
						    			            					else
						    			            					{
						    			                					mBadEvaluteList.clear();
						    			                					mBadEvaluteList.addAll(badEvaluateList);
						    			                					
						    			                					badEvalutePage=1;
						    			                					listView.stopRefresh(getDate());
						    			                					listView.NotRefreshAtBegin();
						    			            					}
						    			            					
						    			            					// Redraw after either path so the adapter picks up
						    			            					// the new size.
						    			            					mListAdapter.notifyDataSetChanged();
					                    							}
					                    							else
					                    							{
					                    								stopIndicator(bLoad);
					                    							}
					                    						}
																 catch (JSONException e) {
																	e.printStackTrace();
																	stopIndicator(bLoad);
																	
																	Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
																}

															
								}
							}

							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								stopIndicator(bLoad);
								// getActivity() is null once the fragment is detached, so the
								// toast is skipped then.
								if(getActivity()!=null)
								{
									Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
								}
							}
						});
					
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
					Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
				}
	}
	
	
	/**
	 * Ends whichever indicator the request belongs to; ending a refresh also stamps the current
	 * time as the last refresh.
	 */
	private void stopIndicator(boolean bLoad)
	{
		if(bLoad)
		{
			listView.stopLoadMore();
		}
		else
		{
			listView.stopRefresh(getDate());
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder
	{
		CircleImageView userImg;
		ImageView evaluate_img;
		TextView pushTime;
		TextView userName;
		TextView userCode;
		TextView good_evaluate;
		TextView bad_evaluate;
	}
	
	/**
	 * Renders mBadEvaluteList directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	class BadEvaluteAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private Context mContext;
		public BadEvaluteAdapter(Context context)
		{		
			// The inflater comes from the fragment's activity; the context argument is only
			// stored.
			mInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext=context;
		}
		@Override
		public int getCount()
		{
			return mBadEvaluteList==null?0:mBadEvaluteList.size();
		}

		@Override
		public BadEvaluteInfo getItem(int position)
		{
			return mBadEvaluteList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if(convertView==null)
			{
				convertView=mInflater.inflate(R.layout.item_evaluate, null);
				holder=new ViewHolder();
				holder.userImg=(CircleImageView)convertView.findViewById(R.id.userImg);
				holder.evaluate_img=(ImageView)convertView.findViewById(R.id.evaluate_img);
				holder.userName=(TextView)convertView.findViewById(R.id.userName);
				holder.userCode=(TextView)convertView.findViewById(R.id.userCode);
				holder.pushTime=(TextView)convertView.findViewById(R.id.pushTime);
				holder.good_evaluate=(TextView)convertView.findViewById(R.id.good_evaluate);
				holder.bad_evaluate=(TextView)convertView.findViewById(R.id.bad_evaluate);
				convertView.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)convertView.getTag();
			}
			
			// Listeners are set on every bind and capture this row's item, so a recycled row acts
			// on the item it currently shows.
			final BadEvaluteInfo item=mBadEvaluteList.get(position);
			// Status 0 marks an evaluation that can still be changed: its icon becomes a button
			// opening ChangeGoodEvaluateActivity. Any other status shows a fixed icon that is not
			// clickable.
			if(item.getStatus()==0)
			{
				holder.evaluate_img.setClickable(true);
				holder.evaluate_img.setImageResource(R.drawable.btn_changegood_selector);
				holder.evaluate_img.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v) 
					{
						Intent intent =new Intent(getActivity(),ChangeGoodEvaluateActivity.class);
						intent.putExtra("userId", userId);
						intent.putExtra("token", token);
						intent.putExtra("evaluateId", String .valueOf(item.getEvaluateId()));

						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// Request code 20 is the one onActivityResult handles; the evaluation id
						// travels as a string and is parsed back there.
						startActivityForResult(intent,20);
					}
					
				});
			}
			else
			{
				holder.evaluate_img.setImageResource(R.drawable.img_bad);
				holder.evaluate_img.setClickable(false);
			}
			
			holder.userImg.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) 
				{
					Intent intent=new Intent(getActivity(),FriendInfoActivity.class);
					intent.putExtra("userId", String .valueOf(item.getUserId()));
					// friendStatus tells FriendInfoActivity whether the user was found locally (1)
					// or not (0).
					intent.putExtra("friendStatus", item.getFriendStatus());
               
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	
					startActivity(intent);
				}
				
			});
			
			// The push time is inserted into the help_push_pushtime format string.
			holder.pushTime.setText(String.format(getResources().getString(R.string.help_push_pushtime), item.getPushTime()));
			holder.userName.setText(item.getUserName());
			holder.userCode.setText(item.getUserCode());
			holder.good_evaluate.setText(String.valueOf(item.getGoodEvaluateCount()));
			holder.bad_evaluate.setText(String .valueOf(item.getBadEvaluateCount()));
			
			// For a row still waiting on friend info the image URL may be empty; the later
			// notifyDataSetChanged binds the row again with the fetched URL.
			mImageLoader.loadImage(item.getUserImg(), holder.userImg, true);
			return convertView;
		}	
	}
	
	/**
	 * One bad-evaluation row. status comes from the server and selects the row's icon in getView;
	 * friendStatus is 1 for users found through UserUtils and 0 otherwise.
	 */
	private class BadEvaluteInfo 
	{
		long badEvaluateCount;
		long goodEvaluateCount;
		
		String userId;
		String userName;
		String userCode;
		String userImg;
		String pushTime;
		String expireTime;
		int status;
		int friendStatus=0;
		
		long evaluateId;
		public long getEvaluateId()
		{
			return evaluateId;
		}
		public void setEvaluateId(long evaluateId)
		{
			this.evaluateId=evaluateId;
		}
		
		public int getFriendStatus()
		{
			return friendStatus;
		}
		public void setFriendStatus(int friendStatus)
		{
			this.friendStatus=friendStatus;
		}
		
		public int getStatus()
		{
			return status;
		}
		public void setStatus(int status)
		{
			this.status=status;
		}
		
		public long getGoodEvaluateCount()
		{
			return goodEvaluateCount;
		}
		public void setGoodEvaluateCount(long goodEvaluateCount)
		{
			this.goodEvaluateCount=goodEvaluateCount;
		}
		
		public long getBadEvaluateCount()
		{
			return badEvaluateCount;
		}
		public void setBadEvaluateCount(long badEvaluateCount)
		{
			this.badEvaluateCount=badEvaluateCount;
		}
		public void setUserId(String userId)
		{
			this.userId=userId;
		}
		public String getUserId()
		{
			return userId;
		}
		
		public void setUserName(String userName)
		{
			this.userName=userName;
		}
		public String getUserName()
		{
			return userName;
		}
		
		public void setUserCode(String userCode)
		{
			this.userCode=userCode;
		}
		public String getUserCode()
		{
			return userCode;
		}
		
		public void setUserImg(String userImg)
		{
			this.userImg=userImg;
		}
		public String getUserImg()
		{
			return userImg;
		}
		
		public void setPushTime(String pushTime)
		{
			this.pushTime=pushTime;
		}
		public String getPushTime()
		{
			return pushTime;
		}
		
		public void setExpireTime(String expireTime)
		{
			this.expireTime=expireTime;
		}
		public String getExpireTime()
		{
			return expireTime;
		}
	}
	
	
	/**
	 * Formats the current time as month, day, hour and minute with Chinese unit characters, for
	 * the last-refresh label; a new formatter is built on each call.
	 */
	public String getDate()
	{
		SimpleDateFormat sdf = new  SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
		String str = sdf.format(curDate);
		return str;
	}
	
	
	class MyIXListViewRefreshListener implements IXListViewRefreshListener
	{

		@Override
		public void onRefresh()
		{
			// A refresh always asks for page 1.
			GetBadEvalute(1,size, false);
		}
		
	}
	
	class MyIXListViewLoadMore implements IXListViewLoadMore
	{

		@Override
		public void onLoadMore()
		{
			// Asks for the page after the last one loaded; badEvalutePage changes only when that
			// page arrives with status 200.
			GetBadEvalute(badEvalutePage+1,size, true);
		}
		
	}
	
	
	@Override  
    public void onPause() 
	{  
        super.onPause();      
    } 
	
	
	@Override 
	public void onSaveInstanceState(Bundle outState) 
	{  
        super.onSaveInstanceState(outState);  
        Log.e("test", "onSaveInstanceState");  
    }  
    
    /**
     * Looks in the fragment's arguments for a nested bundle under a fixed key and returns true,
     * with a log line, when it exists; with no arguments or no such bundle it returns false.
     */
    private boolean restoreStateFromArguments()
    {  
        Bundle b = getArguments();  
        if (b != null) 
        {   
            Bundle savedInstanceState = b.getBundle("internalSavedViewState8954201239547");  
            if (savedInstanceState != null) 
            {    
                Log.e("test", "restoreStateFromArguments");  
                return true;  
            }  
        }  
        return false;  
    }  
    
    @Override 
    public void onStop() 
    {  
        super.onStop();  
        Log.e("test", "onStop");  
    }  
    
  

    @Override  
    public void onDestroyView() 
    {  
        super.onDestroyView();  
        Log.e("test", "onDestroyView");  
    } 
    
    
    @Override
    public void onResume() 
    {
    	super.onResume();
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		System.out.println("--------------fragment good evaluate requestCode---------"+requestCode+" resultCode="+resultCode);
        // Only request code 20, sent by the change button in getView, is handled; every result
        // still goes on to the superclass.
        switch (requestCode) {
            case 20:
                if(resultCode==Activity.RESULT_OK)
                {
                	
                	// The id was sent as a string, so it is parsed back to compare with the stored
                	// long ids. The loop stops after removing the first match, so removing while
                	// iterating cannot skip an entry.
                	long updateEvaluateId=Long.parseLong(data.getStringExtra("evaluateId"));
                	for(int i=0;i<mBadEvaluteList.size();i++)
                	{
                		if(mBadEvaluteList.get(i).getEvaluateId()==updateEvaluateId)
                		{
                			mBadEvaluteList.remove(i);
                			break;
                		}
                	}
                	
                	mListAdapter.notifyDataSetChanged();
                	((HelpPushedEvaluateIndexActivity)getActivity()).updateGoodEvaluate();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
