/*
 * Searches other users by a typed query and shows the matches in a pull-to-refresh list, one page
 * at a time, so the user can open a profile or send a friend request. A search starts from the
 * keyboard's search action or from the button. Either one stores the text in queryKey and starts
 * the list's refresh. The refresh listener asks GetFriend for page 1, and the load-more listener
 * asks for friendPage+1. GetFriend posts the query, fills friendSearchList from the reply and
 * sends mHandler a what=2 message whose result code tells it how to redraw and whether to move the
 * page counter.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalrito.push.R;
import com.jalrito.push.adapter.FriendSearchAdapter;
import com.jalrito.push.model.User;
import com.jalrito.push.util.InputTools;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.WorkingWaitDialog;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加好友页
 */
public class AddFriendActivity extends Activity {

	private Button search_friend_img;
	private ImageView back;
	private XListView friendListView;
	/**
	 * Backing list shared with friendSearchAdapter; GetFriend replaces or extends it, and mHandler
	 * removes an entry after a friend request succeeds.
	 */
	private List<User> friendSearchList= new ArrayList<User>();
	private FriendSearchAdapter friendSearchAdapter;
	private DisplayImageOptions options;
	// 搜索用户编号,昵称或手机号码的框
	private EditText search_friend;
	/**
	 * Last page loaded into the list. A refresh that returns rows resets it to 1, and only a
	 * load-more that returns rows advances it. An empty load-more leaves it unchanged, so the next
	 * load-more asks for the same page again.
	 */
	private int friendPage=1;//好友搜索页数
 	/**
 	 * Page size sent with every request, refresh and load-more alike.
 	 */
 	private int size=10;
	private String refreshDate="";//上次刷新时间
	/**
	 * Trimmed search text, captured when a search is triggered. GetFriend sends it as the query
	 * field, so later refreshes and load-mores repeat the last search.
	 */
	private String queryKey="";

	/**
	 * Both come from the push preferences in onCreate and are empty when nothing was saved; userId
	 * goes in the request body and token into the request URL.
	 */
	private String userId="";
	private String token = "";

	private ImageView ivDeleteText;

    /**
     * Only cancelled and cleared in mHandler's what=3 branch; null when nothing has set it.
     */
    private WorkingWaitDialog workingWaitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_friend);

		// 初始化SharedPreferences相关变量
		SharedPreferences settings = getSharedPreferences(
				"push", MODE_PRIVATE);
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");

		// Rounded avatar options handed to the adapter; the logo drawable is shown for empty or
		// failed image URLs.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.logo_green)
				.showImageOnFail(R.drawable.logo_green).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(20))
				.build();

		back=(ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				AddFriendActivity.this.finish();
			}
		});

		search_friend = (EditText) findViewById(R.id.search_friend);
		search_friend
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {

						// Only the keyboard's search action starts a search; returning false for
						// other actions leaves them to the editor's default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {

							InputMethodManager imm = (InputMethodManager) search_friend
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							// Hides the keyboard from the focused view's window before the refresh
							// starts.
							imm.hideSoftInputFromWindow(AddFriendActivity.this
									.getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);

							queryKey = search_friend.getText().toString()
									.trim();
							// Starts the list's refresh; the refresh listener registered below
							// then requests page 1 with the new queryKey.
							friendListView.startRefresh();

							return true;
						}
						return false;
					}
		});

		ivDeleteText = (ImageView) findViewById(R.id.ivDeleteText);
		ivDeleteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search_friend.setText("");

			}
		});

		search_friend.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the box has text, so tapping ivDeleteText to
				// empty the box also hides the icon.
				if (s.length() == 0) {
					ivDeleteText.setVisibility(View.GONE);
				} else {
					ivDeleteText.setVisibility(View.VISIBLE);

				}
			}
		});

		search_friend_img =(Button)findViewById(R.id.search_friend_img);
		// Button clicks go through MultipleClickProcess, which ignores repeat clicks for two
		// seconds.
		search_friend_img.setOnClickListener(new MultipleClickProcess());

		friendListView=(XListView)findViewById(R.id.friendListView);
		friendSearchAdapter=new FriendSearchAdapter(AddFriendActivity.this, friendSearchList, options ,userId,token);
		friendListView.setAdapter(friendSearchAdapter);
		friendListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
    	friendListView.setPullLoadEnable(new MyIXListViewLoadMore());
    	friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) {
    			// Position is reduced by one because the list counts one leading row before the
    			// adapter's items, so position 1 maps to item 0.
    			User friendInfo = (User) friendSearchAdapter.getItem(position-1);
    			Intent intent = new Intent(
    					AddFriendActivity.this,
    					FriendInfoActivity.class);
    			intent.putExtra("userId", String.valueOf(friendInfo.getUserId()));
    			// FriendInfoActivity receives friendStatus 1 for an existing friend and 0
    			// otherwise.
    			if (friendInfo.getFriendFlag()) {
    				intent.putExtra("friendStatus", 1);
    			} else {
    				intent.putExtra("friendStatus", 0);
    			}
    			// If FriendInfoActivity is already in the task, this flag brings it forward
    			// instead of stacking a new copy.
    			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivity(intent);

    		}
    	});
    	// Shows the current time as the last refresh time before any search has run.
    	refreshDate = getDate();//设置上拉刷新时间
    	friendListView.setRefreshTime(refreshDate);

    	// 显示第一次刷新的时间
    	friendListView.NotRefreshAtBegin();


	}

	/**
	 * 获取好友列表
	 * @param bLoad 是否加载翻页
	 */
	private void GetFriend(int page, int size, boolean bLoad)
	{
		try {
			// Request body carries userId, query, page and size; page is 1 for a refresh and
			// friendPage+1 for load-more.
			JSONObject flowInfoJson=new JSONObject();
			flowInfoJson.put("userId", userId);
			flowInfoJson.put("query", queryKey);
			flowInfoJson.put("page", page);
			flowInfoJson.put("size", size);

			FinalHttp fh = new FinalHttp();
			// Up to 3 retries with a 5000 ms timeout; after that, onFailure reports result 1.
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			StringEntity entity = new StringEntity(flowInfoJson.toString(),HTTP.UTF_8);
			fh.post(PushTools.searchUserInfoUrl(token), entity,"application/json", new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					// A null or empty reply sends no message, so any refresh or load-more
					// indicator is left as it is.
					if(t==null||t.toString().equals("")){
						return;
					}
					else{
						System.out.println("JsonStr:"+t.toString());
						try {
							JSONObject jsonA = new JSONObject(t.toString());
							int status = jsonA.getInt("status");
							// A non-200 status sends only that status. The handler then stops both
							// indicators and shows the error for that code, leaving the list
							// unchanged.
							if(status!=200){
								Message errMsg = new Message();
								errMsg.what=2;
								Bundle errData = new Bundle();
								errData.putInt("status", status);
								errMsg.setData(errData);
								mHandler.sendMessage(errMsg);
								return;
							}
							JSONArray list=jsonA.getJSONArray("list");
							JSONObject friendRequestJson=null;
							List<User> friendTempList= new ArrayList<User>();
							for(int i=0;i<list.length();i++){
								friendRequestJson = (JSONObject)list.get(i);
								User friendInfo = new User();
								friendInfo.setUserId(friendRequestJson.getLong("id"));
								friendInfo.setUserName(friendRequestJson.getString("name"));
								friendInfo.setGender(friendRequestJson.getInt("gender"));
								friendInfo.setUserImg(friendRequestJson.getString("imageUrl"));
								friendInfo.setCode(friendRequestJson.getString("code"));
								friendInfo.setMobile(friendRequestJson.getString("mobile"));

								// Any nonzero friendStatus marks the user as already a friend.
								int friendStatus = friendRequestJson.getInt("friendStatus");
								if(friendStatus==0){
									friendInfo.setFriendFlag(false);
								}
								else{
									friendInfo.setFriendFlag(true);
								}
								friendTempList.add(friendInfo);
							}
							System.out.println("----------status="+status);
							Message msg= new Message();
							msg.what=2;
						    Bundle data = new Bundle();
						    // Result codes for the handler: 2 means no rows (a refresh also clears
						    // the list, a load-more keeps it), 3 means a refresh replaced the
						    // list, and 4 means a load-more appended rows. Example: a refresh
						    // returning 10 rows replaces the list and sends 3; a later load-more
						    // returning 0 rows keeps those 10 and sends 2.
						    if(friendTempList.isEmpty()){
						    	if(!bLoad){
						    		friendSearchList.clear();
						    	}
						    	data.putInt("result", 2);
						    }
						    else{
						    	if(bLoad){
						    		friendSearchList.addAll(friendTempList);
						    		data.putInt("result", 4);
						    	}
						    	else{
									friendSearchList.clear();
									friendSearchList.addAll(friendTempList);
						    		data.putInt("result", 3);
						    	}
						    }
						    data.putInt("status", status);
						    msg.setData(data);
							mHandler.sendMessage(msg);

						} catch (JSONException e) {
							e.printStackTrace();


							return;
						}
					}
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// A network failure is reported as status 200 with result 1, so the handler
					// takes its success branch and only stops the indicators.
					Message failMsg = new Message();
					failMsg.what=2;
					Bundle failData = new Bundle();
					failData.putInt("status", 200);
					failData.putInt("result", 1);
					failMsg.setData(failData);
					mHandler.sendMessage(failMsg);
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

	}

	class MyIXListViewRefreshListener implements IXListViewRefreshListener{
		@Override
		public void onRefresh() {
			// A refresh always asks for page 1 and replaces the list.
			GetFriend(1,size,false);
		}
	}

	class MyIXListViewLoadMore implements IXListViewLoadMore{
		@Override
		public void onLoadMore() {
			// Asks for the page after the last one loaded; friendPage itself moves only when the
			// handler sees result 4.
			GetFriend(friendPage+1,size,true);
		}

	}

	//获得系统时间
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",
				Locale.CHINA);
		return sdf.format(new Date());
	}

	/**
	 * Created with the activity, so it handles messages on the main thread. what=1 shows the text
	 * in msgdata, what=2 handles search results and what=3 handles the outcome of a friend
	 * request.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle bunde = msg.getData();
				String msgstr = bunde.getString("msgdata");
				if (msgstr != null) {
					Toast.makeText(AddFriendActivity.this,
							msgstr, Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				Bundle data = msg.getData();
				int status = data.getInt("status");
				System.out.println("----------status="+status);
				if(status==200){
					int result=data.getInt("result", -1);
					// The adapter is refreshed for every status-200 message, including failures
					// and empty results, so it always mirrors friendSearchList.
					friendSearchAdapter.refresh(friendSearchList);
					friendSearchAdapter.notifyDataSetChanged();
					// Result 3 resets friendPage to 1 after a refresh. Result 4 stops load-more
					// and counts the page: friendPage 1 becomes 2, so the next load-more asks for
					// page 3. A result of -1 (missing) matches no case and only refreshes the
					// adapter.
					switch(result){
						case 1:
							System.out.println("--------网络信号不佳------------");
							// 显示第一次刷新的时间
							friendListView.stopRefresh(getDate());
							friendListView.stopLoadMore();
							friendListView.NotRefreshAtBegin();
							break;
						case 2:
							Toast.makeText(AddFriendActivity.this,
									"没有查找记录!", Toast.LENGTH_SHORT).show();
							friendListView.stopRefresh(getDate());
							friendListView.stopLoadMore();
							break;
						case 3:
							friendPage = 1;
							// 显示第一次刷新的时间
							friendListView.stopRefresh(getDate());
							friendListView.NotRefreshAtBegin();
							break;
						case 4:
							friendListView.stopLoadMore();
							friendPage++;
							break;
					}
				}
				else{
					System.out.println("--------网络信号不佳------------");
					// 显示第一次刷新的时间
					friendListView.stopRefresh(getDate());
					friendListView.stopLoadMore();
					friendListView.NotRefreshAtBegin();
					PushTools.showErrorMsg(AddFriendActivity.this, status);

				}
				break;
			case 3:{
				Bundle req_data = msg.getData();
				// 获得当前发送的状态值
				int req_status = req_data.getInt("status", -1);
				String message = req_data.getString("message");
				// The wait dialog is closed whatever the outcome.
				if (workingWaitDialog != null) {
					workingWaitDialog.cancel();
					workingWaitDialog = null;
				}
				if (req_status == 200) {
					long friendId = req_data.getLong("friendId");
					// Removes only the first entry whose id matches friendId, so the user just
					// asked drops out of the results.
					for (int i = 0; i < friendSearchList.size(); i++) {
						if(friendId == friendSearchList.get(i).getUserId()){
							friendSearchList.remove(i);
							friendSearchAdapter.notifyDataSetChanged();
							break;
						}
					}
					Toast.makeText(AddFriendActivity.this, "已发送好友请求,等待对方同意", Toast.LENGTH_SHORT).show();
				} else
					PushTools.showErrorMsg(AddFriendActivity.this, req_status);
				break;
			}
			}
		}
	};

	/*
	 * 防止重复点击监听器
	 */
	public class MultipleClickProcess implements View.OnClickListener {
		/**
		 * True while clicks are accepted; an accepted click clears it, and TimeThread sets it back
		 * two seconds later.
		 */
		private boolean flag = true;

		private class TimeThread extends Thread {
			@Override
			public void run() {
				try {
					// Sleeps 2000 ms off the main thread, then accepts clicks again.
					Thread.sleep(2000);
					flag = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private synchronized void setFlag() {
			flag = false;
		}

		@Override
		public void onClick(View v) {
			// Clicks while flag is false are ignored, so the button can start a search at most
			// once every two seconds.
			if (flag) {
				setFlag();

				InputTools.HideKeyboard(v);
				// Same steps as the keyboard search action: capture the trimmed text and start the
				// list's refresh.
				queryKey = search_friend.getText().toString().trim();
				friendListView.startRefresh();

				TimeThread tt = new TimeThread();
				tt.start();

			}
		}
	}
}
