/*
 * Shows a bad-evaluation detail from intent extras: two users' names, codes, images and good and
 * bad counts, the comment text, image and time, and the push text. onCreate reads every extra into
 * fields, binds them to views once, and nothing updates them afterwards. The talk button opens
 * ChatActivity for the commenting user with chatType 1 and finishes this screen.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.util.imgutil.ImageLoader;

/*
 * 差评详情
 */
public class BadEvaluationDetailActivity extends Activity {
	
	private ImageView back;
	/**
	 * One loader instance handles all four image views bound in onCreate.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance(3,ImageLoader.Type.LIFO);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bad_evaluation_detail);
		
		Bundle bundle = getIntent().getExtras();
		this.userId = bundle.getString("userId");
		this.userCode = bundle.getString("userCode");
		this.userName = bundle.getString("userName");
		this.userImg = bundle.getString("userImg");
		// getLong yields 0 when a key is absent, so missing counts show as 0.
		this.userBadEvaluateCount = bundle.getLong("userBadEvaluateCount");
		this.userGoodEvaluateCount = bundle.getLong("userGoodEvaluateCount");
		this.token = bundle.getString("token");
		
		this.commentUserId = bundle.getString("commentUserId");
		this.commentUserCode = bundle.getString("commentUserCode");
		this.commentUserName = bundle.getString("commentUserName");
		this.commentUserImg = bundle.getString("commentUserImg");
		this.commentUserBadEvaluateCount = bundle.getLong("commentUserBadEvaluateCount");
		this.commentUserGoodEvaluateCount = bundle.getLong("commentUserGoodEvaluateCount");
		this.commentImg = bundle.getString("commentImg");
		this.comment = bundle.getString("comment");
		this.commentTime = bundle.getString("commentTime");
		this.pushData = bundle.getString("pushData");
		
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
			    BadEvaluationDetailActivity.this.finish();
			}
		});
		
		change_notice = (TextView)findViewById(R.id.change_notice);
		
		talk = (TextView)findViewById(R.id.talk);
		talk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Passes the commenting user's id, name and image, not the other user's.
				Intent intent = new Intent(BadEvaluationDetailActivity.this,ChatActivity.class);
				intent.putExtra("userId", commentUserId);
				intent.putExtra("userName", commentUserName);
				intent.putExtra("userImg", commentUserImg);
				intent.putExtra("chatType", 1);
				startActivity(intent);
				
				// Finishing means going back from the chat skips this screen.
				BadEvaluationDetailActivity.this.finish();
			}
		});
		
		comment_user_img = (ImageView)findViewById(R.id.comment_user_img);
		// comment_user_img and commentUser_img both show the commenting user's image.
		mImageLoader.loadImage(commentUserImg, comment_user_img,true);
		
		commentUser_img = (ImageView)findViewById(R.id.commentUser_img);
		mImageLoader.loadImage(commentUserImg, commentUser_img,true);
		
		user_img = (ImageView)findViewById(R.id.user_img);
		mImageLoader.loadImage(userImg, user_img,true);
		
		evaluate_img = (ImageView)findViewById(R.id.evaluate_img);
		mImageLoader.loadImage(commentImg, evaluate_img,true);
		
		commentUser_name = (TextView)findViewById(R.id.commentUser_name);
		commentUser_name.setText(this.commentUserName);
		
		commentUser_code = (TextView)findViewById(R.id.commentUser_code);
		commentUser_code.setText(this.commentUserCode);
	
		comment_good_evaluate = (TextView)findViewById(R.id.comment_good_evaluate);
		// Concatenating with an empty string turns the long count into display text.
		comment_good_evaluate.setText(commentUserGoodEvaluateCount+"");
		
		comment_bad_evaluate = (TextView)findViewById(R.id.comment_bad_evaluate);
		comment_bad_evaluate.setText(commentUserBadEvaluateCount+"");

		user_name = (TextView)findViewById(R.id.user_name);
		user_name.setText(this.userName);
		
		user_code = (TextView)findViewById(R.id.user_code);
		user_code.setText(this.userCode);

		good_evaluate = (TextView)findViewById(R.id.good_evaluate);
		good_evaluate.setText(this.userGoodEvaluateCount+"");
		
		bad_evaluate = (TextView)findViewById(R.id.bad_evaluate);
		bad_evaluate.setText(this.userBadEvaluateCount+"");
		
		push_data = (TextView)findViewById(R.id.push_data);
		// If the extra is missing, the concatenation shows the text null rather than leaving the
		// view empty.
		push_data.setText(this.pushData+"");
		
		evaluate_data = (TextView)findViewById(R.id.evaluate_data);
		evaluate_data.setText(this.comment+"");
		
		evaluate_time = (TextView)findViewById(R.id.evaluate_time);
		// The format resource's placeholder is filled with the comment time as passed, without
		// reformatting.
		evaluate_time.setText(String.format(getResources().getString(R.string.help_push_evaluatetime), commentTime));
	
	}
	
	
	/**
	 * Set only from extras in onCreate; the user* group and the commentUser* group are read from
	 * separate keys.
	 */
	private String userId;
	private String userCode;
	private String userName;
	private String userImg;
	private long userBadEvaluateCount;
	private long userGoodEvaluateCount;
	private String token;
	
	private String commentUserId;
	private String commentUserCode;
	private String commentUserName;
	private String commentUserImg;
	private long commentUserBadEvaluateCount;
	private long commentUserGoodEvaluateCount;
	
	private String commentImg;
	private String comment;
	private String commentTime;
	private String pushData;
	
	private ImageView comment_user_img;
	private ImageView commentUser_img;
	private ImageView user_img;
	private ImageView evaluate_img;
	
	private TextView commentUser_name;
	private TextView commentUser_code;
	private TextView comment_good_evaluate;
	private TextView comment_bad_evaluate;
	
	private TextView user_name;
	private TextView user_code;
	private TextView good_evaluate;
	private TextView bad_evaluate;
	private TextView evaluate_data;
	private TextView evaluate_time;
	
	private TextView push_data;
	
	private TextView change_notice ;
	private TextView talk ;
	
}
