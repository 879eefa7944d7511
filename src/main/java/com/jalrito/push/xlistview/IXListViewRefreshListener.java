/*
 * Callback for when the user asks the list to refresh its contents.
 */
package com.jalrito.push.xlistview;

public interface IXListViewRefreshListener {
	public void onRefresh();
}
