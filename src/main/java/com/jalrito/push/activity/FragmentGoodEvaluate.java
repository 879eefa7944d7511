/*
 * Shows a pageable, pull-to-refresh list of evaluation entries for one task, fetched as JSON pages
 * from a server and bound to rows by an inner adapter. A refresh asks for page 1 and replaces the
 * list, while load-more asks for the page after goodEvalutePage and appends. Each entry's user
 * details come from the local user cache or, when missing, from a second request that fills in the
 * already-listed entry later. Tapping a row's evaluate button opens another screen with request
 * code 21, and an OK result removes that entry and notifies the host activity. The host activity
 * must be HelpPushedEvaluateIndexActivity, which supplies the user id, token and task id.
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

public class FragmentGoodEvaluate extends FragmentBase {
	private XListView listView;
	private GoodEvaluteAdapter mListAdapter;
	private View rootView;
	/**
	 * Number of the last page loaded successfully; each refresh resets it to 1 and each successful
	 * load-more adds one, so after a refresh load-more asks for page 2, then 3.
	 */
	private int goodEvalutePage=1;
	/**
	 * Page size sent as "size" in every request, for refresh and load-more alike.
	 */
	private int size=10;
	private String refreshDate="";
	private String userId="";
	private String token="";
	private String taskId="";
	
	/**
	 * Backing list for the adapter: replaced on refresh, appended on load-more and shrunk by
	 * onActivityResult. The entries are the same objects the friend lookups write into, so late
	 * replies update rows in place.
	 */
	List<GoodEvaluteInfo> mGoodEvaluteList = new ArrayList<GoodEvaluteInfo>();
	private ImageLoader mImageLoader=ImageLoader.getInstance(3,ImageLoader.Type.LIFO);
	
	@Override
	public void loadData() {
		// Guarded because listView exists only after onActivityCreated has run initComponent.
		if(listView!=null){
			listView.startRefresh();
		}
	}
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		restoreStateFromArguments();
		// The adapter must exist before initComponent hands it to the list view. The ids must be
		// read before initComponent starts the first refresh, because GetGoodEvalute puts userId
		// and taskId into its request body and the friend lookup uses token.
		init();
		userId=((HelpPushedEvaluateIndexActivity)getActivity()).getUserId_2();
		token=((HelpPushedEvaluateIndexActivity)getActivity()).getToken();
		taskId=((HelpPushedEvaluateIndexActivity)getActivity()).getPushDataId();
		initComponent();	
        super.onActivityCreated(savedInstanceState);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    	    Bundle savedInstanceState) {
    	    // The inflated view is kept across calls, so a recreated view hierarchy reuses the
    	    // same list view and adapter. It is detached from any former parent first, because a
    	    // view that still has a parent cannot be added to a new container.
    	    if (rootView == null) {
    	    	rootView = inflater.inflate(R.layout.fragment_good_evalute, null);
    	    }
    	    ViewGroup parent = (ViewGroup) rootView.getParent();
    	    if (parent != null) {
    	      parent.removeView(rootView);
    	    }
    	    return rootView;
	}
	
	private void init() {
		mListAdapter = new GoodEvaluteAdapter(getActivity());
	}

	private void initComponent() {
        // getView() returns the rootView built in onCreateView, so this runs only once that view
        // exists.
        listView = (XListView) this.getView().findViewById(R.id.goodEvaluteListView);
        listView.setPullRefreshEnable(new MyIXListViewRefreshListener());
        listView.setPullLoadEnable(new MyIXListViewLoadMore());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            }
        });

        listView.setAdapter(mListAdapter);
        refreshDate=getDate();
        listView.setRefreshTime(refreshDate);
        // First load of the screen: shows the refresh state and begins from page 1.
        listView.startRefresh();
	}
	
	/***
	 * 获取点赞评论
	 * **/
	private void GetGoodEvalute(int page,int size,final boolean bLoad) {
		// Posts userId, taskId, page and size as a JSON body, with 3 retries and a 5 second
		// timeout configured. bLoad true (from load-more) appends the reply and false (from
		// refresh) replaces the list; the same flag decides which list indicator stopLoading ends.
		try {
			JSONObject param= new JSONObject();
			param.put("userId", userId);
			param.put("taskId", taskId);
			param.put("page", page);
			param.put("size", size);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5*1000);
			fh.post(PushTools.getGoodEvaluateUrl(), new StringEntity(param.toString(),"UTF-8"), "application/json", 		
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						// stopRefresh and stopLoadMore are called on every reply and failure except
						// a null or empty body.
						if (t != null && !t.toString().equals("")) {
							System.out.println("JsonStr:" + t.toString());
							try {
								JSONObject result = new JSONObject(t.toString());
								// A reply counts as data only with status 200 and a "list" array;
								// any other status ends the indicator and leaves the list
								// unchanged.
								int status = result.getInt("status");
	
								if (status == 200) {
									JSONArray list=result.getJSONArray("list");
									
									final List<GoodEvaluteInfo> goodEvaluateList = new ArrayList<GoodEvaluteInfo>();
									// Each element needs pushUserId, goodCommentCount, createTime,
									// expireTime, badCommentCount, id and status. A missing key
									// throws JSONException, which drops the whole page.
									for(int i=0;i<list.length();i++){
										JSONObject info=list.getJSONObject(i);
										
										final long friendId = info.getLong("pushUserId");
										// User details come from the local cache, keyed by the
										// user id as a string; a null result triggers the
										// per-entry lookup below.
										User friendInfo = UserUtils.getUser(friendId+"");
										
										final GoodEvaluteInfo goodEvaluateInfo = new GoodEvaluteInfo();
										goodEvaluateInfo.setGoodEvaluateCount(info.getLong("goodCommentCount"));
										goodEvaluateInfo.setPushTime(info.getString("createTime"));
										goodEvaluateInfo.setExpireTime(info.getString("expireTime"));
										goodEvaluateInfo.setBadEvaluateCount(info.getLong("badCommentCount"));
										goodEvaluateInfo.setUserId(String.valueOf(friendId));
										goodEvaluateInfo.setEvaluateId(info.getLong("id"));
										goodEvaluateInfo.setStatus(info.getInt("status"));
										
										if(friendInfo==null){
											//调用接口加载用户信息
											goodEvaluateInfo.setFriendStatus(0);
											goodEvaluateList.add(goodEvaluateInfo);
											try {
												FinalHttp fh = new FinalHttp();
												fh.configRequestExecutionRetryCount(3);
												fh.configTimeout(5*1000);
												JSONObject newparam=new JSONObject();
												newparam.put("userId", userId);
												newparam.put("friendId", friendId);
												// These lookups may answer in any order; each one
												// writes only into its own entry and then redraws
												// the whole list. A failed request or a non-200
												// status leaves that entry without user details.
												fh.post(PushTools.getFriendInfoUrl(token),
														new StringEntity(newparam.toString(),"UTF-8"), "application/json", 		
													new AjaxCallBack<Object>() {
														@Override
														public void onSuccess(Object t) {
															if (t != null && !t.toString().equals("")) {
																System.out.println("JsonStr:" + t.toString());
																try {
																	JSONObject resultFriend = new JSONObject(t.toString());
																	int status = resultFriend.getInt("status");
																	if(status==200){
																		JSONObject infoObj = resultFriend.getJSONObject("friendInfo");
																		goodEvaluateInfo.setUserId(String.valueOf(friendId));
																		goodEvaluateInfo.setUserName(infoObj.getString("name"));
																		goodEvaluateInfo.setUserImg(infoObj.getString("imageUrl"));
																		goodEvaluateInfo.setUserCode(infoObj.getString("code"));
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
										}else {
											System.out.println("getUserName="+friendInfo.getUserName()+
													" code="+friendInfo.getCode()+
													" imge="+friendInfo.getUserImg());

											// friendStatus 1 marks a user found in the local
											// cache; the avatar click passes this value on to
											// FriendInfoActivity.
											goodEvaluateInfo.setFriendStatus(1);
											goodEvaluateInfo.setUserId(String.valueOf(friendId));
											goodEvaluateInfo.setUserName(friendInfo.getUserName());
											goodEvaluateInfo.setUserImg(friendInfo.getUserImg());
											goodEvaluateInfo.setUserCode(friendInfo.getCode());
											goodEvaluateList.add(goodEvaluateInfo);
										}
									}
									// The page counter advances only after the page has arrived,
									// so a failed load-more asks for the same page the next time.
									if(bLoad){//上拉加载更多
										mGoodEvaluteList.addAll(goodEvaluateList);
										listView.stopLoadMore();
										goodEvalutePage=goodEvalutePage+1;
									}else {
										// Clearing before adding makes a refresh replace the list
										// entirely, even when the new page is shorter than the old
										// one.
										mGoodEvaluteList.clear();
										mGoodEvaluteList.addAll(goodEvaluateList);
										goodEvalutePage=1;
										
										//滑动刷新方式回调函数
						                listView.stopRefresh(getDate());
					                	listView.NotRefreshAtBegin();
									}
									mListAdapter.notifyDataSetChanged();
								} else {
									stopLoading(bLoad);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								stopLoading(bLoad);
								// On malformed JSON the indicator is ended before the toast, so
								// the list does not stay stuck in its loading state.
								Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
							}
						}
					}
	
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						stopLoading(bLoad);
						Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
					}
	
					
			});
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			// Reached when the request cannot be built; no request was sent, so neither list
			// indicator is stopped here.
			Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "调用接口失败", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 上拉加载更多接口
	 * */
	class MyIXListViewLoadMore implements IXListViewLoadMore{
		@Override
		public void onLoadMore() {
			// Requests the page after the last one loaded; goodEvalutePage itself changes only in
			// the success handler.
			GetGoodEvalute(goodEvalutePage+1,size,true);
		}
	}

	
	/**
	 * 滑动刷新方式回调函数
	 * */
    class MyIXListViewRefreshListener implements IXListViewRefreshListener{

		@Override
		public void onRefresh() {
			// Always restarts from page 1; the reply replaces the whole list and resets the page
			// counter.
			GetGoodEvalute(1,size,false);
		}
    	
    }
    
    public String getDate() {
        // Formats the current time as month, day, hour and minute with Chinese date characters;
        // the result is shown as the last refresh time.
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
        return sdf.format(new Date());
    }

    private void stopLoading(boolean bLoad) {
        // bLoad true ends the load-more footer; false ends the pull-refresh header and stamps it
        // with the current time.
        if (bLoad) {
            listView.stopLoadMore();
        } else {
            listView.stopRefresh(getDate());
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
	 * Returns true only when the arguments carry a nested saved-state bundle under the fixed key;
	 * it logs that and restores nothing.
	 */
	private boolean restoreStateFromArguments() {
		boolean _result = false;
		final Bundle b = getArguments();
		if (b != null) {
			final Bundle savedState = b.getBundle("internalSavedViewState8954201239547");
			if (savedState != null) {
				Log.e("test", "restoreStateFromArguments");
				_result = true;
			}
		}
		return _result;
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
	
	/**
	 * Data for one row. status 0 means the entry can still be changed to a bad evaluation;
	 * friendStatus records whether the user details came from the local cache.
	 */
	private class GoodEvaluteInfo{
		long evaluateId;
		int friendStatus=0;
		public long getEvaluateId() {
			return evaluateId;
		}
		public void setEvaluateId(long evaluateId) {
			this.evaluateId = evaluateId;
		}
		public int getFriendStatus() {
			return friendStatus;
		}
		public void setFriendStatus(int friendStatus) {
			this.friendStatus = friendStatus;
		}
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		long goodEvaluateCount;
		public long getGoodEvaluateCount() {
			return goodEvaluateCount;
		}
		public void setGoodEvaluateCount(long goodEvaluateCount) {
			this.goodEvaluateCount = goodEvaluateCount;
		}
		public long getBadEvaluateCount() {
			return badEvaluateCount;
		}
		public void setBadEvaluateCount(long badEvaluateCount) {
			this.badEvaluateCount = badEvaluateCount;
		}

		long badEvaluateCount;
		String userId;
		String userName;
		String userCode;
		String userImg;
		String pushTime;
		String expireTime;
		int status;
		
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

		public void setPushTime(String pushTime) {
			this.pushTime = pushTime;
		}
		public String getPushTime() {
			return pushTime;
		}
		public void setExpireTime(String expireTime) {
			this.expireTime = expireTime;
		}
		public String getExpireTime() {
			return expireTime;
		}
	}
	
	class GoodEvaluteAdapter extends BaseAdapter {
		
		private Context mContext;
		/**
		 * Taken from the fragment's activity when the adapter is created, so the adapter may be
		 * built only while the fragment is attached, as it is in init.
		 */
		private LayoutInflater mInflater= (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public GoodEvaluteAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mGoodEvaluteList == null ? 0 : mGoodEvaluteList.size();
		}

		@Override
		public GoodEvaluteInfo getItem(int position) {
			return mGoodEvaluteList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so ids shift after a refresh or a removal.
			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: the holder is made once per inflated view and saves later
			// findViewById calls. Every field is set again below, because a reused view still
			// shows its previous entry.
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.item_evaluate,null);
				holder = new ViewHolder();
				holder.userImg=(CircleImageView)convertView.findViewById(R.id.userImg);

				holder.evaluate_img=(ImageView)convertView.findViewById(R.id.evaluate_img);
				holder.userName=(TextView)convertView.findViewById(R.id.userName);
				holder.userCode=(TextView)convertView.findViewById(R.id.userCode);
				holder.pushTime=(TextView)convertView.findViewById(R.id.pushTime);
				holder.good_evaluate=(TextView)convertView.findViewById(R.id.good_evaluate);
				holder.bad_evaluate=(TextView)convertView.findViewById(R.id.bad_evaluate);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			final GoodEvaluteInfo item = mGoodEvaluteList.get(position);
			//状态0：点赞，可点击改为差评
			if(item.getStatus()==0){
				holder.evaluate_img.setClickable(true);
				holder.evaluate_img.setImageResource(R.drawable.btn_changebad_selector);
				
				// Request code 21 routes the result back to onActivityResult, which removes this
				// entry by its evaluateId.
				holder.evaluate_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent=new Intent(getActivity(),ChangeBadEvaluateActivity.class);
						intent.putExtra("userId", userId);
						intent.putExtra("token", token);
						intent.putExtra("evaluateId", String.valueOf(item.getEvaluateId()));
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(intent, 21);
					}
				});
			}else {
				// Any other status shows a fixed image with clicks turned off.
				holder.evaluate_img.setClickable(false);
				holder.evaluate_img.setImageResource(R.drawable.img_good);
			}
			
			holder.userImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent=new Intent(getActivity(),FriendInfoActivity.class);
					intent.putExtra("userId", String.valueOf(item.getUserId()));
					intent.putExtra("friendStatus", item.getFriendStatus());
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
			
			// The server's createTime string is inserted unchanged into the localized push-time
			// template.
			holder.pushTime.setText(String.format(getResources().getString(R.string.help_push_pushtime),item.getPushTime()));
			holder.userName.setText(item.getUserName());
			holder.userCode.setText(item.getUserCode());
			holder.good_evaluate.setText(String.valueOf(item.getGoodEvaluateCount()));
			holder.bad_evaluate.setText(String.valueOf(item.getBadEvaluateCount()));
			
			// The avatar is loaded through the shared loader; its URL is still null while a friend
			// lookup is pending.
			mImageLoader.loadImage(item.getUserImg(),holder.userImg,true);
			return convertView;
		}

	}
	
	/**
	 * Static, so it holds no reference to the fragment; there is one per inflated row view, stored
	 * as that view's tag.
	 */
	public static class ViewHolder{
		CircleImageView userImg;
		ImageView evaluate_img;
		TextView userName,userCode,pushTime,good_evaluate,bad_evaluate;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("--------------fragment good evaluate requestCode---------"+requestCode+" resultCode="+resultCode);
		// Only an OK result for request code 21 changes anything; other codes and cancelled
		// results pass straight to the superclass.
		if(resultCode==Activity.RESULT_OK){
			switch (requestCode) {
			//从详情改为差评
			case 21:
				// evaluateId comes back as a string, the same way it was sent, and is parsed to
				// compare it with the stored long.
				long updateEvaluateId=Long.parseLong(data.getStringExtra("evaluateId"));
				// Removes only the first matching entry. If none matches, the list stays the same,
				// but the adapter and the host activity are still notified.
				for(int i=0;i<mGoodEvaluteList.size();i++){
					if(mGoodEvaluteList.get(i).getEvaluateId()==updateEvaluateId){
						mGoodEvaluteList.remove(i);
						break;
					}
				}
				mListAdapter.notifyDataSetChanged();
				((HelpPushedEvaluateIndexActivity)getActivity()).updateBadEvaluate();
				break;
				
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
