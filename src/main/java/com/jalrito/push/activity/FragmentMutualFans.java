/*
 * Shows a paged, filterable list of other users' posts, lets the user accept or ignore each one,
 * and sends one of the user's own posts, picked in a dialog, to a publish endpoint. Filter choices
 * live in fields that doGetPushDataDayThread reads when a refresh or load-more worker builds its
 * request: a category grid, gender, age, friend relation, a city from a picker activity and a
 * search keyword. Most network calls run on plain Thread subclasses and report back through
 * mHandler, where the Message's what code picks the branch. The worker fills pushDataDayList
 * before the handler refreshes the adapter. User id and token come from the "push"
 * SharedPreferences in onActivityCreated, which has to run before any request thread starts, since
 * every thread reads those fields.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalrito.push.CategoryData;
import com.jalrito.push.CategoryManager;
import com.jalrito.push.R;
import com.jalrito.push.adapter.CryOutDayAdapter;
import com.jalrito.push.model.CryOutDataInfo;
import com.jalrito.push.model.PushDataDayInfo;
import com.jalrito.push.model.PushPointInfo;
import com.jalrito.push.thread.PushDayDealThread;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.DialogLoading;
import com.jalrito.push.view.DialogSelectCryOut;
import com.jalrito.push.view.WorkingWaitDialog;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMutualFans extends FragmentBase {
	
	/**
	 * Request code used when a list row opens CryOutDetailActivity.
	 */
	private static final int CRYOUTFRIEND_REQUEST_CODE = 13;
	
	private View rootView;
	private DialogLoading dialogLoading;
	private CryOutDayAdapter cryOutDayAdapter;
	private XListView pushDataDayListView;
	/**
	 * Backing list handed to cryOutDayAdapter in init; list workers clear it or append to it, and
	 * the handler then calls refresh on the adapter so the rows follow.
	 */
	private List<CryOutDataInfo> pushDataDayList = new ArrayList<CryOutDataInfo>();
	
	private GetPushDataDayThread getPushDataDayThread;
	/**
	 * Last page loaded successfully. A refresh sets it back to 1 (handler what 2, result 3). Load
	 * more asks for pushDataDayPage + 1 and advances the counter only on result 4, so a failed
	 * load more asks for the same page again.
	 */
	private int pushDataDayPage = 1;
	/**
	 * Page size sent as "size" with every list request.
	 */
	private int size = 10;
	
	public RelativeLayout errorItem;
	public TextView errorText;
	
	private TextView push_friend;
	private LinearLayout push_friend_notice;
	
	private IWXAPI wxApi;
	
	private SharedPreferences settings;
	/**
	 * Set on the first onActivityCreated, so later view recreations skip the automatic refresh and
	 * keep the rows already loaded.
	 */
	private boolean isLoad = false;
	private String refreshDate = "";
	
	/**
	 * Replaced by GetPointThread only when the server returns a non-empty list.
	 */
	private List<PushPointInfo> pushPointList = new ArrayList<PushPointInfo>();
	
	private String userCode="";
	private String userId="";
	private String token = "";
	private DisplayImageOptions options;
	
	/**
	 * -1 means no category filter; any other value is an index into the category_title_array
	 * resource.
	 */
	private int categoryPosition = -1;
	
	ImageButton clearSearch;
	EditText query;
	String[] mTitles;
	private InputMethodManager inputMethodManager;
	private ImageView key_search;
	
	/**
	 * Names and avatars fetched by getSimpleUserInfo, keyed by pushUserId, with the oldest entry
	 * at index 0.
	 */
	private ArrayList<SimpleUserInfo> cacheList = new ArrayList<SimpleUserInfo>();
	
	private static final int CACHE_MAX_NUM = 50;
	
	/**
	 * Bound to the looper of the thread that constructs the fragment, so worker threads hand their
	 * results here and views are only touched in this method. The what codes are 1 for a toast, 2
	 * for a list page, 3 for an accept or ignore result, 5 for the point list, 6 for the user's
	 * own pushed data and 7 for statistics. No branch matches what 4, which GetMyInfoThread sends.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Bundle data;
        	switch (msg.what) {
	        	case 1:
	        		// A missing "msgdata" key gives null, and then no toast is shown.
	        		String msgstr = msg.getData().getString("msgdata");
					if(msgstr != null) {
						Toast.makeText(PushMainActivity.context, msgstr, Toast.LENGTH_SHORT).show();
					}
	        		break;
	        	case 2://获取帖子列表
	       			// Closes the loading dialog opened by a filter, search or category change; it
	       			// is still set from an earlier change when the refresh came from a pull
	       			// gesture, and cancelling it again does no harm.
	       			if(dialogLoading != null){
	       				dialogLoading.cancel();
	       			}
	       			data = msg.getData();
					// The failure message built at the end of doGetPushDataDayThread has no
					// "status" key, so getInt returns 0 and the else branch below handles it, not
					// case 1.
					int status = data.getInt("status");
					if(status == 200){
						int result = data.getInt("result", -1);
						
						// The adapter is refreshed before the result switch, so the rows show up
						// for a full reload and for an appended page alike.
						cryOutDayAdapter.refresh(pushDataDayList);
						cryOutDayAdapter.notifyDataSetChanged();
	        			// "count" is the server-side total of matching posts, not the number of
	        			// rows now held.
	        			long count = data.getLong("count");
	        			setTotalValue(count);
						switch(result){
						case 0:break;
						case 1:
							System.out.println("--------网络信号不佳------------");
							pushDataDayListView.stopRefresh(getDate());
							pushDataDayListView.stopLoadMore();
							pushDataDayListView.NotRefreshAtBegin();
							break;
						case 2:
							pushDataDayListView.stopLoadMore();
							break;
						// Result 3 is a full reload. A count of 0 shows the notice that offers to
						// share an invitation, and any other count hides it. The page counter goes
						// back to 1 because page 1 was just loaded.
						case 3:
							if(data.getLong("count") > 0){
							  push_friend_notice.setVisibility(View.GONE);
							}else{
								push_friend_notice.setVisibility(View.VISIBLE);
							}
							pushDataDayPage = 1;
							pushDataDayListView.stopRefresh(getDate());
							pushDataDayListView.NotRefreshAtBegin();
							break;
						// Result 4 is a successful load more: with pushDataDayPage 1 the worker
						// asked for page 2, and 2 becomes the current page.
						case 4:
							pushDataDayListView.stopLoadMore();
							pushDataDayPage++;
							break;
						}
					}else{
						System.out.println("--------网络信号不佳------------");
						// Reached for a failed list request; both spinners stop, and
						// PushTools.showErrorMsg picks the text from the status, which is 0 for
						// the fallback message.
						if(pushDataDayListView != null){
							pushDataDayListView.stopRefresh(getDate());
							pushDataDayListView.stopLoadMore();
							pushDataDayListView.NotRefreshAtBegin();
							PushTools.showErrorMsg(PushMainActivity.context, status);
						}
					}
					break;
				case 3:
					// Dismisses the wait dialog if one is showing and drops the reference, so a
					// later operation starts without it.
					if(workingWaitDialog != null){
						workingWaitDialog.cancel();
						workingWaitDialog = null;
					}
					data = msg.getData();
					String message = data.getString("message");
					status = data.getInt("status", -1);
					System.out.println("message="+message+" status="+status);
					if(status == 200){
						// handleCode 1 is shown as a successful mutual push and any other value as
						// a successful ignore; init starts PushDayDealThread with 1 or 0.
						int handleCode = data.getInt("handleCode");
						if(handleCode == 1){
							Toast.makeText(PushMainActivity.context, "互推成功", Toast.LENGTH_LONG).show();
						}
						else{
							Toast.makeText(PushMainActivity.context, "忽略成功", Toast.LENGTH_LONG).show();
						}
						long pushDataId = data.getLong("pushDataId",-1);
						// "hasPush" is set in the shared preferences after any successful accept
						// or ignore.
						settings.edit().putBoolean("hasPush", true).commit();
						// Removes only the first row whose id matches. If none matches, as with
						// the default -1, the list stays the same but the total below is still
						// lowered.
						for(int i=0;i<pushDataDayList.size();i++){
							if(pushDataDayList.get(i).getPushDataId() == pushDataId){
								pushDataDayList.remove(i);
								break;
							}
						}
						cryOutDayAdapter.refresh(pushDataDayList);
						cryOutDayAdapter.notifyDataSetChanged();
					    // The new row count goes to the callback and is stored as "pushDayCount"
					    // only when a callback is registered.
					    if(onUpdatePushDayCallback != null){
					    	onUpdatePushDayCallback.onUpdatePushDay(pushDataDayList.size());
							settings.edit().putLong("pushDayCount", pushDataDayList.size()).commit();
					    }
					    // The total is lowered locally instead of being fetched again, e.g. 12
					    // becomes 11.
					    long totalvalue = getTotalValue();
					    totalvalue--;
						setTotalValue(totalvalue);
					}else{
						PushTools.showErrorMsg(PushMainActivity.context, status);
					}
					break;
				case 5:
					data = msg.getData();
					
					message = data.getString("message");
					status = data.getInt("status", -1);
					System.out.println("message="+message+" status="+status);
					if(status == 200){
						for (int i = 0; i < pushPointList.size(); i++) {
							if(pushPointList.get(i).getPointType().equals("PUBLISH_BE_PUSHED")){
								break;
							}
						}
					}else{
						PushTools.showErrorMsg(PushMainActivity.context, status);
					}
					break;
				case 6:
					data = msg.getData();					
					message = data.getString("message");
					status = data.getInt("status", -1);
					System.out.println("message="+message+" status="+status);
					if(status == 200){
						int result = data.getInt("result");						
					}else{
						PushTools.showErrorMsg(PushMainActivity.context, status);
					}
					break;
				case 7:
					data = msg.getData();
					message = data.getString("message");
					status = data.getInt("status", -1);
					System.out.println("-----------point-------------message="+message+" status="+status);
					if(status == 200){
						
						// On success the statistics total is cached as "pointTotal" in the "push"
						// preferences; the write is skipped when getActivity returns null because
						// the fragment is detached.
						long pointTotal = data.getLong("pointTotal");
						
						if(getActivity() != null){
							SharedPreferences settings = getActivity().getSharedPreferences("push", Context.MODE_PRIVATE);
							settings.edit().putLong("pointTotal", pointTotal).commit();
						}
					}else{
						PushTools.showErrorMsg(PushMainActivity.context, status);
					}
					break;
        	}
        }
	};
	
	/**
	 * Location filter filled from the picker result in onActivityResult case 25. Only cityCode
	 * goes into the list request, and only while city is non-empty.
	 */
	private String province = "";
	private String city = "";
	private String provinceCode = "";
	private String cityCode = "";
	
	private RelativeLayout select_layout;
	private TextView category_select;
	private TextView sex_select;
	private TextView age_select;
	private TextView friend_select;
	private TextView station_select;
	
	/**
	 * One grid per filter; selectView shows at most one of them at a time inside select_layout.
	 */
	private GridView category_grid,sex_grid,age_grid,friend_grid;
	private GridAdapter mCategoryGridAdapter,mSexGridAdapter,mAgeGridAdapter,mFriendGridAdapter;
    
	/**
	 * Index of the checked cell in each grid, -1 before the first pick; the click handlers use it
	 * to uncheck the previous cell, so at most one cell per grid is checked.
	 */
	private int mCategotyPosition = -1;
	private int mSexPosition = -1;
	private int mAgePosition = -1;
	private int mFriendPosition = -1;
	
    /**
     * Icons line up by index with their string arrays (13, 3, 6 and 3 entries here); each image
     * array must be at least as long as its titles array, or init throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] mCategoryImgIds = {R.drawable.icon_skirt,R.drawable.icon_shoes,R.drawable.icon_suit,R.drawable.icon_bag
			,R.drawable.icon_makeup,R.drawable.icon_furniture,R.drawable.icon_baby,R.drawable.icon_food,R.drawable.icon_jewellery
			,R.drawable.icon_health,R.drawable.icon_money,R.drawable.icon_more,R.drawable.icon_all};
    private int[] mSexImgIds = {R.drawable.icon_male,R.drawable.icon_female,R.drawable.icon_all};
    private int[] mAgeImgIds = {R.drawable.icon_00,R.drawable.icon_90,R.drawable.icon_80,R.drawable.icon_70,R.drawable.icon_other,R.drawable.icon_all};
    private int[] mFriendImgIds = {R.drawable.icon_nofriend,R.drawable.icon_friend,R.drawable.icon_all};
    
    /**
     * Arrow icons for an open header (drawable) and a closed one (nodrawable), both given 48x48
     * bounds in selectView so setCompoundDrawables can draw them.
     */
    private Drawable drawable, nodrawable;
    
  	/**
  	 * showType:页面显示的类型。
  	 * 0：初始状态、关闭所有grid
  	 * 1：展开咨询类型
  	 * 2：展开性别
  	 * 3：展开年龄
  	 * 4：展开关系
  	 */
  	private int showType = 0;
  	
  //筛选条件
	private int gender = 0;
	/**
	 * Values sent with each list request: gender is 1 or 2 for sex cells 0 and 1 and 0 otherwise,
	 * age is the chosen title or empty for cell 5, and friendStatus is the friend grid index.
	 */
	private String age = "";
	private int friendStatus = 0;
	
  	/**
  	 * Filled once in init and kept across view recreation, so checked cells survive when the view
  	 * is rebuilt.
  	 */
  	private List<GridItem> mCategoryGridItem = new ArrayList<GridItem>();
  	private List<GridItem> mSexGridItem = new ArrayList<GridItem>();
  	private List<GridItem> mAgeGridItem = new ArrayList<GridItem>();
  	private List<GridItem> mFriendGridItem = new ArrayList<GridItem>();
  	
  	private TextView cryout_op,mTitleRight;
  	
  	private DialogSelectCryOut selectCryOut;
  	
  	private WorkingWaitDialog workingWaitDialog;
  	
  	/**
  	 * Loaded from preferences and updated by GetMyInfoThread and onResume.
  	 */
  	private boolean hasFinishProfile = false;
  	
    /**
     * The three list-related threads start only once the list view exists, that is after
     * initComponent; the profile thread starts in every case.
     */
    @Override
    public void loadData(){
		if(pushDataDayListView != null) {
			new GetMyPushedDataThread().start();
			new GetMyPushDataTotalThread().start();
			new GetPointThread().start();
		}
		new GetMyInfoThread().start();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	  
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The result of the arguments check is not used here; it only logs.
		restoreStateFromArguments();
		// User code, id and token are read before init and initComponent, because the adapter and
		// the threads those methods start read these fields.
		settings = getActivity().getSharedPreferences("push", Context.MODE_PRIVATE);
		userCode = settings.getString("userCode", "");
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		hasFinishProfile = settings.getBoolean("hasFinishProfile", false);
		System.out.println("-----------------onCreate-----------------");
		// Avatars fall back to logo_green when the URI is empty or loading fails, are cached in
		// memory and on disk, and are drawn with rounded corners of radius 20.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.logo_green)
		.showImageOnFail(R.drawable.logo_green)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(20))
		.build();
		
		init();
		
		// When a category was chosen before the view was rebuilt, the filter moves to the last
		// title of the array, the one paired with icon_all; e.g. 13 titles give index 12. On the
		// first creation categoryPosition is -1 and stays -1.
		String cateArry[] = getActivity().getResources().getStringArray(R.array.category_title_array);
		//已选过类型时改为最后一项
		if(cateArry != null && categoryPosition>-1) {
			categoryPosition = cateArry.length-1;
		}
		
		initComponent();
		
		// First creation seeds an empty page, stamps the refresh time and starts a refresh; later
		// creations keep the rows and only reset the list header state.
		if (!isLoad) {
			isLoad = true;
			refreshDate = getDate();
			pushDataDayListView.setRefreshTime(refreshDate);
			List<CryOutDataInfo> list = new ArrayList<CryOutDataInfo>();
			cryOutDayAdapter.addData(list);
			cryOutDayAdapter.notifyDataSetChanged();
			pushDataDayListView.startRefresh();
		} 
		else {
			pushDataDayListView.NotRefreshAtBegin();
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in rootView and returned again whenever the fragment's view is
		// recreated.
		if (rootView == null){
			rootView = inflater.inflate(R.layout.fragment_mutual_fans, null);
		}
		// A View can have only one parent, so the kept root is detached from its old container
		// first; adding it again without this throws IllegalStateException.
		ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
		return rootView;
	}
	
	private void init(){
		// The adapter shares pushDataDayList and needs the image options built in
		// onActivityCreated, so init must run after them.
		cryOutDayAdapter = new CryOutDayAdapter(getActivity(), pushDataDayList,options,userId);
		cryOutDayAdapter.setOnPushOpCallback(new CryOutDayAdapter.OnPushOpCallback() {
			@Override
			public void onPushOp(CryOutDataInfo item, int handleCode) {
				// Any handleCode other than 1 is sent as 0, and the worker gets mHandler to report
				// its result.
				new PushDayDealThread(item.getPushDataId(), handleCode == 1 ? 1 : 0, userId, token, mHandler).start();
			}
		});
		
		mTitles = getResources().getStringArray(R.array.category_title_array);  
		// The isEmpty guards make the grid items be built only once per fragment instance, even
		// though init runs on every onActivityCreated.
		if(mCategoryGridItem.isEmpty())
		for(int i=0;i<mTitles.length;i++){
			GridItem item = new GridItem(mTitles[i], mCategoryImgIds[i],R.drawable.btn_checked, false);
			mCategoryGridItem.add(item);
		}
		mCategoryGridAdapter = new GridAdapter(getActivity(), mCategoryGridItem);
		
		String sexTitles[] = getResources().getStringArray(R.array.sex_array);  
		if(mSexGridItem.isEmpty())
		for(int i=0;i<sexTitles.length;i++){
			GridItem item = new GridItem(sexTitles[i], mSexImgIds[i],R.drawable.btn_checked, false);
			mSexGridItem.add(item);
		}
		mSexGridAdapter = new GridAdapter(getActivity(), mSexGridItem);
		
		String ageTitles[] = getResources().getStringArray(R.array.age_array);  
		if(mAgeGridItem.isEmpty())
		for(int i=0;i<ageTitles.length;i++){
			GridItem item = new GridItem(ageTitles[i], mAgeImgIds[i],R.drawable.btn_checked, false);
			mAgeGridItem.add(item);
		}
		mAgeGridAdapter = new GridAdapter(getActivity(), mAgeGridItem);
		
		String friendTitles[] = getResources().getStringArray(R.array.fiend_array);
		if(mFriendGridItem.isEmpty())
		for(int i=0;i<friendTitles.length;i++){
			GridItem item = new GridItem(friendTitles[i], mFriendImgIds[i],R.drawable.btn_checked, false);
			mFriendGridItem.add(item);
		}
		mFriendGridAdapter = new GridAdapter(getActivity(), mFriendGridItem);
	}
	
	private void initComponent() {
		// Wires every view of the screen, so it needs getView and must run after onCreateView. It
		// ends by starting the first data threads.
		inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		query = (EditText)getView().findViewById(R.id.query);
		clearSearch = (ImageButton)getView().findViewById(R.id.search_clear);
		query.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                            int count) {
                        // The clear button is visible only while the search box holds text.
                        if (s.length() > 0) {
                            clearSearch.setVisibility(View.VISIBLE);
                        } else {
                            clearSearch.setVisibility(View.INVISIBLE);
                        }
                    }
                });

		query.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action refreshes the list and is consumed with true;
                // other actions return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		    			hideSoftKeyboard();
						dialogLoading = new DialogLoading(getActivity(), R.style.FullHeightDialog);
						dialogLoading.setCancelable(true);
						dialogLoading.show();
						pushDataDayListView.startRefresh();

                    return true;
                }
                return false;
            }
        });
		
		clearSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The text is cleared before the refresh so the next request sends an empty
				// keyword.
				query.getText().clear();
				hideSoftKeyboard();
				
				dialogLoading = new DialogLoading(getActivity(), R.style.FullHeightDialog);
				dialogLoading.setCancelable(true);
				dialogLoading.show();
				pushDataDayListView.startRefresh();
			}       	
        });
		
		key_search = (ImageView) getView().findViewById(R.id.key_search);
		key_search.setOnClickListener(new OnClickListener(){
						
			@Override
			public void onClick(View arg0) {
				// Refreshes with the current keyword; unlike the keyboard search, no loading
				// dialog is shown.
				pushDataDayListView.startRefresh();
			}
			
		});
		selectView();
		
		mTitleRight = (TextView)getView().findViewById(R.id.find_fans);
		mTitleRight.setOnClickListener(new OnClickListener(){
						
				@Override
				public void onClick(View v) {	
					Intent intent = new Intent(PushMainActivity.context , FindFansActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// onActivityResult reads the int extra "keyword" of request 24 as a category
					// index.
					startActivityForResult(intent,24);
				}			
		});
		
		cryout_op = (TextView)getView().findViewById(R.id.cryout_op);
		cryout_op.setOnClickListener(new OnClickListener(){
						
			@Override
			public void onClick(View v) {
				// The dialog and its listeners are built on the first click only; later clicks
				// call updatePushData to reload its content before showing it.
				if (selectCryOut == null) {
					selectCryOut = new DialogSelectCryOut(getActivity(),
							R.style.musicFolderDialogstyle);
					selectCryOut.setCanceledOnTouchOutside(false);
					selectCryOut.setUserId(userId);
					Window window = selectCryOut.getWindow();
					window.setGravity(Gravity.CENTER);
					window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
					selectCryOut.setOnCloseClickListener(new DialogSelectCryOut.OnCloseClickListener() {
					
						@Override
						public void onClose(final PushDataDayInfo pushDataDayInfo) {
							if(pushDataDayInfo != null){
								// With free times left the post is sent at once. Otherwise a
								// confirmation shows the points needed, e.g. a yoPointNeed of -5
								// is shown as 5. mFreeTimes stays 0 until YoFreeTimesThread
								// answers, so before that the confirmation is always shown.
								if(mFreeTimes > 0){
									cryOut(pushDataDayInfo);
								}
								else{
									AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
									.setMessage(String.format(getResources().getString(R.string.dialog_deduction_of_points),Math.abs(yoPointNeed)))
									.setPositiveButton("确定",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0,
												int arg1) {
											cryOut(pushDataDayInfo);
										}
									}).setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});
									dialog.show();
								}
								
							}
						}
					});
					
					selectCryOut.setOnNewPushDataClickListener(new DialogSelectCryOut.OnNewPushDataClickListener() {
						
						@Override
						public void onNewPushData() {
							Intent intent = new Intent(FragmentMutualFans.this.getActivity(), PushDataNewActivity.class);
							intent.putExtra("add", true);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							// Request 17 makes onActivityResult reload the dialog's data after a
							// new post is created.
							FragmentMutualFans.this.startActivityForResult(intent, 17);
						}
					});
				} else {
					selectCryOut.updatePushData();
				}
				selectCryOut.show();
			}
			
		});
		
		errorItem = (RelativeLayout)getView().findViewById(R.id.rl_error_item);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		
		pushDataDayListView = (XListView) getView().findViewById(R.id.cry_out_listview);
		pushDataDayListView.setAdapter(cryOutDayAdapter);
		pushDataDayListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
		pushDataDayListView.setPullLoadEnable(new MyIXListViewLoadMore());
		// The row position minus one is used as the adapter index, so row 1 opens item 0; every
		// extra is read from that same item.
		pushDataDayListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent(PushMainActivity.context, CryOutDetailActivity.class);
				intent.putExtra("pushDataImgId", cryOutDayAdapter.getItem(position-1).getPushDataImgId());
				intent.putExtra("pushDataImgUrl", cryOutDayAdapter.getItem(position-1).getPushDataImg());
				intent.putExtra("pushData", cryOutDayAdapter.getItem(position-1).getPushData());
				intent.putExtra("pushDataId", cryOutDayAdapter.getItem(position-1).getPushDataId());
				intent.putExtra("pushUserName", cryOutDayAdapter.getItem(position-1).getUserName());
				intent.putExtra("pushUserImg", cryOutDayAdapter.getItem(position-1).getUserImg());
				intent.putExtra("pushUserPoint", cryOutDayAdapter.getItem(position-1).getPushUserPoint());
				intent.putExtra("pushUserId", cryOutDayAdapter.getItem(position-1).getPushUserId());
				intent.putExtra("friendStatus", cryOutDayAdapter.getItem(position-1).getFriendStatus());
				startActivityForResult(intent,CRYOUTFRIEND_REQUEST_CODE);
			}
		});
		
		push_friend_notice = (LinearLayout) getView().findViewById(R.id.push_friend_notice);
		push_friend = (TextView) getView().findViewById(R.id.push_friend);
		push_friend.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				System.out.println("------push_friend------");
				// Builds a WeChat text message that carries the user's code and the invite URL
				// from PushTools.inviteUrl, and hands it to the WeChat API.
				wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID");
				WXTextObject wxTextObject = new WXTextObject();
				wxTextObject.text = "微宇宙很不错，我的微宇宙号："+userCode+"，一键互推，我省事你也省事，效率提升太多了，记得邀请码填我的微宇宙号哦！（"+PushTools.inviteUrl(userCode)+"）";
				
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = wxTextObject;
				msg.description = "微宇宙";
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction id is the current time in milliseconds as a string.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				wxApi.sendReq(req);
			}
		});
		
		// Initial loads; YoFreeTimesThread is started only here and after a successful cryOut.
		new GetMyPushedDataThread().start();
		new GetMyPushDataTotalThread().start();
		new GetPointThread().start();
		new GetMyInfoThread().start();
		new YoFreeTimesThread().start();
	  }
	
	/**
	 * Runs on the list worker thread and blocks on an HTTP post when there is a cache miss, so a
	 * page of 10 rows from 10 uncached users makes 10 extra requests. A failed lookup returns an
	 * object with null name and image; it is not cached, so the next page tries again.
	 */
	private SimpleUserInfo getSimpleUserInfo(long pushUserId){
		SimpleUserInfo simpleInfo = new SimpleUserInfo();
		if(cacheList != null){
			// This local size shadows the page-size field and holds the cache size before any add.
			int size = cacheList.size();
			for(int i=0;i<size;i++){
				if(pushUserId == cacheList.get(i).pushUserId){
					simpleInfo = cacheList.get(i);
					return simpleInfo;
				}
			}
			
			JSONObject param = new JSONObject();
			try{
				param.put("userId", userId);
				param.put("friendId", pushUserId);
				JSONObject result = PushTools.HttpPost(PushTools.getSimpleUserInfoUrl(token), param);
				if(result != null){
					int status = result.getInt("status");
					if(status == HttpStatus.SC_OK){
						String nickName = result.getString("name");
						simpleInfo.nickName = nickName;
						simpleInfo.pushUserId = pushUserId;
						simpleInfo.userImg = result.getString("imageUrl");
						// With the count taken before adding, the cache grows to CACHE_MAX_NUM + 1
						// = 51 entries; from then on each new entry drops index 0 first, so it
						// stays at 51.
						if(size <= CACHE_MAX_NUM){
							cacheList.add(simpleInfo);
						}
						else{
							cacheList.remove(0);
							cacheList.add(simpleInfo);
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		return simpleInfo;
	}
	
	/**
	 * Holds the fragment only weakly, so a request still running does not keep a destroyed
	 * fragment in memory; once the fragment is collected, the request is skipped and only a line
	 * is logged.
	 */
	private static class GetPushDataDayThread extends Thread {
		WeakReference<FragmentMutualFans> mThreadActivityRef;
		int page;
		int size;
		boolean bLoad = false;
		
		public GetPushDataDayThread(FragmentMutualFans activity,int page,int size,boolean bLoad){
			mThreadActivityRef = new WeakReference<FragmentMutualFans>(activity);
			this.page = page;
			this.size = size;
			this.bLoad = bLoad;
		}
		@Override
		public void run() {
			if (mThreadActivityRef == null) {
				System.out.println("--------mThreadActivityRef null----------");
				return;
			}
			if (mThreadActivityRef.get() != null) {
				mThreadActivityRef.get().doGetPushDataDayThread(page,size,bLoad);
			}
			else{
				System.out.println("--------mThreadActivityRef null   2----------");
			}
		}
	}
	
	/**
	 * Builds the request from the current filter fields, posts it on the calling worker thread and
	 * fills pushDataDayList before it notifies mHandler with what 2. A null result, a status other
	 * than 200 or a JSONException leaves the list as it was and sends result 1.
	 */
	private void doGetPushDataDayThread(int page,int size,boolean bLoad){
		JSONObject param = new JSONObject();
		try {
			param.put("userId", userId);
			param.put("page", page);
			param.put("size", size);
			
			CategoryManager cm = CategoryManager.getInstance();
			ArrayList<CategoryData> cateList = cm.getCategoryList();
			
			String cateArry[] = PushMainActivity.context.getResources().getStringArray(R.array.category_title_array);
			
			// No category is sent when none is chosen or when the chosen title is the "all" entry
			// ("全部").
			if(categoryPosition > -1 && !("全部".equals(cateArry[categoryPosition]))) {
				
				String categoryCode = "";
				for(int i=0; i<cateList.size(); i++) {
					CategoryData temp = cateList.get(i);
					
					// The title is matched to a CategoryManager entry ignoring case; with no
					// match, categoryCode stays empty and is left out of the request.
					if(temp.categoryName.equalsIgnoreCase(cateArry[categoryPosition])) {
						categoryCode = temp.categoryCode;
						break;
					}
				}
				
				if(!TextUtils.isEmpty(categoryCode)) 
					param.put("categoryCode", categoryCode);
			}
			
			// Keyed on the city name but sends the code, so a city without a code still passes
			// this check.
			if(city != null && !city.equals(""))
				param.put("city", cityCode);
			param.put("gender", gender);
			if(age != null && !age.equals(""))
				param.put("age", age);
			param.put("friendStatus", friendStatus);
			
			// The keyword is read from the EditText on this worker thread and is always sent,
			// empty after the clear button.
			param.put("keyword", query.getText().toString());
			
			JSONObject result = PushTools.HttpPost(PushTools.getCryOutListUrl(token), param);
			if(result != null){
				int status = result.getInt("status");
				if(status == 200){
					long count = result.getLong("count");
					JSONArray list = result.getJSONArray("list");
					List<CryOutDataInfo> pushDataTempList = new ArrayList<CryOutDataInfo>();
					// A missing key in any row throws JSONException, which drops the whole page
					// and goes to the failure message.
					for(int i=0;i<list.length();i++ ){
						JSONObject pushDataJson = (JSONObject)list.get(i);
						CryOutDataInfo pushDataDayInfo = new CryOutDataInfo();
						pushDataDayInfo.setPushDataId(pushDataJson.getLong("id"));
						pushDataDayInfo.setPushData(pushDataJson.getString("pushContent"));
						pushDataDayInfo.setPushUserId(pushDataJson.getLong("pushUserId"));
						SimpleUserInfo simpleInfo = getSimpleUserInfo(pushDataDayInfo.getPushUserId());
						pushDataDayInfo.setUserName(simpleInfo.nickName);
						pushDataDayInfo.setUserImg(simpleInfo.userImg);
						pushDataDayInfo.setCreateTime(pushDataJson.getString("createTime"));
						pushDataDayInfo.setPushDataImgId(pushDataJson.getLong("pushDataImgId"));
						pushDataDayInfo.setPushUserPoint(pushDataJson.getLong("pushUserPoint"));
						pushDataDayInfo.setFriendStatus(pushDataJson.getInt("friendStatus"));
						pushDataDayInfo.setCategoryName(pushDataJson.getString("categoryName"));
						// The image URL is built from the image id, not read from the response.
						pushDataDayInfo.setPushDataImg(PushTools.loadpushDataImgUrl(""+pushDataDayInfo.getPushDataImgId()));
						pushDataTempList.add(pushDataDayInfo);
					}
					
					Message msg = new Message(); 
					msg.what = 2;
					Bundle data = new Bundle();
					data.putLong("count", count);
					// The total is set here on the worker and again by the handler from the same
					// "count".
					setTotalValue(count);
					
					// Load more appends after the current rows; a refresh clears them first, so
					// the list then holds page 1 only.
					if(bLoad){
						pushDataDayList.addAll(pushDataTempList);
						data.putInt("result", 4);
					}
					else{
						pushDataDayList.clear();
						pushDataDayList.addAll(pushDataTempList);
						data.putInt("result", 3);
					}
						
					data.putInt("status", status);
					msg.setData(data);
					mHandler.sendMessage(msg);
					return;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Fallback with no status key; the handler reads a status of 0 and takes its error branch.
		Message msg = new Message(); 
		msg.what = 2;
		Bundle data = new Bundle();
		data.putInt("result", 1);
		data.putLong("count", 0L);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	class MyIXListViewRefreshListener implements IXListViewRefreshListener{

		@Override
		public void onRefresh() {
			// A pull refresh always asks for page 1 and replaces the rows.
			getPushDataDayThread = new GetPushDataDayThread(FragmentMutualFans.this, 1,size,false);
			getPushDataDayThread.start();
		}
		
	}
	
	class MyIXListViewLoadMore implements IXListViewLoadMore{
		@Override
		public void onLoadMore() {
			// Asks for the page after the last one loaded; the handler advances pushDataDayPage
			// only when that page arrives.
			getPushDataDayThread = new GetPushDataDayThread(FragmentMutualFans.this, pushDataDayPage+1,size,true);
			getPushDataDayThread.start();
		}
	}
	
	public String getDate(){
		// Time shown in the list header, e.g. 5 March at 14:07 becomes "03月05日 14:07".
		SimpleDateFormat   sdf   =   new   SimpleDateFormat( "MM月dd日 HH:mm", Locale.CHINA);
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

	/**
	 * Returns true only when the arguments hold the named saved-state bundle; nothing is restored
	 * into the fields.
	 */
	private boolean restoreStateFromArguments() {
	    boolean result = false;
	    Bundle b = getArguments();
	    if (b!= null) {
	        Bundle savedState = b.getBundle("internalSavedViewState8954201239547");
	        if (savedState != null) {
	            Log.e("test", "restoreStateFromArguments");
	            result = true;
	        }
	    }
	    return result;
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
	public void setCategory(int category) {
		categoryPosition = category;
		dialogLoading = new DialogLoading(getActivity(), R.style.musicFolderDialogstyle);
		dialogLoading.setCancelable(true);
		dialogLoading.show();
		pushDataDayListView.startRefresh();
	}
	
	//addfriend
	public void refreshPush(long friendId){
		// Every row from friendId is marked as friend (status 1), since one user can own several
		// rows; the rows are then redrawn.
		System.out.println("-----添加好友后更新列表数据-------");
		for(int j=0;j<pushDataDayList.size();j++){
			if(pushDataDayList.get(j).getPushUserId() == friendId){
				pushDataDayList.get(j).setFriendStatus(1);
			}
		}
		cryOutDayAdapter.refresh(pushDataDayList);
		cryOutDayAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("--------------fragment mutual fans requestCode---------"+requestCode+" resultCode="+resultCode);
		// Only RESULT_OK results are handled; cancelled screens leave the filters unchanged.
		if (resultCode == Activity.RESULT_OK) {
	        switch (requestCode) {
	        case 11:
	        	Bundle bundle = data.getExtras();
	        	// Request 11 carries the category index as "category_position" in the extras.
	        	categoryPosition = bundle.getInt("category_position");
	        	setCategory(categoryPosition);
	        	break;
	        case 24:
	        	// Request 24 returns the category index under the "keyword" extra, or -1 when it
	        	// is absent, which clears the category filter.
	        	categoryPosition = data.getIntExtra("keyword", -1);
	        	setCategory(categoryPosition);
	        	break;
	        case 17: 
				if(selectCryOut != null)
					selectCryOut.updatePushData();
				break;
	        case 25:
	        	if(data != null) {
					provinceCode = data.getStringExtra("provinceCode");
					cityCode = data.getStringExtra("cityCode");
					province = data.getStringExtra("province");
					city = data.getStringExtra("city");
					
					// A blank city shows the nationwide label "全国"; the request then sends no city
					// because city is empty.
					if(city != null && !city.trim().equals("")){
						station_select.setText(city);
					}else{
						station_select.setText("全国");
					}
					System.out.println("------------new province="+province+" city="+city+" cityCode="+cityCode+" provinceCode="+provinceCode);
					
					dialogLoading = new DialogLoading(getActivity(), R.style.musicFolderDialogstyle);
					dialogLoading.setCancelable(true);
					dialogLoading.show();
					pushDataDayListView.startRefresh();
				}
	        	break;
	        case 27:{
	        	// Request 27 reloads the profile, which updates hasFinishProfile.
	        	new GetMyInfoThread().start();
	        	break;
	        }
	        }
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	void hideSoftKeyboard() {
		// Hides the keyboard only when the window's soft input mode is not already STATE_HIDDEN
		// and some view has focus to give the window token.
		if(getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
		    if(getActivity().getCurrentFocus()!=null)
		    	inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 
			    InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	private void selectView() {
		// Wires the four filter headers, their grids and the location picker. The arrows get
		// bounds here because setCompoundDrawables draws nothing without them.
		drawable= getResources().getDrawable(R.drawable.ic_expand_more_black_18dpup);
		drawable.setBounds(0, 0, 48, 48);
		nodrawable= getResources().getDrawable(R.drawable.ic_expand_more_black_18dp);
		nodrawable.setBounds(0, 0, 48, 48);
		
		select_layout =(RelativeLayout)getView().findViewById(R.id.select_layout);
		
		category_select = (TextView)getView().findViewById(R.id.category_select);
		category_select.setOnClickListener(new OnClickListener(){
						
			@Override
			public void onClick(View v) {	
				// Each header works as a toggle. A closed panel opens on this header's grid; an
				// open panel showing the same grid (showType 1 here) closes; an open panel showing
				// another grid switches to this one. The open header gets the up arrow and the
				// main colour, and the others go black.
				if (select_layout.getVisibility() == View.GONE) {
					select_layout.setVisibility(View.VISIBLE);

					category_grid.setVisibility(View.VISIBLE);
					sex_grid.setVisibility(View.GONE);
					age_grid.setVisibility(View.GONE);
					friend_grid.setVisibility(View.GONE);

					showType = 1;

					category_select.setCompoundDrawables(null, null, drawable, null);
					category_select.setTextColor(getResources().getColor(R.color.pushmaincolor));
					sex_select.setCompoundDrawables(null, null, nodrawable, null);
					sex_select.setTextColor(getResources().getColor(R.color.black));
					age_select.setCompoundDrawables(null, null, nodrawable, null);
					age_select.setTextColor(getResources().getColor(R.color.black));
					friend_select.setCompoundDrawables(null, null, nodrawable, null);
					friend_select.setTextColor(getResources().getColor(R.color.black));
				} else {

					if (showType == 1) {
						select_layout.setVisibility(View.GONE);
						category_select.setCompoundDrawables(null, null, nodrawable, null);
						category_select.setTextColor(getResources().getColor(R.color.black));
						sex_select.setCompoundDrawables(null, null, nodrawable, null);
						sex_select.setTextColor(getResources().getColor(R.color.black));
						age_select.setCompoundDrawables(null, null, nodrawable, null);
						age_select.setTextColor(getResources().getColor(R.color.black));
						friend_select.setCompoundDrawables(null, null, nodrawable, null);
						friend_select.setTextColor(getResources().getColor(R.color.black));

						showType = 0;
					} else {
						select_layout.setVisibility(View.VISIBLE);

						category_grid.setVisibility(View.VISIBLE);
						sex_grid.setVisibility(View.GONE);
						age_grid.setVisibility(View.GONE);
						friend_grid.setVisibility(View.GONE);
						
						category_select.setCompoundDrawables(null, null, drawable, null);
						category_select.setTextColor(getResources().getColor(R.color.pushmaincolor));
						sex_select.setCompoundDrawables(null, null, nodrawable, null);
						sex_select.setTextColor(getResources().getColor(R.color.black));
						age_select.setCompoundDrawables(null, null, nodrawable, null);
						age_select.setTextColor(getResources().getColor(R.color.black));
						friend_select.setCompoundDrawables(null, null, nodrawable, null);
						friend_select.setTextColor(getResources().getColor(R.color.black));
						showType = 1;
					}
				}
			}
			
		});
		
		// Same toggle as the category header, with showType 2 and the sex grid.
		sex_select = (TextView)getView().findViewById(R.id.sex_select);
		sex_select.setOnClickListener(new OnClickListener(){
						
			@Override
			public void onClick(View v) {
				if (select_layout.getVisibility() == View.GONE) {
					select_layout.setVisibility(View.VISIBLE);
					category_grid.setVisibility(View.GONE);
					sex_grid.setVisibility(View.VISIBLE);
					age_grid.setVisibility(View.GONE);
					friend_grid.setVisibility(View.GONE);
					category_select.setCompoundDrawables(null, null, nodrawable, null);
					category_select.setTextColor(getResources().getColor(R.color.black));
					sex_select.setCompoundDrawables(null, null, drawable, null);
					sex_select.setTextColor(getResources().getColor(R.color.pushmaincolor));
					age_select.setCompoundDrawables(null, null, nodrawable, null);
					age_select.setTextColor(getResources().getColor(R.color.black));
					friend_select.setCompoundDrawables(null, null, nodrawable, null);
					friend_select.setTextColor(getResources().getColor(R.color.black));
					showType = 2;
				}
				else{
					if(showType == 2){
						select_layout.setVisibility(View.GONE);
						category_select.setCompoundDrawables(null, null, nodrawable, null);
						category_select.setTextColor(getResources().getColor(R.color.black));
						sex_select.setCompoundDrawables(null, null, nodrawable, null);
						sex_select.setTextColor(getResources().getColor(R.color.black));
						age_select.setCompoundDrawables(null, null, nodrawable, null);
						age_select.setTextColor(getResources().getColor(R.color.black));
						friend_select.setCompoundDrawables(null, null, nodrawable, null);
						friend_select.setTextColor(getResources().getColor(R.color.black));
						showType = 0;
					}
			    	else{
			    		select_layout.setVisibility(View.VISIBLE);
			    		category_grid.setVisibility(View.GONE);
						sex_grid.setVisibility(View.VISIBLE);
						age_grid.setVisibility(View.GONE);
						friend_grid.setVisibility(View.GONE);
						category_select.setCompoundDrawables(null, null, nodrawable, null);
						category_select.setTextColor(getResources().getColor(R.color.black));
						sex_select.setCompoundDrawables(null, null, drawable, null);
						sex_select.setTextColor(getResources().getColor(R.color.pushmaincolor));
						age_select.setCompoundDrawables(null, null, nodrawable, null);
						age_select.setTextColor(getResources().getColor(R.color.black));
						friend_select.setCompoundDrawables(null, null, nodrawable, null);
						friend_select.setTextColor(getResources().getColor(R.color.black));
						showType = 2;
					}
				}
			}
		});
		// Same toggle with showType 3 and the age grid.
		age_select = (TextView)getView().findViewById(R.id.age_select);
		age_select.setOnClickListener(new OnClickListener(){
						
			@Override
			public void onClick(View v) {
				if (select_layout.getVisibility() == View.GONE) {
					select_layout.setVisibility(View.VISIBLE);
					category_grid.setVisibility(View.GONE);
					sex_grid.setVisibility(View.GONE);
					age_grid.setVisibility(View.VISIBLE);
					friend_grid.setVisibility(View.GONE);
					category_select.setCompoundDrawables(null, null, nodrawable, null);
					category_select.setTextColor(getResources().getColor(R.color.black));
					sex_select.setCompoundDrawables(null, null, nodrawable, null);
					sex_select.setTextColor(getResources().getColor(R.color.black));
					age_select.setCompoundDrawables(null, null, drawable, null);
					age_select.setTextColor(getResources().getColor(R.color.pushmaincolor));
					friend_select.setCompoundDrawables(null, null, nodrawable, null);
					friend_select.setTextColor(getResources().getColor(R.color.black));
					showType = 3;
				}
				else{
					if(showType == 3){
						select_layout.setVisibility(View.GONE);
						category_select.setCompoundDrawables(null, null, nodrawable, null);
						category_select.setTextColor(getResources().getColor(R.color.black));
						sex_select.setCompoundDrawables(null, null, nodrawable, null);
						sex_select.setTextColor(getResources().getColor(R.color.black));
						age_select.setCompoundDrawables(null, null, nodrawable, null);
						age_select.setTextColor(getResources().getColor(R.color.black));
						friend_select.setCompoundDrawables(null, null, nodrawable, null);
						friend_select.setTextColor(getResources().getColor(R.color.black));
						showType = 0;
					}
			    	else{
			    		select_layout.setVisibility(View.VISIBLE);
			    		category_grid.setVisibility(View.GONE);
						sex_grid.setVisibility(View.GONE);
						age_grid.setVisibility(View.VISIBLE);
						friend_grid.setVisibility(View.GONE);
						category_select.setCompoundDrawables(null, null, nodrawable, null);
						category_select.setTextColor(getResources().getColor(R.color.black));
						sex_select.setCompoundDrawables(null, null, nodrawable, null);
						sex_select.setTextColor(getResources().getColor(R.color.black));
						age_select.setCompoundDrawables(null, null, drawable, null);
						age_select.setTextColor(getResources().getColor(R.color.pushmaincolor));
						friend_select.setCompoundDrawables(null, null, nodrawable, null);
						friend_select.setTextColor(getResources().getColor(R.color.black));
						showType = 3;
					}
				}
			}
		});
		// Same toggle with showType 4 and the friend grid.
		friend_select = (TextView)getView().findViewById(R.id.friend_select);
		friend_select.setOnClickListener(new OnClickListener(){
						
			@Override
			public void onClick(View v) {
				if (select_layout.getVisibility() == View.GONE) {
					select_layout.setVisibility(View.VISIBLE);
					category_grid.setVisibility(View.GONE);
					sex_grid.setVisibility(View.GONE);
					friend_grid.setVisibility(View.VISIBLE);
					age_grid.setVisibility(View.GONE);
					category_select.setCompoundDrawables(null, null, nodrawable, null);
					category_select.setTextColor(getResources().getColor(R.color.black));
					sex_select.setCompoundDrawables(null, null, nodrawable, null);
					sex_select.setTextColor(getResources().getColor(R.color.black));
					age_select.setCompoundDrawables(null, null, nodrawable, null);
					age_select.setTextColor(getResources().getColor(R.color.black));
					friend_select.setCompoundDrawables(null, null, drawable, null);
					friend_select.setTextColor(getResources().getColor(R.color.pushmaincolor));
					showType = 4;
				}
				else{
					if(showType == 4){
						select_layout.setVisibility(View.GONE);
						category_select.setCompoundDrawables(null, null, nodrawable, null);
						category_select.setTextColor(getResources().getColor(R.color.black));
						sex_select.setCompoundDrawables(null, null, nodrawable, null);
						sex_select.setTextColor(getResources().getColor(R.color.black));
						age_select.setCompoundDrawables(null, null, nodrawable, null);
						age_select.setTextColor(getResources().getColor(R.color.black));
						friend_select.setCompoundDrawables(null, null, nodrawable, null);
						friend_select.setTextColor(getResources().getColor(R.color.black));
						showType = 0;
					}
			    	else{
			    		select_layout.setVisibility(View.VISIBLE);
			    		category_grid.setVisibility(View.GONE);
						sex_grid.setVisibility(View.GONE);
						age_grid.setVisibility(View.GONE);
						friend_grid.setVisibility(View.VISIBLE);
						category_select.setCompoundDrawables(null, null, nodrawable, null);
						category_select.setTextColor(getResources().getColor(R.color.black));
						sex_select.setCompoundDrawables(null, null, nodrawable, null);
						sex_select.setTextColor(getResources().getColor(R.color.black));
						age_select.setCompoundDrawables(null, null, nodrawable, null);
						age_select.setTextColor(getResources().getColor(R.color.black));
						friend_select.setCompoundDrawables(null, null, drawable, null);
						friend_select.setTextColor(getResources().getColor(R.color.pushmaincolor));
						showType = 4;
					}
				}
			}
		});
		category_grid = (GridView)getView().findViewById(R.id.category_grid_layout);
        category_grid.setAdapter(mCategoryGridAdapter);
        // Category cells go through GridItemClick, which refreshes by way of setCategory.
        category_grid.setOnItemClickListener(new GridItemClick());
        
        sex_grid = (GridView)getView().findViewById(R.id.sex_grid_layout);
        sex_grid.setAdapter(mSexGridAdapter);
        sex_grid.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				// Tapping the checked cell unchecks it; tapping another cell unchecks the previous
				// one, so at most one cell is checked.
				if(mSexGridItem.get(position).isChecked()){
					mSexGridItem.get(position).setChecked(false);
				}
				else{
					if(mSexPosition > -1){
						mSexGridItem.get(mSexPosition).setChecked(false);
					}
					mSexPosition = position;
		        	mSexGridItem.get(position).setChecked(true);
				}
				mSexGridAdapter.notifyDataSetChanged();
				
				// The gender filter comes from the tapped position whatever the check state: cell
				// 0 gives 1, cell 1 gives 2 and any other cell gives 0.
				switch(position){
							case 0:
								gender = 1;
								break;
							case 1:
								gender = 2;
								break;
							default:
								gender = 0;
								break;
						}
				sex_select.setText(mSexGridItem.get(position).getTitle());
						
				dialogLoading = new DialogLoading(getActivity(), R.style.musicFolderDialogstyle);
				dialogLoading.setCancelable(true); 
				dialogLoading.show();
				pushDataDayListView.startRefresh();
				// After a pick the panel closes, the headers go back to their closed look and
				// showType returns to 0.
				select_layout.setVisibility(View.GONE);
				category_select.setCompoundDrawables(null, null, nodrawable, null);
				category_select.setTextColor(getResources().getColor(R.color.black));
				sex_select.setCompoundDrawables(null, null, nodrawable, null);
				sex_select.setTextColor(getResources().getColor(R.color.black));
				age_select.setCompoundDrawables(null, null, nodrawable, null);
				age_select.setTextColor(getResources().getColor(R.color.black));
				showType = 0;
			}	
        });
        
        age_grid = (GridView)getView().findViewById(R.id.age_grid_layout);
        age_grid.setAdapter(mAgeGridAdapter);
        age_grid.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				if(mAgeGridItem.get(position).isChecked()){
					mAgeGridItem.get(position).setChecked(false);
				}
				else{
					if (mAgePosition > -1) {
						mAgeGridItem.get(mAgePosition).setChecked(false);
					}
					mAgePosition = position;
					mAgeGridItem.get(position).setChecked(true);
				}
				mAgeGridAdapter.notifyDataSetChanged();
				
				// Cell 5 is the last of the six age cells, which pairs with icon_all, and clears
				// the age filter; any other cell sends its title as the age.
				if(position == 5)
					age = "";
				else
					age = mAgeGridItem.get(position).getTitle();
		        	
				age_select.setText(mAgeGridItem.get(position).getTitle());
				dialogLoading = new DialogLoading(getActivity(), R.style.musicFolderDialogstyle);
				dialogLoading.setCancelable(true); 
				dialogLoading.show();
				pushDataDayListView.startRefresh();
				select_layout.setVisibility(View.GONE);
				category_select.setCompoundDrawables(null, null, nodrawable, null);
				category_select.setTextColor(getResources().getColor(R.color.black));
				sex_select.setCompoundDrawables(null, null, nodrawable, null);
				sex_select.setTextColor(getResources().getColor(R.color.black));
				age_select.setCompoundDrawables(null, null, nodrawable, null);
				age_select.setTextColor(getResources().getColor(R.color.black));
				showType = 0;
			}
			
        });
        friend_grid = (GridView)getView().findViewById(R.id.friend_grid_layout);
        friend_grid.setAdapter(mFriendGridAdapter);
        friend_grid.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				if(mFriendGridItem.get(position).isChecked()){
					mFriendGridItem.get(position).setChecked(false);
				}
				else{
					if (mFriendPosition > -1) {
						mFriendGridItem.get(mFriendPosition).setChecked(false);
					}
					mFriendPosition = position;
					mFriendGridItem.get(position).setChecked(true);
				}
				mFriendGridAdapter.notifyDataSetChanged();
				// The friend filter is the cell index itself, 0, 1 or 2.
				friendStatus = position;
				friend_select.setText(mFriendGridItem.get(position).getTitle());
				dialogLoading = new DialogLoading(getActivity(), R.style.musicFolderDialogstyle);
				dialogLoading.setCancelable(true); 
				dialogLoading.show();
				pushDataDayListView.startRefresh();
				select_layout.setVisibility(View.GONE);
				category_select.setCompoundDrawables(null, null, nodrawable, null);
				category_select.setTextColor(getResources().getColor(R.color.black));
				sex_select.setCompoundDrawables(null, null, nodrawable, null);
				sex_select.setTextColor(getResources().getColor(R.color.black));
				age_select.setCompoundDrawables(null, null, nodrawable, null);
				age_select.setTextColor(getResources().getColor(R.color.black));
				friend_select.setCompoundDrawables(null, null, nodrawable, null);
				friend_select.setTextColor(getResources().getColor(R.color.black));
				showType = 0;
			}
			
        });
        
        station_select = (TextView)getView().findViewById(R.id.station_select);
		// Opens the picker with the current location and sourceType 1; the result comes back as
		// request 25.
		station_select.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), AddressProvinceActivity.class);
				intent.putExtra("provinceCode", provinceCode);
				intent.putExtra("cityCode", cityCode);
				intent.putExtra("province", province);
				intent.putExtra("city", city);
				intent.putExtra("sourceType", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(intent, 25);
			}
        });
	}
	
	/**
	 * Handles the category grid the same way as the other grids, then refreshes through
	 * setCategory with the stored index, so after unchecking a cell that index is still used.
	 */
	private class GridItemClick implements OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        	if(mCategoryGridItem.get(position).isChecked()){
        		mCategoryGridItem.get(position).setChecked(false);
        	}
        	else{
        		if (mCategotyPosition > -1) {
					mCategoryGridItem.get(mCategotyPosition).setChecked(false);
				}
				mCategotyPosition = position;
				mCategoryGridItem.get(position).setChecked(true);
        	}
        	
        	mCategoryGridAdapter.notifyDataSetChanged();
        	
        	setCategory(mCategotyPosition);
        	
			category_select.setText(mCategoryGridItem.get(position).getTitle());
			select_layout.setVisibility(View.GONE);
			category_select.setCompoundDrawables(null, null, nodrawable, null);
			category_select.setTextColor(getResources().getColor(R.color.black));
			sex_select.setCompoundDrawables(null, null, nodrawable, null);
			sex_select.setTextColor(getResources().getColor(R.color.black));
			age_select.setCompoundDrawables(null, null, nodrawable, null);
			age_select.setTextColor(getResources().getColor(R.color.black));
			showType = 0;
        }
    }
	
	/**
	 * One grid cell: its title, icon, check icon resource and whether it is checked. Only title,
	 * image id and check state are read by GridAdapter.
	 */
	class GridItem {
        private String title;
        private int imageId;
        private int checkId;
        
        private boolean isChecked;
        
        public GridItem(String title, int imageId, int checkId, boolean isChecked) {
            this.title = title;
            this.imageId = imageId;
            this.checkId = checkId;
            this.isChecked = isChecked;
        }

        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }

        public int getImageId() {
            return imageId;
        }
        public void setImageId(int imageId) {
            this.imageId = imageId;
        }
        public int getCheckId() {
            return checkId;
        }
        public void setCheckId(int checkId) {
            this.checkId = checkId;
        }
        
        public boolean isChecked(){
        	return this.isChecked;
        }
        public void setChecked(boolean isChecked){
        	this.isChecked = isChecked;
        }
    }
	
	/**
	 * Draws a grid from a list of GridItem held by reference, so setChecked followed by
	 * notifyDataSetChanged is enough to redraw the cells.
	 */
	private class GridAdapter extends BaseAdapter {

        private Context  mContext;
        private List<GridItem> mListItem;
        
        public GridAdapter(Context ctx ,List<GridItem> gridItem){  
        	mContext = ctx;
        	mListItem = gridItem;
        } 
        @Override
        public int getCount() {
            return mListItem.size();
        }

        @Override
        public Object getItem(int position) {
            return mListItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Inflates a cell only when no recycled view is given, and keeps the looked-up
            // children in a ViewHolder tag so recycled cells skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_fans_category_grid, parent, false);
                viewHolder  = new ViewHolder();
                viewHolder.image = (ImageView)convertView.findViewById(R.id.category_item_image);
                viewHolder.check = (ImageView)convertView.findViewById(R.id.category_item_checkbox);
                viewHolder.title = (TextView) convertView.findViewById(R.id.category_grid_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            int res = mListItem.get(position).getImageId();
            viewHolder.image.setImageResource(res);
            
            viewHolder.title.setText(mListItem.get(position).getTitle());
            
            boolean isChecked = mListItem.get(position).isChecked();
            // The check mark is shown only on the checked cell; a recycled view is reset both
            // ways, so no old mark stays.
            if(isChecked){
            	viewHolder.check.setVisibility(View.VISIBLE);
            }
            else{
            	viewHolder.check.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
	
	/**
	 * Child views of one grid cell, stored as the cell's tag.
	 */
	private class ViewHolder 
	{
	    public ImageView image;
	    public ImageView check;
	    public TextView title;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(getActivity() != null){
			hasFinishProfile = getActivity().getSharedPreferences("push", Context.MODE_PRIVATE).getBoolean("hasFinishProfile", false);
		}
	}
	
	/**
	 * Fetches user statistics and always sends what 7; without a response or with an error, status
	 * stays -1 and the handler shows an error.
	 */
	private class GetMyPushDataTotalThread extends Thread{
		@Override
		public void run() {
			int status = -1;
			String message = "";
			int todayPushTotal = 0;
			int pushTotal = 0;
			int friendTotal = 0;
			long pointTotal = 0L;
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				JSONObject result = PushTools.HttpPost(PushTools.userStatisticUrl(token), param);
				if(result != null){
					status = result.getInt("status");
					message = result.getString("message");
					// Only friendTotal and pointTotal are read from the response; the handler
					// stores only pointTotal.
					if(status == 200){
						friendTotal = result.getInt("friendTotal");
						pointTotal = result.getLong("pointTotal");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Message msg = new Message(); 
			Bundle data = new Bundle();
			
			msg.what = 7;
			data.putInt("status", status);
			System.out.println("-------------------point status="+status);
			data.putString("message", message);
			data.putInt("todayPushTotal", todayPushTotal);
			data.putInt("pushTotal", pushTotal);
			data.putInt("friendTotal", friendTotal);
			data.putLong("pointTotal", pointTotal);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Name, avatar URL and id of a post's author, filled by getSimpleUserInfo.
	 */
	private class SimpleUserInfo{
		public String nickName;
		public String userImg;
		public long pushUserId;
	}
	
	/**
	 * Refreshes hasFinishProfile from the server and writes it to the preferences when the
	 * fragment is still attached.
	 */
	private class GetMyInfoThread extends Thread{
		@Override
		public void run() {
			int status = -1;
			String message = "";
			
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				JSONObject result = PushTools.HttpPost(PushTools.getUserInfoUrl(token), param);
				if(result != null){
					status = result.getInt("status");
					message = result.getString("message");
					if(status == 200){
						// optBoolean gives false when the key is missing.
						hasFinishProfile = result.optBoolean("hasFinishProfile");
						Activity activity = getActivity();
						if(activity != null){
							SharedPreferences settings = activity.getSharedPreferences("push", Context.MODE_PRIVATE);
							settings.edit().putBoolean("hasFinishProfile", hasFinishProfile).commit();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Message msg = new Message();
			msg.what = 4;
			
			Bundle data = new Bundle();
			data.putInt("status", status);
			data.putString("message", message);
			msg.setData(data);
			
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Loads the user's point records. The result code is 1 when pushPointList was replaced, 0 when
	 * the list came back empty and kept its old content, and -1 on failure.
	 */
	private class GetPointThread extends Thread{
		@Override
		public void run() {
			int status = -1;

			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				param.put("token", token);
				JSONObject result = PushTools.HttpPost(PushTools.getUserPointUrl(token), param);
				if(result != null){
					status = result.getInt("status");
					if(status == 200){
						JSONArray list = result.getJSONArray("list");
						List<PushPointInfo> pointTempList = new ArrayList<PushPointInfo>();
						for (int i = 0; i < list.length(); i++) {
							JSONObject friendRequestJson = (JSONObject) list.get(i);
							PushPointInfo pushPointInfo = new PushPointInfo();
							pushPointInfo.setPointType(friendRequestJson.getString("pointType"));
							pushPointInfo.setPointName(friendRequestJson.getString("pointName"));
							pushPointInfo.setPointSingle(friendRequestJson.getLong("pointSingle"));
							pushPointInfo.setPointTotal(friendRequestJson.getLong("pointTotal"));
							pushPointInfo.setPointCount(friendRequestJson.getLong("pointCount"));
							pointTempList.add(pushPointInfo);
						}
						Message msg = new Message();
						msg.what = 5;
						
						Bundle data = new Bundle();
						data.putInt("status", status);
						if(pointTempList.isEmpty()){
							data.putInt("result", 0);
						}
						else{
							pushPointList.clear();
							pushPointList.addAll(pointTempList);
							data.putInt("result", 1);
						}
						msg.setData(data);
						mHandler.sendMessage(msg);
						return;
					}
							
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Message msg = new Message();
			msg.what = 5;
			
			Bundle data = new Bundle();
			data.putInt("result", -1);
			data.putInt("status", status);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Reports what 6 with result 1 and the first item's pushContent when the list has items, 0
	 * when it is empty, and -1 on failure or a status other than 200.
	 */
	private class GetMyPushedDataThread extends Thread{
		@Override
		public void run() {
			int status = -1;
			
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				JSONObject result = PushTools.HttpPost(PushTools.mypushedDataUrl(), param);
				if(result != null){
					status = result.getInt("status");
					if(status == 200){
						JSONArray list = result.getJSONArray("list");
						// The loop returns inside its first pass, so only the first item is read.
						for (int i = 0; i < list.length(); i++) {
							JSONObject friendRequestJson = (JSONObject) list.get(i);
							
							Message msg = new Message();
							msg.what = 6;
							
							Bundle data = new Bundle();
							data.putInt("status", status);
							
							data.putInt("result", 1);
							data.putString("pushContent", friendRequestJson.getString("pushContent"));
							msg.setData(data);
							mHandler.sendMessage(msg);
							return;
						}
						Message msg = new Message();
						msg.what = 6;
						
						Bundle data = new Bundle();
						data.putInt("status", status);
						data.putInt("result", 0);
						msg.setData(data);
						mHandler.sendMessage(msg);
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Message msg = new Message();
			msg.what = 6;
			
			Bundle data = new Bundle();
			data.putInt("status", status);
			data.putInt("result", -1);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts the chosen post's id to the publish endpoint with FinalHttp and shows the outcome as
	 * toasts; the callbacks call getActivity, which is null once the fragment has been detached.
	 */
	private void cryOut(PushDataDayInfo pushDataDayInfo){
		try {					
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			final long pushDataId = pushDataDayInfo.getPushDataId();
			param.put("pushDataId", pushDataId);
			
			FinalHttp fh = new FinalHttp();
			// Up to 3 retries and a 15000 ms timeout for this request.
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(15000);
			fh.post(PushTools.getYoPublishUrl(token), new StringEntity(param.toString(), "UTF-8"),
					"application/json", new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					// An empty or null response body shows nothing at all.
					if(t != null && (!t.toString().equals(""))){
						try {
							int status = new JSONObject(t.toString()).getInt("status");
							if(status == 200) {
								Toast.makeText(getActivity(), "吃喝成功了", Toast.LENGTH_LONG).show();
								// The local count drops right away, so the next tap takes the
								// right branch; YoFreeTimesThread then reloads the server's
								// values.
								mFreeTimes--;
								new YoFreeTimesThread().start();
							}
							else{
								PushTools.showErrorMsg(getActivity(), status);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), "吃喝失败", Toast.LENGTH_LONG).show();
						}
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo,String strMsg) {
					Toast.makeText(getActivity(), "吃喝失败", Toast.LENGTH_LONG).show();
				}
			});
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(getActivity(), "吃喝失败", Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "吃喝失败", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads free times, the point total and the points needed into the fields below, written from
	 * this worker thread. No message is sent, and on failure the fields keep their old values.
	 */
	private class YoFreeTimesThread extends Thread{
		@Override
		public void run() {
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				JSONObject freeTimesResult = PushTools.HttpPost(PushTools.getYoFreeTimesUrl(token), param);
				if(freeTimesResult != null){
					int status = freeTimesResult.getInt("status");
					if(status == 200){
						mFreeTimes = freeTimesResult.getLong("freeTimes");
						userPointTotal = freeTimesResult.getLong("userPointTotal");
						yoPointNeed = freeTimesResult.getLong("yoPointNeed");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Free publishes left; 0 until YoFreeTimesThread first answers, and lowered by one after each
	 * successful cryOut.
	 */
	private long mFreeTimes = 0;
	private long userPointTotal;
	private long yoPointNeed;
}
