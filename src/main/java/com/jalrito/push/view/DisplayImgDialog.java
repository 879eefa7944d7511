/*
 * Shows a single bitmap in a dialog and closes it when the user taps either the image or the
 * surrounding root layout. Before dismissing, it reports click code 1 to the OnCloseClickListener.
 */
package com.jalrito.push.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrito.push.R;

public class DisplayImgDialog extends Dialog {

    
    private ImageView pushDataImg;
    
	private Bitmap pushDataBitmap = null;
    
    private OnCloseClickListener onCloseClickListener;
    
    private LinearLayout dialog_root;
	
	public DisplayImgDialog(Context context) {
		super(context);
		this.context = context;
		
	}
	
	Context context;

	public DisplayImgDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		
	}
	
	/**
	 * Call this before the dialog is first shown; onCreate reads it once, and later calls do not
	 * change the displayed image.
	 */
	public void setPushDataBitmap(Bitmap pushDataBitmap) {
		this.pushDataBitmap = pushDataBitmap;
		
	}
	
	/**
	 * The listener runs before dismiss; both tap handlers pass 1.
	 */
	public void Close(int click) {
		if (onCloseClickListener != null) {
			onCloseClickListener.onClose(click);
		}
		this.dismiss();
	}
	
	public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener) {
		this.onCloseClickListener = onCloseClickListener;
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.dialog_display_img);
		
		dialog_root = (LinearLayout)this.findViewById(R.id.dialog_root);
		dialog_root.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Close(1);
			}
			
		});
		
		pushDataImg = (ImageView)this.findViewById(R.id.pushDataImg);
		// With no bitmap, the ImageView keeps whatever the layout gives it.
		if (pushDataBitmap != null) {
			pushDataImg.setImageBitmap(pushDataBitmap);
		}
		pushDataImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Close(1);
			}
		});
		
	}
	


	
	public interface OnCloseClickListener{
         public void onClose(int click);
     }

}
