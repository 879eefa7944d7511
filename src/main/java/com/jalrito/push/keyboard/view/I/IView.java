/*
 * Callbacks an emoticon pager view fires when an item shows, is clicked, or the page changes.
 */
package com.jalrito.push.keyboard.view.I;

import com.jalrito.push.keyboard.bean.EmoticonBean;

/**
 * 描述：EmoticonsPagerView事件回调的接口
 */
public interface IView {

    void onItemDisplay(EmoticonBean emoticonBean);
    void onPageChangeTo(int position);
    void onItemClick(EmoticonBean emoticonBean);
}
