/*
 * Callback for when the list should load its next batch of items.
 */
package com.jalrito.push.xlistview;

public interface IXListViewLoadMore {
	public void onLoadMore();
}
