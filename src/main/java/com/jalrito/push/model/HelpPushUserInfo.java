/*
 * Holds one booster's user id, code, name, image and boost creation time, and implements
 * Parcelable so it can be passed between Android components. writeToParcel stores the five fields
 * in one Bundle by key. CREATOR rebuilds a new instance from the same keys through the setters, so
 * the two lists must stay in step.
 */
package com.jalrito.push.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 助推者信息
 */
public class HelpPushUserInfo implements Parcelable {
    private long userId = 0;
    private String pushCreateTime = "";
    private String userCode = "";
    private String userName = "";
    private String userImg = "";

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getPushCreateTime() {
        return pushCreateTime;
    }

    public void setPushCreateTime(String pushCreateTime) {
        this.pushCreateTime = pushCreateTime;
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
     * The user code travels under the key "code" rather than its field name; since writer and
     * reader both go through this constant, they stay matched.
     */
    private static final String KEY_UserCode = "code";
    private static final String KEY_UserName = "userName";
    private static final String KEY_UserImg = "userImg";
    private static final String KEY_UserId = "userId";
    private static final String KEY_PushCreateTime = "pushCreateTime";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of puts is free because each value is looked up by key; the user id is the
        // only long, and its get must also use getLong.
        Bundle data = new Bundle();
        data.putString(KEY_UserCode, getUserCode());
        data.putString(KEY_UserImg, getUserImg());
        data.putString(KEY_UserName, getUserName());
        data.putLong(KEY_UserId, getUserId());
        data.putString(KEY_PushCreateTime, getPushCreateTime());
        dest.writeBundle(data);
    }

    public static final Creator<HelpPushUserInfo> CREATOR = new Creator<HelpPushUserInfo>() {
        @Override
        public HelpPushUserInfo createFromParcel(Parcel source) {
            Bundle data = new Bundle();
            // getString returns null for a missing key, so the empty-string field defaults are not
            // kept when a key is absent.
            data = source.readBundle();
            HelpPushUserInfo tempObj = new HelpPushUserInfo();
            tempObj.setUserCode(data.getString(KEY_UserCode));
            tempObj.setUserImg(data.getString(KEY_UserImg));
            tempObj.setUserName(data.getString(KEY_UserName));
            tempObj.setUserId(data.getLong(KEY_UserId));
            tempObj.setPushCreateTime(data.getString(KEY_PushCreateTime));
            return tempObj;
        }

        @Override
        public HelpPushUserInfo[] newArray(int size) {
            return new HelpPushUserInfo[size];
        }

    };
}
