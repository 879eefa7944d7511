/*
 * Shows the user's point records as a paged, pull-to-refresh list. Each refresh or load-more posts
 * userId, page and size as JSON to the send-point URL built from the stored token. Entries in the
 * reply's list become BadEvaluteInfo rows in mBadEvaluteList, which BadEvaluteAdapter renders. A
 * row's name, code and image come from UserUtils.getUserInfo when it knows the friend; otherwise a
 * second request to the friend-info URL fills them in later. A refresh replaces the rows and
 * resets the page counter, while load-more appends rows and advances it.
 */
package com.jalrito.push.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class FragmentBadEvalute extends FragmentBase {

	/** root view(根视图) */
	private View rootView;
	private XListView listView;
	private SharedPreferences settings;
	private BadEvaluteAdapter mListAdapter;
	// 分页,一页最多10条
	private int badEvalutePage = 1;
	/**
	 * Page size sent with every request and used for both refresh and load-more.
	 */
	private int size = 10;
	private boolean isLoad = false;
	private String refreshDate = "";
	private String userId = "";
	private String token = "";
	private long badEvaluteNum = 0;

	// 异步加载图片类
	private ImageLoader mImageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);

	/**
	 * Rows read by BadEvaluteAdapter by position. Both the page callbacks and the friend-info
	 * callbacks change this list or its entries, then notify the adapter.
	 */
	List<BadEvaluteInfo> mBadEvaluteList = new ArrayList<BadEvaluteInfo>();

	@Override
	public void loadData() {
		// listView stays null until initComponent runs, so a call before onActivityCreated does
		// nothing.
		if (listView != null) {
			listView.startRefresh();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters here. The adapter must exist before initComponent attaches it, and userId
		// and token must be read before initComponent starts the refresh whose listener sends
		// them. The boolean from restoreStateFromArguments is ignored; that method only logs.
		restoreStateFromArguments();
		init();
		settings = getActivity().getSharedPreferences("push",
				Context.MODE_PRIVATE);
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		initComponent();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept across view recreation. It is detached from any earlier parent before
		// being returned, because Android refuses to add a view that already has a parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_bad_evalute, null);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private void init() {
		mListAdapter = new BadEvaluteAdapter(getActivity());
	}

	private void initComponent() {

		listView = (XListView) getView().findViewById(R.id.badEvaluteListView);
		listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		listView.setPullLoadEnable(new MyIXListViewLoadMore());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
			}
		});
		listView.setAdapter(mListAdapter);
		refreshDate = getDate();
		listView.setRefreshTime(refreshDate);
		listView.startRefresh();
	}

	/**
	 * Loads one page. page and size are sent as given, and bLoad decides whether the reply is
	 * appended (load-more) or replaces the list (refresh), and which indicator stopLoading ends.
	 */
	private void GetBadEvalute(int page, final int size, final boolean bLoad) {

		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);			

			System.out.println("-----------give url="
					+ PushTools.getMySendPointUrl(token));
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getMySendPointUrl(token),
					new StringEntity(param.toString(), "UTF-8"),
					"application/json", new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							if (t != null && !t.toString().equals("")) {
								System.out.println("JsonStr:" + t.toString());
								try {

									JSONObject result = new JSONObject(t.toString());
									int status = result.getInt("status");
									// The count value is discarded, but getLong throws if the
									// field is missing, so such a reply takes the JSONException
									// branch: the indicator stops and a toast is shown.
									result.getLong("count");
									if (status == 200) {
										JSONArray list = result
												.getJSONArray("list");
										List<BadEvaluteInfo> meSendPointList = new ArrayList<BadEvaluteInfo>();
										for (int i = 0; i < list.length(); i++) {

											JSONObject info = list
													.getJSONObject(i);
											
											final long friendId = info.getLong("friendId");
											// Cached info for the friend, if any; a null result
											// sends the friend-info request below.
											User friendInfo = UserUtils.getUserInfo(friendId+"");
											final BadEvaluteInfo meSendPointInfo = new BadEvaluteInfo();
											meSendPointInfo.setSendPoint(info.getLong("pointChange"));
											meSendPointInfo.setSendTime(info.getString("createTime"));
											meSendPointInfo.setSendTotalPoint(info.getLong("pointTotal"));
											meSendPointInfo.setUserId(friendId+"");
							            	
							            	// The row is added at once with only its id and point
							            	// fields. The friend-info reply later sets name, image
							            	// and code on this same object and notifies the
							            	// adapter; without a successful reply the row keeps
							            	// those fields null.
							            	if(null == friendInfo) {
												meSendPointList.add(meSendPointInfo);
							            		try {
							            			FinalHttp fh = new FinalHttp();
												    fh.configRequestExecutionRetryCount(3);
												    fh.configTimeout(5000);   
												    JSONObject newparam = new JSONObject();
													newparam.put("userId", userId);
													newparam.put("friendId", friendId);
									    
												    fh.post(PushTools.getFriendInfoUrl(token),
												    		new StringEntity(newparam.toString(), "UTF-8"),
												    		"application/json", 
												    		new AjaxCallBack<Object>() {
												    			@Override
												    			public void onSuccess(Object t) {

												    				if (t != null && !t.toString().equals("")) {
												    					System.out.println("JsonStr:" + t.toString());
												    					try {												    					

												    						JSONObject resultFriend = new JSONObject(
												    								t.toString());
												    						int status = resultFriend.getInt("status");
												    						if (status == 200) { 
												    							JSONObject infoObj = resultFriend.getJSONObject("friendInfo");
																				meSendPointInfo.setUserId(friendId+"");	
																				meSendPointInfo.setUserName(infoObj.getString("name"));
												    							meSendPointInfo.setUserImg(infoObj.getString("imageUrl"));
												    							meSendPointInfo.setUserCode(infoObj.getString("code"));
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
							            	    }
							            	    else {
							            	    	System.out.println("getUserName="+friendInfo.getUserName()+" code="+friendInfo.getCode()+" imge="+friendInfo.getUserImg());
							            			meSendPointInfo.setUserId(friendId+"");	
							            			meSendPointInfo.setUserName(friendInfo.getUserName());
													meSendPointInfo.setUserImg(friendInfo.getUserImg());
													meSendPointInfo.setUserCode(friendInfo.getCode());
													
													meSendPointList.add(meSendPointInfo);
												}
										}										

										// Worked example: after a refresh the page is 1. Load-more
										// requests page 2, and on success appends its rows and
										// sets the page to 2, so the next load-more asks for page
										// 3. A refresh clears the list and goes back to 1.
										if (bLoad) {
											mBadEvaluteList.addAll(meSendPointList);
											listView.stopLoadMore();
											badEvalutePage++;
										} else {
											mBadEvaluteList.clear();
											mBadEvaluteList.addAll(meSendPointList);
											badEvalutePage = 1;
											listView.stopRefresh(getDate());
											listView.NotRefreshAtBegin();
										}
										mListAdapter.notifyDataSetChanged();
									} else {
										// A non-200 status stops the indicator and leaves the
										// current rows as they are.
										stopLoading(bLoad);
									}

								} catch (JSONException e) {
									e.printStackTrace();
									stopLoading(bLoad);
									if (getActivity() != null) {
										Toast.makeText(getActivity(), "调用接口失败",
												Toast.LENGTH_LONG).show();
									}
								}
							} else {
								stopLoading(bLoad);
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							stopLoading(bLoad);
							Toast.makeText(getActivity(), "调用接口失败",
									Toast.LENGTH_LONG).show();
						}
					});

		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG)
					.show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Ends whichever indicator bLoad names; the refresh header also gets a new timestamp.
	 */
	private void stopLoading(boolean bLoad) {
		if (bLoad) {
			listView.stopLoadMore();
		} else {
			listView.stopRefresh(getDate());
		}
	}

	/**
	 * <p>
	 * Title: MyIXListViewRefreshListener
	 * </p>
	 * <p>
	 * Description: 向下拉刷新
	 * </p>
	 * 
	 */
	class MyIXListViewRefreshListener implements IXListViewRefreshListener {

		@Override
		public void onRefresh() {
			// A refresh always asks for page 1.
			GetBadEvalute(1, size, false);
		}

	}

	/**
	 * <p>
	 * Title: MyIXListViewLoadMore
	 * </p>
	 * <p>
	 * Description: 向上拉加载
	 * </p>
	 * 
	 */
	class MyIXListViewLoadMore implements IXListViewLoadMore {
		@Override
		public void onLoadMore() {
			GetBadEvalute(badEvalutePage + 1, size, true);
		}

	}

	/**
	 * <p>
	 * Title: getDate
	 * </p>
	 * <p>
	 * Description:刷新时间
	 * </p>
	 * 
	 */
	public String getDate() {
		// Refresh-header text: two-digit month and day with the 月 and 日 markers, then 24-hour
		// time.
		Locale locale = Locale.CHINA;
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", locale);
		return sdf.format(new Date());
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

	private boolean restoreStateFromArguments() {
		Bundle b = getArguments();
		if (b != null) {
			// Only checks whether the arguments hold a bundle under this key, and logs if so; no
			// view state is restored.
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
	class BadEvaluteAdapter extends BaseAdapter {

		private Context mContext;

		/**
		 * This is initialised from getActivity() when the adapter is built, so the adapter must be
		 * created while the fragment is attached, which init does from onActivityCreated.
		 */
		private LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public BadEvaluteAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mBadEvaluteList == null ? 0 : mBadEvaluteList.size();
		}

		@Override
		public BadEvaluteInfo getItem(int position) {
			return mBadEvaluteList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through a ViewHolder stored in the view's tag, so findViewById runs
		 * only once per inflated row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parentx) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_pushpointlist_me_send_point, null);
				holder = new ViewHolder();
				holder.userImg = (CircleImageView) convertView.findViewById(R.id.userImg);
				holder.userName = (TextView) convertView.findViewById(R.id.userName);
				holder.userCode = (TextView) convertView.findViewById(R.id.userCode);
				holder.sendTime = (TextView) convertView.findViewById(R.id.sendTime);
				holder.sendPoint = (TextView) convertView.findViewById(R.id.sendPoint);
				holder.sendTotalPoint = (TextView) convertView.findViewById(R.id.sendTotalPoint);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			BadEvaluteInfo item = mBadEvaluteList.get(position);
			holder.sendTime.setText(String.format(getResources().getString(R.string.help_push_createtime), item.getSendTime()));
			holder.userName.setText(item.getUserName());
			holder.userCode.setText(item.getUserCode());
			// pointChange is shown negated, so a stored -5 is displayed as 5; the total is passed
			// to its format as a string.
			holder.sendPoint.setText(String.format(getResources().getString(R.string.send_point), -item.getSendPoint()));
			holder.sendTotalPoint.setText(String.format(getResources().getString(R.string.point), item.getSendTotalPoint()+""));
			mImageLoader.loadImage(item.getUserImg(), holder.userImg, true);
			return convertView;
		}
	}

	/**
	 * One list row: the point change and running total from the page reply, the creation time as
	 * the server sent it, and friend fields that may be filled in later by the friend-info reply.
	 */
	private class BadEvaluteInfo {
		long sendPoint;
		long sendTotalPoint;
		String userId;
		String userName;
		String userCode;
		String userImg;
		String sendTime;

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

	/**
	 * Child views of one row, stored as that row view's tag.
	 */
	public static class ViewHolder {
		CircleImageView userImg;
		TextView sendTotalPoint;
		TextView userName;
		TextView userCode;
		TextView sendTime;
		TextView sendPoint;
	}
}
