/*
 * Holds a point gift's sender (user id, code, name, image) and the points sent, and implements
 * Parcelable. writeToParcel stores the five fields in one Bundle by key. CREATOR reads the same
 * keys into a new instance through the setters, so any added field needs both a put and a matching
 * get.
 */
package com.jalrito.push.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 赠送者信息
 */
public class SendFriendPointInfo implements Parcelable {
    private long userId = 0;
    private long sendPoint = 0;
    private String userCode = "";
    private String userName = "";
    private String userImg = "";

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getSendPoint() {
        return sendPoint;
    }

    public void setSendPoint(long sendPoint) {
        this.sendPoint = sendPoint;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUserImg() {
        return userImg;
    }

    public void setUserImg(String userImg) {
        this.userImg = userImg;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Stores the user code under the key "code", the same key HelpPushUserInfo uses; each class
     * reads only its own Bundle, so the shared name does not clash.
     */
    private static final String KEY_UserCode = "code";
    private static final String KEY_UserName = "userName";
    private static final String KEY_UserImg = "userImg";
    private static final String KEY_UserId = "userId";
    private static final String KEY_SendPoint = "sendPoint";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        data.putString(KEY_UserCode, getUserCode());
        data.putString(KEY_UserImg, getUserImg());
        data.putString(KEY_UserName, getUserName());
        data.putLong(KEY_UserId, getUserId());
        // Both the user id and the points sent are longs and must be read back with getLong; the
        // Bundle returns 0 on a type mismatch.
        data.putLong(KEY_SendPoint, getSendPoint());
        dest.writeBundle(data);
    }

    public static final Creator<SendFriendPointInfo> CREATOR = new Creator<SendFriendPointInfo>() {
        @Override
        public SendFriendPointInfo createFromParcel(Parcel source) {
            Bundle data = new Bundle();
            // getString yields null for an absent key, replacing the empty-string defaults.
            data = source.readBundle();
            SendFriendPointInfo tempObj = new SendFriendPointInfo();
            tempObj.setUserCode(data.getString(KEY_UserCode));
            tempObj.setUserImg(data.getString(KEY_UserImg));
            tempObj.setUserName(data.getString(KEY_UserName));
            tempObj.setUserId(data.getLong(KEY_UserId));
            tempObj.setSendPoint(data.getLong(KEY_SendPoint));
            return tempObj;
        }

        @Override
        public SendFriendPointInfo[] newArray(int size) {
            return new SendFriendPointInfo[size];
        }

    };
}
