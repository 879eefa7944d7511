/*
 * A plain waiting dialog that shows workInfo in the working_wait_dialog layout and closes only
 * when DialogClose or dismiss is called.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.jalrito.push.R;

public class WorkingWaitDialog extends Dialog {
	private String workInfo;
	
	
	public WorkingWaitDialog(Context context) {
		super(context);
		this.context=context;
	}
	
	public WorkingWaitDialog(Context context, int theme) {
		super(context,theme);
		this.context=context;
	}

	Context context;
	
	public void DialogClose() {
        this.dismiss();
    }
	
	/**
	 * Set this before the first show: onCreate reads it once and keeps the layout's own text when
	 * it is null or empty.
	 */
	public void setWorkInfo(String workInfo)
	{
		this.workInfo=workInfo;
	}
	
	private TextView workingname;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.working_wait_dialog);
		
		workingname=(TextView)findViewById(R.id.workingname);
		
		if(workInfo!=null&&!workInfo.equals(""))
		{
		workingname.setText(workInfo);
		}
	}
}
