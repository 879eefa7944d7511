/*
 * Extends the daily push item with task data and makes the whole object Parcelable. The task data
 * is the count of pushes already made, a type, a friend status and a point change. writeToParcel
 * copies the inherited fields through the parent's getters, and the four own fields, into one
 * Bundle. CREATOR builds a new PushTaskInfo and restores each value with the matching setter and
 * Bundle getter. addPushDataDayInfo fills an existing task from a plain PushDataDayInfo, so a day
 * item can be turned into a task before it is parcelled.
 */
package com.jalrito.push.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PushTaskInfo extends PushDataDayInfo implements Parcelable {
    private long pushDayNum = 0;//已经助推次数
    private int type = 0;//0:我要助推进行中; 1:助推日志进行中; 2:助推结束; 3:助推成功
    /**
     * Own field, not inherited; it defaults to 0 and is parcelled under the "friendStatus" key.
     */
    private int friendStatus = 0;

    public int getPointChange() {
        return pointChange;
    }

    public void setPointChange(int pointChange) {
        this.pointChange = pointChange;
    }

    /**
     * Declared after its accessors, which Java allows; it defaults to 0 and is written straight
     * from the field rather than through the getter.
     */
    private int pointChange = 0;


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }

    /**
     * Copies thirteen inherited values from v through its getters; the good and bad evaluation
     * counts and this class's own four fields keep whatever they already held. v must not be null,
     * since its getters are called directly.
     */
    public void addPushDataDayInfo(PushDataDayInfo v) {
        setPushData(v.getPushData());
        setPushDataImg(v.getPushDataImg());
        setUserName(v.getUserName());
        setUserImg(v.getUserImg());
        setPushDataId(v.getPushDataId());
        setStatus(v.getStatus());
        setPushDataImgId(v.getPushDataImgId());
        setPushUserPoint(v.getPushUserPoint());
        setPushedCount(v.getPushedCount());
        setCategoryName(v.getCategoryName());
        setYoStatus(v.getYoStatus());
        setYoTime(v.getYoTime());
        setPushUserId(v.getPushUserId());
    }

    private static final String KEY_PushData = "pushData";
    private static final String KEY_PushDataImg = "pushDataImg";
    private static final String KEY_UserName = "userName";
    private static final String KEY_UserImg = "userImg";
    private static final String KEY_PushDataId = "pushDataId";
    private static final String KEY_Status = "status";
    private static final String KEY_PushDataImgId = "pushDataImgId";
    private static final String KEY_PushUserPoint = "pushUserPoint";
    private static final String KEY_PushedCount = "pushedCount";
    private static final String KEY_CategoryName = "categoryName";
    private static final String KEY_YoStatus = "yoStatus";
    private static final String KEY_YoTime = "yoTime";
    private static final String KEY_PushUserId = "pushUserId";
    private static final String KEY_GoodEvaluateCount = "goodEvaluateCount";
    private static final String KEY_BadEvaluateCount = "badEvaluateCount";
    private static final String KEY_PointChange = "pointChange";
    /**
     * The constant's name differs from the field, but its value "pushDayNum" matches the field
     * name; writer and reader both use it.
     */
    private static final String KEY_PushDataNum = "pushDayNum";
    private static final String KEY_Type = "type";
    private static final String KEY_FriendStatus = "friendStatus";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each put must pair with a get of the same type in createFromParcel: the ids, counts and
        // points are longs, while status, yo status, point change, type and friend status are
        // ints.
        Bundle data = new Bundle();
        data.putString(KEY_PushData, getPushData());
        data.putString(KEY_PushDataImg, getPushDataImg());
        data.putString(KEY_UserName, getUserName());
        data.putString(KEY_UserImg, getUserImg());
        data.putLong(KEY_PushDataId, getPushDataId());
        data.putInt(KEY_Status, getStatus());
        data.putLong(KEY_PushDataImgId, getPushDataImgId());
        data.putLong(KEY_PushUserPoint, getPushUserPoint());
        data.putLong(KEY_PushedCount, getPushedCount());
        data.putString(KEY_CategoryName, getCategoryName());
        data.putInt(KEY_YoStatus, getYoStatus());
        data.putString(KEY_YoTime, getYoTime());
        data.putLong(KEY_PushUserId, getPushUserId());
        data.putLong(KEY_BadEvaluateCount, getBadEvaluateCount());
        data.putLong(KEY_GoodEvaluateCount, getGoodEvaluateCount());
        data.putInt(KEY_PointChange, pointChange);
        data.putLong(KEY_PushDataNum, getPushDayNum());
        data.putInt(KEY_Type, getType());
        data.putInt(KEY_FriendStatus, getFriendStatus());
        dest.writeBundle(data);
    }

    public static final Creator<PushTaskInfo> CREATOR = new Creator<PushTaskInfo>() {
        @Override
        public PushTaskInfo createFromParcel(Parcel source) {
            Bundle data = new Bundle();
            data = source.readBundle();
            // A fresh instance starts with the parent defaults (status 2, category "more"). Every
            // one of the nineteen keys is then read, so a missing key yields 0 or null instead of
            // those defaults.
            PushTaskInfo tempObj = new PushTaskInfo();
            tempObj.setPushData(data.getString(KEY_PushData));
            tempObj.setPushDataImg(data.getString(KEY_PushDataImg));
            tempObj.setUserName(data.getString(KEY_UserName));
            tempObj.setUserImg(data.getString(KEY_UserImg));
            tempObj.setPushDataId(data.getLong(KEY_PushDataId));
            tempObj.setStatus(data.getInt(KEY_Status));
            tempObj.setPushDataImgId(data.getLong(KEY_PushDataImgId));
            tempObj.setPushUserPoint(data.getLong(KEY_PushUserPoint));
            tempObj.setPushedCount(data.getLong(KEY_PushedCount));
            tempObj.setCategoryName(data.getString(KEY_CategoryName));
            tempObj.setYoStatus(data.getInt(KEY_YoStatus));
            tempObj.setYoTime(data.getString(KEY_YoTime));
            tempObj.setPushUserId(data.getLong(KEY_PushUserId));
            tempObj.setBadEvaluateCount(data.getLong(KEY_BadEvaluateCount));
            tempObj.setGoodEvaluateCount(data.getLong(KEY_GoodEvaluateCount));
            tempObj.setPointChange(data.getInt(KEY_PointChange));
            tempObj.setPushDayNum(data.getLong(KEY_PushDataNum));
            tempObj.setType(data.getInt(KEY_Type));
            tempObj.setFriendStatus(data.getInt(KEY_FriendStatus));
            return tempObj;
        }

        @Override
        public PushTaskInfo[] newArray(int size) {
            // Array slots start null; Android fills them when unparcelling typed lists.
            return new PushTaskInfo[size];
        }

    };

    public long getPushDayNum() {
        return pushDayNum;
    }

    public void setPushDayNum(long pushDayNum) {
        this.pushDayNum = pushDayNum;
    }
}
