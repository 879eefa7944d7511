/*
 * Shows a previously posted comment loaded from the server, lets the user edit its text and
 * replace its image from the camera or the gallery, and then submits the changes. GetEvaluateInfo
 * runs at the end of onCreate and fills evaluateData, the text field and the image. The text
 * watcher and onActivityResult record what changed in editType, and the commit button reads it.
 * Text-only edits go straight to ChangeGoodEvaluate. Image edits first run
 * UpdateEvaluateImgThread, which reports back through evaluateHandler on the UI thread, and that
 * handler either chains the text update or finishes with RESULT_OK carrying evaluateId.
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

public class ChangeGoodEvaluateActivity extends Activity {
	private ImageView good_evaluate;
	private ImageView bad_evaluate;
	private TextView  commit_evaluate;
	private TextView  cancel_evaluate;
	
	
	private ImageView photoselect;
	private ImageView picselect;
	private ImageView evaluate_img;
	private TextView  evaluate_msg;
	private EditText  evaluate_data;
	
	Intent intentp;
	
	private String userId;
	private String token;
	private String evaluateId;
	private String evaluateData;
	private String evaluateImg;
	/**
	 * Edit state: 0 means untouched, 1 text changed, 2 image changed, 3 both. Values only move
	 * upward, so text then image goes 0→1→3 and image then text goes 0→2→3. Typing the original
	 * text back never returns it to 0.
	 */
	private int     editType=0;
	/**
	 * Filesystem path read from the media store's DATA column for the last captured or picked
	 * image. The upload thread does not read it; it re-encodes the bitmap currently shown in
	 * evaluate_img.
	 */
	private String picturePath="";
	
	/**
	 * Used only to show the server's image URL in evaluate_img when the comment loads.
	 */
	private ImageLoader mImageLoader=ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_good_evaluate);
		//得到userId
		Bundle bundle = this.getIntent().getExtras();
		userId = bundle.getString("userId");
		evaluateId = bundle.getString("evaluateId");
		token = bundle.getString("token");
		
		good_evaluate=(ImageView)findViewById(R.id.good_evaluate);
		good_evaluate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		bad_evaluate=(ImageView)findViewById(R.id.bad_evaluate);
		bad_evaluate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		evaluate_msg=(TextView)findViewById(R.id.evaluate_msg);
		
		picselect=(ImageView)findViewById(R.id.picselect);
		picselect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//获得图片
				selectImg(2);
			}
		});
		
		photoselect=(ImageView)findViewById(R.id.photoselect);
		photoselect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//通过照相获得图片
				selectImg(1);
			}
		});
		
		evaluate_img=(ImageView)findViewById(R.id.evaluate_img);
		evaluate_data=(EditText)findViewById(R.id.evaluate_data);
		evaluate_data.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	String wathinput=evaluate_data.getText().toString();
                int strlen=wathinput.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	// The whole text is compared with evaluateData from the server. GetEvaluateInfo
            	// assigns evaluateData before calling setText, so filling the field on load counts
            	// as no edit. Before the load completes, evaluateData is null, so equals returns
            	// false and any typing counts as an edit.
            	String wathinput=evaluate_data.getText().toString();
            	if(!wathinput.equals(evaluateData)) {
            		switch(editType) {
            		case 0://没有做过操作
            			editType=1;//修改了文字描述
            			break;
            		case 1://修改过文字描述
            			
            			break;
            		case 2://修改过图片描述
            			editType=3;
            			break;
            		case 3://修改过图片和文字者描述
            			
            			break;
            		default:
            			
            			break;
            		}
            	}
            }
		});
		cancel_evaluate=(TextView)findViewById(R.id.cancel_evaluate);
		cancel_evaluate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    
		
		commit_evaluate=(TextView)findViewById(R.id.commit_evaluate);
		commit_evaluate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty text blocks every submit, including one where only the image changed.
				if(evaluate_data.getText().toString().equals("")) {
					Toast.makeText(ChangeGoodEvaluateActivity.this, "请输入评价信息，谢谢！", Toast.LENGTH_LONG).show();
					return;
				}
				// States 0, 1 and any unexpected value send only the text. States 2 and 3 upload
				// the image first, and evaluateHandler sends the text afterwards only for state 3.
				switch(editType) {
        		case 0://没有做过操作
        			ChangeGoodEvaluate();//直接通知服务器不用做图片修改
        			break;
        		case 1://修改过文字描述
        			ChangeGoodEvaluate();//直接通知服务器不用做图片修改
        			break;
        		case 2://修改过图片描述
        			new UpdateEvaluateImgThread().start();//做图片修改，并在成功后再通知服务器
        			break;
        		case 3://修改过图片和文字者描述
        			new UpdateEvaluateImgThread().start();//做图片修改，并在成功后再通知服务器
        			break;
        		default:
        			ChangeGoodEvaluate();//直接通知服务器不用做图片修改
        			break;
        		}
			}
		});
		//得到差评
		GetEvaluateInfo();
	}
	
	private void selectImg(int selecttype){
		switch(selecttype)
		{
		case 1://照相获得图片
			//检测SD卡是否存在
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				//采用隐式意图激活相机程序。
				//指定一个存放照片的位置，在保存照片前需要创建存放的目录。
				try
				{
					// Every capture is written to the same fixed file, so a new photo overwrites
					// the previous one. onActivityResult rebuilds this exact path to find it, and
					// the two paths must stay identical.
					File dir = new File(Environment.getExternalStorageDirectory()+ "/pushImg");
					if(!dir.exists())
						dir.mkdirs();
					
					Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
					File f = new File(dir,"evaluate_img.png");
					// The app's FileProvider for the PushConst.FILE_PROVIDER authority must be
					// configured to cover this directory, or getUriForFile rejects the file.
					Uri u = FileProvider.getUriForFile(this, PushConst.FILE_PROVIDER, f);
					
					//设置相机的参数
					cameraIntent.putExtra("orientation",0);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					startActivityForResult(cameraIntent, 1);
					// On success this break leaves the switch. If no camera app exists, the toast
					// shows and control falls through to the break below.
					break;
				} 
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(this,"没有找到储存目录", Toast.LENGTH_LONG).show();
				}
			}
			else 
			{
				Toast.makeText(this,"没有储存卡",Toast.LENGTH_LONG).show();
			}
			break;
		case 2://本地选择一个图片
			// This local variable hides the intentp field, which is never assigned.
			Intent intentp = new Intent(Intent.ACTION_PICK,null);
			intentp.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
			startActivityForResult(intentp,2);
			break;		
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1 (camera) and 2 (gallery) match the ones passed to startActivityForResult
		// in selectImg.
		System.out.println("*****************requestCode"+requestCode);
        System.out.println("data:"+data);
        if(resultCode == Activity.RESULT_OK) 
        {
                switch(requestCode)
                {
                    case 1://(照片)
                    	File f = new File(Environment.getExternalStorageDirectory()+ "/pushImg/evaluate_img.png");
                    	if(f.exists())
                    	{
	                    	try 
	                    	{
	                    		Uri cameraUri;
	                    		// insertImage copies the captured file into the media store.
	                    		// Querying the returned URI for DATA therefore gives the path of
	                    		// that copy, not of evaluate_img.png. A null result becomes
	                    		// FileNotFoundException, so the catch logs it and leaves the image
	                    		// and editType unchanged.
	                    		String insertedUri = MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), null, null);
	                    		if (insertedUri == null) {
	                    			throw new FileNotFoundException("insertImage returned null");
	                    		}
	                    		cameraUri = Uri.parse(insertedUri);
	                       	    String[] filePathColumn = { MediaStore.Images.Media.DATA };
	           					// If the query returns null, the NullPointerException that follows
	           					// is not caught by the FileNotFoundException handler.
	           					Cursor cursor = getContentResolver().query(cameraUri, filePathColumn, null, null, null);
	           	                cursor.moveToFirst();
	           					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	           					picturePath = cursor.getString(columnIndex);
	           					cursor.close();
	           					evaluate_img.setImageBitmap(BitmapFactory.decodeFile(picturePath));
	           					
	           					// Marks the image as changed: 0 becomes 2 and 1 becomes 3. The
	           					// gallery branch below uses the same table.
	           					switch(editType) {
		                		case 0://没有做过操作
		                			editType=2;//修改了图片描述
		                			break;
		                		case 1://修改过文字描述
		                			editType=3;//修改了图片和文字描述
		                			break;
		                		case 2://修改过图片描述
		                			break;
		                		case 3://修改过图片和文字者描述
		                			break;
		                		default:
		                			
		                			break;
		                		}
	           					
	                      } catch (FileNotFoundException e) 
	                      {
	                         e.printStackTrace();
	                      }
                    	}else 
                    	{
                    		Log.e("ChangeGoodEvaluateActivity",Environment.getExternalStorageDirectory()+ "/pushImg/evaluate_img.png"+" is not exists!");
                    	}
                    	break;
                    case 2://本地相册
                    	
                         try 
                         {
    						 // Any failure here, such as a null cursor or a missing column, lands
    						 // in the generic catch. If it happens before the switch, editType
    						 // stays as it was.
    						 Uri selectedImage = data.getData();
    						 String[] filePathColumn = { MediaStore.Images.Media.DATA };
    						 Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
    		                 cursor.moveToFirst();
    						 int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    						 picturePath = cursor.getString(columnIndex);
    						 cursor.close();
    						 evaluate_img.setImageBitmap(BitmapFactory.decodeFile(picturePath));
    						 
    						 switch(editType) {
    	                		case 0://没有做过操作
    	                			editType=2;//修改了图片描述
    	                			break;
    	                		case 1://修改过文字描述
    	                			editType=3;//修改了图片和文字描述
    	                			break;
    	                		case 2://修改过图片描述
    	                			break;
    	                		case 3://修改过图片和文字者描述
    	                			break;
    	                		default:
    	                			
    	                			break;
    	                		}
                         }
                         catch (Exception e)
                         {
                       	  e.printStackTrace();
                         }
    					break;
                    
                }
         }
		// Called for every result, including cancelled ones, which leave the screen unchanged.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Posts userId and commentId as JSON to a URL built from the token. On status 200 it fills the
	 * text, the message view and the image. Any other status closes the screen. A parse or network
	 * failure only shows a toast and keeps the screen open with empty fields, and an empty body is
	 * ignored silently.
	 */
	private void GetEvaluateInfo() {
		
		try {
			JSONObject param=new JSONObject();
			param.put("userId", userId);
			param.put("commentId", evaluateId);
			
			FinalHttp fh = new FinalHttp();
			//设置超时和重传
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getEvaluateInfoUrl(token), new StringEntity(param.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					if (t != null && !t.toString().equals("")) {
						
						System.out.println("JsonStr:"+t.toString());
						try {
							JSONObject jObject = new JSONObject(t.toString());
							int status=jObject.getInt("status");
							if(status == 200) {
								// Assigned before setText so that the text watcher sees no
								// difference and editType stays 0.
								evaluateData=jObject.getString("commentContent");
								evaluate_data.setText(evaluateData);
								evaluate_msg.setText(evaluateData);
								
								evaluateImg=jObject.getString("imageUrl");
								mImageLoader.loadImage(evaluateImg,evaluate_img,true);
								
							}else {
								Toast.makeText(ChangeGoodEvaluateActivity.this, "加载评价数据失败", Toast.LENGTH_LONG).show();
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(ChangeGoodEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
						}
					}
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Toast.makeText(ChangeGoodEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
				}
			});
			
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(ChangeGoodEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		}catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			Toast.makeText(ChangeGoodEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * 提交修改后的评价内容
	 */
	private void ChangeGoodEvaluate() {
		
		// Sends the current text as content. Status 200 returns RESULT_OK with evaluateId and
		// closes the screen. Status -2011 and all other statuses only show a toast and leave the
		// screen open, so the user can retry or cancel.
		try {
			JSONObject param=new JSONObject();
			param.put("userId", userId);
			param.put("commentId", evaluateId);
			param.put("content", evaluate_data.getText().toString());
			
			FinalHttp fh = new FinalHttp();
			//设置超时和重传
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5000);
			fh.post(PushTools.getChangeGoodEvaluateUrl(token), new StringEntity(param.toString(), "UTF-8"), "application/json", new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					if (t != null && !t.toString().equals("")) {
						
						System.out.println("JsonStr:"+t.toString());
						try {
							JSONObject jObject = new JSONObject(t.toString());
							int status=jObject.getInt("status");
							if(status == 200) {
								Toast.makeText(ChangeGoodEvaluateActivity.this, "成功更改差评", Toast.LENGTH_LONG).show();
								//通知成功
								Intent intent = new Intent();
								intent.putExtra("evaluateId", evaluateId);
								ChangeGoodEvaluateActivity.this.setResult(RESULT_OK, intent);
								finish();
							}else if(status == -2011) {
								Toast.makeText(ChangeGoodEvaluateActivity.this, "评价已过期或修改过，不可再修改", Toast.LENGTH_LONG).show();
							}else {
								Toast.makeText(ChangeGoodEvaluateActivity.this, "更改差评失败", Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(ChangeGoodEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
						}
					}
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					Toast.makeText(ChangeGoodEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
				}
			});
			
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(ChangeGoodEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		}catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			Toast.makeText(ChangeGoodEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * Created as a field while the activity is constructed on the UI thread, so handleMessage runs
	 * there and may touch views. Only what == 2, sent by UpdateEvaluateImgThread, is handled, and
	 * a missing status reads as -1.
	 */
	@SuppressLint("HandlerLeak") 
 	Handler evaluateHandler = new Handler() {
 		@Override public void handleMessage(Message msg) {
 			super.handleMessage(msg);
 			//更新UI在此
 			Bundle itemData = msg.getData(); 
 			String message=itemData.getString("message");
 			int status=itemData.getInt("status",-1);
 			System.out.println("message="+message+" status="+status);
 			
 			switch(msg.what){
 				case 2:
 					if(status==200){
 						//成功
 						Toast.makeText(ChangeGoodEvaluateActivity.this, "保存图片信息成功", Toast.LENGTH_LONG).show();
 						// In state 3 the text update also runs and finishes the screen itself on
 						// success. In state 2 the image was the only change, so the screen
 						// finishes here.
 						if(editType == 3) {
 							ChangeGoodEvaluate();
 						}else {
 							//通知成功
 							Intent intent = new Intent();
 							intent.putExtra("evaluateId", evaluateId);
 							ChangeGoodEvaluateActivity.this.setResult(RESULT_OK, intent);
 							finish();
 						}
 					}else{
 						//失败处理
 						PushTools.showErrorMsg(ChangeGoodEvaluateActivity.this, status);
 					}
 					break;
 			}
 		}
 	};
 	
 	/**
	 * 上传图片
	 */
	private class UpdateEvaluateImgThread extends Thread{
		
		@Override
		public void run() {
			// Starts at -1, so a failed save or a null response still reaches the handler as a
			// failure.
			int status=-1;
			String message="";
			try {
				//保存图片
				Bitmap stamp=((BitmapDrawable)evaluate_img.getDrawable()).getBitmap();
				// Uploads only after the bitmap is saved to a private copy in the cache directory.
				// The upload sends the file at that path, not the bitmap in memory.
				String uploadPath=new File(getCacheDir(),"evaluate_upload.png").getAbsolutePath();
				if(PushTools.saveBitmap2file(stamp,uploadPath)){
					System.out.println("-------save file ----------------"+
							"userId="+userId+
							" evaluateId="+evaluateId
							);
					
					Map<String, String> paramMap = new HashMap<String, String>();
					
					paramMap.put("commentId", ""+evaluateId);
						
					// Sends the saved file under the field name commentImage, together with
					// commentId. A null result leaves status at -1.
					JSONObject jObject = PushTools.uploadFile(PushTools.getUpdateEvaluateImgUrl(), "commentImage", paramMap, uploadPath);
					
					if(jObject!=null){
						status=jObject.getInt("status");	
						if(status==200) {
							// The new image URL is kept only when the upload reports 200.
							evaluateImg=jObject.getString("imageUrl");
						}
						if(!jObject.isNull("message")) {
							message=jObject.getString("message");
						}
					}
					
				}else{
					System.out.println("-------save file fail----------------");
					status=-1;
				}
			} catch (JSONException e) {
				// The early returns in these catch blocks still run the finally block, so the
				// handler always receives a message. For example, if status was already set to 200
				// and reading imageUrl then threw, the handler still sees 200 and proceeds as a
				// success.
				e.printStackTrace();
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			} catch(Exception e) {
				e.printStackTrace();
				return;
			}finally{   //把结果交给界面线程处理
				// Hands the outcome to evaluateHandler, because this thread must not update views.
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.what = 2;
				data.putString("message", message);
				data.putInt("status", status);
				msg.setData(data);
				evaluateHandler.sendMessage(msg);
						 
			}
		}
	 
	 }
 	
}
