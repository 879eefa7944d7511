/*
 * Asks the user to confirm sending points to a friend. The message is built from friendName and
 * sendPoint, and the confirm and cancel buttons report 1 or 0 through OnCloseClickListener before
 * dismissing.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrito.push.R;

public class SendPointNoticeDialog extends Dialog {
	private TextView commit_send,cancel_send,send_point_data;
	private String friendName="";
	private long sendPoint=0;
	/**
	 * Both setters must run before show, which builds the text from them each time.
	 */
	public void setFriendName(String friendName)
	{
		this.friendName=friendName;
	}
	
	public void setSendPoint(long sendPoint)
	{
		this.sendPoint=sendPoint;
	}
	
	public interface OnCloseClickListener
	{
		/**
		 * Receives 1 for confirm and 0 for cancel.
		 */
		void onClose(int type);
	}
	Context context;
	
	public SendPointNoticeDialog(Context context) {
		super(context);
		this.context=context;
	}
	
	public SendPointNoticeDialog(Context context, int theme) {
		super(context,theme);
		this.context=context;
	}
	
	public void Close(int type)
	{
		if(onCloseClickListener!=null)
		onCloseClickListener.onClose(type);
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
		setContentView(R.layout.dialog_send_point_notice);
		
		commit_send=(TextView)findViewById(R.id.commit_send);
		commit_send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Close(1);
			}
			
		});
		cancel_send=(TextView)findViewById(R.id.cancel_send);
		cancel_send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Close(0);
			}
			
		});
		
		send_point_data=(TextView)findViewById(R.id.send_point_data);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Rebuilt in every onStart, so new setter values appear on the next show. The format
		// string must take a String and then an integer in that order, or String.format throws.
		send_point_data.setText(String.format(context.getString(R.string.send_point_notice), friendName,sendPoint));
	}
}
