/*
 * Holds an icon id and a code, both set once in the constructor: the keyboard draws the icon, and
 * the code is the text that is inserted, matched and deleted.
 */
package com.jalrito.push.keyboard.bean;

/**
 * 一个表情：图标和它在文字里的代码 (如"[):]")
 */
public class EmoticonBean {

	private int iconId;
	private String content;

	public EmoticonBean(int iconId, String content) {
		this.iconId = iconId;
		this.content = content;
	}

	/** 图标的drawable id */
	public int getIconId() {
		return iconId;
	}

	/** 表情在文字里的代码 */
	public String getContent() {
		return content;
	}
}
