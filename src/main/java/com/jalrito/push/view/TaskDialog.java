/*
 * Shows a waiting dialog while OnTaskListener.onDoTask runs on a worker thread, with a timeout.
 * show() starts a TaskThread and a Timer set for min*1000 milliseconds. Whichever finishes first
 * posts to mHandler, which cancels the timer, passes the thread's result or a timeout result with
 * code 0 to onTaskOver, and dismisses the dialog. A thread result that arrives after a timeout is
 * dropped, because the timeout sets mTaskThread to null and the handler compares msg.obj with it.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.model.TaskResultInfo;

import java.util.Timer;
import java.util.TimerTask;

public class TaskDialog extends Dialog {
	private String taskInfo="正在处理中...";
	/**
	 * Counted in seconds: with the default 10, show() schedules the timeout at 10000 ms.
	 */
	private int min=10;
	/**
	 * Written by the worker thread and read by the handler; null on the handler side means the
	 * task has not finished.
	 */
	private TaskResultInfo mTaskResultInfo;
	
	public void setTaskInfo(String taskInfo)
	{
		this.taskInfo=taskInfo;
	}
	
	public void setTaskTime(int min)
	{
		this.min=min;
	}
	
	public interface OnTaskListener
	{
		TaskResultInfo onDoTask();
		void onTaskOver(TaskResultInfo taskResultInfo);
	}
	private Context context;
	
	public TaskDialog(Context context) {
		super(context);
		this.context=context;
	}
	
	public TaskDialog(Context context, int theme) {
		super(context,theme);
		this.context=context;
	}

	
	private OnTaskListener onTaskListener;
	
	public void setOnTaskListener(OnTaskListener onTaskListener)
	{
		this.onTaskListener=onTaskListener;
	}
	
	@Override
	public void show()
	{
		super.show(); 
		// Without a listener the dialog only shows, and nothing here dismisses it.
		if(onTaskListener!=null)
		{			
			Log.e("test", "---begin work-----");
			// Cleared so a result left over from an earlier show cannot stop a timeout from
			// firing.
			mTaskResultInfo=null;
			mTaskThread=new TaskThread();
			mTaskThread.start();
			timer=new Timer();
			timer.schedule(new TimerTask()
			{
				
				@Override
				public void run()
				{
					Message msg=new Message();
					msg.what=-1;
					mHandler.sendMessage(msg);
				}
			}, min*1000);
		}
	}
	
	public void DialogClose() {
        this.dismiss();
    }
	
	
	private TextView workingname;
	
	private Timer timer=null;
	
	private TaskThread mTaskThread = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.working_wait_dialog);
		
		workingname=(TextView)findViewById(R.id.workingname);
		
		if(taskInfo!=null&&!taskInfo.equals(""))
		{
		workingname.setText(taskInfo);
		}
	}
	
	private final Handler mHandler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg)
		{
			// Either message ends the wait, so the timer is cancelled first.
			if(timer!=null)
				timer.cancel();
			
			switch(msg.what)
			{
				 case -1:
					 // If the worker has already stored a result but its message has not yet
					 // arrived, the timeout does nothing, and that later message still delivers
					 // the result.
					 if(mTaskResultInfo==null)
					 {
						 // interrupt only asks the thread to stop; onDoTask keeps running unless
						 // it checks for interruption.
						 if(mTaskThread!=null&&!mTaskThread.isInterrupted())
							 mTaskThread.interrupt();
						 mTaskThread=null;
						 
						 mTaskResultInfo=new TaskResultInfo();
						 mTaskResultInfo.resultCode=0;
						 mTaskResultInfo.resultMsg="任务处理超时";
						 
						 onTaskListener.onTaskOver(mTaskResultInfo);
					 }
					 break;
				case 1:
				
					// Drops results from a thread that timed out or was replaced by a later show.
					if(msg.obj==mTaskThread)
						onTaskListener.onTaskOver(mTaskResultInfo);
					break;
				
			}
			
			
			// Runs for both messages, so the dialog closes on completion and on timeout alike.
			TaskDialog.this.dismiss(); // 加载完毕，关闭加载界面
		}
	};
	
	private class TaskThread extends Thread
	{
		@Override
		public void run()
		{
			
			Log.e("test", "---begin thread-----");
			mTaskResultInfo=onTaskListener.onDoTask();
			Log.e("test", "---end thread-----");
			
			Message msg = new Message();
			msg.what = 1;
			// Tags the message with this thread so the handler can tell stale results apart.
			msg.obj = this;
			mHandler.sendMessage(msg);
		}
	}
}
