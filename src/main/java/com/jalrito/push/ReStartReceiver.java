/*
 * Receiver that starts LoginActivity when it gets the com.jalrito.push.restart action and ignores
 * every other action.
 */
package com.jalrito.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrito.push.activity.LoginActivity;

public class ReStartReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("------re start----------");
		if (intent.getAction().equals("com.jalrito.push.restart")) {
			Intent startIntent = new Intent(context,LoginActivity.class);  
			// NEW_TASK is needed because a receiver's context is not an activity and has no task
			// to start into.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(startIntent); 
		}
	}
	
	
}
