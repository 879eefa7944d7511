/*
 * Posts a user's handling choice for one daily push item to the server on a background thread,
 * then reports the result to the caller's Handler. The constructor stores the ids, code, token and
 * Handler. run() builds a JSON body and posts it through PushTools to the day-handling URL. Its
 * finally block then sends a Message with what 3 carrying status, message, pushDataId and
 * handleCode, whether or not the request succeeded.
 */
package com.jalrito.push.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalrito.push.util.PushTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每日推送数据处理线程
 */
public class PushDayDealThread extends Thread {

	private Handler mHandler;
	long pushDataId;
	int handleCode;
	String userId;
	String token;
	
	public PushDayDealThread(long pushDataId,int handleCode,String userId,String token,Handler mHandler) {
		this.pushDataId = pushDataId;
		this.handleCode = handleCode;
		this.userId = userId;
		this.token = token;
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
	    String message = "";
	    // Stays -1 when the post returns null or JSON parsing fails, which lets the handler tell
	    // that no status arrived.
	    int status = -1;
	    
		JSONObject paramObject = new JSONObject();
		try {
			paramObject.put("userId", userId);
		    paramObject.put("pushDataId", pushDataId);
		    paramObject.put("handleCode", handleCode);
		    
		    JSONObject obj = PushTools.HttpPost(PushTools.handlePushDataDayUrl(token), paramObject);
		    if(obj != null){
		    	status = obj.getInt("status");
		    	if(!obj.isNull("message"))
		    		message = obj.getString("message");
		    
		    }
		}catch(JSONException e){
			e.printStackTrace();
		}finally{
			Message msg = new Message();
		    Bundle data = new Bundle();
		    msg.what = 3;
		    data.putString("message", message);
		    data.putInt("status", status);
		    data.putLong("pushDataId",pushDataId);
		    data.putInt("handleCode",handleCode);
		    msg.setData(data);
		    mHandler.sendMessage(msg);
		}
	}
}
