/*
 * Lets a user edit an existing comment's text and picture and sends the changes to a server.
 * onCreate reads userId, evaluateId and token from the extras and calls GetEvaluateInfo, which
 * fills the text box and loads the current image. editType records what has changed: the text
 * watcher and onActivityResult raise it, and the commit button uses it to choose between posting
 * the text alone with ChangeBadEvaluate and uploading the image on UpdateEvaluateImgThread. That
 * thread reports through evaluateHandler. The handler then posts the text as well when both
 * changed, or otherwise returns evaluateId to the caller.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.util.imgutil.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeBadEvaluateActivity extends Activity{
	private ImageView good_evaluate;
	private ImageView bad_evaluate;
	private ImageView evaluate_img;
	private EditText evaluate_data;
	private ImageView picselect;
	private ImageView photoselect;
	private TextView cancel_evaluate;
	private TextView commit_evaluate;
	private String userId;
	private String token;
	private String evaluateId;
	
	/**
	 * URL of the comment image, first loaded from the server and then replaced by the URL returned
	 * after a successful upload.
	 */
	private String evaluateImg;
	/**
	 * Comment text as loaded from the server, which the text watcher compares against to detect an
	 * edit; it is null until GetEvaluateInfo succeeds.
	 */
	private String evaluateData;
	
	/**
	 * Filesystem path of the image picked or captured last; its file name is reused for the upload
	 * copy in the cache directory.
	 */
	private String picturePath = "";
	private ImageLoader mImageLoader=ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
	
	Intent intentp;
	
	private int editType = 0;//0 无数据发生变化  1 评论内容改变 2 评论图片改变 3 评论内容和图片都改变
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_bad_evaluate);
		
		Bundle bundle = getIntent().getExtras();

		userId = bundle.getString("userId");
		evaluateId = bundle.getString("evaluateId");
		token=bundle.getString("token");
		
		good_evaluate = (ImageView)this.findViewById(R.id.good_evaluate);
		good_evaluate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
			}
			
		});
		
		bad_evaluate = (ImageView)this.findViewById(R.id.bad_evaluate);
		bad_evaluate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
			}
			
		});
		picselect = (ImageView)this.findViewById(R.id.picselect);
		picselect.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				selectImg(2);
			}
			
		});
		photoselect = (ImageView)this.findViewById(R.id.photoselect);
		photoselect.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				selectImg(1);
			}
			
		});
		evaluate_img = (ImageView)this.findViewById(R.id.evaluate_img);
		evaluate_data = (EditText)this.findViewById(R.id.evaluate_data);
		evaluate_data.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int number = s.length();
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
	
				// Any text that differs from evaluateData marks the text as changed: 0 becomes 1
				// and 2 becomes 3, while 1 and 3 stay as they are. Typing the original text back
				// does not lower the value.
				if(!evaluate_data.getText().toString().equals(evaluateData)){
					switch(editType){
					case 0:
						editType = 1;
						break;
					case 1:
						break;
					case 2:
						editType = 3;
						break;
					}
				}
				
			}
			
			
		});
		
		cancel_evaluate = (TextView)this.findViewById(R.id.cancel_evaluate);
		cancel_evaluate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				ChangeBadEvaluateActivity.this.finish();
			}
			
		});
		commit_evaluate = (TextView)this.findViewById(R.id.commit_evaluate);
		commit_evaluate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// An empty text box is refused before any request is made.
				if(evaluate_data.getText().toString().equals("")){
					Toast.makeText(ChangeBadEvaluateActivity.this, "请输入评价信息，谢谢！", Toast.LENGTH_LONG).show();
				}else{
					// States 0 and 1 post only the text, and state 0 still sends it although
					// nothing changed. States 2 and 3 upload the image first and leave it to
					// evaluateHandler to decide whether the text follows.
					switch(editType){
					case 0:
						ChangeBadEvaluate();
						break;
					case 1:
						ChangeBadEvaluate();
						break;
					case 2:
						new UpdateEvaluateImgThread().start();
						break;
					case 3:
						new UpdateEvaluateImgThread().start();
						break;
					default:
						ChangeBadEvaluate();
					}
				}

			}
			
		});
		
		GetEvaluateInfo();
	}
	
	/**
	 * Tag 1 opens the camera and tag 2 the gallery picker; the tag is also the request code that
	 * onActivityResult switches on.
	 */
	private void selectImg(int tag){
		Intent intent;
		switch(tag){
		case 1:
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   
            try {  
            	// The camera writes to pushImg/evaluate_img.png on external storage, and
            	// onActivityResult case 1 reads back exactly this path, so the two must stay in
            	// step.
            	File dir = new File(Environment.getExternalStorageDirectory()
								+ "/pushImg");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
				//根据文件地址创建文件  
				File f = new File(dir, "evaluate_img.png");
				// Wraps the output file in a content URI under the authority
				// PushConst.FILE_PROVIDER, which has to match the provider declared for the app.
				Uri u = FileProvider.getUriForFile(this, PushConst.FILE_PROVIDER, f);  
				intent.putExtra("orientation", 0);  
				intent.putExtra(MediaStore.EXTRA_OUTPUT, u);  
				startActivityForResult(intent,1);  
			 } catch (ActivityNotFoundException e) {  
			 Toast.makeText(this, "没有找到储存目录", Toast.LENGTH_LONG).show();  
			 }  
			}else {   
			 Toast.makeText(this, "没有储存卡", Toast.LENGTH_LONG).show();  
			 }
			break;
		case 2:
			intent = new Intent(Intent.ACTION_PICK, null);
	        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  "image/*");
	    	startActivityForResult(intent, 2);
			break;
		}
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	 System.out.println("*****************requestCode"+requestCode);
	 System.out.println("data:"+data);
	 // A cancelled or failed result skips both branches and leaves editType and picturePath
	 // unchanged.
	 if ( resultCode == RESULT_OK) {  
	 switch (requestCode) {     
	 case 1:   
		 	File f = new File(Environment.getExternalStorageDirectory()
					+ "/pushImg/evaluate_img.png");
            if (!f.exists()) {   
            	Log.e("ChangeGoodEvaluateActivity", Environment.getExternalStorageDirectory()
						+ "/pushImg/evaluate_img.png is not exists!");
             break;   
             }
            try {
            	
            	// Copies the photo into the media store to get a content URI, then queries its
            	// DATA column for a file path, so both image sources end with picturePath set the
            	// same way; a null return stops here without changes.
            	String insertedUri = android.provider.MediaStore.Images.Media.insertImage(this.getContentResolver(), f.getAbsolutePath(), null,null);
            	if (insertedUri == null) {
            		Log.e("ChangeGoodEvaluateActivity", "insertImage returned null");
            		break;
            	}
            	Uri cameraUri = Uri.parse(insertedUri);
        		// 获取图片的路径：
        		String[] proj = {MediaStore.Images.Media.DATA};
        		Cursor cursor = getContentResolver().query(cameraUri, proj, null, null, null);
        		//  获得图片路径列的索引值
        		int columnIndex = cursor.getColumnIndex(proj[0]);
        		//  将光标移至开头 ，这个很重要，不小心很容易引起越界
        		cursor.moveToFirst();
        		// 最后根据索引值获取图片路径
        		picturePath = cursor.getString(columnIndex);
            	//关闭游标
        		cursor.close();
        		
	            evaluate_img.setImageBitmap(BitmapFactory.decodeFile(picturePath));
	            // A new image raises 0 or 2 to 2, and 1 or 3 to 3, so an earlier text change is
	            // kept.
	            switch(editType){
				case 0:
				case 2:
					editType = 2;
					break;
				case 1:
				case 3:
					editType = 3;
					break;
				}
	            
	         } catch (FileNotFoundException e) {   
	         e.printStackTrace();    
	         }   
				break;
	         
	   case 2:  
            	try {
					// A failure here, such as a null data intent or cursor, is caught by the
					// catch-all and leaves editType unchanged, because it is only updated after
					// the image is shown.
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
					cursor.close();
					
		            evaluate_img.setImageBitmap(BitmapFactory.decodeFile(picturePath));
		            switch(editType){
					case 0:
					case 2:
						editType = 2;
						break;
					case 1:
					case 3:
						editType = 3;
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
	  }   
	 }   
	 super.onActivityResult(requestCode, resultCode, data);  
	} 
	
	@SuppressLint("HandlerLeak") 
	Handler evaluateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String message = data.getString("message");
			int status = data.getInt("status", -1);
			System.out.println("message="+message+" status="+status);
			// Only what 2, which UpdateEvaluateImgThread sends, is handled.
			switch(msg.what){
			case 2:
				if(status==200){
					Toast.makeText(ChangeBadEvaluateActivity.this, "保存图片信息成功", Toast.LENGTH_LONG)
					.show();
					// When the text also changed, the text post follows the upload and
					// ChangeBadEvaluate finishes the activity on its own success; otherwise the
					// upload alone completes the edit.
					if(editType==3){
						ChangeBadEvaluate();
					}else{
						Intent intent = new Intent();
						intent.putExtra("evaluateId", evaluateId);
						ChangeBadEvaluateActivity.this.setResult(RESULT_OK, intent); 
						ChangeBadEvaluateActivity.this.finish();
					}
					
				}else{
					// Every non-200 status goes to PushTools.showErrorMsg, including the -1 from a
					// failed save or upload, and the screen stays open for another try.
					PushTools.showErrorMsg(ChangeBadEvaluateActivity.this, status);
				}
				break;
			}
		}
	};
	
	/**
	 * Posts userId and commentId as JSON to the info URL built from token, with up to 3 retries
	 * and a 5000 ms timeout.
	 */
	private void GetEvaluateInfo() {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("commentId", evaluateId);
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getEvaluateInfoUrl(token), new StringEntity(
					param.toString(), "UTF-8"), "application/json",
					new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							// An empty body is ignored silently, which leaves the form blank.
							if(t==null||t.toString().equals("")){
								return ;
							}
							System.out.println("JsonStr:" + t.toString());
							try {
								JSONObject result = new JSONObject(t.toString());
								int status = result.getInt("status");
								if (status == 200) {
									// evaluateData is set before setText, so the watcher fired by
									// setText sees equal text and editType stays 0.
									evaluateData = result
											.getString("commentContent");
									evaluate_data.setText(evaluateData);
									evaluateImg=result.getString("imageUrl");
									mImageLoader.loadImage(evaluateImg, evaluate_img, true);
									
								} else {
									Toast.makeText(ChangeBadEvaluateActivity.this, "加载评价数据失败",Toast.LENGTH_LONG).show();
									// A non-200 status closes the screen, because there is nothing
									// to edit.
									ChangeBadEvaluateActivity.this.finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(ChangeBadEvaluateActivity.this,
										"调用接口失败", Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							Toast.makeText(ChangeBadEvaluateActivity.this, "调用接口失败",
									Toast.LENGTH_LONG).show();

						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(ChangeBadEvaluateActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(ChangeBadEvaluateActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Posts the current text as "content" with userId and commentId to the change URL built from
	 * token, using the same retry and timeout settings as GetEvaluateInfo.
	 */
	private void ChangeBadEvaluate() {
		try {
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("commentId", evaluateId);
			param.put("content", evaluate_data.getText().toString());
			FinalHttp fh = new FinalHttp();
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getChangeBadEvaluateUrl(token), new StringEntity(
					param.toString(), "UTF-8"), "application/json",
					new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							if(t==null||t.toString().equals("")){
								return ;
							}
							System.out.println("JsonStr:" + t.toString());
							try {
								JSONObject result = new JSONObject(t.toString());
								int status = result.getInt("status");
								if (status == 200) {
									Toast.makeText(ChangeBadEvaluateActivity.this, "成功更改好评", Toast.LENGTH_LONG).show();
									Intent intent = new Intent();
									intent.putExtra("evaluateId", evaluateId);
									ChangeBadEvaluateActivity.this.setResult(RESULT_OK, intent); 
									ChangeBadEvaluateActivity.this.finish();
									
								} else if(status==-2011){
									Toast.makeText(ChangeBadEvaluateActivity.this, "评价已过期或修改过，不可再修改", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(ChangeBadEvaluateActivity.this, "更改好评失败", Toast.LENGTH_LONG).show();
									
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(ChangeBadEvaluateActivity.this,
										"调用接口失败", Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							Toast.makeText(ChangeBadEvaluateActivity.this, "调用接口失败",
									Toast.LENGTH_LONG).show();

						}
					});
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(ChangeBadEvaluateActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Toast.makeText(ChangeBadEvaluateActivity.this, "调用接口失败",
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Runs off the main thread. It takes the bitmap shown in evaluate_img, writes it to a file
	 * named like picturePath in the cache directory and uploads that file with the comment id.
	 */
	private class UpdateEvaluateImgThread extends Thread{
		@Override
		public void run() {
			String message = "";
			int status = -1;
			JSONObject result = null;
			try {
				// Takes whatever bitmap evaluate_img shows. A drawable that is not a
				// BitmapDrawable throws ClassCastException, which is caught below and leaves
				// status at -1.
				Bitmap image =((BitmapDrawable) evaluate_img.getDrawable())
						.getBitmap();
				// Copies under the picked file's name into the cache directory; for example, a
				// picturePath ending in a.jpg gives a.jpg inside getCacheDir().
				String uploadPath = new File(getCacheDir(), new File(picturePath).getName()).getAbsolutePath();
				if(PushTools.saveBitmap2file(image,uploadPath)){
					System.out.println("-------save file ----------------userId="+userId+" evaluateId="+evaluateId);
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("commentId", "" + evaluateId);
					result = PushTools.uploadFile(
							PushTools.getUpdateEvaluateImgUrl(),
							"commentImage", paramMap,
							uploadPath);
					if (result != null) {
						status = result.getInt("status");
						if (status == 200) {
							// Only a 200 reply replaces evaluateImg with the server's new URL.
							evaluateImg=result.getString("imageUrl");
						}
						if (!result.isNull("message"))
							message = result.getString("message");
					}
				}else{
					System.out.println("-------save file fail----------------");
					status=-1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			finally {
				// The finally block sends a message on every path, so the handler hears of each
				// outcome; status stays -1 unless a server reply was parsed.
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.what = 2;
				data.putString("message", message);
				data.putInt("status", status);
				msg.setData(data);
				ChangeBadEvaluateActivity.this.evaluateHandler.sendMessage(msg);
			}
		}
	}
}
