/*
 * Shows the signed-in user's incoming friend requests in a pull-to-refresh, load-more list, and a
 * search box that looks up one user and can send that user a friend request. Each network call
 * runs on its own worker thread, which holds the activity only through a WeakReference and calls a
 * do* method on it. The do* method posts JSON over HTTP and reports back through mHandler with a
 * message code: 2 for the request list, 3 for search and 4 for add-friend. The handler updates the
 * views on the main thread. State shared between the worker threads and the handler lives in the
 * activity fields: friendRequestList, friendRequestPage, queryKey and searchFriendInfo.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.adapter.FriendRequestAdapter;
import com.jalrito.push.model.User;
import com.jalrito.push.util.InputTools;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.CircleImageView;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestActivity extends Activity
{
	private XListView friendRequestListView;

	/**
	 * Shared singleton loader; it is used here only for the search result's avatar, while list
	 * avatars go through the adapter with the same options.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * URIs that have already faded in once, so AnimateFirstDisplayListener animates each image
	 * only on its first load; wrapped in a synchronized list.
	 */
	private List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());
	
	/**
	 * Backing list handed to the adapter; only the handler's case 2 replaces or extends it.
	 */
	private List<User> friendRequestList = new ArrayList<User>();
	private FriendRequestAdapter friendRequestAdapter;
	
	/**
	 * Last page that loaded successfully; load-more asks for this plus one and a refresh resets it
	 * to 1.
	 */
	private int friendRequestPage = 1;
    /**
     * Page size used for both refresh and load-more requests.
     */
    private int size = 10;
    private boolean isLoad = false;
	private String refreshDate = "";
	/**
	 * Empty until onCreate reads the saved login values; every request sends userId in the body
	 * and token in the URL.
	 */
	private String userId = ""; 
	private String token = ""; 

	private GetFriendRequestThread getFriendRequestThread;
	
	private ImageView add_friend;	
	private ImageView back;
	
	private EditText search_friend;
	private Button search_friend_img;
	private ImageView ivDeleteText;
	
	private String queryKey = "";
	/**
	 * A single object that each search overwrites in place; the handler and the result-row click
	 * both read it after a search completes.
	 */
	private User searchFriendInfo = new User();
	 
	
	private LinearLayout search_result_layout;
	private CircleImageView search_user_img;
	private TextView search_user_add_name;
	private TextView search_user_name;
	private TextView search_user_code;
	private RelativeLayout search_user_add_op;
	
	@Override
    protected void onResume()
    {
		// Starting a refresh on every resume reloads page 1 whenever the user comes back, for
		// example after accepting a request in another screen.
		friendRequestListView.startRefresh();
	    super.onResume();
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_friend_request);
	    SharedPreferences settings = getSharedPreferences("push", Activity.MODE_PRIVATE);
		userId = settings.getString("userId", ""); 
		token =  settings.getString("token", ""); 
		
		 // Shows the logo when the URI is empty or the load fails, caches in memory and on disk,
		 // and rounds corners with radius 20; the adapter receives the same options.
		 options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.logo_green)
			.showImageOnFail(R.drawable.logo_green)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new RoundedBitmapDisplayer(20)).build();
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
            public void onClick(View arg0)
            {
				FriendRequestActivity.this.finish();	             
            }
		});
		search_friend = (EditText)findViewById(R.id.search_friend);
		// Only the keyboard's search action starts a search; returning true consumes that action
		// and returning false lets other actions fall through.
		search_friend.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean flag = false;
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					InputMethodManager imm = (InputMethodManager)
					search_friend.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(FriendRequestActivity.this.getCurrentFocus().getWindowToken(),
				    	InputMethodManager.HIDE_NOT_ALWAYS);
					// The trimmed text is stored in the shared field because doGetFriendThread
					// reads it later on the worker thread.
					queryKey = search_friend.getText().toString().trim();
					GetFriendThread getFriendThread = new GetFriendThread(FriendRequestActivity.this, 1, 20, false);
					getFriendThread.start();
					flag = true;
				}
			
				return flag;
			}		});
		
		ivDeleteText = (ImageView)findViewById(R.id.ivDeleteText);
		ivDeleteText.setOnClickListener(new View.OnClickListener() { 
		        @Override 
			   	public void onClick(View v) { 
		        	search_friend.setText(""); 
		        } 
		 });
		
	    // Shows the clear button only while the box holds text, so clearing it through
	    // ivDeleteText also hides the button.
	    search_friend.addTextChangedListener(new TextWatcher()
		{
		
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
		
			@Override
			public void afterTextChanged(Editable s)
			{
				    if(s.length() == 0){
				    	ivDeleteText.setVisibility(View.GONE);
				    }else{
				    	ivDeleteText.setVisibility(View.VISIBLE);
				    }
			}
		});

	    search_friend_img = (Button)findViewById(R.id.search_friend_img);
	    // The search button goes through MultipleClickProcess, which ignores repeat taps for two
	    // seconds.
	    search_friend_img.setOnClickListener(new MultipleClickProcess());  
	
		search_result_layout = (LinearLayout)findViewById(R.id.search_result_layout);
		
		// Opens the profile of the last search result; REORDER_TO_FRONT brings an existing
		// FriendInfoActivity forward instead of stacking another one.
		search_result_layout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
            public void onClick(View arg0)
            {
				Intent intent = new Intent(FriendRequestActivity.this,
						FriendInfoActivity.class);
				intent.putExtra("userId",
						String.valueOf(searchFriendInfo.getUserId()));
				intent.putExtra("friendStatus",
						searchFriendInfo.getFriendStatus());
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
            }
		});
		search_user_img = (CircleImageView)findViewById(R.id.search_user_img);
		
		search_user_add_name = (TextView)findViewById(R.id.search_user_add_name);
		
		search_user_name = (TextView)findViewById(R.id.search_user_name);
		
		search_user_code = (TextView)findViewById(R.id.search_user_code);
		
		search_user_add_op = (RelativeLayout)findViewById(R.id.search_user_add_op);
		add_friend = (ImageView)findViewById(R.id.add_friend);
		add_friend.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
            public void onClick(View arg0)
            {
				Intent intent = new Intent(FriendRequestActivity.this, AddFriendActivity.class);  
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
            }
		});
		
		friendRequestListView = (XListView)findViewById(R.id.friendRequestListView);
		// The adapter gets the same list instance plus the login values so that its rows can make
		// their own calls.
		friendRequestAdapter = new FriendRequestAdapter(FriendRequestActivity.this, friendRequestList , options, userId, token);
		friendRequestListView.setAdapter(friendRequestAdapter);
		// Pulling down calls onRefresh, which fetches page 1; scrolling to the end calls
		// onLoadMore, which fetches the next page.
		friendRequestListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		friendRequestListView.setPullLoadEnable(new MyIXListViewLoadMore());
		
		friendRequestListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
            @Override  
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {  

            	// position 0 is the list header
            	User friendInfo = (User)friendRequestAdapter.getItem(position - 1);
            	
    			Intent intent = new Intent(FriendRequestActivity.this,
    					FriendInfoActivity.class);
    			intent.putExtra("userId",
    					String.valueOf(friendInfo.getUserId()));
    			// Rows from the request list always open the profile with friendStatus 0.
    			intent.putExtra("friendStatus", 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivity(intent);
            }     	        
        }); 
		// isLoad starts false on every new instance, so creation stamps the refresh time, binds
		// the still-empty list and triggers the first page-1 fetch.
		if (!isLoad)
		{
			isLoad = true;
			refreshDate = getDate();
			friendRequestListView.setRefreshTime(refreshDate);
			friendRequestAdapter.addData(friendRequestList);
			friendRequestAdapter.notifyDataSetChanged();
			friendRequestListView.startRefresh();
		}
		else
		{
			friendRequestListView.NotRefreshAtBegin();
		}	    
    }

	 /**
	  * Runs on a worker thread. On HTTP status 200 it parses every row and posts what=2 with the
	  * rows in obj and result 4 for load-more or 3 for refresh. Any other outcome posts result 1.
	  * For example, if the response is null, status stays -1; if the status is 200 but a row is
	  * missing "code", the JSONException skips to the failure message with status 200 and result
	  * 1.
	  */
	 private void doGetFriendRequestThread(int page, int size, boolean bLoad)
    {
	    int status = -1;
		JSONObject param = new JSONObject();	    
	    try
        {
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			// Blocking network call; it must stay off the main thread, which is why only the
			// worker threads call this method.
			JSONObject result = PushTools.HttpPost(PushTools.friendRequestUrl(token), param);
			if (result != null)
			{
				status = result.getInt("status");
				if (status == 200)
				{					
					JSONArray list = result.getJSONArray("list");					
					List<User> friendTempList = new ArrayList<User>();
					// Every row must carry id, name, gender, imageUrl, code and mobile; one
					// missing key discards the whole page.
					for (int i = 0; i < list.length(); i++)
					{
						JSONObject friendRequestJson = (JSONObject)list.get(i);
						   
					    User friendInfo = new User();
					    long id = friendRequestJson.getLong("id");
					    friendInfo.setUserId(id);			
						String name = friendRequestJson.getString("name");
						friendInfo.setUserName(name);
						int gender = friendRequestJson.getInt("gender");
						friendInfo.setGender(gender);
						
						String url = friendRequestJson.getString("imageUrl");
						friendInfo.setUserImg(url);
						
						String code = friendRequestJson.getString("code");
						friendInfo.setCode(code);
												
						String mobile = friendRequestJson.getString("mobile");
						friendInfo.setMobile(mobile);					
						
						friendTempList.add(friendInfo);    
					}
					
					Message msg = new Message();
					msg.what = 2;				
					Bundle data = new Bundle();
					msg.obj = friendTempList;
					if (bLoad)
					{
						data.putInt("result", 4);
					}
					else
					{
						data.putInt("result", 3);
					}
					
					data.putInt("status",
							status);
					msg.setData(data);
					mHandler.sendMessage(msg);
					// Returning here keeps the failure message below from also being sent.
					return;
				}				
			}			
		}
		catch (JSONException e)
		{
	        e.printStackTrace();
		}
	      
		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		data.putInt("status",
				status);
		data.putInt("result", 1);
		msg.setData(data);
		mHandler.sendMessage(msg);
    }
	/**
	 * Debounces the search button: the first tap clears flag and starts the search, and TimeThread
	 * sets flag again after 2000 ms, so taps in between do nothing.
	 */
	public class MultipleClickProcess implements View.OnClickListener
	{
		private boolean flag = true;
	
		private synchronized void setFlag()
		{
			this.flag = false;
		}
	
		@Override
		public void onClick(View view)
		{
			if (flag)
			{
				setFlag();
				InputTools.HideKeyboard(view);
				queryKey = search_friend.getText().toString().trim();
				GetFriendThread getFriendThread = new GetFriendThread(FriendRequestActivity.this, 1, 20, false);
				getFriendThread.start();
				new TimeThread().start();
			}
		}
	
		// re-enables clicks after two seconds
		private class TimeThread extends Thread
		{
			@Override
			public void run()
			{
				try
				{
					sleep(2000);
					flag = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
    /**
     * Text for the list's last-refresh label, formatted as month, day and then hour:minute in the
     * China locale.
     */
    public String getDate()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		return sdf.format(new Date());
	}
    
	/**
	 * Worker-thread search. It fills searchFriendInfo from the first row of the result and posts
	 * what=3 with result 3. An empty list posts result 2, and a missing response or a parse error
	 * posts result 1. The fields are written before the message is sent, so the handler reads
	 * complete data.
	 */
	private void doGetFriendThread(int page, int size, boolean bLoad)
    {		
	    int status = -1;
		JSONObject param = new JSONObject();	    
	    try
        {
			param.put("userId", userId);
			param.put("query", queryKey);			
			param.put("page", page);
			param.put("size", size);
			JSONObject result = PushTools.HttpPost(PushTools.searchUserInfoUrl(token), param);
			if (result != null)
			{
				status = result.getInt("status");
				if (status == 200)
				{					
					JSONArray list = result.getJSONArray("list");					
					// only the first search result is shown
					for (int i = 0;  i < list.length(); i++)
					{
						JSONObject friendRequestJson = (JSONObject)list.get(i);
						   
					    searchFriendInfo.setUserId(friendRequestJson.getLong("id"));			
						String name = friendRequestJson.getString("name");
						searchFriendInfo.setUserName(name);
						int gender = friendRequestJson.getInt("gender");
						searchFriendInfo.setGender(gender);
						
						String url = friendRequestJson.getString("imageUrl");
						searchFriendInfo.setUserImg(url);
						
						String code = friendRequestJson.getString("code");
						searchFriendInfo.setCode(code);
						
						String mobile = friendRequestJson.getString("mobile");
						searchFriendInfo.setMobile(mobile);
						
						int friendStatus = friendRequestJson.getInt("friendStatus");
						searchFriendInfo.setFriendStatus(friendStatus);
					
						Message msg = new Message();
						msg.what = 3;				
						Bundle data = new Bundle();
						data.putInt("status",
								status); 
						data.putInt("result", 3);
						msg.setData(data);
						mHandler.sendMessage(msg);
						return;
					}
					// Reached only when the list is empty, since the loop returns on its first
					// row.
					Message msg = new Message();
					msg.what = 3;				
					Bundle data = new Bundle();
					data.putInt("status",
							status); 
					data.putInt("result", 2);
					msg.setData(data);
					mHandler.sendMessage(msg);
					return;
				}				
			}			
		}
		catch (JSONException e)
		{
	        e.printStackTrace();
		}
	      
		Message msg = new Message();
		msg.what = 3;
		Bundle data = new Bundle();
		data.putInt("status",
				status);
		data.putInt("result", 1);
		msg.setData(data);
		mHandler.sendMessage(msg);
    }
	
	/**
	 * Asks the server to send a friend request from userId to friendId and reports the status and
	 * the server's message back as what=4.
	 */
	private void doAddFriendThread(String friendId)
    {
	    int status = -1;
		JSONObject param = new JSONObject();
		String message = "";
		try
		{
			param.put("userId", userId);
			param.put("friendId", friendId);
			
			JSONObject result = PushTools.HttpPost(PushTools.addFriendUrl(token), param);
			if (result != null)
			{
				status = result.getInt("status");	
				message = result.getString("message");
			}
		}
		catch (JSONException e)
		{
	        e.printStackTrace();
		}
		finally
        {
			Message msg = new Message();
			msg.what = 4;
			Bundle data = new Bundle();
			data.putInt("status",
					status);
			// friendId comes from OnAddOpClickListener as the text of a long, so it parses back to
			// the same number.
			data.putLong("friendId", Long.parseLong(friendId));
			data.putString("message", message);
			msg.setData(data);
			mHandler.sendMessage(msg);
        }
	    
    }
	
	/**
	 * Click handler for the Add label, bound to the user id that was found when the label was set
	 * up; it debounces for two seconds like MultipleClickProcess.
	 */
	public class OnAddOpClickListener implements View.OnClickListener
	{
		private boolean flag = true;
		private long friendId;

		public OnAddOpClickListener(long friendId)
		{
			this.friendId = friendId;
		}

		private synchronized void setFlag()
		{
			this.flag = false;

		}

		@Override
		public void onClick(View view)
		{
			if (flag)
			{
				setFlag();
				InputTools.HideKeyboard(view);
				queryKey = search_friend.getText().toString().trim();
				AddFriendThread addFriendThread = new AddFriendThread(FriendRequestActivity.this, ""
						+ friendId);
				addFriendThread.start();
				new TimeThread().start();
			}
		}

		// re-enables clicks after two seconds
		private class TimeThread extends Thread
		{
			@Override
			public void run()
			{
				try
				{
					sleep(2000);
					flag = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	// 发送新好友广播消息
	public void sendBroadCast()
	{
		// The action and PUSH_TYPE extra are what a push receiver listens for to learn that a new
		// friend request was sent.
		Intent intent = new Intent("com.jalrito.push.pushbroadcast");
		intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.PUSHFRIENDNEW_TYPE);
		sendBroadcast(intent);
	}

    /**
     * Created while the activity is constructed on the main thread, so every message that worker
     * threads send here is handled on the UI thread and may touch views.
     */
    private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			switch (msg.what)
			{			
				// Shows the text in "msgdata" as a toast; nothing is shown when that key is
				// absent.
				case 1:
					String msgstr = msg.getData().getString("msgdata");
					if (msgstr != null)
					{
						Toast.makeText(FriendRequestActivity.this, msgstr, Toast.LENGTH_SHORT).show();
					}
					break;				
				// Result of a friend-request page fetch.
				case 2:
				{
					Bundle data = msg.getData();
					int status = data.getInt("status");
					int result = -1;
					// A status other than 200 stops both spinners, shows the error and breaks out
					// before the result switch, so result stays -1.
					if (status == 200)
					{
						result = data.getInt("result", -1);
						
						// Result 3 (refresh) replaces the list and result 4 (load-more) appends to
						// it; with result 1 the list is left as it was.
						if (result == 3 || result == 4)
						{
							@SuppressWarnings("unchecked")
							List<User> newRows = (List<User>) msg.obj;
							if (result == 3)
							{
								friendRequestList.clear();
							}
							friendRequestList.addAll(newRows);
						}
						// The adapter is refreshed for every status-200 message, including result
						// 1, so it always matches friendRequestList.
						friendRequestAdapter.refresh(friendRequestList);
						friendRequestAdapter.notifyDataSetChanged();
					}
					else
					{						
						System.out.println("--------网络信号不佳------------");
						friendRequestListView.stopRefresh(getDate());
						friendRequestListView.stopLoadMore();
						friendRequestListView.NotRefreshAtBegin();
						PushTools.showErrorMsg(FriendRequestActivity.this,status);
						break;
						
					}
					// Settles the list view's indicators and the page counter according to which
					// request finished.
					switch (result)
					{
						case 1:
						{
							System.out.println("--------网络信号不佳------------");
							friendRequestListView.stopRefresh(getDate());
							friendRequestListView.stopLoadMore();
							friendRequestListView.NotRefreshAtBegin();
							break;
						}
						case 2:
						{
							
							friendRequestListView.stopLoadMore();	
							break;
						}
						case 3:
						{
							// A refresh always loads page 1, so the counter goes back to 1 before
							// any further load-more.
							friendRequestPage = 1;
							friendRequestListView.stopRefresh(getDate());
							friendRequestListView.NotRefreshAtBegin();
							break;
						}
						case 4:
						{							
							friendRequestListView.stopLoadMore();	            
							// Incremented only after a successful load-more; from page 1,
							// load-more asks for page 2 and, once it succeeds, the counter becomes
							// 2 and the next request asks for page 3.
							friendRequestPage++;
							break;
						}
						default:
						{
							break;
						}
					}
					break;
				}
		
				// Result of a user search; any outcome other than a found user hides the result
				// row.
				case 3:
				{
					Bundle data = msg.getData();
					int status = data.getInt("status");
					if (status == 200)
					{
						int result = data.getInt("result", -1);
						switch (result)
						{
							case 1:
							{							
								search_result_layout.setVisibility(View.GONE);
								break;
							}
							case 2:
							{
								Toast.makeText(FriendRequestActivity.this, "未搜索到记录", Toast.LENGTH_SHORT).show();
								search_result_layout.setVisibility(View.GONE);
								break;
							}
							case 3:
							{
								search_user_name.setText(searchFriendInfo.getUserName());
								search_user_code.setText(searchFriendInfo.getCode());

								
								// Parses the saved userId as a long to recognise the user's own
								// account; the label then shows the self text and cannot be
								// clicked.
								if (searchFriendInfo.getUserId() == Long
										.parseLong(userId)) {
									search_user_add_name.setText("自己");
									search_user_add_name
											.setBackgroundDrawable(FriendRequestActivity.this
													.getResources()
													.getDrawable(
															R.drawable.btn_important));
									search_user_add_name.setOnClickListener(null);
								} else {
									// friendStatus 0 shows a clickable Add label, 1 shows already
									// added and 10 shows pending, and the last two cannot be
									// clicked. Any other value leaves the label as it was from the
									// previous search.
									switch (searchFriendInfo
											.getFriendStatus()) {
									case 0:
										search_user_add_name.setText("添加");
										search_user_add_name
												.setBackgroundDrawable(FriendRequestActivity.this
														.getResources()
														.getDrawable(
																R.drawable.btn_important));
										search_user_add_name
												.setOnClickListener(new OnAddOpClickListener(
														searchFriendInfo
																.getUserId()));
										break;
									case 1:
										search_user_add_name.setText("已添加");
										search_user_add_name
												.setBackgroundDrawable(FriendRequestActivity.this
														.getResources()
														.getDrawable(
																R.drawable.btn_important));
										search_user_add_name.setOnClickListener(null);
										break;
									case 10:
										search_user_add_name.setText("请求中");
										search_user_add_name
												.setBackgroundDrawable(FriendRequestActivity.this
														.getResources()
														.getDrawable(
																R.drawable.text_pushred_bg));
										search_user_add_name.setOnClickListener(null);
										break;
									default:
										break;
								}
								}

								
								search_result_layout.setVisibility(View.VISIBLE);
								// Loads the avatar with the shared options; the first load of each
								// URI fades in through animateFirstListener.
								imageLoader.displayImage(searchFriendInfo.getUserImg(), search_user_img, options, animateFirstListener);
								break;
							}
							case 4:
							{
								search_result_layout.setVisibility(View.GONE);
								break;
							}
							default:
							{
								search_result_layout.setVisibility(View.GONE);
								break;
							}
						}
			
					} else
					{
						
						search_result_layout.setVisibility(View.GONE);
						PushTools.showErrorMsg(FriendRequestActivity.this,status);
					}
					break;
				}
				// Result of sending a friend request.
				case 4:
				{
					
					Bundle data = msg.getData();
					int status = data.getInt("status", -1);
					if (status == 200)
					{
						// On success the label switches to requested and stops taking clicks, so
						// the same request is not sent twice from this row.
						search_user_add_name.setText("已请求");
						search_user_add_name.setOnClickListener(null);
									
						Toast.makeText(FriendRequestActivity.this, "已发送好友请求,等待对方同意", Toast.LENGTH_SHORT).show();
						sendBroadCast();
					} else
					{
						PushTools.showErrorMsg(FriendRequestActivity.this,status);
					}
					
					break;
				}
				default:
					break;
			}
		}		
	};	
     
	/**
	 * Holds the activity only weakly, so a pending request does not keep a finished activity
	 * alive; if the activity has been collected, the fetch is skipped.
	 */
	private static class GetFriendRequestThread extends Thread
	{
		WeakReference<FriendRequestActivity> mThreadActivityRef;

		int page;
		int size;
		boolean bLoad = false;		
		public GetFriendRequestThread(FriendRequestActivity activity, int page, int size, boolean bLoad)
		{
			mThreadActivityRef = new WeakReference<FriendRequestActivity>(activity);	

			this.page=page;
			this.size=size;
			this.bLoad = bLoad;
		}

		@Override
		public void run()
		{
			if (mThreadActivityRef == null)
			{
				System.out.println("--------mThreadActivityRef null----------");
				return;
			}
			if (mThreadActivityRef.get() != null)
			{
				mThreadActivityRef.get().doGetFriendRequestThread(page ,size, bLoad);
			}
			else
			{
				System.out.println("--------mThreadActivityRef null   2----------");
			}
		}
	}	
	class MyIXListViewRefreshListener implements IXListViewRefreshListener
	{

		@Override
		public void onRefresh()
        {  
			// Refresh always asks for page 1; the handler's result 3 then replaces the list.
			getFriendRequestThread = new GetFriendRequestThread(FriendRequestActivity.this  ,1 ,size, false);
			getFriendRequestThread.start();
        }
		
	}
	
	class MyIXListViewLoadMore implements IXListViewLoadMore
	{

		@Override
        public void onLoadMore()
        {
			// Asks for the page after the last one that loaded; friendRequestPage moves forward
			// only when the handler receives result 4.
			getFriendRequestThread = new GetFriendRequestThread(FriendRequestActivity.this  ,friendRequestPage + 1 ,size, true);
			getFriendRequestThread.start();
        }
	}
		
	/**
	 * Runs a user search with the same weak-reference pattern; run always passes page 1 and size
	 * 20 and ignores the page and size fields.
	 */
	private static class GetFriendThread extends Thread
	{
		WeakReference<FriendRequestActivity> mThreadActivityRef;

		int page;
		int size;
		boolean bLoad = false;		
		public GetFriendThread(FriendRequestActivity activity, int page, int size, boolean bLoad)
		{
			mThreadActivityRef = new WeakReference<FriendRequestActivity>(activity);	

			this.page=page;
			this.size=size;
			this.bLoad = bLoad;
		}

		@Override
		public void run()
		{
			if (mThreadActivityRef == null)
			{
				System.out.println("--------mThreadActivityRef null----------");
				return;
			}
			if (mThreadActivityRef.get() != null)
			{
				mThreadActivityRef.get().doGetFriendThread(1 ,20, bLoad);
			}
			else
			{
				System.out.println("--------mThreadActivityRef null   2----------");
			}
		}
	}
	
	/**
	 * Runs doAddFriendThread for one friend id with the same weak-reference pattern.
	 */
	private static class AddFriendThread extends Thread
	{
		WeakReference<FriendRequestActivity> mThreadActivityRef;

		String friendId;
		public AddFriendThread(FriendRequestActivity activity, String friendId)
		{
			mThreadActivityRef = new WeakReference<FriendRequestActivity>(activity);	

			this.friendId = friendId;
		}

		@Override
		public void run()
		{
			if (mThreadActivityRef == null)
			{
				System.out.println("--------mThreadActivityRef null----------");
				return;
			}
			if (mThreadActivityRef.get() != null)
			{
				mThreadActivityRef.get().doAddFriendThread(friendId);
			}
			else
			{
				System.out.println("--------mThreadActivityRef null   2----------");
			}
		}
	}

	/**
	 * Fades in a loaded image for 500 ms only the first time its URI completes loading; later
	 * loads of the same URI appear without the animation.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener
	{

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		{
			if (loadedImage != null)
			{
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay)
				{
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
