/*
 * Lets the user pick one of two genders and reports the choice through OnCloseClickListener as 1
 * or 2 before dismissing. Call setSex before the dialog is first shown, because onCreate reads
 * gender once to mark the current choice: 1 marks the man row, 2 the woman row, and any other
 * value leaves both marks as the layout sets them.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrito.push.R;

public class SelectSexDialog extends Dialog {
	private ImageView man_img,woman_img;
	private RelativeLayout man,woman;
 
	private int gender;
	
	public void setSex(int gender)
	{
		this.gender=gender;
	}
	
	public interface OnCloseClickListener
	{
		void onClose(int gender);
	}
	Context context;
	
	public SelectSexDialog(Context context) {
		super(context);
		this.context=context;
	}
	
	public SelectSexDialog(Context context, int theme) {
		super(context,theme);
		this.context=context;
	}
	
	/**
	 * The listener runs before dismiss and receives the value as passed.
	 */
	public void Close(int gender)
	{
		if(onCloseClickListener!=null)
		onCloseClickListener.onClose(gender);
		this.dismiss();
	}
	
	private OnCloseClickListener onCloseClickListener;
	
	public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener)
	{
		this.onCloseClickListener=onCloseClickListener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_sex);
		
		man_img=(ImageView)findViewById(R.id.man_img);
		woman_img=(ImageView)findViewById(R.id.woman_img);
		switch(gender)
		{
			case 1:
				woman_img.setVisibility(View.INVISIBLE);
				man_img.setVisibility(View.VISIBLE);
			break;
			case 2:
				woman_img.setVisibility(View.VISIBLE);
				man_img.setVisibility(View.INVISIBLE);
				break;
		}
		man=(RelativeLayout)findViewById(R.id.man);
		man.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The marks are flipped before closing, so if the same dialog is shown again it
				// shows the last choice.
				woman_img.setVisibility(View.INVISIBLE);
				man_img.setVisibility(View.VISIBLE);
				Close(1);
			}
		});
		woman=(RelativeLayout)findViewById(R.id.woman);
		woman.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				woman_img.setVisibility(View.VISIBLE);
				man_img.setVisibility(View.INVISIBLE);
				Close(2);
			}
		});
		
	}
}
