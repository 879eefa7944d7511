/*
 * Builds a fan-search filter screen with a single-choice category grid, a three-way gender toggle,
 * age, province and city drop-downs, and a keyword field with a clear button. onCreate wires every
 * view and loads provinces from the city database, closing the screen if that load fails. It also
 * starts a location client whose listener gets fixes until onDestroy releases it. Check state
 * lives in mGridItem and mCategotyPosition, which the inline grid and every pop-up grid share
 * through one adapter. Both search buttons return mCategotyPosition to the caller as the "keyword"
 * extra with RESULT_OK.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.jalrito.push.R;
import com.jalrito.push.model.AddressInfo;
import com.jalrito.push.util.CityDBManager;
import com.jalrito.push.view.BetterSpinner;

import java.util.ArrayList;
import java.util.List;

public class FindFansActivity extends Activity {
	private ImageView back,search_fans;
	private TextView man,woman,allman,key_search,sex_select,age_select,category_select;
	private BetterSpinner spinner_age,spinner_province,spinner_city;
	private LayoutInflater inflater;
	private ArrayAdapter<String> ageAdapter,provinceAdapter,cityAdapter; 
	private InputMethodManager inputMethodManager;
	/** 获取访问百度定位服务的客户端实例  */
	public LocationClient mLocationClient = null;
	/**通过BDLocationListener实现的监听类的实例*/
	public MyLocationListenner myListener = new MyLocationListenner();
	
	private GridAdapter mGridAdapter;
	private GridView mGridView;
	/**
	 * Index into mGridItem of the one checked category, or -1 when none is checked; this is the
	 * value sent back as the "keyword" result.
	 */
	private int mCategotyPosition = -1;
	String[] mTitles;
	String[] mAges;
	/**
	 * Paired by index with mTitles in onCreate, where item i takes mTitles[i] and mImgIds[i], so
	 * category_title_array must list its titles in this order and have no more than these 13
	 * entries.
	 */
	private int[] mImgIds = { R.drawable.icon_skirt, R.drawable.icon_shoes,
							  R.drawable.icon_suit,	R.drawable.icon_bag,
							  R.drawable.icon_makeup,R.drawable.icon_furniture,
							  R.drawable.icon_baby,R.drawable.icon_food,
							  R.drawable.icon_jewellery,R.drawable.icon_health,
							  R.drawable.icon_money,R.drawable.icon_more,
							  R.drawable.icon_all};
	/**
	 * Backing list for GridAdapter, changed in place by GridItemClick; views show new check states
	 * only after notifyDataSetChanged.
	 */
	private List<GridItem> mGridItem = new ArrayList<GridItem>();
	private CityDBManager cityDBManager;
    /**
     * Top-level regions, queried with parent code "0"; entry i sits at position i + 1 in the
     * province spinner because of its leading "none" entry.
     */
    private List<AddressInfo> province_list;
    private List<AddressInfo> city_List;
    /**
     * One list instance is reused for every province change: it is cleared and refilled, and each
     * new city adapter is built over it.
     */
    private ArrayList<String> cityList = new ArrayList<String>();
	 /**
	  * Must run after mLocationClient is created, since it sets the options on that client. A scan
	  * span of 1000 ms asks for a fix about once a second.
	  */
	 private void setLocationOption(){
	    	LocationClientOption option = new LocationClientOption();
	    	option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
			option.setCoorType("gcj02");//设置返回的定位结果坐标系
			int span=1000;
			option.setScanSpan(span);//设置发起定位请求的间隔
			option.setIsNeedAddress(true);//需要地址信息
			option.setOpenGps(true);//使用gps
			option.setLocationNotify(true);//当gps有效时输出GPS结果
			option.setIgnoreKillProcess(true);//stop的时候不杀死定位进程
			option.setEnableSimulateGps(false);//过滤gps仿真结果
			option.setIsNeedLocationDescribe(true);//需要位置描述信息
			option.setIsNeedLocationPoiList(true);//需要POI信息
			mLocationClient.setLocOption(option);
	}
	 //隐藏键盘
    void hideSoftKeyboard() {
    	// Hides the keyboard only when the window's soft input mode is not the explicit hidden
    	// state. A focused view is needed because the keyboard is dismissed through that view's
    	// window token.
    	if(getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
    		if(getCurrentFocus() != null)
    		   inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }

	EditText query ;
    ImageButton clearSearch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_fans);
		// The listener is registered and the options are set before start, so the first fixes
		// already use them.
		mLocationClient = new LocationClient(PushMainActivity.context);
		mLocationClient.registerLocationListener(myListener);
		setLocationOption();
		mLocationClient.start();
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		//搜索头部的编辑框
		query=(EditText)findViewById(R.id.query);
		query.setHint(R.string.search);
		clearSearch=(ImageButton)findViewById(R.id.search_clear);
	
		// The clear button is visible only while the field holds text; the before and after
		// callbacks do nothing.
		query.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			if (s.length() > 0) {
				clearSearch.setVisibility(View.VISIBLE);
			} else {
				clearSearch.setVisibility(View.INVISIBLE);
			}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
			}
			});
		clearSearch.setOnClickListener(new OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   // Clearing the text fires onTextChanged with a length of 0, which hides the clear
			   // button again.
			   query.getText().clear();
			   hideSoftKeyboard();
			         }
			});
		cityDBManager = CityDBManager.getInstance();
		// A null result shows a toast, releases the location client and finishes. The return skips
		// all remaining setup, so no later code runs with province_list null.
		province_list = cityDBManager.queryAddressListByParentCode("0");
		if (province_list == null) {
			Toast.makeText(FindFansActivity.this, "加载地区数据异常", Toast.LENGTH_LONG).show();
			if (mLocationClient != null) {
				mLocationClient.unRegisterLocationListener(myListener);
				mLocationClient.stop();
				mLocationClient = null;
			}
			finish();
			return;
		} 
		mTitles = getResources().getStringArray(R.array.category_title_array);
		mAges = getResources().getStringArray(R.array.age_array);
		ArrayList<String> list = new ArrayList<String>();
		// Every item starts unchecked, which matches mCategotyPosition starting at -1.
		for (int i = 0; i < mTitles.length; ++i) { // 默认都为非选中状态
			GridItem item = new GridItem(mTitles[i], mImgIds[i],R.drawable.btn_checked, false);
			mGridItem.add(item);
			list.add(mTitles[i]);
		}
		back=(ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		search_fans=(ImageView) findViewById(R.id.search_fans);
		search_fans.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent mIntent=new Intent();
				// Sends the checked index, or -1 when no category is checked; key_search below
				// returns the same result.
				mIntent.putExtra("keyword", mCategotyPosition);
				setResult(RESULT_OK,mIntent);
				finish();
			}
		});
		key_search=(TextView) findViewById(R.id.key_search);
		key_search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent mIntent=new Intent();
				mIntent.putExtra("keyword", mCategotyPosition);
				setResult(RESULT_OK,mIntent);
				finish();
			}
		});
		mGridView = (GridView) findViewById(R.id.category_grid);
		mGridAdapter = new GridAdapter(getApplicationContext(), mGridItem);
		mGridView.setAdapter(mGridAdapter);
		mGridView.setOnItemClickListener(new GridItemClick());
		// Both markers are fixed at 48x48. setCompoundDrawables draws with the bounds already set
		// on each drawable, so skipping setBounds would leave them without a size.
		final Drawable drawable = getResources().getDrawable(R.drawable.select_checked);
		drawable.setBounds(0, 0, 48, 48);
		final Drawable nodrawable= getResources().getDrawable(R.drawable.select_nochecked);
		nodrawable.setBounds(0, 0, 48, 48);
		man=(TextView) findViewById(R.id.man);
		// Each gender handler colours its own label and marks it, then resets the other two. The
		// choice is kept only in the views' colours and drawables, not in a field. The handlers
		// refer to woman and allman, which are assigned later, but clicks only arrive after
		// onCreate finishes.
		man.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				woman.setTextColor(getResources().getColor(R.color.black));
				allman.setTextColor(getResources().getColor(R.color.black));
				man.setTextColor(getResources().getColor(R.color.pushmaincolor));
				woman.setCompoundDrawables(nodrawable, null, null, null);
				allman.setCompoundDrawables(nodrawable, null, null, null);
				man.setCompoundDrawables(drawable, null, null, null);
			}
			 });
		woman=(TextView) findViewById(R.id.woman);
		woman.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			man.setTextColor(getResources().getColor(R.color.black));
			allman.setTextColor(getResources().getColor(R.color.black));
			woman.setTextColor(getResources().getColor(R.color.pushmaincolor));
			man.setCompoundDrawables(nodrawable, null, null, null);
			allman.setCompoundDrawables(nodrawable, null, null, null);
			woman.setCompoundDrawables(drawable, null, null, null);
			}
			 });
		allman=(TextView) findViewById(R.id.allman);
		allman.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				man.setTextColor(getResources().getColor(R.color.black));
				woman.setTextColor(getResources().getColor(R.color.black));
				woman.setCompoundDrawables(nodrawable, null, null, null);
				man.setCompoundDrawables(nodrawable, null, null, null);
				allman.setTextColor(getResources().getColor(R.color.pushmaincolor));
				allman.setCompoundDrawables(drawable, null, null, null);
			}
			 });
		// The initial state marks allman as chosen.
		woman.setCompoundDrawables(nodrawable, null, null, null);
		man.setCompoundDrawables(nodrawable, null, null, null);
		allman.setCompoundDrawables(drawable, null, null, null);
		//年龄下拉框
		ArrayList<String> ageList = new ArrayList<String>();
        // Copies the age strings into a list in resource order, so spinner position p is mAges[p].
        for(int i=0;i<mAges.length;i++){
        	ageList.add(mAges[i]);
        }
		spinner_age=(BetterSpinner) findViewById(R.id.spinner_age);
	    ageAdapter = new ArrayAdapter<String>(this, R.layout.item_betterspinner,ageList);
		ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_age.setAdapter(ageAdapter);
		spinner_age.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Toast.makeText(FindFansActivity.this, "您选择的是："+ageAdapter.getItem(position), Toast.LENGTH_LONG).show();
			}
		});			
		//省份下拉框
		ArrayList<String> provinceList = new ArrayList<String>();
		// Position 0 is a "none" entry, so province spinner position p maps to province_list.get(p
		// - 1).
		provinceList.add("不选");
        for(int i=0;i<province_list.size();i++){
        	provinceList.add(province_list.get(i).getName());
        }
		spinner_province=(BetterSpinner) findViewById(R.id.spinner_province);
	    provinceAdapter = new ArrayAdapter<String>(this, R.layout.item_betterspinner,provinceList);
		provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_province.setAdapter(provinceAdapter);
		spinner_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				//归零
				   cityList.clear();
				if(position>0){
					city_List = cityDBManager.queryAddressListByParentCode(province_list.get(position-1).getCode());
					Toast.makeText(FindFansActivity.this, "您选择的是："+province_list.get(position-1).getName(), Toast.LENGTH_LONG).show();
				   cityList.add("不选");
					for (int i = 0; i < city_List.size(); i++) {
					 cityList.add(city_List.get(i).getName());
					}
				  }
				// A new adapter is set and the city text is blanked on every province pick, so a
				// city from the previous province does not stay on screen.
				cityAdapter = new ArrayAdapter<String>(FindFansActivity.this, R.layout.item_betterspinner,cityList);
				cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    spinner_city.setAdapter(cityAdapter);
			    spinner_city.setText("");
			}
		});
		
		spinner_province.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		spinner_province.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		//城市下拉框
		spinner_city=(BetterSpinner) findViewById(R.id.spinner_city);
		// The city list starts empty and stays empty until a province is picked.
		cityAdapter = new ArrayAdapter<String>(this, R.layout.item_betterspinner,cityList);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_city.setAdapter(cityAdapter);
		spinner_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position 0 is the "none" entry, so picking it blanks the field instead of
				// showing a toast.
				if(position>0){
				Toast.makeText(FindFansActivity.this, "您选择的是："+cityAdapter.getItem(position), Toast.LENGTH_LONG).show();
				}else{
					spinner_city.setText("");	
				}
			}
		});
		
		inflater = LayoutInflater.from(this);
		category_select=(TextView) findViewById(R.id.category_select);
		category_select.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
			    showPopupWindow(v,1);
			}
		});
		sex_select=(TextView) findViewById(R.id.sex_select);
		sex_select.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
			    showPopupWindow(v,2);
			}
		});
		age_select=(TextView) findViewById(R.id.age_select);
		age_select.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
			    showPopupWindow(v,3);
			}
		});

	}
	@Override
	protected void onDestroy() {
		// The null check matters because a failed province load in onCreate has already released
		// the client and set it to null before finish() leads here. The listener is unregistered
		// before stop.
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(myListener);
			mLocationClient.stop();
			mLocationClient = null;
		}
		super.onDestroy();
	}
	  // 展示弹窗
	  // type 1 分类 2性别 3 年龄
    private void showPopupWindow(View view ,int type) {
        // Each call inflates a new content view and a new window. The grid inside reuses
        // mGridAdapter with its own GridItemClick, so checks made in the pop-up also show in the
        // inline grid.
        View contentView = inflater.inflate(R.layout.dialog_find_fans_select, null);
        final PopupWindow popupWindow=new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        GridView showGridView=(GridView) contentView.findViewById(R.id.category_grid_layout);
        showGridView.setAdapter(mGridAdapter);
        showGridView.setOnItemClickListener(new GridItemClick());
        LinearLayout sex_select_layout=(LinearLayout) contentView.findViewById(R.id.sex_select_layout);
        sex_select_layout.setOnClickListener(new OnClickListener() {
        	
			@Override
			public void onClick(View arg0) {
			}
		});
        LinearLayout age_select_layout=(LinearLayout) contentView.findViewById(R.id.age_select_layout);
        age_select_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
			}
		});

        // Shows exactly one of the three sections. Any other type leaves all three at their
        // layout's default visibility.
        switch (type) {
		case 1:
		      showGridView.setVisibility(View.VISIBLE);
		      sex_select_layout.setVisibility(View.GONE);
		      age_select_layout.setVisibility(View.GONE);
			break;
		case 2:
			  showGridView.setVisibility(View.GONE);
		      sex_select_layout.setVisibility(View.VISIBLE);
		      age_select_layout.setVisibility(View.GONE);
			break;
		case 3:
			  showGridView.setVisibility(View.GONE);
		      sex_select_layout.setVisibility(View.GONE);
		      age_select_layout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	
 
        // A non-null background is what lets outside touches dismiss the window on older Android
        // versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Returning false passes every touch on to normal handling, so the window is not stopped
        // from dismissing.
        popupWindow.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
            	return false;
            }
        });
        //实时获取坐标
        int[] tmpInt = new int[2];
        view.getLocationOnScreen(tmpInt);   
        // The window is anchored just below the view that was tapped.
        popupWindow.showAsDropDown(view);
    }
	/**
	 * Caches the three child views of a grid cell in that cell's tag, so recycled cells skip the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		public ImageView image;
		public ImageView check;
		public TextView title;
	}

	/**
	 * Adapts a shared GridItem list to grid cells. Items are looked up by position, and the item
	 * id is simply that position.
	 */
	private class GridAdapter extends BaseAdapter {
		private Context mContext;
		private List<GridItem> mListItem;

		public GridAdapter(Context ctx, List<GridItem> gridItem) {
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
			// A new cell is inflated only when there is no recycled view to reuse; otherwise the
			// holder is read back from the recycled view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_fans_category_grid, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convertView.findViewById(R.id.category_item_image);
				viewHolder.check = (ImageView) convertView.findViewById(R.id.category_item_checkbox);
				viewHolder.title = (TextView) convertView.findViewById(R.id.category_grid_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Every call rebinds the icon, the title and the checkbox visibility, because a
			// recycled cell may still show another item's state.
			int res = mListItem.get(position).getImageId();
			viewHolder.image.setImageResource(res);
			viewHolder.title.setText(mListItem.get(position).getTitle());
			boolean isChecked = mListItem.get(position).isChecked();
			if (isChecked) {
				viewHolder.check.setVisibility(View.VISIBLE);
			} else {
				viewHolder.check.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	/** 
	 * 
	 *热门类目封装类
	 */
	class GridItem {
		private String title; // 题目
		private int imageId; // 图片ID
		private int checkId; // 勾选框ID
		private boolean isChecked; // 是否选中

		/**
		 * isChecked decides whether getView shows the checkbox; the title and imageId fill the
		 * cell's text and icon.
		 */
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

		public boolean isChecked() {
			return isChecked;
		}

		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
	}

	/**
	 * 热门类目点击事件
	 */
	private class GridItemClick implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			//如果当前已选中,取消选中
			if (mGridItem.get(position).isChecked()) {
				mGridItem.get(position).setChecked(false);
				mCategotyPosition = -1;
			} else {   //未选中状态,先把已选中的状态设置未选中,然后设置当前为选中状态
				// mCategotyPosition allows only one checked category; -1 means none is
				// checked. After a deselect it is set back to -1.
				if (mCategotyPosition > -1) {
					mGridItem.get(mCategotyPosition).setChecked(false);
				}
				// Example: with item 2 checked, tapping 5 unchecks 2, then sets mCategotyPosition
				// to 5 and checks it. Tapping 5 again takes the branch above and sets it back to
				// -1.
				mCategotyPosition = position;
				mGridItem.get(position).setChecked(true);
			}
			// Redraws every grid bound to mGridAdapter, including any open pop-up grid.
			mGridAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 实现定位回调监听
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// For each non-null fix, logs the location type code and the province and city. It
			// then joins the country, province and city, skipping null parts, so a fix with only a
			// province gives "province ".
			if(location != null){
				Log.e("AddressProvinceActivity", "location error code="+location.getLocType());
				Log.e("AddressProvinceActivity", "location= "+location.getProvince()+" "+location.getCity());
		           	String strLocation = "";
    		        if (location.getCountry() != null) 
    		        	strLocation+=location.getCountry() + " ";
    		        if (location.getProvince() != null) 
    		        	strLocation+=location.getProvince()+" ";
     		        if (location.getCity() != null) 
     		        	strLocation+=location.getCity();
     		        if (!strLocation.isEmpty()) {
				}
			}
		}
		
	}
}
