/*
 * Plain holder for one category: its code, display name and image address.
 */
package com.jalrito.push;

public class CategoryData {
	
	//分类代码
	public String categoryCode;
	
	//分类名称
	public String categoryName;
	
	//分类图片地址
	public String categoryUrl;
	
}
