/*
 * Public mutable fields describing one video file, with no methods or checks.
 */
package com.jalrito.push.model;

public class VideoEntity {

    /** 视频标题 */
    public String title;
    /** 视频文件路径 */
    public String filePath;
    /** 视频大小 */
    public int size;
    /** 视频时长 */
    public int duration;

    public int ID;
}
