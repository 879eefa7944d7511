/*
 * Shows the details of one evaluation, fetched from the server, and lets the user open a chat with
 * the person who wrote it. onCreate reads the current user's id and token, the evaluation id and
 * the commenter's id, avatar and name from the launching intent. It then binds the views, loads
 * the commenter's avatar at once and finally calls GetEvaluateInfo. GetEvaluateInfo posts a JSON
 * request and fills the text, time, image and notice views in the asynchronous callback. Every
 * failure path shows a toast and closes the screen, except an empty response, which leaves the
 * views blank.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.imgutil.ImageLoader;

import java.io.UnsupportedEncodingException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

// 评价详情界面

public class EvaluateDetailActivity extends Activity{

	private ImageView back;
	
	private ImageView comment_user_img;
	
	private TextView evaluate_data;
	
	private ImageView evaluate_img;
	
	private TextView change_notice;
	
	private TextView evaluate_time;
	
	private TextView talk;
	
	private String userId;
	
	private String token;
	
	private String evaluateId;
	
	private String commentUserId;
	
	private String commentUserImg;
	
	private String commentUserName;
	
	/**
	 * One loader instance serves both the commenter avatar and the evaluation image; its
	 * getInstance arguments are passed as they stand.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance(3,ImageLoader.Type.LIFO);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_evaluate_detail);
		// The launching intent must carry extras; any key it lacks is read as a null string.
		Bundle extras = getIntent().getExtras();
		userId = extras.getString("userId");
		token = extras.getString("token");
		evaluateId = extras.getString("evaluateId");
		commentUserId = extras.getString("commentUserId");
		commentUserImg = extras.getString("commentUserImg");
		commentUserName = extras.getString("commentUserName");
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		change_notice = (TextView) findViewById(R.id.change_notice);
		talk = (TextView) findViewById(R.id.talk);
		talk.setOnClickListener( new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The chat is opened with the commenter's id, name and avatar, not the current
				// user's. This screen then finishes, so going back skips it.
				Intent intent = new Intent(EvaluateDetailActivity.this,ChatActivity.class);
				intent.putExtra("userId", commentUserId);
				intent.putExtra("userName", commentUserName);
				intent.putExtra("userImg", commentUserImg);
				intent.putExtra("chatType", 1);
				startActivity(intent);
				finish();
			}});
		comment_user_img = (ImageView)findViewById(R.id.comment_user_img);
		// Uses the avatar URL from the intent, so the avatar can appear before the network reply
		// arrives.
		mImageLoader.loadImage(commentUserImg, comment_user_img, true);
		evaluate_data = (TextView)findViewById(R.id.evaluate_data);
		evaluate_img = (ImageView)findViewById(R.id.evaluate_img);
		evaluate_time = (TextView)findViewById(R.id.evaluate_time);
		// Called last because the callback writes to every view bound above.
		GetEvaluateInfo();
	}
	
	/*
	 * 获取评价详情
	 */
	private void GetEvaluateInfo(){
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("userId", userId);
			jsonObj.put("commentId", evaluateId);
			// A new client is built for each call, with 3 retries and a timeout value of 5000.
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			// The token goes only into the URL; the body is the JSON string encoded as UTF-8 and
			// sent as application/json.
			fh.post(PushTools.getEvaluateInfoUrl(token), new StringEntity(jsonObj.toString(),"UTF-8"), "application/json", new AjaxCallBack<Object>() {  

                @Override  
                public void onSuccess(Object t) {  
                	// A null or empty response falls through silently. The views stay blank and
                	// the activity stays open.
                	if(t != null && !t.toString().equals("")){
                		try {
            				System.out.println("JsonStr:"+t.toString());  
                			JSONObject JsonObj = new JSONObject(t.toString());  
                			// Only status 200 fills the views; any other status shows a toast and
                			// closes the screen.
                			if(JsonObj.getInt("status") == 200){
                				evaluate_data.setText(JsonObj.getString("commentContent"));
                				// createTime and expireTime are inserted into string-resource
                				// templates with String.format.
                				evaluate_time.setText(String.format(getResources().getString(R.string.help_push_evaluatetime), JsonObj.getString("createTime")));
                				mImageLoader.loadImage(JsonObj.getString("imageUrl"),evaluate_img,true);
                				change_notice.setText(String.format(getResources().getString(R.string.change_evaluate), JsonObj.getString("expireTime")));
                				// commentStatus 0 shows both the change notice and the talk
                				// button. Any other value, for example 1, hides both.
                				if(JsonObj.getInt("commentStatus") == 0){
                					change_notice.setVisibility(View.VISIBLE);
                					talk.setVisibility(View.VISIBLE);
                				}else{
                					change_notice.setVisibility(View.GONE);
                					talk.setVisibility(View.GONE);
                				}
                			}else{
                				Toast.makeText(EvaluateDetailActivity.this, "加载评价数据失败", Toast.LENGTH_LONG).show();
                				finish();
                			}
            			} catch (JSONException e) {
            				e.printStackTrace();
            				Toast.makeText(EvaluateDetailActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
            				finish();
            			}  
                	}  
                }  
                  
                @Override  
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                	Toast.makeText(EvaluateDetailActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
                	finish();
                }  	  
			});
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(EvaluateDetailActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
			finish();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(EvaluateDetailActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
			finish();
		}
	}

}
