/*
 * Plain data holder for one system message row; fields start at null or 0 until the setters fill
 * them.
 */
package com.jalrito.push.model;

/**
 * 系统消息
 * <p>
 * One row of the "sysmsg" table (SysMsgDao): id, title, imageUrl, content, createTime.
 */
public class SysMsgInfo {
	private long id;
	private String title;
	private String imageUrl;
	private String content;
	/**
	 * Kept as the stored string and never parsed here, so any date format is up to the writer and
	 * the reader.
	 */
	private String createTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
