/*
 * Collects a text evaluation and an optional photo for one push task detail, then submits them in
 * two stages. The click listeners and onActivityResult update the shared editType value: bit value
 * 1 marks edited text and 2 marks a chosen image. Submitting posts the text as JSON through
 * AddEvaluate. If an image was also chosen, a successful post starts UpdateEvaluateImgThread,
 * which uploads the picture at picturePath and hands its outcome to evaluateHandler on the main
 * thread. Either path ends by returning the ids and image URL to the caller with setResult and
 * finishing.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.util.PushTools;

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

public class AddEvaluateActivity extends Activity 
{
	/**
	 * These identifiers come from the launching intent's extras and are sent back unchanged in the
	 * result intent.
	 */
	private String userId;
	private String friendId;
	private String pushTaskDetailId;
	private String evaluateData;
	/**
	 * Holds the image URL returned by a successful upload; it stays null when only text is
	 * submitted.
	 */
	private String evaluateImg;
	private String token;
	private String taskId;
	private int commentType;
	// 0 = nothing changed, 1 = text edited, 2 = image chosen, 3 = text and image
	private int editType = 0;
	private ImageView back;
	private ImageView picselect;
	private ImageView photoselect;
	private ImageView evaluate_img;
	private TextView cancel_evaluate;
	private TextView commit_evaluate;
	private EditText evaluate_data;
	/**
	 * Filesystem path taken from the media store's DATA column; it stays empty until a photo is
	 * taken or picked.
	 */
	private String picturePath = "";
	Intent intentp;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_evaluate);
		// The launching intent must carry extras: with no extras the bundle is null and the first
		// getString throws. A missing commentType reads as 0.
		Bundle bundle = getIntent().getExtras();
		userId = bundle.getString("userId");
		friendId = bundle.getString("friendId");
		taskId = bundle.getString("taskId");
		pushTaskDetailId = bundle.getString("pushTaskDetailId");
		token = bundle.getString("token");
		commentType = bundle.getInt("commentType");
		back = (ImageView)this.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) 
			{
				AddEvaluateActivity.this.finish();
			}});
		
		// The gallery button passes 2 and the camera button passes 1; onActivityResult receives
		// these same numbers back as request codes.
		picselect = (ImageView)this.findViewById(R.id.picselect);
		picselect.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) 
			{
				selectImg(2);
			}});
		
		photoselect = (ImageView)this.findViewById(R.id.photoselect);
		photoselect.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) 
			{
				selectImg(1);
			}});
		
		evaluate_img = (ImageView)this.findViewById(R.id.evaluate_img);
		evaluate_data = (EditText)this.findViewById(R.id.evaluate_data);
		evaluate_data.addTextChangedListener(new TextWatcher() 
		{ 
	        public void onTextChanged(CharSequence s, int start, int before, int count) 
	        { 
	            s.length(); 
	        } 
	        public void beforeTextChanged(CharSequence s, int start, int count, int after){}   
	        // Any edit moves editType into a "text changed" state: 0 or 1 becomes 1, and 2 becomes
	        // 3. evaluateData is never assigned in this class, so the comparison is against null
	        // and is always unequal.
	        public void afterTextChanged(Editable s) 
	        {
	        	if(!evaluate_data.getText().toString().equals(evaluateData))
	        	{
	        		switch(editType)
	        		{
	        		case 0:
	        		case 1:
	        			editType = 1;
	        			break;
	        		case 2:
	        			editType = 3;
	        			break;
	        		}
	        	}
	        }
		});
		
		cancel_evaluate = (TextView)this.findViewById(R.id.cancel_evaluate);
		cancel_evaluate.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) 
			{
				AddEvaluateActivity.this.finish();
			}});
		
		commit_evaluate = (TextView)this.findViewById(R.id.commit_evaluate);
		commit_evaluate.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) 
			{
				{
					// Empty text is refused before editType is checked, so a chosen image alone
					// can never be submitted.
					if(evaluate_data.getText().toString().equals(""))
					{
						Toast.makeText(AddEvaluateActivity.this, "请输入评价信息，谢谢！", Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only states 1 and 3 submit. When editType is 0 or 2, meaning the text
						// was never edited, the click does nothing.
						switch(editType)
						{
						case 1:
							AddEvaluate();
							break;
						case 3:
							AddEvaluate();
							break;
						}
					}
				}
			}});
	}
	
	/**
	 * Starts the camera (1) or the gallery picker (2); the number is also used as the request
	 * code.
	 */
	private void selectImg(int iType)
	{
		switch(iType)
		{
		case 1:
            // The camera needs mounted external storage, because the capture is written to a fixed
            // file there.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                try
                {
                	File dir = new File(Environment.getExternalStorageDirectory() + "/pushImg");
                	if(!dir.exists())
                	{
                		dir.mkdirs();
                	}
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Each capture overwrites the same evaluate_img.png, and onActivityResult
                    // reads it back from that exact path.
                    File f = new File(dir, "evaluate_img.png");
                    // The camera app writes through a FileProvider content URI. That provider must
                    // be declared under the authority in PushConst.FILE_PROVIDER, or getUriForFile
                    // throws.
                    Uri u = FileProvider.getUriForFile(this, PushConst.FILE_PROVIDER, f);
                    intent.putExtra("orientation", 0);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                    startActivityForResult(intent, 1);
                }
                catch(ActivityNotFoundException ex)
                {
                    Toast.makeText(this, "没有找到储存目录", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, "没有储存卡", Toast.LENGTH_LONG).show();
            }
            break;
		case 2:
            Intent intent2 = new Intent(Intent.ACTION_PICK, null); 
            intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); 
            startActivityForResult(intent2, 2); 
            break;
		}
	}
	
	/**
	 * Cancelled or failed results skip all processing. Only the request codes 1 and 2 from
	 * selectImg are handled.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		System.out.println("*****************requestCode" + requestCode);
		System.out.println("data:" + data);
        if(resultCode == Activity.RESULT_OK)
        {
        	switch(requestCode)
        	{
        	case 1:
                // 从拍摄的相片所指向的图片路径中取得相片，并转化成bitmap
                File f = new File(Environment.getExternalStorageDirectory() + "/pushImg/evaluate_img.png");
                // If the camera wrote nothing, the error is only logged; the preview and editType
                // stay unchanged.
                if (f.exists() == false) 
                {
					Log.e("AddEvaluateActivity", Environment.getExternalStorageDirectory() + "/pushImg/evaluate_img.png is not exists!");
                }
                else
                {
                    try
					{
						// The capture is copied into the media store so that its content URI can
						// be queried for a DATA path, the same way as a gallery pick.
						String insertedUri = MediaStore.Images.Media.insertImage(getContentResolver(),
								f.getAbsolutePath(), null, null);
						if (insertedUri == null) {
							throw new FileNotFoundException("insertImage returned null");
						}
						Uri cameraUri = Uri.parse(insertedUri);
					    String[] filePathColumn={MediaStore.Images.Media.DATA};
					    Cursor cursor = this.getContentResolver().query(cameraUri, filePathColumn,null,null,null);
					    cursor.moveToFirst();
					    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					    picturePath = cursor.getString(columnIndex);
					    cursor.close();
					    evaluate_img.setImageBitmap(BitmapFactory.decodeFile(picturePath));
					    
					    // Choosing an image moves 0 or 2 to 2 and 1 to 3. State 3 has no case, so
					    // it stays 3.
					    switch(editType)
		        		{
		        		case 0:
		        		case 2:
		        			editType = 2;
		        			break;
		        		case 1:
		        			editType = 3;
		        			break;
		        		}
					}
					catch(FileNotFoundException ex) 
					{
						ex.printStackTrace();
					}
                }
        		break;
        	// A null intent or an unresolvable URI throws inside the try and is caught below;
        	// picturePath then keeps its previous value.
        	case 2:
        	    try
        	    {
        	        Uri selectedImage = data.getData();
        	        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        	        Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        	        cursor.moveToFirst();
        	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        	        picturePath = cursor.getString(columnIndex);
        	        cursor.close();
        	        evaluate_img.setImageBitmap(BitmapFactory.decodeFile(picturePath));
					switch(editType)
	        		{
	        		case 0:
	        		case 2:
	        			editType = 2;
	        			break;
	        		case 1:
	        			editType = 3;
	        			break;
	        		}
				}
        		catch(Exception e) 
        		{
        	        e.printStackTrace();
        	    }
        		break;
        	}
        }
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Posts the text evaluation as JSON. taskId and pushTaskDetailId must parse as longs; a
	 * NumberFormatException is not among the caught types.
	 */
	private void AddEvaluate()
	{
		try 
		{
			JSONObject param = new JSONObject();
			param.put("userId", userId);
			param.put("taskId", Long.parseLong(taskId));
			param.put("pushTaskDetailId", Long.parseLong(pushTaskDetailId));
			param.put("pushUserId", friendId);
			param.put("content", evaluate_data.getText().toString());
			param.put("commentType", commentType);
			FinalHttp fh = new FinalHttp();
			// The request is retried up to 3 times, with a 5000 ms (5 * 1000) timeout.
			fh.configRequestExecutionRetryCount(3);
			fh.configTimeout(5 * 1000);
			fh.post(PushTools.getAddEvaluateUrl(token), 
					new StringEntity(param.toString(), "UTF-8"), 
					"application/json", 
					new AjaxCallBack<Object>()
					{
						@Override
						public void onSuccess(Object t) 
						{
							// A null or empty response body produces no toast and no result, and
							// the screen stays open.
							if(t != null && !t.toString().equals(""))
							{
								System.out.println("JsonStr:" + t.toString());
								try 
								{
									JSONObject jObject = new JSONObject(t.toString());
									if(jObject.getInt("status") == 200)
									{
										// Text-only submissions (1) finish at once. Text plus
										// image (3) defers finishing until the upload reports back
										// through evaluateHandler.
										switch(editType)
										{
										case 1:
											Toast.makeText(AddEvaluateActivity.this, "成功提交评价", Toast.LENGTH_LONG).show();
											Intent intent = new Intent();
											intent.putExtra("pushTaskDetailId", pushTaskDetailId);
											intent.putExtra("taskId", taskId);
											intent.putExtra("friendId", friendId);
											intent.putExtra("evaluateImg", evaluateImg);
											intent.putExtra("commentType", commentType);
											AddEvaluateActivity.this.setResult(RESULT_OK, intent);
											AddEvaluateActivity.this.finish();
											break;
										case 3:
											new UpdateEvaluateImgThread().start();
											break;
										}
									}
									else
									{
										Toast.makeText(AddEvaluateActivity.this, "提交评价失败", Toast.LENGTH_LONG).show();
									}
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
									Toast.makeText(AddEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
								}
							}
						}
						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) 
						{
							Toast.makeText(AddEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
						}
					});
		} 
		catch (JSONException e1) 
		{
			e1.printStackTrace();
			Toast.makeText(AddEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			Toast.makeText(AddEvaluateActivity.this, "调用接口失败", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Created as a field initializer, so it is bound to the thread that constructs the activity,
	 * the main thread. This lets it show toasts and finish the screen.
	 */
	@SuppressLint("HandlerLeak")
	Handler evaluateHandler = new Handler()
	{   
		@Override   
		public void handleMessage(Message msg) 
		{   
			super.handleMessage(msg);
			Bundle b = msg.getData();
			String message = b.getString("message");
			// The -1 default matches the thread's initial status value when no upload response set
			// one.
			int status = b.getInt("status", -1);
			System.out.println("message=" + message + " status=" + status);
			// Only message code 2, the upload result, is handled, and the success branch builds
			// the same result intent as the text-only path.
			switch(msg.what)
			{
			case 2:
				if (status == 200)
				{
					Toast.makeText(AddEvaluateActivity.this, "成功提交评价", Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.putExtra("pushTaskDetailId", pushTaskDetailId);
					intent.putExtra("taskId", taskId);
					intent.putExtra("friendId", friendId);
					intent.putExtra("evaluateImg", evaluateImg);
					intent.putExtra("commentType", commentType);
					AddEvaluateActivity.this.setResult(RESULT_OK, intent);
					AddEvaluateActivity.this.finish();
				}
				else
				{
					// Any status other than 200, including -1 from a failed save or upload, is
					// passed to PushTools.showErrorMsg, and the screen stays open.
					PushTools.showErrorMsg(AddEvaluateActivity.this, status);
				}
				break;
			}
		}   
	};
	
	/**
	 * Runs the image upload off the main thread. It reads the current preview bitmap and
	 * picturePath, which must already be set by onActivityResult.
	 */
	private class UpdateEvaluateImgThread extends Thread
	{
		public void run()
		{
			String message = "";
			int status = -1;
			try
	    	{
				// This assumes the preview was set through setImageBitmap, so that its drawable is
				// a BitmapDrawable.
				Bitmap image = ((BitmapDrawable)evaluate_img.getDrawable()).getBitmap();
				// The displayed bitmap is written to a copy in the cache directory before upload, so
				// the file sent matches what the user saw.
				String uploadPath = new File(getCacheDir(), new File(picturePath).getName()).getAbsolutePath();
				// The copy keeps the picked file's name: for example, a picturePath ending in
				// /DCIM/a.jpg becomes a.jpg inside the cache directory.
				if (PushTools.saveBitmap2file(image, uploadPath))
				{
					System.out.println("-------save file ----------------" + "userId=" + userId + " evaluateId=" + pushTaskDetailId);
					Map<String, String> paramMap = new HashMap<String, String>();
					// The server identifies the comment by pushTaskDetailId, sent under the
					// commentId form field next to the commentImage file part.
					paramMap.put("commentId", pushTaskDetailId + "");
					JSONObject jObject = PushTools.uploadFile(PushTools.getUpdateEvaluateImgUrl(), "commentImage", paramMap, uploadPath);
					// A null response leaves status at -1, which the handler reports as an error.
					if(jObject != null)
					{
						status = jObject.getInt("status");
						
						if(status == 200)
						{
							// evaluateImg is set only on status 200, so a failed upload leaves it
							// null in any result.
							evaluateImg = jObject.getString("imageUrl");
						}
						if(!jObject.isNull("message"))
						{
							message = jObject.getString("message");
						}
					}
				}
				else
				{
					System.out.println("-------save file fail----------------");
					status = -1;
				}
	    	}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The result is posted from finally, so the handler always hears back, even after
				// an exception, with status -1 unless a response set it.
				Message msg = new Message ();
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
