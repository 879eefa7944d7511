/*
 * Shows a paged list of the signed-in user's help-push entries, each with the evaluation it
 * received, plus good and bad evaluation totals. onActivityCreated reads userId and token from the
 * "push" preferences, builds the adapter, wires the XListView with refresh and load-more
 * listeners, requests the totals, then calls startRefresh. The refresh listener fetches page 1 and
 * load-more fetches the next page. Both go through GetMyHelpPushList, which parses the response
 * into MyHelpPushInfo rows in the synchronized list mMyHelpPushList that the adapter reads. For
 * commenters not found by UserUtils, a separate request per row fills in name, image and code
 * later and notifies the adapter again.
 */
package com.jalrito.push.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMyHelpPush extends FragmentBase {

	/**
	 * Last page merged into the list: a refresh resets it to 1 and each successful load-more adds
	 * one, so after a refresh load-more asks for page 2 and then stores 2.
	 */
	private int myHelpPushPage = 1;
	/**
	 * Sent as the page size with every list request, from both refresh and load-more.
	 */
	private int size = 10;// 条数

	private View rootView;
	
	private TextView my_help_push_total;
	private TextView good_evaluate;
	private TextView bad_evaluate;
	
	private SharedPreferences settings;
	
	/**
	 * Holds the text from getDate, shown as the list's refresh time when the fragment starts.
	 */
	private String refreshDate = "";	
	private String userId = "";
	private String token = "";
	
	/**
	 * Total entry count from the server's "count" field, written to the header even when status is
	 * not 200.
	 */
	private long myHelpPushCount = 0;
	
	private XListView myHelpPushListView;
	private MyHelpPushListAdapter mListAdapter;
	/**
	 * The adapter reads this list itself rather than a copy, so every change here must be followed
	 * by notifyDataSetChanged on the main thread.
	 */
	List<MyHelpPushInfo> mMyHelpPushList = Collections.synchronizedList(new ArrayList<MyHelpPushInfo>());

	private ImageLoader mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);	
	
	@Override
	public void loadData() {
		if(myHelpPushListView != null) {
			myHelpPushListView.startRefresh();
		}
	}
	
	 @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	  }
	 
	  @Override
	  public void onActivityCreated(Bundle savedInstanceState) {
	    restoreStateFromArguments();
	    // Must run before initComponent, because setAdapter there needs mListAdapter to exist.
	    init();
	    settings = FragmentMyHelpPush.this.getActivity().getSharedPreferences("push", android.content.Context.MODE_PRIVATE);
		// Both default to empty strings when nothing is stored, and they are read before
		// initComponent because its totals request sends them.
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		initComponent();
		refreshDate = getDate();
		myHelpPushListView.setRefreshTime(refreshDate);
		// Shows the pull-to-refresh state and, through the refresh listener, loads page 1 in
		// replace mode.
		myHelpPushListView.startRefresh();
	    super.onActivityCreated(savedInstanceState);
	  }
	  
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	    // The inflated view is kept across view recreation, so the list and its scroll state
	    // survive.
	    if (rootView == null) {
	      rootView = inflater.inflate(R.layout.fragment_my_help_push, null);
	    }
	    // A reused view may still be attached to its previous container, and Android throws
	    // IllegalStateException when a view with a parent is added again, so it is detached first.
	    ViewGroup parent = (ViewGroup) rootView.getParent();
	    if (parent != null) {
	      parent.removeView(rootView);
	    }
	    return rootView;
	  }
	  
    private void init() {
		// The adapter's inflater is taken from getActivity() when the adapter is built, so this
		// must run while the fragment is attached.
		mListAdapter = new MyHelpPushListAdapter(getActivity());
	}
    
    private void initComponent() {
    	// getView() returns the root from onCreateView, so these lookups work only after that
    	// method has run.
    	my_help_push_total = (TextView)getView().findViewById(R.id.my_help_push_total);
    	good_evaluate = (TextView)getView().findViewById(R.id.good_evaluate);
    	bad_evaluate = (TextView)getView().findViewById(R.id.bad_evaluate);
    	myHelpPushListView = (XListView)getView().findViewById(R.id.myHelpPushListView);
    	myHelpPushListView.setAdapter(mListAdapter);
    	myHelpPushListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
    	myHelpPushListView.setPullLoadEnable(new MyIXListViewLoadMore());	
    	myHelpPushListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the list header occupies position 0
				final MyHelpPushInfo item = mListAdapter.getItem(position - 1);
				// Only a negative evaluation (-1) opens the detail screen. With the header at
				// position 0, tapping position 3 reads index 2; rows with status 1 or any other
				// value do nothing on tap.
				if(item.getEvaluateStatus() == -1) {
					Intent intent = new Intent(getActivity(),EvaluateDetailActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("token", token);
					intent.putExtra("evaluateId", String.valueOf(item.getEvaluateId()));
					intent.putExtra("commentUserId", String.valueOf(item.getCommentUserId()));
					intent.putExtra("commentUserImg", item.getCommentUserImg());
					intent.putExtra("commentUserName", item.getCommentUserName());
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					FragmentMyHelpPush.this.startActivity(intent);			
				}
			}
		});
    	GetMyEvaluateData();
    }
    
    /**
     * Posts {"userId": ...} to the totals URL built with the token, with 10 retries and a
     * 15-second timeout. On status 200 it writes goodCommentCount and badCommentCount into the
     * header, and on failure both views keep their current text.
     */
    private void GetMyEvaluateData() {
    	try {
	    	JSONObject params = new JSONObject();
	    	params.put("userId", userId);
			FinalHttp fh = new FinalHttp();						
			fh.configRequestExecutionRetryCount(10);
			fh.configTimeout(15*1000);
			fh.post(PushTools.getUserEvaluateTotalUrl(token), new StringEntity(params.toString(), "UTF-8"), "application/json",new AjaxCallBack<Object>() {
								
				@Override
				public void onSuccess(Object t) {
					// An empty or null body is skipped, and a missing count field throws
					// JSONException, which is only printed.
					if(t != null && !t.toString().equals("")) {
						System.out.println("JsonStr:"+t.toString());
						try {
							JSONObject result = new JSONObject(t.toString());
							int status = result.getInt("status");
							if(status == 200) {
								good_evaluate.setText(String.valueOf(result.getLong("goodCommentCount")));
								bad_evaluate.setText(String.valueOf(result.getLong("badCommentCount")));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {

				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Fetches one page of entries; bLoad true appends it (load-more) and false replaces the list
     * (refresh). Every outcome, including parse errors, transport failure and request-building
     * exceptions, stops the refresh and load-more indicators so the list never stays stuck in a
     * loading state.
     */
    private void GetMyHelpPushList(int page, int size, final boolean bLoad) {
    	try {
			JSONObject param = new JSONObject();
			param.put("userId",userId);
			param.put("page", page);
			param.put("size", size);
			FinalHttp fh = new FinalHttp();						
			// Uses a shorter policy than the totals call: 3 retries and a 5-second timeout.
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5*1000);
			fh.post(PushTools.getMyHelpPushListUrl(), new StringEntity(param.toString(), "UTF-8"), "application/json",new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					if(t != null && !t.toString().equals("")) {
						System.out.println("JsonStr:"+t.toString());
						try {
							JSONObject result = new JSONObject(t.toString());
							int status = result.getInt("status");
							// Read before the status check, so a response without "count" goes to
							// the JSONException path and shows the failure toast.
							myHelpPushCount = result.getLong("count");
							my_help_push_total.setText(String.format(my_help_push_total.getContext().getResources().getString(R.string.my_help_push), myHelpPushCount));
							if(status == 200) {
								JSONArray list = result.getJSONArray("list");
								// Rows are collected here first, so a JSON error partway through
								// the array leaves mMyHelpPushList untouched instead of
								// half-filled.
								List<MyHelpPushInfo> myHelpPushList = new ArrayList<MyHelpPushInfo>();
								for(int i = 0; i < list.length(); i++) {
									JSONObject info = list.getJSONObject(i);
									final MyHelpPushInfo myHelpPushInfo = new MyHelpPushInfo();
									myHelpPushInfo.setPushDataId(info.getLong("taskId"));
									myHelpPushInfo.setEvaluateId(info.getLong("id"));
									myHelpPushInfo.setHelpPushTime(info.getString("createTime"));
									myHelpPushInfo.setPushData(info.getString("pushContent"));
									myHelpPushInfo.setEvaluateStatus(info.getInt("commentType"));
									final long friendId = info.getLong("commentUserId");
									myHelpPushInfo.setCommentUserId(friendId);
									// A null from the local lookup marks the commenter as not a
									// friend (friendStatus 0), and their display fields must then
									// come from the server.
									User friendInfo = UserUtils.getUser(String.valueOf(friendId));
									if(friendInfo == null) {
										// not a local friend: fetch the commenter's profile from the server
										myHelpPushInfo.setFriendStatus(0);
										// The row is added at once with null name, image and code.
										// The profile callback below later fills in this same
										// object, so the row can appear blank until that reply
										// arrives.
										myHelpPushList.add(myHelpPushInfo);
										try {
											FinalHttp fh = new FinalHttp();						
											fh.configRequestExecutionRetryCount(3);
											fh.configTimeout(5*1000);
											JSONObject newparam = new JSONObject();
											newparam.put("userId", userId);
											newparam.put("friendId", friendId);
											// One extra request is sent for each unknown commenter
											// on the page, so a page of 10 with 4 unknown
											// commenters makes 4 more posts, and their replies may
											// come back in any order.
											fh.post(PushTools.getFriendInfoUrl(token), 
												new StringEntity(newparam.toString(), "UTF-8"), "application/json",new AjaxCallBack<Object>() {

													@Override
													public void onSuccess(Object t) {
														if(t != null && !t.toString().equals("")) {
															System.out.println("JsonStr:"+t.toString());
															try {
																JSONObject resultFriend = new JSONObject(t.toString());
																if(resultFriend.getInt("status") == 200) {
																	JSONObject infoObj = resultFriend.getJSONObject("friendInfo");
																	myHelpPushInfo.setCommentUserName(infoObj.getString("name"));
																	myHelpPushInfo.setCommentUserImg(infoObj.getString("imageUrl"));
																	myHelpPushInfo.setCommentUserCode(infoObj.getString("code"));
																	// Refreshes the whole list once per arriving
																	// profile, since the row object was already put into
																	// mMyHelpPushList.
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
									} else {
										// Found locally: friendStatus 1 shows the friend label,
										// and the display fields are copied at once without a
										// network call.
										myHelpPushInfo.setFriendStatus(1);
										myHelpPushInfo.setCommentUserName(friendInfo.getUserName());
										myHelpPushInfo.setCommentUserImg(friendInfo.getUserImg());
										myHelpPushInfo.setCommentUserCode(friendInfo.getCode());
										myHelpPushList.add(myHelpPushInfo);
									}
								}
								// Load-more path: new rows go after the existing ones, and the
								// page counter is advanced only here, after success.
								if (bLoad) {
									mMyHelpPushList.addAll(myHelpPushList);			
									myHelpPushListView.stopRefresh(getDate());
									myHelpPushListView.NotRefreshAtBegin();
									myHelpPushListView.stopLoadMore();
									myHelpPushPage++;
								} else {
									// Refresh path: clearing before adding replaces the old
									// content, and the counter returns to 1 so the next load-more
									// asks for page 2.
									mMyHelpPushList.clear();
									mMyHelpPushList.addAll(myHelpPushList);
									myHelpPushPage = 1;
									myHelpPushListView.stopRefresh(getDate());
									myHelpPushListView.NotRefreshAtBegin();
									myHelpPushListView.stopLoadMore();
								}
								mListAdapter.notifyDataSetChanged();	
							} else {
								myHelpPushListView.stopRefresh(getDate());
								myHelpPushListView.NotRefreshAtBegin();
								myHelpPushListView.stopLoadMore();
							}
						} catch (JSONException e2) {
							e2.printStackTrace();
							Toast newToast = Toast.makeText(getActivity(),"调用接口失败", Toast.LENGTH_LONG);
							newToast.show();
							myHelpPushListView.stopRefresh(getDate());
							myHelpPushListView.NotRefreshAtBegin();
							myHelpPushListView.stopLoadMore();
						}	
					} else {
						myHelpPushListView.stopRefresh(getDate());
						myHelpPushListView.NotRefreshAtBegin();
						myHelpPushListView.stopLoadMore();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Toast newToast = Toast.makeText(getActivity(),"调用接口失败", Toast.LENGTH_LONG);
					newToast.show();
					myHelpPushListView.stopRefresh(getDate());
					myHelpPushListView.NotRefreshAtBegin();
					myHelpPushListView.stopLoadMore();
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast newToast = Toast.makeText(getActivity(),"调用接口失败", Toast.LENGTH_LONG);
			newToast.show();
			myHelpPushListView.stopRefresh(getDate());
			myHelpPushListView.NotRefreshAtBegin();
			myHelpPushListView.stopLoadMore();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast newToast = Toast.makeText(getActivity(),"调用接口失败", Toast.LENGTH_LONG);
			newToast.show();
			myHelpPushListView.stopRefresh(getDate());
			myHelpPushListView.NotRefreshAtBegin();
			myHelpPushListView.stopLoadMore();
		}
    }
			
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {  
        public void onRefresh() {
     		// Always requests the first page in replace mode, whatever was loaded before.
     		GetMyHelpPushList(1, size, false);
		}  
	}
	
	class MyIXListViewLoadMore implements IXListViewLoadMore {
		@Override
        public void onLoadMore(){   
       		// Asks for the page after the last one merged, in append mode, so the counter moves
       		// only when the reply succeeds.
       		GetMyHelpPushList(myHelpPushPage+1, size, true);
        }  
	}
	
	/**
	 * One list row. evaluateStatus comes from the server's commentType: -1 shows the dislike icon
	 * and arrow and opens the detail screen, 1 shows the like icon, and other values show no icon.
	 * friendStatus is 1 when the commenter was found by UserUtils and 0 otherwise.
	 */
	private class MyHelpPushInfo {
		
		long pushDataId;
		String pushData;
		String helpPushTime;
		long commentUserId;		
		String commentUserName;
		String commentUserImg;
		String commentUserCode;
		long  evaluateId;
		int friendStatus = 0;
		int evaluateStatus;
		
		public int getFriendStatus() {
			return friendStatus;
		}
		public void setFriendStatus(int friendStatus) {
			this.friendStatus = friendStatus;
		}
		public long getCommentUserId() {
			return commentUserId;
		}
		public void setCommentUserId(long commentUserId) {
			this.commentUserId = commentUserId;
		}
		public long getEvaluateId() {
			return evaluateId;
		}
		public void setEvaluateId(long evaluateId) {
			this.evaluateId = evaluateId;
		}
		public long getPushDataId() {
			return pushDataId;
		}
		public void setPushDataId(long pushDataId) {
			this.pushDataId = pushDataId;
		}
		public int getEvaluateStatus() {
			return evaluateStatus;
		}
		public void setEvaluateStatus(int evaluateStatus) {
			this.evaluateStatus = evaluateStatus;
		}
		public void setPushData(String pushData) {
			this.pushData = pushData;
		}
		public String getPushData() {
			return pushData;
		}
		public void setHelpPushTime(String helpPushTime) {
			this.helpPushTime = helpPushTime;
		}
		public String getHelpPushTime() {
			return helpPushTime;
		}
		public void setCommentUserCode(String commentUserCode) {
			this.commentUserCode = commentUserCode;
		}
		public String getCommentUserCode() {
			return commentUserCode;
		}
		public void setCommentUserName(String commentUserName) {
			this.commentUserName = commentUserName;
		}
		public String getCommentUserName() {
			return commentUserName;
		}
		public void setCommentUserImg(String commentUserImg) {
			this.commentUserImg = commentUserImg;
		}
		public String getCommentUserImg() {
			return commentUserImg;
		}
	}

	public String getDate() {
		// Formats the current time as month, day, hour and minute with Chinese markers, for the
		// list's refresh label.
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		return sdf.format(new Date());
	}
		
	/**
	 * Caches each row's child views on the row's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		TextView helpPushTime;
		TextView pushData;
		TextView userCode;
		TextView userName;
		CircleImageView userImg;
		ImageView helpPushStatus;
		ImageView arrow;
		TextView is_friend;
    }
	
	class MyHelpPushListAdapter extends BaseAdapter {
	    private Context mContext;
	    private LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    public MyHelpPushListAdapter(Context context) {
	    	mContext = context;
	    }

		@Override
		public int getCount() {
			// Guards the count against a null list, so an empty or missing list shows no rows.
			return mMyHelpPushList == null ? 0 : mMyHelpPushList.size();
		}

		@Override
		public MyHelpPushInfo getItem(int arg0) {
			// Indexes the data list directly, with no header offset; callers that get positions
			// from the XListView must subtract the header first.
			return mMyHelpPushList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and tags a new row only when there is nothing to recycle; otherwise the
			// stored holder is reused.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.item_my_help_push, null);
				holder = new ViewHolder();
				holder.helpPushTime = (TextView)convertView.findViewById(R.id.helpPushTime);
				holder.is_friend = (TextView)convertView.findViewById(R.id.is_friend);
				holder.pushData = (TextView)convertView.findViewById(R.id.pushData);
				holder.userCode = (TextView)convertView.findViewById(R.id.userCode);
				holder.userName = (TextView)convertView.findViewById(R.id.userName);
				holder.helpPushStatus = (ImageView)convertView.findViewById(R.id.helpPushStatus);				
				holder.userImg = (CircleImageView)convertView.findViewById(R.id.userImg);
				holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}	
			final MyHelpPushInfo item = mMyHelpPushList.get(position);
			// Visibility is set in every case because a recycled row keeps the previous item's
			// state; only 1 shows the friend label.
			switch (item.getFriendStatus()) {
			case 0:
				holder.is_friend.setVisibility(View.INVISIBLE);
				break;
			case 1:
				holder.is_friend.setVisibility(View.VISIBLE);
				break;
			default:
				holder.is_friend.setVisibility(View.INVISIBLE);
				break;
			}
			holder.helpPushTime.setText(String.format(getResources().getString(R.string.help_push_pushtime), item.getHelpPushTime()));
			holder.pushData.setText(item.getPushData());
			// Every branch sets both the icon and the arrow so a recycled row does not keep the
			// icon from an older item.
			switch (item.getEvaluateStatus()) {
			case -1:
				holder.helpPushStatus.setVisibility(View.VISIBLE);
				holder.helpPushStatus.setImageResource(R.drawable.btn_dislike);
				holder.arrow.setVisibility(View.VISIBLE);
				break;
			case 1:
				holder.helpPushStatus.setVisibility(View.VISIBLE);
				holder.helpPushStatus.setImageResource(R.drawable.btn_like);
				holder.arrow.setVisibility(View.GONE);				
				break;
			default:
				holder.helpPushStatus.setVisibility(View.INVISIBLE);
				holder.arrow.setVisibility(View.GONE);
				break;
			}
			// The listeners are replaced on every bind so they refer to this position's item, not
			// the one the recycled row showed before.
			holder.helpPushStatus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Same rule as a row tap: only a negative evaluation opens the detail screen,
					// with the commenter's name and image, which may still be null.
					if(item.getEvaluateStatus() == -1) {
						Intent intent = new Intent(getActivity(),EvaluateDetailActivity.class);
						intent.putExtra("userId", userId);
						intent.putExtra("token", token);
						intent.putExtra("evaluateId", String.valueOf(item.getEvaluateId()));
						intent.putExtra("commentUserId", String.valueOf(item.getCommentUserId()));
						intent.putExtra("commentUserImg", item.getCommentUserImg());
						intent.putExtra("commentUserName", item.getCommentUserName());						
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						FragmentMyHelpPush.this.startActivity(intent);			
					}
				}
			});
			holder.userImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Opens the commenter's profile with their id and friendStatus, whatever the
					// evaluation status.
					Intent intent = new Intent(getActivity(),FriendInfoActivity.class);
					intent.putExtra("userId", String.valueOf(item.getCommentUserId()));
					intent.putExtra("friendStatus", item.getFriendStatus());
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					FragmentMyHelpPush.this.startActivity(intent);
				}
			});
			holder.userCode.setText(item.getCommentUserCode());
			holder.userName.setText(item.getCommentUserName());
			// The image URL may still be null while the commenter's profile request is pending, so
			// the image appears only after a later rebind.
			mImageLoader.loadImage(item.getCommentUserImg(), holder.userImg, true);
			return convertView;
		}
		
	}
    
    @Override  
	public void onPause() {  
		super.onPause();  
	} 

	@Override  
	public void onSaveInstanceState(Bundle outState) {  
		super.onSaveInstanceState(outState);  
		Log.e("test", "onSaveInstanceState");
	}
	
	/**
	 * Returns true only when the arguments hold a nested bundle under this fixed key, and in that
	 * case it only logs; no view state is restored from it.
	 */
	private boolean restoreStateFromArguments() {  
		Bundle b = getArguments();  
		if (b != null) {  
			Bundle savedState = b.getBundle("internalSavedViewState8954201239547");  
			if (savedState != null) {  
				Log.e("test", "restoreStateFromArguments");
				return true;  
			}  
		}  
		return false;  
	}
	
	@Override  
	public void onStop() {  
		super.onStop();  
		Log.e("test", "onStop");
	}

	@Override  
	public void onDestroyView() {  
		super.onDestroyView();  
		Log.e("test", "onDestroyView");
	}

	@Override  
	public void onResume() {  
		super.onResume();  
	}
}
