/*
 * Sends the user's handling choice for one push request to the server on a background thread and
 * reports the result through the given Handler. run() posts a JSON body of userId, pushDataId and
 * handleCode to the push-request URL via PushTools. It keeps status -1 and message empty unless a
 * response is parsed. The finally block then posts the Bundle to the Handler.
 */
package com.jalrito.push.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalrito.push.util.PushTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送请求处理线程
 *
 */
public class PushRequestDealThread extends Thread {

	private Handler mHandler;
	long pushDataId;
	int handleCode;
	String userId;
	String token;
	
	public PushRequestDealThread(long pushDataId,int handleCode,String userId,String token,Handler mHandler) {
		this.pushDataId = pushDataId;
		this.handleCode = handleCode;
		this.userId = userId;
		this.token = token;
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
	    String message = "";
	    int status = -1;
	    
		JSONObject paramObject = new JSONObject();
		try {
			paramObject.put("userId", userId);
		    paramObject.put("pushDataId", pushDataId);
		    paramObject.put("handleCode", handleCode);
		    
		    JSONObject obj = PushTools.HttpPost(PushTools.myPushRequestUrl(token), paramObject);
		    
		    if(obj != null){
		    	status = obj.getInt("status");
		    	if(!obj.isNull("message"))
		    		message = obj.getString("message");
		    }
		}catch(JSONException e){
			e.printStackTrace();
		}finally{
			// Unlike the daily thread, what keeps its default 0 and the bundle carries no
			// handleCode, so a shared handler must tell the two apart by what.
			Message msg = new Message();
		    Bundle data = new Bundle();
		    data.putString("message", message);
		    data.putInt("status", status);
		    data.putLong("pushDataId",pushDataId);
		    msg.setData(data);
		    mHandler.sendMessage(msg);
		}
	}
}
