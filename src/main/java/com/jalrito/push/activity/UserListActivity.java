/*
 * Shows the signed-in user's contacts, sorted by head char and searchable by name, code or pinyin.
 * onCreate reads userId, token and userCode from the "push" preferences. It then wires the header,
 * footer, side index bar and search box, fills the list from the application's cached users, and
 * asks the server for the pending friend-request count. A pull-to-refresh fetches friend changes
 * since the stored latestTime, saves added friends, deletes removed ones with their chat
 * conversations, and reloads the list. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy reloads the count and list when a new-friend push arrives.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.adapter.UserAdapter;
import com.jalrito.push.db.PushDBManager;
import com.jalrito.push.model.User;
import com.jalrito.push.util.CharacterParser;
import com.jalrito.push.util.PushConst;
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

public class UserListActivity extends Activity {
	
	private MySideBar sidebar;
	private TextView dialog;
	private View footerView;
	private XListView listView;
	/**
	 * Backing list handed to the adapter in onCreate. getContactList refills it in place from the
	 * application, and an empty search sorts it in place.
	 */
	private List<User> userList;
    private RelativeLayout add_friend;
    private RelativeLayout my_group;
    private RelativeLayout my_request;
    private RelativeLayout search_user_layout;
    private View headerView;
    private TextView friendRequestTotal;
    private TextView friendTotalName;
    private UserAdapter userAdapter;
    EditText query;
    ImageButton clearSearch;
    private InputMethodManager inputMethodManager;
    private ImageView back;
    private SharedPreferences settings;
    private boolean hidden;
    private PushBroadcast mPushBroadcast;
    private String refreshDate = "";
    private String userId ="";
    private String userCode ="";
    private String token="";
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    
    /**
     * Text of the previous non-empty search. filterData narrows the current results when the new
     * text extends it, and resets this to empty when the box is cleared.
     */
    private String lastFilter = "";
    private IWXAPI wxApi;
    
    /**
     * Server timestamp sent as startTime for the incremental friend sync. It is loaded from and
     * saved to the "latestTime" preference, so each pull asks only for changes after the last one
     * recorded.
     */
    private long latestTime = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list);
		settings = getSharedPreferences("push", Context.MODE_PRIVATE);
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		userCode = settings.getString("userCode", userCode);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		listView = (XListView) findViewById(R.id.list);
		sidebar = (MySideBar) findViewById(R.id.sidebar);
		dialog = (TextView) findViewById(R.id.dialog);
		sidebar.setTextView(dialog);
		
		sidebar.setOnTouchingLetterChangedListener(new MySideBar.OnTouchingLetterChangedListener() {
			
			public void onTouchingLetterChanged(String s) {
				// getPositionForSection returns -1 when no user has that letter, and then the list
				// stays where it is. Otherwise the header row count is added, because adapter
				// positions do not include the list's headers.
				int position = userAdapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					listView.setSelection(position + listView.getHeaderViewsCount());
				}
				
			}
		});
		userList = new ArrayList<User>();
		
        query = (EditText) findViewById(R.id.query);
        query.setHint(R.string.search);
        clearSearch = (ImageButton) findViewById(R.id.search_clear);
        
        query.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
                // Times each filter pass and prints it. Clearing the box also reaches this point
                // with empty text, which restores the full sorted list.
                long starttime = System.currentTimeMillis();
                filterData(s.toString());
                long endtime = System.currentTimeMillis();
                int usetime_two = (int) (endtime - starttime);
         		System.out.println("------usertime="+usetime_two);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });
		
        clearSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty string, so filterData shows
                // the full list again before the keyboard is hidden.
                query.getText().clear();
                hideSoftKeyboard();
            }
        });
        back = (ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				UserListActivity.this.finish();
			}
		});
		
        userAdapter = new UserAdapter(this, userList);
        headerView =  LayoutInflater.from(this).inflate(R.layout.userlist_header_view, null);
        listView.addHeaderView(headerView);
        footerView =  LayoutInflater.from(this).inflate(R.layout.userlist_footer_view, null);
        listView.addFooterView(footerView);
        friendTotalName = (TextView) footerView.findViewById(R.id.friendTotalName);
        // Placeholder count until getContactList or filterData writes the real number of shown
        // users.
        friendTotalName.setText("0位联系人");
        listView.setAdapter(userAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 // positions are offset by the list's two header rows
				 User user = (User) userAdapter.getItem(position-2);
				 if (user != null) {
				 	Intent intent = new Intent(UserListActivity.this, FriendInfoActivity.class);
				 	intent.putExtra("userId", String.valueOf(user.getUserId()));
					// Passes the id as a string together with friendStatus 1, the same value
					// GetMyFriend stores for current friends.
					intent.putExtra("friendStatus", 1);
				 	startActivity(intent);
				 }
			}
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard when the list is touched. Returning false lets the list still
				// handle the touch for scrolling and item clicks.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
        
        refreshDate = getDate();
        // Pulling down calls MyIXListViewRefreshListener.onRefresh, which runs GetMyFriend.
        // GetMyFriend then ends the refresh on every outcome.
        listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
        listView.NotRefreshAtBegin();
        
        my_request = (RelativeLayout) headerView.findViewById(R.id.my_request);
        my_request.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(UserListActivity.this, FriendRequestActivity.class);
				// REORDER_TO_FRONT brings an existing FriendRequestActivity forward instead of
				// stacking a second one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
        
        my_group = (RelativeLayout) headerView.findViewById(R.id.my_group);
        my_group.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			}
		});
        
        add_friend = (RelativeLayout) headerView.findViewById(R.id.add_friend);
        add_friend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Shares an invite text carrying the user's code through the WeChat SDK. The
				// transaction is the current time in milliseconds, which gives each request its
				// own id. The new-contact icon below builds the same message.
				wxApi = WXAPIFactory.createWXAPI(UserListActivity.this, "YOUR_WX_APP_ID");
				WXTextObject textObj = new WXTextObject();
				textObj.text = "微宇宙很不错，我的微宇宙号："+userCode+"，一键互推，我省事你也省事，效率提升太多了，记得邀请码填我的微宇宙号哦！【来自微宇宙号："+userCode+"（ http://download.example/d.html）】";
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = "微宇宙";
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				wxApi.sendReq(req);
			}
        });
        
        friendRequestTotal = (TextView) headerView.findViewById(R.id.friendRequestTotal);
        // The badge stays hidden until GetMyFriendTotal reports a count above zero.
        friendRequestTotal.setVisibility(View.GONE);
        
 		// Fills the list from the application's cache before any network call, so contacts appear
 		// without waiting for a sync.
 		getContactList();
 		ImageView addContactView = (ImageView) findViewById(R.id.iv_new_contact);
 		addContactView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				wxApi = WXAPIFactory.createWXAPI(UserListActivity.this, "YOUR_WX_APP_ID");
				WXTextObject textObj = new WXTextObject();
				textObj.text = "微宇宙很不错，我的微宇宙号："+userCode+"，一键互推，我省事你也省事，效率提升太多了，记得邀请码填我的微宇宙号哦！【来自微宇宙号："+userCode+"（ http://download.example/d.html）】";
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = "微宇宙";
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				wxApi.sendReq(req);
			}
 		});
 		
 		registerForContextMenu(listView);
 		mPushBroadcast = new PushBroadcast();
 		IntentFilter filter = new IntentFilter("com.jalrito.push.pushbroadcast");  
 		// Only senders holding PushConst.BROADCAST_PERMISSION can reach this receiver. onDestroy
 		// unregisters it to balance this call.
 		registerReceiver(mPushBroadcast, filter, PushConst.BROADCAST_PERMISSION, null);
 		
		GetMyFriendTotal();
		
		search_user_layout = (RelativeLayout) findViewById(R.id.search_user_layout);
		search_user_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(UserListActivity.this, SearchUserActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
        
	}

	/**
	 * Formats the current time as month, day, hour and minute with the Chinese month and day
	 * markers. The result is used as the last-refresh label when XListView stops refreshing.
	 */
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		return sdf.format(new Date());
	}

	/**
	 * Rebuilds the shown list for the search text and updates the footer count. Typing that
	 * extends the previous text filters the adapter's current results instead of the whole
	 * userList. This keeps repeated keystrokes cheap.
	 */
	private void filterData(String filterStr) {
		List<User> filterDateList = new ArrayList<User>();

		if (TextUtils.isEmpty(filterStr)) {	
			lastFilter = "";
			// An empty search shows userList itself rather than a copy, so this sort reorders the
			// shared backing list in place.
			filterDateList = userList;
			Collections.sort(filterDateList, pinyinComparator);
		} else {
			// Only users whose head char equals this key can match by pinyin prefix. The key is the
			// first character of getSelling's result, uppercased if it is A–Z, otherwise "#". For
			// example, input "abc" gives key "A", so a user with head char "B" never matches by pinyin.
			String pinyin=characterParser.getSelling(filterStr);
			System.out.println("-----pinyin="+pinyin+" filterStr="+filterStr);
			// A null or empty getSelling result falls back to key "#", so only users whose head
			// char is "#" can then match by pinyin.
			if(pinyin != null && pinyin.length() > 0){
				String sortString = pinyin.substring(0, 1).toUpperCase();
				if (sortString.matches("[A-Z]")) {
					pinyin=sortString.toUpperCase();
				} else {
					pinyin="#";
				}
			}else{
				pinyin="#";
			}
			filterDateList.clear();
			
			
			// Starts over from the full userList when there is no previous filter or the new text
			// does not extend the old one. Otherwise it narrows the list the adapter is already
			// showing.
			if(lastFilter.equals("") || !filterStr.startsWith(lastFilter)){
				for (User sortModel : userList) {
					String name = sortModel.getUserName();
					// A user matches if the name or code contains the text, or if the head char
					// equals the key and getSelling of the name starts with the text.
					if (name.indexOf(filterStr.toString()) != -1 || sortModel.getCode().indexOf(filterStr.toString()) != -1
							|| (pinyin.equals(sortModel.getHeadChar()) && characterParser.getSelling(name).startsWith(filterStr.toString()))) {
						filterDateList.add(sortModel);
					}
				}
				Collections.sort(filterDateList, pinyinComparator);
			}else{
				// Narrowing branch: the adapter's list already holds the previous matches in
				// sorted order. Filtering keeps that order, so no sort is needed. For example,
				// typing "ab" after "a" only scans users that matched "a".
				List<User> list = userAdapter.getList();
				for (User sortModel : list) {
					String name = sortModel.getUserName();
					if (name.indexOf(filterStr.toString()) != -1 || sortModel.getCode().indexOf(filterStr.toString()) != -1
							|| (pinyin.equals(sortModel.getHeadChar()) && characterParser.getSelling(name).startsWith(filterStr.toString()))) {
						filterDateList.add(sortModel);
					}
				}
			}
			// Remembered only after filtering, so the next keystroke compares against the text
			// that produced the current adapter list.
			lastFilter = filterStr;
			
		}
		userAdapter.updateListView(filterDateList);
		// The footer shows how many users matched, not the total contact count.
		friendTotalName.setText(new StringBuilder(String.valueOf(filterDateList.size())).append("位联系人").toString());
	}

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the search box is blank, so returning to the screen does not replace
        // filtered results with the full list.
        if (!hidden && query.getText().toString().trim().equals("")) {
			refresh();
		}
    }
	public void refresh() {
		try {
			// runOnUiThread runs the reload at once when already on the UI thread; otherwise it
			// posts the reload there. This keeps list and adapter changes on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					getContactList();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the application's users into userList, sorts them by head char, writes the count into
	 * the footer and pushes the list to the adapter. Callers include onCreate, onResume, the sync
	 * callback and the broadcast receiver.
	 */
	private void getContactList() {
		userList.clear();
		userList.addAll(PushApplication.getInstance().getUserList());
		System.out.println("----------本地好友列表 size="+userList.size());
		Collections.sort(userList, pinyinComparator);
	    friendTotalName.setText(new StringBuilder(String.valueOf(userList.size())).append("位联系人").toString());
		userAdapter.updateListView(userList);
	}

    void hideSoftKeyboard() {
        if (UserListActivity.this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (UserListActivity.this.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(UserListActivity.this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
	/**
	 * Posts {"userId": ...} to the friend-statistics URL built from the token, with 3 retries and
	 * a 15 second timeout. On status 200 it stores requestFriendCount in preferences and shows it
	 * on the header badge.
	 */
	private void GetMyFriendTotal() {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(15 * 1000);
			fh.post(PushTools.todayFriendStatisticUrl(token),
					new StringEntity(param.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {

						@Override
						public void onSuccess(Object t) {
							// A null or empty response is ignored and the badge keeps its current
							// state.
							if (t != null && !t.toString().equals("")) {
								System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject result = new JSONObject(t.toString());
									int status = result.getInt("status");
									if (status == 200) {
										long requestFriendCount = result.getLong("requestFriendCount");
										// The count is saved to the "push" preferences before the
										// badge changes.
										SharedPreferences settings = getSharedPreferences("push", MODE_PRIVATE);
										settings.edit().putLong("requestFriendCount", requestFriendCount)
												.commit();
										if (requestFriendCount > 0) {
											UserListActivity.this.friendRequestTotal.setVisibility(View.VISIBLE);
											UserListActivity.this.friendRequestTotal.setText(requestFriendCount + "");
										} else {
											UserListActivity.this.friendRequestTotal.setVisibility(View.GONE);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							// A toast is shown only when the device has no network; other failures
							// leave the screen unchanged.
							if (!PushTools.isNetworkAvailable(UserListActivity.this)) {
								Toast.makeText(UserListActivity.this, "访问服务器失败，请检查你的网络配置", Toast.LENGTH_LONG).show();
							}
						}

					});
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		// Guarded because the receiver is registered only once onCreate reaches that step.
		if (mPushBroadcast != null) {
			unregisterReceiver(mPushBroadcast);
		}
		mPushBroadcast = null; 
		super.onDestroy();
	}
	
	/**
	 * Posts userId, size 15000 and the stored latestTime to the friend-increment URL, with 5
	 * retries and a 15 second timeout. Entries with status 1 are saved as friends, and every other
	 * status removes that user. After any response, or any exception while building the request,
	 * the pull-to-refresh state is ended.
	 */
	private void GetMyFriend() {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("size", 15000);
			latestTime = settings.getLong("latestTime", 0);
			param.put("startTime", latestTime);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(5);
			fh.configTimeout(15 * 1000);
			fh.post(PushTools.getFriendIncrementUrl(token),
					new StringEntity(param.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {

						@Override
						public void onSuccess(Object t) {
							if (t != null && !t.toString().equals("")) {
								System.out.println("JsonStr:" + t.toString());
								try {
									JSONObject result = new JSONObject(t.toString());
									int status = result.getInt("status");
									// Read before the status check, so the new time is saved
									// further down for any parsed status. If the field is missing,
									// getLong throws and the save is skipped.
									latestTime = result.getLong("latestTime");
									if (status == 200) {
										JSONArray list = result.getJSONArray("list");
										Map<String, User> userlist = new HashMap<String, User>();
										List<User> userdeleteList = new ArrayList<User>();
										for (int i = 0; i < list.length(); i++) {
											JSONObject friendRequestJson = (JSONObject) list.get(i);
											User friendInfo = new User();
											friendInfo.setUserId(friendRequestJson.getLong("id"));
											String userName = friendRequestJson.getString("name");
											friendInfo.setUserName(userName);
											friendInfo.setGender(friendRequestJson.getInt("gender"));
											friendInfo.setUserImg(friendRequestJson.getString("imageUrl"));
											friendInfo.setCode(friendRequestJson.getString("code"));
											friendInfo.setMobile(friendRequestJson.getString("mobile"));
											friendInfo.setFriendFlag(true);
											// Friends are keyed by code, so two entries with the
											// same code keep only the later one. Removed users go
											// to a separate list and are handled by userId.
											if (friendRequestJson.getInt("status") == 1) {
												friendInfo.setFriendFlag(true);
												friendInfo.setFriendStatus(1);
												userlist.put(friendInfo.getCode(), friendInfo);
											}else{
												friendInfo.setFriendFlag(false);
												friendInfo.setFriendStatus(-1);
												userdeleteList.add(friendInfo);
											}
										}
										// An empty change list leaves the database and the shown
										// list untouched.
										if (list.length() > 0) {
											List<User> users = new ArrayList<User>(userlist.values());
											PushDBManager.getInstance().saveContactList(users);
											for (int j=0; j<userdeleteList.size(); j++) {
												// Each removed friend is dropped from the
												// application's user list, and its chat
												// conversation, keyed by the same userId string, is
												// deleted too.
												PushApplication.getInstance().deleteUser(String.valueOf(userdeleteList.get(j).getUserId()));
												EMChatManager.getInstance().deleteConversation(String.valueOf(userdeleteList.get(j).getUserId()));
											}
											// Reloads from the application's list after saving and
											// deleting, so the screen reflects the sync.
											getContactList();
										}
									}
									settings.edit().putLong("latestTime", latestTime).commit();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Runs for empty and unparsable responses too, so the refresh
							// indicator never stays spinning after a reply.
							UserListActivity.this.listView.stopRefresh(getDate());
							UserListActivity.this.listView.stopLoadMore();
							UserListActivity.this.listView.NotRefreshAtBegin();
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							UserListActivity.this.listView.stopRefresh(getDate());
							UserListActivity.this.listView.stopLoadMore();
							UserListActivity.this.listView.NotRefreshAtBegin();
						}

					});
		} catch (JSONException e1) {
			e1.printStackTrace();
			UserListActivity.this.listView.stopRefresh(getDate());
			UserListActivity.this.listView.stopLoadMore();
			UserListActivity.this.listView.NotRefreshAtBegin();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			UserListActivity.this.listView.stopRefresh(getDate());
			UserListActivity.this.listView.stopLoadMore();
			UserListActivity.this.listView.NotRefreshAtBegin();
		}
	}
	
	/**
	 * Connects XListView's pull-to-refresh to the incremental friend sync.
	 */
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() {
			GetMyFriend();
		}
		
	}
	
	/**
	 * Orders users by head char only: "@" sorts before every other value, "#" after every other
	 * value, and the rest by String.compareTo.
	 */
	public class PinyinComparator implements Comparator<User> {

		public int compare(User o1, User o2) {
			// Users with the same head char compare as equal. Collections.sort is stable, so they
			// keep their previous relative order. For example, "@" against "#" gives -1, "#"
			// against "A" gives 1, and "A" against "B" gives a negative result.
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
	
	/**
	 * Handles the push broadcast registered in onCreate.
	 */
	private class PushBroadcast extends BroadcastReceiver { 

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.jalrito.push.pushbroadcast")){  
				PushConst.PUSH_TYPE_CODE pushType = (PushConst.PUSH_TYPE_CODE)intent.getSerializableExtra("PUSH_TYPE");
				// Only a new-friend push triggers any work. It refreshes the request badge from
				// the server and reloads the cached contact list.
				switch (pushType) {
					case PUSHFRIENDNEW_TYPE:
						GetMyFriendTotal();
						getContactList();
		                break;
					default:
						break;
				}
			}
		}
		
	}

}
