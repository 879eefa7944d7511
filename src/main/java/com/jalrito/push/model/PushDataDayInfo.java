/*
 * Mutable holder for one day's pushed item as shown in a list. It holds the item's id, text, image
 * and image id, the poster's id, name, image and points, push and evaluation counts, a category, a
 * status, and a yo status and time. Setters and getters store and return values unchanged with no
 * validation. PushTaskInfo extends it and parcels these fields through the public accessors, since
 * this class itself is not Parcelable.
 */
package com.jalrito.push.model;

/**
 * Presentation Type
 */
public class PushDataDayInfo {

    private int yoStatus;
    /**
     * Defaults to 2 rather than 0, so a fresh instance reads as the ended state until setStatus
     * runs.
     */
    private int status = 2;//0:鼓掌; 1:助推进行中; 2:助推结束
    /**
     * Stored as the raw string given; no date parsing happens here.
     */
    private String yoTime;
    private long pushDataId;
    private long pushUserId;
    private String userName;
    private String userImg;
    private String pushData;
    private String pushDataImg;
    /**
     * Defaults to "more", so getCategoryName returns that text rather than null until a category
     * is set; passing null replaces it.
     */
    private String categoryName = "more";
    private long pushDataImgId;
    private long pushUserPoint;
    private long pushedCount;
    private long goodEvaluateCount;
    private long badEvaluateCount;


    public void setStatus(int s) {
        status = s;
    }

    public int getStatus() {
        return status;
    }


    public void setGoodEvaluateCount(long count) {
        goodEvaluateCount = count;
    }

    public long getGoodEvaluateCount() {
        return goodEvaluateCount;
    }


    public void setBadEvaluateCount(long count) {
        badEvaluateCount = count;
    }

    public long getBadEvaluateCount() {
        return badEvaluateCount;
    }


    public void setPushDataImgId(long imgId) {
        pushDataImgId = imgId;
    }

    public long getPushDataImgId() {
        return pushDataImgId;
    }


    public void setPushedCount(long count) {
        pushedCount = count;
    }

    public long getPushedCount() {
        return pushedCount;
    }


    public void setPushUserPoint(long point) {
        pushUserPoint = point;
    }

    public long getPushUserPoint() {
        return pushUserPoint;
    }


    public void setPushDataId(long dataId) {
        pushDataId = dataId;
    }

    public long getPushDataId() {
        return pushDataId;
    }


    public void setUserName(String name) {
        userName = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserImg(String img) {
        userImg = img;
    }

    public String getUserImg() {
        return userImg;
    }


    public void setPushData(String data) {
        pushData = data;
    }

    public String getPushData() {
        return pushData;
    }


    public void setPushDataImg(String img) {
        pushDataImg = img;
    }

    public String getPushDataImg() {
        return pushDataImg;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getYoStatus() {
        return yoStatus;
    }

    public void setYoStatus(int yoStatus) {
        this.yoStatus = yoStatus;
    }

    public String getYoTime() {
        return yoTime;
    }

    public void setYoTime(String yoTime) {
        this.yoTime = yoTime;
    }

    public long getPushUserId() {
        return pushUserId;
    }

    public void setPushUserId(long pushUserId) {
        this.pushUserId = pushUserId;
    }
}
