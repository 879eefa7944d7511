/*
 * Shows the signed-in user's friend list, with search, pull-to-refresh, paged loading and
 * deletion. The user id and token come from shared preferences, and every request sends them.
 * Fetches and deletes run on worker threads. Each thread posts a JSON request and then sends a
 * Message to mHandler: what 2 carries list results with codes 1 to 4, and what 3 carries the
 * deletion outcome. Only the handler, on the UI thread, changes friendList, friendPage and the
 * adapter. Worker threads read userId, token and queryKey directly when they run, so a search key
 * set in the UI takes effect on the next fetch that starts.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.adapter.FriendAdapter;
import com.jalrito.push.model.User;
import com.jalrito.push.util.InputTools;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.DialogDelFriend;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFriendActivity extends Activity 
{
    private ImageView back;
    private TextView editName;
    private EditText search_friend;
    private Button search_friend_img;
    private ImageView ivDeleteText;
    private XListView friendListView;
    /**
     * Backing list for the adapter. The handler replaces, appends to or removes from it. Item
     * clicks and deletions index into it.
     */
    private List<User> friendList = new ArrayList<User>();
    private FriendAdapter friendAdapter;
    /**
     * Last page merged into friendList. Load-more asks for friendPage + 1. The handler resets it
     * to 1 on result 3 and increments it on result 4.
     */
    private int friendPage = 1;
    /**
     * Page size sent as "size" with every friend query.
     */
    private int size = 10;
    /**
     * Set to true in onCreate just before the first refresh starts.
     */
    private boolean isLoad = false;
    private DisplayImageOptions options;
    private String refreshDate = "";
    /**
     * Search term sent as "query". It is set from the trimmed search box when a search is
     * triggered. The handler clears it after an empty result from a refresh.
     */
    private String queryKey = "";
    /**
     * Both read from the "push" preferences in onCreate, defaulting to an empty string when
     * absent.
     */
    private String userId = "";
    private String token = "";
    /**
     * Delete-mode flag shared with the adapter. The header label toggles it, and a successful
     * delete resets it.
     */
    private boolean bEdit = false;
    private DialogDelFriend delFriendDialog;
	
	/**
	 * A refresh always asks for page 1 with bLoad false, so a non-empty result replaces the whole
	 * list.
	 */
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() 
		{
			getMyFriendThread = new GetMyFriendThread(MyFriendActivity.this, 1, size, false);
    		getMyFriendThread.start();
		}
		
	}
	
	/**
	 * Requests the page after friendPage with bLoad true. friendPage only advances when the
	 * handler gets result 4, so after an empty or failed load the next load-more asks for the same
	 * page again.
	 */
	class MyIXListViewLoadMore implements IXListViewLoadMore {

		@Override
		public void onLoadMore() 
		{
			getMyFriendThread = new GetMyFriendThread(MyFriendActivity.this, friendPage + 1, size, true);
			getMyFriendThread.start();
		}	
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_friend);
		
		SharedPreferences settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		               
		// Avatars fall back to the logo for empty or failed URLs, are cached in memory and on
		// disk, and are drawn with corner radius 20.
		options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.logo_green)
                .showImageOnFail(R.drawable.logo_green)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				InputTools.HideKeyboard(v);
				MyFriendActivity.this.finish();
			}
			
		});
		
		editName = (TextView) findViewById(R.id.editName);
		editName.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Flips delete mode, swaps the label between confirm and edit, and redraws the
				// rows with the new flag.
				bEdit = !bEdit;
				if( bEdit )
					editName.setText("确定");
				else
					editName.setText("编辑");
				friendAdapter.setEdit(bEdit);
				friendAdapter.notifyDataSetChanged();
			}
			
		});
		
		search_friend = (EditText) findViewById(R.id.search_friend);
		search_friend.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
			@Override  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){  
                boolean flag = false;  
                // Only the keyboard's search action is handled; returning true consumes it. Any
                // other action returns false, so the default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){  
                    InputMethodManager imm = (InputMethodManager)search_friend.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
                    
                    // Same steps as the search button: hide the keyboard, take the trimmed text as
                    // the key, then start a list refresh.
                    queryKey = search_friend.getText().toString().trim();
                    friendListView.startRefresh();
                    
                    flag = true;  
                }  
 
                return flag;  
            }  
        });
		
		search_friend_img = (Button) findViewById(R.id.search_friend_img);
		search_friend_img.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				InputTools.HideKeyboard(v);
				queryKey = search_friend.getText().toString().trim();
				friendListView.startRefresh();
			}
			
		});
		
		ivDeleteText = (ImageView)findViewById(R.id.ivDeleteText);
		ivDeleteText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Clearing the box fires afterTextChanged, which hides this icon. It does not
				// touch queryKey or reload the list.
				search_friend.setText("");				
			}
		});
        
		search_friend.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
					
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
				
			@Override
			public void afterTextChanged(Editable s) 
			{
				// The clear icon is shown only while the box holds text.
				if( s.length() == 0 )
				{
					ivDeleteText.setVisibility(View.GONE);
				}
				else
				{ 
					ivDeleteText.setVisibility(View.VISIBLE);
				}
			}
        });  
		
		friendListView = (XListView) findViewById(R.id.friendListView);
		friendAdapter = new FriendAdapter(this, friendList, options);
		friendAdapter.setOnDelOpCallback(new FriendAdapter.OnDelOpCallback()
		{
			@Override
			public void onDelOp(User friendInfo, int handleCode)
			{
				// Only handleCode -1 opens the delete dialog; other codes are ignored.
				switch(handleCode)
				{
					case -1:
						// The dialog sits at the bottom, fills the width and wraps its height.
						delFriendDialog = new DialogDelFriend(MyFriendActivity.this, R.style.musicFolderDialogstyle);
						delFriendDialog.setCanceledOnTouchOutside(true);
						Window window = delFriendDialog.getWindow();
						window.setGravity(Gravity.BOTTOM);
						window.setWindowAnimations(R.style.musicFolderDialogstyle);
						window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
						// The dialog keeps the chosen friend and hands it back on confirm, so the
						// id used for deletion comes from the dialog.
						delFriendDialog.setFriendInfo(friendInfo);
						delFriendDialog.setOnCloseCallback(new DialogDelFriend.OnCloseCallback()
						{
							@Override
							public void onDismiss(int dismissType)
							{
								// Only dismissType 1 starts a deletion; any other type just closes
								// the dialog.
								switch(dismissType)
								{
									case 1:
										Toast.makeText(MyFriendActivity.this, "正在删除好友，请耐心等候...", Toast.LENGTH_SHORT).show();
										(new DelFriendThread(delFriendDialog.getFriendInfo().getUserId())).start();
										break;
									default:
										break;
								}
							}
						});
						delFriendDialog.show();
						break;
					default:
						break;
				}
			}
		});
		friendListView.setAdapter(friendAdapter);
		friendListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		friendListView.setPullLoadEnable(new MyIXListViewLoadMore());
		friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) 
			{ 
				Intent intent = new Intent(MyFriendActivity.this, FriendInfoActivity.class);
				// Row positions from this list view run one ahead of friendList, so position pos
				// maps to index pos - 1.
				intent.putExtra("userId", String.valueOf(friendList.get(pos-1).getUserId()));
				intent.putExtra("friendStatus", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		// On a fresh instance this stamps the refresh time, binds the still-empty list, and starts
		// the first refresh.
		if( isLoad == false )
		{
			isLoad = true;
			refreshDate = getDate();
			friendListView.setRefreshTime(refreshDate);
			friendAdapter.addData(friendList);
			friendAdapter.notifyDataSetChanged();
			friendListView.startRefresh();
		}
		else
		{
			friendListView.NotRefreshAtBegin();
		}
	}
	
	private GetMyFriendThread getMyFriendThread;
    /**
     * Static, holding the activity only weakly, so a running request does not keep a closed
     * activity alive. If the activity has been collected, the thread logs and exits without a
     * request.
     */
    private static class GetMyFriendThread extends Thread
    {
        WeakReference<MyFriendActivity> mThreadActivityRef;
        int page;
        int size;
        boolean bLoad = false;
        
    	public GetMyFriendThread(MyFriendActivity activity, int page, int size, boolean bLoad)
    	{
    		mThreadActivityRef = new WeakReference<MyFriendActivity>(activity);
    		this.page = page;
    		this.size = size;
    		this.bLoad = bLoad;
    	}
    	
    	@Override
    	public void run()
    	{
    		//线程执行的方法
    		if( mThreadActivityRef == null )
    		{
    			System.out.println("--------mThreadActivityRef null----------");
    		}
    		else if( mThreadActivityRef.get() != null )
    		{
    			// The network call runs here on the worker thread, never on the UI thread.
    			mThreadActivityRef.get().doGetMyFriendThread(page, size, bLoad);
    		}
    		else
    		{
    			System.out.println("--------mThreadActivityRef null   2----------");
    		}
    	}
    }
    
    /**
     * Posts the query and reports back with what 2. On status 200 the rows are parsed into Users
     * and sent with result 2 (empty), 3 (refresh) or 4 (load-more). For example, a reply with
     * status 200 and an empty list yields result 2. A null reply, a non-200 status or a
     * JSONException falls through to result 1.
     */
    private void doGetMyFriendThread(int page, int size, boolean bLoad)
    {
		JSONObject json;
		int status = -1;
		JSONObject param = new JSONObject();
		
		try 
		{
			param.put("userId", userId);
			param.put("query", queryKey);
			param.put("page", page);
			param.put("size", size);
		
			json = PushTools.HttpPost(PushTools.findFriendUrl(token), param);
			
			if( json != null )
			{
				status = json.getInt("status");
				if( status == 200 )
				{
					JSONArray list = json.getJSONArray("list");
					
					List<User> friendTempList = new ArrayList<User>();
					
					for (int i = 0; i < list.length(); i++) 
					{
						JSONObject friendRequestJson = (JSONObject) list.get(i);
						
						User friendInfo = new User();
						// getLong and getString throw JSONException when a field is missing, so
						// one bad row turns the whole page into result 1.
						friendInfo.setUserId(friendRequestJson.getLong("id"));
						friendInfo.setUserName(friendRequestJson.getString("name"));
						friendInfo.setGender(friendRequestJson.getInt("gender"));
						friendInfo.setUserImg(friendRequestJson.getString("imageUrl"));
						friendInfo.setCode(friendRequestJson.getString("code"));
						friendInfo.setMobile(friendRequestJson.getString("mobile"));
						
						friendTempList.add(friendInfo);
					}
					
					Message msg = new Message();  
					msg.what = 2;
					
					Bundle data = new Bundle();
					if( friendTempList.isEmpty() )
					{
						data.putInt("result", 2);
					}			  			  
					else if( bLoad )
					{
						// The rows are handed to the handler, which changes friendList on the UI
						// thread before it refreshes the adapter from it.
						msg.obj = friendTempList;
						data.putInt("result", 4);
					}
					else
					{
						msg.obj = friendTempList;
						data.putInt("result", 3);
					}
					// The load flag lets the handler keep the search key after an empty load-more
					// but clear it after an empty refresh.
					data.putBoolean("load", bLoad);
					data.putInt("status", status);
					msg.setData(data);
		  			mHandler.sendMessage(msg); 
		  			
		  			// Returning here keeps the failure message below from being sent as well.
		  			return;
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		// status stays -1 when no reply came. It holds the server's code when that code was not
		// 200. It stays 200 when parsing failed after status was read; the handler then takes the
		// result 1 path below.
		Message msg = new Message();  
		msg.what = 2;
		Bundle data = new Bundle();
		data.putInt("status", status);
		data.putInt("result", 1);//网络状况不佳
		msg.setData(data);
  		mHandler.sendMessage(msg); 
    }
    
	/**
	 * Created during construction on the UI thread, so messages are handled there one at a time
	 * and in order. That serializes every change to friendList and friendPage.
	 */
	@SuppressLint("HandlerLeak") private final Handler mHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	        switch (msg.what) 
	        {
		        case 1:
		        	String msgstr = msg.getData().getString("msgdata");
		        	if( msgstr != null )
		        	{
			        	Toast.makeText(MyFriendActivity.this, msgstr, Toast.LENGTH_SHORT).show();
		        	}
		            break;
		        case 2:    
		        	Bundle data = msg.getData();
		            int status = data.getInt("status");
		            if( status == 200 )
		            {
			            // Defaults to -1 when absent. Results 1 and 2 leave the list unchanged,
			            // but the adapter is still refreshed.
			            int result = data.getInt("result", -1);
		            
			            // For example, with 20 rows and friendPage 2, a load-more for page 3 that
			            // returns 10 rows gives result 4, 30 rows and friendPage 3. A refresh
			            // returning 10 rows gives result 3, 10 rows and friendPage 1.
			            if( result == 3 )
			            	friendList.clear();
			            if( result == 3 || result == 4 )
			            	friendList.addAll((List<User>) msg.obj);
			            friendAdapter.refresh(friendList);
						friendAdapter.notifyDataSetChanged();
			            
			            switch( result )
			            {
			            	// Reached with status 200 only when parsing failed after status was
			            	// read. Both indicators are stopped.
			            	case 1:
			            		System.out.println("--------网络信号不佳------------");
			            		friendListView.stopRefresh(getDate());
			        			friendListView.stopLoadMore();
			        			friendListView.NotRefreshAtBegin();
			            		break;
			            	case 2:
			            		// The toast only shows for a search. After an empty refresh the key is
			            		// cleared, so the next refresh or load-more lists all friends again.
			            		if( !queryKey.equals("") )
			            			Toast.makeText(MyFriendActivity.this, "未找到相关好友记录", Toast.LENGTH_SHORT).show();
			            		if( !data.getBoolean("load") )
			            			queryKey = "";
			            		System.out.println("---------queryKey=" + queryKey);
			            		friendListView.stopRefresh(getDate());
			    				friendListView.stopLoadMore();
			    				friendListView.NotRefreshAtBegin();
			            		break;
			            	case 3:
			        			// The list now holds page 1 only, so paging restarts from there.
			        			friendPage = 1;
			        			friendListView.stopRefresh(getDate());
			        			friendListView.NotRefreshAtBegin();
			            		break;
			            	case 4:
			            		friendListView.stopLoadMore();
						        friendPage++;
			            		break;
			            }
		            }
		            else
		            {
		            	System.out.println("--------网络信号不佳------------");
	            		friendListView.stopRefresh(getDate());
	        			friendListView.stopLoadMore();
	        			friendListView.NotRefreshAtBegin();
		        		PushTools.showErrorMsg(MyFriendActivity.this, status);
		            }
		            break;
		        case 3:
		        	Bundle delData = msg.getData();
			        // Defaults to -1 when absent; DelFriendThread also sends -1 when no reply
			        // came.
			        int delCode = delData.getInt("status", -1);
			        if( delCode == 200 )
			        {
			        	Toast.makeText(MyFriendActivity.this, "删除好友成功", Toast.LENGTH_SHORT).show();
			        	long friendId = delData.getLong("friendId");
			        	// Removes only the first entry with the deleted id; if none matches, the
			        	// list is left as it is. Delete mode is then switched off.
			        	for( int i = 0; i < friendList.size(); i ++ )
			        	{
			        		if( friendId == friendList.get(i).getUserId() )
			        		{
			        			friendList.remove(i);
			        			break;
			        		}
			        	}
			        	bEdit = false;
			        	editName.setText("编辑");
			        	friendAdapter.setEdit(bEdit);
			        	friendAdapter.refresh(friendList);
			        	friendAdapter.notifyDataSetChanged();
			        }
			        else
			        {
			        	PushTools.showErrorMsg(MyFriendActivity.this, delCode);
			        }
		        	break;
	        }
	    }
	};

	/**
	 * Current local time as month, day, hour and minute with Chinese date markers, used for the
	 * list's refresh-time labels. A new formatter is built on each call.
	 */
	public String getDate()
	{  
	    SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",Locale.CHINA);  
	    return sdf.format(new Date());  
	}
	
    /**
     * An inner thread that reads the activity's userId and token. It always sends one what 3
     * message, with status -1 when no reply came, so every delete gets an answer.
     */
    private class DelFriendThread extends Thread
    {
    	private long friendId; 
    	
    	DelFriendThread(long friendId){
    		this.friendId = friendId;
    	}
    	
    	public void run()
    	{ 
    		JSONObject json;
    		int status = -1;
    		String message = "";
    		JSONObject param = new JSONObject();
    		
    		try 
    		{
    			param.put("userId", userId);
    			param.put("friendId", friendId);
    			
    			json = PushTools.HttpPost(PushTools.delFriendUrl(token), param);
    			if( json != null )
    			{
    				status = json.getInt("status");
    				// If "message" is missing, the JSONException is caught after status was
    				// already read, so the reply still carries the server's status.
    				message = json.getString("message");
    			}
    		} 
    		catch (JSONException e) 
    		{
    			e.printStackTrace();
    		}
    		
    		Message msg = new Message();
    		msg.what = 3;
    		Bundle data = new Bundle();
    		data.putInt("status", status);
    		data.putLong("friendId", friendId);
    		data.putString("message", message);
    		msg.setData(data);
  			mHandler.sendMessage(msg);
    	}
    }
}
