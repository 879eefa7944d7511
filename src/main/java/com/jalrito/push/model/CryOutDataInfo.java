/*
 * Plain mutable holder for one posted item: its text, image and image id, creation time, the
 * posting user's id, name, image and points, a category name and a friend status. Every field is
 * private, with a setter and getter that store and return the value unchanged and with no checks.
 * Strings may therefore be null, and numbers keep Java's default of zero until set.
 */
package com.jalrito.push.model;

public class CryOutDataInfo {
    /**
     * Kept as the raw string it was set with; the class does no parsing or formatting of times.
     */
    private String createTime;
    private String pushData;
    private String pushDataImg;
    private String userImg;
    private long pushDataImgId;
    private long pushUserPoint;
    private long pushDataId;
    private long pushUserId;
    private String userName;
    private String categoryName;
    /**
     * Starts at 0 until setFriendStatus is called; the class gives no meaning to particular
     * values.
     */
    private int friendStatus;

    public void setPushDataImgId(long imgId) {
        pushDataImgId = imgId;
    }

    public long getPushDataImgId() {
        return pushDataImgId;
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

    public void setCreateTime(String time) {
        createTime = time;
    }

    public String getCreateTime() {
        return createTime;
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

    public int getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getUserImg() {
        return userImg;
    }

    public void setUserImg(String userImg) {
        this.userImg = userImg;
    }

    public long getPushUserId() {
        return pushUserId;
    }

    public void setPushUserId(long pushUserId) {
        this.pushUserId = pushUserId;
    }
}
