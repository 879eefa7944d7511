/*
 * Lets the user pick one contact as the target of a forward or gift, and returns that contact's
 * id, name, image and code to the caller through setResult. The list starts from the application's
 * cached contacts, sorted by head character so the side letter bar can jump to sections, and the
 * search box narrows it on every keystroke. Pulling the list down asks the server for contact
 * changes since the last saved sync time, writes them back, and reloads the list from the cache.
 * userList holds the full set while the adapter may hold a filtered subset, and the footer count
 * shows whichever list was last given to the adapter.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.adapter.SelectUserAdapter;
import com.jalrito.push.db.PushDBManager;
import com.jalrito.push.model.User;
import com.jalrito.push.util.CharacterParser;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.widget.MySideBar;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看资料，转发动作选择目标用户
 */
public class SelectUserActivity extends Activity {
	//刷新时间
	private String refreshDate = "";
	private ImageView back;
	ImageButton clearSearch;
	private TextView friendTotalName;
	private XListView listView;
	private List<User> userList;
	EditText query;
	private SelectUserAdapter selectUserAdapter;
	private View footerView;
	private MySideBar sidebar;
	private TextView dialog,commit;
	private InputMethodManager inputMethodManager;
	private PinyinComparator pinyinComparator;
	private CharacterParser characterParser;
	private boolean hidden;
    /**
     * Previous non-empty search text. filterData uses it to decide whether it can narrow the
     * current results instead of scanning every user, and resets it when the box is cleared.
     */
    private String lastFilter = "";
    
    private SharedPreferences settings;
    /**
     * These are read from the "push" preferences in onCreate and fall back to empty strings;
     * userId and token go into the incremental friend request.
     */
    private String userId = "";
    private String userCode = "";
    private String token = "";
    //好友增量同步的起始时间
 	private long latestTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user);
		settings = getSharedPreferences("push", Context.MODE_PRIVATE);
 		userId = settings.getString("userId", "");
 		token = settings.getString("token", "");
		userCode = settings.getString("userCode", userCode);
		
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		listView = (XListView) findViewById(R.id.list);
		sidebar = (MySideBar) findViewById(R.id.sidebar);
		dialog = (TextView) findViewById(R.id.dialog);
		commit = (TextView) findViewById(R.id.commit);
		commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The button works only after a row has been marked in the adapter. With no
				// selection it shows a toast and the screen stays open.
				if(selectUserAdapter.getSelectUser() == null){
					Toast.makeText(SelectUserActivity.this, "请选择要转赠的对象！", Toast.LENGTH_LONG).show();
				}else {
					Intent intent = new Intent();
					intent.putExtra("userId", selectUserAdapter.getSelectUser().getUserId());
					intent.putExtra("userName", selectUserAdapter.getSelectUser().getUserName());
					intent.putExtra("userImg", selectUserAdapter.getSelectUser().getUserImg());
					intent.putExtra("code", selectUserAdapter.getSelectUser().getCode());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		sidebar.setTextView(dialog);
		sidebar.setOnTouchingLetterChangedListener(new MySideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// getPositionForSection gives an adapter index for the touched letter, or -1 when
				// no contact falls under it. The header count is added because setSelection counts
				// header rows too.
				int position = selectUserAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
				    listView.setSelection(position + listView.getHeaderViewsCount());
				}
			}
		});
		userList = new ArrayList<User>();
		query = (EditText) findViewById(R.id.query);
		// 设置输入框提示
		query.setHint(R.string.search_user_hit);
		clearSearch = (ImageButton) findViewById(R.id.search_clear);
		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button shows only while there is text. Every edit reruns the filter,
				// and clearing the text restores the full sorted list.
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
				}
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				query.getText().clear();
				hideSoftKeyboard();
			}
		});
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		selectUserAdapter = new SelectUserAdapter(this, userList);
		//添加listview footer view
		footerView = LayoutInflater.from(this).inflate(R.layout.userlist_footer_view, null);
		listView.addFooterView(footerView);
		friendTotalName = (TextView) footerView.findViewById(R.id.friendTotalName);
		friendTotalName.setText("0位联系人");
		
		listView.setAdapter(selectUserAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions include one leading header row, so position-1 is the adapter
				// index. A tap at or past the adapter's count, such as on the footer, is ignored:
				// with 10 users the footer arrives as position 11, gives index 10 and returns
				// early.
				if (position - 1 >= selectUserAdapter.getCount()) {
					return;
				}
				// A row tap returns that contact at once with RESULT_OK and does not use the
				// commit button's selection.
				User user = (User) selectUserAdapter.getItem((position-1));
				Intent intent = new Intent();
				intent.putExtra("userId", user.getUserId());
				intent.putExtra("userName", user.getUserName());
				intent.putExtra("userImg", user.getUserImg());
				intent.putExtra("code", user.getCode());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list hides the soft keyboard. Returning false leaves the event
				// to the list, so scrolling and taps still work.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					if (getCurrentFocus() != null)
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		//记录刷新联系人列表时间 
		refreshDate = getDate();
		//设置上拉刷新、下拉加载Listener  
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.NotRefreshAtBegin(); 
		
		registerForContextMenu(listView);
		// The first load reads the local cache only; GetMyFriend is reached only through a
		// pull-down refresh.
		getContactList();
	}
	
	/**
	 * Formats the current time as month, day, hour and minute in the China locale. The result is
	 * passed to stopRefresh after each server sync.
	 */
	public String getDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",Locale.CHINA);
		Date date = new Date();
	    String dateString = sdf.format(date);
	    return dateString;
	}
	
	/**
	 * A user matches when the name contains the text, the code contains it, or the pinyin of the
	 * name starts with it.
	 */
	private void filterData(String filterStr) {
		List<User> filterDateList = new ArrayList<User>();

		// An empty filter puts the whole userList back. It is sorted in place, and that same list
		// object is handed to the adapter.
		if (TextUtils.isEmpty(filterStr)) {
			lastFilter = "";
			filterDateList = userList;
			// 根据a-z进行排序
			Collections.sort(filterDateList, pinyinComparator);
		} else {
			// 过滤的list
			String selling = characterParser.getSelling(filterStr);
			String pinyin = selling;
			System.out.println("-----pinyin=" + pinyin + " filterStr=" + filterStr);
			if (pinyin != null &&pinyin.length()>0) {
			    String sortString = pinyin.substring(0, 1).toUpperCase();
			    if (sortString.matches("[A-Z]")) {
			    	pinyin = sortString.toUpperCase();
			    }else{
			    	pinyin = "#";
			    }
			} else {
				pinyin = "#";
			}

			filterDateList.clear();
			// 输入变长时只在当前结果中继续过滤
			if(lastFilter.equals("") || !filterStr.startsWith(lastFilter)){
				for (User sortModel : userList) {
					System.out.println("-----pinyin=" + pinyin + " getHeadChar=" + sortModel.getHeadChar());
					String name = sortModel.getUserName();
					if (name.indexOf(filterStr.toString()) != -1 || sortModel.getCode().indexOf(filterStr.toString()) != -1
							|| characterParser.getSelling(name).startsWith(filterStr.toString())) {
						filterDateList.add(sortModel);
					}
				}
				Collections.sort(filterDateList, pinyinComparator);
			}else{
				for (User sortModel : selectUserAdapter.getList()) {
					String name = sortModel.getUserName();
					if (name.indexOf(filterStr.toString()) != -1 || sortModel.getCode().indexOf(filterStr.toString()) != -1
							|| characterParser.getSelling(name).startsWith(filterStr.toString())) {
						filterDateList.add(sortModel);
					}
				}
			}
			lastFilter = filterStr;
		}
		selectUserAdapter.updateListView(filterDateList);
		friendTotalName.setText(String.valueOf(filterDateList.size()) + "位联系人");
	}

	
	@Override
	public void onResume() {
		super.onResume();

		// Returning to the screen reloads from the cache unless hidden is set or search text is
		// present, so an active search result is not replaced.
		if (!hidden && query.getText().toString().trim().equals("")) {
			refresh();
		}
	}

	/**
	 * Runs getContactList through runOnUiThread. onResume is already on the UI thread, so there
	 * the call runs at once.
	 */
	public void refresh() {
		try {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// ui thread
					getContactList();
				}
			});
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获得联系人列表
	 */
	private void getContactList() {
		// Copies the application's users into userList instead of keeping its reference, so
		// clearing and sorting here leave the cached list's order alone. No search filter is
		// applied here.
		userList.clear();
		userList.addAll(PushApplication.getInstance().getUserList());
		
		Collections.sort(userList, pinyinComparator);
		friendTotalName.setText(String.valueOf(userList.size()) + "位联系人");
		selectUserAdapter.updateListView(userList);
	}

	/**
	 * Skipped when the window's soft input mode is already the hidden state, and acts only when
	 * some view has focus.
	 */
	void hideSoftKeyboard() {
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
     * 实现下拉刷新接口回调
     */
    class MyIXListViewRefreshListener implements IXListViewRefreshListener{

		@Override
		public void onRefresh() {
				// A pull-down starts the server sync. Every outcome of GetMyFriend ends the list's
				// refresh state.
				GetMyFriend();
		}
	} 
    
    /**
     * Requests up to 15000 changes since the saved latestTime, which is 0 when none is stored. The
     * request retries up to five times with a 15000 ms timeout.
     */
    private void GetMyFriend(){
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("size", 15000);
			latestTime = settings.getLong("latestTime", 0);
			param.put("startTime", latestTime);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(5);//重试次数
	        fh.configTimeout(15000);//超时时间
	        fh.post(PushTools.getFriendIncrementUrl(token), new StringEntity(param.toString(),"UTF-8"),
	        		"application/json",
	        		new AjaxCallBack<Object>(){
	                    @Override
	                    public void onSuccess(Object t) {
	                    	// A null or empty body skips parsing, but the refresh is still ended
	                    	// below.
	                    	if(t != null && !t.toString().equals("")){
	                    		System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject result = new JSONObject(t.toString());
									int status = result.getInt("status");
									// latestTime is read before the status check, so it is saved
									// even when status is not 200. If the field is missing, the
									// JSONException skips the save and the next sync reuses the
									// old time.
									latestTime = result.getLong("latestTime");
									if (status == 200) {
										JSONArray list = result.getJSONArray("list");
										Map<String, User> userlist = new HashMap<String, User>();
										List<User> userdeleteList = new ArrayList<User>();
										for (int i = 0; i < list.length(); i++) {
											JSONObject friendRequestJson = (JSONObject)list.get(i);
											User friendInfo = new User();
											friendInfo.setUserId(friendRequestJson.getLong("id"));
											String userName = friendRequestJson.getString("name");
											friendInfo.setUserName(userName);
											friendInfo.setGender(friendRequestJson.getInt("gender"));
											friendInfo.setUserImg(friendRequestJson.getString("imageUrl"));
											friendInfo.setCode(friendRequestJson.getString("code"));
											friendInfo.setMobile(friendRequestJson.getString("mobile"));
											friendInfo.setFriendFlag(true);
											
											// Entries with status 1 are current friends and are
											// keyed by code, so two entries with the same code
											// keep only the later one. Any other status marks a
											// removed friend.
											if (friendRequestJson.getInt("status") == 1) {
												friendInfo.setFriendFlag(true);
												friendInfo.setFriendStatus(1);
												userlist.put(friendInfo.getCode(), friendInfo);
											}else {
												friendInfo.setFriendFlag(false);
												friendInfo.setFriendStatus(-1);
												userdeleteList.add(friendInfo);
											}
										}
										// With no entries nothing is written. Otherwise current
										// friends are saved to the database, each removed friend
										// is dropped from the application cache and its chat
										// conversation is deleted by user id, and the list is
										// reloaded from the cache.
										if(list.length() > 0){
											List<User> users = new ArrayList<User>(userlist.values());
											PushDBManager.getInstance().saveContactList(users);
											for (int j = 0; j < userdeleteList.size(); j ++) {
												PushApplication.getInstance().deleteUser(String.valueOf(userdeleteList.get(j).getUserId()));
												EMChatManager.getInstance().deleteConversation(String.valueOf(userdeleteList.get(j).getUserId()));
											}
											getContactList();
										}
									}
									settings.edit().putLong("latestTime", latestTime).commit();
								} catch (JSONException e) {
									e.printStackTrace();
								} 		
	                    	}
	    		        	//刷新完毕，恢复标题
	            			listView.stopRefresh(getDate());
	            			//底部按钮可用
	            			listView.stopLoadMore();
	            			listView.NotRefreshAtBegin();
	                    }

	                    // A failed request leaves latestTime and the list unchanged and only ends
	                    // the refresh.
	                    @Override
	                    public void onFailure(Throwable t, int errorNo, String strMsg) {
	        				//刷新完毕，恢复标题
		        			listView.stopRefresh(getDate());
		        			//底部按钮可用
		        			listView.stopLoadMore();
		        			listView.NotRefreshAtBegin();
	                    }
	                });
		} catch (JSONException e) {
			e.printStackTrace();
			//刷新完毕，恢复标题
			listView.stopRefresh(getDate());
			listView.stopLoadMore();
			listView.NotRefreshAtBegin();
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			//刷新完毕，恢复标题
			listView.stopRefresh(getDate());
			listView.stopLoadMore();
			listView.NotRefreshAtBegin();
		}
	}
    
	/**
	 * Orders users by head character: "@" sorts before every other value, "#" after every other
	 * value, and the rest by String.compareTo. For example, heads "#", "B", "@", "A" sort to "@",
	 * "A", "B", "#". Equal heads compare as 0, and Collections.sort is stable, so such users keep
	 * their earlier order.
	 */
	public class PinyinComparator implements Comparator<User> {

		@Override
		public int compare(User o1, User o2) {
			if (o1.getHeadChar().equals(o2.getHeadChar())) {
				return 0;
			} else if (o1.getHeadChar().equals("@")
					|| o2.getHeadChar().equals("#")) {
				return -1;
			} else if (o1.getHeadChar().equals("#")
					|| o2.getHeadChar().equals("@")) {
				return 1;
			} else {
				return o1.getHeadChar().compareTo(o2.getHeadChar());
			}
		}

	}
}
