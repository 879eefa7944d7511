/*
 * Process-wide singleton holding friend-related state shared between screens: invited friend IDs,
 * push and be-pushed entries, friend user info, and a map of user lists keyed by integer. Each
 * list starts empty. Each has a getter that returns the live object and a setter that replaces the
 * reference, so callers share state by mutating or swapping these objects.
 */
package com.jalrito.push;

import com.jalrito.push.activity.PushPointActivity.PushData;
import com.jalrito.push.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PointDataManager {
	List<Long> mInviteFriendIds = new ArrayList<Long>();
	List<PushData> mPushFriendsList = new ArrayList<PushData>();
	List<PushData> mBePushFriendsList = new ArrayList<PushData>();
	
	List<User> mFriendInfoList = new ArrayList<User>();
	
	private Map<Integer,List<User>> friendInfoListCache = new HashMap<Integer,List<User>>();
	
	public Map<Integer, List<User>> getFriendInfoListCache() {
		return friendInfoListCache;
	}

	public void setFriendInfoListCache(Map<Integer, List<User>> friendInfoListCache) {
		this.friendInfoListCache = friendInfoListCache;
	}

	public List<User> getFriendInfoList() {
		return mFriendInfoList;
	}

	/**
	 * Swaps the reference, so anyone still holding the list returned earlier by getFriendInfoList
	 * will not see later additions to the new one.
	 */
	public void setFriendInfoList(List<User> mFriendInfoList) {
		this.mFriendInfoList = mFriendInfoList;
	}

	public List<Long> getInviteFriendIds() {
		return mInviteFriendIds;
	}

	public void setInviteFriendIds(List<Long> mInviteFriendIds) {
		this.mInviteFriendIds = mInviteFriendIds;
	}

	public List<PushData> getPushFriendsList() {
		return mPushFriendsList;
	}

	public void setPushFriendsList(List<PushData> mPushFriendsList) {
		this.mPushFriendsList = mPushFriendsList;
	}

	public List<PushData> getBePushFriendsList() {
		return mBePushFriendsList;
	}

	public void setBePushFriendsList(List<PushData> mBePushFriendsList) {
		this.mBePushFriendsList = mBePushFriendsList;
	}

	private static PointDataManager instance;

	public static PointDataManager getInstance() {
		if (instance == null) {
			instance = new PointDataManager();
		}
		return instance;
	}

	
}
