/*
 * Screen for creating or editing a push entry made of text, an optional picture and a category.
 * Each handler for a text, image or category change widens editType, a code for the set of pending
 * changes. Save hands that code to a worker thread, which posts the text with its category code,
 * uploads the picture, or does both, then reports to pushDataDetailHandler with what=4. On status
 * 200 the handler broadcasts, returns newResult 1 and finishes; otherwise it re-enables Save. A
 * second chain, updatePushData (what=3) followed by uploadPushDataImage (what=2), reports through
 * the same handler, and both back paths return newResult 0.
 */
package com.jalrito.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalrito.push.CategoryData;
import com.jalrito.push.CategoryManager;
import com.jalrito.push.R;
import com.jalrito.push.keyboard.MyXhsEmoticonsKeyBoardBar;
import com.jalrito.push.keyboard.utils.EmojiParser;
import com.jalrito.push.keyboard.utils.EmojiUtil;
import com.jalrito.push.keyboard.utils.EmoticonsRexgexUtils;
import com.jalrito.push.keyboard.utils.EmoticonsUtils;
import com.jalrito.push.keyboard.view.EmoticonsEditText;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.view.WorkingWaitDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDataNewActivity extends Activity{
	private ImageView back,picselect,photoselect,push_data_img;
	private EmoticonsEditText push_data_info;
	private TextView save_push_data,push_data_new_top;
	Intent intentp;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private WorkingWaitDialog workingWaitDialog;
	/**
	 * URIs that have already faded in once, so a later display of the same URI shows at once.
	 * Synchronized because it is shared through the loader listener rather than owned by one call
	 * site.
	 */
	private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private DisplayImageOptions options;
	/**
	 * Values loaded from the intent extras in edit mode. In add mode they keep these defaults, so
	 * pushData is "" and any non-empty text counts as a change.
	 */
	private String pushDataImgUrl = "";
	private String pushData = "";
	/**
	 * -1 until set from the extras or from a 200 server reply. It is sent as-is in every post and
	 * upload.
	 */
	private long pushDataId = -1;
	private long pushDataImgId = -1;
	private String userId = "";
	private String token = "";
	// Pending changes: 0 none, 1 text, 2 image, 3 text+image, 4 text+category,
	// 5 image+category, 6 text+image+category, 7 category
	private int editType = 0;
	private MyXhsEmoticonsKeyBoardBar kv_bar;
	private Button  categoryBtn;
	/**
	 * Shares the onActivityResult switch with request codes 1 (camera) and 2 (gallery), so it must
	 * differ from both.
	 */
	private static final int CATEGORY_REQUEST_CODE = 10;
	private String categoryName = "";
	/**
	 * Index into R.array.category_title_array. -1 means no category is chosen, and Save refuses to
	 * run in that state.
	 */
	private int categoryPosition = -1;
	
	/**
	 * Builds the folder for the temporary upload file from external storage. It is used only after
	 * a bitmap is to be written there.
	 */
	private String getSDCardPath(){
		File sdcardDir = null;
		boolean sdcardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   
		if(sdcardExist){                                  
			sdcardDir = Environment.getExternalStorageDirectory();     
		}
		return sdcardDir.toString();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_data_new);
		// Session values saved elsewhere under the "push" preferences. Missing keys give "", which
		// is then sent unchanged as userId or token.
		SharedPreferences settings = getSharedPreferences("push", MODE_PRIVATE);
		userId = settings.getString("userId", "");
		token = settings.getString("token", "");
		
		// Remote images are neither cached in memory nor on disk, and they get rounded corners of
		// radius 20. The green logo stands in for an empty URL or a failed load.
		options = new DisplayImageOptions.Builder()
	    .showImageForEmptyUri(R.drawable.logo_green)
	    .showImageOnFail(R.drawable.logo_green)
	    .cacheInMemory(false)
	    .cacheOnDisc(false)
	    .displayer(new RoundedBitmapDisplayer(20))
	    .build();
		Bundle bundle = this.getIntent().getExtras();
		categoryBtn = (Button) findViewById(R.id.push_data_new_category);
		categoryBtn.setText(R.string.push_data_new_category_default);
		categoryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button label doubles as the current choice. It is passed on only when it is
				// a real category name, not one of the two placeholder strings set for add and
				// edit mode.
				String currentCategory = categoryBtn.getText().toString();
				Intent intent = new Intent(PushDataNewActivity.this,CategoryActivity.class);
				if( !getResources().getString(R.string.push_data_new_category_default).equals(currentCategory) 
						&& !getResources().getString(R.string.push_data_new_category_edit).equals(currentCategory) ) {
					intent.putExtra("currentCategory", currentCategory);
				}
				// Opens the category list in selection mode. The result comes back under
				// CATEGORY_REQUEST_CODE.
				intent.putExtra("bQuery", false);
				PushDataNewActivity.this.startActivityForResult(intent, CATEGORY_REQUEST_CODE);
			}
		});
		push_data_img = (ImageView) findViewById(R.id.push_data_img);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
			    // Backing out still reports RESULT_OK, with newResult 0 telling the caller that
			    // nothing was saved.
			    Intent intent=new Intent();  
			    intent.putExtra("newResult",0);  
			    setResult(Activity.RESULT_OK,intent);  
				finish();
			}
		});
		save_push_data = (TextView) findViewById(R.id.save_push_data);
		save_push_data.setVisibility(View.VISIBLE);
		save_push_data.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Checks run in this order: first a category, then non-blank text. A tap with
				// editType 0 passes both checks and still does nothing.
				if(-1 == categoryPosition){
					Toast.makeText(PushDataNewActivity.this, "请选择分类！", Toast.LENGTH_LONG).show();
				}else if(push_data_info.getText().toString().trim().equals("")){
					Toast.makeText(PushDataNewActivity.this, "请输入互推内容!", Toast.LENGTH_LONG).show();
				}else{
					if(editType > 0){
					    Toast.makeText(PushDataNewActivity.this, "正在上传中, 请耐心等待...", Toast.LENGTH_LONG).show();
					    // Disabled until the upload ends, so a second tap starts no second post.
					    save_push_data.setEnabled(false);
					    // The thread holds the activity weakly and calls doUpdatePushData off the
					    // UI thread. Results come back only through pushDataDetailHandler.
					    new UpdatePushDataThread(PushDataNewActivity.this).start();
					}
				}
			}
		});
		push_data_info = (EmoticonsEditText) findViewById(R.id.push_data_info);
		picselect = (ImageView) findViewById(R.id.picselect);
		picselect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Code 2 opens the gallery picker and code 1 the camera; both answer in
				// onActivityResult under the same numbers.
				selectImg(2);
			}
		});
		photoselect = (ImageView) findViewById(R.id.photoselect);
		photoselect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				selectImg(1);
			}
		});
		push_data_new_top = (TextView) findViewById(R.id.push_data_new_top);
		// No "add" extra reads as false, so a missing flag opens the screen in edit mode.
		if(bundle.getBoolean("add") == false){
			push_data_new_top.setText("互推内容编辑");
			categoryBtn.setText(R.string.push_data_new_category_edit);
			pushDataImgUrl = bundle.getString("pushDataImgUrl");
			pushData = bundle.getString("pushData");
			pushDataId = bundle.getLong("pushDataId");
			pushDataImgId = bundle.getLong("pushDataImgId");
			categoryName = bundle.getString("categoryName");
			
			if(false == TextUtils.isEmpty(categoryName)){
				// The stored name is mapped through CategoryManager, then looked up by exact match
				// in category_title_array. If nothing matches, categoryPosition stays -1 and Save
				// asks for a category.
				categoryName = CategoryManager.getInstance().getCategoryName(categoryName);
				categoryBtn.setText(categoryName);
				String[] categoryArray = getResources().getStringArray(R.array.category_title_array);
				for (int i = 0; i < categoryArray.length; i++) {
					if(categoryArray[i].equals(categoryName)){
						categoryPosition = i;
						break;
					}
				}
			}
			System.out.println("---------------------pushData=" + pushData + " pushDataId=" + pushDataId);
			push_data_info.setText(pushData);
			// The existing picture loads asynchronously. AnimateFirstDisplayListener fades it in
			// only the first time this URL is shown.
			imageLoader.displayImage(pushDataImgUrl, push_data_img, options, animateFirstListener);
		}
		kv_bar = (MyXhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
		// Binds the emoticon bar to the text box, so keyboard state changes and typing both reach
		// the listener below.
		kv_bar.setEditText(push_data_info);
		kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View toolBtnView = inflater.inflate(R.layout.view_toolbtn_right_simple,null);
		toolBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fixed tool button deletes through the bar, which acts on the bound edit
				// text.
				kv_bar.del();
			}
		});
		kv_bar.addFixedView(toolBtnView, true);
		kv_bar.setOnKeyBoardBarViewListener(new MyXhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
			@Override
			public void OnKeyBoardStateChange(int state, int height) {
				// Text counts as changed only when it differs from the loaded pushData. The check
				// runs on each keyboard state change and each text change in the box. It adds text
				// to the pending set: 2 becomes 3, 7 becomes 4, 5 becomes 6, and 6 stays.
				if(false == pushData.equals(push_data_info.getText().toString())){
				    switch(editType){
		                case 0: 
		                case 1:{
		                	editType = 1;
		                	break;
		                }
		                case 2:
		                case 3:{
		                	editType = 3;
		                	break;
		                }
		                case 7:
		                case 4:{
		                	editType = 4;
		                	break;
		                }
		                case 5:{
		                	editType = 6;
		                	break;
		                }
		                default:break;
				    }
				}
				System.out.println("------------height=" + height);
				// height > 0 means the panel is open, and Save is coloured active whatever
				// editType holds. When the panel closes, clickability and colour follow editType,
				// so editType 0 greys it out again.
				if(0 < height) {
					save_push_data.setBackgroundColor(getResources().getColor(R.color.pushmaincolor));
		        } else {
		        	if(0 == editType){
		        	    save_push_data.setClickable(false);	
				        save_push_data.setBackgroundColor(getResources().getColor(R.color.pushGray));
		        	}else{
		        	    save_push_data.setClickable(true);	
					    save_push_data.setBackgroundColor(getResources().getColor(R.color.pushmaincolor));
		        	}
		        }
			}
		});
		// Save starts disabled. It is enabled by a text change while the emoticon panel is closed
		// (or when it closes), by a picked image, or by a changed category.
		save_push_data.setClickable(false);	
	    save_push_data.setBackgroundColor(getResources().getColor(R.color.pushGray));
	}
	
	// 1: take a photo, 2: pick from the gallery
	private void selectImg(int code){
		switch(code){
		    case 1:{
		    	System.out.println("启用拍照！！！！");
		      // The camera writes its output to a file on external storage, so capture is offered
		      // only when that storage is mounted.
		      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					 try {  
					     File dir = new File(Environment.getExternalStorageDirectory() + "/pushImg");  
					     if (!dir.exists()) {  
					         dir.mkdirs();  
					     }  
					      
					     Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
					     // The photo always goes to the same file name, so each capture overwrites
					     // the last one. onActivityResult reads the file back from this exact
					     // path.
					     File f = new File(dir, "push_data_img.png");   
					     // The file is shared with the camera app through a content URI from the
					     // app's FileProvider authority, not a raw file path.
					     Uri u = FileProvider.getUriForFile(this, PushConst.FILE_PROVIDER, f);   
					     intent.putExtra("orientation", 0);   
					     intent.putExtra(MediaStore.EXTRA_OUTPUT, u); 
					     startActivityForResult(intent, 1);   
					  } catch (ActivityNotFoundException e) {   
					     Toast.makeText(this, "没有找到储存目录", Toast.LENGTH_LONG).show();  
					 }  
		      }else{  
			        Toast.makeText(this, "没有储存卡", Toast.LENGTH_LONG).show();  
			    }     
		      break;
		    }
		    case 2:{
		      // Requests any image type from the external images collection. The chosen item's URI
		      // comes back in data.getData().
		      Intent intent=new Intent(Intent.ACTION_PICK,null);           
		      intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");  
		      startActivityForResult(intent, 2);
		      break;
		    }
		    default:break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("*****************requestCode" + requestCode);
		System.out.println("data:" + data);
		// Results other than RESULT_OK, such as a cancelled camera, picker or category screen,
		// leave the view and editType untouched.
		if(resultCode == RESULT_OK) {  
            switch(requestCode) { 
                case 1:{
                	// Same path that selectImg(1) handed to the camera. If it is missing, only a
                	// log line is written.
                	File f = new File(Environment.getExternalStorageDirectory() + "/pushImg/push_data_img.png");   
        		    if(!f.exists()){
        		    	Log.e("PushDataNewActivity", Environment.getExternalStorageDirectory() + "/pushImg/push_data_img.png is not exists!");
        		    }else{
        		    	try {
        		    		// The photo is first added to the media store, then its DATA column is
        		    		// queried for a file path to decode. A null insert result is turned
        		    		// into FileNotFoundException, so the catch skips both the preview and
        		    		// the editType update.
        		    		String insertedUri = MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), null, null);
        		    		if (insertedUri == null) {
        		    			throw new FileNotFoundException("insertImage returned null");
        		    		}
        		    		Uri cameraUri = Uri.parse(insertedUri);
        		    		String[] filePathColumn = { MediaStore.Images.Media.DATA }; 
        		    		Cursor cursor = getContentResolver().query(cameraUri, filePathColumn, null, null, null); 
        		    		cursor.moveToFirst();
        		    		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);   
        		    		String picturePath = cursor.getString(columnIndex);  
        		    		cursor.close();     
                    		save_push_data.setClickable(true);
                    		save_push_data.setBackgroundColor(getResources().getColor(R.color.pushmaincolor));
        		    		push_data_img.setImageBitmap(BitmapFactory.decodeFile(picturePath));
        		    		// Adds "image" to the pending set: 0 or 2 becomes 2, 1 becomes 3, and
        		    		// 3, 4, 5 or 7 become 5. Any other value, such as 6, is left as it is.
        		    		switch(editType){
        		                case 0: 
        		                case 2:{
        		                	editType = 2;
        		                	break;
        		                }
        		                case 1:{
        		                	editType = 3;
        		                	break;
        		                }
        		                case 3:
        		                case 4:
        		                case 5:
        		                case 7:{
        		                	editType = 5;
        		                	break;
        		                }
        		                default:break;
        		            }
        		    	} catch (FileNotFoundException e) {
        					e.printStackTrace();
        				}
        		    }
		    	break;
		    }
	        case 2:{
	    		try {  
	                // The picked URI is resolved to a file path through the DATA column. Any
	                // failure along the way, including a null result, is caught and printed, and
	                // nothing changes.
	                Uri selectedImage = data.getData();   
	                String[] filePathColumn = { MediaStore.Images.Media.DATA };
	                Cursor cursor =getContentResolver().query(   selectedImage,   filePathColumn, null, null, null);    
	                cursor.moveToFirst();    
	                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);    
	                String picturePath = cursor.getString(columnIndex);    
	                cursor.close();   
	                save_push_data.setClickable(true);
	                save_push_data.setBackgroundColor(getResources().getColor(R.color.pushmaincolor));
	                push_data_img.setImageBitmap(BitmapFactory.decodeFile(picturePath));
	                // Same widening as for a camera photo: 0 or 2 becomes 2, 1 becomes 3, and 3,
	                // 4, 5 or 7 become 5.
	                switch(editType){
		                case 0: 
		                case 2:{
		                	editType = 2;
		                	break;
		                }
		                case 1:{
		                	editType = 3;
		                	break;
		                }
		                case 3:
		                case 4:
		                case 5:
		                case 7:{
		                	editType = 5;
		                	break;
		                }
		                default:break;
		            }
                   } catch (Exception e) {                         
                       e.printStackTrace();                         
                   }  
	    	break;
	       }
	        case CATEGORY_REQUEST_CODE:{
	        	int oldCategory = categoryPosition;
	        	// Position chosen on the category screen, as an index into category_title_array.
	        	categoryPosition = data.getExtras().getInt("category_position");
        	    String[] categoryArray = getResources().getStringArray(R.array.category_title_array);
	        	// -1 comes back when the picked category was unchecked before confirming.
	        	if(categoryPosition < 0){
	        		categoryBtn.setText(R.string.push_data_new_category_default);
	        	}else{
	        		categoryBtn.setText(categoryArray[categoryPosition]);
	        	}
	        	// Reselecting the same category adds nothing. A different one adds "category": 0
	        	// or 7 becomes 7, 1 or 4 becomes 4, 2 or 5 becomes 5, and 3 or 6 becomes 6.
	        	if(oldCategory != categoryPosition){
	        		switch(editType){
		                case 0: 
		                case 7:{
		                	editType = 7;
		                	break;
		                }
		                case 1:
		                case 4:{
		                	editType = 4;
		                	break;
		                }
		                case 2:
		                case 5:{
		                	editType = 5;
		                	break;
		                }
		                case 3:
		                case 6:{
		                	editType = 6;
		                	break;
		                }
		                default:break;
		            }
	        		save_push_data.setBackgroundColor(getResources().getColor(R.color.pushmaincolor));
					save_push_data.setClickable(true);
	        	}
	        	break;
	        }
		    default:break;
		}
	}
    // Runs for every result, including results that are not OK and codes not handled here.
    super.onActivityResult(requestCode, resultCode, data);
}
	
	@SuppressLint("HandlerLeak")
	Handler pushDataDetailHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String message = data.getString("message");
			// -1 stands for "no reply"; the workers send it when the request failed, threw, or the
			// file could not be written.
			int status = data.getInt("status", -1);
			System.out.println("message=" + message + " status=" + status);
			switch(msg.what){
			    case 3:{
			    	if(200 == status){
			    		// After the text is stored, the id from the server is kept so the image
			    		// upload that follows attaches to that entry.
			    		pushDataId = data.getLong("pushDataId");
			    		Toast.makeText(PushDataNewActivity.this, "提交互推信息成功", Toast.LENGTH_LONG).show();
			    		new PushDataDetailThread(PushDataNewActivity.this, 2).start();
			    	}else{
			    		if(null != workingWaitDialog){
			    			workingWaitDialog.cancel();
			    		    workingWaitDialog = null;
			    		}
			    		PushTools.showErrorMsg(PushDataNewActivity.this, status);
			    	}
			    	break;
			    }
			    case 4:{
			    	if(200 == status){
			    		// Successful save: the pending set is cleared, listeners are told through
			    		// the broadcast, and the caller receives newResult 1.
			    		save_push_data.setBackgroundColor(getResources().getColor(R.color.pushGray));
			    		editType = 0;
			    		sendBroadCast();
			    		Toast.makeText(PushDataNewActivity.this, "提交互推信息成功", Toast.LENGTH_LONG).show();
			    	    Intent intent=new Intent();
			    	    intent.putExtra("newResult", 1);  
			    	    setResult(Activity.RESULT_OK, intent);  
                	    finish();
			    	}else{
			    		// Re-enables the button disabled in the Save click, so the user can retry.
			    		// editType is kept, so the retry sends the same pending changes.
			    		save_push_data.setEnabled(true);
			    		if(null != workingWaitDialog){
			    			workingWaitDialog.cancel();
			    		    workingWaitDialog = null;
			    		}
			    		PushTools.showErrorMsg(PushDataNewActivity.this, status);
			    	}
			    	break;
			    }
			    case 2:{
			    	if(null != workingWaitDialog){
		    			workingWaitDialog.cancel();
		    		    workingWaitDialog = null;
		    		}
			    	if(200 == status){
			    		Toast.makeText(PushDataNewActivity.this, "保存图片信息成功", Toast.LENGTH_LONG).show();
			    	}else{
			    		PushTools.showErrorMsg(PushDataNewActivity.this, status);
			    	}
			    	break;
			    }
		        default:break;
			}
		}
	};
	
	/**
	 * Dispatches a PushDataDetailThread job: 2 uploads the current picture and 3 posts the text.
	 * Other values do nothing.
	 */
	private void doPushDataDetail(int type){
		switch(type){
		    case 2:{
		    	uploadPushDataImage();
				break;
			}
			case 3:{
				try {
					updatePushData();
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				break;
			}
			default:break;
		}
	}
	
	private void uploadPushDataImage(){
		String message = "";
		int status = -1;
		try {
			// Reads back whatever bitmap the ImageView shows, whether it came from the camera, the
			// gallery or the URL loader. Any other drawable type throws and is caught below,
			// leaving status -1.
			Bitmap image = ((BitmapDrawable)push_data_img.getDrawable()).getBitmap();
			// The picture is written to a temporary file named after the user, then sent as the
			// multipart part "pushImg" together with userId and pushDataId.
			String fileName = getSDCardPath() + "/Temp_push_data_" + userId;
			if(PushTools.saveBitmap2file(image, fileName)){
				System.out.println("-------save file ----------------userId=" + userId + " pushDataId=" + pushDataId);
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("userId", userId);
				paramMap.put("pushDataId", "" + pushDataId);
				JSONObject result = PushTools.uploadFile(PushTools.uploadpushDataImgUrl(), "pushImg", paramMap, fileName);
				if(result != null){
					status = result.getInt("status");
					if(status == 200){
						pushDataImgId = result.getLong("pushDataImgId");
					}
					if(!result.isNull("message")){
						message = result.getString("message");
					}
				}
			}else{
				System.out.println("-------save file fail----------------");
				status = -1;
			}	
		}catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			Message msg = new Message();
			Bundle data = new Bundle();
			msg.what = 2;
			data.putString("message", message);
			data.putInt("status", status);
			data.putLong("pushDataImgId", pushDataImgId);
    		msg.setData(data);
    		pushDataDetailHandler.sendMessage(msg);
		}
	}
	
	private void updatePushData() throws UnsupportedEncodingException{
		// With no network the method returns without posting a message, so the handler never hears
		// back.
		if(!PushTools.isNetworkAvailable(PushDataNewActivity.this)){
		}else{
			String message = "";
			int status = -1;
			JSONObject param = new JSONObject();
			try {
				param.put("userId", userId);
				param.put("pushDataId", pushDataId);
				// The edit text is passed through EmojiParser and EmojiUtil before it is sent as
				// "content".
				String pushData = EmojiParser.getInstance(this).parseEmojiMy(push_data_info.getText().toString());
				pushData = EmojiUtil.getInstance().changeUnicodeSixToFive(pushData);
			    param.put("content", pushData);
			    JSONObject result = PushTools.HttpPost(PushTools.addPushDataUrl(token), param);
				if(result != null){
					status = result.getInt("status");
					if(!result.isNull("message")){
						message = result.getString("message");
					}
					if(status == 200){
					    pushDataId = result.getLong("pushDataId");
					}
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}finally{
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.what = 3;
				data.putString("message", message);
				data.putInt("status", status);
				data.putLong("pushDataId", pushDataId);
	    		msg.setData(data);
	    		pushDataDetailHandler.sendMessage(msg);
			}
		}
	}
	
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Fades in only on the first successful load of a given URI; failed loads and repeat
			// displays skip the animation.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	private static class PushDataDetailThread extends Thread{
		/**
		 * Weak reference, so a pending thread does not keep a finished activity alive. If the
		 * activity has been collected, run returns without doing any work.
		 */
		WeakReference<PushDataNewActivity> mThreadActivityRef;
		int type = -1;
		public PushDataDetailThread(PushDataNewActivity activity,int type) {
			mThreadActivityRef = new WeakReference<PushDataNewActivity>(activity);
			this.type = type;
		}

		@Override
		public void run() {
			super.run();
			if (mThreadActivityRef == null) {
				return;
			}
			if (mThreadActivityRef.get() == null) {
				return;
			}
			mThreadActivityRef.get().doPushDataDetail(type);
		}
	}
	
	private static class UpdatePushDataThread extends Thread{
		WeakReference<PushDataNewActivity> mThreadActivityRef;
		public UpdatePushDataThread(PushDataNewActivity activity) {
			mThreadActivityRef = new WeakReference<PushDataNewActivity>(activity);
		}

		@Override
		public void run() {
			super.run();
			if (mThreadActivityRef == null) {
				return;
			}
			if (mThreadActivityRef.get() == null) {
				return;
			}
			// Runs the whole save on this background thread; doUpdatePushData itself switches back
			// to the UI thread for any view changes.
			mThreadActivityRef.get().doUpdatePushData();
		}
	}
	
	public static String string2Unicode(String string) {
        StringBuffer unicode = new StringBuffer();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            unicode.append("\\u" + Integer.toHexString(c));
        }
        return unicode.toString();
    }
	
	/**
	 * The view is first set to plain text, then the text is copied into a builder with no spans.
	 * EmoticonsRexgexUtils adds the emoticon spans to that builder before it is set back on the
	 * view.
	 */
	public void setContent(TextView tv_content, String content) {
        tv_content.setText(content);
        CharSequence text = tv_content.getText();
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        style.clearSpans();
        EmoticonsRexgexUtils.setTextFace(this, tv_content, content, style, -2, -2);
        tv_content.setText(style);
    }
	
	private void doUpdatePushData(){
		if(!PushTools.isNetworkAvailable(PushDataNewActivity.this)){
			// Toast and button must be touched on the UI thread. Re-enabling Save here undoes the
			// disable done in the click handler.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					save_push_data.setEnabled(true);
					Toast.makeText(PushDataNewActivity.this, "网络不能用，请检查网络", Toast.LENGTH_LONG).show();
				}
			});
		}else{
			String message = "";
			int status = -1;
			JSONObject param =null;
			// Picks the request by pending set. 1, 4 and 7 post the text with its category code; 2
			// uploads only the picture; 3, 5 and 6 post the text and then upload the picture. Any
			// other code sends no message.
			switch(editType){
			    case 1:
			    case 7:
			    case 4:{
			    	param = new JSONObject();
					try {
						param.put("userId", userId);
						param.put("pushDataId", this.pushDataId);
						putCategory(param);
						String pushData = EmojiParser.getInstance(this).parseEmojiMy(push_data_info.getText().toString());
						pushData = EmojiUtil.getInstance().changeUnicodeSixToFive(pushData);
					    param.put("content", pushData);
					    JSONObject result = PushTools.HttpPost(PushTools.addPushDataUrl(token), param);
						if(result != null){
							status = result.getInt("status");
							if(!result.isNull("message")){
								message = result.getString("message");
							}
							if(status == 200){
							    // On success the sent, converted text becomes the new baseline for
							    // later change checks.
							    this.pushData = pushData;
							    this.pushDataId = result.getLong("pushDataId");
							}
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}finally{
						Message msg = new Message();
						Bundle data = new Bundle();
						msg.what = 4;
						data.putString("message", message);
						data.putInt("status", status);
						data.putLong("pushDataId", this.pushDataId);
						data.putLong("pushDataImgId", pushDataImgId);
			    		msg.setData(data);
			    		pushDataDetailHandler.sendMessage(msg);
					}
					break;
			    }
			    case 2:{
			    	try {
						Bitmap image = ((BitmapDrawable)push_data_img.getDrawable()).getBitmap();
						String fileName = getSDCardPath() + "/Temp_push_data_" + userId;
						if(PushTools.saveBitmap2file(image, fileName)){
							System.out.println("-------save file ----------------userId=" + userId + " pushDataId=" + pushDataId);
							Map<String, String> paramMap = new HashMap<String, String>();
							paramMap.put("userId", userId);
							paramMap.put("pushDataId", "" + pushDataId);
							CategoryManager cm = CategoryManager.getInstance();
							ArrayList<CategoryData> cateList = cm.getCategoryList();
							String[] cateArry = getResources().getStringArray(R.array.category_title_array);
							String categoryCode = "";
							for(int i = 0; i < cateList.size(); i++){
								CategoryData temp = cateList.get(i);
								// Same lookup as putCategory: the chosen title is matched
								// case-insensitively against CategoryManager's names. categoryCode
								// is added to the upload only when a match is found.
								if(temp.categoryName.equalsIgnoreCase(cateArry[categoryPosition])){
									categoryCode = temp.categoryCode;
									break;
								}
							}
							if(false == TextUtils.isEmpty(categoryCode)){
								paramMap.put("categoryCode", categoryCode);
							}
							JSONObject result = PushTools.uploadFile(PushTools.uploadpushDataImgUrl(), "pushImg", paramMap, fileName);
							if(result != null){
								status = result.getInt("status");
								if(status == 200){
									this.pushDataImgId = result.getLong("pushDataImgId");
								}
								if(!result.isNull("message")){
									message = result.getString("message");
								}
							}
						}else{
							System.out.println("-------save file fail----------------");
							status = -1;
						}	
					}catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}finally{
						Message msg = new Message();
						Bundle data = new Bundle();
						msg.what = 4;
						data.putString("message", message);
						data.putInt("status", status);
						data.putLong("pushDataId", this.pushDataId);
						data.putLong("pushDataImgId", this.pushDataImgId);
			    		msg.setData(data);
			    		pushDataDetailHandler.sendMessage(msg);
					}
					break;
				}
			    case 3:
			    case 6:
			    case 5:{
			    	param = new JSONObject();
					try {
						param.put("userId", userId);
						param.put("pushDataId", this.pushDataId);
						String pushData = EmojiParser.getInstance(this).parseEmojiMy(push_data_info.getText().toString());
						pushData = EmojiUtil.getInstance().changeUnicodeSixToFive(pushData);
					    param.put("content", pushData);
					    putCategory(param);
					    JSONObject result = PushTools.HttpPost(PushTools.addPushDataUrl(token), param);
						if(result != null){
							status = result.getInt("status");
							if(!result.isNull("message")){
								message = result.getString("message");
							}
							if(status == 200){
								this.pushData = pushData;
							    // Once the text has been accepted, editType drops to 2 (image
							    // only). If the upload that follows fails, the next tap on Save
							    // retries just the picture.
							    this.editType = 2;
							    this.pushDataId = result.getLong("pushDataId");
							    // the text is saved, now upload the image
							    Bitmap image = ((BitmapDrawable)push_data_img.getDrawable()).getBitmap();
								String fileName = getSDCardPath() + "/Temp_push_data_" + userId;
								if(PushTools.saveBitmap2file(image, fileName)){
									System.out.println("-------save file ----------------userId=" + userId + " pushDataId=" + pushDataId);
									Map<String, String> paramMap = new HashMap<String, String>();
									paramMap.put("userId", userId);
									paramMap.put("pushDataId", "" + pushDataId);
									JSONObject resultImg = PushTools.uploadFile(PushTools.uploadpushDataImgUrl(), "pushImg", paramMap, fileName);
									// Reset so that the status reported for the whole save is the
									// image result alone. The 200 from the text post does not
									// count once the upload starts.
									status = -1;
									if(resultImg != null){
										status = resultImg.getInt("status");
										if(status == 200){
											this.pushDataImgId = resultImg.getLong("pushDataImgId");
										}
										if(!resultImg.isNull("message")){
											message = resultImg.getString("message");
										}
									}
								}else{
									System.out.println("-------save file fail----------------");
									status = -1;
								}	
							}
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}finally{
						Message msg = new Message();
						Bundle data = new Bundle();
						msg.what = 4;
						data.putString("message", message);
						data.putInt("status", status);
						data.putLong("pushDataId", this.pushDataId);
						data.putLong("pushDataImgId", this.pushDataImgId);
			    		msg.setData(data);
			    		pushDataDetailHandler.sendMessage(msg);
					}
					break;
			    }
			    default:break;
			}
		}
	}
	
	/**
	 * Maps categoryPosition to a title in category_title_array, then to the code of the
	 * CategoryManager entry whose name matches it case-insensitively. It needs a valid
	 * categoryPosition, which the Save check ensures is not -1. With no match, no "categoryCode"
	 * key is added.
	 */
	private void putCategory(JSONObject param) throws JSONException{
		CategoryManager cm = CategoryManager.getInstance();
		ArrayList<CategoryData> cateList = cm.getCategoryList();
		String[] cateArry = getResources().getStringArray(R.array.category_title_array);
		String categoryCode = "";
		for(int i = 0; i < cateList.size(); i++){
			CategoryData temp = cateList.get(i);
			if(temp.categoryName.equalsIgnoreCase(cateArry[categoryPosition])){
				categoryCode = temp.categoryCode;
				break;
			}
		}
		if(false == TextUtils.isEmpty(categoryCode)){
			param.put("categoryCode", categoryCode);
		}
	}
	
	public void sendBroadCast(){
		// The PUSH_TYPE extra marks this broadcast as coming from the new or edited entry screen,
		// for receivers of this action.
		Intent intent = new Intent("com.jalrito.push.pushbroadcast");
		intent.putExtra("PUSH_TYPE", PushConst.PUSH_TYPE_CODE.PUSHDATANEW_TYPE);
		sendBroadcast(intent);
	}
	
	@Override
	public void onBackPressed() {
	    // The hardware back key returns the same "nothing saved" result as the back icon.
	    Intent intent=new Intent();  
	    intent.putExtra("newResult",0);  
	    setResult(Activity.RESULT_OK,intent); 
		super.onBackPressed();
	}
}
