/*
 * Lets the user pick a city within a province passed in by the caller, listing that province's
 * cities from CityDBManager. The currently chosen city gets its own row and is taken out of the
 * list. Tapping that row broadcasts the current address as an update and closes the screen.
 * Tapping a listed city returns it to the caller as an OK result, and the back button closes with
 * no result.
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

import com.jalrito.push.PushApplication;
import com.jalrito.push.R;
import com.jalrito.push.adapter.AddressAdapter;
import com.jalrito.push.model.AddressInfo;
import com.jalrito.push.util.CityDBManager;
import com.jalrito.push.util.PushConst;

import java.util.ArrayList;
import java.util.List;

public class AddressCityActivity extends Activity {
	private CityDBManager cityDBManager;
	
	private ImageView back;
	private TextView cityTextView;
	private RelativeLayout city_layout;
	
	private ListView cityListView;
	private AddressAdapter cityAdapter;
	
	private List<AddressInfo> city_list;
	
	private String province="";
	private String city="";
	private String provinceCode="";
	private String cityCode="";
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
         super.onCreate(savedInstanceState);  
         setContentView(R.layout.activity_address_city);
         
         // Expects provinceCode, province and cityCode extras; an empty cityCode means no city has
         // been chosen yet.
         Bundle bundle=getIntent().getExtras();
         provinceCode=bundle.getString("provinceCode");
         province=bundle.getString("province");
         cityCode=bundle.getString("cityCode");
         
     	 cityDBManager=CityDBManager.getInstance();
        
         
         city_list=cityDBManager.queryAddressListByParentCode(provinceCode);
         // A failed query shows a toast and finishes, but onCreate keeps running with an empty
         // list, so the views below are still set up.
         if(city_list==null){
        	 city_list= new ArrayList<AddressInfo>();
        	 Toast.makeText(AddressCityActivity.this, "加载地区数据异常", Toast.LENGTH_LONG).show();
        	 this.finish();
         }
         
         cityTextView=(TextView)findViewById(R.id.cityTextView);
         city_layout=(RelativeLayout)findViewById(R.id.city_layout);
         // The current-city row appears only when cityCode is non-empty and found in the database;
         // its name also fills city for the broadcast.
         if(cityCode.equals("")){
        	 city_layout.setVisibility(View.GONE);
         }
         else{
        	 AddressInfo addressInfo= cityDBManager.queryAddress(cityCode);
        	 if(addressInfo==null){
        		 city_layout.setVisibility(View.GONE);
        	 }
        	 else{
        		 city=addressInfo.getName();
        		 cityTextView.setText(addressInfo.getName());
        		 city_layout.setVisibility(View.VISIBLE);
        	 }
         }
         city_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				sendBroadCastAddressInfo();
				AddressCityActivity.this.finish(); 
			}
        	 
         });
         // Takes the current city out of the list, since it already has its own row.
         for(int i=0;i<city_list.size();i++){
        	 if(city_list.get(i).getCode().equals(cityCode)){
        		 city_list.remove(i);
        	 }
         }
         cityAdapter = new AddressAdapter(this,city_list);
    	 cityListView = (ListView)findViewById(R.id.cityListView);
    	 cityListView.setAdapter(cityAdapter);
    	 cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

 			@Override
 			public void onItemClick(AdapterView<?> parent, View view, int position,
 					long id) {
 				// The province stays as passed in; only the city name and code change before the
 				// result is set.
 				city=city_list.get(position).getName();
 				cityCode=city_list.get(position).getCode();

 				setData();
 				AddressCityActivity.this.finish();	
 			}
   	 	});
         
        back=(ImageView)findViewById(R.id.back);
    	back.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View arg0) {
    			AddressCityActivity.this.finish();
    		}
    	
    	});
    	
    	// Registers this screen in the application's activity list.
    	PushApplication.getInstance().addActivity(this);
    }
	
	
	/**
	 * Broadcasts the address with the push action and the address-update type, carrying the same
	 * four fields that setData returns.
	 */
	public void sendBroadCastAddressInfo(){
		Log.e("AddressCityActivity", province+" "+city);
		Intent intent=new Intent("com.jalrito.push.pushbroadcast");
		intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.ADDRESSUPDATE_TYPE);
		
		intent.putExtra("cityCode", cityCode);
		intent.putExtra("provinceCode", provinceCode);
		intent.putExtra("province", province);
		intent.putExtra("city", city);
		this.sendBroadcast(intent);
	}
	
	/**
	 * Hands the province and city codes and names back to the caller's onActivityResult under the
	 * same keys as the broadcast.
	 */
	private void setData(){
		Intent intent=new Intent();
		intent.putExtra("provinceCode", provinceCode);
		intent.putExtra("cityCode", cityCode);
		intent.putExtra("province", province);
		intent.putExtra("city", city);
		setResult(Activity.RESULT_OK, intent);
	}
}
