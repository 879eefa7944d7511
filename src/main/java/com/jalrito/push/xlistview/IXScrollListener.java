/*
 * Callback that receives the view each time the list scrolls.
 */
package com.jalrito.push.xlistview;

import android.view.View;

public interface IXScrollListener {
	public void onXScrolling(View view);
}
