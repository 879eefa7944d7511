/*
 * Base fragment for the host's pages, holding a title, icon id and running total plus two optional
 * callbacks set by the host. setTotalValue forwards each new total to the bottom-message callback.
 * loadData, refreshFriendPush and setCategory are empty hooks for subclasses to override.
 */
package com.jalrito.push.activity;

import android.support.v4.app.Fragment;

public class FragmentBase extends Fragment 
{ 
    private String title; 
    private int iconId;
    /**
     * Starts at 0 until setTotalValue is called.
     */
    private long totalValue=0;

    public interface OnUpdatePushDayCallback
    {  
    	public void onUpdatePushDay(long tempValue);  
    } 
    OnUpdatePushDayCallback onUpdatePushDayCallback;
    
    public interface OnBottomMsgCallback
    {  
    	public void OnBottomMsg(long bottomValue);  
    }
    private OnBottomMsgCallback onBottomMsgCallback;
    
    public String getTitle() 
    { 
        return title; 
    } 
    
    
    public void setTitle(String title) 
    { 
        this.title = title; 
    }

    
    public int getIconId() 
    { 
        return iconId; 
    } 
    
    
    public void setIconId(int iconId) 
    { 
        this.iconId = iconId; 
    }
    
    
    public long getTotalValue() 
    { 
        return totalValue; 
    }
    
    
    public void setTotalValue(long totalValue) 
    { 
        this.totalValue = totalValue;
        // With no callback registered the value is only stored.
        if(onBottomMsgCallback != null)
        {	
        	onBottomMsgCallback.OnBottomMsg(totalValue);
        } 
    }
    
    
    public void setCategory(int category) 
    { 
    	
    }
    
    public void setOnUpdatePushDayCallback(OnUpdatePushDayCallback onUpdatePushDayCallback) 
    {
        this.onUpdatePushDayCallback = onUpdatePushDayCallback;
    }
    
    
    public void setOnBottomMsgCallback(OnBottomMsgCallback onBottomMsgCallback) 
    {
        this.onBottomMsgCallback = onBottomMsgCallback;
    }
    
    
    public void loadData()
    {
    	
    }

    
    /**
     * Fragment更新FriendPush信息
     */
    public void refreshFriendPush()
    {
    	
    }
}
