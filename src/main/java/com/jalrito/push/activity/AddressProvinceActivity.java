/*
 * Lets the user pick a region for the calling screen, either from top-level entries in the city
 * database (parent code "0") or from the place the location client reports. Tapping a province row
 * or the current-province row opens AddressCityActivity with request code 25. An OK result from it
 * is copied into province, city, provinceCode and cityCode, packed by setData and returned before
 * this screen finishes. The local_* fields hold what the location listener last found, and tapping
 * the location label returns those instead. Several exit paths unregister, stop and null the
 * location client, and onDestroy does the same if it is still set.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.adapter.AddressAdapter;
import com.jalrito.push.model.AddressInfo;
import com.jalrito.push.util.CityDBManager;

import java.util.List;

public class AddressProvinceActivity extends Activity {
	
	private AddressAdapter provinceAdapter;
	/**
	 * Top-level entries loaded in onCreate, minus the current province; list positions match
	 * adapter positions, so click handlers index it directly.
	 */
	private List<AddressInfo> province_list;
    private ImageView back;
    private ListView provinceListView;
    private TextView provinceTextView;
    private CityDBManager cityDBManager;
    private RelativeLayout province_layout;
    
    private TextView location_info;
    
    public LocationClient mLocationClient = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	private RelativeLayout all_location;
	
	/**
	 * Current selection, seeded from the launching intent's extras and overwritten by a label tap
	 * or a city-screen result before setData packs it.
	 */
	private String province = "";
	private String city = "";
	private String provinceCode = "";
	private String cityCode = "";
	
	/**
	 * Last location fix; the codes stay empty when the city name is not found in the database, so
	 * a label tap can return names without codes.
	 */
	private String local_province = "";
	private String local_city = "";
	private String local_provinceCode = "";
	private String local_cityCode = "";
	
	/**
	 * Passed on to the city screen; a value of 1 also shows the whole-country row.
	 */
	private int sourceType = 0;// 来源类型
	
	
	/**
	 * 设置相关参数
	 */
	private void setLocationOption(){
		// Must run after mLocationClient is created and before start(); asks for address fields so
		// getProvince and getCity are filled, with fixes repeating on a 1000 ms span.
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);	//设置定位模式
		option.setCoorType("gcj02");
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(true);
		option.setEnableSimulateGps(false);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		
	    mLocationClient.setLocOption(option);
	}
	
	@Override
	protected void onDestroy() {
		// The client may already be released and nulled by a click handler, so it is only touched
		// when still set.
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(myListener);
			mLocationClient.stop();
			mLocationClient = null;
		}
		super.onDestroy();
	}
	/**
     * 监听函数，有新位置的时候，格式化成字符串，输出到屏幕中
     */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			
			Log.e("AddressProvinceActivity","location error code="+location.getLocType());
			Log.e("AddressProvinceActivity","location= "+location.getProvince()+" "+location.getCity());
			// Label text is built from whichever of country, province and city are non-null, so
			// country "A" with province "B" and city null gives "A B ".
			String strLocation="";
			
			// 国家
			if(location.getCountry()!=null){
			    strLocation+=location.getCountry()+" ";	
			}
			
			// 省份
			if(location.getProvince()!=null){
			    strLocation += location.getProvince()+" ";
			}
			
			// 城市
			if(location.getCity()!=null){
			    strLocation += location.getCity();
			}
			
			// Any non-null part makes this true, so local_province and local_city may be set to
			// null when only the country came back; each later fix overwrites them again.
			if(!strLocation.isEmpty()){// 不为空，表示定位成功
				// 更新UI
				location_info.setText(strLocation);
				
				local_province = location.getProvince();
				local_city = location.getCity();
				
				// 根据定位到的城市获取provinceCode,cityCode
				AddressInfo info = cityDBManager.queryAddressByName(local_city);
				if(info!=null){
				    local_provinceCode = info.getParentCode();
				    local_cityCode = info.getCode();
				}
			}
		}
	}
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_province);
		
		// 获取当前地址
		mLocationClient = new LocationClient(PushMainActivity.context);  
		mLocationClient.registerLocationListener(myListener);    //注册监听函数
		setLocationOption();
		mLocationClient.start();
		
		// These extras seed the selection and decide which province is pulled out of the list
		// below.
		Bundle bundle = this.getIntent().getExtras();
		provinceCode = bundle.getString("provinceCode");
		cityCode = bundle.getString("cityCode");
		province = bundle.getString("province");
		city = bundle.getString("city");
		sourceType = bundle.getInt("sourceType");// 获取来源
		
		cityDBManager = CityDBManager.getInstance();
		
		// 加载DB中的地区数据
		province_list = cityDBManager.queryAddressListByParentCode("0");
		
		// Without area data there is nothing to show, so the client is released and the activity
		// ends before any view is bound.
		if(province_list == null){
			Toast.makeText(this, "加载地区数据异常", Toast.LENGTH_LONG).show();
			
			if (mLocationClient != null) {
				mLocationClient.unRegisterLocationListener(myListener);
				mLocationClient.stop();
				mLocationClient = null;
			}
			
	        this.finish();
	        return;
		}
		
		location_info = (TextView)findViewById(R.id.location_info);
		location_info.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Returns the last fix; before any fix arrives the local_* fields are still empty
				// strings, so empty values go back to the caller.
				province = local_province;
			    city = local_city;
			    cityCode = local_cityCode;
			    provinceCode = local_provinceCode;
			    setData();
			    
				if (mLocationClient != null) {
					mLocationClient.unRegisterLocationListener(myListener);
					mLocationClient.stop();
					mLocationClient = null;
				}
				
				AddressProvinceActivity.this.finish();
			}
		});
        
		
        provinceTextView = (TextView)findViewById(R.id.provinceTextView);
    
        province_layout = (RelativeLayout)findViewById(R.id.province_layout);
        
        provinceTextView.setText(province);
        
        // Stays hidden unless the loop below finds the passed-in province among the entries.
        province_layout.setVisibility(View.GONE);
        
        // 点击进入选择城市
		province_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Log.e("AddressProvinceActivity",province+" "+city);
				
				Intent intent = new Intent(AddressProvinceActivity.this,AddressCityActivity.class);
				intent.putExtra("provinceCode", provinceCode);
				intent.putExtra("province", province);
				// Unlike a list pick, the current cityCode is passed along rather than cleared.
				intent.putExtra("cityCode", cityCode);
				// 传递来源值
				intent.putExtra("sourceType",sourceType);
				// Brings an existing AddressCityActivity instance to the front instead of stacking
				// a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, 25);
			}
		});
		
		// 全国
		all_location = (RelativeLayout)findViewById(R.id.all_location);
		if(sourceType == 1){
			all_location.setVisibility(View.VISIBLE);
		}else{
			all_location.setVisibility(View.GONE);
		}
		 all_location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    Intent intent = new Intent();
					// Empty codes and names are what the caller receives for the whole-country
					// choice.
					intent.putExtra("provinceCode", "");
					intent.putExtra("cityCode", "");
					intent.putExtra("province", "");
					intent.putExtra("city", "");
					AddressProvinceActivity.this.setResult(Activity.RESULT_OK, intent);
					//结束当前的activity
					AddressProvinceActivity.this.finish();
				}
			});
		

		// Moves the current province out of the list into its own row; for codes [A,B,C] with
		// provinceCode B the list becomes [A,C] and the row appears, and the break stops iteration
		// right after the removal shifts the indexes.
		for (int i = 0; i < province_list.size(); i++) {
			if (province_list.get(i).getCode().equals(provinceCode)) {
				province_list.remove(i);
                province_layout.setVisibility(View.VISIBLE);
				break;
			}
		}

		provinceAdapter = new AddressAdapter(this, province_list);
		provinceListView = (ListView)findViewById(R.id.provinceListView);
		provinceListView.setAdapter(provinceAdapter);
        
		provinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    // position indexes province_list after the removal above, matching what the
			    // adapter shows.
			    Log.e("AddressProvinceActivity",province_list.get(position).getName()+" "+city);
				
				Intent intent = new Intent(AddressProvinceActivity.this,AddressCityActivity.class);
				intent.putExtra("provinceCode", province_list.get(position).getCode());
				intent.putExtra("province", province_list.get(position).getName());
				// 传递来源值
				intent.putExtra("sourceType",sourceType);
				// A different province was picked, so the previous city code no longer applies.
				intent.putExtra("cityCode", "");// 归零，下次重新选择城市
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, 25);
			}
        });
		
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mLocationClient != null) {
					mLocationClient.unRegisterLocationListener(myListener);
					mLocationClient.stop();
					mLocationClient = null;
				}
				
				AddressProvinceActivity.this.finish();
			}
		});
		// Registers this screen with the application object.
		PushApplication.getInstance().addActivity(this);
	}
	
	/**
	 * Only sets the result; each caller finishes the activity itself.
	 */
	private void setData(){
		Intent intent = new Intent();
		intent.putExtra("provinceCode", provinceCode);
		intent.putExtra("cityCode", cityCode);
		intent.putExtra("province", province);
		intent.putExtra("city", city);
		AddressProvinceActivity.this.setResult(Activity.RESULT_OK, intent);
	}
	
	 @Override
	 public void onBackPressed()
	 {
		 super.onBackPressed();
	 }
	  @Override
	  public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
		  System.out.println("--------------province  requestCode---------"+requestCode+" resultCode="+resultCode);
		  
		  // Only an OK result with request code 25 updates anything; a cancelled city screen
		  // leaves this screen open.
		  if(resultCode==RESULT_OK){
			 
			  switch(requestCode){
			    case 25:
		    		if(data != null){
		    		    provinceCode = data.getStringExtra("provinceCode");
		    		    cityCode = data.getStringExtra("cityCode");
		    		    province = data.getStringExtra("province");
		    		    city = data.getStringExtra("city");
		    		    System.out.println("------------new province="+province+" city="+city+" cityCode="+cityCode+" provinceCode="+provinceCode);
		    		    // The city screen's choice is passed straight through and this screen
		    		    // closes, so the caller gets it in one step.
		    		    setData();
		    		    AddressProvinceActivity.this.finish();
                    }
			        break;
			    default:
		           break;	     
			  } 
		  }
			
		  super.onActivityResult(requestCode, resultCode, data);
	  }
}
