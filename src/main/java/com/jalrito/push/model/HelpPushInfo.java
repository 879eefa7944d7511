/*
 * Carries one boost record and lets Android pass it between components as a Parcelable. The record
 * holds totals of points and pushes, the pushed item's id, text, image and image id, start and end
 * times, points and a status. writeToParcel packs every field into a single Bundle under the KEY_
 * constants, and CREATOR reads the same keys back into a fresh instance through the setters.
 * Because values travel by key rather than by position, the read order need not match the write
 * order, but each key one side uses must be used by the other.
 */
package com.jalrito.push.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 助推基本信息
 */
public class HelpPushInfo implements Parcelable {
    private long totalPoint = 0;
    private long pushNum = 0;
    private long totalPushNum = 0;
    private long pushDataId = 0;
    /**
     * Empty-string defaults hold only until a setter runs; setting null stores null, and that null
     * is written and restored as null.
     */
    private String createTime = "";
    private String endTime = "";
    private String pushData = "";
    private String pushDataImg = "";
    private long pushDataImgId = 0;
    private long pushPoint = 0;
    /**
     * Defaults to 1, unlike the other numeric fields, which start at 0; a Bundle lacking the
     * status key would read back as 0 instead.
     */
    private int status = 1;

    public long getPushDataId() {
        return pushDataId;
    }

    public void setPushDataId(long pushDataId) {
        this.pushDataId = pushDataId;
    }

    public long getPushPoint() {
        return pushPoint;
    }

    public void setPushPoint(long pushPoint) {
        this.pushPoint = pushPoint;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTotalPoint() {
        return totalPoint;
    }

    public void setTotalPoint(long totalPoint) {
        this.totalPoint = totalPoint;
    }

    public long getTotalPushNum() {
        return totalPushNum;
    }

    public void setTotalPushNum(long totalPushNum) {
        this.totalPushNum = totalPushNum;
    }

    public long getPushNum() {
        return pushNum;
    }

    public void setPushNum(long pushNum) {
        this.pushNum = pushNum;
    }

    public String getPushData() {
        return pushData;
    }

    public void setPushData(String pushData) {
        this.pushData = pushData;
    }

    public String getPushDataImg() {
        return pushDataImg;
    }

    public void setPushDataImg(String pushDataImg) {
        this.pushDataImg = pushDataImg;
    }

    public long getPushDataImgId() {
        return pushDataImgId;
    }

    public void setPushDataImgId(long pushDataImgId) {
        this.pushDataImgId = pushDataImgId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    // Parcelable接口序列化对象Key值
    private static final String KEY_PushData = "pushData";
    private static final String KEY_PushDataImg = "pushDataImg";
    private static final String KEY_CreateTime = "createTime";
    private static final String KEY_PushDataImgId = "pushDataImgId";
    private static final String KEY_TotalPoint = "totalPoint";
    private static final String KEY_PushNum = "pushNum";
    private static final String KEY_TotalPushNum = "totalPushNum";
    private static final String KEY_EndTime = "endTime";
    private static final String KEY_PushDataId = "pushDataId";
    private static final String KEY_Status = "status";
    private static final String KEY_PushPoint = "pushPoint";

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors, only the Bundle of plain
        // values.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field goes into one Bundle so the reader can fetch by key; adding a field means a
        // put here and a matching get in createFromParcel under the same key and type.
        Bundle data = new Bundle();
        data.putString(KEY_PushData, getPushData());
        data.putString(KEY_PushDataImg, getPushDataImg());
        data.putString(KEY_CreateTime, getCreateTime());
        data.putString(KEY_EndTime, getEndTime());
        data.putLong(KEY_PushDataId, getPushDataId());
        data.putLong(KEY_PushDataImgId, getPushDataImgId());
        data.putLong(KEY_TotalPoint, getTotalPoint());
        data.putLong(KEY_PushNum, getPushNum());
        data.putLong(KEY_TotalPushNum, getTotalPushNum());
        data.putLong(KEY_PushPoint, getPushPoint());
        data.putInt(KEY_Status, getStatus());
        // The Bundle is written as a single value, so createFromParcel must read it back with
        // readBundle as the one item in the parcel.
        dest.writeBundle(data);
    }

    public static final Creator<HelpPushInfo> CREATOR = new Creator<HelpPushInfo>() {
        @Override
        public HelpPushInfo createFromParcel(Parcel source) {
            Bundle data = new Bundle();
            data = source.readBundle();
            HelpPushInfo tempObj = new HelpPushInfo();
            tempObj.setPushData(data.getString(KEY_PushData));
            tempObj.setPushDataImg(data.getString(KEY_PushDataImg));
            tempObj.setCreateTime(data.getString(KEY_CreateTime));
            tempObj.setEndTime(data.getString(KEY_EndTime));
            // Bundle.getLong and getInt return 0 when a key is absent, and getString returns null,
            // so data written without these keys loses the field defaults.
            tempObj.setPushDataId(data.getLong(KEY_PushDataId));
            tempObj.setPushDataImgId(data.getLong(KEY_PushDataImgId));
            tempObj.setTotalPoint(data.getLong(KEY_TotalPoint));
            tempObj.setPushNum(data.getLong(KEY_PushNum));
            tempObj.setTotalPushNum(data.getLong(KEY_TotalPushNum));
            tempObj.setPushPoint(data.getLong(KEY_PushPoint));
            tempObj.setStatus(data.getInt(KEY_Status));
            return tempObj;
        }

        @Override
        public HelpPushInfo[] newArray(int size) {
            // Used by Android to build typed arrays when unparcelling lists; the slots start null.
            return new HelpPushInfo[size];
        }

    };
}
