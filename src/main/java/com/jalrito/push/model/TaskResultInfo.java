/*
 * Public result code and message pair; unset fields stay 0 and null.
 */
package com.jalrito.push.model;

/**
 * 助推结果信息
 */
public class TaskResultInfo {
    public int resultCode;
    public String resultMsg;
}
