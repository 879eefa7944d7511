/*
 * Lets the user pick one of five age rows and returns the choice to the caller as the ageType
 * extra with RESULT_OK. The incoming ageType extra preselects a row; a row click sets ageType (1,
 * 2, 3, 4 for age_00, age_90, age_80, age_70, and 0 for age_other) and shows only that row's
 * image. The commit button returns the current ageType, which keeps its incoming value if no row
 * was tapped. Back finishes without setting a result, so the caller receives RESULT_CANCELED.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrito.push.R;

public class SelectAgeActivity extends Activity {
	
	private ImageView back;
	private RelativeLayout age_00;
	private ImageView age_00_img;
	private RelativeLayout age_90;
	private ImageView age_90_img;
	private RelativeLayout age_80;
	private ImageView age_80_img;
	private RelativeLayout age_70;
	private ImageView age_70_img;
	private RelativeLayout age_other;
	private ImageView age_other_img;
	private TextView commit;
	
	/**
	 * -1 means nothing chosen; 0 to 4 map to rows as set in the click listeners below.
	 */
	private int ageType = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_age);
        Bundle bundle = this.getIntent().getExtras(); 
        // getInt yields 0 when the key is absent, so a missing extra preselects age_other rather
        // than leaving nothing chosen.
        ageType = bundle.getInt("ageType");
        
        back = (ImageView)this.findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				SelectAgeActivity.this.finish();
			}
        });
        
        commit = (TextView)this.findViewById(R.id.commit);
        commit.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("ageType", ageType);
				// The value is returned unchecked, so -1 goes back if neither the caller nor the
				// user chose a row.
				SelectAgeActivity.this.setResult(RESULT_OK, intent);  
				SelectAgeActivity.this.finish(); 
			}
        });
        age_00_img = (ImageView)this.findViewById(R.id.age_00_img);
        age_90_img = (ImageView)this.findViewById(R.id.age_90_img);
        age_80_img = (ImageView)this.findViewById(R.id.age_80_img);
        age_70_img = (ImageView)this.findViewById(R.id.age_70_img);
        age_other_img = (ImageView)this.findViewById(R.id.age_other_img);
        
        age_00 = (RelativeLayout)this.findViewById(R.id.age_00);
        // Each row listener hides the other four images, so one check image at most is visible at
        // a time.
        age_00.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				ageType = 1;
				age_00_img.setVisibility(View.VISIBLE);
				age_90_img.setVisibility(View.GONE);
				age_80_img.setVisibility(View.GONE);
				age_70_img.setVisibility(View.GONE);
				age_other_img.setVisibility(View.GONE);
			}
        });
        age_90 = (RelativeLayout)this.findViewById(R.id.age_90);
        age_90.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				ageType = 2;
				age_90_img.setVisibility(View.VISIBLE);
				age_00_img.setVisibility(View.GONE);
				age_80_img.setVisibility(View.GONE);
				age_70_img.setVisibility(View.GONE);
				age_other_img.setVisibility(View.GONE);
			}
        });
        age_80 = (RelativeLayout)this.findViewById(R.id.age_80);
        age_80.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				ageType = 3;
				age_80_img.setVisibility(View.VISIBLE);
				age_90_img.setVisibility(View.GONE);
				age_00_img.setVisibility(View.GONE);
				age_70_img.setVisibility(View.GONE);
				age_other_img.setVisibility(View.GONE);
			}
        });
        age_70 = (RelativeLayout)this.findViewById(R.id.age_70);
        age_70.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				ageType = 4;
				age_70_img.setVisibility(View.VISIBLE);
				age_90_img.setVisibility(View.GONE);
				age_80_img.setVisibility(View.GONE);
				age_00_img.setVisibility(View.GONE);
				age_other_img.setVisibility(View.GONE);
			}
        });
        age_other = (RelativeLayout)this.findViewById(R.id.age_other);
        age_other.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				ageType = 0;
				age_other_img.setVisibility(View.VISIBLE);
				age_90_img.setVisibility(View.GONE);
				age_80_img.setVisibility(View.GONE);
				age_70_img.setVisibility(View.GONE);
				age_00_img.setVisibility(View.GONE);
			}
        });
    
        // Restores the passed-in choice with the same visibility pattern as the listeners; -1, or
        // any value outside 0 to 4, leaves the images as the layout defines them.
        switch(ageType){
        case -1:
        	break;
        case 0:
        	age_other_img.setVisibility(View.VISIBLE);
        	age_90_img.setVisibility(View.GONE);
        	age_80_img.setVisibility(View.GONE);
        	age_70_img.setVisibility(View.GONE);
        	age_00_img.setVisibility(View.GONE);
        	break;
        case 1:
        	age_00_img.setVisibility(View.VISIBLE);
        	age_90_img.setVisibility(View.GONE);
        	age_80_img.setVisibility(View.GONE);
        	age_70_img.setVisibility(View.GONE);
        	age_other_img.setVisibility(View.GONE);
        	break;
        case 2:
        	age_90_img.setVisibility(View.VISIBLE);
        	age_00_img.setVisibility(View.GONE);
        	age_80_img.setVisibility(View.GONE);
        	age_70_img.setVisibility(View.GONE);
        	age_other_img.setVisibility(View.GONE);
        	break;
        case 3:
        	age_80_img.setVisibility(View.VISIBLE);
        	age_90_img.setVisibility(View.GONE);
        	age_00_img.setVisibility(View.GONE);
        	age_70_img.setVisibility(View.GONE);
        	age_other_img.setVisibility(View.GONE);
        	break;
        case 4:
        	age_70_img.setVisibility(View.VISIBLE);
        	age_90_img.setVisibility(View.GONE);
        	age_80_img.setVisibility(View.GONE);
        	age_00_img.setVisibility(View.GONE);
        	age_other_img.setVisibility(View.GONE);
        	break;
        }
	}
}
