/*
 * Builds and shows a long custom toast from the popup layout while the constructor runs, so
 * creating an instance is all a caller needs to do.
 */
package com.jalrito.push.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.util.Utils;

public class ShowCustomToast {
	public ShowCustomToast(Context context,String msg,boolean hasTitle)
	{
		View layout=LayoutInflater.from(context).inflate(R.layout.cry_out_popup_toast, null);
		
		// The box is 100dp tall and full width, minus a 50dp right margin.
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,Utils.formatDipToPx(context,100));
		layoutParams.setMargins(0,0, Utils.formatDipToPx(context,50),0);
		
		RelativeLayout toast_layout=(RelativeLayout)layout.findViewById(R.id.toast_layout);
		toast_layout.setLayoutParams(layoutParams);
		
		TextView score=(TextView)layout.findViewById(R.id.popup_toast_score);
		score.setText(msg);
		
		TextView title=(TextView)layout.findViewById(R.id.popup_toast_title);
		// The title row takes no space when hasTitle is false.
		if(hasTitle)
		title.setVisibility(View.VISIBLE);
		else
		title.setVisibility(View.GONE);
			
		// Uses the application context, so the toast does not hold on to the calling screen.
		Toast toast = new Toast(context.getApplicationContext());
		
		// Anchored at the bottom and raised 100dp.
		toast.setGravity(Gravity.BOTTOM, 0, Utils.formatDipToPx(context,100));

		toast.setDuration(Toast.LENGTH_LONG);

		toast.setView(layout);
		toast.show();
}
}
