/*
 * Plain holder for one kind of point reward: its name, description, points per time, total earned,
 * times counted and a variable flag. Each field has a setter and getter, with no checks or derived
 * values.
 */
package com.jalrito.push.model;

/**
 * 积分基本信息
 */
public class PushPointInfo {
    private String pointName;//积分名称
    private String pointType;//积分描述
    private long pointSingle;//单次积分
    private long pointTotal;//获得的总积分
    private long pointCount;//累计次数
    /**
     * Stored as an int, not a boolean, so callers compare against numbers; the class defines no
     * constants for it.
     */
    private int pointVariable;//true:次数累计的 false:固定积分点

    public void setPointType(String pointType) {
        this.pointType = pointType;
    }

    public String getPointType() {
        return pointType;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }

    public String getPointName() {
        return pointName;
    }

    public void setPointVariable(int pointVariable) {
        this.pointVariable = pointVariable;
    }

    public int getPointVariable() {
        return pointVariable;
    }

    public void setPointCount(long pointCount) {
        this.pointCount = pointCount;
    }

    public long getPointCount() {
        return pointCount;
    }

    public void setPointSingle(long pointSingle) {
        this.pointSingle = pointSingle;
    }

    public long getPointSingle() {
        return pointSingle;
    }

    public void setPointTotal(long pointTotal) {
        this.pointTotal = pointTotal;
    }

    public long getPointTotal() {
        return pointTotal;
    }
}
